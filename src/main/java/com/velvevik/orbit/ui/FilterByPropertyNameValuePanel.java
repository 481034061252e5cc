/*
 * Builds a Swing panel where the user picks one property of an object type, an operator, and one
 * or more of that property's values, with a text pattern narrowing the value list. A
 * FilterByPropertyListener supplies the property descriptor, optional override lists of properties
 * and values, the default property, and whether only the value list is shown. init lays out the
 * controls and calls selectedObjectTypeChanged, which rebuilds the property combo, selects the
 * default, enables the controls, and then gathers, sorts and filters the values. After that, the
 * property combo's item listener, the pattern field's update listener, the value list's selection
 * listener and the operator combo's action listener drive the same refresh chain, which ends at
 * the summary label. The unfiltered property model and value vector are kept in fields so that
 * each filter change starts again from the full data.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.StreamIterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.SelectionContext;
import com.velvevik.acl.db.Selector;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.AHistoryTextField;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.tools.dbexplorer.DBEResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Display a panel that helps select objects based on one property type and possible values.
 * Provides a search panel with callbacks for
 * getting the specific object type and property names / values.
 * 
 */
@SuppressWarnings("javadoc")
public class FilterByPropertyNameValuePanel {

	/**
	 * Callbacks the panel queries for its content. A null getDescriptor leaves the property combo
	 * empty. Non-null override lists replace the descriptor's properties or the context's values.
	 * getDefaultToSelect is read once, in init. When onlyShowList is true, the property combo is
	 * left out of the layout and the labels and summary are hidden.
	 */
	public interface FilterByPropertyListener {
		Selector.Descriptor<?> getDescriptor();
		String objTypeName();
		List<Selector.Property<?>> getOverridePropertyList();
		Selector.Property<?> getDefaultToSelect();
		List<Object> getOverridePropertyValueList( Selector.Property<?> p );
		boolean onlyShowList();
	};
	protected FilterByPropertyListener mFilterByPropertyListener = null;
	protected JPanel mMainPanel = null;
	protected JLabel mLblFilterProperty = null; 
	protected JLabel mLblFilterOperator = null; 
	protected JLabel mLblFilterValue = null;
	
	protected AHistoryTextField mPropertyValueFilter = null;
	protected JLabel mLblHelpPatternName = null;
	protected JLabel mLblHelpPatternValue = null;
	protected JLabel mLblFilterSummary = null;
	private JComboBox<String> mFilterOperator = null;
	public JComboBox<String> getFilterOperator() {
		return mFilterOperator;
	}
	protected JLabel mPropNameLblStatus = new JLabel();
	protected JLabel mPropValueLblStatus = new JLabel();
	protected ObjectCellRenderer mObjectCellRenderer = null;

	/**
	 * When a descriptor exists, index 0 holds null, which is shown as <NONE>, so real properties
	 * start at index 1.
	 */
	protected DefaultComboBoxModel<Selector.Property<?>> mAllPropNameSelectionData;
	protected Selector.Property<?> mDefaultToSelect = null;
	/**
	 * Model index of mDefaultToSelect. At -1 the combo falls back to index 0, the <NONE> entry.
	 */
	protected int mDefaultIndexToSelect = -1;
	/**
	 * Unfiltered, sorted values for the current property; every pattern change filters again from
	 * this vector.
	 */
	protected Vector<Object> mAllPropValueSelectionData;
	/**
	 * Created once from the Db in init; values are gathered from it only while isValid returns
	 * true.
	 */
	protected SelectionContext mSelCtx;

	/* 
	 * ----------------------------------------------------------------------------------------------------------------
	 * Use this renderer to allow the panel to show text and icons for the listed values.
	 */
	static class ObjectCellRenderer extends JLabel implements ListCellRenderer<Object>
	{
		public ObjectCellRenderer() {
			// Opaque so that the per-row background set below is actually painted.
			setOpaque(true);
		}
		
