package com.velvevik.orbit.ui;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.SelectionContext;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.OrbitIO;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
*<code>RulesRatioPanel</code> is a panel that lists the required and actual ratios.
*It allows user to interact with the required ratios by way of a pop-up context menu (add, edit, delete, copy and paste)
*/
public class RulesRatioPanel extends JPanel 
{
  /**
  *A Db used by this object
  */
  protected static Db mDb = null;

  
  protected SelectionContext mSelCtx;
    
  /**
  *A RulesRatioListener listener object which provide required and actual ratios
  */
  protected static RulesRatioListener mListener = null;
    
  /**
  *The table containing ratio information
  */
  protected JTable mTable;
    
  /**
  *Table model defining behavior for table and presentation
  */
  protected TableModel mTableModel = null;
    
  /**
  *JScrollPane used to implement table scrolling
  */
  protected JScrollPane mScroller = null;

  /**
  *Cell renderer for required/actual ratio table
  */
  protected TableCellRenderer mCellRenderer = null;
    
  /**
  *Column width
  */
  protected int mColumnWidth = 1;
    
  /**
  *Desired width of columns
  */
  protected int mDesireWidth = 16;
    
  /**
  *Desired height of table
  */
  protected int mDesiredHeight = 600;
    
  /**
   * Column widths come from this helper rather than from JTable, which is why auto-resize is
   * turned off in init. Any width left over goes to the last column.
   */
  protected ColumnsAutoSizer mColSizer 
    = ColumnsAutoSizer.create().setDistributeExcessToLastCol(true);
    
  /**
   * Builds the Required cell text from the listener. For example, numerator 3 and denominator 2
   * give "3 : 2". The model and the renderer both call this, so they always show the same text.
   */
  protected String getRequiredText(int row)
  {
    return (mListener.getRatioNumerator(row)+" : "+mListener.getRatioDenominator(row));
  }

    
  /**
  *Constructor for the RulesRatioPanel class
  *@param theDb The current design this panel is working on
  *@param pairRatioListener A RulesRatioListener listener used to return the actual ratios.
  */
  public RulesRatioPanel(Db theDb, RulesRatioListener pairRatioListener)
  {
    init(theDb, pairRatioListener);
  }
    
  /**
  *Protected method to build UI and initialize this RulesRatioPanel
  *@param theDb The current design this panel is working on
  *@param pairRatioListener A RulesRatioListener listener used to return the actual ratios.
  */
  protected void init(Db theDb, RulesRatioListener pairRatioListener)
  {
    GridBagManager layout = GridBagManager.layout(this);
        
    // mDb and mListener are static, so constructing another panel replaces them for every existing
    // panel, including its table model, renderer, actions and dialog adapter.
    mDb = theDb;
    mListener = pairRatioListener;

    mSelCtx = SelectionContext.create(theDb);

    mTable = new JTable();
    JTableHeader jth = mTable.getTableHeader();
        
    mCellRenderer = jth.getDefaultRenderer();

    FontMetrics metrics = getFontMetrics(getFont());
    // Width in pixels of one 'm' in the panel's current font.
    mColumnWidth = metrics.charWidth('m');
        
    // Stretches the table over the whole viewport so right-clicks below the last row still reach
    // the table's mouse listener. There rowAtPoint returns -1, and the popup offers only Add and
    // Paste.
    mTable.setFillsViewportHeight(true);
    // With auto-resize off, the table can grow wider than the viewport, and the horizontal scroll
    // bar then appears.
    mTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        
    // The model must be installed before the header values are set. getColumn(0..2) only exist
    // once the table has built its columns from the model's three columns.
    mTableModel = new TableModel();
    mTable.setModel(mTableModel);
        
    mTable.setRowSelectionAllowed(true);
    mTable.setColumnSelectionAllowed(false);
    mTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
    // The model declares no column classes, so every column falls back to Object and uses this
    // renderer.
    mTable.setDefaultRenderer(Object.class, new RulesRatioTableCellRenderer());
        
    mTable.getColumnModel().getColumn(0).setHeaderValue("Pair");
    mTable.getColumnModel().getColumn(1).setHeaderValue("Required");
    mTable.getColumnModel().getColumn(2).setHeaderValue("Actual");
        
    mScroller = new JScrollPane(mTable);
    mScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        
    // On every resize of the scroll pane, spare width is handed to the last column so the table
    // keeps filling the view.
    mScroller.addComponentListener(new ComponentAdapter()
    {
      public void componentResized(ComponentEvent e)
      {
        super.componentResized(e);
        mColSizer.distributeExcessToLastCol(mTable);
      }
    });
        
    layout.add(mScroller,GridBagManager.FILLALL);

    installPopupMenu();
  }
    
