package com.velvevik.orbit.public_source.canvas_info;

import bsh.EvalError;
import bsh.Interpreter;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selectors;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.canvas_modes.InspectMode;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.ViewColorizer;

import java.awt.geom.Line2D;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Public source class which handles configuration and getting
 * picked item information shown in the canvas info panel.
 */
public class CanvasInfoUtil {
	// private constructor ensures no instantiation of this utility class
	private CanvasInfoUtil() {
	}

	protected static final String XTAG_CONFIG = "CanvasInfoUtil";
	protected static final String XTAG_GETTEXT = "GetText";

	static {
		// Static initialisers run in text order, so this runs before sObjTypePriority below is
		// filled; loadConfig must not rely on it.
		loadConfig();
	}

	/** Configuration loaded from DesignCanvasInfoDisplay.xml */
	public static class Config {
		protected String mGetTextScript = null;

		/** Get the GetText script */
		public String getGetTextScript() {
			return mGetTextScript;
		}

		/** Set the GetText script */
		public void setGetTextScript(String getTextScript) {
			mGetTextScript = getTextScript;
		}

		public void load(Element elCfg) {
			// Several GetText elements are joined in document order with no separator: "a" then
			// "b" gives "ab". Calling load again appends to the script already held.
			for (Element elGetText : AXDomUtil.getChildElems(elCfg, XTAG_GETTEXT)) {
				if (mGetTextScript == null)
					mGetTextScript = elGetText.getTextContent();
				else
					mGetTextScript += elGetText.getTextContent();
			}
		}
	}

	// No initializer here: the static block above has already run loadConfig()
	protected static ScriptedGetTextHelper sScriptedGetText;

	/**
	 * Clear the scripted GetText, so that future calls return the getText
	 * implemented in CanvasInfoUtil.
	 */
	public static void clearScriptedText() {
		sScriptedGetText = null;
	}

	/** Load the GetText script from DesignCanvasInfoDisplay.xml, if present */
	public static void loadConfig() {
		File file = Settings.findConfigFile("DesignCanvasInfoDisplay.xml");
		// A missing file, a missing CanvasInfoUtil element or an empty script returns without
		// touching sScriptedGetText, so reloading never removes a script loaded earlier; use
		// clearScriptedText for that.
		if (file == null)
			return;

		Element doc = AXDomUtil.getDocumentElement(file);
		Element elConfig = doc == null ? null : AXDomUtil.getNamedElement(doc, XTAG_CONFIG);
		if (elConfig != null) {
			Config config = new Config();
			config.load(elConfig);
			String scriptText = config.getGetTextScript();
			if (scriptText != null && scriptText.length() > 0)
				sScriptedGetText = new ScriptedGetTextHelper(scriptText);
		}
	}

	/**
	 * The user provided 'GetText' script evaluation code.
	 */
	public static class ScriptedGetTextHelper {
		protected String mGetTextScript = null;
		protected Interpreter mInterpreter = null;
		protected boolean mFuncDefnErrorDisplayed = false;
		protected long mFuncEvalErrorLastDisplayed = 0;
		protected long mFuncEvalRedisplayDelay = 5000;

		/** Create a new ScriptedGetTextHelper */
		public ScriptedGetTextHelper(String getTextScript) {
			mGetTextScript = getTextScript;
		}