		@Override
		public Component getListCellRendererComponent(
				JList<?> list,
				Object value,
				int index,
				boolean isSelected,
				boolean cellHasFocus) {

			if (value == null) {
				setText("<NONE>");
				setIcon(null);
			} else if (value instanceof Personality) {
				setText(((Personality) value).getName());
				setIcon(new AColorIcon(16, 16, ((Personality) value).getColor()));
			} else if (value instanceof Color) {
				setText(((Personality) value).getName());
				setIcon(new AColorIcon(16, 16, (Color) value));
			} else {
				setIcon(null);
				setText(value.toString());
			}

			// Selected rows are light grey and others white; the foreground colour is left as it
			// is.
			if (isSelected) {
				setBackground(Color.lightGray);
			} else {
				setBackground(Color.white);
			}

			return this;
		}
	}

	/**
	 * Refresh the filtered lists when the filter text changes.
	 */
	protected AHistoryTextField.UpdateListener mNameFilterChanged = new AHistoryTextField.UpdateListener() {
		public void update(AHistoryTextField.UpdateHint h) {
			updateFilteredPropNameData();
		}
	};
	/**
	 * Registered on mPropertyValueFilter in init, so each text update filters the value list
	 * again.
	 */
	protected AHistoryTextField.UpdateListener mFilterChanged = new AHistoryTextField.UpdateListener() {
		public void update(AHistoryTextField.UpdateHint h) {
			updateFilteredPropValueData();
		}
	};


	/**
	 * Update the list of Properties for the selected
	 * object type visible to the user, and find the
	 * index of the default property to select.
	 * 
	 */
	protected void updateAllPropNameSelData() {

		// A new model on every call drops earlier entries. When the descriptor is null the model
		// stays empty.
		mAllPropNameSelectionData = new DefaultComboBoxModel<Selector.Property<?>>();
		if (mFilterByPropertyListener.getDescriptor() != null) {
			mAllPropNameSelectionData.addElement(null);
	
			List<Selector.Property<?>> list = mFilterByPropertyListener.getOverridePropertyList();
			// i starts at 1 because slot 0 holds the null entry. For example, a default whose name
			// matches the third property gives index 3. Matching is by getName, so if names
			// repeat, the last match wins.
			int i = 1;
			mDefaultIndexToSelect = -1;
			if ( list != null ) {
				for ( Selector.Property<?> prop : list ) {
					if ( mDefaultToSelect != null && prop.getName().equals(mDefaultToSelect.getName()) ) {
						mDefaultIndexToSelect = i;
					}
					mAllPropNameSelectionData.addElement(prop);
					i++;
				}
			} else {
				// Without an override list, properties come from the descriptor for the context's
				// Db.
				for ( Selector.Property<?> prop : mFilterByPropertyListener.getDescriptor().getProperties(mSelCtx.getDb()) ) {
					if ( mDefaultToSelect != null && prop.getName().equals(mDefaultToSelect.getName()) ) {
						mDefaultIndexToSelect = i;
					}
					mAllPropNameSelectionData.addElement(prop);
					i++;
				}
			}
		}
		
		updateFilteredPropNameData();
	}

	/**
	 * Update the list of values for the property selected, e.g. for 
	 * a name property it would be the names of the selected objects,
	 * for a personality property, it is the personalities used by the objects.
	 */
	public void updateAllPropValueSelData() {
		// A fresh vector on each call; it stays empty when no property is picked.
		mAllPropValueSelectionData = new Vector<Object>();

		Selector.Property<?> prop = getFilterProperty();
		
		if ( prop != null ) {
			List<Object> list = mFilterByPropertyListener.getOverridePropertyValueList(prop);
			if ( list != null ) {
				for ( Object s : list ) {
					// Override values are stored as given, so Personality objects keep their
					// colour icon in the renderer.
					mAllPropValueSelectionData.add(s);
				}
			} else if ( mSelCtx != null && mSelCtx.isValid() ) {
				for ( Object s : AIterableItr.itr(prop.getAllValues(mSelCtx)) ) {
					// Values from the context are stored as strings, so they render as plain text.
					mAllPropValueSelectionData.add(s.toString());
				}
			}

			// Sorted in place before filtering, so both the full and the filtered lists keep this
			// order.
			Collections.sort(mAllPropValueSelectionData, (a,b)->AUtil.compareAlphaNumericAccountForNone(a,b));
		}
		updateFilteredPropValueData();
	}

