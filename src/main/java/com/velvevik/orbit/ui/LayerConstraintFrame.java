/*
 * Shows a two-column table of a substrate's layers and their types, and writes the chosen types
 * back as commands. The rows live in mUIModelList, which is built in top-first order from the
 * substrate before the table exists. The table model reads those rows, and the editor for the type
 * column writes the picked LayerType straight into the row and flags it as changed. doSave stops
 * any open edit so that it is committed, then issues one Cp.exec command for every row, or only
 * for changed rows when asked.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Layer.LayerType;
import com.velvevik.acl.db.std.Substrate;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/** 
 * 
 * This class creates a panel for displaying layer constraints.
 */
public class LayerConstraintFrame extends JPanel {
	JTable mTable;
    ArrayList<LayerConstraintUIModel> mUIModelList = new ArrayList<LayerConstraintUIModel>();
    
	public LayerConstraintFrame(Substrate substrate) {
        super(new GridLayout(1, 0));
        // The rows must exist before the model is created, because the model shares this list
        // rather than copying it.
        loadUIModel(substrate);  
        mTable = new JTable(new LayerConstraintModel(mUIModelList, substrate)) {
        	// Header built on the table's own column model
        	protected JTableHeader createDefaultTableHeader() {
        		return new JTableHeader(columnModel);
			}
        	
        	// Creating single renderer object for all cells
        	ConstraintCellRenderer r = new ConstraintCellRenderer();
        	
        	public TableCellRenderer getCellRenderer(int row, int column) {
        		// A single renderer instance serves every cell.
        		return r;
        	}
        	
        	// Same tooltip for every cell
            public Component prepareRenderer(TableCellRenderer renderer,
                                             int rowIndex, int vColIndex) {
                // The tooltip is set here after the renderer has set its own, so every cell ends
                // up showing "Set Layer Type".
                Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
                if (c instanceof JComponent) 
                {
                    JComponent jc = (JComponent)c;
                    jc.setToolTipText("Set Layer Type");
                }
                return c;
            }
        }; 
        
        //Setting cell editor
        LayerCellEditor e = new LayerCellEditor();
        // Column 1 is the type column, the only one the model marks as editable.
        mTable.getColumnModel().getColumn(1).setCellEditor(e);
        
        mTable.setPreferredScrollableViewportSize(new Dimension(500, 70));
        mTable.setFillsViewportHeight(true);
        mTable.setRowSelectionAllowed(false);
        
        //Create the scroll pane and add the table to it.
        JScrollPane scrollPane = new JScrollPane(mTable);
        
        //Add the scroll pane to this panel.
        add(scrollPane);

        loadValues();
    }

	
	protected void loadUIModel(Substrate s)
	{
        // Rows follow Layer.TopFirstSort, and loadValues depends on this same order.
        for (Layer l : s.getLayers(Layer.TopFirstSort))
        {
        	LayerConstraintUIModel uiModel = new LayerConstraintUIModel();
        	
        	uiModel.name = l.getName();
    		uiModel.changed = false;
    		uiModel.exposedValue = l.getType();
    		
    		mUIModelList.add(uiModel);
        }
	}
	
	public void doSave(Substrate substrate, boolean saveOnlyChanged)
	{
		// Stopping the editor makes the table read the editor's value, so a type that is still
		// being picked is stored in its row before saving.
		LayerCellEditor e = (LayerCellEditor) mTable.getColumnModel().getColumn(1).getCellEditor();
        e.done();

		int size = mUIModelList.size();
				
		for (int i=0; i< size; i++) 
		{
			LayerConstraintUIModel uiModel = mUIModelList.get(i);
			 
			// When saveOnlyChanged is false, every row is written, whether it changed or not.
			if (uiModel.changed || !saveOnlyChanged)
			{
				// exposedValue holds a LayerType here, taken either from the layer or from the
				// editor.
				String sVal = ((LayerType)uiModel.exposedValue).toString();
			
				// Builds a single call whose three quoted string arguments are the substrate's
				// path, the layer name and the type name.
				Cp.exec("com.velvevik.acl.db.std.Layer.setLayerType (\""
					+ substrate.getADevicePathUsing().getString() + "\", \""
					+ uiModel.name + "\", \"" + sVal + "\");");
			}
		}
	}
	
