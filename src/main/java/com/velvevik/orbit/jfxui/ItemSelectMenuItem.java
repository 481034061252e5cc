package com.velvevik.orbit.jfxui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import javafx.animation.PauseTransition;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.Duration;

/**
 * MenuItem that can update list items or filter items with some search text.
 */
public class ItemSelectMenuItem<T> extends CustomMenuItem {
	private FilteredList<T> mFilteredList;
	private ListView<T> mListView;
	private TextField mTxtField;
	/**
	 * Holds one check box per item that was ever displayed or passed to setItemShow. Entries are
	 * only added, never removed, so states survive refreshItems.
	 */
	private Map<T, CheckBox> mValue2CheckBox = new HashMap<>();
	private Predicate<T> mCheckBoxPredicate;
	private boolean mDefaultEnable = true;
	private AJFXGetters.TextGetter<T> mTextGetter;
	private ArrayList<KeyPressedListener> mKeyPressedListeners = new ArrayList<>();

	/**
	 * Constructor.
	 * 
	 * @param textGetter
	 *            TextGetter in order to convert items to text
	 */
	public ItemSelectMenuItem(AJFXGetters.TextGetter<T> textGetter) {
		mTextGetter = textGetter;
		init();
	}

	/**
	 * Change the "selected" state of all the checkboxes to "flag".
	 * 
	 * @param flag
	 *            state to set
	 */
	public void setAllShow(boolean flag) {
		// The default is stored first so that check boxes created later, for items not shown yet,
		// start in this same state.
		mDefaultEnable = flag;
		mValue2CheckBox.forEach((i, cb) -> cb.setSelected(flag));
	}

	/**
	 * Set the checked state of item.
	 * 
	 * @param item
	 *            item to be checked / unchecked
	 * @param b
	 *            selected state
	 */
	public void setItemShow(T item, boolean b) {
		// The box is created even for items not yet displayed. The cell factory reuses it, so this
		// state is kept when the item appears.
		CheckBox cb = mValue2CheckBox.computeIfAbsent(item, i -> {
			return new CheckBox(mTextGetter.get(item));
		});
		cb.setSelected(b);
	}

	/**
	 * Get the predicate to filter the items. If the item is not selected in check box, or not match the predicate of TextField search, the item will not pass the predicate.
	 * 
	 * @return predicate for filtering
	 */
	public Predicate<T> getPredicate() {
		// A row passes only if its check box state and the current search text both allow it.
		// Before refreshItems there is no list, so only check box state counts. Once the list
		// exists, refreshItems has always installed a search predicate, so getPredicate() on it is
		// not null.
		return getCheckBoxPredicate().and(item -> {
			if (mFilteredList == null) {
				return true;
			}
			return mFilteredList.getPredicate().test(item);
		});
	}

	private void init() {
		getStyleClass().add("transparent-focus");
		initMainBox();
		// Keeps the menu open while check boxes and buttons inside it are clicked.
		setHideOnClick(false);
	}

	/**
	 * Built once. It reads the map and mDefaultEnable on each test, so later check box changes
	 * apply without rebuilding it.
	 */
	private Predicate<T> getCheckBoxPredicate() {
		if (mCheckBoxPredicate == null) {
			mCheckBoxPredicate = item -> {
				/*
				 * if the item already has a check box, get it state. if doesn't, means it has not presented in the menu item before, the state will use default state.
				 */
				CheckBox checkBox = mValue2CheckBox.get(item);
				return (checkBox == null && mDefaultEnable) || (checkBox != null && checkBox.isSelected());
			};
		}
		return mCheckBoxPredicate;
	}

	private void initMainBox() {
		VBox mainBox = new VBox(2);

		mainBox.getChildren().add(initSearchBox());
		mainBox.getChildren().add(initListToolbar());
		mainBox.getChildren().add(initListView());

		// forward key presses to the registered listeners
		mainBox.setOnKeyPressed(e -> fireKeyPressed(e.getCode()));

		setContent(mainBox);
	}

	protected HBox initListToolbar() {
		HBox listToolbar = new HBox(5);
		listToolbar.getChildren().add(newSelectAllBtn());

		Button clearAllBtn = newClearAllBtn();
		listToolbar.getChildren().add(clearAllBtn);

		return listToolbar;
	}

