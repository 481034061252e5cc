/*
 * Root of a flow hierarchy: a Group that is its own flow, loaded from and saved to an XML document
 * at a URL. Reading first runs the group's own read. It then concatenates and evaluates the
 * scriptLibrary text and runs each prereq script, aborting the load unless it yields true. Next it
 * records the entry path and builds each "step" child by reflection on its type attribute into a
 * name map. Scripts share one lazily created bsh Interpreter. write serializes the group plus both
 * scripts; on success it adopts the target as the new source and clears the dirty flag, which
 * notifies the static listeners.
 */
package com.velvevik.flowman;

import bsh.EvalError;
import bsh.Interpreter;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.flowman.step.Group;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;

/**
 * The main flow definition represented by <code>Group</code>
 * objects and leaf <code>FlowStep</code> objects.
 * Also holds the entry point, identified by sequence of name 
 * paths into the hierarchy.
 */

public class Flow 
	extends Group
{

	static {
		// Runs once at class load, before any Flow is constructed or read.
		Cp.getCp().eval("import com.velvevik.acl.*;");
	}

	public Flow() {
		// The root is its own flow, so getFlow on it returns itself, as it does for the steps
		// attached to it.
		mFlow = this;
	}


	public static final String	XATR_ENTRY = "entry";
	public static final String	XTAG_SCRIPTLIBRARY = "scriptLibrary";
	public static final String	XTAG_PREREQ = "prereq";
	public static final String	XTAG_SCRIPT = "script";

	public static final String	FLOW_FILE_EXT = "flow";
	public static final String	FLOW_FILE_DESC = "Flow definition file";
	public static final AFileFilter	FILEFILTER_FLOWDEF = new AFileFilter(FLOW_FILE_EXT, FLOW_FILE_DESC); 

	public static boolean		DEBUG = false;



	/**
	 * Returns null rather than a partly read flow when loading fails; read logs the cause.
	 */
	public static Flow readFlow(URL url) {
		Flow flow = new Flow();
		if (!flow.read(url)) {
			return null;
		}
		return flow;
	}



	public static FlowStep readStep(Flow flow, Element elStep) {
		String name = elStep.getAttribute(XATR_NAME);
		if (name == null) {
			ALog.logError(
				"Flow step definition contains no '%s', it is being ignored:\n%s",
				XATR_NAME, elStep.toString()
			);
			return null;
		}

		String type = elStep.getAttribute(XATR_TYPE);
		if (type == null) {
			ALog.logError(
				"Flow step '%s' definition contains no '%s', it is being ignored.",
				name, XATR_TYPE
			);
			return null;
		}
		Class<?> cls;
		try {
			// type must be a fully qualified class name, as AbstractFlowStep.write stores it.
			cls = Class.forName(type);
		} catch (ClassNotFoundException e) {
			ALog.logError(e, "The class '%s' specified for FlowStep '%s' could not be found.", 
				type, name
			);
			return null;
		}
		if (!FlowStep.class.isAssignableFrom(cls)) {
			ALog.logError(
				"Flow step definition '%s' is invalid, '%s' does not implement the interface '%s'.",
				name, cls.getName(), FlowStep.class.getName()
			);
			return null;
		}

		FlowStep step = null;
		try {
			// Needs an accessible no-argument constructor; any instantiation failure logs the
			// error and skips the step.
			step = (FlowStep)cls.newInstance();
		} catch (Exception e) {
			ALog.logError(e, "Unable to instantiate '%s' for flow step '%s'.", cls.getName(), name);
			return null;
		}

		// The flow is attached before step.read, so the step already has its flow while reading.
		if (flow != null) {
			step.setFlow(flow);
		}

		if (!step.read(elStep)) {
			ALog.logError("Error reading flow step '%s'.", name);
			return null;
		}
		return step;
	}


	protected URL				mSource = null;
	protected Interpreter		mInterpreter = null;

	protected LinkedHashMap<String, FlowStep>	
								mName2FlowStep = new LinkedHashMap<String, FlowStep>();

	protected String			mEntryPath = null;

	protected String			mLibraryScript = "";
	protected String			mPrereqScript = "";

	/**
	 * Changed only through setDirty, which notifies listeners.
	 */
	protected boolean				mDirty;


	public String getEntryPath() {
		return mEntryPath;
	}

	public boolean read(URL url) {
		mSource = url;

		Element elDoc = AXDomUtil.getDocumentElement(url);
		if (!read(elDoc)) {
			return false;
		}

		return true;
	}

	
	/**
	 * @param location Where to save to or null to use default.
	 * @return True if write is allowed.
	 */
	public boolean canWrite(URL location) {
		// A null location falls back to the flow's source; with neither, nothing is writable.
		if (location == null && mSource != null) {
			location = mSource;
		}
		if (location == null) {
			return false;
		}

		if (location.getProtocol().equalsIgnoreCase("file")) {
			String loc = location.getFile();
			try {
				// File URLs are percent-encoded; for example "/my%20flows/a.flow" becomes "/my
				// flows/a.flow" before the File check.
				loc = URLDecoder.decode(loc, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// In theory this never happens (UTF-8 is built-in), so ignore.
			}
			File f = new File(loc);
			return f.canWrite();
		}

		try {
			// For other protocols, only opening a connection is tested; nothing is written, so
			// success here does not prove a later write works.
			URLConnection connection = location.openConnection();
			connection.setDoOutput(true);
			return true;
		} catch (IOException e) {
			// get to the bottom...
		}

		return false;
	}


	public boolean write(URL location) {
		// Default to current source location.
		if (location == null && mSource != null) {
			location = mSource;
		}
		if (location == null) {
			ALog.logError("No write target location specified.");
			return false;
		}
		

		// Group's write fills the "flow" root first, then the script elements are appended after
		// its content.
		Element xeDoc = AXDomUtil.createXmlDoc("flow");
		if (!super.write(xeDoc)) return false;

		// Empty scripts produce no element at all.
		if (mLibraryScript.length() > 0) {
			Element xe = AXDomUtil.addElement(xeDoc, XTAG_SCRIPTLIBRARY);  
			// CDATA keeps script characters such as < and & unescaped in the saved file.
			CDATASection cdata = xeDoc.getOwnerDocument().createCDATASection(mLibraryScript);
			xe.appendChild(cdata);
		}
		
		if (mPrereqScript.length() > 0) {
			Element xep = AXDomUtil.addElement(xeDoc, XTAG_PREREQ);
			// Nested as prereq/script, the same structure processPreReq reads back.
			Element xes = AXDomUtil.addElement(xep, XTAG_SCRIPT);
			CDATASection cdata = xeDoc.getOwnerDocument().createCDATASection(mPrereqScript);
			xes.appendChild(cdata);
		}

		// try-with-resources closes the stream whether serialization succeeds or throws.
		try (
			OutputStream os = getOutputStream(location)
		) {
			boolean result = AXDomUtil.serialize(xeDoc, os);
			if (result) {
				// Only a successful save rebinds the source, so a later write(null) targets the
				// new location.
				mSource = location;
				setDirty(false);
			}

			return result;

		} catch (Exception e) {
			ALog.logError(e, "Unable to write to '%s'.", location.toExternalForm());
			return false;
		}
	}




	private OutputStream getOutputStream(URL location) 
		throws IOException
	{
		OutputStream os;
		
		if (location.getProtocol().equalsIgnoreCase("file")) {
			String loc = location.getFile();
			// Decodes like canWrite; here UnsupportedEncodingException, an IOException, propagates
			// to write's catch.
			loc = URLDecoder.decode(loc, "UTF-8");
			File f = new File(loc);
			os = new FileOutputStream(f);
		} else {
			URLConnection connection = location.openConnection();
			connection.setDoOutput(true);
			os = connection.getOutputStream();
		}
		
		return os;
	}




	public URL getSource() {
		return mSource;
	}


	public void evalLibraryScript() {
		// Library errors are logged, not propagated, so the load continues.
		if (mLibraryScript.length() > 0) {
			try {
				evalThrowError(mLibraryScript);
			} catch (Exception e) {
				ALog.logError(e, "Error evaluating library script for '%s'.", this);
			}
		}	
	}


	@Override
	public boolean read(Element xe) {
		if (!super.read(xe)) return false;

		{
			StringBuilder stringBuilder = new StringBuilder();
			for (Element elLib : AXDomUtil.getChildElems(xe, XTAG_SCRIPTLIBRARY)) {
				stringBuilder.append(elLib.getTextContent());
			}
			// Text from several scriptLibrary elements is joined without separators and appended
			// to any existing library script.
			mLibraryScript += stringBuilder.toString();
		}

		// The library runs before the prereqs in the same interpreter, so prereq scripts can use
		// its definitions.
		evalLibraryScript();

		for (Element elPreReq : AXDomUtil.getChildElems(xe, XTAG_PREREQ)) {
			if(!processPreReq(elPreReq)) {
				ALog.logError("Prerequisite processing failed, cannot load flow.");
				return false;
			}
		}

		mEntryPath = xe.getAttribute(XATR_ENTRY);

		for (Element elStep : AXDomUtil.getChildElems(xe, XTAG_STEP)) {
			FlowStep step = readStep(this, elStep);
			// A step that fails to load is skipped; the flow still loads without it.
			if (step == null) {
				continue;
			}

			String name = step.getName();
			// A later step with the same name replaces the earlier one but keeps its original
			// position in the LinkedHashMap.
			mName2FlowStep.put(name, step);
		}


		return true;
	}


	public void setLibraryScript(String s) {
		mLibraryScript = s;
	}

	public String getLibraryScript() {
		return mLibraryScript;
	}

	
	public void setPrereqScript(String s) {
		mPrereqScript = s;
	}

	public String getPrereqScript() {
		return mPrereqScript;
	}



	protected boolean processPreReq(Element xe) {
		StringBuilder stringBuilder = new StringBuilder();

		for (Element xeScript : AXDomUtil.getChildElems(xe, XTAG_SCRIPT)) {
			stringBuilder.append(xeScript.getTextContent());
		}

		// mPrereqScript accumulates, so with two prereq elements the second evaluation reruns the
		// first's text followed by its own.
		mPrereqScript += stringBuilder.toString();

		Object result = eval(mPrereqScript);
		// Only a Boolean counts: true passes, and false fails silently. null, other types and
		// evaluation errors are logged and fail.
		if (result != null && Boolean.class.isAssignableFrom(result.getClass())) {
			return (Boolean)result;
		}

		ALog.logError("Failed to process prequisite:\n%s", mPrereqScript);
		return false;
	}



	public Object invoke(FlowStep step) {
		// A disabled step returns null, the same value a step with no result gives.
		if (!step.isEnabled()) {
			ALog.logWarn("The step not currently enabled, it is not being invoked.");
			return null;
		}
		// Expose this flow to step scripts as 'Flow' while the step runs.
		Cp.getCp().setInterpreterValue("Flow", this);
		step.actionPerformed(new FlowStepInvokeActionEvent());
		Cp.getCp().unsetInterpreterValue("Flow");
		// For action-based steps this is the "_result" value the action stored.
		return step.getResult();
	}
	
	
	public class FlowStepInvokeActionEvent extends ActionEvent {
		public FlowStepInvokeActionEvent() {
			// The event's source is the enclosing Flow, with id 0 and command "Invoke".
			super(Flow.this, 0, "Invoke");
		}
	}




	public Object evalThrowError(String script) 
		throws EvalError
	{
		// Created on first use and then reused, so definitions from earlier scripts stay visible
		// to later ones. It falls back to a standalone Interpreter when Cp yields none.
		if (mInterpreter == null) {
			Cp cp = Cp.getCp();
			if (cp != null) {
				mInterpreter = cp.createChildInterpreter();
			}
			if (mInterpreter == null) {
				mInterpreter = new Interpreter();
			}
		}

		return mInterpreter.eval(script);
	}	


	public Object eval(String script) {
		try {
			return evalThrowError(script);
		} catch (EvalError e) {
			// Errors become a logged null; processPreReq treats that null as failure.
			ALog.logError(e, e.getMessage());
			return null;
			
		}
	}


	
	public interface FlowListener {
		void dirtyChanged(Flow f);
	}
	/**
	 * Static, so listeners hear about every Flow; the event carries the flow. LinkedHashSet keeps
	 * registration order and ignores duplicates.
	 */
	private static LinkedHashSet<FlowListener>
		sListeners = new LinkedHashSet<FlowListener>();
	
	public static void addFlowListener(FlowListener l) {
		sListeners.add(l);
	}
	
	public static void fireFlowDirtyChanged(Flow f) {
		for (FlowListener l : sListeners) {
			l.dirtyChanged(f);
		}
	}
	
	
	
	public void setDirty(boolean b) {
		// Fires only on a real change; for example, setDirty(false) on a clean flow notifies no
		// one.
		boolean changed = mDirty != b;
		
		mDirty = b;
		
		if (changed) {
			fireFlowDirtyChanged(this);
		}
	}
	public boolean getDirty() {
		return mDirty;
	}
	
	
	@Override
	public String toString() {
		return String.format("Flow '%s' (%s)", getName(), getSource());
	}
	
}
