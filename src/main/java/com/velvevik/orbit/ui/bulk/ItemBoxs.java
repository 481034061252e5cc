/*
 * Builds JavaFX panels that list the terms, nets or bump devices of one device path, or plain
 * strings, each under a regex field and toolbar. ItemBox.init lays out, in order, an owner label,
 * an options grid and a list; subclasses set their fields first and then call init, because
 * building the list already asks for the items. ObjItemBox adds a filter menu, an optional
 * display-string chooser, a case checkbox and a background search task. setFilterPattern hides the
 * list, ORs the patterns together and matches each visible item's shown string off the FX thread.
 * When the task succeeds, it narrows the FilteredList and shows the list again.
 */
package com.velvevik.orbit.ui.bulk;

import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.NestedIterator;
import com.velvevik.acl.ProcessingIterator;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.jfxui.AJFXButton;
import com.velvevik.acl.jfxui.AJFXMenuButton;
import com.velvevik.acl.jfxui.AListView;
import com.velvevik.orbit.DeviceFilters;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.jfxui.OrbitJFXImages;
import com.velvevik.orbit.term.BulkHelper;
import com.velvevik.orbit.ui.netlist_editor.FilterMenuItems;
import com.velvevik.orbit.ui.netlist_editor.ItemFilters;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

/**
 * Collections of item boxes.
 *
 */
public class ItemBoxs {

    /**
     * Pairs each box role with the caption and starting text of its regex field; only SELET text
     * is rewritten by expandSelectorRegex when read back through getRegex.
     */
    protected enum ItemBoxType {
        // selected regex, default
        SELET("Selector:", "(.*)"),

        // matched regex, default
        MATCH("Matcher:", "{1}"),

        // new regex, default
        NEW("Pattern:", "{1}");

        private final String regexLabelStr;
        private final String defaultRegex;

        ItemBoxType(String regexLabelStr, String defaultRegex) {
            this.regexLabelStr = regexLabelStr;
            this.defaultRegex = defaultRegex;
        }

        public String getRegexLabelStr() {
            return regexLabelStr;
        }

        public String getDefaultRegex() {
            return defaultRegex;
        }
    }

    /**
     * Strategy that pulls one kind of item list out of a device template, so callers can handle
     * nets and terms the same way.
     */
    protected interface ItemsCollector<T> {
        public List<T> collectItems(DeviceTemplate owner);
    }

    /**
     * Returns the template's nets, in the order getNets gives them, as a list from
     * AUtil.arrayList.
     */
    protected final static ItemsCollector<Net> NetItemsCollector = new ItemsCollector<Net>() {
        @Override
        public List<Net> collectItems(DeviceTemplate owner) {
            return AUtil.arrayList(owner.getNets());
        }
    };

    /**
     * Same as NetItemsCollector, but for the template's terms.
     */
    protected final static ItemsCollector<Term> TermItemsCollector = new ItemsCollector<Term>() {
        @Override
        public List<Term> collectItems(DeviceTemplate owner) {
            return AUtil.arrayList(owner.getTerms());
        }
    };

    /**
     * Decides per item whether an ObjItemBox cell gets the green highlight; with no highlighter
     * set, every item counts as highlighted.
     */
    protected interface HighLighter<T> {
        public boolean isHighLight(T item);
    }

    private final static String DEFAULT_SELECTED_REGEX = "(.*)";
    private final static String DEFAULT_MATCHED_REGEX = "{1}";

    /**
     * Plain highlight for unselected cells; the selected variant uses a darker green so the
     * selection stays visible over highlighted rows.
     */
    private final static String HIGHLIGHT_STYLE = "-fx-background-color: palegreen; -fx-text-fill: black;";
    private final static String SELECTED_HIGHLIGHT_STYLE = "-fx-background-color: limegreen; -fx-text-fill: black;";
    private final static String STYLE_BLUE_TEXT = "-fx-text-fill: steelblue;";

    /**
     * Base panel with an owner label, an options grid holding the regex field and toolbar, and a
     * list supplied by subclasses. Nothing is built in the constructor; subclasses must call init
     * themselves after setting their own fields.
     */
    protected abstract static class ItemBox extends VBox {
        private DevicePath mOwner;
        private ItemBoxType mBoxType;
        private TextField mRegexTxtField;

        protected HBox mToolbar;
        protected GridPane mOptionsPane;