  /**
  *Refreshes the table
  */
  public void refresh()
  {
    // The model never fires change events, so this method and the menu actions are what make
    // changes in the listener's data visible.
    mColSizer.sizeColumnsToFit(mTable);        
    mTable.repaint();
  }
    
  /**
  *A simple interface which provides required and actual ratio information to RulesRatioPanel
  *RulesRatioPanel interacts with this listener to obtain ratio information.
  */
  
  public interface RulesRatioListener
  {
    /**
    *@return The title name for the table.
    */
    String getTitle();
        
    /**
    *@return List of DbObject this rules ratio listener manages, it is used for the add/edit ratio dialog to show up in item list
    */
    List<DbObject> getList();
        
    /**
    *@param o The DbObject whose text representation is desired
    *@return A text String representation of the DbObject
    */
    String getText(DbObject o);
        
    /**
    *@param o The DbObject whose icon is desired
    *@return The Icon of the DbObject
    */
    Icon getIcon(DbObject o);
        
    /**
    *@return The number of ratios managed by this RulesRatioListener
    */
    public int getNumRatios();
        
    /**
    *@param idx The row index into the list of ratios managed by this object
    *@return A String representation of the text indicating the pair
    */
    public String getPairText(int idx);
        
    /**
    *@param idx The row index into the list of ratios managed by this object
    *@param col The column index into the list of ratios managed by this object
    *@return The Color desired for the row background
    */
    public Color getBackgroundColor(int idx, int col);
        
    /**
    *@param idx The row index into the list of ratios managed by this object
    *@return The DbObject of the first item of the pair ratio, null if nothing is registered 
    */
    public DbObject getDbObject1(int idx);

    /**
    *@param idx The row index into the list of ratios managed by this object
    *@return The DbObject of the second item of the pair ratio, null if nothing is registered 
    */
    public DbObject getDbObject2(int idx);
        
    /**
    *@param idx The row index into the list of ratios managed by this object
    *@return The required ratio numerator for the pair
    */
    public int getRatioNumerator(int idx);

    /**
    *@param idx The row index into the list of ratios managed by this object
    *@return The required ratio denominator for the pair
    */
    public int getRatioDenominator(int idx);

    /**
    *@param idx The row index into the list of ratios managed by this object
    *@return The tolerance for the pair ratio rules
    */
    public double getTolerance(int idx);
        
    /**
    *@param idx The row index into the list of ratios managed by this object
    *@return The String representation of the actual ratio for the pair
    */
    public String getActualText(int idx);
        
    /**
    *Removes the pair ratio specified by idx from this object
    *@param idx The row index into the list of ratios managed by this object
    */
    public void removeRatio(int idx);
        
    /** 
    *Add/Override this rule ratio to this object
    *@param d1 A DbObject defining the first pair element
    *@param d2 A DbObject defining the second pair element
    *@param num the numerator integer value
    *@param den the denominator integer value
    *@param tolerance the tolerance of the ratio
    */
    public void setRatio(DbObject d1, DbObject d2, int num, int den, double tolerance);

    /**
     * Gates the Copy picked and Paste menu items.
     */
    boolean enableCopyPaste();

    /**
     * The five lists are parallel: index i of each describes the same ratio, in the order the rows
     * were selected.
     */
    public void copyObjects(List<DbObject> obj1s, List<DbObject> obj2s, List<Integer> nums, List<Integer> dems, List<Double> tols);

    /**
     * Null means there is nothing to paste and hides the Paste item.
     */
    public List<DbObject> getPasteObject1s();

    public List<DbObject> getPasteObject2s();

    public List<Integer> getNums();
    public List<Integer> getDems();
    public List<Double> getTols();
  }
    
  /**
   * Reads every value live from mListener. It keeps no rows of its own and fires no change events.
   */
  class TableModel extends AbstractTableModel
  {
    public TableModel()
    {
    }
        
    public int getColumnCount()
    { 
      return 3;
    }
        
    public boolean isCellEditable(int row, int col)
    {
      return false;
    }
    
    public int getRowCount()
    { 
      return mListener.getNumRatios();
    }
        
    public Object getValueAt(int rowIndex, int columnIndex)
    {
      // Any column index past 1 is treated as Actual.
      switch(columnIndex)
      {
        case 0:
        {
          return (mListener.getPairText(rowIndex));
        }
        case 1:
        {
          return (getRequiredText(rowIndex));
        }
        default:
        {
          return (mListener.getActualText(rowIndex));
        }
      }
    }
        
    public String getColumnName(int columnIndex)
    {
      switch(columnIndex)
      {
        case 0:
        {
          return "Pair";
        }
        case 1:
        {
          return "Required";
        }
        default:
        {
          return "Actual";
        }
      }
    }
  }
    
  /**
  *<code>RulesRatioTableCellRenderer</code> is the renderer for displaying required and actual ratio information
  **/
    
