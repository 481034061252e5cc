/*
 * Base flow step built on Swing's AbstractAction property table: name, description and help live
 * under the standard Action keys and map to the XML attributes "name", "desc" and "help".
 * sAttributeMap drives both read and write, so adding an entry there extends both. The copy
 * constructor clones every string-keyed property of a source step into a step bound to a target
 * flow. Completion, result, copying and execution are left to subclasses.
 */
package com.velvevik.flowman;

import com.velvevik.acl.ALog;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

import org.w3c.dom.Element;

/**
 * 
 *  A general-purpose implementation of a FlowStep.
 *
 */
public abstract class AbstractFlowStep 
	extends AbstractAction 
	implements FlowStep 
{

	public static final String	XATR_DESC = "desc";
	public static final String	XATR_HELP = "help";
	protected Flow				mFlow = null;



	public AbstractFlowStep() {}


	public AbstractFlowStep(Flow toFlow, AbstractFlowStep src) {

		mFlow = toFlow;
		
		// Each value is passed on as-is, so the copy refers to the same value objects as src.
		Object[] keys = src.getKeys();
		if (keys != null) {
			for (Object key : keys) {
				if (key instanceof String) {
					putValue((String)key, src.getValue((String)key));
				} else {
					// getValue and putValue take String keys, so a non-string key is logged and
					// skipped; with assertions enabled, assert false stops here.
					ALog.logError("Non-string (%s) key found in FlowStep.", key==null?"null" : key.getClass().getName());
					assert false;
				}
			}
		}
		
	}




	@Override
	public void setFlow(Flow flow) {
		mFlow = flow;
	}



	@Override
	public Flow getFlow() {
		return mFlow;
	}




	@Override
	public String getName() {
		// The cast means a non-String value stored under NAME throws ClassCastException here.
		return (String)getValue(Action.NAME);
	}



	@Override
	public String getDesc() {
		return (String)getValue(Action.SHORT_DESCRIPTION);
	}


	@Override
	public String getHelp() {
		return (String)getValue(Action.LONG_DESCRIPTION);
	}



	/**
	 * A LinkedHashMap keeps the order name, desc, help, so attributes are read and written in that
	 * order.
	 */
	protected static Map<String, String>	sAttributeMap = getAttributeMap();


	private static Map<String, String> getAttributeMap() {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put(Action.NAME, XATR_NAME);
		map.put(Action.SHORT_DESCRIPTION, XATR_DESC);
		map.put(Action.LONG_DESCRIPTION, XATR_HELP);
		return map;
	}




	protected boolean saveValueIfSet(String actionKey, Element xElement, String xAttr) {
		Object o = getValue(actionKey);
		if (o == null) {
			// An unset key is skipped and counts as success, so a step without help writes no help
			// attribute.
			return true;
		}
		if (o instanceof String) {
			xElement.setAttribute(xAttr, (String)o);
		} else {
			// A non-String value aborts the whole write with false.
			ALog.logError(new Exception("Invalid value."), "Invalid value type while saving flow step.");
			assert false;
			return false;
		}
		return true;
	}


	protected boolean loadValueIfFound(String actionKey, Element xElement, String xAttr) {
		String val = xElement.getAttribute(xAttr);
		// Returns true in every case.
		if (val != null) {
			putValue(actionKey, val);
		}
		return true;
	}



	@Override
	public boolean read(Element xe) {
		if (xe == null) {
			ALog.logError("Invalid flow definition.");
			return false;
		}

		for (Map.Entry<String, String> ent : sAttributeMap.entrySet()) {
			if (!loadValueIfFound(ent.getKey(), xe, ent.getValue())) {
				return false;
			}
		}

		return true;
	}



	@Override
	public boolean write(Element xe) {
		// The type attribute records the concrete class name, which Flow.readStep later passes to
		// Class.forName to recreate the step.
		xe.setAttribute(XATR_TYPE, getClass().getName());
		for (Map.Entry<String, String> ent : sAttributeMap.entrySet()) {
			if (!saveValueIfSet(ent.getKey(), xe, ent.getValue())) {
				return false;
			}
		}
		return true;
	}

	

	@Override
	public String	toString() {
		StringBuilder props = new StringBuilder();
		Object[] keys = getKeys();
		if (keys != null) {
			for (Object key : getKeys()) {
				String sep = "";
				if (props.length() > 0) {
					sep = ", ";
				}
				// Keys are turned into strings by concatenation. For example, name and desc values
				// give "pkg.MyStep[Name: Load, ShortDescription: Loads data]".
				props.append(String.format("%s%s: %s", sep, key, (getValue(""+key))));
			}
		}
		return String.format("%s[%s]", getClass().getName(), props);
	}




	/**
	 * Utility methods for Group classes to set it's icon properly.
	 */
	public void setSmallIcon(Icon icon) {
		// SMALL_ICON is the key Swing buttons and menu items read for an action's icon.
		putValue(Action.SMALL_ICON, icon);
	}
	public Icon getSmallIcon() {
		return (Icon)getValue(Action.SMALL_ICON);
	}



};
