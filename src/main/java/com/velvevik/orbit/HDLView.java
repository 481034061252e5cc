/*
 * Renders a device hierarchy as read-only, Verilog-like HTML with clickable links. The inner
 * generator walks the DevicePath tree depth first and writes one module per distinct
 * DeviceTemplate. Each module gets a named anchor, pin declarations, internal wires and one line
 * per child instance; each child line links to its template anchor ("dt.") and to its own path
 * ("dp."). Clicking a "dt." link scrolls to that anchor, and a "dp." link is parsed back into a
 * DevicePath and passed to ObjectLocator under this view's id. In return, the view answers
 * ObjectLocator device-path requests by scrolling to the matching template anchor.
 */
package com.velvevik.orbit;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.ALog;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinTemplate;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JEditorPane;
import javax.swing.KeyStroke;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HDLView extends JEditorPane {
	/**
	 * Passed as the callerId when this view asks ObjectLocator to locate a device path.
	 */
	static String myId = "hdlView";
	
	public HDLView(DevicePath path) {
		setEditable(false);
		setContentType("text/html");
		setEditable(false);
		// The HTML is generated once, here; the pane text is set nowhere else.
		DevicePathToVerilogHTML xlate = new DevicePathToVerilogHTML();
		xlate.setPath(path);
		xlate.generate();
		String buffer = xlate.getHTML();
		setText(buffer);
		addHyperlinkListener(new MyHyperlinkListener());
		ObjectLocator.addListener(new MyObjectLocatorListener());
		createKeyBindings();
		
	}
	
	class MyObjectLocatorListener implements ObjectLocator.ObjectLocatorListener {

		@Override
		public boolean locateDevicePath(DevicePath path, String callerId) {
			Device d = path.getLast();
			DeviceTemplate dt = d.getTemplate();
			String des = "dt." + dt.getName();
			scrollToReference(des);
			return true;
		}

		@Override
		public boolean locateHierPort(HierPort hierPort, String callerId) {
			// The view shows only templates and instances, so port and net requests are declined
			// with false.
			return false;
		}

		@Override
		public boolean locateHierNet(HierInst<Net> hierNet) {
			return false;
		}	
	}
	
	
	protected void createKeyBindings() {
		
		getActionMap().put("TOP", gotoTop);
		bindKey("T", "TOP");
		getActionMap().put("BOT", gotoBot);
		bindKey("B", "BOT");
		getActionMap().put("FIND", gotoFind);
		bindKey("control F", "FIND");
	}
		
	protected Action gotoTop = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			scrollRectToVisible(new Rectangle(0,0, 1, 1));
			   
		}
	};

	protected Action gotoFind = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			
		}
	};
	
	protected Action gotoBot = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			// Uses the component's own bounds, so the 1x1 rectangle sits at its bottom-right
			// corner, e.g. a 400x2000 pane gives (399,1999).
			Rectangle r = getBounds();
			Rectangle b = new Rectangle(r.width-1, r.height-1,1, 1);
			scrollRectToVisible(b); 
		}
	};
	
  public void bindKey(String key, String action) {
    KeyStroke keyStroke = KeyStroke.getKeyStroke(key);
 
    // KeyStroke.getKeyStroke returns null for a string it cannot parse; the binding is then
    // skipped after logging.
    if(keyStroke == null) {ALog.logWarn("Invalid key stroke '%s' specified while attempting to bind key stroke"+
    		"to action '%s'.", new Object[]{key, action});
      return;
    }
 
    // This map fires while the pane or any component inside it has focus.
    InputMap inputMap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    inputMap.put(keyStroke, action);
  }
	
	
	
	/**
	 * Call order is setPath, generate, then getHTML; generate resets buffer and indentLevel before
	 * writing.
	 */
	class DevicePathToVerilogHTML {
		DevicePath path;
		int indentLevel = 0;
		String buffer = "";
		int linkIndex = 0;
		
		public void setPath(DevicePath path) {
			this.path = path;
		}
		
		public void generate() {
			buffer = "";
			indentLevel = 0;
			printlnNoBreak("<html>");
			printlnNoBreak("<body>");
			printlnNoBreak("<a name=\"ztop\"></a>");
			generatePath(path);
			printlnNoBreak("</body>");
			printlnNoBreak("</html>");
		}
		
		/**
		 * Every template pin is declared; a used net is declared as a wire only when it has no
		 * parent net in the enclosing device and reaches no pin.
		 */
		protected void generateNetArgs(DevicePath path) {			
			LinkedList<Net> internal = new LinkedList<Net>();
			LinkedList<PinTemplate> external = new LinkedList<PinTemplate>();
			DeviceTemplate dt = path.getDeviceTemplate();
			for (PinTemplate pt : dt.getPins()) {
				external.add(pt);
			}	
			
			for (Net n : dt.getNets()) {
				if (n.isUnused())
					continue;
				Net parent = NetMap.getParentNet(path.getLast(), n);
				if (n.getName().contains("PAD"))
					ALog.logInfo("");
				if (parent == null) {
					// nets without a parent net that reach no pin are declared as internal wires
					boolean pinConnected = false;
					for (PinTemplate pt : dt.getPins()) {
						if (pt.getNet().equals(n)) {
							pinConnected = true;
							break;
						}
					}
					// The contains check keeps a net listed twice by getNets from producing two
					// wire lines.
					if (!pinConnected && ! internal.contains(n))
						internal.add(n);
				}
			}

			Collections.sort(external, new PinSorter());
			Collections.sort(internal, new NetSorter());
			
			String direction = "inout";
			
			for (PinTemplate pt : external) {
				PinTemplate.Direction dir = pt.getDirection();
				// IN maps to input, OUT to output, and any other direction to inout.
				if (dir.equals(PinTemplate.Direction.IN)) 
					direction = "input";
				else if (dir.equals(PinTemplate.Direction.OUT)) 
					direction = "output";
				else
					direction = "inout";
								
				println(direction+ " " + pt.getName() +";");
			}

			for (Net n : internal) {
				println("wire "+ n.getName() + ";");
			}
		}

		HashSet<DeviceTemplate> printedTemplates = new HashSet<DeviceTemplate>(); 
		protected void generatePath(DevicePath path) {
			
			// Each template is emitted once, so devices sharing a template produce one module and
			// its subtree is not walked again.
			if (printedTemplates.contains(path.getDeviceTemplate())) {
				return;
			}
			printedTemplates.add(path.getDeviceTemplate());
			println(bookMarkTemplate(path.getDeviceTemplate()));
			println("module "+ path.getDeviceTemplate().getName() + " ()");
			// Each indent level prefixes body lines with three non-breaking spaces.
			println("{"); indentLevel++;
			generateNetArgs(path);
			LinkedList<DevicePath> children = new LinkedList<DevicePath>();
			for (DevicePath child : path.getChildren()) {
			    children.add(child);
			}	
			// Sorting affects only the listed instance lines; the recursion below walks
			// getChildren in its own order.
			Collections.sort(children,  new ChildrenSorter());
			for (DevicePath child : children) {
				// For template ALU and child u1 this gives a blue link to "dt.ALU" followed by a
				// red link "u1" to "dp." plus the path string.
				println(linkToTemplate(child) + " " + linkToDevicePath(child) + " ()");
			}
			indentLevel--;
			println("}");			
			
			for (DevicePath child : path.getChildren()) {
				generatePath(child);
			}
		}	
		
		protected String bookMarkTemplate(DeviceTemplate template) {
			String s = "<a name=\"dt." + template.getName() + "\"></a>";
			return s;
		}
		
		protected String linkToDevicePath(DevicePath path) {
			String s = "<a style= \"color: red;text-decoration:none\" "+
					"href=\"dp." + path.toString() + "\">" +
					path.getLast().getName() + "</a>";
			return s;				
		}
		
		protected String linkToTemplate(DevicePath path) {
			DeviceTemplate template = path.getDeviceTemplate(); 
			String s = "<a style= \"color: blue;text-decoration:none\" "+
					"href=\"dt." + template.getName() + "\">" +
					template.getName() + "</a>";
			return s;				
		}
		
		public String getHTML() {
			return buffer;
		}
		
		/**
		 * The trailing <br> makes a visible line break, unlike printlnNoBreak, whose newline HTML
		 * collapses.
		 */
		public void println(String s) {
			indent();
			buffer += s;
			buffer += "<br>\t";
		}

		public void printlnNoBreak(String s) {
			indent();
			buffer += s;
			buffer += "\n\t";
		}
		
		public void indent() {
			for (int i=0; i<indentLevel; i++)
				buffer += "&nbsp;&nbsp;&nbsp;";
		}
	}

	class MyHyperlinkListener implements HyperlinkListener {

		@Override
		public void hyperlinkUpdate(HyperlinkEvent evt) {
			if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                String des = evt.getDescription();
                // Splits at the first dot, so "dp.top/u1" gives type "dp" and name "top/u1"; a
                // description with no dot makes substring(0, -1) throw.
                int dotPos = des.indexOf(".");
                String type = des.substring(0, dotPos);
                String name = des.substring(dotPos+1);
                DevicePath dp = DevicePath.fromString(OrbitIO.getCurDb(), name);
                JEditorPane pane = (JEditorPane) evt.getSource();
                // A "dt." link scrolls to the anchor named by the whole description; any other
                // type is treated as a device path.
                if (type.equals("dt")) {                	
                	pane.scrollToReference(des);
                } else {
                	ShowMeTheWay.addDevicePath(dp);
                	ObjectLocator.locateDevicePath(dp, myId);
                }
			}
		}
	}
	
	/**
	 * Orders children by comparing their full path strings with AAlphaNumComp.
	 */
	public class ChildrenSorter implements Comparator<DevicePath> {
		@Override
		public int compare(DevicePath one, DevicePath another) {
		    AAlphaNumComp c = AAlphaNumComp.get();
		    return c.compare(one.toString(), another.toString());
		}
	}
	
	public static class PinSorter implements Comparator<PinTemplate> {
		
	    @Override
	    public int compare(PinTemplate one, PinTemplate another) {
	    	
	        // Plain String.compareTo is case-sensitive and character by character, so "B" sorts
	        // before "a" and "p10" before "p2".
	        return one.getName().compareTo(another.getName());
	    }
	}
	
	public static class NetSorter implements Comparator<Net> {
		
	    @Override
	    public int compare(Net one, Net another) {
	    	
	        return one.getName().compareTo(another.getName());
	    }
	}

}
