/*
 * Matches files by a list of extensions and serves both Swing file choosers and java.io listings
 * through one accept method. The constants are built when the class loads; the family filters copy
 * the extensions of constants declared above them. A directory always passes accept, whatever the
 * extensions.
 */
package com.velvevik.acl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

//!
//! File filter by file name extensions, for file choosers and File.listFiles (directories are
//! always accepted so the user can navigate).
//!
public class AFileFilter extends FileFilter implements java.io.FileFilter {
	public static final AFileFilter CSV = new AFileFilter("csv", "CSV Files");
	public static final AFileFilter TXT = new AFileFilter("txt", "Text Files");
	public static final AFileFilter XML = new AFileFilter("xml", "XML Files");
	public static final AFileFilter HTML = new AFileFilter(new String[] { "html", "htm" }, "HTML Files");
	public static final AFileFilter CSS = new AFileFilter("css", "CSS Files");
	public static final AFileFilter LOG = new AFileFilter("log", "Log Files");
	public static final AFileFilter LEF = new AFileFilter("lef", "LEF Files");
	public static final AFileFilter TLEF = new AFileFilter("tlef", "Technology LEF Files");
	public static final AFileFilter DEF = new AFileFilter("def", "DEF Files");
	public static final AFileFilter DEFGZ = new AFileFilter("def.gz", "Compressed DEF Files");
	public static final AFileFilter VERILOG = new AFileFilter("v", "Verilog Files");
	public static final AFileFilter VERILOGGZ = new AFileFilter("v.gz", "Compressed Verilog Files");
	/**
	 * aggregate reads the mExtensions of DEF and the others, and static fields are set in textual
	 * order, so these lines must stay below the filters they combine, or a null filter makes
	 * aggregate throw.
	 */
	public static final AFileFilter DEF_FAMILY = aggregate("DEF Files", DEF, DEFGZ);
	public static final AFileFilter LEFDEF_FAMILY = aggregate("LEF/DEF Files", LEF, TLEF, DEF, DEFGZ);
	public static final AFileFilter VERILOG_FAMILY = aggregate("Verilog Files", VERILOG, VERILOGGZ);
	//! accepts directories only
	public static final AFileFilter DIRECTORY = new AFileFilter(new String[0], "Directories");

	/**
	 * Lower case, without a leading dot, with no duplicates, in the order added; getDescription
	 * lists them in this order.
	 */
	protected final List<String> mExtensions = new ArrayList<>();
	protected String mDescription;

	public AFileFilter(String extension, String description) {
		this(new String[] { extension }, description);
	}

	public AFileFilter(String[] extensions, String description) {
		for (String e : extensions)
			addExtension(e);
		mDescription = description;
	}

	//!
	//! one filter accepting the files of all the given filters
	//!
	public static AFileFilter aggregate(String description, AFileFilter... filters) {
		return aggregate(description, Arrays.asList(filters));
	}

	public static AFileFilter aggregate(String description, Collection<? extends AFileFilter> filters) {
		// Starts empty; addExtension drops repeats, so LEFDEF_FAMILY holds lef, tlef, def and
		// def.gz once each.
		AFileFilter f = new AFileFilter(new String[0], description);
		for (AFileFilter ff : filters)
			for (String e : ff.mExtensions)
				f.addExtension(e);
		return f;
	}

	public static java.io.FileFilter toJavaIoFileFilter(AFileFilter filter) {
		// Returns a lambda that calls accept, so it gives the same results as the filter itself.
		return filter::accept;
	}

	//!
	//! add an extension, without the leading dot
	//!
	public void addExtension(String extension) {
		// Locale.ROOT keeps lower-casing independent of the default locale; ".CSV" is stored as
		// "csv".
		String e = extension.toLowerCase(Locale.ROOT);
		if (e.startsWith("."))
			e = e.substring(1);
		if (!mExtensions.contains(e))
			mExtensions.add(e);
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	//!
	//! true when the file name ends with one of the extensions (any case)
	//!
	public boolean isExtFile(File f) {
		if (f == null)
			return false;
		String name = f.getName().toLowerCase(Locale.ROOT);
		// The dot is prepended before matching, so "a.tlef" does not match "lef", and "top.def.gz"
		// matches "def.gz" but not "def".
		for (String e : mExtensions)
			if (name.endsWith("." + e))
				return true;
		return false;
	}

	@Override
	public boolean accept(File f) {
		// f must not be null, since isDirectory is called before isExtFile's null check;
		// DIRECTORY, having no extensions, accepts only directories.
		return f.isDirectory() || isExtFile(f);
	}

	//!
	//! the description followed by the patterns, e.g. "CSV Files (*.csv)"
	//!
	@Override
	public String getDescription() {
		// Without extensions, as for DIRECTORY, only the plain description; HTML gives "HTML Files
		// (*.html, *.htm)".
		if (mExtensions.isEmpty())
			return mDescription;
		StringBuilder sb = new StringBuilder(mDescription).append(" (");
		for (int i = 0; i < mExtensions.size(); i++) {
			if (i > 0)
				sb.append(", ");
			sb.append("*.").append(mExtensions.get(i));
		}
		return sb.append(')').toString();
	}

	@Override
	public String toString() {
		return getDescription();
	}
}
