package com.velvevik.acl.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.AApp;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Application Splash window.
 */
@SuppressWarnings("serial")
public class Splash extends JFrame
{
    /**
     * Read on every paint, so a change shows at the next repaint.
     */
    protected Color mBorderColor = Color.BLACK;

    /**
     * These four colours are read only when Contents is built in addNotify, so later changes have
     * no effect on an open window.
     */
    protected Color mNameColor = Color.WHITE;	// app name
    protected Color mAppVerColor = Color.WHITE;	// app version
    protected Color mBuildVerColor = Color.WHITE;	// build number
    protected Color mMsgColor = Color.WHITE;	// message text

    /**
     * Used twice: as padding around the image when sizing the window, and as the number of nested
     * one-pixel rectangles drawn as the frame.
     */
    protected int mBorderSize = 1;
    /**
     * Gap in pixels between the window edges and the labels and message area placed in Contents.
     */
    protected int mInsetSize = 6;

    protected String mAppVersion;
    protected String mBuildVersion;
    /**
     * Shown only if it is non-empty when addNotify builds the contents.
     */
    protected String mCopyright = null;

    /**
     * When true, addNotify installs ImageOnlyContents, which has no labels or message area, so
     * setMessage text is never painted.
     */
    protected boolean mBackgroundImageOnly = false;

    protected Image mImgBackground = null;	// Image to be used as background

    // ui elements
    protected JLabel mLblAppName = new JLabel();
    protected JTextPane mTxtCopyright = null;
    /**
     * Created once and shared with Contents, so setMessage can change its text after the window is
     * shown.
     */
    protected JTextArea mTxtMsgArea = new JTextArea();

    /**
     * Constructor
     *
     * @param appName				Name of the application to be shown for title of the window
     * @param appVersion     version information of the application
     * @param buildVersion   detailed build version of the application
     * @param bgImagePath		Path to the image file to be used as background
     * @param iconPath			Path to the icon file
     */
    public Splash(String appName, String appVersion, String buildVersion, File bgImagePath, File iconPath)
    {
        // Uses the app name both as the frame title and as the displayed name, and shows the
        // labelled layout rather than the image only.
        this(appName, appName, appVersion, buildVersion, bgImagePath, iconPath, false);
    }

    /**
     * Constructor
     * @param title		Name of the application to be shown for title of the window
     * @param displayName	Name of the application to be shown on the window
     * @param appVersion             version information of the application
     * @param buildVersion           detailed build version of the application
     * @param bgImagePath		Path to the image file to be used as background
     * @param iconPath			Path to the icon file
     *
     */
    public Splash(String title, String displayName, String appVersion, String buildVersion, File bgImagePath, File iconPath, boolean backgroundImageOnly)
    {
        super(title);
        setUndecorated(true);
        setResizable(false);
        // With no title bar and closing ignored, the window goes away only through dispose, for
        // example via setTimer.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        mLblAppName.setText(displayName);
        mAppVersion = appVersion;
        mBuildVersion = buildVersion;
        mBackgroundImageOnly = backgroundImageOnly;

        ImageIcon icon = null;
        ImageIcon imageIcon = null;
        try {
            if (iconPath != null)
                icon = new AImageIcon(iconPath.toURI().toURL());
            // bgImagePath must be non-null; iconPath may be null. If the icon path gives a
            // MalformedURLException, the background is not loaded either, because both loads share
            // this try block.
            imageIcon = new AImageIcon(bgImagePath.toURI().toURL());
        } catch (MalformedURLException e)
        {
            ALog.logWarn(e, "Error loading splash screen image '%s'.", bgImagePath.getPath()); //$NON-NLS-1$
        }

        if (icon != null)
            setIconImage(icon.getImage());
        // A null background makes addNotify fall back to a 400x300 black window.
        mImgBackground = (imageIcon != null) ? imageIcon.getImage() : null;
    }

