package com.velvevik.acl.ui;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import com.velvevik.acl.AFileFilter;

/**
 * A modal dialog showing icons as a grid of buttons; OK hands the chosen icon (null for the
 * "none" entry, a null in the list) to the Complete callback.
 */
public class ASelectIconDialog extends ADialog {
	private static final long serialVersionUID = 1L;

	/** The image files an icon can be loaded from. */
	public static final AFileFilter[] IMAGE_FILTERS = { new AFileFilter("png", "PNG Images"),
			new AFileFilter("gif", "GIF Images"), new AFileFilter(new String[] { "jpg", "jpeg" }, "JPEG Images") };

	/** Receives the chosen icon when the user confirms. */
	public interface Complete {
		void oked(Icon icon);
	}

	protected static final int COLUMNS = 8;

	protected Icon mSelected = null;

	public ASelectIconDialog(Window owner, List<Icon> icons, final Complete complete) {
		super(owner, "Select Icon", ModalityType.APPLICATION_MODAL);
		setRecallBounds(false);
		GridBagManager l = GridBagManager.layout(this);

		JPanel grid = new JPanel(new GridLayout(0, COLUMNS, 2, 2));
		ButtonGroup group = new ButtonGroup();
		int maxW = 16, maxH = 16;
		for (Icon i : icons) {
			if (i != null) {
				maxW = Math.max(maxW, i.getIconWidth());
				maxH = Math.max(maxH, i.getIconHeight());
			}
		}
		Dimension cell = new Dimension(maxW + 10, maxH + 10);
		for (final Icon icon : icons) {
			JToggleButton b = icon == null ? new JToggleButton("None") : new JToggleButton(icon);
			b.setMargin(new Insets(2, 2, 2, 2));
			if (icon != null)
				b.setPreferredSize(cell);
			b.addActionListener(e -> mSelected = icon);
			group.add(b);
			grid.add(b);
		}
		JScrollPane sp = new JScrollPane(grid);
		l.add(sp, GridBagManager.FILLALL_REMAINX);
		l.newline();

		l.pushFillXRemainX();
		l.addFillX();
		JButton btnOk = l.add(new JButton("OK"));
		JButton btnCancel = l.add(new JButton("Cancel"));
		l.pop();

		btnOk.addActionListener(e -> {
			UIUtil.closeWindow(this);
			complete.oked(mSelected);
		});
		btnCancel.addActionListener(e -> UIUtil.closeWindow(this));
		UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);
		pack();
		UIUtil.center(this);
	}
}
