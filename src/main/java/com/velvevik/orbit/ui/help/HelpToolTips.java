package com.velvevik.orbit.ui.help;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AOptional;
import com.velvevik.acl.APair;
import com.velvevik.acl.AStream;
import com.velvevik.acl.AString;
import com.velvevik.acl.AUrlUtil;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.ui.core.OrbitGuiWS;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.AWTEventListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

/**
 * Automatically adds default tool tips for menu items (customizable).
 *
 * To customize (add or override) tool tips:
 * - Create a ResourceBundle named "MenuTips" (see gResourceBundleMenuTips).
 *   - Specifically, create a file called "MenuTips_en.properties" in the
 *      "res" directory in the applications installation directory (see AApp.getInstallDir()).
 * - The keys are determined by {@link #getTipKey(JMenuItem)}.
 * - You can show the tipKeys of menu items in their tool tips by calling {@link #setShowTipKeys(boolean)} with 'true'.
 * - You can then copy the selected menu item's tip key to the clipboard by pressing Ctrl+Alt+` (ctrl-alt-backquote).
 */
public class HelpToolTips {
    /** show tipKeys for menu items as tool tips when true */
    protected static boolean gShowTipKeys = false;

    /**
     * Maps a tip key to (original tip, tip set here). This lets a later update tell its own
     * override from the item's real tip and restore the original.
     */
    protected static HashMap<String, APair<String, String>> gOverriddenTips = new HashMap<>();

    /**
     * Turn on/off putting the TipKey directly in the tool tip.
     * It also adds an AWTEventListener to copy the tip key.
     * @param b true to turn on tipKey
     */
    public static void setShowTipKeys(boolean b) {
        // The early return keeps listener adds and removes paired, one per real state change.
        if (b == gShowTipKeys) {
            return;
        }

        gShowTipKeys = b;

        Toolkit toolkit = Toolkit.getDefaultToolkit();
        if (b) {
            toolkit.addAWTEventListener(TipKeyCopier, AWTEvent.KEY_EVENT_MASK);
        } else {
            toolkit.removeAWTEventListener(TipKeyCopier);
        }
    }

    /** Listener to listen for key events to copy the tip key to the system clipboard */
    protected static AWTEventListener TipKeyCopier = event -> {
        // Only key releases count; presses and typed events are ignored.
        if (event.getID() != KeyEvent.KEY_RELEASED) {
            return;
        }

        KeyEvent ke = (KeyEvent) event;

        if (ke.isConsumed()) {
            return;
        }

        if (ke.getKeyCode() == KeyEvent.VK_BACK_QUOTE) {
            if (ke.isControlDown() && ke.isAltDown()) {
                // ctrl-alt-`
                MenuElement[] selMenuPath = MenuSelectionManager.defaultManager().getSelectedPath();
                if (selMenuPath == null || selMenuPath.length == 0) {
                    return;
                }

                // The selected path runs from the menu bar downward. Its last JMenuItem, which may
                // be a JMenu, is the deepest selected entry.
                Optional<JMenuItem> lastMenuItem = AStream.of(selMenuPath)
                    .filter(menuElem -> menuElem instanceof JMenuItem)
                    .reduce((a, b) -> b)
                    .map(menuElem -> (JMenuItem) menuElem);

                lastMenuItem.ifPresent(mi -> {
                    String key = getTipKey(mi);
                    // The escape matches properties-file key syntax, e.g. "A/Open?cmd=open"
                    // becomes "A/Open?cmd\=open", ready to paste as a key.
                    key = key.replace("=", "\\="); // make into proper tip format

                    StringSelection stringSelection = new StringSelection(key);
                    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                    clipboard.setContents(stringSelection, stringSelection);

                    ALog.logInfo("Copied '%s' to clipboard.", key);
                });

            }
        }
    };

    /**
     * Enable/disable the auto add menu tooltip functionality.
     * @param enabled true to enable it
     */
    public static void setMenuTipsEnabled(boolean enabled) {
        long eventMask = AWTEvent.HIERARCHY_EVENT_MASK;
        if (enabled) {
            Toolkit.getDefaultToolkit().addAWTEventListener(sHierarchyEventListener, eventMask);
        } else {
            Toolkit.getDefaultToolkit().removeAWTEventListener(sHierarchyEventListener);
        }
    }

