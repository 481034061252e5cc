package com.velvevik.orbit.ui;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.FloorplanPin;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.AHorizDivider;
import com.velvevik.acl.ui.AMenuUtil;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.InterfaceStatus;
import com.velvevik.orbit.NetGraphPanel;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.cmd.NetCmd;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Dialog that lists the nets of the selected interface against its floorplans. The nested actions
 * are static and reach the open dialog through theInterfaceTreeUI.
 */
public class InterfaceTreeUI extends DbDialog
{

    /**
     * Starts at 1 and is overwritten by init and setupColumns with the width of the text last
     * measured.
     */
    protected int mColumnWidth = 1;

    /**
     * Any width left over after fitting the columns goes to the last column, so the table fills
     * the viewport.
     */
    protected ColumnsAutoSizer mColSizer = ColumnsAutoSizer.create().setDistributeExcessToLastCol(true);
    protected Interface mSelectedInterface = null;
 
    public class InterfaceNetsPanel extends JPanel
    {
        protected JScrollPane mScrollNetsInfoPane = null;
        protected JTable mNetsTable = null;

        protected NetTableCellRenderer mNetTableCellRenderer = null;
        protected TableCellRenderer tcr = null;

        protected NetTableModel mNetTableModel = null;

        protected InterfaceStatus mInterfaceStatus = null;

        public InterfaceStatus getInterfaceStatus()
        {
            return mInterfaceStatus;
        }

        protected JLabel mTableLabel = null;

        public InterfaceNetsPanel()
        {
            super();
            init();
        }

        public void resetStatus()
        {
            mInterfaceStatus = null;
        }

        /**
         * The column sizer runs on every model change and on every resize of the scroll pane.
         * Auto-resize is off, so wide tables scroll horizontally instead of squeezing columns.
         */
        public void init()
        {
            GridBagManager l = GridBagManager.layout(this);
            l.addNl(new AHorizDivider("<html><b>Floorplan Nets Table"), GridBagManager.FILLX_REMAINX);
            mNetsTable = new JTable();
            JTableHeader jth = mNetsTable.getTableHeader();

            tcr = jth.getDefaultRenderer();

            FontMetrics metrics = getFontMetrics(getFont());

            // Width of one 'm', used until setupColumns measures real header text.
            mColumnWidth = metrics.charWidth('m');

            mNetsTable.setFillsViewportHeight(true);
            mNetsTable.setRowSelectionAllowed(true);
            mNetsTable.setCellSelectionEnabled(false);
            mNetsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

            mNetTableModel = new NetTableModel();
            mNetsTable.setModel(mNetTableModel);
            
            mNetTableModel.addTableModelListener(new TableModelListener()
            {
                public void tableChanged(TableModelEvent e)
                {
                    mColSizer.sizeColumnsToFit(mNetsTable);
                }
            });

            
            mNetsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            mNetTableCellRenderer = new NetTableCellRenderer();
            mNetsTable.setDefaultRenderer(Object.class, mNetTableCellRenderer);
            mNetsTable.setRowSelectionAllowed(true);
            mNetsTable.setColumnSelectionAllowed(false);
            mScrollNetsInfoPane = new JScrollPane(mNetsTable);
            mScrollNetsInfoPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

            mScrollNetsInfoPane.setPreferredSize(new Dimension(200, 250));
            mScrollNetsInfoPane.setMinimumSize(new Dimension(200, 250));

            mScrollNetsInfoPane.addComponentListener(new ComponentAdapter()
            {
                
                @Override
                public void componentResized(ComponentEvent e)
                {
                    super.componentResized(e);
                    mColSizer.distributeExcessToLastCol(mNetsTable);
                }          
            });


            mNetsTable.addMouseListener(new TableButtonMouseListener());
            
            l.add(mScrollNetsInfoPane, GridBagManager.FILLALL);
        }

        /**
         * Removes from the last column backwards, so each index asked for is still valid after the
         * previous removal.
         */
        protected void removeColumns()
        {
            int num = mNetsTable.getColumnCount();
            while (mNetsTable.getColumnCount() > 0)
            {
                TableColumn tc = mNetsTable.getColumnModel().getColumn(num - 1);
                mNetsTable.removeColumn(tc);
                num--;
            }

        }