    @Override
    public void addNotify()
    {
        int width = 400;
        int height = 300;
        if (mImgBackground == null)
            this.setBackground(Color.black);
        else
        {
            // The window is the image plus a border on each side. For example, a 600x400 image
            // with border size 1 gives a 602x402 window.
            width = mImgBackground.getWidth(null) + 2 * mBorderSize;
            height = mImgBackground.getHeight(null) + 2 * mBorderSize;
        }

        Dimension dimScreen = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the window on the primary screen. For example, a 1920x1080 screen and a 602x402
        // window give x = 659 and y = 339.
        int x = (dimScreen.width - width) / 2;
        int y = (dimScreen.height - height) / 2;

        this.setSize(width, height);
        this.setLocation(x, y);

        Container contents = null;
        if (mBackgroundImageOnly)
            contents = new ImageOnlyContents(width, height);
        else
            contents = new Contents(mAppVersion, mBuildVersion, width, height);
        // Contents are rebuilt each time the frame becomes displayable, using the field values
        // current at that moment.
        setContentPane(contents);
        validate();

        contents.addMouseListener(mMouseHandler);
        contents.addMouseMotionListener(mMouseHandler);

        // Layout and listeners are set up before the peer is created, so the first native paint
        // already has the full content pane.
        super.addNotify();
    }

    public String getCopyright()
    {
        return mCopyright;
    }

    public void setCopyright(String copyright)
    {
        mCopyright = copyright;
    }

    public Color getNameColor()
    {
        return mNameColor;
    }

    public void setNameColor(Color color)
    {
        mNameColor = color;
    }

    public Color getAppVersionColor()
    {
        return mAppVerColor;
    }

    public void setAppVersionColor(Color color)
    {
        mAppVerColor = color;
    }

    public Color getBuildVersionColor()
    {
        return mBuildVerColor;
    }

    public void setBuildVersionColor(Color color)
    {
        mBuildVerColor = color;
    }

    public Color getMsgColor()
    {
        return mMsgColor;
    }

    public void setMsgColor(Color color)
    {
        mMsgColor = color;
    }

    public Color getBorderColor()
    {
        return mBorderColor;
    }

    public void setBorderColor(Color color)
    {
        mBorderColor = color;
    }

    public int getBorderSize()
    {
        return mBorderSize;
    }

    public void setBorderSize(int size)
    {
        mBorderSize = size;
    }

    public int getInsetSize()
    {
        return mInsetSize;
    }

    public void setInsetSize(int size)
    {
        mInsetSize = size;
    }

    /**
     * Container for ImageOnly SplashScreen.
     */
    public class ImageOnlyContents extends Container
    {
        public ImageOnlyContents(int width, int height)
        {
            setSize(width, height);
            setLayout(null);
        }

        @Override
        public void paint(Graphics g)
        {
            Graphics2D g2d = (Graphics2D) g;
            RenderingHints oldRenderingHints = g2d.getRenderingHints();
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            super.paint(g);

            int r = getWidth() - 1;
            int b = getHeight() - 1;

            // Each pass draws one rectangle moved in by i pixels. A border size of 2 gives rings
            // at offsets 0 and 1, which matches the padding addNotify added around the image.
            for (int i = 0; i < Splash.this.getBorderSize(); i++)
            {
                g.setColor(mBorderColor);
                g.drawLine(i, i, r - i, i);
                g.drawLine(i, i, i, b - i);
                g.drawLine(i, b - i, r - i, b - i);
                g.drawLine(r - i, i, r - i, b - i);
            }

            // The image is drawn at (border, border) at its natural size, so it fills the inside
            // of the frame without covering the border rings.
            if (mImgBackground != null)
                g.drawImage(mImgBackground, mBorderSize, mBorderSize, mImgBackground.getWidth(null), mImgBackground.getHeight(null), null);

            g2d.setRenderingHints(oldRenderingHints);
        }
    }

