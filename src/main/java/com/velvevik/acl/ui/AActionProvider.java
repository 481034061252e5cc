package com.velvevik.acl.ui;

import java.util.Iterator;

import javax.swing.Action;

/**
 * Most sorts of things have an ability to provide actions
 * for the possible things one can do with it. Of course these
 * actions generally have a selection mechanism.
 * 
 */
public interface AActionProvider 
{
  /**
   * Returns the actions available for this object; callers choose among them.
   */
  public Iterator<Action> getActions ( );
  
}
