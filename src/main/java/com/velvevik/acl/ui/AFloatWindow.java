/*
 * Shows HTML, loaded from a URL or given as a string, in a resizable dialog with a read-only,
 * scrollable text pane. A context menu offers a pin checkbox and a close item, and while the pin
 * is cleared the window calls UIUtil.closeWindow as soon as it is deactivated. Every constructor
 * calls init, which wires the popup listener, the shared menu items and one WindowEventHandler
 * that acts as window, mouse and motion listener so a drag can move the window. Hyperlink events
 * from the HTML pane go through the registered LinkHandler chain first and otherwise, on
 * activation, to ABrowserControl.displayURL.
 */
package com.velvevik.acl.ui;

import com.velvevik.acl.ABrowserControl;
import com.velvevik.acl.ALog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class AFloatWindow extends ADialog
    {

    /**
     * Lets callers intercept hyperlink events from the HTML pane; returning true marks the event
     * handled and stops both the later handlers and the default browser call.
     */
    public interface LinkHandler {
        public boolean linkUpdate(HyperlinkEvent event);
    }

    public static final Icon ICON_PIN = UIUtil.getIcon(AFloatWindow.class, "res/iconPin8x8.gif");
    public static final Icon ICON_CLOSE = UIUtil.getIcon(AFloatWindow.class, "res/iconClose8x8.gif");

    /**
     * A true modal flag maps to the default modality type and false to MODELESS.
     */
    public static AFloatWindow createInstance(Window owner, String title, boolean modal) {
        return new AFloatWindow(owner, title,
               modal ? DEFAULT_MODALITY_TYPE : Dialog.ModalityType.MODELESS);
        }
    /**
     * Creates a modeless window with no title.
     */
    public static AFloatWindow createInstance(Window owner) {
        return createInstance(owner, null, false);
        }

    /**
     * Read only in init, so changing it affects the pin checkbox of windows created afterwards,
     * not of existing ones.
     */
    protected static boolean sPinByDefault = true;
    public static void setPinByDefault(boolean b) { sPinByDefault = b; }
    public static boolean getPinByDefault() { return sPinByDefault; }

    
    public AFloatWindow()
        { init(); }

    public AFloatWindow(Component owner, String title)
        { super(owner, title); init(); }

    public AFloatWindow(Window owner, String title,
                        Dialog.ModalityType modalityType)
        { super(owner, title, modalityType); init(); }

    public AFloatWindow(Window owner) 
        { super(owner); init(); }

    //==================================================================
    private void init() {
        // Initial size only; setHtmlContents calls pack, which replaces it with the preferred size
        // of the content.
        this.setSize(400, 300);
        this.setResizable(true);
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // The popup trigger comes on press on some platforms and on release on others, so each
        // mouse callback checks it before opening the menu at the pointer.
        this.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e)
                { if(e.isPopupTrigger()) { showContextMenu(e); }}
            public void mouseEntered(MouseEvent e)
                { if(e.isPopupTrigger()) { showContextMenu(e); }}
            public void mouseExited(MouseEvent e)
                { if(e.isPopupTrigger()) { showContextMenu(e); }}
            public void mousePressed(MouseEvent e)
                { if(e.isPopupTrigger()) { showContextMenu(e); }}
            public void mouseReleased(MouseEvent e)
                { if(e.isPopupTrigger()) { showContextMenu(e); }}
            });

        // Every context menu reuses these two items, so the pin state carries over between menus
        // and is the value that getPinned and windowDeactivated read.
        mBtnPin = new JCheckBoxMenuItem("Pin this window");
        if(sPinByDefault) { mBtnPin.setSelected(true); }
        mBtnClose = new JMenuItem("Close");
        mBtnClose.addActionListener(e -> { UIUtil.closeWindow(AFloatWindow.this); });

        // One instance fills all three listener roles because dragging needs the press point
        // recorded in mousePressed and the cursor state shared across events.
        WindowEventHandler weh = new WindowEventHandler();
        this.addWindowListener(weh);
        this.addMouseListener(weh);
        this.addMouseMotionListener(weh);

        UIUtil.enableEscape(this);
        }

    private void showContextMenu(MouseEvent e) {
        JPopupMenu menu = new JPopupMenu();
        menu.add(mBtnPin);
        menu.add(mBtnClose);
        // The event coordinates are relative to this window, which is also the menu's invoker.
        menu.show(AFloatWindow.this, e.getX(), e.getY());
        }

    //==================================================================
    protected JCheckBoxMenuItem mBtnPin;
    protected JMenuItem mBtnClose;

    //==================================================================
    public void setHtmlContents(URL url) {
        // Clearing the pane first makes repeated calls replace the panel rather than stack panels,
        // and BorderLayout lets the single panel fill the window.
        this.getContentPane().removeAll();
        this.getContentPane().setLayout(new BorderLayout());
        HtmlPanel hp = new HtmlPanel(url);
        this.getContentPane().add(hp);
        this.pack();
        }

    public HTMLDocument setHtmlContents(String html) {
        this.getContentPane().removeAll();
        this.getContentPane().setLayout(new BorderLayout());
        HtmlPanel hp = new HtmlPanel(html);
        this.getContentPane().add(hp);
        this.pack();
        // setText parses the HTML before returning, so the returned document already holds the
        // content.
        return(hp.getHtmlDoc()); 
        // caller can then do: doc.getStyleSheet().addRule(....css text....);
        //  to add style sheet info
        }

    //==================================================================
    protected boolean mPinnable = true;
    public void setPinnable(boolean pinnable) { mPinnable = pinnable; }
    public boolean getPinnable() { return(mPinnable); }
    
    /**
     * The pinned state lives only in the checkbox, so a user toggle and setPinned change the same
     * value.
     */
    public boolean getPinned() { return(mBtnPin.isSelected()); }
    public void setPinned(boolean pinned) { mBtnPin.setSelected(pinned); }
    public void setForcePinned(boolean b) { mBtnPin.setSelected(b); }
    
    
    protected boolean mMinimizable = false;
    protected boolean mMaximizable = false;

    
    //==================================================================
    protected ArrayList<LinkHandler> mLinkHandlers = new ArrayList<LinkHandler>();
    /**
     * Handlers are consulted in insertion order; the list accepts duplicates, and remove drops
     * only the first match.
     */
    public void addLinkHandler(LinkHandler lh) { mLinkHandlers.add(lh); }
    public void removeLinkHandler(LinkHandler lh) { mLinkHandlers.remove(lh); }
    
    
    //==================================================================
    /** Window Listener for popup windows. */
    protected class WindowEventHandler
               implements WindowListener, MouseListener, MouseMotionListener  {
        /**
         * Point where the button went down, in window coordinates; null means no press is in
         * progress, which mouseExited checks so the cursor is kept during a drag.
         */
        protected Point mPressOrigin = null;
        /**
         * Cursor type now shown; DEFAULT_CURSOR makes mouseDragged move the window, and a resize
         * type makes it resize the matching edge or corner.
         */
        protected int mCurCursorType = Cursor.DEFAULT_CURSOR;
        protected Cursor mWindowCursor = null;

        /**
         * Remembers the window's own cursor when leaving DEFAULT_CURSOR and restores it on return,
         * e.g. DEFAULT to E_RESIZE stores the current cursor, and going back to DEFAULT sets it
         * again and clears the cache.
         */
        protected void updateCursor(int newCursorType) {
            if(newCursorType == mCurCursorType) { return; } // already matches
            if(mCurCursorType == Cursor.DEFAULT_CURSOR) {
                // cache current (non default) window cursor
                mWindowCursor = AFloatWindow.this.getCursor();
                }

            if(newCursorType == Cursor.DEFAULT_CURSOR) {
                // revert to window cursor and cache
                AFloatWindow.this.setCursor(mWindowCursor);
                mWindowCursor = null;
                }
            else {
                AFloatWindow.this.setCursor(
                    Cursor.getPredefinedCursor(newCursorType));
                }

            mCurCursorType = newCursorType;
            }

        @Override public void mouseClicked(MouseEvent e) { }
        @Override public void mouseEntered(MouseEvent e) { }
        @Override public void mouseExited(MouseEvent e) {
            if(mPressOrigin == null) {
                updateCursor(Cursor.DEFAULT_CURSOR);
                }
            }
        @Override public void mousePressed(MouseEvent e) {
            mPressOrigin = e.getPoint();
            }
        /**
         * The cursor is reset on release even if the pointer left the window during the drag.
         */
        @Override public void mouseReleased(MouseEvent e) {
            mPressOrigin = null;
            updateCursor(Cursor.DEFAULT_CURSOR);
            }
        @Override public void mouseMoved(MouseEvent e) { }
        @Override public void mouseDragged(MouseEvent e) {
            if(mPressOrigin == null) { return; } // shouldn't happen...
            // Deltas are measured against the press point in window coordinates.
            int dx = e.getX() - mPressOrigin.x;
            int dy = e.getY() - mPressOrigin.y;
            if(mCurCursorType == Cursor.DEFAULT_CURSOR) {
                // window move!
                Point winLoc = AFloatWindow.this.getLocation();
                // Moving the window by the delta brings the pointer back to the press point in
                // window coordinates, so each event yields only the new movement; e.g. a press at
                // (10,10) and a drag to (15,12) moves the window by (5,2).
                AFloatWindow.this.setLocation(
                    winLoc.x + dx, winLoc.y + dy);
                }
            else {
                // resize, keeping the window no smaller than its minimum size
                Rectangle winBounds = AFloatWindow.this.getBounds();
                // xAvail and yAvail are how far the window may shrink; a 300-pixel-high window
                // with a 100-pixel minimum height gives yAvail 200.
                Dimension minSize = AFloatWindow.this.getMinimumSize();
                int xAvail = winBounds.width - minSize.width;
                int yAvail = winBounds.height - minSize.height;

                switch(mCurCursorType) {
                    // Bottom edge: growth is unbounded but shrinking stops at -yAvail, so dy -250
                    // with yAvail 200 becomes -200 and leaves height 100; the press origin follows
                    // the edge because the window top stays put.
                    case Cursor.S_RESIZE_CURSOR:
                        dy = Math.max(-yAvail, dy);
                        mPressOrigin.y = mPressOrigin.y + dy;
                        winBounds.height += dy;
                        break;
                    // Top edge: the window moves by dy and loses that much height, capped at
                    // yAvail; the pointer shifts along with the window, so the press origin is
                    // left unchanged.
                    case Cursor.N_RESIZE_CURSOR:
                        dy = Math.min(yAvail, dy);
                        winBounds.y += dy;
                        winBounds.height -= dy;
                        break;
                    // The left edge follows the same rule as the top edge, on the x axis.
                    case Cursor.W_RESIZE_CURSOR:
                        dx = Math.min(xAvail, dx);
                        winBounds.x += dx;
                        winBounds.width -= dx;
                        break;
                    // The right edge follows the same rule as the bottom edge, on the x axis.
                    case Cursor.E_RESIZE_CURSOR:
                        dx = Math.max(-xAvail, dx);
                        mPressOrigin.x = mPressOrigin.x +  dx;
                        winBounds.width += dx;
                        break;
                    // Each corner combines the two matching edge rules, each clamped on its own
                    // axis.
                    case Cursor.SW_RESIZE_CURSOR:
                        dx = Math.min(xAvail, dx);
                        winBounds.x += dx;
                        winBounds.width -= dx;
                        dy = Math.max(-yAvail, dy);
                        mPressOrigin.y = mPressOrigin.y + dy;
                        winBounds.height += dy;
                        break;
                    case Cursor.SE_RESIZE_CURSOR:
                        dx = Math.max(-xAvail, dx);
                        mPressOrigin.x = mPressOrigin.x + dx;
                        winBounds.width += dx;
                        dy = Math.max(-yAvail, dy);
                        mPressOrigin.y = mPressOrigin.y + dy;
                        winBounds.height += dy;
                        break;
                    case Cursor.NE_RESIZE_CURSOR:
                        dx = Math.max(-xAvail, dx);
                        mPressOrigin.x = mPressOrigin.x + dx;
                        winBounds.width += dx;
                        dy = Math.min(yAvail, dy);
                        winBounds.y += dy;
                        winBounds.height -= dy;
                        break;
                    case Cursor.NW_RESIZE_CURSOR:
                        dy = Math.min(yAvail, dy);
                        winBounds.y += dy;
                        winBounds.height -= dy;
                        dx = Math.min(xAvail, dx);
                        winBounds.x += dx;
                        winBounds.width -= dx;
                        break;
                    // Any other cursor type leaves the bounds unchanged, though setBounds and
                    // validate still run.
                    default: break;
                    }
                AFloatWindow.this.setBounds(winBounds);
                // Lays the content out again for the new size.
                AFloatWindow.this.validate();
                }
            }

        @Override
        public void windowActivated(WindowEvent e) {
            }

        @Override
        public void windowClosed(WindowEvent e) {
            }

        @Override
        public void windowClosing(WindowEvent e) {
            }

        @Override
        public void windowDeactivated(WindowEvent e) {
            // An unpinned window acts as a transient popup: losing activation, e.g. by a click in
            // another window, closes it.
            if(!mBtnPin.isSelected()) {
                UIUtil.closeWindow(AFloatWindow.this);
                }
            }

        @Override
        public void windowDeiconified(WindowEvent e) {
            }

        @Override
        public void windowIconified(WindowEvent e) {
            }

        @Override
        public void windowOpened(WindowEvent e) {
            }
        }

    
    
    //==================================================================
    //==================================================================
    public class HtmlPanel extends JPanel {
        public HtmlPanel() {
            mTextPaneHtml = new JTextPane();
            HTMLEditorKit ek = new HTMLEditorKit();

            mTextPaneHtml.setEditorKit(ek);
            mTextPaneHtml.setEditable(false);

            // Handlers see every event type, including entered and exited; only if none returns
            // true does an activated link go to displayURL with the event description, the href
            // text as written, so relative links are passed unresolved.
            mTextPaneHtml.addHyperlinkListener((HyperlinkEvent e)->{
                for(LinkHandler lh : mLinkHandlers) {
                    if(lh.linkUpdate(e)) { return; }
                    }
                if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    ABrowserControl.displayURL(e.getDescription());
                    }
                });

            // Scrollbars appear only when the HTML exceeds the visible area, and the empty border
            // keeps the scroll pane from framing the content.
            mScrollPane = new JScrollPane(mTextPaneHtml);
            mScrollPane.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            mScrollPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            mScrollPane.setBorder(BorderFactory.createEmptyBorder());
            mScrollPane.setAlignmentX(0.0f);

            this.setLayout(new BorderLayout());
            this.add(mScrollPane);
            }

        /** Show URL in contents. */
        public HtmlPanel(URL url) {
            this();
            // The "page" property change fires once setPage has installed the loaded document,
            // which may happen after this constructor returns; the string constructor never sets
            // this flag.
            mTextPaneHtml.addPropertyChangeListener((PropertyChangeEvent evt) -> {
                if(evt.getPropertyName().equals("page")) {
                    mPageLoaded = true;
                    }
                });
            try { mTextPaneHtml.setPage(url); }
            catch(IOException ioe) {
                // A failed load is logged and the exception text is shown in the pane, so the
                // panel still has content.
                ALog.logError(ioe, "Unable to read from URL.");
                mTextPaneHtml.setText(ioe.toString());
                }
            }

        /** Show html in contents. */
        public HtmlPanel(String html) {
            this();
            mTextPaneHtml.setText(html);
            }

        protected JTextPane mTextPaneHtml;
        protected JScrollPane mScrollPane;

        protected boolean mPageLoaded = false;
        public boolean getPageLoaded() { return(mPageLoaded); }
        /**
         * The cast holds because the editor kit is an HTMLEditorKit, whose documents are
         * HTMLDocument instances.
         */
        public HTMLDocument getHtmlDoc() {
            return((HTMLDocument)mTextPaneHtml.getDocument());
            }
        }
    }
