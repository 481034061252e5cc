package com.velvevik.orbit.verilog;

import antlr.RecognitionException;
import antlr.collections.AST;

import com.velvevik.acl.ABoolean;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AString;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.FilteringIterator;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.verilog.VerilogSyntax;
import com.velvevik.orbit.ComponentLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

/**
 * Verilog I/O
 */
public class Verilog
{
    /** File extension for Verilog. */
    public static final String FILE_EXT_V = "v";
    /** File type description for Verilog. */
    public static final String FILE_DESC_V = "Verilog File";

    /**
     * Returns a unique name for the default import substrate
     */
    public static String getDefaultImportSubstrateName(Db db)
    {
        return Substrate.getUniqueName(db, "VerilogImport", "", true);
    }
    // returns an AST representing the specified file.
    public static AST parse(String filePath)
    {
        return parse(new File(filePath));
    }
    /** Parses the specified file, returning an Abstract Syntax Tree. */
    public static AST parse(final File f)
    {
        // The extension alone decides whether the stream is decompressed. A plain file with a GZIP
        // name fails with the ZipException below. fileInStream is opened first, so it is still
        // closed if reading the GZIP header throws.
        try (InputStream fileInStream = new FileInputStream(f);
             InputStream inStream = AFileFilter.VERILOGGZ.isExtFile(f)
                                    ? new GZIPInputStream(fileInStream)
                                    : fileInStream)
        {
            VerilogLexer lexer = new VerilogLexer(inStream);
            VerilogParser parser = new VerilogParser(lexer);
            // The whole input is parsed before the tree is read. The returned root is the first of
            // a chain of top-level siblings, which callers walk with nodeAndFollowingSiblings.
            parser.parse();
            return parser.getAST();
        }
        catch (FileNotFoundException e)
        { ALog.logError("File '%s' not found.", f); }
        catch (ZipException e)
        { ALog.logError("Error reading compressed data in the GZIP file format '%s'.", f); }
        catch (RecognitionException e)
        { ALog.logError("Error parsing %s %s", f, e); }
        catch (Exception e)
        { ALog.logError(e, "Error parsing Verilog file '%s'.", f); }
        // Every failure is logged and reported as null, and no exception reaches the caller, so
        // callers must test for null.
        return null;
    }
    
    /**
     * Used to visit an abstract syntax tree of Verilog.
     */
    public static interface Visitor
    {
        /**
         * Called before visiting the specified node.
         * Returns a visitor for the specified node, or empty if this visitor
         * should not visit the children of the specified node.
         */
        public Optional<Visitor> enter(AST node);
        /**
         * Called after visiting the specified node.
         */
        public void exit(AST node);
    }

    /**
     * Walks the specified node, delegating processing of the nodes via the specified visitor.
     * <p>For each encountered node, the visitor's enter() is called first; then the visitor's exit()
     * method is called for the encountered node.
     * <p>The visitor's enter() method returns either an empty optional,
     * or an optional containing the visitor that will be used to process the child nodes.
     */
    public static void walk(AST node, Visitor visitor)
    {
        // exit() runs for every node, even when enter() declines the children. Children use the
        // visitor that enter() returned, not this one. Recursion depth follows tree depth.
        visitor.enter(node).ifPresent((childVisitor) -> {
            // Visit children
            Antlr2Util.children(node).forEach((child) -> walk(child,childVisitor));
        });
        // exit node
        visitor.exit(node);
    }

    /**
     * Imports the specified Verilog file into the given database.
     * <p>The specified target substrate name may be null, in which case a
     * default name will be chosen.
     * @return true if the file was imported without error; otherwise false
     */
    public static boolean importFile(String file, Db db, String substrateName)
    {
        return importFiles(new String[] {file}, db, substrateName);
    }
    /**
     * Imports the specified Verilog files into the given database.
     * <p>The specified target substrate name may be null, in which case a
     * default name will be chosen.
     * @return true if the files were imported without error; otherwise false
     */
    public static boolean importFiles(String[] files, Db db, String substrateName)
    {
        final Importer importer = new Importer(db);
        // A null name becomes an empty Optional, which leaves the substrate choice to the
        // defaults.
        importer.setTargetSubstrateName(Optional.ofNullable(substrateName));
        return importer.importFiles(Arrays.asList(files));
    }

    /**
     * This utility class imports Verilog into the specified database.
     */
    public static class Importer
    {
        protected Db                       mDb;
        protected String                   mTgtSubstName = null;
        protected ComponentLibrary         mCompLib      = null;

        /**
         * All overwrite options start off and are enabled only through the setters.
         */
        private boolean mIsOverwriteExisting   = false; 
        private boolean mIsOverwritePG         = false; 
        private boolean mIsOverwriteBump       = false; 

        public Importer(Db targetDb)
        { this.mDb = targetDb; }

        public Optional<String> getTargetSubstrateName()
        { return Optional.ofNullable(mTgtSubstName); }
        public void setTargetSubstrateName(Optional<String> n)
        { mTgtSubstName = n.orElse(null); }

        public Optional<ComponentLibrary> getCompLib()
        { return Optional.ofNullable(mCompLib); }
        public void setCompLib(Optional<ComponentLibrary> library)
        { mCompLib = library.orElse(null); }

        public void setIsOverwriteExisting(boolean b)
        { mIsOverwriteExisting = b; }

        public void setIsOverwritePG(boolean b)
        { mIsOverwritePG = b; }

        public void setIsOverwriteBump(boolean b)
        { mIsOverwriteBump = b; }

