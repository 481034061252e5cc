/*
 * Regex helpers shared by the bulk create, rename and map operations, plus the StringGetter
 * strategies that turn nets, terms and bump devices into the strings that selectors are matched
 * against. getCapturedValue gives the full match followed by its groups. getNewName formats those
 * captures into a MessageFormat template, and getMatchedPattern formats them into a second regex
 * with each value quoted as a literal. On bad or missing input these helpers return null or an
 * empty list instead of throwing.
 */
package com.velvevik.orbit.term;

import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.TermMap;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class BulkHelper
{
  private BulkHelper() {
  }

  public static Pattern getSelectorPattern(String selectorRegex, int selectorRegexFlags) {
    // Null or empty regex and syntax errors all give null, so callers must handle a missing
    // selector.
    if (selectorRegex == null || selectorRegex.isEmpty()) {
      return null;
    }
    try {
      return Pattern.compile(selectorRegex, selectorRegexFlags);
    } catch (PatternSyntaxException e) {
      return null;
    }
  }

  /**
   * Uses matches(), so the whole string must match; index 0 is the entire match and 1..groupCount
   * the groups, and an optional group that did not take part adds a null entry.
   */
  public static List<String> getCapturedValue(Pattern pattern, String refStr) {
    if (pattern == null || refStr == null) {
      return Collections.emptyList();
    }
    Matcher matcher = pattern.matcher(refStr); // get a matcher object
    List<String> curValues = new ArrayList<String>();
    if (matcher.matches() == true) {
      for (int i = 0; i <= matcher.groupCount(); i++) {
        curValues.add(matcher.group(i));
      }
    }
    return curValues;
  }

  public static Pattern getMatchedPattern(Pattern selectoredPattern, String refStr, String matchedRegex,
      int matchedRegexFlags) {
    if (selectoredPattern == null || refStr == null || matchedRegex == null) {
      return null;
    }
    List<String> capturedValue = BulkHelper.getCapturedValue(selectoredPattern, refStr);
    return getMatchedPattern(matchedRegex, matchedRegexFlags, capturedValue);
  }

  public static Pattern getMatchedPattern(String regex, int regexFlags, List<String> capturedValue) {
    if (regex == null || capturedValue == null) {
      return null;
    }
    // Each captured value is quoted so that regex metacharacters in names match literally, e.g.
    // "a.b" becomes \Qa.b\E and no longer matches "axb".
    Object[] val = capturedValue.toArray();
    for (int i = 0; i < val.length; i++) // escape each item
    {
      val[i] = Pattern.quote((String) val[i]);
    }
    try {
      // MessageFormat reads braces and apostrophes itself, so regex braces in the template must be
      // quoted with apostrophes. Example: template "{1}_N" with captures ["CLK_P","CLK"] yields
      // \QCLK\E_N.
      String curPattern = MessageFormat.format(regex, val);
      return Pattern.compile(curPattern, regexFlags);
    } catch (Exception e) {
      // PatternSyntaxException | IllegalArgumentException can be ignore.
      return null;
    }
  }

  public static String getNewName(Pattern selectoredPattern, String refStr, String newNameRegex) {
    if (refStr == null) {
      return null;
    }
    List<String> captureValue = BulkHelper.getCapturedValue(selectoredPattern, refStr);
    // Empty when the pattern is null or the string does not fully match, so no name is produced.
    if (captureValue.isEmpty()) {
      return null;
    }
    try {
      return MessageFormat.format(newNameRegex, captureValue.toArray());
    }
    catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * Strategy that turns an item into the string that selectors match. name() is a fixed
   * identifier, toString() returns the title, and owner is only read by getters that need the
   * device context.
   */
  public abstract static class StringGetter<T>
  {
    private final String mName;
    private final String mShowStr;

    public StringGetter(String name, String title) {
      this.mName = name;
      this.mShowStr = title;
    }

    @Override
    public String toString() {
      return mShowStr;
    }

    public String name() {
      return mName;
    }

    public abstract String getShowedStr(Device owner, T item);
  }

  public static final StringGetter<Net> NetStringGetter = new StringGetter<Net>("NetStringGetter", "Nets") {
    @Override
    public String getShowedStr(Device owner, Net item) {
      return item == null ? null : item.getName();
    }
  };

  public static final StringGetter<Term> TermStringGetter = new StringGetter<Term>("TermStringGetter", "Terms") {
    @Override
    public String getShowedStr(Device owner, Term item) {
      return item == null ? null : item.getName();
    }
  };

  public static final StringGetter<Term> TermParentNetStringGetter = new StringGetter<Term>("TermParentNetStringGetter",
      "Parent Nets") {
    @Override
    public String getShowedStr(Device owner, Term item) {
      if (owner == null || item == null) {
        return null;
      }
      // The term's string is the name of the net that TermMap reports for it within owner; null
      // when there is no such net.
      Net parentNet = TermMap.getParentNet(owner, item);
      return parentNet == null ? null : parentNet.getName();
    }
  };

  public static final StringGetter<Device> BumpStringGetter = new StringGetter<Device>("BumpStringGetter", "Bumps") {
    @Override
    public String getShowedStr(Device owner, Device item) {
      return item == null ? null : item.getName();
    }
  };

  public static final StringGetter<Device> BumpNetStringGetter = new StringGetter<Device>("BumpNetStringGetter",
      "Bump Nets") {
    @Override
    public String getShowedStr(Device owner, Device item) {
      if (item == null) {
        return null;
      }
      // Reads the bump device's own TermMap and ignores owner; a missing TermMap gives null.
      TermMap termMap = item.getTermMap();
      return termMap == null ? null : termMap.getParentNet().getName();
    }
  };
}
