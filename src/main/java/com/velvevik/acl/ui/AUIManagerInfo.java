/*
 * Builds and shows a window listing every UIDefaults entry under each installed look and feel. The
 * constructor reads and sorts the default keys once. Then, for each look and feel in turn, it
 * installs it and writes one row per key into mTableData, which is sized as keys times look and
 * feels. The table reads that same array back, so color values can be given a renderer that adds a
 * color icon.
 */
package com.velvevik.acl.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;

import java.awt.Color;
import java.awt.Component;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.ColorUIResource;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Public entry point: main(...) <br>
 *
 * Shows a table of the UIDefaults keys and values of every installed look and feel. <br>
 * Provides information about the default values that are helpful to users creating Swing UIs. <br>
 */
public class AUIManagerInfo {

    protected Object[][] mTableData;

    /** Shows the table */
    public static void main(String[] args) {
        // The constructor does all the work, building the data and showing the frame; the instance
        // itself is not kept.
        new AUIManagerInfo();
    }

    protected AUIManagerInfo() {
        super();
        UIDefaults defaults = UIManager.getDefaults();

        String[] colName = { "Look", "Key", "Value" };
        LookAndFeelInfo[] lfs = UIManager.getInstalledLookAndFeels();
        // One row per key per look and feel; with 3 installed and 600 defaults that is 1800 rows.
        mTableData = new Object[defaults.size()*lfs.length][colName.length];


        // Keys are read once, before any look and feel is switched. They are sorted by their
        // toString text, so every look and feel's block lists keys in the same order, with keys of
        // different types mixed together.
        LinkedList<Object> keys = AUtil.linkedList(AUtil.getIterator(defaults.keys()));
        Collections.sort(keys,new Comparator<Object>(){
            @Override public int compare( Object o1, Object o2) {
                return o1.toString().compareTo(o2.toString());
            }
        });

        int row = 0;
        for (LookAndFeelInfo lf : lfs) {
            try {
                // The look and feel is installed before its rows are written. If installing
                // throws, that block is skipped, the error is logged and the next look and feel is
                // tried.
                UIManager.setLookAndFeel(lf.getClassName());
                for (int i=0; i<keys.size(); ++i) {
                    Object key = keys.get(i);
                    // The first column holds the class name, not the display name.
                    mTableData[row][0] = lf.getClassName();
                    mTableData[row][1] = key;
                    mTableData[row][2] = defaults.get(key);
                    // row keeps counting across all look and feels, so each block follows straight
                    // after the previous one.
                    row++;
                }
            } catch (UnsupportedLookAndFeelException e) {
                ALog.logError(e, "Unable to set look and feel to '%s'.", lf.getClassName());
            } catch (ClassNotFoundException e) {
                ALog.logError(e, "Unable to set look and feel to '%s'.", lf.getClassName());
            } catch (InstantiationException e) {
                ALog.logError(e, "Unable to set look and feel to '%s'.", lf.getClassName());
            } catch (IllegalAccessException e) {
                ALog.logError(e, "Unable to set look and feel to '%s'.", lf.getClassName());
            }
        }

        JFrame f = new JFrame("UIDefaults Key-Value sheet");
        // Tbl reads mTableData directly, so the array passed here must be that same field.
        Tbl t = new Tbl(mTableData, colName);
        f.setContentPane(new JScrollPane(t));
        f.pack();
        f.setVisible(true);

    }

    /**
     * Overrides getCellRenderer(...) to pick the renderer for ColorUIResource values <br>
     */
    protected class Tbl extends JTable {

        public Tbl( Object[][] rowData, Object[] columnNames) {
            super(rowData, columnNames);
        }

        @Override
        public TableCellRenderer getCellRenderer( int row, int column) {
            // The row and column index the backing array directly, as no sorting or column moving
            // is set up here.
            Object val = mTableData[row][column];
            // Only ColorUIResource cells get this renderer, which is what lets it cast the value
            // to Color; all other cells use the table's usual renderer.
            if ( val instanceof ColorUIResource ) return mColorUIResourceRenderer;
            return super.getCellRenderer(row, column);
        }

    }

    /**
     * Renderer for ColorUIResource's only <br>
     */
    protected TableCellRenderer mColorUIResourceRenderer = new DefaultTableCellRenderer() {
        @Override
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The parent call sets text, colors and selection look from the value; the icon is
            // added on top.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            int h = table.getRowHeight();
            // The AColorIcon is two pixels smaller than the row height in each direction, e.g. 14
            // by 14 for a 16-pixel row, and takes the cell's Color value.
            setIcon(new AColorIcon(h-2,h-2,(Color)value));
            return this;
        }
    };

}
