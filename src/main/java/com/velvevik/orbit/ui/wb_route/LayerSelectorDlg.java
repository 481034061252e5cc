/*
 * Modal dialog for ticking layers in a checkbox list, filled from one substrate or from every
 * substrate instance in the current database. A tristate "All" box follows the list and can check
 * or uncheck everything, with a reentrancy guard keeping the two listeners from feeding each
 * other. An optional layer type greys out layers of other types, and for the Route type pressing
 * Ok warns about non-routable choices. Since the dialog is modal, showMe returns only after it
 * closes, so callers then read getUserOked and getSelected.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.APair;
import com.velvevik.acl.APatternColor;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.ACheckBoxList;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.ATristateCheckBox;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.SubstrateTemplate;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.ViewColorizer;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

public class LayerSelectorDlg extends ADialog
{
	protected ATristateCheckBox mCbSelectAll;
	protected JButton mBtnApply;
	/**
	 * Set only by the Ok action, so Cancel or Escape leaves it false.
	 */
	protected boolean mUserOked = false;

	/**
	 * Null means no type filter: every layer is drawn enabled and Ok shows no warning.
	 */
	protected Layer.LayerType mType = null;

	protected final DefaultListModel<Layer> mLm = new DefaultListModel<Layer>();
	protected final ACheckBoxList<Layer> mList = new ACheckBoxList(this.mLm);

	public static LayerSelectorDlg showMe(AAppView view, Substrate s, Set<Layer> initSel, Layer.LayerType type)
	{
		LayerSelectorDlg lsd = new LayerSelectorDlg(view, s, initSel, type);
		lsd.setVisible(true);
		return lsd;
	}

	public static LayerSelectorDlg showMe(AAppView view, Substrate s, Set<Layer> initSel)
	{
		return showMe(view, s, initSel, null);
	}

	protected LayerSelectorDlg(AAppView view, Substrate s, Set<Layer> initSel, Layer.LayerType type) {
		super((Component)view.getComponent());

		setModal(true);
		// E.g. type Route gives "Select Route Layers".
		setTitle(type == null ? "Select Layers" : new StringBuilder().append("Select ").append(type.name()).append(" Layers").toString());

		this.mType = type;

		// Uses the canvas colorizer when the view is a DesignView2D, otherwise the default
		// colorizer.
		ViewColorizer colorizerTmp = ViewColorizer.getDefaultColorizer();
		if ((view instanceof DesignView2D)) {
			colorizerTmp = ((DesignView2D)view).getCanvas().getColorizer();
		}
		final ViewColorizer colorizer = colorizerTmp;

		GridBagManager l = GridBagManager.layout(this);

		this.mCbSelectAll = ((ATristateCheckBox)l.add(new ATristateCheckBox("All"), GridBagManager.LEFT_REMAINX.insetBottom(0)));
		l.newline();
		this.mList.setCellRenderer(new ACheckBoxList.CheckBoxListCellRenderer<Layer>()
		{
			public Boolean isChecked(int idx)
			{
				return Boolean.valueOf(LayerSelectorDlg.this.mList.isChecked(idx));
			}

			public Component getListCellRendererComponent(JList<? extends Layer> list, Layer layer, int index, boolean isSelected, boolean cellHasFocus)
			{
				super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
				Layer.LayerType type = layer.getType();
				// Passes a null device path, so the colour depends on the layer alone.
				APatternColor color = colorizer.getColor(null, layer, true);
				if (color != null) {
					this.mLabel.setIcon(new AColorIcon(16, 16, color.getColor()));
				}
				this.mLabel.setText(new StringBuilder().append(layer.getName()).append(" (").append(type.name()).append(")").toString());
				this.mLabel.setEnabled((LayerSelectorDlg.this.mType == null) || (type == LayerSelectorDlg.this.mType));
				return this;
			}
		});
		// 0 is ListSelectionModel.SINGLE_SELECTION, so only one row is highlighted at a time;
		// ticks are separate from this selection.
		this.mList.setSelectionMode(0);
		l.add(new JScrollPane(this.mList), GridBagManager.FILLALL_REMAINX);
		l.newline();

		l.push(GridBagManager.RIGHT);
		this.mBtnApply = ((JButton)l.add(new JButton("Ok"), GridBagManager.RIGHT));
		this.mBtnApply.addActionListener(this.mOk);
		JButton btnClose = new JButton("Cancel");
		l.add(btnClose, GridBagManager.RIGHT);
		l.pop();

		// With a substrate given, only its layers are listed, top layer first.
		if (s != null) {
			s.getLayers(Layer.TopFirstSort).stream().forEach(layer -> this.mLm.addElement(layer));
		} else {
			// Without a substrate, every substrate instance is listed in alphanumeric name order,
			// each contributing its layers top first.
			AUtil.linkedList(SubstrateTemplate.getSubstrateInstances(OrbitIO.getCurDb(), true, false, null)).stream().sorted(ALPHA_NUMERIC_ORDER).forEach(dbObj -> {
				Substrate sub = (Substrate)dbObj.first;
				sub.getLayers(Layer.TopFirstSort).stream().forEach(layer -> this.mLm.addElement(layer));
			});
		}
		UIUtil.enableEscCloseDefaultMinSize(this, btnClose, new JButton[] { this.mBtnApply });

		pack();
		setMinimumSize(getMinimumSize());
		UIUtil.center(this);

		// After any tick, "All" becomes true when every layer is checked, false when none are, and
		// null (mixed) otherwise; e.g. 1 of 3 checked gives null. An empty list gives true.
		this.mList.addCheckListener(idx -> stateUpdate(() -> {
			boolean allSel = true;
			boolean noneSel = true;

			Set curSel = getSelected();
			for (Layer lyr : AIterableItr.itr(this.mLm.elements())) {
				if (curSel.contains(lyr))
					noneSel = false;
				else
					allSel = false;
			}

			Boolean newState = null;
			if (allSel)
				newState = Boolean.valueOf(true);
			else if (noneSel) {
				newState = Boolean.valueOf(false);
			}

			this.mCbSelectAll.setState(newState);
		}));
		// Clicking "All" from the mixed state forces it on. checkAll then applies its state to
		// every row, and the guard stops the check listener from resetting "All" meanwhile.
		this.mCbSelectAll.addActionListener(ae -> stateUpdate(() -> {
			if (this.mCbSelectAll.getState() == null) {
				this.mCbSelectAll.setSelected(true);
			}
			this.mList.checkAll(this.mCbSelectAll.isSelected());
		}));
		setChecked(initSel);
	}

	/**
	 * True only while a stateUpdate body runs. A nested stateUpdate call is dropped, not queued.
	 */
	protected boolean mInStateUpdate = false;

	protected void stateUpdate(Runnable r)
	{
		if (this.mInStateUpdate)
		{
			return;
		}
		this.mInStateUpdate = true;
		try {
			r.run(); return;
		}
		finally {
			// Reset in finally, so an exception inside the body does not leave updates blocked.
			this.mInStateUpdate = false;
		}
	}

	/**
	 * Matches by identity (==), not equals. Returns null when the layer is not in the list.
	 */
	protected Integer getIndexOfLayer(LinkedList<APair<Integer, Layer>> pairs, Layer layer)
	{
		for (APair pair : pairs) {
			if (pair.second == layer) {
				return (Integer)pair.first;
			}
		}
		return null;
	}

	/**
	 * A null set leaves existing ticks unchanged. Otherwise all ticks are cleared, and only layers
	 * found in the list are checked, so any others are ignored.
	 */
	protected void setChecked(Set<Layer> layers)
	{
		if (layers == null)
			return;
		LinkedList pairs = new LinkedList();
		this.mList.getIndexedItems().forEach(p -> pairs.add(p));

		this.mList.clearChecked();

		layers.forEach(l -> {
			Integer idx = getIndexOfLayer(pairs, l);
			if (idx != null)
				this.mList.setChecked(idx.intValue(), true);
		});
	}

	/**
	 * The warning only informs: the dialog closes either way and mUserOked is already true.
	 * Message type 2 is JOptionPane.WARNING_MESSAGE.
	 */
	protected ActionListener mOk = e -> {
		this.mUserOked = true;

		if ((this.mType != null) && (this.mType.equals(Layer.LayerType.Route)))
		{
			Set<Layer> curSel = getSelected();

			boolean nonRouteLayer = curSel.stream().anyMatch(l -> !(l.isRoutable()));

			if (nonRouteLayer)
			{
				String msg = "Non-route layers selected. Note that this could cause problems when exported to other tools.";

				JOptionPane.showMessageDialog(null, msg, "Warning", 2);
			}
		}

		UIUtil.closeWindow(this);
	};

	/**
	 * Collected into a set, so list order is lost; use getSelectedInOrder when order matters.
	 */
	public Set<Layer> getSelected()
	{
		return (Set)this.mList.getCheckedItems().stream().collect(Collectors.toSet());
	}

	public List<Layer> getSelectedInOrder() {
		return (List)this.mList.getCheckedItems().stream().collect(Collectors.toList());
	}

	public boolean getUserOked() {
		return this.mUserOked;
	}

	/**
	 * Sorts substrate-instance pairs by the names of their Substrate (the pair's first element),
	 * using the alphanumeric comparator.
	 */
	private static final Comparator<APair<?, ?>> ALPHA_NUMERIC_ORDER = (e1, e2) -> {
		AAlphaNumComp c = AAlphaNumComp.get();
		return c.compare(((Substrate)e1.first).getName(), ((Substrate)e2.first).getName());
	};
}
