/*
 * Builds the lists of Swing actions that the Orbit GUI offers for database objects such as
 * devices, templates, substrates, pins, ports, wires, nets, net maps, connections, layers and
 * terms. The constructor registers factories for HierInst, DbObject and Selection. The main
 * factory, mHierInstFactory, looks at the concrete type of the object inside a HierInst (an object
 * plus an optional DevicePath) and passes one shared list to a per-type helper, which appends to
 * it. Several helpers call back into the registry's getActions for related objects (template,
 * substrate, net, pin) and nest the results in AActionGroup submenus. Most action classes only
 * store the object or path they were built for. On click they open a dialog, or format a command
 * string for Cp.exec, often inside a DbTransaction on the current database, and then refresh the
 * view.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ABoolean;
import com.velvevik.acl.AFileExplorer;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbHistory.DbTransaction;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.dbui.DbStructureUI;
import com.velvevik.acl.edaMgrs.HConnEngine;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.AActionGroup;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.ATransformableIcon;
import com.velvevik.acl.ui.ActionOnPlaceableItem;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.DiffPairUI;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.NetGraphPanel;
import com.velvevik.orbit.ObjectActionRegistry;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.automation.iocellplacement.ui.IOCellPlacerUI;
import com.velvevik.orbit.cmd.DeviceCommands;
import com.velvevik.orbit.cmd.WireCommands;
import com.velvevik.orbit.colView.ColViewPanel;
import com.velvevik.orbit.export.BgaDieTxtIO;
import com.velvevik.orbit.export.BumpLocUI;
import com.velvevik.orbit.export.DeviceCSVIn;
import com.velvevik.orbit.export.DeviceCSVOut;
import com.velvevik.orbit.export.ExportSymbolSpreadsheet;
import com.velvevik.orbit.term.ui.TermListExportUI;
import com.velvevik.orbit.term.ui.TermListImportUI;
import com.velvevik.orbit.term.ui.TermMapCsvExportUI;
import com.velvevik.orbit.term.ui.TermMapCsvImportUI;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.orbit.ui.core.OrbitHotkey;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import com.velvevik.orbit.ui.netlist_editor.NetListEditorUI;
import com.velvevik.orbit.ui.rename_group.RenameDeviceGroupUI;
import com.velvevik.orbit.ui.rename_group.RenamePinGroupUI;
import com.velvevik.orbit.ui.table_editor.EditLayerUI;
import com.velvevik.orbit.ui.wb_route.PadStackDlg;
import com.velvevik.orbit.ui.wb_route.RDLRuleSetDlg;
import com.velvevik.orbit.ui.wb_route.RouterRuleSetDlg;
import com.velvevik.orbit.util.MatrixRenamePins;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;
import com.velvevik.tools.dbexplorer.NodeIcons;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Registry whose factories turn an object into its actions. The nested Action classes below are
 * the entries those factories create. Several of them are public, so other UI code can also
 * construct them directly.
 */
public class OrbitGuiObjectActionRegistry extends ObjectActionRegistry
{
    /**
     * Opens the details dialog for one object. The path is passed along with the object so the
     * dialog can show the object in its hierarchical context. A null owner, as getActions
     * supplies, and a null path are handed through unchanged.
     */
    public static class ActionShowDetails extends AbstractAction
    {
        protected Component mUiOwner;
        protected DbObject mDbo;
        protected AAppView mView;
        protected DevicePath mPath;

        public ActionShowDetails(Component uiOwner, DbObject dbo, AAppView view, DevicePath path)
        {
            super("Details...");
            mUiOwner = uiOwner;
            mDbo = dbo;
            mView = view;
            mPath = path;

            // The accelerator is looked up by its hotkey name, so the menu shows the key stroke
            // configured under that name.
            putValue(Action.ACCELERATOR_KEY, OrbitHotkey.getKeyStroke("UI Detail"));
        }

        /**
         * Convenience form that unpacks a HierInst into its object and path.
         */
        public ActionShowDetails(Component uiOwner, HierInst<?> inst, AAppView view)
        {
            this(uiOwner, inst.getDbObject(), view, inst.getPath());
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            DbObjectDetailsUI.show(mUiOwner, mDbo, mPath, mView);
        }
    }

    /**
     * Zooms a 2D design view so that it frames one placed device, given by its path.
     */
    protected static class ActionZoomToDevicePath extends AbstractAction
    {
        protected DevicePath mDevicePath;
        protected DesignView2D mView;

        public ActionZoomToDevicePath(DevicePath dpath, AAppView view)
        {
            super("Zoom To");

            mDevicePath = dpath;

            // A relative path is expanded with getAFullPath before it is stored, so
            // actionPerformed always works with an absolute path.
            if (!mDevicePath.getIsAbsolute())
                mDevicePath = mDevicePath.getAFullPath();

            // Only DesignView2D provides the canvas and world transform used below. For any other
            // view the action is still built, but it is disabled and mView stays null. Swing menu
            // items do not fire disabled actions.
            if (!(view instanceof DesignView2D))
            {
                setEnabled(false);
                return;
            }

            mView = (DesignView2D) view;

            putValue(Action.ACCELERATOR_KEY, OrbitHotkey.getKeyStroke("UI Zoom"));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            ARect bounds = mDevicePath.getBB();

            // If the path has no bounding box, an assertion fails when assertions are enabled.
            // Otherwise the click returns and leaves the view as it was.
            if (bounds == null)
            {
                assert false;
                return;
            }

            // Works on a copy, so changeSizeBy(0.10) does not alter the rectangle that getBB
            // returned.
            ARect r = new ARect(bounds);
            r.changeSizeBy(0.10);

            // Setting the world rectangle on the canvas transform is what performs the zoom. The
            // refresh then repaints using the new transform.
            mView.getCanvas().getXForm().setWorld(r);

            mView.getCanvas().refresh();
        }
    }

    /**
     * Used when no single path is known. It frames all hierarchical instances of a Device
     * together, using the union of their bounding boxes.
     */
    protected static class ActionZoomToDevice extends AbstractAction
    {
        protected final Device mDevice;
        protected DesignView2D mView;

        public ActionZoomToDevice(Device device, AAppView view)
        {
            super("Zoom To");

            mDevice = device;

            if (!(view instanceof DesignView2D))
            {
                setEnabled(false);
                return;
            }

            // A device with no hierarchical instances has nothing to frame. The entry is still
            // shown, but it is disabled and its tooltip explains why.
            boolean hasInstance = mDevice.getHierarchicalInstances().hasNext();
            if (!hasInstance)
            {
                setEnabled(false);
                putValue(SHORT_DESCRIPTION, "This design of device have not placed.");
                return;
            }

            mView = (DesignView2D) view;

            putValue(Action.ACCELERATOR_KEY, OrbitHotkey.getKeyStroke("UI Zoom"));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Builds the union of the instance boxes, and i counts them. With three placements,
            // the first box is taken as it is, then expanded by the second and the third, and the
            // log message reports 3.
            ARect bounds = null;
            int i = 0;
            for (DevicePath p : mDevice.getHierarchicalInstances())
            {
                i++;
                if (bounds == null)
                    bounds = p.getBB();
                else
                    bounds.expand(p.getBB());
            }

            // Instances may have been removed after the menu was built, in which case the loop
            // adds nothing. The assert reports this during development, and the method returns
            // without zooming.
            if (bounds == null)
            {
                assert false;
                return;
            }

            // This adjusts the rectangle obtained from the first instance's getBB directly,
            // because no copy is taken here, unlike the single-path zoom.
            bounds.changeSizeBy(0.10);

            mView.getCanvas().getXForm().setWorld(bounds);
            mView.getCanvas().refresh();

            // A message is logged only when more than one instance was combined, because only then
            // does the framed area cover several placements.
            if (i > 1)
            {
                ALog.logInfo("Zoomed to %d hierarchical instances of Device '%s'.", i, mDevice.getName());
            }
        }
    }

    /**
     * Zooms to a pin template as placed under a device path. HierPin is used to obtain the pin's
     * bounds in world coordinates.
     */
    public static class ActionZoomToHierPin extends AbstractAction
    {
        protected DevicePath mDevicePath;
        protected PinTemplate mPinT;
        protected DesignView2D mView;

        public ActionZoomToHierPin(AAppView view, DevicePath dpath, PinTemplate pinT)
        {
            super("Zoom To");

            mDevicePath = dpath;
            mPinT = pinT;

            if (!(view instanceof DesignView2D))
            {
                setEnabled(false);
                return;
            }

            mView = (DesignView2D) view;

            putValue(Action.ACCELERATOR_KEY, OrbitHotkey.getKeyStroke("UI Zoom"));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // A pin template whose getDb returns null is treated as detached from any database,
            // and the click does nothing.
            if (mPinT.getDb() == null)
                return;

            // HierPin.forPinT binds the template to the stored path, so the bounds reflect that
            // particular placement rather than the template alone.
            HierPin hPin = HierPin.forPinT(mDevicePath, mPinT);
            // Null world bounds leave the view unchanged. Unlike the device zooms, no assertion is
            // made here.
            ARect bounds = hPin.getWorldBounds();
            if (bounds == null)
            {
                return;
            }

            // Copied before changeSizeBy, for the same reason as in the device-path zoom.
            ARect r = new ARect(bounds);
            r.changeSizeBy(0.10);

            mView.getCanvas().getXForm().setWorld(r);

            mView.getCanvas().refresh();
        }
    }

    /**
     * Port counterpart of the pin zoom. It stores the port template, its path and, for a
     * DesignView2D only, the view to zoom.
     */
    public static class ActionZoomToHierPort extends AbstractAction
    {
        protected DevicePath mDevicePath;
        protected PortTemplate mPortT;
        protected DesignView2D mView;

        public ActionZoomToHierPort(AAppView view, DevicePath dpath, PortTemplate port)
        {
            super("Zoom To");

            mDevicePath = dpath;
            mPortT = port;

            if (!(view instanceof DesignView2D))
            {
                setEnabled(false);
                return;
            }

            mView = (DesignView2D) view;

            putValue(Action.ACCELERATOR_KEY, OrbitHotkey.getKeyStroke("UI Zoom"));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // A port template with no database is ignored, just as in the pin zoom.
            if (mPortT.getDb() == null)
                return;

            // A port without bounds geometry makes the click a no-op.
            AGeom g = mPortT.getBounds();
            if (g == null)
                return;
            // The port's geometry is in its template's coordinates. Transforming it by the path's
            // transform before taking bounds places it in the world coordinates that the canvas
            // expects.
            ARect bounds = g.transform(mDevicePath.getTransform()).getBounds();
            ARect r = new ARect(bounds);
            r.changeSizeBy(0.10);

            mView.getCanvas().getXForm().setWorld(r);

            mView.getCanvas().refresh();
        }
    }

    /**
     * Selection by list objects on UI Window.
     */
    public static class ActionSelectMultiDbObject<T extends DbObject> extends AbstractAction
    {
        /**
         * Each constructor sets only one of dbos and selection. actionPerformed fills dbos from
         * selection on the first click and keeps using that list on later clicks.
         */
        protected List<HierInst<T>> dbos;
        protected Selection selection;
        protected Class<T> type;
        /**
         * allSelected is computed once, at construction. It sets the checkbox state and the
         * direction of the toggle: when it is true every item is deselected, otherwise every item
         * is selected.
         */
        protected boolean allSelected;

