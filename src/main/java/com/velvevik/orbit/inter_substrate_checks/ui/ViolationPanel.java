/*
 * Builds the Swing detail panels for inter-substrate check violations. getViolationPanel picks a
 * panel class from the runtime type of the violation. Each panel stacks a description label above
 * nested info panels for pin maps, pins, ports, contact layers or CSV entries, and then fixes its
 * minimum size to its preferred size. Pin and port info panels are cached in static maps keyed by
 * HierInst, so the same pin or port on the same path yields the same instance. Their select,
 * show-me and zoom buttons act on the Db's current Selection, on ShowMeTheWay, and on the current
 * 2D design view.
 */
package com.velvevik.orbit.inter_substrate_checks.ui;

import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.automation.pinMap.PinMapCsvReader;
import com.velvevik.orbit.inter_substrate_checks.NetMappingCheck;
import com.velvevik.orbit.inter_substrate_checks.PinCountMismatchCheck;
import com.velvevik.orbit.inter_substrate_checks.PinDirectionCheck;
import com.velvevik.orbit.inter_substrate_checks.PinMapCheck;
import com.velvevik.orbit.inter_substrate_checks.PinOffsetCheck;
import com.velvevik.orbit.inter_substrate_checks.PinUnmappedCheck;
import com.velvevik.orbit.inter_substrate_checks.PortContactCheck;
import com.velvevik.orbit.inter_substrate_checks.ReferenceCsvCheck;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Static factory holder: every panel type is a public static nested class, and callers use
 * getViolationPanel instead of constructing panels directly.
 */
public class ViolationPanel {
    /**
     * Runs the instanceof tests in order and returns the panel for the first type that matches. A
     * violation of any other type, or a null violation, falls through every test and returns null,
     * so callers must handle a null panel.
     */
    public static JPanel getViolationPanel(PinMapCheck.Violation violation) {
        if (violation instanceof NetMappingCheck.NetMappingViolation) {
            return getNetMappingViolationPanel(violation);
        } else if (violation instanceof PinDirectionCheck.PinDirectionViolation) {
            return getPinDirectionViolationPanel(violation);
        } else if (violation instanceof PinCountMismatchCheck.PinCountMismatchViolation) {
            return getPinCountMismatchViolationPanel(violation);
        } else if (violation instanceof PinUnmappedCheck.PinUnmappedViolation) {
            return getPinUnmappedViolationPanel(violation);
        } else if (violation instanceof PortContactCheck.PortContactViolation) {
            return getPortContactViolationPanel(violation);
        } else if (violation instanceof ReferenceCsvCheck.CsvInputViolation) {
            return getCsvInputViolationPanel(violation);
        } else if (violation instanceof ReferenceCsvCheck.CsvFloatingPinViolation) {
            return getCsvFloatingPinViolationPanel(violation);
        } else if (violation instanceof ReferenceCsvCheck.CsvPinCountMismatchViolation) {
            return getCsvPinCountMismatchViolationPanel(violation);
        } else if (violation instanceof ReferenceCsvCheck.CsvPinLayerViolation) {
            return getCsvPinLayerViolationPanel(violation);
        } else if (violation instanceof ReferenceCsvCheck.CsvRemovedViolation) {
            return getCsvRemovedViolationPanel(violation);
        } else if (violation instanceof ReferenceCsvCheck.CsvAddedViolation) {
            return getCsvAddedViolationPanel(violation);
        } else if (violation instanceof PinOffsetCheck.PinOffsetViolation) {
            return getPinOffsetViolationPanel(violation);
        }
        return null;
    }

    /**
     * Each typed helper asserts the type and then casts. The assert only runs when assertions are
     * enabled; without them, a wrong type fails at the cast with a ClassCastException.
     */
    protected static JPanel getNetMappingViolationPanel(PinMapCheck.Violation violation) {
        assert violation instanceof NetMappingCheck.NetMappingViolation;
        // Builds a fresh panel on each call instead of going through NetMappingViolationPanel.get,
        // so repeated calls give distinct panels.
        return new NetMappingViolationPanel((NetMappingCheck.NetMappingViolation) violation);

    }



    /**
     * Same assert-and-cast pattern, building a new PinDirectionViolationPanel on each call.
     */
    protected static JPanel getPinDirectionViolationPanel(PinMapCheck.Violation violation) {
        assert violation instanceof PinDirectionCheck.PinDirectionViolation;
        return new PinDirectionViolationPanel((PinDirectionCheck.PinDirectionViolation) violation);

    }

    /**
     * Same pattern, building a new PinCountMismatchViolationPanel on each call.
     */
    protected static JPanel getPinCountMismatchViolationPanel(PinMapCheck.Violation violation) {
        assert violation instanceof PinCountMismatchCheck.PinCountMismatchViolation;
        return new PinCountMismatchViolationPanel((PinCountMismatchCheck.PinCountMismatchViolation) violation);

    }

    /**
     * Same pattern, building a new PinUnmappedViolationPanel on each call.
     */
    protected static JPanel getPinUnmappedViolationPanel(PinMapCheck.Violation violation) {
        assert violation instanceof PinUnmappedCheck.PinUnmappedViolation;
        return new PinUnmappedViolationPanel((PinUnmappedCheck.PinUnmappedViolation) violation);

    }

    /**
     * Unlike the other helpers, this one goes through the cached factory, so asking twice for an
     * equal violation returns the same panel instance.
     */
    protected static JPanel getPortContactViolationPanel(PinMapCheck.Violation violation) {
        assert violation instanceof PortContactCheck.PortContactViolation;
        return PortContactViolationPanel.get((PortContactCheck.PortContactViolation) violation);
    }

