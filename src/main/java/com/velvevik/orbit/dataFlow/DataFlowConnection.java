/*
 * A typed channel between data-flow nodes, which pick connections by getType() and then read the
 * held list whole or by index, or replace its contents.
 */
package com.velvevik.orbit.dataFlow;

import java.util.LinkedList;

public class DataFlowConnection {
	String type;
	LinkedList<Object> data;

	public String getType() {
		return type;
	}

	public LinkedList<Object> read() {
		return data;
	}

	public Object readN(int n) {
		return data.get(n);
	}

	public void write(LinkedList<Object> data) {
		this.data.clear();
		this.data.addAll(data);
	}

}
