package com.velvevik.orbit.automation.iocellplacement;

import com.velvevik.acl.db.std.Device;
import com.velvevik.orbit.HierInst;

import java.util.HashMap;
import java.util.List;

public class FixedOrderTable extends HashMap<HierInst<Device>, List<HierInst<Device>>>
{
	/***************
	 * Register the drivers as a fixed group/order. When you query the drivers.get(x) with the given mode, the function returns the drivers list.
	 * 
	 *
	 * FIRST_AS_KEY: drivers.get(0) -> drivers
	 * ALL_AS_KEY: {drivers.get(x)} -> drivers
	 ***************/
	enum REGISTER_MODE
	{
		FIRST_AS_KEY, ALL_AS_KEY
	}

	public void register(List<HierInst<Device>> drivers, REGISTER_MODE mode)
	{
		if(drivers.isEmpty())
			return;

		if(mode == REGISTER_MODE.FIRST_AS_KEY)
		{
			this.put(drivers.get(0), drivers);
		}
		else if(mode == REGISTER_MODE.ALL_AS_KEY)
		{
			drivers.stream().forEach(d -> this.put(d, drivers));
		}
	}
}
