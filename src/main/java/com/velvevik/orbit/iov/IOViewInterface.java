/*
 * Pairs a personality with a device. Both constructors are private, so package code creates
 * instances only through newIOViewInterface.
 */
package com.velvevik.orbit.iov;

import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Personality;

public class IOViewInterface
{
	Personality personality = null;
	Device device = null;
	
	private IOViewInterface()
	{
	}
	
	private IOViewInterface(Personality pers, Device dev)
	{
		personality = pers;
		device = dev;
	}

	static IOViewInterface newIOViewInterface(Personality pers, Device dev)
	{
		IOViewInterface b = new IOViewInterface(pers, dev);
		return b;
	}
}