    /**
     * The CSV helpers are private and follow the same assert, cast and construct steps.
     */
    private static JPanel getCsvInputViolationPanel(PinMapCheck.Violation violation) {
        assert violation instanceof ReferenceCsvCheck.CsvInputViolation;
        return new CsvInputViolationPanel((ReferenceCsvCheck.CsvInputViolation) violation);

    }

    private static JPanel getCsvFloatingPinViolationPanel(PinMapCheck.Violation violation) {
        assert violation instanceof ReferenceCsvCheck.CsvFloatingPinViolation;

        return new CsvFloatingPinViolationPanel((ReferenceCsvCheck.CsvFloatingPinViolation) violation);
    }

    private static JPanel getCsvPinCountMismatchViolationPanel(PinMapCheck.Violation violation) {
        assert violation instanceof ReferenceCsvCheck.CsvPinCountMismatchViolation;

        return new CsvPinCountMismatchViolationPanel((ReferenceCsvCheck.CsvPinCountMismatchViolation) violation);
    }

    private static JPanel getCsvPinLayerViolationPanel(PinMapCheck.Violation violation) {
        assert violation instanceof ReferenceCsvCheck.CsvPinLayerViolation;

        return new CsvPinLayerViolationPanel((ReferenceCsvCheck.CsvPinLayerViolation) violation);
    }

    private static JPanel getCsvRemovedViolationPanel(PinMapCheck.Violation violation) {
        assert violation instanceof ReferenceCsvCheck.CsvRemovedViolation;

        return new CsvRemovedViolationPanel((ReferenceCsvCheck.CsvRemovedViolation) violation);
    }

    private static JPanel getCsvAddedViolationPanel(PinMapCheck.Violation violation) {
        assert violation instanceof ReferenceCsvCheck.CsvAddedViolation;

        return new CsvAddedViolationPanel((ReferenceCsvCheck.CsvAddedViolation) violation);
    }

    private static JPanel getPinOffsetViolationPanel(PinMapCheck.Violation violation) {
        assert violation instanceof PinOffsetCheck.PinOffsetViolation;

        return new PinOffsetViolationPanel((PinOffsetCheck.PinOffsetViolation) violation);
    }

    /**
     * Shows a pin map whose two pins touch but have no net mapping, using a single PinMapInfoPanel
     * beneath the message.
     */
    public static class NetMappingViolationPanel extends JPanel {
        /**
         * Cache from violation to panel. Lookups depend on the violation type's equals and
         * hashCode, so two equal violations share one panel.
         */
        static HashMap<NetMappingCheck.NetMappingViolation, NetMappingViolationPanel> violation2Panel = new HashMap<>();
        NetMappingCheck.NetMappingViolation mViolation;

        /**
         * Returns the cached panel when there is one. Otherwise it builds a panel, stores it, and
         * returns it.
         */
        static NetMappingViolationPanel get(NetMappingCheck.NetMappingViolation violation) {
            NetMappingViolationPanel panel = violation2Panel.get(violation);
            if (panel == null) {
                panel = new NetMappingViolationPanel(violation);
                violation2Panel.put(violation, panel);
            }
            return panel;
        }


        /**
         * mViolation must be assigned before initPanel, because initPanel reads the pin map from
         * it.
         */
        NetMappingViolationPanel(NetMappingCheck.NetMappingViolation violation) {
            mViolation = violation;
            initPanel();
        }

        private void initPanel() {
            GridBagManager l = new GridBagManager(this);
            l.add(new JLabel("Two pins contact each other but do not have a net mapping"));
            l.newline();
            PinMapInfoPanel pinMapInfoPanel = new PinMapInfoPanel(mViolation.getPinMap());
            l.add(pinMapInfoPanel, GridBagManager.LEFT_REMAINX);
            l.newline();
            l.addFillX();
            // This runs after every child has been added, so the preferred size covers the full
            // content. Running it earlier would freeze a smaller minimum size. Every panel in this
            // file ends with the same step for the same reason.
            setMinimumSize(getPreferredSize());
        }
    }

    /**
     * Shows a pin map whose two contacting pins lack opposite directions. The layout is the same
     * as the net mapping panel.
     */
    public static class PinDirectionViolationPanel extends JPanel {
        PinDirectionCheck.PinDirectionViolation mViolation;

        PinDirectionViolationPanel(PinDirectionCheck.PinDirectionViolation violation) {
            mViolation = violation;
            initPanel();
        }

        private void initPanel() {
            GridBagManager l = new GridBagManager(this);
            l.add(new JLabel("Two pins contact each other but do not have opposite directions"));
            l.newline();
            l.add(new PinMapInfoPanel(mViolation.getPinMap()), GridBagManager.LEFT_REMAINX);
            l.newline();
            l.addFillX();
            setMinimumSize(getPreferredSize());
        }
    }

    /**
     * Shows one pin together with every pin map it takes part in, for the case where a pin has
     * more than one contact pin.
     */
    public static class PinCountMismatchViolationPanel extends JPanel {
        PinCountMismatchCheck.PinCountMismatchViolation mViolation;

        PinCountMismatchViolationPanel(PinCountMismatchCheck.PinCountMismatchViolation violation) {
            mViolation = violation;
            initPanel();
        }

