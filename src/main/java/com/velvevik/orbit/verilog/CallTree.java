/*
 * Holds a module hierarchy as TemplateNodes, one per name because insert reuses existing nodes,
 * whose InstanceNodes record each child instance with parallel pin and net name lists. addChild
 * links a parent to a child template and marks the child, so only templates never instantiated
 * count as roots for print, trace, traceAllTopLevelNets and the Swing tree in show. trace follows
 * a root port net down through every instance connection whose bus name matches, reporting each
 * hop to a CallTreeProbe. synDB turns the nodes into DeviceTemplates with nets and pins in the
 * current Db, then synInstances creates a Device per instance inside its parent template.
 */
package com.velvevik.orbit.verilog;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.CallGraph;
import com.velvevik.orbit.CallGraphPanel;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

// The CallTree is a data structure built up from the verilog AST
// The data structure is used for traceability, allowing the tracing of signals
// up and down the hierarchy. This class also handles creation of DeviceTemplates.

public class CallTree {
	/**
	 * Every template in insertion order; find scans it linearly, so insert is what keeps names
	 * unique.
	 */
	ArrayList<TemplateNode> nodes = new ArrayList<TemplateNode>();
	
	public ArrayList<TemplateNode> getNodes() {
		return nodes;
	}

	TemplateNode designNode = null;
	

	// ------------------------------
	// This the template structure of the call tree.
	public class TemplateNode {
		
		// Used to find a template that is the top level, such that the user can place
		// it into a design.
		boolean firstModule=false;

		/**
		 * addChild only ever sets this true; templates left false are the roots every top-down
		 * walk starts from.
		 */
		protected boolean isAChild = false;
		protected String name;

		// Net names of the template's ports.
		protected ArrayList<String> templateNetName = new ArrayList<>();

		// Instances instatiated inside this template
		protected ArrayList<InstanceNode> references = new ArrayList<>();

		/**
		 * A list, so repeated property names are kept as separate entries in call order.
		 */
		protected LinkedList<Property> properties = new LinkedList<>();

		// Pin directions
		protected HashMap<String, String> pinDirections = new HashMap<>();

		public void addProperty(String name, String val) {
			Property p = new Property(name, val);
			properties.add(p);
		}

		/**
		 * A later call for the same pin replaces the earlier direction; synDB acts only on "input"
		 * and "output".
		 */
		public void addPinDirection(String pinName, String direction) {
			pinDirections.put(pinName, direction);
		}

		/**
		 * Example: indent 1, instance u1, template adder with ports a and b prints a tab then "u1
		 * adder(a, b, )", keeping the trailing comma, then each instance one tab deeper.
		 */
		public void print(String instanceName, int indent) {
			String buffer = "";
			for (int i = 0; i < indent; i++)
				buffer += "\t";
			buffer += instanceName + " " + name + "(";
			for (String p : templateNetName) {
				buffer += p + ", ";
			}
			buffer += ")";
			System.out.println(buffer);
			for (InstanceNode ref : references) {
				ref.getTemplate().print(ref.getName(), indent + 1);
			}
		}


		/**
		 * The child's template node is found or inserted by name and marked as a child, so it is
		 * no root of its own.
		 */
		public InstanceNode addChild(String childInstanceName, String childTemplateName) {
			InstanceNode instance = new InstanceNode();
			instance.setName(childInstanceName);
			// insert returns the existing node for a known name, so every instance of one module
			// shares a single TemplateNode, along with its ports and references.
			instance.template = insert(childTemplateName);
			instance.template.setAChild(true);
			instance.templateName = childTemplateName;
			// Declaration order here is the order print, trace, show and synInstances visit
			// instances.
			references.add(instance);
			return instance;
		}

		public void addTemplateNetName(String param) {
			templateNetName.add(param);
		}

		public boolean isAChild() {
			return isAChild;
		}