        /**
         * Imports the specified Verilog files.
         * @return true if the files were imported without error; otherwise false
         */
        public boolean importFiles(String... files)
        { return importFiles(Arrays.asList(files)); }

        public boolean importFiles(List<String> files)
        {
            // This first phase only collects module trees from every file, and the processor
            // writes nothing until all files have parsed. The first file that fails stops the
            // import and returns false without any processing.
            VerilogToDbCorrelation correlator = new VerilogToDbCorrelation(mDb);
            correlator.setDefaultSubstrate(mTgtSubstName);
            for (String file : files)
                if (!Verilog.parseFile(file, correlator))
                    return false;
            VerilogToDbProcessor processor = new VerilogToDbProcessor(mDb);
            processor.setComponentLibrary(mCompLib);
            processor.setIsOverwriteExisting(mIsOverwriteExisting);
            processor.setIsOverwriteBump(mIsOverwriteBump);
            processor.setIsOverwritePG(mIsOverwritePG);
            // The correlator always receives the name, even when it is null. The processor keeps
            // its own default unless a name was set.
            if (mTgtSubstName != null)
            { processor.setDefaultSubstrate(mTgtSubstName); }
            ALog.logInfo("Processing Verilog...");
            boolean result = processor.process(correlator.getCorrelation());
            ALog.logInfo("Verilog import complete.");
            return result;
        }
    }

    /**
     * Parses the specified Verilog file, invoking the specified handler function for each module.
     * <p>If the file does not exist, or does not have access privileges,
     * or a file i/o error occurred then false is returned.
     * <p>If the file is successfully parsed, the module handler is called for each
     * module that is found in the file.
     * <p> Returns true if successful, otherwise false if any error occurs.
     */
    public static boolean parseFile(String pathName,Consumer<AST> moduleHandler)
    {
        File file = new File(pathName);
        ALog.logInfo("Parsing '%s'", file);
        AST astRoot;
        astRoot = Verilog.parse(file);
        if (astRoot == null) return false;
        // Only top-level nodes of module type reach the handler. Other top-level items, including
        // macromodule nodes, are skipped.
        Antlr2Util.nodeAndFollowingSiblings(astRoot).filter((n) -> n.getType() == VerilogTokenTypes.LITERAL_module)
                                                    .forEach(moduleHandler::accept);
        return true;
    }

    /** Returns the field name qualified by this class name. */
    public static String getVerilogFieldName(String fieldName)
    { return String.format("%s.%s",Verilog.class.getName(),fieldName); }

    /** Returns the field name holding the MSB-max flag of the specified net. */
    public static String getVerilogNetMsbMaxFldName(String netName)
    { return Verilog.getVerilogFieldName(String.format("NetMsbMax.%s",netName)); }
    
    /**
     * For net "A" the field is "com.velvevik.orbit.verilog.Verilog.NetMsbMax.A". The stored boolean
     * is read back as a string.
     */
    public static boolean getVerilogNetMsbMax(DeviceTemplate devT,String name)
    { return ABoolean.fromString(devT.getStringValue(getVerilogNetMsbMaxFldName(name))); }

    public static void setVerilogNetMsbMax(DeviceTemplate devT,String name,boolean msbmax)
    { devT.setValue(getVerilogNetMsbMaxFldName(name), msbmax); }

    /**
     * Returns the nets whose names match the bit-indexed pattern for the given base name, in
     * reverse Net.NameComparator order.
     */
    public static IterableIterator<Net> getBitIndexedNets(DeviceTemplate devT, String name) {
        Pattern pattern = VerilogSyntax.getBitIndexedNamePattern(name);
        return devT.getNets()
                   .filter(net -> pattern.matcher(net.getName())
                                         .matches())
                   .sorted(Net.NameComparator.reversed());
    }

    /**
     * Group 1 of the pattern must hold a decimal bit index, or parseLong throws. Bits 0, 3 and 7
     * give 7, and no matching net gives empty.
     */
    public static Optional<Long> getVerilogNetMaxBit(DeviceTemplate devT, String name)
    {
        Pattern pattern = VerilogSyntax.getBitIndexedNamePattern(name);
        return devT.getNets()
                   .stream()
                   .map(net -> pattern.matcher(net.getName()))
                   .filter(Matcher::matches)
                   .map(matcher -> Long.parseLong(matcher.group( 1 )) )
                   .reduce(Math::max);
    }

    public static void dump(String file)
    {
        AST ast = parse(file);
        // Each top-level node gets a fresh visitor, so indentation restarts at zero. Type 4 prints
        // as "[004]", with two spaces per depth level.
        Antlr2Util.nodeAndFollowingSiblings(ast).forEach((n) -> walk(n, new Visitor() {
            int indent = 0;
            public Optional<Visitor> enter(AST node)
            {
                AUtil.print("[%03d]%s%s", node.getType(),AString.repeat("  ",indent),node.toString());
                indent += 1;
                return Optional.of(this);
            }
            public void exit(AST node)
            { indent -= 1; }
        }));
    }

    /**
     * Matches by module name rather than template name, so a Design is found by its "Design" user
     * name.
     */
    protected static IterableIterator<DeviceTemplate> getDevTsWithName(Db db, String devTName)
    { return new FilteringIterator<DeviceTemplate>(db.getObjects(DeviceTemplate.class)) {
            protected boolean include(DeviceTemplate devT)
            { return Verilog.getModuleName(devT).equals(devTName); }
        }; }

    public static String getModuleName(DeviceTemplate devT)
    { return devT.isDesign() ? ((Design)devT).getUserName("Design") : devT.getName(); }

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private Verilog()
    {}
}
