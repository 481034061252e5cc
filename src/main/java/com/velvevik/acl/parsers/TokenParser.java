package com.velvevik.acl.parsers;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.zip.GZIPInputStream;

/**
 * Splits a plain or gzip-compressed text file into whitespace-separated tokens, keeping a
 * double-quoted string as one token (quotes included) and dropping '#' comments.
 */
public class TokenParser {
  /*
   * A TokenInfo is reused by the queue and refers to a shared char buffer, so
   * its contents are only valid until later tokens overwrite it. Callers that
   * need to keep a token should cache start, len or getString().
   */
  protected static class TokenInfo {
    /**
     * This is static, so every new CircularQueue repoints it for all TokenInfo objects, including
     * those created earlier.
     */
    private static char[] mBuffer;
    int start; // Offset of the token in the shared buffer
    int len; // Length of the token, in chars

    /**
     * Initialize with something like a buffer to TokenInfo's static buffer and
     * this class will refer to mBuffer.
     *
     * @param buffer
     *          the buffer that TokenParser passed to TokenInfo.
     */
    static void initWithBuffer(char[] buffer) {
      mBuffer = buffer;
    }

    /**
     * To init instance-wise of TokenInfo
     *
     * @param start
     *          Offset in the shared buffer
     * @param len
     *          Number of chars of the token
     */
    void init(int start, int len) {
      this.len = len;
      // The slot is reused for each pop, so the cached string of the previous token must be
      // dropped.
      this.str = null;
      this.start = start;
    }

    /**
     * Only the token side is upper-cased, so pat must already be upper-case to match any case. For
     * example, "via" matches "VIA", but a lower-case pat matches only the exact text.
     */
    private boolean matchCI(char[] pat) { // Case Insensitive
      if (len != pat.length)
        return false;
      for (int i = 0, len = this.len; i < len; ++i) {
        char c = mBuffer[start + i];
        char d = pat[i];
        if (c != d && Character.toUpperCase(c) != d)
          return false;
      }
      return true;
    }

    /**
     * Accept and match a token with string s (case-sensitive)
     *
     * @param s
     *          the string to be matched.
     * @return true if matched or false
     */
    boolean accept(String s) { // Case Sensitive
      return getString().equals(s);
    }

    /**
     * Accept and match a token with char array s
     *
     * @param pat
     *          the char array to be matched. Must be uppercace if original file
     *          is case insensitive, so the comparison will be faster.
     * @return true if matched or false
     */
    boolean accept(char[] pat) {
      return matchCI(pat);
    }

    /**
     * Accept a token with a single char c (case-insensitive)
     *
     * @param c
     *          given char c. Must be uppercase if original file is
     *          case-insensivite.
     * @return true if matched or false
     */
    boolean accept(char c) {
      // Same rule as matchCI: c must be upper-case for a case-insensitive match.
      return len == 1
          && (mBuffer[start] == c || Character.toUpperCase(mBuffer[start]) == c);
    }

    boolean acceptCS(char c) { // Case Sensitive
      return len == 1 && mBuffer[start] == c;
    }

    private String str; // We only keep the reference to be inexpensive

    /**
     * Converting char buffer to string. Real work happens here.
     *
     * @return string representation of the token.
     */
    String getString() {
      if (str == null) {
        str = new String(mBuffer, start, len);
      }
      return str;
    }

    /**
     * Parsing token as double
     *
     * @return null if error, a Value if ok
     */
    Double aDouble() {
      return AUtil.parseDouble(getString());
    }

    /**
     * Parsing token as Integer
     *
     * @return null if error, a Value if ok
     */
    Integer aInt() {
      return AUtil.parseInt(getString());
    }

    /**
     * Parsing token as Long(int)
     *
     * @return null if error, a Value if ok
     */
    Long aLong() {
      return AUtil.parseLong(getString());
    }

    /**
     * Parsing token as double
     *
     * @return the value if ok
     * @exception NumberFormatException
     *              if error
     */
    double eDouble() {
      return Double.parseDouble(getString());
    }

    /**
     * Parsing token as int
     *
     * @return the int value if ok
     * @exception NumberFormatException
     *              if error
     */
    int eInt() {
      return Integer.parseInt(getString());
    }

    /**
     * Parsing token as Long(int)
     *
     * @return the long value if ok
     * @exception NumberFormatException
     *              if error
     */
    long eLong() {
      return Long.parseLong(getString());
    }

