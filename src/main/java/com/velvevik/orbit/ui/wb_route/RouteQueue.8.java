package com.velvevik.orbit.ui.wb_route;
import com.velvevik.acl.AColor;
import com.velvevik.acl.AHashCollection;
import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.RuleSetMgr;
import com.velvevik.orbit.ui.OrbitIcons;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class RouteQueue extends JPanel {

    /**
     * Route completion as shown by the status column icon: green, orange or red.
     */
    public static enum CompletionStatus
    {
        All, Partial, None
    };
    
    // This is the map of Personality -> RoutePersonalizer.
    // It starts off as empty.
    protected static WeakHashMap<Personality, RoutePersonalizer> mPersonality2Personalizer = new WeakHashMap<Personality, RoutePersonalizer>();
    public RouteQueueModel mRouteQueueModel;

    // These define the columns in the table.
    protected int routeStatusColumn = 0;
    protected int ignoreRouteColumn = 1;
    protected int netNameColumn = 2;
    protected int fromPadNameColumn = 3;
    protected int toPadNameColumn = 4;
    protected int lengthNameColumn = 5;
    protected int hintThreatenColumn = 6;
    protected int ruleNameColumn = 7;

    // Rendering modes.
    // This is the mode used for rendering.
    protected String fromPadShowMode = "Show Device Name";
    protected String toPadShowMode = "Show Net Name";
    protected String lengthMode = "Show Manhatten Length";

    HierPort editingToPin = null;

    static boolean showSubstrateNetName = true;

    // This is the representation of a row in the 'route queue' table.
    protected class RouteQueueRow {
        // The personality whose route is shown here.
        Personality per;
        // The from/to of the route.
        SchedConn fromto;
        // Whether this row is highlighted.
        boolean toggleFlag;
        // The Device Template that does the routing.
        DeviceTemplate routingTemplate;
        // Whether this row is being edited.
        boolean editing = false;
        

        /**
         * @return the net which this row is about
         */
        public Net getNet() {
            // Null unless port A and its DPort are both present.
            if ((fromto.getHierPortA() != null) && (fromto.getHierPortA().getDPort() != null))
                return fromto.getHierPortA().getSubstrateNet();
            else
                return null;
        }
    }

    
    /**
     * Rebuilds every SchedConn of the personality. Each route pin is paired with the nearest to
     * pad on the same substrate net, subject to the rule set's routes-per-pin limit. Logs a
     * warning and returns when the key matches no personality.
     */
    public static void deriveDefaultAssignments(String pKeyStr) {
        Design design = OrbitIO.getCurDesign();
        Db db = design.getDb();
        Personality p = Personality.getByKeyStr(db, pKeyStr);

        if (p == null) {
            ALog.logWarn("Invalid Personality '%s'.", pKeyStr);
            return;
        }
        
        // Build up list of to Pads by substrate net, then pick the closest
        // available one...
        AHashCollection<Net,HierPin> net2ToPads = new AHashCollection<Net,HierPin>();

        // Remove all existing SchedConns before deriving.
        LinkedList<SchedConn> toBeRemoved = new LinkedList<SchedConn>();
        for (SchedConn sc : p.getSchedConns()) {
            toBeRemoved.add(sc);
        }
        for (SchedConn sc : toBeRemoved) {
            sc.deleteFromDb();
        }
        
        for (PinInstance fromPad : PinInstance.getRoutePins(p)) {
            // We have a route pad.
            // Get all pins connected to its net.
            DevicePath pathToRoutingSubstrate = fromPad.getDevice().getADevicePath();
            List<HierPin> cList = NetMap.getConnectedDevicePathPorts(fromPad.getNet(), pathToRoutingSubstrate);
            Substrate theSubstrate = p.getOwner().getSubstrate();
            for (HierPin toPad : cList) {
                // Note that cList will have pad on both substrate as well as the pad we started from.
                // (If the routing substrate has the toPad that is).
                // So, check if the connected pin is on the same substrate as the routing substrate.
                PinTemplate dtp = toPad.getPinTemplate();
                // Keep only pins on the personality owner's substrate whose type matches the
                // personalizer's to-pin type. cList also holds the starting pad, and this test
                // drops it when it sits on another substrate.
                if ((dtp.getSubstrate() == theSubstrate) &&
                    (toPad.getPin().getType() == mPersonality2Personalizer.get(p).getToPinType()))
                    net2ToPads.add(toPad.getSubstrateNet(), toPad );
            }
        }
        
        // Routes already assigned to each to pin. The map is shared by every from pad, so the
        // per-pin limit holds across the whole personality, not per net.
        HashMap<HierPin,Integer> wiresOnPin = new HashMap<HierPin,Integer>();
        
        // Now, for each 'from pad' select a 'to pad'.
        for (PinInstance fromPad : PinInstance.getRoutePins(p)) {
            boolean toPadFound = false;
            HierPin dppFromPad = null;
            DevicePath fromPadPath = fromPad.getDevice().getADevicePath();
            dppFromPad = new HierPin(fromPadPath, fromPad);

            SchedConn sc = new SchedConn();
            sc.setOwner(p);
            sc.setPortA(fromPadPath, fromPad.getPinTemplate().getFirstPortTemplate());
            // The SchedConn is added to the Db before a destination is looked for. A from pad with
            // no candidates, or with no applicable rule set, still gets a row with only port A
            // set.
            p.getDb().add(sc);

            Net net = dppFromPad.getSubstrateNet();
            HierPin bestPin = null;
            Long bestDist = null;
            // No candidate to pads on this net, so port B stays unset and no warning is logged.
            if (net2ToPads.get(net) == null) {
                continue;
            }
            // Pick the pad closest to the route pin (or free one).
            RuleSet rs = RuleSetMgr.getMyRuleSet(fromPad);

            if ((rs != null) && (isRuleSetApplicable(p, rs))) {

                // -1 means no limit on routes per pin.
                int maxRoutesForNet = 1;
                Constraint.MaxRoutesPerBump mrp = (Constraint.MaxRoutesPerBump) RuleSetMgr.getConstraintValue(rs, Constraint.MAX_WIRE_PER_PIN, null);
                if (mrp == Constraint.MaxRoutesPerBump.All) {
                    maxRoutesForNet = 1;
                } else if (mrp == Constraint.MaxRoutesPerBump.One) {
                    maxRoutesForNet = 1;
                } else if (mrp == Constraint.MaxRoutesPerBump.Two) {
                    maxRoutesForNet = 2;
                } else if (mrp == Constraint.MaxRoutesPerBump.Three) {
                    maxRoutesForNet = 3;
                } else {
                    // A null constraint value, or any value not listed above, lands here and gives
                    // no per-pin limit.
                    maxRoutesForNet = -1;
                }
                
                for (HierPin toPin : net2ToPads.get(net)) {
                    if (wiresOnPin.get(toPin) == null)
                        wiresOnPin.put(toPin, 0);
                    int cur = wiresOnPin.get(toPin);
                    // A pin is skipped once one more route would pass the limit. With a limit of
                    // 2, a pin holding 2 routes is skipped because 2+1 > 2. A limit of -1 never
                    // skips.
                    if ((maxRoutesForNet != -1) && cur+1 > maxRoutesForNet)
                        continue;
                    long thisDist = dppFromPad.getSubstrateLoc().distance(toPin.getSubstrateLoc());
                    // The strict less-than means a tie keeps the pin found first in the
                    // collection's iteration order.
                    if ((bestDist == null) || (thisDist < bestDist)) {
                        bestDist = thisDist;
                        bestPin = toPin;
                    }
                }
                if (bestPin != null) {
                    sc.setPortB(bestPin.getPath(), bestPin.getPinTemplate().getFirstPortTemplate());
                    toPadFound = true;
                    wiresOnPin.put(bestPin, wiresOnPin.get(bestPin)+1);
                }
                if (toPadFound == false) {
                    ALog.logWarn("No destination pin found for " + dppFromPad.toString());
                }
            }
        }
        
        resetOrder(p);
        scChanged();
    }

    
    
    public static boolean hasARoute(HierPin originalHierPin) {
		if(originalHierPin == null || originalHierPin.getPin() == null) {	
			return false;
		}
		AGeom wordlShapeGeom = null;
    	HierPin connectingPin = originalHierPin;
    	DevicePath path = originalHierPin.getPath();
    	// When the pin connects out through a via, search from the via's pin and device path
    	// instead.
    	PinInstance via = originalHierPin.getPin().getFirstExternallyConnected();
    	if (via != null) {
    		path = via.getDevice().getADevicePath();
    		connectingPin = new HierPin(path, via);
    	}
    	for (Layer l : connectingPin.getPath().getSubstrate().getLayers()) {
            wordlShapeGeom = connectingPin.getPin().getWorldShapeOnLayer(path, l);    			
    		if (wordlShapeGeom == null) {
    			continue;
    		}
    		ARect r = wordlShapeGeom.getBounds();
    		
    		// find any assigned route
    		Net top = connectingPin.getSubstrateNet();
    		for (Wire w : top.getWires()) {

    			// A wire counts when either end point lies inside the pin's bounding box on some
    			// layer, and only when a rule set applies to that wire.
    			if (r.contains(w.getPath().getFirstPoint()) || r.contains(w.getPath().getLastPoint())) {
    				if(RuleSetMgr.getMyRuleSet(w)!= null) {
    					return true;
    				}
    			}
    		}			
		}
    	// No layer had a shape for the pin, or no wire of its substrate net ended on one with a
    	// rule set.
    	return false;
	}

    public static boolean hasARouteFromBundle(Bundle b, HierPin originalHierPin) {
    	Wire wire = Bundle.getARouteFromBundle(b, originalHierPin);
    	return wire != null;
    }

    /**
     * No port A, or no routes at all, gives None.
     */
    public static CompletionStatus getCompletionStatus(SchedConn sc) {
        HierPort fromPad = sc.getHierPortA();
        
        if (fromPad != null) {
            
            LinkedList<Wire> wires = WbFcFeasibilityUI.getRoutes(sc);
            if (wires == null || wires.isEmpty()) {
            	return CompletionStatus.None;
            }

            if (sc.getHierPortA().second != null &&                       
                sc.getHierPortA().first != null) {
                RuleSet rs = RuleSetMgr.getMyRuleSet(sc.getHierPortA().getPin());
                // No rule set means no layer requirement, so any existing route counts as
                // complete.
                if (rs == null) {
                	return CompletionStatus.All;
                } else {
	                // Secondary layer or no?
	                Layer secondaryLayer = (Layer) RuleSetMgr.getConstraintValue(rs, Constraint.SEC_ROUTE_LAYER, null);
	
	                if (secondaryLayer != null)
	                {
	                    // With a secondary layer, exactly two routes is complete and one is
	                    // partial. Three or more fall through to None at the end.
	                    if (wires.size() == 2) {
	                    	// 2 wires required
	                    	return CompletionStatus.All;
	                    } else if (wires.size() == 1) {
	                    	return CompletionStatus.Partial;
	                    }
	                } else {
	                    // No Secondary Layer. We are done, anyways.
	                	if (wires.size() >= 1) {
	                		// 1 is ok in this case
	                		return CompletionStatus.All;
	                	}
	                }
                }
            }
        }        
        return CompletionStatus.None;
    }

    public static void removeRoute(Db db, String schedConnKeyStr,
			boolean removeVias, Bundle b) {
    	SchedConn sc = (SchedConn) db.getByKeyStr(SchedConn.class, schedConnKeyStr);
                
        HierPort fromPad = sc.getHierPortA();
        if (fromPad != null) {              
            LinkedList<Wire> wires = WbFcFeasibilityUI.getRoutes(sc);     
            for (Wire wire : wires) {
            	// Wires are deleted only when a bundle is given and owns them. With a null bundle
            	// no wire is removed, though vias still are when asked.
            	if(b != null)
            	{
            		if (b.isMyWire(wire)) {
            			// A wire already removed from the Db is skipped.
            			if (wire.getDb() != null) {
            				wire.deleteFromDb();
            			} 
            		}
            	}
            }

            if (removeVias) {
	            // also remove vias
            	LinkedList<PinTemplate> toBeDeletedVias = new LinkedList<PinTemplate>();
		        for (PinInstance via: ((PinInstance) sc.getDPPA().second).getExternallyConnected()) {
		            	toBeDeletedVias.add(via.getPinTemplate());
		        }
		        for (PinTemplate via: toBeDeletedVias) {
            		if (via.getDb() != null) {
            			via.deleteFromDb();
            		}            		
		        }
            }
        }
	}

    /**
     * Counts the other rows whose straight A-to-B segment in world coordinates crosses this row's
     * segment. Rows without both ends, and the row itself, are not counted.
     */
    public static int computeSchedConnCross(RouteQueueRow rqr,
            List<RouteQueueRow> arr) {
        if (rqr.fromto.getDPPA() == null || rqr.fromto.getDPPB() == null) {
            return 0;
        }

        int ret = 0;
        ALine l = new ALine(fullPathHierPin(rqr.fromto.getDPPA()).getWorldLoc(), fullPathHierPin(rqr.fromto.getDPPB())
                .getWorldLoc());

        for (RouteQueueRow r : arr) {
            if (r == rqr || !r.fromto.isValidBoth()) {
                continue;
            } else {
                ALine t = new ALine(fullPathHierPin(r.fromto.getDPPA()).getWorldLoc(), fullPathHierPin(r.fromto
                        .getDPPB()).getWorldLoc());

                if (t.intersects(l)) {
                    ret++;
                }
            }
        }
        return ret;
    }


    public class RouteQueueCellRenderer extends DefaultTableCellRenderer {

        protected ArrayList<PinTemplate> ioPorts = null;
        protected DeviceTemplate lastDT = null;
        
        @Override
        public Component getTableCellRendererComponent(JTable table, Object o, boolean isSelected, boolean hasFocus,
                int row, int column) {

            super.getTableCellRendererComponent(table, o, isSelected, hasFocus, row, column);

            RouteQueueRow rqr = mRouteQueueModel.getRow(row);
            // Alpha 100 gives a semi-transparent green.
            Color lightGreen = new Color(0, 255, 0, 100);

            // The renderer component is reused for every cell, so icon, text, colors and tooltip
            // are reset here. Otherwise values from the previous cell would carry over.
            setIcon(null);
            setText(null);
            setForeground(Color.black);
            setBackground(rqr.toggleFlag ? lightGreen : Color.white);
            setToolTipText("");
            Wire w = null;
            HierPort fromPort = rqr.fromto.getHierPortA();
            boolean noFromPort = true;

            
            SchedConn sc = rqr.fromto;

    		// A row whose SchedConn has left the Db shows only this marker.
    		if (sc.getDb() == null) {
    			  setText("[Not in Db]");
    			  return this;
    		}
    		if ((fromPort != null) && (fromPort.getDPort() != null)) {
    			noFromPort = false; 
                LinkedList<Wire> wires = WbFcFeasibilityUI.getRoutes(sc);     
                // Only the first route feeds the length columns.
                if (wires.size() > 0) {
                	w = wires.get(0);
                } 
    		}

            // Selection overrides the toggle highlight. The unused-net yellow below is set later,
            // so it overrides selection.
            if (isSelected) {
                setBackground(Color.orange);
            }

            if (column == routeStatusColumn) {
            	CompletionStatus cs = getCompletionStatus(sc);
            	AColorIcon icon = null;
            	if (cs == CompletionStatus.All) {
            		icon = new AColorIcon(16, Color.GREEN);
            	} else if (cs == CompletionStatus.None) {
            		icon = new AColorIcon(16, Color.RED);
            	} else if (cs == CompletionStatus.Partial) {
            		icon = new AColorIcon(16, Color.ORANGE);
            	} 
            	   
            	if (icon != null) {
                    icon.setWhiteBackground(false);
                    setIcon(icon);
                }
            }
            
            if (column == ignoreRouteColumn) {
                if (getIgnore(rqr.fromto)) {
                    setIcon(OrbitIcons.LOCK);
                }
            }

            if (column == netNameColumn) {
            	if (!noFromPort) {
	                Net n = (rqr.fromto.getHierPortA().getSubstrateNet());
	                if (showSubstrateNetName) {
		                setText(n.getName());
	                } else {
	                	setText(rqr.fromto.getHierPortA().getTopMostNet().getName());
	                }
	                
	                if (n.isUnused()) {
	                    setBackground(Color.yellow);
	                }
	                // Add ordering text.
	                int before = 0;
	                // Route order is the number of non-ignored rows above this one. It is
	                // recomputed over all earlier rows for every render of this cell.
	                for (int r = 0; r < row; r++) {
	                    if (!getIgnore(mRouteQueueModel.getRow(r).fromto)) {
	                        before++;
	                    }
	                }
	                setToolTipText("Route Order " + before);
            	}
            	
            } else if (column == ruleNameColumn) {
            	
            	if (sc.getHierPortA() != null &&
                    sc.getHierPortA().second != null &&                       
                    sc.getHierPortA().first != null) {
                    RuleSet rs = RuleSetMgr.getMyRuleSet(sc.getHierPortA().getPin());
                    if (rs != null && isRuleSetApplicable(rqr.per, rs)) {
                    	setForeground(rs.getColor());
                    	setText(rs.getName());
                    }
                }
            	
            } else if (column == lengthNameColumn) {
                ALine l = sc.getLineIncludingViaToIOPad();
                Long length = null;

                if (l != null) {
                    // Manhattan length |dX| + |dY|. dX = -3 and dY = 4 give 7.
                    length = Math.abs(l.dX()) + Math.abs(l.dY());
                }
                setText("");
                if (l != null) {
                    Unit unit = Design.getUnit(OrbitIO.getCurDb());
                    // Modes are matched by exact string. A lengthMode matching none of the named
                    // modes falls to the percentage branch.
                    if (lengthMode.equals("Show Manhatten Length")) {
                        setText(unit.toUserStr(length.longValue()));
                    } else if (lengthMode.equals("Show Route Length")) {
                        if (w != null) {
                            setText(unit.toUserStr(w.getLength()));
                        }
                    } else if (lengthMode.equals("Show Route Resistance")) {
                        if (w != null) {
                        	Layer layer = w.getLayer();
                            double r = layer.getResistance();
                            double width = w.getWidth();
                            double tl = w.getLength();
                            // Resistance is r * length / width. For example r = 0.05, length 1000,
                            // width 10 gives 5.0.
                            double tr = r*tl/width;
                            setText(Double.toString(tr));
                        }
                    } else {
                    	if (w != null) {
	                        double tl = w.getLength();
	                        double ml = length.longValue();
	                        // Manhattan length as a percentage of routed length. Manhattan 800
	                        // with route 1000 gives 80. A zero route length gives Infinity, which
	                        // Math.round turns into Long.MAX_VALUE.
	                        long e = Math.round(ml/tl*100);
	                        setText(Long.toString(e));
                    	}
                    }
                }
                
            } else if (column == fromPadNameColumn) {

                String text = "?";
                if (rqr.fromto.getHierPortA() != null && rqr.fromto.getHierPortA().getDPort() != null) {
                    if (fromPadShowMode.equals("Show Net Name")) {
                        text = rqr.fromto.getHierPortA().getSubstrateNet().getName();
                    } else if (fromPadShowMode.equals("Show Device Name")) {
                        text = "";
                        DevicePath dp = rqr.fromto.getDevicePathA();
                        // An empty device path means the pin is on the root, so the root
                        // template's instance name is shown. Otherwise the last device on the path
                        // is named.
                        if (dp.isEmpty()) {
                            DeviceTemplate dt = dp.getRoot();
                            if (dt != null) {
                                text = dt.getAnInstance().getName();
                            }
                        } else {
                            text = dp.getLast().getName();
                        }
                    } else if (fromPadShowMode.equals("Show Path Name")) {
                        text = rqr.fromto.getHierPortA().getPath().toString();
                    } else if (fromPadShowMode.equals("Show Pin Name")) {
                        text = rqr.fromto.getHierPortA().getDPort().getPinTemplate().getName();
                    }
                    // A colored square marks a from pad whose net belongs to a diff-pair
                    // personality.
                    Personality p = Net.isDiffPair(rqr.fromto.getHierPortA().getNet(),rqr.fromto.getHierPortA().getPath()); 
                    if (p != null) {
                        setIcon(new AColorIcon(10, 10, p.getColor()));
                    } else {
                        setIcon(null);
                    }
                } else {
                    text = "Not Assigned";
                }
                
                setText(text);
                
            } else if (column == toPadNameColumn) {

                String text = "?";
                // While a row is being edited, the pending editingToPin is shown in blue instead
                // of the stored port B.
                if (rqr.editing == true) {
                    setForeground(Color.BLUE);

                    if (toPadShowMode.equals("Show Net Name")) {
                        text = editingToPin.getSubstrateNet().getName();
                    } else if (toPadShowMode.equals("Show Device Name")) {
                        text = "";
                        DevicePath dp = editingToPin.getPath();
                        if (dp.size() == 0) {
                            DeviceTemplate dt = dp.getRoot();
                            if (dt != null) {
                                text = dt.getAnInstance().getName();
                            }
                        } else {
                            text = dp.getLast().getName();
                        }
                    } else if (toPadShowMode.equals("Show Path Name")) {
                        text = editingToPin.getPath().toString();
                    } else if (toPadShowMode.equals("Show Pin Name")) {
                        text = editingToPin.getDPort().getPinTemplate().getName();
                        // Fall back to the port's key string when the pin template has no name.
                        if (text.isEmpty()) {
                            text = editingToPin.getDPort().getKeyStr();
                        }
                    }
                    setText(text);
                    
                } else {
                    if (rqr.fromto.getPathB() != null && rqr.fromto.getHierPortB().getDPort() != null && rqr.fromto.getHierPortB().getPath() != null) {
                        if (toPadShowMode.equals("Show Net Name")) {
                            text = rqr.fromto.getHierPortB().getSubstrateNet().getName();
                        } else if (toPadShowMode.equals("Show Device Name")) {
                            text = "";
                            DevicePath dp = rqr.fromto.getHierPortB().getPath();
                            if (dp.size() == 0) {
                                DeviceTemplate dt = dp.getRoot();
                                if (dt != null) {
                                    text = dt.getAnInstance().getName();
                                }
                            } else {
                                text = dp.getLast().getName();
                            }
                        } else if (toPadShowMode.equals("Show Path Name")) {
                            text = rqr.fromto.getHierPortB().getPath().toString();
                        } else if (toPadShowMode.equals("Show Pin Name")) {
                            text = rqr.fromto.getHierPortB().getDPort().getPinTemplate().getName();
                        }
                        PinInstance pi = rqr.fromto.getHierPortB().getPin();
                        Personality p = pi.getPersonality();
                        if (p != null) {
                            setIcon(new AColorIcon(10, 10, p.getColor()));
                        } else {
                            setIcon(null);
                        }
                    } else {
                        text = "Not Assigned";
                    }
                    
                    setText(text);

                }
                
            } else if (column == hintThreatenColumn) {
				// Rows that are not part of a diff pair count as adjacent. A diff-pair row is
				// flagged unless the row just above or just below belongs to the same diff-pair
				// personality.
				boolean diffPairAdj = true;
				
				Personality p = rqr.fromto.isValidBoth() ? Net.isDiffPair(rqr.fromto.getHierPortA().getNet(),rqr.fromto.getHierPortA().getPath()) : null;
                if (p != null) {
                	diffPairAdj = false;
                	Personality q = null;
                	if (row - 1 >= 0) {
                    	RouteQueueRow prev = mRouteQueueModel.getRow(row - 1);
                    	q = Net.isDiffPair(prev.fromto.getHierPortA().getNet(),prev.fromto.getHierPortA().getPath());
                            if (p.equals(q)) {
                            	diffPairAdj = true;
                    	}
                		}
                	if (! diffPairAdj) {
                		if (row + 1 < mRouteQueueModel.getRowCount()) {		
                			RouteQueueRow next = mRouteQueueModel.getRow(row + 1);
                			q = Net.isDiffPair(next.fromto.getHierPortA().getNet(),next.fromto.getHierPortA().getPath());
                			if (p.equals(q)) {
                				diffPairAdj = true;
                        	}
                		}
                	}
                }
                
                if (! diffPairAdj) {
                	setIcon(new AColorIcon(16, AColor.RED));
                	setText("Diff Pair");
                } else {
	                int cross = computeSchedConnCross(rqr, mRouteQueueModel.routeQueueRows);
	                AColorIcon icon = null;
	                if (cross == 0) {
	                	icon = new AColorIcon(16, AColor.GREEN);
	                } else if (cross < (mRouteQueueModel.routeQueueRows.size()/2)) {
	                	icon = new AColorIcon(16, AColor.ORANGE);
	                } else {
	                	icon = new AColorIcon(16, AColor.RED);
	                }
	                
	                // Always non-null here, since every branch above creates an icon.
	                if (icon != null) {
	                	icon.setWhiteBackground(false);
	                }
	                setIcon(icon);
					
					if (cross > 0) {
						setText(""+cross);
					}
                }
            }

            return this;

        }
    }
    
}
