/*
 * Collects data-flow nodes in insertion order; addNode only appends, so the same node added twice
 * appears twice.
 */
package com.velvevik.orbit.dataFlow;

import java.util.LinkedList;

public class DataFlowSystem {
	DataFlowNode root;
	LinkedList<DataFlowNode> nodes = new LinkedList<>();
	LinkedList<DataFlowConnection> connections;
	public void addNode(DataFlowNode node) {
		this.nodes.add(node);
	}

}
