/*
 * A Swing button with shorthand constructors: the forms taking a tip chain to the matching text or
 * icon constructor and then set that tip as the tooltip, so a button and its tooltip come from one
 * call.
 */
package com.velvevik.acl.ui;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * just so we only have to do this once.
 */
public class AButton extends JButton 
{
  public AButton ( ) { super ( ); }
  public AButton ( Action a ) { super ( a ); }
  public AButton ( String text ) { super ( text ); }
  public AButton ( String text, Icon icon ) { super ( text, icon ); }
  public AButton ( String text, String tip ) { this ( text ); setToolTipText ( tip ); }
  public AButton ( String text, Icon icon, String tip ) { this ( text, icon ); setToolTipText ( tip ); }
  
  public AButton ( Icon icon ) { super ( icon ); }
  public AButton ( Icon icon, String toolTip ) { this ( icon ); setToolTipText ( toolTip ); }
}
