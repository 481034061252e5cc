/*
 * Writes a CSV matrix listing, for each used net of the top path's last device, the nets it
 * reaches in each descendant device. Sorted design nets are walked depth-first through child net
 * maps, skipping bump devices. Each distinct device path gets one column when first met, and that
 * column is shared by all rows while the two header rows grow. setTopDevPath must run before
 * exportCSV, which otherwise writes nothing.
 */
package com.velvevik.acl.netmap_matrix;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.orbit.DevicePath;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.javatuples.Pair;

public class NetMapMatrixOut {
    /**
     * Width in cells of each device column: headers pad NUM_DETAIL - 1 empty cells after each
     * path, which is none at 1, and rows skip NUM_DETAIL commas per column.
     */
    public static final int NUM_DETAIL = 1;
    public static final String DETAIL_SUB_COLUMN = "Nets,";
    private final Db mDb;

    private DevicePath mTopDevPath;

    public NetMapMatrixOut(Db db) {
        mDb = db;
    }

    /**
     * Drives an export through the Cp command interpreter in this order: it creates a temporary
     * instance bound to the current database, sets the path, writes the file, then unsets the
     * variable.
     */
    public static void cpExportCSV(DevicePath topDevPath, String filePath) {
        Cp.exec("_netMapMatrixOut = new com.velvevik.acl.netmap_matrix.NetMapMatrixOut(curDb());");
        Cp.exec("_netMapMatrixOut.setTopDevPath(\"%s\");", topDevPath.toString());
        Cp.exec("_netMapMatrixOut.exportCSV(%s);", Cp.getFileAsArgument(filePath));
        Cp.exec("unset(\"_netMapMatrixOut\");");
    }

    public void exportCSV(String filePath) {
        if (mTopDevPath == null) {
            return;
        }

        // Any exception thrown while writing the matrix is also caught here and logged under the
        // same open-failure message.
        try (PrintStream out = new PrintStream(filePath);) {
            ALog.logInfo("The net matrix for %s will be written to %s.", mTopDevPath, filePath);
            exportNetDieMatrix(out);
        } catch (Exception e) {
            ALog.logWarn(e, "Can not open " + filePath);
            return;
        }
    }

    public void setTopDevPath(String topPathString) {
        // An unresolvable path leaves mTopDevPath null, so a later exportCSV returns without
        // output.
        mTopDevPath = DevicePath.fromEscapedString(mDb, topPathString);
        if (mTopDevPath == null) {
            ALog.logWarn("The device path '%s' does not exist", topPathString);
        }
    }

    private void exportNetDieMatrix(PrintStream out) {
        ArrayList<Net> designNets = new ArrayList<Net>();
        for (Net net : mTopDevPath.getLast().getNets()) {
            if (net.isUnused()) {
                continue;
            }
            designNets.add(net);
        }

        // sort design nets
        Collections.sort(designNets, (a, b) -> AAlphaNumComp.get().compare(a.getName(), b.getName()));

        ArrayList<ArrayList<Pair<Net, Integer>>> outMatrix = new ArrayList<ArrayList<Pair<Net, Integer>>>();

        // first column reserved for design nets
        int curCol = 1;

        // path header
        StringBuilder pathHeader = new StringBuilder();
        pathHeader.append(mTopDevPath);
        pathHeaderAddEmptyCell(pathHeader);

        // detail header
        StringBuilder detailHeader = new StringBuilder();
        detailHeader.append(DETAIL_SUB_COLUMN);

        Map<DevicePath, Integer> dieTodestinationCol = new HashMap<>(); //  ex. device: U2 leads to column 2 of the matrix(index is 2)
        for (Net net : designNets) {
            ArrayList<Pair<Net, Integer>> netsNeedToOutPut = new ArrayList<Pair<Net, Integer>>();
            // curCol is passed through every call, so column numbers keep growing across design
            // nets instead of restarting for each row.
            curCol = recursiveSearchNetConnection(net, netsNeedToOutPut, pathHeader, detailHeader, dieTodestinationCol, curCol, mTopDevPath);
            outMatrix.add(netsNeedToOutPut);
        }

        writeMatrixToCsv(pathHeader, detailHeader, outMatrix, designNets, out);
    }

