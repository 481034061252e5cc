/*
 * Builds a Swing dialog that instantiates a device template by turning the user's choices into a
 * scripting command for Cp.exec, then refreshes the current view. getAction wraps dialog creation
 * in an action, and createDlg refuses to build the dialog when the database holds no Substrate.
 * Inside the dialog, the panel chains its combo boxes: choosing a substrate refills the template
 * list, and choosing a template refills the destination list. Choosing a template also sets the
 * base name, unless that field has been edited. ByTypeNameSorter orders both template lists with
 * designs first.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.dbui.render.SubstrateTemplateListRenderer;
import com.velvevik.acl.dbui.render.TemplateListRenderer;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.SubstrateTemplate;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PartFactoryUI
{
    /**
     * Each call creates a new action; triggering it opens a new dialog, owned by the main window,
     * on the current Orbit database, unless createDlg returns null.
     */
    public static Action getAction ()
    {
        return new AbstractAction ("Instantiate Devices...") {
            @Override
            public void actionPerformed (ActionEvent e)
            {
                PartFactoryDialog dlg = createDlg (AApp.getApp ().getMainWin (),
                                                   OrbitIO.getCurDb ());
                if (null != dlg) {
                    dlg.setVisible (true);
                }
            }

            @Override
            public boolean isEnabled ()
            {
                // This is evaluated each time it is queried, so the action switches off whenever
                // OrbitIO has no current database.
                return super.isEnabled () && OrbitIO.getCurDb() != null;
            }
        };
    }

    /** Create a dialog and return it.
     * @param db the database for the dialog to use.
     * @return may return null to indicate that an error was alerted */
    public static PartFactoryDialog createDlg (Window owner, Db db)
    {
        // the database needs at least one substrate
        if (!db.getObjects (Substrate.class).hasNext ()) {
            // Only existence is tested: the iterator is asked whether a first element exists and
            // nothing is read. The warning is logged, and null tells the caller not to show
            // anything.
            ALog.logWarn ("There are no Substrates in the database, unable to instantiate devices.");
            return null;
        }

        PartFactoryDialog rv = new PartFactoryDialog (owner, db);
        return rv;
    }

    /**
     * A dialog bound to a database through DbDialog; the inner panel reads that database through
     * mDb.
     */
    static public class PartFactoryDialog
            extends DbDialog
    {
        protected PartFactoryPanel mPartFactoryPanel = new PartFactoryPanel ();

        /**
         * Lays out the panel across the full width, with filler space below it and a Close button
         * on the last row.
         */
        public PartFactoryDialog (Component owner, Db db)
        {
            super (db, owner);
            setTitle ("Instantiate Devices");
            GridBagManager l = new GridBagManager (getContentPane ());
            l.addNl (mPartFactoryPanel, GridBagManager.FILLX_REMAINX.noInsets());
            l.addFillY ();
            l.addFillX ();
            JButton btnCancel = l.add (new JButton ("Close"));
            pack ();
            // pack has just computed the preferred size, so fixing the minimum to it stops the
            // window from shrinking below the laid-out controls.
            setMinimumSize (getPreferredSize ());
            UIUtil.center (this);
            UIUtil.enableEscapeClose (this, btnCancel);
            UIUtil.enableEscCloseMinSize (this, btnCancel);
        }

        /**
         * A form with the substrate, template and destination combo boxes, the count and base-name
         * fields and the Instantiate button; its listeners keep the boxes consistent with each
         * other.
         */
        protected class PartFactoryPanel
                extends JPanel
        {
            protected JTextField mNumInstancesByTemplate; // create N template
                                                          // instances
            protected JTextField mNumInstancesBySelected; // create N selected
                                                          // instances
            protected JTextField mPrefix; // The prefix to use for instance
                                          // naming
            protected JComboBox<DeviceTemplate> mTemplateList;
            protected JLabel mDestinationTemplateLabel;
            protected JComboBox<DeviceTemplate> mDestinationTemplateList;

            protected JComboBox<SubstrateTemplate> mSubstrateList;
            protected JButton mInstatiate;
            protected JButton mCopy;

            /**
             * Becomes true once the base-name document changes for any reason; while it stays
             * false, selecting a template overwrites the base name with a name derived from that
             * template.
             */
            protected boolean mUserModifiedPrefix = false;

            /**
             * Builds rows of a label plus a control, attaches the listeners, then fills the lists
             * with data.
             */
            public PartFactoryPanel ()
            {
                GridBagManager l = new GridBagManager (this);

                // add substrate selection combo box
                l.add ("Substrate of Template to be Instantiated:");
                mSubstrateList = l.add (new JComboBox<SubstrateTemplate> ());
                mSubstrateList.setRenderer (new SubstrateTemplateListRenderer ());
                mSubstrateList.addActionListener (mSubstrateChanged);
                // All three combo boxes get the same fixed 200 by 24 preferred size, so their
                // widths do not follow the longest rendered entry.
                mSubstrateList.setPreferredSize (new Dimension (200, 24));
                l.newline ();

                // add template selection combo box
                l.add ("Template to be instantiated:");
                mTemplateList = l.add (new JComboBox<DeviceTemplate> ());
                mTemplateList.setRenderer (new TemplateListRenderer ());
                mTemplateList.addActionListener (mTemplateChanged);
                mTemplateList.setPreferredSize (new Dimension (200, 24));
                l.newline ();

                // add destination selection combo box
                mDestinationTemplateLabel = l.add ("Destination Template:");
                mDestinationTemplateList = l.add (new JComboBox<DeviceTemplate> ());
                mDestinationTemplateList.setRenderer (new TemplateListRenderer ());
                mDestinationTemplateList.setPreferredSize (new Dimension (200,
                                                                          24));
                l.newline ();

                l.add ("Number to create:");
                // The count field starts at "1" with two columns; its text is later pasted
                // unquoted into the instantiate command as the last argument.
                mNumInstancesByTemplate = l.add (UIUtil.setMinToPref (new JTextField (
                                                                                      "1",
                                                                                      2)));
                l.newline ();
                l.add ("Base name:");
                mPrefix = l.add (UIUtil.setMinToPref (new JTextField (20)));

                // keep track if the user has modified the prefix or if they are
                // letting it be auto generated
                mPrefix.getDocument ().addDocumentListener (new DocumentListener () {
                    // All three document callbacks funnel into change, so inserts, removals and
                    // attribute changes all count as an edit, including those caused by setText.
                    @Override
                    public void removeUpdate (DocumentEvent e)
                    {
                        change ();
                    }

                    @Override
                    public void insertUpdate (DocumentEvent e)
                    {
                        change ();
                    }

                    @Override
                    public void changedUpdate (DocumentEvent e)
                    {
                        change ();
                    }

                    void change ()
                    {
                        mUserModifiedPrefix = true;
                    }
                });

                l.addFillY ();

                l.pushFillXRemainX ();
                l.addFillX ();
                // The filler added just before pushes the Instantiate button to the right edge.
                mInstatiate = l.add (new JButton ("Instantiate"),
                                     GridBagManager.RIGHT);
                mInstatiate.addActionListener (mInstantiateTemplateListener);
                l.pop ();

                // initialize data
                updateSubstrateList ();
                // updateSubstrateList must run first because updateTemplateList reads the
                // substrate selection.
                updateTemplateList ();
            }

            /**
             * Reads the first element of the selected SubstrateTemplate pair and casts it to
             * Substrate; the substrate box must have a selection.
             */
            protected Substrate getSelectedSubstrate ()
            {
                Substrate s = (Substrate) ((SubstrateTemplate) mSubstrateList.getSelectedItem ()).first;
                return s;
            }

            protected ActionListener mInstantiateTemplateListener =
                    new ActionListener () {

                        @Override
                        public void actionPerformed (ActionEvent e)
                        {
                            // Builds a call of the form
                            // createInstance("templateKey","baseName","destinationKey",count). For
                            // template key K1, base name Pad, destination key K2 and count 3, the
                            // string is
                            // com.velvevik.orbit.ui.DeviceTemplateUI.createInstance("K1","Pad","K2",3).
                            String command =
                                    "com.velvevik.orbit.ui.DeviceTemplateUI.createInstance(\"";
                            command +=
                                    ((DeviceTemplate) mTemplateList.getSelectedItem ()).getKeyStr ();
                            command += "\"";
                            command += ",";
                            // base name
                            command += "\"" + mPrefix.getText () + "\"";
                            command += ",";
                            command +=
                                    "\""
                                            + ((DeviceTemplate) mDestinationTemplateList.getSelectedItem ()).getKeyStr ()
                                            + "\"";
                            command += ",";
                            command += mNumInstancesByTemplate.getText ();
                            command += ")";
                            // Cp.exec runs the assembled text, and the refresh that follows
                            // redraws the current view so the new instances appear.
                            Cp.exec (command);
                            OrbitIO.getApp ().refreshCurrentView (false);
                        }
                    };

            protected ActionListener mCopySelectedListener =
                    new ActionListener () {

                        @Override
                        public void actionPerformed (ActionEvent e)
                        {
                            Cp.exec ("com.velvevik.orbit.ui.DeviceTemplateUI.cloneSelected (\"\","
                                             + mNumInstancesBySelected.getText ()
                                             + ")");
                            OrbitIO.getApp ().refreshCurrentView (false);
                        }
                    };

            /// Find the substrates in the db.
            protected void updateSubstrateList ()
            {
                // The box is cleared before refilling, so repeated calls do not duplicate entries.
                mSubstrateList.removeAllItems ();
                LinkedList<SubstrateTemplate> sts =
                        SubstrateTemplate.getSubstrateInstances (mDb,
                                                                 true,
                                                                 false /* don't
                                                                        * include
                                                                        * design
                                                                        * substrates
                                                                        * */,
                                                                 null /* get
                                                                       * all
                                                                       * layer
                                                                       * types
                                                                       * */);
                for (SubstrateTemplate st : sts) {
                    mSubstrateList.addItem (st);
                }
            }

            /**
             * Rebuilds the template box from every DeviceTemplate whose substrate is the selected
             * one and which is not a design, sorted by ByTypeNameSorter.
             */
            protected void updateTemplateList ()
            {
                List<DeviceTemplate> sortedTemplateList = new LinkedList<> ();
                Substrate s = getSelectedSubstrate ();
                for (DeviceTemplate t : mDb.getObjects (DeviceTemplate.class)) {
                    // Substrates are compared by identity, so a template matches only when it
                    // refers to the very same Substrate object taken from the substrate box.
                    if (t.getSubstrate () != s || Design.getIsDesign (t)) {
                        continue;
                    }
                    sortedTemplateList.add (t);
                }
                Collections.sort (sortedTemplateList, new ByTypeNameSorter ());
                // Replacing the model drops the old entries and the old selection at once.
                mTemplateList.setModel (new DefaultComboBoxModel<> (sortedTemplateList.toArray (new DeviceTemplate[sortedTemplateList.size ()])));
            }

            /**
             * Rebuilds the destination box from the currently selected template while trying to
             * keep the previously chosen destination.
             */
            protected void updateDestinationTemplateList ()
            {
                // The selection is saved before clearing, because removeAllItems drops it.
                DeviceTemplate curSelected =
                        (DeviceTemplate) mDestinationTemplateList.getSelectedItem ();

                mDestinationTemplateList.removeAllItems ();

                DeviceTemplate devTCreate =
                        (DeviceTemplate) mTemplateList.getSelectedItem ();

                // With no template selected, the destination box is left empty.
                if (devTCreate == null) {
                    return;
                }

                // Gathers the template of every device path from getDescendantDevices; these and
                // the template itself are excluded as destinations. For a template A whose
                // descendant paths lead to templates B and C, the list omits A, B and C.
                Set<DeviceTemplate> invalidParents =
                        devTCreate.getDescendantDevices ()
                                .stream ()
                                .map (DevicePath::getDeviceTemplate)
                                .distinct ()
                                .collect (Collectors.toSet ());

                invalidParents.add (devTCreate);

                mDestinationTemplateLabel.setText ("Destination Template:");

                // Unlike the template box, destinations are neither limited to the selected
                // substrate nor stripped of designs; the sort puts designs first.
                List<DeviceTemplate> elems = mDb.getObjects (DeviceTemplate.class)
                        .stream ()
                        .filter (potentialParent -> !invalidParents.contains (potentialParent))
                        .sorted (new ByTypeNameSorter ()).collect (Collectors.toList ());

                mDestinationTemplateList.setModel (new DefaultComboBoxModel<DeviceTemplate> (elems
                        .toArray (new DeviceTemplate[elems.size ()])));
                // Reselects the earlier destination when there was one, so switching templates
                // keeps it where possible.
                if (curSelected != null) {
                    mDestinationTemplateList.setSelectedItem (curSelected);
                }
            }

            /**
             * Runs when the template box fires an action: it refreshes the destinations first,
             * then proposes a base name.
             */
            protected ActionListener mTemplateChanged = new ActionListener () {
                @Override
                public void actionPerformed (ActionEvent e)
                {
                    updateDestinationTemplateList ();

                    DeviceTemplate devT =
                            (DeviceTemplate) mTemplateList.getSelectedItem ();

                    if (!mUserModifiedPrefix && devT != null) {
                        String name = devT.getName ();
                        // remove suffixes if applicable
                        String[] removeSuffixes = {"T", "Template"};
                        // Strips "T" and then "Template" from the end, each at most once.
                        // "PadTemplate" becomes "Pad", "RingT" becomes "Ring", and "XTemplateT"
                        // loses "T" and then "Template" to become "X".
                        for (String removeSuffix : removeSuffixes) {
                            if (name.endsWith (removeSuffix)) {
                                name =
                                        name.substring (0,
                                                        name.length ()
                                                                - removeSuffix.length ());
                            }
                        }
                        // default to naming the device the same as the templet
                        // if
                        // the user does not choose differently
                        mPrefix.setText (name);
                        // setText fires document events that set the flag to true, so it is reset
                        // here; otherwise the first automatic name would block all later ones.
                        mUserModifiedPrefix = false;
                    }
                }
            };

            /**
             * Order matters: the template list must be rebuilt before the destination list, since
             * destinations are computed from the selected template.
             */
            protected ActionListener mSubstrateChanged =
                    new ActionListener () {
                        // when the substate dropdown changes, we need to update
                        // the template dropdown to reflect the new substrate
                        @Override
                        public void actionPerformed (ActionEvent e)
                        {
                            updateTemplateList ();
                            updateDestinationTemplateList ();
                        }
                    };
        }
    }

    /** A comparator that sorts DeviceTemplate objects
     * by type first, then name second. */
    public static class ByTypeNameSorter
            implements Comparator<DeviceTemplate>
    {
        /**
         * Templates that are Design instances sort before all others; within the same group, order
         * is by type and then by name. Two non-design templates of the same type named "b" and "a"
         * therefore come out as "a" then "b".
         */
        @Override
        public int compare (DeviceTemplate dt0,
                            DeviceTemplate dt1)
        {
            if (dt0 instanceof Design && !(dt1 instanceof Design)) {
                return -1;
            }
            if (!(dt0 instanceof Design) && dt1 instanceof Design) {
                return 1;
            }

            // Names break ties only between templates whose types compare as equal.
            int c = dt0.getType ().compareTo (dt1.getType ());
            if (c == 0) {
                c = dt0.getName ().compareTo (dt1.getName ());
            }
            return c;
        }
    }
}