        public ItemBox(DevicePath owner, ItemBoxType boxType) {
            super(5);

            setPadding(new Insets(10));

            mOwner = owner;
            mBoxType = boxType;
        }

        public abstract void refresh();
        public abstract int getRegexFlags();

        /**
         * Reads the live text field, so it must not be called before init has created it. For a
         * SELET box the text goes through expandSelectorRegex first, e.g. "VDD" becomes "VDD.*".
         */
        public String getRegex() {
            String regex = mRegexTxtField.getText();

            if (mBoxType == ItemBoxType.SELET) {
                regex = expandSelectorRegex(regex);
            }
            return regex;
        }

        public void setRegexChangeListener(ChangeListener<String> changeListener) {
            mRegexTxtField.textProperty().addListener(changeListener);
        }

        /**
         * The order fixes the vertical layout: label and separator, then options grid, then list.
         * initOptionsBox also runs loadToolbarBtns, which subclasses use to create controls that
         * the list code later reads.
         */
        protected void init() {
            initOwnerBox();
            initOptionsBox();
            initListView();
        }

        /**
         * Shows the device name when the path resolves to a device; otherwise it falls back to the
         * template name.
         */
        private void initOwnerBox() {
            final Device ownerDev = getOwnerDev();
            final String labelStr = (ownerDev == null)? getOwnerDevT().getName() : ownerDev.getName();

            final Label ownerLabel = new Label(labelStr);
            getChildren().add(ownerLabel);
            getChildren().add(new Separator());
        }

        /**
         * The grid keeps its natural height, so all spare vertical space goes to the list added
         * after it.
         */
        private void initOptionsBox() {
            mOptionsPane = new GridPane();
            mOptionsPane.setAlignment(Pos.CENTER_LEFT);
            mOptionsPane.setHgap(2);
            mOptionsPane.setVgap(2);

            initOptionsPaneContext();

            setVgrow(mOptionsPane, Priority.NEVER);
            getChildren().add(mOptionsPane);
        }

        protected void initOptionsPaneContext() {
            initRegexBox();
        }

        /**
         * Fills grid row 0 with the caption in column 0, the text field in column 1 (the only part
         * that grows) and the toolbar in column 2. ObjItemBox adds a row 1 below it.
         */
        private void initRegexBox() {
            final Label regexLabel = new Label(getRegexLabelStr());
            regexLabel.setMinWidth(Region.USE_PREF_SIZE);
            HBox.setHgrow(regexLabel, Priority.NEVER);
            mOptionsPane.add(regexLabel, 0, 0);

            mRegexTxtField = new TextField();
            mRegexTxtField.setText(getDefaultRegex());
            mRegexTxtField.setPrefWidth(80);
            GridPane.setHgrow(mRegexTxtField, Priority.ALWAYS);
            mOptionsPane.add(mRegexTxtField, 1, 0);

            // The toolbar must exist before loadToolbarBtns runs, because overrides append their
            // buttons to it.
            mToolbar = new HBox();
            loadToolbarBtns();
            GridPane.setHgrow(mToolbar, Priority.NEVER);
            mOptionsPane.add(mToolbar, 2, 0);
        }

        protected abstract void initListView();

        /**
         * Adds a help button with the regex syntax summary at the end of the toolbar; ObjItemBox
         * calls this after adding its filter button, so help sits last.
         */
        protected void loadToolbarBtns() {
            final AJFXButton patternHelpBtn = AJFXButton.createHelpButton("http://docs.oracle.com/javase/6/docs/api/java/util/regex/Pattern.html#sum", "Help");
            patternHelpBtn.transparentBorder();
            mToolbar.getChildren().add(patternHelpBtn);
        }

        protected Device getOwnerDev() {
            return mOwner.getDevice();
        }

        protected DeviceTemplate getOwnerDevT() {
            return mOwner.getDeviceTemplate();
        }

        private String getRegexLabelStr() {
            return mBoxType.getRegexLabelStr();
        }

        private String getDefaultRegex() {
            return mBoxType.getDefaultRegex();
        }

