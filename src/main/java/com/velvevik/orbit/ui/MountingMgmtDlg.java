/*
 * Shows a modal dialog for mounting one device on its parent. The user chooses a layer on the
 * device's substrate and one on the parent's substrate, and picks either a contact shape with a
 * size or a pad template. The dialog can then save these values, create contact pads, or remove
 * them. The action listeners never change the database directly: each sends statement strings to
 * Cp.exec, builds temporaries named _d, _factory and _g, and unsets them afterwards. The
 * constructor lays out the controls and registers a selection listener that keeps the pin counts
 * current. It then fills the layer lists and loads the stored contact geometry, and blocks until
 * the dialog closes; removeNotify unregisters the listener.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.dbui.render.LayerListRenderer;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AOctagon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.factory.ContactPadFactory;
import com.velvevik.orbit.ui.wb_route.PadTemplateComboBox;
import com.velvevik.tools.dbexplorer.DBEResources;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class MountingMgmtDlg extends ADialog
{
	/**
	 * Device being mounted; its parent path supplies the target substrate and the pad template
	 * list.
	 */
	protected DevicePath devicePath;
	/**
	 * Exposed as the parent layer through getParentLayer/setParentLayer; the actions read the
	 * target layer from toLayerList instead.
	 */
	protected Layer toLayer;
	protected Layer fromLayer;
	protected Db db;
	protected JRadioButton allPins;
	protected JRadioButton justSelectedPins;
	protected JLabel saveMessageLabel;
	protected JLabel doMessageLabel;
	protected JButton createContactsButton;
	protected JButton removeContactsButton;
	protected JButton saveValuesButton;
	protected JButton closeButton;
	protected JComboBox<Layer> fromLayerList;
	protected JComboBox<Layer> toLayerList;
	protected JComboBox<String> geomList;
	protected PadTemplateComboBox mComboPadTemplate;
	protected JTextField geomSize;
	protected JLabel sizeLabel;
	protected JRadioButton byGeom;
	protected JRadioButton byPadstack;
	protected final String SelectedPinsText = "Just Selected Pins";
	protected final String AllPinsText = "All Candidate Pins";
	/**
	 * Guard that merges a burst of selection events into a single deferred updateCounts call.
	 */
	protected boolean selectionChanging = false;
	protected PinSelectionListener mSelectionListener;
	/**
	 * Shape entry that carries no size; saving it stores a null contact geometry, and a null
	 * geometry loads back as this entry.
	 */
	protected final String MATCH_BUMP = "Match Bump";

	public DevicePath getDevicePath()
	{
		return devicePath;
	}
	public void setDevicePath(DevicePath devicePath)
	{
		this.devicePath = devicePath;
	}
	public Layer getParentLayer()
	{
		return toLayer;
	}
	public void setParentLayer(Layer parentLayer)
	{
		this.toLayer = parentLayer;
	}
	
	/**
	 * Keeps the radio button counts in step with the database selection while the dialog is open.
	 */
	class PinSelectionListener implements Selection.SelectionListener
	{
		public void selectionChanged(HashMap<DbClass, Selection.SelSet> selSetMap)
		{
			// A refresh is already queued, so this event is dropped; updateCounts recomputes
			// everything, so the queued run still sees the latest selection.
			if (selectionChanging)
				return;
			selectionChanging = true;
			// Deferred to the event thread; the flag is cleared only after the counts are updated,
			// so later events can schedule a new refresh.
			EventQueue.invokeLater(new Runnable()
			{
				public void run()
				{
					updateCounts();
					selectionChanging = false;
				}
			});
		}
	}
	
	/**
	 * Expects a path that passes mountable(), because it reads dp.getParent().getLast() and the
	 * parent's substrate without checks.
	 */
	protected MountingMgmtDlg(DevicePath dp)
	{
		super(OrbitIO.getMainWindow());
		setModal(true);
		setTitle("Contact Parameters");
		setDevicePath(dp);
		
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		GridBagManager l = new GridBagManager(this);
		
		db = OrbitIO.getCurDb();
		l.push(new JPanel(), GridBagManager.FILLALL); {
			
			fromLayerList = new JComboBox<Layer>();
			JLabel label = new JLabel("Layers of " + dp.toString());
			label.setIcon(DbExplorerPanel.getIconForDevice(dp.getLast()));
			l.add(label, GridBagManager.LEFT);
			l.add(fromLayerList, GridBagManager.LEFT);
			JLabel l2 = new JLabel();
			// The label only reports the flip state; updateLayerList uses the same getFlipped()
			// value to decide the order of the from-list.
			if (dp.getLast().getFlipped()) {
				l2.setText("Chip Down");
				l2.setIcon(DBEResources.ICON_ARROW_DN);
				l2.setToolTipText("This device is flipped on its parent and the layer list will be reversed from the stackup");
			} else {
				l2.setText("Chip Up");
				l2.setIcon(DBEResources.ICON_ARROW_UP);
				l2.setToolTipText("This device is not flipped on its parent and the layer list will be stackup order");
			}
			l.add(l2);
			l.newline();
			
			toLayerList = new JComboBox<Layer>();
			label = new JLabel("Layers of " + dp.getParent().toString());
			label.setIcon(DbExplorerPanel.getIconForDevice(dp.getParent().getLast()));
			l.add(label, GridBagManager.LEFT);
			l.add(toLayerList, GridBagManager.LEFT);
			l.newline();
			// One renderer instance is shared by both layer combos.
			LayerListRenderer r = new LayerListRenderer();
			fromLayerList.setRenderer(r);
			fromLayerList.addMouseListener(mMouseListener);
			fromLayerList.addActionListener(new MyListSelectionListener());
			toLayerList.setRenderer(r);
			toLayerList.addMouseListener(mMouseListener);
			toLayerList.addActionListener(new MyListSelectionListener());
			
		}
		l.pop();
		l.newline();
		
		JPanel whatPinsPanel = new JPanel();
		Border etch = BorderFactory.createEtchedBorder();
		whatPinsPanel.setBorder(BorderFactory.createTitledBorder(etch, "Create Contact Pads For"));
		l.push(whatPinsPanel, GridBagManager.LEFT_REMAINX); {

			ButtonGroup optGroup = new ButtonGroup();
			
			// createAction and removeAction both pass justSelectedPins.isSelected() to the
			// factory; all candidate pins is the default.
			allPins = new JRadioButton(AllPinsText);
			justSelectedPins = new JRadioButton(SelectedPinsText);
			l.add(allPins);
			l.add(justSelectedPins);
			optGroup.add(allPins);
			optGroup.add(justSelectedPins);
			allPins.setSelected(true);
			
		}
		l.popNl();
		
		JPanel howToCreatePanel = new JPanel();
		etch = BorderFactory.createEtchedBorder();
		howToCreatePanel.setBorder(BorderFactory.createTitledBorder(etch, "Construction Style"));
		l.push(howToCreatePanel, GridBagManager.FILLX);
		{
			ButtonGroup constructionGroup = new ButtonGroup();
			byGeom = new JRadioButton("By Geometry");
			byPadstack = new JRadioButton("By Padstack");
			
			// Both buttons share one listener, which reads byGeom.isSelected() rather than the
			// event source.
			byGeom.addActionListener(constructionMannerChanged);
			byPadstack.addActionListener(constructionMannerChanged);
			
			l.add(byGeom);
			
			l.push(new JPanel(), GridBagManager.FILLX);
			{
				geomList = new JComboBox<String>();
				l.add(geomList, GridBagManager.LEFT);
				geomList.addItem("Square");
				geomList.addItem("Circle");
				geomList.addItem("Octagon");
				geomList.addItem(MATCH_BUMP);
				// The listener is attached after the items are added, so it first runs when
				// updateLayerList selects the stored shape; JComboBox.setSelectedItem fires an
				// action event.
				geomList.addActionListener(new MyGeomListener());
				geomList.setRenderer(new GeomRenderer());

				sizeLabel = new JLabel("Size:");
				l.add(sizeLabel);
				geomSize = new JTextField(10);
				// Stops GridBag layout from shrinking the empty field below its ten-column width.
				geomSize.setMinimumSize(geomSize.getPreferredSize());
				l.add(geomSize, GridBagManager.FILLX);
			}
			l.pop();
			l.newline();
			l.add(byPadstack);
			mComboPadTemplate = (PadTemplateComboBox)l.add(
					new PadTemplateComboBox(devicePath.getParent()), GridBagManager.FILLX);
			
			constructionGroup.add(byGeom);
			constructionGroup.add(byPadstack);
			byGeom.setSelected(true);
		}
		l.pop();
		l.newline();
		
		JPanel b = new JPanel();
		l.push(b, GridBagManager.RIGHT); {
			l.add("", GridBagManager.RIGHT);
			saveValuesButton = new JButton("Save Values");
			l.add(saveValuesButton, GridBagManager.RIGHT);
			saveValuesButton.addActionListener(saveAction);
		}
		l.pop();
		
		l.newline();
		JPanel btnPanel = new JPanel();
		JButton btnClose;
		l.push(btnPanel, GridBagManager.RIGHT); {

			doMessageLabel = new JLabel("");
			l.add(doMessageLabel, GridBagManager.LEFT);

			Font btnFont = doMessageLabel.getFont();
			doMessageLabel.setFont(btnFont.deriveFont(btnFont.getSize() - 4f));
			removeContactsButton = new JButton("Remove Contacts");
			removeContactsButton.addActionListener(removeAction);
			l.add(removeContactsButton, GridBagManager.RIGHT);
			createContactsButton = new JButton("Create Contacts");
			l.add(createContactsButton, GridBagManager.RIGHT);
			
			btnClose = new JButton("Close");
			l.add(btnClose, GridBagManager.RIGHT);

			createContactsButton.addActionListener(createAction);
			
			// Registered on the current selection of db; removeNotify removes it again when the
			// dialog is disposed.
			mSelectionListener = new PinSelectionListener();
			Selection sel = Selection.getCurrentSelectionForDb(db);
			sel.addSelectionListener(mSelectionListener);
			
			// Sets the counts once up front, before any selection event arrives.
			updateCounts();

		}
		l.pop();
		
		UIUtil.enableEscCloseDefaultMinSize(this, btnClose, saveValuesButton);
		
		pack();
		UIUtil.center(this);
		// Runs after pack(), so the preferred size read next includes the loaded layers, and that
		// size is fixed as the minimum.
		updateLayerList();
		Dimension d = getPreferredSize();
		setPreferredSize(d);
		setMinimumSize(d);

		// The dialog is modal, so this call, and therefore the constructor, returns only after the
		// dialog is closed.
		setVisible(true);
	}

	/**
	 * Runs when the dialog is disposed on close; it unregisters the listener so that later
	 * selection changes no longer call updateCounts.
	 */
	public void removeNotify()
	{
		super.removeNotify();
		Selection sel = Selection.getCurrentSelectionForDb(db);
		if (sel != null && mSelectionListener != null)
			sel.removeSelectionListener(mSelectionListener);
	}
	
	class MyListSelectionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e) 
		{
		}
	}
	/**
	 * Matches the size label to the shape. A square is given by its side and a circle or octagon
	 * by its diameter, and the actions halve this value. MATCH_BUMP disables the field.
	 */
	class MyGeomListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e) 
		{
			if (geomList.getSelectedItem().equals(MATCH_BUMP)) {
				geomSize.setEnabled(false);
				sizeLabel.setEnabled(false);
				sizeLabel.setText("");
			} else {
				geomSize.setEnabled(true);
				sizeLabel.setEnabled(true);
				if (geomList.getSelectedItem().equals("Square"))
					sizeLabel.setText("Size");
				else
					sizeLabel.setText("Diameter");
			}
		}
	}
	
	protected void updateStatus()
	{
	}

	public static interface PopupMenuHandler
	{
		public void handlePopup(int x, int y);
	}
	
	/**
	 * Geometry mode enables the layer and shape combos and disables the template combo, and pad
	 * template mode does the reverse. geomSize and sizeLabel keep the state MyGeomListener gave
	 * them.
	 */
	protected ActionListener constructionMannerChanged = new ActionListener()
	{
		public void actionPerformed(ActionEvent e) 
		{
			if (byGeom.isSelected()) {
				toLayerList.setEnabled(true);
				fromLayerList.setEnabled(true);
				mComboPadTemplate.setEnabled(false);
				geomList.setEnabled(true);
			} else {
				toLayerList.setEnabled(false);
				fromLayerList.setEnabled(false);
				mComboPadTemplate.setEnabled(true);
				geomList.setEnabled(false);
			}
		}
	};

	/**
	 * Stores the mount layers and contact geometry on the device itself, without creating pads.
	 * The layer statements run first, so an invalid size logs a warning and returns with the
	 * layers saved but the geometry unchanged.
	 */
	protected ActionListener saveAction = new ActionListener()
	{
		public void actionPerformed(ActionEvent e) 
		{
			Unit unit = Design.getUnit(OrbitIO.getCurDb());
			Cp.exec("Device _d = DevicePath.fromEscapedString(OrbitIO.getCurDb(), \"%s\").getLast()", devicePath.escapedString());
			Cp.exec("Substrate _sFrom = _d.getSubstrate()");
			Cp.exec("Substrate _sTo = _d.getParent().getSubstrate()");
			Cp.exec("Layer _lFrom = _sFrom.getLayer(\"%s\")", ((Layer)fromLayerList.getSelectedItem()).getName());
			Cp.exec("Layer _lTo = _sTo.getLayer(\"%s\")", ((Layer)toLayerList.getSelectedItem()).getName());
			Cp.exec("_d.setMountLayer(_lTo)");
			Cp.exec("_d.setMyMountLayer(_lFrom)");

			String s = geomSize.getText();
			// Stays 0 for MATCH_BUMP, whose branch below never uses it.
			long iSize = 0L;
			if (!geomList.getSelectedItem().equals(MATCH_BUMP)) {
				if (!AFieldValidator.isValidDouble(s)) {
					ALog.logWarn(s + " is not a valid number");
					return;
				}
				// Converts the user-unit text to a long database value. Example: if this gives
				// 1001, the square spans -500 to 500 and the circle or octagon gets 500, because
				// /2L truncates.
				iSize = unit.fromUser(Double.parseDouble(s));
			}
			if (geomList.getSelectedItem().equals("Square"))
			{
				Cp.exec("com.velvevik.acl.geom.ARect _g = new com.velvevik.acl.geom.ARect(%dL, %dL, %dL, %dL)", -iSize/2L, -iSize/2L, iSize/2L, iSize/2L);
				Cp.exec("_d.setContactGeom(_g)");
				Cp.exec("unset(\"_g\")");
			}
			else if (geomList.getSelectedItem().equals("Circle"))
			{
				Cp.exec("com.velvevik.acl.geom.ACircle _g = new com.velvevik.acl.geom.ACircle(0, 0, %dL)", iSize/2L);
				Cp.exec("_d.setContactGeom(_g)");
				Cp.exec("unset(\"_g\")");
			}
			else if (geomList.getSelectedItem().equals("Octagon"))
			{
				Cp.exec("com.velvevik.acl.geom.AOctagon _g = new com.velvevik.acl.geom.AOctagon(%dL)", iSize/2L);
				Cp.exec("_d.setContactGeom(_g)");
				Cp.exec("unset(\"_g\")");
			}
			else
			{
				// Reached only for MATCH_BUMP; a null geometry is what updateLayerList reads back
				// as MATCH_BUMP.
				Cp.exec("_d.setContactGeom(null)");
			}
			Cp.exec("unset(\"_d\")");
		}
	};
	
	/**
	 * Configures a ContactPadFactory statement by statement: parent path as target, device path as
	 * source, both layer names, then a shape or a pad template, and finally makes the pads. In
	 * geometry mode MATCH_BUMP sends no contact geometry to the factory.
	 */
	protected ActionListener createAction = new ActionListener()
	{
		public void actionPerformed(ActionEvent e) 
		{
			Unit unit = Design.getUnit(OrbitIO.getCurDb());
			Cp.exec("com.velvevik.orbit.factory.ContactPadFactory _factory = new com.velvevik.orbit.factory.ContactPadFactory()");
			Cp.exec("_factory.setToPath(\"%s\")", devicePath.getParent().escapedString());
			Cp.exec("_factory.setFromPath(\"%s\")", devicePath.escapedString());
			Cp.exec("_factory.setFromLayer(\"%s\")", ((Layer)fromLayerList.getSelectedItem()).getName());
			Cp.exec("_factory.setToLayer(\"%s\")", ((Layer)toLayerList.getSelectedItem()).getName());
			
			if (byGeom.isSelected()) {
				String s = geomSize.getText();
				long iSize = 0L;
				if (!geomList.getSelectedItem().equals(MATCH_BUMP)) {
					if (!AFieldValidator.isValidDouble(s)) {
						ALog.logWarn(s + " is not a valid number");
						return;
					}
					iSize = unit.fromUser(Double.parseDouble(s));
				}
				if (geomList.getSelectedItem().equals("Square"))
				{
					Cp.exec("com.velvevik.acl.geom.ARect _g = new com.velvevik.acl.geom.ARect(%dL, %dL, %dL, %dL)", -iSize/2L, -iSize/2L, iSize/2L, iSize/2L);
					Cp.exec("_factory.setContactGeom(_g)");
					Cp.exec("unset(\"_g\")");
				}
				else if (geomList.getSelectedItem().equals("Circle"))
				{
					Cp.exec("com.velvevik.acl.geom.ACircle _g = new com.velvevik.acl.geom.ACircle(0, 0, %dL)", iSize/2L);
					Cp.exec("_factory.setContactGeom(_g)");
					Cp.exec("unset(\"_g\")");
				}
				else if (geomList.getSelectedItem().equals("Octagon"))
				{
					Cp.exec("com.velvevik.acl.geom.AOctagon _g = new com.velvevik.acl.geom.AOctagon(%dL)", iSize/2L);
					Cp.exec("_factory.setContactGeom(_g)");
					Cp.exec("unset(\"_g\")");
				}
			} else {
				// Template mode ignores geomSize and the shape combo; only the template name is
				// sent.
				PadTemplate pt = (PadTemplate)mComboPadTemplate.getSelectedItem();
				Cp.exec("_factory.setPadTemplateToUse(\"%s\");", pt.getName());
			}
			// %b writes true or false, so the flag limits pad creation to the selected pins when
			// that radio button is on.
			Cp.exec("_factory.makePadsForBumps(%b)", justSelectedPins.isSelected());
			Cp.exec("unset(\"_factory\")");
			
			// Redraws the view so the new pads appear.
			OrbitIO.getApp().refreshCurrentView(false);
		}
	};

	/**
	 * Builds a factory with the same paths and layers as createAction. It removes the current
	 * contact device first and then the placed pads, limited to selected pins when that option is
	 * chosen. The layer combos are read even when template mode has disabled them.
	 */
	protected ActionListener removeAction = new ActionListener()
	{
		public void actionPerformed(ActionEvent e) 
		{
			Cp.exec("com.velvevik.orbit.factory.ContactPadFactory _factory = new com.velvevik.orbit.factory.ContactPadFactory()");
			Cp.exec("_factory.setToPath(\"%s\")", devicePath.getParent().escapedString());
			Cp.exec("_factory.setFromPath(\"%s\")", devicePath.escapedString());
			Cp.exec("_factory.setFromLayer(\"%s\")", ((Layer)fromLayerList.getSelectedItem()).getName());
			Cp.exec("_factory.setToLayer(\"%s\")", ((Layer)toLayerList.getSelectedItem()).getName());
			
			Cp.exec("_factory.removeCurrentContactDevice()");
			Cp.exec("_factory.removeInstantiatedContactPads(%b)", justSelectedPins.isSelected());
			Cp.exec("unset(\"_factory\")");
			
			OrbitIO.getApp().refreshCurrentView(false);
		}
	};
	
	/**
	 * isPopupTrigger is checked on press, release and click because platforms differ on which of
	 * these events is the trigger.
	 */
	protected MouseListener mMouseListener = new MouseAdapter()
	{
		public void mouseClicked(MouseEvent e)
		{
			if (e.isPopupTrigger())
				popupMenu(e);
		}
		public void mousePressed(MouseEvent e)
		{
			if (e.isPopupTrigger())
				popupMenu(e);
		}

		public void mouseReleased(MouseEvent e)
		{
			if (e.isPopupTrigger())
				popupMenu(e);
		}
	};

	protected void popupMenu(MouseEvent e)
	{

	}

	/**
	 * Rejects a null path, a device whose parent path is empty and absolute, and a parent path
	 * without a substrate. dp.getParent() is assumed never to be null.
	 */
	public static boolean mountable(DevicePath dp)
	{
		if (dp == null)
			return false;
		DevicePath parentPath = dp.getParent();
		if (parentPath.isEmpty() && parentPath.getIsAbsolute())
			return false;
		Substrate parentSubstrate = parentPath.getSubstrate();
		if (parentSubstrate == null)
			return false;
		return true;
	}

	/**
	 * getPotentialContactPins returns all candidate pins first and the selected ones second.
	 * Example: 12 and 3 give "All Candidate Pins (12)" and "Just Selected Pins (3)".
	 */
	protected void updateCounts()
	{
		APair<LinkedList<HierPort>, LinkedList<HierPort>> ports =
				ContactPadFactory.getPotentialContactPins(devicePath);
		int all = ports.first.size();
		int selected = ports.second.size();
		allPins.setText(AllPinsText + " (" + all + ")");
		justSelectedPins.setText(SelectedPinsText + " (" + selected + ")");
	}

	/**
	 * Fills both combos from the two substrates in Layer.OrderComparator order. Items are appended
	 * without clearing, so it runs once, from the constructor. The from-list is reversed only when
	 * the device is not flipped: for order A,B,C an unflipped device lists C,B,A and a flipped one
	 * lists A,B,C.
	 */
	protected void updateLayerList()
	{
		LinkedList<Layer> list = null;
		DevicePath dp = devicePath;

			Substrate s = dp.getSubstrate();
			list = new LinkedList<Layer>();
			for (Layer l : s.getLayers(Layer.OrderComparator))
				list.add(l);
			if (!dp.getLast().getFlipped())
			{
				Collections.reverse(list);
			}
			for (Layer l : list)
				fromLayerList.addItem(l);
			int fromLayerSize = list.size();

			list.clear();
			s = dp.getParent().getSubstrate();
			// Inserting at index 0 always reverses the parent's layers: A,B,C becomes C,B,A.
			for (Layer l : s.getLayers(Layer.OrderComparator))
				list.add(0, l);
			for (Layer l : list)
				toLayerList.addItem(l);
			
			// With no stored layer of its own, the last from-list entry is chosen: A when
			// unflipped and C when flipped in the example above.
			if (devicePath.getLast().getMyMountLayer() != null)
				fromLayerList.setSelectedItem(devicePath.getLast().getMyMountLayer());
			else
				fromLayerList.setSelectedIndex(fromLayerSize - 1);
			// With no stored mount layer, the to-list keeps the first item added, which the combo
			// model selects by default.
			if (devicePath.getLast().getMountLayer() != null)
				toLayerList.setSelectedItem(devicePath.getLast().getMountLayer());
			
			Unit unit = Design.getUnit(OrbitIO.getCurDb());
			// Turns the stored geometry back into a shape entry and a user-unit size. A rectangle
			// gives its width, and an octagon or circle gives twice its radius, which matches the
			// halving done when saving.
			AGeom g = devicePath.getLast().getContactGeom();
			if (g == null) {
				geomList.setSelectedItem(MATCH_BUMP);
				geomSize.setText("");
			} else if (g instanceof ARect) {
				geomList.setSelectedItem("Square");
				geomSize.setText(unit.toUserStr(((ARect)g).width()));
			} else if (g instanceof AOctagon) {
				geomList.setSelectedItem("Octagon");
				geomSize.setText(unit.toUserStr(((AOctagon)g).radius() * 2));
			} else if (g instanceof ACircle) {
				geomList.setSelectedItem("Circle");
				geomSize.setText(unit.toUserStr(((ACircle)g).getR() * 2));
			}
	}

	/**
	 * Logs and returns null for a path that cannot be mounted. Because the constructor blocks, any
	 * dialog returned here is already closed.
	 */
	public static MountingMgmtDlg show(DevicePath dp)
	{
		if (!mountable(dp))
		{
			ALog.logInfo("Device Path '%s' cannot be mounted.", dp);
			return null;
		}
		return new MountingMgmtDlg(dp);
	}

	/**
	 * Renders each shape entry with its own string as the label.
	 */
	static class GeomRenderer extends DefaultListCellRenderer 
	{

		public GeomRenderer() 
		{
		}

		public Component getListCellRendererComponent(
				JList list,
				Object value,
				int index,
				boolean isSelected,
				boolean cellHasFocus) {

			Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			setText((String) value);

			return c;
		}

	}
}
