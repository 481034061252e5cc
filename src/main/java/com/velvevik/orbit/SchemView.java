package com.velvevik.orbit;

import com.velvevik.acl.A2DSpanMgr;
import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.ADisplayList;
import com.velvevik.acl.AHashCollection;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AScreenTransform;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.ui.OrbitIcons;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.GeneralPath;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *
 * @OVERVIEW draws the schematic
 */
public class SchemView extends JPanel {

	/**
	 * Layout of one drawn pin: its side, its index on that side counted from the top starting at
	 * 0, and the bounds of its direction glyph. drawWires uses all three to route wires.
	 */
	static class SchemPinInfo {
		/**
		 * @return the sideIndex
		 */
		public int getSideIndex() {
			return sideIndex;
		}
		/**
		 * @param sideIndex the sideIndex to set
		 */
		public void setSideIndex(int sideIndex) {
			this.sideIndex = sideIndex;
		}
		/**
		 * @return the left
		 */
		public boolean isLeft() {
			return left;
		}
		/**
		 * @param left the left to set
		 */
		public void setLeft(boolean left) {
			this.left = left;
		}
		/**
		 * @return the rect
		 */
		public ARect getRect() {
			return rect;
		}
		/**
		 * @param rect the rect to set
		 */
		public void setRect(ARect rect) {
			this.rect = rect;
		}
		int sideIndex;
		boolean left;
		ARect rect;
	}

	/**
	 * Filled by drawDevice. Read by getObjectAt, and by drawWires for every child, so drawWires
	 * must run only after every child has been drawn.
	 */
	protected HashMap<DevicePath, ARect> pathToRect = new HashMap<DevicePath, ARect>();
	protected HashMap<HierPinT, ARect> hierPinTemplateToRect = new HashMap<HierPinT, ARect>();
	/**
	 * Slot numbers from deriveNetStats start at 1. A net's horizontal run sits at maxTopOfDevice +
	 * slot * wireSpacing.
	 */
	protected HashMap<Net, Integer> netToSlot = new HashMap<Net, Integer>();
	/**
	 * Only pins with a non-empty name get an entry here (see drawPin).
	 */
	protected HashMap<HierPinT, SchemPinInfo> hierPinToInfo = new HashMap<HierPinT, SchemPinInfo>();
	class Context {
		//locals
		Graphics2D g;
		DevicePath topPath;
		ARect universe = null;
		ARect zoom = null;
		ADisplayList dl = new ADisplayList();
		JComponent canvas;// what does this do?
		HashMap<DevicePath, Integer> childToNumPins = new HashMap<DevicePath, Integer>();

		// These probably should be settings
		long worldTextSize = 100;
		/**
		 * With the default worldTextSize of 100 this is 1600 world units.
		 */
		long interDeviceHSpace = (worldTextSize * 16);//the space between devices worldTextSize is the vertical space

		// Xform
		AScreenTransform xform = new AScreenTransform(); //transform between world and screen.
		//collections... is this dss to get data to local structures?
		AHashCollection<Net, APoint2D> netToPts = new AHashCollection<Net, APoint2D>();
		AHashCollection<Net, HierPinT> netToHierPortTemplate = new AHashCollection<Net, HierPinT>();
		AHashCollection<Net, APath> newToPaths = new AHashCollection<Net, APath>();

		
		HashMap<Net, Integer> netToInternalPins = new HashMap<Net, Integer>();
		HashMap<Net, PinTemplate> internalNetToExternalPin = new HashMap<Net, PinTemplate>();
		HashSet<Net> internalNet = new HashSet<Net>();
		LinkedList<Net> activeNet = new LinkedList<Net>();
		LinkedList<DevicePath> sortedChildren = new LinkedList<DevicePath>();
		int numNets;
		long wireSpacing = 100; // TODO: in setting
		long maxTopOfDevice = 0;
		
		public void resest() {
			pathToRect.clear(); // The rectangles associated with each Device ( includes all it's pins )
			hierPinTemplateToRect.clear(); //The rectangle associated with each pin
			netToPts.clear();//the bend points for each net
			netToHierPortTemplate.clear();//a map of nets to the hier pins contained in them
			netToInternalPins.clear();//how many pins does the net have
			internalNet.clear();
			internalNetToExternalPin.clear();
		}
	}
	
