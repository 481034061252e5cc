package com.velvevik.acl.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;
import javax.swing.text.JTextComponent;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.Settings;

public class UIUtil {

	private static final String ESC_CLOSE_KEY = "UIUtil.escapeClose";

	//! closes the button's window when it is the button's only action
	private static final ActionListener CLOSE_ON_CLICK = e -> {
		if (e.getSource() instanceof JButton) {
			JButton b = (JButton) e.getSource();
			if (b.getActionListeners().length == 1 && b.getAction() == null)
				closeWindow(SwingUtilities.getWindowAncestor(b));
		}
	};

	public static final Icon ICON_INFO = getIcon(UIUtil.class, "res/iconInfo.png", "OptionPane.informationIcon");
	public static final Icon ICON_WARN = getIcon(UIUtil.class, "res/iconWarn.png", "OptionPane.warningIcon");
	public static final Icon ICON_ERR = getIcon(UIUtil.class, "res/iconErr.png", "OptionPane.errorIcon");
	public static final Icon ICON_DEBUG = getIcon(UIUtil.class, "res/iconDebug.png", "OptionPane.questionIcon");
	public static final Icon ICON_MORE = getIcon(UIUtil.class, "res/iconMore.png", null);

	private UIUtil() {
	}

	// ---------------------------------------------------------------------------------------
	// Nested types

	/** Supplies the text to copy at the moment the copy happens. */
	public interface ATextProvider {
		String getText();
	}

	/** Builds the popup menu for a click at (x, y) on c; null shows no menu. */
	public interface APopupMenuProvider {
		JPopupMenu getMenu(Component c, int x, int y);
	}

	/** Calls showMenu on the platform's popup trigger (press or release). */
	public static abstract class AAbstractPopupMenuAdapter extends MouseAdapter {
		public abstract void showMenu(Component component, int x, int y);

