/*
 * Shared icons for flow elements, each loaded once when the class initializes from a resource path
 * under "flow/". The second argument to getIcon is null for every icon except CHECK.
 */
package com.velvevik.flowman;

import com.velvevik.orbit.ui.OrbitIcons;

import javax.swing.Icon;

/**
 * A static class for standard flow icons.
 */

public class FlowIcons {

	/**
	 * A private constructor prevents instances; only the static fields are used.
	 */
	private FlowIcons() {}


	public static final Icon	CHECK = OrbitIcons.getIcon("flow/iconCheck.png", "CDNS.checkGreenIcon");
	public static final Icon	CHOICE = OrbitIcons.getIcon("flow/iconChoice.png", null);
	public static final Icon	FLOW = OrbitIcons.getIcon("flow/iconFlow.png", null);
	public static final Icon	GROUP = OrbitIcons.getIcon("flow/iconGroup.png", null);
	public static final Icon	GROUP_COMPLETE = OrbitIcons.getIcon("flow/iconGroupComplete.png", null);
	public static final Icon	SEQUENCE = OrbitIcons.getIcon("flow/iconSequence.png", null);
	public static final Icon	SIMPLE_SQUARE = OrbitIcons.getIcon("flow/iconSimpleSquare.png", null);
	public static final Icon	SIMPLE_ROUND = OrbitIcons.getIcon("flow/iconSimpleRound.png", null);
	

}