        public ActionSelectMultiDbObject(List<HierInst<T>> dbos, Class<T> type)
        {
            // The label gives the type name and the count. For example, four Net items produce
            // "Selected Nets (4)".
            super(String.format("Selected %ss (%d)", type.getSimpleName(), dbos.size()));
            this.dbos = dbos;
            this.type = type;

            this.allSelected = true;
            // Checks each item against the current database's selection, and the first item not
            // found clears the flag. When getSelection returns null, no item is tested and the
            // flag stays true.
            Selection sel = Design.getSelection(OrbitIO.getCurDb());

            for (HierInst<T> hi : dbos)
            {
                if (sel != null && !sel.contains(hi))
                {
                    this.allSelected = false;
                    break;
                }
            }

            putValue(Action.SELECTED_KEY, this.allSelected);

            putValue(Action.ACCELERATOR_KEY, OrbitHotkey.getKeyStroke("UI Selected"));
        }

        public ActionSelectMultiDbObject(Selection selection, Class<T> type)
        {
            // In this form the count comes from the given selection, filtered by type.
            super(String.format("Selected %ss (%d)", type.getSimpleName(), selection.getCount(type)));
            this.selection = selection;
            this.type = type;
            Selection curSelection = Design.getSelection(selection.getDb());
            // Whether the design's current selection already contains the given selection's
            // objects of this type decides allSelected.
            this.allSelected = curSelection.contains(selection, type);
            putValue(Action.SELECTED_KEY, this.allSelected);

            putValue(Action.ACCELERATOR_KEY, OrbitHotkey.getKeyStroke("UI Selected"));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {

            // Converts the Selection form into HierInsts on first use and keeps the result in
            // dbos.
            if (this.dbos == null)
            {
                this.dbos = AUtil.arrayList(selection.getSelectedHierInsts(type));
            }

            // Nets are toggled through the NetUI selection command, by key string. Devices, pin
            // templates and pin instances go through the generic Selection.setSelected command,
            // with their class name, key and escaped path. Other types send no command, but the
            // view is still refreshed.
            if (Net.class.isAssignableFrom(type))
            {
                for (HierInst<T> hi : this.dbos)
                {
                    Net net = (Net) hi.getDbObject();
                    String key = net.getKeyStr();
                    Cp.exec("com.velvevik.orbit.ui.NetUI.selectNet(\"%s\", %s)", key, ABoolean.toString((!allSelected)));
                }
            } else if (Device.class.isAssignableFrom(type) || PinTemplate.class.isAssignableFrom(type)
                    || PinInstance.class.isAssignableFrom(type))
            {
                for (HierInst<T> hi : this.dbos)
                {
                    DbObject dbo = hi.getDbObject();
                    String key = dbo.getKeyStr();
                    DevicePath path = hi.getPath();
                    // The path is quoted only when it is present. A missing path is sent as the
                    // bare word null, so the command receives a null argument rather than the text
                    // "null". The last argument is the inverse of allSelected.
                    Cp.exec("com.velvevik.acl.db.Selection.setSelected(\"%s\", \"%s\", %s, %s)",
                            dbo.getDbClass().getName(), key, path == null ? "null" : String.format("\"%s\"", path.escapedString()),
                            ABoolean.toString((!allSelected)));
                }
            }

            // The view is refreshed once after all the commands, not once per item.
            OrbitIO.getApp().refreshCurrentView(false);
        }
    }

    /**
     * Checkbox-style action that toggles one object's membership in its design's current
     * selection, optionally within a path context.
     */
    protected static class ActionSelectDbObject extends AbstractAction
    {
        protected DbObject mDbObj;
        protected DevicePath mPath;

        public ActionSelectDbObject(DbObject dbo, DevicePath path)
        {
            super("Selected");
            mDbObj = dbo;
            mPath = path;

            /*
             * normalize mPath: if the path ends at the Device itself, use its parent path as the selection context
             */
            if (dbo instanceof Device && mPath != null && mPath.getDevice() == dbo)
                mPath = path.getParent();

            putValue(Action.ACCELERATOR_KEY, OrbitHotkey.getKeyStroke("UI Selected"));
            // The checkbox state is read after the path has been normalised, so isSelected tests
            // the same path that the toggle will use.
            putValue(Action.SELECTED_KEY, isSelected());
        }

        /**
         * Looks up the design of the object's database. Without a design nothing can be selected,
         * so the result is false. A null path tests plain membership; otherwise membership under
         * that path is tested.
         */
        protected boolean isSelected()
        {
            Design design = Design.getDesign(mDbObj.getDb());
            if (design == null)
                return false;

            if (mPath == null)
                return design.getCurSelection().contains(mDbObj);
            else
                return design.getCurSelection().contains(mPath, mDbObj);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Design design = Design.getDesign(mDbObj.getDb());
            if (design == null)
                return;

            // The cast to Object lets this type test compile however NetMap relates to DbObject. A
            // NetMap toggles the selection of its parent net rather than of itself.
            if ((Object) mDbObj instanceof NetMap)
            {
                NetMap netmap = (NetMap) (Object) mDbObj;
                Net net = netmap.getParentNet();
                String key = net.getKeyStr();
                Cp.exec("com.velvevik.orbit.ui.NetUI.selectNetToggle(\"%s\")", key);
            } else
            {
                String key = mDbObj.getKeyStr();
                // The new state is the inverse of isSelected evaluated at click time, not of the
                // checkbox value captured in the constructor. This keeps the toggle correct if the
                // selection changed after the menu was built.
                Cp.exec("com.velvevik.acl.db.Selection.setSelected(\"%s\", \"%s\", %s, %s)", mDbObj.getDbClass().getName(), key,
                        mPath == null ? "null" : String.format("\"%s\"", mPath.escapedString()), ABoolean.toString((!isSelected())));
            }
            // Refreshes every view of the design's database, not only the current view.
            OrbitIO.refreshViewsOf(design.getDb());
        }
    }

    protected static class ActionShowDbStruct extends AbstractAction
    {
        /**
         * The database to explore. It is shown over the main window rather than over any view.
         */
        protected Db mDb;

        public ActionShowDbStruct(Db db)
        {
            super("Explore Database Structure");
            mDb = db;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            DbStructureUI.show(mDb, OrbitIO.getMainWindow());
        }
    }

    protected static class ActionCopyTemplate extends AbstractAction
    {
        /**
         * Template to copy. The label includes its name, for example "Copy Template 'X'...".
         */
        protected DeviceTemplate mTemplate;

        public ActionCopyTemplate(DeviceTemplate dt)
        {
            super(String.format("Copy Template '%s'...", dt.getName()));
            mTemplate = dt;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The dialog object is not kept; creating it is all the click does.
            new DeviceTemplateUI.CopyDlg(OrbitIO.getMainWindow(), mTemplate);
        }
    }

    protected static class ActionOpenContainingFolder extends AbstractAction
    {
        protected DeviceTemplate mTemplate;

        public ActionOpenContainingFolder(DeviceTemplate dt)
        {
            super("Open Containing Folder...");
            mTemplate = dt;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // A database that has never been saved has no file. In that case a warning is logged
            // and no folder is opened.
            Db db = mTemplate.getDb();
            File file = db.getFile();
            if (file == null)
            {
                ALog.logWarn("Unsaved Design, cannot open containing folder...");
                return;
            }

            AFileExplorer.browseFileDirectory(file);
        }
    }

    protected static class ActionExportTemplateToOio extends AbstractAction
    {
        protected DeviceTemplate mTemplate;

        public ActionExportTemplateToOio(DeviceTemplate dt)
        {
            super("Export OIO...");
            mTemplate = dt;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Save chooser limited by default to the OIO filter, with the template name in the
            // dialog title.
            AFileChooser fc = new AFileChooser();
            fc.setFileFilter(OrbitIO.OIO_FILE_FILTER);
            fc.setDialogTitle(String.format("Export DeviceTemplate '%s'", mTemplate.getName()));

            if (fc.showSaveDialog(OrbitIO.getMainWindow()) != AFileChooser.APPROVE_OPTION)
                return;

            File f = fc.getSelectedFile();
            String path = f.getPath();
            // Appends .oio only when the OIO filter is still selected and the typed name has no
            // dot. For example, "chip" becomes "chip.oio", while "chip.bak", or any name typed
            // under another filter, is used as it is.
            if (fc.getFileFilter() == OrbitIO.OIO_FILE_FILTER && !f.getName().contains("."))
                path += ".oio";

            // The command finds the template again in curDb() by substrate name and template name,
            // so the command text names the template instead of holding the Java object. The
            // result is cast to Boolean and null-checked, and success is logged only on true.
            Boolean b = (Boolean) Cp.exec("OrbitIOWriter.write(DeviceTemplate.get(curDb(), \"%s\", \"%s\"), %s, true)", mTemplate.getSubstrate().getName(),
                    mTemplate.getName(), Cp.getFileAsArgument(path));

            if (b != null && b.booleanValue())
                ALog.logInfo("DeviceTemplate '%s' exported to '%s'.", mTemplate.getName(), path);
        }
    }

    protected static class ActionExportDeviceToOio extends AbstractAction
    {
        /**
         * Device to export. The click follows the same chooser and .oio suffix rule as the
         * template export.
         */
        protected Device mDevice;

        public ActionExportDeviceToOio(Device d)
        {
            super("Export OIO...");
            mDevice = d;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            AFileChooser fc = new AFileChooser();
            fc.setFileFilter(OrbitIO.OIO_FILE_FILTER);
            fc.setDialogTitle(String.format("Export Device '%s'", mDevice.getName()));

            if (fc.showSaveDialog(OrbitIO.getMainWindow()) != AFileChooser.APPROVE_OPTION)
                return;

            File f = fc.getSelectedFile();
            String path = f.getPath();
            if (fc.getFileFilter() == OrbitIO.OIO_FILE_FILTER && !f.getName().contains("."))
                path += ".oio";

            // The write runs inside a transaction on the current database, with this action passed
            // as its second argument. try-with-resources closes the transaction even if the
            // command throws.
            try (DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
            {

                // CpHelper.getObjCmdStr produces command text that refers to the Device, in place
                // of the name lookup that the template export uses.
                Boolean b = (Boolean) Cp.exec("OrbitIOWriter.write(%s, %s, true)", CpHelper.getObjCmdStr(mDevice), Cp.getFileAsArgument(path));

                if (b != null && b.booleanValue())
                    ALog.logInfo("Device '%s' exported to '%s'.", mDevice.getName(), path);
            }
        }

    }

    /**
     * Puts the escaped text form of a path, the same form produced by escapedString for commands
     * here, on the system clipboard.
     */
    protected static class ActionCopyPath extends AbstractAction
    {
        protected final DevicePath mDevicePath;

        public ActionCopyPath(DevicePath path)
        {
            super("Copy DevicePath to Clipboard");
            mDevicePath = path;
            // A null path has nothing to copy, so the entry is disabled.
            setEnabled(mDevicePath != null);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            StringSelection newcontents = new StringSelection(mDevicePath.escapedString());
            clipboard.setContents(newcontents, null);
        }
    }

    /**
     * Opens the port editor for a pin template under a path. It needs a path, so it is disabled
     * when none is given. The path is passed as its plain toString text.
     */
    protected static class ActionEditPin extends AbstractAction
    {
        protected DevicePath mDevicePath;
        protected PinTemplate mPinTemplate;