	/**
	 * One context is reused across every paint of this view.
	 */
	Context ctx = new Context();

	//inits from the tree view
	public void setPath(DevicePath path) {
		topPath = path;
		ctx.canvas = this;
	}

	protected Overlay canvas = null;
	// what does this do??
	protected boolean drawing = false;
	protected boolean shapesValid = false;
	protected boolean justPeepHole = false;//??

	protected DevicePath topPath;

	protected JButton zoomFit;
	protected JLabel status; 
	/**
	 * status, zoomFit and canvas stay null until this runs. The locator listener registered here
	 * is removed by shutDown.
	 */
	public void start() { //start vs init
		canvas = new Overlay();
		GridBagManager l = new GridBagManager(this);
		l.push(new JPanel(), l.FILLALL); //panel at the top
		//add the text and buttons
		l.pushFillX();
		l.addFillX();
		status = new JLabel("");
		l.add(status,l.LEFT);
		zoomFit = new JButton(OrbitIcons.ZOOM_FIT);
		l.add(zoomFit, l.RIGHT_REMAINX); //the button offsets to the right border
		zoomFit.addActionListener(zoomFitAction);
		// finish out
		l.pop();
		l.newline();
		// Add the drawing canvas
		l.push(new JPanel(), l.FILLALL);  //panel in the middle
		l.add(canvas, l.FILLALL); //a panel that fills all
		l.pop();//finish
		canvas.setPreferredSize(new Dimension(500, 500)); //use a reasonable start point for resize
		
		// register listener -- removed again in shutDown
		myObjectLocatorListener = new MyObjectLocatorListener();
		ObjectLocator.addListener(myObjectLocatorListener);
		myMouseMotionListener = new MyMouseMotionListener();
		canvas.addMouseMotionListener(myMouseMotionListener);
		canvas.addMouseListener(new MyMouseButtonListener());
		canvas.addMouseWheelListener(new MyMouseWheelListener());

		UIUtil.center(this);  // uses the preferred size??
		setVisible(true);
		updateUI();

	}
	protected MyObjectLocatorListener myObjectLocatorListener;
	protected MyMouseMotionListener myMouseMotionListener;
	
	public void shutDown() {  //need to remove from the ol list of listeners
		ObjectLocator.remove(myObjectLocatorListener);
	}

	/**
	 * Passed as callerId with this view's own locate requests, so the listener below ignores its
	 * own echoes.
	 */
	protected static String myId = "schemView";
	class MyObjectLocatorListener implements ObjectLocator.ObjectLocatorListener {
		public boolean locateDevicePath(DevicePath path, String callerId) {
			if (callerId.equals(myId)) {
				return false;
			}
			ARect r = pathToRect.get(path);
			if (r != null) {
				// Copy first, because expand changes the rect in place and the stored device rect
				// must keep its size.
				r = new ARect(r);
				r.expand(1.5); 	//TODO: configure -- expand a half width by default??
				ctx.zoom = r;
			} else {
				// An unknown path clears the zoom, so the next paint fits the whole universe.
				ctx.zoom = null;
			}
			updateUI();
			// Always returns false, also when the path was found.
			return false; //i guess true means unable to locate??
		}
		public boolean locateHierPort(HierPort hierPort, String callerId) {
			if (callerId.equals(myId)) {
				return false;
			}
			return false;
		}
		public boolean locateHierNet(HierInst<Net> hierNet) {
			return false;
		}
	}
	
	class MyMouseWheelListener implements MouseWheelListener {
		public void mouseWheelMoved(MouseWheelEvent e) {
			zooming = true;
//			TODO: move into transform
			int clicks = e.getWheelRotation();
			// Wheel movement too small to make a whole click reports 0 and changes nothing.
			if (clicks == 0) {
				return;
			}
			double f = 1.0 + (Float)Settings.get("UserPreferences","MouseWheelZoomSpeed",0.3F)/10;;  //1x to ~2x, defaults to ~1.3 - configurable 
			f = f * clicks;
			ARect r = new ARect(ctx.xform.getWorld());
			Point sp = new Point(e.getX(), e.getY());
			APoint2D wp = ctx.xform.getWorldPt(sp);
			if (clicks < 0) { //make bigger
				ctx.xform.scale(0.9, wp);
			} else { //make smaller -- will be ctx.universe			
				// Any wheel-down step jumps straight back to the full universe rather than zooming
				// out stepwise.
				r = ctx.universe;
			}
			ctx.zoom = r;
			updateUI();
			zooming = false;
		}
	}
	