		@Override
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		/** Shows the menu (showMenu) when e is the platform's popup trigger. */
		protected void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger() && e.getComponent() != null && e.getComponent().isShowing()) {
				showMenu(e.getComponent(), e.getX(), e.getY());
				e.consume();
			}
		}
	}

	/** Shows the same menu on every popup trigger. */
	public static class AStaticPopupMenuAdapter extends AAbstractPopupMenuAdapter {
		protected final JPopupMenu mMenu;

		public AStaticPopupMenuAdapter(JPopupMenu menu) {
			mMenu = menu;
		}

		@Override
		public void showMenu(Component component, int x, int y) {
			mMenu.show(component, x, y);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Windows

	/** Centers w over its owner when the owner is showing, otherwise on the screen. */
	public static void center(Window w) {
		Window owner = w.getOwner();
		center(w, owner == null || !owner.isShowing());
	}

	/**
	 * Centers a window (see center(Window)); any other component is centered inside its parent
	 * (using its preferred size while it has no size yet).
	 */
	public static void center(Component c) {
		if (c instanceof Window) {
			center((Window) c);
			return;
		}
		Container p = c.getParent();
		if (p == null)
			return;
		Dimension size = c.getSize();
		if (size.width == 0 || size.height == 0)
			size = c.getPreferredSize();
		c.setLocation((p.getWidth() - size.width) / 2, (p.getHeight() - size.height) / 2);
	}

	/**
	 * Centers w on the screen (onScreen true) or over its owner (false; on the screen when it
	 * has no showing owner). The window is kept inside the screen's usable area.
	 */
	public static void center(Window w, boolean onScreen) {
		Dimension size = w.getSize();
		if (size.width == 0 || size.height == 0)
			size = w.getPreferredSize();
		Window owner = w.getOwner();
		Rectangle area;
		if (!onScreen && owner != null && owner.isShowing())
			area = owner.getBounds();
		else
			area = getUsableScreenBounds(owner != null && owner.isShowing() ? owner : w);
		w.setLocation(area.x + (area.width - size.width) / 2, area.y + (area.height - size.height) / 2);
		verifyWindowOnScreen(w);
	}

	/** Moves w (and shrinks it if needed) so that it lies inside the usable area of a screen. */
	public static void verifyWindowOnScreen(Window w) {
		Rectangle b = w.getBounds();
		Rectangle screen = getUsableScreenBounds(w);
		if (screen.isEmpty())
			return;
		int width = Math.min(b.width, screen.width);
		int height = Math.min(b.height, screen.height);
		int x = Math.max(screen.x, Math.min(b.x, screen.x + screen.width - width));
		int y = Math.max(screen.y, Math.min(b.y, screen.y + screen.height - height));
		if (x != b.x || y != b.y || width != b.width || height != b.height)
			w.setBounds(x, y, width, height);
	}

	/** The usable bounds (without task bars) of the screen that holds most of c. */
	private static Rectangle getUsableScreenBounds(Component c) {
		if (GraphicsEnvironment.isHeadless())
			return new Rectangle(0, 0, 0, 0);
		GraphicsConfiguration best = null;
		Rectangle cb = c == null ? null : c.getBounds();
		if (cb != null) {
			if (c instanceof Window == false && c.isShowing())
				cb.setLocation(c.getLocationOnScreen());
			int bestArea = -1;
			for (GraphicsDevice gd : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
				GraphicsConfiguration gc = gd.getDefaultConfiguration();
				Rectangle isect = gc.getBounds().intersection(cb);
				int area = isect.isEmpty() ? 0 : isect.width * isect.height;
				if (area > bestArea) {
					bestArea = area;
					best = gc;
				}
			}
		}
		if (best == null)
			best = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
		Rectangle r = best.getBounds();
		Insets in = Toolkit.getDefaultToolkit().getScreenInsets(best);
		return new Rectangle(r.x + in.left, r.y + in.top, r.width - in.left - in.right, r.height - in.top - in.bottom);
	}

	/**
	 * Closes w as the window's close button does: a WINDOW_CLOSING event goes to its listeners
	 * and its default close operation.
	 */
	public static void closeWindow(Window w) {
		if (w == null)
			return;
		w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
	}

	/** An action listener that closes w. */
	public static ActionListener getCloser(final Window w) {
		return e -> closeWindow(w);
	}

	/** The focused window of this application, or null when none is active. */
	public static Window getActiveWindow() {
		Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		if (w != null)
			return w;
		for (Window win : Window.getWindows())
			if (win.isActive())
				return win;
		return null;
	}

	public static Window getParentWindow(Component c) {
		if (c == null)
			return null;
		if (c instanceof Window)
			return (Window) c;
		return SwingUtilities.getWindowAncestor(c);
	}

	/** The closest proper ancestor of c that is an instance of type, or null. */
	public static <T> T getAncestorOfType(Component c, Class<T> type) {
		return getAncestorOfType(c, type, false);
	}

	/**
	 * The closest ancestor of c that is an instance of type; with includeSelf c itself counts.
	 * Popup menus are followed to their invoker.
	 */
	public static <T> T getAncestorOfType(Component c, Class<T> type, boolean includeSelf) {
		if (c == null)
			return null;
		Component cur = includeSelf ? c : parentOf(c);
		while (cur != null) {
			if (type.isInstance(cur))
				return type.cast(cur);
			cur = parentOf(cur);
		}
		return null;
	}

	private static Component parentOf(Component c) {
		if (c instanceof JPopupMenu && c.getParent() == null)
			return ((JPopupMenu) c).getInvoker();
		Container p = c.getParent();
		if (p == null && c instanceof JPopupMenu)
			return ((JPopupMenu) c).getInvoker();
		return p;
	}

	// ---------------------------------------------------------------------------------------
	// Dialog keys and sizes

	/**
	 * Escape in w presses closeBtn, or closes w when closeBtn is null. A closeBtn that has no
	 * action of its own closes w when pressed.
	 */
	public static void enableEscapeClose(Window w, final JButton closeBtn) {
		JRootPane root = getRootPane(w);
		if (root == null)
			return;
		final Window win = w;
		if (closeBtn != null && !Arrays.asList(closeBtn.getActionListeners()).contains(CLOSE_ON_CLICK)) {
			closeBtn.addActionListener(CLOSE_ON_CLICK);
		}
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ESC_CLOSE_KEY);
		root.getActionMap().put(ESC_CLOSE_KEY, new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				if (closeBtn != null && closeBtn.isShowing() && closeBtn.isEnabled())
					closeBtn.doClick();
				else
					closeWindow(win);
			}
		});
	}

	/** Escape closes w. */
	public static void enableEscape(Window w) {
		enableEscapeClose(w, null);
	}

	/** Enter in w presses btn. */
	public static void enableDefaultBtn(Window w, JButton btn) {
		JRootPane root = getRootPane(w);
		if (root != null && btn != null)
			root.setDefaultButton(btn);
	}

	/**
	 * From the time w opens, it cannot be made smaller than its preferred (packed) size, unless
	 * a minimum size was set explicitly.
	 */
	public static void enforceDialogMinSize(final Window w) {
		if (w.isShowing()) {
			applyMinSize(w);
			return;
		}
		w.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				w.removeWindowListener(this);
				applyMinSize(w);
			}
		});
	}

	private static void applyMinSize(Window w) {
		if (!w.isMinimumSizeSet())
			w.setMinimumSize(w.getPreferredSize());
	}

	public static void enableEscCloseMinSize(Window w, JButton closeBtn) {
		enableEscapeClose(w, closeBtn);
		enforceDialogMinSize(w);
	}

	public static void enableEscCloseDefault(Window w, JButton closeBtn, JButton defaultBtn) {
		enableEscapeClose(w, closeBtn);
		enableDefaultBtn(w, defaultBtn);
	}

	/**
	 * Escape presses escBtn (or closes w), Enter presses the first non-null defaultBtn, and w
	 * keeps at least its packed size.
	 */
	public static void enableEscCloseDefaultMinSize(Window w, JButton escBtn, JButton... defaultBtn) {
		enableEscapeClose(w, escBtn);
		if (defaultBtn != null) {
			for (JButton b : defaultBtn) {
				if (b != null) {
					enableDefaultBtn(w, b);
					break;
				}
			}
		}
		enforceDialogMinSize(w);
	}

	/** The usual dialog preparation: Escape, default button and minimum size. */
	public static void prepareDlg(Window w, JButton escBtn, JButton defaultBtn) {
		enableEscCloseDefaultMinSize(w, escBtn, defaultBtn);
	}

	private static JRootPane getRootPane(Window w) {
		if (w instanceof RootPaneContainer)
			return ((RootPaneContainer) w).getRootPane();
		return null;
	}

	public static Dimension add(Dimension a, Dimension b) {
		return new Dimension(a.width + b.width, a.height + b.height);
	}

	public static Dimension add(Dimension d, Insets in) {
		return new Dimension(d.width + in.left + in.right, d.height + in.top + in.bottom);
	}

	/** The bounds of c (in its parent's coordinates) shrunk by its insets. */
	public static Rectangle getBoundsMinusInsets(JComponent c) {
		Rectangle r = c.getBounds();
		Insets in = c.getInsets();
		return new Rectangle(r.x + in.left, r.y + in.top, Math.max(0, r.width - in.left - in.right),
				Math.max(0, r.height - in.top - in.bottom));
	}

	/** Sets the minimum size of c to its preferred size, so GridBagLayout never collapses it. */
	public static <T extends JComponent> T setMinToPref(T c) {
		c.setMinimumSize(c.getPreferredSize());
		return c;
	}

	// ---------------------------------------------------------------------------------------
	// Enabling, tips, mnemonics

	/** Enables or disables c and every component inside it. */
	public static void setEnabled(Component c, boolean enabled) {
		c.setEnabled(enabled);
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents())
				setEnabled(child, enabled);
		}
	}

	/** Enables or disables c together with the labels that name it (setLabelFor). */
	public static void setComponentEnabled(JComponent c, boolean enabled) {
		c.setEnabled(enabled);
		Container p = c.getParent();
		if (p == null)
			return;
		for (Component sib : p.getComponents()) {
			if (sib instanceof JLabel && ((JLabel) sib).getLabelFor() == c)
				sib.setEnabled(enabled);
		}
	}

	/** Gives c and all components inside it the same tool tip. */
	public static void setToolTips(Component c, String tip) {
		if (c instanceof JComponent)
			((JComponent) c).setToolTipText(tip);
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents())
				setToolTips(child, tip);
		}
	}

	/**
	 * Gives item a mnemonic that no other item of menu uses: the first free letter that starts a
	 * word of its text, else any free letter or digit of its text. No free character leaves it
	 * without a mnemonic.
	 */
	public static void setUniqueMnemonic(Container menu, AbstractButton item) {
		String text = item.getText();
		if (text == null || text.isEmpty())
			return;
		Set<Integer> used = new HashSet<>();
		Component[] siblings = menu instanceof JMenu ? ((JMenu) menu).getMenuComponents() : menu.getComponents();
		for (Component c : siblings) {
			if (c != item && c instanceof AbstractButton) {
				int m = ((AbstractButton) c).getMnemonic();
				if (m != 0)
					used.add(m);
			}
		}
		int mnemonic = 0;
		for (int i = 0; i < text.length() && mnemonic == 0; i++) {
			char ch = text.charAt(i);
			boolean wordStart = i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1));
			if (wordStart && isMnemonicChar(ch) && !used.contains(keyCodeOf(ch)))
				mnemonic = keyCodeOf(ch);
		}
		for (int i = 0; i < text.length() && mnemonic == 0; i++) {
			char ch = text.charAt(i);
			if (isMnemonicChar(ch) && !used.contains(keyCodeOf(ch)))
				mnemonic = keyCodeOf(ch);
		}
		item.setMnemonic(mnemonic);
		if (mnemonic != 0)
			item.setDisplayedMnemonicIndex(text.toUpperCase().indexOf((char) mnemonic));
	}

	private static boolean isMnemonicChar(char ch) {
		return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9');
	}

	private static int keyCodeOf(char ch) {
		return KeyEvent.getExtendedKeyCodeForChar(Character.toUpperCase(ch));
	}

	/** Unique mnemonics for every item of menu and its sub menus. */
	public static void setMnemonics(JPopupMenu menu) {
		for (Component c : menu.getComponents()) {
			if (c instanceof AbstractButton)
				setUniqueMnemonic(menu, (AbstractButton) c);
			if (c instanceof JMenu)
				setMnemonics(((JMenu) c).getPopupMenu());
		}
	}

	/**
	 * Detaches the item's UI action map, so that its accelerator only shows in the menu and the
	 * key stroke reaches the key bindings of the window.
	 */
	public static void disableActionMapToParent(JMenuItem item) {
		SwingUtilities.replaceUIActionMap(item, null);
	}

	public static void groupButtons(AbstractButton... buttons) {
		ButtonGroup g = new ButtonGroup();
		for (AbstractButton b : buttons)
			g.add(b);
	}

	/** Shows btn pressed in (true) or released (false). */
	public static void pushButton(AbstractButton btn, boolean pushed) {
		ButtonModel m = btn.getModel();
		m.setArmed(pushed);
		m.setPressed(pushed);
		m.setSelected(pushed);
	}

	// ---------------------------------------------------------------------------------------
	// Buttons

	/** Flat, unfocusable, small-margin button for tool bars. */
	public static <T extends AbstractButton> T makeToolBarButton(T btn) {
		btn.setFocusable(false);
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setRolloverEnabled(true);
		if (btn.getIcon() != null)
			btn.setHideActionText(true);
		return btn;
	}

	/** A button with a smaller font and margins. */
	public static <T extends AbstractButton> T makeSmallButton(T btn) {
		Font f = btn.getFont();
		if (f != null)
			btn.setFont(f.deriveFont(f.getSize2D() - 2f));
		btn.setMargin(new Insets(1, 4, 1, 4));
		return btn;
	}

	public static JButton makeSmallButton(Action action, String text, String toolTip) {
		JButton btn = new JButton(action);
		btn.setText(text);
		btn.setToolTipText(toolTip);
		return makeSmallButton(btn);
	}

	/** A minimal button, e.g. "+" beside a list; focusable tells if it takes keyboard focus. */
	public static JButton makeTinyButton(Action action, String text, String toolTip, boolean focusable) {
		JButton btn = new JButton(action);
		btn.setText(text);
		btn.setToolTipText(toolTip);
		btn.setFocusable(focusable);
		btn.setMargin(new Insets(0, 2, 0, 2));
		return btn;
	}

	/** A button for the foot of a list: small and without focus. */
	public static <T extends AbstractButton> T makeFootButton(T btn) {
		makeSmallButton(btn);
		btn.setFocusable(false);
		return btn;
	}

	// ---------------------------------------------------------------------------------------
	// Popup menus and copy support

	public static void installPopupMenu(Component c, final APopupMenuProvider provider) {
		c.addMouseListener(new AAbstractPopupMenuAdapter() {
			@Override
			public void showMenu(Component component, int x, int y) {
				JPopupMenu menu = provider.getMenu(component, x, y);
				if (menu != null && menu.getComponentCount() > 0)
					menu.show(component, x, y);
			}
		});
	}

	public static void installPopupMenu(Component c, JPopupMenu menu) {
		c.addMouseListener(new AStaticPopupMenuAdapter(menu));
	}

	public static void installPopupMenu(Component c, AAbstractPopupMenuAdapter adapter) {
		c.addMouseListener(adapter);
	}

	/** A "Copy" popup menu on c that copies c's text. */
	public static JPopupMenu addCopySupport(final JLabel c) {
		return addCopySupport(c, c::getText);
	}

	/** A "Copy" popup menu on c that copies c's selected text, or all of it. */
	public static JPopupMenu addCopySupport(final JTextComponent c) {
		return addCopySupport(c, () -> {
			String sel = c.getSelectedText();
			return sel != null && !sel.isEmpty() ? sel : c.getText();
		});
	}

	/** A "Copy" popup menu on c that copies the text of tp; returns the menu for more items. */
	public static JPopupMenu addCopySupport(Component c, final ATextProvider tp) {
		JPopupMenu menu = new JPopupMenu();
		menu.add(new AbstractAction("Copy") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				copyToClipboard(tp.getText());
			}
		});
		installPopupMenu(c, menu);
		return menu;
	}

	private static void copyToClipboard(String text) {
		if (text == null)
			return;
		StringSelection sel = new StringSelection(text);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
	}

	// ---------------------------------------------------------------------------------------
	// Trees and lists

	/** Expands the rows of tree down to the given depth below the root (1: the root's children). */
	public static void expandTreeLevels(JTree tree, int levels) {
		for (int row = 0; row < tree.getRowCount(); row++) {
			javax.swing.tree.TreePath p = tree.getPathForRow(row);
			int depth = p.getPathCount() - 1;
			if (depth < levels)
				tree.expandRow(row);
		}
	}

	public static void expandTreeAll(JTree tree) {
		for (int row = 0; row < tree.getRowCount(); row++)
			tree.expandRow(row);
	}

	public static void repaintListItem(JList<?> list, int idx) {
		repaintListItem(list, idx, false);
	}

	/** Repaints the cell of row idx; immediately paints it at once instead of queueing. */
	public static void repaintListItem(JList<?> list, int idx, boolean immediately) {
		if (idx < 0 || idx >= list.getModel().getSize())
			return;
		Rectangle r = list.getCellBounds(idx, idx);
		if (r == null)
			return;
		if (immediately)
			list.paintImmediately(r);
		else
			list.repaint(r);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getSelectedItem(JComboBox<T> cbo) {
		return (T) cbo.getSelectedItem();
	}

	// ---------------------------------------------------------------------------------------
	// Painting and events

	/** True while c's window is being painted on this thread (called from inside paint code). */
	public static boolean isPainting(Component c) {
		if (!EventQueue.isDispatchThread() || !c.isShowing())
			return false;
		for (StackTraceElement st : Thread.currentThread().getStackTrace()) {
			String cls = st.getClassName();
			if ((cls.equals("javax.swing.JComponent") && st.getMethodName().startsWith("paint"))
					|| (cls.equals("javax.swing.RepaintManager") && st.getMethodName().startsWith("paint")))
				return true;
		}
		return false;
	}

	public static boolean isCtrlDown(int modifiers) {
		return (modifiers & (InputEvent.CTRL_DOWN_MASK | InputEvent.CTRL_MASK)) != 0;
	}

	public static boolean isShiftDown(int modifiers) {
		return (modifiers & (InputEvent.SHIFT_DOWN_MASK | InputEvent.SHIFT_MASK)) != 0;
	}

	public static Rectangle2D getTextBounds(Graphics2D g, String text) {
		return g.getFont().getStringBounds(text, g.getFontRenderContext());
	}

	/** The largest size of g's font at which text fits into r. */
	public static float getFontSizeToFitText(Graphics2D g, String text, Rectangle r) {
		Font f = g.getFont();
		Rectangle2D tb = f.getStringBounds(text, g.getFontRenderContext());
		if (tb.getWidth() <= 0 || tb.getHeight() <= 0)
			return f.getSize2D();
		double scale = Math.min(r.getWidth() / tb.getWidth(), r.getHeight() / tb.getHeight());
		return (float) (f.getSize2D() * scale);
	}

	/**
	 * Selects the whole text of a text field when it gains focus, in every window of the
	 * application.
	 */
	public static void enableSelectAllWhenTextFieldsGainFocus() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", e -> {
			Object o = e.getNewValue();
			if (o instanceof JTextField && ((JTextField) o).isEditable()) {
				final JTextField tf = (JTextField) o;
				SwingUtilities.invokeLater(tf::selectAll);
			}
		});
	}

	/** Switches to the look and feel className and updates all open windows. */
	public static boolean setLookAndFeel(String className) {
		try {
			UIManager.setLookAndFeel(className);
		} catch (Exception | LinkageError e) {
			ALog.logError(e, "Cannot set the look and feel %s.", className);
			return false;
		}
		for (Window w : Window.getWindows())
			SwingUtilities.updateComponentTreeUI(w);
		return true;
	}

	/**
	 * Opens file in the editor named by the application setting settingName (a command, "{0}"
	 * standing for the file, else appended), or with the desktop's program for the file.
	 */
	public static boolean openLocalEditor(String settingName, String file) {
		return openLocalEditor(settingName, new File(file));
	}

	public static boolean openLocalEditor(String settingName, File file) {
		Object setting = Settings.getSettings("App").getSetting(settingName, "");
		String cmd = setting == null ? "" : setting.toString().trim();
		try {
			if (cmd.isEmpty()) {
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
					Desktop.getDesktop().open(file);
					return true;
				}
				cmd = "xdg-open {0}";
			}
			if (!cmd.contains("{"))
				cmd += " {0}";
			cmd = MessageFormat.format(cmd, file.getAbsolutePath());
			Runtime.getRuntime().exec(cmd);
			return true;
		} catch (IOException | RuntimeException e) {
			ALog.logError(e, "Unable to open '%s' in an editor.", file);
			return false;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Icons and images

	/**
	 * The icon in the class path resource name (relative to c's package), an AImageIcon. A
	 * missing resource gives a blank 16x16 icon.
	 */
	public static Icon getIcon(Class<?> c, String name) {
		return getIcon(c, name, null);
	}

	/** Loaded icons are AImageIcons; a missing one falls back to the look and feel's uiKey icon. */
	private static Icon getIcon(Class<?> c, String name, String uiKey) {
		URL url = c.getResource(name);
		if (url != null)
			return new AImageIcon(url);
		ALog.logDebug("Icon %s not found beside %s.", name, c.getName());
		if (uiKey != null) {
			Icon ui = UIManager.getIcon(uiKey);
			if (ui != null)
				return new AImageIcon(getAwtImage(getScaledIcon(ui, 16, 16)));
		}
		return new AImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	}

	/** The image in the class path resource name; a missing one gives a blank 16x16 image. */
	public static Image getImage(Class<?> c, String name) {
		URL url = c.getResource(name);
		if (url != null) {
			try {
				BufferedImage img = ImageIO.read(url);
				if (img != null)
					return img;
			} catch (IOException e) {
				ALog.logWarn(e, "Cannot read image %s.", url);
			}
		}
		ALog.logDebug("Image %s not found beside %s.", name, c.getName());
		return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
	}

	/** icon drawn at width x height; null stays null, an icon of that size is returned as is. */
	public static Icon getScaledIcon(Icon icon, int width, int height) {
		if (icon == null)
			return null;
		if (icon.getIconWidth() == width && icon.getIconHeight() == height)
			return icon;
		if (icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0)
			return icon;
		Image src = getAwtImage(icon);
		BufferedImage dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(src, 0, 0, width, height, null);
		g.dispose();
		return new AImageIcon(dst);
	}

	/** The image of icon (an ImageIcon's own image, else the icon painted into one). */
	public static Image getAwtImage(Icon icon) {
		if (icon == null)
			return null;
		if (icon instanceof ImageIcon && ((ImageIcon) icon).getImage() != null)
			return ((ImageIcon) icon).getImage();
		int w = Math.max(1, icon.getIconWidth());
		int h = Math.max(1, icon.getIconHeight());
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics g = img.createGraphics();
		try {
			icon.paintIcon(new JLabel(), g, 0, 0);
		} catch (RuntimeException e) {
			// Some look and feel icons only paint on their own kind of component.
			ALog.logDebug(e, "Icon %s cannot be painted on its own.", icon);
		} finally {
			g.dispose();
		}
		return img;
	}

	/** The icon the platform shows for file f. */
	public static Icon getSystemIcon(File f) {
		return FileSystemView.getFileSystemView().getSystemIcon(f);
	}

	/**
	 * A mouse cursor showing icon, with the hot spot at the icon's center; the default cursor
	 * when the platform has no custom cursors.
	 */
	public static Cursor createCursor(Icon icon) {
		if (icon == null || GraphicsEnvironment.isHeadless())
			return Cursor.getDefaultCursor();
		try {
			Toolkit tk = Toolkit.getDefaultToolkit();
			Dimension best = tk.getBestCursorSize(icon.getIconWidth(), icon.getIconHeight());
			if (best.width <= 0 || best.height <= 0)
				return Cursor.getDefaultCursor();
			BufferedImage img = new BufferedImage(best.width, best.height, BufferedImage.TYPE_INT_ARGB);
			Graphics g = img.createGraphics();
			g.setColor(new Color(0, 0, 0, 0));
			g.drawImage(getAwtImage(icon), 0, 0, null);
			g.dispose();
			Point hot = new Point(Math.min(best.width - 1, icon.getIconWidth() / 2), Math.min(best.height - 1, icon.getIconHeight() / 2));
			return tk.createCustomCursor(img, hot, icon.toString());
		} catch (HeadlessException | IndexOutOfBoundsException e) {
			return Cursor.getDefaultCursor();
		}
	}
}