		public void setAChild(boolean isAChild) {
			this.isAChild = isAChild;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public List<InstanceNode> getReferences() {
			return references;
		}

		// Trace the netname, start from "this" node.
		// "probe" will inspect the probed netname
		//
		public void trace(String paramName, CallTreeProbe probe, String path) {
			int paramIdx;

			// Only a port of this template starts or continues a walk; an internal net returns -1
			// and nothing is visited below this node.
			paramIdx = templateNetName.indexOf(paramName); // Find the parent
															// network
			if (paramIdx != -1) {
				for (InstanceNode call : references) {
					if (call.template == null) {
						//TODO Indicate that there was no template found.
						continue;
					}
					// Matching is on bus name, so "d" hits connections "d" and "d[3]" alike, and
					// each matching index is visited and followed separately.
					ArrayList<Integer> refList = call.findRefNetNameOfName(paramName);
					for (Integer pinIndex : refList) {
						
						String newPath;
						String pinName = call.findRefPinNameOfIndex(pinIndex);
						// Paths are instance names joined by "/" with no leading slash: from a
						// root into u1 then u2 gives "u1", then "u1/u2".
						if (path.isEmpty()) {
							newPath = call.getName();
						} else {
							newPath = path + "/" + call.getName();
						}
						// The probe sees each hop before the walk descends into the child on the
						// child's pin name, so visits arrive depth-first, parent before child.
						probe.visit(call.refObject, call.getName(), pinName, call.findRefNetNameOfIndex(pinIndex), newPath,call.template.references==null);
						// Have traced it down.
						call.template.trace(pinName, probe, newPath);
					}
				}
			}

		}
	}
	
	//----------------
	protected String bussName(String netName) {
		// Cuts a select at the first '[': "data[7:0]" gives "data". Only a '[' after the first
		// character counts, so a name starting with '[' or without one comes back whole.
		String ret = netName;
		int loc = ret.indexOf('[');
		if(loc>0) {
			return ret.substring(0,loc);
		}
		return ret;		
	}

	// ----------------------------
	public class InstanceNode {
		TemplateNode parent;

		protected TemplateNode template = null;
		protected String templateName = null;
		/**
		 * Passed unchanged to CallTreeProbe.visit as its device argument.
		 */
		protected Object refObject = null;
		private String name;

		/**
		 * Parallel lists: index i pairs a child pin with the parent net wired to it, and addPinNet
		 * appends to both at once so they stay the same length.
		 */
		protected ArrayList<String> refPinName = new ArrayList<>();
		protected ArrayList<String> refNetName = new ArrayList<>();

		public InstanceNode() {		
			
			
		}

		public TemplateNode getTemplate() {
			return template;
		}

		public int findRefPinNameOfName(String name) {
			return refPinName.indexOf(name);
		}

		public String findRefPinNameOfIndex(int idx) {
			return refPinName.get(idx);
		}
		
		/** Return the indices of the refNetName entries whose bus name equals name.
		 */
		public ArrayList<Integer> findRefNetNameOfName(String name) {
			int idx=0;
			int size = refNetName.size();
			String netName;
			ArrayList<Integer> refList = new ArrayList<Integer>();
			for(idx=0;idx<size;idx++) {
				netName = refNetName.get(idx);
				if(bussName(netName).equals(name)) {
					refList.add(idx);
				}			
			}
			return refList;
		}

		public String findRefNetNameOfIndex(int idx) {
			return refNetName.get(idx);
		}

		public void addPinNet(String pin, String net) {
			refPinName.add(pin);
			refNetName.add(net);
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

	}

	public static class Property {
		public Property(String name, String val) {
			this.name = name;
			this.val = val;
		}

		String name;
		String val;
	}

	// -----------------------
	public TemplateNode find(String name) {
		for (TemplateNode node : nodes) {
			if (node.getName().equals(name)) {
				return node;
			}
		}
		return null;
	}

	// -----------------------
	public TemplateNode insert(String name) {
		// Reuses the node for a known name, so a module seen both as a declaration and as an
		// instance ends up as one node.
		TemplateNode node = find(name);
		if (node != null)
			return node;
		node = new TemplateNode();
		nodes.add(node);
		node.setName(name);
		return node;
	}