	/**
	 * Update the data driving the list of property names,
	 * a null entry is shown as <NONE>.
	 */
	@SuppressWarnings("unchecked")
	protected void updateFilteredPropNameData() {
		if (mAllPropNameSelectionData != null) {
			mListPropNameSelections.setModel(mAllPropNameSelectionData);
		}
		if (mListPropNameSelections.getItemCount() > 0) {
			// setSelectedIndex fires the combo's ItemListener when the selection changes, which
			// reruns selectedSelectByPropertyChanged. For example, a default index of 3 selects
			// that property, and -1 selects index 0.
			mListPropNameSelections.setSelectedIndex(mDefaultIndexToSelect < 0 ? 0 : mDefaultIndexToSelect);
		}
		
		// Shows null as <NONE> and properties by getUserName rather than by toString.
		mListPropNameSelections.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object val, int idx, boolean selected,
					boolean hasFocus) {

				super.getListCellRendererComponent(list, val, idx, selected, hasFocus);
				if (val == null) {
					setText("<NONE>");
				} else if (val instanceof Selector.Property<?>) {
					setText(((Selector.Property<?>) val).getUserName());
				} else {
					setText("" + val);
				}
				return this;
			}
		});

		mPropNameLblStatus.setText("Property (all listed)");
	}

	/**
	 * Update the list of property values to choose from but
	 * only those values which match the
	 * value filter.
	 */
	@SuppressWarnings("unchecked")
	protected void updateFilteredPropValueData() {
		// The full list is shown first, so the early returns below leave every value listed.
		// setListData goes through the overridden setModel, which selects all rows.
		mListPropValueSelections.setListData(mAllPropValueSelectionData);

		if (!mPropertyValueFilter.isEnabled()) {
			mPropValueLblStatus.setText("Value");
			return;
		}

		//Display only values which match the regex.
		String filter = mPropertyValueFilter.getText();
		
		Selector.Property<?> prop = getFilterProperty();
		if (prop == null) {
			return;
		}
		String propName = prop.getUserName();
		// An empty filter or a lone "*" means no filtering.
		if (filter.length() == 0 || filter.equals("*")) {
			mPropValueLblStatus.setText("Value (all " + propName + "s listed)");

		} else {
			// A filter with no * or ? is treated as a prefix. For example, "ab" becomes "ab.*",
			// and find() then matches any value containing "ab". A filter that contains * or ? is
			// compiled as a regex unchanged, so "a*b" means zero or more a's followed by b.
			if ((filter.indexOf('*') == -1) && (filter.indexOf('?') == -1))
				filter = filter + ".*";
			try {
				Pattern pattern = Pattern.compile(filter);
				Vector<String> filteredData = new Vector<String>(mAllPropValueSelectionData.size());
				for (int i = 0; i < mAllPropValueSelectionData.size(); i++) {
					// Values are compared by toString and kept as strings, so filtered rows render
					// as plain text.
					String value = mAllPropValueSelectionData.get(i).toString();
					if (pattern.matcher(value).find()) {
						filteredData.add(value);
					}
				}
				// setListData below selects every row, which fires the selection listener and
				// refreshes the summary again with the new count.
				updateFilterSummary();

				mListPropValueSelections.setListData(filteredData);
				// For example, with user name "Name" this reads "Value (3 of 10 Names listed)".
				mPropValueLblStatus
						.setText("Value (" + filteredData.size() + " of " + mAllPropValueSelectionData.size() + " " + propName + "s listed)");
			} catch (PatternSyntaxException exc) {
				// For example, "[" becomes "[.*", which does not compile, so every value stays
				// listed.
				mPropValueLblStatus.setText("Value (Invalid pattern, all " + propName + "s listed).");
				mListPropValueSelections.setListData(mAllPropValueSelectionData);
			}
		}
	}

	/**
	 * Update the label providing a short summary of the selection
	 */
	protected void updateFilterSummary() {
		// Returns early while the label is still null. updateOperators runs inside init before
		// this label exists, and its addItem calls can fire mDoModifierChanged.
		if ( mLblFilterSummary == null ) {
			return;
		}
		Selector.Property<?> prop = getFilterProperty();
		String text = "No filters applied.";
		if (prop != null) {
			
			// With one picked value the text quotes that value; with zero or several values it
			// gives the count instead.
			int numPickedValues = mListPropValueSelections.getSelectedIndices().length;			
			String op = getFilterOperator().getSelectedItem().toString();
			if (numPickedValues == 1) {
				text = String.format("%s's %s %s '%s'.", 
						mFilterByPropertyListener.objTypeName(), prop.getUserName(), op, mListPropValueSelections.getSelectedValue());
			} else {
				text = String.format("%s's %s %s %d values.", 
						mFilterByPropertyListener.objTypeName(), prop.getUserName(), op, numPickedValues);
			}
		}

		mLblFilterSummary.setText("Filter: " + text);
	}

	/**
	 * Selects all values whenever the model is replaced.
	 */
	protected JList<Object> mListPropValueSelections = new JList<Object>()	{
		@Override
		public void setModel(ListModel<Object> model) {
			super.setModel(model);
			setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			setSelectionInterval(0, model.getSize()-1);
		}
	};
	protected JComboBox<Selector.Property<?>> mListPropNameSelections = new JComboBox<Selector.Property<?>>();

	/**
	 * Return the property selected as the filter
	 */
	public Selector.Property<?> getFilterProperty() {
		// Returns null when <NONE> is selected or the combo is empty.
		return (Selector.Property<?>) mListPropNameSelections.getSelectedItem();
	}

	/**
	 * Set the filter to a given PropertyName
	 * @param name
	 */
	public void setFilterProperty(String name) {
		// Matches by internal name and skips the null slot. On a match it selects the property and
		// propagates the change; an unknown name leaves the selection unchanged.
		ListModel<Selector.Property<?>> lm = mListPropNameSelections.getModel();
		for (int i = 0; i < lm.getSize(); i++) {
			Selector.Property<?> p = lm.getElementAt(i);
			if (p == null)
				continue;

			if (p.getName().equals(name)) {
				mListPropNameSelections.setSelectedIndex(i);
				selectedSelectByPropertyChanged();
				break;
			}
		}
	}

	public void clearFilterPropValSelection() {
		mListPropValueSelections.clearSelection();
	}

	/**
	 * Adds every row whose toString equals val to the selection without clearing it first. Call
	 * clearFilterPropValSelection first to replace the selection.
	 */
	public void addFilterPropValSelection(String val) {
		ListModel<Object> lm = mListPropValueSelections.getModel();
		for (int i = 0; i < lm.getSize(); i++) {
			String s = lm.getElementAt(i).toString();

			if (s.equals(val)) {
				mListPropValueSelections.addSelectionInterval(i, i);
			}
		}
	}

	/**
	 * Get the current user value filter text.
	 */
	public String getFilter() {
		return mPropertyValueFilter.getText();
	}

	/**
	 * @return an iterator over the selected items.
	 */
	public IterableIterator<Object>getPropValueSelectedItems() {
		// Built from the selected values list at the time of the call.
		return ( new StreamIterableIterator(mListPropValueSelections.getSelectedValuesList().stream()) );
	}

	public JPanel getMainPanel() {
		return mMainPanel;
	}

	//*****************************************************************
	//Handle select-by-property options:
	protected ItemListener mPropNameSelectionListener = (e)->{ 
		selectedSelectByPropertyChanged(); };
		
	protected ListSelectionListener mPropValueSelectionListener = (ListSelectionEvent e)->{ 
		updateFilterSummary(); };

	protected ActionListener mDoModifierChanged = e->{ updateFilterSummary();};

	/**
	 * Fill the operator list from valid list of Selection operators
	 */
	protected void updateOperators() {

		List<String> modifiers = AUtil
				.linkedList(Selection.getOperators());
		// Sorted alphabetically. Items are removed first so that repeated calls don't add
		// duplicates.
		Collections.sort(modifiers);
		getFilterOperator().removeAllItems();
		for (String d : modifiers) {
			getFilterOperator().addItem(d);
		}

	}

	public FilterByPropertyNameValuePanel(GridBagManager l, Db db,
			FilterByPropertyListener filterByPropertytListener) {
		// init lays out the controls, fills them, and adds mMainPanel to the given parent layout.
		init( l, db, filterByPropertytListener );
	}	

	/**
	 * Update after the selected object type changes for the select by property tab.
	 * Includes updates to values in the property being selected on. 
	 */
	public void selectedObjectTypeChanged() {
		// The property model is rebuilt first, so the value step reads the new property.
		updateAllPropNameSelData();
		selectedSelectByPropertyChanged();
	}

	/**
	 * Call when the selection by property changes, propagate values to
	 * the other controls.
	 */
	protected void selectedSelectByPropertyChanged() {
		Selector.Property<?> prop = getFilterProperty();
		// The labels depend on a type name being present; the pattern field and value list depend
		// on a property being picked.
		boolean enableProp = mFilterByPropertyListener.objTypeName()!=null;
		boolean enableFilter = prop != null;

		// Propagate to other controls
		if ( selectedSelectByPropertyChanged(enableProp) ) {
			// Reached whenever at least one of the three labels exists. After init,
			// mLblFilterProperty is set in both layout modes.
			mPropertyValueFilter.setEnabled(enableFilter);
			mLblHelpPatternName.setEnabled(enableProp);
			mLblHelpPatternValue.setEnabled(enableFilter);
			mLblFilterSummary.setEnabled(true);
			mListPropValueSelections.setEnabled(enableFilter);

			// With no property picked, the value list is emptied.
			if (!enableFilter) {
				mListPropValueSelections.removeAll();
				mListPropValueSelections.setListData(new Vector());
				mListPropValueSelections.clearSelection();
			}
			updateFilterSummary();
			// Runs last so that updateFilteredPropValueData sees the enabled state just given to
			// mPropertyValueFilter; when the field is disabled, the list is not filtered.
			updateAllPropValueSelData();
		}
	}

	/**
	 * Enables or disables whichever of the three filter labels exist, and returns whether any of
	 * them exists.
	 */
	public boolean selectedSelectByPropertyChanged(boolean enableProp) {
		boolean ans = false;
		if ( mLblFilterProperty != null ) {
			ans = true;
			mLblFilterProperty.setEnabled(enableProp);
		}
		if ( mLblFilterOperator != null ) {
			ans = true;
			mLblFilterOperator.setEnabled(enableProp);
		}
		if ( mLblFilterValue != null ) {
			ans = true;
			mLblFilterValue.setEnabled(enableProp);
		}
		
		return ans;
	}
	/**
	 * Layout the filter selection panel
	 * 
	 * @param parentLayout
	 */
	protected void init(GridBagManager parentLayout, Db db,
			FilterByPropertyListener filterByPropertytListener ) { 

		mMainPanel = new JPanel();
		GridBagManager l = new GridBagManager(mMainPanel);
		
		mFilterByPropertyListener = filterByPropertytListener;
		// Read once here, so later changes reported by the listener are not seen.
		mDefaultToSelect = mFilterByPropertyListener.getDefaultToSelect();
		
		mSelCtx = SelectionContext.create(db);
		mLblHelpPatternName = new JLabel(DBEResources.ICON_UNKNOWN);

		mPropertyValueFilter = new AHistoryTextField("GUI",
				"Selection_PropertyValue", 12);
		mPropertyValueFilter.setUpdateListener(mFilterChanged);
		// Each text update calls mFilterChanged.
		mPropertyValueFilter.setInvokeActionOnTextUpdate(true);
		mPropertyValueFilter
				.setToolTipText("Regular expression filter for the list of values. Leave blank to see all values.");

		mLblHelpPatternValue = new JLabel(DBEResources.ICON_UNKNOWN);

		mFilterOperator = new JComboBox<String>();
		mFilterOperator.addActionListener(mDoModifierChanged);		
		// Fills the operators before the layout loop below reads them.
		updateOperators();
		
		
		// Property and property value options ----------------------------------------------------------------------------
		if ( !mFilterByPropertyListener.onlyShowList() ) {
			mLblFilterProperty = (JLabel)l.add(mPropNameLblStatus,GridBagManager.LEFT.insetVert(0));
			l.newline();

			l.add(mListPropNameSelections, GridBagManager.FILLX);
			l.newline();

			l.push(GridBagManager.LEFT.anchor(GridBagConstraints.NORTHWEST).insetHoriz(0));
			mLblFilterOperator = l.add("Operator:",GridBagManager.LEFT.insetVert(0));

			// Map each operator to its index; only Equals and NotEquals are supported
			Map<Boolean, Integer> opMap = new HashMap<Boolean, Integer>();
			// Construction throws UnsupportedOperationException if Selection.getOperators yields
			// any operator other than Equals or NotEquals.
			for (int i = 0; i < mFilterOperator.getItemCount(); i++) {
				String op = getFilterOperator().getItemAt(i);
				if (op.equals("Equals")) {
					opMap.put(true, i);
				} else if (op.equals("NotEquals")) {
					opMap.put(false, i);
				} else {
					throw new UnsupportedOperationException(
							"Need to update UI design by developer");
				}
			}

			l.add(mFilterOperator, GridBagManager.LEFT);
			l.pop();
			l.newline();


			// Report to user the Value description
			mLblFilterValue = (JLabel)l.add(mPropValueLblStatus,GridBagManager.LEFT.insetVert(0));

			mLblFilterValue.setLabelFor(mLblFilterProperty);
			l.newline();

			l.add(mPropertyValueFilter, GridBagManager.FILLX.insetVert(0));

			mLblFilterProperty.setLabelFor(mPropertyValueFilter);
			l.newline();
		} else {
			// In list-only mode the label still exists but is hidden, so the boolean overload
			// still reports a label.
			mLblFilterProperty = (JLabel)l.add(mPropNameLblStatus);
			mLblFilterProperty.setVisible(false);
		}
		
		// Listener for selection changes
		mListPropNameSelections.addItemListener(mPropNameSelectionListener);
		mListPropNameSelections.setToolTipText("Pick the property to filter by, or <NONE> to disable filtering.");
		mListPropValueSelections.addListSelectionListener(mPropValueSelectionListener);
		mListPropValueSelections.setToolTipText("Pick the value(s) desired.");

		mObjectCellRenderer = new ObjectCellRenderer();
		// Renders Personality values with a colour icon, and null as <NONE>.
		mListPropValueSelections.setCellRenderer(mObjectCellRenderer);
		JScrollPane scrollPropValueSelections = new JScrollPane(
				mListPropValueSelections, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPropValueSelections.setPreferredSize(new Dimension(200, 100));
		l.add(scrollPropValueSelections, GridBagManager.FILLALL);

		if ( !mFilterByPropertyListener.onlyShowList() ) {
			l.newline();
			l.pushFillXRemainX();
		}
		
		// Report to user the Filter Summary
		mLblFilterSummary = (JLabel)l.add("Filter Summary: none",GridBagManager.FILLX.insetVert(0));
		if ( mFilterByPropertyListener.onlyShowList() ) {
			mLblFilterSummary.setVisible(false);
		}
		
		if ( !mFilterByPropertyListener.onlyShowList() ) {
			l.pop();
		}

		//Assume we have to initialize the content based on a selected object type.
		selectedObjectTypeChanged();
		// The panel is added to the parent only after its contents are filled.
		parentLayout.add(mMainPanel);


	}
	
	public void setVisible( boolean visible ) {
		mMainPanel.setVisible(visible);
	}
}
