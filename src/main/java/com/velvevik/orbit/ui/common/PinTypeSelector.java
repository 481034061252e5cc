/*
 * Shows the chosen pin template types as a short label, with a button that opens a modal checkbox
 * dialog for editing them. The panel owns one set of chosen types. The dialog edits a copy, and
 * only OK copies it back and refreshes the label, so closing the dialog any other way leaves the
 * set unchanged.
 */
package com.velvevik.orbit.ui.common;

import com.velvevik.acl.AStream;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.ui.ACheckBoxList2;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;

import java.awt.Frame;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class PinTypeSelector extends JPanel
{
	
	protected Set<PinTemplate.Type> mSelectedTypes;
	
	protected JLabel mTxtPinTypes;
	
	/**
	 * Number of type names shown in the label before the rest are summarized as a count.
	 */
	public int pinTypesDiplayMax = 3;
	
	public PinTypeSelector(Set<PinTemplate.Type> initialSelection)
	{
		GridBagManager l = GridBagManager.layout(this);
		
		// Copied, so later changes to the caller's set do not reach this panel.
		mSelectedTypes = new HashSet<>(initialSelection);
		mTxtPinTypes = l.add("Selected Pin Types", GridBagManager.FILLX);
		JButton btnChangePinTypes = l.add(new JButton("Change..."));
		UIUtil.makeSmallButton(btnChangePinTypes);
		updateSelectedPinTypes();
		
		btnChangePinTypes.addActionListener(e -> selectPinTypes());
	}
	
	/**
	 * Returns the live set; OK clears and refills this same instance, so a held reference sees
	 * later edits.
	 */
	public Set<PinTemplate.Type> getSelectedTypes()
	{
		return mSelectedTypes;
	}
	
	// -------------------------------- FOR SELECTED PIN TYPES --------------------------------
	
	protected void updateSelectedPinTypes()
	{
		// The label shows the first names in alphabetical order; e.g. five types with the default
		// maximum of 3 give three names followed by ", + 2 more", and an empty set gives an empty
		// label.
		String pinTypesTxt = mSelectedTypes.stream()
			.map(t -> t.name())
			.sorted()
			.limit(pinTypesDiplayMax)
			.collect(Collectors.joining(", "));
		
		if (mSelectedTypes.size() > pinTypesDiplayMax)
			pinTypesTxt +=
				", + " + String.format("%d more", mSelectedTypes.size() - pinTypesDiplayMax);
		
		mTxtPinTypes.setText(pinTypesTxt);
		
		// The tooltip lists every name, in the set's iteration order rather than sorted.
		String pinTypesTxtLong = mSelectedTypes.stream()
			.map(t -> t.name())
			.collect(Collectors.joining(", "));
		mTxtPinTypes.setToolTipText(pinTypesTxtLong);
	}
	
	protected void selectPinTypes()
	{
		// Working copy that the checkbox callbacks add to and remove from.
		Set<PinTemplate.Type> dlgPinTypes = new HashSet<>(mSelectedTypes);
		
		Frame owner = (Frame)UIUtil.getAncestorOfType(this, Frame.class);
		JDialog dlg = new JDialog(owner, true);
		
		GridBagManager dl = GridBagManager.layout(dlg);
		
		ACheckBoxList2<PinTemplate.Type> cbPinTypes = new ACheckBoxList2<>(
			AStream.of(PinTemplate.Type.values()),
			pt -> dlgPinTypes.contains(pt),
			(pt, check) ->
			{
				if (check)
					dlgPinTypes.add(pt);
				else
					dlgPinTypes.remove(pt);
			});
		
		dl.add(new JScrollPane(cbPinTypes), GridBagManager.FILLALL_REMAINX);
		dl.newline();
		
		dl.addFillX();
		JButton btnOk = dl.add(new JButton("OK"));
		JButton btnCancel = dl.add(new JButton("Cancel"));
		
		btnOk.addActionListener(e ->
		{
			mSelectedTypes.clear();
			mSelectedTypes.addAll(dlgPinTypes);
			updateSelectedPinTypes();
			UIUtil.closeWindow(dlg);
		});
		
		UIUtil.enableEscCloseDefaultMinSize(dlg, btnCancel, btnOk);
		dlg.pack();
		UIUtil.center(dlg);
		
		// The dialog is modal, so this call blocks until it closes.
		dlg.setVisible(true);
	}
	
}
