package com.velvevik.acl.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import com.velvevik.acl.app.Settings;

/**
 * The base dialog: disposed when closed, and (once a settings section is set) reopened with
 * the bounds it had when it was last closed.
 */
public class ADialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/** Settings section that stores dialog bounds; null stores nothing. */
	protected static String sSettingsSection = null;
	/** Prefix of the setting names of dialog bounds. */
	protected static String sSettingsPrefix = "";
	/** Bring each dialog to the front when it is shown (some platforms open them behind). */
	protected static boolean sForceToFront = false;

	protected boolean mRecallBounds = true;
	private boolean mBoundsRestored = false;

	public ADialog() {
		this((Component) null);
	}

	/** owner: the window, or any component inside it; null for none. */
	public ADialog(Component owner) {
		super(UIUtil.getParentWindow(owner));
		init();
	}

	public ADialog(Component owner, String title) {
		super(UIUtil.getParentWindow(owner), title);
		init();
	}

	public ADialog(Component owner, String title, ModalityType modalityType) {
		super(UIUtil.getParentWindow(owner), title, modalityType);
		init();
	}

	private void init() {
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				saveBounds();
			}

			@Override
			public void windowClosed(WindowEvent e) {
				saveBounds();
			}
		});
	}

	public static void setSettingsSection(String section) {
		sSettingsSection = section;
	}

	public static void setSettingsPrefix(String prefix) {
		sSettingsPrefix = prefix == null ? "" : prefix;
	}

	public static void setForceToFront(boolean force) {
		sForceToFront = force;
	}

	/** Whether this dialog reopens with the bounds it last had. */
	public void setRecallBounds(boolean recall) {
		mRecallBounds = recall;
	}

	public boolean getRecallBounds() {
		return mRecallBounds;
	}

	/**
	 * The setting name of this dialog's bounds: the class, and for a plain ADialog also the
	 * title, so that unrelated plain dialogs do not share bounds.
	 */
	protected String getBoundsSettingName() {
		String name = sSettingsPrefix + getClass().getName();
		if (getClass() == ADialog.class && getTitle() != null)
			name += "." + getTitle();
		return name;
	}

	protected void saveBounds() {
		if (!mRecallBounds || sSettingsSection == null || !isShowing())
			return;
		Settings.getSettings(sSettingsSection).putSetting(getBoundsSettingName(), getBounds());
	}

	protected void restoreBounds() {
		if (!mRecallBounds || sSettingsSection == null || mBoundsRestored)
			return;
		mBoundsRestored = true;
		Rectangle r = Settings.getSettings(sSettingsSection).getSettingOfClass(getBoundsSettingName(), Rectangle.class);
		if (r == null || r.width <= 0 || r.height <= 0)
			return;
		// Never smaller than the layout needs (the minimum size of enforceDialogMinSize is only set
		// once the window opens, after the split panes have placed their dividers).
		Dimension need = isMinimumSizeSet() ? getMinimumSize() : getPreferredSize();
		r.width = Math.max(r.width, need.width);
		r.height = Math.max(r.height, need.height);
		setBounds(r);
		UIUtil.verifyWindowOnScreen(this);
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible && !isShowing()) {
			restoreBounds();
			if (sForceToFront)
				SwingUtilities.invokeLater(this::toFront);
		} else if (!visible) {
			saveBounds();
		}
		super.setVisible(visible);
	}
}