        // Check whether inf can create a child whose net set is described by selNets.
        // The answer is no if some nets in selNets also appear in one of the children of inf.
        protected boolean canCreateChildInterface(List<Net> selNets, Interface inf)
        {
            // A set gives constant-time lookups, and duplicate nets in selNets collapse. An
            // interface with no children always allows the child.
            Set<Net> s = new HashSet<Net>(selNets);
            for (Interface childInf : inf.getChildren())
            {
                for (Net childNet : childInf.getNets(true))
                {
                    if (s.contains(childNet))
                    {
                        return false;
                    }
                }
            }
            return true;
        }       

        class TableButtonMouseListener extends MouseAdapter
        {

            JPopupMenu popup = null;

            /**
             * Builds the right-click menu for a body cell. An empty menu is never shown when the
             * click misses a row or column.
             */
            protected void showPopup(MouseEvent e)
            {
                int row = mNetsTable.rowAtPoint(e.getPoint());
                if (row < 0)
                {
                    return;
                }
                popup = new JPopupMenu();
                
                int column = mNetsTable.columnAtPoint(e.getPoint());
                if (column < 0)
                {
                    return;
                }

                int selCount = mNetsTable.getSelectedRowCount();
                
                // Uses the selected rows, which need not include the clicked row. The clicked row
                // is used only when nothing is selected.
                List<Net> selNets = new ArrayList<Net>();
                for (int selIdx : mNetsTable.getSelectedRows())
                {
                    selNets.add(mInterfaceStatus.getIntefaceNet(selIdx));
                }
                
                if (selCount == 0)
                    selNets.add(mInterfaceStatus.getIntefaceNet(row));

                
                if (canCreateChildInterface(selNets, mInterfaceStatus.getInterface()))
                {
                    popup.add(new ActionCreateChildInterface(mInterfaceStatus.getInterface(), selNets));
                }
                
                // On the key-net column only net-level actions are offered, and the method returns
                // before any per-pin action. If the clicked row has no net, no menu is shown at
                // all, even though a create-child action may already have been added.
                if (column == 0 && mInterfaceStatus.getHasExplicitNets())
                {
                    Net net = mInterfaceStatus.getIntefaceNet(row);
                    if (net == null)
                        return;
                    popup.add(new ActionSelectPinsOfNets(selNets));

                    OrbitIO.getGuiWorkspace().getContextMenuWorkspace().light(popup);

                    popup.show(e.getComponent(), e.getX(), e.getY());
                    return;                    
                }
                
                // Pin lookup uses the adjusted column, but the show-me actions below still receive
                // the raw view column.
                int adjColumn = mInterfaceStatus.getAdjustedColumn(column);
                // Per-cell pin actions only make sense for a single target, so they are skipped
                // when two or more rows are selected.
                if (selCount <= 1)
                {
                    FloorplanPin fpPin = mInterfaceStatus.getReferencePin(row,adjColumn);
                    if( fpPin != null )
                    {
                        DevicePath path = fpPin.getDevicePath();
    
                        List<JMenuItem> items = new ArrayList<JMenuItem>();
                        items.add(new JMenuItem(new ActionShowMe(row, column,mInterfaceStatus,mNetsTable)));
                        items.add(new JMenuItem(new ActionShowZoomNearMe(row, column,mInterfaceStatus,mNetsTable)));
                        items.add(new JMenuItem(new ActionShowMeRow(row,mInterfaceStatus,mNetsTable)));
    
                        items.add(new JMenuItem(new ActionShowMeRowAndZoom(row,mInterfaceStatus,mNetsTable)));
    
                        items = AMenuUtil.groupByFirstWord(items.iterator());
    
                        for (JMenuItem item : items)
                        {
                            popup.add(item);
                        }
    
                       // The net graph needs a pin template, so pins without one get only the
                       // show-me actions.
                       if(fpPin.getPinTemplate() != null)
                       {
                         Net n = fpPin.getNet();
                         popup.add(NetGraphPanel.createShowNetGraphAction(OrbitIO.getMainWindow(),path,n));
                       }
                       popup.add(new JSeparator());
                    }
    
                    if (allowPartialGlobbing(row, column,mInterfaceStatus,mNetsTable))
                    { 
                        popup.add(new ActionDynamicGlobPins(row, column,mInterfaceStatus,mNetsTable));
                    }
               
                }
                OrbitIO.getGuiWorkspace().getContextMenuWorkspace().light(popup);

                popup.show(e.getComponent(), e.getX(), e.getY());
            }

