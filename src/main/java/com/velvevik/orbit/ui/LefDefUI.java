/*
 * Runs a Swing dialog that collects LEF and DEF files plus import options and reads them into the
 * current database through LEFDEFParser. Files go into a checkable list model as FileListItem
 * entries, and tech LEFs are moved to the top after each add. Only one checked DEF is accepted at
 * a time. Pressing Apply calls doOk, which validates input, saves the ignore-layer preference and
 * creates a shared parser context under the name "_ldpCtx". It then reads every checked LEF in
 * list order, followed by the checked DEF, and removes the context in a finally block. Each parser
 * call is handed to Cp.exec both as a lambda and as equivalent command text. enableControls keeps
 * Apply and the dependent checkboxes consistent with the substrate choice and the net options.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.FilteringIterator;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.ProcessingIterator;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.dbui.render.SubstrateListRenderer;
import com.velvevik.acl.parsers.LEFDEFParser;
import com.velvevik.acl.parsers.TokenParser;
import com.velvevik.acl.ui.AButtonGroup;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.AList;
import com.velvevik.acl.ui.AListModel;
import com.velvevik.acl.ui.APatternHelpButton;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.lic.LSession;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.SubstrateTemplate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Dialog holding one LefDefPanel above an Apply button and a Close button; Apply's enabled state
 * is driven by the panel's enableControls.
 */
public class LefDefUI extends DbDialog {
  /** Create an Action to launch the dialog. */
  public static Action getAction() {
    // Each call builds a new action; invoking it opens a dialog owned by the main window.
    return new AbstractAction("Import LEF/DEF...") {
      @Override
      public void actionPerformed(ActionEvent e) {
        showDialog();
      }

      @Override
      public boolean isEnabled() {
        // Combines the normal enabled flag with a live check for a current design, so the action
        // reports disabled while no design is open.
        return super.isEnabled() && OrbitApp.getCurDesign() != null;
      }
    };
  }

  public static void showDialog() {
    showDialog(AApp.getApp().getMainWin());
  }

  public static void showDialog(Component owner) {
    showDialog(owner, null);
  }

  /**
   * A null defaultSubstrate selects the null combo entry, which the rest of the panel treats as
   * "create a new substrate".
   */
  public static void showDialog(Component owner, Substrate defaultSubstrate) {
    LefDefUI lefDefUI = new LefDefUI(OrbitApp.getCurDb(), owner);
    lefDefUI.mLefDefPanel.setSelectedSubstrate(defaultSubstrate);
    lefDefUI.setVisible(true);
  }

  /**
   * Decided only by extension through AFileFilter: either a .lef or a .tlef file counts.
   */
  public static boolean isLef(File f) {
    return AFileFilter.LEF.isExtFile(f) || AFileFilter.TLEF.isExtFile(f);
  }

  /**
   * A null file is not a DEF; otherwise either a plain .def or the compressed DEF filter matches.
   */
  public static boolean isDef(File f) {
    if (f == null) return false;
    return AFileFilter.DEF.isExtFile(f) || AFileFilter.DEFGZ.isExtFile(f);
  }

  // # Basically, a lef is tech if it's extension is tlef OR it's a .lef
  // # and the file name ends with _sub.lef or has the word tech in it.
  public static boolean isTechLef(File f) {
    // Null is never a tech LEF.
    if (f == null) return false;

    boolean ret = false;

    // The name is lowercased first, so "cells_sub.lef" and "MyTech.lef" both qualify while
    // "cells.lef" does not; any .tlef qualifies regardless of name.
    if (AFileFilter.LEF.isExtFile(f)) {
      String filename = f.getName().toLowerCase();
      ret = filename.endsWith("_sub.lef") || filename.contains("tech");
    } else if (AFileFilter.TLEF.isExtFile(f)) ret = true;
    return ret;
  }