        public ActionEditPin(DevicePath path, PinTemplate dtp)
        {
            super("Edit...");
            mDevicePath = path;
            mPinTemplate = dtp;
            setEnabled(mDevicePath != null);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            EditPortUI.showMe(OrbitIO.getMainWindow(), mDevicePath.toString(), mPinTemplate);
        }
    }

    protected static class ActionRenamePin extends AbstractAction
    {
        protected PinTemplate mPinTemplate;
        /**
         * The path is optional here, unlike in most actions. The pin-template helper below always
         * wraps a non-null path with Optional.of.
         */
        protected Optional<DevicePath> mDevicePath;

        public ActionRenamePin(PinTemplate dtp, Optional<DevicePath> path)
        {
            super("Rename Pin...");
            mDevicePath = path;
            mPinTemplate = dtp;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            RenamePinUI.show(OrbitIO.getMainWindow(), mPinTemplate, mDevicePath);
        }
    }

    /**
     * Toggles selection of the net that a pin belongs to, resolved through the device path.
     */
    public static class ActionSelectNetOfPort extends AbstractAction
    {
        protected final DevicePath mDevicePath;
        protected final PinTemplate mPinTemplate;

        public ActionSelectNetOfPort(DevicePath path, PinTemplate dtp)
        {
            // The label combines a type word from PinUI.getTextForPin with the pin name.
            super(String.format("Select Net of %s '%s'", PinUI.getTextForPin(dtp), dtp.getName()));
            mDevicePath = path;
            mPinTemplate = dtp;
            setEnabled(mDevicePath != null);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            try (DbTransaction txt = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
            {
                // NetMap.getTopmostNet maps the pin template's own net through the path, and the
                // net it returns is the one toggled. The selection command and the refresh both
                // run inside the transaction.
                Net n = NetMap.getTopmostNet(mPinTemplate.getNet(), mDevicePath);
                Cp.exec("com.velvevik.orbit.ui.NetUI.selectNetToggle(\"%s\")", n.getKeyStr());
                OrbitIO.getApp().refreshCurrentView(false);
            }
        }
    }

    /**
     * Wire counterpart of the net selection above. It is disabled without a path.
     */
    public static class ActionSelectNetOfWire extends AbstractAction
    {
        protected final DevicePath mDevicePath;
        protected final Wire mWire;

        public ActionSelectNetOfWire(DevicePath path, Wire wire)
        {
            super("Select Net of Wire");
            mDevicePath = path;
            mWire = wire;
            setEnabled(mDevicePath != null);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Here the net is resolved before the transaction opens. Only the command and the
            // refresh run inside it.
            Net n = NetMap.getTopmostNet(mWire.getNet(), mDevicePath);
            try (DbTransaction txt = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
            {
                Cp.exec("com.velvevik.orbit.ui.NetUI.selectNetToggle(\"%s\")", n.getKeyStr());
                OrbitIO.getApp().refreshCurrentView(false);
            }
        }
    }

    /**
     * Deletes one wire, identified by its key string, through WireCommands.
     */
    public static class ActionDeleteWire extends AbstractAction
    {
        protected Wire mWire;

        public ActionDeleteWire(Wire wire)
        {
            super("Delete");
            mWire = wire;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            try (DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Delete Wire"))
            {
                // The command uses WireCommands' real class name, so renaming that class keeps the
                // command text valid. The transaction carries a fixed label, and the view is
                // refreshed after the transaction has closed.
                Cp.exec("%s.deleteWire(OrbitIO.getCurDb(), \"%s\")", WireCommands.class.getName(), mWire.getKeyStr());
            }

            OrbitIO.getApp().refreshCurrentView(false);
        }
    }

    /**
     * Opens the padstack dialog for the pad template of one pin under a path. It is disabled
     * without a path.
     */
    public static class ActionEditPadStackOfPin extends AbstractAction
    {
        protected DevicePath mDevicePath;
        protected PinTemplate mPinTemplate;

        public ActionEditPadStackOfPin(DevicePath path, PinTemplate pt)
        {
            super("Edit Padstack...");
            mDevicePath = path;
            mPinTemplate = pt;
            setEnabled(mDevicePath != null);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // A null pin template gives a null pad template to the dialog instead of failing here.
            PadTemplate padT = mPinTemplate == null ? null : mPinTemplate.getPadTemplate();
            PadStackDlg.createDialog(OrbitIO.getMainWindow(), mDevicePath, padT);
        }
    }

    /**
     * Exports the die under a path as a CSV spreadsheet.
     */
    protected static class ActionExportDieSpreadsheet extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionExportDieSpreadsheet(DevicePath devicePath)
        {
            super("Export Die Spreadsheet...");
            mDevicePath = devicePath;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            AFileChooser fc = new AFileChooser();
            AFileFilter filter = AFileFilter.CSV;
            fc.setFileFilter(filter);
            if (fc.showSaveDialog(OrbitIO.getMainWindow()) != AFileChooser.APPROVE_OPTION)
                return;

            File f = fc.getSelectedFile();
            String path = f.getPath();
            // Same suffix rule as the OIO exports, but for CSV: "die" becomes "die.csv" only while
            // the CSV filter is still selected.
            if (fc.getFileFilter() == filter && !f.getName().contains("."))
                path += ".csv";

            try (DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
            {
                // The path is inserted through %s, which uses its toString form, not
                // escapedString.
                Cp.exec("OrbitIO.exportDieSpreadsheet(%s, \"%s\");", Cp.getFileAsArgument(path), mDevicePath);
            }
        }
    }

    /**
     * Imports an IO CSV for the die under a path, optionally removing the existing IO devices
     * first.
     */
    protected static class ActionImportDieSpreadsheet extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionImportDieSpreadsheet(DevicePath devicePath)
        {
            super("Import IOView CSV...");
            mDevicePath = devicePath;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            AFileChooser fc = new AFileChooser();
            // The options panel is attached as the chooser's accessory, so options are set in the
            // same dialog. Its checkbox is read only after the user approves.
            ImportDieSpreadsheetOtionsPanel options = new ImportDieSpreadsheetOtionsPanel();
            fc.setAccessory(options);

            AFileFilter filter = AFileFilter.CSV;
            fc.setFileFilter(filter);
            if (fc.showOpenDialog(OrbitIO.getMainWindow()) != AFileChooser.APPROVE_OPTION)
                return;

            File f = fc.getSelectedFile();
            String path = f.getPath();
            if (fc.getFileFilter() == filter && !f.getName().contains("."))
                path += ".csv";

            try (DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
            {
                String devicePath = mDevicePath.toString();
                // Deleting the current IO devices runs before the import and inside the same
                // transaction, so both steps are recorded together.
                if (options.getRemoveFirst())
                    Cp.exec("com.velvevik.orbit.ui.DeviceTemplateUI.deleteIODevices(\"%s\", false);", devicePath);

                Cp.exec("OrbitIO.importDieSpreadsheet(%s, \"%s\");", Cp.getFileAsArgument(path), devicePath);
            }
        }

        /**
         * Single-checkbox panel. GridBagManager places the box on the left across the remaining
         * width, then adds a vertical filler on a new row.
         */
        protected static class ImportDieSpreadsheetOtionsPanel extends JPanel
        {
            JCheckBox mRemoveFirst;

            public ImportDieSpreadsheetOtionsPanel()
            {
                setBorder(BorderFactory.createTitledBorder("Import IOView .csv options"));
                GridBagManager l = new GridBagManager(this);
                this.mRemoveFirst = new JCheckBox("Remove Current IO Devices First");
                this.mRemoveFirst.setToolTipText(
                        "<html>If selected, all devices and their templates will be deleted prior to Reading in the spreadsheet. <br> Templates from .lef will not be deleted</html>");
                l.add(this.mRemoveFirst, GridBagManager.LEFT_REMAINX.noInsets());

                l.newline();
                l.addFillY();
            }

            /**
             * Read by actionPerformed after the chooser closes, so the user's last choice is used.
             */
            public boolean getRemoveFirst()
            {
                return this.mRemoveFirst.isSelected();
            }
        }
    }

    /**
     * Path-based selection action. It passes the path text to one OrbitIO command inside a
     * transaction on the current database.
     */
    protected static class ActionSelectIOPorts extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionSelectIOPorts(DevicePath path)
        {
            super("Select Most Likely IO Pins");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            try (DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
            {
                Cp.exec("OrbitIO.selectMostLikelyIOPorts(\"%s\")", mDevicePath.toString());
            }
        }
    }

    /**
     * Same shape as the IO-pin selection, but it names the drivers-of-die command.
     */
    protected static class ActionSelectDriversOfDie extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionSelectDriversOfDie(DevicePath path)
        {
            super("Select Drivers of Die");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            try (DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
            {
                Cp.exec("OrbitIO.selectDriversOfDie(\"%s\")", mDevicePath.toString());
            }
        }
    }

    /**
     * Template-level pin selection. It identifies the template by key string and, unlike the
     * path-based selections, runs without a transaction.
     */
    protected static class ActionSelectPinsNotConnectedToDeviceT extends AbstractAction
    {
        protected DeviceTemplate mDevT;

        protected ActionSelectPinsNotConnectedToDeviceT(DeviceTemplate devT)
        {
            super("Select pins not connected here");
            putValue(SHORT_DESCRIPTION, "Select all descendant pins that do not connect to this level of hierarchy");
            mDevT = devT;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Cp.exec("com.velvevik.orbit.ui.DeviceTemplatePortUI.selectPinsNotConnectedToDeviceT(curDb(), \"%s\")", mDevT.getKeyStr());
        }
    }

    /**
     * Selects pins overlapping the device's area. The path is sent in escaped form inside a
     * transaction.
     */
    protected static class ActionSelectPinsInArea extends AbstractAction
    {
        protected DevicePath mDevicePath;

        protected ActionSelectPinsInArea(DevicePath path)
        {
            super("Select pins covered by this device");
            putValue(SHORT_DESCRIPTION, "Select all pins at any level on this device's substrate that overlap the the device bounds");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            try (DbTransaction txt = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
            {
                Cp.exec("com.velvevik.orbit.ui.DeviceTemplatePortUI.selectPinsInArea(curDb(), \"%s\")", mDevicePath.escapedString());
            }
        }
    }

    /**
     * Selects descendant pins not tied to the path's topmost substrate device. The path is sent
     * escaped, inside a transaction.
     */
    protected static class ActionSelectPinsNotConnectedToSubstrate extends AbstractAction
    {
        protected DevicePath mDevPath;

        public ActionSelectPinsNotConnectedToSubstrate(DevicePath devPath)
        {
            super("Select pins not connected to substrate");
            putValue(SHORT_DESCRIPTION, "Select all descendant pins that do not connect " + "to this device's topmost substrate device");
            mDevPath = devPath;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            try (DbTransaction txt = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
            {
                Cp.exec("com.velvevik.orbit.ui.DeviceTemplatePortUI.selectPinsNotConnectedToSubstrate(curDb(), \"%s\")", mDevPath.escapedString());
            }
        }
    }

    /**
     * Selects the pins of the device and of its descendants, using the escaped path inside a
     * transaction.
     */
    protected static class ActionSelectAllPins extends AbstractAction
    {
        protected DevicePath mDevPath;

