package com.velvevik.acl;

import java.io.PrintStream;

//!
//! Writes formatted lines, each indented by the current level (two spaces a level). Closing it
//! flushes the stream but leaves it open.
//!
public class Indenter implements AutoCloseable {
	protected final PrintStream mOut;
	protected int mLevel = 0;

	public Indenter(PrintStream out) {
		mOut = out;
	}

	public void indent() {
		mLevel++;
	}

	public void unindent() {
		if (mLevel > 0)
			mLevel--;
	}

	public void formatln(String fmt, Object... args) {
		mOut.println("  ".repeat(mLevel) + ALog.formatString(fmt, args));
	}

	@Override
	public void close() {
		mOut.flush();
	}
}
