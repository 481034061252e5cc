/*
 * Writes a line-based command script for the router. The script reads the design file, runs the do
 * file and sets a fixed list of router options along with others taken from CCTFile settings. It
 * then selects nets, bundles and pin pairs, routes, writes result and status files and quits. The
 * constructor replaces any existing file with a PrintWriter; on IOException it only logs, leaving
 * mWriter null. setDoPath and setRoutingFlow have effect only when called before writeDof, which
 * writes the whole script in one pass and then closes the writer.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.std.Device;
import com.velvevik.orbit.CCTFile.CCTFile;
import com.velvevik.orbit.CCTFile.CCTFile.FileType;
import com.velvevik.orbit.CCTFile.CCTFile.RoutingFlow;
import com.velvevik.orbit.DevicePath;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

public class CCTFileOutDof {

	protected Device mDevice;
	protected PrintWriter mWriter;
	protected CCTFile mCctFile;
	/**
	 * When set, its absolute path replaces the derived do file name on the cmd line.
	 */
	protected File mDoPath;

	public CCTFileOutDof(File file, DevicePath rootPath, CCTFile cctFile) {
		this.mWriter = null;
		this.mDoPath = null;

		this.mCctFile = cctFile;

		this.mDevice = rootPath.getLast();
		try {
			if (file.exists())
				AUtil.deleteFile(file);
			this.mWriter = new PrintWriter(file);
		} catch (IOException fnfe) {
			ALog.logError(fnfe, "Problem with file %s", file);
		}
	}

	public void setDoPath(File path) {
		this.mDoPath = path;
	}

	/**
	 * Unspecified by default, which writes enable post_process instead of a routing_flow line.
	 */
	protected RoutingFlow mRoutingFlow = RoutingFlow.Unspecified;

	public void setRoutingFlow(RoutingFlow rf) {
		this.mRoutingFlow = rf;
	}

	/**
	 * A max pass of Long.MAX_VALUE means no limit, and the max_pass line is then left out.
	 */
	public void writeDof() {
		String devName = this.mDevice.getName();

		// @formatter:off
		// Prepare output file like this order

		if (this.mCctFile.getMaxPass() != Long.MAX_VALUE)
			this.mWriter.println("max_pass " + this.mCctFile.getMaxPass());
		this.mWriter.println("no_confirm on");
		String fileName = CCTFile.deriveFileName(devName, FileType.DesignFile);
		this.mWriter.println(String.format("read file %s", fileName));

		// In the Detail flow, a route file is read as well. Its name is the device name plus the
		// dof layer suffix when that suffix is non-empty; for example, device D with layer 3
		// derives the name from "D3".
		if (this.mRoutingFlow == RoutingFlow.Detail) {
			String rteFileName = devName;
			String res = this.mCctFile.getDofLayer();
			if (!res.equals(""))
				rteFileName += res;
			fileName = CCTFile.deriveFileName(rteFileName, FileType.RouteFile);
			this.mWriter.println(String.format("read file %s", fileName));

		}

		fileName = null == this.mDoPath ? CCTFile.deriveFileName(devName, FileType.DoFile)
				: this.mDoPath.getAbsolutePath();
		this.mWriter.println(String.format("cmd %s", fileName));

		this.mWriter.println("disable new_rule_sys");
		this.mWriter.println("enable direct_connect");
		this.mWriter.println("vset Guides OFF");
		this.mWriter.println("disable soft_boundary");
		this.mWriter.println("enable base_pp");
		this.mWriter.println("enable complex_net");
		this.mWriter.println("enable pair_symmetrical dismissible (pass 30 all)"); // allows us to not guarantee
																					// symmetry to complete
		this.mWriter.println("enable packing");
		this.mWriter.println("node corner rect off");
		this.mWriter.println("enable rect_node_corner_escape_penalty");
		this.mWriter.println("enable rect_node_mandatory_extension");
		this.mWriter.println("disable pair_die_side_symmetrical");
		this.mWriter.println("enable write_session_changed");
		this.mWriter.println("enable cluster_escaping all");
		this.mWriter.println("enable min_escape");
		this.mWriter.println("enable route_strategy max_clean");
		this.mWriter.println("enable keepout_under_capacitor");
		// The early-stop map must hold pass and min_progress. With pass 5 and min_progress 0.5 the
		// line reads stagnate (pass 5)(min_progress 0.5).
		if (null != this.mCctFile.getEarlyStopParams()) {
			this.mWriter.println(String.format("stagnate (pass %s)(min_progress %s)",
					Integer.toString(this.mCctFile.getEarlyStopParams().get("pass").intValue()),
					Float.toString(this.mCctFile.getEarlyStopParams().get("min_progress").floatValue())));
		}

		this.mWriter.println("orbit (path (delete off)) (multi_pin (min off))");
		this.mWriter.println("net (multi_pin on)");
		this.mWriter.println("orbit (route_file (min on))");
		this.mWriter.println("orbit (pin (overlap off))");

		// One detour_ratio line per selected layer, all with the same ratio printed through %f, so
		// 1.5 appears as 1.500000.
		this.mCctFile.getSelectedLayers().stream().forEach(name -> {
			String detStr = String.format("set detour_ratio (layer %s) %f", CCTFile.getElement(name),
					this.mCctFile.getDetourRatio());
			this.mWriter.println(detStr);
		});

		this.mWriter.println("min via_stack on");
		this.mWriter.println("enable route_power");
		// Exactly one of these four lines is written, chosen by the routing flow.
		if (this.mRoutingFlow == RoutingFlow.Global)
			this.mWriter.println("set routing_flow global");
		else if (this.mRoutingFlow == RoutingFlow.Detail)
			this.mWriter.println("set routing_flow detail");
		else if (this.mRoutingFlow == RoutingFlow.Full)
			this.mWriter.println("set routing_flow full");
		else
			this.mWriter.println("enable post_process");
		this.mWriter.println("enable route_problem_status APR_problem.txt");
		this.mWriter.println("test_connection 3");

		if (!this.mCctFile.getAllowLoop()) {
			this.mWriter.println("path backward off");
		}

		if (CCTFile.RouteAngle.Ninety == this.mCctFile.getRouteAngle()) {
			this.mWriter.println("disable min_length");
		}

		// cost
		this.mWriter.println("cost (length (min on) (virtual on) )");
		this.mWriter.println("cost (delta (dynamic on))");
		// pair
		this.mWriter.println(
				"pair (strategy pack (non_preroute on) (preroute on) (entrance off ) (target off ) (source off ) )");
		if (this.mCctFile.getSequenceDriver()) {
			this.mWriter.println("strategy sequence_driven on (mode cost) (via off)"); // sequence driven
		}
		if (this.mCctFile.getFastMode()) {
			this.mWriter.println("triangulation progressive on"); // fast mode
		}
		// The Full flow leaves out length matching and pair symmetry.
		if (this.mRoutingFlow != RoutingFlow.Full) {
			this.mWriter.println("enable length_matching");
			this.mWriter.println("enable pair_symmetrical");
		}

		// Net names are sorted so that select order does not depend on map order.
		this.mCctFile.getSNetMap().keySet().stream().sorted()
				.forEach(netName -> this.mWriter.println(String.format("select net %s", netName)));

		// Each bundle lists its fromto pairs, but only the first layer group's list supplies
		// use_layer.
		this.mCctFile.getBundleConstraints().stream().forEach(bc -> {
			String groupId = bc.mBundleId;
			this.mWriter.println(String.format("define (group %s", groupId));
			this.mWriter.println("  (type bundle)");
			for (APair<String, String> fromto : bc.mFromTo) {
				this.mWriter.println(String.format("  (fromto %s %s)", fromto.getFirst(), fromto.getSecond()));
			}
			String layers = CCTFile.formatStringList(bc.mLayerGroup.get(0).getSecond());
			this.mWriter.println(String.format("  (circuit (use_layer %s))", layers));
			this.mWriter.println(")");
		});

		// Pin pairs are sorted by key with APair.compare. An empty layer list writes the select
		// rat line with no circuit clause.
		this.mCctFile.getSelectedPinPairs().entrySet().stream()
				.sorted((e1, e2) -> APair.compare(e1.getKey(), e2.getKey())).forEach(entry -> {
					String circuitLayer = entry.getValue().isEmpty() ? ""
							: String.format("(circuit (use_layer %s))", CCTFile.formatStringList(entry.getValue()));
					this.mWriter.println(
							"select rat " + entry.getKey().first + " " + entry.getKey().second + " " + circuitLayer);
					this.mWriter.flush();
				});
		// The via pattern's enum name, lowercased, is used for die, bga and route via methods
		// alike.
		String viaP = this.mCctFile.getViaPattern().name().toLowerCase();
		this.mWriter.println("via_method_die " + viaP);
		this.mWriter.println("via_method_bga " + viaP);
		this.mWriter.println("via_method_route " + viaP);
		// Integer.MAX_VALUE means no time limit, and the max_seconds line is then left out.
		if (this.mCctFile.getMaxTimeSec() != Integer.MAX_VALUE) {
			this.mWriter.println("max_seconds " + this.mCctFile.getMaxTimeSec());
		}
		// When a dof layer is given, only that layer is routed and its name suffixes every output
		// file; for example, layer 3 gives APR_route_status3.txt. When no layer is given, all
		// selected layers are routed and the files carry no suffix.
		String res = this.mCctFile.getDofLayer();
		String postFix = res;
		if (res.equals("")) {
			// no single layer given: route all selected layers and use no file postfix
			StringBuilder sb = new StringBuilder();
			this.mCctFile.getSelectedLayers().stream().forEach(name -> {
				sb.append(" ");
				sb.append(CCTFile.getElement(name));
			});
			res = sb.toString();
			postFix = "";
		}
		this.mWriter.println(String.format("route (layer %s)", postFix.equals("") ? res : CCTFile.getElement(res)));

		fileName = CCTFile.deriveFileName(String.format("%s%s", devName, postFix), FileType.RouteFile);
		this.mWriter.println(String.format("write routes '%s'", fileName));
		this.mWriter.println(String.format("enable route_parameter_status 'APR_parameters%s.txt'", postFix));
		this.mWriter.println(String.format("report route_status 'APR_route_status%s.txt'", postFix));
		this.mWriter.println(String.format("report route_pass 'APR_route_pass_status%s.txt'", postFix));
		this.mWriter.println(String.format("write didfile 'APR%s.did'", postFix));
		this.mWriter.println("quit");

		// @formatter:on

		this.mWriter.flush();
		// The writer is closed here, so this instance writes its script only once.
		this.mWriter.close();
	}
}
