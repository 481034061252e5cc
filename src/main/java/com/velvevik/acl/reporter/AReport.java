package com.velvevik.acl.reporter;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.xml.AXDomUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Provides APIs to generate a report consisting of name-value pair using XML DOM
 * API and XSLT transformation control
 */
public class AReport {
    /*
     * use one character set encoding to avoid any incompatible issues ASCII
     * (basic Latin alphabet) ISO-8859-1 (Latin alphabet #1) ISO-8859-15
     * (Latin-9) ISO-8859-5 (Latin/Cyrillic alphabet) KOI8-R (Russian)
     * Windows-1251 (Windows Cyrillic) UTF-8 Windows-1252 (Windows Latin-1) UTF-16
     * UTF-16BE (Big Endian byte order) UTF-16LE (Little Endian byte order)
     */
    public static final String CHARSET_ENCODING = "UTF-8";

    // DOM and XSLT instances
    Document mDoc;
    /**
     * The stack always starts with mRoot at the bottom, and push/nameValuePair act on its top.
     */
    Element mRoot; // root element which keeps the lifetime of all produced
    // report data
    Stack<Element> mSectionStack = new Stack<Element>(); // tree node focus
    // controlled by
    // scope

    /**
     * Creates new AReport object with a root tag.
     *
     * @param typeName
     *          is the tag name of the root tag
     */

    public AReport(String typeName) {
        // If this fails, mDoc stays null and every later call throws NullPointerException.
        // typeName must be a legal XML name.
        try {
            // Obtain a new instance of a DocumentBuilderFactory.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = factory.newDocumentBuilder();
            // Create a new Document node.
            mDoc = docBuilder.newDocument();
            // create an element with the tag name "typeName"
            mRoot = mDoc.createElement(typeName);
            // append child root tag to a document
            mDoc.appendChild(mRoot);
            // initially we set root as current section
            mSectionStack.push(mRoot);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Pushes a section into the report.
     *
     * @param sectionName
     *          is the name of the section.
     *
     * @return The "section" element pushed onto the section stack.
     */
    public Element push(String sectionName) {
        // Sections are nested "section" elements told apart only by their sectionName attribute.
        Element childElement = mDoc.createElement("section");
        childElement.setAttribute("sectionName", sectionName);
        // top element of stack is the parent
        mSectionStack.peek().appendChild(childElement);
        // the newly created section becomes the new focus of nested section
        // later
        mSectionStack.push(childElement);
        return childElement;
    }

    /**
     * Pops the last section pushed onto the stack with push.
     */
    public void pop() {
        // Pushes and pops must pair. Popping the root empties the stack, and the next push or
        // nameValuePair throws EmptyStackException.
        mSectionStack.pop();
    }

    /**
     * Adds a name-value pair.
     *
     * @param name
     *          is the name in the name-value pair.
     * @param value
     *          is the value in the name-value pair.
     */
    public void nameValuePair(String name, String value) {
        // the element should have a list of "attributes" for the furture look up by xsl when rendering
        mSectionStack.peek().setAttribute(name, value);
    }

    /**
     * Calls print with a file for the template and a writer for the output sink.
     *
     * @param template
     *          is the file template.
     * @param out
     *          is a Writer for the output sink.
     */
    public void print(File template, Writer out) {
        try {
            // open template file and use UTF-8 character set encoding scheme
            InputStreamReader r = new InputStreamReader(new FileInputStream(template), CHARSET_ENCODING);
            // The template file is read as UTF-8.
            print(r, out);
        } catch (Exception e) {
            ALog.logError("Unable to open file %s : %s", template.getAbsolutePath(), e.getMessage());
        }
    }

    /**
     * Calls print with a string for the template and a writer for the output sink.
     *
     * @param template
     *          is the string for the template
     * @param out
     *          is a Writer for the output sink
     */
    public void print(String template, Writer out) {
        print(new StringReader(template), out);
    }

    /**
     * Transforms the XML tree of the report with the given XSL template.
     *
     * @param template
     *          is a Reader for the XSL template.
     * @param out
     *          is a Writer for the output sink.
     */
    public void print(Reader template, Writer out) {
        try {
            // serialize XML DOM tree into xml string
            String sXML = AXDomUtil.serialize(mRoot);
            // make the tree a stream source
            // round-trip through UTF-8 bytes to normalize the character set encoding
            StreamSource stSrc = new StreamSource(new StringReader(new String(sXML.getBytes(CHARSET_ENCODING), CHARSET_ENCODING)));
            // make the template an input stream source
            StreamSource stTpl = new StreamSource(template);
            // javax.xml.transform.TransformerFactory
            TransformerFactory tFactory = TransformerFactory.newInstance();
            // A new factory and transformer are built for every call. Nothing is cached between
            // reports.
            Transformer transformer = tFactory.newTransformer(stTpl);
            transformer.transform(stSrc, new StreamResult(out));
        } catch (Exception e) {
            // Errors are only logged, so out may be left empty or partly written.
            ALog.logError(e.getMessage());
        }
    }

    /**
     * Tests AReport object: builds a small sample report and renders it with
     * the demo XSL template from the install directory.
     *
     * @param out
     *          is a Writer for the output sink
     */
    public static void test(Writer out) {
        // Resolved against the install directory below, not the working directory.
        String xslDemo = "examples/ORI_DDR_Demo/report_demo.xsl";

        AReport r = new AReport("Test");
        r.push("Section 1");
        r.nameValuePair("year", "2008");
        r.nameValuePair("month", "January");
        r.push("Section 1.1");
        r.nameValuePair("language", "java");
        r.pop();
        r.pop();
        // This section is left open, which is harmless here since the report is discarded after
        // printing.
        r.push("Section 2");
        r.nameValuePair("year", "2009");
        try {
            File f = new File(AApp.getInstallDir(), xslDemo);
            r.print(f, out);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

}
