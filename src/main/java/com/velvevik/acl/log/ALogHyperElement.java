package com.velvevik.acl.log;

//!
//! A log message argument shown as a link in the log panel. Its href starts with the source of
//! one of the HyperSource kinds; the action registered for that kind (see ALogElementRegistry)
//! runs when it is clicked. In plain text it is its text.
//!
public abstract class ALogHyperElement implements ALogElement {

	//!
	//! kinds of link targets, by the start of the href
	//!
	public enum HyperSource {
		//! a file URI: the file is shown in its folder
		FILE("file:"),
		//! a text shown in a window: the text is the URL-encoded query
		TEXT_FIELD("alog://text"),
		//! a command run by the command processor: the command is the URL-encoded query
		CP("alog://cp");

		private final String mSource;

		HyperSource(String source) {
			mSource = source;
		}

		public String getSource() {
			return mSource;
		}
	}

	//!
	//! the href of the link
	//!
	public abstract String getHyperSource();

	@Override
	public String getHtmlText() {
		return String.format("<a href='%s'>%s</a>", getHyperSource(),
				org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(getText()));
	}

	@Override
	public String toString() {
		return getText();
	}
}
