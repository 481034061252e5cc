/*
 * Shows rows in an abstract JavaFX table through a chain of lists: an observable backing list, a
 * filtered view over it, and a sorted view over that, with the sorted view set as the table's
 * items. Subclasses supply the rows through getItemList, build columns in initHeader and install
 * key handling in bindKeys. The constructor calls these before any subclass field initializer
 * runs, as Java does for calls made from a superclass constructor. Each EditorTableColumn header
 * holds a title button that selects the whole column and a menu of values; changing that menu
 * rebuilds one predicate that ANDs every registered column's test and hands it to the filtered
 * list. Cells built by ATableCell shorten their text in the middle to fit the column width and can
 * run a handler on double click.
 */
package com.velvevik.orbit.jfxui;

import com.google.common.base.Stopwatch;
import com.velvevik.acl.ALog;
import com.velvevik.acl.jfxui.AJFXButton;
import com.velvevik.acl.jfxui.AJFXMenuButton;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.util.Callback;

public abstract class EditorTableView<T> extends TableView<T> {
    /**
     * Backing list, refilled wholesale by reloadItems; the column value menus read their choices
     * from here, so rows hidden by the filter still offer their values.
     */
    private ObservableList<T> mItems;
    /**
     * Wraps mItems; only its predicate decides which rows are visible, and it re-filters only when
     * setPredicate is called again.
     */
    private FilteredList<T> mFilteredList;
    /**
     * Wraps the filtered list and is what setItems receives, so getItems() and every row index
     * used by the selection model refer to this filtered, sorted view.
     */
    private SortedList<T> mSortedList;

    /**
     * Only columns added through addNewEditorTableColumn land here, so row number columns and any
     * other plain column never take part in filtering.
     */
    private List<EditorTableColumn<?>> mEditorTableColumns = new ArrayList<>();
    private final EditorTableFilterButton mEditorTableFilterButton;


    /**
     * initHeader runs before iniItemList, so the lists are still null during column setup;
     * refreshPredicate runs after the first load so the predicates of the columns built in
     * initHeader take effect.
     */
    public EditorTableView() {
        mEditorTableFilterButton = new EditorTableFilterButton();

        // Columns keep their own widths instead of being stretched to fill the table, which the
        // minimum widths set on editor columns rely on.
        setColumnResizePolicy(UNCONSTRAINED_RESIZE_POLICY);

        initHeader();

        iniItemList();
        reloadItems();
        refreshPredicate();

        bindKeys();
    }

    public T getSelectedItem() {
        return getSelectionModel().getSelectedItem();
    }

    public ObservableList<T> getSelectedItems() {
        return getSelectionModel().getSelectedItems();
    }

    public ObservableList<Integer> getSelectedIndices() {
        return getSelectionModel().getSelectedIndices();
    }

    public int getSelectedIndex()
    {
        return getSelectionModel().getSelectedIndex();
    }
    public ObservableList<TablePosition> getSelectedCells() {
        return getSelectionModel().getSelectedCells();
    }

    /**
     * Attached to the sorted view, so the listener hears reloads, filter changes and re-sorts
     * alike, with indices into the visible list.
     */
    public void addItemListChangeListener(ListChangeListener<T> changeListener) {
        mSortedList.addListener(changeListener);
    }

    public EditorTableFilterButton getTableFilterButton() {
        return mEditorTableFilterButton;
    }

    /**
     * Replaces the whole backing list; the filtered and sorted views update from it and the
     * current predicate and comparator stay in force.
     */
    public void reloadItems() {
        mItems.setAll(getItemList());
    }

    public void clearSelection()
    {
        getSelectionModel().clearSelection();
    }

    /**
     * Rows past the end are clamped to the last row, e.g. with 5 rows select(9) selects index 4; a
     * negative row is passed on unchanged.
     */
    public void select(int row)
    {
        int size = getItems().size();
        if(row < size)
            getSelectionModel().select(row);
        else
            getSelectionModel().select(size - 1);
    }

