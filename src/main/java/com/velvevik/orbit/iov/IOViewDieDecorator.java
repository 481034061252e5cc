package com.velvevik.orbit.iov;

/**
 * An interface you can hook into the IOView machinery.
 */
public interface IOViewDieDecorator
{
	/** Perform the decoration of the die.
	 * You must be au courant with using the interface database in IOV.
	 * Generally, you read posted information and post results.
	 * 
	 * @return true if you want the interface to regenerate dependants and update
	 */
	public boolean decorate();
	
	/** Name of this decorator **/
	public String name();
	
	/** Tooltip **/
	public String toolTip();
}
