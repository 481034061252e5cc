package com.velvevik.acl.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.reporter.AReport;

/**
 * AReport serializes its DOM with AXDomUtil and renders it with an XSL template: every nested
 * section and its name-value pairs must survive the serialization.
 */
class AXDomUtilTest {

	@Test
	void reportSectionsReachTheTemplate() {
		AReport r = new AReport("Report");
		r.push("Section 1");
		r.nameValuePair("year", "2008");
		r.push("Section 1.1");
		r.nameValuePair("year", "<none> & more");
		r.pop();
		r.pop();
		String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:output method='text'/>"
				+ "<xsl:template match='/'><xsl:for-each select='/Report//section'>"
				+ "<xsl:value-of select='@sectionName'/>=<xsl:value-of select='@year'/>;"
				+ "</xsl:for-each></xsl:template></xsl:stylesheet>";
		StringWriter out = new StringWriter();
		r.print(xsl, out);
		assertEquals("Section 1=2008;Section 1.1=<none> & more;", out.toString());
	}
}
