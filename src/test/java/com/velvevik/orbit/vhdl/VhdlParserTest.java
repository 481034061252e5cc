/*
 * Parses a small VHDL design with the generated VhdlParser and checks the tree the handler walks:
 * a DESIGN root whose children are the library clause, use clause, entity and architecture. The
 * token-type test requires both VhdlParserTokenTypes and VhdlTreeParserTokenTypes to match
 * VhdlGrammarTokenTypes exactly. The import tests run Vhdl.importFile into a CallTree and check
 * the nets traced from the instances, and that a syntax error during import is logged rather than
 * thrown.
 */
package com.velvevik.orbit.vhdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.collections.AST;

import com.velvevik.acl.ALog;
import com.velvevik.orbit.verilog.CallTree;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VhdlParserTest {
	/**
	 * Includes a port group "a, b" sharing one declaration, a component, a signal, one instance
	 * connected by name and one by position with open.
	 */
	private static final String DESIGN = String.join("\n",
			"library ieee;",
			"use ieee.std_logic_1164.all;",
			"entity Top is",
			"  port (a, b : in std_logic; y : out std_logic_vector(3 downto 0));",
			"end Top;",
			"architecture rtl of Top is",
			"  component inv port (i : in std_logic; o : out std_logic); end component;",
			"  signal n : std_logic;",
			"begin",
			"  u1 : inv port map (i => a, o => n);",
			"  u2 : inv port map (b, open);",
			"end architecture;",
			"");

	private static AST parse(String text) throws RecognitionException, TokenStreamException {
		VhdlParser parser = new VhdlParser(new VhdlLexer(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
		// design is the start rule; getAST then returns the DESIGN root.
		parser.design();
		return parser.getAST();
	}

	private static List<AST> children(AST node) {
		List<AST> list = new ArrayList<>();
		for (AST c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
			list.add(c);
		}
		return list;
	}

	/** The texts of a node and its following siblings, blank separated. */
	private static String texts(AST node) {
		StringBuilder sb = new StringBuilder();
		for (AST n = node; n != null; n = n.getNextSibling()) {
			sb.append(sb.length() == 0 ? "" : " ").append(n.getText());
		}
		return sb.toString();
	}

	@Test
	void generatedVocabularyHasTheNumbersOfBothTokenTypes() throws Exception {
		for (Class<?> checkedIn : new Class<?>[] {VhdlParserTokenTypes.class, VhdlTreeParserTokenTypes.class}) {
			for (Field f : checkedIn.getFields()) {
				assertEquals(f.getInt(null), VhdlGrammarTokenTypes.class.getField(f.getName()).getInt(null), f.getName());
			}
			// Together with the field check, equal counts make each checked-in interface identical
			// to the grammar vocabulary.
			assertEquals(checkedIn.getFields().length, VhdlGrammarTokenTypes.class.getFields().length);
		}
	}

	@Test
	void buildsTheTreeTheHandlerWalks() throws Exception {
		AST design = parse(DESIGN);
		assertEquals(VhdlParserTokenTypes.DESIGN, design.getType());
		List<AST> units = children(design);
		assertEquals(4, units.size());
		assertEquals(VhdlParserTokenTypes.USE_LIBRARY, units.get(1).getType());
		assertEquals("ieee . std_logic_1164 . all", texts(units.get(1).getFirstChild()));

		AST entity = units.get(2);
		assertEquals(VhdlParserTokenTypes.ENTITY, entity.getType());
		assertEquals("Top", entity.getFirstChild().getText());
		AST port = entity.getFirstChild().getNextSibling();
		assertEquals(VhdlParserTokenTypes.PORT, port.getType());
		// The names of a group and their comma stay siblings, with y after them; mode and type
		// hang below the first name.
		assertEquals("a , b y", texts(port.getFirstChild()));
		// The INTERFACE_DECLARES node under a holds in and std_logic for the whole group a, b.
		AST declares = port.getFirstChild().getFirstChild();
		assertEquals(VhdlParserTokenTypes.INTERFACE_DECLARES, declares.getType());
		assertEquals("in std_logic", texts(declares.getFirstChild()));

		AST arch = units.get(3);
		assertEquals(VhdlParserTokenTypes.ARCHITECTURE, arch.getType());
		List<AST> archItems = children(arch);
		// The architecture's name comes first, then the name of the entity it belongs to.
		assertEquals("rtl Top", archItems.get(0).getText() + " " + archItems.get(1).getText());
		AST component = archItems.get(2);
		assertEquals(VhdlParserTokenTypes.COMPONENT, component.getType());
		assertEquals("inv", component.getFirstChild().getText());
		// The component's second child holds its port names i and o.
		assertEquals("i o", texts(component.getFirstChild().getNextSibling().getFirstChild()));
		assertEquals(VhdlParserTokenTypes.SIGNAL, archItems.get(3).getType());

		AST u1 = archItems.get(4);
		assertEquals(VhdlParserTokenTypes.MODULE_INST, u1.getType());
		assertEquals("inv u1 PORT_CONNECTIONS", texts(u1.getFirstChild()));
		// PORT_CONNECTIONS is the third child, after the component name and instance label.
		AST named = u1.getFirstChild().getNextSibling().getNextSibling().getFirstChild();
		assertEquals(VhdlParserTokenTypes.NAMED_PORT_CONNECTION, named.getType());
		assertEquals("i", named.getFirstChild().getText());
		assertEquals("a", texts(named.getFirstChild().getFirstChild()));

		List<AST> ordered = children(children(archItems.get(5)).get(2));
		assertEquals(VhdlParserTokenTypes.PORT_CONNECTION, ordered.get(0).getType());
		assertEquals("b", texts(ordered.get(0).getFirstChild()));
		// open becomes an OPEN node under the second positional connection.
		assertEquals(VhdlParserTokenTypes.OPEN, ordered.get(1).getFirstChild().getType());
	}

	@Test
	void reportsASyntaxError() {
		// The port clause lacks its ";" before end.
		assertThrows(RecognitionException.class, () -> parse("entity e is port (a : in bit) end;\n"));
	}

	/** Import: the entity is the root; instances connect by name or by the component's port order. */
	@Test
	void importBuildsTheCallTree(@TempDir Path dir) throws Exception {
		Path f = Files.writeString(dir.resolve("d.vhd"), DESIGN);
		CallTree ct = new CallTree();
		Vhdl.importFile(f.toString(), ct);
		List<String> seen = new ArrayList<>();
		// The source is lower-case but names come back upper-case; only the i pins appear, U1's
		// connected by name and U2's by position.
		ct.traceAllTopLevelNets((o, inst, pin, net, path, leaf) -> seen.add(path + "." + pin + "=" + net));
		assertEquals(List.of("U1.I=A", "U2.I=B"), seen);
	}

	@Test
	void importReportsASyntaxError(@TempDir Path dir) throws Exception {
		Path f = Files.writeString(dir.resolve("bad.vhd"), "entity e is port (a : in bit) end;\n");
		// The check that follows reads the exception logged by this import.
		ALog.resetLogExceptionCount();
		// Not wrapped in assertThrows, so importFile must report the parse error through ALog and
		// return instead of throwing.
		Vhdl.importFile(f.toString(), new CallTree());
		assertInstanceOf(RecognitionException.class, ALog.getLogLastException());
	}
}
