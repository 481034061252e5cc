/*
 * Provides a dialog base for bulk-creating database objects of type J. On the left, existing items
 * are filtered by a selector regex; on the right, a name is derived for each visible match using a
 * new-name regex. Regex edits rebuild the item-to-name maps after a one-second pause, and
 * selecting a row on either side selects its partner on the other. Subclasses supply both boxes
 * and the OK handler. cpBulkCreate replays the current patterns and filters as Cp commands that
 * build, configure and execute a BulkCreate object.
 */
package com.velvevik.orbit.ui.bulk;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.jfxui.AJFXDesignDialog;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.jfxui.OkCancelHBox;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.term.BulkCreate;
import com.velvevik.orbit.term.BulkHelper;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import com.velvevik.orbit.ui.netlist_editor.ItemFilters;

import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javafx.animation.PauseTransition;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

public abstract class BulkCreateUI<J extends DbObject> extends AJFXDesignDialog {
    /**
     * The child device path is the dialog's anchor: the database handed to the superclass comes
     * from it, and getParentDevPath returns its parent.
     */
    private DevicePath mChildDevPath;
    
    protected BulkCreateUI(Window owner, String title, DevicePath childDevPath) {
        super(childDevPath.getDb(), owner, title);
        mChildDevPath = childDevPath;
    }
    
    protected DevicePath getChildDevPath() {
        return mChildDevPath;
    }
    
    protected Device getChildDev() {
        return mChildDevPath.getDevice();
    }
    
    protected DeviceTemplate getChildDevT() {
        return mChildDevPath.getDeviceTemplate();
    }
    
    protected DevicePath getParentDevPath() {
        return mChildDevPath.getParent();
    }
    
    /**
     * mSelectedBox and mNewNameBox stay null until initSceneGraph runs getMainPane, so the regex
     * and item getters below are only usable after the scene graph is built.
     */
    protected abstract class BulkCreatePanel extends AJFXPanel {
        private static final int PANEL_WIDTH = 550;
        private static final int PANEL_HEIGHT = 600;
        
        private ItemBoxs.ObjItemBox<J> mSelectedBox;
        private ItemBoxs.NewNameBox mNewNameBox;
        
        /**
         * loadMappedItems rebuilds all three collections together. If items A and B both yield the
         * name "x", mNewNames is ["x"], mSelected2NewName maps both A and B to "x", and
         * mNewName2Selected maps "x" to B, the item seen last.
         */
        private Map<J, String> mSelected2NewName = new HashMap<>();
        private Map<String, J> mNewName2Selected = new HashMap<>();
        private List<String> mNewNames = new ArrayList<>();
        
        /**
         * getMainPane calls each factory once and then attaches its own listeners to the returned
         * box.
         */
        protected abstract ItemBoxs.ObjItemBox<J> newSelectedBox();
        protected abstract ItemBoxs.NewNameBox newNewItemBox();
        protected abstract EventHandler<ActionEvent> getOkHandler();
        
        protected BulkCreatePanel() {
            setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
        }
        
        protected String getSelectorRegex() {
            return mSelectedBox.getRegex();
        }
        
        protected int getSelectorRegexFlags() {
            return mSelectedBox.getRegexFlags();
        }
        
        protected BulkHelper.StringGetter<J> getSelectorStringGetter() {
            return mSelectedBox.getStringGetter();
        }
        
        protected String getSelectorShowedStr(J item) {
            return mSelectedBox.getShowedStr(item);
        }
        
        protected boolean isVisibleSelectedItem(J item) {
            return mSelectedBox.isVisibleItem(item);
        }

        protected IterableIterator<ItemFilters.ItemFilter<J>> getSelectedActiveFilter() {
            return mSelectedBox.getActiveFilters();
        }
        
        protected String getNewNameRegex() {
            return mNewNameBox.getRegex();
        }
        
        /**
         * Without a string getter, no setSelectedStringGetter command is issued.
         */
        protected void cpBulkCreate(Class<? extends BulkCreate<J>> bulkCreateClass) {
            cpBulkCreate(bulkCreateClass, null);
        }
        
