package com.velvevik.acl.verilog;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Verilog identifiers: a name that is not a simple identifier, or is a keyword, is written
 * escaped as a backslash, the name and a space ("\a+b ").
 */
public class VerilogIdentifier {
	protected static final Pattern SIMPLE = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_$]*");
	protected static final Set<String> KEYWORDS = Set.of("always", "and", "assign", "automatic", "begin", "buf",
			"bufif0", "bufif1", "case", "casex", "casez", "cell", "cmos", "config", "deassign", "default", "defparam",
			"design", "disable", "edge", "else", "end", "endcase", "endconfig", "endfunction", "endgenerate",
			"endmodule", "endprimitive", "endspecify", "endtable", "endtask", "event", "for", "force", "forever",
			"fork", "function", "generate", "genvar", "highz0", "highz1", "if", "ifnone", "incdir", "include",
			"initial", "inout", "input", "instance", "integer", "join", "large", "liblist", "library", "localparam",
			"macromodule", "medium", "module", "nand", "negedge", "nmos", "nor", "noshowcancelled", "not", "notif0",
			"notif1", "or", "output", "parameter", "pmos", "posedge", "primitive", "pull0", "pull1", "pulldown",
			"pullup", "pulsestyle_onevent", "pulsestyle_ondetect", "rcmos", "real", "realtime", "reg", "release",
			"repeat", "rnmos", "rpmos", "rtran", "rtranif0", "rtranif1", "scalared", "showcancelled", "signed",
			"small", "specify", "specparam", "strong0", "strong1", "supply0", "supply1", "table", "task", "time",
			"tran", "tranif0", "tranif1", "tri", "tri0", "tri1", "triand", "trior", "trireg", "unsigned", "use",
			"uwire", "vectored", "wait", "wand", "weak0", "weak1", "while", "wire", "wor", "xnor", "xor");

	/** The name as a Verilog identifier, escaped when it must be. */
	public String identifier(String name) {
		if (SIMPLE.matcher(name).matches() && !KEYWORDS.contains(name)) {
			return name;
		}
		return "\\" + name + " ";
	}

	/** The name of an identifier, without the escape of an escaped one. */
	public String unescape(String id) {
		if (id == null) {
			return null;
		}
		String s = id.trim();
		if (s.startsWith("\\")) {
			return s.substring(1);
		}
		return s;
	}
}
