/*
 * Parses one VHDL file and hands its AST to a tree handler that builds the call tree. importFile
 * lexes and parses the file, then runs a VhdlTreeParser over the resulting tree. While that runs,
 * the tree parser is registered against the handler so that the static design can route each
 * design node to it. A failure at any step is logged and stops the import.
 */
package com.velvevik.orbit.vhdl;

import antlr.RecognitionException;
import antlr.collections.AST;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.verilog.CallTree;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A class responsible for parsing Vhdl files and building their call tree.
 */

public class Vhdl {

    /**
     * Static, so each new Vhdl replaces the handler that importFile uses on every instance.
     */
    protected static VhdlTreeHandler mTh = null;

    /**
     * Uses the current Db from OrbitIO and a fresh DefaultVhdlTreeHandler for each call.
     */
    public static void importFile(String fileName, CallTree ct) {

        Db db = OrbitIO.getCurDb();
        File f = new File(fileName);

        VhdlTreeHandler th = new DefaultVhdlTreeHandler(db, ct);
        Vhdl v = new Vhdl(th);
        v.importFile(f);
    }

    /**
     * As a BiMap it binds a handler to one tree parser at a time; put throws if the handler is
     * already bound to another parser.
     */
    static BiMap<VhdlTreeParser, VhdlTreeHandler> sTreeHandler2TreeParser
            = HashBiMap.create();

    /**
     * Throws a NullPointerException when vtp is not registered, that is, outside the parse run by
     * importFile.
     */
    public static void design(VhdlTreeParser vtp, AST tDesign) {
        sTreeHandler2TreeParser.get(vtp).mkDesign(tDesign);
    }

    public Vhdl(VhdlTreeHandler th) {
        mTh = th;
    }

    protected interface VhdlTreeHandler {
        void print();

        void show();

        void mkDesign(AST d);
    }

    public void importFile(File f) {

        InputStream is;

        try {
            is = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            ALog.logError("File '%s' not found.", new Object[] {f.getPath()});
            return;
        }

        VhdlLexer lexer = new VhdlLexer(is);
        VhdlParser parser = new VhdlParser(lexer);

        ALog.logInfo("Parsing Vhdl file '%s'.", new Object[] {f.getPath()});

        try {
            parser.design();
        } catch (Exception e) {
            ALog.logError(e, "Error parsing Vhdl file '%s'.", new Object[] {f.getPath()});
            return;
        }

        AST treeRoot = parser.getAST();
        VhdlTreeParser treeParser = new VhdlTreeParser();

        // Registration must come before parse so that design calls find the handler; the entry is
        // removed after the parse.
        sTreeHandler2TreeParser.put(treeParser, mTh);

        try {
            treeParser.parse(treeRoot);
        } catch (RecognitionException e) {
            ALog.logError(e, "Error parsing hierarchy for Vhdl file '%s'.", new Object[] {f.getPath()});
        }

        sTreeHandler2TreeParser.remove(treeParser);
    }

    /**
     * Prints each node's text and token type depth-first, children before siblings.
     */
    private static void dump(AST ast) {
        System.out.println(ast.getText());
        System.out.println(ast.getType());
        if (ast.getFirstChild() != null) {
            dump(ast.getFirstChild());
        }

        if (ast.getNextSibling() != null) {
            dump(ast.getNextSibling());
        }
    }
}
