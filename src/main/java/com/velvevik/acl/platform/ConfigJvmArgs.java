package com.velvevik.acl.platform;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.Settings;

/**
 * Java runtime options for the next start, one option a line in "jvm.options" files: the
 * installation's file ({@link AApp#getInstallDir()}) and the user's file
 * ({@link Settings#getUserConfDir()}), which wins. Handled here: the maximum memory ("-Xmx4096m")
 * and, for Windows, Direct3D graphics acceleration ("-Dsun.java2d.d3d=false" disables it).
 */
public class ConfigJvmArgs {
	public static final String FILE_NAME = "jvm.options";
	protected static final Pattern XMX = Pattern.compile("^-Xmx(\\d+)([kKmMgG]?)$");
	protected static final String D3D_PREFIX = "-Dsun.java2d.d3d=";

	protected static File getUserFile() {
		return new File(Settings.getUserConfDir(), FILE_NAME);
	}

	protected static File getNonUserFile() {
		return new File(AApp.getInstallDir(), FILE_NAME);
	}

	protected static List<String> readLines(File f) {
		List<String> lines = new ArrayList<>();
		if (f == null || !f.isFile()) {
			return lines;
		}
		try {
			for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				String t = l.trim();
				if (!t.isEmpty() && !t.startsWith("#")) {
					lines.add(t);
				}
			}
		} catch (IOException e) {
			ALog.logError(e, "Cannot read '%s'.", f);
		}
		return lines;
	}

	/**
	 * Replaces the options the filter picks with the new line (none when null).
	 */
	protected static boolean replaceUserOption(Predicate<String> filter, String newLine) {
		File f = getUserFile();
		List<String> lines = new ArrayList<>();
		if (f.isFile()) {
			try {
				lines.addAll(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
			} catch (IOException e) {
				ALog.logError(e, "Cannot read '%s'.", f);
				return false;
			}
		}
		lines.removeIf(l -> filter.test(l.trim()));
		if (newLine != null) {
			lines.add(newLine);
		}
		try {
			if (f.getParentFile() != null) {
				f.getParentFile().mkdirs();
			}
			Files.write(f.toPath(), lines, StandardCharsets.UTF_8);
			return true;
		} catch (IOException e) {
			ALog.logError(e, "Cannot write '%s'.", f);
			return false;
		}
	}

	/** The maximum memory in MB of the last -Xmx option of the file. */
	protected static Optional<Integer> getMaxMem(File f) {
		Optional<Integer> res = Optional.empty();
		for (String l : readLines(f)) {
			Matcher m = XMX.matcher(l);
			if (m.matches()) {
				long v = Long.parseLong(m.group(1));
				switch (m.group(2).toLowerCase()) {
				case "g":
					v *= 1024L;
					break;
				case "k":
					v /= 1024L;
					break;
				case "":
					v /= 1024L * 1024L;
					break;
				default:
					break;
				}
				res = Optional.of((int) v);
			}
		}
		return res;
	}

	/** The maximum memory (MB) the installation sets. */
	public static Optional<Integer> getConfiguredMaxMem() {
		return getMaxMem(getNonUserFile());
	}

	/** The maximum memory (MB) the user set. */
	public static Optional<Integer> getConfiguredMaxMemUser() {
		return getMaxMem(getUserFile());
	}

	/**
	 * Sets the user's maximum memory in MB; 0 or less removes it.
	 */
	public static boolean setConfiguredMaxMemUser(int mb) {
		return replaceUserOption(l -> XMX.matcher(l).matches(), mb > 0 ? "-Xmx" + mb + "m" : null);
	}

	/** Whether the file disables Direct3D (true), enables it (false), or says nothing. */
	protected static Optional<Boolean> getD3dDisabled(File f) {
		Optional<Boolean> res = Optional.empty();
		for (String l : readLines(f)) {
			if (l.startsWith(D3D_PREFIX)) {
				res = Optional.of(!Boolean.parseBoolean(l.substring(D3D_PREFIX.length()).trim()));
			}
		}
		return res;
	}

	/** Whether Direct3D acceleration is disabled, the user's choice first. */
	public static Optional<Boolean> getConfiguredWinGfxD3d() {
		Optional<Boolean> user = getD3dDisabled(getUserFile());
		return user.isPresent() ? user : getConfiguredWinGfxD3dNonUser();
	}

	public static Optional<Boolean> getConfiguredWinGfxD3dNonUser() {
		return getD3dDisabled(getNonUserFile());
	}

	/**
	 * Sets (true disables Direct3D) or, when empty, removes the user's choice.
	 */
	public static boolean setConfiguredWinGfxD3dUser(Optional<Boolean> disabled) {
		return replaceUserOption(l -> l.startsWith(D3D_PREFIX),
				disabled.map(d -> D3D_PREFIX + (d ? "false" : "true")).orElse(null));
	}
}