        public ActionSelectAllPins(DevicePath devPath)
        {
            super("Select all Pins");
            putValue(SHORT_DESCRIPTION, "Select this device's pins and pins of descendant devices");
            mDevPath = devPath;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            try (DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
            {
                Cp.exec("com.velvevik.orbit.ui.DeviceTemplatePortUI.selectAllPins(curDb(), \"%s\")", mDevPath.escapedString());
            }
        }
    }

    /**
     * Substrate-level unmapped-pin selection. It passes the path's toString text and opens no
     * transaction.
     */
    protected static class ActionSelectPinsNotConnectedToOtherSubstrate extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionSelectPinsNotConnectedToOtherSubstrate(DevicePath path)
        {
            super("Select pins not connected to other substrate");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Cp.exec("com.velvevik.orbit.ui.DeviceTemplatePortUI.selectUnmappedPins(\"%s\")", mDevicePath.toString());
        }
    }

    /**
     * Opens the DEF export UI for the device at the path.
     */
    protected static class ActionExportDef extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionExportDef(DevicePath path)
        {
            super("Export DEF...");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            ExportDEFUI.showMe(mDevicePath);
        }
    }

    /**
     * Opens the text export UI, giving it the path's database and path text.
     */
    protected static class ExportDieBgaTxt extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ExportDieBgaTxt(DevicePath path)
        {
            super("Export Text...");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            BgaDieTxtIO.showExportUI(mDevicePath.getDb(), mDevicePath.toString());
        }
    }

    protected static class ActionImportVerilog extends AbstractAction
    {
        /**
         * Database that receives the import. The Design node supplies the one it belongs to.
         */
        private Db mDb;

        public ActionImportVerilog(Db db)
        {
            super("Import Verilog...");
            mDb = db;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            VerilogUI.showDialog(OrbitIO.getMainWindow(), mDb);
        }
    }

    /**
     * Imports pin properties from a CSV for the device at the path.
     */
    protected static class ImportPinProperties extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ImportPinProperties(DevicePath path)
        {
            super("Import Pin Properties");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            AFileChooser fc = new AFileChooser();
            AFileFilter filter = AFileFilter.CSV;
            fc.setFileFilter(filter);
            if (fc.showOpenDialog(OrbitIO.getMainWindow()) != AFileChooser.APPROVE_OPTION)
                return;

            File f = fc.getSelectedFile();
            String path = f.getPath();
            // Same .csv suffix rule as the other CSV choosers, applied here to a file being
            // opened.
            if (fc.getFileFilter() == filter && !f.getName().contains("."))
                path += ".csv";

            try (DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
            {
                Cp.exec("UserCommands.importPinProperties(\"%s\", %s);", mDevicePath.toString(), Cp.getFileAsArgument(path));
            }
        }
    }

    /**
     * Opens the auto-bundle dialog for a device inside its parent.
     */
    protected static class ActionAutoBundleDevice extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionAutoBundleDevice(DevicePath path)
        {
            super("Auto-Bundle to Parent...");
            mDevicePath = path;
            // A null path, or a path with one element, has no parent level to bundle into, so the
            // entry is disabled.
            if (path == null || path.size() <= 1)
                setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            AutoBundleDlg.createDialog(OrbitIO.getMainWindow(), OrbitIO.getCurDb(), mDevicePath.escapedString());
        }
    }

    /**
     * Opens the ball-map spreadsheet export for the path's text form.
     */
    protected static class ActionExportBallMap extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionExportBallMap(DevicePath path)
        {
            super("Export Ball Map...");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            ExportSymbolSpreadsheet.showFor(mDevicePath.toString());
        }
    }

    /**
     * Opens the Verilog export dialog, giving it the DevicePath object itself.
     */
    protected static class ActionExportVerilog extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionExportVerilog(DevicePath path)
        {
            super("Export Verilog...");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            ExportVerilogUI2.show(OrbitIO.getMainWindow(), mDevicePath);
        }
    }

    /**
     * Reads a technology library XML for the path's substrate.
     */
    protected static class ActionImportTechnologyLibrary extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionImportTechnologyLibrary(DevicePath path)
        {
            super("Import Technology Library...");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            AFileChooser fc = new AFileChooser();
            AFileFilter filter = AFileFilter.XML;
            fc.setFileFilter(filter);
            if (fc.showOpenDialog(OrbitIO.getMainWindow()) != AFileChooser.APPROVE_OPTION)
                return;

            File f = fc.getSelectedFile();
            String path = f.getPath();
            // The suffix rule builds the path with String.format: "lib" becomes "lib.xml" while
            // the XML filter is still selected.
            if (fc.getFileFilter() == filter && !f.getName().contains("."))
                path = String.format("%s.xml", path);

            try (DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
            {
                // Order matters: the substrate name is set first, because readXML receives only
                // the file. Both commands share one transaction.
                Cp.exec("com.velvevik.orbit.iov.PinDefinition.setSubstrateName(\"%s\");", mDevicePath.getSubstrate().getName());
                Cp.exec("com.velvevik.orbit.iov.PinDefinition.readXML(%s);", Cp.getFileAsArgument(path));
            }
        }
    }

    /**
     * Opens the net-interface map export for the escaped path.
     */
    protected static class ActionExportNetsText extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionExportNetsText(DevicePath path)
        {
            super("Export Net-Interface Map...");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent evt)
        {
            ExportNetsText.showMe(mDevicePath.escapedString());
        }
    }

    /**
     * Writes the technology library XML for the path's substrate. It uses the same filter and
     * suffix rule as the import.
     */
    protected static class ActionExportTechnologyLibrary extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionExportTechnologyLibrary(DevicePath path)
        {
            super("Export Technology Library...");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            AFileChooser fc = new AFileChooser();
            AFileFilter filter = AFileFilter.XML;
            fc.setFileFilter(filter);
            if (fc.showOpenDialog(OrbitIO.getMainWindow()) != AFileChooser.APPROVE_OPTION)
                return;

            File f = fc.getSelectedFile();
            String path = f.getPath();
            if (fc.getFileFilter() == filter && !f.getName().contains("."))
                path = String.format("%s.xml", path);

            try (DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
            {
                // The same two-step order as the import: the substrate name is set, then writeXML
                // receives only the file.
                Cp.exec("com.velvevik.orbit.iov.PinDefinition.setSubstrateName(\"%s\");", mDevicePath.getSubstrate().getName());
                Cp.exec("com.velvevik.orbit.iov.PinDefinition.writeXML(%s);", Cp.getFileAsArgument(path));
            }
        }
    }

    /**
     * One class serves two menu entries. netsOnly chooses the label and is also passed on to the
     * dialog.
     */
    protected static class ActionImportCSVNetList extends AbstractAction
    {
        protected DevicePath mDevicePath;
        protected boolean mNetsOnly;

        public ActionImportCSVNetList(DevicePath path, boolean netsOnly)
        {
            super(netsOnly ? "Import Net-Interface Map..." : "Import CSV Netlist...");
            mDevicePath = path;
            mNetsOnly = netsOnly;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            CSVNetlistInDlg.showMe(mDevicePath.toString(), mNetsOnly);
        }
    }

    /**
     * Opens contact-pad management for the device at the path.
     */
    protected static class ActionManageMountingMethod extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionManageMountingMethod(DevicePath path)
        {
            super("Manage Contact Pads...");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            MountingMgmtDlg.show(mDevicePath);
        }
    }