            /**
             * The popup trigger fires on press on some platforms and on release on others, so all
             * three mouse events check it.
             */
            @Override
            public void mousePressed(MouseEvent e)
            {
                if (e.isPopupTrigger())
                {
                    showPopup(e);
                }
            }

            public void mouseReleased(MouseEvent e)
            {
                if (e.isPopupTrigger())
                {
                    showPopup(e);
                }
            }

            public void mouseClicked(MouseEvent e)
            {
                if (e.isPopupTrigger())
                {
                    showPopup(e);
                }
            }
        }

        class ColumnButtonMouseListener extends MouseAdapter
        {
            JPopupMenu popup;

            /**
             * The header menu exists only for the first column. Assign actions appear only when
             * the interface has explicit key nets.
             */
            protected void showPopup(MouseEvent e)
            {
                int column = mNetsTable.columnAtPoint(e.getPoint());
                if (column < 0)
                {
                    return;
                }
                
                if (column == 0)
                {
                    popup = new JPopupMenu();
                    if (mInterfaceStatus.getHasExplicitNets())
                    {
                        if (mSelectedInterface.hasPinWithoutNetMapped())
                            popup.add(new ActionAutoAssignToFloorplan("Auto Assign to Floorplans"));
                        popup.add(new ActionAssignExistingPinsToFloorplan());
                    }                    
                    popup.add(new ActionExportNetsTable());
                    popup.add(new JMenuItem(new AbstractAction("Edit Nets...")
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            editNets();
                        }
                    }));
                    popup.add(new JMenuItem(new AbstractAction("Refresh")
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            refreshNetsTable();
                        }
                    }));
                    OrbitIO.getGuiWorkspace().getContextMenuWorkspace().light(popup);