    /** Updates the tip of a menu item when it becomes displayable */
    protected static final AWTEventListener sHierarchyEventListener = event -> {
        if (event.getID() != HierarchyEvent.HIERARCHY_CHANGED) {
            return;
        }

        HierarchyEvent he = (HierarchyEvent) event;

        // Only displayability changes count. Items become displayable when their popup is about to
        // show, so tips are filled in just before display.
        if ((he.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) == 0) {
            return;
        }

        Component c = he.getComponent();
        if (!(c instanceof JMenuItem)) {
            return;
        }

        // Items that are being taken off screen are skipped.
        if (!c.isDisplayable()) {
            return;
        }

        JMenuItem mi = (JMenuItem) c;
        String key = getTipKey(mi);

        // With no tip found, updateTip still runs so the key can be shown while gShowTipKeys is
        // on.
        AOptional.consume(getTipForMenuItem(key))
            .ifPresent(tip -> updateTip(key, mi, Optional.of(tip)))
            .orElse(() -> updateTip(key, mi, Optional.empty())); // still need to call to display key if showTipKeys is currently 'on'
    };

    /**
     * Update the tip for a menu item only if necessary.
     * If it is changing the original tip, save off the original tip to revert back to if needed.
     * If gShowTipKeys is true, show the key as part of the tool tip.
     * @param key menu item key
     * @param menuItem menu item to set the tip on
     * @param tip optional new tip
     */
    protected static void updateTip(String key, JMenuItem menuItem, Optional<String> tip) {
        // return if there's nothing to do
        if (tip == null && !gShowTipKeys) {
            return;
        }

        String curTip = menuItem.getToolTipText();
        if (curTip == null) {
            curTip = "";
        }

        String origTip = curTip;
        // An empty current tip drops any stale entry for this key, so a reused item starts fresh.
        if (curTip.isEmpty()) {
            // if blank, reset in the case the menu item is reused
            gOverriddenTips.remove(key);
        } else {
            APair<String, String> origAndOverride = gOverriddenTips.get(key);
            // If the current tip is the one set here earlier, the saved original is used instead.
            // Otherwise key info would be appended again each time the menu is shown.
            if (origAndOverride != null && origTip.equals(origAndOverride.second)) {
                // make sure that we got the actual original tip from the correct item
                origTip = origAndOverride.first;
            }
        }

        //
        // build the new tip
        //
        String newTip = tip.orElse(origTip);

        // Tip text "Open file" becomes "<html>Open file<br/>Tip key: ...". An empty tip gets no
        // leading line break.
        if (gShowTipKeys) {
            String htmlPrefix = "<html>";

            if (!newTip.isEmpty()) {
                newTip += "<br/>";
            }

            if (!AString.startsWithIgnoreCase(newTip, htmlPrefix)) {
                newTip = htmlPrefix + newTip;
            }

            String keyInfo = String.format("Tip key: %s<br/><i>Ctrl-Alt-` to copy</i>", key);
            newTip += keyInfo;
        }

        // The tip is unchanged, so neither the item nor the map is written.
        if (newTip.equals(curTip)) {
            // tip unchanged, so return
            return;
        }

        menuItem.setToolTipText(newTip);
        // Stores the pair so the next update recognises this text as its own override.
        gOverriddenTips.put(key, APair.create(origTip, newTip));
    }

