/*
 * A one-line status strip that samples memory statistics on a Swing Timer and paints used and
 * allocated memory as right-aligned text on a black background. The timer runs only while the
 * component has a parent and is visible: addNotify and setVisible(true) start it, and removeNotify
 * and setVisible(false) stop it. One shared mouse handler tracks hover and left-button press
 * state, and a left click released inside the strip requests a timed garbage collection. The
 * platform popup trigger opens a menu, built once, that offers a single collection, repeated
 * collections through AMemStatus.gcMax, or logging the status.
 */
package com.velvevik.acl.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AMemStatus;
import com.velvevik.acl.Stopwatch;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.Timer;

public class AMemStatusComponent extends JComponent
{
    public static final String TEXT_START_GC = "Garbage collection in process...";
    public static final String TEXT_FINISH_GC = "Garbage collection complete, time elapsed %s.";
    public static final String TEXT_FINISH_MULTIPLE_GC = "Garbage collection complete, %d iterations, time elapsed %s.";

    /**
     * Milliseconds between samples. It is read only when startTimer creates a timer, so a change
     * takes effect at the next start.
     */
    protected int mUpdateDelay = 1000;

    /**
     * Latest sample. It stays null until the first startTimer, and while it is null paintComponent
     * draws only the background.
     */
    protected AMemStatus.Stats mCurrent;
    /**
     * A null value means stopped, which is exactly what isTimerRuning tests.
     */
    protected Timer mTimer;

    /**
     * Armed means the pointer is inside and pressed means the left button went down here; a
     * release starts a collection only when both are true.
     */
    protected boolean mDrawArmed = false;
    protected boolean mDrawPressed = false;
    protected JPopupMenu mPopupMenu = null;

    public AMemStatusComponent()
    {
        // The preferred width covers only the horizontal insets, so the real width comes from the
        // layout, while the height is fixed at 16 pixels.
        Insets i = getInsets();
        Dimension d = new Dimension(i.left + i.right, 16);
        setPreferredSize(d);
        setMinimumSize(d);
        setOpaque(true);
        setBackground(Color.BLACK);
        setFocusable(false);   // Prevent unnecessary tabbing
        setToolTipText("(Click to garbage collect)");
    }

    protected void updateStats()
    {
        // The whole sample is replaced rather than changed in place, so paintComponent, which
        // copies the reference into a local, always works from one consistent snapshot.
        mCurrent = new AMemStatus.Stats();
        repaint();
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        // A hidden component does not poll; setVisible(true) starts the timer later.
        if (isVisible())
            startTimer();
        // Listeners are added on each addNotify and removed on each removeNotify, which keeps them
        // balanced across repeated attach and detach.
        addMouseListener(mMouseHandler);
        addMouseMotionListener(mMouseHandler);
    }

    @Override
    public void removeNotify()
    {
        // The timer is stopped before the peer goes away, so no later tick repaints a detached
        // component.
        stopTimer();
        removeMouseListener(mMouseHandler);
        removeMouseMotionListener(mMouseHandler);
        super.removeNotify();
    }

    @Override
    public void setVisible(boolean flag)
    {
        super.setVisible(flag);
        if (flag)
            startTimer();
        else
            stopTimer();
    }

    protected void startTimer()
    {
        // Without this guard, repeated setVisible(true) calls would create extra running timers
        // that nothing references any more.
        if (isTimerRuning())
            return;
        // setVisible(true) called before the component is added returns here, and addNotify starts
        // the timer once a parent exists.
        if (getParent() == null)
            return;
        mTimer = new Timer(mUpdateDelay, (e) ->
            {
                updateStats();
            });
        // An immediate sample means the first paint does not wait a full delay.
        updateStats();
        mTimer.start();
    }

    protected void stopTimer()
    {
        if (!isTimerRuning())
            return;
        mTimer.stop();
        // Clearing the reference marks the timer stopped and lets the next start build a fresh
        // timer with the current mUpdateDelay.
        mTimer = null;
    }

    protected boolean isTimerRuning()
    {
        return mTimer != null;
    }