    String read() {
      return getString();
    }
  }


  /**
   * CircularQueue reuses token slots and a shared char buffer, avoiding
   * unneccessary memory allocation / GC.
   */
  private static class CircularQueue {
    private final int[] mCharsLen;
    private final int[] mCharsStart;
    private final TokenInfo[] mTokenInfo;
    /**
     * Tokens are stored back to back. A token never straddles the wrap point because wrapping only
     * happens between tokens.
     */
    private final char[] mBuffer;
    private int mSize;
    private int mIn;
    private int mInStart;
    private int mInPtr;
    private final int mBufferLimit;
    private int mOut;

    static final int EOF_I = -1;
    static final char EOF = (char) EOF_I;

    public static CircularQueue newWithBuffer(int queueSize, char[] buffer,
        int limit) {
      return new CircularQueue(queueSize, buffer, limit);
    }

    public CircularQueue(int size, char[] buffer, int limit) {
      mBuffer = buffer;
      mBufferLimit = limit;
      mCharsLen = new int[size];
      mCharsStart = new int[size];
      mTokenInfo = new TokenInfo[size];
      TokenInfo.initWithBuffer(buffer);
      for (int i = 0; i < size; ++i) {
        mTokenInfo[i] = new TokenInfo();
      }
      mSize = size;
      mIn = mOut = mInStart = mInPtr = 0;
    }

    public boolean empty() {
      return mIn == mOut;
    }

    // If current token is closed, returns true
    private boolean closeCurrent() {
      // Runs of whitespace produce no empty tokens.
      if (mInPtr == mInStart)
        return false; // Empty token

      mCharsStart[mIn] = mInStart;
      mCharsLen[mIn] = mInPtr - mInStart;
      // Wrapping is checked only when a token closes. A token that starts at or below the limit
      // may run up to LONGEST_LEFDEF_IDENTIFIER chars past it into the spare tail.
      if (mInPtr > mBufferLimit)
        mInPtr = 0; // Needs wrapping to get larger chunk of
      // space
      mInStart = mInPtr;
      ++mIn;
      if (mIn == mSize)
        mIn = 0;
      // One slot always stays free to tell full from empty, so a queue of size n holds at most n-1
      // tokens.
      if (mIn == mOut)
        throw new IllegalStateException(
            "Sorry, default capacity of circular queue is too small");
      return true;
    }

    // If a token was closed, returns true
    public boolean put(char c) {
      if (isWhitespace(c)) {
        return closeCurrent();
      } else {
        mBuffer[mInPtr] = c;
        ++mInPtr;
        return false;
      }
    }

    public void putQuotedBegin() {
      // Any unquoted text right before the quote becomes its own token. For example, abc"d e"
      // yields abc and "d e".
      closeCurrent();
      mBuffer[mInPtr++] = QUOTE_CHAR;
    }

    public boolean putQuoted(char c) {
      // Whitespace is kept here, and the closing quote is stored before the token closes. "a b"
      // therefore becomes a 5-char token.
      mBuffer[mInPtr++] = c;
      if (c == QUOTE_CHAR)
        return closeCurrent();
      return false;
    }

    /**
     * No emptiness check here. Callers must test empty() first, as nextToken does through
     * hasNextToken.
     */
    public TokenInfo pop() {
      TokenInfo ti = mTokenInfo[mOut];
      ti.init(mCharsStart[mOut], mCharsLen[mOut]);
      incReadPoint();
      return ti;
    }

    private void incReadPoint() {
      ++mOut;
      if (mOut == mSize)
        mOut = 0;
    }

    public void reset() {
      mIn = mOut = 0;
    }
  } // End of class CircularQueue

  public interface LoadListener {

    void stats(int progress, int speed, boolean done, String fileName);
  }

  /**
   * Shared by every parser. Duplicates are ignored, and listeners fire in insertion order. Adding
   * or removing a listener from inside stats() would break the iteration.
   */
  private static LinkedHashSet<LoadListener> sLoadListener = new LinkedHashSet<LoadListener>();

  public static boolean addLoadListener(LoadListener l) {
    return sLoadListener.add(l);
  }

  public static boolean removeLoadListener(LoadListener l) {
    return sLoadListener.remove(l);
  }