    /**
     * Opens constructive placement for the path. The main window is cast to Frame for the dialog's
     * owner, and null is passed as the third argument.
     */
    protected static class ConstructivePlacement extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ConstructivePlacement(DevicePath path)
        {
            super("Place Contents...");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            ConstructPlaceDlg.showMe((Frame) OrbitIO.getMainWindow(), mDevicePath, null);
        }

    }

    /**
     * Opens the padstack dialog for the path without preselecting a pad template.
     */
    protected static class ActionEditPadStack extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionEditPadStack(DevicePath path)
        {
            super("Edit Padstacks...");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            PadStackDlg.createDialog(OrbitIO.getMainWindow(), mDevicePath);
        }

    }

    /**
     * Opens the pin-mapping export for the path's text form.
     */
    protected static class ActionExportDevicePinMapping extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionExportDevicePinMapping(DevicePath path)
        {
            super("Export Device Pin Mapping...");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            DevicePinMappingDlg.showMe(mDevicePath.toString());
        }
    }

    /**
     * Design-wide import with no path. It is offered only on the Design node.
     */
    protected static class ActionImportCSVNetMapping extends AbstractAction
    {
        public ActionImportCSVNetMapping()
        {
            super("Import CSV Net Mapping...");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            NetMappingImportUI.showMe();
        }
    }

    /**
     * Design-wide export with no path, also offered only on the Design node.
     */
    protected static class ActionExportCSVNetMapping extends AbstractAction
    {
        public ActionExportCSVNetMapping()
        {
            super("Export CSV Net Mapping...");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            NetMappingExportUI.showMe();
        }
    }

    /**
     * Opens the CSV netlist export for the path's text form.
     */
    protected static class ActionExportCSVNetList extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionExportCSVNetList(DevicePath path)
        {
            super("Export CSV Netlist...");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            CSVNetlistOutDlg.showMe(mDevicePath.toString());
        }
    }

    /**
     * Opens the net-matrix export, giving it the DevicePath object.
     */
    protected static class ActionExportCSVNetMatrix extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionExportCSVNetMatrix(DevicePath path)
        {
            super("Export CSV Net Matrix...");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            CSVNetMarixOutDlg.showMe(mDevicePath);
        }
    }

    /**
     * Opens the personality import for the path's text form.
     */
    protected static class ActionImportCSVPersonalities extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionImportCSVPersonalities(DevicePath path)
        {
            super("Import CSV Personalities...");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            CSVPersonalityInDlg.showMe(mDevicePath.toString());
        }
    }

    /**
     * Opens the personality export for the path's text form.
     */
    protected static class ActionExportCSVPersonalities extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionExportCSVPersonalities(DevicePath path)
        {
            super("Export CSV Personalities...");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            CSVPersonalityOutDlg.showMe(mDevicePath.toString());
        }
    }

    /**
     * Opens the device CSV export for the DevicePath object.
     */
    protected static class ActionExportCSVDeviceList extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionExportCSVDeviceList(DevicePath path)
        {
            super("Export CSV Devices...");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            DeviceCSVOut.showUI(mDevicePath);
        }
    }

    /**
     * Opens the device CSV import, whose label is kept in TITLE.
     */
    protected static class ActionImportCSVDeviceList extends AbstractAction
    {
        private static final String TITLE = "Import CSV Devices...";

        protected DevicePath mDevicePath;

        public ActionImportCSVDeviceList(DevicePath path)
        {
            super(TITLE);
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            DeviceCSVIn.showUI(mDevicePath);
        }
    }

    /**
     * Writes a session file for the device at the path.
     */
    protected static class ActionExportSessionFile extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionExportSessionFile(DevicePath devPath)
        {
            super("Export Session File...");
            putValue(SHORT_DESCRIPTION, "Specctra Session File for CCT");
            mDevicePath = devPath;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            AFileChooser fc = new AFileChooser();
            // The filter for the ses extension is created on each click. Because it is a new
            // object each time, the identity check below compares against this click's filter. For
            // example, "board" becomes "board.ses".
            AFileFilter filter = new AFileFilter("ses", "Specctra Session File");
            fc.setFileFilter(filter);
            fc.setDialogTitle("Export Session File");

            if (fc.showSaveDialog(OrbitIO.getMainWindow()) != AFileChooser.APPROVE_OPTION)
                return;

            File f = fc.getSelectedFile();
            String filePath = f.getPath();
            if (fc.getFileFilter() == filter && !f.getName().contains("."))
                filePath = String.format("%s.ses", filePath);

            try (DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
            {
                // Success is logged only when the command returns a non-null true.
                Boolean b = (Boolean) Cp.exec("CCTFileCommands.writeSession(curDb(), \"%s\", %s)", mDevicePath.toString(), Cp.getFileAsArgument(filePath));

                if (b != null && b.booleanValue())
                    ALog.logInfo("Session file written to '%s'.", filePath);
            }
        }
    }

    /**
     * Opens peripheral IO cell management for the path's text form.
     */
    protected static class ActionPeripheralIOCellManagement extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionPeripheralIOCellManagement(DevicePath path)
        {
            super("Peripheral IO Cell Management...");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            PeripheralIOUI.showMe(OrbitIO.getMainWindow(), mDevicePath.toString());
        }
    }

    /**
     * Opens the remove-nets dialog for a device template.
     */
    protected static class ActionRemoveNets extends AbstractAction
    {
        protected DeviceTemplate mDeviceTemplate;

        public ActionRemoveNets(DeviceTemplate dt)
        {
            super("Remove Nets...");
            mDeviceTemplate = dt;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            RemoveNetsUI.showDialog(OrbitIO.getMainWindow(), mDeviceTemplate);
        }
    }

    /**
     * Unassigns nets through DeviceTemplateCmd for the path's text form, inside a transaction.
     */
    protected static class ActionUnassignNets extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionUnassignNets(DevicePath path)
        {
            super("Unassign Nets");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            try (DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
            {
                Cp.exec("com.velvevik.orbit.cmd.DeviceTemplateCmd.unassignNets(curDb(), \"%s\")", mDevicePath.toString());
            }
        }
    }

    /**
     * Submenu with one entry per PORT-type personality found from the path. The pin-template
     * helper leaves it out when it ends up with no entries.
     */
    public static class ActionAddPinToSelectPersonality extends AActionGroup
    {
        public ActionAddPinToSelectPersonality(DevicePath path, PinTemplate port)
        {
            super("Assign to Personality");
            Stream<HierInst<Personality>> personalities = Personality.getPersonalities(path, Personality.Type.PORT);
            // The personality stream is consumed here, once, to build the entries.
            addActions(personalities.map(hp -> new ActionAddPinToPersonality(port, path, hp)));
        }
    }

    public static class ActionAddPinToPersonality extends AbstractAction
    {
        protected DevicePath mPath;
        protected PinTemplate mPort;
        protected DevicePath mPortPath;
        protected Personality mPersonality;

        public ActionAddPinToPersonality(PinTemplate port, DevicePath portPath,
                HierInst<Personality> hierPersonality)
        {
            // The label joins the personality's path and its name with a colon.
            super(hierPersonality.first.toString() + ":" + hierPersonality.second.getName());
            Icon icon = new AColorIcon(16, 16, hierPersonality.second.getColor());
            // Looks up the pin instance on the path's last device to find its current personality.
            // When that is this entry's personality, a different AColorIcon constructor is used,
            // which marks the current assignment.
            PinInstance pi = portPath.getLast().getPin(port);
            Personality p = pi.getPersonality();
            if (p == hierPersonality.second)
            {
                icon = new AColorIcon(16, hierPersonality.second.getColor());
            }
            putValue(Action.SMALL_ICON, icon);
            this.mPath = hierPersonality.first;
            this.mPort = port;
            this.mPortPath = portPath;
            this.mPersonality = hierPersonality.second;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The pin instance is looked up again at click time. If it is missing, an error is
            // logged and nothing changes.
            PinInstance devPort = mPortPath.getLast().getPin(mPort);
            if (devPort == null)
            {
                ALog.logError("Error looking up PinInstance '%s' on Device '%s'", mPort.getKeyStr(), mPath.toString());
                return;
            }
            try (DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
            {
                // Both the pin instance and the personality are passed by key string. The path and
                // the personality object are used only for labels and messages.
                Cp.exec("com.velvevik.orbit.ui.PersonalityUI.addPinToPersonality(curDb(), \"%s\", \"%s\")",
                        devPort.getKeyStr(), mPersonality.getKeyStr());
            }
        }
    }

    protected static class ActionRenameDeviceTemplate extends AbstractAction
    {
        protected DeviceTemplate mDeviceTemplate;

        /**
         * Opens the rename dialog for a device template.
         */
        public ActionRenameDeviceTemplate(DeviceTemplate dt)
        {
            super("Rename Device Template...");
            mDeviceTemplate = dt;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            RenameDeviceTemplateUI.rename(OrbitIO.getMainWindow(), this.mDeviceTemplate);
        }
    }

    protected static class ActionReindexDeviceTemplate extends AbstractAction
    {
        protected DeviceTemplate mDeviceTemplate;

        /**
         * Reindexes a template, identified by key string, inside a transaction. It is offered only
         * with the extended UI.
         */
        public ActionReindexDeviceTemplate(DeviceTemplate dt)
        {
            super("Reindex Device Template");
            mDeviceTemplate = dt;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            try (DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
            {
                Cp.exec("DeviceTemplateCmd.reindex(\"%s\")", mDeviceTemplate.getKeyStr());
            }
        }
    }

    protected static class ActionRenameSubstrate extends AbstractAction
    {
        protected Substrate mSubstrate;

        /**
         * Opens the rename dialog for a substrate.
         */
        public ActionRenameSubstrate(Substrate s)
        {
            super("Rename Substrate...");
            mSubstrate = s;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            RenameSubstrateUI.rename(OrbitIO.getMainWindow(), this.mSubstrate);
        }
    }

    public static class ActionEditGrids extends AbstractAction
    {
        protected Substrate mSubstrate;

        /**
         * Opens the grid editor for a substrate.
         */
        public ActionEditGrids(Substrate s)
        {
            super("Edit Grids...");
            mSubstrate = s;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            GridChooser.editGrids(OrbitIO.getMainWindow(), this.mSubstrate);
        }
    }

    /**
     * Removes immaterial content of a substrate, identified by its name, inside a transaction.
     */
    public static class DeleteImmaterial extends AbstractAction
    {
        protected Substrate mSubstrate;

        public DeleteImmaterial(Substrate s)
        {
            super("Delete");
            mSubstrate = s;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            try (DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
            {
                Cp.exec("com.velvevik.acl.db.std.Substrate.removeImmaterial(OrbitApp.getCurDb(), \"%s\");", mSubstrate.getName());
            }
        }
    }

    /**
     * Deletes a substrate and, after confirmation, everything it defines.
     */
    public static class DeleteSubstrate extends AbstractAction
    {
        protected Substrate mSubstrate;

        public DeleteSubstrate(Substrate s)
        {
            super("Delete");
            mSubstrate = s;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Making sure to set this early, before anything has been deleted.
            int devTCount = mSubstrate.getDeviceTemplateCount();

            try (DbTransaction txt = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
            {
                // Confirmation is asked only when templates exist, and the message reports the
                // template and device counts. Choosing anything other than Yes returns from inside
                // the try, which still closes the transaction without running the delete.
                if (devTCount > 0)
                {
                    long devCount = mSubstrate.getDeviceCount();
                    String msg = String.format("Substrate '%s' currently defines %d DeviceTemplates and %d Device instances. Are you sure you want to delete them all?",
                            mSubstrate.getName(), devTCount, devCount);
                    int res = JOptionPane.showConfirmDialog(OrbitIO.getMainWindow(), msg, "Confirm Delete", JOptionPane.YES_NO_OPTION);
                    if (res != JOptionPane.YES_OPTION)
                        return;
                }

                // If user clicks yes or there's nothing to delete, proceed.
                Cp.exec("curDb().getByKeyStr(Substrate.class, \"%s\").deleteFromDb(true)", mSubstrate.getKeyStr());
            }
        }
    }

    /**
     * Older layer editor entry. It builds the layer dialog for the current database and the
     * substrate's name, and makes it visible.
     */
    @Deprecated
    public static class ActionEditLayersDlg extends AbstractAction
    {
        protected Substrate mSubstrate;

        public ActionEditLayersDlg(Substrate s)
        {
            super("Edit Layers...");
            mSubstrate = s;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            LayerUI.createDlg(OrbitIO.getMainWindow(), OrbitApp.getCurDb(), mSubstrate.getName()).setVisible(true);
        }
    }

    /**
     * Opens the AIF export for the path's text form.
     */
    protected static class ActionExportAIF extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionExportAIF(DevicePath path)
        {
            super("Export AIF...");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            ExportAIFUI.showMe(mDevicePath.toString());
        }
    }

    /**
     * Flips the device in place, then refreshes the current view before the transaction closes.
     */
    protected static class ActionFlipInPlace extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionFlipInPlace(DevicePath path)
        {
            super("Flip in Place");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            try (DbTransaction txt = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
            {
                Cp.exec("UserCommands.flipDeviceInPlace(\"%s\");", mDevicePath.toString());
                OrbitIO.getApp().refreshCurrentView(false);
            }
        }
    }

    /**
     * Opens the CCT export for the path's text form. It is offered only with the extended UI.
     */
    protected static class ActionExportCCT extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionExportCCT(DevicePath path)
        {
            super("Export CCT File...");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            ExportCCTUI.showMe(mDevicePath.toString());
        }
    }

    /**
     * Opens the CCT import for the path's text form, paired with the export.
     */
    protected static class ActionImportCCT extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionImportCCT(DevicePath path)
        {
            super("Import CCT File...");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            ImportCCTUI.showMe(mDevicePath.toString());
        }
    }

    /**
     * Adds the path to ShowMeTheWay. The entry carries the SHOW_ME icon.
     */
    protected static class ActionShowMe extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionShowMe(DevicePath path)
        {
            super("Show Me", OrbitIcons.SHOW_ME);
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            ShowMeTheWay.addDevicePath(mDevicePath);
        }
    }

    /**
     * Creates the IOView dialog for the path over the current view, inside a transaction.
     */
    protected static class ActionShowIOView extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionShowIOView(DevicePath path)
        {
            super("IOView by Device Location");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {

            try (DbTransaction txt = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
            {
                Cp.exec("com.velvevik.orbit.iov.IOViewDlg.create(OrbitIO.getMainWindow(), OrbitIO.getCurView(), \"%s\");", mDevicePath);
            }
        }
    }

    /**
     * Same as the location-based IOView, but with the extra true argument that the label describes
     * as by device angle.
     */
    protected static class ActionShowIOViewByRotation extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionShowIOViewByRotation(DevicePath path)
        {
            super("IOView by Device Angle");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            try (DbTransaction txt = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
            {
                Cp.exec("com.velvevik.orbit.iov.IOViewDlg.create(OrbitIO.getMainWindow(), OrbitIO.getCurView(), \"%s\", true);", mDevicePath);
            }
        }
    }

    /**
     * Opens the IO cell placer with the current database and the escaped path.
     */
    protected static class ActionPlaceIOCell extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionPlaceIOCell(DevicePath path)
        {
            super("Place IO Cell");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            IOCellPlacerUI.showMe(OrbitIO.getMainWindow(), OrbitIO.getCurDb(), mDevicePath.escapedString());
        }
    }

    /**
     * Opens the column view for the path.
     */
    protected static class ActionShowColView extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionShowColView(DevicePath path)
        {
            super("Column View");
            mDevicePath = path;

            // Reuses the explorer's icon for the COVER template type, rotated by 90 degrees
            // through ATransformableIcon.
            Icon icon = DbExplorerPanel.getIconForTemplateType(DeviceTemplate.Type.COVER);
            ATransformableIcon noci = new ATransformableIcon();
            noci.setImageIcon((ImageIcon) icon);
            noci.setIconRot(90.0f);
            putValue(Action.SMALL_ICON, noci);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            ColViewPanel.show(mDevicePath);
        }
    }

    /**
     * Bulk-maps the nets of the device at the end of the path to parent nets, through
     * NetMapBulkCreateUI.
     */
    protected static class ActionLinearNetMap extends AbstractAction
    {
        protected final DevicePath mDevicePath;

        public ActionLinearNetMap(DevicePath path)
        {
            super("Connect to Parent Nets");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            NetMapBulkCreateUI.bulkMap(OrbitIO.getMainWindow(), mDevicePath.getDevice());
        }
    }

    /**
     * Opens the RDL rule-set dialog for the path's substrate, identified by key string, in
     * EditAnyRule mode with null as its last argument.
     */
    protected static class ActionEditRDLRuleSets extends AbstractAction
    {
        protected DevicePath mDevicePath;

        public ActionEditRDLRuleSets(DevicePath path)
        {
            super("Manage RDL Rule Sets");
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Substrate s = mDevicePath.getSubstrate();
            RDLRuleSetDlg rsd = new RDLRuleSetDlg(OrbitIO.getMainWindow());
            rsd.showMe(s.getKeyStr(), RouterRuleSetDlg.DialogMode.EditAnyRule, null);
        }

    }

    /**
     * Declared as an inner class rather than a static one, so an enclosing registry is needed. The
     * factory below supplies one implicitly.
     */
    protected class ActionDeleteDeviceContents extends AbstractAction
    {
        protected Device mDevice;

        public ActionDeleteDeviceContents(Device d)
        {
            super("Delete Device Contents");
            mDevice = d;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            try (DbTransaction txt = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
            {
                // The contents are deleted through the device's template, found by substrate name
                // and template name. The view is refreshed only when the command reports that
                // something was deleted.
                boolean deleted = (boolean) Cp.exec("DeviceTemplate.get(curDb(), \"%s\", \"%s\").deleteContentsFromDb()", mDevice.getSubstrate().getName(),
                        mDevice.getTemplate().getName());
                if (deleted)
                {
                    OrbitIO.getApp().refreshCurrentView(false);
                }
            }
        }
    }

    /**
     * Opens the replace dialog for a device, passing null as its last argument.
     */
    protected class ActionReplaceDevice extends AbstractAction
    {
        protected Device mDevice;

        public ActionReplaceDevice(Device d)
        {
            super("Replace Device with...");
            mDevice = d;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            ReplaceDeviceUI.showMe(OrbitIO.getMainWindow(), mDevice, null);
        }
    }

    /**
     * Shows connections on or between devices, starting from one device path.
     */
    protected class ShowConnections extends AbstractAction
    {

        protected final Device mDevice;
        protected final DevicePath mPath;

        public ShowConnections(DevicePath path, Device d)
        {
            super("Show Connections", OrbitIcons.SHOW_RATS);
            // The tooltip is taken from a fresh ShowOnOrBetweenDevices instance, so it matches the
            // engine's own description.
            String tooltip = new HConnEngine.ShowOnOrBetweenDevices().getDescription();
            putValue(SHORT_DESCRIPTION, tooltip);
            this.mPath = path;
            this.mDevice = d;
            // The path is expected to end at this device. addDeviceActions extends paths so that
            // this holds.
            assert path.getDevice() == d;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            try (DbTransaction dbT = DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Show Connections From One Device"))
            {
                // The three commands depend on their order: the first creates _show, the second
                // adds the escaped path to it, and the third shows the result. All of them run in
                // one labelled transaction.
                Cp.exec("_show = new com.velvevik.acl.edaMgrs.HConnEngine.ShowOnOrBetweenDevices();");
                Cp.exec("_show.addDevicePath(\"%s\");", mPath.escapedString());
                Cp.exec("_show.showOn();");
                OrbitIO.getApp().refreshCurrentView(false);
            }
        }
    }

    /**
     * Exports the package-to-die net mapping for a die to a CSV file.
     */
    public static class ExportDiePackageMapping extends AbstractAction
    {
        protected DevicePath mDiePath;

        public ExportDiePackageMapping(DevicePath diePath)
        {
            super("Export Package to Die Net Mapping...");
            mDiePath = diePath;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            AFileChooser fc = new AFileChooser();
            AFileFilter filter = AFileFilter.CSV;
            fc.setFileFilter(filter);
            fc.setDialogTitle("Export Package to Die Net Mapping");
            if (fc.showSaveDialog(OrbitIO.getMainWindow()) != AFileChooser.APPROVE_OPTION)
                return;

            File f = fc.getSelectedFile();
            String path = f.getPath();
            if (fc.getFileFilter() == filter && !f.getName().contains("."))
                path = String.format("%s.csv", path);

            // Runs without a transaction, with the path in its toString form.
            Cp.exec("exportDiePackageMapping(\"%s\", %s)", mDiePath, Cp.getFileAsArgument(path));
        }
    }

    public static class ImportDiePackageMapping extends AbstractAction
    {
        /**
         * Settings key under which the last choice for creating parent nets is remembered.
         */
        public static final String CREATE_PARENT_NETS = "CreateParentNets";
        protected DevicePath mDiePath;

        public ImportDiePackageMapping(DevicePath diePath)
        {
            super("Import Package to Die Net Mapping...");
            mDiePath = diePath;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            AFileChooser fc = new AFileChooser();
            JPanel options = new JPanel();
            GridBagManager l = GridBagManager.layout(options);
            JCheckBox cbCreateParentNets = l.add(new JCheckBox("Create parent nets"), GridBagManager.LEFT_REMAINX.noInsets());
            cbCreateParentNets.setToolTipText(
                    "<html>If selected, parent Nets will be created during read. If not selected, errors will be logged if parent nets are referenced that don't already exist.</html>");
            l.addFillY();
            fc.setAccessory(options);

            // Settings are keyed by this class's name, and the checkbox starts from the stored
            // value, defaulting to true.
            Settings settings = Settings.getSettings(getClass().getName());
            cbCreateParentNets.setSelected(settings.getSetting(CREATE_PARENT_NETS, true));

            AFileFilter filter = AFileFilter.CSV;
            fc.setFileFilter(filter);
            if (fc.showOpenDialog(OrbitIO.getMainWindow()) != AFileChooser.APPROVE_OPTION)
                return;

            File f = fc.getSelectedFile();
            String path = f.getPath();
            // The suffix is added only if the typed name does not exist, has no dot, is under the
            // CSV filter, and the .csv file does exist. For example, typing "map" when only
            // "map.csv" exists opens "map.csv".
            if (fc.getFileFilter() == filter && !f.exists() && !f.getName().contains("."))
            {
                f = new File(path + ".csv");
                if (f.exists())
                    path = f.getPath();
            }

            boolean createParentNets = cbCreateParentNets.isSelected();
            // The setting is written and saved only when the choice differs from the stored value.
            if (createParentNets != settings.getSetting(CREATE_PARENT_NETS, true))
            {
                settings.putSetting(CREATE_PARENT_NETS, createParentNets);
                settings.save();
            }

            try (DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
            {
                // The flag is set before the import, because importCsv receives only the file.
                Cp.exec("com.velvevik.orbit.export.NetMapImport.setAutoCreateParentNets(%b)", createParentNets);
                Cp.exec("com.velvevik.orbit.export.NetMapImport.importCsv(%s)", Cp.getFileAsArgument(path));
            }
        }
    }

    /**
     * Workspace whose current view is read each time actions are built, so zoom entries bind to
     * whichever view is current at that moment.
     */
    protected OrbitGuiWS mWs;

    /**
     * Registers the local factories and the factories of other UI classes. mHierInstFactory and
     * mDbObjFactory are field initializers, which run before this constructor body, so they are
     * non-null when they are registered here.
     */
    public OrbitGuiObjectActionRegistry(OrbitGuiWS ws)
    {
        mWs = ws;

        registerActionFactory(HierInst.class, mHierInstFactory);

        // A second factory for the same key, HierInst, is registered after the main one.
        registerActionFactory(HierInst.class, SetPinNetUI.ActionFactory);

        // Plain DbObjects go through mDbObjFactory, which wraps them with a null path and reuses
        // mHierInstFactory.
        registerActionFactory(DbObject.class, mDbObjFactory);

        registerActionFactory(HierInst.class, PatternPlacementUI.ActionFactory);
        registerActionFactory(HierInst.class, DiffPairUI.ActionFactory);
        registerActionFactory(HierInst.class, BundleUI.ActionFactory);

        // Selection-based factories from several UI classes, registered against Selection.
        registerActionFactory(Selection.class, InterfaceUI.ActionFactorySelection);
        registerActionFactory(Selection.class, FloorplanUI.ActionFactorySelection);
        registerActionFactory(Selection.class, BundleUI.ActionFactorySelection);
        registerActionFactory(Selection.class, DeviceUI.ActionFactorySelection);
        registerActionFactory(Selection.class, NetUI.ActionFactorySelection);

        registerActionFactory(HierInst.class, PersonalityActions.HierInstActionFactory);
        registerActionFactory(DbObject.class, PersonalityActions.DbObjectActionFactory);
    }

    /**
     * Central factory for HierInst. It dispatches on the object's type, and its helpers may
     * re-enter the registry for related objects.
     */
    protected ActionFactory<HierInst<?>> mHierInstFactory = new ActionFactory<HierInst<?>>()
    {
        // Collects a device's actions. Most of them need a path and are skipped when path is null.
        // The template and substrate actions are gathered recursively and nested in submenus.
        private void addDeviceActions(Device device,
                                      DevicePath path,
                                      List<Action> actions,
                                      Set<ActionConstraint> constraints)
        {
            AAppView view = mWs.getCurrentView();

            DeviceTemplate devT = device.getTemplate();
            DeviceTemplate.Type devType = devT == null ? null : devT.getType();

            // The extended-UI flag gates the CCT entries below.
            boolean extras = DbExplorerPanel.enableExtendedUI();

            // If the path stops above the device, the device is appended, so every path-based
            // entry below addresses the device itself. For example, a path ending at parent P for
            // device D becomes P followed by D.
            if (path != null && path.getLast() != device)
                path = new DevicePath(path, device);

            // With a path, the entry zooms to that placement. Without one, it zooms to all
            // placements of the device.
            if (path != null)
            {
                actions.add(new ActionZoomToDevicePath(path, view));
            } else
            {
                actions.add(new ActionZoomToDevice(device, view));
            }

            if (path != null)
                actions.add(new ActionShowMe(path));

            List<DbObject> objList = null;

            // Device-level edits and the template's own actions are collected in one "Device"
            // submenu, with grouping by first word switched on.
            AActionGroup deviceGroup = new AActionGroup("Device");
            deviceGroup.setGroupByFirstWord(true);
            actions.add(deviceGroup);
            
            if (path != null)
            {

                objList = new ArrayList<DbObject>();
                objList.add(device);
                // Parametric and interactive moves. Both need the path because they act on one
                // placement.
                actions.add(new ActionOnPlaceableItem(path, device, ActionOnPlaceableItem.ACTION.MOVE, "Move Device Parametrically..."));
                actions.add(new ActionOnPlaceableItem(path, device, ActionOnPlaceableItem.ACTION.MOVE_OBJ_INT, true, "false, false",
                        "Move Device Interactively"));

                // One "Move Origin" entry per ORIGIN_POS value.
                AActionGroup actionMoveOrigin = new AActionGroup("Move Origin");
                for (DeviceCommands.ORIGIN_POS pos : DeviceCommands.ORIGIN_POS.values())
                    actionMoveOrigin.addAction(new DeviceUI.ActionMoveOrigin(path, pos));

                actions.add(actionMoveOrigin);

            }
            
            if(path != null)
            {
                actions.add(new DeviceUI.ActionCenterDevice(path));
            }

            if (path != null)
            {
                deviceGroup.addAction(new DeviceUI.ActionEditDevice(path));
            }

            deviceGroup.addAction(new RenameDeviceUI.ActionRenameDevice(device));

            if (path != null)
                actions.add(new ActionAutoBundleDevice(path));

            if (path != null)
                actions.add(new TextUI.ActionTextDevice(path, null));

            if (path != null)
                actions.add(new DimensionsUI.ActionDimsDevice(path, null));

            if (path != null)
            {
                actions.add(new ActionOnPlaceableItem(path, device, ActionOnPlaceableItem.ACTION.COPY, "Copy Device to Location..."));
                actions.add(new ActionCopyPath(path));
            }

            // From here, copy, move, delete, delete-contents, replace and power/ground assignment
            // are added whether or not a path exists.
            actions.add(new DeviceUI.ActionCopyDevice(device));
            
            actions.add(new DeviceUI.ActionMoveDevice(path, device));

            actions.add(new ActionOnPlaceableItem(path, device, ActionOnPlaceableItem.ACTION.DELETE_OBJ, false, "", "Delete Device..."));
            actions.add(new ActionDeleteDeviceContents(device));

            if (path != null && DeleteContactUI.hasContacts(path))
                actions.add(DeleteContactUI.getAction(path));

            actions.add(new ActionReplaceDevice(device));
            actions.add(AssignPwrGndDlg.getAction(path));

            // Group-type and cover-type templates with a path get Ungroup. Every other case,
            // including a device without a path, gets Group over a one-item selection built from
            // the path and the device.
            if (path != null && (devType == DeviceTemplate.Type.GROUP || devType == DeviceTemplate.Type.COVER))
            {
                actions.add(new DeviceUI.ActionUngroupDevices(path));
            } else
            {
                Selection sel = new Selection(device.getDb());
                sel.add(path, device);
                actions.add(new DeviceUI.ActionGroupDevices(sel));
            }

            // GROUP-type devices get the two IOView entries here. Dies add them again in their own
            // block below.
            if (path != null && devType == DeviceTemplate.Type.GROUP)
            {
                actions.add(new ActionShowIOView(path));
                actions.add(new ActionShowIOViewByRotation(path));
            }

            if (extras && path != null)
            {
                actions.add(new ActionExportCCT(path));
                actions.add(new ActionImportCCT(path));
            }

            if (path != null && device.getIsSubstrate())
            {
                actions.add(new ActionExportAIF(path));
                actions.add(new ActionFlipInPlace(path));
            }

            // Die-specific exports, selections, views and placement.
            if (path != null && device.isDie())
            {
                actions.add(new ActionExportDef(path));
                actions.add(new ExportDieBgaTxt(path));
                actions.add(new ActionSelectDriversOfDie(path));
                actions.add(new ActionSelectIOPorts(path));
                actions.add(new DeviceUI.ActionSelectPadsOfType(path, PinTemplate.Type.IOPAD));
                actions.add(new DeviceUI.ActionSelectPadsOfType(path, PinTemplate.Type.BUMPPAD));
                actions.add(new DeviceUI.ActionSelectPadsOfType(path, PinTemplate.Type.WIREBONDPAD));

                actions.add(new ActionShowIOView(path));
                actions.add(new ActionShowIOViewByRotation(path));
                actions.add(new ActionShowColView(path));
                actions.add(new ActionEditRDLRuleSets(path));
                actions.add(new DeviceUI.ActionAssignBumpsToPersonalities(path));
                actions.add(new ActionPlaceIOCell(path));
                DeviceTemplate parent = device.getParent();
                // The package-to-die mapping entries appear only when the die's parent template is
                // of PACKAGE type.
                if (parent != null && parent.getType() == DeviceTemplate.Type.PACKAGE)
                {
                    actions.add(new ExportDiePackageMapping(path));
                    actions.add(new ImportDiePackageMapping(path));
                }
            }

            if (path != null && devType == DeviceTemplate.Type.PACKAGEDDIE)
            {
                actions.add(new ExportDieBgaTxt(path));
            }

            if (path != null && devType == DeviceTemplate.Type.INTERPOSER)
            {
                actions.add(new ActionExportDef(path));
                actions.add(new DeviceUI.ActionSelectPadsOfType(path, PinTemplate.Type.BUMPPAD));
                actions.add(new DeviceUI.ActionSelectPadsOfType(path, PinTemplate.Type.BALLPAD));
                actions.add(new DeviceUI.ActionAssignBumpsToPersonalities(path));
            }

            if (path != null && device.isPackage())
            {
                actions.add(new ExportDieBgaTxt(path));
                actions.add(new DeviceUI.ActionSelectPadsOfType(path, PinTemplate.Type.BALLPAD));
                actions.add(new DeviceUI.ActionAssignBallsToPersonalities(path));
                actions.add(new ActionExportBallMap(path));
                actions.add(new ImportPinProperties(path));
            }

            if (path != null && device.isBoard())
            {
                actions.add(new DeviceUI.ActionAssignPinsToPersonalities(path));
            }

            // Connecting to parent nets needs a parent, so it requires a path with more than one
            // element.
            if (path != null && path.size() > 1)
                actions.add(new ActionLinearNetMap(path));

            if (path != null)
            {
                actions.add(new ActionExportVerilog(path));
                actions.add(com.velvevik.orbit.ui.table_editor.EditDeviceUI.getAction(path));
                actions.add(NetListEditorUI.getAction(path));
            }

            if (path != null)
            {
                actions.add(new ActionImportCSVPersonalities(path));
                actions.add(new ActionExportCSVPersonalities(path));
            }

            if (path != null)
            {
                actions.add(new ActionExportCSVDeviceList(path));
                actions.add(new ActionImportCSVDeviceList(path));
                actions.add(TermListImportUI.getAction(device));
                actions.add(TermListExportUI.getAction(device));
                actions.add(TermMapCsvImportUI.getAction(device));
                actions.add(TermMapCsvExportUI.getAction(device));
            }

            if (path != null)
            {
                actions.add(CSVPinListUI.getPinInAction(path));
                actions.add(CSVPinListUI.getPinOutAction(path));
            }

            if (path != null)
            {
                actions.add(PowerConfigUI.getAction(path));
            }

            if (path != null)
            {
                actions.add(BumpLocUI.getAction(path));
            }

            actions.add(new ActionExportDeviceToOio(device));

            // This block tests getIsSubstrate(true), while the AIF block and the other-substrate
            // block use the no-argument form, so the two conditions can differ.
            if (path != null && device.getIsSubstrate(true))
            {
                actions.add(new ActionImportCSVNetList(path, false));
                actions.add(new ActionImportCSVNetList(path, true));
                actions.add(new ActionExportDevicePinMapping(path));
                actions.add(new ActionExportCSVNetList(path));
                actions.add(new ActionExportCSVNetMatrix(path));

                actions.add(new ActionImportTechnologyLibrary(path));
                actions.add(new ActionExportTechnologyLibrary(path));

                actions.add(new ActionExportNetsText(path));

                actions.add(new ActionExportSessionFile(path));

                // Contact-pad management is offered only when the substrate path has a non-empty
                // parent.
                if (!path.getParent().isEmpty())
                {
                    actions.add(new ActionManageMountingMethod(path));
                }

                actions.add(new ActionEditPadStack(path));

                // Constructive placement is shown only in prototype mode.
                if (OrbitIO.isPrototypeMode())
                {
                    actions.add(new ConstructivePlacement(path));
                }
            }

            // For Device
            actions.add(new ActionSelectPinsNotConnectedToDeviceT(devT));
            if (path != null)
            {
                actions.add(new ShowConnections(path, device));
                actions.add(new ActionSelectPinsNotConnectedToSubstrate(path));
                actions.add(new ActionSelectPinsInArea(path));
            }

            if (path != null && device.getIsSubstrate())
            {
                actions.add(new ActionSelectPinsNotConnectedToOtherSubstrate(path));
            }

            // Select-all-pins is added for any path, including a null one.
            actions.add(new ActionSelectAllPins(path));

            actions.add(DeviceUI.getDimensionActions(device));

            if (devT != null)
            {
                // Asks the whole registry for the template's actions, with the same path and
                // constraints, and files them in the Device submenu. This re-enters getActions
                // with a DeviceTemplate, which reaches addDeviceTemplateActions.
                HierInst<DeviceTemplate> hdt = HierInst.create(path, devT);
                deviceGroup.addActions(OrbitGuiObjectActionRegistry.this.getActions(hdt, constraints));
            }
            
            Substrate substrate = device.getSubstrate();
            if (substrate != null)
            {
                // The substrate's actions, gathered the same way, become a separate "Substrate"
                // submenu.
                HierInst<Substrate> hs = HierInst.create(path, substrate);
                actions.add(new AActionGroup("Substrate", OrbitGuiObjectActionRegistry.this.getActions(hs, constraints)));
            }
        }

        // Collects template actions. It is reached either directly for a template node or
        // recursively from addDeviceActions.
        private void addDeviceTemplateActions(DeviceTemplate dt,
                                              DevicePath path,
                                              List<Action> actions,
                                              Set<ActionConstraint> constraints)
        {
            boolean extras = DbExplorerPanel.enableExtendedUI();

            // A Design is itself a DeviceTemplate. The top-level design does not get export, copy,
            // rename, footprint, matrix-rename and unassign entries.
            if (!(dt instanceof Design))
            {
                actions.add(new ActionExportTemplateToOio(dt));

                actions.add(new ActionCopyTemplate(dt));

                actions.add(new ActionRenameDeviceTemplate(dt));

                actions.add(SubstrateFromFootprintDeviceUI.createAction(OrbitIO.getMainWindow(), dt));

                actions.add(MatrixRenamePins.createAction(dt));

                actions.add(new ActionUnassignNets(path));
            }

            // With a path, the CSV, group-rename, editor and term entries act on that placement.
            // Without one, only pin-group rename is offered, on a path built from the template
            // alone.
            if (path != null)
            {
                actions.add(new ActionExportCSVDeviceList(path));
                actions.add(new ActionImportCSVDeviceList(path));

                actions.add(RenamePinGroupUI.createAction(path));
                actions.add(RenameDeviceGroupUI.createAction(path));

                actions.add(com.velvevik.orbit.ui.table_editor.EditDeviceUI.getAction(path));
                actions.add(NetListEditorUI.getAction(path));

                actions.add(TermListImportUI.getAction(dt));
                actions.add(TermListExportUI.getAction(dt));
                actions.add(TermMapCsvImportUI.getAction(dt));
                actions.add(TermMapCsvExportUI.getAction(dt));
            } else
            {
                actions.add(RenamePinGroupUI.createAction(new DevicePath(dt)));
            }

            actions.add(new ActionRemoveNets(dt));

            // Die extents are offered only for DIE-type templates. Reindex is offered only with
            // the extended UI.
            if (dt.getType() == DeviceTemplate.Type.DIE)
                actions.add(DieExtentsUI.getAction(dt));

            if (extras)
                actions.add(new ActionReindexDeviceTemplate(dt));
        }

        // Substrate entries: rename, grids, delete and the layer table editor.
        private void addSubstrateActions(Substrate s, List<Action> actions, Set<ActionConstraint> constraints)
        {
            actions.add(new ActionRenameSubstrate(s));
            actions.add(new ActionEditGrids(s));

            actions.add(new DeleteSubstrate(s));

            actions.add(EditLayerUI.getAction(s));
        }

        // Collects pin-template actions. PinInstances are also routed here, because getActions
        // swaps them for their template.
        private void addPinTemplateActions(PinTemplate dtp,
                                           DevicePath path,
                                           List<Action> actions,
                                           Set<ActionConstraint> constraints)
        {
            AAppView view = mWs.getCurrentView();

            // Editing the pin is offered only with the extended UI.
            if (OrbitGuiWS.extendedUIEnabled())
                actions.add(new ActionEditPin(path, dtp));

            if (path != null)
            {
                actions.add(new ActionRenamePin(dtp, Optional.of(path)));

                actions.add(new ActionSelectNetOfPort(path, dtp));

                // The personality submenu is added only when it has at least one entry.
                ActionAddPinToSelectPersonality addToPersonalityAction = new ActionAddPinToSelectPersonality(path, dtp);
                if (addToPersonalityAction.getActionCount() > 0)
                    actions.add(addToPersonalityAction);

                actions.add(new ActionEditPadStackOfPin(path, dtp));

                actions.add(new ActionOnPlaceableItem(path, dtp, ActionOnPlaceableItem.ACTION.DELETE_OBJ, false, "", "Delete Pin"));
                actions.add(new ActionOnPlaceableItem(path, dtp, ActionOnPlaceableItem.ACTION.MOVE, "Move Pin..."));
                actions.add(new ActionOnPlaceableItem(path, dtp, ActionOnPlaceableItem.ACTION.COPY, "Copy Pin..."));

                actions.add(new PinUI.ActionShowMePorts(path, dtp));
                actions.add(new ActionZoomToHierPin(view, path, dtp));
            }

            // The pin's net is wrapped with the same path, and its actions, gathered through the
            // registry, form a "Net" submenu.
            HierInst<Net> hn = new HierInst<Net>(path, dtp.getNet());
            actions.add(new AActionGroup("Net", OrbitGuiObjectActionRegistry.this.getActions(hn, constraints)));
        }

        // A port shows itself and zooms to itself. Everything else comes from its pin template
        // through a nested "Pin" submenu.
        private void addPortTemplateActions(PortTemplate port,
                                            DevicePath path,
                                            List<Action> actions,
                                            Set<ActionConstraint> constraints)
        {
            AAppView view = mWs.getCurrentView();
            actions.add(new PinUI.ActionShowMePort(path, port));
            actions.add(new ActionZoomToHierPort(view, path, port));

            HierInst<PinTemplate> hierPinT = new HierInst<PinTemplate>(path, port.getPinTemplate());
            actions.add(new AActionGroup("Pin", OrbitGuiObjectActionRegistry.this.getActions(hierPinT, constraints)));
        }

        // Wire entries, the wire's net submenu, and the selection-based wire actions.
        private void addWireActions(Wire wire,
                                    DevicePath path,
                                    List<Action> actions,
                                    Set<ActionConstraint> constraints)
        {
            if (path != null)
            {
                actions.add(new ActionSelectNetOfWire(path, wire));
            }

            actions.add(new ActionDeleteWire(wire));

            HierInst<Net> hn = new HierInst<Net>(path, wire.getNet());
            actions.add(new AActionGroup("Net", OrbitGuiObjectActionRegistry.this.getActions(hn, constraints)));

            Db db = wire.getDb();
            Selection sel = new Selection(db);
            sel.add(path, wire);
            // WireUI's selection factory receives a one-wire selection, and its results are
            // appended directly rather than nested.
            actions.addAll(AUtil.arrayList(WireUI.ActionFactorySelection.getActions(sel, constraints)));
        }

        private void addNetActions(Net n,
                                   DevicePath path,
                                   List<Action> actions,
                                   Set<ActionConstraint> constraints)
        {
            // Unused nets get no actions from this helper.
            if (n.isUnused())
                return;
            
            actions.add(NetGraphPanel.createShowNetGraphAction(OrbitIO.getMainWindow(), path, n));

            actions.add(new NetUI.RenameNetUI.ActionRenameNet(n));

            Db db = n.getDb();
            // A one-net selection under the path lets NetUI's selection factory supply the
            // remaining net entries.
            Selection sel = new Selection(db);
            sel.add(path, n);

            for (Action a : AUtil.arrayList(NetUI.ActionFactorySelection.getActions(sel, constraints)))
                actions.add(a);
        }

        private void addNetMapActions(NetMap nm,
                                      List<Action> actions)
        {
            // Prefers graphing the parent net in the context of its own template. Without a parent
            // net, it graphs the child net at the map's device. With neither, nothing is added.
            if (nm.getParentNet() != null)
            {
                actions.add(NetGraphPanel.createShowNetGraphAction(OrbitIO.getMainWindow(), new DevicePath(nm.getParentNet().getDeviceTemplate()),
                        nm.getParentNet()));
            } else if (nm.getChildNet() != null)
            {
                actions.add(NetGraphPanel.createShowNetGraphAction(OrbitIO.getMainWindow(), new DevicePath(nm.getDevice()), nm.getChildNet()));
            }
        }

        private void addConnectionAction(Connection c,
                                         DevicePath path,
                                         List<Action> actions,
                                         Set<ActionConstraint> constraints)
        {
            Db db = c.getDb();
            Selection sel = new Selection(db);
            sel.add(path, c);

            // Connection entries come from ConnectionUI's view factory, given the database, a
            // one-item selection and null. Each result is cast to Action.
            for (Object obj : AUtil.arrayList(ConnectionUI.ViewActionFactory.getActions(db, sel, null)))
                actions.add((Action) obj);
        }

        // Layer entries: color, edit, and the table editor for the layer's substrate.
        private void addLayerAcion(Layer l,
                                   List<Action> actions)
        {
            actions.add(new LayerUI.ActionSetLayerColor(l));
            actions.add(new LayerUI.ActionEditLayer(l));
            actions.add(EditLayerUI.getAction(l.getSubstrate()));
        }

        private void addTermAcion(Term term,
                                  DevicePath path,
                                  List<Action> actions,
                                  Set<ActionConstraint> constraints)
        {
            // The term's net graph action is renamed "Graph Term...". It is created even when the
            // term has no net.
            Action a = NetGraphPanel.createShowNetGraphAction(OrbitIO.getMainWindow(), path, term.getNet(), true, false);
            a.putValue(Action.NAME, "Graph Term...");
            actions.add(a);

            // The "Net" submenu is added only when the term has a net.
            if (term.getNet() != null)
            {
                HierInst<Net> hn = new HierInst<Net>(path, term.getNet());
                actions.add(new AActionGroup("Net", OrbitGuiObjectActionRegistry.this.getActions(hn, constraints)));
            }
        }

        @Override
        public Iterator<Action> getActions(HierInst<?> inst,
                                           Set<ActionConstraint> constraints)
        {
            // One list is shared by every helper, and each helper appends in place.
            List<Action> actions = new LinkedList<Action>();

            AAppView view = mWs.getCurrentView();

            DbObject dbo = inst.getDbObject();
            Db db = dbo.getDb();
            DevicePath path = inst.getPath();

            // Details is always the first entry, even for objects that have no database.
            actions.add(new ActionShowDetails(null, inst, view));

            // Without a database, nothing else applies, so only Details is returned.
            if (db == null)
                return actions.iterator();

            // A pin instance is handled as its pin template under the same path. Details above
            // still refers to the instance.
            if (dbo instanceof PinInstance)
                dbo = ((PinInstance) dbo).getPinTemplate();

            Design design = Design.getDesign(db);
            // Select is offered for any object except the design itself, provided the object's
            // class has key fields, because the selection commands identify objects by key string.
            if (design != null && dbo != design)
            {
                if (dbo.getDbClass().hasKeyFields())
                {
                    Action a = new ActionSelectDbObject(dbo, path);
                    actions.add(a);
                }
            }

            // Design-wide entries. The design then also passes the DeviceTemplate test below.
            if (dbo == design)
            {
                actions.add(new ActionImportVerilog(db));
                actions.add(new ActionShowDbStruct(db));
                actions.add(new NodeIcons.ActionEnableShowDeviceDirection(design));
                actions.add(new NodeIcons.ActionEnableShowBumpDirection(design));
                actions.add(new NodeIcons.ActionEnableShowContactAttribute(design));
                actions.add(new ActionImportCSVNetMapping());
                actions.add(new ActionExportCSVNetMapping());
                actions.add(new ActionOpenContainingFolder(design));
            }

            // The chain is tested from the top, and only the first matching helper runs.
            if (dbo instanceof Device)
            {
                addDeviceActions((Device) dbo, path, actions, constraints);
            } else if (dbo instanceof DeviceTemplate)
            {
                addDeviceTemplateActions((DeviceTemplate) dbo, path, actions, constraints);
            } else if (dbo instanceof Substrate)
            {
                addSubstrateActions((Substrate) dbo, actions, constraints);
            } else if (dbo instanceof PinTemplate)
            {
                addPinTemplateActions((PinTemplate) dbo, path, actions, constraints);
            } else if (dbo instanceof PortTemplate)
            {
                addPortTemplateActions((PortTemplate) dbo, path, actions, constraints);
            } else if (dbo instanceof Wire)
            {
                addWireActions((Wire) dbo, path, actions, constraints);
            } else if (dbo instanceof Net)
            {
                addNetActions((Net) dbo, path, actions, constraints);
            } else if ((Object) dbo instanceof NetMap)
            {
                addNetMapActions((NetMap) (Object) dbo, actions);
            } else if (dbo instanceof Connection)
            {
                addConnectionAction((Connection) dbo, path, actions, constraints);
            } else if (dbo instanceof Layer)
            {
                addLayerAcion((Layer) dbo, actions);
            } else if (dbo instanceof Term)
            {
                addTermAcion((Term) dbo, path, actions, constraints);
            }

            return actions.iterator();
        }
    };

    /**
     * Wraps a bare object in a HierInst with a null path and reuses the main factory, so only the
     * entries that need no path appear.
     */
    protected ObjectActionRegistry.ActionFactory<DbObject> mDbObjFactory = (DbObject dbo,
                                                                            Set<ActionConstraint> constraints) -> mHierInstFactory.getActions(new HierInst<DbObject>(null, dbo), constraints);

}
