/*
 * Routes application log messages through a shared default logger to its observers. The static log
 * methods pass a printf format to the logger, which formats it once with formatString, a call that
 * never throws. The logger then hands the text to each observer, and ALogObserverElements also get
 * the raw format and arguments. Each observer filters by level itself: the console one added at
 * class load and any ALogFile added later. The flog variants prefix the message with the calling
 * class and method.
 */
package com.velvevik.acl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

//!
//! Application log. Messages are printf formatted and sent to the observers of the default
//! logger: the console (ALogDefaultObserver), an optional log file (ALogFile) and the log panel.
//!
public class ALog {

	//!
	//! log levels
	//!
	public enum ALogLevel {
		ERR("E", "Error"), WARN("W", "Warning"), INFO("I", "Info"), DEBUG("D", "Debug");

		private final String mPrefix;
		private final String mDesc;

		ALogLevel(String prefix, String desc) {
			mPrefix = prefix;
			mDesc = desc;
		}

		public String getPrefix() {
			return mPrefix;
		}

		public String getDesc() {
			return mDesc;
		}
	}

	public static final ALogLevel LVL_ERR = ALogLevel.ERR;
	public static final ALogLevel LVL_WARN = ALogLevel.WARN;
	public static final ALogLevel LVL_INFO = ALogLevel.INFO;
	public static final ALogLevel LVL_DEBUG = ALogLevel.DEBUG;

	//!
	//! receives every message of a logger
	//!
	public interface ALogObserver {
		void log(ALogLevel level, Throwable t, String msg);
	}

	//!
	//! observer that also receives the format string and its arguments
	//!
	public interface ALogObserverElements extends ALogObserver {
		void log(ALogLevel level, Throwable t, String msg, String formatString,
				Object[] formatArgs);

		@Override
		default void log(ALogLevel level, Throwable t, String msg) {
			// Observers that implement only the five-argument form still take plain calls; the
			// text then doubles as the format string, with no arguments.
			log(level, t, msg, msg, null);
		}
	}

	//!
	//! base of observers that keep only the levels in mOutputLevels
	//!
	public abstract static class ALogDefaultFilter {
		/**
		 * Debug is left out by default; ALogFile widens this to every level.
		 */
		protected Set<ALogLevel> mOutputLevels = EnumSet.of(LVL_ERR, LVL_WARN, LVL_INFO);

		public boolean isOutput(ALogLevel level) {
			return mOutputLevels.contains(level);
		}
	}

	//!
	//! console observer: errors and warnings go to stderr, the rest to stdout; debug messages
	//! only in ACL debug mode
	//!
	public static class ALogDefaultObserver extends ALogDefaultFilter implements ALogObserver {
		//! {0} time stamp, {1} level prefix, {2} level description, {3} text
		public static final MessageFormat FMT_DT_DESC = new MessageFormat(
				"{0,date,yyyy-MM-dd HH:mm:ss} {2}: {3}");
		public static final MessageFormat FMT_DESC = new MessageFormat("{2}: {3}");

		@Override
		public void log(ALogLevel level, Throwable t, String msg) {
			// A debug message still gets through when ACL debug mode is on, although DEBUG is not
			// in the default level set.
			if (!isOutput(level) && !(level == LVL_DEBUG && AclInfo.getDebugMode()))
				return;
			String text;
			// A MessageFormat is not safe for concurrent use, so formatting runs under its lock;
			// FMT_DESC prints no time stamp, giving console lines such as "Warning: disk low".
			synchronized (FMT_DESC) {
				text = FMT_DESC.format(new Object[] { new Date(), level.getPrefix(), level.getDesc(), msg });
			}
			PrintStream out = (level == LVL_ERR || level == LVL_WARN) ? System.err : System.out;
			out.println(appendThrowableToMessage(t, text));
		}
	}

	//!
	//! observer writing every message, with time stamp, to a file
	//!
	public static class ALogFile extends ALogDefaultFilter implements ALogObserver {
		private final File mFile;
		private PrintWriter mWriter;

		public ALogFile(File file) {
			mFile = file;
			mOutputLevels = EnumSet.allOf(ALogLevel.class);
			try {
				File dir = file.getAbsoluteFile().getParentFile();
				if (dir != null)
					dir.mkdirs();
				// The file is truncated on open (append false) and written as UTF-8; missing
				// parent directories are made first.
				mWriter = new PrintWriter(new OutputStreamWriter(
						new FileOutputStream(file, false), StandardCharsets.UTF_8));
			} catch (IOException e) {
				// On failure mWriter stays null, and log then drops every message instead of
				// throwing.
				System.err.println("Unable to open log file '" + file + "': " + e.getMessage());
			}
		}

