package com.velvevik.acl.parsers;

import com.velvevik.acl.AFile;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AString;
import com.velvevik.acl.util.IntCircularQueue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

/**
 * This is a very basic recursive descent parser.
 */
public class RecDecParser {

  public interface LoadListener {
    void stats(int percentDone, int kBytesPerSec, boolean done, String filename);
  }

  /**
   * Shared by all parser instances. Listeners are notified in registration order, and adding the
   * same listener twice returns false.
   */
  private static LinkedHashSet<LoadListener> sLoadListener = new LinkedHashSet<>();

  public static boolean addLoadListener(LoadListener l) {
    return sLoadListener.add(l);
  }

  public static boolean removeLoadListener(LoadListener l) {
    return sLoadListener.remove(l);
  }

  static boolean isWhitespace(char c) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\r';
  }

  static boolean isEOF(char c) {
    // (char) -1, which is what the reader's -1 end-of-stream becomes when stored as a char.
    return c == '\uffff';
  }

  protected String mFileName;
  protected File mFile;
  protected BufferedReader mFileReader;
  private FileChannel mFileChannel;
  protected long mFileSize;
  protected long mCurLine = 0;
  private boolean mLineBegin = true;
  protected IntCircularQueue mQ;
  protected StringBuilder mParsedTerminal = new StringBuilder();
  protected char mQuoteChar = '"';
  protected boolean mUserFileHandle = false;
  /**
   * Control how '#' is treated in the parsing. When true, '#' is treated literally unless it is
   * the first character of a line. The default is false, which means '#' is always treated as
   * the beginning of a comment.
   */
  protected boolean mPoundKeyBeginningOnly = false;

  private void fireDbCreated(int size, int kBytesPerSec, boolean done, String filename) {
    for (LoadListener l : sLoadListener) {
      l.stats(size, kBytesPerSec, done, filename);
    }
  }

  protected int mLastPercent = -1;
  protected Date mLastTime = new Date();
  protected long mLastRead = 0;

  private void updateProgress(boolean done) {
    if (done) {
      fireDbCreated(100, 0, true, mFileName);
      return;
    }
    if (sLoadListener.isEmpty()) {
      return;
    }
    // 2000ms = 2s interval
    Date now = new Date();
    // Reports at most once every 2 seconds, and only when the whole percent value has changed.
    if (now.getTime() - mLastTime.getTime() < 2000L) {
      return;
    }
    // It is time to update.
    long readSoFar;
    try {
      readSoFar = mFileChannel.position();
    } catch (IOException e) {
      readSoFar = 0;
    }
    // The channel position counts raw file bytes (compressed bytes for gzip), so it matches
    // mFileSize from File.length(). For example, 5,000,000 of 20,000,000 bytes gives 25%.
    double percent = (double) (readSoFar) / mFileSize;
    int iPercent = (int) (percent * 100);
    if (iPercent != mLastPercent) {
      mLastPercent = iPercent;
      double seconds = (now.getTime() - mLastTime.getTime()) / 1000.0;
      long bytes = readSoFar - mLastRead;
      mLastTime = now;
      mLastRead = readSoFar;
      // Rate covers the time since the last report. 4,000,000 bytes over 2.5 s gives 1600 kB/s.
      int kbps = seconds == 0 ? 0 : (int) (bytes / seconds) / 1000;
      fireDbCreated(iPercent, kbps, done, mFileName);
    }
  }

  public RecDecParser() {
    this(10240);
  }

  public RecDecParser(int size) {
    mQ = new IntCircularQueue(size);
  }

  /**
   * Push the specified String back to the input stream. This is usually called from inside
   * callbacks when we know this token is partially parsed before we gets invoked.
   */
  public void pushToken(String s) {
    for (int i = 0; i < s.length(); i++) {
      mQ.put(s.charAt(i));
    }
    // need space as well to differentiate from another pushToken
    mQ.put(' ');
  }

  /**
   * A parsed terminal, either numeric or without space. Note this is different than "Token" which
   * allows quote string with spaces. Note that when using other pop*() functions, you must not
   * call this function because the returned object is reused for those pop*() functions for
   * efficiency.
   *
   * @see #popToken()
   */
  @Deprecated(forRemoval = true)
  public String getParsedTerminal() {
    return mParsedTerminal.toString();
  }

  /**
   * Set parsed token to make something else remain the same.
   */
  public void setParsedTerminal(String token) {
    mParsedTerminal.setLength(0); // it is updated by pop() functions.
    mParsedTerminal.append(token);
  }

  public int getParseState() {
    return mQ.getReadPoint();
  }

  public void setParseState(int s) {
    mQ.setReadPoint(s);
  }

  public int saveState() {
    return mQ.saveState();
  }

  public void restoreState() {
    mQ.restoreState();
  }

  public void restoreState(int to) {
    mQ.restoreState(to);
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
      fis = new FileInputStream(mFile);
      mFileChannel = fis.getChannel();
      mFileReader = new BufferedReader(
          new InputStreamReader(
              new GZIPInputStream(fis), StandardCharsets.US_ASCII), 32768);
      return true;
    } catch (IOException e) {
      try {
        if (mFileReader != null) {
          mFileReader.close();
        }
        if (mFileChannel != null) {
          mFileChannel.close();
        }
        if (fis != null) {
          fis.close();
        }
      } catch (Exception e1) {
        ALog.logDebug(e1, "Unable to close '%s'", mFile);
      }
      return false;
    }
  }

  private boolean openASCIIText() {
    try {
      mFileChannel =
          AFile.openAndLockWithTimeout(mFile.toPath(), true, StandardOpenOption.READ);

      mFileReader = new BufferedReader(
          Channels.newReader(mFileChannel, StandardCharsets.US_ASCII), 32768);
      return true;
    } catch (IOException | InterruptedException | AFile.InUseException e) {
      ALog.logError(e, "Can not open '%s' for reading.", mFile.getAbsolutePath());
      try {
        if (mFileReader != null) {
          mFileReader.close();
        }
        if (mFileChannel != null) {
          mFileChannel.close();
        }
      } catch (Exception e1) {
        ALog.logDebug(e1, "Unable to close '%s'", mFile);
      }
    }
    return false;
  }

  private boolean openInputFile(String filename) {
    // After setFile(), the given File is used and the filename argument is ignored.
    if (!mUserFileHandle) {
      mFile = new File(filename);
    }
    // The GZIPInputStream constructor reads the gzip header and throws IOException on plain files,
    // which makes the code fall back to a locked plain-text channel.
    return openGZIP() || openASCIIText();
  }

  public boolean setInFile(String filename) {
    mCurLine = 0;
    if (!openInputFile(filename)) {
      return false;
    }
    mFileSize = mFile.length();
    mLastTime = new Date();
    // Setup parser
    mQ.reset();
    // HACK: Read the first char to init the queue at the cost of extra memory operations
    hasNextChar();
    return true;
  }

  public void setFile(File file) {
    mFile = file;
    mUserFileHandle = true;
  }

  public File getFile() {
    return mFile;
  }

  /**
   * Parse one of tokens. This function never throws exception. Note if some token is a prefix of
   * others, you should sort it appropriately outside this function. This is because the search of
   * token uses order for efficiency. This function is case-sensitive.
   *
   * @return null on error (when all tokens fail to match), or the matched token.
   * @see #getParsedTerminal()
   */
  protected String parseKeywords(List<String> tokens) {
    mQ.saveState();
    while (hasNextChar()) {
      popWhitespaces();
      if (!hasNextChar()) {
        break;
      }
      // The first token in list order that matches as a prefix wins, so a longer token must come
      // before any token that is its prefix.
      for (String e : tokens) {
        if (popToken(e)) {
          mQ.discardState();
          return e;
        }
      }
      // Skips the rest of the current word so the next attempt starts at a word boundary.
      nextChar();
      if (!hasNextChar()) {
        break;
      }
      popNonWhitespaces();
    }
    mQ.restoreState();
    return null;
  }

  protected boolean anythingAndStopAt(String stop) {
    return findAnyStopAt(List.of(stop)) != null;
  }

  protected String findAnyStopAt(List<String> stops) {
    return findAnyStopAt(newSpacedKeywordParser(stops));
  }

  protected String findAnyStopAt(SpacedKeywordParser skp) {
    mQ.saveState();
    String token = skp.parseIgnoreCase();
    // An empty result from the keyword parser is reported as null to callers.
    if (token.isEmpty()) {
      mQ.restoreState();
      return null;
    }
    mQ.discardState();
    return token;
  }

  protected boolean findWord(String word) {
    mQ.saveState();
    for (; ; ) {
      // Tries at each word start. On a mismatch, the rest of the word is skipped.
      if (popToken(word)) {
        mQ.discardState();
        return true;
      }
      nextChar();
      if (!hasNextChar()) {
        mQ.restoreState();
        return false;
      }
      popNonWhitespaces();
    }
  }

  /**
   * Consume until any whitespaces. When nothing is left to consume, we leave
   * mQ.readPoint at the last char it reads. This is relevant to other functions
   * as we allow read at EOF and return EOF.
   */
  protected boolean popNonWhitespaces() {
    boolean found = false;
    for (char c = nextChar(); !isEOF(c) && !isWhitespace(c); c = nextChar()) {
      found = true;
    }
    // The loop reads one character past the run. Stepping back leaves that whitespace or EOF
    // unread for the next call.
    mQ.decrReadPoint();
    return found;
  }

  /**
   * Consume any whitespaces. When nothing is left to consume, we leave
   * mQ.readPoint at the last char it reads. This is relevant to other functions
   * as we allow read at EOF and return EOF.
   */
  protected boolean popWhitespaces() {
    boolean found = false;
    for (char c = nextChar(); !isEOF(c) && isWhitespace(c); c = nextChar()) {
      found = true;
    }
    mQ.decrReadPoint();
    return found;
  }

  protected boolean peekWhitespace() {
    mQ.saveState();
    boolean isWhiteSpace = popWhitespaces();
    mQ.restoreState();
    return isWhiteSpace;
  }

  /**
   * Consume a char after leading whitespaces if it matches the target.
   */
  protected boolean popChar(char target) {
    // The target must not be whitespace, because leading whitespace is skipped before comparing.
    assert !isWhitespace(target);
    mQ.saveState();
    popWhitespaces();
    char c = nextChar();
    if (c == target) {
      mQ.discardState();
      return true;
    }
    mQ.restoreState();
    return false;
  }

  public double forcePopDouble() {
    if (popNoSpaceTerminal()) {
      Double v = AString.parseDouble(mParsedTerminal);
      if (v != null) {
        return (double) v;
      }
    }
    return Double.NaN;
  }

  public double popDouble() {
    mQ.saveState();
    // forcePopDouble consumes input even when parsing fails. This restores it. A parsed NaN cannot
    // be told apart from failure.
    double v = forcePopDouble();
    if (!Double.isNaN(v)) {
      return v;
    }
    mQ.restoreState();
    return Double.NaN;
  }

  public Long popLong() {
    mQ.saveState();
    if (!popNoSpaceTerminal()) {
      mQ.restoreState();
      return null;
    }
    Long ret = AString.parseLong(mParsedTerminal);
    if (ret != null) {
      return ret;
    }
    mQ.restoreState();
    return null;
  }

  /**
   * Consume as much as possible until a newline \n shows up.
   * You can getParsedTerminal() to get characters consumed.
   */
  protected boolean popLine() {
    mQ.saveState();
    mParsedTerminal.setLength(0);
    // Leading whitespace, including blank lines, is skipped. If only whitespace remains before
    // EOF, it stays consumed and false is returned.
    popWhitespaces();
    char c = nextChar();
    if (isEOF(c)) {
      mQ.discardState();
      return false;
    }
    for (; c != '\n' && !isEOF(c); c = nextChar()) {
      mParsedTerminal.append(c);
    }
    if (mParsedTerminal.length() > 0) {
      // Drops the '\r' of a CRLF line end. The '\n' itself is consumed but not stored.
      if (mParsedTerminal.charAt(mParsedTerminal.length() - 1) == '\r') {
        mParsedTerminal.setLength(mParsedTerminal.length() - 1);
      }
      mQ.discardState();
      return true;
    }
    mQ.restoreState();
    return false;
  }

  /**
   * Consume as much as possible until we hit any white space or EOF.
   * Preceding whitespaces are ignored.
   */
  protected boolean popNoSpaceTerminal() {
    mParsedTerminal.setLength(0);
    mQ.saveState();
    popWhitespaces();
    for (char c = nextChar(); !isWhitespace(c) && !isEOF(c); c = nextChar()) {
      mParsedTerminal.append(c);
    }
    if (mParsedTerminal.length() > 0) {
      mQ.discardState();
      // Steps back onto the terminating whitespace or EOF so it stays unread.
      mQ.decrReadPoint();
    } else {
      mQ.restoreState();
    }
    return mParsedTerminal.length() > 0;
  }

  /**
   * Convenient function to return a token, or an empty string.
   * Note that this is different than popToken() function, which respects quotes.
   */
  public String popANoSpaceTerminal() {
    popNoSpaceTerminal();
    return mParsedTerminal.toString();
  }

  /**
   * Consume until space if not within double quote. It differs from popNoSpaceTerminal as
   * this function respects quotes. popNoSpaceTerminal does not.
   */
  public boolean popToken() {
    mParsedTerminal.setLength(0);
    mQ.saveState();
    popWhitespaces();
    char c = nextChar();
    // A quoted token keeps its quotes in mParsedTerminal. An unterminated quote yields an empty
    // result and restores the state.
    if (c == mQuoteChar) {
      do {
        mParsedTerminal.append(c);
        if (!hasNextChar()) {
          break;
        }
        c = nextChar();
      } while (c != mQuoteChar && !isEOF(c));
      if (c == mQuoteChar) {
        mParsedTerminal.append(c);
        // Reads one character past the closing quote, because decrReadPoint below steps back one.
        nextChar();
      } else {
        mParsedTerminal.setLength(0);
      }
    } else {
      for (; !isWhitespace(c) && !isEOF(c); c = nextChar()) {
        mParsedTerminal.append(c);
        if (!hasNextChar()) {
          break;
        }
      }
    }
    if (mParsedTerminal.length() > 0) {
      mQ.discardState();
      mQ.decrReadPoint();
    } else {
      mQ.restoreState();
    }
    return mParsedTerminal.length() > 0;
  }

  protected boolean popQuotedString() {
    mQ.saveState();
    mParsedTerminal.setLength(0);
    // Skip leading whitespaces
    popWhitespaces();
    char c = nextChar();
    if (isEOF(c)) {
      mQ.restoreState();
      return false;
    }
    hasNextChar();
    if (c == mQuoteChar) {
      c = nextChar();
      if (isEOF(c)) {
        mQ.restoreState();
        return false;
      }
      hasNextChar();
      // Quotes are excluded from mParsedTerminal. There is no escape: the next quote character
      // ends the string. Reaching EOF first restores the state.
      while (c != mQuoteChar) {
        mParsedTerminal.append(c);
        c = nextChar();
        if (isEOF(c)) {
          mQ.restoreState();
          return false;
        }
        hasNextChar();
      }
      mQ.discardState();
      return true;
    } else {
      mQ.restoreState();
      return false;
    }
  }

  protected boolean popToken(String token) {
    mQ.saveState();
    popWhitespaces();
    int len = token.length();
    for (int i = 0; i < len; i++) {
      char c = nextChar();
      // This matches a prefix only, with no word boundary: "in" also matches the start of "input".
      if (c == token.charAt(i)) {
        hasNextChar();
      } else {
        mQ.restoreState();
        return false;
      }
    }
    mQ.discardState();
    return true;
  }

  /**
   * Consume without whitespace exclusion, unless an EOF shows up.
   *
   * @param stop1 the first character to match.
   * @param stop2 another character to match.
   * @return true if stop1 or stop2 has been consumed. false when neither is found before EOF.
   * @see #mParsedTerminal
   */
  protected boolean popStopChar(char stop1, char stop2) {
    mQ.saveState();
    while (hasNextChar()) {
      // Whitespace is not skipped. mParsedTerminal holds only the stop character found.
      char c = nextChar();
      if (c == stop1 || c == stop2) {
        mParsedTerminal.setLength(0);
        mParsedTerminal.append(c);
        mQ.discardState();
        return true;
      }
    }
    mQ.restoreState();
    return false;
  }

  protected boolean hasNextChar() {
    int c = -1;
    if (mQ.empty()) {
      try {
        c = mFileReader.read();
        char cc = (char) c;
        // With mPoundKeyBeginningOnly set, '#' starts a comment only when the previous queued
        // character was '\n' or nothing has been read yet.
        if (cc == '#' && (mLineBegin || !mPoundKeyBeginningOnly)) {
          // skip until we meet a \n or EOF
          while (cc != '\n' && c != -1) {
            c = mFileReader.read();
            cc = (char) c;
          }
        }
        mQ.put(cc);
        if (cc == '\n') {
          ++mCurLine;
          mLineBegin = true;
        } else {
          mLineBegin = false;
        }
        updateProgress(false);
      } catch (IOException e) {
        c = -1;
      }
    } else {
      c = mQ.peek();
    }
    if (c == -1) {
      updateProgress(true);
    }
    return c != -1;
  }

  protected char nextChar() {
    if (!hasNextChar()) {
      return '\uffff';
    }
    return (char) mQ.pop();
  }

  public void doneReading() {
    updateProgress(true);
  }

  class SpacedKeywordParser {

    Map<List<String>, String> mTuple2Keywords = new HashMap<>();
    List<List<String>> tuples = new LinkedList<>();

    private void setup(List<String> keywords) {
      for (String w : keywords) {
        // Empty pieces are dropped, so "rate  per" and "rate per" give the same tuple ["rate",
        // "per"] and are rejected as duplicates.
        String[] noSpaced = w.split(" ");
        List<String> tuple =
            Arrays.stream(noSpaced).filter(s -> !s.isEmpty()).collect(Collectors.toList());
        if (mTuple2Keywords.put(tuple, w) != null) {
          throw new IllegalArgumentException(String.format("There are duplicates in %s."
                  + " One of them is:%s", String.join(",", keywords), w));
        }
        tuples.add(tuple);
      }
    }

    private SpacedKeywordParser(List<String> keywords) {
      setup(keywords);
    }

    /**
     * Case-insensitive
     */
    String parseIgnoreCase() {
      return parse(true);
    }

    String parse() {
      return parse(false);
    }

    /**
     * Special use case where some keywords have spaces between them. This function can parse
     * those keywords. This special function is used when we want to find any one of the given
     * keywords. The keywords can be ambiguous.
     */
    private String parse(boolean ignoreCase) {
      // Each input word starts a new match attempt. If the attempt fails, the read point is reset
      // to just after that first word, so "x rate per sec" is tried from "x", then from "rate".
      mQ.saveState();
      while (true) {
        String terminal = popANoSpaceTerminal();
        if (terminal.isEmpty()) {
          break;
        }
        int ptrNextTerminal = mQ.getReadPoint();
        String kw = match(terminal, tuples, 0, ignoreCase);
        if (kw == null) {
          mQ.setReadPoint(ptrNextTerminal);
        } else if (kw.isEmpty()) {
          // Input ran out before a keyword could be completed.
          break;
        } else {
          mQ.discardState();
          return kw;
        }
      }
      mQ.restoreState();
      return "";
    }

    /**
     * Compute matches based on subsequent tokens.
     *
     * @return non-empty means a match. null means certainly not anymore. "" means possibly more if
     *     there are more tokens.
     */
    private String match(String token, List<List<String>> tuples, int col, boolean ignoreCase) {
      BiFunction<String, String, Boolean> isSame =
          (a, b) -> ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
      // tuples: ["rate", "per", "sec"], ["in", "out", "back", "forward"]
      // Each call matches the word at position col of the remaining candidate tuples.
      List<List<String>> matched = new LinkedList<>();
      // Narrows the candidates one column at a time. For "rate per sec" and "rate per min", the
      // input "rate per sec" keeps both through columns 0 and 1, and only column 2 leaves a single
      // complete tuple.
      for (List<String> tuple : tuples) {
        if (isSame.apply(tuple.get(col), token)) {
          matched.add(tuple);
        }
      }

      col++;

      int numMatched = matched.size();
      if (numMatched == 0) {
        return null;
      }
      // A keyword is returned only when exactly one candidate remains and all its words have been
      // consumed.
      if (numMatched == 1) {
        if (matched.get(0).size() == col) {
          // found something good
          return mTuple2Keywords.get(matched.get(0));
        }
      }
      token = popANoSpaceTerminal();
      if (token.isEmpty()) {
        // we do not have enough when the input that is not parsed has fewer tokens than the
        // specified ones.
        return "";
      }
      return match(token, matched, col, ignoreCase);
    }
  }

  /**
   * Create a parser for keywords that may contain spaces.
   */
  SpacedKeywordParser newSpacedKeywordParser(List<String> keywords) {
    return new SpacedKeywordParser(keywords);
  }
}
