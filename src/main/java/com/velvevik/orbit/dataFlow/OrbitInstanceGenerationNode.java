/*
 * Node that takes a Db and a string from its "db" and "string" connections, fills nets with every
 * Net in that Db, and copies nets into each "dbobject" connection; read must set db before process
 * runs.
 */
package com.velvevik.orbit.dataFlow;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Net;

import java.util.LinkedList;

public class OrbitInstanceGenerationNode extends DataFlowNode{
	Db db=null;
	String string=null;
	protected LinkedList<Object> nets=new LinkedList<>();
	@Override
	void read() {
		for (DataFlowConnection c : this.connects) {
		   if(c.getType().equals("db")) {
			// Index 1 is the second element of the connection's list, and a later "db" connection
			// overwrites an earlier one.
			this.db=(Db)c.readN(1);
		   }
		   if(c.getType().equals("string")) {
			   this.string=(String)c.readN(1);
		   }
		}
	}
	@Override
	void process() {
		this.nets.clear();
		for(Net n:db.getObjects(Net.class)) {
			nets.add(n);
		}
	}

	void action() {
	}

	@Override
	void write() {
		for (DataFlowConnection c : this.connects) {
			   if(c.getType().equals("dbobject")) {
				c.write(nets);
			   }
			}
		
	}
	
	void render() {
		
		
	}

}