    /**
     * Container for SplashScreen.
     */
    public class Contents extends Container
    {
        public Contents (String appVersion, String buildVersion, int width, int height)
        {
            setSize(width, height);
            setLayout(null);

            Font font = new Font("SansSerif", Font.BOLD, 20);
            mLblAppName.setFont(font);
            mLblAppName.setForeground(mNameColor);
            Dimension dimName = mLblAppName.getPreferredSize();
            mLblAppName.setSize(dimName);
            mLblAppName.setLocation(mInsetSize, mInsetSize);
            add(mLblAppName);

            JLabel lblAppVer = new JLabel("version " + appVersion);
            font = new Font("Arial", Font.BOLD, 14);
            lblAppVer.setFont(font);
            lblAppVer.setForeground(mAppVerColor);
            Dimension dimAppVer = lblAppVer.getPreferredSize();
            lblAppVer.setSize(dimAppVer);
            // Right-aligned at a fixed height of 124 pixels. For example, a 602-wide window, inset
            // 6 and an 80-pixel label give x = 516.
            lblAppVer.setLocation(width - mInsetSize - dimAppVer.width, 124);
            add(lblAppVer);

            JLabel lblBuildVer = new JLabel(buildVersion);
            font = new Font("Arial", Font.PLAIN, 12);
            lblBuildVer.setFont(font);
            lblBuildVer.setForeground(mBuildVerColor);
            Dimension dimBldVer = lblBuildVer.getPreferredSize();
            lblBuildVer.setSize(dimBldVer);
            lblBuildVer.setLocation(width - mInsetSize - dimBldVer.width, height - mInsetSize - dimBldVer.height);
            add(lblBuildVer);

            mTxtMsgArea.setEditable(false);
            mTxtMsgArea.setOpaque(false);
            mTxtMsgArea.setForeground(mMsgColor);
            mTxtMsgArea.setBackground(new Color(0, 0, 0, 0));
            mTxtMsgArea.setSelectedTextColor(Color.black);
            mTxtMsgArea.setSelectionColor(Color.lightGray);
            mTxtMsgArea.setBorder(BorderFactory.createEmptyBorder());

            // The height is taken once from the preferred size of the current text and is not
            // recalculated when setMessage changes the text later.
            int msgAreaHeight = mTxtMsgArea.getPreferredSize().height;
            Dimension dimMsg = new Dimension(width - 2 * mInsetSize, msgAreaHeight);
            mTxtMsgArea.setSize(dimMsg);
            // The message area sits directly on top of the build label and spans the full width
            // between the insets.
            mTxtMsgArea.setLocation(mInsetSize, lblBuildVer.getLocation().y - dimMsg.height);
            add(mTxtMsgArea);

            if (mCopyright!=null && !mCopyright.isEmpty())
            {
                mTxtCopyright = new JTextPane();
                mTxtCopyright.setEditable(false);
                mTxtCopyright.setOpaque(false);
                mTxtCopyright.setText(mCopyright);
                font = new Font("Arial", Font.PLAIN, 9);
                mTxtCopyright.setFont(font);
                mTxtCopyright.setForeground(Color.DARK_GRAY);

                StyledDocument doc = mTxtCopyright.getStyledDocument();
                SimpleAttributeSet center = new SimpleAttributeSet();
                StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
                doc.setParagraphAttributes(0, doc.getLength(), center, false);

                Dimension dimCopyright = mTxtCopyright.getPreferredSize();
                mTxtCopyright.setSize(dimCopyright.width+8, dimCopyright.height+8);	// +8 for leading and trailing adjustement
                // Fixed left offset of 34 pixels and a 9-pixel gap above the message area.
                mTxtCopyright.setLocation(34, mTxtMsgArea.getLocation().y - 9 - mTxtCopyright.getSize().height);
                add(mTxtCopyright);
            }
        }

        @Override
        public void paint(Graphics g)
        {
            Graphics2D g2d = (Graphics2D) g;
            RenderingHints oldRenderingHints = g2d.getRenderingHints();
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            // Children are painted here first, but the background image drawn below covers them,
            // which is why paintComponents is called again afterwards.
            super.paint(g);

            int r = getWidth() - 1;
            int b = getHeight() - 1;

            for (int i = 0; i < Splash.this.getBorderSize(); i++)
            {
                g.setColor(mBorderColor);
                g.drawLine(i, i, r - i, i);
                g.drawLine(i, i, i, b - i);
                g.drawLine(i, b - i, r - i, b - i);
                g.drawLine(r - i, i, r - i, b - i);
            }

            if (mImgBackground != null)
                g.drawImage(mImgBackground, mBorderSize, mBorderSize, mImgBackground.getWidth(null), mImgBackground.getHeight(null), null);

            // Paints the labels and text areas a second time, now over the image, so they stay
            // visible.
            paintComponents(g);
            g2d.setRenderingHints(oldRenderingHints);
        }
    }