        private void initPanel() {
            GridBagManager l = new GridBagManager(this);
            l.add(new JLabel("A pin has multiple contact pins."));
            l.newline();
            LinkedList<JPanel> pinMapInfoPanels = new LinkedList<>();
            // Builds one PinMapInfoPanel per pin map. For example, a pin mapped to three other
            // pins gets three panels.
            mViolation.getPinMaps().forEach(pm -> pinMapInfoPanels.add(new PinMapInfoPanel(pm)));
            JPanel pinPanel = PinInformationPanel.getPanel(mViolation.getPinPath(), mViolation.getPin());
            l.add(pinPanel, GridBagManager.FILLX_REMAINX);
            l.newline();

            // pinMapsPanel keeps JPanel's default FlowLayout, so the pin map panels sit side by
            // side in one row.
            JPanel pinMapsPanel = new JPanel();
            pinMapInfoPanels.forEach(panel -> pinMapsPanel.add(panel, GridBagManager.LEFT.noInsets()));
            l.add(pinMapsPanel, GridBagManager.LEFT_REMAINX);
            l.newline();

            l.addFillX();
            setMinimumSize(getPreferredSize());
        }
    }

    /**
     * Shows a pin that lies on a contact layer but has no contact pin, together with the details
     * of that contact layer.
     */
    public static class PinUnmappedViolationPanel extends JPanel {
        PinUnmappedCheck.PinUnmappedViolation mViolation;

        PinUnmappedViolationPanel(PinUnmappedCheck.PinUnmappedViolation violation) {
            mViolation = violation;
            initPanel();
        }

        private void initPanel() {
            GridBagManager l = new GridBagManager(this);
            l.add(new JLabel("A pin on the contact layer but does not have a contact pin."));
            l.newline();
            // Fetched from the PinInformationPanel cache, so it is the same instance any other
            // panel gets for this pin and path.
            JPanel pinPanel = PinInformationPanel.getPanel(mViolation.getPinPath(), mViolation.getPin());
            l.add(pinPanel, GridBagManager.FILLX);
            l.newline();
            JPanel contactLayerPanel = new ContactLayerInfoPanel(mViolation.getContactLayer());
            l.add(contactLayerPanel, GridBagManager.FILLX);
            l.newline();
            l.addFillX();
            setMinimumSize(getPreferredSize());
        }
    }

    /**
     * Shows a port on a contact layer that has no contact port. Instances are created only through
     * get, because the constructor is private.
     */
    public static class PortContactViolationPanel extends JPanel {
        /**
         * Cache from violation to panel, keyed by the violation's equals and hashCode.
         */
        private static HashMap<PortContactCheck.PortContactViolation, PortContactViolationPanel> violation2Panel =
                new HashMap<>();
        PortContactCheck.PortContactViolation mViolation;

        /**
         * Cache-or-create. The first call for a violation builds and stores the panel, and later
         * calls return that same object.
         */
        public static PortContactViolationPanel get(PortContactCheck.PortContactViolation violation) {
            PortContactViolationPanel panel = violation2Panel.get(violation);
            if (panel == null) {
                panel = new PortContactViolationPanel(violation);
                violation2Panel.put(violation, panel);
            }
            return panel;
        }

        private PortContactViolationPanel(PortContactCheck.PortContactViolation violation) {
            mViolation = violation;
            initPanel();
        }

        private void initPanel() {
            GridBagManager l = new GridBagManager(this);
            l.add(new JLabel("A port is on contact layer, but does not have a contact port."));
            l.newline();
            // Uses the shared PortInformationPanel cache keyed by the port's HierInst.
            PortInformationPanel portPanel =
                    PortInformationPanel.getPanel(mViolation.getHierPort());
            l.add(portPanel, GridBagManager.FILLX);
            l.newline();
            l.add(new ContactLayerInfoPanel(mViolation.getContactLayer()), GridBagManager.FILLX);
            l.newline();
            l.addFillX();
            setMinimumSize(getPreferredSize());
        }
    }

    /**
     * Lists the CSV paths and pins that could not be resolved in the design, followed by the CSV
     * pin map that referenced them.
     */
    public static class CsvInputViolationPanel extends JPanel {
        ReferenceCsvCheck.CsvInputViolation mViolation;

        CsvInputViolationPanel(ReferenceCsvCheck.CsvInputViolation violation) {
            mViolation = violation;
            initPanel();
        }

        private void initPanel() {
            GridBagManager l = new GridBagManager(this);

            // ErrorInputPanel is an inner class that reads mViolation, so it can only be built
            // here, after the constructor has set mViolation.
            l.add(new ErrorInputPanel(), GridBagManager.LEFT_REMAINX);
            l.newline();

            l.add(new CsvPinMapInfoPanel(mViolation.getPinMap()), GridBagManager.LEFT_REMAINX);
            l.newline();

            l.addFillX();
            setMinimumSize(getPreferredSize());
        }

        /**
         * Adds one label per unresolved device path, then one label per pin that was not found on
         * its path. If both lists are empty, only the titled border remains.
         */
        class ErrorInputPanel extends JPanel {
            ErrorInputPanel() {
                setBorder(BorderFactory.createTitledBorder("Error input"));

                GridBagManager l = new GridBagManager(this);
                mViolation.getErrorPath().forEach(path -> {
                    l.add(new JLabel(String.format("Cannot find a devicePath %s", path)));
                    l.newline();
                });

                mViolation.getErrorPinOnPath().forEach(pinAndPath -> {
                    // In each pair, first is the pin name and second is the device path, so both
                    // are shown in the order the message expects.
                    l.add(new JLabel(String.format("Cannot find a pin %s on the devicePath %s",
                            pinAndPath.first, pinAndPath.second)));
                    l.newline();
                });
                l.addFillX();

                setMinimumSize(getPreferredSize());


            }
        }
    }

    /**
     * Shows a pin that lies on a contact layer but has no entry in the CSV file, with that contact
     * layer beneath it.
     */
    public static class CsvFloatingPinViolationPanel extends JPanel {
        ReferenceCsvCheck.CsvFloatingPinViolation mViolation;

