/*
 * Provides a dialog for editing the scribe line, seal ring and silicon remainder of a die device
 * template. Each of the three sections sits in a titled border whose title is a checkbox, and
 * ticking that checkbox enables the section's fields. When the dialog opens, any extent the
 * template already has ticks its checkbox and fills its fields. Pressing OK validates only the
 * ticked sections, then passes each checkbox state and the template to its sub-panel's updateDB,
 * and closes the window.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Scribe;
import com.velvevik.acl.db.std.SealRing;
import com.velvevik.acl.db.std.SiliconRemainder;
import com.velvevik.acl.ui.AComponentTitledBorder;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

public class DieExtentsUI extends ADialog {
	
	/**
	 * The template being edited, fixed at construction; the nested panel holds its own reference
	 * to the same template.
	 */
	protected final DeviceTemplate       mDieDevT;
	protected DieExtentPanel             mDieExtentPanel;
	
	/**
	 * A null device becomes a null template, so the overload below rejects it with
	 * IllegalArgumentException.
	 */
	public static DieExtentsUI showDialog(Device die) {
		return showDialog( die == null ? null : die.getTemplate() );
	}
	
	/**
	 * The die check runs before any window is created, so an invalid template never produces a
	 * dialog.
	 */
	public static DieExtentsUI showDialog( final DeviceTemplate  die ) {
		// Only Die can use this dialog 
		if (die == null || !die.isDie()) {
			throw new IllegalArgumentException(String.format("Invalid device type for '%s', should be DIE", die));
		}
		
		final DieExtentsUI ui = new DieExtentsUI(OrbitIO.getMainWindow(), die);
		ui.setVisible(true);
		return ui;
	}
	
	/**
	 * Captures the template when the action is built, but the die check only runs when the action
	 * fires, so a non-die template fails at that point.
	 */
	public static Action getAction(final DeviceTemplate  devT) {
		return new AbstractAction("Edit Die Extents") {
			@Override
			public void actionPerformed(ActionEvent e) {
				showDialog(devT);
			}
		};
	}
	
	// --------------------------------------------------------------------- //
	
	protected DieExtentsUI( final Window owner, final DeviceTemplate dieDevT ) {
		// mOkListener is a field initializer, so it already exists after super returns; it reads
		// mDieExtentPanel only when clicked, by which time the panel is set.
		super(owner, "Die Extents");
		mDieDevT    = dieDevT;
		
		mDieExtentPanel    = new DieExtentPanel(dieDevT);
		
		GridBagManager layout = new GridBagManager(this);
		layout.add(mDieExtentPanel, GridBagManager.FILLALL);
		layout.newline();
		addOKAction(layout);
		pack();
		// Fixes the size computed by pack as an explicit minimum.
		setMinimumSize(getMinimumSize());
		UIUtil.center(this);
	}
	
	// --------------- Sub Panels ----------------------------------- //
	public static class DieExtentPanel extends JPanel {
		protected DeviceTemplate             mDieDevT;
		
		// Scribe
		protected JPanel                     mPnlScribe;
		protected JCheckBox                  mCbScribe;
		protected ScribePanelUI              mScribePanelUI;
		
		// Seal Ring
		protected JPanel                     mPnlSealRing;
		protected JCheckBox                  mCbSealRing;
		protected SealRingPanelUI            mSealRingPanelUI;
		
		// Silicon Remainder
		protected JPanel                     mPnlSiliconRemainder;
		protected JCheckBox                  mCbSiliconRemainder;
		protected SiliconRemainderPanelUI    mSiliconRemainderUI;
		
		/**
		 * The change listener fields are initialized before this body runs, so addScribe and the
		 * other builders register non-null listeners. Building the sections first leaves them
		 * disabled, and the fill calls that follow tick checkboxes, which fire those listeners and
		 * re-enable the sections that have data.
		 */
		public DieExtentPanel(final DeviceTemplate devT) {
			mDieDevT = devT;
			
			GridBagManager layout = new GridBagManager(this);
			addScribe(layout);
			addSealRing(layout);
			addSiliconRemainder(layout);
			
			fillScribeIfExist();
			fillSealRingIfExist();
			fillSiliconRemaidnerIfExist();
		}
		
		// --------------------------------------------------------------------- //
		
		protected void addScribe(GridBagManager layout) {
			mCbScribe = new JCheckBox("Scribe Line");
			mCbScribe.addChangeListener(mScribeListener);
			
			// The section panel's border shows the checkbox as its title, so the checkbox both
			// labels the section and toggles it.
			mPnlScribe = layout.push("Scribe", GridBagManager.FILLX_REMAINX);
			mPnlScribe.setBorder(new AComponentTitledBorder(mCbScribe, mPnlScribe));
			mScribePanelUI = new ScribePanelUI(Design.getDesign(OrbitIO.getCurDb()));
			layout.add(mScribePanelUI, GridBagManager.FILLX);
			// Starts disabled and unticked, which matches a template with no scribe.
			mScribePanelUI.setContentsEnabled(false);
			layout.popNl();
		}
		
		protected void addSealRing(GridBagManager layout) {
			mCbSealRing = new JCheckBox("Seal Ring");
			mCbSealRing.addChangeListener(mSealRingListener);
			
			mPnlSealRing = layout.push("Seal Ring", GridBagManager.FILLX_REMAINX);
			mPnlSealRing.setBorder(new AComponentTitledBorder(mCbSealRing, mPnlSealRing));
			mSealRingPanelUI = new SealRingPanelUI(Design.getDesign(OrbitIO.getCurDb()));
			layout.add(mSealRingPanelUI, GridBagManager.FILLX);
			mSealRingPanelUI.setContentsEnabled(false);
			layout.popNl();
		}
		
		protected void addSiliconRemainder(GridBagManager layout) {
			mCbSiliconRemainder = new JCheckBox("Silicon Remainder");
			mCbSiliconRemainder.addChangeListener(mSiliconRemainderListener);
			
			mPnlSiliconRemainder = layout.push("Silicon Remainder", GridBagManager.FILLX_REMAINX);
			mPnlSiliconRemainder.setBorder(new AComponentTitledBorder(mCbSiliconRemainder, mPnlSiliconRemainder));
			mSiliconRemainderUI = new SiliconRemainderPanelUI(Design.getDesign(OrbitIO.getCurDb()));
			layout.add(mSiliconRemainderUI, GridBagManager.FILLX);
			mSiliconRemainderUI.setContentsEnabled(false);
			layout.popNl();
		}
		
		/**
		 * With a null scribe, the checkbox stays unticked and the fields stay disabled.
		 */
		protected void fillScribeIfExist() {
			Scribe scribe = mDieDevT.getScribe();
			if(scribe != null) {
				mCbScribe.setSelected(true);
				mScribePanelUI.initValues(scribe);
			}
		}
		
		protected void fillSealRingIfExist() {
			SealRing ring = mDieDevT.getSealRing();
			if( ring!= null) {
				mCbSealRing.setSelected(true);
				mSealRingPanelUI.initValues(ring);
			}
		}
		
		protected void fillSiliconRemaidnerIfExist() {
			SiliconRemainder remainder = mDieDevT.getSiliconRemainder();
			if( remainder != null) {
				mCbSiliconRemainder.setSelected(true);
				mSiliconRemainderUI.initValues(remainder);
			}
		}
		
		// --------------------------------------------------------------------- //
		
		private ChangeListener mScribeListener = e -> { 
			boolean isSelected = mCbScribe.isSelected();
			mScribePanelUI.setContentsEnabled(isSelected);
		};
		
		private ChangeListener mSealRingListener = e -> { 
			boolean isSelected = mCbSealRing.isSelected();
			mSealRingPanelUI.setContentsEnabled(isSelected);
		};
		
		private ChangeListener mSiliconRemainderListener = e -> { 
			boolean isSelected = mCbSiliconRemainder.isSelected();
			mSiliconRemainderUI.setContentsEnabled(isSelected);
		};
		
		// --------------------------------------------------------------------- //
		public void apply() {
			// Validate
			if (!validateFields()) return;
			
			// Validation runs before this check, so a template that is null or not a DIE returns
			// silently with nothing written.
			if (mDieDevT == null || mDieDevT.getType() != DeviceTemplate.Type.DIE) { return; }

			// Every section is passed its checkbox flag, including unticked ones, so each
			// sub-panel decides what an unticked section means for the template.
			mScribePanelUI.updateDB(mCbScribe.isSelected(), mDieDevT);         // Scribe
			mSealRingPanelUI.updateDB(mCbSealRing.isSelected(), mDieDevT);     // SealRing
			mSiliconRemainderUI.updateDB(mCbSiliconRemainder.isSelected(), mDieDevT);     // SiliconRemainderUI
		}
		
		/**
		 * Sets all three sections at once and ignores the checkbox states, so a section can end up
		 * enabled while its box is unticked.
		 */
		public void setContentsEnabled(boolean enabled) {
			mScribePanelUI.setContentsEnabled(enabled);
			mSealRingPanelUI.setContentsEnabled(enabled);
			mSiliconRemainderUI.setContentsEnabled(enabled);
		}
		
		/**
		 * Swaps only the target template; the fields and checkboxes keep the values loaded from
		 * the previous one.
		 */
		public void setDeviceTemplate(DeviceTemplate devT) {
			mDieDevT = devT;
		}
		
		/**
		 * Unticked sections are skipped, and the method returns at the first section that fails,
		 * so later sections are not checked.
		 */
		public boolean validateFields() {
			// Scribe
			if (mCbScribe.isSelected() && !mScribePanelUI.validateFields()) {
				return false;
			}
			// Seal Ring
			if( mCbSealRing.isSelected() && !mSealRingPanelUI.validateFields())  {
				return false;
			}
			// Silicon Remainder
			if( mCbSiliconRemainder.isSelected() && !mSiliconRemainderUI.validateFields())  {
				return false;
			}
			return true;
		}
		
	}
	
	// --------------------------------------------------------------------- //
	protected void addOKAction(final GridBagManager layout) {
		layout.pushFillXRemainX();
		layout.addFillX();
		final JButton btnOK     = (JButton)layout.add(new JButton("OK"));
		// Only OK gets a listener here; both buttons are handed to the utility call below.
		btnOK.addActionListener(mOkListener);
		// Cancel Button
		final JButton btnCancel = (JButton)layout.add(new JButton("Cancel"));
		layout.pop();
		
		UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOK);
	}
	
	// --------------------------------------------------------------------- //
	// Listeners

	private ActionListener mOkListener = e -> {
		// apply does its own validation, so a failed check leaves the template unchanged, and
		// closeWindow then runs.
		mDieExtentPanel.apply();
		UIUtil.closeWindow(this);
	};
	
}