    @Override
    public void setVisible(boolean b)
    {
        // Showing the window makes it displayable, which triggers addNotify. The following
        // paintNow then draws it at once instead of waiting for a repaint request.
        super.setVisible(b);
        if (b)
            paintNow();
    }

    /**
     * Set text for the App Name.
     * @param s
     */
    public void setAppName(String s)
    {
        mLblAppName.setText(s);
        // Resized to its new preferred size because Contents uses no layout manager and nothing
        // else would update its bounds.
        mLblAppName.setSize(mLblAppName.getPreferredSize());
        paintNow();
    }

    /**
     * paint the Splash now, thus ensuring that the SlpashScreen is drawn
     * at the start of you application without having to wait until the main
     * thread blocks or finishes.
     */
    public void paintNow()
    {
        Runnable painter = () -> {
            // getGraphics returns null while the frame is not displayable, so calls made before
            // setVisible(true) do nothing.
            Graphics g = getGraphics();
            if (g == null)
                return;
            toFront();
            paint(g);
        };

        // On the dispatch thread the painter runs directly, because invokeAndWait cannot be called
        // from that thread. Other threads block until the paint finishes.
        if (EventQueue.isDispatchThread())
            painter.run();
        else
        {
            try {
                EventQueue.invokeAndWait(painter);
            }
            catch (InterruptedException | InvocationTargetException e)
            {
                // If the paint is interrupted or fails, it is only logged at debug level and the
                // caller goes on.
                ALog.logDebug(e);
            }
        }
    }

    public void setMessage(String text)
    {
        mTxtMsgArea.setText(text);
        paintNow();
    }

    /**
     * Update without Clear.
     */
    @Override
    public void update(Graphics g)
    {
        // Skips the default background clear before painting, so the image and text are redrawn
        // without a blank frame in between.
        paint(g);
    }

    /**
     * Intended to give a specified number of second for timer.
     * Use this in the case that needs to automatically close the splash after a certain time has elapsed.
     * @param sec - specified number of seconds
     */
    public void setTimer(int sec)
    {
        // The delay is in milliseconds, so 3 seconds becomes 3000. Because repeats are off, the
        // window is disposed once, on the dispatch thread.
        Timer timer = new Timer(sec*1000, e -> { this.dispose(); });
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Mouse Handler for the Splash screen.
     */
    protected MouseAdapter mMouseHandler = new MouseAdapter()
    {
        // Screen position of the press and window position at that moment; both are null when no
        // drag is in progress.
        Point mouseAnchor = null;
        Point windowAnchor = null;

        @Override
        public void mousePressed(MouseEvent e)
        {
            mouseAnchor = e.getLocationOnScreen();
            windowAnchor = getLocation();
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            mouseAnchor = null;
            windowAnchor = null;
        }

        @Override
        public void mouseDragged(MouseEvent e)
        {
            // A drag with no recorded press is ignored.
            if (mouseAnchor == null)
                return;
            // Moves the window by the distance the pointer has travelled since the press. For
            // example, with the window at (659,339), a press at (700,350) and a drag to (720,360),
            // the window moves to (679,349).
            Splash.this.setLocation(windowAnchor.x + e.getLocationOnScreen().x - mouseAnchor.x, windowAnchor.y + e.getLocationOnScreen().y - mouseAnchor.y);
        }
    };

    /** Test */
    public static void main(String[] args)
    {
        // Loads the background and icon from the install directory and opens the labelled layout.
        File imagePath = new File(AApp.getInstallDir(), "res/img/splashBG.jpg");
        File iconPath = new File(AApp.getInstallDir(), "res/img/icon32.png");
        Splash s = new Splash("Splash", "1.0-Development ", "Build 1.0.0", imagePath, iconPath);
        s.setVisible(true);
    }
}