        /**
         * Treats a selector with no backslash, dot, bracket or dollar as a plain prefix and
         * appends ".*". For example, "clk" becomes "clk.*", while "clk$" and the default "(.*)"
         * are left as they are. Other metacharacters such as "*" or "(" do not block the
         * expansion.
         */
        private String expandSelectorRegex(String selectorRegex) {
            if (!selectorRegex.contains("\\") && !selectorRegex.contains(".") &&
                !selectorRegex.contains("[") && !selectorRegex.contains("$")) {

                return String.format("%s.*", selectorRegex);
            } else {
                return selectorRegex;
            }
        }

    }

    /**
     * Term list box; with no user terms given, it shows the owner template's terms sorted by name.
     */
    protected static class TermBox extends ObjItemBox<Term> {
        private List<Term> items;

        public TermBox(DevicePath owner, ItemBoxType boxType) {
            this(owner, boxType, null);
        }

        public TermBox(DevicePath owner, ItemBoxType boxType, List<Term> userTerms) {
            this(owner, boxType, userTerms,
                 AUtil.arrayList(new BulkHelper.StringGetter[] {
                         BulkHelper.TermStringGetter
                       })
                 );
        }

        /**
         * items must be assigned before init, because init builds the list view, which calls
         * getItems; a null here means getItems loads from the owner instead.
         */
        public TermBox(DevicePath owner, ItemBoxType boxType,
                       List<Term> userTerms, List<BulkHelper.StringGetter<Term>> showedStrGetters) {
            super(owner, boxType, showedStrGetters);
            this.items = userTerms;
            init();
        }

        /**
         * Loads the sorted terms on the first call and keeps them, so later changes to the
         * template are not seen by this box.
         */
        @Override
        public List<Term> getItems() {
            if (items == null) {
                items = AUtil.sort(getOwnerDevT().getTerms(), Term.NAME_COMPARATOR);
            }
            return items;
        }

        @Override
        protected void loadFilterMenuItems() {
            addFilterMenuItem(FilterMenuItems.getTermFilterMenuItems());
        }
    };

    /**
     * Net list box, with one display-string getter and net filter menu entries.
     */
    protected static class NetBox extends ObjItemBox<Net> {
        private List<Net> items;

        public NetBox(DevicePath owner, ItemBoxType boxType) {
            this(owner, boxType, null);
        }

        public NetBox(DevicePath owner, ItemBoxType boxType, List<Net> userNets) {
            super(owner, boxType,
                  AUtil.arrayList(new BulkHelper.StringGetter[] {
                          BulkHelper.NetStringGetter
                        }));
            // Assigned before init for the same reason as in TermBox: init reads the items through
            // getItems.
            items = userNets;
            init();
        }

        @Override
        public List<Net> getItems() {
            // Lazily caches the owner's nets from getNets(false), sorted by name.
            if (items == null) {
                items = AUtil.sort(getOwnerDevT().getNets(false), Net.NameComparator);
            }
            return items;
        }

        @Override
        protected void loadFilterMenuItems() {
            addFilterMenuItem(FilterMenuItems.getNetFilterMenuItems());
        }
    };

    /**
     * Lists the owner's child devices accepted by DeviceFilters.FILTER_BUMP, or the devices given
     * by the caller.
     */
    protected static class BumpBox extends ObjItemBox<Device> {
        private List<Device> items;

        public BumpBox(DevicePath owner, ItemBoxType boxType) {
            this(owner, boxType, null);
        }

        public BumpBox(DevicePath owner, ItemBoxType boxType, List<Device> userItems) {
            this(owner, boxType, userItems,
                 AUtil.arrayList(new BulkHelper.StringGetter[] {
                         BulkHelper.BumpStringGetter
                         })
                 );
        }

        public BumpBox(DevicePath owner, ItemBoxType boxType,
                       List<Device> userItems, List<BulkHelper.StringGetter<Device>> stringGetters) {
            super(owner, boxType, stringGetters);;
            items = userItems;
            init();
        }

        @Override
        public List<Device> getItems() {
            // Loads and sorts the bump children by name once, then reuses that list on later
            // calls.
            if (items == null) {
                items = AUtil.sort(getOwnerDevT().getChildren(DeviceFilters.FILTER_BUMP),
                                   Device.CompareName);
            }
            return items;
        }

        @Override
        protected void loadFilterMenuItems() {
            addFilterMenuItem(FilterMenuItems.getBumpFilterMenuItems());
        }
    }

    /**
     * String list for proposed new names, with no filter menu, case option or background search.
     */
    protected static class NewNameBox extends ItemBox {
        private AListView<String> mListView;