  public class RulesRatioTableCellRenderer extends DefaultTableCellRenderer
  {
    /**
    *Gets the cell renderer component for the ratio table
    *@param table The table this renderer is used on
    *@param value The value displayed in the cell
    *@param isSelected True iff the subject cell is currently in the JTable's selected state
    *@param hasFocus True iff the subject cell currently has focus
    *@param row The row this component is to be rendered at
    *@param column the column this component is to be rendered at
    */
    public Component getTableCellRendererComponent(
      JTable table,
      Object value,
      boolean isSelected,
      boolean hasFocus,
      int row, 
      int column)
    {
      // The one renderer instance is reused for every cell. Everything after the super call is
      // therefore reset explicitly, so a cell never keeps the previous cell's text, icon, colors
      // or tooltip.
      super.getTableCellRendererComponent(table,
        value,
        isSelected,
        hasFocus,
        row,
        column);
            
      setIcon(null);
      setText(null);
            
      setForeground(Color.black);
      if(isSelected)
      {
        setBackground(Color.lightGray);
      }
      else
      {
        setBackground(Color.white);
      }
      setToolTipText("");
            
      // The value argument is ignored; the text is fetched again from the listener for the row.
      switch(column)
      {
        case 0:
        {
          setText(mListener.getPairText(row));
          break;
        }
        case 1:
        {
          setText(getRequiredText(row));
          break;
        }
        default:
        {
          // Only the Actual column takes the listener's color. A non-null color replaces the
          // selection gray as well, while null keeps the default background.
          if(mListener.getBackgroundColor(row,column) != null)
          {
            setBackground(mListener.getBackgroundColor(row, column));
          }
          setText(mListener.getActualText(row));
          break;
        }
      }
            
      return(this);
    }
  }

  /**
   * Initial values for the ratio dialog, read by the static RatioSpecificationAdapter. Add resets
   * them to null and -1 for an empty form, and Edit loads them from the clicked row. Being static,
   * they are shared by all panels.
   */
  static DbObject initObj1 = null;
  static DbObject initObj2 = null;
  static int initVal1 = -1;
  static int initVal2 = -1;
  static double initTolerance = 0.0;

  protected class ActionAddItem extends AbstractAction
  {
    JTable mTable;
    public ActionAddItem(JTable table)
    {
      super("Add...");
      mTable = table;
    }

    public void actionPerformed(ActionEvent e)
    {
      initObj1 = null;
      initObj2 = null;
      initVal1 = -1;
      initVal2 = -1;
      initTolerance = 0;

      // Columns are resized after createDialog returns, picking up any ratio set through doOk.
      RatioSpecificationDlg.createDialog(
        OrbitIO.getMainWindow(),
        mDb,
        new RatioSpecificationAdapter()
      );
      mColSizer.sizeColumnsToFit(mTable);
      mTable.repaint();
    }
  }

  protected class ActionEditItem extends AbstractAction
  {
    JTable mTable;
    int row=0;
    public ActionEditItem(JTable table, int rowIndex)
    {
      super("Edit...");
      mTable = table;
      row = rowIndex;
    }

    public void actionPerformed(ActionEvent e)
    {
      initObj1 = mListener.getDbObject1(row);
      initObj2 = mListener.getDbObject2(row);
      initVal1 = mListener.getRatioNumerator(row);
      initVal2 = mListener.getRatioDenominator(row);
      initTolerance = mListener.getTolerance(row);
      RatioSpecificationDlg.createDialog(
        OrbitIO.getMainWindow(),
        mDb,
        new RatioSpecificationAdapter()
      );

      mColSizer.sizeColumnsToFit(mTable);
      mTable.repaint();
    }
  }

  private static class RatioSpecificationAdapter implements
    RatioSpecificationDlg.RatioSpecificationListener
  {
    public String getTitle()
    {
      return mListener.getTitle();
    }

    public List<DbObject> getList()
    {
      return mListener.getList();
    }

    public String getText(DbObject o)
    {
      return mListener.getText(o);
    }

    public Icon getIcon(DbObject o)
    {
      return mListener.getIcon(o);
    }

    /**
     * Per the listener contract, setRatio either adds the ratio or overrides it.
     */
    public void doOk(DbObject obj1, DbObject obj2, int val1, int val2, 
                      double tolerance)
    {
      mListener.setRatio(obj1, obj2, val1, val2, tolerance);
    }

    public DbObject getItem1InitValue()
    {
      return initObj1;
    }
    public DbObject getItem2InitValue()
    {
      return initObj2;
    }
    public int getValue1InitValue()
    {
      return initVal1;
    }
    public int getValue2InitValue()
    {
      return initVal2;
    }
    public double getToleranceInitValue()
    {
      return initTolerance;
    }
  }

