/*
 * Provides the UI translation hooks, all of which do nothing, or return null, unless the
 * application has the UI_I18N environment. Constructing it registers a language pack for each
 * .json file in the i18n config directory, then applies the stored GUI/AppLanguage locale with
 * "en" as fallback. getAction lists English plus each registered pack as actions that only store
 * the choice for the next start. translate rewrites menu texts in place and tags each button's
 * Action so that a later pass skips it.
 */
package com.velvevik.orbit.ui.core;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.AAppEnv;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.i18n.AI18n;
import com.velvevik.acl.ui.AActionGroup;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class OrbitGuiI18n {

  /**
   * Joins menu titles into translation keys, e.g. menu "File" with item "Open" gives "File|Open".
   */
  private static final String MENU_SEPATATOR = "|";
  /**
   * A button whose Action carries any value under this key keeps its text.
   */
  public static final String ACTION_NO_TRANSLATE = "OrbitIOI18n.Disable";
  /**
   * Set on a button's Action once translated, so repeated translate calls don't translate already
   * translated text.
   */
  public static final String ACTION_TRANSLATED = "OrbitIOI18n.Transfer";
  
  public OrbitGuiI18n() {
    if (!AApp.getApp().hasEnv(AAppEnv.UI_I18N)) {
      return;
    }
    loadLangPacks();
    // With no stored setting the AI18n locale is left as it is; otherwise the chosen language is
    // tried first and "en" second.
    String locale = (String) Settings.getSettingOfClass(
        "GUI", "AppLanguage", String.class);
    if (null != locale) {
      AI18n.setLocale(new String[] {locale, "en"});
    }
  }
  
  private static File getI18nDir() {
    return Settings.getConfFile("i18n");
  }
  private void loadLangPacks() {
    if (!AApp.getApp().hasEnv(AAppEnv.UI_I18N)) {
      return;
    }
    File dir = getI18nDir();
    if (!dir.exists()) {
      return;
    }
    for (File f : dir.listFiles()) {
      if (!f.isFile() || !f.getName().endsWith(".json")) {
        continue;
      }
      loadLangPack(f);
    }
  }
  private void loadLangPack(File langPackFile) {
    if (!AApp.getApp().hasEnv(AAppEnv.UI_I18N)) {
      return;
    }
    String name = langPackFile.getName();
    // Strips the ".json" suffix that loadLangPacks guarantees, so "de.json" registers as "de".
    String langName = name.substring(0, name.length() - ".json".length());
    AI18n.registerLangPack(langName, langPackFile);
  }
  public void save() {
    if (!AApp.getApp().hasEnv(AAppEnv.UI_I18N)) {
      return;
    }
    AI18n.saveAll();
  }
  
  
  public static Action getAction() {
    if (!AApp.getApp().hasEnv(AAppEnv.UI_I18N)) {
      return null;
    }
    AActionGroup menuAction = new AActionGroup("Language");
    List<AI18n.LangPack> langs = AI18n.getLangPacks();
    // The null pack stands for English and is always listed first.
    menuAction.addAction(new ActionSetLanguage(null));
    for (AI18n.LangPack lang : langs) {
      menuAction.addAction(new ActionSetLanguage(lang));
    }
    return menuAction;
  }
  
  
  private static class ActionSetLanguage extends AbstractAction {
    private final AI18n.LangPack pack;
    public ActionSetLanguage(AI18n.LangPack pack) {
      super(pack == null ? "English" : pack.getUserName());
      this.pack = pack;
    }
    @Override
    public void actionPerformed(ActionEvent e) {
      // Removing the setting means the constructor sets no locale at the next start; the running
      // UI is not changed.
      if (pack == null) {
        Settings.remove("GUI", "AppLanguage", null);
        ALog.logInfo("Please restart application to apply 'English'");
      } else {
        Settings.set("GUI", "AppLanguage", pack.getName());
        ALog.logInfo("Please restart application to apply '%s'",
            pack.getUserName());
      }
    }
  }
  
  
  public static void translate(String context, JMenuBar menuBar) {
    if (!AApp.getApp().hasEnv(AAppEnv.UI_I18N)) {
      return;
    }
    for (int i=0; i<menuBar.getMenuCount(); i++) {
      JMenu menu = menuBar.getMenu(i);
      if (null == menu) {
        continue;
      }
      translate(context, "", menu);
    }
  }
  
  
  public static void translate(String context, String prefixKey, JMenu menu) {
    if (!AApp.getApp().hasEnv(AAppEnv.UI_I18N)) {
      return;
    }
    if (isTranslated(menu)) {
      return;
    }
    String menuTxt = menu.getText();
    // A separator is added only when a prefix exists, so top-level menus start with a bare title.
    if (!prefixKey.isEmpty()) {
      prefixKey += MENU_SEPATATOR;
    }
    prefixKey += menuTxt;
    // The menu title is looked up by its bare text, while its children use the accumulated prefix.
    menu.setText(AI18n.t(context, menuTxt));
    markTranslated(menu);
    
    for (int i=0; i<menu.getMenuComponentCount(); i++) {
      Component c = menu.getMenuComponent(i);
      if (c instanceof JMenuItem) {
        JMenuItem mi = (JMenuItem)c;
        // Item "Open" under "File" is looked up as "File|Open", with its current text passed as
        // the third argument.
        translate(context, prefixKey + MENU_SEPATATOR, mi);
      } else if (c instanceof JMenu) {
        JMenu m = (JMenu)c;
        translate(context, prefixKey, m);
      }
    }
  }
  public static void translate(String context, String prefixKey, JMenuItem mi) {
    if (!AApp.getApp().hasEnv(AAppEnv.UI_I18N)) {
      return;
    }
    if (isTranslated(mi)) {
      return;
    }
    String v = mi.getText();
    mi.setText(AI18n.t(context, prefixKey + v, v));
    markTranslated(mi);
  }
  /**
   * Only a button backed by an Action can report itself done or excluded; a button without one is
   * translated on every call.
   */
  private static boolean isTranslated(AbstractButton btn) {
    return (
        btn.getAction() != null) &&
           (btn.getAction().getValue(ACTION_NO_TRANSLATE) != null || 
            btn.getAction().getValue(ACTION_TRANSLATED) != null);
             
  }
  private static void markTranslated(AbstractButton btn) {
    if (null != btn.getAction()) {
      btn.getAction().putValue(ACTION_TRANSLATED, true);
    }
  }
}
