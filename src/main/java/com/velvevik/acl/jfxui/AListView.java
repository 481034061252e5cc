package com.velvevik.acl.jfxui;

import java.util.Collection;
import java.util.function.Function;

import javafx.collections.ObservableList;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyEvent;
import javafx.util.Callback;

/**
 * A ListView with scrolling to the selection or to a set of items, and an optional jump to the
 * item whose text starts with what the user types.
 */
public class AListView<T> extends ListView<T> {

	/** Keys typed within this many milliseconds of each other extend one search prefix. */
	private static final long TYPE_AHEAD_MS = 1000;

	private String mTypedPrefix = "";
	private long mLastTypedTime;

	public AListView() {
		super();
	}

	public AListView(ObservableList<T> items) {
		super(items);
	}

	/**
	 * Sets the cell factory; each cell it makes keeps a cached bitmap of its rendering, so
	 * scrolling long lists repaints less.
	 */
	public void setCachedCellFactory(Callback<ListView<T>, ListCell<T>> factory) {
		setCellFactory(list -> {
			ListCell<T> cell = factory.call(list);
			cell.setCache(true);
			return cell;
		});
	}

	/** Scrolls so the selected row is shown; does nothing without a selection. */
	public void scrollToSelection() {
		int index = getSelectionModel().getSelectedIndex();
		if (index >= 0)
			scrollTo(index);
	}

	/** Scrolls to the first row, in list order, whose item is in items. */
	public void scrollTo(Collection<? extends T> items) {
		if (items == null || items.isEmpty())
			return;
		ObservableList<T> all = getItems();
		for (int i = 0; i < all.size(); i++) {
			if (items.contains(all.get(i))) {
				scrollTo(i);
				return;
			}
		}
	}

	/**
	 * Typing selects and shows the next item, from the selected one on, whose text (from getText)
	 * starts with the typed characters, ignoring case. Characters typed within a second of each
	 * other form one prefix.
	 */
	public void enableSearchByKeyTyped(Function<T, String> getText) {
		addEventHandler(KeyEvent.KEY_TYPED, e -> {
			String ch = e.getCharacter();
			if (ch == null || ch.isEmpty() || Character.isISOControl(ch.charAt(0)))
				return;
			long now = System.currentTimeMillis();
			mTypedPrefix = (now - mLastTypedTime > TYPE_AHEAD_MS ? "" : mTypedPrefix) + ch.toLowerCase();
			mLastTypedTime = now;
			int index = findFrom(Math.max(0, getSelectionModel().getSelectedIndex()), getText);
			if (index >= 0) {
				getSelectionModel().clearAndSelect(index);
				scrollTo(index);
			}
			e.consume();
		});
	}

	private int findFrom(int start, Function<T, String> getText) {
		ObservableList<T> all = getItems();
		int n = all.size();
		for (int k = 0; k < n; k++) {
			int i = (start + k) % n;
			String text = getText.apply(all.get(i));
			if (text != null && text.toLowerCase().startsWith(mTypedPrefix))
				return i;
		}
		return -1;
	}
}
