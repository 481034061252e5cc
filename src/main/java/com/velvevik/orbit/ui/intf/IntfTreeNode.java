/*
 * A tree node that holds either an Interface or a Floorplan as its user object. It supplies the
 * label text, icon and count comment that the renderer shows. Children stay sorted because every
 * insert re-sorts them. Floorplan nodes come before Interface nodes, and any other pair is ordered
 * by cached toString text using the comparator from AAlphaNumComp.get().
 */
package com.velvevik.orbit.ui.intf;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.orbit.ui.InterfaceTreeUI;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class IntfTreeNode extends DefaultMutableTreeNode implements Comparable<Object> {
	protected String mCacheText = null;

	public IntfTreeNode(Object editedNode) {
		super(editedNode);
	}

	public IntfTreeNode() {
	}
	
	public void sort() {
		// Each child's cached text is refreshed before sorting, because compareTo reads mCacheText
		// when comparing two nodes instead of calling toString.
		for(TreeNode e:children) {
			if (e instanceof IntfTreeNode) {
				IntfTreeNode node = (IntfTreeNode)e;
				node.mCacheText = node.toString();
			}
		}
		children.sort((a,b)->{
			assert a instanceof IntfTreeNode;
			return ((IntfTreeNode)a).compareTo(b);
		});
	}
	
	public void insert(MutableTreeNode newChild, int childIndex) {
		super.insert(newChild, childIndex);
		sort();
	}

	@Override
	public int compareTo(Object o) {
		// Type order wins over text. A Floorplan node compared with an Interface node gives -1 and
		// the reverse gives 1, whatever their names.
		if (getUserObject() instanceof Floorplan)
			if ((o instanceof IntfTreeNode) && ((IntfTreeNode)o).getUserObject() instanceof Interface)
				return -1;
		if (getUserObject() instanceof Interface)
			if ((o instanceof IntfTreeNode) && ((IntfTreeNode)o).getUserObject() instanceof Floorplan)
				return 1;

		if (o instanceof IntfTreeNode) {
			AAlphaNumComp c = AAlphaNumComp.get();
			return c.compare(mCacheText, ((IntfTreeNode)o).mCacheText);
		} else {
			AAlphaNumComp c = AAlphaNumComp.get();
			return c.compare(toString(), o.toString());
		}
	}

	public String getText() {
		Object obj = this.getUserObject();
		if(obj instanceof Interface)
			return ((Interface)obj).getName();
		else if(obj instanceof Floorplan)
			return ((Floorplan)obj).getDeviceTemplate().getName();
		return "[Invalid]";
	}
	public Icon getIcon() {
		Object obj = this.getUserObject();
		if(obj instanceof Interface) {
			Interface intf = ((Interface)obj);
			// A hidden interface gets an icon built with extra arguments and white as a second
			// colour. A visible one gets a plain 16x16 icon in the interface colour.
			if (intf.getVisible())
				return new AColorIcon(16, 16, intf.getColor());
			else
				return new AColorIcon(16, 16, 10, intf.getColor(), Color.white);
		} else if(obj instanceof Floorplan)
			return InterfaceTreeUI.ICON_FLOORPLAN;
		return null;
	}
	public String getComment() {
		Object obj = this.getUserObject();
		if(obj instanceof Interface) {
			Interface intf = ((Interface)obj);
			// An interface shows only its expected I/O count after "--/". A floorplan shows its
			// own count string, then a slash, then the expected count of its interface.
			return "--/" + intf.getExpectedIOCount();
		} else if(obj instanceof Floorplan) {
			Floorplan fp = ((Floorplan)obj);
			return fp.getIOCountStr() + "/" + fp.getMyInterface().getExpectedIOCount();
		}
		return null;
	}
}