        public NewNameBox(DevicePath owner) {
            super(owner, ItemBoxType.NEW);
            init();
        }

        /**
         * Replaces the list content with a new observable list built from the given strings.
         */
        public void setItems(List<String> items) {
            final ObservableList<String> observableList = FXCollections.observableArrayList(items);
            mListView.setItems(observableList);
        }

        public void setListViewMouseClickHandler(EventHandler<MouseEvent> eventHandler) {
            mListView.setOnMouseClicked(eventHandler);
        }

        public void setListViewSelectionChangeListener(ChangeListener<? super String> changeListener) {
            mListView.getSelectionModel().selectedItemProperty().addListener(changeListener);
        }

        public String getSelectedItem() {
            return mListView.getSelectionModel().getSelectedItem();
        }

        public void select(String item) {
            mListView.getSelectionModel().select(item);
        }

        @Override
        public void refresh() {
            mListView.refresh();
        }

        /**
         * Always 0: this box has no case checkbox, so no flags are added.
         */
        @Override
        public int getRegexFlags() {
            return 0;
        }

        public void scrollToSelection() {
            mListView.scrollToSelection();
        }

        @Override
        protected void initListView() {
            mListView = new AListView<String>();
            mListView.setCachedCellFactory(getItemListCellFactory());
            setVgrow(mListView, Priority.ALWAYS);
            getChildren().add(mListView);
        }

