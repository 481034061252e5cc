/*
 * Parses a three-module Verilog file into a CallTree, builds a CallGraph from it, and compares its
 * forest edges, written as "source>dest" labels, with the expected list.
 */
package com.velvevik.orbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.orbit.verilog.CallTree;
import com.velvevik.orbit.verilog.Verilog;
import com.velvevik.orbit.verilog.VerilogToCallTree;

//!
//! The call graph of nested Verilog modules: one root, each instance under its parent's instance.
//!
class CallGraphTest {

	@Test
	void nestedModulesGiveTheInstanceTree(@TempDir File dir) throws Exception {
		File f = new File(dir, "a.v");
		// top instantiates mid twice, as m1 and m2, and each mid holds one inv instance u1, so
		// u1inv appears under both m1mid and m2mid.
		Files.writeString(f.toPath(), "module top(a); input a; mid m1(.i(a)); mid m2(.i(a)); endmodule\n"
				+ "module mid(i); input i; inv u1(.A(i)); endmodule\nmodule inv(A); input A; endmodule\n");
		CallTree ct = new CallTree();
		assertTrue(Verilog.parseFile(f.getPath(), new VerilogToCallTree(null, ct)));

		CallGraph cg = new CallGraph(ct);
		List<String> edges = new ArrayList<>();
		for (CallGraph.Edge e : cg.mForest.getEdges()) {
			edges.add(cg.mForest.getSource(e).getLabel() + ">" + cg.mForest.getDest(e).getLabel());
		}
		// The edges are sorted so the comparison does not depend on the forest's edge order.
		edges.sort(null);
		assertEquals(List.of("m1mid>u1inv", "m2mid>u1inv", "top>toptop", "toptop>m1mid", "toptop>m2mid"), edges);
	}
}