    protected abstract List<T> getItemList();

    protected abstract void initHeader();

    protected abstract void bindKeys();

    /**
     * Passing a null parent makes the four-argument form put the column at the top level.
     */
    protected <F> EditorTableColumn<F> addNewEditorTableColumn(String title, AJFXGetters.TextGetter<F> textGetter, AJFXGetters.ValueGetter<T, F> valueGetter) {
        TableColumn<T, ?> parentColumn = null;
        return addNewEditorTableColumn(title, textGetter, valueGetter, parentColumn);
    }

    /**
     * The column is registered for filtering, but its predicate is only included in the table
     * filter on the next refreshPredicate call.
     */
    protected <F> EditorTableColumn<F> addNewEditorTableColumn(String title, AJFXGetters.TextGetter<F> textGetter, AJFXGetters.ValueGetter<T, F> valueGetter, TableColumn<T,?> parentColumn) {
        EditorTableColumn<F> tableColumn = new EditorTableColumn<>(title, textGetter, valueGetter);
        mEditorTableColumns.add(tableColumn);

        if (parentColumn == null) {
            getColumns().add(tableColumn);
        } else {
            parentColumn.getColumns().add(tableColumn);
        }

        return tableColumn;
    }

    /**
     * A column from another table trips the assertion when assertions are enabled and is otherwise
     * ignored without any change.
     */
    protected void removeTableColumn(TableColumn tableColumn) {
        if(tableColumn.getTableView() != this)
        {
            assert (false);
            return;
        }

        TableColumnBase parentColumn = tableColumn.getParentColumn();
        if(parentColumn == null)
            getColumns().remove(tableColumn);
        else
            parentColumn.getColumns().remove(tableColumn);

        // Dropping the column from the list removes it from future predicates only; the filtered
        // list keeps the old combined predicate until refreshPredicate runs.
        if(tableColumn instanceof EditorTableView.EditorTableColumn)
            mEditorTableColumns.remove(tableColumn);
    }

    /**
     * Turns off header-click sorting on top-level columns only; columns nested under a parent keep
     * their sortable flag.
     */
    protected void setSortedComparator(Comparator<? super T> comparator) {
        mSortedList.setComparator(comparator);

        getColumns().forEach(col -> col.setSortable(false));
    }

    /**
     * Each cell shows text computed from its row's item, unlike the other overload, which numbers
     * rows by position.
     */
    protected TableColumn<T, String> addNewRowNumCol(AJFXGetters.TextGetter<T> txtGetter)
    {
        TableColumn<T, String> col = newRowNumCol();
        col.setCellValueFactory(param -> new SimpleStringProperty(txtGetter.get(param.getValue())));
        getColumns().add(col);

        return col;
    }

    /**
     * The number comes from the row's position in the visible view, so it changes when rows are
     * filtered or re-sorted.
     */
    protected TableColumn<T, String> addNewRowNumCol()
    {
        TableColumn<T, String> col = newRowNumCol();
        col.setCellFactory(column -> getRowNumCellFactory());
        getColumns().add(col);

        return col;
    }

    /**
     * Shared setup for both row number columns: a narrow "#" column with a style class and no
     * sorting.
     */
    private TableColumn<T,String> newRowNumCol() {
        TableColumn<T, String> col = new TableColumn<>("#");
        col.setPrefWidth(25.0);
        col.setMinWidth(25.0);
        col.getStyleClass().add("row-number-column");
        col.setSortable(false);

        return col;
    }