        protected void cpBulkCreate(Class<? extends BulkCreate<J>> bulkCreateClass,
                BulkHelper.StringGetter<J> selectedStringGetter) {
            // Any leftover _bulkCreate variable is removed first, and again after execute, so each
            // run starts from a fresh object. The regexes are spliced between quotes exactly as
            // typed.
            Cp.exec("unset(\"_bulkCreate\");");
            Cp.exec("_bulkCreate = new %s(%s)",
                    bulkCreateClass.getName(), CpHelper.getObjCmdStr(getChildDev()));
            Cp.exec("_bulkCreate.setSelectorPattern(\"%s\", %d)",
                    getSelectorRegex(),
                    getSelectorRegexFlags());
            Cp.exec("_bulkCreate.setNewNamePattern(\"%s\")", getNewNameRegex());
            if(selectedStringGetter != null) {
                Cp.exec("_bulkCreate.setSelectedStringGetter(%s.%s)",
                        BulkHelper.class.getName(),
                        selectedStringGetter.name());
            }
            // Each active filter is rebuilt on the Cp side by name, as ItemFilters.<simple class
            // name>.get().
            for(ItemFilters.ItemFilter<J> f : getSelectedActiveFilter()) {
                Cp.exec("_bulkCreate.addSelectedItemFilter(%s.%s.get())",
                        ItemFilters.class.getName(),
                        f.getClass().getSimpleName());
            }
            // The hook runs after all configuration commands and before execute; by default it
            // sends nothing.
            cpPreExecuteCmd();
            Cp.exec("_bulkCreate.execute()");
            Cp.exec("unset(\"_bulkCreate\");");
        }
        
        protected void cpPreExecuteCmd() {
        }
        
        /**
         * The split pane sits in the centre and the OK/Cancel row below it, using the OK handler
         * the subclass supplies.
         */
        @Override
        protected Parent initSceneGraph() {
            BorderPane pane = new BorderPane();
            
            Node mainPane = getMainPane();
            pane.setCenter(mainPane);
            
            HBox okCancelHBox = new OkCancelHBox(BulkCreateUI.this, getOkHandler());
            okCancelHBox.setPadding(new Insets(5, 0, 0, 0));
            pane.setBottom(okCancelHBox);
            
            return pane;
        }
        
        private Node getMainPane() {
            SplitPane mainPane = new SplitPane();
            
            mSelectedBox = newSelectedBox();
            mSelectedBox.setRegexChangeListener(getSelectorChangeListener());
            // Ignore-case toggles, changes of the shown-string combo and closing the filter menu
            // rebuild at once; only typed regex text is debounced.
            mSelectedBox.setIngoreCaseChangeListener(e -> runSelectorChangeAction());
            mSelectedBox.setShowedStrGettersComboBoxListener(e -> runSelectorChangeAction());
            mSelectedBox.setListViewSelectionChangeListener(getSelectedListViewEventHandler());
            mSelectedBox.setFilterMenuHideAction(e -> runSelectorChangeAction());
            mainPane.getItems().add(mSelectedBox);
            
            mNewNameBox = newNewItemBox();
            mNewNameBox.setRegexChangeListener(getMatcherChangeListener());
            mNewNameBox.setListViewSelectionChangeListener(getMatchedListViewEventHandler());
            mainPane.getItems().add(mNewNameBox);
            
            // The initial rebuild fills both lists from the starting regexes before the user edits
            // anything.
            runSelectorChangeAction();
            
            return mainPane;
        }
        
        // Debounces typing: the update runs once the regex has been unchanged for a second.
        private ChangeListener<String> getSelectorChangeListener() {
            PauseTransition pause = new PauseTransition(Duration.seconds(1));
            return (observable, oldValue, newValue) -> {
                pause.setOnFinished(e -> runSelectorChangeAction());
                pause.playFromStart();
            };
        }
        
        /**
         * New-name edits use their own timer and runMatcherChangeAction, which leaves the selector
         * filter alone because the selector regex did not change.
         */
        private ChangeListener<String> getMatcherChangeListener() {
            PauseTransition pause = new PauseTransition(Duration.seconds(1));
            return (observable, oldValue, newValue) -> {
                pause.setOnFinished(e -> runMatcherChangeAction());
                pause.playFromStart();
            };
        }
        