                    popup.show(e.getComponent(), e.getX(), e.getY());                                                            
                }

            }

            public void mousePressed(MouseEvent e)
            {
                if (e.isPopupTrigger())
                {
                    showPopup(e);
                }

            }

            public void mouseReleased(MouseEvent e)
            {
                if (e.isPopupTrigger())
                {
                    showPopup(e);
                }

            }

            public void mouseClicked(MouseEvent e)
            {
                if (e.isPopupTrigger())
                {
                    showPopup(e);
                }

            }
        }

        /**
         * Rebuilds the view columns from the selected interface. With no interface the table is
         * left with no columns.
         */
        protected void setupColumns()
        {
            removeColumns();
            if (mSelectedInterface == null)
            {
                return;
            }

            TableColumn Col = null;
            removeColumns();
            ColumnHeaderRender chr = new ColumnHeaderRender();

            mNetsTable.getTableHeader().addMouseListener(new ColumnButtonMouseListener());
            mNetsTable.clearSelection();

            // Model indices follow the layout the table model assumes: the key-net column at 0
            // when explicit nets exist, then one column per floorplan in sorted order.
            int modelIndex = 0;
            if (mInterfaceStatus.getHasExplicitNets())
            {
                Col = new TableColumn();
                Col.setModelIndex(modelIndex++);
                mNetsTable.addColumn(Col);
                
                FontMetrics metrics = getFontMetrics(getFont());

                String str = "Key Nets(" + mInterfaceStatus.getExplicitNetsCount() + ") : <" + DeviceTemplate.getUserDisplayName(mSelectedInterface.getNetsReferencedWRT()) + ">";
                mColumnWidth = metrics.stringWidth(str);
          
                Col.setIdentifier(str);
                Col.setHeaderValue(str);
                Col.setResizable(true);
                Col.setHeaderRenderer(chr);
            }

            for (Floorplan floorplan : mSelectedInterface.getSortedFloorplanList())
            {
                Col = new TableColumn();
                Col.setModelIndex(modelIndex++);
                mNetsTable.addColumn(Col);
                
                FontMetrics metrics = getFontMetrics(getFont());

                mColumnWidth = metrics.stringWidth(floorplan.toString());
                Col.setIdentifier(floorplan);
                Col.setHeaderValue(floorplan);
                Col.setResizable(true);
                Col.setHeaderRenderer(chr);
            }

            mNetsTable.repaint();
            mColSizer.sizeColumnsToFit(mNetsTable);
        }

        class NetTableModel extends AbstractTableModel
        {

            public NetTableModel()
            {
                super();
            }


            

            public int getColumnCount()
            {
                // With no status the table reports zero rows and zero columns, so it shows empty
                // and no cell lookups happen.
                return mInterfaceStatus == null ? 0 : mInterfaceStatus.getColCount(true);
            }


            public boolean isCellEditable(int row, int column)
            {
                return false;
            }

            public int getRowCount()
            {
                return mInterfaceStatus == null ? 0 : mInterfaceStatus.getRowCount();
            }

            public String getColumnName(int column)
            {

                if (column == 0 && mInterfaceStatus.getHasExplicitNets())
                {
                    return   "Key Nets(" + mInterfaceStatus.getExplicitNetsCount() + ") : <" + DeviceTemplate.getUserDisplayName(mSelectedInterface.getNetsReferencedWRT()) + ">";                 
                }
                // Shifts past the key-net column. With explicit nets, column 2 maps to floorplan
                // 1; without them, column 2 maps to floorplan 2.
                Floorplan fp = mSelectedInterface.getFloorplan(column - (mInterfaceStatus.getHasExplicitNets() ? 1 : 0));
                return fp == null ? null : fp.toString();
            }

            public Object getValueAt(int row, int column)
            {

                String ans = "";
                // While repopulation is disabled every cell is blank, so the model is not read
                // mid-update.
                if (mRepolulateDisabled)
                {
                    return ans;
                }

                if (column == 0 && mInterfaceStatus.getHasExplicitNets())
                {
                    Net net = mInterfaceStatus.getIntefaceNet(row);
                    if (net != null)
                    {
                        ans = net.getName();
                    }
                }
                else
                {
                    FloorplanPin fpPin = mInterfaceStatus.getAPin(row,column);
                    int cnt = mInterfaceStatus.getPinCount(row, column);
                    if (fpPin != null)
                    {
                        // A pin on one top net shows that net's name. A pin on several shows
                        // "???", or "??? + (n)" when the cell counts n pins, e.g. "??? + (3)".
                        List<HierInst<Net>> topNetList = fpPin.getTopNet();
                        if (topNetList != null)
                        {
                            if (topNetList.size() == 1)
                            {
                                ans = fpPin.getNetNameWithCount(cnt);                   
                            }
                            else
                            {
                                if (cnt == 1)
                                {
                                    ans = "???";
                                }
                                else
                                {
                                    ans = "??? + (" + cnt + ")";
                                }
                            }

                            // Show the net name when
                            // 1. the pin is not only on an unused net,
                            // 2. mInterfaceStatus.getRefPinCountForRow(row) <= 1,
                            // 3. colcount != 1 and the pin has a template
                            if ( (! (topNetList.size() == 1 && topNetList.get(0).second.isUnused()) ) && // not only a Net with (UNUSED) 
                                 mInterfaceStatus.getRefPinCountForRow(row) <= 1 && 
                                 mInterfaceStatus.getColCount(true) != 1 && 
                                 fpPin.getPinTemplate() != null)
                            {
                                ans = fpPin.getNetNameWithCount(cnt);         
                            }
     
                        }
                        else
                        {
                            // With no top-net list, a name is shown only when the pin has a
                            // template; otherwise the cell stays blank.
                            if (fpPin.getPinTemplate() != null)
                            {
                                ans = fpPin.getNetNameWithCount(cnt);
                            }
                        }
                    }
                   
                }
                return ans;
            }
        }


     

        public class ColumnHeaderRender implements TableCellRenderer
        {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                // Returning null leaves the header cell unrendered until the default renderer and
                // an interface are both available.
                if (tcr == null || mSelectedInterface == null )
                {
                    return null;
                }
                Component component = tcr.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                if (!(component instanceof JLabel))
                {
                    return null;
                }
                JLabel label = (JLabel) component;

                if (column == 0 && mInterfaceStatus.getHasExplicitNets())
                {
                    label.setText("Key Nets(" + mInterfaceStatus.getExplicitNetsCount() + ") : <" + DeviceTemplate.getUserDisplayName(mSelectedInterface.getNetsReferencedWRT()) +
                            ">");
                }
                else
                {
                    Floorplan fp = mSelectedInterface.getFloorplan(column - (mInterfaceStatus.getHasExplicitNets() ? 1 : 0));
                    if (fp == null)
                    {
                        return null;
                    }
                    // Floorplan headers show the name, with the fuller info text as a tooltip.
                    label.setToolTipText(fp.info());
                    label.setText(fp.getName());
                }

                return component;
            }
        }

    }
 

    protected static class ActionAutoAssignToFloorplan extends AbstractAction
    {
        public ActionAutoAssignToFloorplan(String txt)
        {
            super(txt);
        }
        public void actionPerformed(ActionEvent e)
        {
            // The flag is true only while the auto-assign command runs. The warning is read after
            // the command, then the table and view are refreshed.
            theInterfaceTreeUI.mChangingDbObjects = true;
            Cp.exec("com.velvevik.acl.db.std.Interface.autoAssignNetsToPins(curDb(), \"%s\");", theInterfaceTreeUI.mSelectedInterface.getKeyStr());
            theInterfaceTreeUI.mChangingDbObjects = false;
            if (Interface.getAutoAssignWarning() != null)
            {
                OrbitApp.logAndDisplayWarningDialog(Interface.getAutoAssignWarning(),"Warning");
            }
            theInterfaceTreeUI.refreshNetTable();
            OrbitApp.getApp().refreshCurrentView(false);
        }
        
    }
                                        
    protected static class ActionExportNetsTable extends AbstractAction
    {
        public ActionExportNetsTable()
        {
            super("Export Nets Table...");
        }

        public void actionPerformed(ActionEvent e)
        {
            AFileChooser fc = new AFileChooser();

            AFileFilter filter = new AFileFilter("csv", "Interface Nets Table File");
            fc.setFileFilter(filter);

            // A cancelled or failed dialog writes nothing.
            if (fc.showSaveDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION)
                return;

            File f = fc.getSelectedFile();
            String path = f.getPath();

            // ".csv" is added only when the csv filter is still chosen and the name has no dot:
            // "nets" becomes "nets.csv", while "nets.txt" is left as is.
            if (fc.getFileFilter() == filter && !f.getName().contains("."))
            {
                path += ".csv";
            }

            Cp.exec("com.velvevik.acl.db.std.Interface.exportNetsTable(curDb(), %s, \"%s\", true);", Cp.getFileAsArgument(path), theInterfaceTreeUI.mSelectedInterface.toStringPath());
        }
    }

    protected static class ActionAssignExistingPinsToFloorplan extends AbstractAction
    {
        public ActionAssignExistingPinsToFloorplan()
        {
            super("Assign Existing Pins of Key Nets to Floorplans");
        }
        public void actionPerformed(ActionEvent e)
        {
            // Runs through the command layer by interface path. The table, the tree and the view
            // are then refreshed, in that order.
            Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.assignExistingPinsToFloorplanForAllDecendents(curDb(), \"%s\");", theInterfaceTreeUI.mSelectedInterface.toStringPath());
            theInterfaceTreeUI.refreshNetTable();
            scheduleRepopulateTree();            
            OrbitApp.getApp().refreshCurrentView(false);
        }
      
    }
    
    protected static class ActionSelectPinsOfNets extends AbstractAction
    {
        
        protected List<Net> mNets;
        
        public ActionSelectPinsOfNets(List<Net> nets)
        {
            // The label carries the net count, e.g. "Select Pins of Nets (3)".
            super(String.format("Select Pins of Nets (%d)", nets.size()));
            mNets = nets;
        }

        public void actionPerformed(ActionEvent e)
        {
            Design currentDesign = OrbitIO.getCurDesign();
            Selection s = currentDesign.getCurSelection();
            // The selection is cleared first, so afterwards it holds only the pins of these nets.
            s.clearData(true);
            DeviceTemplate dt = theInterfaceTreeUI.mSelectedInterface.getDeviceTemplateForReferencedSubstrate();
            
            for (Net net : mNets)
            {
                NetCmd.selectNetPins(net, true, s, dt);
            }

            // Refresh workspace
            OrbitApp.getApp().refreshCurrentView(false);
        }        
    }


    /**
     * Static, so it applies to every instance and every table model at once.
     */
    protected static boolean mRepolulateDisabled = false;

}
