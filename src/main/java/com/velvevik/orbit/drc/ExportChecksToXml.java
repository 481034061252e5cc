/*
 * Writes DRC checks, with each check's options and violations, as an XML tree of Check, Option and
 * Violation elements under a Checks root. The static export builds an exporter, sets the display
 * unit and runs the instance export, which walks the checks in list order and serializes the tree
 * to a file. Option names are recovered by reflection over the check's public fields.
 */
package com.velvevik.orbit.drc;

import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.xml.AXDomUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *	Implements ExportChecksToXml interface to export the DRC Checks to XML 
 */
public class ExportChecksToXml
{
	public static void export(DRC.Checks checks, String filePath, Unit userUnit)
	{
		ExportChecksToXml exporter = new ExportChecksToXml(checks);
		exporter.setUserUnit(userUnit);
		exporter.export(filePath);
	}
	
	/**
	 * Returns the name of the first public field of srch whose value is the very object find,
	 * compared by reference, not equals; getFields includes inherited public fields, and a field
	 * whose read throws is skipped.
	 */
	public static String findFieldContaining(Object srch, Object find)
	{
		if (srch == null)
			return null;
		
		Class<?> cls = srch.getClass();
		for (Field fld : cls.getFields())
		{
			try
			{
				if (fld.get(srch) == find)
					return fld.getName();
			}
			catch (Exception e)
			{}
		}
		return null;
	}
	
	protected DRC.Checks mChecks = null;
	protected Unit mUnit = null;
	/**
	 * When false, descriptions are parsed as markup and grafted in as child elements; when true
	 * they are kept verbatim in CDATA.
	 */
	protected boolean mHtmlInCdata = false;

	public ExportChecksToXml(DRC.Checks checks)
	{
		this.mChecks = checks;
	}
	public void setUserUnit(Unit u)		{ this.mUnit = u; }
	public void setHtmlInCData(boolean b)	{ this.mHtmlInCdata = b; }
	
	public void export(String filePath)
	{
		Element elChecks = AXDomUtil.createXmlDoc("Checks");
		Document doc = elChecks.getOwnerDocument();

		for (DRC.Check check : mChecks)
		{
			Element elCheck = AXDomUtil.addElement(
					elChecks, "Check");
			elCheck.setAttribute("class", check.getClass().getName());
			elCheck.setAttribute("name", check.getName());

			{
				for (DRC.Option<?> option : check.getOptions())
				{
					Element elOption = 
							AXDomUtil.addElement(elCheck, "Option");
					// An option not held in a public field of the check gets no name attribute.
					String checkFieldName = findFieldContaining(check, option);
					if (checkFieldName != null)
						elOption.setAttribute(
								"name", checkFieldName);
					elOption.setAttribute(
							"class", option.getClass().getName());
					elOption.setAttribute("desc", option.getDesc());
					elOption.setAttribute("type", option.getType().getName());
					// Concatenation turns an unset option value into the text "null".
					elOption.setAttribute("value", "" + option.get());
				}
			}

			{
				for (DRC.Violation violation: check.getViolations())
				{
					Element elViolation = AXDomUtil.addElement(
							elCheck, "Violation");
					elViolation.setAttribute(
							"class", violation.getClass().getName());
					// Coordinates are formatted in the unit given to setUserUnit, which the static
					// export takes from its caller.
					elViolation.setAttribute(
							"loc", violation.getLocation(
									).toString(mUnit));
					elViolation.setAttribute(
							"bounds", "" + violation.getBounds(
									).toString(mUnit));
					
					String desc = violation.getDescription();
					// A null or empty description adds no desc child.
					if (desc != null && desc.length() > 0)
					{
						if ( mHtmlInCdata )
						{
							// we'll stick the desc into a CDATA
							Element elDesc = AXDomUtil.addElement(
									elViolation, "desc");

							CDATASection cd = 
									elViolation.getOwnerDocument(
											).createCDATASection(
													desc);
							elDesc.appendChild(cd);
						}
						else
						{
							// our expected descriptions use html, we 
							// can't just throw it in a <desc> element
							// because it gets encoded. so we reparse and
							// import it to avoid the encoding.
							String strDoc = String.format("<desc>%s</desc>", 
									desc);
							Element el = AXDomUtil.elementFromString(
									strDoc);
							elViolation.appendChild(
									doc.importNode(el, true));
						}
					}
				}
			}
		}
		
		// A null path still builds the tree but writes nothing.
		if (filePath != null)
		{
			// A write failure is logged and not rethrown, so the caller sees only the log.
			try ( FileOutputStream os = new FileOutputStream(filePath) )
			{
				AXDomUtil.serialize(elChecks, os);
			}
			catch (IOException ioe)
			{
				ALog.logError(ioe, "Error writing to '%s'.", filePath);
			}
		}
	}
}