        /**
         * Items that have no mapped name, including a null selection, leave the right-hand list
         * untouched.
         */
        private ChangeListener<J> getSelectedListViewEventHandler() {
            return (observable, oldValue, newValue) -> {
                String newItemName = mSelected2NewName.get(newValue);
                if(newItemName != null) {
                    mNewNameBox.select(newItemName);
                    mNewNameBox.scrollToSelection();
                }
            };
        }
        
        /**
         * For a name shared by several items, this reselects the item stored last in
         * mNewName2Selected.
         */
        private ChangeListener<String> getMatchedListViewEventHandler() {
            return (observable, oldValue, newValue) -> {
                J selectedItem = mNewName2Selected.get(newValue);
                if(selectedItem != null) {
                    mSelectedBox.select(selectedItem);
                    mSelectedBox.scrollToSelection();
                }
            };
        }
        
        /**
         * loadMappedItems must come before setNewNameItems, which hands the freshly rebuilt
         * mNewNames to the right-hand box.
         */
        private void runSelectorChangeAction() {
            loadMappedItems();
            setHighlightedItems();
            setSelectedFilter();
            setNewNameItems();
        }
        
        private void runMatcherChangeAction() {
            loadMappedItems();
            setHighlightedItems();
            setNewNameItems();
        }
        
        /**
         * A null selector pattern gives an empty pattern list rather than null.
         */
        private void setSelectedFilter() {
            Pattern selectorPattern = getSelectorPattern();
            List<Pattern> selectorPatterns = (selectorPattern == null) ?
                    Collections.emptyList() : AUtil.arrayList(selectorPattern);
            mSelectedBox.setFilterPattern(selectorPatterns);
        }
        
        private Pattern getSelectorPattern() {
            return BulkHelper.getSelectorPattern(getSelectorRegex(), getSelectorRegexFlags());
        }
        
        private void setNewNameItems() {
            mNewNameBox.setItems(mNewNames);
        }
        
        /**
         * Clearing first means a null selector pattern leaves both maps and the name list empty.
         * Items hidden by the box's filters are skipped, and so are null or empty derived names.
         */
        private void loadMappedItems() {
            mSelected2NewName.clear();
            mNewName2Selected.clear();
            mNewNames.clear();
            
            Pattern selectorPattern = getSelectorPattern();
            if(selectorPattern == null) {
                return;
            }
            
            for(J item : mSelectedBox.getItems()) {
                if(!isVisibleSelectedItem(item)) {
                    continue;
                }
                
                String refStr = mSelectedBox.getShowedStr(item);
                String newNameRegex = getNewNameRegex();
                
                String newName = BulkHelper.getNewName(selectorPattern, refStr, newNameRegex);
                if(newName != null && !newName.isEmpty()) {
                    // The presence check must run before the puts below; otherwise the name would
                    // always be found and never added to mNewNames.
                    if(!mNewName2Selected.containsKey(newName)) {
                        mNewNames.add(newName);
                    }
                    
                    mSelected2NewName.put(item, newName);
                    mNewName2Selected.put(newName, item);
                }
            }
        }

        /**
         * The highlighter recomputes the derived name each time it is asked about an item, without
         * using the maps. Any item whose name is non-empty is highlighted, whether or not it is
         * visible. The refresh redraws both lists with the new highlighting.
         */
        private void setHighlightedItems() {
            mSelectedBox.setHighLighter(item -> {
                Pattern selectorPattern = getSelectorPattern();
                if(selectorPattern == null) {
                    return false;
                }
                
                String refStr = mSelectedBox.getShowedStr(item);
                String newNameRegex = getNewNameRegex();
                
                String newName = BulkHelper.getNewName(selectorPattern, refStr, newNameRegex);
                return (newName != null && !newName.isEmpty());
            });
            
            refresh();
        }
        
        private void refresh() {
            mSelectedBox.refresh();
            mNewNameBox.refresh();
        }
    }
}
