/*
 * Provides a modal dialog that lists the pad templates of one substrate that have no recorded use
 * and deletes the ones the user checks. The constructor reads pad use counts from a
 * PadTemplateComboBox, builds the list of unused names from them, and shows the dialog. Deletions
 * run as Cp commands that call the static deletePadTemplate by substrate and template name, all
 * inside one transaction.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbHistory.DbTransaction;
import com.velvevik.acl.db.DbRelationDef;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.ACheckBoxList2;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.wb_route.PadTemplateComboBox;

import java.awt.Component;
import java.awt.Dialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

/**
 * This class allows to remove any unused pads (PadTemplates) used in a given
 * device.
 */

/*
 * This table should list pad templates User can select a pad usage and delete
 * them User can also by a mass operation delete all pads / select none
 */
public class CleanupPadTemplateUI extends DbDialog {

  private DevicePath mDevicePath;

  private Substrate mSubstrate;

  /**
   * Maps each pad template to its use count; a template with a non-null entry counts as used and
   * is left off the list.
   */
  protected Map<PadTemplate, Integer> mPadUses = new HashMap<>();

  protected JButton mDelete = new JButton("OK");

  protected JButton mCancel = new JButton("Close");

  protected JButton btnNone = UIUtil.makeSmallButton(new JButton("Select None"));

  protected JButton btnAll = UIUtil.makeSmallButton(new JButton("Select All"));

  public CleanupPadTemplateUI(Component owner, DevicePath dp) {
    this(owner, dp, dp.getSubstrate());
  }
  
  /**
   * Show a pad templates cleanup UI
   * 
   * @param owner the parent GUI element
   * @param dp    the DevicePath
   */
  public CleanupPadTemplateUI(Component owner, DevicePath dp, Substrate substrate) {
    super(dp.getDb(), owner);
    mDevicePath = dp;
    mSubstrate = substrate;
    init();
  }

  protected void init() {
    // here we get the map of pad uses
    PadTemplateComboBox pcb = new PadTemplateComboBox(mDevicePath, mSubstrate);
    // The use counts must be loaded before initialize runs, because findUnusedPadTemplates reads
    // them while the list is built.
    mPadUses = pcb.getPadUses();

    setTitle("Delete Unused Padstacks");
    setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    initialize();
    pack();
    setMinimumSize(getPreferredSize());
    UIUtil.center(this);
    UIUtil.enableDefaultBtn(this, mDelete);
    UIUtil.enableEscapeClose(this, mCancel);
    UIUtil.enforceDialogMinSize(this);
    // The dialog is application-modal, so setVisible blocks and the constructor returns only after
    // the dialog closes.
    setVisible(true);
  }
  
  /**
   * Find unused pad templates in the database
   * by looking at relation between pad templates and port templates
   * 
   * @return stream of unused PadTemplate objects
   */
  public Stream<PadTemplate> findUnusedPadTemplates() {
    String port2PadTRelName = "PortTemplate-padTemplate";
    List<PadTemplate> unusedPad = new ArrayList<>();
    
    DbRelationDef rdPortT2PadT = getDb().getRelation(port2PadTRelName);
    // Only the existence of this relation is checked. When it is missing, a warning is logged and
    // the list comes up empty.
    if (rdPortT2PadT == null) {
      ALog.logWarn("Unable to get '%s' relation, unable to determine unused PadTemplates.", port2PadTRelName);
      return Stream.empty();
    }
    
    for (PadTemplate pt : AUtil.arrayList(getDb().getObjects(PadTemplate.class))) {
      // Templates are compared against the dialog's substrate by reference, and those of any other
      // substrate are skipped.
      if (pt.getSubstrate() != mSubstrate) {
        continue;
      }
      if (mPadUses.containsKey(pt) && (mPadUses.containsKey(pt) && mPadUses.get(pt) != null)) {
        continue;
      }
      unusedPad.add(pt);
    }
    return unusedPad.stream();
  }
  
  /**
   * Deletes the named pad template of the named substrate, if it exists.
   */
  public static boolean deletePadTemplate(Db db, String substrateName, String padTemplatename) {
    // The method returns true whether or not a template with that name was found and deleted.
    Substrate s = Substrate.getSubstrate(db, substrateName);
    PadTemplate pt = PadTemplate.get(db, s, padTemplatename);
    if (pt != null) {
      pt.deleteFromDb();
    }
    return true;
  }

  protected void initialize() {
    GridBagManager l = GridBagManager.layout(this);

    // The list holds the template names sorted alphabetically, and these names are what the delete
    // handler passes back to deletePadTemplate.
    Stream<String> unusedPadNames = findUnusedPadTemplates().map(PadTemplate::getName).sorted();
    ACheckBoxList2<String> lst = new ACheckBoxList2<>(unusedPadNames);

    l.add(new JScrollPane(lst), GridBagManager.FILLALL_REMAINX.insetBottom(0));
    lst.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

    l.newline();
    l.pushFillXRemainX();
    l.addFillX();

    l.add(btnAll, GridBagManager.LEFT);
    btnAll.addActionListener(e -> lst.setAllCheck(true));
    l.add(btnNone, GridBagManager.LEFT);
    btnNone.addActionListener(e -> lst.setAllCheck(false));
    l.popNl();

    l.pushFillXRemainX();
    l.addFillX();

    l.add(mDelete, GridBagManager.RIGHT);
    mDelete.addActionListener(event -> {
      ListModel<String> names = lst.getModel();
      long deletedCount = 0;
      // All checked deletions share one transaction, so they form a single history step.
      try (DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Deleting Pad Template")) {
        for (int i = 0; i < names.getSize(); i++) {
          if (lst.isChecked(i)) {
            String name = names.getElementAt(i);
            // The deletion is issued as an interpreter call to the static method by class name,
            // with the substrate name and template name quoted as string arguments.
            Object result = Cp.exec("%s.deletePadTemplate(curDb(), \"%s\", \"%s\")",
                CleanupPadTemplateUI.class.getName(), mSubstrate.getName(), name);
            // Only a Boolean TRUE result is counted; because deletePadTemplate returns true even
            // for names it did not find, the count reflects how many checked names were processed.
            if (Boolean.TRUE.equals(result)) {
              deletedCount++;
            }
          }
        }
      }
      ALog.logInfo("Deleted %d Pad templates", deletedCount);
      UIUtil.closeWindow(this);
    });
    l.add(mCancel, GridBagManager.RIGHT);

    l.pop();
  }
}
