/*
 * Holds three values of one type, base, was and is, each with a plain getter and setter.
 */
package com.velvevik.acl.edaMgrs;

public class WasIs<T> {
	protected T mBase;
	protected T mWas;	
	protected T mIs;	
	
	public T getIs() { return mIs; }
	public void setIs(T is) { mIs = is; }
	
	public T getWas() { return mWas; }
	public void setWas(T was) { mWas = was; }
	
	public T getBase() { return mBase; }
	public void setBase(T base) { mBase = base; }
}
