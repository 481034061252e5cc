/*
 * Turns an SPD text file into a stream of tokens for the processor, which pulls them while
 * mkDesign holds the file open. Physical lines are joined into logical lines: blank lines and
 * lines starting with '*' are dropped, and lines starting with '+' are appended to the line
 * before. Each logical line is split on whitespace, with "=" broken out as its own token, and a
 * newline marker is added at the end. Pushed-back tokens are returned before any new input, and
 * the last token handed out is kept for currentToken.
 */
package com.velvevik.orbit.spd2000;

import com.velvevik.acl.ALog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Stack;

public class Spd2000Reader implements Spd2000.SpdReader {
    protected static String NEWLINE       = "\n";
    protected String                        mFile;
    protected String                        mOldToken = null;
    protected String                        mLineBuffer = "";
    /**
     * Must be set through setDbProcessor before mkDesign, which calls it without a null check.
     */
    protected SpdDBProcessor                mProcessor = null;
    /**
     * Only usable inside mkDesign; try-with-resources closes it once the processor returns, so
     * reads after that fail and readToken yields null.
     */
    protected BufferedReader                mInReader = null;
    protected LinkedList<String>            mLineTokens = new LinkedList<String>();
    /**
     * Stack order means several pushed-back tokens come back last-in-first-out: pushing "a" then
     * "b" gives "b" first.
     */
    protected Stack<String>                 mPendingToken = new Stack<String>();
    /**
     * Counts every physical line read, including the lookahead line kept in mLineBuffer, so it can
     * run one line past the line whose tokens are in use.
     */
    protected long                          mCurrentLineID = 0;
    protected String                        mCurrentContent = "";
    /**
     * Set DB processor before calling mkDesign().
     */
    public void setDbProcessor(SpdDBProcessor processor) {
        mProcessor = processor;
    }
    
    /**
     * Make the design (model) instance from the file.
     */
    public void mkDesign(String file) {
        ALog.logInfo("Importing SPD file '%s'...", file);
        mFile = file;

        try (BufferedReader reader
                 = new BufferedReader(new FileReader(file))
             ) {
            mInReader = reader;
            // The whole import runs inside this call; any IOException escaping it is logged below
            // rather than thrown to the caller.
            mProcessor.mkDesign();
        }
        catch (FileNotFoundException e) {
            ALog.logError(e, "File '%s' not found.", file);
        }
        catch (IOException ex) {
            ALog.logError(ex, "IOError while reading '%s'.", file);
        }
        finally {
            ALog.logInfo("Done.");
        }
    }


    public String newLineString() {
        return NEWLINE;
    }


    public String nextToken() {
        // Pushed-back tokens also pass through here, so currentToken reflects them too.
        mOldToken = readToken();
        return mOldToken;
    }
    
    
    public String currentToken() {
        return mOldToken;
    }
    
    
    public void pushbackToken(String token) {
        mPendingToken.push(token);
    }
    
    
    public void skipLine() {
        // Consumes tokens up to and including the newline marker, or to end of input, so the next
        // token starts a new logical line.
        for (String token = nextToken(); 
             token != null && !token.equalsIgnoreCase(NEWLINE);
             token = nextToken()) {
        }
    }
    
    
    /**
     * Returns false when the line ends or input runs out before tokenNum tokens are consumed; the
     * newline marker it hits is consumed, not pushed back.
     */
    public boolean skipTokens(int tokenNum) {
        for (int i = 0; i < tokenNum; ++i) {
            String token = nextToken();
            if (token == null || token.equalsIgnoreCase(NEWLINE)) 
                return false;
        }
        return true;
    }
    
    
    /**
     * Case-insensitive search confined to the current line; on failure the newline marker has
     * already been consumed.
     */
    public boolean findToken(String token) {
        String cur;
        do {
            cur = nextToken();
            if (cur == null || cur.equalsIgnoreCase(NEWLINE)) 
                return false;
        } while (!cur.equalsIgnoreCase(token));
        return true;
    }
    
    
    /**
     * All-or-nothing: a short line yields null and the partial tokens are discarded, while
     * tokenNum of zero or less yields an empty list.
     */
    public ArrayList<String> readTokens(int tokenNum) {
        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < tokenNum; ++i) {
            String token = nextToken();
            if (token == null || token.equalsIgnoreCase(NEWLINE)) 
                return null;
            result.add(token);
        }
        return result;
    }


    /**
     * The end of a logical line only shows once the next non-continuation line is read, so that
     * line is held in mLineBuffer and starts the next call. Example: "A 1", "+B 2", "C" gives "A 1
     * B 2" first, then "C".
     */
    protected String readLine() throws IOException {
        String cur = "";
        String token = mLineBuffer;
        mLineBuffer = "";
        for (cur = mInReader.readLine(); 
             cur != null; 
             cur = mInReader.readLine()) {
            ++mCurrentLineID;
            cur = cur.trim();
            if (cur.isEmpty() || cur.charAt(0) == '*') continue;
            if (cur.charAt(0) == '+') {
                // Connect lines into one line
                token += " " + cur.substring(1);
                continue;
            }
            if (!token.isEmpty()) {
                // Read new line, previous line read. Update the line buffer.
                mLineBuffer = cur;
                break;
            }
            else {
                token = cur;
            }
        }
        // The read that hit the end of file is counted as well
        if (cur == null) ++mCurrentLineID;
        
        // Null means end of input: no pending line and no lines left to read.
        if (token.isEmpty()) return null;
        else return token;
    }
    
    
    /**
     * Only called when the token queue is empty, so a new line never mixes with leftover tokens.
     */
    protected void parseLineTokens() throws IOException {
        assert mLineTokens.isEmpty();
        mCurrentContent = readLine();
        if (mCurrentContent != null && !mCurrentContent.isEmpty()) {
            String [] tokens = mCurrentContent.split("\\s+"); // white spaces
            for (String  token : tokens) {
                int id = token.indexOf('=');
                // An '=' at position zero, or none, leaves the token whole, so "=5" stays one
                // token.
                if (id <= 0) {
                    mLineTokens.add(token);
                }
                else {
                    // "W=0.1" gives "W", "=", "0.1"; "W=" gives just "W" and "=".
                    mLineTokens.add(token.substring(0, id));
                    mLineTokens.add("=");
                    if (id < token.length() - 1) {
                        mLineTokens.add(token.substring(id + 1));
                    }
                }
            }
            mLineTokens.add(NEWLINE);
        }
    }


    protected String readToken() {
        // Pushed-back tokens win over file input, even across line boundaries.
        if (!mPendingToken.empty()) {
            return mPendingToken.pop();
        }

        String result = null;
        try {
            if (mLineTokens.isEmpty()) {
                parseLineTokens();
            }
            if (!mLineTokens.isEmpty()) {
                result = mLineTokens.removeFirst();
            }
        } 
        catch (IOException e) {
            // A read error is reported the same way as end of input, so callers cannot tell them
            // apart.
            result = null;
        }
        return result;
    }


    public String getSourceFile() {
        return mFile;
    }


    public String getCurrentContent() {
        return mCurrentContent;
    }


    public long getCurrentLineID() {
        return mCurrentLineID;
    }
}