  static boolean isWhitespace(char c) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\r';
  }

  protected int mLastPercent = -1;
  protected Date mLastTime = new Date();
  protected long mLastRead = 0;
  protected String mFileName;
  protected File mFile;
  protected BufferedReader mFileReader;
  private FileChannel mFileChannel;
  protected long mFileSize;

  // Current line number
  protected long mCurLine = 0;
  private CircularQueue mQ;
  private static final char QUOTE_CHAR = '"';

  protected boolean mUserFileHandle = false;

  static final int LONGEST_LEFDEF_IDENTIFIER = 2048; // Rather large

  public TokenParser(int queueSize) {
    // For example, queueSize 16 gives a limit of 8192, plus a 2048-char tail, for a 10240-char
    // buffer.
    int buffLimit = queueSize * 2048 / 4; // Estimates of Buffer Capacity
    char[] buffer = new char[buffLimit + LONGEST_LEFDEF_IDENTIFIER];
    mQ = CircularQueue.newWithBuffer(queueSize, buffer, buffLimit);
  }

  private void fireDbCreated(int progress, int speed, boolean done,
      String fileName) {
    for (LoadListener listener : sLoadListener) {
      listener.stats(progress, speed, done, fileName);
    }
  }

  private void updateProgress(boolean done) {
    if (done) {
      // The final event is sent even when the throttle would block it.
      fireDbCreated(100, 0, true, mFileName);
      return;
    }
    if (sLoadListener.isEmpty())
      return;
    Date crt = new Date();
    // mLastTime only advances when an event fires, so the 2 s gap is measured from the last event
    // sent.
    if (crt.getTime() - mLastTime.getTime() < 2000) // 2 second
      return;

    long read;
    try {
      // This is the position in the raw file. For gzip input it counts compressed bytes, and it
      // includes the reader's read-ahead.
      read = mFileChannel.position();
    } catch (IOException e) {
      read = 0;
    }
    double percent = (double) read / mFileSize;
    int iPercent = (int) (percent * 100);
    if (iPercent != mLastPercent) {
      mLastPercent = iPercent;
      double deltaInSec = (crt.getTime() - mLastTime.getTime()) / 1000.0;
      long readKB = read - mLastRead;
      mLastTime = crt;
      mLastRead = read;
      int speedKBPerSecond;
      // Bytes per second divided by 1000. For example, 6,000,000 bytes in 2.0 s gives 3000.
      speedKBPerSecond = (deltaInSec == 0) ? 0 : (int) (readKB / deltaInSec)
          / 1000;
      fireDbCreated(iPercent, speedKBPerSecond, done, mFileName);
    }
  }

  public void closeFile() {
    try {
      mFileReader.close();
      mFileChannel.close();
    } catch (IOException e) {
      ALog.logError("Can not close file");
    }
  }

  private boolean openGZIP() {
    FileInputStream fis = null;
    try {
      // Gzip is tried first. A file without a gzip header makes GZIPInputStream throw, and the
      // catch closes the stream so openASCIIText can reopen the file.
      fis = new FileInputStream(mFile);
      mFileChannel = fis.getChannel();
      mFileReader = new BufferedReader(new InputStreamReader(new GZIPInputStream(fis),
              StandardCharsets.US_ASCII), 32 * 1024);
      return true;
    } catch (IOException e) {
      try {
        if (mFileReader != null) mFileReader.close();
        if (mFileChannel != null) mFileChannel.close();
        if (fis != null) fis.close();
      } catch (Exception e1) {
        ALog.logDebug(e1, "Unable to close '%s'", mFile);
      }
    }
    return false;
  }

  private boolean openASCIIText() {
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(mFile);
      mFileChannel = fis.getChannel();
      // Unlike the gzip path, this uses the platform default charset.
      mFileReader = new BufferedReader(new InputStreamReader(fis),
          32 * 1024);
      return true;
    } catch (java.io.IOException e) {
      ALog.logError(e, "Can not open '%s' for reading.", mFile.getAbsolutePath());
      try {
        if (mFileReader != null) mFileReader.close();
        if (mFileChannel != null) mFileChannel.close();
        if (fis != null) fis.close();
      } catch (Exception e1) {
        ALog.logDebug(e1, "Unable to close '%s'", mFile);
      }
    }
    return false;
  }

  /* Opens the specified file for reading, returns true if it succeeds. */
  private boolean openInputFile(String pathName) {
    if (!mUserFileHandle) {
      // After setFile(), the given path is ignored and the stored File is reopened.
      mFile = new File(pathName);
    }
    return openGZIP() || openASCIIText();
  }

  /**
   * Sets a new file to be read from.
   *
   * @param filename
   *          is the name of the input file that we will be reading from.
   * @return true, if operation completes successfully, false otherwise.
   */
  public boolean setInFile(String filename) {
    mCurLine = 0;
    if (!openInputFile(filename))
      return false;
    mFileSize = mFile.length();
    mLastTime = new Date(); // reset to now.
    mQ.reset();
    // Reads ahead to the first token so the queue is primed before the first pop.
    hasNextToken();
    return true;
  }

  public void setFile(File file) {
    mFile = file;
    mUserFileHandle = true;
  }

  public File getFile() {
    return mFile;
  }

  protected boolean findChar(char c) {
    // Consumes tokens up to and including the match. On a miss the input is left at EOF.
    for (TokenInfo ti; (ti = nextToken()) != null;) {
      if (ti.acceptCS(c))
        return true;
    }
    return false;
  }

  protected boolean findWord(char[] word) {
    for (TokenInfo ti; (ti = nextToken()) != null;) {
      if (ti.accept(word))
        return true;
    }
    return false;
  }

  public String popToken() {
    // Tokens are never empty, so "" can only mean end of input.
    String token = "";
    TokenInfo ti;
    if ((ti = nextToken()) != null) {
      token = ti.getString();
    }
    return token;
  }

  protected TokenInfo popTokenInfo() {
    return nextToken();
  }

  /**
   * Skips tokens until a single-char token equal to one of the given stop
   * characters is found.
   *
   * @param leftDel
   *          - the first stop character.
   * @param rightDel
   *          - the second stop character.
   * @return the matching token, or null if EOF is reached.
   */
  protected TokenInfo popStopCharInfo(char leftDel, char rightDel) {
    for (TokenInfo tk; (tk = nextToken()) != null;) {
      if (tk.len == 1 && (tk.acceptCS(leftDel) || tk.acceptCS(rightDel))) {
        return tk;
      }
    }
    return null;
  }

  private void skipComment() throws IOException {
    char cc;

    // Skip the rest of the line since it is a
    // comment line, and update Current line
    // no. as needed.
    do {
      // The '\n' is consumed here, so hasNextToken never sees it and the line count is bumped
      // below.
      cc = (char) mFileReader.read();
    } while (cc != '\n' && cc != CircularQueue.EOF);
    mCurLine++;
  }

  private boolean hasNextToken() {
    // Reads from the file only when every queued token has been popped. Each refill stops after
    // one token closes.
    if (mQ.empty()) {
      try {
        // Read letter by letter until a token is completed
        // or EOF is detected, updating the line number
        char last = '\n';
        for (char cc; true; last = cc) {
          cc = (char) mFileReader.read();
          if (cc == '\n')
            ++mCurLine;
          // '#' starts a comment only after whitespace or at the start of a line. For example, a#b
          // stays one token.
          if (cc == '#' && isWhitespace(last)) {
            skipComment();
            // Acts as if the comment's newline was seen, so a '#' at the start of the next line is
            // also a comment.
            last = cc = '\n';
          } else if (cc == QUOTE_CHAR) {
            mQ.putQuotedBegin();
            while (true) {
              last = cc;
              cc = (char) mFileReader.read(); // read in a char
              // This check runs even inside quotes, so " #" within a quoted string drops the rest
              // of that line.
              if (cc == '#' && isWhitespace(last)) {
                skipComment();
                last = cc = '\n';
                continue;
              }
              if (cc == '\n')
                ++mCurLine;
              if (mQ.putQuoted(cc)) {
                break;
              }
            }
          } else if (cc == CircularQueue.EOF || mQ.put(cc)) {
            updateProgress(false);
            break;
          }
        }
      } catch (IOException e) {
        // A read error is only logged. The queue state then decides whether a token is returned.
        ALog.logError(e);
      }
    }
    return !mQ.empty();
  }

  private TokenInfo nextToken() {
    if (!hasNextToken())
      return null;
    return mQ.pop();
  }

  public void doneReading() {
    updateProgress(true);
  }

}
