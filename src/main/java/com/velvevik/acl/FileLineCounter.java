package com.velvevik.acl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileLineCounter {

	/**
	 * The number of lines of the file; a last line without a line break counts too. -1 (logged)
	 * when the file cannot be read.
	 */
	public static long countLines(File f) {
		try (InputStream is = new BufferedInputStream(new FileInputStream(f))) {
			byte[] buf = new byte[64 * 1024];
			long lines = 0;
			int last = '\n';
			int n;
			while ((n = is.read(buf)) > 0) {
				for (int i = 0; i < n; i++) {
					if (buf[i] == '\n') {
						lines++;
					}
				}
				last = buf[n - 1];
			}
			return last == '\n' ? lines : lines + 1;
		} catch (IOException e) {
			ALog.logError(e, "Cannot read file '%s'.", f);
			return -1;
		}
	}
}
