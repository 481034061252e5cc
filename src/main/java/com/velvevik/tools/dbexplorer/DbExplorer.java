/*
 * Hosts a DbExplorerPanel in a top-level frame whose File menu can load a Db from disk or close
 * the window. The constructor builds the menu and panel, sizes the frame, then hands the panel the
 * given Db if there is one. The Open... item later replaces that Db through mFileOpener, which
 * creates a fresh Db for each chosen file. A static block sets the process-wide Swing look and
 * feel once, at class initialization, before any window is built.
 */
package com.velvevik.tools.dbexplorer;

import com.pribefen.plaf.InnovusLookAndFeel;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbReader;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.AImageIcon;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.serial.UpdXmlReader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileFilter;

/**
 * A simple Db explorer window.
 */
public class DbExplorer extends JFrame
{
    protected DbExplorerPanel mExplorerPanel = null;
    
    /**
     * Accepts null, leaving the panel empty until a file is opened. mFileOpener, although declared
     * further down, is already assigned when createMenuBar runs here, because instance field
     * initializers run before the constructor body.
     */
    public DbExplorer(Db db)
    {
        super("DbExplorer");
        
        File iconPath = new File(AApp.getInstallDir(),
                "res/img/icon32.png");
        ImageIcon icon = new AImageIcon(iconPath.getPath());
        setIconImage(icon.getImage());
        // Closing disposes only this frame and does not call System.exit.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setJMenuBar(createMenuBar());

        GridBagManager gb = new GridBagManager(getContentPane());
        mExplorerPanel = new DbExplorerPanel("Design Explorer");
        gb.add(mExplorerPanel, GridBagManager.FILLALL);
        pack();
        
        if (db != null) {
            mExplorerPanel.setDb(db);
        }
    }
    
    public DbExplorer()
    {
        this(null);
    }
    
    protected JMenuBar
    createMenuBar()
    {
        JMenuBar mb = new JMenuBar();
        
        JMenu m = new JMenu("File");
        m.setMnemonic(KeyEvent.VK_F);
        mb.add(m);
            JMenuItem mi = new JMenuItem("Open...", KeyEvent.VK_O);
            mi.addActionListener(mFileOpener);
            m.add(mi);
            mi = new JMenuItem("Exit", KeyEvent.VK_X);
            mi.addActionListener(UIUtil.getCloser(this));
            m.add(mi);
            
        return mb;
    }
    
    protected ActionListener mFileOpener = new ActionListener()
    {
        public void
        actionPerformed(ActionEvent e)
        {
            AFileChooser fc = new AFileChooser();
            fc.addChoosableFileFilter(OrbitIO.OIO_FILE_FILTER);
            AFileFilter updXmlFilter
            = new AFileFilter("updxml", "UPD XML Files");
            fc.addChoosableFileFilter(updXmlFilter);
            fc.setAcceptAllFileFilterUsed(false);
            fc.setFileFilter(OrbitIO.OIO_FILE_FILTER);
            // Cancelling or closing the dialog leaves the current Db in place.
            if (fc.showOpenDialog(DbExplorer.this)
                    != JFileChooser.APPROVE_OPTION) {
                return;
            }
            File f = fc.getSelectedFile();
            // The active filter, compared by identity with the two filter objects, picks the
            // reader; updXmlFilter is built anew on each invocation, so the comparison matches
            // only the instance added above.
            FileFilter ff = fc.getFileFilter();
            Db db = OrbitIO.createDb();
            if (ff == OrbitIO.OIO_FILE_FILTER) {
                DbReader dbr = new DbReader(db);
                // On a failed read the new Db is dropped and the panel keeps what it showed; only
                // this branch records the source file on the Db.
                if (dbr.read(f.getPath())) {
                    db.setFile(f);
                    mExplorerPanel.setDb(db);
                }
            }
            else if (ff == updXmlFilter) {
                UpdXmlReader updr = new UpdXmlReader();
                if (updr.loadUpdXml(db, f)) {
                    mExplorerPanel.setDb(db);
                }
            }
        }
    };
    
    static {
        // Runs once at class initialization and changes UIManager for the whole process; if the
        // look and feel is rejected, the error is logged and Swing keeps its current one.
        System.setProperty("swing.boldMetal", "false");
        try {
            UIManager.setLookAndFeel(new InnovusLookAndFeel());
        }
        catch (UnsupportedLookAndFeelException e) {
            ALog.logError(e);
        }
    }
    
    public static DbExplorer
    showWindow()
    {
        DbExplorer explorer = new DbExplorer();
        explorer.setVisible(true);
        return explorer;
    }
    
    /**
     * Same title as the frame uses, for embedding the explorer elsewhere without a window.
     */
    public static DbExplorerPanel
    createExplorerPanel()
    {
        return new DbExplorerPanel("Design Explorer");
    }
    
    public static void
    main(String[] args)
    {
        showWindow();
    }
}
