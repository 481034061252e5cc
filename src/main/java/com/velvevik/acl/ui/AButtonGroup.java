package com.velvevik.acl.ui;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.AUtil;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JCheckBox;

/**
 * This is just to make a lightly safer version of
 * of the Swing API.
 * 
 *
 */
public class AButtonGroup extends ButtonGroup 
{
  public AButtonGroup ( ) 
  {
    super ( );
  }
  public AButtonGroup ( AbstractButton... buttons ) 
  {
    super ( );
    for( AbstractButton b : buttons ) 
    {
      this.add ( b );
    }
  }
  

  /**
   * Returns null when no button is selected.
   */
  public AbstractButton getSelectedButton ( ) 
  {
    ButtonModel selModel = getSelection ( );

    for( AbstractButton b : AUtil.getIterable ( getElements ( ) ) ) 
    {
      if ( b.getModel ( ) == selModel ) 
      {
	return b;
      }
    }
    
    return null;
  }

  /**
   * The index follows the order in which buttons were added; -1 means nothing is selected.
   */
  public int getSelectedButtonIndex ( ) 
  {
    ButtonModel selModel = getSelection ( );
    int i = 0;
    for( AbstractButton b : AUtil.getIterable ( getElements ( ) ) ) 
    {
      if ( b.getModel ( ) == selModel ) 
      {
	return i;
      }
      i++;
    }
    
    return -1;
  }
  
  public Iterable<AbstractButton> getButtons ( )
  {
    return new AIterableItr ( getElements ( ) );
  }
  
  /**
   * Act just like ButtonGroup, but this workaround provides JCheckBoxes 
   * that can be unselected (notSelected), whereas with normal ButtonGroup 
   * a selected button cannot be unselected.
   */
  @Override
  public void setSelected ( ButtonModel m, boolean b ) 
  {
    super.setSelected ( m, b );
    
    // ButtonGroup ignores a deselect of the selected model, so it is still selected here. For a
    // check box the whole selection is cleared, which lets it be unchecked. Radio buttons keep the
    // standard behaviour.
    if ( ( b == false ) && ( isSelected ( m ) ) )
    {
      // its ambiguous if we're setting it off then set it on,
      // or we're turning it off b/c we know it is then selected
      //
      if ( getSelectedButton ( ) instanceof JCheckBox ) 
      {
	clearSelection ( );
      }
    }
  }
}