        /**
         * Cells paint every non-empty string with the highlight style, in the darker green when
         * selected.
         */
        private Callback<ListView<String>, ListCell<String>> getItemListCellFactory() {
            return new Callback<ListView<String>, ListCell<String>>() {
                @Override
                public ListCell<String> call(final ListView<String> listView) {
                    return new ListCell<String>() {
                        @Override
                        protected void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);

                            if (item != null && !empty) {
                                if (isSelected()) {
                                    setStyle(SELECTED_HIGHLIGHT_STYLE);
                                } else {
                                    setStyle(HIGHLIGHT_STYLE);
                                }
                                setText(item);
                            } else {
                                setText(null);
                                setStyle(NewNameBox.this.getStyle());
                            }
                        }
                    };
                }
            };
        }
    }

    /**
     * List box for database objects. It combines the base layout with a filter menu, an optional
     * chooser of how items are turned into text, a case checkbox and a regex search that runs on a
     * background Task.
     */
    protected abstract static class ObjItemBox<T extends DbObject> extends ItemBox {
        private List<BulkHelper.StringGetter<T>> mShowedStrGetters;
        /**
         * Wraps a snapshot of getItems; its predicate starts as accept-all and is replaced by
         * isIncludeItem once a search succeeds.
         */
        private FilteredList<T> mFilteredList;

        private AListView<T> mListView;
        private HBox mProgressBox;
        private ProgressBar mProgressBar;

        private ComboBox<BulkHelper.StringGetter<T>> mShowedStrGettersComboBox;
        private CheckBox mIngoreCaseCheckBox;
        private HighLighter<T> mHighLighter;

        /**
         * Last patterns passed to setFilterPattern, kept so refreshSearchMatchedTask can rerun the
         * same search.
         */
        private List<Pattern> mFilterPatterns;
        private Task<Void> mSearchMacthedTask;
        /**
         * Items matched by the latest finished search; it is null while a search is pending, and
         * isIncludeItem then rejects everything.
         */
        private Set<T> mIncludedItems;

        private AJFXMenuButton mFilterMenuBtn;

        /**
         * The getters are stored before any subclass calls init, because the options pane reads
         * them to decide whether to show the chooser.
         */
        public ObjItemBox(DevicePath owner, ItemBoxType boxType,
                          List<BulkHelper.StringGetter<T>> showedStrGetters) {
            super(owner, boxType);
            mShowedStrGetters = showedStrGetters;
        }

        protected abstract void loadFilterMenuItems();

        @Override
        public void refresh() {
            mListView.refresh();
        }

        /**
         * The checkbox is added after the base layout, so it appears below the list.
         */
        @Override
        protected void init() {
            super.init();
            initIngoreCaseMatch();
        }

        /**
         * Runs during ItemBox.init, so the filter button exists before the list view is built and
         * before isVisibleItem is first called.
         */
        @Override
        protected void loadToolbarBtns() {
            mFilterMenuBtn = new AJFXMenuButton(OrbitJFXImages.FILTER_TABLE, "Filter");
            mFilterMenuBtn.transparentBorder();

            loadFilterMenuItems();

            mToolbar.getChildren().add(mFilterMenuBtn);

            super.loadToolbarBtns();
        }

        protected void addFilterMenuItem(List<MenuItem> menuItems) {
            mFilterMenuBtn.getItems().addAll(menuItems);
        }

        public void scrollToSelection() {
            mListView.scrollToSelection();
        }

        /**
         * Reruns the search with the stored patterns, e.g. after the case checkbox or a filter
         * menu entry changed.
         */
        public void refreshSearchMatchedTask() {
            setFilterPattern(mFilterPatterns);
        }

        /**
         * Stops any running search first, then hides the list behind the progress bar. Clearing
         * mIncludedItems makes isIncludeItem reject every item until the new task finishes.
         */
        public void setFilterPattern(List<Pattern> patterns) {
            cancelBackgroundTask();

            mProgressBox.setVisible(true);
            mListView.setVisible(false);
            mIncludedItems = null;
            mFilterPatterns = patterns;
            startNewSearchMatchedTask();
        }

        /**
         * Only a running task is cancelled; a cancelled task never reaches SUCCEEDED, so its
         * handler does not change the list.
         */
        public void cancelBackgroundTask() {
            if (mSearchMacthedTask != null && mSearchMacthedTask.isRunning()) {
                mSearchMacthedTask.cancel(true);
            }
        }

        public void setShowedStrGettersComboBoxListener(EventHandler<ActionEvent> changeListener) {
            if (mShowedStrGettersComboBox != null) {
                mShowedStrGettersComboBox.setOnAction(changeListener);
            }
        }

       public void setIngoreCaseChangeListener(EventHandler<ActionEvent> changeListener) {
            if (mIngoreCaseCheckBox != null) {
                mIngoreCaseCheckBox.setOnAction(changeListener);
            }
        }

        /**
         * Lets the caller react when the filter menu closes, which is when filter checkbox changes
         * take effect.
         */
        public void setFilterMenuHideAction(EventHandler<Event> changeListener) {
            if (mFilterMenuBtn != null) {
                mFilterMenuBtn.setOnHidden(changeListener);
            }
        }

        /**
         * Returns Pattern.CASE_INSENSITIVE when the checkbox is ticked, else 0; the search uses
         * these flags for the combined pattern.
         */
        @Override
        public int getRegexFlags() {
            int flags = 0;
            if (isIgnoreCase()) {
                flags |= Pattern.CASE_INSENSITIVE;
            }
            return flags;
        }

        private boolean isIgnoreCase() {
            return mIngoreCaseCheckBox != null && mIngoreCaseCheckBox.isSelected();
        }

        @Override
        protected void initOptionsPaneContext() {
            super.initOptionsPaneContext();
            initShowedStrGettersComboBox();
        }

        /**
         * A single getter needs no chooser, so row 1 stays empty; getStringGetter then falls back
         * to the first entry.
         */
        private void initShowedStrGettersComboBox() {
            if (mShowedStrGetters.size() < 2) {
                return;
            }

            final Label label = new Label("From: ");
            mOptionsPane.add(label, 0, 1);

            mShowedStrGettersComboBox = new ComboBox<BulkHelper.StringGetter<T>>();
            mShowedStrGettersComboBox.setMaxWidth(Double.MAX_VALUE);
            mShowedStrGettersComboBox.getItems().addAll(mShowedStrGetters);
            // Starts on the first getter so getStringGetter never sees an empty selection.
            mShowedStrGettersComboBox.getSelectionModel().select(0);
            GridPane.setHgrow(mShowedStrGettersComboBox, Priority.ALWAYS);
            mOptionsPane.add(mShowedStrGettersComboBox, 1, 1);
        }

        private void initIngoreCaseMatch() {
            mIngoreCaseCheckBox = new CheckBox("Case insensitive match");
            getChildren().add(mIngoreCaseCheckBox);
        }

        /**
         * Runs the match on a new thread and binds the progress bar to it; only the succeeded
         * handler touches the list view.
         */
        private void startNewSearchMatchedTask() {
            mSearchMacthedTask = new Task<Void>() {
                @Override
                public Void call() {
                    // With no patterns, mIncludedItems stays null, so once the task succeeds the
                    // list shows no items.
                    if (mFilterPatterns == null || mFilterPatterns.isEmpty()) {
                        return null;
                    }

                    final List<T> items = getItems();
                    int itemCount = items.size();
                    int curIndex = 0;

                    mIncludedItems = new HashSet<T>();

                    // ORs the patterns into one regex, wrapping every pattern after the first in
                    // parentheses. For example, "a(\d)" and "b" give "a(\d)|(b)". Only each
                    // pattern's text is kept, so flags come solely from getRegexFlags.
                    String combinePatternStr = null;
                    for (Pattern pattern : mFilterPatterns) {
                        final String patternStr = pattern.pattern();
                        if (combinePatternStr == null) {
                            combinePatternStr = patternStr;
                            continue;
                        }

                        combinePatternStr = String.format("%s|(%s)", combinePatternStr, patternStr);
                    }
                    final Pattern combinePattern = Pattern.compile(combinePatternStr, getRegexFlags());

                    // matches() needs the whole shown string to match. Items hidden by the filter
                    // menu, or with no shown string, are skipped and do not advance the progress
                    // count.
                    for (T item : items) {
                        if (!isVisibleItem(item)) {
                            continue;
                        }

                        final String itemStr = getShowedStr(item);
                        if (itemStr == null) {
                            continue;
                        }

                        try {
                            if (combinePattern.matcher(itemStr).matches()) {
                                mIncludedItems.add(item);
                            }
                        }
                        catch (PatternSyntaxException e) {
                            // Ignore
                        }
                        // Progress is matched items over all items; for example, 10 of 40 gives
                        // 0.25 on the bar.
                        curIndex++;
                        updateProgress(curIndex, itemCount);
                    }
                    return null;
                }
            };
            mProgressBar.progressProperty().bind(mSearchMacthedTask.progressProperty());
            // Runs on the FX thread once call returns normally, applying the new include set and
            // swapping the progress bar back for the list.
            mSearchMacthedTask.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED,
                (WorkerStateEvent workerStateEvent) -> {
                    mFilteredList.setPredicate(ObjItemBox.this::isIncludeItem);
                    mProgressBox.setVisible(false);
                    mListView.setVisible(true);
                }
            );
            new Thread(mSearchMacthedTask).start();
        }

        /**
         * An item passes only if a search has finished, the filter menu still allows it and the
         * search matched it.
         */
        protected boolean isIncludeItem(T item) {
            return mIncludedItems != null && isVisibleItem(item) && mIncludedItems.contains(item);
        }

        /**
         * Delegates to FilterMenuItems using the current entries of the filter menu button.
         */
        protected boolean isVisibleItem(T item) {
            return FilterMenuItems.isVisibleItem(mFilterMenuBtn.getItems(), item);
        }

        /**
         * Maps each filter menu entry to its ItemFilter when it is a checked FilterMenuItem; every
         * other entry maps to null.
         */
        protected IterableIterator<ItemFilters.ItemFilter<T>> getActiveFilters() {
            return new ProcessingIterator<MenuItem, ItemFilters.ItemFilter<T>>(mFilterMenuBtn.getItems().iterator()) {
                @Override
                protected ItemFilters.ItemFilter<T> process(MenuItem i) {
                    if (i instanceof FilterMenuItems.FilterMenuItem) {
                        final FilterMenuItems.FilterMenuItem<T> fMenuItem = (FilterMenuItems.FilterMenuItem<T>)i;
                        if (fMenuItem.isSelected()) {
                            return fMenuItem.getFilter();
                        }
                    }
                    return null;
                }
            };
        }

        public void setHighLighter(HighLighter<T> highLighter) {
            this.mHighLighter = highLighter;
        }

        /**
         * For each visible item with a shown string, yields the captured groups of each stored
         * pattern, read through BulkHelper.getCapturedValue. It walks all items from getItems, not
         * just the last search's matches, and returns null for a pattern with no captures.
         */
        public IterableIterator<List<String>> getRegexCapturedValues() {
            if (mFilterPatterns == null || mFilterPatterns.isEmpty()) {
                return AEmptyItr.create();
            }

            return new NestedIterator<T, List<String>>(getItems().iterator()) {
                @Override
                public Iterator<List<String>> getLowerIterator(final T item) {
                    final String itemStr = getShowedStr(item);
                    if (itemStr == null || !isVisibleItem(item)) {
                        return AEmptyItr.create();
                    }

                    return new ProcessingIterator<Pattern, List<String>>(mFilterPatterns.iterator()) {
                        @Override
                        protected List<String> process(Pattern pattern) {
                            final List<String> capturedValue = BulkHelper.getCapturedValue(pattern, itemStr);
                            return capturedValue.isEmpty()? null : capturedValue;
                        }
                    };
                }
            };
        }

        public void setListViewSelectionChangeListener(ChangeListener<? super T> changeListener) {
            mListView.getSelectionModel().selectedItemProperty().addListener(changeListener);
        }

        public T getSelectedItem() {
            return mListView.getSelectionModel().getSelectedItem();
        }

        public void select(T item) {
            mListView.getSelectionModel().select(item);
        }

        /**
         * Uses the chooser's current pick when the chooser exists, otherwise the only configured
         * getter.
         */
        public BulkHelper.StringGetter<T> getStringGetter() {
            assert(mShowedStrGetters != null && !mShowedStrGetters.isEmpty());
            if (mShowedStrGettersComboBox == null) {
                return mShowedStrGetters.get(0);
            }
            return mShowedStrGettersComboBox.getSelectionModel().getSelectedItem();
        }

        /**
         * Text for an item comes from the chosen getter with the owner device passed along; a null
         * result excludes the item from search and captures.
         */
        protected String getShowedStr(T item) {
            final BulkHelper.StringGetter<T> curShowedStrGetter = getStringGetter();
            assert(curShowedStrGetter != null);
            return curShowedStrGetter.getShowedStr(getOwnerDev(), item);
        }

        protected abstract List<T> getItems();

        /**
         * Adds the progress box above the list; both share the same area, and setFilterPattern
         * toggles which one is visible.
         */
        @Override
        protected void initListView() {
            mProgressBox = new HBox();
            final Label searchLabel = new Label("Searching...");
            searchLabel.setStyle(STYLE_BLUE_TEXT);
            mProgressBox.getChildren().add(searchLabel);
            mProgressBar = new ProgressBar();
            mProgressBox.getChildren().add(mProgressBar);
            getChildren().add(mProgressBox);

            // The accept-all predicate shows every item until a search supplies isIncludeItem.
            mFilteredList = new FilteredList<T>(getItemsObservableList(), t -> true);
            mListView = new AListView<T>(mFilteredList);
            mListView.setCachedCellFactory(getItemListCellFactory());
            setVgrow(mListView, Priority.ALWAYS);
            getChildren().add(mListView);
        }

        protected boolean isHighLight(T item) {
            return mHighLighter == null || mHighLighter.isHighLight(item);
        }

        /**
         * Copies getItems into a new observable list, so later changes to the source list do not
         * reach the view.
         */
        protected ObservableList<T> getItemsObservableList() {
            return FXCollections.observableArrayList(getItems());
        }

        /**
         * Cells show the text from the current getter and apply highlight styles from isHighLight.
         */
        private Callback<ListView<T>, ListCell<T>> getItemListCellFactory() {
            return new Callback<ListView<T>, ListCell<T>>() {
                @Override
                public ListCell<T> call(final ListView<T> listView) {
                    return new ListCell<T>() {
                        @Override
                        protected void updateItem(T item, boolean empty) {
                            super.updateItem(item, empty);

                            // Chooses among three styles: highlighted and selected gets limegreen,
                            // highlighted gets palegreen, anything else gets the box's own style.
                            if (item != null && !empty) {
                                if (isHighLight(item)) {
                                    if (isSelected()) {
                                        setStyle(SELECTED_HIGHLIGHT_STYLE);
                                    } else {
                                        setStyle(HIGHLIGHT_STYLE);
                                    }
                                } else {
                                    setStyle(ObjItemBox.this.getStyle());
                                }

                                setText(getShowedStr(item));
                            } else {
                                // Reused empty cells must lose their text and any earlier
                                // highlight.
                                setText(null);
                                setStyle(ObjItemBox.this.getStyle());
                            }
                        }
                    };
                }
            };
        }
    }

    /**
     * Holds only nested types and constants, so it is never instantiated.
     */
    private ItemBoxs() {}
}