        CsvFloatingPinViolationPanel(ReferenceCsvCheck.CsvFloatingPinViolation violation) {
            mViolation = violation;
            initPanel();
        }

        private void initPanel() {
            GridBagManager l = new GridBagManager(this);
            l.add(new JLabel("The pin is on the contact layer but does not define in the csv file."));
            l.newline();
            // Calls the HierInst overload, so this shares the cache with lookups made by path and
            // pin.
            l.add(PinInformationPanel.getPanel(mViolation.getHierPin()), GridBagManager.LEFT_REMAINX);
            l.newline();
            l.add(new ContactLayerInfoPanel(mViolation.getContactLayer()), GridBagManager.LEFT_REMAINX);
            l.newline();
            l.addFillX();
            setMinimumSize(getPreferredSize());
        }
    }

    /**
     * Shows a pin that the CSV file maps to more than one contact pin. Only the pin itself is
     * listed, not the competing entries.
     */
    public static class CsvPinCountMismatchViolationPanel extends JPanel {
        ReferenceCsvCheck.CsvPinCountMismatchViolation mViolation;

        CsvPinCountMismatchViolationPanel(ReferenceCsvCheck.CsvPinCountMismatchViolation violation) {
            mViolation = violation;
            initPanel();
        }

        private void initPanel() {
            GridBagManager l = new GridBagManager(this);

            l.add(new JLabel("A pin has multiple contact pins in the csv file."));
            l.newline();

            l.add(PinInformationPanel.getPanel(mViolation.getHierPin()), GridBagManager.LEFT_REMAINX);
            l.newline();
            l.addFillX();

            setMinimumSize(getPreferredSize());
        }
    }

    /**
     * Shows a CSV pin map whose two pins are not on the contact layer, laid out with
     * RefPinMapInfoPanel.
     */
    public static class CsvPinLayerViolationPanel extends JPanel {
        ReferenceCsvCheck.CsvPinLayerViolation mViolation;

        CsvPinLayerViolationPanel(ReferenceCsvCheck.CsvPinLayerViolation violation) {
            mViolation = violation;
            initPanel();
        }

        private void initPanel() {
            GridBagManager l = new GridBagManager(this);
            l.add(new JLabel("Two connected pins in csv file are not on the contact layer"));
            l.newline();

            l.add(new RefPinMapInfoPanel(mViolation.getPinMap()), GridBagManager.LEFT_REMAINX);
            l.newline();
            l.addFillX();

            setMinimumSize(getPreferredSize());
        }
    }

    /**
     * Shows a design pin map that has no match in the CSV file, using the design-side
     * PinMapInfoPanel.
     */
    public static class CsvRemovedViolationPanel extends JPanel {
        ReferenceCsvCheck.CsvRemovedViolation mViolation;

        CsvRemovedViolationPanel(ReferenceCsvCheck.CsvRemovedViolation violation) {
            mViolation = violation;
            initPanel();
        }

        private void initPanel() {
            GridBagManager l = new GridBagManager(this);
            l.add(new JLabel("The pin map in the design is not exist in the csv file"));
            l.newline();

            l.add(new PinMapInfoPanel(mViolation.getPinMap()), GridBagManager.LEFT_REMAINX);
            l.newline();
            l.addFillX();

            setMinimumSize(getPreferredSize());
        }
    }

    /**
     * Shows a CSV pin map that has no match in the design, using the reference-side
     * RefPinMapInfoPanel.
     */
    public static class CsvAddedViolationPanel extends JPanel {
        ReferenceCsvCheck.CsvAddedViolation mViolation;

        CsvAddedViolationPanel(ReferenceCsvCheck.CsvAddedViolation violation) {
            mViolation = violation;
            initPanel();
        }

        private void initPanel() {
            GridBagManager l = new GridBagManager(this);
            l.add(new JLabel("The pin map in the csv file is not exist in the design"));
            l.newline();

            l.add(new RefPinMapInfoPanel(mViolation.getPinMap()), GridBagManager.LEFT_REMAINX);
            l.newline();
            l.addFillX();

            setMinimumSize(getPreferredSize());
        }
    }

    /**
     * Shows the allowed and the measured offset between two ports, then a PortInformationPanel for
     * each port.
     */
    public static class PinOffsetViolationPanel extends JPanel {
        PinOffsetCheck.PinOffsetViolation mViolation;
        Unit mUnit;

        PinOffsetViolationPanel(PinOffsetCheck.PinOffsetViolation violation) {
            mViolation = violation;
            initPanel();
        }

        private void initPanel() {
            GridBagManager l = new GridBagManager(this);
            // %f prints six decimals in the default locale, so a maximum offset of 0.5 shows as
            // "Maximum offset: 0.500000".
            l.add(new JLabel(String.format("Maximum offset: %f", mViolation.getMaxOffset())));
            l.newline();
            l.add(new JLabel(String.format("Current offset: %f", mViolation.getCurOffset())));
            l.newline();

            PortInformationPanel portPanelA =
                    PortInformationPanel.getPanel(mViolation.getHierPortA());
            l.add(portPanelA, GridBagManager.FILLX);
            l.newline();
            PortInformationPanel portPanelB =
                    PortInformationPanel.getPanel(mViolation.getHierPortB());
            l.add(portPanelB, GridBagManager.FILLX);
            l.newline();

            l.addFillX();

            setMinimumSize(getPreferredSize());
        }
    }

