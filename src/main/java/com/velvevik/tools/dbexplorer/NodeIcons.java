/*
 * Picks the tree icon for each kind of database object, mapping template types and pin template
 * types to fixed resources and, for devices, overlaying decorations for bump direction, device
 * facing and abstract contact templates. Three values stored on the design switch those
 * decorations; each reads as on when the design is null or the value is unset, and the setters
 * change the current design by running a Cp.exec command string. Bump directions are cached per
 * template in two weak maps, one for flipped and one for unflipped devices, until resetCache
 * replaces them. The nested actions toggle each setting and then refresh all explorer panels.
 */
package com.velvevik.tools.dbexplorer;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.ui.ADecoratedIcon;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.factory.CoreFactory;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.PersonalityUI;

import java.awt.event.ActionEvent;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.UIManager;

public class NodeIcons {
	/**
	 * Keys under which the three display switches are stored as Boolean values on the design.
	 */
	final static String kShowBumpDirection = "showBumpDirection";
	final static String kShowDeviceDirection = "showDeviceDirection";
	final static String kShowContactAttribute = "showContactAttribute";
	private NodeIcons() {
	}

	public static Icon getIconForSubstrate(Substrate s) {
		// An empty inferred type falls back to the unknown icon.
		return s.getInferredType(true).map(DbExplorerPanel::getIconForTemplateType).orElse(DBEResources.ICON_UNKNOWN);
	}

	public static Icon getIconForTemplate(DeviceTemplate template) {
		// Returns null for a null template or one whose database is missing or closed.
		if (template == null || template.getDb() == null || template.getDb().closed()) {
			return null;
		}

		// A Design gets its own icon before its template type is looked at.
		if (template instanceof Design) {
			return DBEResources.ICON_DESIGNDEVICES;
		}

		Icon icon = getIconForTemplateType(template.getType());
		// The contact setting is read from the current design, while getIconForDevice reads the
		// other two settings from the template's own design.
		if(isShowContactAttribute(OrbitIO.getCurDesign()) && template.getIsAbstractContactDevice()){
			icon = getDecoratedIconForAbstrateContact(template, icon);
		}
		return icon;
	}

	private static Icon getDecoratedIconForAbstrateContact(DeviceTemplate template, Icon originIcon){
		Icon iconDecor;
		iconDecor = DBEResources.ICON_CONTACT_ATTRIBUTE;
		// The contact mark sits in the bottom right corner of the template icon.
		Icon icon = new ADecoratedIcon(originIcon, iconDecor, ADecoratedIcon.POSX.RIGHT, ADecoratedIcon.POSY.BOTTOM);
		return icon;
	}

	public static Icon getIconForTemplateType(DeviceTemplate.Type type) {
		switch (type) {
			case ENDCAP :
				return DBEResources.ICON_CORNER;
			case CORE :
				return DBEResources.ICON_CORE;
			case BUMP :
				return DBEResources.ICON_BUMP;
			case PAD :
				return DBEResources.ICON_PAD;
			case DIE :
				return DBEResources.ICON_DIE;
			case BLOCK :
				// blocks share the core icon
				return DBEResources.ICON_CORE;
			case PACKAGE :
				return DBEResources.ICON_PACKAGE;
			case COVER :
				return DBEResources.ICON_COVER;
			case LOGICAL :
				return CoreFactory.getIcon(null);
			case GROUP :
				return DBEResources.ICON_FOLDER;
			case BONDFINGER :
				return DBEResources.ICON_BONDFINGER;
			case PERSONALITY :
				return PersonalityUI.getIconForPersonalityType(Personality.Type.DEVICE);
			case INTERPOSER:
				return DBEResources.ICON_INTERPOSER;
			case BOARD:
				return DBEResources.ICON_BOARD;
			case HARDMACRO:
				return DBEResources.ICON_HARDBLOCK;
			case RING:
				return DBEResources.ICON_RING;
			case PACKAGEDDIE:
				return DBEResources.ICON_DIP;
			case MACRO:
				return DBEResources.ICON_MACRO;
			case CONTACT_DEVICE:
				return DBEResources.ICON_CONTACT_DEVICE;
			case SOFTMACRO:
				return DBEResources.ICON_SOFTBLOCK;
			// Any type without its own case gets the generic template icon.
			default :
				return DBEResources.ICON_TEMPLATE;
		}
	}

	public static void setShowBumpDirection(boolean enable) {
		// For enable false the command becomes
		// OrbitIO.getCurDesign().setValue("showBumpDirection", false), so the current design is
		// written, not a design passed in.
		Cp.exec("OrbitIO.getCurDesign().setValue(\"%s\", %s)", kShowBumpDirection, enable);
	}
	public static boolean isShowBumpDirection(Design dsn) {
		if (dsn == null) {
			return true;
		}
		Boolean showBumpDirection = (Boolean)dsn.getValue(kShowBumpDirection, Boolean.class);
		// An unset value counts as true, so only an explicit false turns the decoration off.
		return showBumpDirection == null || showBumpDirection != null && showBumpDirection ;
	}