		public ALogFile(String path) {
			this(new File(path));
		}

		public File getFile() {
			return mFile;
		}

		@Override
		public synchronized void log(ALogLevel level, Throwable t, String msg) {
			if (mWriter == null || !isOutput(level))
				return;
			String text;
			synchronized (ALogDefaultObserver.FMT_DT_DESC) {
				text = ALogDefaultObserver.FMT_DT_DESC.format(
						new Object[] { new Date(), level.getPrefix(), level.getDesc(), msg });
			}
			mWriter.println(appendThrowableToMessage(t, text));
			mWriter.flush();
		}
	}

	//!
	//! a logger sends each message to its observers
	//!
	public static class ALogger {
		/**
		 * Copy-on-write lets observers be added or removed while a message is being sent; the loop
		 * in log walks a snapshot.
		 */
		private final List<ALogObserver> mObservers = new CopyOnWriteArrayList<>();

		public void addObserver(ALogObserver observer) {
			// Null and an observer already present are ignored, so each observer gets a message at
			// most once.
			if (observer != null && !mObservers.contains(observer))
				mObservers.add(observer);
		}

		public void removeObserver(ALogObserver observer) {
			mObservers.remove(observer);
		}

		public List<ALogObserver> getObservers() {
			return mObservers;
		}

		public void log(ALogLevel level, Throwable t, String fmt, Object... args) {
			String msg = formatString(fmt, args);
			for (ALogObserver o : mObservers) {
				try {
					if (o instanceof ALogObserverElements)
						((ALogObserverElements) o).log(level, t, msg, fmt, args);
					else
						o.log(level, t, msg);
				} catch (RuntimeException e) {
					// A failing observer is reported on stderr and the rest still receive the
					// message.
					e.printStackTrace();
				}
			}
		}
	}

	private static final ALogger sDefaultLogger = new ALogger();
	private static volatile boolean sQuiet = false;
	/**
	 * Guarded by the class lock: the static synchronized methods and the synchronized(ALog.class)
	 * block in log use the same monitor.
	 */
	private static int sLogExceptionCount = 0;
	private static Throwable sLogLastException = null;

	static {
		sDefaultLogger.addObserver(new ALogDefaultObserver());
	}

	public static ALogger getDefaultLogger() {
		return sDefaultLogger;
	}

	//!
	//! the log file observer of the default logger, if any
	//!
	public static Optional<ALogFile> getDefaultLogFile() {
		// With several log files, the first in observer order is returned.
		for (ALogObserver o : sDefaultLogger.getObservers())
			if (o instanceof ALogFile)
				return Optional.of((ALogFile) o);
		return Optional.empty();
	}

	//!
	//! while quiet no message reaches the observers
	//!
	public static void setQuietPlease(boolean quiet) {
		sQuiet = quiet;
	}

	//!
	//! number of throwables logged as errors since the last reset
	//!
	public static synchronized int getLogExceptionCount() {
		return sLogExceptionCount;
	}

	public static synchronized Throwable getLogLastException() {
		return sLogLastException;
	}

	public static synchronized void resetLogExceptionCount() {
		sLogExceptionCount = 0;
		sLogLastException = null;
	}

	//!
	//! printf formatting that never throws: a bad format gives the format and the arguments
	//!
	public static String formatString(String fmt, Object[] args) {
		if (fmt == null)
			fmt = "null";
		try {
			// Null args means no arguments. Example: "%d items" with the argument "x" throws
			// IllegalFormatConversionException and yields "%d items x"; "%s" with no arguments
			// throws and comes back unchanged.
			return String.format(fmt, args == null ? new Object[0] : args);
		} catch (RuntimeException e) {
			if (args == null || args.length == 0)
				return fmt;
			StringBuilder sb = new StringBuilder(fmt);
			for (Object a : args)
				sb.append(' ').append(a);
			return sb.toString();
		}
	}

	//!
	//! the message followed by the stack trace of t (the message alone when t is null)
	//!
	public static String appendThrowableToMessage(Throwable t, String msg) {
		if (t == null)
			return msg;
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		// trim drops the line break that printStackTrace leaves at the end.
		return msg + "\n" + sw.toString().trim();
	}

