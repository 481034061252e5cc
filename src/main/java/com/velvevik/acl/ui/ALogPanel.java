/*
 * Shows log messages in a two-column table inside a docked panel, where the user can copy, inspect
 * or mail them; it also provides an action that records executed commands into a script file. An
 * observer registered with the logger buffers each accepted message under a lock. A background
 * thread polls every 30 ms and hands the batch to the event dispatch thread, which appends rows,
 * scrolls to the last one and refreshes the dock icon badges. Column 0 holds the entry, rendered
 * as a level icon, and column 1 holds its text, which is HTML when arguments map to registered log
 * elements.
 */
package com.velvevik.acl.ui;

import bibliothek.gui.dock.common.DefaultSingleCDockable;

import com.velvevik.acl.AFileExplorer;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.AclInfo;
import com.velvevik.acl.MutableInteger;
import com.velvevik.acl.app.ABuildInfo;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.log.ALogElement;
import com.velvevik.acl.log.ALogElementRegistry;
import com.velvevik.acl.ui.log.ALogHelper;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.core.OrbitGuiWS;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;

//!
//! Log Panel.
//!
@SuppressWarnings({ "serial", "Duplicates" })
public class ALogPanel extends JPanel {
	protected static final Icon ICON_ERR = UIUtil.ICON_ERR;
	protected static final Icon ICON_WARN = UIUtil.ICON_WARN;
	protected static final Icon ICON_INFO = UIUtil.ICON_INFO;
	protected static final Icon ICON_DEBUG = UIUtil.ICON_DEBUG;
	// The variants with an extra overlay mark entries that carry a throwable; the cell renderer
	// picks them whenever mThrowable is non-null.
	protected static final Icon ICON_ERR_MORE = new ADecoratedIcon(ICON_ERR,
			UIUtil.ICON_MORE);
	protected static final Icon ICON_WARN_MORE = new ADecoratedIcon(ICON_WARN,
			UIUtil.ICON_MORE);
	protected static final Icon ICON_INFO_MORE = new ADecoratedIcon(ICON_INFO,
			UIUtil.ICON_MORE);
	protected static final Icon ICON_DEBUG_MORE = new ADecoratedIcon(ICON_DEBUG,
			UIUtil.ICON_MORE);

	// This key pair is read once per panel, when mPaintImmediatelyOnLog is initialized, so
	// changing the setting later does not affect an existing panel.
	public final static String SettingSection = ALogPanel.class.getName();
	public final static String SettingPaintImmediately = "PaintImmediately";
	public final static boolean SettingPaintImmediately_Default = true;

	// Counts only errors and warnings, keyed by level. getIcon reads them to badge the dock icon
	// and clearMessages resets them. Entries are counted when logged, before they reach the table.
	private Map<ALog.ALogLevel, MutableInteger> mLogStat = new HashMap<>();

	protected Model mModel;
	protected JTable mTable;
	protected JScrollPane mScrollPane;
	// When true, a log call made on the event dispatch thread flushes the buffer at once instead
	// of waiting for the background poll.
	protected boolean mPaintImmediatelyOnLog = //
			(Boolean)Settings.get(SettingSection, SettingPaintImmediately,
					SettingPaintImmediately_Default);

