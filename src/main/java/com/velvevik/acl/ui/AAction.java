/*
 * Builds a named Swing action that ignores its event and hands the captured item to the given
 * handler each time it fires.
 */
package com.velvevik.acl.ui;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class AAction 
{
  public static <T> Action makeAction ( final T item, String name, final Consumer<T> handler )
  {
    return new AbstractAction ( name )
    {
      public void actionPerformed ( ActionEvent e )
      {
	handler.accept ( item );
      }
    };
  }
}
