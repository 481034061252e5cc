/*
 * Shows a Db's undo history as a list of transactions and keeps the list's single selection on the
 * current undo position. setDb wraps the Db's DbHistory in a HistoryListModel, which registers
 * itself as the history's listener and turns added, removed and repositioned entries into list
 * events and selection changes. The selection listener and the Refresh action both call
 * updateCurrentPosition, so a user's click is pushed back to the current position rather than
 * moving it. A popup-trigger click offers a detail view of the transaction under the pointer.
 */
package com.velvevik.tools.dbexplorer;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbHistory.Transaction;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.DbTransactionUI;
import com.velvevik.orbit.ui.OrbitIcons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

public class DbHistoryExplorerPanel extends JPanel
{
    protected JList<Transaction> mHistoryList;
    public DbHistoryExplorerPanel()
    {
        setLayout(new BorderLayout());
        
        mHistoryList = new JList<Transaction>();
        JScrollPane sp = new JScrollPane(mHistoryList);
        add(sp);
        
        mHistoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mHistoryList.getSelectionModel().addListSelectionListener(mSelectionListener);
        mHistoryList.setCellRenderer(new TransactionCellRenderer());
        
        mHistoryList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }

                JPopupMenu menu = new JPopupMenu();
                Point loc = e.getPoint();
                // JList maps a point below the last row to the nearest row, so -1 occurs only when
                // the list is empty.
                int index = mHistoryList.locationToIndex(loc);
                if (index < 0) {
                    return;
                }
                Transaction trans
                = mHistoryList.getModel().getElementAt(index);