    /**
     * Titled panel for one design pin map: an owner header with an initially empty tool bar beside
     * it, then one pin panel for each side of the map.
     */
    public static class PinMapInfoPanel extends JPanel {
        /**
         * Starts out empty. Other code fills it through addAutoFixPanel, and it sits in the header
         * row to the right of the owner label.
         */
        JPanel toolsBarPanel;
        public PinMapInfoPanel(PinMap pinMap) {
            setBorder(BorderFactory.createTitledBorder("Pin Map"));

            GridBagManager l = new GridBagManager(this);

            JPanel headerPanel = new JPanel();
            GridBagManager headerL = new GridBagManager(headerPanel);

            // Dereferences the owner directly, so a pin map with no owner fails here with a
            // NullPointerException.
            JLabel ownerLabel = new JLabel(String.format("Owner: %s", pinMap.getOwner().getName()));
            headerL.add(ownerLabel);
            headerL.newline();
            l.add(headerPanel);
            toolsBarPanel = new JPanel();
            l.add(toolsBarPanel);
            l.newline();

            // Both pin panels come from the PinInformationPanel cache and are keyed by the map's
            // own path for each pin.
            JPanel pinAPanel = PinInformationPanel.getPanel(pinMap.getPinAPath(), pinMap.getPinA());
            l.add(pinAPanel, GridBagManager.FILLX);
            l.newline();

            JPanel pinBPanel = PinInformationPanel.getPanel(pinMap.getPinBPath(), pinMap.getPinB());
            l.add(pinBPanel, GridBagManager.FILLX);
            l.newline();

            l.addFillX();

            setMinimumSize(getPreferredSize());
        }

        /**
         * Adds to the header tool bar after construction. Once the panel is shown, the caller is
         * responsible for revalidating it.
         */
        public void addAutoFixPanel(JPanel autoFixPanel) {
            toolsBarPanel.add(autoFixPanel);
        }
    }

    /**
     * Titled panel for a reference pin map from the CSV check. Each side is resolved to a
     * DevicePath and PinTemplate and shown through the cached PinInformationPanel.
     */
    public static class RefPinMapInfoPanel extends JPanel {
        public RefPinMapInfoPanel(ReferenceCsvCheck.ReferencePinMap refPinMap) {
            setBorder(BorderFactory.createTitledBorder(String.format("Csv Pin Map")));

            GridBagManager l = new GridBagManager(this);

            JPanel pinAPanel = PinInformationPanel.getPanel(refPinMap.getPinPathA(), refPinMap.getPinA());
            l.add(pinAPanel, GridBagManager.FILLALL_REMAINX);
            l.newline();

            JPanel pinBPanel = PinInformationPanel.getPanel(refPinMap.getPinPathB(), refPinMap.getPinB());
            l.add(pinBPanel, GridBagManager.FILLALL_REMAINX);
            l.newline();

            l.addFillX();

            setMinimumSize(getPreferredSize());
        }

    }

    /**
     * Titled panel for a raw CSV pin map whose entries are plain strings, as they appear in the
     * file, with nothing resolved against the design.
     */
    public static class CsvPinMapInfoPanel extends JPanel {
        public CsvPinMapInfoPanel(PinMapCsvReader.CsvPinMap csvPinMap) {
            setBorder(BorderFactory.createTitledBorder("Csv Pin Map"));

            GridBagManager l = new GridBagManager(this);

            // Uses CsvPinInformationPanel, which is not cached and shows the strings without any
            // action buttons.
            JPanel pinAPanel = CsvPinInformationPanel.getPanel(csvPinMap.getPinPathA(), csvPinMap.getPinA());
            l.add(pinAPanel, GridBagManager.FILLALL_REMAINX);
            l.newline();

            JPanel pinBPanel = CsvPinInformationPanel.getPanel(csvPinMap.getPinPathB(), csvPinMap.getPinB());
            l.add(pinBPanel, GridBagManager.FILLALL_REMAINX);
            l.newline();

            l.addFillX();

            setMinimumSize(getPreferredSize());
        }

        /**
         * Text-only pin panel for CSV values. getPanel builds a new instance on each call, because
         * there is no design object to key a cache on.
         */
        public static class CsvPinInformationPanel extends JPanel {
            String pinPath;
            String pin;

            static JPanel getPanel(String pinPath, String pin) {
                JPanel pinPanel = new CsvPinInformationPanel(pinPath, pin);
                return pinPanel;
            }

            /**
             * The fields must be set before initPanel, because the labels are formatted from them.
             */
            private CsvPinInformationPanel(String pinPath, String pin) {
                this.pinPath = pinPath;
                this.pin = pin;

                initPanel();

            }

            private void initPanel() {
                setBorder(BorderFactory.createTitledBorder("Pin"));
                GridBagManager l = new GridBagManager(this);

                JLabel devicePathLabel = new JLabel(String.format("DevicePath: %s", pinPath));
                l.add(devicePathLabel);
                l.newline();

                // The CSV pin string is shown under the label "Port".
                JLabel directionLabel = new JLabel(String.format("Port: %s", pin));
                l.add(directionLabel);
                l.newline();
                l.addFillX();

                setMinimumSize(getPreferredSize());
            }
        }
    }

    /**
     * Titled panel listing the owner of a contact layer and, for each of its two sides, the device
     * path (relative to the root) and the layer name.
     */
    public static class ContactLayerInfoPanel extends JPanel {