	public void loadValues() 
	{
		LayerConstraintModel lcm = (LayerConstraintModel) mTable.getModel();
		Substrate substrate = lcm.mSubstrate;
		int row = 0;
		// Rows are matched by position, so the substrate must still return the same number of
		// layers, in the same order, as when the rows were built.
		for (Layer l : substrate.getLayers(Layer.TopFirstSort))  
		{
			LayerConstraintUIModel uim = lcm.mUIModel.get(row++);
			uim.name = l.getName();
			uim.exposedValue = l.getType();
		} 
	}
	
	static class LayerConstraintUIModel {
		protected String name;
		protected Object exposedValue;
		protected boolean changed;
	}
	
    /** 
     * This inner class defines the cell editor for the 'Layer Type' column.
     */
	class LayerCellEditor  extends AbstractCellEditor
    			implements TableCellEditor{
		
		/**
		 * The row being edited, set each time editing starts.
		 */
		LayerConstraintUIModel uim = null;
		Object originalValue;
		Boolean requiresValidation = false; //not used
		JComboBox<String> box = null;
		
	    
	    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
	        
	        uim = LayerConstraintFrame.this.mUIModelList.get(row);
			originalValue = uim.exposedValue;

	    	// A fresh combo box is built for each edit; it holds every LayerType name and
	    	// preselects the row's current type when the row has one.
	    	box = new JComboBox<String>();
			// One entry per layer type
			for (LayerType l: LayerType.values())
			{
				box.addItem(l.toString());
			}
			if (originalValue != null) {
				box.setSelectedItem(originalValue.toString());
			}
			return box;
		}
		
	    public Object getCellEditorValue() {
	    	// Turns the chosen name back into a type with LayerType.valueOf and marks the row
	    	// changed, even if the same type was chosen again. The row is updated here rather than
	    	// through the model's setValueAt.
	    	String s = box.getSelectedItem().toString();
			uim.exposedValue = LayerType.valueOf(s);
			uim.changed = true;
			return uim.exposedValue;
	    }
	    
	    public void done() {
	    	//Indicate that editing is completed
	        fireEditingStopped();
	    }
	}

    /** 
     * This inner class defines the cell renderer for all table cells.
     * Assumes the output of all Value objects as strings.
     */
	static class ConstraintCellRenderer extends DefaultTableCellRenderer {
		public void setValue(Object value)
		{ 
			// A null value shows as an empty cell.
			setText((value == null) ? "" : value.toString());
	        setToolTipText("This is a tip");
		}
	}

    /** 
     * This inner class defines the table model for the Layer Constraint Table.
     */
    class LayerConstraintModel extends AbstractTableModel {
        Substrate mSubstrate;
        
        ArrayList<LayerConstraintUIModel> mUIModel; 
       
        LayerConstraintModel(ArrayList<LayerConstraintUIModel> uiModel, Substrate substrate)
        {
	        mUIModel = uiModel;
	        mSubstrate = substrate;
        }
    	
        private String[] columnNames = { "Layer", "Type" };
        
        public int getColumnCount() {
        	return columnNames.length;
        }

        public int getRowCount() {
            return mUIModel.size();
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        public String getRowName(int row) {
            return mUIModel.get(row).name;
        }

        public Object getValueAt(int row, int col) {
        	// Column 0 gives the layer name, and any other column gives its type.
        	if (col == 0) return mUIModel.get(row).name;
        	else return mUIModel.get(row).exposedValue;
        }

        // Only the type column is editable.
        public boolean isCellEditable(int row, int col) {
            if (col == 1) { return true; }
            else { return false; }
        }

        // Values are written through the cell editor.
        public void setValueAt(Object value, int row, int col) {
        	
        }
    }
}