                JMenuItem item = new JMenuItem(new ActionDetail(trans));
                menu.add(item);
                menu.add(new ActionRefresh());
                menu.show(e.getComponent(), e.getX(), e.getY());
            }
        });
    }
    
    /**
     * A null Db installs an empty DefaultListModel, which the instanceof checks elsewhere skip.
     * Otherwise the model is installed before updateCurrentPosition, because that method selects
     * rows in mHistoryList, which must already show this model.
     */
    public void
    setDb(Db db)
    {
        if (db == null) {
            mHistoryList.setModel(new DefaultListModel<Transaction>());
        }
        else {
            HistoryListModel model
            = new HistoryListModel(db.getHistory());
            mHistoryList.setModel(model);
            model.updateCurrentPosition();
        }
    }
    
    /**
     * Fires on every selection change, including ones it causes itself; selecting the index
     * already selected leaves the selection unchanged, so it settles after one round.
     */
    protected ListSelectionListener mSelectionListener = e -> {
        ListModel<Transaction> m = mHistoryList.getModel();
        if (m instanceof HistoryListModel) {
            ((HistoryListModel)m).updateCurrentPosition();
        }
    };
    
    /**
     * Renders the transaction name with an ACCEPT icon when closed or WAIT when open, then after a
     * two-pixel gap its event count in gray, e.g. an open transaction with 3 events shows the WAIT
     * icon, its name and "(3)".
     */
    protected static class TransactionCellRenderer implements ListCellRenderer<Transaction>
    {
        protected DefaultListCellRenderer defaultRenderer
                = new DefaultListCellRenderer();
        protected JLabel commentLabel = new JLabel();
        
        public Component
        getListCellRendererComponent(JList<? extends Transaction> list,
                Transaction value, int index, boolean isSelected,
                boolean cellHasFocus
                )
        {
            JLabel render = (JLabel)defaultRenderer.getListCellRendererComponent(
                    list, value.getName(), index, isSelected, cellHasFocus);
            
            render.setIcon((value.getClosed())
                    ? OrbitIcons.ACCEPT
                    : OrbitIcons.WAIT);
            
            commentLabel.setForeground(Color.GRAY);
            commentLabel.setText("(" + value.getEventCount() + ")");
            
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(render);
            panel.add(Box.createHorizontalStrut(2));
            panel.add(commentLabel);
            // The transparent wrapper lets the delegate label paint its own selection background
            // while the count label stays on the list background.
            panel.setOpaque(false);
            
            return panel;
        }
    }
    
    /**
     * Reads rows straight from the DbHistory rather than copying them, so getSize and getElementAt
     * reflect the history's current list.
     */
    protected class HistoryListModel extends AbstractListModel<Transaction>
    implements DbHistory.Listener 
    {
        protected DbHistory mHistory = null;
        
        public HistoryListModel(DbHistory history)
        {
            mHistory = history;
            mHistory.addListener(this);
        }
        
        public int getSize() {
            return (mHistory == null) ? 0 : mHistory.getSize();
        }
        
        public Transaction getElementAt(int index) {
            return (Transaction)mHistory.getHistory().get(index);
        }

        public void updateCurrentPosition()
        {
            // Rows not undone end at this index: with 5 transactions and 2 undone, position is 5 -
            // 2 - 1 = 2, so row 2 is selected; with all 5 undone it is -1 and the selection is
            // cleared.
            int position = getSize() - mHistory.getUndone() - 1;
            if (position == -1) {
                mHistoryList.clearSelection();
            }
            else {
                mHistoryList.setSelectedIndex(position);
            }
        }
        
        /**
         * Coalescing state: while one fireIntervalAdded is queued on the event thread, further
         * adds only overwrite the index, and the queued task reports whichever index was stored
         * last and then clears the flag.
         */
        boolean mRefreshAdded = false;
        int mRefreshAddedIndex;
        private void
        refreshAdded(int newIndex)
        {
            mRefreshAddedIndex = newIndex;
            if (mRefreshAdded) {
                /* A refresh was already requested.
                 */
            }
            else {
                mRefreshAdded = true;
                EventQueue.invokeLater(() -> {
                    fireIntervalAdded(HistoryListModel.this,
                            mRefreshAddedIndex, mRefreshAddedIndex);
                    mRefreshAdded = false;
                });
            }
        }
        
        @Override
        public void startUndoRedo(boolean isRedo) {
            /* NOP.
             */
        }

        @Override
        public void endUndoRedo(boolean isRedo) {
            /* NOP.
             */
        }

        @Override
        public void positionChanged(int newUndone) {
            /* Could be undo or redo.
             */
            updateCurrentPosition();
        }

        @Override
        public void historyAdded() {
            int newIdx = mHistory.getSize() - 1;
            refreshAdded(newIdx);
            updateCurrentPosition();
        }

        @Override
        public void historyRemoved(int count) {
            // A negative count means the oldest entries were dropped from the front, e.g. -3
            // removes rows 0 to 2; a positive count means entries after the current position were
            // dropped from the end.
            if (count == 0) {
                return;
            }
            else if (count < 0) {
                /* Pruning old histories.
                 */
                fireIntervalRemoved(this, 0, Math.abs(count) - 1);
            }
            else {
                /* Invalidating future histories.
                 */
                int firstRemoved = mHistory.getSize();
                // getSize already excludes the removed entries, so the old tail starts at the new
                // size: with 4 left and count 2, rows 4 and 5 are reported.
                fireIntervalRemoved(this, firstRemoved,
                        firstRemoved + count - 1);
                updateCurrentPosition();
            }
        }
    }
    
    protected class ActionRefresh extends AbstractAction
    {
        public ActionRefresh()
        {
            super("Refresh");
            putValue(SMALL_ICON, OrbitIcons.REFRESH);
        }

        public void
        actionPerformed(ActionEvent e)
        {
            ListModel<Transaction> m = mHistoryList.getModel();
            if (m instanceof HistoryListModel) {
                ((HistoryListModel)m).updateCurrentPosition();
            }
        }
    }
    
    /**
     * A null transaction leaves the action disabled; when run, the dialog gets OrbitIO's current
     * Db and main window, not anything held by this panel.
     */
    protected static class ActionDetail extends AbstractAction
    {
        protected Transaction mTransaction;
        
        public ActionDetail(Transaction trans)
        {
            super("Detail...");
            putValue(SMALL_ICON, OrbitIcons.COG_EDIT);
            mTransaction = trans;
            
            if (trans == null) {
                setEnabled(false);
            }
        }
        
        public void
        actionPerformed(ActionEvent e)
        {
            DbTransactionUI.show(
                    OrbitIO.getCurDb(),
                    OrbitIO.getMainWindow(),
                    mTransaction
                    );
        }
    }
}
