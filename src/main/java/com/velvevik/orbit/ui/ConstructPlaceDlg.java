/*
 * Builds a per-database "Automatic Placement" dialog that collects clearance and run-time
 * constraints and an optional CSV rules file, then runs constructive placement on a background
 * thread. showMe keeps at most one dialog per current database in a static map, and the
 * window-closed handler removes it again. Pressing Place saves the constraint frame into the
 * SIP_Placement personality. It then either scripts placement of the selected design devices
 * through Cp, or calls ConstructivePlacement directly with the child list given at construction.
 * Two static listeners feed progress into the bar and status field, and a selection listener keeps
 * the Place button label showing the selected device count.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.optimizer.ConstructivePlacement;
import com.velvevik.acl.optimizer.genetic.AGeneticOptimizer;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AFileChooserControl;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.wb_route.BondRingDefinitionEditDlg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.WindowConstants;

public class ConstructPlaceDlg extends DbDialog
{
    /**
     * Static, so every dialog instance shares the path set by the most recently constructed
     * dialog; MyRunnable reads it at placement time, not at construction time.
     */
    protected static DevicePath mParentPath = null;
    public static final AFileFilter FileFilterCsv = AFileFilter.CSV;
    protected DeviceSelectionListener mSelectionListener;

    /**
     * Keyed by the database that is current when showMe runs; the windowClosed handler removes the
     * entry for the database current at close time.
     */
    static HashMap<Db, ConstructPlaceDlg> mDlgHashmap = new HashMap<Db, ConstructPlaceDlg>();
    private JProgressBar mProgressMeter;
    protected AGeneticOptimizer.GeneticOptimizerStatusListener mListener;
    private JTextField mImprovementStatus;
    protected JButton mPlaceButton;
    /**
     * Static like mParentPath. When null, MyRunnable takes the scripted path that places the
     * design's current selection; when non-null, it places exactly these devices.
     */
    protected static ArrayList <Device> mChildren;
    protected ConstructivePlacement.LoadListener mImproveListener;
    protected SimpleConstraintFrame mConstraintFrame;
    /**
     * Starts as null rather than an empty Optional, and holds an Optional only after
     * setPersonality has run in the constructor.
     */
    protected Optional<Personality> mPersonality = null;
    
    /**
     * An existing dialog for the current database is only made visible again and keeps its
     * original path and children; otherwise the constructor builds the dialog and shows it itself.
     */
    public static void showMe(Frame owner, DevicePath path, ArrayList<Device> children)
    {
        if (mDlgHashmap.get(OrbitIO.getCurDb()) != null)
        {
            mDlgHashmap.get(OrbitIO.getCurDb()).setVisible(true);
        } 
        else 
        {
            mDlgHashmap.put(OrbitIO.getCurDb(), new ConstructPlaceDlg(owner, path, children));
        }
    }
    /**
     * Looks up the SIP_Placement device personality for the template, creating one if necessary.
     * @param template the template the personality belongs to
     * @return true if the personality exists or was created, false if it could not be created.
     */
    protected boolean setPersonality(DeviceTemplate template) 
    {
        String personalityName = "SIP_Placement";
        mPersonality = Personality.getPersonality(  template, Personality.Type.DEVICE, personalityName   );
        
        if (!mPersonality.isPresent()) 
        {  
            String templateKeyStr = template.getKeyStr();
            // The missing personality is created through the command processor by a scripted
            // PersonalityUI.addPersonality call, which is passed the name, the template key string
            // and the green colour as a string; a null result is reported to the caller as false.
            Personality personality = (Personality) Cp.exec(
                    "com.velvevik.orbit.ui.PersonalityUI.addPersonality(\"%s\", "
                    + "com.velvevik.acl.db.std.Personality.Type.DEVICE, \"%s\", \"%s\")",
                    new Object[]{personalityName, templateKeyStr, AUtil.colorToString(Color.green)});
            if (personality == null) 
            {
                return false;
            }
            mPersonality = Optional.of(personality);
        }
        return true;
    }

    /**
     * Coalesces bursts of selection events. While a refresh is queued, further events are dropped,
     * and the flag is cleared on the event thread only after updateSelectionChange has run.
     */
    class DeviceSelectionListener implements Selection.SelectionListener 
    {
        public void selectionChanged(HashMap<DbClass, Selection.SelSet> set) 
        {
            if (selectionChanging) return;
            selectionChanging = true;
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    updateSelectionChange();
                    selectionChanging = false;
                }
            });
        }
    }

    protected boolean selectionChanging = false;
 
    /**
     * Counts the Device objects of the current database that are in its current selection and
     * shows the count on the Place button, so three selected devices give "Place (3)". Every
     * device in the database is scanned, so the cost grows with design size.
     */
    protected void updateSelectionChange() 
    {
        Selection s = Selection.getCurrentSelectionForDb(OrbitIO.getCurDb());
        int count = 0;
        Db db = OrbitIO.getCurDb();
        for (Device d : db.<Device>getObjects(Device.class)) 
        {
            if (s.contains(d)) 
            {
                count++;
            }
        }
        mPlaceButton.setText("Place ("+count+")");
        if (count == 0) 
        {
            mPlaceButton.setEnabled(true);
        } else 
        {
            mPlaceButton.setEnabled(true);
        }
    }
    @Override
    public void removeNotify() 
    {
        // Detaching the listener when the dialog leaves the display stops selection events from
        // reaching it. The step is skipped when no database is current.
        super.removeNotify();
        Db db = OrbitIO.getCurDb();
        if (db == null) return;

        Selection s = Selection.getCurrentSelectionForDb(db);
        if ( s != null && mSelectionListener != null)
        {
            s.removeSelectionListener(mSelectionListener);
        }
    }

    protected JButton mBtnClose;
    protected AFileChooserControl mFc;
    protected ConstructivePlacement mCp;
    private void saveConstraints(DeviceTemplate template)
    {
        // Writes the frame's constraint values into the personality, or passes null if
        // setPersonality could neither find nor create it.
        mConstraintFrame.doSave(mPersonality.orElse(null), template.getSubstrate(), false);
    }
    private ArrayList<Device> getChildren() {
        return mChildren;
    }
    protected MyRunnable mThread;

    /**
     * Runs one placement off the event thread. Each branch saves constraints first and checks a
     * non-empty rules path, returning silently if the file is unreadable. It then relabels Close
     * as "Stop" and disables Place for the run, and restores both afterwards. mThread is set
     * during the run, so the window-closing handler does not dispose the dialog mid-run.
     */
    public class MyRunnable implements Runnable 
    {
        public void run() {
            ArrayList<Device> children = getChildren();
            saveConstraints(mParentPath.getDeviceTemplate());
            if(mChildren == null) {
                mThread = this;
                if (!mFc.getTextField().getText().trim().isEmpty()) 
                {
                    try 
                    {
                        AFieldValidator.validateFileReadable(mFc.getTextField());
                    }
                    catch (Exception ex) 
                    {
                        return;
                    }
                }
                mBtnClose.setText("Stop");
                mPlaceButton.setEnabled(false);

                // Place the currently selected devices of the design
                Cp.exec("mCp = new com.velvevik.acl.optimizer.ConstructivePlacement ();");
                // The parent path string and the rules file, formatted as a script argument, are
                // substituted into the command, which runs on the mCp created by the preceding
                // script line.
                Cp.exec("mCp.placeSelectedFromDesign(\"%s\", %s);", mParentPath.toString(), Cp.getFileAsArgument(mFc.getPath()));
                mThread = null;
                mBtnClose.setText("Close");
                mPlaceButton.setEnabled(true);
            } else {
                mThread = this;
                mCp = new ConstructivePlacement();
                // A 50 ms Swing timer whose action repaints the canvas of the current view, cast
                // to DesignView2D; it is stopped at the end of the run.
                Timer timer = new Timer(50, e -> {
                    ((DesignView2D) OrbitIO.getCurView()).getCanvas().repaint();
                });
                if (!mFc.getTextField().getText().trim().isEmpty()) 
                {
                    try 
                    {
                        AFieldValidator.validateFileReadable(mFc.getTextField());
                    }
                    catch (Exception ex) 
                    {
                        return;
                    }
                }
                mBtnClose.setText("Stop");
                mPlaceButton.setEnabled(false);
                // Copies the children so the placement call receives its own list.
                ArrayList<Device> dlist = new ArrayList <Device>();
                for (Device d : children) {
                    dlist.add(d);
                }
                // An empty list is only logged as an error; the placement call below still runs.
                if(children.isEmpty()) {
                    ALog.logError("No devices selected, please select the devices you want to place.");
                }
                // mCp stays set for the duration of this call so the Close button can reach its
                // genetic optimizer and ask it to stop; it is cleared once the call returns.
                mCp.placeSelectedFromNode(mParentPath.escapedString(), dlist, mFc.getPath());
                mThread = null;
                mBtnClose.setText("Close");
                mCp = null;
                mPlaceButton.setEnabled(true);
                timer.stop();
            }
        }
    }

    public MyRunnable runThread() {
        // Each call starts a fresh thread and returns the runnable rather than the Thread, so
        // callers cannot join it.
        MyRunnable t = new MyRunnable();
        Thread thread = new Thread(t);
        thread.start();
        return t;
    }
    private ConstructPlaceDlg(Frame owner, DevicePath path, ArrayList<Device> children) 
    {
        // Constructor code that creates and displays the UI for entering the placement settings
        super(path.getDb(), owner);
        // Also overwrites the static parent path and children, which affects any other open
        // instance.
        setTitle("Automatic Placement");
        mParentPath = path;
        mChildren = children;
        // The window frame's close button is routed through the windowClosing handler below, which
        // disposes the dialog only when no placement is running.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        GridBagManager gb = new GridBagManager(this);

        JLabel label1 = new JLabel("Place  Devices on ");
        gb.add(label1, GridBagManager.LEFT);
        gb.newline();
        // The constraint frame edits only these three constraints: device-to-device clearance,
        // device-to-parent clearance and time to run.
        Constraint.DescriptorList descList = new Constraint.DescriptorList();
        descList.add(Constraint.DEVICE_TO_DEVICE_CLEAR);
        descList.add(Constraint.DEVICE_TO_PARENT_CLEAR);
        descList.add(Constraint.TIME_TO_RUN);
     // Add a constraint frame - showing some of the constraints
        setPersonality(path.getDeviceTemplate());
        gb.newline();
        // If setPersonality failed, the frame receives a null personality; the substrate comes
        // from the last device on the path.
        mConstraintFrame = new SimpleConstraintFrame(descList, mPersonality.orElse(null), path.getLast().getSubstrate(), BondRingDefinitionEditDlg.BondRingDialogType.Edit);
        mConstraintFrame.setOpaque(true);
        gb.add(mConstraintFrame, GridBagManager.FILLY);
        gb.newline();
        gb.add("Rules file:", GridBagManager.LEFT);
        gb.newline();
        mFc = (AFileChooserControl)gb.add(new AFileChooserControl(), GridBagManager.LEFT);
        gb.newline();
        mFc.setUseSaveChooser(false);
        mFc.addChoosableFileFilter(FileFilterCsv);
        
        mProgressMeter = new JProgressBar(0, 100);
        mProgressMeter.setStringPainted(true);
        gb.add(mProgressMeter, GridBagManager.FILLX);
        gb.newline();

        addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
             // Ignoring the close request while mThread is set keeps the dialog alive until the
             // placement thread finishes.
             if (mThread == null) dispose();
           }
           public void windowClosed(WindowEvent e) {
             mDlgHashmap.remove(OrbitIO.getCurDb());
           }
         });
        // Add the GeneticOptimizerStatusListener, this is what will feed the current status of the run back to the user.
        // Use a status listener for updating the meter.
        AGeneticOptimizer.addLoadListener(mListener = new AGeneticOptimizer.GeneticOptimizerStatusListener() {
                @Override
                public void stats(int count, boolean done, String data) {
                    // On completion the bar is forced to 100 and shows the message alone;
                    // otherwise count 40 with data "gen 5" is shown as "40% gen 5".
                    if (done) {
                            count = 100;
                    }
                    mProgressMeter.setValue(count);
                    String s;
                    if (done) {
                        s = data;
                    } else {
                        s = ((Integer) count).toString() + "% " + data;
                    }
                    mProgressMeter.setString(s);
                    Dimension d = mProgressMeter.getSize();
                    mProgressMeter.paintImmediately(0, 0, d.width, d.height); // Force a redraw
                    if (done) { // Fit the view once the run has finished.
                        // Runs only for the final report, so the view is zoomed to fit the placed
                        // result once per run.
                        OrbitIO.getApp().zoomFitCurrentView();
                    }
                }
            });
        gb.pushFill();
        gb.add(new JLabel("Placement Status:"), GridBagManager.LEFT);    
        mImprovementStatus = new JTextField(15);
        String str = " ";
        mImprovementStatus.setText(str);
        gb.add(mImprovementStatus, GridBagManager.RIGHT_REMAINX);
        gb.pop();
        gb.newline();
        
        // Add the LoadListener, this is what will feed the current status of the run back to the user.
        ConstructivePlacement.addImprovementListener(mImproveListener = new ConstructivePlacement.LoadListener()
        {
            public void stats(int count, boolean init, String data) {
                // An init report clears the field to a single space; otherwise count 25 with data
                // "x" shows "25% x".
                String s = init ? " " : (((Integer)count).toString() + "% " + data); 
                mImprovementStatus.setText(s);
                Dimension d = mImprovementStatus.getSize();
                mImprovementStatus.paintImmediately(0, 0, d.width, d.height); // Force a redraw
            }
        });
        gb.push(new JPanel(), GridBagManager.RIGHT_REMAINX);
        mPlaceButton = new JButton("Place");
        /*
         * Runs the placement in a background thread.
         */
        mPlaceButton.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent ae) 
            {
               runThread(); 
            }
        });
        gb.add(mPlaceButton, GridBagManager.RIGHT);
        mBtnClose = new JButton("Close");
        mBtnClose.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent ae) 
            {
                // Close doubles as Stop. While a placement object with a genetic optimizer exists,
                // that optimizer is told to stop; closeWindow is then called in every case.
                if (mBtnClose != null && mCp != null) {
                    if(mCp.mGc == null) {
                        UIUtil.closeWindow(ConstructPlaceDlg.this);
                    }
                    else {
                        mCp.mGc.mGeneticOptimizer.setStop(true);
                    }
                }
                UIUtil.closeWindow(ConstructPlaceDlg.this);
            }
        });
        gb.add(mBtnClose, GridBagManager.RIGHT);
        gb.pop();
        
        // Add a listener to watch for selection changes.
        mSelectionListener = new DeviceSelectionListener();
        Selection s = Selection.getCurrentSelectionForDb(OrbitIO.getCurDb());
        // Registered here and removed again in removeNotify, so the pair must stay in step.
        s.addSelectionListener(mSelectionListener);
 
        // Check the current selection at this time. 
        updateSelectionChange(); 
                
        // Wires the Escape key to the Close button and applies the dialog's default minimum size
        // before it is packed and centred.
        UIUtil.enableEscCloseDefaultMinSize(this, mBtnClose, null);
        pack();
        UIUtil.center(this);
        this.setVisible(true);
    }

    /*
     * Use this function to count how many devices within a Design container are going to be placed
     */
    protected int toBePlacedCount(DevicePath placeOnPath) 
    {
        // Counts the selected descendant devices of the design, provided they all share one
        // parent, and returns 0 when the selection spans several parents. The expected parent
        // starts as the target path's parent, but if the first selected device sits directly under
        // placeOnPath, the expected parent becomes placeOnPath. For example, two selected devices
        // under placeOnPath give 2, while one under placeOnPath and one under another device give
        // 0.
        Design design = Design.getDesign(placeOnPath.getDb());
        Selection selection = design.getCurSelection();
        ArrayList<DevicePath> toBePlaced = new ArrayList<DevicePath>();
        //  Start with the normal case of all the descendants of the design
        DevicePath parent = placeOnPath.getParent();
        for (DevicePath dp : design.getDescendantDevices()) 
        {
            Device d = dp.getLast();
            if (selection.contains(d)) 
            {
                if (placeOnPath.sameAs(dp.getParent()) && toBePlaced.isEmpty()) 
                {
                    // The first selected device sits directly under the target path.
                    parent = placeOnPath;
                } 
                else if (!parent.sameAs(dp.getParent())) 
                {
                    // The case where the selection spans multiple, different, parents.
                    return 0;
                }
                toBePlaced.add(dp);
            }
        }
        return toBePlaced.size();
    }
}