    private void writeMatrixToCsv(StringBuilder pathHeader, StringBuilder detailHeader, List<ArrayList<Pair<Net, Integer>>> outMatrix,
        List<Net> designNets, PrintStream out) {
        out.println(pathHeader);
        out.println(detailHeader);
        // Rows of outMatrix line up with designNets by index, because both were filled in the same
        // loop order.
        Integer curRow = 0;
        char[] emptycells = new char[NUM_DETAIL];
        Arrays.fill(emptycells, ',');
        for (ArrayList<Pair<Net, Integer>> row : outMatrix) {
            StringBuilder line = new StringBuilder();
            line.append(designNets.get(curRow).getName());
            line.append(',');
            pathHeaderAddEmptyCell(line);

            int curOutCol = 1;
            HashMap<Integer, HashSet<Net>> recordEachCol = new HashMap<>();
            for (Pair<Net, Integer> p : row) {
                // Pads with one block of separators per skipped column. For pairs (n1,1), (n2,1),
                // (n3,3) under net A this yields "A, n1 n2,, n3", with nets of one column
                // space-separated in the same cell.
                for (; curOutCol < p.getValue1(); ++curOutCol) {
                    line.append(emptycells);
                }
                // recordEachCol keeps a net that several paths reach in the same column from being
                // printed twice in that cell.
                HashSet<Net> colSet = recordEachCol.get(curOutCol);
                if (colSet == null) {
                    colSet = new HashSet<Net>();
                    colSet.add(p.getValue0());
                } else if (colSet.contains(p.getValue0())) {
                    continue;
                } else {
                    colSet.add(p.getValue0());
                }
                recordEachCol.put(curOutCol, colSet);
                line.append(' ');
                line.append(p.getValue0().getName());
            }
            out.println(line);
            curRow++;
        }
    }

    /**
     * Depth-first walk from net that appends (child net, column) pairs and returns the next free
     * column. A new child device path takes column curCol and adds its header cells; a known path
     * reuses its column. Bump devices and everything below them are skipped.
     */
    private int recursiveSearchNetConnection(Net net, List<Pair<Net, Integer>> netsNeedToOutPut, StringBuilder pathHeader,
        StringBuilder detailHeader, Map<DevicePath, Integer> dieTodestinationCol, Integer c, DevicePath devPath) {

        int curCol = c;
        for (NetMap nm : NetMap.getChildNets(net)) {
            if (nm.getDevice().getType() == DeviceTemplate.Type.BUMP) {
                continue;
            }

            DevicePath childPath = new DevicePath(devPath, nm.getDevice());
            // the column of output matrix that this device will leads to
            Integer targetCol = dieTodestinationCol.get(childPath);
            if (targetCol == null) {
                dieTodestinationCol.put(childPath, curCol);
                pathHeader.append(',' + childPath.toString());
                pathHeaderAddEmptyCell(pathHeader);
                detailHeader.append(DETAIL_SUB_COLUMN);
                targetCol = curCol;
                ++curCol;
            }

            netsNeedToOutPut.add(new Pair<Net, Integer>(nm.getChildNet(), targetCol));
            curCol = recursiveSearchNetConnection(nm.getChildNet(), netsNeedToOutPut, pathHeader, detailHeader, dieTodestinationCol, curCol, childPath);
        }

        // Every recursion level sorts the shared list, and List.sort is stable, so nets in the
        // same column keep their discovery order.
        netsNeedToOutPut.sort((p1, p2) -> Integer.compare(p1.getValue1(), p2.getValue1())); // order column by ascending order for output
        return curCol;
    }

    private void pathHeaderAddEmptyCell(StringBuilder header) {
        char[] array = new char[NUM_DETAIL - 1];
        Arrays.fill(array, ',');
        header.append(array);
        return;
    }

}
