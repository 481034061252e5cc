/*
 * Parses a small two-module netlist with the generated VerilogParser and checks the tree shape the
 * importers walk: modules are top-level siblings, and each module's children are its name, port
 * list, declarations and instances in source order. Some statements are flat, so item indexes
 * count their tokens. Other tests check that VerilogTokenTypes agrees field by field with
 * VerilogGrammarTokenTypes, and that malformed input throws RecognitionException. children and
 * texts flatten subtrees into lists or blank-separated strings for comparison.
 */
package com.velvevik.orbit.verilog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.collections.AST;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class VerilogParserTest
{
	/**
	 * Covers a timescale directive, vector ports and wires, a supply net, a parameter, a
	 * concatenating assign, one named-connection instance and one positional instance with an
	 * empty connection.
	 */
	private static final String NETLIST = String.join("\n",
			"`timescale 1ns/1ps",
			"module top (a, y);",
			"  input a;",
			"  output [3:0] y;",
			"  wire [7:0] d;",
			"  supply0 gnd;",
			"  parameter W = 8;",
			"  assign y[0] = {a, d[1]};",
			"  inv u1 (.A(a), .Y(d[0]));",
			"  inv u2 (a, );",
			"endmodule",
			"module inv (A, Y);",
			"  input A; output Y;",
			"endmodule",
			"");

	private static AST parse(String text) throws RecognitionException, TokenStreamException
	{
		// parse must run before getAST, which returns the first top-level node; later modules are
		// its siblings.
		VerilogParser parser = new VerilogParser(new VerilogLexer(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
		parser.parse();
		return parser.getAST();
	}

	private static List<AST> children(AST node)
	{
		List<AST> list = new ArrayList<>();
		for (AST c = node.getFirstChild(); c != null; c = c.getNextSibling())
			list.add(c);
		return list;
	}

	/** The texts of a node and its following siblings, blank separated, at most count of them. */
	private static String texts(AST node, int count)
	{
		StringBuilder sb = new StringBuilder();
		// count-- > 0 tests before decrementing, so a count of 5 appends five nodes; a shorter
		// sibling chain stops earlier.
		for (AST n = node; n != null && count-- > 0; n = n.getNextSibling())
			sb.append(sb.length() == 0 ? "" : " ").append(n.getText());
		return sb.toString();
	}

	private static String texts(AST node)
	{
		return texts(node, Integer.MAX_VALUE);
	}

	@Test
	void generatedVocabularyHasTheNumbersOfVerilogTokenTypes() throws Exception
	{
		for (Field f : VerilogTokenTypes.class.getFields())
			assertEquals(f.getInt(null), VerilogGrammarTokenTypes.class.getField(f.getName()).getInt(null), f.getName());
		// Equal counts, added to the field-by-field match, make the two sets of names the same and
		// not merely one contained in the other.
		assertEquals(VerilogTokenTypes.class.getFields().length, VerilogGrammarTokenTypes.class.getFields().length);
	}

	@Test
	void buildsTheTreeTheImportersWalk() throws Exception
	{
		AST top = parse(NETLIST);
		AST inv = top.getNextSibling();
		assertEquals(VerilogTokenTypes.LITERAL_module, top.getType());
		assertEquals(VerilogTokenTypes.LITERAL_module, inv.getType());
		assertNull(inv.getNextSibling());
		assertEquals("inv", inv.getFirstChild().getText());

		List<AST> items = children(top);
		assertEquals("top", items.get(0).getText());
		assertEquals(VerilogTokenTypes.PORTS, items.get(1).getType());
		// Commas of the port list stay as tokens between the names.
		assertEquals("a , y", texts(items.get(1).getFirstChild()));
		assertEquals(VerilogTokenTypes.LITERAL_input, items.get(2).getType());
		assertEquals("a", texts(items.get(2).getFirstChild()));
		assertEquals(VerilogTokenTypes.LITERAL_output, items.get(3).getType());
		assertEquals("[ 3 : 0 ] y", texts(items.get(3).getFirstChild()));
		// The range is the first child of an output, but for a wire the keyword comes first, so
		// its LBRACK is the second child.
		assertEquals(VerilogTokenTypes.LBRACK, items.get(3).getFirstChild().getType());
		assertEquals(VerilogTokenTypes.NET, items.get(4).getType());
		assertEquals("wire [ 7 : 0 ] d", texts(items.get(4).getFirstChild()));
		assertEquals(VerilogTokenTypes.LBRACK, items.get(4).getFirstChild().getNextSibling().getType());
		assertEquals("supply0 gnd", texts(items.get(5).getFirstChild()));

		// parameter and assign are flat: their parts follow them as siblings
		assertEquals(VerilogTokenTypes.LITERAL_parameter, items.get(6).getType());
		// parameter takes items 6 to 10: parameter, W, =, 8, ;.
		assertEquals("parameter W = 8 ;", texts(items.get(6), 5));
		// assign starts at item 11 and its 15 tokens run to 25, so = is item 16 (11 + 5) and { is
		// item 17.
		assertEquals(VerilogTokenTypes.LITERAL_assign, items.get(11).getType());
		assertEquals("assign y [ 0 ] = { a , d [ 1 ] } ;", texts(items.get(11), 15));
		assertEquals(VerilogTokenTypes.ASSIGN, items.get(16).getType());
		assertEquals(VerilogTokenTypes.LCURLY, items.get(17).getType());

		// 11 + 15 = 26, so the first instance is the item right after the assign.
		AST u1 = items.get(26);
		assertEquals(VerilogTokenTypes.MODULE_INST, u1.getType());
		assertEquals("inv u1 PORT_CONNECTIONS", texts(u1.getFirstChild()));
		// The third child of MODULE_INST is PORT_CONNECTIONS; index 1 is the .Y(d[0]) connection.
		List<AST> named = children(u1.getFirstChild().getNextSibling().getNextSibling());
		assertEquals(VerilogTokenTypes.NAMED_PORT_CONNECTION, named.get(1).getType());
		AST pin = named.get(1).getFirstChild();
		assertEquals("Y", pin.getText());
		// The connected expression hangs under the pin name as a flat token chain.
		assertEquals("d [ 0 ]", texts(pin.getFirstChild()));

		AST u2 = items.get(27);
		List<AST> ordered = children(u2.getFirstChild().getNextSibling().getNextSibling());
		assertEquals(2, ordered.size());
		assertEquals(VerilogTokenTypes.PORT_CONNECTION, ordered.get(0).getType());
		assertEquals("a", texts(ordered.get(0).getFirstChild()));
		// The empty connection in "u2 (a, )" is still a PORT_CONNECTION, only without a child.
		assertNull(ordered.get(1).getFirstChild());
		// 26 items before the instances plus u1 and u2; endmodule adds no item.
		assertEquals(28, items.size());
	}

	@Test
	void reportsASyntaxError()
	{
		assertThrows(RecognitionException.class, () -> parse("module m (a;\nendmodule\n"));
	}
}
