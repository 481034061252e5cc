/*
 * Rebuilds the hierarchical connections of the current database through an HConnEngine, optionally
 * keeping only connections between die-level devices. Callers set the flags and interfaces first,
 * then call go, which installs the filter and regenerates every connection.
 */
package com.velvevik.orbit.iov;

import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.edaMgrs.HConnEngine;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;

import java.util.LinkedList;

public class IOViewConnectionFactory {
	
	HConnEngine ce   = new HConnEngine(OrbitIO.getCurDb());
	protected LinkedList<DevicePath> intrfaces = new LinkedList<DevicePath>();
	protected boolean hideOutsideSubstrate = false;
	protected boolean hideOutsideInterface = false;
	
	class MyConnectionFilter implements HConnEngine.ConnectionFilter {
		@Override
		public boolean include(Connection connection) {
			// With hideOutsideSubstrate set, a connection passes only when the device templates at
			// both of its ends are of type DIE; with it clear, every connection passes.
			if (hideOutsideSubstrate) {
				if (connection.getDPPA().getPath().getDeviceTemplate().getType() == DeviceTemplate.Type.DIE &&
						connection.getDPPB().getPath().getDeviceTemplate().getType() == DeviceTemplate.Type.DIE) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		}
	}	
	

	public void setOutsideSubstrate(boolean hideOutsideSubstrate)
	{
		this.hideOutsideSubstrate = hideOutsideSubstrate ;
	}
	
	public void setOutsideInterface(boolean hideOutsideInterface)
	{
		this.hideOutsideInterface = hideOutsideInterface ;		
	}
	
	public void addInterface(DevicePath intrface) {
		if (!intrfaces.contains(intrface)) {
			intrfaces.add(intrface);
		}
	}
	
	public void removeInterface(DevicePath intrface) {
		intrfaces.remove(intrface);
	}
	
	public void go()
	{

		MyConnectionFilter mcf = new MyConnectionFilter();			
		ce.setConnectionFilter(mcf);
		// Existing connections are removed before creation, so go rebuilds the whole set under the
		// current filter instead of adding to the old one.
		ce.removeAllConnections();
		ce.createConnections();
	}
}
