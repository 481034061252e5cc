/*
 * A modal dialog for choosing one route layer and, unless it is in layers-only mode, one via pad
 * template. It returns the choice as a one-element list of layer and template pairs. createDialog
 * constructs the dialog and runs init. init copies the caller's lists and preselects the first
 * entry of each in the combos. Make Padstack opens a pad stack dialog and reselects its result. OK
 * sets the user-said-OK flag and closes. editBundleLayers drives the whole cycle for a bundle and
 * applies the result through Cp command strings.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.APair;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RouteLayerAndViaChooserDialog extends ADialog
{
    // Default constructor
    public RouteLayerAndViaChooserDialog(Window owner)
    {
        super(owner);
    }

    /**
     * Opens the dialog in layers-only mode, seeded with the bundle's current layers. The bundle
     * needs at least one layer, because init calls getFirst on that list. The dialog is modal, so
     * setVisible blocks until it closes. getSelectedLayers returns exactly one pair, so after OK
     * the bundle has exactly the one chosen layer.
     */
    static public void editBundleLayers(Bundle bundle)
    {
        List<Layer> ls = bundle.getLayers();
        LinkedList<String> padstacks = new LinkedList<String>();
        for (int i = 0; i < ls.size(); ++i)
        {
            padstacks.add("Default");
        }
        RouteLayerAndViaChooserDialog dlg = RouteLayerAndViaChooserDialog.createDialog(OrbitIO.getMainWindow(),
                                                              bundle.getTemplate().getSubstrate(), ls, null, true);
        dlg.setVisible(true);
        if (dlg.userSaidOk())
        {
            // The steps run in order inside the command interpreter. A temporary _bundle variable
            // is bound to the bundle, its layers are cleared, each chosen layer is added by name,
            // and the variable is unset at the end.
            Cp.exec("_bundle = %s;",CpHelper.getObjCmdStr(bundle));
            Cp.exec("_bundle.clearLayers();");
            for(APair<Layer, PadTemplate> p : dlg.getSelectedLayers())
            {
                // The layer name is inserted between the quotes through %s.
                Cp.exec("_bundle.addLayer(\"%s\");",p.first.getName());    
            }
            Cp.exec("unset(\"_bundle\");");
        }

    }

    /**
     * Reset to false in init; only the OK listener sets it to true.
     */
    protected boolean mUserSaidOk=false;
    /**
     * Copies of the caller's lists. Only the first element of each is used, to preselect the
     * combos.
     */
    protected LinkedList<Layer> mSelectedLayers=new LinkedList<Layer>();
    protected LinkedList<PadTemplate> mSelectedPadstacks=new LinkedList<PadTemplate>();
    protected Substrate mSubstrate;
    protected PadTemplateComboBox mComboPadTemplate;
    protected LayerSelectorCombo mComboLayer;
    protected JButton mMakePadstack;
    
    /**
     * When true the via row is not built and mComboPadTemplate stays null.
     */
    protected boolean mJustLayers = false;

    /**
     * Reads the combos at call time rather than the stored lists. The result always holds a single
     * pair, and its pad template is null in layers-only mode.
     */
    public LinkedList<APair<Layer,PadTemplate>>getSelectedLayers()
    {
        LinkedList<APair<Layer,PadTemplate>> result = new LinkedList<APair<Layer,PadTemplate>>();
        
        Layer l = (Layer)mComboLayer.getSelectedItem();
        if (mComboPadTemplate != null)
        {
            PadTemplate pt = (PadTemplate)mComboPadTemplate.getSelectedItem();
            result.add(new APair<Layer,PadTemplate>(l,pt));
        }
        else
        {
            result.add(new APair<Layer,PadTemplate>(l,null));
        }
        
        return result;
    }

    public static RouteLayerAndViaChooserDialog 
    createDialog(Window owner, Substrate s, List<Layer> selected, List<PadTemplate> padstack, boolean justLayers)
    {
        RouteLayerAndViaChooserDialog dlg = null;
        dlg = new RouteLayerAndViaChooserDialog(owner);
        dlg.init(s, selected, padstack, justLayers);
        return dlg;
    }

    protected void init(Substrate s,
                        List<Layer> selectedLayers, 
                        List<PadTemplate> selectedPadstacks, 
                        boolean justLayers)
    {
        mJustLayers = justLayers;
        mUserSaidOk=false;
        // The caller's lists are copied rather than kept, so later changes to them do not affect
        // the dialog.
        mSelectedLayers.clear();
        mSelectedLayers.addAll(selectedLayers);
        mSelectedPadstacks.clear();
        DevicePath aPath = s.getADevicePathUsing();
        if (selectedPadstacks != null)
        {
            mSelectedPadstacks.addAll(selectedPadstacks);
        }
        mSubstrate = s;
        GridBagManager l = new GridBagManager(getContentPane());
        
        l.pushFill();
        l.add("RouteLayer");
        mComboLayer = (LayerSelectorCombo)l.add(new LayerSelectorCombo(s), GridBagManager.FILLX);
        // Both combo listeners only repaint the dialog after a selection changes.
        mComboLayer.addActionListener(new PadStackSelectedListener());
        // getFirst throws NoSuchElementException if selectedLayers is empty.
        mComboLayer.setSelectedItem(mSelectedLayers.getFirst());
        if (!justLayers)
        {
            l.newline();
            l.add("Via Padstack");
            mComboPadTemplate = (PadTemplateComboBox)l.add(new PadTemplateComboBox(aPath), GridBagManager.FILLX);
            mComboPadTemplate.addActionListener(new PadStackSelectedListener());
            mComboPadTemplate.setSelectedItem(mSelectedPadstacks.getFirst());
            
            mMakePadstack = new JButton("Make Padstack");
            mMakePadstack.addActionListener(mMakePadStackListener);
            l.add(mMakePadstack);
        }
        
        l.popNl();
        JPanel btnPanel = new JPanel();
        l.push(btnPanel, GridBagManager.RIGHT);
        final JLabel messageLabel = new JLabel("");
        l.add(messageLabel,GridBagManager.LEFT);
        final Font btnFont = messageLabel.getFont();
        // The label font is four points smaller than the default; for example, a 12-point font
        // becomes 8-point.
        messageLabel.setFont(btnFont.deriveFont(btnFont.getSize() - 4.0f));
        // The button labelled Ok is wired to mOk.
        JButton btnApply = new JButton("Ok");
        l.add(btnApply, GridBagManager.RIGHT);
        btnApply.addActionListener(mOk);
        JButton btnClose = new JButton("Cancel");
        l.add(btnClose, GridBagManager.RIGHT);
        l.pop();

        UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnApply);
            
        pack();
        setMinimumSize(getPreferredSize());

        UIUtil.center(this);
        // The dialog is made modal before any caller shows it, so setVisible in editBundleLayers
        // blocks until OK or Cancel.
        this.setModal(true);

    }
    public void removeNotify()
    {
        super.removeNotify();
    }
    class PadStackSelectedListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            repaint();
        }
    }
    public boolean userSaidOk()
    {
        return mUserSaidOk;
    }
    protected ActionListener mMakePadStackListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            // The combo is repopulated before the new selection so that a template created through
            // the pad stack dialog is among its items.
            PadStackDlg psd = PadStackDlg.createDialog(RouteLayerAndViaChooserDialog.this, "RouteVia", mSubstrate.getADevicePathUsing());
            PadTemplate pt = psd.getActivePadTemplate();
            mComboPadTemplate.populatePadTemplates();
            mComboPadTemplate.setSelectedItem(pt);
        }
   };

   protected ActionListener mOk = new ActionListener() 
   {
       public void actionPerformed(java.awt.event.ActionEvent e) 
       {
           // OK performs no validation. The combos' current selections are read later through
           // getSelectedLayers.
           mUserSaidOk = true;
           UIUtil.closeWindow(RouteLayerAndViaChooserDialog.this);
       }
   };

}
