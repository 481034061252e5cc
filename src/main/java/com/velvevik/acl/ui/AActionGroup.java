package com.velvevik.acl.ui;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.orbit.ObjectActionRegistry;
import com.velvevik.orbit.OrbitIO;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * This class is useful when you need an action that has
 * multiple sub-actions.
 * <p>
 * A null entry in the action list acts as a separator.
 * 
 */
public class AActionGroup 
extends AbstractAction 
{
  /**
   * A null entry is a separator; the order here is the menu order.
   */
  protected LinkedList<Action> mActions = new LinkedList<Action> ( );
  protected boolean mGroupByFirstWord = false;
  
  public AActionGroup ( ) 
  {
    
  }
  public AActionGroup ( Iterator<Action> actions ) 
  {
    addActions ( actions );
  }
  public AActionGroup ( String name ) 
  {
    putValue ( "Name", name );
  }
  public AActionGroup ( String name, Iterator<Action> actions ) 
  {
    this( actions );
    putValue ( "Name", name );
  }
  
  public void addActions ( Stream<Action> actions )
  {
    actions.forEach ( ( Action action ) -> { mActions.add ( action ); } );
  }
  
  public void addActions ( Iterator<Action> a ) { AUtil.addAll ( mActions, a ); }
  
  public IterableIterator<Action> getActions ( ) { return new AIterableItr ( mActions.iterator ( ) ); }
  
  public void addAction ( Action a ) { mActions.add ( a ); }
  
  public int getActionCount ( ) { return mActions.size ( ); }
  
  public JPopupMenu getMenu ( )
  {
    JPopupMenu menu = new JPopupMenu ( );
    for ( Action a : getActions ( ) ) menu.add ( a );
    return menu;
  }

  /**
   * Generates a JMenu for the actions in this.
   */
  public JMenu getJMenu ( )
  {
    // A missing name becomes the text "null" through string concatenation.
    JMenu menu = new JMenu ( ""+getValue ( Action.NAME ) );
    if ( getValue ( Action.SMALL_ICON ) != null )
    {
      menu.setIcon ( (Icon) getValue ( Action.SMALL_ICON ) );
    }
    {
      LinkedList<JMenuItem> buffer = new LinkedList<> ( );

      for ( Action subAction : getActions ( ) )
      {
	// At a separator the items buffered so far are added, grouped by first word when enabled, and
	// then the separator itself.
	if ( subAction == null )
	{
	  if ( getGroupByFirstWord ( ) )
	  {
	    buffer = AMenuUtil.groupByFirstWord ( buffer.iterator ( ) );
	  }
	  
	  for ( JMenuItem mi : buffer )
	  {
	    menu.add ( mi );
	  }
	  menu.addSeparator ( ); // group flush, separate
	  continue;
	}

	buffer.add ( ObjectActionRegistry.getJMenuItem ( subAction ) );
      }
      
      
      // Items after the last separator are added here, with the same grouping.
      if ( getGroupByFirstWord ( ) )
      {
	buffer = AMenuUtil.groupByFirstWord ( buffer.iterator ( ) );
      }
      for ( JMenuItem mi : buffer )
      {
	menu.add ( mi );
      }

    }
    
    // Beautifying is skipped when there is no GUI workspace.
    if ( OrbitIO.getGuiWorkspace ( ) != null )
    {
      OrbitIO.getGuiWorkspace ( ).beautify ( menu );
    }
    return menu;
  }

  /**
   * Generates a popup menu for the actions in this, the pops
   * it up in the middle of the active window.
   */
  public void actionPerformed ( ActionEvent e )
  {
    JPopupMenu menu = getMenu ( );

    Window w = UIUtil.getActiveWindow ( );
    Dimension dimOn;
    if ( w == null )
    {
      dimOn = Toolkit.getDefaultToolkit ( ).getScreenSize ( );
    }
    else
    {
      dimOn = w.getSize ( );
    }
    {
      Dimension dimMenu = menu.getSize ( );
      // Centres the menu in the active window, or on the screen when there is none. An 800 wide
      // window and a 200 wide menu give x = 300.
      int x = ( dimOn.width - dimMenu.width ) / 2 ;
      int y = ( dimOn.height - dimMenu.height ) / 2 ;
      OrbitIO.getApp ( ).getWorkspace().beautify ( menu );
      menu.show ( w, x, y );
    }
  }

  public void addSeparator ( )
  {
    // Stored as null; getJMenu turns it into a separator.
    mActions.add ( null );
  }
  /**
   * Hinting that this actiongroup is likely to have multiple groups
   * of submenuitems e.g.
   * <p>
   * Match Net/Net Class/...<br>
   * Match Net/Selected/...<br>
   * Match Pins/Pin Name/...<br>
   * Match Pins/Net Name/...<br>
   * Match Pins/Net Class/...<br>
   * 
   * @param b
   */
  public void setGroupByFirstWord ( boolean b )
  {
    mGroupByFirstWord = b;
  }
  public boolean getGroupByFirstWord ( )
  {
    return mGroupByFirstWord;
  }

}
