/*
 * An ordered list of devices forming one column, carrying its inset from a die edge, which edge it
 * aligns to, and its name.
 */
package com.velvevik.orbit.colView;

import com.velvevik.acl.db.std.Device;

import java.util.LinkedList;

public class ColData extends LinkedList<Device> {
	public long getInset() {
		return inset;
	}

	public void setInset(long inset) {
		this.inset = inset;
	}

	public boolean isAlignLeft() {
		return alignLeft;
	}

	public void setAlignLeft(boolean alignLeft) {
		this.alignLeft = alignLeft;
	}

	protected long inset = 0;
	protected boolean alignLeft = true;
	protected String name = "";

}
