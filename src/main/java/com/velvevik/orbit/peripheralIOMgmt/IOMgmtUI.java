/*
 * Shows IOMgmt nodes in a Swing tree. IONodeTree displays an ATreeModel, selects the row under the
 * mouse, and passes popup requests to a PopupMenuHandler; it also scrolls during drag-and-drop
 * when the cursor nears an edge. IOTreeNode wraps one IOMgmt.Node and keeps its own child list. It
 * reports removals and changes to the shared tree model so the view stays in step with that list.
 */
package com.velvevik.orbit.peripheralIOMgmt;

import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.ui.atree.ALazyTreeNode;
import com.velvevik.acl.ui.atree.ATreeModel;
import com.velvevik.acl.ui.atree.ATreeNode;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class IOMgmtUI
{

protected static class IONodeTree extends JTree implements Autoscroll
{
protected ATreeModel mDbTreeModel;
protected IOTreeNode mOldDropTarget = null;
protected IOTreeNode mDropTaget = null;
protected PopupMenuHandler mPopupMenuHandler = null;

/**
 * mMouseListener is a field initializer, so it has already been built when super() returns; that
 * is why it is non-null at the addMouseListener call.
 */
public IONodeTree( ATreeModel tm )
{
	super( tm );
	mDbTreeModel = tm;
	addMouseListener( mMouseListener );
}

public void setPopupMenuHandler( PopupMenuHandler h )
{
	mPopupMenuHandler = h;
}

/**
 * Returns null when the point is not on any row, or when the row's object is not an ATreeNode.
 */
public ATreeNode getNodeAtPoint( Point pt )
{
	TreePath path = getPathForLocation( pt.x, pt.y );
	if ( path == null )
	{
		return null;
	}

	Object obj = path.getLastPathComponent();
	if ( obj instanceof ATreeNode )
	{
		return ( ATreeNode ) obj;
	}
	return null;
}

/**
 * The popup trigger is checked on press, release and click because Swing platforms differ in which
 * of these events reports it.
 */
protected MouseListener mMouseListener = new MouseAdapter()
{
	@Override
	public void mouseClicked( MouseEvent e )
	{
		if ( e.isPopupTrigger() )
		{
			IONodeTree.this.popupMenu( e );
		}
	}

	@Override
	public void mousePressed( MouseEvent e )
	{
		if ( e.isPopupTrigger() )
		{
			IONodeTree.this.popupMenu( e );
		}
	}

	@Override
	public void mouseReleased( MouseEvent e )
	{
		if ( e.isPopupTrigger() )
		{
			IONodeTree.this.popupMenu( e );
		}
	}
};

/**
 * Selects the row under the cursor first, so the handler can act on the current selection; the
 * coordinates are passed on unchanged and are in tree-local space.
 */
protected void popupMenu( MouseEvent e )
{
	int row = getRowForLocation( e.getX(), e.getY() );
	setSelectionRow( row );
	if ( mPopupMenuHandler != null )
	{
		mPopupMenuHandler.handlePopup( e.getX(), e.getY() );
	}
}

/*
 * ******************************************************************************
 * Autoscroller
 * ****************************************************************************
 */
protected Insets            m_autoscrollInsets = new Insets( 20, 20, 20, 20 ); // insets
@Override
public Insets getAutoscrollInsets()
{
	return m_autoscrollInsets;
}

/**
 * The inner rectangle is the visible area shrunk by the insets. For example, a visible rect of
 * 0,0,300x200 gives an inner rect of 20,20,260x160. A cursor at (5,100) lies outside it, so the
 * rect (-15,80,40,40) is made visible and the view scrolls toward that edge.
 */
@Override
public void autoscroll( Point cursorLocation )
{
	Insets insets = getAutoscrollInsets();
	Rectangle outer = getVisibleRect();
	Rectangle inner = new Rectangle( outer.x + insets.left, outer.y + insets.top,
			outer.width - ( insets.left + insets.right ), outer.height - ( insets.top + insets.bottom ) );
	if ( !inner.contains( cursorLocation ) )
	{
		Rectangle scrollRect = new Rectangle( cursorLocation.x - insets.left, cursorLocation.y - insets.top,
		insets.left + insets.right, insets.top + insets.bottom );
		scrollRectToVisible( scrollRect );
	}
}

interface PopupMenuHandler
{
	void handlePopup( int x, int y );
}

}

public enum NodeType
{
	Quadrant,
	IONode
}

public class IOTreeNode extends ALazyTreeNode
{
protected IOMgmt.Node node;
protected NodeType type;
protected ArrayList<IOTreeNode> mChildNodes;

public IOTreeNode( ATreeNode parent, IOMgmt.Node n )
{
	super( parent );
	node = n;
}

public IOMgmt.Node getNode()
{
	return node;
}

/**
 * When no child list exists, this returns an empty iterator rather than null.
 */
public IterableIterator<IOTreeNode> getChildNodes()
{
	if ( mChildNodes == null )
	{
		return ( IterableIterator<IOTreeNode> ) AEmptyItr.create();
	}
	return new AIterableItr( mChildNodes.iterator() );
}

/**
 * Returns null when there is no child list; otherwise idx must be within the list's bounds.
 */
public IOTreeNode getNode( int idx )
{
	if ( mChildNodes == null )
	{
		return null;
	}

	return mChildNodes.get( idx );
}

/**
 * Removes the child node from the underlying model and tree, but not the database.
 */
public void remove( int idx )
{
	if ( mChildNodes == null )
	{
		return;
	}

	// The index and child are captured before removal because the event must carry the removed
	// child and its old position.
	int[] indices = { idx };
	Object[] children = { mChildNodes.get( idx ) };
	mChildNodes.remove( idx );
	mTreeModel.treeNodesRemoved( this, getTreePath().getPath(), indices, children );
}

public void update( int idx )
{
	if ( mChildNodes == null )
	{
		return;
	}

	int[] indices = { idx };
	Object[] children = { mChildNodes.get( idx ) };
	// Only notifies listeners that the child at idx changed; the list itself is left untouched.
	mTreeModel.treeNodesChanged( this, getTreePath().getPath(), indices, children );
}

/**
 * Returns the stored list as it is, without building one.
 */
@Override
public ArrayList<IOTreeNode> populateChildren()
{
	return mChildNodes;
}

@Override
public String getText()
{
	return "";
}
}
}
