package com.velvevik.acl.ui;

import com.velvevik.acl.ALog;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Call <code>registerExternalEditorFactory</code> ONLY FROM NON ACL-LEVEL
 * CLASSES. Everyone else can call <code>ABshEditorPane</code>.
 * <p>
 * enables a full editor for BSH files. IF ACL ever needs this
 * it will need to bundle some sort of java editor like
 * <a href='http://fifesoft.com/rsyntaxtextarea/'>RSyntaxTextPane</a>.
 * <p>
 * If you support another Java editor, it must support the
 * KNOWN interface JavaEditor (which just has a few methods). You
 * must call registerExternalEditorFactory() before this UI is shown
 * otherwise an internal editor will be used.
 */
public class ABshEditorPane extends JPanel 
{

  public static interface JavaEditorFactory 
  {
    public JavaEditor create();
  }
  /**
   * Whatever getEditor returns is the component placed in the pane, filling it without insets.
   */
  public static abstract class JavaEditor 
  {
    public abstract void setText ( String t );
    public abstract String getText ( );
    public abstract JComponent getEditor ( );
  }
  
  final static String PROP_DEBUG 
    = ABshEditorPane.class.getName ( ) + ".debug";

 
  /**
   * Shared by all panes. The choice is made in the constructor, so registering later does not
   * change panes already built.
   */
  static JavaEditorFactory mExternalEditorFactory 
    = null;
  
  public static void registerExternalEditorFactory ( JavaEditorFactory factory ) 
  {
    mExternalEditorFactory = factory;
  }

  
  protected JavaEditor mEditor = null;
  
  public ABshEditorPane ( ) 
  {
    GridBagManager l = GridBagManager.layout ( this );

    // The external editor is preferred. The internal text area is used when none is registered or
    // the factory fails.
    mEditor = createExternalEditor ( );
    if ( mEditor == null ) 
    {
      mEditor = createInternalEditor ( );
    }

    l.add( mEditor.getEditor ( ), GridBagManager.FILLALL.noInsets() );
  }
  
  public JavaEditor createInternalEditor ( ) 
  {
    return new InternalEditor ( );
  }
  
  
  /**
   * Accept some bsh text to edit.
   */
  public void setText ( String text ) 
  {
    mEditor.setText ( text );
  }

  /**
   * Returns the text that was edited.
   */
  public String getText ( ) 
  {
    return mEditor.getText ( );
  }

  /**
   * This will return a non null editor iff you have registered such an editor factory
   * by calling registerExternalEditorFactory, above.
   */
  public JavaEditor createExternalEditor ( ) 
  {
    if ( mExternalEditorFactory != null ) 
    {
      try 
      {
	return mExternalEditorFactory.create();
      }
      catch ( Throwable e ) 
      {
	// Any Throwable from the factory, errors included, is logged and treated as no editor, so
	// construction still succeeds.
	ALog.logError ( e, "Exception in external editor factory.", new Object[0] );
	return null;
      }
    }
    else 
    {
      return null;
    }
  }

  /**
   * Basically built in java bsh conditional editor.
   * <p>
   * If you want a REALLY cool editor of Java code, you
   * would need to do a simple JavaEditor that wraps your
   * java editor of choice.
   * 
   */
  public static class InternalEditor extends JavaEditor 
  {
    protected JTextArea mTextArea = new JTextArea ( );
    
    public InternalEditor ( ) 
    {
      mTextArea = new JTextArea ( );
      mTextArea.setRows(4);
      mTextArea.setTabSize(2);
    }

    public String getText ( ) 
    {
      return mTextArea.getText ( );
    }

    public void setText ( String text ) 
    {
      mTextArea.setText ( text );
    }
    
    public JComponent getEditor ( )
    {
      return mTextArea;
    }
  }
  
}
