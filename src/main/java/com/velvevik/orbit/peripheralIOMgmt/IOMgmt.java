/*
 * Builds an in-memory tree of Node objects that mirrors the device hierarchy under the last device
 * of a DevicePath. dbToNodes replaces root on every call and keeps only PAD or BLOCK children at
 * the top level. Below that level, addNode recurses through every descendant without filtering by
 * type.
 */
package com.velvevik.orbit.peripheralIOMgmt;

import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.orbit.DevicePath;

import java.util.ArrayList;

public class IOMgmt
{

public enum SequenceType
{
	Relative,
	Absolute
}


public class Node
{
	ArrayList<Node> children = new ArrayList<Node>();
	protected Device device;
	protected int side;
	protected int row;
	protected long gap;
	protected long inset;
	protected PinTemplate connectPin;

	public Node( Device d )
	{
		device = d;
	}
}
protected Node root;

public IOMgmt()
{

}

public void dbToNodes( DevicePath parentPath )
{
	root = new Node( parentPath.getLast() );

	Device d = parentPath.getLast();
	for ( Device child : d.getTemplate().getChildren() )
	{
		if ( child.getTemplate().getType() != DeviceTemplate.Type.PAD
				&& child.getTemplate().getType() != DeviceTemplate.Type.BLOCK )
		{
			continue;
		}

		addNode( root, child );
	}
}

/**
 * Depth-first: the new node is attached to its parent before its own children are added, so each
 * subtree is complete when the recursion returns.
 */
protected void addNode( Node parent, Device child )
{
	Node n = new Node( child );
	parent.children.add( n );
	for ( Device grandChild : child.getTemplate().getChildren() )
	{
		addNode( n, grandChild );
	}
}

public void nodesToSS()
{

}

public void nodesToDb()
{

}

public void ssToNodes()
{

}

}
