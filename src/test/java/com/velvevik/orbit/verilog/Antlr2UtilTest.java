/*
 * Links three CommonAST nodes as siblings a, b, c and checks nodeAndFollowingSiblingsToString
 * joins texts without separators from the given node onwards, never including earlier siblings.
 */
package com.velvevik.orbit.verilog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import antlr.CommonAST;

import org.junit.jupiter.api.Test;

class Antlr2UtilTest {

	@Test
	void siblingsInOrderFromStartNode() {
		CommonAST a = new CommonAST();
		a.setText("a");
		CommonAST b = new CommonAST();
		b.setText("b");
		CommonAST c = new CommonAST();
		c.setText("c");
		a.setNextSibling(b);
		b.setNextSibling(c);

		assertEquals("abc", Antlr2Util.nodeAndFollowingSiblingsToString(a));
		assertEquals("bc", Antlr2Util.nodeAndFollowingSiblingsToString(b));
	}
}