		/** Run the GetText script then return the text it returns */
		public String getTextForItem(DesignView2D view, DevicePath path, DbObject dbo) {
			if (mGetTextScript == null)
				return "[No GetText Script]";

			// Define the function
			if (mInterpreter == null) {
				if (mFuncDefnErrorDisplayed)
					return "[Invalid GetText script]";

				// The user script becomes the body of _getTextForItem, so it must use the names
				// view, path and dbo and return a String. It is defined once per helper and then
				// reused.
				String func = String.format("_getTextForItem(view, path, dbo) { %s }", mGetTextScript);
				mInterpreter = Cp.getCp().createChildInterpreter();
				try {
					mInterpreter.eval(func);
				} catch (EvalError e) {
					if (!mFuncDefnErrorDisplayed) {
						ALog.logError(e, "Error evaluating GetText script for DesignCanvasDisplayInfo:\n%s",
								mGetTextScript);
						mFuncDefnErrorDisplayed = true;
					}
					// Once a definition fails, the flag makes every later call return at the check
					// above, so the script is never retried by this helper.
					mInterpreter = null;
					return "[Invalid GetText script]";
				}
			}

			try {
				mInterpreter.set("_view", view);
				mInterpreter.set("_path", path);
				mInterpreter.set("_dbo", dbo);
				// Only EvalError is caught here, so a script returning a non-String value throws
				// ClassCastException to the caller.
				return (String) mInterpreter.eval("_getTextForItem(_view, _path, _dbo);");
			} catch (EvalError e) {
				// If enough time has elapsed, then display the message and update the time
				if (System.currentTimeMillis() > mFuncEvalErrorLastDisplayed + mFuncEvalRedisplayDelay) {
					ALog.logError(e, "Error evaluating GetText script for DesignCanvasDisplayInfo:\n%s", mGetTextScript);
					mFuncEvalErrorLastDisplayed = System.currentTimeMillis();
				}
			} finally {
				// Avoid leaking out the arguments
				try {
					// This runs on success and on failure, so the interpreter does not keep the
					// view, path and object alive between calls.
					mInterpreter.unset("_view");
					mInterpreter.unset("_path");
					mInterpreter.unset("_dbo");
				} catch (Exception e) {
					assert (false);
				} // never happens - satisfies the compiler
			}
			return null;
		}
	}

	/**
	 * Lookup uses the exact runtime class, so a subclass of a listed type gets the default of 10
	 * from getPriority.
	 */
	protected static Map<Class<? extends DbObject>, Integer> sObjTypePriority = new HashMap<>();

	static {
		// Connection has the highest priority, so a connection near the point wins over shapes and
		// pins in the second pass below.
		sObjTypePriority.put(Connection.class, 110);
		sObjTypePriority.put(LayerShape.class, 100);
		sObjTypePriority.put(PinInstance.class, 90);
		sObjTypePriority.put(PortTemplate.class, 90);
		sObjTypePriority.put(Interface.class, 87);
		sObjTypePriority.put(Bundle.class, 82);
		sObjTypePriority.put(Wire.class, 80);
		sObjTypePriority.put(Metal.class, 70);
		sObjTypePriority.put(Obstacle.class, 60);
		sObjTypePriority.put(Device.class, 50);
	}

	/**
	 * Find the best item to hit test. Deeper items are preferred. Within each
	 * depth, higher priority items are preferred (pins are preferred over wires).
	 * Then among items of the same priority, smaller area items are preferred.
	 *
	 * @param design Design which will be searched for hit testing.
	 * @param pt     Position to hit test
	 * @return The picked item
	 */
	public static HierInst<DbObject> getItemAt(Design design, APoint2D pt) {
		return getItemAt(design, pt, null);
	}

