/*
 * Base for decorators that turn a parent block's children into a new list of template-built
 * blocks. A subclass implements decorate(), which reads input and fills output through
 * copyToOutput or the addToOutput overloads, while makeBlock builds a block without queuing it.
 * setParent must be called first, because parent starts null and every creation helper copies
 * side, parent link and personality from it.
 */
package com.velvevik.orbit.iov;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;

import java.util.ArrayList;
import java.util.List;

public abstract class IOViewDecorator
{
	/**
	 * Until setParent runs this is an empty list of its own; afterwards it refers to the parent's
	 * children list itself, so changes made through it reach the parent.
	 */
	protected List<IOViewBlock> input = new ArrayList<IOViewBlock>();
	/**
	 * Filled by copyToOutput and the addToOutput overloads, and read back through getOutput.
	 */
	private List<IOViewBlock> output = new ArrayList<IOViewBlock>();
	protected IOViewBlock parent = null;
	
	public abstract void decorate();
	
	public void setParent(IOViewBlock d)
	{
		parent = d;
		input = parent.children;
	}
	
	public IOViewBlock getParent()
	{
		return parent;
	}
	
	public List<IOViewBlock> getOutput()
	{
		return output;
	}
	
	protected void copyToOutput(IOViewBlock b)
	{
		output.add(b);
	}

	// make a device from a template but don't add to output list
	protected IOViewBlock makeBlock(String name, String templateName)
	{
		// Unlike the three-argument addToOutput, a missing template is only logged here and
		// construction carries on.
		IOViewBlock bp = new IOViewBlock(name);

		bp.byTemplate = true;
		bp.template = DeviceTemplate.getDeviceTemplate(IOView.theIOView.getSubstrate(), templateName);
		if (bp.template==null)
			ALog.logError("Can not find a template named " + templateName);
		bp.side = parent.side;
		bp.parent = parent;
		bp.makeDbDevice();
		bp.devicePath.getLast().setRotate(0.0f);;
		// The new device takes the personality of the last device in the parent's path.
		bp.devicePath.getLast().assignToPersonality(parent.devicePath.getLast().getPersonality());
		bp.devicePath.getLast().setSourceType(Device.SourceType.DECORATOR);//Set the source type to decorator
		return bp;
	}

	protected IOViewBlock addToOutput(String name, String templateName)
	{
		return addToOutput(name, templateName, 0.0f);
	}
	
	/**
	 * Returns null and adds nothing when the template name is not found in the IOView substrate;
	 * otherwise the block is rotated by rot and appended.
	 */
	protected IOViewBlock addToOutput(String name, String templateName, float rot)
	{
		IOViewBlock bp = new IOViewBlock(name);

		bp.byTemplate = true;
		bp.template = DeviceTemplate.getDeviceTemplate(IOView.theIOView.getSubstrate(), templateName);
		if (bp.template==null)
		{
			ALog.logError("Can not find a template named " + templateName);
			return null;
		}
		bp.side = parent.side;
		bp.parent = parent;
		bp.makeDbDevice();
		bp.devicePath.getLast().setRotate(rot);;
		bp.devicePath.getLast().assignToPersonality(parent.devicePath.getLast().getPersonality());
		bp.devicePath.getLast().setSourceType(Device.SourceType.DECORATOR);//Set the source type to decorator

		output.add(bp);
		return bp;
	}
	
	/**
	 * The template is looked up in the given device's substrate rather than the IOView's, and the
	 * block is built from d. Gap and inset are stored on the block before it is appended, and
	 * nothing is returned.
	 */
	protected void addToOutput(Device d, String name, String templateName, long gap, long inset)
	{
		IOViewBlock bp = new IOViewBlock(name);
		bp.byTemplate = true;
		bp.template = DeviceTemplate.getDeviceTemplate(d.getSubstrate(), templateName);
		if (bp.template==null)
			ALog.logError("Can not find a template named " + templateName);
		bp.side = parent.side;
		bp.parent = parent;
		bp.makeDbDevice(d);
		bp.devicePath.getLast().setRotate(0.0f);;
		bp.devicePath.getLast().assignToPersonality(parent.devicePath.getLast().getPersonality());
		bp.devicePath.getLast().setSourceType(Device.SourceType.DECORATOR);//Set the source type to decorator

		bp.gap = gap;
		bp.inset = inset;
		
		output.add(bp);
	}
}