  protected class ActionDeleteRow extends AbstractAction
  {
    int row = 0;
    JTable mTable;
    public ActionDeleteRow(JTable table, int rowIndex)
    {
      super("Delete Ratio");
      row = rowIndex;
      mTable = table;
    }

    public void actionPerformed(ActionEvent e)
    {
      // row is the index under the mouse when the menu was built, not the current selection.
      mListener.removeRatio(row);
      mColSizer.sizeColumnsToFit(mTable);
      mTable.repaint();
    }
  }
    
  protected class ActionDeleteAll extends AbstractAction
  {
    JTable mTable;
    public ActionDeleteAll(JTable table)
    {
      super("Delete all");
      mTable = table;
    }

    public void actionPerformed(ActionEvent e)
    {
      // Removes from the last index down, so each index still names an existing row while earlier
      // removals take effect. Unlike the other actions, no column resize follows.
      for (int i=mListener.getNumRatios()-1; i>=0; i--)
        mListener.removeRatio(i);
      mTable.repaint();
    }
  }

  protected class ActionCopyItems extends AbstractAction
  {
    public ActionCopyItems()
    {
      super("Copy picked");
    }

    public void actionPerformed(ActionEvent e)
    {
      // Copies the selected rows, not the row that was right-clicked. No row sorter is installed,
      // so view and listener indices match. An empty selection passes five empty lists.
      int[] objInds = mTable.getSelectedRows();
      // Initialize lists.
      List<DbObject> obj1List = new ArrayList<DbObject>();
      List<DbObject> obj2List = new ArrayList<DbObject>();
      List<Integer> numList = new ArrayList<Integer>();
      List<Integer> demList = new ArrayList<Integer>();
      List<Double> tolList = new ArrayList<Double>();

      for (int i : objInds){
        obj1List.add(mListener.getDbObject1(i));
        obj2List.add(mListener.getDbObject2(i));
        numList.add(mListener.getRatioNumerator(i));
        demList.add(mListener.getRatioDenominator(i));
        tolList.add(mListener.getTolerance(i));
      }

      mListener.copyObjects(obj1List, obj2List, numList, demList, tolList);
    }
  }

  protected class ActionPasteItems extends AbstractAction
  {
    public ActionPasteItems()
    {
      super("Paste");
    }
    public void actionPerformed(ActionEvent e)
    {
      List<DbObject> objs1 = mListener.getPasteObject1s();
      List<DbObject> objs2 = mListener.getPasteObject2s();
      List<Integer> nums = mListener.getNums();
      List<Integer> dems = mListener.getDems();
      List<Double> tols = mListener.getTols();

      // The loop runs over the size of objs1, so the other four lists must be at least as long. A
      // null number or tolerance throws on unboxing.
      for (int i=0; i<objs1.size(); i++){
        DbObject obj1 = objs1.get(i);
        DbObject obj2 = objs2.get(i);
        Integer num = nums.get(i);
        Integer dem = dems.get(i);
        Double tol = tols.get(i);

        mListener.setRatio(obj1, obj2, num, dem, tol);
      }
      mColSizer.sizeColumnsToFit(mTable);
      mTable.repaint();
    }
  }

  protected void installPopupMenu()
  {
    class ButtonMouseListener extends MouseAdapter
    {
      JPopupMenu popup;

      public ButtonMouseListener(){}
    
      protected void showPopup(MouseEvent e)
      {
        // -1 when the click falls below the last row.
        int row = mTable.rowAtPoint(e.getPoint());
        // The menu is rebuilt on every popup.
        popup = new JPopupMenu();
        popup.add(new ActionAddItem(mTable));
        // Edit, Delete Ratio, Delete all and Copy picked appear only when the click is over a row.
        if (row >=0)
        {
          popup.add(new ActionEditItem(mTable, row));
          popup.add(new ActionDeleteRow(mTable, row));
          popup.add(new ActionDeleteAll(mTable));
          if (mListener.enableCopyPaste())
            popup.add(new ActionCopyItems());
        }
        if (mListener.enableCopyPaste())
        {
          // A non-null but empty paste list still shows Paste, which then does nothing.
          if (mListener.getPasteObject1s() != null) 
            popup.add(new ActionPasteItems());
        }
        popup.show(e.getComponent(), e.getX(), e.getY());
      }

      /**
       * Depending on the platform, the popup trigger arrives on press or on release, so all three
       * mouse events are checked.
       */
      public void mousePressed(MouseEvent e)
      {
        if (e.isPopupTrigger())
          showPopup(e);
      }
      public void mouseReleased(MouseEvent e)
      {
        if (e.isPopupTrigger())
          showPopup(e);
      }
      public void mouseClicked(MouseEvent e)
      {
        if (e.isPopupTrigger())
          showPopup(e);
      }
    }

    mTable.addMouseListener(new ButtonMouseListener());
  }
}
