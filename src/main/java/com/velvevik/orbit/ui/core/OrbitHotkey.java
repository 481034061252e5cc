/*
 * Maps command names to key strokes read from a CSV file, for labels and key bindings. A single
 * shared instance is created on first lookup. That first lookup loads hotkey/InnovusHotkey.csv
 * when the Innovus UI theme environment is active, otherwise hotkey/OrbitHotkey.csv, through
 * Settings.findConfigFile. Each row supplies a command in the Command column and key texts in
 * columns whose names start with "bindingkey". Only texts that KeyStroke.getKeyStroke can parse
 * are stored. Lookups return null for commands with no stored binding, including every command
 * when the file is missing, unreadable or fails to parse.
 */
package com.velvevik.orbit.ui.core;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.AAppEnv;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.parsers.CSVDOMParser;
import com.velvevik.acl.parsers.CSVDocument;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.KeyStroke;

/**
 * <p>The Hotkey Configuration</p>
 * <pre><code class="java">
 * String funcKey = OrbitHotkey.getKeyStrokeStr(OrbitHotkey.CMD_CLEAR_SHOWME);
 * JLabel label = new JLabel("Clear ShowMe (" + funcKey + ")");
 * </code>
 * //or
 * <code class="java">
 * JButton button = new JButton("Clear ShowMe (" + OrbitHotkey.getKeyStroke("Clear ShowMe") + ")");
 * </code>
 * </pre>
 */
public class OrbitHotkey {
  /**
   * These strings must match the Command column of the hotkey CSV exactly, since they are used
   * unchanged as map keys.
   */
  public static final String CMD_ZOOM_IN = "Zoom In";
  public static final String CMD_ZOOM_OUT = "Zoom Out";
  public static final String CMD_ZOOM_FIT = "Zoom Fit";
  public static final String CMD_ZOOM_SELECTED = "Zoom Selected";
  public static final String CMD_ZOOM_PREVIOUS = "Zoom Previous";
  public static final String CMD_ZOOM_NEXT = "Zoom Next";
  public static final String CMD_PAN_UP = "Pan Up";
  public static final String CMD_PAN_DOWN = "Pan Down";
  public static final String CMD_PAN_LEFT = "Pan Left";
  public static final String CMD_PAN_RIGHT = "Pan Right";
  public static final String CMD_CANVAS_FOCUS = "Focus Canvas";
  public static final String CMD_CANVAS_REFRESH = "Refresh";
  public static final String CMD_CANVAS_REFRESH_CACHE = "Force Refresh Cache";
  public static final String CMD_CANVAS_REFRESH_NOW = "Refresh Now";
  public static final String CMD_CANVAS_TOGGLE_SCROLLBARS = "Toggle ScrollBars";

  /**
   * Mode names are written without spaces, unlike most other commands, and the CSV must use the
   * same spelling.
   */
  public static final String CMD_MODE_RULER = "RulerMode";
  public static final String CMD_MODE_INSPECT = "InspectMode";
  public static final String CMD_MODE_NAV = "NavigateMode";
  public static final String CMD_MODE_SELECT = "InteractiveSelectMode";
  public static final String CMD_MODE_EDITWIRE = "EditWireMode";
  public static final String CMD_MODE_MAKE_CONNECTIONS = "MakeConnectionsMode";
  public static final String CMD_MODE_PARTITION_CANCEL = "Partition Tool Mode Action Cancel";
  public static final String CMD_MODE_PARTITION_COMMIT = "Partition Tool Mode Action Commit";
  public static final String CMD_MODE_PARTITION_DELETE = "Partition Tool Mode Action Delete Segment";
  public static final String CMD_MODE_PARTITION_TOGGLE = "Partition Tool Mode Action Toggle Angle";
  public static final String CMD_MODE_GLOBBER_COMMIT = "Globber Mode Action Commit";
  public static final String CMD_MODE_GLOBBER_CANCEL = "Globber Mode Action Cancel";
  public static final String CMD_MODE_GLOBBER_DIFF = "Globber Mode Action Diff";
  public static final String CMD_MODE_GLOBBER_SQUISH = "Globber Mode Action Squish";
  public static final String CMD_MODE_GLOBBER_NEW = "Globber Mode Action New";

  public static final String CMD_MODE_MOVE_PLACEABLE_CANCEL = "Move Placeable Mode Action Cancel";

  public static final String CMD_EDIT_VIEWSETTINGS = "View Settings";
  public static final String CMD_CONNECTION_VISION = "Connection Vision";
  public static final String CMD_CLEAR_SELECTION = "Clear Selection";
  public static final String CMD_CLEAR_HIGHLIGHT = "Clear Highlight";
  public static final String CMD_CLEAR_SHOWME = "Clear ShowMe";
  public static final String CMD_CLEAR_RULER = "Clear Ruler";
  public static final String CMD_BUS_VIEW = "Bus View";
  public static final String CMD_SHOWME_SELECTED_DEVICES = "Show Me Selected Devices";
  public static final String CMD_SHOWME_SELECTED_PORTS = "Show Me Selected Ports";
  public static final String CMD_SNAPSHOT_TO_CLIPBOARD = "Snapshot To Clipboard";
  public static final String CMD_SPIT_H = "Split View Horiz";
  public static final String CMD_SPIT_V = "Split View Vert";
  public static final String CMD_SHOW_ACTIVE_KEYBINDINGS = "Show Active Key Bindings";

  public static final String CMD_SWAP_SELECTED_PINS = "SwapSelectedPins";
  public static final String CMD_MOVE_SELECTED_PINS = "Move Selected Pins";
  public static final String CMD_SWAP_SELECTED_DEVICES = "Swap Selected Devices";
  public static final String CMD_MOVE_SELECTED_DEVICES = "Move Selected Devices";
  public static final String CMD_SELECTION_DELETE = "Delete Selections";

