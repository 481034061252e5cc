/*
 * Arranges the family list, style combo, size spinner, optional color button and preview label in
 * rows using GridBagManager. Any change of family, style, size or color calls updatePreview, which
 * rebuilds the font through getSelectedFont. The nested Dialog wraps the panel with OK and Cancel
 * buttons and records OK in mOk. Callers show it modally, then check getOk before reading the font
 * or color it forwards.
 */
package com.velvevik.acl.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;

/** A panel to pick a font family, style and size (and optionally a color), with a preview. */
public class AFontChooser extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * The order matters: each index equals a Font style value (PLAIN 0, BOLD 1, ITALIC 2,
	 * BOLD|ITALIC 3), and the index is used directly in both directions.
	 */
	protected static final String[] STYLES = { "Plain", "Bold", "Italic", "Bold Italic" };
	protected static final String PREVIEW = "AaBbYyZz 0123456789";

	protected final JList<String> mLstFamily;
	protected final JComboBox<String> mCboStyle = new JComboBox<>(STYLES);
	/**
	 * Starts at 12 points, with a range of 4 to 200 in steps of 1.
	 */
	protected final JSpinner mSpnSize = new JSpinner(new SpinnerNumberModel(12, 4, 200, 1));
	protected final JLabel mLblPreview = new JLabel(PREVIEW, JLabel.CENTER);
	protected final JLabel mLblSize;
	protected final JPanel mPnlSize;
	protected final JLabel mLblColor;
	protected final JButton mBtnColor = new JButton();
	/**
	 * When empty, no color is offered and the preview uses the default foreground.
	 */
	protected Optional<Color> mColor = Optional.empty();

	public AFontChooser(Optional<Font> font) {
		// The list holds only the font families installed locally. A given font whose family is
		// not among them leaves the list without a selection.
		String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		mLstFamily = new JList<>(families);
		mLstFamily.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mLstFamily.setVisibleRowCount(8);

		GridBagManager l = new GridBagManager(this);
		l.add("Font:", GridBagManager.TOPLEFT);
		l.add(new JScrollPane(mLstFamily), GridBagManager.FILLALL_REMAINX);
		l.newline();
		l.add("Style:");
		l.add(mCboStyle, GridBagManager.LEFT_REMAINX);
		l.newline();
		mLblSize = l.add("Size:");
		// The spinner is placed in a nested panel that stays current until pop; the panel and its
		// label are kept in fields.
		mPnlSize = l.push(GridBagManager.LEFT_REMAINX.noInsets());
		l.add(mSpnSize, GridBagManager.LEFT.noInsets());
		l.pop();
		l.newline();
		mLblColor = l.add("Color:");
		mBtnColor.setPreferredSize(new Dimension(40, 20));
		l.add(mBtnColor, GridBagManager.LEFT_REMAINX);
		l.newline();
		mLblPreview.setPreferredSize(new Dimension(260, 50));
		l.add(mLblPreview, GridBagManager.FILLX_REMAINX);
		// Hides the color row at the start; setShowColor may show it later.
		setShowColor(Optional.empty());

		// Without a given font, the panel's own default font seeds the controls.
		Font f = font.orElse(getFont());
		if (f != null) {
			mLstFamily.setSelectedValue(f.getFamily(), true);
			// Masking keeps the value within 0 to 3, matching the STYLES indexes.
			mCboStyle.setSelectedIndex(f.getStyle() & (Font.BOLD | Font.ITALIC));
			// Sizes below 4 are raised to the spinner minimum.
			mSpnSize.setValue(Math.max(4, f.getSize()));
		}
		// Listeners are attached after the initial values are set; the call at the end brings the
		// preview up to date once.
		mLstFamily.addListSelectionListener(e -> updatePreview());
		mCboStyle.addActionListener(e -> updatePreview());
		mSpnSize.addChangeListener(e -> updatePreview());
		mBtnColor.addActionListener(e -> {
			// JColorChooser returns null on cancel, which keeps the current color.
			Color c = JColorChooser.showDialog(this, "Text Color", mColor.orElse(Color.BLACK));
			if (c != null) {
				mColor = Optional.of(c);
				updatePreview();
			}
		});
		updatePreview();
	}

	/** Shows the color button with color, or hides it for an empty Optional. */
	public void setShowColor(Optional<Color> color) {
		mColor = color;
		mLblColor.setVisible(color.isPresent());
		mBtnColor.setVisible(color.isPresent());
		updatePreview();
	}

	public Font getSelectedFont() {
		String family = mLstFamily.getSelectedValue();
		// With no family selected, the Dialog logical font is used.
		if (family == null)
			family = Font.DIALOG;
		int style = mCboStyle.getSelectedIndex();
		// An index of -1 (nothing selected) becomes PLAIN; any other index is already the style
		// value.
		return new Font(family, style < 0 ? Font.PLAIN : style, ((Number) mSpnSize.getValue()).intValue());
	}

	public Optional<Color> getSelectedColor() {
		return mColor;
	}

	protected void updatePreview() {
		mLblPreview.setFont(getSelectedFont());
		// An empty color sets a null foreground, so the label falls back to its inherited color.
		mLblPreview.setForeground(mColor.orElse(null));
		mBtnColor.setBackground(mColor.orElse(null));
	}

	/** A modal dialog around an AFontChooser; getOk() tells if it was confirmed. */
	public static class Dialog extends ADialog {
		private static final long serialVersionUID = 1L;

		protected final AFontChooser mChooser;
		/** The size row, for subclasses that hide it. */
		protected final JLabel mLblSize;
		protected final JPanel mPnlSize;
		protected boolean mOk = false;

		public Dialog(Component owner, Optional<Font> font) {
			// The dialog is application-modal, so other windows are blocked until it closes.
			super(UIUtil.getParentWindow(owner), "Select Font", ModalityType.APPLICATION_MODAL);
			mChooser = new AFontChooser(font);
			mLblSize = mChooser.mLblSize;
			mPnlSize = mChooser.mPnlSize;
			GridBagManager l = GridBagManager.layout(this);
			l.add(mChooser, GridBagManager.FILLALL_REMAINX);
			l.newline();
			l.pushFillXRemainX();
			l.addFillX();
			JButton btnOk = l.add(new JButton("OK"));
			JButton btnCancel = l.add(new JButton("Cancel"));
			l.pop();
			btnOk.addActionListener(e -> {
				// mOk is set before closing, so getOk is true only after OK; Cancel leaves it
				// false.
				mOk = true;
				UIUtil.closeWindow(this);
			});
			btnCancel.addActionListener(e -> UIUtil.closeWindow(this));
			UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);
		}

		@Override
		public void setVisible(boolean visible) {
			if (visible) {
				// Packing and centering on every show fits the dialog to rows shown or hidden
				// since the last time.
				pack();
				UIUtil.center(this);
			}
			super.setVisible(visible);
		}

		public void setShowColor(Optional<Color> color) {
			mChooser.setShowColor(color);
		}

		public boolean getOk() {
			return mOk;
		}

		public Font getSelectedFont() {
			return mChooser.getSelectedFont();
		}

		public Optional<Color> getSelectedColor() {
			return mChooser.getSelectedColor();
		}
	}
}