    /**
     * Get a tip key of the form: type/encoded-path?props
     *
     * Examples:
     *    JMenu/File/Recent
     *      A menu: the class of the menu and then the encoded menu path.
     *
     *    SomeAction/Open
     *      A menu item with an action: the class of the action and then the action name.
     *
     *    SomeOtherAction/Open?cmd=open
     *      A menu item with a command action: additionally the command as a property.
     *
     *    JMenuItem/Open?name=...&actionCommand=...&path=File
     *      A menu item without an action: the class of the item, its text and its name,
     *      action command and parent menu path as properties.
     *
     * @param mi the menu item to get the tip key for
     * @return the key for the menu item
     */
    public static String getTipKey(JMenuItem mi) {
        String type = mi.getClass().getSimpleName(); // default to type if not an action
        String path = "";
        String props = "";

        // For a menu, the path lists encoded texts from the top menu down, e.g. key
        // "JMenu/File/Recent".
        if (mi instanceof JMenu) {
            // iterate over the parent menus until considered top level menu
            for (JMenu m = (JMenu) mi; m != null; m = getParentMenu(m)) {
                // prepend the parent menu text
                path = AUrlUtil.encode(getMenuText(m)) + (path.isEmpty() ? "" : "/") + path;
            }
        } else if (mi.getAction() != null) {
            Action action = mi.getAction();
            type = getActionType(action);
            // use the name of the action as the path
            path = AUrlUtil.encode(stripTrailingDots("" + action.getValue(Action.NAME)));
            if (action instanceof OrbitGuiWS.CpCmdAction) {
                OrbitGuiWS.CpCmdAction cpca = (OrbitGuiWS.CpCmdAction) action;
                String cmd = cpca.getCmd();
                props = "cmd=" + AUrlUtil.encode(cmd);
            }
        } else { // non-action menu item
            path = AUrlUtil.encode(getMenuText(mi));
            props = String.format("name=%s&actionCommand=%s", AUrlUtil.encode(mi.getName()), AUrlUtil.encode(mi.getActionCommand()));
            // iterate over the parent menus until considered top level menu
            JMenu m = getParentMenu(mi);
            String menuPath = "";
            for (; m != null; m = getParentMenu(m)) {
                // prepend the parent menu text
                menuPath = AUrlUtil.encode(getMenuText(m)) + (menuPath.isEmpty() ? "" : "/") + menuPath;
            }
            // Each segment of the menu path is encoded on its own, so the '/' separators stay.
            // getShorterKey can therefore trim the path property one level at a time.
            props += "&path=" + menuPath;
        }

        return type + "/" + path + (props.isEmpty() ? "" : ("?" + props));
    }

    /**
     * Named classes give their fully qualified name. Anonymous classes give the enclosing simple
     * name plus ".anonymous".
     */
    public static String getActionType(Action action) {
        if (action == null) {
            return "";
        }

        Class<?> cls = action.getClass();
        if (!cls.isAnonymousClass()) {
            return action.getClass().getName();
        }

        String at = cls.getName();
        // "com.x.Foo$1" becomes "Foo.anonymous".
        at = at.substring(at.lastIndexOf('.') + 1, at.lastIndexOf('$')) + ".anonymous";

        return at;
    }

    public static String getMenuText(JMenuItem mi) {
        String text = mi.getText();
        text = stripTrailingDots(text);

        return text;
    }

    /**
     * A null text is returned as null.
     */
    public static String stripTrailingDots(String text) {
        // remove all trailing dots (for 'Open...' and such)
        while (text != null && text.endsWith(".")) {
            text = text.substring(0, text.length() - 1);
        }

        return text;
    }

    /**
     * Returns null when the item is not in a popup, or its popup was not opened by a JMenu. This
     * ends the upward walks in getTipKey.
     */
    public static JMenu getParentMenu(JMenuItem mi) {
        // find popup menu that contains the menu item
        JPopupMenu pm = (JPopupMenu) UIUtil.getAncestorOfType(mi, JPopupMenu.class);
        if (pm == null) {
            return null; // top-level menu, done iterating
        }

        // follow the invoker to get the parent menu
        Component c = pm.getInvoker();
        if (!(c instanceof JMenu)) {
            return null; // top-level menu, done iterating
        }

        return (JMenu) c;
    }

    /** Cache the resource loader for MenuTips.properties so it doesn't flood the log */
    protected static ClassLoader gResourceLoader = null;