  public static final String CMD_SAVE_DESIGN = "Save Design";
  public static final String CMD_CLOSE_CURRENT_VIEW = "Close Current View";
  public static final String CMD_NEXT_VIEW = "Next View";
  public static final String CMD_PREV_VIEW = "Previous View";
  public static final String CMD_UI_REFRESH = "UI Refresh";
  public static final String CMD_UI_SEARCH = "UI Search";
  public static final String CMD_UI_DETAIL = "UI Detail";
  public static final String CMD_UI_SELECTED = "UI Selected";
  public static final String CMD_UI_ZOOM = "UI Zoom";

  /**
   * Stays null until the first getKeyStroke or getKeyStrokeStr call, which builds it and loads the
   * file once; later changes to the file are not read.
   */
  static OrbitHotkey sHotKey;
  
  private static OrbitHotkey getHotKey() {
    if (null == sHotKey) {
      sHotKey = new OrbitHotkey();
    }
    return sHotKey;
  }
  
  /**
   * Get keystroke of such a action.
   *
   * <br><b>Example:</b></br> 
   * <pre><code class="java">
   * KeyStroke keyStroke = OrbitHotkey.getKeyStroke(OrbitHotkey.CMD_CLEAR_SHOWME);
   * </code></pre>
   *
   * @param action action name
   * @return keyStroke
   */
  public static KeyStroke getKeyStroke(String action) {
    // Parses the stored text again on each call, so every call returns a fresh KeyStroke or null.
    return getHotKey().findBindingKey(action);
  }
  
  /**
   * Get keystroke string of such a action.
   *
   * <br><b>Example:</b></br> 
   * <pre><code class="java">
   * String funcKey = OrbitHotkey.getKeyStrokeStr(OrbitHotkey.CMD_CLEAR_SHOWME);
   * JLabel label = new JLabel("Clear ShowMe (" + funcKey + ")");
   * </code></pre>
   *
   * @param cmdKey CmdKey
   * @return key stroke string
   */
  public static String getKeyStrokeStr(String cmdKey) {
    // Returns the raw text from the CSV, e.g. "ctrl Z", not a formatted display name.
    return getHotKey().findBindingKeyStr(cmdKey);
  }
  
  /**
   * Holds one key text per command; the text is kept as written and parsed only when a KeyStroke
   * is requested.
   */
  private Map<String, String> mBindingMap;
  
  final private static String COL_COMMAND = "Command";
  final private static String COL_BINDKEY = "BindingKey";
  
  private OrbitHotkey() {
    mBindingMap = new HashMap<String, String>();
    load();
  }
  
  private static String getConfigFileName() {
    // The null check on the app lets this run before an application instance exists, falling back
    // to the Orbit file.
    if(null != AApp.getApp() && AApp.getApp().hasEnv(AAppEnv.UI_THEME_INNOVUS)) {
      return "InnovusHotkey.csv";
    }
    return "OrbitHotkey.csv";
  }
  
  private void load() {
    File hotkeyCsv = Settings.findConfigFile(
        new File("hotkey", getConfigFileName()).getPath());
    // A missing or unreadable file leaves the map empty, so all lookups return null rather than
    // failing.
    if (null == hotkeyCsv || !hotkeyCsv.canRead()) {
      ALog.flogWarn("Missing hotkey configuration");
      return;
    }
    
    try {
      CSVDOMParser parser = new CSVDOMParser(true, null);
      CSVDocument csvDoc  = parser.parse(hotkeyCsv.getPath());

      // Each row is handled separately, and a row with no usable command or key adds nothing.
      for (int i = 0; i != csvDoc.getItemCount(); i++) {
        loadItem(csvDoc, i);
      }
    } catch (CSVDOMParser.CSVDOMException e) {
      // Bindings stored before the exception stay in the map; the rest of the file is ignored.
      ALog.logWarn("Problems reading %s", hotkeyCsv);
    }
  }
  
  private void loadItem(CSVDocument csvDoc, int index) {
    String cmdKey = csvDoc.getItemValue(index, COL_COMMAND);

    // Rows with an empty or whitespace-only command are skipped entirely.
    if (null == cmdKey || cmdKey.isBlank()) {
      return;
    }
    
    // Process binding key columns
    String bindPrefix = COL_BINDKEY.toLowerCase();
    for(String attr : csvDoc.getAttributeNames()) {
      if(false == attr.startsWith(bindPrefix)) {
        continue;
      }
      
      String bindKey = csvDoc.getItemValue(index, attr);
      if(null == bindKey || bindKey.isBlank()) {
        continue;
      }
      
      // Validates the text here so that bad entries are logged once at load time instead of
      // returning null silently on every lookup.
      KeyStroke stroke = KeyStroke.getKeyStroke(bindKey);
      if (null == stroke) {
        ALog.logWarn(
          "Unrecognizable bind hotkey '%s' to action '%s' in %s", 
          bindKey, cmdKey,
          csvDoc.getPath()
        );
        continue;
      }
      
      // A later valid column or a later row for the same command overwrites the earlier key, so
      // only one binding per command survives.
      mBindingMap.put(cmdKey, bindKey);
    }
  }
  
  private KeyStroke findBindingKey(String cmdKey) {
    String key = mBindingMap.get(cmdKey);
    if (null == key) {
      return null;
    }
    
    // The stored text already parsed once during loading, so this yields a KeyStroke for any
    // command present in the map.
    return KeyStroke.getKeyStroke(key);
  }
  
  private String findBindingKeyStr(String cmdKey) {
    return mBindingMap.get(cmdKey);
  }
}