        public ContactLayerInfoPanel(ContactLayer contactLayer) {
            setBorder(BorderFactory.createTitledBorder("Contact Layer"));
            GridBagManager l = new GridBagManager(this);

            // The owner, both device paths and both layers are dereferenced without null checks,
            // so the contact layer must have all of them set.
            JLabel ownerLabel = new JLabel(String.format("Owner: %s", contactLayer.getOwner().getName()));
            l.add(ownerLabel);
            l.newline();

            JLabel devicePathALabel = new JLabel(String.format("DevicePathA: %s", contactLayer.getDevicePathA().getRelativePathFromRoot().toString()));
            l.add(devicePathALabel);
            l.newline();

            JLabel layerALabel = new JLabel(String.format("LayerA: %s", contactLayer.getContactLayerA().getName()));
            l.add(layerALabel);
            l.newline();

            JLabel devicePathBLabel = new JLabel(String.format("DevicePathB: %s", contactLayer.getDevicePathB().getRelativePathFromRoot().toString()));
            l.add(devicePathBLabel);
            l.newline();

            JLabel layerBLabel = new JLabel(String.format("LayerB: %s", contactLayer.getContactLayerB().getName()));
            l.add(layerBLabel);
            l.newline();
            l.addFillX();


            setMinimumSize(getPreferredSize());
        }
    }

    /**
     * Pin detail panel with name, path, net and direction on the left and select, show-me and zoom
     * buttons on the right. Instances are shared through a static cache.
     */
    public static class PinInformationPanel extends JPanel {
        /**
         * Cache from HierInst to panel. Because it is static, one pin on one path maps to one
         * panel across all violation panels. A Swing component has only one parent, so adding a
         * cached panel to a new container removes it from the previous one.
         */
        static HashMap<HierInst<PinTemplate>, JPanel> pinInformationPanels = new HashMap<>();

        DevicePath pinPath;
        PinTemplate pin;

        /**
         * Wraps the path and pin into a HierInst and delegates, so both overloads use the same
         * cache entries.
         */
        static JPanel getPanel(DevicePath pinPath, PinTemplate pin) {
            HierInst<PinTemplate> hierPin = HierInst.create(pinPath, pin);
            return getPanel(hierPin);
        }

        static JPanel getPanel(HierInst<PinTemplate> hierPin) {
            // The map only ever receives non-null panels, so containsKey followed by get cannot
            // return a stored null.
            if (pinInformationPanels.containsKey(hierPin)) {
                return pinInformationPanels.get(hierPin);
            } else {

                JPanel pinPanel = new PinInformationPanel(hierPin.getPath(), hierPin.getSecond());
                pinInformationPanels.put(hierPin, pinPanel);
                return pinPanel;
            }
        }

        private PinInformationPanel(DevicePath pinPath, PinTemplate pin) {
            this.pinPath = pinPath;
            this.pin = pin;

            initPanel();

        }

        /**
         * No newline is added between the info panel and the action panel, so they share one grid
         * row: the info on the left and the buttons after it, spanning the rest of the row.
         */
        private void initPanel() {
            setBorder(BorderFactory.createTitledBorder("Pin"));
            GridBagManager l = new GridBagManager(this);

            JPanel infoPanel = new InfoPanel();
            l.add(infoPanel, GridBagManager.LEFT);

            JPanel actionPanel = new ActionPanel();
            l.add(actionPanel, GridBagManager.LEFT_REMAINX);

            l.addFillX();

            setMinimumSize(getPreferredSize());
        }

        /**
         * Inner class that reads pin and pinPath from the enclosing panel. The constructor assigns
         * both before initPanel creates this panel.
         */
        private class InfoPanel extends JPanel {
            private InfoPanel() {
                GridBagManager l = new GridBagManager(this);

                JLabel nameLabel = new JLabel(String.format("Name: %s", pin.getName()));
                l.add(nameLabel);
                l.newline();

                JLabel devicePathLabel = new JLabel(String.format("DevicePath: %s", pinPath.toString()));
                l.add(devicePathLabel);
                l.newline();

                // Resolve the net relative to the enclosing substrate when there is one
                Net substrateNet = null;
                // pathToSubstrate is called a second time in the else branch. Both calls are
                // expected to return the same path.
                DevicePath pathToSubstrate = pinPath.pathToSubstrate();
                if (pathToSubstrate == null) {
                    substrateNet = NetMap.getTopmostNet(pin.getNet(), pinPath);
                } else {
                    substrateNet = NetMap.getTopmostNet(pin.getNet(), pinPath.getRelativePathFromAnchor(pinPath.pathToSubstrate().getDeviceTemplate()));
                }
                // getName is called without a null check, so getTopmostNet has to return a net on
                // both branches.
                JLabel netLabel = new JLabel(String.format("Net: %s", substrateNet.getName()));
                l.add(netLabel);
                l.newline();

                JLabel directionLabel = new JLabel(String.format("Direction: %s", pin.getDirection()));
                l.add(directionLabel);
                l.newline();

            }
        }

        /**
         * Three 25x25 icon buttons placed in one row, in this order: the select toggle, Show Me,
         * and Zoom To.
         */
        private class ActionPanel extends JPanel {
            private ActionPanel() {
                GridBagManager l = new GridBagManager(this);

                l.add(new SelectedCheckBox(),
                        GridBagManager.TOPRIGHT.noInsets());

                l.add(new ShowMeBtn(), GridBagManager.TOPRIGHT.noInsets());

                l.add(new ZoomToBtn(), GridBagManager.TOPRIGHT.noInsets());
                l.newline();
            }
        }

        /**
         * Toggle that adds or removes every instance of this pin in the current selection. curDb
         * and curSelection are captured once, when the button is built, while isSelectedPin looks
         * the selection up again on every call.
         */
        protected class SelectedCheckBox extends JToggleButton implements ActionListener {
            Db curDb = pin.getDb();
            Selection curSelection = Selection.getCurrentSelectionForDb(curDb);

            protected SelectedCheckBox() {
                addActionListener(this);
                setIcon(OrbitIcons.SELECT_PORT);
                setPreferredSize(new Dimension(25, 25));
                setToolTipText("Selected");
                setOpaque(false);
                setBackground(Color.WHITE);
            }