	//!
	//! Create an instance and attach the given logger
	//!
	//! @param  log   the logger
	//!
	public ALogPanel(ALog.ALogger log) {
		super(new BorderLayout());
		setPreferredSize(new Dimension(400, 150));
		mModel = new Model();
		// The anonymous subclass shows the hovered row's column 1 value as the tooltip and anchors
		// it at the top-left of that row's description cell.
		mTable = new JTable(mModel) {
			/**
			 * Shows the description of the row under the mouse as tool tip,
			 * placed at the description cell of that row.
			 */
			@Override
			public String getToolTipText(MouseEvent event) {
				Point p = event.getPoint();
				int rowIndex = mTable.rowAtPoint(p);
				// The empty-string concatenation turns a null cell value into the text "null"
				// rather than returning null.
				return "" + this.getValueAt(rowIndex, 1);
			}
			
			@Override
			public Point getToolTipLocation(MouseEvent event) {
			    Point p = event.getPoint();
			    int rowIndex = mTable.rowAtPoint(p);
			    Rectangle rect = mTable.getCellRect(rowIndex, 1, true);
			    return rect.getLocation();
			 }
		};
		mTable.setFocusable(false);
		
		//!
		//! make the first column narrow
		//!
		TableColumn c = mTable.getColumnModel().getColumn(0);
		// Setting min, max and preferred width all to 20 pixels fixes the icon column, so resizing
		// only affects the description column.
		c.setPreferredWidth(20);
		c.setMinWidth(20);
		c.setMaxWidth(20);
		c.setCellRenderer(mIconCellRenderer);
		//!
		//! no column header
		//!
		mTable.setTableHeader(null);
		//!
		//! no grid
		//!
		mTable.setShowGrid(false);
		//!
		//! mouse listener for clicks and the context menu
		//!
		mTable.addMouseListener(mMouseListener);
		//!
		//! Install an observer to receive messages
		//!
		mObserver = new Observer();
		// The observer's constructor has already started its flush thread; from here on, every
		// message the logger passes to it is buffered for this table.
		log.addObserver(mObserver);
		//!
		//! create the scroll pane for the table
		//!
		mScrollPane = new JScrollPane(mTable);
		add(mScrollPane);
	}

	//!
	//! LM observer (sends messages to the table)
	//!
	public class Observer extends ALog.ALogDefaultFilter implements
			ALog.ALogObserverElements  {
		/**
		 * Shared between logging threads, which append under its lock, and the event dispatch
		 * thread, which drains it in logBatch.
		 */
		ArrayList<Entry> mLogBuffer = new ArrayList<>();

		/**
		 * Each observer owns a single-thread executor running an endless loop that calls task and
		 * then sleeps 30 ms; an interrupt is logged and the loop continues.
		 */
		public Observer() {
			//! background loop flushing buffered messages to the table
			Executors.newSingleThreadExecutor().execute(() -> {
				while (true) {
					task();

					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						ALog.logError(e);
					}
				}
			});
		}

