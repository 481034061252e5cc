package com.velvevik.acl.ui;

import com.velvevik.acl.ABrowserControl;
import com.velvevik.acl.app.ABuildInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.OverlayLayout;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLEditorKit;

public class About extends JDialog {
    /**
     * HTML pane shared by the constructor and setScrollText; it must exist before setScrollText is
     * first called near the end of the constructor.
     */
    protected JTextPane mTxtPaneScrollArea;
    /**
     * Stays hidden until setCheckForUpdate is given a non-null action.
     */
    protected JButton mBtnUpdateCheck;

    /**
     * Constructor for About.
     */
    public About(Frame owner, String titleBarName,
                 String name, String version, String copyright, String scrolltext,
                 Image imgHead, Image imgFoot, Image imgBackground, Color colorBackground, int imgHeadBorderThickness) {
        // false makes the dialog non-modal, so showing it does not block the owner frame.
        super(owner, false);
        setTitle("About " + titleBarName);
        setResizable(false);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);        
        if (colorBackground != null) {
            setBackground(colorBackground);
        }
        // Left and right inset in pixels, used for the name, version, build line and scroll pane.
        int insetX = 16;
        
        // The build line always comes from ABuildInfo, whatever the version argument holds; that
        // argument only fills lblAppVersion.
        String buildInfo = String.format("Build %s (%s)",  ABuildInfo.getVersion(),  ABuildInfo.getTimestamp());

        // title
        JPanel contentPanel = new JPanel();
        GridBagManager gbu = new GridBagManager(contentPanel);
        if (imgHead != null){
            JLabel lblHead = new JLabel(new AImageIcon(imgHead));
            // A thickness of 0 means no border; any other value draws a white LineBorder of that
            // width around the header image.
            if(imgHeadBorderThickness != 0) {
                Border b2 = new LineBorder(Color.WHITE, imgHeadBorderThickness);
                lblHead.setBorder(b2);
            }
            gbu.addNl(lblHead, GridBagManager.FILLX_REMAINX.noInsets());
        }

        JLabel appName = new JLabel(name);
        gbu.add(appName, GridBagManager.FILLX.insets(4, insetX, 0, insetX));        
        Font font = new Font("SansSerif", Font.BOLD, 24);
        appName.setFont(font);
        appName.setForeground(new Color(204, 0, 0));
        appName.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        gbu.newline();
        JLabel lblAppVersion = new JLabel();
        gbu.add(lblAppVersion, GridBagManager.RIGHT.insets(0, insetX, 0, insetX));
        
        font = new Font("Arial", Font.BOLD, 14);
        lblAppVersion.setFont(font);
        lblAppVersion.setForeground(new Color(0x606060));
        lblAppVersion.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        gbu.newline();
        // A non-editable JTextField rather than a JLabel, so the build string can be selected and
        // copied; the empty border and non-opaque setting make it look like a label.
        JTextField txtAppBuild = new JTextField(buildInfo);
        gbu.add(txtAppBuild, GridBagManager.FILLX.insets(0, insetX, 0, insetX));
        txtAppBuild.setEditable(false);
        txtAppBuild.setForeground(Color.DARK_GRAY);    
        txtAppBuild.setSelectedTextColor(Color.WHITE);
        txtAppBuild.setSelectionColor(Color.BLACK);

        txtAppBuild.setBorder(BorderFactory.createEmptyBorder());
        font = new Font("SansSerif", Font.PLAIN, 10);
        txtAppBuild.setFont(font);
        txtAppBuild.setHorizontalAlignment(SwingConstants.RIGHT);
        // Caret at 0 keeps the start of the build string in view when the field is narrower than
        // its text.
        txtAppBuild.setCaretPosition(0);
        txtAppBuild.setOpaque(false);
        