	protected Button newClearAllBtn() {
		Button clearAllBtn = new Button("Clear All");
		clearAllBtn.setOnAction(e -> setAllShow(false));
		return clearAllBtn;
	}

	protected Button newSelectAllBtn() {
		Button selectAllBtn = new Button("Select All");
		selectAllBtn.setOnAction(e -> setAllShow(true));
		return selectAllBtn;
	}

	private HBox initSearchBox() {
		HBox searchBox = new HBox(2);
		mTxtField = new TextField();
		mTxtField.textProperty().addListener(getSearchTxtChangeListener());
		mTxtField.setPromptText("Search");
		HBox.setHgrow(mTxtField, Priority.ALWAYS);
		searchBox.getChildren().add(mTxtField);
		searchBox.getChildren().add(new ImageView(OrbitJFXImages.SRCH));
		searchBox.setAlignment(Pos.CENTER);
		return searchBox;
	}

	private ChangeListener<String> getSearchTxtChangeListener() {
		// delay the update of search box
		PauseTransition pause = new PauseTransition(Duration.seconds(1.0d));
		// Each text change restarts the one-second pause. The filter is rebuilt only after typing
		// stops for a full second.
		return (observable, oldValue, newValue) -> {
			pause.setOnFinished(e -> refreshPredicate());
			pause.playFromStart();
		};
	}

	private ListView<T> initListView() {
		mListView = new ListView<>();
		mListView.setCellFactory(newCellFactory());
		return mListView;
	}

	public void refreshItems(ObservableList<T> items) {
		// Wraps the given list anew. The predicate is reinstalled so the current search text
		// applies to the new items.
		mFilteredList = new FilteredList<>(items);
		mListView.setItems(mFilteredList);
		refreshPredicate();
	}

	private void refreshPredicate() {
		Predicate<T> newPredicate = newPredicate();
		mFilteredList.setPredicate(newPredicate);
		fire();
	}

	private Predicate<T> newPredicate() {
		// A new lambda is returned each time. The filter property only refilters when it gets a
		// different object, and the lambda reads the text field at test time.
		return item -> {
			String searchedTxt = mTxtField.getText();
			if (searchedTxt == null || searchedTxt.isEmpty()) {
				/* if no search text, return true to pass the list */
				return true;
			} else {
				String text;
				if (item == null) {
					text = "(null)";
				} else {
					text = mTextGetter.get(item);
				}
				// The match is a case-sensitive substring test. A null item is matched against
				// "(null)".
				return text.contains(searchedTxt);
			}
		};
	}

	private Callback<ListView<T>, ListCell<T>> newCellFactory() {
		return new Callback<ListView<T>, ListCell<T>>() {
			@Override
			public ListCell<T> call(ListView<T> termList) {
				return new ListCell<T>() {
					@Override
					protected void updateItem(T item, boolean empty) {
						super.updateItem(item, empty);
						// Recycled cells must drop the previous item's check box.
						if (empty) {
							setText(null);
							setGraphic(null);
							return;
						}

						// Cells share the per-item box, so the checked state survives scrolling
						// and cell reuse. New boxes take mDefaultEnable.
						CheckBox itemCheckBox = mValue2CheckBox.computeIfAbsent(item, x -> {
							String text;
							if (item == null) {
								text = "(null)";
							} else {
								text = mTextGetter.get(item);
							}
							CheckBox cb = new CheckBox(text);
							cb.setSelected(mDefaultEnable);
							return cb;
						});
						setGraphic(itemCheckBox);
					}
				};
			}
		};
	}

	public void addKeyPressedListener(KeyPressedListener l) {
		mKeyPressedListeners.add(l);
	}

	public void removeKeyPressedListener(KeyPressedListener l) {
		mKeyPressedListeners.remove(l);
	}

	/**
	 * Listeners are called in registration order. Adding or removing a listener from inside
	 * keyPressed breaks the iteration.
	 */
	private void fireKeyPressed(KeyCode key) {
		for (KeyPressedListener l : mKeyPressedListeners) {
			l.keyPressed(key);
		}
	}

	public interface KeyPressedListener {
		void keyPressed(KeyCode key);
	}
}
