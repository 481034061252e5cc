/*
 * Gathers, for each net, the pins that one parent device path and a chosen set of child device
 * paths have on it, and reports them as an HTML table, a CSV file or an XSL-transformed XML
 * document. The intended order of calls is setParent, then addChildOfInterest for each child, then
 * doneWithInterestingChildren. That last call files every other pin under the parent and splits
 * the nets into fixed nets and nets with swappable pins. All of this state lives in
 * netToOwnerPorts and nets, and every report and cost method reads it. For cost estimates,
 * setSumOfRectForDevice must run on each device path before the calc methods, which sum
 * bounding-rectangle perimeters and greedily assign swappable pins. generateHTML and generateCSV
 * first strip wire-end pins from the stored groups, so those pins stay gone for every later call.
 */
package com.velvevik.orbit.automation;

import com.velvevik.acl.AColor;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NetTable {
    /**
     * Orders pins by Manhattan distance from a fixed reference point, nearest first. Equal
     * distances compare as 0, so Collections.sort, which is stable, keeps their input order.
     * Example: with the reference at (0,0), a pin at (5,0) has distance 5 and sorts before a pin
     * at (3,4), which has distance 7.
     */
    public static class DevicePathPortSort implements Comparator<HierPin> {
        APoint2D mLoc;

        public DevicePathPortSort(APoint2D loc) {
            mLoc = loc;
        }

        public int compare(HierPin o1, HierPin o2) {
            // assume the device path passed in is same under one parent
            // we can consider the distance between the devices
            long d1 = o1.getWorldLoc().manhattanDistance(mLoc);
            long d2 = o2.getWorldLoc().manhattanDistance(mLoc);
            // Comparing the boxed values avoids the overflow that subtracting two large long
            // distances and narrowing the result to int could cause.
            return ((Long) d1).compareTo(d2);
        }
    };

    /**
     * Per-net collection holding one pin group per owner path; addNet uses sameAs to keep owners
     * distinct within the list.
     */
    protected static class OwnerPorts {
        protected ArrayList<PortsOnNetForDevice> devicePathToPorts = new ArrayList<PortsOnNetForDevice>();
    };

    /**
     * owner is the path the pins were filed under (the parent or an interesting child). dpp holds
     * the pins themselves. currentR is the bounding box of the group's non-swappable pins; it is
     * null until setSumOfRectForDevice runs, and stays null if every pin is swappable.
     */
    protected static class PortsOnNetForDevice {
        DevicePath owner = null;
        ArrayList<HierPin> dpp = new ArrayList<HierPin>();
        ARect currentR = null; // handle to the current rectangle
    };

    public void setParent(DevicePath parent) {
        this.parent = parent;
    }

    /**
     * A child already in the list returns early, so calling this twice with the same path does not
     * double its pins. Each descendant's pins are lifted to their topmost net along that
     * descendant's path and filed under dp as owner.
     */
    public void addChildOfInterest(DevicePath dp) {
        if (interestingChildren.contains(dp))
            return;
        interestingChildren.add(dp);
        for (DevicePath childPath : dp.getDescendants()) {
            Device p = childPath.getLast();
            for (PinInstance port : p.getPins()) {
                Net portNet = port.getNet();
                Net n = NetMap.getTopmostNet(portNet, childPath);
                // Pins whose topmost net is unused are left out, so they appear in no report and
                // no cost.
                if (n.isUnused())
                    continue;
                addNet(dp, n, new HierPin(childPath, port));
            }
        }
    }

    /**
     * Needs setParent to have run, because both steps read parent. Children added after this call
     * are missing from the static grouping and from the net classification.
     */
    public void doneWithInterestingChildren() {
        // do something after we get the interesting children
        // we can similarly collect and save the static portion
        // and then we figure out what to do for the locally routed
        // portion
        addStatic(parent);
        // Must follow addStatic, because groupNets decides swappability partly from the parent's
        // own group.
        groupNets();
    }

    /**
     * Returns false for a null name, a file that cannot be opened, or a write error, and true
     * otherwise. It writes a header row (parent, each interesting child, length) and then one row
     * per net. With producePicture it also places excanvas.js and a view snapshot next to the
     * file. Each cell's screen points are then collected into a JavaScript table, which the hover
     * canvases draw from.
     */
    public boolean generateHTML(String fileName, boolean producePicture) {
        if (fileName == null)
            return false;
        // This runs before anything is written, so pin counts, popups and lengths leave out
        // wire-end pins. The removal changes the stored groups for good.
        removeWireEndPorts();
        File file = new File(fileName);
        try {
            fwriter = new FileWriter(file);
        } catch (IOException e) {
            ALog.logError(e, "Can not open " + fileName + " for reading");
            return false;
        }
        // Resets the canvas id counter so each generated file numbers its canvases from C0.
        mID = 0;

        Db db = OrbitIO.getCurDb();
        Unit unit = Design.getUnit(db);
        // make string first to see if we can do pitcures
        StringBuilder netDeclare = new StringBuilder();
        try {
            if (producePicture) {
                // copy .js file here
                File in = new File(AApp.getInstallDir(), "oem/javascript/excanvas.js");
                File out = new File(file.getParent(), "excanvas.js");
                // A failed copy is only logged; the page is still written, but hover drawing may
                // not work in browsers that need the script.
                if (!AUtil.copy(in, out)) {
                    ALog.logError("Error copying '%s' to '%s'.", in, out);
                }
                // The snapshot is saved under IMGNAME in the HTML file's folder, matching the img
                // tag and the image that drawNet loads.
                String uniqueName = file.getParent() + File.separator + IMGNAME;
                OrbitIO.getApp().snapShotCurrentView(uniqueName, "");
            }

            // getNetDeclare needs this view to turn world locations into screen pixels. The cast
            // fails with ClassCastException if the current view is not a DesignView2D.
            mDv2d = (DesignView2D) OrbitIO.getCurView();
            fwriter.write("<html>\n");
            emitHTMLPrelude(fwriter, producePicture);
            fwriter.write("\t<center>\n");
            fwriter.write("\t<br>");
            if (producePicture) {
                fwriter.write("<img src=\"" + IMGNAME + "\">");
            }
            fwriter.write("\t<table border=\"1\">\n");
            fwriter.write("\t\t<tr>\n");
            fwriter.write("\t\t<th>\n");
            fwriter.write("\t\t\t" + parent.getString());
            fwriter.write("\t\t</th>\n");
            for (DevicePath child : interestingChildren) {
                fwriter.write("\t\t<th>\n");
                fwriter.write("\t\t\t" + child.getString());
                fwriter.write("\t\t</th>\n");
            }
            fwriter.write("\t\t<th>\n");
            fwriter.write("\t\t\tLength (in " + unit.getUserName() + ")"); // TODO only handle length now
            fwriter.write("\t\t</th>\n");

            fwriter.write("\t\t</tr>\n");
            // Sorts the shared nets list in place, so later calls see this order: nets that touch
            // more than one of parent and children come first, then the rest by name.
            Collections.sort(nets, new NetSorter());

            for (Net n : nets) {
                fwriter.write("\t\t<tr>\n");
                // Substrate
                PortsOnNetForDevice ponp = getPortsOnNetForDevice(parent, n);
                // The parent cell is named after the first pin's net, lifted to its topmost net
                // along that pin's path. All pins in the group still feed the colour, the popup
                // and the drawn points.
                if (ponp != null && !ponp.dpp.isEmpty()) {
                    // Choose the first net.
                    Net nt = ponp.dpp.get(0).getNet();
                    Net myNet = NetMap.getTopmostNet(nt, ponp.dpp.get(0).getPath());
                    // This cell has a connection to the parent.
                    Color c = getBgColor(ponp.dpp);
                    fwriter.write("\t\t<td bgcolor=" + AColor.formatColor(c, false) + ">\n");
                    addHTMLNetInfo(fileName, fwriter, myNet, ponp.dpp, producePicture, getTitleColor(c));
                    if (producePicture) {
                        // Entries in the JavaScript table are joined with commas, so only the
                        // first entry has no leading separator.
                        if (netDeclare.length() > 0) {
                            netDeclare.append("\t, ");
                        }
                        netDeclare.append(getNetDeclare(myNet, ponp.dpp));

                    }
                } else {
                    // With no parent pins on this net, the cell shows a parent-level net name in
                    // bold if getParentNet finds one, and a blank cell otherwise.
                    Net nParent = getParentNet(n);
                    if (nParent == null) {
                        fwriter.write("\t\t<td>\n\t\t\t&nbsp;");
                    } else {
                        fwriter.write("\t\t<td><b>" + nParent.getName() + "</b>\n");
                    }
                }
                fwriter.write("\t\t</td>\n");
                // further down?
                for (DevicePath child : interestingChildren) {
                    PortsOnNetForDevice pon = getPortsOnNetForDevice(child, n);
                    if (pon != null) {
                        // The loop body ends in break, so only the first pin picks the net name,
                        // while the whole pin list is passed on for colour, popup and points.
                        for (int i = 0; i < pon.dpp.size(); i++) {
                            // really should check to see if they are swappable
                            HierPin hierPin = pon.dpp.get(i);
                            Net myNet = NetMap.getTopmostNet(hierPin.getNet(), hierPin.getPath());
                            Color c = getBgColor(pon.dpp);
                            fwriter.write("\t\t<td bgcolor=" + AColor.formatColor(c, false) + ">\n");
                            addHTMLNetInfo(fileName, fwriter, myNet, pon.dpp, producePicture, getTitleColor(c));
                            if (producePicture) {
                                if (netDeclare.length() > 0) {
                                    netDeclare.append("\t, ");
                                }
                                netDeclare.append(getNetDeclare(myNet, pon.dpp));

                            }
                            break;
                        }
                    } else {
                        fwriter.write("\t\t<td>\n");
                        fwriter.write("\t\t\t&nbsp;\n");
                    }
                    fwriter.write("\t\t</td>\n");
                }
                // Length
                fwriter.write("\t\t<td>\n");
                // The length is the sum of distance() between consecutive pins in the order
                // getNetLength returns. For pins A, B, C that is d(A,B) + d(B,C); a null list or a
                // single pin gives 0.
                long length = 0;
                ArrayList<HierPin> dpList = getNetLength(n);
                for (int i = 0; dpList != null && i < dpList.size() - 1; i++) {
                    HierPin dpI = dpList.get(i);
                    HierPin dpJ = dpList.get(i + 1);
                    length += dpI.getWorldLoc().distance(dpJ.getWorldLoc());
                }
                fwriter.write("\t\t\t" + unit.toUserStr(length) + " \n");
                fwriter.write("\t\t</td>\n");
                fwriter.write("\t\t</tr>\n");
            }
            fwriter.write("\t</table>\n");
            if (producePicture) {
                emitNetDeclare(netDeclare.toString());
            }
            fwriter.write("</body></html>\n");
            fwriter.close();
        } catch (IOException e) {
            ALog.logError("Can not write to %s : %s .", fileName, e.getMessage());
            return false;
        }
        return true;
    }

    // maybe refine and generate a more concise version of "generateHTML" later
    public boolean generateCSV(String fileName) {
        if (fileName == null)
            return false;
        removeWireEndPorts();
        File file = new File(fileName);
        try {
            fwriter = new FileWriter(file);
        } catch (IOException e) {
            ALog.logError(e, "Can not open " + fileName + " for reading");
            return false;
        }
        mID = 0;

        Db db = OrbitIO.getCurDb();
        Unit unit = Design.getUnit(db);
        try {
            // Substrate
            fwriter.write(parent.getString() + ",");
            // The CSV path assigns the view field the same way as the HTML path.
            mDv2d = (DesignView2D) OrbitIO.getCurView();
            // further down?
            for (DevicePath child : interestingChildren) {
                fwriter.write(child.getString() + ",");
            }
            // Length
            fwriter.write("Length (in " + unit.getUserName() + ")");
            fwriter.write("\n");
            Collections.sort(nets, new NetSorter());
            for (Net n : nets) {
                // Substrate
                PortsOnNetForDevice ponp = getPortsOnNetForDevice(parent, n);
                if (ponp != null && !ponp.dpp.isEmpty()) {
                    // Choose the first net.
                    Net nt = ponp.dpp.get(0).getNet();
                    Net myNet = NetMap.getTopmostNet(nt, ponp.dpp.get(0).getPath());
                    // This cell has a connection to the parent.
                    fwriter.write(myNet.getName() + ",");
                } else {
                    Net nParent = getParentNet(n);
                    if (nParent == null) {
                        fwriter.write(" ,");
                    } else {
                        fwriter.write(nParent.getName() + ",");
                    }
                }
                // further down?
                for (DevicePath child : interestingChildren) {
                    PortsOnNetForDevice pon = getPortsOnNetForDevice(child, n);
                    if (pon != null) {
                        for (int i = 0; i < pon.dpp.size(); i++) {
                            // really should check to see if they are swappable
                            HierPin hierPin = pon.dpp.get(i);
                            // Every entry in this child cell uses the first pin's net name
                            // (hierPin); the outer loop breaks after one pass, so each pin is
                            // written once.
                            for (HierPin dpp : pon.dpp) {
                                Net myNet = NetMap.getTopmostNet(hierPin.getNet(), hierPin.getPath());
                                // The pin belongs to the child device itself when the last device
                                // on its path is the child's last device, so the device name is
                                // left out.
                                if (dpp.getPath().getLast().equals(child.getLast())) {
                                    // this is at the first level behind the
                                    // interesting parent
                                    fwriter.write(myNet.getName() + "->" + dpp.getPin().getName() + " ");
                                }else {
                                    fwriter.write(myNet.getName() + "->" +
                                        dpp.getPath().getLast().toString() + "@" +
                                        dpp.getPin().getName() + " ");
                                }
                            }
                            break;
                        }
                        fwriter.write(",");
                    } else {
                        fwriter.write(" ,");
                    }
                }
                // Length
                long length = 0;
                ArrayList<HierPin> dpList = getNetLength(n);
                for (int i = 0; dpList != null && i < dpList.size() - 1; i++) {
                    HierPin dpI = dpList.get(i);
                    HierPin dpJ = dpList.get(i + 1);
                    length += dpI.getWorldLoc().distance(dpJ.getWorldLoc());
                }
                String l = unit.toUserStr(length);
                // remove comma separator in Length column
                l = l.replace(",", "");
                fwriter.write(l + "\n");
            }
            fwriter.close();
        } catch (IOException e) {
            ALog.logError("Can not write to %s : %s .", fileName, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Canvas size in pixels, used both in the canvas tags and in drawNet's scaling; changing one
     * pair without the other would misplace the drawn lines.
     */
    protected static final int IMGWIDTH = 400;
    protected static final int IMGHEIGHT = 400;
    /**
     * Snapshot file name shared by the snapshot call, the img tag and the script that loads the
     * image into each canvas.
     */
    protected static final String IMGNAME = "netmap.png";

    /**
     * Every net that has at least one filed pin, in first-seen order (until a report sorts it); it
     * always holds the same nets as the keys of netToOwnerPorts.
     */
    protected ArrayList<Net> nets = new ArrayList<Net>();
    /**
     * Filled by groupNets with nets where the parent or an interesting child has a swappable pin;
     * a net lands in this list or in mConnectedNets, never both.
     */
    protected ArrayList<Net> mToBeConnectedNets = new ArrayList<Net>();// we have swappable ports
    protected ArrayList<Net> mConnectedNets = new ArrayList<Net>();  // these nets can not swap ports
    protected DevicePath parent;
    /**
     * Net to owner groups; addNet is the only place entries are created.
     */
    protected HashMap<Net, OwnerPorts> netToOwnerPorts = new HashMap<Net, OwnerPorts>();
    protected ArrayList<DevicePath> interestingChildren = new ArrayList<DevicePath>();
    /**
     * Counter for canvas element ids in the HTML output.
     */
    protected long mID = 0;
    /**
     * Null until groupNets finds a net with swappable pins; after that it is cleared and refilled
     * by each call to getSumOfRectAreasForToBeConnectedNets.
     */
    protected ArrayList<PortPair> mBestConnects = null;

    // hashtable of personality type to pin pairs
    protected HashMap<Personality, PortZoneTable> mPersonalityPinTable = null;
    // these are the ports that makes up the groups I am interested in
    protected HashMap<Personality, ArrayList<PinInstance>> mPersonalityPins = null;
    /**
     * Point rectangle at the world location of each pool pin, built by groupPersonalityPins and
     * used as the cost of picking that pin.
     */
    protected HashMap<PinInstance, ARect> mPinSize = null;
    DesignView2D mDv2d = null;
    // html writer
    FileWriter fwriter;
    /**
     * XML document and its fixed sections, created by initXml and filled by addNetElement and
     * fixPendingElement.
     */
    protected Document mXmlDoc;
    protected Element mRoot;
    protected Element mInterestingChildren;
    protected Element mPersonalities;

    /**
     * Removes WIREEND pins from one owner's group on the net; a missing group is ignored. The
     * group itself stays, possibly empty.
     */
    protected void removeWireEndPortsOnNetOfDevice(DevicePath path, Net n) {
        PortsOnNetForDevice pon = getPortsOnNetForDevice(path, n);
        if (pon == null)
            return;
        // remove wireend pins
        ArrayList<HierPin> toBeRemoved = new ArrayList<HierPin>();
        // Matches are collected first and removed afterwards, because removing while iterating the
        // same list would throw ConcurrentModificationException.
        for (HierPin dpp : pon.dpp) {
            PinInstance p = dpp.getPin();
            if (p.getType() == PinTemplate.Type.WIREEND)
                toBeRemoved.add(dpp);
        }
        for (HierPin rem : toBeRemoved) {
            pon.dpp.remove(rem);
        }
    }

    protected void removeWireEndPorts() {
        // Always remove wireend pins before generating html
        for (Net n : nets) {
            removeWireEndPortsOnNetOfDevice(parent, n);
            for (DevicePath child : interestingChildren) {
                removeWireEndPortsOnNetOfDevice(child, n);
            }
        }
    }

    /**
     * Reports whether the cell's pins map to more than one net. Each pin's net is lifted along the
     * path that pathToParent returns for its substrate, with the first element removed. Results
     * are compared by reference, so two different Net objects count as different nets. An empty or
     * single-pin list gives false.
     */
    protected boolean cellHasMultipleLocalNets(ArrayList<HierPin> dpps) {
        // this will tell us whether the cell in html has multiple nets
        Net substrateNet = null;
        for (HierPin dpp : dpps) {
            DevicePath substratePath = dpp.getPath();
            Substrate substrate = substratePath.getSubstrate();
            substratePath = substratePath.pathToParent(substrate);
            substratePath.removeFirst();
            Net n = NetMap.getTopmostNet(dpp.getNet(), substratePath);
            if (substrateNet == null) {
                substrateNet = n;
            } else if (n != substrateNet) {
                // multiple net in this cell
                return true;
            }
        }
        return false;
    }

    /**
     * Mixes personality colours as a running average of the packed ARGB ints, not per channel, so
     * later pins weigh more: for colours c1, c2, c3 the result is ((c1+c2)/2+c3)/2. Example: red
     * (-65536) and blue (-16776961) average to -8421248, which is (127,128,128). Pins without a
     * personality are skipped, and if none has one the colour is white.
     */
    private Color getBgColor(ArrayList<HierPin> dpps) {
        int sum = 0;
        for (HierPin dpp : dpps) {
            Personality p = dpp.getPin().getPersonality();
            if (p == null)
                continue;
            int c = p.getColor().getRGB();
            if (sum == 0)
                sum = c;
            else {
                sum += c;
                sum /= 2;
            }
        }
        // A sum of 0 means no colour was taken; opaque colours pack to negative ints and are never
        // 0.
        if (sum == 0)
            sum = Color.white.getRGB();
        return new Color(sum);
    }

    /**
     * XOR with white inverts each RGB channel; the Color(int) constructor ignores the flipped
     * alpha bits, so the result is opaque. Example: (127,128,128) becomes (128,127,127).
     */
    private Color getTitleColor(Color bgColor) {
        return new Color(bgColor.getRGB() ^ Color.white.getRGB());
    }

    /**
     * Builds one entry for the page's net table: the net key in quotes, followed by new Array(x1,
     * y1, x2, y2, ...) in screen pixels. Pins are sorted by world y, then x. Each pin's location
     * comes from its own device's getADevicePath, not from the HierPin's path. An empty pin list
     * gives an empty string.
     */
    private String getNetDeclare(Net net, ArrayList<HierPin> dpps) {
        // Emit the net key followed by its screen points, something like
        // 'U3:VDDIO1', new Array(115, 670, 236, 665, 525, 706, 572, 706)
        DesignCanvas2D.XForm screenForm = mDv2d.getCanvas().getXForm();
        long index = 0;
        ArrayList<PinInstance> ps = new ArrayList<PinInstance>();
        for (HierPin dpp : dpps) {
            PinInstance p = dpp.getPin();
            ps.add(p);
        }
        StringBuilder s = new StringBuilder();
        Collections.sort(ps, (PinInstance o1, PinInstance o2) -> {
            APoint2D pt1 = o1.getWorldLoc(o1.getDevice().getADevicePath());
            APoint2D pt2 = o2.getWorldLoc(o2.getDevice().getADevicePath());
            if (pt1.getY() < pt2.getY() || (pt1.getY() == pt2.getY() && pt1.getX() < pt2.getX()))
                return -1;
            if (pt1.getY() > pt2.getY() || (pt1.getY() == pt2.getY() && pt1.getX() > pt2.getX()))
                return 1;
            return 0;
        });
        for (PinInstance p : ps) {
            APoint2D pt2d = p.getWorldLoc(p.getDevice().getADevicePath());
            Point pt = screenForm.getScreenPt(pt2d);
            if (index > 0) {
                s.append(String.format(", %d, %d", (int) pt.getX(), (int) pt.getY()));
            } else {
                s.append(String.format("'%s', new Array(", net.getKeyStr()));
                s.append(String.format("%d, %d", (int) pt.getX(), (int) pt.getY()));
            }
            index++;
            // Adds a line break after every tenth point pair; inside the argument list this only
            // wraps the output and does not change the array.
            if (index % 10 == 0) {
                s.append("\n\t\t");
            }
        }
        // Closes the array only if at least one point was written, matching the opening written
        // for the first pin.
        if (index > 0) {
            s.append(")\n");
        }
        return s.toString();
    }

    /**
     * The prelude's Hash takes alternating key and value arguments, so the comma-joined entries
     * become a lookup from net key to point array, which drawNet reads.
     */
    private void emitNetDeclare(String netDeclare) throws IOException {
        fwriter.write("<script language='javascript'> var nets = new Hash(\n");
        fwriter.write(netDeclare);
        fwriter.write("); </script>\n");
    }

    private void emitHTMLPrelude(FileWriter fwriter, boolean producePicture) {
        try {
            // The CSS keeps each popup span hidden and pushed far off to the left until its link
            // is hovered; the span then appears 60px to the right of the link.
            String s = "<head>" +
                        "<style type='text/css'>\n" +
                        "a.popup\n" +
                        "{\n" +
                        "    position: relative;\n" +
                        "    z-index: 0;\n" +
                        "}\n" +
                        "a.popup:hover\n" +
                        "{\n" +
                        "    background-color: transparent;\n" +
                        "    z-index: 50;\n" +
                        "}\n" +
                        "a.popup span\n" +
                        "{\n" +
                        "    position: absolute;\n" +
                        "    background-color: lightyellow;\n" +
                        "    padding: 5px;\n" +
                        "    left: -1000px;\n" +
                        "    border: 1px dashed gray;\n" +
                        "    visibility: hidden;\n" +
                        "    color: black;\n" +
                        "    text-decoration: none;\n" +
                        "}\n" +
                        "a.popup span img\n" +
                        "{\n" +
                        "    border-width: 0;\n" +
                        "    padding: 2px;\n" +
                        "}\n" +
                        "a.popup:hover span\n" +
                        "{\n" +
                        "    visibility: visible;\n" +
                        "    top: 0;\n" +
                        "    left: 60px;\n" +
                        "}\n" +
                        "</style>\n";
            // With pictures, the prelude also adds the excanvas include (inside an IE conditional
            // comment), a small Hash class and drawNet. drawNet paints the snapshot into the
            // canvas and scales each stored point by IMGWIDTH/img.width and IMGHEIGHT/img.height.
            // It circles a lone point and draws segments between consecutive points when there are
            // more.
            if (producePicture) {
                s = s +
                        "<!--[if IE]><script type='text/javascript' src='excanvas.js'></script><![endif]-->\n" +
                        "<script type='text/javascript'>\n" +
                        "function Hash()\n" +
                        "{\n" +
                        "    this.length = 0;\n" +
                        "    this.items = new Array();\n" +
                        "    for (var i = 0; i < arguments.length; i += 2) {\n" +
                        "        if (typeof(arguments[i + 1]) != 'undefined') {\n" +
                        "            this.items[arguments[i]] = arguments[i + 1];\n" +
                        "            this.length++;\n" +
                        "        }\n" +
                        "    }\n" +
                        "    this.remove = function(in_key)\n" +
                        "    {\n" +
                        "        var tmp_value;\n" +
                        "        if (typeof(this.items[in_key]) != 'undefined') {\n" +
                        "            this.length--;\n" +
                        "            var tmp_value = this.items[in_key];\n" +
                        "            delete this.items[in_key];\n" +
                        "        }\n" +
                        "        return tmp_value;\n" +
                        "    }\n" +
                        "    this.get = function(in_key) {\n" +
                        "        return this.items[in_key];\n" +
                        "    }\n" +
                        "    this.set = function(in_key, in_value)\n" +
                        "    {\n" +
                        "        if (typeof(in_value) != 'undefined') {\n" +
                        "            if (typeof(this.items[in_key]) == 'undefined') {\n" +
                        "                this.length++;\n" +
                        "            }\n" +
                        "            this.items[in_key] = in_value;\n" +
                        "        }\n" +
                        "        return in_value;\n" +
                        "    }\n" +
                        "    this.has = function(in_key)\n" +
                        "    {\n" +
                        "        return typeof(this.items[in_key]) != 'undefined';\n" +
                        "    }\n" +
                        "}\n" +
                        "function drawNet(id, name)\n" +
                        "{\n" +
                        "    var ctx = document.getElementById(id).getContext('2d');\n" +
                        "    var a = nets.get(name);\n" +
                        "    ctx.strokeStyle = 'red';\n" +
                        "    ctx.lineWidth = 2;\n" +
                        "    var img = new Image();\n" +
                        "    img.src = '" + IMGNAME + "';\n" +
                        String.format("    ctx.drawImage(img, 0, 0, %d, %d);\n", IMGWIDTH, IMGHEIGHT) +
                        "    if (a.length == 2) {\n" +
                        String.format("        var x1 = %d * a[0] / img.width;\n", IMGWIDTH) +
                        String.format("        var y1 = %d * a[1] / img.height;\n", IMGHEIGHT) +
                        "        ctx.beginPath();\n" +
                        "        ctx.arc(x1, y1, 3, 0, Math.PI * 2, true);\n" +
                        "        ctx.stroke();\n" +
                        "    } else if (a.length > 2) {\n" +
                        "        for (var i = 0; a && i < a.length; i += 2) {\n" +
                        "            ctx.beginPath();\n"
                        + String.format("            var x1 = %d * a[i] / img.width;\n", IMGWIDTH)
                        + String.format("            var y1 = %d * a[i + 1] / img.height;\n", IMGHEIGHT)
                        + String.format("            var x2 = %d * a[i + 2] / img.width;\n", IMGWIDTH)
                        + String.format("            var y2 = %d * a[i + 3] / img.height;\n", IMGHEIGHT)
                        + "            ctx.moveTo(x1, y1);\n" +
                        "            ctx.lineTo(x2, y2);\n" +
                        "            ctx.closePath();\n" +
                        "            ctx.stroke();\n" +
                        "        }\n" +
                        "    }\n" +
                        "}\n" +
                        "</script>";
            }
            // Write errors here are only logged, so generateHTML carries on and may still report
            // success.
            s = s + "</head><body>\n";
            fwriter.write(s);
        } catch (IOException e) {
            ALog.logError(e, "Can not write to " + fwriter.toString());
        }
    }

    /**
     * Writes one cell body. Without pictures, it writes a bold name with the pin count, and a
     * hover span listing device:pin for each pin. With pictures, it writes a link whose mouseover
     * calls drawNet on this cell's own canvas with the net key, followed by the pin list. A
     * trailing "..." marks a cell whose pins span several local nets.
     */
    private void addHTMLNetInfo(String fileName, FileWriter fwriter, Net net, ArrayList<HierPin> dpps, boolean picture,
            Color titleColor) {
        String netName = net.getName();
        if (cellHasMultipleLocalNets(dpps)) {
            netName = netName + "...";
        }
        try {
            if (!picture) {
                fwriter.write(
                        String.format("\t\t\t<a class='popup' href='#thumb'>\n\t\t\t<b><font color=%s> %s (%d) </b></font>\n",
                                AColor.formatColor(titleColor, false), netName, dpps.size()));
                fwriter.write("\t\t\t<span>");
                StringBuilder buffer = new StringBuilder();
                for (HierPin dpp : dpps) {
                    if (buffer.length() > 0) {
                        buffer.append("\n");
                    }
                    buffer.append(" " + dpp.getPath().getLast().getName() + ":" + dpp.getPin().getName());
                }
                fwriter.write(buffer.toString());
                fwriter.write("</span></a>\n");
            } else {
                // Write pictures.
                StringBuilder buffer = new StringBuilder();
                // Counts every pin in the list, so it always equals dpps.size().
                int filteredSize = 0;
                for (HierPin dpp : dpps) {
                    if (buffer.length() > 0) {
                        buffer.append("\n \t\t\t\t\t");
                    }
                    buffer.append(dpp.getPath().getLast().getName() + ":" + dpp.getPin().getName() + "<br>");
                    filteredSize++;
                }

                String netNameString = netName + " (" + filteredSize + ")";

                // just use custom links
                String id = String.format("C%d", mID++);
                String s = String.format("\t\t\t\t <a class='popup' href='#thumb' onmouseover='drawNet(\"%s\", \"%s\")'>\n" +
                                "\t\t\t\t <b><font color=%s>%s</font></b>\n" +
                                "\t\t\t\t <span><canvas id=%s width=%d height=%d ></canvas>\n" +
                                "\t\t\t\t <br /> %s <br> </span></a>\n",
                        id, net.getKeyStr(), AColor.formatColor(titleColor, false), netNameString, id, IMGWIDTH, IMGHEIGHT,
                        buffer);
                fwriter.write(s);
            }
        } catch (IOException e) {
            ALog.logError(e, "Can not write to " + fileName);
        }
    }

    /**
     * Only the first non-empty owner group decides. Its first pin's net is lifted to the topmost
     * net, and that net is returned only if its device template is the parent's; otherwise the
     * result is null, even if later groups would match.
     */
    protected Net getParentNet(Net n) {
        OwnerPorts op = netToOwnerPorts.get(n);
        if (op == null) {
            return null;
        } else {
            for (int i = 0; i < op.devicePathToPorts.size(); i++) {
                PortsOnNetForDevice pond = op.devicePathToPorts.get(i);
                ArrayList<HierPin> dppl = pond.dpp;
                if (!dppl.isEmpty()) {
                    HierPin dpp = dppl.get(0);
                    Net parentNet = NetMap.getTopmostNet(dpp.getNet(), dpp.getPath());
                    if (parentNet.getDeviceTemplate() == parent.getDeviceTemplate()) {
                        // a net up here by signature
                        return parentNet;
                    }
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Linear scan by sameAs; null when the net was never filed or the path owns no group on it.
     */
    protected PortsOnNetForDevice getPortsOnNetForDevice(DevicePath dp, Net n) {
        OwnerPorts op = netToOwnerPorts.get(n);
        if (op == null) {
            return null;
        }
        for (int i = 0; i < op.devicePathToPorts.size(); i++) {
            if (op.devicePathToPorts.get(i).owner.sameAs(dp)) {
                return op.devicePathToPorts.get(i);
            }
        }
        return null;
    }

    /**
     * True when the candidate is an interesting child or lies under one; addStatic uses this so
     * those pins stay only in the child's group.
     */
    protected boolean isDynamicDevice(DevicePath candidate) {
        for (DevicePath dp : interestingChildren) {
            if (dp.sameAs(candidate))
                return true;
            if (candidate.isChildOf(dp))
                return true;
        }
        return false;
    }

    /**
     * On a net's first sighting, this creates its group map entry and appends the net to nets
     * once. It then finds the owner's group by sameAs or appends a new one. The same pin added
     * twice is stored twice.
     */
    protected void addNet(DevicePath owner, Net n, HierPin dpp) {
        OwnerPorts op = netToOwnerPorts.get(n);

        if (op == null) {
            op = new OwnerPorts();
            netToOwnerPorts.put(n, op);
            nets.add(n);
        }
        PortsOnNetForDevice ns = null;
        int i;
        for (i = 0; i < op.devicePathToPorts.size(); i++) {
            if (op.devicePathToPorts.get(i).owner.sameAs(owner)) {
                ns = op.devicePathToPorts.get(i);
                break;
            }
        }
        // i reaches the list size only when the loop ended without a match, because break leaves
        // it smaller.
        if (i >= op.devicePathToPorts.size()) {
            ns = new PortsOnNetForDevice();
            ns.owner = owner;
            op.devicePathToPorts.add(ns);
        }
        assert (ns != null);
        ns.dpp.add(dpp);
    }

    /**
     * Files every pin of dp's descendants, except those at or under interesting children, in a
     * single group owned by dp. Unused nets are skipped as in addChildOfInterest.
     */
    public void addStatic(DevicePath dp) {
        for (DevicePath childPath : dp.getDescendants()) {
            if (isDynamicDevice(childPath))
                continue;
            Device p = childPath.getLast();
            for (PinInstance port : p.getPins()) {
                Net portNet = port.getNet();
                Net n = NetMap.getTopmostNet(portNet, childPath);
                if (n.isUnused())
                    continue;
                addNet(dp, n, new HierPin(childPath, port));
            }
        }
    }

    /**
     * A net goes to mToBeConnectedNets if any parent pin is swappable, or else if any interesting
     * child's pin is; otherwise it goes to mConnectedNets. Each net is added exactly once. When
     * swappable nets exist, they are sorted and the parent's pools of swappable pins are built for
     * later assignment.
     */
    private void groupNets() {
        // we walk through each of the net to see which side of the net is not expandable, fixed
        // Take the rect of all the fixed pins as the starting net rect
        // Decide which of them are swappable. swappable nets are those we have interests in
        // problems are these unwrappable ports are really shared among multiple nets.
        // the ultimate goal is to come up with each net that we need to do ordering for
        // first line A B C D E
        // second line key1. key2
        // For each swappable net we need to check where the swappable ports can go and
        // how much they contribute to the total length of all the nets.
        for (Net n : nets) {
            PortsOnNetForDevice pon = getPortsOnNetForDevice(parent, n);
            boolean needToConnect = false;
            if (pon != null) {
                for (int i = 0; i < pon.dpp.size(); i++) {
                    // does any port on parent? if any is swappable
                    // lets be off. consider mix and max later
                    HierPin dpp = pon.dpp.get(i);
                    if (canBeSwapped(dpp)) {
                        mToBeConnectedNets.add(n);
                        needToConnect = true;
                        break;
                    }
                }
            }
            // not connected to parent, any swap?
            if (pon == null || !needToConnect) {
                for (DevicePath dp : interestingChildren) {
                    PortsOnNetForDevice pocn = getPortsOnNetForDevice(dp, n);
                    if (pocn == null)
                        continue;
                    for (HierPin dpp : pocn.dpp) {
                        if (canBeSwapped(dpp)) {
                            mToBeConnectedNets.add(n);
                            needToConnect = true;
                            break;
                        }
                    }
                    if (needToConnect) {
                        break;
                    }
                }
            }
            // truly connected nets
            if (!needToConnect) {
                mConnectedNets.add(n);
            }
        }
        // we get to see if we have swappable nets
        // we need to group different interest pins into set
        if (!mToBeConnectedNets.isEmpty()) {
            mBestConnects = new ArrayList<PortPair>();
            // Sorting by Net's natural order fixes the order in which nets claim pool pins in the
            // greedy assignment, so earlier nets get first choice.
            Collections.sort(mToBeConnectedNets);
            groupPersonalityPins(parent);
        }
    }

    /**
     * Recomputes, for each net, dp's group rectangle as the bounding box of its non-swappable
     * pins' world locations. It resets to null first, so a repeat call does not grow the old box.
     * Must run for each device path before the calc methods read currentR.
     */
    public void setSumOfRectForDevice(DevicePath dp) {
        for (Net n : nets) {
            PortsOnNetForDevice pon = getPortsOnNetForDevice(dp, n);
            if (pon == null)
                continue;
            pon.currentR = null;
            for (int i = 0; i < pon.dpp.size(); i++) {
                HierPin dpp = pon.dpp.get(i);
                if (!canBeSwapped(dpp)) {
                    APoint2D p = pon.dpp.get(i).getWorldLoc();
                    ARect r = new ARect(p, p);
                    if (pon.currentR == null) {
                        pon.currentR = r;
                    } else {
                        pon.currentR.expand(r);
                    }
                }
            }
        }
    }

    /**
     * Despite the name, the result is a sum of rectangle perimeters. Fixed nets are costed first.
     * When swappable nets exist, the greedy assignment is added, and it also rewrites
     * mBestConnects as a side effect.
     */
    public double calcSumOfRectAreasForDeviceList(List<DevicePath> dps) {
        // assume each device have been set their sum rect locally
        // we need to combine them globally for all nets
        // return the location area of * all interested nets *
        double perimeter = calcSumOfRectAreasForConnectedNets(dps);
        // we then need to do the most work -- to be connected nets
        if (mToBeConnectedNets == null || mToBeConnectedNets.isEmpty())
            return perimeter;
        else
            return perimeter + getSumOfRectAreasForToBeConnectedNets(dps);
    }

    /**
     * For each fixed net, this merges the group rectangles of the listed paths and adds the
     * perimeter of the union; a net with no rectangle among them adds 0. Example: boxes
     * (0,0)-(2,1) and (4,0)-(5,3) merge to (0,0)-(5,3), whose perimeter is added.
     */
    public double calcSumOfRectAreasForConnectedNets(List<DevicePath> dps) {
        double perimeter = 0;
        for (Net n : mConnectedNets) {
            ARect r = null;
            for (DevicePath dp : dps) {
                PortsOnNetForDevice pon = getPortsOnNetForDevice(dp, n);
                if (pon == null || pon.currentR == null)
                    continue;
                if (r == null)
                    r = new ARect(pon.currentR);
                else {
                    r.expand(pon.currentR);
                }
            }
            if (r != null)
                perimeter += r.perimeter();
        }
        return perimeter;
    }

    /**
     * Greedy per net, in sorted order. The fixed box r is built from the groups' rectangles, and
     * each swappable pin then takes the unused pool pin of the same personality that keeps r's
     * expanded perimeter smallest. Picked pins join a shared used list, so later pins and later
     * nets cannot take them. The box of the picks expands r before its perimeter is added.
     */
    public double getSumOfRectAreasForToBeConnectedNets(List<DevicePath> dps) {
        // we need to record in this determined arrangement what are the best
        // we can assign and remember them
        mBestConnects.clear();
        double perimeter = 0;
        // keep tracks of used ports for pin configuration
        ArrayList<PinInstance> usedPorts = new ArrayList<PinInstance>();
        for (Net n : mToBeConnectedNets) {
            // for each of the tobe connected net -- brute force
            // collect all of the portions on the parent and attached device
            // whose positions cannot be moved since no swappable ports
            // a sum rect for a net might look like
            // --------------------------
            // --|F1 F2 .. |---------
            // --| |--------
            // ---------------------
            // this F region is large or made up by
            // not only parent's fixed port locs but
            // also other children's fixed port locs
            ArrayList<HierPin> swap = new ArrayList<HierPin>();
            // get sum rect from parent's fixed ports
            ARect r = null;
            for (DevicePath dp : dps) {
                PortsOnNetForDevice pon = getPortsOnNetForDevice(dp, n);
                if (pon == null)
                    continue;
                if (pon.currentR != null) {
                    if (r == null) {
                        r = new ARect(pon.currentR);
                    } else
                        r.expand(pon.currentR);
                }
                for (HierPin p : pon.dpp) {
                    if (canBeSwapped(p))
                        swap.add(p);
                }
            }
            // but wait, we have more, from swappable ports as well.
            // check all possibilities like this:
            // |FS1 FS2 FS3 ... |
            // |SWAPPABLES...| F4 F5...|
            // Assuming some not-used swappables reside on top/right of the cell,
            // they will be the one we want to swap to.
            ARect bestR = null;
            for (HierPin p : swap) {
                // -1 marks no candidate yet. The strict comparison keeps the first pool pin on
                // ties, and the pools are sorted, so the lowest pin in natural order wins a tie.
                double bestScore = -1;
                HierPin bestPort = null;
                // Never assigned below, so every PortPair built here gets null in this position.
                HierPin bestFixedPort = null;
                PinInstance swapPort = p.getPin();
                Personality personality = swapPort.getPersonality();
                ArrayList<PinInstance> pps = mPersonalityPins.get(personality);
                for (PinInstance port : pps) {
                    if (usedPorts.contains(port))
                        continue;
                    // Pairs the pool pin with the swappable pin's own path; the cost uses the pool
                    // pin's rectangle from mPinSize, which was measured under the parent path.
                    HierPin dpp = new HierPin(p.getPath(), port);
                    ARect cr = new ARect(r);
                    cr.expand(mPinSize.get(port));
                    double score = cr.perimeter();
                    // we find a closer one
                    if (bestScore == -1 || bestScore > score) {
                        bestScore = score;
                        bestPort = dpp;
                    }
                }
                if (bestPort != null) {
                    PinInstance port = bestPort.getPin();
                    // Marking the pin used here, before the next swappable pin is handled, is what
                    // stops two swappable pins from being assigned the same pool pin.
                    usedPorts.add(port);
                    if (bestR == null)
                        bestR = new ARect(mPinSize.get(port));
                    else
                        bestR.expand(mPinSize.get(port));
                    PortPair bestConn = new PortPair(bestPort, bestFixedPort, p);
                    mBestConnects.add(bestConn);
                }
            }
            if (bestR != null) {
                if (r == null) {
                    r = new ARect(bestR);
                } else
                    r.expand(bestR);
            }
            if (r != null)
                perimeter += r.perimeter();
        }

        return perimeter;
    }

    /**
     * Hands out a copy so callers cannot change the stored list; null if no swappable net was
     * found.
     */
    public ArrayList<PortPair> getBestNewConnects() {
        return mBestConnects == null ? null : new ArrayList<PortPair>(mBestConnects);
    }
    // the wider picture
    protected boolean collectAllPersonalityPinsAtOnce = false;
    /**
     * Builds, per personality, a sorted pool of the device's pins that are swappable, with a point
     * rectangle at each one's world location under the parent path. In the alternate mode, the
     * pool is instead every object of the personality whose path equals dp, gathered the first
     * time that personality is met.
     */
    private void groupPersonalityPins(DevicePath dp) {
        //start with parend device path first
        mPersonalityPins = new HashMap<Personality, ArrayList<PinInstance>>();
        mPinSize = new HashMap<PinInstance, ARect>();
        Device device = dp.getLast();
        for (PinInstance port : device.getPins()) {
            HierPin dpp = new HierPin(parent, port);
            // only consider swapppable ports
            if (!canBeSwapped(dpp))
                continue;
            Personality personality = port.getPersonality();
            if (personality == null)
                continue;
            // a simpler more efficient version
            if (!collectAllPersonalityPinsAtOnce) {
                APoint2D loc = dpp.getWorldLoc();
                mPinSize.put(port, new ARect(loc, loc));
                ArrayList<PinInstance> ports;
                if (mPersonalityPins.get(personality) == null) {
                    ports = new ArrayList<PinInstance>();
                    mPersonalityPins.put(personality, ports);
                } else {
                    ports = mPersonalityPins.get(personality);
                }
                ports.add(port);
            } else {
                // collecting all of them at once
                if (mPersonalityPins.get(personality) == null) {
                    final ArrayList<PinInstance> ports = new ArrayList<PinInstance>();
                    // getObjects yields path and object pairs; entries whose path equals dp are
                    // kept, and their objects are cast to PinInstance.
                    personality.getObjects().filter(hi -> hi.first.equals(dp)).forEach(hi -> {
                        PinInstance p1 = (PinInstance) hi.second;
                        HierPin pdpp = new HierPin(dpp.getPath(), p1);
                        APoint2D loc = pdpp.getWorldLoc();
                        mPinSize.put(p1, new ARect(loc, loc));
                        ports.add(p1);
                    });
                    if (!ports.isEmpty()) {
                        Collections.sort(ports);
                    }
                    mPersonalityPins.put(personality, ports);
                }
            }
        }
        // In the simple mode, pools are filled one pin at a time, so each is sorted once after all
        // pins are in.
        if (!collectAllPersonalityPinsAtOnce) {
            Set<Personality> ps = mPersonalityPins.keySet();
            for (Personality p : ps) {
                ArrayList<PinInstance> ports = mPersonalityPins.get(p);
                Collections.sort(ports);
            }
        }

    }

    /**
     * Debug dump to standard output: for nets whose names contain one of the listed substrings, it
     * prints the pins in getNetLength order with their world locations.
     */
    public void test() {
        // test net info
        System.out.println("===================================");
        for (Net n : nets) {
            // print net length
            if (!n.getName().contains("VNEG_HPH") && !n.getName().contains("VDDPX_4") && !n.getName().contains("GPIO"))
                continue;
            ArrayList<HierPin> nl = getNetLength(n);
            System.out.print("# net " + n.getName());
            for (HierPin p : nl) {
                System.out.print(" " + p.getPath().toString() + ":" + p.getPin().getName() + "["
                        + p.getWorldLoc() + "]");
            }
            System.out.println();
        }
    }

    /**
     * Collects the parent device's own pins whose topmost net along the parent path is this net
     * (compared by reference), then every pin the interesting children have filed on it. Returns
     * null instead of an empty list.
     */
    private ArrayList<HierPin> getNetPorts(Net net) {
        ArrayList<HierPin> ports = new ArrayList<HierPin>();

        Device pDevice = parent.getLast();
        for (PinInstance port : pDevice.getPins()) {
            Net portNet = port.getNet();
            Net n = NetMap.getTopmostNet(portNet, parent);
            if (n == net)
                ports.add(new HierPin(parent, port));
        }

        for (DevicePath child : interestingChildren) {
            PortsOnNetForDevice pon = getPortsOnNetForDevice(child, net);
            if (pon != null && pon.dpp != null) {
                ports.addAll(pon.dpp);
            }
        }

        return ports.isEmpty() ? null : ports;
    }

    /**
     * Orders a net's pins for the length sum. Two or fewer are returned as they are. Otherwise the
     * pins are sorted by Manhattan distance from the middle of the bounding box's left edge, or
     * its top edge when the box is taller than wide. Example: pins (0,0), (10,2), (4,8) give a box
     * 10 wide and 8 high, a reference of (0,4), distances 4, 12 and 8, so the order is (0,0),
     * (4,8), (10,2).
     */
    public ArrayList<HierPin> getNetLength(Net net) {
        ArrayList<HierPin> ports = getNetPorts(net);
        if (ports == null)
            return null;
        if (ports.size() <= 2) {
            // no need to process about the order
            return ports;
        }
        // the idea is to order the ports so they go from low x to high x
        APoint2D loc = ports.get(0).getWorldLoc();
        ARect bound = new ARect(loc, loc);
        for (HierPin p : ports) {
            bound.expand(p.getWorldLoc());
        }
        // for now we just choose one side
        if (bound.width() >= bound.height()) {
            // left edge
            loc.setLoc(bound.left(), bound.centerY());
        } else {
            loc.setLoc(bound.centerX(), bound.top());
        }

        // do one basic arrangement and see whether we like it
        boolean roughOrder = true;
        if (!roughOrder) {
            // sort in such order so we can consider the whole set as a daisy chain
            ArrayList<HierPin> sortedPorts = new ArrayList<HierPin>();
            int total = ports.size();
            while (sortedPorts.size() != total) {
                Collections.sort(ports, new DevicePathPortSort(loc));
                HierPin lastPort = ports.get(0);
                ports.remove(lastPort);
                sortedPorts.add(lastPort);
                loc = lastPort.getWorldLoc();
            }
            return sortedPorts;
        } else {
            Collections.sort(ports, new DevicePathPortSort(loc));
            return ports;
        }
    }

    /**
     * True only when the pin has a personality that carries an ALLOW_SWAPPING constraint set to
     * true; a missing personality or constraint means the pin is fixed.
     */
    private boolean canBeSwapped(HierPin dpp) {
        // need to check substrate
        PinInstance port = dpp.getPin();
        Personality p = port.getPersonality();
        if (p == null)
            return false;
        Constraint<Boolean> s = Constraint.getConstraint(p.getDb(), p, Constraint.ALLOW_SWAPPING);
        if (s == null)
            return false;
        return s.getValue();
    }

    /**
     * Counts how many of the parent and the interesting children have at least one pin on the net,
     * giving 0 up to one more than the number of children.
     */
    protected int numSubstrateNetAttachesTo(Net n) {
        int count = 0;
        PortsOnNetForDevice pon = getPortsOnNetForDevice(parent, n);
        if (pon != null && pon.dpp.size() > 0) {
            count++;
        }
        for (DevicePath child : interestingChildren) {
            PortsOnNetForDevice ponc = getPortsOnNetForDevice(child, n);
            if (ponc != null && ponc.dpp.size() > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Nets attached to more than one side sort before nets attached to at most one; otherwise
     * names decide. Example: a net on the parent and one child (count 2) precedes a net on the
     * parent only (count 1), whatever their names.
     */
    public class NetSorter implements Comparator<Net> {
        public int compare(Net n1, Net n2) {
            int c1 = numSubstrateNetAttachesTo(n1);
            int c2 = numSubstrateNetAttachesTo(n2);
            if (c1 > 1 || c2 > 1) {
                if (c1 <= 1 && c2 > 1)
                    return 1;
                if (c2 <= 1 && c1 > 1)
                    return -1;
            }

            return n1.getName().compareTo(n2.getName());
        }
    }

    /**
     * List of tag names, one per level, consumed by fixPendingAttribute; the copy constructor lets
     * each level drop its head without changing the caller's list.
     */
    protected static class ElementPath extends ArrayList<String> {
        public ElementPath(String[] paths) {
            for (String s : paths) {
                add(s);
            }
        }
        public ElementPath(ElementPath p) {
            super(p);
        }
    }

    /**
     * Attribute name and expected value used by getChildByAttribute.
     */
    protected static final class AttributePair extends APair<String, String> {
        public AttributePair(String s1, String s2) {
            super(s1, s2);
        }
    }

    /**
     * Callback run on each element that fixPendingAttribute reaches at the end of a tag path.
     */
    protected interface ElementHandler {
        void handleItem(Element e);
    }

    /**
     * Creates an empty document with a NetTable root holding Personalities and InterestingChildren
     * sections. It also sets the view that addNetElement uses for screen coordinates. Any failure
     * is only logged, which leaves the fields unset.
     */
    protected void initXml() {
        try {
            mDv2d = (DesignView2D) OrbitIO.getCurView();
            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = fac.newDocumentBuilder();
            mXmlDoc = builder.newDocument();

            mRoot = mXmlDoc.createElement("NetTable");

            // create Personality root
            mPersonalities = mXmlDoc.createElement("Personalities");
            mInterestingChildren = mXmlDoc.createElement("InterestingChildren");
            mRoot.appendChild(mPersonalities);
            mRoot.appendChild(mInterestingChildren);
            mXmlDoc.appendChild(mRoot);
        } catch (Exception e) {
            ALog.logError(e.getMessage());
        }
    }

    /**
     * Serializes the document with a default transformer into the given file; errors are only
     * logged.
     */
    protected void outputXml(String file) {
        // try-with-resources
        try (FileOutputStream fileOutputStream = new FileOutputStream(new File(file))) {
            Transformer trans = TransformerFactory.newInstance().newTransformer();
            trans.transform(new DOMSource(mXmlDoc), new StreamResult(fileOutputStream));
        } catch (Exception e) {
            ALog.logError(e.getMessage());
        }
    }

    /**
     * At each level, getElementsByTagName matches descendants at any depth, not only direct
     * children; the method then recurses with the rest of the path. The handler runs on every
     * element reached when the path is used up. Always returns true.
     */
    protected boolean fixPendingAttribute(Element parent, ElementPath tagPath, ElementHandler handler) {
        if (tagPath.isEmpty()) {
            handler.handleItem(parent);
            return true;
        }
        NodeList l = parent.getElementsByTagName(tagPath.get(0));
        ElementPath nextPath = new ElementPath(tagPath);
        nextPath.remove(0);
        for (int j = 0; j < l.getLength(); j++) {
            Element e = (Element) l.item(j);
            fixPendingAttribute(e, nextPath, handler);
        }
        return true;
    }

    /**
     * Records the parent on the root and adds one Children element per interesting child, in list
     * order.
     */
    protected void fixPendingElement() {
        mRoot.setAttribute("parent", parent.toString());

        for (DevicePath dp : interestingChildren) {
            Element eChild = mXmlDoc.createElement("Children");
            eChild.setAttribute("key", dp.toString());
            eChild.setAttribute("name", dp.getLast().getName());
            mInterestingChildren.appendChild(eChild);
        }
    }

    /**
     * Returns the first element with the tag, at any depth under the start element, whose
     * attributes equal every given value, or null if none. Each call scans the matches again.
     */
    protected Element getChildByAttribute(Element parent, String tagName, AttributePair[] attrs) {
        NodeList l = parent.getElementsByTagName(tagName);
        for (int i = 0; i < l.getLength(); i++) {
            Element e = (Element) l.item(i);

            int j;
            for (j = 0; j < attrs.length; j++) {
                if (!e.getAttribute(attrs[j].first).equals(attrs[j].second))
                    break;
            }
            if (j == attrs.length)
                return e;
        }
        return null;
    }

    /**
     * Builds or reuses a Net, Owner and Device chain, matched by key attributes. It always appends
     * a new Pin with screen coordinates, so a repeated pin gives a repeated Pin element. For an
     * interesting child's pins, the caption net is lifted only along the part of the path below
     * the nearest substrate.
     */
    protected void addNetElement(DevicePath owner, Net n, HierPin dpp) {
        DevicePath dp = dpp.getPath();

        if (interestingChildren.contains(owner)) {
            dp = getChildDeviceSubstratePath(dp);
        }
        Net captionNet = NetMap.getTopmostNet(dpp.getNet(), dp);

        AttributePair[] attrs;
        attrs = new AttributePair[] { new AttributePair("key", n.getKeyStr()) };
        // Only Net elements match this tag, so the search under the root finds an existing net
        // element whatever its depth.
        Element eNet = getChildByAttribute(mRoot, "Net", attrs);
        if (eNet == null) {
            eNet = mXmlDoc.createElement("Net");
            eNet.setAttribute("key", n.getKeyStr());
            eNet.setAttribute("name", n.getName());

            mRoot.appendChild(eNet);
        }

        attrs = new AttributePair[] { new AttributePair("key", owner.toString()) };
        Element eOwner = getChildByAttribute(eNet, "Owner", attrs);
        if (eOwner == null) {
            eOwner = mXmlDoc.createElement("Owner");
            eOwner.setAttribute("key", owner.toString());
            eOwner.setAttribute("name", owner.getLast().getName());
            eOwner.setAttribute("caption", captionNet.getName());
            eNet.appendChild(eOwner);
        }

        attrs = new AttributePair[] { new AttributePair("key", dpp.getPath().toString()) };
        Element eDevice = getChildByAttribute(eOwner, "Device", attrs);
        if (eDevice == null) {
            eDevice = mXmlDoc.createElement("Device");
            eDevice.setAttribute("key", dpp.getPath().toString());
            eDevice.setAttribute("name", dpp.getPath().getLast().getName());
            eOwner.appendChild(eDevice);
        }

        DesignCanvas2D.XForm screenForm = mDv2d.getCanvas().getXForm();

        Element ePin = mXmlDoc.createElement("Pin");
        APoint2D pt2d = dpp.getWorldLoc();
        long sx = screenForm.getScreenX(pt2d.getX());
        long sy = screenForm.getScreenX(pt2d.getY());
        // write pin info
        ePin.setAttribute("name", dpp.getPin().getName());
        ePin.setAttribute("x", Long.toString(sx));
        ePin.setAttribute("y", Long.toString(sy));
        eDevice.appendChild(ePin);

        // A pin's Personality child holds only the name; type and colour are written once per
        // personality in the Personalities section.
        Personality ps = dpp.getPin().getPersonality();
        if (ps != null) {
            Element ePersonality = mXmlDoc.createElement("Personality");
            ePersonality.setAttribute("name", ps.getKeyStr());
            // color infor is within "Personalities"
            ePin.appendChild(ePersonality);

            // mPersonalities
            attrs = new AttributePair[] { new AttributePair("name", ps.getKeyStr()) };
            Element ePs = getChildByAttribute(mPersonalities, "Personality", attrs);
            if (ePs == null) {
                ePs = mXmlDoc.createElement("Personality");
                ePs.setAttribute("name", ps.getKeyStr());
                ePs.setAttribute("type", ps.getTypeName());
                ePs.setAttribute("color", AColor.formatColor(ps.getColor(), false));
                mPersonalities.appendChild(ePs);
            }
        }
    }

    /**
     * A device counts as a substrate if its own flag is set or its template's type is a substrate
     * type; with no template, only the flag decides.
     */
    public static boolean isSubstrate(Device d) {
        return d.getIsSubstrate() ||
            Optional.ofNullable(d.getTemplate())
                .filter(devT -> DeviceTemplate.isSubstrateType(devT.getType()))
                .isPresent();
    }
    /**
     * Walks from the last device backwards and stops at the first substrate, returning the devices
     * after it in their original order. Example: [board, sub, chip, die] with sub a substrate
     * gives [chip, die]; with no substrate, the whole path comes back.
     */
    protected DevicePath getChildDeviceSubstratePath(DevicePath childDevicePath) {
        DevicePath trucatedPath = new DevicePath();
        for (int j = childDevicePath.size() - 1; j >= 0; j--) {
            Device d = childDevicePath.get(j);
            if (isSubstrate(d)) {
                break;
            }
            trucatedPath.addFirst(d);
        }
        return trucatedPath;
    }

    /**
     * Writes every filed pin of every net into a fresh XML document, adds the parent and child
     * records, then turns the result into htmlFile with an XSL stylesheet from the install folder.
     * Failures are only logged.
     */
    public void testxml(String htmlFile) {
        initXml();

        for (Net n : nets) {

            // Never null here, because addNet adds a net to nets and to this map together.
            OwnerPorts ops = netToOwnerPorts.get(n);
            for (PortsOnNetForDevice pd : ops.devicePathToPorts) {
                for (HierPin dpp : pd.dpp) {
                    addNetElement(pd.owner, n, dpp);
                }
            }
        }
        fixPendingElement();

        // transform the xml with a xsl
        try {
            File f =
                new File(AApp.getInstallDir(), "examples/ORI_DDR_Demo/nettable_demo.xsl");
            StreamSource stTpl = new StreamSource(f);
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer(stTpl);
            transformer.transform(new DOMSource(mXmlDoc), new StreamResult(new File(htmlFile)));
        } catch (Exception e) {
            ALog.logError(e.getMessage());
        }
    }
}