	/**
	 * Find the best item to hit test. Deeper items are preferred. Within each
	 * depth, higher priority items are preferred (pins are preferred over wires).
	 * Then among items of the same priority, smaller area items are preferred.
	 *
	 * @param design    Design which will be searched for hit testing.
	 * @param pt        Position to hit test. Cannot be null.
	 * @param colorizer If provided only hit test elements considered visible by
	 *                  the colorizer.
	 * @return The picked item
	 */
	public static HierInst<DbObject> getItemAt(Design design, APoint2D pt, ViewColorizer colorizer) {
		DesignView2D v2;
		HierInst<DbObject> curBestItem = null;
		int curBestPriority = Integer.MIN_VALUE, curBestDepth = -1;
		double curBestArea = Double.MAX_VALUE;

		// A candidate replaces the best so far only if it is no shallower, has no lower priority
		// and has no larger area; ties go to the later item. For example, with a best of depth 1,
		// priority 80 and area 4.0, a candidate of depth 1, priority 90 and area 2.0 replaces it,
		// but the same candidate with area 6.0 does not.
		for (HierInst<DbObject> hdbo : design.getObjectsAt(pt)) {
			// On interruption the method returns null rather than a partial result.
			if (Thread.currentThread().isInterrupted())
				return null;
			if (colorizer != null && !InspectMode.isVisible(hdbo, colorizer))
				continue;

			int depth = DevicePath.getDepth(hdbo.getPath());
			if (curBestItem != null && depth < curBestDepth)
				continue;

			DbObject dbo = hdbo.getDbObject();
			int priority = getPriority(dbo);
			if (curBestItem != null && priority < curBestPriority)
				continue;

			double area = getArea(hdbo.getDbObject());
			// The first item is accepted even with a negative area; later items with a negative
			// area are skipped.
			if (curBestItem != null && (area < 0 || area > curBestArea))
				continue;

			curBestItem = hdbo;
			curBestPriority = priority;
			curBestDepth = depth;
			curBestArea = area;
		}

		// The current view must be a DesignView2D, or this cast throws.
		v2 = (DesignView2D) OrbitIO.getCurView();
		Db db = design.getDb();
		// Every connection in the db is scanned, not only those returned for the point.
		for (Connection connection : db.getObjects(Connection.class)) {
			if (Thread.currentThread().isInterrupted())
				return null;
			ALine line = connection.getLine();
			int priority = getPriority(connection);
			// The segment from pt to the nearest point on the line is measured after the screen
			// transform, so the threshold is in screen units and does not change with zoom. For
			// example, a gap of 10 on screen selects the connection, and one of 20 does not.
			Line2D screenLine = v2.getCanvas().getXForm().getScreenLine(line.distanceToPoint(pt));
			// 15 maybe should not be a hard coded value
			double dist = Math.hypot(screenLine.getX1() - screenLine.getX2(), screenLine.getY1() - screenLine.getY2());
			// The first qualifying connection wins. Depth and area are not updated because nothing
			// compares them after this loop.
			if (dist <= 15 && (curBestItem == null || priority >= curBestPriority)) {
				curBestItem = HierInst.create(Design.getDesignPath(design.getDb()), connection);
				curBestPriority = priority;
				// This connection took priority over lower priority items from the design
				// now that it has it's the best we stop looking
				break;
			}
		}

		if (Thread.currentThread().isInterrupted())
			return null;
		Interface intf = Interface.find(design.getDb(), pt, false);
		// An interface replaces the pick only with strictly higher priority; at 87 it beats wires
		// (80) but not pins, ports or connections.
		if (intf != null && getPriority(intf) > curBestPriority)
			curBestItem = new HierInst<>(new DevicePath(design), intf);

		return curBestItem;
	}