	// -----------------------
	public void print() {
		for (TemplateNode node : nodes) {
			if (!node.isAChild()) {
				node.print("Root", 0);
			}
		}
	}

	// -----------------------
	// Build up a set of DeviceTemplates that represent the call tree.
	public DeviceTemplate synDB(Substrate s, String filePath) {
		Db db = OrbitIO.getCurDb();
		// With no Db open nothing is built and null is returned.
		if (db == null) {
			// TODO Fix this
			return null;
		}
		if (s == null) {
			s = Substrate.create(db, "syn", true);
		}

		long pinSize = Design.micronToInternal(db, 10);
		for (TemplateNode node : nodes) {
			
			boolean created = false;
			DeviceTemplate dt = DeviceTemplate.get(db, s.getName(), node.name);
			if (dt == null) {
				dt = DeviceTemplate.create(s, node.name, false);
				created = true;
			}
			// For example, a pinSize of 10000 and 3 ports give d = 10000 * 4 = 40000 and dim =
			// 200; bounds are set only on a new template.
			double d = (double) pinSize * (node.templateNetName.size()+1);
			long dim = (long) Math.sqrt(d);
			// Bounds, source file and synthesized flag are set only on a new template; a redefined
			// one keeps them but still gains any missing nets and pins below.
			if (created) {
				dt.setBounds(new ARect(0, 0, dim, dim));
				ALog.logInfo("Created Template " + node.name);
				dt.setSourceFile(filePath);
				dt.setSourceType(DeviceTemplate.SourceType.VERILOG);
				dt.setIsSynthesized(true);
			} else {
				ALog.logInfo("Redefining Template " + node.name);
			}
			// Location of the pins.
			long x = pinSize / 2, y = pinSize / 2;
			// New pins are placed left to right from half a pin in, wrapping to a new row at x = 0
			// once x passes dim; existing pins keep their location.
			for (String netName : node.templateNetName) {
				Net n = dt.getNet(netName);
				if (n == null) {
					n = dt.createNet(netName);
				}
				PinTemplate pt = dt.getPinByName(netName);
				if (pt == null) {
					pt = PinTemplate.create(n, n.getName());
					pt.setLoc(new APoint2D(x, y));
					x += pinSize;
					if (x > dim) {
						y += pinSize;
						x = 0;
					}
				}
				// FInd the pin direction.
				String direction = node.pinDirections.get(netName);
				// Any other direction string leaves the pin's direction as it was.
				if (direction != null) {
					if (direction.equals("output"))
						pt.setDirection(PinTemplate.Direction.OUT);
					if (direction.equals("input"))
						pt.setDirection(PinTemplate.Direction.IN);
				}
			}
		}
		// Remap the instances to templates
		for (TemplateNode node : nodes) {
			// Runs only after every node has a DeviceTemplate, because synInstances fetches the
			// parent template by name to create devices inside it.
			synInstances(db, s, node,filePath);
		}
		DeviceTemplate topTemplate = null;
		// Returns the template of a firstModule node only while the substrate reports a device
		// path using it, otherwise null; with several such nodes the last one wins.
		for (TemplateNode node : nodes) {
			if(node.firstModule) {
				DevicePath aDiePath = s.getADevicePathUsing();
				if (aDiePath != null) {
					topTemplate = DeviceTemplate.get(db, s.getName(), node.name);
				}
			}
		}
		DbExplorerPanel.refreshAll();
		OrbitIO.getApp().zoomFitCurrentView();
		return topTemplate;
	}

