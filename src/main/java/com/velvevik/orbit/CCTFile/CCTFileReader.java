/*
 * Turns a CCT text file into a stream of lowercase tokens, with a NEWLINE marker ending each
 * logical line. readLine joins '+' continuation lines and skips blank and '*' lines, keeping one
 * line of lookahead; parseLineTokens splits on whitespace and separates '='; readToken serves
 * pushed-back tokens first. A processor must be set, then mkDesign must open the file before any
 * token is read.
 */
package com.velvevik.orbit.CCTFile;

import com.velvevik.acl.ALog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Stack;

/**
 * Splits a CCT file into tokens, line by line. Interpreting the tokens
 * is left to the caller.
 */
public class CCTFileReader implements CCTFile.Reader {
    /**
     * Marker token added after each logical line; skipLine, skipTokens, findToken and readTokens
     * stop on it.
     */
    protected static String NEWLINE = "\n";

    protected String mFile;
    protected String mOldToken = null;
    /**
     * Lookahead: the first physical line of the next logical line, read while checking for '+'
     * continuations.
     */
    protected String mLineBuffer = "";
    protected CCTFileDBProcessor mProcessor = null;;

    protected BufferedReader mInReader = null;
    protected LinkedList<String> mLineTokens = new LinkedList<String>();
    /**
     * LIFO: pushing "a" then "b" returns "b" first, ahead of any token from the file.
     */
    protected Stack<String> mPendingToken = new Stack<String>();

    public void setDbProcessor(CCTFileDBProcessor processor) {
        mProcessor = processor;
    }

    /**
     * setDbProcessor must come first, or the processor call throws NullPointerException after the
     * file opens; a missing file only logs and leaves mInReader null.
     */
    public void mkDesign(String file) {
        mFile = file;
        try {
            mInReader = new BufferedReader( new FileReader(file) );
            mProcessor.mkDesign();       // Make a design database
        } catch (FileNotFoundException e) {
            ALog.logError(e, "File '%s' not found.", file);
        }
    }

    public String newLineString() {
        return NEWLINE;
    }

    public String nextToken() {
        mOldToken = readToken();
        if ( mOldToken != null ) {
            mOldToken = mOldToken.toLowerCase();
        }
        return mOldToken;
    }

    public String currentToken() {
        return mOldToken;
    }

    public void pushbackToken(String token) {
        mPendingToken.push(token);
    }

    public void skipLine() {
        String s = nextToken();
        while (s != null && !s.equalsIgnoreCase(NEWLINE)) {
            s = nextToken();
        }
    }

    public boolean skipTokens(int tokenNum) {
        for (int i = 0; i < tokenNum; ++i) {
            String token = nextToken();
            if (token == null || token.equalsIgnoreCase(NEWLINE)) {
                return false;
            }
        }
        return true;
    }

    public boolean findToken(String token) {
        String s = nextToken();
        while (s != null && !s.equalsIgnoreCase(newLineString())) {
            if (s.equalsIgnoreCase(token)) {
                return true;
            } else {
                s = nextToken();
            }
        }
        return false;
    }

    /**
     * Returns null if the line or file ends early; for line "a b" and n=3 it consumes a, b and the
     * marker.
     */
    public ArrayList<String> readTokens(int n) {
        ArrayList<String> l = new ArrayList<String>();
        for (int i = 0; i < n; ++i) {
            String s = nextToken();
            if (s == null || s.equalsIgnoreCase(newLineString())) {
                return null;
            } else {
                l.add(s);
            }
        }
        return l;
    }

    /**
     * Example: "PIN a" followed by "+ b=1" gives "PIN a  b=1", and the next non-continuation line
     * waits in mLineBuffer.
     */
    protected String readLine() throws IOException {
        String line = mLineBuffer;
        mLineBuffer = "";
        while (true) {
            String s = mInReader.readLine();
            if (s == null) break;
            s = s.trim();
            if (s.isEmpty()) continue;
            if (s.charAt(0) == '*') continue; // comment
            if (s.charAt(0) == '+') {
                // continue line, skip symbol
                line = line + " " + s.substring(1);
            } else if (line.isEmpty()) {
                // new line
                line = s;
            } else {
                // start of the next line, keep it for later
                mLineBuffer = s;
                break;
            }
        }
        return line.isEmpty() ? null : line;
    }

    protected void parseLineTokens() throws IOException {
        assert mLineTokens.isEmpty();
        String s = readLine();
        if (s == null || s.isEmpty()) return ;
        String tokens[] = s.split("\\s+");
        for (String t : tokens) {
            // "w=5" gives w, =, 5; "w=" gives w and =; "=5" has i==0 and stays one token.
            int i = t.indexOf('=');
            if (i <= 0) {
                mLineTokens.add(t);
            } else {
                mLineTokens.add(t.substring(0, i));
                mLineTokens.add("=");
                if (i < t.length() - 1) {
                    mLineTokens.add(t.substring(i+1));
                }
            }
        }
        mLineTokens.add(NEWLINE);
    }

    protected String readToken() {
        if (!mPendingToken.empty()) {
            return mPendingToken.pop();
        }
        String token = null;
        // An IOException leaves token null, which callers read as end of input.
        try {
            if (mLineTokens.isEmpty()) {
                parseLineTokens();
            }
            if (!mLineTokens.isEmpty()) {
                token = mLineTokens.removeFirst();
            }
        } catch (IOException e) {
        }
        return token;
    }

}