	/**
	 * Get the HTML text to display for the given item.
	 *
	 * @param _view View in which movement is being tracked
	 * @param _path Path to dbObject whose text is to be shown
	 * @param _dbo  DbObject to get text from
	 * @return The HTML text for the provided item, or null.
	 */
	public static String getText(DesignView2D _view, DevicePath _path, DbObject _dbo) {
		if (Thread.currentThread().isInterrupted())
			return null;

		// Check the script
		if (sScriptedGetText != null) {
			return sScriptedGetText.getTextForItem(_view, _path, _dbo);
		}

		// structured item types
		if (_dbo instanceof PortTemplate)
		{
			PortTemplate portT = (PortTemplate) _dbo;
			PinTemplate pinT = portT.getPinTemplate();
			// The pin's net is resolved to the substrate net along the path; the block below
			// climbs one level to find the parent substrate net and its device name.
			Net net = NetMap.getSubstrateNet(pinT.getNet(), _path);
			Net parentSubstNet = null;
			String parentSubstName = null; // TODO - show the full series of substrate names - probably pass this info into
																			// the pin info display to do so
			if (net != null && _path != null && !_path.isEmpty()) {
				DevicePath substPath = _path.pathTo(net.getDeviceTemplate());
				Net substParentNet = null;
				// The parent net is looked up only when the substrate device appears on a
				// non-empty path.
				if (substPath != null && substPath.size() > 0)
					substParentNet = NetMap.getParentNet(substPath.getLast(), net);
				if (substParentNet != null) {
					DevicePath substParentPath = substPath.getParent();
					parentSubstNet = NetMap.getSubstrateNet(substParentNet, substParentPath);
					DevicePath substParentSubstPath = null;
					if (parentSubstNet != null) {
						substParentSubstPath = substParentPath.pathTo(parentSubstNet.getDeviceTemplate());
						if (substParentSubstPath != null && !substParentSubstPath.isEmpty())
							parentSubstName = substParentSubstPath.getDevice().getName();
					}
				}
			}
			// e.g. A+ &rarr; Net A_+ on LEVEL_0
			String parentNetInfo = parentSubstNet == null ? null
					: String.format(" &rarr; Net <span class='object'>%s</span>", AUtil.escapeHtml(parentSubstNet.getName()));
			// The device name is appended only when a parent net was found.
			if (parentNetInfo != null && parentSubstName != null)
				parentNetInfo += String.format(" on <span class='object'>%s</span>", parentSubstName);

			String netInfo = String.format("(<span class='object'>%s</span>) ",
					net == null ? "&lt;Unconnected&gt;" : AUtil.escapeHtml(net.getName()));
			return String.format(
					"<div class='main'><span class='type'>Pin</span> <span class='object'>%s%s</span> %son <span class='object'>%s</span><div>%s</div></div>",
					AUtil.escapeHtml(pinT.getName()), pinT.hasMultiplePorts() ? String.format(" (port %d)", portT.getPortNum()) : "",
					netInfo, _path == null || _path.size() == 0 ? "" : AUtil.escapeHtml(_path.getLast().getName()), // TODO - THIS IS
																																																		// WRONG
																																																		// - a path can
																																																		// only refer to
																																																		// devices
																																																		// (not pins),
																																																		// and it shows
																																																		// the path
																																																		// from the very
																																																		// top, not the
																																																		// current
																																																		// canvas as it
																																																		// probably it
																																																		// should
					parentNetInfo == null ? "" : parentNetInfo);
		}

		if (_dbo instanceof Device) {
			return String.format("<div class='main'><span class='object'>%s</span></div>",
					_path == null || _path.size() == 0 ? "" : AUtil.escapeHtml(_path.getLast().getName()));
		}

		if (_dbo instanceof Bundle) {
			Bundle b = (Bundle) _dbo;
			return String.format("<div class='main'><span class='object'>%s</span></div>",
					AUtil.escapeHtml(b.getName()) + "(" + b.getDefinedArity() + ")");
		}
		if (_dbo instanceof Interface) {
			Interface intf = (Interface) _dbo;
			return String.format("<div class='main'><span class='object'>%s</span></div>",
					AUtil.escapeHtml(intf.toStringPath()));
		}

		if (_dbo instanceof Metal) {
			Metal metal = (Metal) _dbo;
			return String.format("<div class='main'><span class='object'>Metal of net %s</span></div>",
					metal.getNet() == null ? "&lt;Unconnected&gt;" : AUtil.escapeHtml(metal.getNet().getName()));
		}

		if (_dbo instanceof Wire) {
			Wire wire = (Wire) _dbo;
			Layer layer = wire.getLayer();
			Net net = NetMap.getSubstrateNet(wire.getNet(), _path);

			return String.format(
					"<div class='main'><span class='type'>Wire</span> (<span class='object'>%s</span>) on layer <span class='object'>%s</span> of device <span class='object'>%s</span></div>",
					net == null ? "&lt;Unconnected&gt;" : AUtil.escapeHtml(net.getName()),
					layer == null ? "&lt;None&gt;" : AUtil.escapeHtml(layer.getName()),
					_path == null || _path.size() == 0 ? "&lt;None&gt;" : AUtil.escapeHtml(_path.getLast().getName()));
		}

		if (_dbo instanceof Connection) {
			Connection connection = (Connection) _dbo;

			return String.format(
					"<div class='main'><span class='type'>Connection</span> on net <span class='object'>%s</span></div>",
					AUtil.escapeHtml(connection.getNet().getName()));
		}

		// The fallback is the escaped class name as plain text, with no div wrapper. Null is
		// returned for a null object or one without a DbClass.
		if (_dbo != null) {
			// TODO: area etc.
			DbClass dbc = _dbo.getDbClass();
			if (dbc != null)
				return AUtil.escapeHtml(dbc.getName());
		}

		return null;
	}

	/** Get the hit-test priority for the given object, 10 if its class has none */
	public static int getPriority(DbObject dbo) {
		Class<? extends DbObject> cls = dbo.getClass();
		Integer priority = sObjTypePriority.get(cls);
		if (priority == null) {
			priority = 10;
		}

		return priority;
	}

	/** Get the area of the given object */
	public static double getArea(DbObject dbo) {
		return Selectors.getArea(dbo);
	}

}