	// -----------------------
	protected void synInstances(Db db, Substrate s, TemplateNode node, String filePath) {
		long x = 0, y = 0;
		
		for (InstanceNode instance : node.references) {
			DeviceTemplate myTemplate = DeviceTemplate.get(db, s.getName(), instance.templateName);
			// Usually already made by the first loop of synDB, since addChild inserts a node for
			// every child template name.
			if (myTemplate == null) {
				myTemplate = DeviceTemplate.create(s, instance.templateName, false);
				myTemplate.setSourceFile(filePath);
				myTemplate.setSourceType(DeviceTemplate.SourceType.VERILOG);
				myTemplate.setIsSynthesized(true);
			}
			DeviceTemplate parentTemplate = DeviceTemplate.get(db, s.getName(), node.getName());
			Device device = Device.create(db, instance.getName(), myTemplate, parentTemplate);
			for (String pinName : instance.refPinName) {
				PinTemplate pt = myTemplate.getPinByName(pinName);
				// A pin missing on the child template first gets an unused net, and the check
				// below then gives it its own net named after the pin.
				if (pt == null) {
					Net myNet = myTemplate.getNetUnused();
					pt = PinTemplate.create(myNet, pinName); // Each pin
																// has
																// it's own
																// net name
																// - make
																// up
																// stuff
																// later.
					pt.setLoc(new APoint2D(x, y));
				}

				Net childNet = pt.getNet();
				if (childNet.isUnused()) {
					childNet = myTemplate.createNet(pinName);
					pt.setNet(childNet);
				}
			}
			device.moveTo(x, y);
		}
	}

	// -----------------------
	public void trace(String netName, CallTreeProbe probe) {
		for (TemplateNode node : nodes) {

			if (!node.isAChild()) {
				node.trace(netName, probe, "");
			}
		}
	}

	// -----------------------
	public void traceAllTopLevelNets(CallTreeProbe probe) {
		// Traces every port of every root in turn, each from an empty path.
		for (TemplateNode node : nodes) {

			if (!node.isAChild()) {
				for (String p : node.templateNetName) {
					node.trace(p, probe, "");
				}
			}
		}
	}

	// -----------------------
	static class CallTreeDisplayableNode extends DefaultMutableTreeNode {
		CallTreeDisplayableNode(String s) {
			super(s);
		}
	}

	// -----------------------
	private void insertNodeAndChildrenAt(TemplateNode n, String instanceName, CallTreeDisplayableNode parent) {
		// Labels read instance(template) and roots get an empty instance name, so a root module
		// top shows as "(top)"; a shared template's subtree is repeated under each instance.
		CallTreeDisplayableNode node = new CallTreeDisplayableNode(instanceName+"("+n.name+")");
		parent.add(node);
		for (InstanceNode ref : n.references) {
			insertNodeAndChildrenAt(ref.getTemplate(), ref.getName(), node);
		}
	}

	// -----------------------
	private void insertNodes(CallTreeDisplayableNode top) {
		for (TemplateNode node : nodes) {
			if (node.isAChild() == false) {
				insertNodeAndChildrenAt(node,"", top);
			}
		}
	}

	// -----------------------
	public void show() {
		// Only root hierarchies appear, each under the single "Design" node.
		CallTreeDisplayableNode top = new CallTreeDisplayableNode("Design");
		insertNodes(top);

		JTree tree = new JTree(top);
		JScrollPane treeView = new JScrollPane(tree);
		JFrame frame = new JFrame("Verilog Hierarchy");

		frame.add(treeView);
		treeView.setOpaque(true);
		frame.setContentPane(treeView);

		// process of packing frame automates giving it right size based on
		// layout manager
		frame.pack();

		frame.setVisible(true);
	}
	
	// ----------------------
	public void graph() {
		// build -- utility class for showing a CallGraphPanel
		OrbitIO app = OrbitIO.getApp();
		Window winMain = app.getMainWin();
		ADialog dlg = new ADialog(winMain, "CallGraphPanel Test");

		// The graph is built from this tree's nodes.
		CallGraph cg = new CallGraph(this);
		CallGraphPanel cgp = new CallGraphPanel(cg);

		GridBagManager l = new GridBagManager(dlg.getContentPane());
		l.add(cgp, GridBagManager.FILLALL);

		dlg.pack();
		UIUtil.center(dlg);

		dlg.setVisible(true);
	}


}