	static protected boolean zooming = false;
	
	class MyMouseButtonListener implements MouseListener {
		public void mouseClicked(MouseEvent e) {
			APoint2D wp = ctx.xform.getWorldPt(new Point (e.getX(), e.getY()));
			Object o = getObjectAt(wp);
			if (o instanceof DevicePath) {
				DevicePath dp = (DevicePath)o;
				ObjectLocator.locateDevicePath(dp, myId);  // local locater only works the way I see it on hier ports
			}
		}
		public void mouseEntered(MouseEvent e) {
		}
		public void mouseExited(MouseEvent e) {
		}
		public void mousePressed(MouseEvent e) {
		}
		public void mouseReleased(MouseEvent e) {
		}
		
	}
	
	/**
	 * Pin glyphs sit on device edges, so pins are tested first and win over the device they touch.
	 * Among overlapping shapes of the same kind, HashMap order decides. This also updates the
	 * status label, and clears it when nothing is hit.
	 */
	protected Object getObjectAt(APoint2D p) {
		boolean inSomething = false;
		for (HierPinT hp : hierPinTemplateToRect.keySet()) {
			ARect r = hierPinTemplateToRect.get(hp);
			if (r.contains(p)) {
				Net topNet = NetMap.getTopmostNet(((PinTemplate)hp.getDbObject()).getNet(), hp.getPath());
				status.setText("Pin " + ((PinTemplate)hp.getDbObject()).getName() + " Top Net is " + topNet.getName());
				inSomething = true;
				return hp;
			}
		}
		if (!inSomething) {
			for (DevicePath dp : pathToRect.keySet()) {
				ARect r = pathToRect.get(dp);
				if (r.contains(p)) {
					String message = "<html> Device " + dp.getParent().toString() + "<bold>" + dp.getLast().getName() + "</bold><hmtl>";
					status.setText(message);
					inSomething = true;
					return dp;
				}
			}	
		}
		status.setText("");
		return null;
	}
	
	class MyMouseMotionListener implements MouseMotionListener {

		public void mouseDragged(MouseEvent e) {
		}

		public void mouseMoved(MouseEvent e) {
			APoint2D wp = ctx.xform.getWorldPt(new Point(e.getX(), e.getY()));
			Object o = getObjectAt(wp);
			if (e.isShiftDown()) {
				// Uses the Graphics kept from the last paint, and a new transform built from the
				// current one.
				ctx.dl.drawPeepHole(ctx.canvas, ctx.g, new AScreenTransform(ctx.xform), wp);
			}
		}		
	}
	