            /**
             * If any full path already has the pin selected, the click clears the pin from every
             * path; otherwise it adds it to every path. For example, a pin reached through three
             * full paths with one selected is removed from all three. The view is then refreshed
             * and the toggle state is synced with the selection.
             */
            public void actionPerformed(ActionEvent e) {

                if (isSelectedPin()) {
                    removeSelected();
                } else {
                    addSelected();
                }
                OrbitIO.getApp().refreshCurrentView();

                setSelected(isSelectedPin());
                repaint();
            }

            /**
             * Re-reads the selection on every paint, so selections made elsewhere in the
             * application show up in the toggle's state.
             */
            public void paint(final Graphics g) {
                setSelected(isSelectedPin());
                super.paint(g);
            }

            private void removeSelected() {
                // Calls remove for every full path, including paths whose pin instance was never
                // selected.
                pinPath.getAllFullPaths().forEach(path -> curSelection.remove(path, pin.getPinInstance(path)));
            }

            private void addSelected() {
                // The filter skips instances that are already selected, so none is added twice.
                pinPath.getAllFullPaths()
                        .filter(path -> !curSelection.contains(path, pin.getPinInstance(path)))
                        .forEach(path -> curSelection.add(path, pin.getPinInstance(path)));
            }
        }

        /**
         * Belongs to the enclosing panel, so both the toggle and its paint method share it. It
         * returns false when the pin has no Db, and true when the pin instance on any full path is
         * in the current selection.
         */
        private boolean isSelectedPin() {
            Db db = pin.getDb();
            if (db == null) {
                return false;
            }
            Selection curSelection = Selection.getCurrentSelectionForDb(db);
            return pinPath.getAllFullPaths().anyMatch(
                    path -> curSelection.contains(path, pin.getPinInstance(path)));
        }

        protected class ShowMeBtn extends JButton implements ActionListener {
            protected ShowMeBtn() {
                addActionListener(this);
                setIcon(OrbitIcons.SHOW_ME);
                setPreferredSize(new Dimension(25, 25));
                setToolTipText("Show Me");
                setOpaque(false);
                setBackground(Color.WHITE);
            }

            /**
             * Registers every port template of the pin on every full path. For example, a pin with
             * two ports reached through three paths makes six addHierPort calls.
             */
            public void actionPerformed(ActionEvent e) {
                pinPath.getAllFullPaths().forEach(
                        path -> pin.getPortTemplates().forEach(port -> ShowMeTheWay.addHierPort(path, port)));


            }

            /**
             * This override only delegates to the superclass, so the button paints as a plain
             * JButton.
             */
            public void paint(final Graphics g) {
                super.paint(g);
            }
        }

        protected class ZoomToBtn extends JButton implements ActionListener {
            protected ZoomToBtn() {
                addActionListener(this);
                setIcon(OrbitIcons.ZOOM_FIT);
                setPreferredSize(new Dimension(25, 25));
                setToolTipText("Zoom To");
                setOpaque(false);
                setBackground(Color.WHITE);
            }

            public void actionPerformed(ActionEvent e) {
                // Transforms the pin's bounds by one full path only (getAFullPath), so the zoom
                // targets a single instance even when several exist.
                ARect bounds = pin.getBounds().transform(pinPath.getAFullPath().getTransform()).getBounds();
                if (bounds == null) {
                    return;
                }
                // The cast requires the current view to be a DesignView2D. Any other kind of view
                // throws a ClassCastException here.
                DesignView2D v = (DesignView2D) OrbitIO.getCurView();
                // The bounds are resized by 0.1 through changeSizeBy before they become the canvas
                // world window, so the pin does not fill the view edge to edge.
                bounds.changeSizeBy(0.1);
                v.getCanvas().getXForm().setWorld(bounds);
                v.getCanvas().refresh();
                OrbitIO.getApp().refreshCurrentView(false);
            }

            public void paint(final Graphics g) {
                super.paint(g);
            }
        }
    }


    /**
     * Port counterpart of PinInformationPanel: the info labels plus the same three action buttons,
     * shared through a static cache keyed by HierInst of PortTemplate.
     */
    public static class PortInformationPanel extends JPanel {
        /**
         * Static cache. As with pins, one port on one path maps to one panel instance shared by
         * every violation panel.
         */
        static HashMap<HierInst<PortTemplate>, PortInformationPanel> portInformationPanels = new HashMap<>();

        DevicePath portPath;
        PortTemplate port;
        JPanel toolBarPanel;

        /**
         * Wraps the path and port and delegates, so both overloads share the cache.
         */
        static PortInformationPanel getPanel(DevicePath portPath, PortTemplate port) {
            HierInst<PortTemplate> hierPin = HierInst.create(portPath, port);
            return getPanel(hierPin);
        }

        static PortInformationPanel getPanel(HierInst<PortTemplate> hierPin) {
            if (portInformationPanels.containsKey(hierPin)) {
                return portInformationPanels.get(hierPin);
            } else {

                PortInformationPanel pinPanel = new PortInformationPanel(hierPin.getPath(), hierPin.getSecond());
                portInformationPanels.put(hierPin, pinPanel);
                return pinPanel;
            }
        }

        /**
         * The parameters are named pinPath and pin but hold the port's path and template.
         * initPanel needs both fields set before it runs.
         */
        private PortInformationPanel(DevicePath pinPath, PortTemplate pin) {
            this.portPath = pinPath;
            this.port = pin;

            initPanel();

        }