	public static void setShowDeviceDirection(boolean enable) {
		Cp.exec("OrbitIO.getCurDesign().setValue(\"%s\", %s)", kShowDeviceDirection, enable) ;
	}

	public static boolean isShowDeviceDirection(Design dsn) {
		if (dsn == null) {
			return true;
		}
		Boolean showDeviceDirection = (Boolean)dsn.getValue(kShowDeviceDirection, Boolean.class);
		return showDeviceDirection == null || showDeviceDirection ;
	}

	public static void setShowContactAttribute(boolean enable) {
		Cp.exec("OrbitIO.getCurDesign().setValue(\"%s\", %s)", kShowContactAttribute, enable);
	}
	public static boolean isShowContactAttribute(Design dsn) {
		if (dsn == null) {
			return true;
		}
		Boolean showContactAttribute = (Boolean)dsn.getValue(kShowContactAttribute, Boolean.class);
		return showContactAttribute == null || showContactAttribute;
	}

	/**
	 * Weak keys let a cached direction go once its template is no longer reachable elsewhere.
	 */
	private static Map<DeviceTemplate, Device.BumpDir> mBumpDeviceDirection = new WeakHashMap<>();
	private static Map<DeviceTemplate, Device.BumpDir> mBumpDeviceDirectionFlipped = new WeakHashMap<>();

	// use for regenerate data..
	static void resetCache() {
		// New maps are assigned, so every direction is computed again on the next lookup.
		mBumpDeviceDirection = new WeakHashMap<>();
		mBumpDeviceDirectionFlipped = new WeakHashMap<>();
	} 

	private static Icon addDecorationBumpDirection(Icon icon, DeviceTemplate template, Device device) {
		// Only dies get a bump decoration.
		if(!device.isDie()){
			return icon;
		}
		Icon iconDecor = null;
		
		// look at cache firstly !!
		Device.BumpDir dir = device.getFlipped() ? mBumpDeviceDirectionFlipped.get(template) : mBumpDeviceDirection.get(template);
		if (dir == null) {
			dir = device.bumpDirection(true);
			if(device.getFlipped()){
				mBumpDeviceDirectionFlipped.put(template, dir);
			}else{
				mBumpDeviceDirection.put(template, dir);
			}
		}
		
		switch(dir){
		case BUMP_UP:
			iconDecor = DBEResources.ICON_BUMP_UP;
			break;
		case BUMP_DOWN:
			iconDecor = DBEResources.ICON_BUMP_DOWN;
			break;
		case BUMP_BOTH:
			iconDecor = DBEResources.ICON_BUMP_BOTH;
			break;
			// Any other direction leaves the icon without a bump mark.
			default:
		}
		if(iconDecor!=null){
			icon = new ADecoratedIcon(icon, iconDecor, ADecoratedIcon.POSX.CENTER, ADecoratedIcon.POSY.CENTER);
		}

		return icon;
	}

	private static Icon addDecorationDeviceDirection(Icon icon, DeviceTemplate template, Device device) {
		// A device must report itself as a substrate and also not be definitely not a substrate to
		// get a facing arrow.
		if(!device.getIsSubstrate()){
			return icon;
		}
		// call Device#getIsDefinitelyNotSubstrate()
		if(device.getIsDefinitelyNotSubstrate()){
			return icon;
		}

		Icon iconDecor;
		// Flipped devices get a down arrow at the bottom, others an up arrow at the top.
		if(device.getFlipped()){
			iconDecor = DBEResources.ICON_DEVICE_DN;
			icon = new ADecoratedIcon(icon, iconDecor, ADecoratedIcon.POSX.CENTER, ADecoratedIcon.POSY.BOTTOM);
		}else {
			iconDecor = DBEResources.ICON_DEVICE_UP;
			icon = new ADecoratedIcon(icon, iconDecor, ADecoratedIcon.POSX.CENTER, ADecoratedIcon.POSY.TOP);
		}

		return icon;
	}

	public static Icon getIconForDevice(Device device) {
		if (device == null)
			return null;
		if (device.getDb() == null)
			return DBEResources.ICON_INVALID;
		  
		// A device with this exact name gets the design icon regardless of its template.
		if (device.getName().equals("<Design>")) {
			return DBEResources.ICON_DESIGN;
		}

		// devices
		DeviceTemplate template = device.getTemplate();
		if (template != null) {
			Db db = template.getDb();
			Design design = Design.getDesign(db, false);
			Icon icon = getIconForTemplate(template);
			// The bump decoration is applied first, so with both switches on the facing arrow
			// wraps the already decorated icon.
			if(isShowBumpDirection(design)){
				icon = addDecorationBumpDirection(icon, template, device);
			}
			if(isShowDeviceDirection(design)){
				icon = addDecorationDeviceDirection(icon, template, device);
			}
			return icon;
		}

		return DBEResources.ICON_UNKNOWN;
	}