	public static void log(ALogLevel level, String fmt, Object... args) {
		log(level, null, fmt, args);
	}

	public static void log(ALogLevel level, Throwable t, String fmt, Object... args) {
		// Only errors with a throwable are counted, and before the quiet check, so the count stays
		// right while output is off.
		if (t != null && level == LVL_ERR) {
			synchronized (ALog.class) {
				sLogExceptionCount++;
				sLogLastException = t;
			}
		}
		if (sQuiet)
			return;
		sDefaultLogger.log(level, t, fmt, args);
	}

	private static String throwableText(Throwable t) {
		String m = t.getMessage();
		// Without a message the fully qualified class name is used; otherwise the simple name,
		// e.g. "IOException: disk full".
		return m == null ? t.getClass().getName() : t.getClass().getSimpleName() + ": " + m;
	}

	public static void logError(String fmt, Object... args) {
		log(LVL_ERR, null, fmt, args);
	}

	public static void logError(Throwable t, String fmt, Object... args) {
		log(LVL_ERR, t, fmt, args);
	}

	public static void logError(Throwable t) {
		// The text goes in as the argument of "%s" so that a % in the throwable's message is not
		// read as a format.
		log(LVL_ERR, t, "%s", throwableText(t));
	}

	public static void logWarn(String fmt, Object... args) {
		log(LVL_WARN, null, fmt, args);
	}

	public static void logWarn(Throwable t, String fmt, Object... args) {
		log(LVL_WARN, t, fmt, args);
	}

	public static void logWarn(Throwable t) {
		log(LVL_WARN, t, "%s", throwableText(t));
	}

	public static void logInfo(String fmt, Object... args) {
		log(LVL_INFO, null, fmt, args);
	}

	public static void logDebug(String fmt, Object... args) {
		log(LVL_DEBUG, null, fmt, args);
	}

	public static void logDebug(Throwable t, String fmt, Object... args) {
		log(LVL_DEBUG, t, fmt, args);
	}

	public static void logDebug(Throwable t) {
		log(LVL_DEBUG, t, "%s", throwableText(t));
	}

	//!
	//! flog*: the message is prefixed with the calling site (Class.method)
	//!
	private static String callSite() {
		// Frames of ALog itself are skipped, so the first remaining one is the code that called a
		// flog method: class "com.x.Foo" in method bar gives "Foo.bar", and "" when no such frame
		// exists.
		return StackWalker.getInstance().walk(frames -> frames
				.filter(f -> !f.getClassName().equals(ALog.class.getName()))
				.findFirst()
				.map(f -> {
					String cls = f.getClassName();
					int dot = cls.lastIndexOf('.');
					return (dot >= 0 ? cls.substring(dot + 1) : cls) + "." + f.getMethodName();
				})
				.orElse(""));
	}

	private static void flog(ALogLevel level, Throwable t, String fmt, Object... args) {
		String site = callSite();
		String f = fmt == null ? "null" : fmt;
		// Without arguments the format is applied now and its % signs doubled again, so the second
		// formatting in log returns the same text: "50%% done" becomes "50% done", then "50%%
		// done", and prints as "50% done". An invalid "100%" comes back unchanged from
		// formatString, is escaped, and prints as "100%".
		if (args == null || args.length == 0)
			f = formatString(f, args).replace("%", "%%");
		// The site is escaped too, since it becomes part of the format string; with arguments fmt
		// goes on untouched and is formatted in log.
		log(level, t, site.replace("%", "%%") + ": " + f, args);
	}

	public static void flogError(String fmt, Object... args) {
		flog(LVL_ERR, null, fmt, args);
	}

	public static void flogError(Throwable t, String fmt, Object... args) {
		flog(LVL_ERR, t, fmt, args);
	}

	public static void flogWarn(String fmt, Object... args) {
		flog(LVL_WARN, null, fmt, args);
	}

	public static void flogWarn(Throwable t, String fmt, Object... args) {
		flog(LVL_WARN, t, fmt, args);
	}

	public static void flogInfo(String fmt, Object... args) {
		flog(LVL_INFO, null, fmt, args);
	}

	public static void flogDebug(String fmt, Object... args) {
		flog(LVL_DEBUG, null, fmt, args);
	}
}