    /** Get the classloader for resources */
    public static ClassLoader getResourceLoader() {
        // Built once. If the install directory is null the loader stays null, getBundle then
        // throws, and getMenuTip caches an empty bundle.
        if (gResourceLoader == null) {
            File appInstDir = AApp.getInstallDir();

            if (appInstDir != null) {
                File resDir = new File(appInstDir, "res");
                // A missing directory is only warned about; the loader is still created.
                if (!resDir.isDirectory()) {
                    ALog.logWarn("Resource directory '%s' not found, resources may not load correctly.", resDir.getAbsolutePath());
                }
                try {
                    URL[] resDirURL = new URL[] { resDir.toURI().toURL() };
                    gResourceLoader = new URLClassLoader(resDirURL);
                } catch (Exception e) {
                    ALog.logError(e, "Error setting up resource loader, resources may not load correctly.");
                    // On failure, lookups fall back to the system class loader.
                    gResourceLoader = ClassLoader.getSystemClassLoader();
                }
            }
        }

        return gResourceLoader;
    }

    /** Holds the ResourceBundle for menu tips */
    protected static ResourceBundle gResourceBundleMenuTips = null;

    /**
     * Get next shorter key by finding the rightmost separator.
     * Return null if none found or no non-blank key remains.
     * Note that it will not return BLANK as a key because that is never valid.
     *
     * @param key the key to shorten
     * @return the shorter key or null if no shorter key (no shorter key will ever be blank)
     */
    public static String getShorterKey(String key) {
        // The comparator is reversed, so min picks the largest index. Example: "a/b?c=1&d=2" gives
        // "a/b?c=1", then "a/b", then "a", then null. Index 0 is dropped, so "/x" gives null
        // rather than "".
        return AStream.of(key.lastIndexOf('?'),
                          key.lastIndexOf('/'),
                          key.lastIndexOf('+'),
                          key.lastIndexOf('&'))
            .filter(i -> i > 0) // do not allow index to be 0 because that indicates the resulting key would be blank
            // get the rightmost or maximum index
            .min((a, b) -> Integer.compare(b, a))
            // return substring up to last occurrence
            .map(i -> key.substring(0, i)).orElse(null);
    }

    /**
     * Get the menu tip for the menu item.
     *
     * Look for the menu item from the most specific to the most general key, i.e. if:
     *     <br/>orig key: a/b?c=1&d=2
     *  <br/>then, look for:
     *    <br/>a/b?c=1&d=2
     *    <br/>a/b?c=1
     *    <br/>a/b
     *    <br/>a
     *
     * @param key the original key to get the tip for.
     * @return tip if found or empty if the menu item doesn't have a tip
     */
    public static Optional<String> getTipForMenuItem(String key) {
        // keep going until we find a key or can't shorten any more
        String tip = null;
        // Every pass tries a strictly shorter key, so the loop ends at the first match or when no
        // separator remains.
        while (tip == null && key != null) {
            tip = getMenuTip(key);
            if (tip == null) {
                key = getShorterKey(key);
            }
        }

        return Optional.ofNullable(tip);
    }

    /**
     * The next lookup rebuilds the loader and reloads the bundle. Tips already on items change
     * only when those items next become displayable.
     */
    public static void reload() {
        gResourceLoader = null;
        gResourceBundleMenuTips = null;
    }

    /**
     * Return the tool tip text for a menu item using the tip key.
     * Loads the bundle on first use and caches it until {@link #reload()}.
     * @param key the tip key
     * @return the tip or null if no tip found
     */
    protected static String getMenuTip(String key) {
        if (gResourceBundleMenuTips == null) {
            try {
                // Looked up for the default locale, e.g. MenuTips_en.properties under an English
                // locale.
                gResourceBundleMenuTips = ResourceBundle.getBundle("MenuTips", Locale.getDefault(), getResourceLoader());
            } catch (Exception e) {
                ALog.logWarn(e, "Error loading menu tips. %s", e.getMessage());
                // An empty bundle is cached after a failure, so later lookups return null without
                // retrying or logging again until reload().
                gResourceBundleMenuTips = new ListResourceBundle() {
                    @Override
                    protected Object[][] getContents() {
                        return new Object[][] {};
                    }
                };
            }
        }

        try {
            // A missing key yields null, and the caller then tries a shorter key.
            return gResourceBundleMenuTips.getString(key);
        } catch (MissingResourceException mre) {
            // no tip for key
            return null;
        }
    }

}