        gbu.newline();
        // With a background image, every paint first fills the clip area with black at alpha 128
        // of 255, which darkens the image behind the text; with no image, it paints normally.
        mTxtPaneScrollArea = 
        new JTextPane () {
            public void paintComponent(Graphics g) {
                if (imgBackground != null) {
                    g.setColor(new Color(0, 0, 0, 128));
                    Rectangle r =  g.getClipBounds();
                    g.fillRect(r.x, r.y, r.width, r.height);
                }
                super.paintComponent(g);                     
            }    
        } ;
        HTMLEditorKit ek = new HTMLEditorKit();
        mTxtPaneScrollArea.setEditorKit(ek);
        mTxtPaneScrollArea.setEditable(false);
        mTxtPaneScrollArea.setOpaque(false);
        mTxtPaneScrollArea.setForeground(Color.DARK_GRAY);
        // Alpha 0 together with setOpaque(false) lets the darkened overlay or the panel background
        // show through.
        mTxtPaneScrollArea.setBackground(new Color(0, 0, 0, 0));
        mTxtPaneScrollArea.setSelectedTextColor(Color.white);
        mTxtPaneScrollArea.setSelectionColor(Color.darkGray);

        // getDescription gives the href exactly as written in the HTML, which is then passed to
        // ABrowserControl.displayURL.
        mTxtPaneScrollArea.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                ABrowserControl.displayURL(e.getDescription());
            }
        });

        JScrollPane scrollPane = 
                new JScrollPane(mTxtPaneScrollArea);
                
        // With no horizontal scroll bar, the HTML wraps to the pane width and only scrolls
        // vertically.
        scrollPane.setHorizontalScrollBarPolicy(
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

        scrollPane.setOpaque(false);
        scrollPane.setBackground(new Color(0, 0, 0, 0));
        scrollPane.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
        
        // Makes the scroll pane's child components, such as its viewport, non-opaque too;
        // otherwise they would paint an opaque background over the image.
        Component[] comps = scrollPane.getComponents();
        for (int i = 0; i < comps.length; i++) {
                ( (JComponent) comps[i]).setOpaque(false);
        }

        gbu.add(scrollPane, GridBagManager.FILLALL.insets(0, insetX, 0, insetX));

        gbu.newline();
        // copyright
        JPanel pnlCopyright = gbu.pushFillXRemainX();
        pnlCopyright.setOpaque(false);
        pnlCopyright.setBackground(new Color(0, 0, 0, 0));
         
        if(copyright != null && !copyright.isBlank()){
            JTextPane txtCopyright = (JTextPane)gbu.add(new JTextPane(), GridBagManager.FILLX.insetVert(12));
            txtCopyright.setEditable(false);
            txtCopyright.setOpaque(false);
            txtCopyright.setText(copyright);
            font = new Font("Arial", Font.PLAIN, 9);
            txtCopyright.setFont(font);
            txtCopyright.setForeground(Color.DARK_GRAY);

            StyledDocument doc = txtCopyright.getStyledDocument();
            SimpleAttributeSet center = new SimpleAttributeSet();
            StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
            doc.setParagraphAttributes(0, doc.getLength(), center, false);
        }else{
            gbu.add(new JLabel(), GridBagManager.FILLX.insetVert(12));
        }
         
        mBtnUpdateCheck = new JButton();
        gbu.add(mBtnUpdateCheck,GridBagManager.RIGHT);
        font = new Font("SansSerif", Font.PLAIN, 10);
        mBtnUpdateCheck.setFont(font);
        mBtnUpdateCheck.setContentAreaFilled(false);
        mBtnUpdateCheck.setForeground(Color.DARK_GRAY); 

        // An alignment of 1.0 is the right edge.
        mBtnUpdateCheck.setAlignmentX(1.0f);
        
        mBtnUpdateCheck.setMargin(new Insets(1,1,1,1));
        mBtnUpdateCheck.setText("Check for updates");
        mBtnUpdateCheck.setVisible(false);
        
        gbu.popNl();   
        lblAppVersion.setText(version);
         
        // footer 
        if (imgFoot != null) {
            JLabel lblFoot = new JLabel(new AImageIcon(imgFoot));
            gbu.addNl(lblFoot, GridBagManager.FILLX_REMAINX.noInsets());
        }
        // content pane config
        JPanel content = new JPanel();
        setContentPane(content);
        content.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
        // Both children share the same area. The content panel, added first at index 0, is painted
        // on top of the background label, and the matching alignments pin both to the same corner.
        content.setLayout(new OverlayLayout(content));
        
        contentPanel.setAlignmentX(1.0f);
        contentPanel.setAlignmentY(0.0f);        
        content.add(contentPanel);         
        JLabel lblBackgroundImage = null;
        if (imgBackground != null) {
            lblBackgroundImage = new JLabel();
            lblBackgroundImage.setIcon(new AImageIcon(imgBackground));
            lblBackgroundImage.setAlignmentX(1.0f);
            lblBackgroundImage.setAlignmentY(0.0f);
            content.add(lblBackgroundImage);
            // A non-opaque content panel lets the background image show through.
            contentPanel.setOpaque(false);
 
        }else {
            contentPanel.setOpaque(true);
            // Without an image, the panel paints the given color, or a fully transparent color
            // when none is given.
            contentPanel.setBackground(colorBackground == null ? new Color(0, 0, 0, 0) : colorBackground);
        }
            
        // size
        if (lblBackgroundImage  != null) {                                 
            // With a background image, preferred, current, minimum and maximum sizes are all
            // pinned to the label's size.
            Dimension dim = lblBackgroundImage.getSize();
            setPreferredSize(dim);
            setSize(dim);
            setMaximumSize(dim);
            setMinimumSize(dim);
        }else {
            // Without an image, the scroll area is as wide as the build field's preferred width
            // and 250 pixels high.
            int w = txtAppBuild.getPreferredSize().width;
            scrollPane.setPreferredSize(new Dimension(w, 250));
        }
        pack();

        // The scroll text is set after pack, so the dialog's size is computed before the HTML is
        // loaded.
        setScrollText(scrolltext);

        UIUtil.enableEscapeClose(this, null);
        UIUtil.center(this); 
        
        // Losing activation, for example by clicking the owner window, closes the dialog through
        // UIUtil.closeWindow; windowClosed does nothing.
        addWindowListener( new WindowAdapter() { 
            public void windowDeactivated(WindowEvent e) { 
                UIUtil.closeWindow(About.this);
            } 
            public void windowClosed(WindowEvent e) {
            } 
        });  
          
    }

    /**
     * Wraps the text in a fixed style block and a body element without escaping it, so markup in
     * the text is rendered; a null text is appended as the word "null". The caret is then set to 0
     * so the view starts at the top.
     */
    public void setScrollText(String text) {
        String st = 
         "<style type='text/css'>body {color: #404040; font-size: 12pt; font-family: arial, sans-serif}</style><body>" +
        text + "</body>";
         
        mTxtPaneScrollArea.setText(st); 
        mTxtPaneScrollArea.setCaretPosition(0);
        mTxtPaneScrollArea.requestFocus();
    }
    
    /**
     * A null action hides the button. Otherwise setAction reconfigures the button from the
     * action's properties, which can replace the default "Check for updates" label.
     */
    public void setCheckForUpdate(Action action) {
        mBtnUpdateCheck.setAction(action);
        mBtnUpdateCheck.setVisible(action != null);
    }
    
    /**
     * Lets the dialog be dragged by a component. mousePressed records the press point, and
     * mouseDragged shifts the dialog by how far the pointer has moved from it. For example, a
     * press at (10,5) and a drag to (30,8) move a dialog at (100,200) to (120,203).
     */
    protected class WindowEventHandler
    implements MouseListener, MouseMotionListener
    {
        /**
         * The press point is in the source component's coordinates and is shared by mousePressed
         * and mouseDragged.
         */
        protected Point mPtPressOrigin = new Point();

        // MouseListener
        public void mouseClicked(MouseEvent e) { }
        public void mouseEntered(MouseEvent e) { }
        public void mouseExited(MouseEvent e) { }

        public void mousePressed(MouseEvent e) {
             
            mPtPressOrigin.x = e.getX();
            mPtPressOrigin.y = e.getY();
        }

        public void mouseReleased(MouseEvent e) { }
    

        // MouseMotionListener
        public void mouseDragged(MouseEvent e) {
             
          Point p = About.this.getLocation();
          About.this.setLocation(p.x + e.getX() - mPtPressOrigin.x,
                                      p.y + e.getY() - mPtPressOrigin.y);
        }
        public void mouseMoved(MouseEvent e) {} 
    }
     
}