        /**
         * Package-private and not guarded, so calling it again adds a second set of children to
         * this panel.
         */
        void initPanel() {
            setBorder(BorderFactory.createTitledBorder("Port"));
            GridBagManager l = new GridBagManager(this);

            JPanel infoPanel = new InfoPanel();
            l.add(infoPanel, GridBagManager.LEFT);

            // The action panel is nested inside toolBarPanel, which keeps JPanel's default
            // FlowLayout.
            toolBarPanel = new JPanel();
            JPanel actionPanel = new ActionPanel();
            toolBarPanel.add(actionPanel, GridBagManager.LEFT_REMAINX);
            l.add(toolBarPanel);

            l.addFillX();

            setMinimumSize(getPreferredSize());
        }

        private class InfoPanel extends JPanel {
            private InfoPanel() {
                GridBagManager l = new GridBagManager(this);

                // Shows the name of the pin template that owns the port, not a name of the port
                // itself.
                JLabel nameLabel = new JLabel(String.format("Pin Name: %s", port.getPinTemplate().getName()));
                l.add(nameLabel);
                l.newline();

                // %s formats the port number through its string form.
                JLabel portNumLabel = new JLabel(String.format("Port Num: %s", port.getPortNum()));
                l.add(portNumLabel);
                l.newline();

                JLabel devicePathLabel = new JLabel(String.format("DevicePath: %s", portPath.toString()));
                l.add(devicePathLabel);
                l.newline();
            }
        }

        private class ActionPanel extends JPanel {
            private ActionPanel() {
                GridBagManager l = new GridBagManager(this);

                l.add(new SelectedToggleBtn(), GridBagManager.TOPRIGHT.noInsets());

                l.add(new ShowMeBtn(), GridBagManager.TOPRIGHT.noInsets());

                l.add(new ZoomToBtn(), GridBagManager.TOPRIGHT.noInsets());
                l.newline();
            }
        }

        /**
         * Works like the pin toggle, except that selection entries are (full path, port) pairs,
         * with no lookup of a pin instance.
         */
        protected class SelectedToggleBtn extends JToggleButton implements ActionListener {
            Db curDb = port.getDb();
            Selection curSelection = Selection.getCurrentSelectionForDb(curDb);

            protected SelectedToggleBtn() {
                addActionListener(this);
                setIcon(OrbitIcons.SELECT_PORT);
                setPreferredSize(new Dimension(25, 25));
                setToolTipText("Selected");
                setOpaque(false);
                setBackground(Color.WHITE);
            }

            /**
             * If the port is selected on any full path, it is removed from all of them; otherwise
             * it is added to all of them. The view is then refreshed and the toggle state is
             * re-synced.
             */
            public void actionPerformed(ActionEvent e) {

                if (isSelectedPin()) {
                    removeSelected();
                } else {
                    addSelected();
                }
                OrbitIO.getApp().refreshCurrentView();

                setSelected(isSelectedPin());
                repaint();
            }

            /**
             * Syncs the toggle state with the live selection before each paint.
             */
            public void paint(final Graphics g) {
                setSelected(isSelectedPin());
                super.paint(g);
            }

            /**
             * Removes the port on every full path, whether or not it is currently selected there.
             */
            private void removeSelected() {
                portPath.getAllFullPaths()
                        .forEach(path -> curSelection.remove(path, port));
            }

            /**
             * Only adds the (path, port) pairs that are not already selected.
             */
            private void addSelected() {
                portPath.getAllFullPaths()
                        .filter(path -> !curSelection.contains(path, port))
                        .forEach(path -> curSelection.add(path, port));
            }
        }

        /**
         * Returns false when the port has no Db. Otherwise it looks up the current selection and
         * returns true when any full path holds this port.
         */
        private boolean isSelectedPin() {
            if (port.getDb() == null) {
                return false;
            }
            Selection curSelection = Selection.getCurrentSelectionForDb(port.getDb());
            return portPath.getAllFullPaths().anyMatch(
                    path -> curSelection.contains(path, port));
        }

        protected class ShowMeBtn extends JButton implements ActionListener {
            protected ShowMeBtn() {
                addActionListener(this);
                setIcon(OrbitIcons.SHOW_ME);
                setPreferredSize(new Dimension(25, 25));
                setToolTipText("Show Me");
                setOpaque(false);
                setBackground(Color.WHITE);
            }

            /**
             * One addHierPort call per full path. For example, a port reached through two paths is
             * registered twice.
             */
            public void actionPerformed(ActionEvent e) {
                portPath.getAllFullPaths().forEach(
                        path ->
                                ShowMeTheWay.addHierPort(path, port));

            }

            public void paint(final Graphics g) {
                super.paint(g);
            }
        }

        protected class ZoomToBtn extends JButton implements ActionListener {
            protected ZoomToBtn() {
                addActionListener(this);
                setIcon(OrbitIcons.ZOOM_FIT);
                setPreferredSize(new Dimension(25, 25));
                setToolTipText("Zoom To");
                setOpaque(false);
                setBackground(Color.WHITE);
            }

            public void actionPerformed(ActionEvent e) {
                // Transforms the port's bounds by one full path's transform and zooms there,
                // returning early when no bounds can be computed.
                ARect bounds = port.getBounds().transform(portPath.getAFullPath().getTransform()).getBounds();
                if (bounds == null) {
                    return;
                }
                // Same precondition as the pin zoom: the current view must be a DesignView2D, or
                // the cast throws.
                DesignView2D v = (DesignView2D) OrbitIO.getCurView();
                bounds.changeSizeBy(0.1);
                v.getCanvas().getXForm().setWorld(bounds);
                v.getCanvas().refresh();
                OrbitIO.getApp().refreshCurrentView(false);
            }

            public void paint(final Graphics g) {
                super.paint(g);
            }
        }
    }
}
