/*
 * Builds the Swing actions that export and import a device template's pin personalities as CSV,
 * and offers them through two action factories. The HierInst factory returns the two actions only
 * when the instance's database object is a DeviceTemplate, and an empty iterator otherwise. The
 * DbObject factory wraps the object in a HierInst with a null device path and delegates to the
 * HierInst factory. Each action asks for a file, then passes Cp.exec a lambda that does the work
 * together with a format string and arguments that spell out the same call as text. The import
 * action also stores the replace choice in Settings and refreshes views of the current database
 * afterwards.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.ObjectActionRegistry;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.Personalities;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class PersonalityActions {
    /**
     * The settings section is the fully qualified class name, so the import preference is stored
     * under this class.
     */
    private static final String SETTINGS_SECTION = PersonalityActions.class.getName();
    
    /**
     * Key for the last replace choice in the import dialog; when it is unset, the import dialog
     * reads it as true.
     */
    public static final String SETTING_IMPORT_REPLACE = "ImportPersonalities-Replace";
    
    /**
     * Yields the export action first and then the import action; the constraints argument is not
     * consulted.
     */
    public static final ObjectActionRegistry.ActionFactory<HierInst<?>> HierInstActionFactory = (hInst,constraints) -> {
        if (hInst.getDbObject() instanceof DeviceTemplate) {
            DeviceTemplate devT = (DeviceTemplate) hInst.getDbObject();
            return AIterableItr.itr(
                getExportPinPersonalitiesAction(devT),
                getImportPinPersonalitiesAction(devT));
        } else {
            return AEmptyItr.create();
        }
    };
    
    public static final ObjectActionRegistry.ActionFactory<DbObject> DbObjectActionFactory = (dbo,constraints) -> {
        // A bare DbObject has no hierarchy context, hence the null path; the HierInst factory only
        // inspects getDbObject, so the missing path does not change which actions come back.
        return HierInstActionFactory.getActions(HierInst.create((DevicePath) null, dbo),constraints);
    };
    
    public static Action getExportPinPersonalitiesAction(DeviceTemplate devT) {
        return new AbstractAction("Export Pin Personalities...") {
            @Override public void actionPerformed(ActionEvent e) {
                // choose destination file
                AFileChooser fc = new AFileChooser();
                fc.setDialogTitle("Export Pin Personalities");
                fc.setFileFilter(AFileFilter.CSV);
                // Cancelling or closing the dialog writes nothing.
                if (fc.showSaveDialog(OrbitIO.getMainWindow()) != AFileChooser.APPROVE_OPTION) {
                    return;
                }
                File file = fc.getSelectedFile();
                // The template is looked up again by key string in whatever database is current
                // when the lambda runs, rather than captured directly; the same key string is
                // substituted into the quoted argument of the text form.
                Cp.exec(() -> Personalities.write(
                        OrbitIO.getCurDb().getByKeyStr(DeviceTemplate.class, devT.getKeyStr()),
                        file.getAbsolutePath(),
                        Optional.of(Personalities.PinTypeFilter)),
                        "com.velvevik.orbit.Personalities.write(curDb().getByKeyStr(DeviceTemplate.class, \"%s\"), %s, Optional.of(com.velvevik.orbit.Personalities.PinTypeFilter))",
                        devT.getKeyStr(), Cp.getFileAsArgument(file));    
            }
        };
    }
    
    public static Action getImportPinPersonalitiesAction(DeviceTemplate devT) {
        return new AbstractAction("Import Pin Personalities...") {
            @Override public void actionPerformed(ActionEvent e) {
                // choose source file
                AFileChooser fc = new AFileChooser();
                fc.setDialogTitle("Import Pin Personalities");
                fc.setFileFilter(AFileFilter.CSV);
                JPanel pnlOpts = new JPanel();
                GridBagManager l = GridBagManager.layout(pnlOpts);
                // Despite the variable name, a checked box passes true as the last argument to
                // Personalities.read, which the tooltip describes as replacing existing
                // personalities.
                JCheckBox cbAppend = l.addNl(new JCheckBox("Replace existing personalities"));
                l.addFillY();
                cbAppend.setToolTipText("<html>If selected, imported personalities will replace any existing personalities;<br>otherwise, the imported personalities will be added to existing personalities");
                // The initial state comes from the saved preference and defaults to checked on
                // first use.
                cbAppend.setSelected(Settings.get(SETTINGS_SECTION, SETTING_IMPORT_REPLACE, true));
                
                fc.setAccessory(pnlOpts);
                if (fc.showOpenDialog(OrbitIO.getMainWindow()) != AFileChooser.APPROVE_OPTION) {
                    return;
                }
                // The preference is saved only after the user approves a file, so cancelling
                // leaves the stored choice unchanged.
                Settings.set(SETTINGS_SECTION, SETTING_IMPORT_REPLACE, cbAppend.isSelected());
                Settings.save(SETTINGS_SECTION);
                File file = fc.getSelectedFile();
                Cp.exec(() -> Personalities.read(
                        OrbitIO.getCurDb().getByKeyStr(DeviceTemplate.class, devT.getKeyStr()),
                        file.getAbsolutePath(),
                        Optional.of(Personalities.PinTypeFilter),
                        cbAppend.isSelected()),
                        "com.velvevik.orbit.Personalities.read(curDb().getByKeyStr(DeviceTemplate.class, \"%s\"), \"%s\", Optional.of(com.velvevik.orbit.Personalities.PinTypeFilter), %b)",
                        devT.getKeyStr(), Cp.getFileAsArgument(file), cbAppend.isSelected());    
                // Views are refreshed after the exec call so that open views of the current
                // database show the imported personalities.
                OrbitIO.refreshViewsOf(OrbitIO.getCurDb());
            }
        };
    }
}