    protected MouseAdapter mMouseHandler = new MouseAdapter()
    {
        @Override
        public void mouseEntered(MouseEvent e)
        {
            mDrawArmed = true;
            repaint();
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            mDrawArmed = false;
            repaint();
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
            // The popup trigger is checked on press, release and click because platforms differ in
            // which event reports it. popup consumes the event, so the press and collection logic
            // below is skipped.
            if (e.isPopupTrigger())
                popup(e);
            if (e.isConsumed())
                return;
            if (e.getButton() == MouseEvent.BUTTON1)
            {
                mDrawPressed = true;
                repaint();
            }
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            // Captured before the reset. A drag that leaves the strip clears mDrawArmed in
            // mouseExited, so releasing outside cancels the collection.
            boolean wasPressed = mDrawPressed && mDrawArmed;
            mDrawPressed = false;
            repaint();
            if (e.isPopupTrigger())
                popup(e);
            if (e.isConsumed())
                return;
            if (wasPressed && e.getButton() == MouseEvent.BUTTON1)
            {
                ALog.logInfo(TEXT_START_GC);
                // The stopwatch times only the System.gc call, which is a request to the JVM.
                Stopwatch sw = new Stopwatch();
                System.gc();
                sw.stop();
                ALog.logInfo(TEXT_FINISH_GC, sw.elapsedStr());
            }
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
            if (e.isPopupTrigger())
                popup(e);
        }

        protected void popup(MouseEvent e)
        {
            e.consume();

            // The menu is built on the first popup and then reused.
            if (mPopupMenu == null)
            {
                mPopupMenu = new JPopupMenu("Memory");
                mPopupMenu.add(new AbstractAction("Single garbage collection")
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        ALog.logInfo(TEXT_START_GC);
                        Stopwatch sw = new Stopwatch();
                        System.gc();
                        sw.stop();
                        ALog.logInfo(TEXT_FINISH_GC, sw.elapsedStr());
                    }
                });
                mPopupMenu.add(new AbstractAction("Multiple garbage collections")
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        ALog.logInfo(TEXT_START_GC);
                        Stopwatch sw = new Stopwatch();
                        // gcMax returns the number of iterations it ran, and that count goes into
                        // the log message.
                        int iterations = AMemStatus.gcMax();
                        sw.stop();
                        ALog.logInfo(TEXT_FINISH_MULTIPLE_GC, iterations, sw.elapsedStr());
                    }
                });
                mPopupMenu.add(new AbstractAction("Log status")
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        AMemStatus.logStatus();
                    }
                });
            }
            // The menu appears at the event's coordinates relative to its source component.
            mPopupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
    };

    protected Rectangle getPaintBounds()
    {
        final Dimension size = getSize();
        final Insets insets = getInsets();
        // The area inside the border. Its width or height becomes negative when the component is
        // smaller than its insets.
        return new Rectangle(insets.left, insets.top,
                size.width - insets.left - insets.right,
                size.height - insets.top - insets.bottom);
    }

    @Override
    protected void paintComponent(Graphics gIn)
    {
        super.paintComponent(gIn);

        final Rectangle bounds = getPaintBounds();
        // Drawing uses a copy, so the rendering hint and the clip do not change the caller's
        // Graphics.
        final Graphics2D g = (Graphics2D) gIn.create();

        // Rendering hints
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Clip and fill
        g.setClip(bounds);
        g.setColor(getBackground());
        g.fill(bounds);

        // Paint memory usage
        AMemStatus.Stats cur = mCurrent;
        // A null sample means the timer has not produced one yet.
        if (cur != null)
        {
            g.setFont(getFont());

            Rectangle rTextArea = new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
            String text = AMemStatus.getMemInfo(cur.getUsedMemory(), cur.getAllocMemory());
            Rectangle2D rTextBounds = UIUtil.getTextBounds(g, text);

            // Paint right justified
            float x = (float) (rTextArea.x + rTextArea.width) - Math.round(rTextBounds.getWidth());
            // The text baseline sits on the bottom edge of the paint area.
            float y = bounds.y + bounds.height;
            g.setColor(getForeground());
            g.drawString(text, x, y);
        }
    }

    @Override
    public String getToolTipText(MouseEvent event)
    {
        // Tooltip content is rebuilt on each hover from the live Runtime rather than from
        // mCurrent, so it can differ from the painted figures. The fixed click hint set in the
        // constructor is appended.
        return String.format("<html>Current status:<br/><div style='margin-left:12px'>%s</div>%s</html>",
                AMemStatus.getMemInfo(Runtime.getRuntime()),
                super.getToolTipText());
    }
}
