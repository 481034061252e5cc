/*
 * Builds the menu actions offered when floorplans are in the current selection, and implements
 * each one as a Swing action. The selection factory collects the selected floorplans and picks
 * actions by their count: single-floorplan actions, actions that take the whole array, and a swap
 * that only works on two. Most actions format a command string with the floorplan's key and pass
 * it to Cp.exec, then refresh the view or the interface tree. The select, zoom and show-pins
 * actions instead act directly on the selection or the canvas. Menu groups are AActionGroup
 * subclasses that build their child actions in the constructor and register them with addActions.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.FloorplanPin;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.geom.ACompositeGeom;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.AActionGroup;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.InterfaceCmds;
import com.velvevik.orbit.ObjectActionRegistry;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class FloorplanUI {

	//////////////////////////////////////////////////////////////////////
	private FloorplanUI() {}

	//////////////////////////////////////////////////////////////////////
	///
	/// selection
	///
	//////////////////////////////////////////////////////////////////////
	@SuppressWarnings({"rawtypes","unchecked"})
	public static final ObjectActionRegistry.ActionFactory<Selection> 
		ActionFactorySelection = (sel,prefs) -> {

		// cnt is the number of selected floorplans, and it decides which blocks of actions below
		// are offered.
		long cnt = 0;
		//-------------- compute number of items we can handle
		ArrayList<Floorplan> fps = new ArrayList<Floorplan>();
		// Copying the selection's floorplans into a list lets the code count them and index the
		// first one.
		for(Floorplan p : sel.get(Floorplan.class)) {
			fps.add(p);
		}
		cnt = fps.size(); 
		// With no floorplans selected, this factory adds nothing to the menu and returns an empty
		// iterator.
		if(cnt == 0) return AEmptyItr.create();

		//-------------- start to build actions
		//====================================================================
		LinkedList<Action> actions = new LinkedList<Action>();
		// The array form feeds the varargs constructors of the multi-floorplan actions.
		Floorplan[] fpsa = fps.toArray(new Floorplan[]{});
		// Actions in this block take exactly one floorplan, so they are offered only when one
		// floorplan is selected; insertion order here is menu order.
		if(cnt == 1) {
			Floorplan fp = fps.get(0);
			// With no selected device paths for this floorplan, the Select menu offers
			// unrestricted selection; otherwise it gets one pair of entries per selected path,
			// each limited to that path.
			if (sel.getSelectedPaths(fp).count() == 0) {
				actions.add(new ActionSelectFloorplanPinMenu(fp));
			} else
				actions.add(new ActionSelectFloorplanPinMenu(fp, sel.getSelectedPaths(fp)));
			actions.add(new ActionDynamicGlobMenu(fp));
				
				
			actions.add(new ActionEditFloorplanPinMenu(fp));

			actions.add(new ActionMovePinOnCursor(fp));

			actions.add(new ActionZoomToFloorplan(fp));
		}

		// Show, partition and interface contraction accept the whole array; contraction receives
		// each floorplan's own interface, in selection order.
		if(cnt > 0) {
			actions.add(new ActionShowFloorplanMenu(fpsa));
			 actions.add(new ActionPartitionFloorplanByPersonality(fpsa));
			List<Interface> intfs = fps.stream().map(Floorplan::getMyInterface).collect(Collectors.toList());
			Interface[] intfsa = intfs.toArray(new Interface[]{});
			actions.add(new InterfaceUI.ActionContractInterfaces(intfsa));
		}

		// Swap is added for two or more floorplans, but its constructor disables it unless there
		// are exactly two.
		if(cnt > 1) {

			actions.add(new ActionSwapFloorplanPin(fpsa));
		}
		return actions.iterator();
		};


	/**
	 * Interactively move the floorplan pins nearest to the center of the current view.
	 * Basically call 
	 * <code>Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.moveFloorplanInteractively(curDb(),\"%s\", \"%s\")")</code>
	 */
	public static class ActionMovePinOnCursor extends AbstractAction {
		/**
		 * Disabled at construction when the floorplan has no pins, so the menu entry is greyed
		 * out.
		 */
		protected Floorplan fp;
		public ActionMovePinOnCursor(Floorplan fp) {
			super("Move Pins on Cursor");
			this.fp = fp;
			if (fp.getNumFloorplanPins()==0)
				setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			// The probe point is the centre of the visible world rectangle; for example, bounds
			// from (0,0) to (100,50) give (50,25).
			DesignView2D view = (DesignView2D) OrbitIO.getCurView();
			ARect rect = view.getViewBounds();
			double x = rect.centerX();
			double y = rect.centerY();
			// Returns null when no device path of the floorplan is found near that point, in which
			// case only a warning is logged.
			DevicePath devPath = fp.getADevicePathNear(x, y);
			if (devPath != null) {
				// Start runs before the interactive move command, which receives the floorplan key
				// and the path string as its two %s arguments.
				Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.DoFloorplan.Start()");
				Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.moveFloorplanInteractively(curDb(),\"%s\", \"%s\")",
						fp.getKeyStr(), devPath.toString());
			} else {
				ALog.logWarn("Floorplan '" + fp.getName() +
						"' has no pins. Select a floorplan with pins to use this command.");
			}
		}
	}

	public static class ActionEditFloorplanPinMenu extends AActionGroup {
		/**
		 * Both entries get the same floorplans and differ only in mode: false adds the selected
		 * pins, true removes them.
		 */
		public ActionEditFloorplanPinMenu(Floorplan...fps) {
			putValue(AActionGroup.NAME, "Edit Pins");
			Action addSelected = new ActionEditFloorplanPin(false, fps);
			Action removeSelected = new ActionEditFloorplanPin(true,  fps);

			addActions(AUtil.arrayList(addSelected, removeSelected).iterator());					
		}
	}

	public static class ActionEditFloorplanPin extends AbstractAction {
		protected boolean isRemoveMode;
		protected Floorplan fp;
		public ActionEditFloorplanPin(boolean isRemoveMode, Floorplan...fps) {
			super(isRemoveMode ? "Remove Selected Pins" : "Add Selected Pins");
			// Only a single floorplan enables the action; with zero or several it is disabled and
			// fp stays null.
			if (fps.length == 1)
				fp = fps[0];
			else
				setEnabled(false);
			this.isRemoveMode = isRemoveMode;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Interface intf = fp.getMyInterface();
			// The interface path, floorplan key and mode are formatted into the command, with %b
			// rendering the flag as true or false.
			Cp.exec("com.velvevik.orbit.InterfaceCmds.associateSelectedPinsWithFloorplan(curDb(), \"%s\", \"%s\", %b);",
					intf.toStringPath(), fp.getKeyStr(), isRemoveMode);
			// The interface tree dialog is refreshed only if it exists, because changing pin
			// associations alters its tree and net table.
			if (InterfaceTreeUI.getTheInterfaceTreeUI()!=null) {
				InterfaceTreeUI.getTheInterfaceTreeUI().rePopulateTree();
				InterfaceTreeUI.getTheInterfaceTreeUI().refreshNetTable();
			}
			OrbitApp.getApp().refreshCurrentView(false);
		}

	}

	public static class ActionDynamicGlobMenu extends AActionGroup {
		protected Floorplan fp;

		/**
		 * The menu lists the default entry first, then a null entry, then NONE, then one entry per
		 * PORT personality of the floorplan's device template.
		 */
		public ActionDynamicGlobMenu(Floorplan fp) {
			putValue(AActionGroup.NAME, "Dynamic Glob");
			this.fp = fp;

			ArrayList<Action> actions = new ArrayList<Action>();

			//========================================
			// default action
			Action dft = new ActionDynamicGlob(fp);
			// The default entry's label is replaced by an HTML summary of the floorplan's current
			// IO personalities.
			dft.putValue(AActionGroup.NAME, defaultBtnText());
			actions.add(dft);

			Personality dftPersonality = null;
			if (fp.getIOPersonalities().size() == 1)
				fp.getIOPersonalities().getFirst();

			DeviceTemplate dt = fp.getDeviceTemplate();

			//========================================
			// dynamic globs other than the default one
			actions.add(null);
			actions.add(new ActionCustomizeDynamicGlob(fp, null)); // NONE
			Personality.getPersonalities(dt, Personality.Type.PORT).forEach(p -> {
				if(p == dftPersonality) return;	// skip the default option
				actions.add(new ActionCustomizeDynamicGlob(fp, p));
			});
			addActions(AUtil.arrayList(actions).iterator());
		}

		/**
		 * The variable added counts items already written so that commas appear only between
		 * items. For example, with NONE included and one personality A, the label becomes
		 * "Default: NONE," followed by a colour swatch and A. With neither, the label is just
		 * "Default:".
		 */
		public String defaultBtnText() {
			StringBuilder sb = new StringBuilder("<html>");
			sb.append("Default:");

			int added = 0;

			// get personality list
			if (fp.getIncludeNoneInIOPersonalityList()) {
				sb.append(" NONE");
				added += 1;
			}
			for (var p: fp.getIOPersonalities()) {
				if (added > 0)
					sb.append(",");

				added += 1;

				// Each personality is shown as a square glyph coloured with its formatted colour,
				// followed by its name.
				Color c = p.getColor();
				String coldesc = com.velvevik.acl.AColor.formatColor(c);
				sb.append(String.format(" <font color='%s'>&#9632;</font> %s",coldesc,p.getName()));
			}
			return sb.toString();
		}
	}

	public static class ActionDynamicGlob extends AbstractAction {

		protected Floorplan fp;

		/**
		 * Construction creates the interface tree dialog if it is missing, because actionPerformed
		 * reads mAllowStealing and mUseIOPads from it.
		 */
		public ActionDynamicGlob(Floorplan fp) {
			super("Dynamic Glob");
			this.fp = fp;

			if (InterfaceTreeUI.getTheInterfaceTreeUI()==null)
				InterfaceTreeUI.createDialog(OrbitIO.getMainWindow(), fp.getDb());
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The globber starts with the floorplan key, the dialog's stealing and IO-pad flags,
			// and a fixed true third argument.
			Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.startGlobber(curDb(), \"%s\", %b, true, %b);",
					fp.getKeyStr(), 
					InterfaceTreeUI.getTheInterfaceTreeUI().mAllowStealing, 
					InterfaceTreeUI.getTheInterfaceTreeUI().mUseIOPads);
		}
	}

	public static class ActionCustomizeDynamicGlob extends AbstractAction {

		protected Floorplan fp;
		protected Personality p;

		/**
		 * A null personality is the NONE entry with a plain label; any other personality gets an
		 * HTML swatch in its colour plus its name.
		 */
		public ActionCustomizeDynamicGlob(Floorplan fp, Personality p) {
			super( p == null ? "NONE" : 
				String.format("<html><font color='%s'>&#9632;</font> %s</html>", 
						com.velvevik.acl.AColor.formatColor(p.getColor()),
						p.getName()));
			this.fp = fp;
			this.p = p;

			// As in ActionDynamicGlob, the dialog must exist before actionPerformed reads its
			// flags.
			if (InterfaceTreeUI.getTheInterfaceTreeUI()==null)
				InterfaceTreeUI.createDialog(OrbitIO.getMainWindow(), fp.getDb());
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// 1. remove the floorplan from other personality lists
			// 2. include the floorplan into the specified personality list
			if (p == null) {
				// NONE
				Cp.exec("Floorplan.setIncludeNoneInIOPersonalityList(curDb(), \"%s\", %b)", fp.getKeyStr(), true);
			} else {
				// Other personalities
				fp.getIOPersonalities().forEach(ioPersonality -> {
					// Removal from every current IO personality runs before the add. Because of
					// this order, the floorplan still ends up in p even when p was already one of
					// them. The NONE branch only sets the include-NONE flag and leaves existing
					// personalities in place.
					Cp.exec("com.velvevik.orbit.ui.PersonalityUI.removeDbObjectFromPersonality(\"Floorplan\", \"%s\", \"%s\", %b);",
							fp.getKeyStr(), ioPersonality.getKeyStr(), true);
				});
				Cp.exec("com.velvevik.orbit.ui.PersonalityUI.addFloorplanToPersonality(\"Floorplan\", \"%s\", \"%s\", %b);",
						fp.getKeyStr(), p.getKeyStr(), true);
			}

			// 3. perform dynamic glob
			Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.startGlobber(curDb(), \"%s\", %b, true, %b);",
					fp.getKeyStr(), 
					InterfaceTreeUI.getTheInterfaceTreeUI().mAllowStealing, 
					InterfaceTreeUI.getTheInterfaceTreeUI().mUseIOPads);
		}
	}

	//////////////////////////////////////////////////////////////////////
	///
	/// selection
	///
	//////////////////////////////////////////////////////////////////////
	public static class ActionSelectFloorplanPinMenu extends AActionGroup {
        /**
         * The two-argument ActionSelectFloorplanPin leaves limitPath null; true selects the
         * floorplan's own pins, false selects its descendant pins.
         */
        public ActionSelectFloorplanPinMenu(Floorplan fp) {
            putValue(NAME, "Select");

            Action self = new ActionSelectFloorplanPin(fp, true);
            Action descendant = new ActionSelectFloorplanPin(fp, false);

            self.putValue(NAME, "Floorplan Pins");
            descendant.putValue(NAME, "Floorplan Descendant Pins");

            addActions(AUtil.arrayList(self, descendant).iterator());
        }

        /**
         * Each selected path gets its own pair of entries, labelled with the path, whose selection
         * is limited to that path.
         */
        public ActionSelectFloorplanPinMenu(Floorplan fp, IterableIterator<DevicePath> paths) {
            putValue(NAME, "Select");

            for (DevicePath path : paths) {
            	Action self = new ActionSelectFloorplanPin(fp, path, true);
                Action descendant = new ActionSelectFloorplanPin(fp, path, false);

            	self.putValue(NAME, String.format("Floorplan Pins (%s)", path.toString()));
            	descendant.putValue(NAME, String.format("Floorplan Descendant Pins (%s)", path.toString()));

            	addActions(AUtil.arrayList(self, descendant).iterator());

            }
        }
    }

    public static class ActionSelectFloorplanPin extends AbstractAction {
        protected Floorplan fp;
        protected boolean ioOnly;
        
        /**
         * limitPath is null unless the three-argument constructor set it, and it is passed as-is
         * to the InterfaceCmds selection call.
         */
        protected DevicePath limitPath;

        public ActionSelectFloorplanPin(Floorplan fp, boolean ioOnly) {
            super(ioOnly ? "Select Floorplan Pins" : "Select Descendant Floorplan Pins");
            this.fp = fp;
            this.ioOnly = ioOnly;
        }

        public ActionSelectFloorplanPin(Floorplan fp, DevicePath path, boolean ioOnly) {
        	// The label set by the delegated constructor is later overridden by the menu's
        	// putValue.
        	this(fp, ioOnly);
        	this.limitPath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Design currentDesign = OrbitIO.getCurDesign();
            // The current design's selection is changed directly rather than through Cp, then the
            // view is refreshed so the new selection appears.
            Selection s = currentDesign.getCurSelection();
            if(ioOnly) {

            	InterfaceCmds.selectFloorplanIOPins(s, fp, limitPath);
            } else {

            	InterfaceCmds.selectFloorplanPins(s, fp, limitPath);
            }

            OrbitApp.getApp().refreshCurrentView(false);
        }
    }

    public static class ActionZoomToFloorplan extends AbstractAction {

        protected Floorplan fp;

        public ActionZoomToFloorplan(Floorplan fp) {
            super("Zoom To");
            this.fp = fp;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        	// The hull children for every hierarchical instance of the floorplan's device template
        	// are merged into one composite, so the bounds span all instances.
        	ACompositeGeom composite = new ACompositeGeom();

			for (DevicePath devPath : fp.getDeviceTemplate().getHierarchicalInstances()) {
				AGeom cur = fp.getHull(devPath, true);
				if (cur == null) continue;
				// The assert is checked only when assertions are enabled; otherwise a hull that is
				// not an ACompositeGeom fails at the cast below.
				assert cur instanceof ACompositeGeom : ""+cur;
				ACompositeGeom hull = (ACompositeGeom) cur;
				for(AGeom g : hull.getChildren())
					composite.addChild(g);
			}

			// After 10% of slack is added, the bounds become the canvas transform's world window,
			// and a refresh redraws it.
			ARect overallBounds = composite.getBounds();
			overallBounds.changeSizeBy(0.1); // add 10% slack
			((DesignView2D) OrbitIO.getCurView()).getCanvas().getXForm().setWorld(overallBounds);
			((DesignView2D) OrbitIO.getCurView()).getCanvas().refresh();
        }
    }

    //////////////////////////////////////////////////////////////////////

    public static class ActionSwapFloorplanPin extends AbstractAction {

        protected Floorplan first;
        protected Floorplan second;

        /**
         * Enabled only when exactly two floorplans are given; otherwise first and second stay
         * null.
         */
        public ActionSwapFloorplanPin(Floorplan...fps) {
            super("Swap Pins");

            if (fps.length != 2)
            	setEnabled(false);
            else {
            	first = fps[0];
            	second = fps[1];
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The checks run in order: children, pin count, personality list, then per-personality
            // counts. The first failure logs a warning and returns without swapping.
            if(first.hasChildren() || second.hasChildren()) {
            	ALog.logWarn("Floorplan has children. Cannot swap.");
            	return;
            }
            if(first.getPinCount() != second.getPinCount()) {
                ALog.logWarn("Floorplan pin counts do not match. Cannot swap.");
                return;
            }

            List<Personality> personalities1 = first.getPersonalitiesOfPins();
            List<Personality> personalities2 = second.getPersonalitiesOfPins();
        	// List.equals compares element by element in order, so the same personalities listed
        	// in a different order also block the swap.
        	if(!personalities1.equals(personalities2)) {
        		ALog.logWarn("Floorplan pin personalities do not match. Cannot swap.");
        		return;
        	}
        	
        	// Counts are compared for each personality in the first floorplan's list; since the
        	// lists are equal, that list covers both.
        	for(Personality personality : personalities1) {
        		if(first.getPersonalityCount(personality) != second.getPersonalityCount(personality)) {
        			ALog.logWarn("Floorplan pin personality counts do not match. Cannot swap.");
        			return;
        		}
        	}

            Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.swapPins(curDb(), \"" + first.getKeyStr() + "\", \""
                    + second.getKeyStr() + "\");");
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    public static class ActionShowFloorplanMenu extends AActionGroup {

        public ActionShowFloorplanMenu(Floorplan...floorplans) {
            putValue(NAME, "Show");

            // All three entries share the same floorplan array and get shorter labels than their
            // defaults.
            Action me = new ActionShowFloorplanPin(floorplans);
            Action meAndZoom = new ActionShowZoomFloorplanPin(floorplans);
            Action rats = new ActionShowFloorplanRats(floorplans);

            me.putValue(NAME, "Me All Pins");
            meAndZoom.putValue(NAME, "Me All Pins and Zoom");
            rats.putValue(NAME, "Connections");

            addActions(AUtil.arrayList(me, meAndZoom, rats).iterator());
        }
    }

    public static class ActionShowFloorplanPin extends AbstractAction {
    	private Floorplan[] fps;
    	/**
    	 * showBounds accumulates the union of world bounds of every pin shown. It is reset to null
    	 * at the start of each run and stays null if no pin matches.
    	 */
    	private ARect showBounds;
        public ActionShowFloorplanPin(Floorplan...floorplans) {
            super("Show Me All Pins");
            // Cloning the array keeps later changes to the caller's array from affecting this
            // action.
            this.fps = floorplans.clone();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        	showBounds = null;
			for (Floorplan fp : fps)
				for (FloorplanPin fpp : fp.getPins()) {
					for (PinInstance pinInst : AIterableItr.itr(fpp.getPinInstances())) {
						Device device = pinInst.getDevice();
						// Pin instances without a device are skipped, since they have no
						// hierarchical instances to match.
						if (device == null)
							continue;

						for (DevicePath pinDevPath : device.getHierarchicalInstances()) {
							// A hierarchical instance counts only when the floorplan pin's device
							// path is an end of it; each match is added to ShowMeTheWay and merged
							// into the bounds.
							if (fpp.getDevicePath().isEndOf(pinDevPath)){
								ShowMeTheWay.addHierPin(new HierPin(pinDevPath, pinInst));
								if (showBounds == null) {
									// The first bounds object is kept and then expanded in place
									// by each later match.
									showBounds = pinInst.getWorldBounds(pinDevPath);
								} else {
									showBounds.expand(pinInst.getWorldBounds(pinDevPath));
								}
							}
						}
					}
				}
        }
        public ARect getShowBounds() {
        	return showBounds;
        }
    }

    public static class ActionShowZoomFloorplanPin extends AbstractAction {

    	private Floorplan[] fps;

        public ActionShowZoomFloorplanPin(Floorplan... floorplans) {
            super("Show Me All Pins And Zoom");
            this.fps = floorplans.clone();
        }

        @Override
        public void actionPerformed(ActionEvent e) {

        	// The show action is reused by calling it directly with a null event, and its
        	// accumulated bounds are then read back.
        	ActionShowFloorplanPin v = new ActionShowFloorplanPin(fps);
        	v.actionPerformed(null);
			ARect ans = v.getShowBounds();
			// The zoom is skipped when no pin was shown; otherwise the bounds are enlarged and set
			// as the canvas world window.
			if (ans != null) {
				ans.changeSizeBy(0.1); // Enlarge by 10%
				((DesignView2D) OrbitIO.getCurView()).getCanvas().getXForm().setWorld(ans);
				((DesignView2D) OrbitIO.getCurView()).getCanvas().refresh();
			}
        }
    }

    public static class ActionShowFloorplanRats extends AbstractAction {

        private Floorplan[] fps;

        public ActionShowFloorplanRats(Floorplan...floorplans) {
            // The default label carries the floorplan count, for example "Show Connections On
            // (2)", though the Show menu renames it "Connections".
            super(String.format("Show Connections On (%d)", floorplans.length));
            fps = floorplans.clone();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // All commands run inside one database transaction, which try-with-resources closes
            // even if a command throws.
            try(DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Show Connections On Floorplan Pins") ) {
            // The script variable _show must exist before pins are added by key; showOn then
            // displays them, and unset removes the variable afterwards.
            Cp.exec("_show = new com.velvevik.acl.edaMgrs.HConnEngine.ShowOnDevicesOrPins();");
                for(Floorplan fp : fps) {
                    for(FloorplanPin fpp : fp.getPins()) {

                        fpp.getPinInstances().forEach(pinInst -> {

                            Cp.exec("_show.addPin(\"%s\");", pinInst.getKeyStr());
                            });
                    }
                }
                Cp.exec("_show.showOn();");
                Cp.exec("unset(\"_show\");");
                OrbitIO.getApp().refreshCurrentView(false);
            }
        }
    }

    public static class ActionPartitionFloorplanByPersonality extends AbstractAction {
        private Floorplan[] fps; 
        
        public ActionPartitionFloorplanByPersonality(Floorplan... fps) {
            super("Partition by Pin Personality");
            this.fps = fps;
        }
        
        @Override
        public void actionPerformed(ActionEvent event) {
        	// One partition command is issued per floorplan, in array order.
        	for (Floorplan fp : fps) {
        		Cp.exec("com.velvevik.orbit.InterfaceCmds.partitionFloorplanByPinPersonality(curDb(), "
        				+ "\"%s\");", fp.getKeyStr());
        	}
        }
    }

	
}
