package com.velvevik.orbit.automation.router;

import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.ARect;

public class TopoPusher {

	protected class TopologicalObject {
		
	}
	
	/**
	 * Flexible objects take a path shape; rigid ones below take a rectangle.
	 */
	public void addFlexibleObject(APath path, String id){
		// just like adding a pour or trace shape
	}
	
	public void addRigidObject(ARect r, String id){
		// like a pad or via
	}
	
	public void addAll(){
		
	} 
	
	public void relax(){
		
	}
}
