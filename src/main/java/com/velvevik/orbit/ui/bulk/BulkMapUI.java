/*
 * A dialog base that pairs two filterable lists for one child device: a "selected" box of J
 * objects and a "matched" box of K objects. The selected box's regex picks items, and the values
 * its regex captures are turned into patterns that filter the matched box. Clicking an item in
 * either list finds its counterpart in the other list, selects it and scrolls to it. On OK, a
 * subclass calls cpBulkMap, which sends the current regexes and active filters as a sequence of
 * Cp.exec command strings. Both boxes are created in getMainPane, so every accessor that reads
 * them fails with a null field until initSceneGraph has run.
 */
package com.velvevik.orbit.ui.bulk;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.jfxui.AJFXDesignDialog;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.jfxui.OkCancelHBox;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.term.BulkHelper;
import com.velvevik.orbit.term.BulkMap;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import com.velvevik.orbit.ui.netlist_editor.ItemFilters;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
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

public abstract class BulkMapUI<J extends DbObject, K extends DbObject>
		extends AJFXDesignDialog {

	private DevicePath mChildDevPath;

	/**
	 * The database comes from the path, so childDevPath must not be null.
	 */
	protected BulkMapUI(Window owner, String title, DevicePath childDevPath) {
		super(childDevPath.getDb(), owner, title);
		mChildDevPath = childDevPath;
	}

	protected DevicePath getChildDevPath() {
		return mChildDevPath;
	}

	protected Device getChildDev() {
		return mChildDevPath.getDevice();
	}

	protected DevicePath getParentDevPath() {
		return mChildDevPath.getParent();
	}

	/**
	 * Subclasses supply the two boxes and the OK handler; the fields below stay null until
	 * getMainPane builds them.
	 */
	protected abstract class BulkMapPanel extends AJFXPanel {

		private static final int PANEL_WIDTH = 550;
		private static final int PANEL_HEIGHT = 600;
		private ItemBoxs.ObjItemBox<J> mSelectedBox;
		private ItemBoxs.ObjItemBox<K> mMatchedBox;

		protected abstract ItemBoxs.ObjItemBox<J> newSelectedBox();

		protected abstract ItemBoxs.ObjItemBox<K> newMatchedBox();

		protected abstract EventHandler<ActionEvent> getOkHandler();

		protected BulkMapPanel() {
			setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
		}

		protected String getSelectorRegex() {
			return mSelectedBox.getRegex();
		}

		protected int getSelectorRegexFlags() {
			return mSelectedBox.getRegexFlags();
		}

		protected String getMactherRegex() {
			return mMatchedBox.getRegex();
		}

		protected int getMatchedRegexFlags() {
			return mMatchedBox.getRegexFlags();
		}

		protected IterableIterator<ItemFilters.ItemFilter<J>> getSelectedActiveFilter() {
			return mSelectedBox.getActiveFilters();
		}

		protected IterableIterator<ItemFilters.ItemFilter<K>> getMatchedActiveFilter() {
			return mMatchedBox.getActiveFilters();
		}

		protected void cpBulkMap(Class<? extends BulkMap<J, K>> bulkMapClass) {
			// The commands run in a fixed order: unset, construct with the child device, set both
			// patterns, add the filters, execute, unset. Every setter must be sent before execute.
			Cp.exec("unset(\"_bulkMap\");");
			Cp.exec("_bulkMap = new %s(%s)",
					bulkMapClass.getName(),
					CpHelper.getObjCmdStr(BulkMapUI.this.getChildDev()));
			Cp.exec("_bulkMap.setSelectorPattern(\"%s\", %d)",
					getSelectorRegex(), getSelectorRegexFlags());
			Cp.exec("_bulkMap.setMatchedPattern(\"%s\", %d)",
					getMactherRegex(), getMatchedRegexFlags());
			// Each filter is named in the command as ItemFilters.<simple class name>.get(), so
			// only the filter's class is sent, not its state.
			for (ItemFilters.ItemFilter<J> f : getSelectedActiveFilter()) {
				Cp.exec("_bulkMap.addSelectedItemFilter(%s.%s.get())",
						ItemFilters.class.getName(),
						f.getClass().getSimpleName());
			}
			for (ItemFilters.ItemFilter<K> f : getMatchedActiveFilter()) {
				Cp.exec("_bulkMap.addMatchedItemFilter(%s.%s.get())",
						ItemFilters.class.getName(),
						f.getClass().getSimpleName());
			}
			Cp.exec("_bulkMap.execute()");
			Cp.exec("unset(\"_bulkMap\");");
		}

		@Override
		protected Parent initSceneGraph() {
			BorderPane pane = new BorderPane();
			Node mainPane = getMainPane();
			pane.setCenter(mainPane);
			HBox okCancelHBox = new OkCancelHBox(BulkMapUI.this, getOkHandler());
			okCancelHBox.setPadding(new Insets(5, 0, 0, 0));
			pane.setBottom(okCancelHBox);
			return pane;
		}

		private Node getMainPane() {
			SplitPane mainPane = new SplitPane();

			mSelectedBox = newSelectedBox();
			mSelectedBox.setRegexChangeListener(getSelectorChangeListener());
			// Toggling ignore-case or closing the filter menu applies at once, without the
			// one-second debounce used for typed regexes.
			mSelectedBox.setIngoreCaseChangeListener(e -> {
				runSelectorChangeAction();
			});
			mSelectedBox.setFilterMenuHideAction(e -> {
				runSelectorChangeAction();
			});
			mSelectedBox.setListViewSelectionChangeListener(
					getSelectedListViewListener());
			mainPane.getItems().add(mSelectedBox);

			mMatchedBox = newMatchedBox();
			mMatchedBox.setRegexChangeListener(getMatcherChangeListener());
			mMatchedBox.setIngoreCaseChangeListener(e -> {
				runMatcherChangeAction();
			});
			mMatchedBox.setFilterMenuHideAction(e -> {
				runMatcherChangeAction();
			});
			mMatchedBox.setListViewSelectionChangeListener(
					getMatchedListViewListener());
			mainPane.getItems().add(mMatchedBox);

			// Runs only after both boxes exist, because it sets the matched filter too; this fills
			// the initial highlight and filters.
			runSelectorChangeAction();

			BulkMapUI.this.addWindowListener(new WindowAdapter() {

				@Override
				public void windowClosed(WindowEvent e) {
					// The window-closed event arrives on the AWT thread, so cancelling the boxes'
					// tasks is handed to the JavaFX thread.
					Platform.runLater(() -> {
						mSelectedBox.cancelBackgroundTask();
						mMatchedBox.cancelBackgroundTask();
					});
				}
			});

			return mainPane;
		}

		// Regex edits are applied only after one second without further changes
		private ChangeListener<String> getSelectorChangeListener() {
			// One pause is shared by every event of this listener, and playFromStart restarts it.
			// For example, edits at 0.0 s and 0.6 s cause a single action at 1.6 s.
			PauseTransition pause = new PauseTransition(Duration.seconds(1));
			return (observable, oldValue, newValue) -> {
				pause.setOnFinished(e -> runSelectorChangeAction());
				pause.playFromStart();
			};
		}

		private ChangeListener<String> getMatcherChangeListener() {
			PauseTransition pause = new PauseTransition(Duration.seconds(1));
			return (observable, oldValue, newValue) -> {
				pause.setOnFinished(e -> runMatcherChangeAction());
				pause.playFromStart();
			};
		}

		/**
		 * A null value means the selection was cleared and is ignored; otherwise the first visible
		 * matched item for the new J is selected.
		 */
		private ChangeListener<J> getSelectedListViewListener() {
			return (observable, oldValue, newValue) -> {
				if (newValue == null) {
					return;
				}
				K matchedItem = getMatchedItem(newValue);
				if (matchedItem != null) {
					mMatchedBox.select(matchedItem);
					mMatchedBox.scrollToSelection();
				}
			};
		}

		private ChangeListener<K> getMatchedListViewListener() {
			return (observable, oldValue, newValue) -> {
				if (newValue == null) {
					return;
				}
				J selectedItem = getSelectedItem(newValue);
				if (selectedItem != null) {
					mSelectedBox.select(selectedItem);
					mSelectedBox.scrollToSelection();
				}
			};
		}

		/**
		 * A selector change recomputes both filters, because the matched patterns are built from
		 * the selector's captured values.
		 */
		private void runSelectorChangeAction() {
			setSelectedHighlighter();
			setSelectedFilter();
			setMatchedFilter();
		}

		/**
		 * The matcher regex affects only the matched side and the highlight, so the selected
		 * filter is left unchanged.
		 */
		private void runMatcherChangeAction() {
			setSelectedHighlighter();
			setMatchedFilter();
		}

		private void setSelectedFilter() {
			Pattern selectorPattern = getSelectorPattern();
			// A null selector pattern gives an empty pattern list instead of a list holding null.
			List<Pattern> selectorPatterns = (selectorPattern == null)
					? Collections.emptyList()
					: AUtil.arrayList(selectorPattern);
			mSelectedBox.setFilterPattern(selectorPatterns);
		}

		private Pattern getSelectorPattern() {
			return BulkHelper.getSelectorPattern(
					getSelectorRegex(),
					getSelectorRegexFlags());
		}

		/**
		 * Builds one pattern per list of captured values from the selected box and skips any that
		 * come back null. For example, captures ["1"] and ["2"] give two patterns.
		 */
		private void setMatchedFilter() {
			String regex = getMactherRegex();
			int regexFlags = getMatchedRegexFlags();
			List<Pattern> mMatchedPatterns = new ArrayList<>();
			for (List<String> vals : mSelectedBox.getRegexCapturedValues()) {
				Pattern p = BulkHelper.getMatchedPattern(regex, regexFlags, vals);
				if (p != null) {
					mMatchedPatterns.add(p);
				}
			}
			mMatchedBox.setFilterPattern(mMatchedPatterns);
		}

		/**
		 * Selected items are highlighted when a visible matched item exists for them; both boxes
		 * are then refreshed.
		 */
		private void setSelectedHighlighter() {
			mSelectedBox.setHighLighter(this::hasMatchedItem);
			refresh();
		}

		private boolean hasMatchedItem(J item) {
			return getMatchedItem(item) != null;
		}

		/**
		 * Builds a pattern from the selector pattern, the item's displayed text and the matcher
		 * regex. It then scans the visible matched items in list order and returns the first whose
		 * whole displayed text matches (matches, not find). Because the highlighter calls this for
		 * each selected item, each call does a full scan.
		 */
		private K getMatchedItem(J item) {
			Pattern selectorPattern = getSelectorPattern();
			if (selectorPattern == null) {
				return null;
			}
			String matchedRegex = getMactherRegex();
			int matchedRegexFlags = getMatchedRegexFlags();

			String refStr = mSelectedBox.getShowedStr(item);
			Pattern matcherPattern = BulkHelper.getMatchedPattern(
					selectorPattern,
					refStr,
					matchedRegex,
					matchedRegexFlags);
			if (matcherPattern == null) {
				return null;
			}
			for (K i : mMatchedBox.getItems()) {
				if (!mMatchedBox.isVisibleItem(i)) {
					continue;
				}
				String itemStr = mMatchedBox.getShowedStr(i);
				if (matcherPattern.matcher(itemStr).matches()) {
					return i;
				}
			}
			return null;
		}

		/**
		 * Works in the reverse direction: it builds a pattern for each visible selected item and
		 * tests it against the K's displayed text. The first selected item that matches is
		 * returned.
		 */
		private J getSelectedItem(K item) {
			Pattern selectorPattern = getSelectorPattern();
			if (selectorPattern == null) {
				return null;
			}
			String matchedRegex = getMactherRegex();
			int matchedRegexFlags = getMatchedRegexFlags();

			String itemStr = mMatchedBox.getShowedStr(item);
			for (J i : mSelectedBox.getItems()) {
				if (!mSelectedBox.isVisibleItem(i)) {
					continue;
				}
				String refStr = mSelectedBox.getShowedStr(i);
				Pattern matcherPattern = BulkHelper.getMatchedPattern(
						selectorPattern,
						refStr,
						matchedRegex,
						matchedRegexFlags);
				if (matcherPattern != null &&
						matcherPattern.matcher(itemStr).matches()) {
					return i;
				}
			}
			return null;
		}

		private void refresh() {
			mSelectedBox.refresh();
			mMatchedBox.refresh();
		}

	}

}
