/*
 * Shows a dialog for picking registered flow steps. A left list holds step groups from
 * FlowStepRegistry, and a right list holds the steps of the selected group, sorted by name. The
 * step list listens to the group list and rebuilds itself on each group change. A step leaves the
 * dialog either through the Copy item of a right-click menu, which puts it on the system
 * clipboard, or by dragging, which offers a copy-only FlowStepTransferable. The dialog selects the
 * first group after packing so the step list starts filled.
 */
package com.velvevik.flowman.ui;

import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AList;
import com.velvevik.acl.ui.AListModel;
import com.velvevik.acl.ui.ASplitPane;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.flowman.FlowStep;
import com.velvevik.flowman.FlowStepRegistry;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FlowStepSelector extends ADialog
{
    //  -- Class Members --
    public class GroupList extends AList<String>
    {
        // -- Object Members --
        protected AListModel<String> mModel = new AListModel<String>();

        // -- Object Methods --
        public GroupList() {

            getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);

            // Group names are loaded once here, so groups registered after the dialog is built do
            // not appear.
            for (String group : FlowStepRegistry.getGroups())
                mModel.addItem(group);

            setModel(mModel);

            setCellRenderer(new CellRenderer());
        }

        // -- Class Definitions --
        protected class CellRenderer extends DefaultListCellRenderer
        {
            public Component getListCellRendererComponent(JList<?> list,
                                                          Object value,
                                                          int index,
                                                          boolean isSelected,
                                                          boolean cellHasFocus) {

                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                if (value instanceof String) {

                    String grpName = (String)value;

                    // Shows the short form of the group name with the full name as tooltip; values
                    // that are not strings keep the default rendering.
                    setText(FlowStepRegistry.getShortGroupName(grpName));
                    setToolTipText(grpName);
                }

                return this;
            }
        }
    }

    public class StepList extends JList<FlowStep> implements ListSelectionListener
    {
        //  -- Object Members --
        protected String mCurGrp = null;

        /**
         * Rebuilt from the registry on each group change; mCurGrp names the group it currently
         * shows.
         */
        protected AListModel<FlowStep> mModel = new AListModel<FlowStep>();

        //  -- Object Methods --
        public StepList() {

            setModel(mModel);

            setCellRenderer(new CellRenderer());

            // This needs mGroups already built, which holds because mGroups is declared, and so
            // initialized, before mSteps.
            mGroups.addListSelectionListener(this);

            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            StepListMouseAdapter mouseAdapter = new StepListMouseAdapter();

            addMouseListener(mouseAdapter);
            addMouseMotionListener(mouseAdapter);

            setDragEnabled(true);
            setTransferHandler(new SLTransferHandler());
        }

        public void valueChanged(ListSelectionEvent e) {

            // The event alone doesn't say enough, just re-populate.
            String newSel = mGroups.getSelectedValue();

            // Returns early when the selection still names the shown group, or both are null, so
            // repeated events do not clear and refill the list.
            if (newSel == null && mCurGrp == null)
                return;

            if (newSel != null && newSel.equals(mCurGrp))
                return;

            mModel.clear();

            mCurGrp = newSel;

            // With no group selected, the list stays empty.
            if (mCurGrp == null)
                return;

            for (FlowStep step : FlowStepRegistry.getSteps(mCurGrp))
                mModel.addItem(step);

            // Appending an empty string turns a null name into the string null, so a null name
            // does not throw here; names null and Alpha sort as Alpha, then null.
            mModel.sort(
                (s1, s2) -> (s1.getName() + "").compareTo(s2.getName() + "")
            );
        }

        /**
         * Returns null when nothing is selected or the value is not a FlowStep.
         */
        public FlowStep getSelectedStep() {

            Object o = getSelectedValue();

            if (o instanceof FlowStep)
                return (FlowStep)o;

            return null;
        }

        protected void showContextMenu(MouseEvent e) {

            JPopupMenu menu = new JPopupMenu();

            Point p = new Point(e.getX(), e.getY());
            // locationToIndex gives the nearest cell even for a point past the last one, so the
            // bounds check turns a click on empty space into -1. With three items, a click below
            // them yields 2, fails the check, clears the selection and shows no menu.
            int index = locationToIndex(p);

            if (index != -1) {
                Rectangle r = getCellBounds(index, index);

                if (! r.contains(p))
                    index = -1;
            }

            if (index < 0) {
                clearSelection();
            }
            else {
                // Selects the clicked row so the menu acts on the step under the pointer.
                setSelectedIndex(index);
            }

            FlowStep step = (FlowStep)getSelectedValue();

            if (step == null)
                return;

            // The menu has only a Copy item, bound to the step selected at this moment.
            menu.add(new CopyStep(step));

            menu.show(this, e.getX(), e.getY());
        }

        //  -- Class Definitions --
        public class CellRenderer extends DefaultListCellRenderer
        {
            public Component getListCellRendererComponent(JList<?> list,
                                                          Object value,
                                                          int index,
                                                          boolean isSelected,
                                                          boolean cellHasFocus) {

                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                if (value instanceof FlowStep) {

                    FlowStep step = (FlowStep)value;

                    // Shows the step name, with its description as tooltip.
                    setText(step.getName());
                    setToolTipText(step.getDesc());
                }

                return this;
            }
        }

        public class CopyStep extends AbstractAction
        {
            /**
             * Step captured when the menu was built; it is copied even if the selection changes
             * later.
             */
            protected FlowStep mStep;

            public CopyStep(FlowStep step) {

                super("Copy");
                mStep = step;
            }

            public void actionPerformed(ActionEvent e) {

                FMClipboardUtil.putStepOnClipboard(mStep);
            }
        }

        public class StepListMouseAdapter extends MouseAdapter
        {
            /**
             * Checked on press, release and click because platforms differ in which mouse event is
             * the popup trigger.
             */
            public void mousePressed(MouseEvent e) {

                if (e.isPopupTrigger())
                    mSteps.showContextMenu(e);
            }

            public void mouseReleased(MouseEvent e) {

                if (e.isPopupTrigger())
                    mSteps.showContextMenu(e);
            }

            public void mouseClicked(MouseEvent e) {

                if (e.isPopupTrigger())
                    mSteps.showContextMenu(e);
            }

            /**
             * Empty; the adapter is also registered as a motion listener in the StepList
             * constructor.
             */
            public void mouseMoved(MouseEvent e) {
            }
        }

        public class SLTransferHandler extends TransferHandler
        {
            public int getSourceActions(JComponent c) {

                // Steps can only be copied out by dragging, never moved.
                return COPY;
            }

            protected Transferable createTransferable(JComponent c) {

                FlowStep step = getSelectedStep();

                // With nothing selected no Transferable is made, so no drag starts.
                if (step == null)
                    return null;

                return new FlowStepTransferable(step);
            }
        }
    }

    //  -- Object Members --
    protected GroupList mGroups = new GroupList();
    protected StepList mSteps = new StepList();

    //  -- Object Methods --
    public FlowStepSelector(Window owner) {

        super(owner);

        setTitle("Flow Step Selector");

        GridBagManager l = GridBagManager.layout((Container)getContentPane());

        JPanel pnlGroups = new JPanel();
        GridBagManager lGroups = GridBagManager.layout(pnlGroups);
        lGroups.addNl("Groups:");
        lGroups.add(new JScrollPane(mGroups), GridBagManager.FILLALL);

        JPanel pnlSteps = new JPanel();
        GridBagManager lSteps = GridBagManager.layout(pnlSteps);
        lSteps.addNl("Steps:");
        lSteps.add(new JScrollPane(mSteps), GridBagManager.FILLALL);

        ASplitPane splitter = new ASplitPane(ASplitPane.HORIZONTAL_SPLIT,
                                             pnlGroups, pnlSteps);

        l.add(splitter, GridBagManager.FILLALL);
        l.newline();

        l.pushFillX();
        l.add("Copy or drag steps from the right-hand list");
        l.addFillX();
        JButton btnClose = (JButton)l.add(new JButton("Close"), GridBagManager.RIGHT);
        l.pop();

        UIUtil.enableEscCloseMinSize(this, btnClose);

        pack();

        // Selecting the first group fires the step list's listener, which fills the steps from the
        // start.
        if (mGroups.getModel().getSize() > 0)
            mGroups.setSelectedIndex(0);
    }

    /**
     * Prints each registered group to standard output as its short name and then its full name,
     * followed by each of its steps with the step name and registered name.
     */
    public static void test(String[] path) {

        for (String group : FlowStepRegistry.getGroups()) {
            System.out.println(String.format("%s (%s):",
                                             FlowStepRegistry.getShortGroupName(group),
                                             group));

            for (FlowStep step : FlowStepRegistry.getSteps(group))
                System.out.println(String.format("%s (%s)",
                                                 step.getName(),
                                                 FlowStepRegistry.getRegisteredName(step)));
        }
    }
}
