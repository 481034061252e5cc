package com.velvevik.acl.i18n;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvevik.acl.ALog;

/**
 * Translation of user interface text through language packs. A pack is a JSON file: an object
 * whose member "_name" is the language's display name and whose other members are contexts,
 * each an object from key (the English text) to translation. Keys asked for but missing in a
 * pack of the current locale are added to it with an empty translation, so that saveAll() writes
 * them out for translators.
 */
public class AI18n {
	public static final String KEY_NAME = "_name";

	/** One language. */
	public static class LangPack {
		protected final String mName;
		protected final File mFile;
		protected String mUserName;
		protected final Map<String, Map<String, String>> mTexts = new TreeMap<>();
		protected boolean mDirty = false;

		public LangPack(String name, File file) {
			mName = name;
			mFile = file;
			mUserName = name;
		}

		public String getName() {
			return mName;
		}

		public String getUserName() {
			return mUserName;
		}

		public File getFile() {
			return mFile;
		}

		protected void load() throws IOException {
			try (Reader r = Files.newBufferedReader(mFile.toPath(), StandardCharsets.UTF_8)) {
				JsonElement root = JsonParser.parseReader(r);
				if (!root.isJsonObject()) {
					throw new IOException("The language pack is not a JSON object.");
				}
				for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
					if (e.getKey().equals(KEY_NAME)) {
						mUserName = e.getValue().getAsString();
					} else if (e.getValue().isJsonObject()) {
						Map<String, String> ctx = new TreeMap<>();
						for (Map.Entry<String, JsonElement> t : e.getValue().getAsJsonObject().entrySet()) {
							ctx.put(t.getKey(), t.getValue().isJsonNull() ? "" : t.getValue().getAsString());
						}
						mTexts.put(e.getKey(), ctx);
					}
				}
			}
		}

		/** The translation, or null when the pack has none (a missing key is recorded). */
		protected String lookup(String context, String key) {
			Map<String, String> ctx = mTexts.computeIfAbsent(context, c -> new TreeMap<>());
			String v = ctx.get(key);
			if (v == null) {
				ctx.put(key, "");
				mDirty = true;
				return null;
			}
			return v.isEmpty() ? null : v;
		}

		protected void save() throws IOException {
			JsonObject root = new JsonObject();
			root.addProperty(KEY_NAME, mUserName);
			for (Map.Entry<String, Map<String, String>> c : mTexts.entrySet()) {
				JsonObject ctx = new JsonObject();
				for (Map.Entry<String, String> t : c.getValue().entrySet()) {
					ctx.addProperty(t.getKey(), t.getValue());
				}
				root.add(c.getKey(), ctx);
			}
			Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
			try (Writer w = Files.newBufferedWriter(mFile.toPath(), StandardCharsets.UTF_8)) {
				gson.toJson(root, w);
			}
			mDirty = false;
		}
	}

	protected static final Map<String, LangPack> sPacks = new LinkedHashMap<>();
	protected static List<String> sLocale = new ArrayList<>();

	/**
	 * Reads a pack from its JSON file; a pack that cannot be read is logged and not registered.
	 */
	public static synchronized LangPack registerLangPack(String name, File file) {
		LangPack p = new LangPack(name, file);
		try {
			p.load();
		} catch (IOException | RuntimeException e) {
			ALog.logError(e, "Cannot read language pack '%s'.", file);
			return null;
		}
		sPacks.put(name, p);
		return p;
	}

	public static synchronized List<LangPack> getLangPacks() {
		return new ArrayList<>(sPacks.values());
	}

	/**
	 * The languages to translate into, best first, e.g. {"de", "en"}. A language without a pack
	 * (like "en") leaves the text as it is.
	 */
	public static synchronized void setLocale(String[] locales) {
		sLocale = new ArrayList<>(Arrays.asList(locales));
	}

	/** The translation of key, or key itself. */
	public static String t(String context, String key) {
		return t(context, key, key);
	}

	/** The translation of key, or dflt. */
	public static synchronized String t(String context, String key, String dflt) {
		for (String loc : sLocale) {
			LangPack p = sPacks.get(loc);
			if (p == null) {
				break;
			}
			String v = p.lookup(context, key);
			if (v != null) {
				return v;
			}
		}
		return dflt;
	}

	/** Writes every pack that gained keys since it was read or saved. */
	public static synchronized void saveAll() {
		for (LangPack p : sPacks.values()) {
			if (p.mDirty) {
				try {
					p.save();
				} catch (IOException e) {
					ALog.logError(e, "Cannot write language pack '%s'.", p.getFile());
				}
			}
		}
	}
}
