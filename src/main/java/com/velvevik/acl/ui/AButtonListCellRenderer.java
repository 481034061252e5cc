/*
 * Renders each list cell as a panel holding a selection button and a label, with the button
 * mirroring whether the row is selected. Subclasses supply only the button, a check box or a radio
 * button, and the one panel is refilled and returned for every cell.
 */
package com.velvevik.acl.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.ListCellRenderer;

/**
 * List cell renderer that shows a button (check box or radio button)
 * reflecting the selection state, next to the item's label.
 *
 * @param <T>
 */
public abstract class AButtonListCellRenderer<T> 
extends JPanel 
implements ListCellRenderer<T> 
{
  public static class CheckBox<T> extends AButtonListCellRenderer<T>
  {
    protected AbstractButton createButton ( ) { return new JCheckBox ( ); }
  }
  
  public static class RadioButton<T> extends AButtonListCellRenderer<T>
  {
    protected AbstractButton createButton ( ) { return new JRadioButton ( ); }
  }
  
  protected AbstractButton mBtn;
  protected JLabel mLbl;
  
  public AButtonListCellRenderer ( )
  { 
    super ( );

    mLbl = new JLabel ( );
    // createButton runs inside this constructor, before a subclass's own field initializers, so an
    // override may only build and return a new button.
    mBtn = createButton ( );
    setLayout ( new FlowLayout ( FlowLayout.LEFT, 0, 0 ) );
    // The button is transparent so the panel's selection background shows behind it.
    mBtn.setOpaque ( false );
    mBtn.setBackground ( new Color ( 0,0,0,0 ) );
    add ( mBtn );
    
    add ( mLbl );
  }
  
  protected abstract AbstractButton createButton ( );
  
  public Component getListCellRendererComponent ( JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus ) 
  {
    if ( value instanceof AList.AListItem ) 
    {
      AList.AListItem v = (AList.AListItem) value;
      mLbl.setText ( v.getText ( ) );
      mLbl.setIcon ( v.getIcon ( ) );
      mLbl.setToolTipText ( v.getToolTip ( ) );
    }
    else 
    {
      // Values other than list items show their string form, and a null value shows the text null.
      mLbl.setText ( ""+value );
    }
    
    mBtn.setSelected ( isSelected );
    
    if ( isSelected ) 
    {
      setBackground ( list.getSelectionBackground ( ) );
      setForeground ( list.getSelectionForeground ( ) );
    }
    else 
    {
      setBackground ( list.getBackground ( ) );
      setForeground ( list.getForeground ( ) );
    }
    
    // Matches the cell's enabled state to the list's.
    UIUtil.setEnabled ( this, list.isEnabled ( ) );
    mLbl.setFont ( list.getFont ( ) );
    return this;
  }
  
  public void setText ( String s ) { mLbl.setText ( s ); }
  
}