    /**
     * The shown number is the row index plus one, e.g. the third visible row has index 2 and shows
     * "3"; empty rows and cells not yet in a row show nothing.
     */
    private TableCell<T,String> getRowNumCellFactory() {
        return new TableCell<T, String>(){
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                TableRow<T> tableRow = getTableRow();
                if(empty || tableRow == null) {
                    setText(null);
                }
                else {
                    int rowNum = tableRow.getIndex() + 1;
                    setText(Integer.toString(rowNum));
                    setAlignment(Pos.CENTER_LEFT);
                }
            }
        };
    }

    /**
     * Defers refreshFocus to a later pass of the JavaFX application thread, after the current
     * event has been handled.
     */
    public void refreshFocusLater() {
        Platform.runLater(this::refreshFocus);
    }

    /**
     * refresh rebuilds the visible cells, so cell text and graphics are recomputed before the
     * table takes focus.
     */
    public void refreshFocus() {
        refresh();

        requestFocus();
    }

    /**
     * Folds every registered column's predicate with AND, starting from accept-all; with no editor
     * columns every row shows, and with two columns a row shows only if both accept its value.
     */
    protected void refreshPredicate() {
        Predicate<T> columsPredicate = mEditorTableColumns.stream()
                .map(EditorTableColumn::getPredicate)
                .reduce(i -> true, Predicate::and);

        mFilteredList.setPredicate(columsPredicate);
    }

    @SuppressWarnings("unchecked")
    private void iniItemList() {
        mItems = FXCollections.observableArrayList();

        // Starts with an accept-all predicate so every row is visible until refreshPredicate
        // installs the column filters.
        mFilteredList = new FilteredList<>(mItems, i -> true);
        mSortedList = new SortedList<>(mFilteredList);
        setItems(mSortedList);
    }

    /**
     * Measures the text with a fresh Text node in its default font and adds a fixed pixel offset,
     * so the result is an estimate that ignores the table's own styling.
     */
    private static double computeMinWidth(String text, int offset) {
        Text jfxText = new Text(text);
        return jfxText.getBoundsInLocal().getWidth() + offset;
    }

    /**
     * Declared as an inner class so that each column can reach the table's backing list, selection
     * and refreshPredicate.
     */
    public class EditorTableColumn<C> extends javafx.scene.control.TableColumn<T, C> {
        private final String mTitle;
        private final AJFXGetters.TextGetter<C> mTextGetter;
        private final AJFXGetters.ValueGetter<T, C> mValueGetter;

        private AJFXButton mTitleBtn;
        private AJFXMenuButton mTitleMenuBtn;
        private ItemSelectMenuItem<C> mSearchMenuItem;

        /**
         * The value menu item is created inside newHeaderMenuBtn, so the showing handler can only
         * be set after that call; it refills the menu with distinct values each time the menu
         * opens.
         */
        protected EditorTableColumn(String title, AJFXGetters.TextGetter<C> textGetter, AJFXGetters.ValueGetter<T, C> valueGetter) {
            mTitle = title;
            mTextGetter = textGetter;
            mValueGetter = valueGetter;

            HBox titleBox = new HBox();

            mTitleBtn = newTitleButton();
            titleBox.getChildren().add(mTitleBtn);

            mTitleMenuBtn = newHeaderMenuBtn();
            titleBox.getChildren().add(mTitleMenuBtn);

            titleBox.setAlignment(Pos.CENTER);

            mTitleMenuBtn.setOnShowing(e -> mSearchMenuItem.refreshItems(getItemValues()));

            setMinWidth(computeMinWidth());

            setGraphic(titleBox);
        }

        public void setTooltip(String toolTipStr) {
            mTitleBtn.setTooltip(toolTipStr);
        }

        /**
         * Cell value factory that shows the text getter's rendering of the row's value as a
         * read-only string.
         */
        public Callback<TableColumn.CellDataFeatures<T, String>, ObservableValue<String>> newReadOnlyStringFactory() {
            return param -> new ReadOnlyStringWrapper(getItemTxt(param.getValue()));
        }

        /**
         * The value getter must return a Number for this factory and for the float one below,
         * because the value is cast before it is converted.
         */
        public Callback<TableColumn.CellDataFeatures<T, Number>, ObservableValue<Number>> newSimpleDoubleFactory() {
            return param -> new SimpleDoubleProperty(((Number) mValueGetter.get(param.getValue())).doubleValue());
        }

        public Callback<TableColumn.CellDataFeatures<T, Number>, ObservableValue<Number>> newSimpleFloatFactory() {
            return param -> new SimpleFloatProperty(((Number) mValueGetter.get(param.getValue())).floatValue());
        }

        /**
         * The value is cast to Boolean and unboxed into the property, so the getter must return a
         * non-null Boolean.
         */
        public Callback<CellDataFeatures<T, Boolean>, ObservableValue<Boolean>> newSimpleBooleanFactory() {
            return param -> new SimpleBooleanProperty((Boolean) mValueGetter.get(param.getValue()));
        }

        public Callback<TableColumn.CellDataFeatures<T, C>, ObservableValue<C>> newSimpleObjectFactory() {
            return param -> new SimpleObjectProperty<>(mValueGetter.get(param.getValue()));
        }

        /**
         * All of these overloads pass nulls for the parts they leave out and end in the
         * three-argument form below.
         */
        public Callback<javafx.scene.control.TableColumn<T, C>, javafx.scene.control.TableCell<T, C>> newValueTextCellFactory() {
            return newValueTextCellFactory(null, null);
        }

        public Callback<javafx.scene.control.TableColumn<T, C>, javafx.scene.control.TableCell<T, C>> newValueTextCellFactory(MouseClickHandler<T, C> mouseClickHandler) {
            return newValueTextCellFactory(null, null, mouseClickHandler);
        }

        public Callback<javafx.scene.control.TableColumn<T, C>, javafx.scene.control.TableCell<T, C>> newValueTextCellFactory(AJFXGetters.ContextMenuGetter<C> contextMenuGetter) {
            return newValueTextCellFactory(null, contextMenuGetter, (MouseClickHandler<T, C>) null);
        }

        public Callback<javafx.scene.control.TableColumn<T, C>, javafx.scene.control.TableCell<T, C>> newValueTextCellFactory(AJFXGetters.GraphicGetter<C> graphicGetter, AJFXGetters.ContextMenuGetter<C> contextMenuGetter) {
            return newValueTextCellFactory(graphicGetter, contextMenuGetter, (MouseClickHandler<T, C>) null);
        }

        public Callback<javafx.scene.control.TableColumn<T, C>, javafx.scene.control.TableCell<T, C>> newValueTextCellFactory(AJFXGetters.GraphicGetter<C> graphicGetter, AJFXGetters.ContextMenuGetter<C> contextMenuGetter, MouseClickHandler<T, C> mouseClickHandler) {
            return column -> new ATableCell<>(mTextGetter, graphicGetter, contextMenuGetter, mouseClickHandler);
        }

        /**
         * With a null text getter, ATableCell centres the graphic, sets no text and adds no width
         * listener.
         */
        public Callback<javafx.scene.control.TableColumn<T, C>, javafx.scene.control.TableCell<T, C>> newGraphicCellFactory(AJFXGetters.GraphicGetter<C> graphicGetter, AJFXGetters.ContextMenuGetter<C> contextMenuGetter, MouseClickHandler<T, C> mouseClickHandler) {
            return column -> new ATableCell<>(null, graphicGetter, contextMenuGetter, mouseClickHandler);
        }

        public void setAllShow(boolean b) {
            mSearchMenuItem.setAllShow(b);
        }

        public void setItemShow(C item, boolean b) {
            mSearchMenuItem.setItemShow(item, b);
        }

        /**
         * Reads the menu item's predicate each time a row is tested, so after the menu changes a
         * new filter takes effect once refreshPredicate passes a fresh predicate to the filtered
         * list.
         */
        public Predicate<T> getPredicate() {
            return item -> mSearchMenuItem.getPredicate().test(mValueGetter.get(item));
        }

        public String getTitle() {
            return mTitle;
        }

        /**
         * Flat button that shows the column title; pressing it selects every cell of this column.
         */
        private AJFXButton newTitleButton() {
            AJFXButton btn = new AJFXButton(mTitle);

            btn.transparentBorder();
            btn.transparentBackground();
            btn.setPadding(new Insets(0.0));

            btn.setOnAction(e -> selectColumn());

            return btn;
        }

        /**
         * Clears any earlier selection, selects rows 0 through size-1 in this column only, logs
         * how many cells that took and how long, then focuses the first cell of the column.
         */
        private void selectColumn() {
            clearSelection();

            Stopwatch timer = Stopwatch.createStarted();

            int size = getItems().size();
            getSelectionModel().selectRange(0, this, size - 1, this);

            timer.stop();
            ALog.logDebug("Select %d cells on %s column: %s", size, mTitle, timer);

            requestFocus();
            getFocusModel().focus(0, this);
        }

        /**
         * Builds the header menu and creates mSearchMenuItem as a side effect, labelling values
         * with the column's text getter.
         */
        @SuppressWarnings("unchecked")
        private AJFXMenuButton newHeaderMenuBtn() {
            AJFXMenuButton menuBtn = new AJFXMenuButton();

            menuBtn.transparentBorder();
            menuBtn.transparentBackground();
            menuBtn.setPadding(new Insets(0.0));

            mSearchMenuItem = new ItemSelectMenuItem<>(mTextGetter::get);

            // Every change in the value chooser re-filters the whole table, combining this
            // column's choices with all the others.
            mSearchMenuItem.setOnAction(e -> refreshPredicate());
            // Pressing Enter in the chooser closes the header menu.
            mSearchMenuItem.addKeyPressedListener(key -> {
                if(key == KeyCode.ENTER)
                    mTitleMenuBtn.hide();
            });

            menuBtn.getItems().add(mSearchMenuItem);

            return menuBtn;
        }

        /**
         * Text for a row as it appears in this column: the value getter's result passed through
         * the text getter.
         */
        private String getItemTxt(T item) {
            C value = mValueGetter.get(item);
            return mTextGetter.get(value);
        }

        /**
         * Collecting into a set drops duplicate values, and Collectors.toSet gives no order
         * guarantee, so the menu's entry order is not fixed.
         */
        private ObservableList<C> getItemValues() {
            Set<C> values = mItems.stream()
                    .map(mValueGetter::get)
                    .collect(Collectors.toSet());

            return FXCollections.observableArrayList(values);
        }

        /**
         * Leaves 45 pixels beyond the title text so there is room for the menu button beside the
         * title button.
         */
        private double computeMinWidth() {
            return EditorTableView.computeMinWidth(mTitle, 45);
        }
    }
    
    /**
     * Drop-down whose check items show or hide chosen columns.
     */
    public class EditorTableFilterButton extends AJFXMenuButton {
        Map<CheckMenuItem, TableColumn<T, ?>> menuItem2TableColumn = new HashMap<>();

        private EditorTableFilterButton() {
            super(OrbitJFXImages.FILTER_TABLE, "Show...");
            transparentBorder();
        }

        /**
         * Each action copies the item's checked state onto the column's visibility, checked
         * meaning visible.
         */
        public void addFilterCheckBox(String name, TableColumn<T, ?> tableColumn) {
            CheckMenuItem menuItem = new CheckMenuItem(name);
            menuItem.setOnAction(e -> tableColumn.setVisible(menuItem.isSelected()));
            getItems().add(menuItem);
        }
    }

    /**
     * Static nested class, so its T and C are type parameters of its own and not the table's.
     */
    private static class ATableCell<T, C> extends javafx.scene.control.TableCell<T, C> {
        private final AJFXGetters.TextGetter<C> mTextGetter;
        private final AJFXGetters.GraphicGetter<C> mGraphicGetter;
        private final AJFXGetters.ContextMenuGetter<C> mContextMenuGetter;
        private final MouseClickHandler<T, C> mMouseClickHandler;

        private ATableCell(AJFXGetters.TextGetter<C> textGetter, AJFXGetters.GraphicGetter<C> graphicGetter, AJFXGetters.ContextMenuGetter<C> contextMenuGetter, MouseClickHandler<T, C> mouseClickHandler) {
            mTextGetter = textGetter;
            mGraphicGetter = graphicGetter;
            mContextMenuGetter = contextMenuGetter;
            mMouseClickHandler = mouseClickHandler;

            // Registered as an event filter, so the handler sees clicks in the capturing phase,
            // before handlers on the cell itself.
            if(mouseClickHandler != null)
                addEventFilter(MouseEvent.MOUSE_CLICKED, newMouseClickEventHandler());

            // Text cells re-cut their text whenever the column width changes; graphic-only cells
            // have no text to fit.
            if (mTextGetter != null) {
                addWidthListener();
            }
        }

        @Override
        public void updateItem(C item, boolean empty) {
            super.updateItem(item, empty);

            // A null item is treated like an empty cell, clearing any text and graphic left over
            // from a reused cell.
            if (item == null || empty) {
                setText(null);
                setGraphic(null);
            } else {
                if (mTextGetter == null) {
                    setAlignment(Pos.CENTER);
                }
                else {
                    setAlignment(Pos.CENTER_LEFT);

                    String origText = mTextGetter.get(getItem());
                    // Before layout the width can be zero, which cuts the text hard; the width
                    // listener cuts it again from the full text once the real width arrives.
                    double currentWidth = getWidth();

                    String cutText = getCutText(origText, currentWidth);
                    setText(cutText);
                }

                if (mGraphicGetter != null)
                    setGraphic(mGraphicGetter.get(item));

                if (mContextMenuGetter != null)
                    setContextMenu(mContextMenuGetter.get(item));
            }
        }

        private void addWidthListener() {
            // Always starts from the full text given by the getter, so widening the column brings
            // back characters removed earlier.
            ChangeListener<Number> sizeListener = (observable, oldValue, newValue) -> {
                C item = getItem();
                if(item == null)
                    return;

                String origText = mTextGetter.get(item);
                double currentWidth = newValue.doubleValue();

                String cutText = getCutText(origText, currentWidth);
                setText(cutText);
            };

            widthProperty().addListener(sizeListener);
        }

        // Replaces the middle of the text with "..." when it does not fit the given width.
        private String getCutText(String origText, double currentWidth) {
            // The 18 pixels cover cell padding, so text counts as fitting only when the width
            // clears its measured size plus that margin.
            double textMinWidth = EditorTableView.computeMinWidth(origText, 18);

            if(currentWidth > textMinWidth)
                return origText;
            else {
                int textLength = origText.length();
                // Example: 20 characters measuring 118 pixels with the margin in an 80 pixel cell
                // give 5.9 pixels per character and removeNum 6, so startIndex is 10-3-2=5 and
                // endIndex 10+3+1=14, nine characters go and "..." takes their place, leaving 14
                // characters.
                double widthPreChar = textMinWidth / textLength;
                int removeNum = (int) ((textMinWidth - currentWidth) / widthPreChar);

                StringBuilder strBuilder = new StringBuilder(origText);
                int startIndex = textLength / 2 - removeNum / 2 - 2;
                if(startIndex < 0)
                    startIndex = 0;
                // Capping endIndex at length-1 keeps the last character of the original text.
                int endIndex = textLength / 2 + removeNum / 2 + 1;
                if(endIndex > textLength - 1)
                    endIndex = textLength - 1;

                strBuilder.delete(startIndex, endIndex);
                strBuilder.insert(startIndex, "...");

                return strBuilder.toString();
            }
        }

        /**
         * Runs the handler only for a primary-button double click on a non-empty cell; the event
         * is not consumed, so other handlers still receive it.
         */
        private EventHandler<MouseEvent> newMouseClickEventHandler() {
            return new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    if (isEmpty()) {
                        return;
                    }

                    if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                        mMouseClickHandler.handle(ATableCell.this);
                    }
                }
            };
        }
    }

    /**
     * The handler receives the cell itself, from which it can read the item, the row and the
     * column.
     */
    public interface MouseClickHandler<I, V> {
        void handle(TableCell<I, V> cell);
    }
}