		/**
		 * Runs on the event dispatch thread. Moving entries into the model and clearing the buffer
		 * happen in one locked step, so an entry added concurrently lands either in this batch or
		 * a later one. Extra queued calls find the buffer empty and return early.
		 */
		protected void logBatch() {
			if (mLogBuffer.isEmpty())
				return;

			try {
				synchronized (mLogBuffer) {
					for (Entry e : mLogBuffer)
						mModel.addEntry(e);
					mLogBuffer.clear();
				}

				//!
				//! scroll to the last entry
				//!
				mTable.scrollRectToVisible(mTable.getCellRect(mModel.getRowCount() - 1, 0, true));
				// paintImmediately repaints synchronously on the dispatch thread, so a burst of
				// messages becomes visible without waiting for the repaint manager.
				mScrollPane.paintImmediately(mScrollPane.getBounds());

				// The error and warning counts may have changed with this batch, so the dock icon
				// badges are rebuilt.
				notifyState();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		/**
		 * logBatch never runs directly off the dispatch thread; calls from the polling thread
		 * always post it to the event queue. On the dispatch thread it flushes inline, unless the
		 * panel is currently painting, in which case the flush is deferred to a later event.
		 */
		protected void task() {
			if (mLogBuffer.isEmpty())
				return;


			if (EventQueue.isDispatchThread()) {
				boolean isPainting = UIUtil.isPainting(ALogPanel.this);
				if (!isPainting) {
					logBatch();
				} else
					EventQueue.invokeLater(this::logBatch);
			}
			else
				EventQueue.invokeLater(this::logBatch);

		}


		//!
		//! invoked by the LM to log a message to the panel
		//!
		public void log(ALog.ALogLevel level, Throwable t, String msg,
				String formatString, Object[] formatArgs) {
			// mOutputLevels comes from the filter base class; levels it excludes are neither shown
			// nor counted.
			if (!mOutputLevels.contains(level))
				return;

			synchronized (mLogBuffer) {
				mLogBuffer.add(
						new Entry(new Date(), level, t, msg, formatString, formatArgs));
				// Only errors and warnings are counted, because getIcon badges only those two
				// levels.
				if (level == ALog.LVL_ERR || level == ALog.LVL_WARN) {
					MutableInteger cnt = mLogStat.computeIfAbsent(level, k -> MutableInteger.create(0));
					cnt.increment();
				}
			}

			// A call from any other thread leaves the entry for the next 30 ms poll.
			if (mPaintImmediatelyOnLog && EventQueue.isDispatchThread()) {
				task();
			}
		}
	}

	//!
	//! get the observer
	//!
	//! @return  the observer
	//!
	public Observer getObserver() {
		return mObserver;
	}

	protected String getLogFullText(Point p, boolean includeThrowable) {
		int rowIndex = mTable.rowAtPoint(p);
		return getLogFullText(rowIndex, includeThrowable);
	}
	
	// A negative row, which rowAtPoint returns for a point below the last row, yields empty text.
	// The line is built from the plain mText, never the HTML render text, using the default
	// observer pattern with timestamp, level prefix, level description and text. With
	// includeThrowable, the throwable is appended.
	protected String getLogFullText(int rowIndex, boolean includeThrowable) {
		if(rowIndex < 0)
			return "";
		Entry entry = (Entry) mTable.getValueAt(rowIndex, 0);
		Object[] args = new Object[] { 
				entry.mTimeStamp, 
				entry.mLogLevel.getPrefix(),
				entry.mLogLevel.getDesc(),
				entry.mText
		};
		String text = ALog.ALogDefaultObserver.FMT_DT_DESC.format(args);
		if (includeThrowable)
			text = ALog.appendThrowableToMessage(entry.mThrowable, text);
		return text;
	}
	
	//!
	//! clear all messages from the panel
	//!
	public void clearMessages() {
		// The counts are reset together with the rows, so the dock icon loses its badges.
		mModel.clear();
		mLogStat.clear();
		notifyState();
	}

	// Starts from a 16x16 console icon and overlays an 8x8 error mark at the bottom right, then an
	// 8x8 warning mark at the top right, each only when its count is positive. With both present,
	// the warning mark decorates the already error-decorated icon.
	private Icon getIcon() {
		Icon c = UIUtil.getScaledIcon(OrbitIcons.CONSOLE, 16, 16);
		MutableInteger error = mLogStat.get(ALog.LVL_ERR);
		if (error != null && error.get() > 0)
			c = new ADecoratedIcon(c, UIUtil.getScaledIcon(ICON_ERR, 8, 8),
					ADecoratedIcon.POSX.RIGHT, ADecoratedIcon.POSY.BOTTOM);
		MutableInteger warn = mLogStat.get(ALog.LVL_WARN);
		if (warn != null && warn.get() > 0)
			c = new ADecoratedIcon(c, UIUtil.getScaledIcon(ICON_WARN, 8, 8),
					ADecoratedIcon.POSX.RIGHT, ADecoratedIcon.POSY.TOP);
		return c;
	}
	// Returns early until the application object exists and reports initialization complete, so
	// log calls during startup skip the dock update.
	private void notifyState() {
		OrbitIO app = OrbitIO.getApp();
		if (app == null || !OrbitIO.getInitializationComplete())
			return;
		OrbitGuiWS ws = app.getWorkspace();
		if (ws != null) {
			DefaultSingleCDockable d = ws
					.getSingleDockable(OrbitGuiWS.DOCK_ID_CMD_MSG);
			Icon newIcon = getIcon();
			//1. update the original, so next time look at this window, it's ok
			d.setTitleIcon(newIcon);
			//2. update the dock tool bar entry as well
			ws.getDockToolBar().updateTitleIcon(d, newIcon);
		}
	}

	//!
	//!  ============================================================================
	//!
	//!  supporting classes
	//!
	//!  ============================================================================
	//!

	//!
	//! custom cell renderer
	//!
	protected TableCellRenderer mIconCellRenderer = new DefaultTableCellRenderer() {
		//!
		//! override setValue method to set the icon according to the type
		//!
		@Override
		public void setValue(Object value) {
			// Values other than an Entry are ignored. The text is cleared so the cell shows only
			// the icon, which is chosen by level and by whether a throwable is attached.
			if (!(value instanceof Entry))
				return;
			setText(null);
			Entry e = (Entry) value;
			if (e.mLogLevel == ALog.LVL_ERR)
				setIcon(e.mThrowable == null ? ICON_ERR : ICON_ERR_MORE);
			else if (e.mLogLevel == ALog.LVL_WARN)
				setIcon(e.mThrowable == null ? ICON_WARN : ICON_WARN_MORE);
			else if (e.mLogLevel == ALog.LVL_INFO)
				setIcon(e.mThrowable == null ? ICON_INFO : ICON_INFO_MORE);
			else if (e.mLogLevel == ALog.LVL_DEBUG)
				setIcon(e.mThrowable == null ? ICON_DEBUG : ICON_DEBUG_MORE);
		}
	};

	// This owner does nothing on losing ownership; the Copy action passes it to setContents.
	protected ClipboardOwner mClipboardOwner = new ClipboardOwner() {
		@Override
		public void lostOwnership(Clipboard clipboard, Transferable contents) {
		}
	};

	//!
	//! ActionClearAll
	//!
	protected class ActionClearAll extends AbstractAction {
		public ActionClearAll() {
			super("Clear All");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			clearMessages();
		}
	};
	
	// A new action is built on each call; when there is no default log file, the browse action
	// receives a null file.
	private static Action newRevealLogFileAction() {
		ALog.ALogFile logFile = OrbitIO.getApp().getDefaultLogFile();
		File file = logFile == null ? null : logFile.getFile();
		return new AFileExplorer.BrowseFileDirectoryAction("Log File", file);
	}
	
	private static Action newRevealCmdFileAction() {
		File cmdFile = OrbitIO.getApp().getCmdLogFile();
		return new AFileExplorer.BrowseFileDirectoryAction("Command File", cmdFile);
	}

	// Builds a report with the build version and timestamp, a separator line, and the full text
	// with throwable of each selected row. It then opens the desktop mail client with the subject
	// and body URL-encoded. Any failure, including a platform without mail support, is logged only
	// as a warning.
	private class ActionSendReport extends AbstractAction {
		public ActionSendReport() {
			super("Send Report...");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			//Title
			StringBuilder data = new StringBuilder();
			data.append(String.format("Build: %s, %s\n", ABuildInfo.getVersion(), ABuildInfo.getTimestamp()));
			data.append("===================================================\n\n");
			int[] selRows = mTable.getSelectedRows();
			if(selRows != null) {
				for(int curRow : selRows) {
					data.append(getLogFullText(curRow, true) + "\n");
				}
			}
			try {
				// URLEncoder turns spaces into '+', which a mailto URI does not read as a space,
				// so each '+' is replaced with %20.
				String title = URLEncoder.encode("OrbitIO: Log Report", "UTF-8").replace("+", "%20");
				String body = URLEncoder.encode(data.toString(), "UTF-8").replace("+", "%20");
				Desktop.getDesktop().mail(new URI("mailto:logreport@mail.example?subject=" + title + "&body=" + body));
			}catch(Exception err) {
				ALog.logWarn("Your OS does not support 'mail' action");
			}
		}
	};

	
	// Opens a floating window, owned by the panel's window when there is one, showing the entry's
	// full text with throwable in a read-only text area that wraps at word boundaries.
	private void showLogDetailUI(int rowIndex) {
		String data = getLogFullText(rowIndex, true);

		Window w = UIUtil.getParentWindow(this);
		final AFloatWindow fw;
		fw = w != null
				? new AFloatWindow(w)
				: new AFloatWindow();
		fw.setTitle("Log Entry Details");
		Container contents = fw.getContentPane();
		contents.setLayout(new BorderLayout());
		JTextArea textArea = new JTextArea(data);
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		JScrollPane sp = new JScrollPane(textArea);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		contents.add(sp, BorderLayout.CENTER);

		// compute preferred size (limit to something reasonable)
		sp.setMinimumSize(new Dimension(50, 50));
		Dimension size = sp.getPreferredSize();
		// Clamps the size to 50..600 wide and 50..400 high; for example, a preferred size of
		// 900x30 becomes 600x50.
		size.width = Math.max(50, Math.min(size.width, 600));
		size.height = Math.max(50, Math.min(size.height, 400));
		sp.setPreferredSize(size);
		fw.pack();
		//!
		//! display below the row
		//!
		Rectangle rect = mTable.getCellRect(rowIndex, 1, true);
		Point loc = rect.getLocation();
		// Adding the cell height puts the window's top edge at the bottom of the row; the point is
		// then converted to screen coordinates.
		loc.y += rect.height;
		SwingUtilities.convertPointToScreen(loc, mTable);
		fw.setLocation(loc);
		UIUtil.verifyWindowOnScreen(fw);

		// Toggles wrapping after the menu item's own action handling has run.
		JCheckBoxMenuItem cbmiWrap = new JCheckBoxMenuItem("Wrap") {
			@Override
			protected void fireActionPerformed(final ActionEvent event) {
				super.fireActionPerformed(event);
				textArea.setLineWrap(!textArea.getLineWrap());
			}
		};
		// Each time the menu opens, the check mark is synced with the text area's current wrap
		// state.
		JPopupMenu popup = new JPopupMenu() {
			@Override
			public void menuSelectionChanged(boolean isIncluded) {
				super.menuSelectionChanged(isIncluded);

				if (isIncluded) {
					cbmiWrap.setSelected(textArea.getLineWrap());
				}
			}
		};
		popup.add(cbmiWrap);
		UIUtil.installPopupMenu(textArea, popup);
		fw.setVisible(true);
	}

	// mRefPoint keeps the point of the last popup trigger or double click, so the menu actions
	// resolve the row under that point rather than the current mouse position.
	protected MouseListener mMouseListener = new MouseAdapter() {

		protected Point mRefPoint = null;
		// The menu is built once, when this listener's fields are initialized; createContextMenu
		// assigns the field itself and also returns it.
		protected JPopupMenu mContextMenu = createContextMenu();

		public JPopupMenu createContextMenu() {
			mContextMenu = new JPopupMenu();
			mContextMenu.add(new ActionClearAll());
			JMenu explorer = new JMenu("Reveal in Explorer");
			explorer.add(newRevealLogFileAction());
			explorer.add(newRevealCmdFileAction());
			mContextMenu.add(explorer);
			mContextMenu.addSeparator();			
			//!
			//! Details
			//!
			mContextMenu.add(new AbstractAction("Details..") {
				@Override
				public void actionPerformed(ActionEvent e) {
					int rowIndex = mTable.rowAtPoint(mRefPoint);					
					showLogDetailUI(rowIndex);
				}
			});
			//!
			//! Copy
			//!
			mContextMenu.add(new AbstractAction("Copy") {
				@Override
				public void actionPerformed(ActionEvent e) {					
					StringBuilder data = new StringBuilder();
					int row = mTable.rowAtPoint(mRefPoint);
					// If the clicked row is not part of the selection, only that row is copied,
					// without a trailing newline; otherwise every selected row is copied, each
					// followed by a newline.
					if(!mTable.isRowSelected(row)) {
						data = new StringBuilder(getLogFullText(row, true));
					}else {
						int[] selRows = mTable.getSelectedRows();
						for(int curRow : selRows) {
							data.append(getLogFullText(curRow, true) + "\n");
						}	
					}

					StringSelection transferable = new StringSelection(data.toString());
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					clipboard.setContents(transferable, mClipboardOwner);
				}
			});
			//!
			//! Send Report
			//!
			if(AclInfo.getDebugMode()){
				mContextMenu.add(new ActionSendReport());
			}
			return mContextMenu;
		}
		
		// Depending on the platform, the popup trigger arrives on press or on release, so both
		// handlers call this. Exceptions from menu styling are swallowed so the menu still shows.
		void showIfPopupTrigger(MouseEvent mouseEvent) {
			if (mouseEvent.isPopupTrigger()) {
				mRefPoint = mouseEvent.getPoint();
				try {
					OrbitIO.getGuiWorkspace().getContextMenuWorkspace().beautify(mContextMenu);
				}catch(Exception e) {}
				mContextMenu.show(mouseEvent.getComponent(),
						mouseEvent.getX(), mouseEvent.getY());
			}
		}

		@Override
		public void mousePressed(MouseEvent e) {
			super.mousePressed(e);
			if (e.isConsumed()) return;
			showIfPopupTrigger(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			super.mouseReleased(e);
			if (e.isConsumed()) return;			
			showIfPopupTrigger(e);
		}
		
		@Override
		public void mouseClicked(MouseEvent e) {

			// Translates the click into the description cell's coordinates, lays out the cell's
			// text in an offscreen HTML pane of the cell's size, and maps the point to a document
			// offset. The character element at that offset goes to the registry, which decides
			// whether an action applies. For example, a click at (130, 42) in a cell at (20, 36)
			// becomes (110, 6) in the pane.
			if (e.getClickCount() == 1) {
				
				Point p = e.getPoint();
				int row = mTable.rowAtPoint(p);
				int col = mTable.columnAtPoint(p);
				
				//only the description column is clickable
				if(col != 1)
					return;				
				
				//Determine the location of cell
				Rectangle r = mTable.getCellRect(row, col, false);
				Point relativePoint = new Point((int)(p.getX()-(int)r.x), (int)(p.getY()-(int)r.y));
				
				
				//Create a hidden text pane to map the point to a character, then determine its element
				JTextPane pane = new JTextPane();
				pane.setContentType("text/html");
				pane.setText((String)mModel.getValueAt(row, col));
				pane.setSize((int)r.getSize().width, (int)r.getSize().height);				
				int pos = pane.viewToModel2D(relativePoint);
				if(pos >=0) {
					Document doc = pane.getDocument();
					if(doc instanceof HTMLDocument) {
						Element el = ((HTMLDocument)doc).getCharacterElement(pos);
						ALogElementRegistry.triggerAction(el, e.getComponent(), e.getX(), e.getY());
					}
				}
			}
			// A double click opens the details window for the row under the click and records the
			// point, as the popup does.
			if (e.getClickCount() == 2) {
				mRefPoint = e.getPoint();
				int rowIndex = mTable.rowAtPoint(mRefPoint);
				showLogDetailUI(rowIndex);
			}
		}
	};
	//!
	//! a single log entry
	//!
	protected static class Entry {
		protected final Date mTimeStamp;
		protected final ALog.ALogLevel mLogLevel;
		protected final Throwable mThrowable;
		protected final String mText;
		protected final String mFormatString;
		protected final Object[] mFormatArgs;

		
		/**
		 * Keeps the plain message and, separately, the format string and arguments, so the HTML
		 * form can be rebuilt at render time.
		 */
		public Entry(Date timeStamp, ALog.ALogLevel level, Throwable t,
				String msg, String formatString,	Object[] formatArgs
				) {
			mTimeStamp = timeStamp;
			mLogLevel = level;
			mThrowable = t;
			mText = msg;
			mFormatString = formatString;
			mFormatArgs = formatArgs;
		}

		/**
		 * Returns plain mText unless some format argument maps to a registered log element. In
		 * that case a copy of the arguments is formatted: element arguments become their HTML
		 * text, other strings are HTML-escaped, and other values are passed to String.format
		 * unchanged. The result is wrapped in html tags, and a formatting error falls back to
		 * mText.
		 */
		public String getRenderText() {
			if(mFormatArgs == null || mFormatArgs.length == 0)
				return mText;
			//mText is plain text
			if(!hasSource())
				return mText;
			
			// The copy leaves the stored arguments unchanged for later renders and for hasSource.
			Object[] objs = new Object[mFormatArgs.length];
			System.arraycopy(mFormatArgs, 0, objs, 0, mFormatArgs.length);
			for(int i=0;i<objs.length;i++) {
				Object obj = objs[i];
				ALogElement el = ALogElementRegistry.getALogElement(obj);
				if(el != null)
					objs[i] = el.getHtmlText();
				else if(obj instanceof String)
					objs[i] = AUtil.escapeHtml("" + obj);
			}
			try {
			return "<html>" + String.format(mFormatString, objs) + "</html>";
			}catch(Exception e) {
				assert false;
				return mText;
			}
		}
	
		/**
		 * Returns true as soon as one argument is known to the registry. getRenderText calls it
		 * only after checking that mFormatArgs is non-null and non-empty.
		 */
		public boolean hasSource() {
			for(Object obj : mFormatArgs) {
				if(ALogElementRegistry.getALogElement(obj) != null)	
					return true;
			}
			return false;
		}
	}
	//!
	//! define the table model
	//!
	protected static class Model extends AbstractTableModel {
		/**
		 * Column 0 returns the Entry itself, used by the icon renderer and getLogFullText. Column
		 * 1 returns the render text, which is recomputed on every call.
		 */
		protected ArrayList<Entry> mData = new ArrayList<>();

		//!
		//! Add an entry to the model and notify the table
		//!
		//! @param  e  the new entry
		//!
		public void addEntry(Entry e) {
			mData.add(e);
			// The new row's index is size minus one, so only that single appended row is
			// announced.
			int newRowIdx = mData.size() - 1;
			fireTableRowsInserted(newRowIdx, newRowIdx);
		}

		//!
		//! clear the model
		//!
		public void clear() {
			mData.clear();
			// A full data-changed event is fired because every row disappears at once.
			fireTableDataChanged();
		}

		//!
		//! access methods
		//!
		@Override
		public int getRowCount() {
			return mData.size();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public Object getValueAt(int rowIndex,
				int columnIndex) {
			Entry e = mData.get(rowIndex);
			if (columnIndex == 1) {
				return e.getRenderText();
			}
			return e;
		}

		@Override
		public String getColumnName(int column) {
			if (column == 1)
				return "Description";
			return "";
		}

	};



	//!
	//! declare fields referenced by inner class(es)
	//!
	protected Observer mObserver;

	// One recorder is shared by every panel; it is created in the static initializer after
	// ALogHelper.register has run.
	private static RecordScriptAction sRecordAction;

	
	static {
		ALogHelper.register();
		sRecordAction = new RecordScriptAction();
	}

	public static RecordScriptAction getRecordScriptAction() {
		return sRecordAction;
	}

	public static class RecordScriptAction extends AbstractAction {

		/**
		 * mCmds is non-null only between setupRecorder and stopRecorder. During that time, the
		 * listener appends each command at its end, and only when it is flagged for recording.
		 */
		protected boolean mIsRecording = false;
		protected List<String> mCmds = null;
		protected Cp.Listener mCpListener = new Cp.Listener() {

			@Override
			public void cmdStart(String cmd, boolean record) {
			}

			@Override
			public void cmdEnd(String cmd, boolean record) {
				if(mCmds != null && record) {
					mCmds.add(cmd);
				}
			}

		};

		/**
		 * Each consumer receives the new recording state whenever recording starts or stops.
		 */
		private List<Consumer<Boolean>> mConsumers =
				new LinkedList<>();
		private File mScriptFile;
		private File mBackupReferFile;
		/**
		 * Saved when recording starts so that stopRecorder can restore the previous
		 * file-expression mode and refer path.
		 */
		private Cp.FileExpr mBackupFileExpr;

		public RecordScriptAction() {
			super("Record Script", UIUtil.getScaledIcon(OrbitIcons.RECORD_SCRIPT, 16, 16));
			putValue(Action.SHORT_DESCRIPTION, "Record commands in interval time");
		}

		public class RecordOptionDialog extends ADialog {
			private final AFileChooserControl mFileChooser;
			private boolean mOK = false;
			private final JRadioButton mAbsolutePath;
			private final JRadioButton mRelativePath;

			public RecordOptionDialog(Window owner) {
				super(owner, "Record Script");
				setModal(true);
				GridBagManager l = new GridBagManager(
						this.getContentPane());
				l.pushFillX("Script");
				l.add("File:");
				mFileChooser = (AFileChooserControl)l.add(new AFileChooserControl(), GridBagManager.FILLX);
				mFileChooser.setChoosableFileFilter(OrbitIO.SCRIPT_FILE_FILTER);
				mFileChooser.setUseSaveChooser(true);
				l.pop();
				l.newline();

				mAbsolutePath = new JRadioButton("Absolute");
				mRelativePath = new JRadioButton("Relative");
				ButtonGroup pathGroup = new ButtonGroup();
				pathGroup.add(mAbsolutePath);
				pathGroup.add(mRelativePath);
				mAbsolutePath.setSelected(true);
				mRelativePath.setToolTipText("Relative to the location of script file path");

				l.pushFillX("Options");
				l.add("Record File Path:");
				l.add(mAbsolutePath);
				l.newline();
				l.indent();
				l.add(mRelativePath);
				l.addFillX();
				l.pop();
				l.newline();

				l.pushFillXRemainX();
				l.addFillX();
				JButton btnOK = (JButton)l.add(new JButton("OK"));
				btnOK.addActionListener(e2 -> {
						mOK = true;
						UIUtil.closeWindow(this);
					});
				JButton btnCancel = (JButton)l.add(new JButton("Cancel"));
				l.pop();

				setMinimumSize(getPreferredSize());
				UIUtil.enableEscCloseDefaultMinSize(this,
						btnCancel, btnOK);
				pack();
				UIUtil.center(this);
			}

			public boolean isOK() {
				// A blank path counts as a cancel, even if OK was pressed.
				if(this.mFileChooser.getTextField().getText().isBlank())
					return false;
				return this.mOK;
			}

			public File getFile() {
				// The path is taken exactly as typed; a relative path resolves against the process
				// working directory.
				return new File(this.mFileChooser.getTextField().getText());
			}

			public boolean isUseAbsolutePath() {
				return this.mAbsolutePath.isSelected();
			}

			public boolean isUseRelativePath() {
				return this.mRelativePath.isSelected();
			}

		}

		/**
		 * Returns false and changes nothing if the dialog is cancelled. Otherwise it starts
		 * collecting commands and saves the current path settings. It then switches to absolute
		 * paths, or to paths relative to the script file; the relative choice also sets the
		 * interpreter value scriptDir to the script's directory plus a trailing separator.
		 */
		private boolean setupRecorder() {
			RecordOptionDialog query = new RecordOptionDialog(OrbitIO.getMainWindow());
			query.setVisible(true);
			if(!query.isOK())
				return false;

			Cp cp = OrbitIO.getApp().getCp();
			mCmds = new ArrayList<>();
			cp.addListener(mCpListener);

			mScriptFile = query.getFile();
			mBackupFileExpr = Cp.getFileExpression();
			mBackupReferFile = Cp.getReferFilePath();
			if(query.isUseAbsolutePath()) {
				Cp.setFileExpression(Cp.FileExpr.ABSOLUTE);
			}else if(query.isUseRelativePath()) {
				Cp.setFileExpression(Cp.FileExpr.RELATIVE_SCRIPT);
				Cp.setReferFilePath(mScriptFile);
				Cp.getCp().setInterpreterValue("scriptDir", 
						mScriptFile.getAbsoluteFile().getParentFile() + File.separator);
			}
			return true;
		}

		/**
		 * Detaches the listener and restores the saved path settings before writing. The file gets
		 * a header line with the build version and timestamp, then one line per command. On an IO
		 * error the failure is logged, and the collected commands are still discarded because
		 * mCmds is cleared afterwards.
		 */
		private void stopRecorder() {
			Cp cp = OrbitIO.getApp().getCp();
			cp.removeListener(mCpListener);
			Cp.setFileExpression(mBackupFileExpr);
			Cp.setReferFilePath(mBackupReferFile);
			
			try (FileWriter out = new FileWriter(mScriptFile)) {
				//!
				//! Write the first line to a given version and timestamp
				//!
				out.write("// " + OrbitIO.getApp().getBuildVersion() +
						"," + OrbitIO.getApp().getBuildTimestamp());
				out.write("\n");
				//!
				//! write all commands, one per line
				//!
				for (String cmd : mCmds) {
					out.write(cmd);
					out.write("\n");
				}
				ALog.logInfo("Save script to '%s'.", mScriptFile);
			} catch (IOException err) {
				ALog.logError(err, "Error writing to file '%s'.", mScriptFile);
			}
			mCmds = null;
		}



		@Override
		public void actionPerformed(ActionEvent e) {
			// Stopping restores the label and icon before writing the script. Starting changes
			// them only after setup succeeds, so a cancelled dialog leaves the action exactly as
			// it was.
			if(mIsRecording) {
				putValue(NAME, "Record Script");				
				putValue(SMALL_ICON, UIUtil.getScaledIcon(OrbitIcons.RECORD_SCRIPT, 16, 16));
				mIsRecording = false;
				stopRecorder();
				fireChanged();
			}else {
				if(!setupRecorder())
					return;
				mIsRecording = true;
				fireChanged();
				putValue(NAME, "Stop Recording Script");
				putValue(SMALL_ICON, UIUtil.getScaledIcon(OrbitIcons.RECORDING, 16, 16));
			}
		}

		public boolean isRecording() {
			return mIsRecording;
		}
		
		public void register(Consumer<Boolean> consumer) {
			mConsumers.add(consumer);			
		}
		
		/**
		 * An exception from any consumer stops the remaining ones from being notified and is
		 * logged only at debug level.
		 */
		private void fireChanged() {
			try {				
				mConsumers.forEach(e -> {
					e.accept(mIsRecording);
				});
			}
			catch(Exception e) {
				ALog.logDebug(e, "Ignored UI trigger");
			}
		}
		

	}

}
