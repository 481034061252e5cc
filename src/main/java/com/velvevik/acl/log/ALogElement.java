package com.velvevik.acl.log;

//!
//! A log message argument that the log panel shows as HTML (e.g. a link).
//!
public interface ALogElement {
	//! the plain text
	String getText();

	//! the HTML shown in the log panel
	String getHtmlText();
}
