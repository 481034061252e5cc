/*
 * Builds a data-flow system and adds one orbit-instance generation node to it.
 */
package com.velvevik.orbit.dataFlow;

public class DataFlowExample {
	static void test() {
		DataFlowSystem ds=new DataFlowSystem();
		OrbitInstanceGenerationNode oign=new OrbitInstanceGenerationNode();
		ds.addNode(oign);
	}
}
