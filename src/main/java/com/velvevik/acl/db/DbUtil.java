/*
 * Builds an XML element describing the Db's data model rather than its data: one DbClass element
 * per class, each with a Field child per field and a Relation child per relation. Every attribute
 * value is written as a string, and the whole tree belongs to a new DOM Document created on each
 * call.
 */
package com.velvevik.acl.db;

import com.velvevik.acl.ALog;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//!
//! Helpers over a whole Db.
//!
public class DbUtil {

	//!
	//! The structure (data model) of a Db as XML:
	//! <DbStructure><DbClass name javaClass instances><Field name type hard key persist .../>
	//! <Relation name right/></DbClass>...</DbStructure>
	//!
	public static Element getStructure(Db db) {
		Document doc;
		try {
			// The root returned belongs to this new Document, so a caller must import or adopt it
			// before inserting it into another DOM document.
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			ALog.logError(e, "No XML document builder.");
			// Callers must handle null, which means no document builder was available; the error
			// has already been logged.
			return null;
		}
		Element root = doc.createElement("DbStructure");
		root.setAttribute("name", db.getDescription(false));
		root.setAttribute("version", String.valueOf(db.getVersion()));
		doc.appendChild(root);
		for (DbClass dbc : db.getDbClasses()) {
			Element ec = doc.createElement("DbClass");
			ec.setAttribute("name", dbc.getName());
			ec.setAttribute("javaClass", dbc.getJavaClass().getName());
			ec.setAttribute("instances", String.valueOf(dbc.getInstanceCount()));
			root.appendChild(ec);
			for (DbFieldDef f : dbc.getFields()) {
				Element ef = doc.createElement("Field");
				ef.setAttribute("name", f.getName());
				// A runtime-typed field has no fixed class, so it gets the marker "[runtime]"
				// instead of a class name, as a relation with no right class does below.
				ef.setAttribute("type", f.getIsRuntimeType() ? "[runtime]" : f.getFieldClass().getSimpleName());
				ef.setAttribute("hard", String.valueOf(f.getIsHard()));
				ef.setAttribute("key", String.valueOf(f.getIsKey()));
				ef.setAttribute("persist", String.valueOf(f.getPersist()));
				// The owner, relation and description attributes are written only when they apply,
				// so a missing attribute means not owner, no relation or empty description.
				if (f.getIsOwner())
					ef.setAttribute("owner", "true");
				if (f.getRelation() != null)
					ef.setAttribute("relation", f.getRelation().getName());
				if (!f.getDescription().isEmpty())
					ef.setAttribute("description", f.getDescription());
				ec.appendChild(ef);
			}
			for (DbRelationDef r : dbc.getRelations()) {
				Element er = doc.createElement("Relation");
				er.setAttribute("name", r.getName());
				er.setAttribute("field", r.getFieldL().getName());
				er.setAttribute("right", r.getDbClassR() == null ? "[runtime]" : r.getDbClassR().getName());
				ec.appendChild(er);
			}
		}
		return root;
	}
}