  /**
   * Field initializers, including mBtnOk, run before this body, so the button already exists when
   * the panel's constructor calls enableControls.
   */
  public LefDefUI(Db db, Component owner) {
    super(db, owner);

    setTitle("LEF/DEF Reader");
    GridBagManager l = new GridBagManager(getContentPane());
    mLefDefPanel = l.addNl(new LefDefPanel(), GridBagManager.FILLALL_REMAINX);
    l.pushFillX();
    l.addFillX();
    l.add(mBtnOk, GridBagManager.RIGHT);
    // Apply does all its work through the panel's doOk; the dialog stays open afterwards so more
    // files can be imported.
    mBtnOk.addActionListener(x -> mLefDefPanel.doOk());
    // This overrides whatever the panel's constructor set. Apply stays off until a later
    // enableControls call, triggered by a substrate change, a name edit or a net checkbox, finds a
    // usable substrate name.
    mBtnOk.setEnabled(false);
    JButton btnCancel = new JButton("Close");
    l.add(btnCancel, GridBagManager.RIGHT);
    UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, mBtnOk);
    l.pop();
    pack();
    UIUtil.center(this);
    // Prevents the dialog from being resized smaller than its packed layout.
    setMinimumSize(getPreferredSize());
  }

  /**
   * Holds all import state: the file model, the option widgets, the substrate combo and the
   * progress bar. It performs the actual reads for the enclosing dialog.
   */
  protected class LefDefPanel extends JPanel {
    /**
     * Display text the substrate renderer is given, for use with the combo's null entry.
     */
    private static final String CreateNewSubstrate = "<Create new Substrate>";

    protected AListModel<FileListItem> mFiles; // Model for list of files
    protected AList<FileListItem> mLstFiles; // List of files.
    /**
     * Its checked state is recomputed from the file list on every paint instead of being stored.
     */
    protected ToggleAllFiles mCbSelectDeselectAll;

    // Options
    protected AButtonGroup mBgMessageLevel = new AButtonGroup();
    protected JRadioButton mNoMessages;
    protected JRadioButton mNormalMessages;
    protected JRadioButton mHyperMessages;

    protected JCheckBox mPreserveHierarchy;
    protected JCheckBox mUniquify;
    protected JCheckBox mReadNets;
    protected JCheckBox mReadWires;
    protected JCheckBox mReadSpecialNets;
    protected JCheckBox mSpecialReadWires;
    protected JCheckBox mReadBlocks;
    protected JCheckBox mReadCores;
    protected JCheckBox mReadEndCaps;
    protected JCheckBox mReadCovers;
    protected JCheckBox mReadRings;
    protected JCheckBox mReadObstacles;
    protected JCheckBox mUpdateExisting;
    protected JCheckBox mKeepEmptyPins;
    protected JCheckBox mCreateDefaultNetName;
    protected JCheckBox mSkipPins;
    protected JCheckBox mCbScale;
    protected JTextField mTxtScaleFactor;

    protected JProgressBar mProgressMeter;
    /**
     * Kept so that endProgressMeter removes exactly the listener that beginProgressMeter
     * registered.
     */
    private transient TokenParser.LoadListener mListener;

    protected JComboBox<Substrate> mSubstrateList;
    protected transient Object mCreateSubstrateChoice;
    protected JLabel mSubstrateLabel;
    protected JLabel mCreateSubstrateLabel;
    protected JTextField mTxtCreateSubstrateName;
    protected JTextField mTxtIgnoreLayerPattern;
    /**
     * Callback that addFile runs when it drops a DEF because another DEF is already checked. It is
     * set only while an "Add files" action is running, and it clears itself on the first call so
     * each batch shows at most one warning.
     */
    protected transient Consumer<File> mIgnoreDef = null;

    /**
     * Stable reorder: tech LEFs come first in their original relative order, then every other item
     * in its original order. For example, [a.lef, t.tlef, d.def, x_tech.lef] becomes [t.tlef,
     * x_tech.lef, a.lef, d.def]. This matters because doOk reads LEFs in list order and only the
     * first LEF may create a substrate.
     */
    private void moveUpTechLef() {
      AListModel<FileListItem> newFiles = new AListModel<FileListItem>();
      Set<Integer> techLefs = new HashSet<Integer>();

      List<FileListItem> currentFiles = mFiles.getList();
      for (int i = 0; i < currentFiles.size(); i++) {
        FileListItem item = currentFiles.get(i);
        if (item.isTechLef()) {
          newFiles.addItem(newFiles.getSize(), item);
          // Indices rather than items are recorded, so the second pass skips exactly the positions
          // already moved.
          techLefs.add(i);
        }
      }

      for (int i = 0; i < currentFiles.size(); i++) {
        if (!techLefs.contains(i)) {
          FileListItem item = currentFiles.get(i);
          newFiles.addItem(item);
        }
      }
      // The same item objects are reused, so each file's checked state survives the reorder.
      mFiles.setContents(newFiles.getList());
    }

    public LefDefPanel() {
      GridBagConstraints rbc = GridBagManager.LEFT_REMAINX.insets(GridBagManager.LEFT.insets.left, 0);

      GridBagManager l = new GridBagManager(this);
      l.pushFill("Import Files");
      {
        mFiles = new AListModel<FileListItem>();
        mLstFiles = new AList<FileListItem>(mFiles);
        mLstFiles.setShowCheckBoxes(true);
        // The select-all box derives its state while painting, so a repaint is enough to refresh
        // it. The box is assigned further down, but check events can only arrive after
        // construction has finished.
        mLstFiles.addCheckListener(n -> mCbSelectDeselectAll.repaint());
        mLstFiles.setCellRenderer(new AList.SelectFileCellRenderer<FileListItem>(mLstFiles) {
          @Override
          public Component getListCellRendererComponent(JList<? extends FileListItem> list, FileListItem value,
              int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // The instanceof test also rejects null cells, which then keep the plain rendering
            // from the superclass.
            if (value instanceof FileListItem) {
              FileListItem fli = value;
              // DEFs are shown in bold to set the single design file apart from the LEF libraries.
              if (fli.isDef())
                mLabel.setFont(getFont().deriveFont(Font.BOLD));
              else
                mLabel.setFont(getFont());

              File f = fli.getFile();
              mLabel.setText(
                  String.format("<html>%s <font color='gray'>[%s]</font></html>", f.getName(), f.getAbsolutePath()));
              mLabel.setToolTipText(f.getAbsolutePath());
            }

            return this;
          }
        });

        UIUtil.installPopupMenu(mLstFiles, new FilesPopup());
        JScrollPane spFiles = new JScrollPane(mLstFiles);
        l.add(spFiles, GridBagManager.FILLALL_REMAINX);

        spFiles.setMinimumSize(new Dimension(200, 50));

        l.newline();
        JButton btnAddFiles = l.add(UIUtil.makeFootButton(new JButton("Add files...")));
        btnAddFiles.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // The chooser allows several files and directories to be picked at once. The recurse
            // checkbox in the accessory panel applies only to the chosen directories.
            AFileChooser fc = new AFileChooser();

            fc.addChoosableFileFilter(AFileFilter.DEF);
            fc.addChoosableFileFilter(AFileFilter.DEFGZ);
            fc.addChoosableFileFilter(AFileFilter.LEF);
            fc.addChoosableFileFilter(AFileFilter.TLEF);

            fc.setFileFilter(AFileFilter.LEFDEF_FAMILY);
            fc.setMultiSelectionEnabled(true);
            fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

            JPanel pnlOpts = new JPanel();
            GridBagManager l = GridBagManager.layout(pnlOpts);
            l.addNl("For selected directories:", GridBagManager.LEFT.noInsets().insetLeft(4));
            JCheckBox cbRecurse = l.add(new JCheckBox("Include subdirectories"),
                GridBagManager.LEFT.noInsets().insetLeft(12));
            l.addFillAll();

            fc.setAccessory(pnlOpts);
            int fcResult = fc.showDialog(mLstFiles, "Add");
            // A cancelled or closed chooser leaves the list untouched.
            if (fcResult != JFileChooser.APPROVE_OPTION) {
              return;
            }

            // The warning names the DEF that is already checked. getSelectedDefs().next() has a
            // value here because addFile invokes this callback only after finding a checked DEF.
            mIgnoreDef = f -> {
              mIgnoreDef = null;
              String msg = String.format(
                  "Only one DEF file may be selected for import.\n\n" +
                      "'%s' is already selected. Additional DEF files are being ignored.",
                  getSelectedDefs().next().getFile().getPath());
              JOptionPane.showMessageDialog(mLstFiles, msg, "DEF Warning", JOptionPane.WARNING_MESSAGE);
            };

            // Explicitly picked files are added before directories are scanned. A DEF chosen
            // directly therefore takes the single DEF slot ahead of any DEF found inside a
            // directory.
            for (File f : fc.getSelectedFiles()) {
              if (f.isFile()) addFile(f);
            }
            for (File f : fc.getSelectedFiles()) {
              if (f.isDirectory()) addDir(f, cbRecurse.isSelected());
            }
            // The callback is cleared after the batch, so later addFile calls drop extra DEFs
            // without showing a dialog.
            moveUpTechLef();
            mIgnoreDef = null;
            mCbSelectDeselectAll.repaint();
          }
        });
        l.addFillX();
        JButton btnRemoveUnsel = UIUtil.makeFootButton(new JButton("Remove Unselected"));
        btnRemoveUnsel.addActionListener(e -> {
          for (FileListItem i : AUtil.linkedList(mFiles.getList())) {
            if (!i.getIsSelected()) {
              // Each item's index is looked up again at removal time because earlier removals
              // shift the positions of later items.
              mFiles.removeItem(mFiles.indexOf(i));
            }
          }
        });
        l.add(btnRemoveUnsel);
        // Created last in the footer row so it sits at the right end, after the fill.
        mCbSelectDeselectAll = l.add(new ToggleAllFiles());
      }
      l.pop();

      l.push("Options", GridBagManager.TOPLEFT);
      {
        l.pushRemainX();
        mSubstrateLabel = new JLabel("Substrate:");
        mSubstrateLabel.setToolTipText("<html>" +
            "A new substrate can be created for each set of LEFs read. Normally, a set of LEFs requires a single <br>" +
            "substrate. Therefore, if you do multiple imports (e.g., to choose files from different directories) it <br>"
            +
            "may be desirable to use <bold>Create a new Substrate</bold> only for the first set of LEFs. On subsequent <br>"
            +
            "reads for the same substrate, choose the appropriate substrate.<br>" +
            "<br>" +
            "When reading a DEF file that does not reference any devices from LEF files (i.e., only a die outline), <br>" +
            "an existing substrate can be selected.</html>");
        l.add(mSubstrateLabel, GridBagManager.LEFT);

        mSubstrateList = new JComboBox<Substrate>();
        mSubstrateList.setRenderer(new SubstrateListRenderer(CreateNewSubstrate));
        l.add(mSubstrateList, GridBagManager.FILLX);

        l.newline();
        mCreateSubstrateLabel = new JLabel("Substrate name:");
        l.pushFillXRemainX();
        l.add(mCreateSubstrateLabel, GridBagManager.LEFT.indent().insetTop(0));
        mCreateSubstrateLabel.setEnabled(false);
        mTxtCreateSubstrateName = l.add(new JTextField(10), GridBagManager.FILLX_REMAINX.insetTop(0));
        mTxtCreateSubstrateName.setText("substrate");
        mTxtCreateSubstrateName.setEnabled(false);
        // Every edit of the name re-runs enableControls, so Apply turns off as soon as the name
        // becomes blank.
        mTxtCreateSubstrateName.getDocument().addDocumentListener(mEnterName);
        l.pop();

        l.popNl();

        // These component checkboxes are read only by doDefRead. LEF reads always pass true for
        // the same settings.
        l.pushFill("DEF Components");
        {
          mReadBlocks = new JCheckBox("Read Blocks");
          mReadBlocks.setSelected(true);
          l.addNl(mReadBlocks, rbc);
          mReadBlocks.setToolTipText("DEF components of BLOCK will be read");

          mReadCores = new JCheckBox("Read Cores");
          mReadCores.setSelected(true);
          l.addNl(mReadCores, rbc);
          mReadCores.setToolTipText("DEF components of CORE will be read");

          mReadEndCaps = new JCheckBox("Read End Caps");
          mReadEndCaps.setSelected(true);
          l.addNl(mReadEndCaps, rbc);
          mReadEndCaps.setToolTipText("DEF components of ENDCAP will be read");

          mReadCovers = new JCheckBox("Read Covers and Bumps");
          mReadCovers.setSelected(true);
          l.addNl(mReadCovers, rbc);
          mReadCovers.setToolTipText("DEF components of Cover will be read");

          mReadRings = new JCheckBox("Read Rings");
          mReadRings.setSelected(true);
          l.addNl(mReadRings, rbc);
          mReadRings.setToolTipText("DEF components of Ring will be read");
        }
      }
      l.pop();

      l.push("DEF Nets/Wires", GridBagManager.FILLALL);
      {
        mReadNets = new JCheckBox("Read Nets");
        mReadNets.setSelected(true);
        l.addNl(mReadNets, rbc);
        mReadNets.setToolTipText("Read DEF NETS and apply to device pins");
        // Toggling Read Nets re-runs enableControls, which disables and clears Read Wires while
        // nets are off. mControlsChanged is a field initializer and is therefore already set when
        // this line runs.
        mReadNets.addActionListener(mControlsChanged);

        mReadWires = new JCheckBox("Read Wires");
        mReadWires.setSelected(true);
        l.addNl(mReadWires, rbc);
        mReadWires.setToolTipText("Read wires defined in DEF NETS");

        mReadSpecialNets = new JCheckBox("Read Special Nets");
        mReadSpecialNets.setSelected(true);
        l.addNl(mReadSpecialNets, rbc);
        mReadSpecialNets.setToolTipText("Read DEF SPECIALNETS and apply to device pins");
        mReadSpecialNets.addActionListener(mControlsChanged);

        mSpecialReadWires = new JCheckBox("Read Special Wires");
        mSpecialReadWires.setSelected(true);
        l.addNl(mSpecialReadWires, rbc);
        mSpecialReadWires.setToolTipText("Read wires defined in DEF SPECIALNETS");

        l.addFillX();
        l.addFillY();
        l.popNl();

        // Only doLefRead consults this box, through setCreateDefaultNetNamesOnPins.
        mCreateDefaultNetName = new JCheckBox("Create default net names on Unused pins");
        mCreateDefaultNetName.setToolTipText("<html> A net will be created for every pin read.</html");
        mCreateDefaultNetName.setSelected(true);
        l.addNl(mCreateDefaultNetName, GridBagManager.LEFT_REMAINX);

        // Only doDefRead consults this box, through skipPins.
        mSkipPins = new JCheckBox("Ignore the PINS section of a .def file");
        mSkipPins.setToolTipText("<html> Skip the PINS section of a .def file <br> The PINS section if it exist usually " +
            "contains information already extracted.</html");
        mSkipPins.setSelected(false);
        l.addNl(mSkipPins, GridBagManager.LEFT_REMAINX);

        // Only doLefRead consults this box, through setKeepEmptyPins.
        mKeepEmptyPins = new JCheckBox("Keep LEF MACRO PIN Without Shapes");
        mKeepEmptyPins.setToolTipText(
            "<html> Some LEF MACRO PINs, especially when ignoring layers, will result in definitions <br>that have no shapes.</html");
        mKeepEmptyPins.setSelected(true);
        l.addNl(mKeepEmptyPins, GridBagManager.LEFT_REMAINX);

        // Only doLefRead consults this box. When it is unchecked, neither template setter is
        // called and the parser keeps its own defaults.
        mUpdateExisting = new JCheckBox("Update existing templates");
        mUpdateExisting.setToolTipText(
            "<html>During LEF read, update existing templates or ignore any macro where a template of the same name already exists</html>");
        l.addNl(mUpdateExisting, GridBagManager.LEFT_REMAINX);

        l.push(GridBagManager.LEFT_REMAINX.noInsets());
        // The scale text is validated as a number, and passed to the parser, only while this box
        // is checked.
        mCbScale = l.add(new JCheckBox("Process shrink amount:"));
        mTxtScaleFactor = l.add(new JTextField(10));
        mTxtScaleFactor.setText("1.0");
        mTxtScaleFactor.setEnabled(false);
        mCbScale.addActionListener(e -> mTxtScaleFactor.setEnabled(mCbScale.isSelected()));
        l.popNl();
      }

      l.pushFillX("Information Level");
      {
        // The three radio buttons map to verbosity levels 2, 1 and 0 in getVerbosity, where a
        // lower number means more output.
        mNoMessages = new JRadioButton("Errors Only");
        mNoMessages.setToolTipText(String.format("%s", "No Informational Messages will be printed during read"));
        l.addNl(mNoMessages, rbc);

        mNormalMessages = new JRadioButton("Normal");
        mNormalMessages.setToolTipText("A menagerie of messages chosen to help the casual user");
        l.addNl(mNormalMessages, rbc);

        mHyperMessages = new JRadioButton("Exhaustive");
        mHyperMessages.setToolTipText("Every message possible");
        l.addNl(mHyperMessages, rbc);
        mBgMessageLevel.add(mNoMessages);
        mBgMessageLevel.add(mNormalMessages);
        mBgMessageLevel.add(mHyperMessages);

        l.addFillX();
        l.addFillY();
        l.popNl();
      }

      l.pushFillX("Preferences");
      {
        l.add("Ignore Layer Pattern for .LEFs:");
        l.newline();
        mTxtIgnoreLayerPattern = new JTextField(18);
        mTxtIgnoreLayerPattern
            .setToolTipText("Any layer whose name matches this regular expression will be ignored on .lef reads. " +
                "Useful for make reads faster");
        // The pattern is loaded from the UserPreferences settings, with "VIA.*" as the default,
        // and is written back by savePreferences on each Apply that passes validation.
        Settings userPrefs = Settings.getSettings("UserPreferences");
        String ignoreLayerLefPattern = (String) userPrefs.getSetting("LefIgnoreLayerPattern", "VIA.*");
        mTxtIgnoreLayerPattern.setText(ignoreLayerLefPattern);
        l.add(mTxtIgnoreLayerPattern, GridBagManager.FILLX);
        l.add(new APatternHelpButton(), GridBagManager.LEFT);
        l.addFillX();
        l.popNl();
      }
      l.popNl();

      // Range 0 to 100, fed with percentages by the listener installed in beginProgressMeter.
      mProgressMeter = new JProgressBar(0, 100);
      mProgressMeter.setStringPainted(true);
      l.add(mProgressMeter, GridBagManager.FILLX_REMAINX);

      mNoMessages.setSelected(true);
      // The combo listener is added only after the initial fill, so populating the list does not
      // fire enableControls before the widgets are ready.
      populateSubstrateList();
      enableControls();
      mSubstrateList.addActionListener(event -> enableControls());
    }

    /**
     * Allows at most one checked DEF: a new DEF is dropped while one is checked, whereas an
     * unchecked DEF does not block it. No duplicate check is made, so adding the same LEF twice
     * lists it twice.
     */
    public void addFile(File f) {
      if (isDef(f) && getSelectedDefs().hasNext()) {
        if (mIgnoreDef != null) {
          mIgnoreDef.accept(f);
        }
        return;
      }

      mFiles.addItem(new FileListItem(f));
    }

    /**
     * Adds this directory's visible LEF and DEF files first, then descends into visible
     * subdirectories when recurse is set. The order within a directory is whatever File.listFiles
     * returns.
     */
    public void addDir(File dir, boolean recurse) {
      for (File f : dir.listFiles()) {
        if (!f.isFile()) continue;
        if (f.isHidden()) continue;
        if (isLef(f) || isDef(f)) {
          addFile(f);
        }
      }

      if (recurse) {
        for (File f : dir.listFiles()) {
          if (!f.isDirectory()) continue;
          if (f.isHidden()) continue;
          addDir(f, recurse);
        }
      }
    }

    /**
     * Rebuilds the combo with a null entry first, followed by the first instance of each DIE
     * substrate template. The previous selection is then restored when it is still present. The
     * remove and add calls fire combo action events, which re-run enableControls once construction
     * is done.
     */
    protected void populateSubstrateList() {
      Db db = mDb;
      Object lastSelect = mSubstrateList.getSelectedItem();

      mSubstrateList.removeAllItems();
      mSubstrateList.addItem(null);
      List<SubstrateTemplate> sts =
          SubstrateTemplate.getSubstrateInstances(db, true, false, DeviceTemplate.Type.DIE);
      for (SubstrateTemplate st : sts) {
        mSubstrateList.addItem((Substrate) st.getFirst());
      }

      mSubstrateList.setSelectedItem(lastSelect);
    }

    public void setSelectedSubstrate(Substrate substrate) {
      mSubstrateList.setSelectedItem(substrate);
    }

    /**
     * Any change to the substrate name text re-evaluates whether Apply may be enabled.
     */
    protected transient DocumentListener mEnterName = new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        enableControls();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        enableControls();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        enableControls();
      }
    };

    /**
     * The regex is checked only when the pattern is non-empty, and the scale only when scaling is
     * enabled. Any validation exception makes doOk return before anything is saved or read.
     */
    private boolean validateInput() {
      try {
        if (!mTxtIgnoreLayerPattern.getText().isEmpty())
          AFieldValidator.validateRegex(mTxtIgnoreLayerPattern);
        if (mCbScale.isSelected()) AFieldValidator.validateDouble(mTxtScaleFactor);
        return true;
      } catch (AFieldValidator.AFieldValidationException e) {
        return false;
      }
    }

    /**
     * Called only after validateInput succeeds, so only a pattern that passed validation is
     * stored.
     */
    private void savePreferences() {
      Settings userPrefs = Settings.getSettings("UserPreferences");
      userPrefs.putSetting("LefIgnoreLayerPattern", mTxtIgnoreLayerPattern.getText());
    }

    /** Read the specified LEF/DEFs. */
    public void doOk() {
      if (!validateInput()) {
        return;
      }
      savePreferences();

      Db db = mDb;
      // Guards against a dialog whose database was null when it was constructed.
      if (db == null) {
        JOptionPane.showMessageDialog(this,
            "There is no open design.",
            LefDefUI.this.getTitle(), JOptionPane.ERROR_MESSAGE);
        return;
      }

      // Nothing is read when no file in the list is checked.
      if (!getSelectedFiles().hasNext()) {
        JOptionPane.showMessageDialog(this,
            "No files are selected to import.",
            LefDefUI.this.getTitle(), JOptionPane.ERROR_MESSAGE);
        return;
      }

      // A mismatch prompt appears only for an existing substrate with a known scale. For example,
      // a current scale of 1.0 with 0.9 requested asks for confirmation, and a NaN current scale
      // skips the question. OK_OPTION and YES_OPTION share the same value, so the comparison on
      // the next lines accepts OK.
      Substrate s = (Substrate) mSubstrateList.getSelectedItem();
      if (s != null && mCbScale.isSelected()) {
        double newScale = AFieldValidator.getDouble(mTxtScaleFactor, 1.0);
        double curScale = s.getScale();
        if (!Double.isNaN(curScale) && curScale != newScale) {
          String msg =
              String.format(
                  "The selected substrate scale is %s which does not match the " +
                      "requested read scale %s.\nAre you sure you want to read the new data using the requested scale factor (%s)?",
                  Double.toString(curScale), Double.toString(newScale), Double.toString(newScale));
          int result =
              JOptionPane.showConfirmDialog(this, msg, "Warning", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
          if (result != JOptionPane.YES_OPTION) return;
        }
      }

      // Any stale context is removed, then one fresh context is created that every LEF and DEF
      // read in this Apply shares through "_ldpCtx".
      Cp.exec("unset(\"_ldpCtx\")");
      Cp.exec(() -> LEFDEFParser.Context.create(),
          "_ldpCtx = com.velvevik.acl.parsers.LEFDEFParser.Context.create()");
      try {
        beginProgressMeter();
        boolean firstLef = true;
        boolean validFile = false;
        // LEFs are read in list order before the DEF. Only the first LEF read gets firstLef set,
        // which allows substrate creation. Each item is unchecked once read, so pressing Apply
        // again does not repeat it.
        for (FileListItem lefFileItem : getSelectedLefs()) {
          doLefRead(lefFileItem.getFile().getPath(), firstLef);
          lefFileItem.setIsSelected(false);
          firstLef = false;
          validFile = true;
        }
        for (FileListItem defFileItem : getSelectedDefs()) {
          doDefRead(defFileItem.getFile().getPath());
          defFileItem.setIsSelected(false);
          validFile = true;
        }
        endProgressMeter();

        OrbitIO.getApp().zoomFitCurrentView();
        // After both loops, any file still checked is one that was neither a LEF nor a DEF, so
        // each such file is logged as skipped.
        getSelectedFiles().stream()
            .forEach(
                f -> ALog.logWarn("File: '%s' is selected but not read as it is neither a LEF nor a LEF.",
                    f.getAbsolutePath()));

        // validFile stays false only when no checked item was recognised as a LEF or DEF.
        if (!validFile) {
          ALog.logInfo(
              "No valid Lef or Def file selected. Make sure that the files have the correct extensions (.lef/.tlef/.def) and also have proper read access.");
        }
      } finally {
        // Runs even when a read throws: it drops the shared context and refreshes the list, the
        // select-all box and the substrate combo, which may now contain a newly created substrate.
        Cp.exec("unset(\"_ldpCtx\")");

        mLstFiles.repaint();
        mCbSelectDeselectAll.repaint();
        populateSubstrateList();
        mSubstrateList.repaint();
      }
    }

    /**
     * Registers a TokenParser listener that writes progress into the bar. paintImmediately redraws
     * the bar at once instead of queueing a repaint, which matters because the read runs inside
     * the Apply action handler. For example, stats(47, …, false, "a.lef") shows "47% of a.lef",
     * and a done report shows 100%.
     */
    private void beginProgressMeter() {
      TokenParser.addLoadListener(mListener = new TokenParser.LoadListener() {
        @Override
        public void stats(int percent, int kbps, boolean done, String fileName) {
          if (done) {
            percent = 100;
          }

          mProgressMeter.setValue(percent);
          String s = percent + "% of " + fileName;
          mProgressMeter.setString(s);
          Dimension d = mProgressMeter.getSize();
          mProgressMeter.paintImmediately(0, 0, d.width, d.height);
        }
      });
    }

    private void endProgressMeter() {
      TokenParser.removeLoadListener(mListener);
    }

    /**
     * The default of 2 matches "Errors Only". Normal gives 1 and Exhaustive gives 0. The radio
     * buttons share a button group, so at most one of the checks applies.
     */
    private int getVerbosity() {
      // Verbosity
      int verbosity = 2;
      if (mNormalMessages.isSelected()) verbosity = 1;
      if (mHyperMessages.isSelected()) verbosity = 0;

      return verbosity;
    }

    /**
     * Configures and runs one LEF read through commands on the variable ldp. A substrate is
     * created only when the null combo entry is chosen and this is the first LEF in the batch.
     */
    private void doLefRead(String path, boolean first) {
      int verbosity = getVerbosity();
      // LEF reads ignore the DEF component checkboxes and always enable every component kind and
      // obstacles.
      boolean readObstacles = true;
      boolean readBlocks = true;
      boolean readCores = true;
      boolean readCovers = true;
      boolean readEndCaps = true;
      boolean readRings = true;
      Substrate substrateChoice = (Substrate) mSubstrateList.getSelectedItem();
      boolean createSubstrate = (substrateChoice == null && first);

      // Clears any parser left under ldp before a new one is made for this file.
      Cp.exec("unset(\"ldp\")");
      LEFDEFParser ldp = null;
      LEFDEFParser.Context _ldpCtx = null;

      Cp.exec(() -> {
        try {
          new LEFDEFParser(mDb);
        } catch (LSession.NoLicenseException e) {
          ALog.logError(e);
        }
      }, "com.velvevik.acl.parsers.LEFDEFParser ldp = new com.velvevik.acl.parsers.LEFDEFParser(curDb())");

      // The shared context is attached only when doOk has created one.
      if (Cp.getValue("_ldpCtx") != null) Cp.exec(() -> ldp.setContext(_ldpCtx), "ldp.setContext(_ldpCtx)");

      if (mKeepEmptyPins.isSelected())
        Cp.exec(() -> ldp.setKeepEmptyPins(true), "ldp.setKeepEmptyPins(true)");
      else
        Cp.exec(() -> ldp.setKeepEmptyPins(false), "ldp.setKeepEmptyPins(false)");

      if (mCreateDefaultNetName.isSelected())
        Cp.exec(() -> ldp.setCreateDefaultNetNamesOnPins(true), "ldp.setCreateDefaultNetNamesOnPins(true)");
      else
        Cp.exec(() -> ldp.setCreateDefaultNetNamesOnPins(false), "ldp.setCreateDefaultNetNamesOnPins(false)");

      if (mUpdateExisting.isSelected()) {
        Cp.exec(() -> ldp.setIgnoreExistingTemplates(false), "ldp.setIgnoreExistingTemplates(false)");
        Cp.exec(() -> ldp.setUpdateExistingTemplates(true), "ldp.setUpdateExistingTemplates(true)");
      }

      // With the null entry chosen, every LEF uses the typed name. The first LEF creates that
      // substrate and later LEFs, read with createSubstrate false, use the same name. With a
      // substrate chosen, its existing name is used instead.
      if (createSubstrate) {
        Cp.exec(() -> ldp.setSubstrateName(mTxtCreateSubstrateName.getText()), "ldp.setSubstrateName(\"%s\")",
            mTxtCreateSubstrateName.getText());
      } else if (substrateChoice == null) {
        Cp.exec(() -> ldp.setSubstrateName(mTxtCreateSubstrateName.getText()), "ldp.setSubstrateName(\"%s\")",
            mTxtCreateSubstrateName.getText());
      } else {
        Cp.exec(() -> ldp.setSubstrateName(substrateChoice.getName()), "ldp.setSubstrateName(\"%s\")",
            substrateChoice.getName());
      }

      // The fallback of 1.0 applies if the text cannot be read as a double.
      if (mCbScale.isSelected()) {
        Cp.exec(() -> ldp.setScale(AFieldValidator.getDouble(mTxtScaleFactor, 1.0)), "ldp.setScale(%f)",
            AFieldValidator.getDouble(mTxtScaleFactor, 1.0));
      }

      if (readObstacles) {
        // ".*" matches every layer, so obstacles are read on all of them.
        Cp.exec(() -> ldp.setReadObstaclesOnLayer(".*"), "ldp.setReadObstaclesOnLayer(\".*\")");
      }

      Cp.exec(() -> ldp.setVerbosity(verbosity), "ldp.setVerbosity(%d)", verbosity);
      Cp.exec(() -> ldp.setReadBlocks(readBlocks), "ldp.setReadBlocks(%b)", readBlocks);
      Cp.exec(() -> ldp.setReadCores(readCores), "ldp.setReadCores(%b)", readCores);
      Cp.exec(() -> ldp.setReadCovers(readCovers), "ldp.setReadCovers(%b)", readCovers);
      Cp.exec(() -> ldp.setReadEndCaps(readEndCaps), "ldp.setReadEndCaps(%b)", readEndCaps);
      Cp.exec(() -> ldp.setReadRings(readRings), "ldp.setReadRings(%b)", readRings);
      Cp.exec(() -> ldp.setCreateSubstrate(createSubstrate), "ldp.setCreateSubstrate(%b)", createSubstrate);
      // Cp.getFileAsArgument formats the path for use inside the command text.
      Cp.exec(() -> ldp.parseLEF(path), "ldp.parseLEF(%s);", Cp.getFileAsArgument(path));
      Cp.exec(() -> ldp.getSubstrateName(), "String lastSub = ldp.getSubstrateName()");
      // ldp is unset after every LEF, so doDefRead normally finds no parser under ldp and builds
      // its own.
      Cp.exec("unset(\"ldp\")");
    }

    /**
     * Configures and runs the DEF read. It reuses a parser stored under ldp when present;
     * otherwise it creates one and attaches the shared context. uniquify is fixed at false and
     * addUnusedPins at true. No substrate is created here; only the selected substrate's name or
     * the typed name is passed.
     */
    private void doDefRead(String path) {
      int verbosity = getVerbosity();
      boolean uniquify = false;
      boolean addUnusedPins = true;

      boolean readBlocks = mReadBlocks.isSelected();
      boolean readCores = mReadCores.isSelected();
      boolean readCovers = mReadCovers.isSelected();
      boolean readEndCaps = mReadEndCaps.isSelected();
      boolean readRings = mReadRings.isSelected();
      boolean readNets = mReadNets.isSelected();
      boolean readWires = mReadWires.isSelected();
      boolean readSpecialNets = mReadSpecialNets.isSelected();
      boolean readSpecialWires = mSpecialReadWires.isSelected();

      Substrate substrateChoice = (Substrate) mSubstrateList.getSelectedItem();

      LEFDEFParser ldp = (LEFDEFParser) Cp.getValue("ldp");

      if (ldp == null) {
        Cp.exec(() -> {
          try {
            new LEFDEFParser(mDb);
          } catch (LSession.NoLicenseException e) {
            ALog.logError(e);
          }
        }, "ldp = new com.velvevik.acl.parsers.LEFDEFParser(curDb());");
        LEFDEFParser.Context ldpCtx = (LEFDEFParser.Context) Cp.getValue("_ldpCtx");
        if (ldpCtx != null) Cp.exec(() -> ldp.setContext(ldpCtx), "ldp.setContext(_ldpCtx);");
      }

      if (substrateChoice != null) {
        Cp.exec(() -> ldp.setSubstrateName(substrateChoice.getName()), "ldp.setSubstrateName(\"%s\")",
            substrateChoice.getName());
      } else {
        Cp.exec(() -> ldp.setSubstrateName(mTxtCreateSubstrateName.getText()),
            "ldp.setSubstrateName(\"" + mTxtCreateSubstrateName.getText() + "\")");
      }

      if (mCbScale.isSelected()) {
        Cp.exec(() -> ldp.setScale(AFieldValidator.getDouble(mTxtScaleFactor, 1.0)), "ldp.setScale(%f)",
            AFieldValidator.getDouble(mTxtScaleFactor, 1.0));
      }

      if (mSkipPins.isSelected())
        Cp.exec(() -> ldp.skipPins(true), "ldp.skipPins(true)");
      else
        Cp.exec(() -> ldp.skipPins(false), "ldp.skipPins(false)");

      Cp.exec(() -> ldp.setReadBlocks(readBlocks), "ldp.setReadBlocks(%b)", readBlocks);
      Cp.exec(() -> ldp.setReadCores(readCores), "ldp.setReadCores(%b)", readCores);
      Cp.exec(() -> ldp.setReadCovers(readCovers), "ldp.setReadCovers(%b)", readCovers);
      Cp.exec(() -> ldp.setReadEndCaps(readEndCaps), "ldp.setReadEndCaps(%b)", readEndCaps);
      Cp.exec(() -> ldp.setReadRings(readRings), "ldp.setReadRings(%b)", readRings);
      Cp.exec(() -> ldp.setReadNets(readNets), "ldp.setReadNets(%b)", readNets);
      Cp.exec(() -> ldp.setReadRegularWires(readWires), "ldp.setReadRegularWires(%b)", readWires);
      Cp.exec(() -> ldp.setReadSpecialNets(readSpecialNets), "ldp.setReadSpecialNets(%b)", readSpecialNets);
      Cp.exec(() -> ldp.setReadSpecialWires(readSpecialWires), "ldp.setReadSpecialWires(%b)", readSpecialWires);
      Cp.exec(() -> ldp.setVerbosity(verbosity), "ldp.setVerbosity(%d)", verbosity);
      Cp.exec(() -> ldp.setUniqueify(uniquify), "ldp.setUniqueify(%b)", uniquify);
      Cp.exec(() -> ldp.setJustMacroPattern(""), "ldp.setJustMacroPattern(\"\")");
      Cp.exec(() -> ldp.setAddUnusedPins(addUnusedPins), "ldp.setAddUnusedPins(%b)", addUnusedPins);
      Cp.exec(() -> ldp.parseDEF(path), "ldp.parseDEF(%s);", Cp.getFileAsArgument(path));
      Cp.exec("unset(\"ldp\");");

      // Refreshes the combo so that any substrate the read produced becomes selectable.
      populateSubstrateList();
    }

    /**
     * Everything is re-enabled first, then dependents are turned off. Wires are disabled and
     * unchecked while their net box is unchecked, and re-checking the net box re-enables the wire
     * box but leaves it unchecked. The name field is active only for the null substrate entry.
     */
    protected void enableControls() {
      mReadNets.setEnabled(true);
      mReadWires.setEnabled(true);
      mReadSpecialNets.setEnabled(true);
      mSpecialReadWires.setEnabled(true);
      mReadCores.setEnabled(true);
      mReadBlocks.setEnabled(true);
      mReadCovers.setEnabled(true);
      mReadEndCaps.setEnabled(true);
      mReadRings.setEnabled(true);

      if (!mReadNets.isSelected()) {
        mReadWires.setEnabled(false);
        mReadWires.setSelected(false);
      }
      if (!mReadSpecialNets.isSelected()) {
        mSpecialReadWires.setEnabled(false);
        mSpecialReadWires.setSelected(false);
      }

      Substrate choseSubstrate = (Substrate) mSubstrateList.getSelectedItem();

      boolean enableOk = true;
      boolean enableSubstrateName = false;

      // Colours are reset on each call so that a red label returns to black once a name has been
      // typed.
      mSubstrateLabel.setForeground(Color.BLACK);
      mCreateSubstrateLabel.setForeground(Color.BLACK);

      if (choseSubstrate == null) {
        enableSubstrateName = true;
      }

      mCreateSubstrateLabel.setEnabled(enableSubstrateName);
      mTxtCreateSubstrateName.setEnabled(enableSubstrateName);

      // The name is trimmed, so "  " counts as empty. The label then turns red and Apply is
      // disabled.
      if (mTxtCreateSubstrateName.isEnabled() && mTxtCreateSubstrateName.getText().trim().isEmpty()) {
        enableOk = false;
        mCreateSubstrateLabel.setForeground(Color.RED);
      }

      mBtnOk.setEnabled(enableOk);
    }

    protected transient ActionListener mControlsChanged = e -> enableControls();

    /** Helper class to toggle everything at once. */
    protected class ToggleAllFiles extends JCheckBox implements ActionListener {
      protected ToggleAllFiles() {
        addActionListener(this);
        setText("Select/deselect all");
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        boolean pick = !allFilesChecked();
        for (FileListItem i : mFiles.getList()) {
          i.setIsSelected(pick);
        }
        mLstFiles.repaint();
      }

      @Override
      public void paint(Graphics g) {
        // Re-syncing on paint is why the other code repaints this box after any change to the
        // checkmarks.
        setSelected(allFilesChecked());
        super.paint(g);
      }
    }

    /**
     * Builds the file list's context menu. The right-clicked row is added to the current
     * selection, and the move and remove actions act on every selected item.
     */
    protected class FilesPopup implements UIUtil.APopupMenuProvider {
      @Override
      public JPopupMenu getMenu(Component c, int x, int y) {
        int row = mLstFiles.locationToIndex(new Point(x, y));
        JPopupMenu menu = new JPopupMenu();

        if (row >= 0) {
          if (!mLstFiles.isSelectedIndex(row)) {
            mLstFiles.addSelectionInterval(row, row);
          }

          // Each selected item is inserted at index 0 in selection order, which reverses them. For
          // example, with [A, B, C] and B and C selected, the result is [C, B, A].
          menu.add(new AbstractAction("Move To Top") {
            @Override
            public void actionPerformed(ActionEvent e) {
              for (FileListItem o : mLstFiles.getSelectedValuesList()) {
                int idx = mFiles.indexOf(o);
                if (idx >= 0) {
                  mFiles.removeItem(idx);
                  mFiles.addItem(0, o);
                }
              }
            }
          });

          menu.add(new AbstractAction("Move Up") {
            @Override
            public void actionPerformed(ActionEvent e) {
              for (FileListItem o : mLstFiles.getSelectedValuesList()) {
                int idx = mFiles.indexOf(o);
                // Items already at index 0 stay where they are. For example, with [A, B, C] and B
                // and C selected, B moves to give [B, A, C], then C moves to give [B, C, A].
                if (idx > 0) {
                  mFiles.removeItem(idx);
                  mFiles.addItem(idx - 1, o);
                }
              }
            }
          });

          menu.add(new AbstractAction("Move Down") {
            @Override
            public void actionPerformed(ActionEvent e) {
              for (FileListItem o : mLstFiles.getSelectedValuesList()) {
                int idx = mFiles.indexOf(o);
                // An item in the last position is not moved down.
                if (idx < mFiles.getSize() - 1) {
                  mFiles.removeItem(idx);
                  mFiles.addItem(idx + 1, o);
                }
              }
            }
          });

          menu.add(new AbstractAction("Remove") {
            @Override
            public void actionPerformed(ActionEvent e) {
              for (FileListItem o : mLstFiles.getSelectedValuesList()) {
                int idx = mFiles.indexOf(o);
                if (idx >= 0) {
                  mFiles.removeItem(idx);
                }
              }
            }
          });
        }

        // Offered whenever the list has entries, even if no row was clicked.
        if (mFiles.getSize() > 0) {
          menu.add(new AbstractAction("Remove All") {
            @Override
            public void actionPerformed(ActionEvent e) {
              for (FileListItem i : AUtil.linkedList(mFiles.getList())) {
                mFiles.removeItem(mFiles.indexOf(i));
              }
            }
          });
        }


        OrbitIO.getApp().getWorkspace().beautify(menu);
        // Returns null instead of an empty menu.
        return (menu.getComponentCount() == 0) ? null : menu;
      }
    }

    /**
     * Yields the File for each checked item and null for each unchecked one, built fresh over the
     * live list on every call.
     */
    public IterableIterator<File> getSelectedFiles() {
      return new ProcessingIterator<FileListItem, File>(mFiles.getList().iterator()) {
        @Override
        protected File process(FileListItem i) {
          return i.getIsSelected() ? i.getFile() : null;
        }
      };
    }

    /**
     * Fresh iterator over checked items with a LEF or TLEF extension, in list order.
     */
    public IterableIterator<FileListItem> getSelectedLefs() {
      return new FilteringIterator<FileListItem>(mFiles.getList().iterator()) {
        @Override
        protected boolean include(FileListItem i) {
          return i.getIsSelected() && i.isLef();
        }
      };
    }

    /**
     * Fresh iterator over checked DEF items. addFile keeps this to at most one entry.
     */
    public IterableIterator<FileListItem> getSelectedDefs() {
      return new FilteringIterator<FileListItem>(mFiles.getList().iterator()) {
        @Override
        protected boolean include(FileListItem i) {
          return i.getIsSelected() && i.isDef();
        }
      };
    }

    /**
     * An empty list counts as not all checked, so the select-all box shows unchecked when there
     * are no files.
     */
    public boolean allFilesChecked() {
      if (mFiles.getSize() == 0) return false;
      for (FileListItem i : mFiles.getList()) {
        if (!i.getIsSelected()) return false;
      }
      return true;
    }
  }

  /**
   * Initialized with the other outer fields before the constructor body runs, which the panel's
   * enableControls depends on.
   */
  protected JButton mBtnOk = new JButton("Apply");
  protected LefDefPanel mLefDefPanel;

  // A class representing files listed on the import screen.
  protected static class FileListItem extends AList.AListItem {

    /**
     * The path also serves as the item's display text, through the superclass constructor.
     */
    protected File mFile;

    public FileListItem(File file) {
      super(file.getPath());
      mFile = file;
      // Newly added files start checked, so they are imported unless the user unchecks them.
      setIsSelected(true);
    }

    public File getFile() {
      return mFile;
    }

    public boolean isLef() {
      return LefDefUI.isLef(mFile);
    }

    public boolean isDef() {
      return LefDefUI.isDef(mFile);
    }

    /**
     * Classification is recomputed from the file name on each call.
     */
    public boolean isTechLef() {
      return LefDefUI.isTechLef(mFile);
    }
  }
}
