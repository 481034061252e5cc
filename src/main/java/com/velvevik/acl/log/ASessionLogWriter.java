package com.velvevik.acl.log;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

//!
//! Writes a report of one run of a tool to its own file, next to the session's message log
//! (or in the temporary folder when there is none): "<name>.<yyyyMMdd-HHmmss>[.n].log".
//! The design is the one the report is about.
//!
public class ASessionLogWriter implements AutoCloseable {
	protected final File mFile;
	protected final PrintWriter mWriter;

	public ASessionLogWriter(Db db, String name) throws IOException {
		File dir = ALog.getDefaultLogFile()
				.map(lf -> lf.getFile().getAbsoluteFile().getParentFile())
				.orElse(new File(System.getProperty("java.io.tmpdir")));
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Unable to create folder " + dir);
		String base = name + "." + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
		File f = new File(dir, base + ".log");
		for (int i = 1; f.exists(); i++)
			f = new File(dir, base + "." + i + ".log");
		mFile = f;
		mWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8));
	}

	public File getFile() {
		return mFile;
	}

	public void println(String text) {
		mWriter.println(text);
	}

	@Override
	public void close() throws IOException {
		mWriter.close();
		if (mWriter.checkError())
			throw new IOException("Error writing " + mFile);
	}
}