	public static Icon getIconForPinTemplate(PinTemplate pt) {
		if (pt == null) {
			return null;
		}
		// Pin template types are tested in turn; any other type gets the plain pin icon.
		if (pt.getType().equals(PinTemplate.Type.BUMPPAD)) {
			return DBEResources.ICON_BUMP_PIN;
		}
		if (pt.getType().equals(PinTemplate.Type.BALLPAD)) {
			return DBEResources.ICON_BALL_PIN;
		}
		if (pt.getType().equals(PinTemplate.Type.IOPAD)) {
			return DBEResources.ICON_PAD;
		}
		if(pt.getType().equals(PinTemplate.Type.BONDFINGERPAD)){
			return DBEResources.ICON_BONDFINGER;
		}
		if(pt.getType().equals(PinTemplate.Type.TSV)){
			return DBEResources.ICON_TSV;
		}
		return DBEResources.ICON_PIN;
	}

	public static Icon getIconForNet(Net net) {
		return DBEResources.ICON_NET;
	}

	public static Icon getIconForTerm(Term term) {
		return DBEResources.ICON_NET ;
	}

	public static Icon getFolderIcon() {
		return DBEResources.ICON_FOLDER;
	}

	public static Icon getIconForDbObject(DbObject dbo) {
		if (dbo instanceof Device) {
			return getIconForDevice((Device) dbo);
		} else if (dbo instanceof DeviceTemplate) {
			return getIconForTemplate((DeviceTemplate) dbo);
		} else if (dbo instanceof Net) {
			return getIconForNet((Net) dbo);
		} else if (dbo instanceof PinInstance) {
			return DBEResources.ICON_PIN;
		} else if (dbo instanceof PinTemplate) {
			return getIconForPinTemplate((PinTemplate) dbo);
		} else if (dbo instanceof Substrate) {
			return getIconForSubstrate((Substrate) dbo);
		} else if (dbo instanceof Layer) {
			return UIUtil.getScaledIcon(OrbitIcons.LAYERS, 16, 16);
		} else if (dbo instanceof Bundle) {
			return UIUtil.getScaledIcon(DBEResources.ICON_BUNDLE, 16, 16);
		} else if (dbo instanceof LayerShape) {
			// When the look and feel has no such icon, the generic object icon at the end is
			// returned.
			Icon icon = (Icon) UIManager.getIcon("CDNS.shapeIcon");

			if (icon != null) {
				return icon;
			}
		} else if (dbo instanceof Term) {
			return getIconForTerm((Term) dbo);
		} else if (dbo instanceof Wire) {
			Icon icon = (Icon) UIManager.getIcon("CDNS.wireNarrowIcon");
			if (icon != null) {
				return icon;
			}
		}
		return DBEResources.ICON_DBOBJ;
	}

	public static class ActionEnableShowBumpDirection extends AbstractAction {
		private Design mDesign;

		public ActionEnableShowBumpDirection(Design design) {
			super("Show Bump Direction");
			mDesign = design;
			// The selected state is read once here from the given design, so a checkbox menu item
			// built from this action shows the setting.
			putValue(SELECTED_KEY, isSelected());
		}

		protected boolean isSelected() {
			return isShowBumpDirection(mDesign);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Without a current design there is nothing for the command to write to, so the click
			// does nothing.
			if (OrbitIO.getCurDesign() == null) {
				return;
			}
			// The new value is the inverse of the setting read from the design given at
			// construction, written to the current design.
			setShowBumpDirection(!isSelected());
			DbExplorerPanel.refreshAll();
		}
	}


	public static class ActionEnableShowContactAttribute extends AbstractAction {
		private Design mDesign;

		public ActionEnableShowContactAttribute(Design design) {
			super("Show Contact Attribute");
			mDesign = design;
			putValue(SELECTED_KEY, isSelected());
		}

		protected boolean isSelected() {
			return isShowContactAttribute(mDesign);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (OrbitIO.getCurDesign() == null) {
				return;
			}
			// The new value is the inverse of the setting read from the design given at
			// construction; all explorer panels then refresh to redraw their icons.
			setShowContactAttribute(!isSelected());
			DbExplorerPanel.refreshAll();
		}

	}
	public static class ActionEnableShowDeviceDirection extends AbstractAction {
		private Design mDesign;

		public ActionEnableShowDeviceDirection(Design design) {
			super("Show Device Direction");
			mDesign = design;
			putValue(SELECTED_KEY, isSelected());
		}

		protected boolean isSelected() {
			return isShowDeviceDirection(mDesign);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (OrbitIO.getCurDesign() == null) {
				return;
			}
			// The new value is the inverse of the setting read from the design given at
			// construction, written to the current design, followed by a refresh of all explorer
			// panels.
			setShowDeviceDirection(!isSelected());
			DbExplorerPanel.refreshAll();
		}
	}
}