	protected ActionListener zoomFitAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Forces the layout to be rebuilt and the view to fit the universe.
			shapesValid = false;
			ctx.zoom = null;
			updateUI();
		}
		
	};
	

	// TODO: make this work within the coordinates of the selected relative root graphic
	// TODO: make this work within the GUI container

	public class Overlay extends JComponent {
		protected void paintComponent(Graphics g) {
			// A paint that starts while another is still running returns at once.
			if (drawing) {  // for what??
				return;
			}
			drawing = true;
			Graphics2D g2 = (Graphics2D)g;
			Rectangle screen = g2.getClipBounds();  // null -- sometimes -- don't know why
			ctx.g = g2;

			// TOTAL REDRAW
			Rectangle clip = g2.getClipBounds();
			ctx.xform.setScreen(clip);
			// Order matters here. deriveDataToShapes computes the universe, and the world must be
			// set to it before drawSchematic, because drawDevice places devices relative to
			// ctx.xform.getWorld().bottom().
			if (!shapesValid) {
				deriveDataToShapes(topPath);
				ctx.xform.setWorld(ctx.universe);
				drawSchematic(g2, topPath, ctx);
				shapesValid = true;
			}
			if (justPeepHole) {
				getMousePosition();

				justPeepHole = false;
			} else {
				ALog.logInfo("normal");
				// A null zoom means fit the whole universe.
				if (ctx.zoom == null) {
					ctx.xform.setWorld(ctx.universe);
				} else {
					ctx.xform.setWorld(ctx.zoom);
				}
				g2.setColor(Color.gray);
				g2.fill(screen);
				ctx.dl.draw(ctx.g, ctx.xform);
			}	
			drawing = false;
		}

		/**
		 * deriveNetStats must come first, because the height uses numNets. childToNumPins must be
		 * filled before getDeviceDimensions and the sort read it. The pin count skips pins whose
		 * net isUnused. With no children, or none with a used pin, bigPath stays null; the map
		 * then misses and the default of 4 pins applies.
		 */
		protected void deriveDataToShapes(DevicePath topPath) {
			ctx.topPath = topPath;
			deriveNetStats();
			//set up universe
			//TODO: need to iterate over devices and determine width
			DevicePath bigPath = null;
			int maxPins = 0;
			for (DevicePath child : topPath.getChildren()) {
				Device c = (Device)child.getLast();
				DeviceTemplate t = c.getTemplate();
				int numPins = 0;
				for (PinTemplate pt : t.getPins()) {
					if (!pt.getNet().isUnused()) {
						numPins++;				
					}
				}
				if (numPins > maxPins) {
					maxPins = numPins;
					bigPath = child;
				}
				ctx.childToNumPins.put(child, numPins);
			}
			long bigSymboldHeight = getDeviceDimensions(bigPath, ctx).height();
			// For example, a tallest device with 7 used pins is rounded to 8, so its height is
			// 800. With numNets 3 the world height is 800 + 4*100 + 100 = 1300.
			long worldHeight = bigSymboldHeight + (ctx.numNets + 1) * ctx.wireSpacing + ctx.worldTextSize;
			long worldWidth = 0;
			LinkedList<DevicePath> sortedList = new LinkedList<DevicePath>();
			for (DevicePath child : ctx.topPath.getChildren()) {
				// This must match the advances in drawSchematic, or devices run past the universe.
				// For example, 5 template pins give pinsOnSide 3 and 2*4*100 = 800 of clearance.
				// With 5 used pins the device itself is 300 wide, so this child adds 1100.
				worldWidth += 2 * (pinsOnSide(child) + 1) * ctx.wireSpacing;
				worldWidth += getDeviceDimensions(child, ctx).width();
				sortedList.add(child);				
			}
			// Devices stand one text height above the world bottom, so this is the top of the
			// tallest device. Wire slots stack above it.
			ctx.maxTopOfDevice = bigSymboldHeight + ctx.worldTextSize;
			ctx.universe = new ARect(0, 0, worldWidth, worldHeight);
			// Sorting after sizing is fine, because the total width does not depend on order.
			Collections.sort(sortedList, new SchematicSorter(ctx));
			ctx.sortedChildren = sortedList;
		}

		protected void drawSchematic(Graphics2D g, DevicePath topPath, Context ctx) {
			APoint2D loc = new APoint2D(0, 0);
			ctx.netToPts.clear();
			for (DevicePath child : ctx.sortedChildren) {
				//move to next device
				long thisDeviceSpacing = (pinsOnSide(child) + 1) * ctx.wireSpacing;
				loc.moveBy(thisDeviceSpacing, 0);
				//draw Device
				drawDevice(child, loc, ctx);
				// move to next space
				loc.moveBy(getDeviceDimensions(child, ctx).width() + thisDeviceSpacing, 0); // do I need to move to a device
			}
			// Must follow the device loop, because drawWires reads pathToRect and hierPinToInfo
			// for every child.
			drawWires();
			ctx.dl.doneAdding();
		}
		
		protected void drawDevice(DevicePath d, APoint2D loc, Context ctx) {
			ctx.g.setColor(Color.GREEN);
			ARect r = getDeviceDimensions(d, ctx);
			//move to vertical location above zero
			r.moveLLTo(new APoint2D(loc.getX(), ctx.xform.getWorld().bottom() + ctx.worldTextSize));
			pathToRect.put(d, r);//TODO: this is a class variable - store for later retrieval
			ctx.dl.add(d, r, Color.red, "devices", false);//go ahead and draw the rect
			ctx.dl.add(null, d.getLast().getName(), r, "deviceText", Color.green); 
			drawPins(d, r, ctx);
		}
		
		/**
		 * Rounds up over all template pins, used or not: 5 gives 3, 4 gives 2, 0 gives 0.
		 */
		protected int pinsOnSide(DevicePath path) {
			LinkedList<PinTemplate> pins = new LinkedList<PinTemplate>();
			for (PinTemplate pt : path.getLast().getTemplate().getPins()) {
				pins.add(pt);
			}		
			int num = pins.size();
			int onSide = num / 2;
			if (onSide * 2 != num) {
				onSide++;
			}
			return onSide;
		}
		
		protected void drawPins(DevicePath path, ARect bounds, Context ctx) {
			LinkedList<PinTemplate> pins = new LinkedList<PinTemplate>();
			for (PinTemplate pt : path.getLast().getTemplate().getPins()) {
				pins.add(pt);
			}		
			Collections.sort(pins, new HDLView.PinSorter());
			int num = pins.size();
			// The left side gets the floor of n/2 and the right side the rest: 5 pins give 2 left
			// and 3 right. A single pin still lands on the left, because the side switch is tested
			// only after a pin is drawn.
			int onLeft = num / 2;
			int idx = 0;
			long x = bounds.left();
			long y = bounds.top() - ctx.worldTextSize;
			boolean left = true;
			int sideNum = 0;
			for (PinTemplate pt : pins) {
				drawPin(path, pt, ctx, bounds, x, y, left, sideNum);
				sideNum++;
				idx++;
				// Pins are spaced two text heights apart, starting one text height below the top.
				y = y - ctx.worldTextSize * 2;
				if (left && idx >= onLeft) {//revert to to start of the right side
					left = false;
					x = bounds.right();
					y = bounds.top() - ctx.worldTextSize;
					sideNum = 0;
				}
			}
		}
		
		
		protected void drawBusses() {
			int netIdx = 0;
			for (Net n : ctx.netToPts.keySet()) {
				boolean first = true;
				GeneralPath screenPath = new GeneralPath();
				APoint2D lastP = null;
				for (APoint2D p : ctx.netToPts.get(n)) {
					Point screenPt = ctx.xform.getScreenPt(p);
					if (first) {
						screenPath.moveTo(screenPt.x, screenPt.y);
					} else {
						screenPath.lineTo(screenPt.x, screenPt.y);
					}
					first = false;
					lastP = p;
				}
				
				if (ctx.internalNet.contains(n) && lastP != null) {
					String pinName = "Internal";
					PinTemplate pt = ctx.internalNetToExternalPin.get(n);
					if (pt != null) {
						pinName = pt.getName();
					}
					/* this is the wrong location for this -- this needs to be done for all nets at the same time */
					if (netIdx >= ctx.numNets / 2) {
						lastP.setX(ctx.xform.getWorld().right());
						ARect r = new ARect(lastP.getX() - 20*ctx.worldTextSize, lastP.getY(), lastP.getX(), lastP.getY() + ctx.worldTextSize); 
						ctx.dl.add(null, pinName, r, "pinName", Color.green);
						if (pt != null) {
							drawPinDirection(ctx.topPath, pt, ctx, lastP.getX(), lastP.getY(), false);
						}
					} else {
						lastP.setX(ctx.xform.getWorld().left());
						lastP.setX(ctx.xform.getWorld().right());
						ARect r = new ARect(lastP.getX(), lastP.getY(), lastP.getX() + 20*ctx.worldTextSize, lastP.getY() + ctx.worldTextSize); 
						ctx.dl.add(null, pinName, r, "pinName", Color.green);
						if (pt != null) {
							drawPinDirection(ctx.topPath, pt, ctx, lastP.getX(), lastP.getY(), true);
						}
					}
					Point screenPt = ctx.xform.getScreenPt(lastP);
					screenPath.lineTo(screenPt.x, screenPt.y);
				}
				if (ctx.internalNet.contains(n)) {
					ctx.g.setColor(Color.RED);
				} else {
					ctx.g.setColor(Color.black);
				}
				ctx.g.draw(screenPath);
				netIdx++;
			}
		}
		
		protected void drawPin(DevicePath path, PinTemplate pt, Context ctx, ARect bounds, long x, long y, boolean left, int sideNum) {
			// draw label
			String text = pt.getName();
			// Unnamed pins get no label, glyph or layout info, so wires and hit tests never see
			// them.
			if (text != null && text.length() != 0) {
				// The label box is one text height tall, centred on y, and half the device width
				// on the pin's side.
				ARect r = new ARect(bounds);
				r.bottom(y - ctx.worldTextSize/2);
				r.top(r.bottom() + ctx.worldTextSize);
				if (left) {
					r.right(r.left() + r.width()/2);
				} else {
					r.left(r.right() - r.width()/2);					
				}
				//draw direction
				//TODO: compute the correct top Net for the pin
				ARect pinBounds = drawPinDirection(path, pt, ctx, x, y, left);
				ctx.dl.add(null, pt.getName(), r, "pinName", Color.blue);
				HierPinT hpt = new HierPinT(path, pt);
				SchemPinInfo spi = new SchemPinInfo();
				spi.setLeft(left);
				spi.setRect(pinBounds);
				spi.setSideIndex(sideNum);
				hierPinToInfo.put(hpt, spi);
			}
		}
		
		protected void drawWires() {
			// set up span mgr for N-S wires where multiple pins hit a single to do -- remove out of device block 
			A2DSpanMgr sm = new A2DSpanMgr();
			sm.setBound(ctx.universe);

			for (DevicePath child : ctx.topPath.getChildren()) {
				ARect r = pathToRect.get(child);
				sm.addSpan(r.left(), r.right(), r.top(), true, child.getLast());
			}
			// When sm.hardInSpan is true for the two pin x positions, the wire climbs to the net's
			// slot row above all devices. Otherwise it runs vertically at x1 straight to the
			// destination pin's height.
			for (Net n : ctx.activeNet) {
				APath path = new APath();
				
				LinkedList<SchemPinInfo> pins = new LinkedList<SchemPinInfo>(); //sort into a list
				for (HierPinT hp : ctx.netToHierPortTemplate.getCollection(n)) {
					SchemPinInfo spi = hierPinToInfo.get(hp);
					pins.add(spi);
				}				
				Collections.sort(pins, new WireFlowSorter());  //sort for display order
				int size = pins.size();
				// Nets with fewer than two placed pins get no wire.
				if (size < 2) {
					continue; //TODO: 1 connection pins
				}
				// Pins sorted left to right are joined pairwise, so k pins make k-1 segments in
				// one path. For example, a left pin at sideIndex 1 with x0 = 1000 turns at x1 =
				// 1000 - 200 = 800.
				for (int i = 0; i < size - 1; i++) {
					ARect from = pins.get(i).getRect();
					ARect to = pins.get(i+1).getRect();
					//from rect to source slot
					long x0 = from.centerX();
					long dx1 = (pins.get(i).getSideIndex() + 1) * ctx.wireSpacing;
					long x1;
					if (pins.get(i).isLeft()) {
						x1 = x0 - dx1;
					} else {
						x1 = x0 + dx1;
					}
					//from destination slot to rect
					long x3 = to.centerX();
					long dx2 = (pins.get(i+1).getSideIndex() + 1) * ctx.wireSpacing;
					long x2;
					if (pins.get(i+1).isLeft()) {
						x2 = x3 - dx2;
					} else {
						x2 = x3 + dx2;
					}
					long y0 = from.centerY();
					// Every net in activeNet was given a slot in deriveNetStats, so this unboxing
					// has a value.
					int slot = netToSlot.get(n);
					// For example, maxTopOfDevice 900 and slot 2 give y1 = 1100.
					long y1 = ctx.maxTopOfDevice + slot * ctx.wireSpacing;
					long y2 = to.centerY();
					//TODO: for slots in between, spacing needs to be wire width 
					if (sm.hardInSpan(from.centerX(), to.centerX())) {
						path.addPoint(new APoint2D(x0, y0));
						path.addPoint(new APoint2D(x1, y0));
						path.addPoint(new APoint2D(x1, y1));
						path.addPoint(new APoint2D(x2, y1));
						path.addPoint(new APoint2D(x2, y2));
						path.addPoint(new APoint2D(x3, y2));
					} else { //straight
						path.addPoint(new APoint2D(x0, y0));
						path.addPoint(new APoint2D(x1, y0));
						path.addPoint(new APoint2D(x1, y2));
						path.addPoint(new APoint2D(x3, y2));				
					}
				}//loop
				Color color = Color.black;
				PinTemplate externalPinTemplate = ctx.internalNetToExternalPin.get(n);
				if (externalPinTemplate != null) {
					color = Color.red;
				}
				// Half the spacing, so parallel runs one spacing apart leave a gap as wide as the
				// wire: 50 for a spacing of 100.
				path.setWidth(ctx.wireSpacing/2);
				ctx.dl.add(n, path, color, "wire", true);
			}			
		}

		protected void drawPinToBus(DevicePath path, PinTemplate pt, Context ctx, ARect bounds, long x, long y, boolean left, int sideNum) {

			Net templateNet = NetMap.getParentNet(path.getLast(), pt.getNet());
			if (templateNet != null) {
				int numOtherPins = 0;
				if (ctx.internalNet.contains(templateNet)) {
					numOtherPins++;
				}
				LinkedList<HierPinT> ports = ctx.netToHierPortTemplate.get(templateNet);
				if (ports != null && ports.size() > 1) {
					/*
					 * bus port should be the last item
					 */
					numOtherPins++;					
				}
				if (numOtherPins >= 1) {
					Integer slot = netToSlot.get(templateNet);
					APath bussPath = new APath(ctx.wireSpacing / 2, new APoint2D(x,y));
					APoint2D worldP = new APoint2D(x, y);
					long dx = (sideNum+1) * ctx.wireSpacing;
					if (left) {
						worldP.moveBy(-dx,0);
					} else {
						worldP.moveBy(dx,0);
					}
					bussPath.addPoint(new APoint2D(worldP));
					long netY = ctx.maxTopOfDevice + slot * ctx.wireSpacing;
					worldP.setY(netY);
					bussPath.addPoint(new APoint2D(worldP));
					Color color = Color.black;
					if (ctx.internalNet.contains(templateNet)) {
						color = Color.red;
					}
					ctx.dl.add(templateNet, bussPath, color, "wire", true);
					ctx.netToPts.add(templateNet, worldP);					
				} else { //direct wire
					//TODO: handle like a single port
				}
			}			
		}
		
		public class WireFlowSorter implements Comparator<SchemPinInfo> {
			public int compare(SchemPinInfo r0, SchemPinInfo r1) {
				if (r0.getRect().left() < r1.getRect().left()) {
					return -1;
				} else if (r0.getRect().right() > r1.getRect().right()) {
					return 1;
				} else {
					return 0;
				}
			}
		}
		
		/**
		 * IN is a triangle with its tip on the device edge and its base one spacing outside; OUT
		 * points the other way. Both are bounded one spacing wide and two tall: left at x=0 gives
		 * x -100..0, y-100..y+100. Every other direction is a circle of diameter wireSpacing just
		 * outside the edge. The bounds are recorded for hit testing.
		 */
		protected ARect drawPinDirection(DevicePath path, PinTemplate pt, Context ctx, long x, long y, boolean left) {
			PinTemplate.Direction d = pt.getDirection();
			ARect bounds;
			HierPinT hp = new HierPinT(path, pt);
			if (d.equals(PinTemplate.Direction.IN)) {
				APolygon p = new APolygon();
				p.addPoint(x,y);
				long xoff;
				if (left) {
					xoff = x - ctx.wireSpacing;
				} else {
					xoff = x + ctx.wireSpacing;					
				}
				p.addPoint(xoff, y - ctx.wireSpacing);
				p.addPoint(xoff, y + ctx.wireSpacing);
				bounds = p.getBounds();
				ctx.dl.add(hp, p, Color.green, "pin", true);
			} else if (d.equals(PinTemplate.Direction.OUT)) {
				APolygon p = new APolygon();
				long xoff;
				if (left) {
					xoff = x - ctx.wireSpacing;
				} else {
					xoff = x + ctx.wireSpacing;					
				}				
				p.addPoint(xoff, y);
				p.addPoint(x, y - ctx.wireSpacing);
				p.addPoint(x, y + ctx.wireSpacing);
				bounds = p.getBounds();
				ctx.dl.add(hp, p, Color.orange, "pin", true);
			} else { //IO
				// TODO: finish this
				long r = ctx.wireSpacing;
				APoint2D c = new APoint2D(x, y);
				if (left) {
					c.moveBy(-r/2, 0);
				} else {
					c.moveBy(r/2, 0);
				}
				ACircle wc = new ACircle(c, r/2);
				bounds = wc.getBounds();
				ctx.dl.add(hp, wc, Color.BLUE, "pin", true);
			}
			hierPinTemplateToRect.put(hp, bounds);
			return bounds;
		}
		
		/**
		 * get width and height dimensions of a given device based on pin
		 * @return
		 */
		protected ARect getDeviceDimensions(DevicePath path, Context ctx) {
			Integer pins = ctx.childToNumPins.get(path); //this is a problem - all zeros
			if (pins == null) {
				pins = 4;
			}
			if (pins%2 == 1) {
				pins++;
			}
			Integer pinsOnSide = pins / 2;
			long h = ctx.worldTextSize * (pinsOnSide*2);
			long w = h / 2; // this is an initial attempt to fix the looks -- may need to be calculated
			return new ARect(0,0,w,h);
		}
		
		protected void deriveNetStats() {
			// required in DeviceView .. or Should this be more general?
			// find and sort busses into those that aren't connected at top
			for (DevicePath child : ctx.topPath.getChildren()) {
				for (PinTemplate pt : child.getLast().getTemplate().getPins()) {
					if (pt.getName().contains("PAD")) {
						ALog.logInfo("");
					}
					Net templateNet = NetMap.getParentNet(child.getLast(), pt.getNet());
					if (templateNet == null) {
						continue;
					}
					// Every child pin that maps to a parent net marks that net. Only nets that
					// also continue above topPath and are not unused get an
					// internalNetToExternalPin entry. That entry stays null unless a top template
					// pin is on the net, and the last matching pin wins.
					ctx.internalNet.add(templateNet);
					ctx.netToHierPortTemplate.add(templateNet, new HierPinT(child, pt)); //really just for ordering
					Net parentNet = NetMap.getParentNet(ctx.topPath.getLast(), templateNet);
					if (parentNet == null || parentNet.isUnused()) {
						continue;
					}
					ctx.internalNetToExternalPin.put(templateNet, null);
					for (PinTemplate topPt : ctx.topPath.getLast().getTemplate().getPins()) {
						if (topPt.getNet().equals(templateNet)) {
							ctx.internalNetToExternalPin.put(templateNet, topPt);
						}
					}
				}				
			}
	
			// Slots start at 1, so the lowest row sits one spacing above maxTopOfDevice. The slot
			// advances only after a net with two or more pins, so a single-pin net shares the next
			// net's slot. For example, nets with 2, 1 and 3 pins get slots 1, 2 and 2, and numNets
			// ends at 3.
			Integer idx= 1;
			for (Net templateNet : ctx.topPath.getLast().getNets()) {
				LinkedList<HierPinT> pinsOnNet = ctx.netToHierPortTemplate.get(templateNet);
				if (pinsOnNet == null) {
					continue;
				}
				// Nets that no child pin maps to were skipped above, so every net reaching this
				// test becomes active.
				if (ctx.internalNet.contains(templateNet) || pinsOnNet.size() >= 1) { //only get nets that are being used
					ctx.activeNet.add(templateNet);
					netToSlot.put(templateNet, idx);
					if (pinsOnNet.size() >= 2) {
						idx++;
					}
				}
			}
			ctx.numNets = idx;		
		}
		
		public class SchematicSorter implements Comparator<DevicePath> {
			Context ctx;
			
			public SchematicSorter(Context ctx) {
				this.ctx = ctx;
			}
			
			/**
			 * sorts by descending pin count, then by name
			 * @param dp0
			 * @param dp1
			 * @return
			 */
			public int compare(DevicePath dp0, DevicePath dp1) { //TODO: support nbr pins
				// Descending by used pin count, with ties broken by the alphanumeric path string.
				// Every child has a count, because deriveDataToShapes fills the map before
				// sorting.
				int pins = ctx.childToNumPins.get(dp1) - ctx.childToNumPins.get(dp0);
				if (pins != 0) {
					return pins;
				}
				AAlphaNumComp c = AAlphaNumComp.get();
				return c.compare(dp0.toString(), dp1.toString());
			}
		}
	}

}
