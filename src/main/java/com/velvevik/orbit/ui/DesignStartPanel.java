/*
 * Builds a scrollable start page with three areas: a guide area showing the version and New/Open
 * buttons, a home area listing design files under two base directories, and a right column of
 * recently used designs with image previews. The previews come from a workspace view listener that
 * registerDockingUI adds once. When a 2D design view closes, the listener encodes its canvas image
 * as Base64 PNG and hands it to the workspace, and RecentPanel later decodes it. The constructor
 * already fills the recent column through RecentPanel's own setup. Calling reload registers the
 * listener, refreshes the recent column and fills the home area's directory listings. The
 * recent-list sort order is kept in Settings and read again on every load.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFile;
import com.velvevik.acl.ALog;
import com.velvevik.acl.StreamIterableIterator;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.app.ViewAdapter;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.ui.ADropDownAction;
import com.velvevik.acl.ui.AImageIcon;
import com.velvevik.acl.ui.AclResources;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.common.KeyBindingUI;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.OrbitGuiWS;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.plaf.basic.BasicButtonUI;

public class DesignStartPanel extends JPanel {
    
    /**
     * Settings section and key that hold the recent-list sort order; the stored value is one of
     * the two PAGE_RECENT_SORT_* strings, and opening order is used when nothing is stored.
     */
    static final String SECTION_START_PAGE = "StartPage";
    static final String PAGE_RECENT_SORT   = "RecentSort";
    
    static final String PAGE_RECENT_SORT_OPEN      = "Opening";
    static final String PAGE_RECENT_SORT_LAST      = "LastModified";
    static final String PAGE_DEFAULT_RECENT_SORT   = PAGE_RECENT_SORT_OPEN;
    
    static final Color COLOR_BG = new Color(77, 81, 87);
    /**
     * Static, so the view listener is added to the workspace at most once per process however
     * often reload runs; it stays false when the workspace was null, so a later call tries again.
     */
    static boolean isRegistered = false;
    /**
     * Read once per instance; when false, GuidePanel paints only its plain COLOR_BG background and
     * skips the image.
     */
    protected boolean mUseBgImg = (Boolean) Settings.get("GUI", "DesignsStartPanelUseBackgroundImage", true);
    
    /**
     * Pixel sizes: RIGHT_WIDTH is the width of each recent preview, and LEFT_WIDTH the preferred
     * width of the guide and home panels.
     */
    static final int PADDING_TOP     = 30;
    static final int PADDING_LEFT    = 30;
    static final int PADDING_LEFT_L1 = 40;
    static final int RIGHT_WIDTH     = 250;
    static final int LEFT_WIDTH      = 590;

    public static void registerDockingUI() {
        if(isRegistered)
            return;
        
        OrbitIO app = OrbitIO.getApp();
        OrbitGuiWS ws   = app.getWorkspace();
        if(ws==null)
            return;
        
        // For a closing DesignView2D the current canvas image is stored as that design's snapshot;
        // true is returned for every view, whether or not a snapshot was taken.
        ViewAdapter viewListener = new ViewAdapter() {
            @Override
            public boolean viewClosing(AAppView view) {
                if(view instanceof DesignView2D) {
                    DesignView2D v2d = (DesignView2D) view;
                    Image image      = v2d.getCanvas().getImage();
                    updateDesignSnapshot(v2d.getDb(), image);
                }
                return true;
            }
        };
        
        ws.addViewListener(viewListener);
    
        isRegistered = true;
    }
    /**
     * Writes the image with ImageIO in the given format into memory and Base64-encodes those
     * bytes; any exception is swallowed and null is returned instead.
     */
    public static String encodeToString(BufferedImage image, String type) {
        String imageString = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
     
        try {
            ImageIO.write(image, type, bos);
            byte[] imageBytes = bos.toByteArray();
     
            Base64.Encoder encoder = Base64.getEncoder();
            imageString = encoder.encodeToString(imageBytes);
     
            bos.close();
        } catch (Exception e) {}

        return imageString;
    }
    
    /**
     * Inverse of encodeToString; null or malformed Base64 throws inside the try and yields null,
     * and ImageIO.read also returns null for bytes it cannot read, so DesignPreviewPanel then
     * shows "No Preview Available".
     */
    public static BufferedImage decodeToImage(String imageString) {
        BufferedImage image = null;
        
        try {
            Base64.Decoder decoder = Base64.getDecoder();
            byte[] imageByte  = decoder.decode(imageString);
            ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
            image = ImageIO.read(bis);
            bis.close();
        } catch (Exception e) { }

        return image;
    }
    
    /**
     * Copies any Image into an ARGB BufferedImage because ImageIO.write needs a RenderedImage; the
     * image must already be loaded, since getWidth and getHeight with a null observer return -1
     * until the size is known.
     */
    private static String encodeSnapshot(Image img) {
        BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D bGr = bimage.createGraphics();
        bGr.drawImage(img, 0, 0, null);
        bGr.dispose();
        return encodeToString(bimage, "png");
    }
    /**
     * Unsaved designs with no file get no snapshot; the snapshot is keyed by the design's file,
     * which is how loadDesigns finds it again.
     */
    protected static void updateDesignSnapshot(Db db, Image image) {
        if(db==null || db.getFile()==null || image==null)
            return;

        OrbitGuiWS ws = OrbitIO.getGuiWorkspace();
        if(ws==null)
            return;

        File f = db.getFile();
        ws.updateSnapshot(f, encodeSnapshot(image));
    }
    
    /**
     * The top slot mWorkspaces stays empty until loadWorkspaces fills it; below it sit the fixed
     * Get Started links (guide PDF, key bindings).
     */
    public class HomePanel extends JPanel {
        private JPanel mWorkspaces = new JPanel();
        HomePanel() { 
            setPreferredSize(new Dimension(LEFT_WIDTH, 900));
            GridBagManager l = new GridBagManager(this);
            l.add(mWorkspaces, GridBagManager.FILLX.width(1));
            l.newline();
            JLabel startLabel = createParagraph("Get Started");
            l.add(startLabel, GridBagManager.LEFT.insets(PADDING_TOP, PADDING_LEFT, 0, 0));
            l.newline();
            
            JButton docBtn = createListItem("Document");
            docBtn.addActionListener(e -> {
                // Resolved against the application's install directory; if the desktop cannot open
                // it, only an error is logged.
                File docLocation = new File(AApp.getInstallDir(), "docs/OrbitIO_GettingStartedGuide.pdf");
                try {
                    Desktop.getDesktop().open(docLocation);
                 } catch (IOException err) {
                    ALog.logError("Cannot open '%s'", docLocation);
                 }
            });
            
            l.add(docBtn, GridBagManager.LEFT.insets(10, PADDING_LEFT, 0, 0));
            l.newline();            
            l.add(new JSeparator(), GridBagManager.FILLX.insets(2, PADDING_LEFT_L1, 2, 60));
            l.newline();
            
            JButton keyBtn   = createListItem("Binding Keys");
            keyBtn.addActionListener(e -> {
                KeyBindingUI.showUI();
            });
            
            l.add(keyBtn, GridBagManager.LEFT.insets(10, PADDING_LEFT, 0, 0));
            l.newline();
            l.add(new JSeparator(), GridBagManager.FILLX.insets(2, PADDING_LEFT_L1, 2, 60));
            l.newline();
            
            l.addFillY();
            l.newline();
            l.addFillX();
            
            // Fully transparent, but paintComponent fills the panel black anyway.
            setBackground(new Color(255, 255, 255, 0));
        }
        /**
         * Flat 18pt white button with no fill or border, so it looks like a text link on the dark
         * background.
         */
        private JButton createListItem(String text) {
            JButton btn = new JButton(text);
            Font btnFont = btn.getFont().deriveFont(18f);
            
            btn.setOpaque(false);
            btn.setContentAreaFilled(false);
            btn.setBorderPainted(false);
            btn.setFont(btnFont);
            btn.setForeground(Color.WHITE);
            
            return btn;
        }
        /**
         * Clears and rebuilds the workspace listing: a recursive scan of the shdb_root_dir system
         * property, then a flat listing of the working directory; either section is skipped when
         * its property is unset.
         */
        public void loadWorkspaces() {
            mWorkspaces.removeAll();
            GridBagManager l = new GridBagManager(mWorkspaces);
            mWorkspaces.setMaximumSize(new Dimension(9000, 900));
            mWorkspaces.setBackground(Color.BLACK);
            loadWorkspace(l, System.getProperty("shdb_root_dir"), "SHDB Workspace", true);
            loadWorkspace(l, System.getProperty("user.dir"), "Workspace", false);
        }

        private void loadWorkspace(GridBagManager l, String baseDirPath, String title, boolean recursive) {
            if(baseDirPath==null)
                return;
            
            File baseDir = new File(baseDirPath);
            ArrayList<File> files = new ArrayList<>();
            // The walk stops after 10 seconds of wall-clock time, checked after each path, keeping
            // the files found so far; an IOException also ends the walk with the partial list.
            if(recursive) { // for shdb_root_dir
                long startTime = System.currentTimeMillis();
                try (Stream<Path> paths = Files.walk(baseDir.toPath())) {
                    Iterator<Path> iterator = new StreamIterableIterator<>(paths).iterator();
                    while(iterator.hasNext()) {
                        Path p = iterator.next();
                        if(AFile.isFileReadable(p.toFile()) && AclResources.OIO_FILE_FILTER.isExtFile(p.toFile())) {
                            files.add(p.toFile());
                        }

                        if(System.currentTimeMillis() - startTime > 10000) {
                            break;
                        }
                    }
                } catch (IOException e) {
                }
            } else {
                // Only direct children are listed here, with no readability check.
                for(File f : baseDir.listFiles()) {
                    if(AclResources.OIO_FILE_FILTER.isExtFile(f)) {
                        files.add(f);
                    }
                }
            }
            
            // Newest first, so the ten entries shown below are the most recently modified.
            files.sort(Comparator.comparingLong(File::lastModified).reversed());

            JLabel ws = (JLabel) l.add(createParagraph(title), GridBagManager.LEFT.insets(PADDING_TOP, PADDING_LEFT, 0, 0));
            ws.setToolTipText(baseDir.getAbsolutePath());
            l.newline();
            JLabel subTitle = createSubParagraph(baseDirPath);
            l.add(subTitle, GridBagManager.LEFT.width(2).insets(0, PADDING_LEFT, 0, 0));
            l.newline();
            l.addFillX();
            l.addFillX();
            l.newline();
            
            // Each subtitle is cut so name plus subtitle fit 40 characters: a name of 8 characters
            // leaves 32, so "a/b/c" becomes "(a/b/c)" and a 50-character subtitle becomes its
            // first 32 characters plus "...)". Names longer than 40 characters get no subtitle.
            for(int i=0;i<10 && i < files.size(); i++) {
                File f = files.get(i);
                String text = f.getName();
                final int maxLength = 40 - text.length();
                String subText = getFileSubtitle(f);
                if(maxLength >= 0) {
                    if(subText.length() <= maxLength) {
                        subText = String.format("(%s)", subText);
                    } else {
                        subText = String.format("(%s...)", subText.substring(0, maxLength));
                    }
                } else {
                    subText = "";
                }
                JButton fileBtn = createListItem(text);
                // Opening goes through the command processor with the file converted by
                // Cp.getFileAsArgument, the same route used by the preview buttons.
                fileBtn.addActionListener(e -> Cp.exec("OrbitIO.openDesign(%s)", Cp.getFileAsArgument(f)) );
                fileBtn.setToolTipText(f.getPath());
                l.add(fileBtn, GridBagManager.LEFT.insets(10, PADDING_LEFT, 0, 0));
                // The subtitle is a second flat button in the right column; it has no action.
                l.add(createListItem(subText), GridBagManager.RIGHT.insets(10, 0, 0, PADDING_LEFT+PADDING_LEFT));
                l.newline();
                l.add(new JSeparator(), GridBagManager.FILLX.insets(2, PADDING_LEFT_L1, 2, 60).width(2));
                l.newline();
            }
        }
        /**
         * Fills the whole panel black after the default painting.
         */
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Dimension d = getSize();
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, d.width, d.height);
        }
    }
    /**
     * Joins up to three parent directory names with "/", nearest last: /home/u/proj/designs/x.oio
     * gives "u/proj/designs". A null file gives "...", and a file with no parent gives "".
     */
    static String getFileSubtitle(File f) {
        if(f==null) return "...";
        String res = "";
        f = f.getParentFile();
        for(int i=0;i<3 && f!=null;i++, f=f.getParentFile()) {
            if(res.isEmpty())
                res = f.getName();
            else
                res = f.getName() + "/" + res;
        }
        return res;
    }
    /**
     * The preview (or placeholder text) fills the center, and a label button with subtitle and
     * name sits below; both open the same design.
     */
    public class DesignPreviewPanel extends JPanel {
        
        public DesignPreviewPanel(File file, Image img) {
            setBackground(COLOR_BG);
            setLayout(new BorderLayout());

            String fileName = file.getName();

            // Preview
            JButton preview = new JButton();
            // The placeholder is 100 pixels high, while a real preview gets 160.
            if(img==null) {
                preview.setText("No Preview Available");
                preview.setMinimumSize(new Dimension(RIGHT_WIDTH, 100));
                preview.setPreferredSize(new Dimension(RIGHT_WIDTH, 100));
            } else {
                AImageIcon icon = new AImageIcon(getFitImage(img, RIGHT_WIDTH));
                preview.setIcon(icon);
                preview.setMinimumSize(new Dimension(RIGHT_WIDTH, 160));
                preview.setPreferredSize(new Dimension(RIGHT_WIDTH, 160));
            }
            preview.setForeground(Color.WHITE);
            preview.setContentAreaFilled(false);
            ActionListener openDesign = (e) -> Cp.exec("OrbitIO.openDesign(%s)", Cp.getFileAsArgument(file));
            preview.addActionListener(openDesign);
            
            add(preview, BorderLayout.CENTER);

            // Small-font parent subtitle on the first line and the file name on the second, inside
            // an HTML label.
            JButton fileBtn = new JButton(String.format("<html><div text-align:center><font size=2>%s</font><br/>%s</div></html>", getFileSubtitle(file), fileName));
            fileBtn.setMinimumSize(new Dimension(RIGHT_WIDTH, 42));
            fileBtn.setPreferredSize(new Dimension(RIGHT_WIDTH, 42));
            fileBtn.setForeground(Color.WHITE);
            fileBtn.setContentAreaFilled(false);
            fileBtn.setToolTipText("Open Design " + file.getPath());
            fileBtn.addActionListener(openDesign);            
            
            add(fileBtn, BorderLayout.SOUTH);
        }
        /**
         * A height of -1 keeps the aspect ratio: a 1000x600 image becomes 250x150.
         */
        private Image getFitImage(Image img, int width) {
            return img.getScaledInstance(width, -1, Image.SCALE_SMOOTH);
        }
    }

    /**
     * The title button carries a drop-down menu for choosing the sort order; mRecentPanel holds
     * the previews and is rebuilt by loadDesigns.
     */
    public class RecentPanel extends JPanel {
        final JPanel mRecentPanel =  new JPanel();
        final JButton mTitleBtn;
        RecentPanel() {
            GridBagManager l = new GridBagManager(this);
            mTitleBtn = createParagraphButton("Recent");
            // Remove button background.
            UIUtil.makeToolBarButton(mTitleBtn);
            mTitleBtn.setRolloverEnabled(false);
            
            JPopupMenu menu = createContextMenu();
            JButton dropBtn = ADropDownAction.makeButton(menu, mTitleBtn);
            
            l.add(mTitleBtn, GridBagManager.LEFT.insets(PADDING_TOP, PADDING_LEFT,   0, 0));
            l.add(dropBtn  , GridBagManager.LEFT.insets(PADDING_TOP, 0,   0, 0));
            l.addFillX();
            
            
            l.newline();
            l.add(mRecentPanel, GridBagManager.LEFT.width(3).insets(PADDING_TOP, PADDING_LEFT, 0, 0));
            l.newline();
            l.addFillY();
            l.newline();
            mRecentPanel.setBackground(COLOR_BG);
            setBackground(COLOR_BG);
            setPreferredSize(new Dimension(RIGHT_WIDTH + 50, 900));
            
            updateSort();
            
        }
        /**
         * Both branches reload the list and differ only in the title text; the sorting itself
         * happens in loadDesigns, which reads the setting again.
         */
        private void updateSort() {
            String sort = (String) Settings.get(SECTION_START_PAGE, PAGE_RECENT_SORT, PAGE_DEFAULT_RECENT_SORT);
            if(PAGE_RECENT_SORT_OPEN.equals(sort)) {
                mTitleBtn.setText("Recent");
                loadDesigns();
            } else {
                mTitleBtn.setText("Recent (Last Modified)");
                loadDesigns();
            }
        }
        /**
         * Each action stores the chosen order, saves the StartPage section at once, and refreshes
         * the title and list.
         */
        public JPopupMenu createContextMenu() {
            JPopupMenu menu = new JPopupMenu();
            
            final Action sortByOpDate = new AbstractAction("Sort By Opening Date", OrbitIcons.EMPTY16x16) {
               
                @Override
                public void actionPerformed(ActionEvent e) {
                    Settings.set(SECTION_START_PAGE, PAGE_RECENT_SORT, PAGE_RECENT_SORT_OPEN);
                    Settings.save(SECTION_START_PAGE);
                    updateSort();
                }
            };
            menu.add(sortByOpDate);
            
            final Action sortByLMDate = new AbstractAction("Sort By Last Modified Date", OrbitIcons.EMPTY16x16) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Settings.set(SECTION_START_PAGE, PAGE_RECENT_SORT, PAGE_RECENT_SORT_LAST);
                    Settings.save(SECTION_START_PAGE);
                    updateSort();
                }
            };
            menu.add(sortByLMDate);
            return menu;
        }

        /**
         * Returns before clearing when there is no GUI workspace, so previous content stays. The
         * workspace's list is copied before sorting, so the sort never changes the workspace's own
         * order. Opening order keeps that order as given.
         */
        public void loadDesigns() {
            if(OrbitIO.getGuiWorkspace()==null) {
                return;
            }
            
            mRecentPanel.removeAll();
            GridBagManager l = new GridBagManager(mRecentPanel);
            
            OrbitGuiWS ws = OrbitIO.getGuiWorkspace();
            List<File> fs = new LinkedList<>(ws.getMostRecentUsedDesign());
            
            String sort = (String) Settings.get(SECTION_START_PAGE, PAGE_RECENT_SORT, PAGE_DEFAULT_RECENT_SORT);
            if(PAGE_RECENT_SORT_LAST.equals(sort)) {
                fs.sort(Comparator.comparingLong(File::lastModified).reversed());
            }
            
            String shdb  = System.getProperty("shdb_root_dir");
            int count = 0;
            for(File file : fs) {
                // With shdb_root_dir set, only designs whose absolute path starts with that string
                // are shown; at most five previews are added.
                if(shdb==null || file.getAbsolutePath().startsWith(shdb)) {
                    BufferedImage bimage = decodeToImage(ws.getMostRecentUsedDesignSnapshot(file));
                    // Only the first preview has no top gap; the -10 left inset pulls each preview
                    // slightly left.
                    l.add(new DesignPreviewPanel(file, bimage), GridBagManager.LEFT.insets(count==0 ? 0 : PADDING_TOP, -10, 0, 0));
                    l.newline();
                    
                    if(++count >= 5)
                        break;

                }
            }
        }
    }
    /**
     * Shows the version with the build timestamp formatted as [M/d/yyyy], plus New and Open
     * buttons that create or open a design through the application.
     */
    public class GuidePanel extends JPanel {
        public GuidePanel() {
            OrbitApp app = OrbitIO.getApp();
            
            String date = new SimpleDateFormat("[M/d/yyyy]").format(app.getBuildTimestamp());
            JLabel versionLabel = createParagraph("Version: "+app.getVersion()+" "+date);
            JLabel startLabel = createTitle("Start Design...");
            JLabel openLabel  = createTitle("Open Existing Design...");
            
            JButton newBtn  = createButton("New...");
            JButton openBtn = createButton("Open...");
            
             newBtn.addActionListener(e -> OrbitIO.getApp().createDesign() );
            openBtn.addActionListener(e -> OrbitIO.getApp().getWorkspace().openDesign());
            
            GridBagManager l = new GridBagManager(this);
            l.add(versionLabel, GridBagManager.LEFT.insets(PADDING_TOP, PADDING_LEFT, 0, 0));
            l.newline();
            l.add(startLabel  , GridBagManager.LEFT.insets(10,    PADDING_LEFT+PADDING_LEFT, 0, 0));
            l.newline();
            l.add( newBtn     , GridBagManager.LEFT.insets(10,    PADDING_LEFT+PADDING_LEFT, 0, 0));
            l.newline();
            l.newline();
            l.add(openLabel   , GridBagManager.LEFT.insets(10,    PADDING_LEFT+PADDING_LEFT, 0, 0));
            l.newline();
            l.add( openBtn    , GridBagManager.LEFT.insets(10,    PADDING_LEFT+PADDING_LEFT, 0, 0));
            l.newline();
            l.addFillY();
            l.newline();
            l.addFillX();
            
            setBackground(COLOR_BG);
            setPreferredSize(new Dimension(LEFT_WIDTH, 305));
        }
        /**
         * Scales the start-page image to the current width on every paint (a height of -1 keeps
         * the aspect ratio) and draws it from the top-left over the background.
         */
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if(!mUseBgImg)
                return;
            
            Dimension d = getSize();
            Image background = OrbitImages.START_PAGE.getScaledInstance((int) d.getWidth(), -1, Image.SCALE_SMOOTH);
            g.drawImage(background , 0, 0, null);
        }
    } 
    
    /**
     * The text is wrapped in HTML so it is rendered as HTML; 24pt white.
     */
    static JLabel createParagraph(String text) {
        
        JLabel label = new JLabel("<HTML>" + text + "</HTML>");
        Font font = label.getFont().deriveFont(24f);

        label.setForeground(Color.WHITE);
        label.setFont(font);
        return label;
    }
    /**
     * The fixed 400px paragraph width wraps long directory paths; 12pt grey.
     */
    static JLabel createSubParagraph(String text) {
        
        JLabel label = new JLabel("<html><p style=\"width:400px\">" + text + "</p></html>");
        Font font = label.getFont().deriveFont(12f);
        
        label.setForeground(Color.GRAY);
        label.setFont(font);
        return label;
    }

    static JButton createParagraphButton(String text) {
        JButton label = new JButton("<HTML>" + text + "</HTML>");
        Font font = label.getFont().deriveFont(24f);

        label.setForeground(Color.WHITE);
        label.setFont(font);
        return label;
    }

    static JLabel createTitle(String text) {
        JLabel label = new JLabel("<HTML>" + text + "</HTML>");
        Font font = label.getFont().deriveFont(28f);
        
        label.setForeground(Color.WHITE);
        label.setFont(font);
        return label;
    }
    
    /**
     * Flat 18pt white button whose UI first draws a rounded outline inset 5 pixels from each edge,
     * darker while pressed, then the normal label; the previous rendering hints are restored after
     * painting.
     */
    static JButton createButton(String text) {
        JButton btn = new JButton(text);
        Font btnFont = btn.getFont().deriveFont(18f);
        
        btn.setOpaque(false);
        btn.setContentAreaFilled(false);
        btn.setBorderPainted(false);
        btn.setFont(btnFont);
        btn.setForeground(Color.WHITE);
         btn.setUI(new BasicButtonUI() {
             @Override
             public void update(java.awt.Graphics g, JComponent c) {
               Color fillColor = Color.WHITE;
               AbstractButton button = (AbstractButton) c;
               ButtonModel model = button.getModel();

               if (model.isPressed())  fillColor = fillColor.darker();
               else if (model.isRollover()) fillColor = fillColor.brighter();

               Graphics2D g2 = (Graphics2D) g;

               // Anti-Aliasing

               RenderingHints oldHints = g2.getRenderingHints();
               g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

               // Border
               g.setColor(fillColor);
               g.drawRoundRect(5, 5, c.getWidth() - 10, c.getHeight() - 10, 20, 20);

               paint(g, c);
               g2.setRenderingHints(oldHints);
             }
           });
         return btn;
    }
    

    
    /**
     * The guide panel sits above the home panel in the center, with the recent column to the east,
     * all inside one scroll pane.
     */
    protected final RecentPanel mRecentPanel;
    protected final HomePanel   mHomePanel;
    public DesignStartPanel() {

        mRecentPanel = new RecentPanel();
        mHomePanel   = new HomePanel();
        
        JPanel content = new JPanel(new BorderLayout());
        content.setBackground(COLOR_BG);
        
        JPanel midContent = new JPanel(new BorderLayout());
        midContent.setBackground(COLOR_BG);
        midContent.add(new GuidePanel(), BorderLayout.NORTH);
        midContent.add(mHomePanel, BorderLayout.SOUTH);
        
        
        content.add(midContent, BorderLayout.CENTER);
        content.add(mRecentPanel, BorderLayout.EAST);
        
        
        // Background
        JScrollPane pane = new JScrollPane(content);
        pane.getViewport().setBackground(Color.DARK_GRAY);
        
        GridBagManager l = GridBagManager.layout(this);
        l.add(pane, GridBagManager.FILLALL_REMAINX.insets(0));
        setBackground(COLOR_BG);
        
    }
    
    /**
     * Registers the snapshot listener if needed, then rebuilds the recent list and the workspace
     * listings.
     */
    public void reload() {
        registerDockingUI();
        mRecentPanel.loadDesigns();
        mHomePanel.loadWorkspaces();
    }

}
