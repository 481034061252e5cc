package com.velvevik.acl.script;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.IterableIterator;

/**
 * The script engines (javax.script) the application offers, BeanShell among them.
 */
public class AScriptMgr {

	protected static AScriptMgr sDefault = null;

	protected final ScriptEngineManager mManager;

	public AScriptMgr(ClassLoader loader) {
		mManager = new ScriptEngineManager(loader);
	}

	/**
	 * @return The manager of the engines found on the application's class path.
	 */
	public static synchronized AScriptMgr getDefault() {
		if (sDefault == null) {
			sDefault = new AScriptMgr(AScriptMgr.class.getClassLoader());
		}
		return sDefault;
	}

	public ScriptEngineManager getScriptEngineManager() {
		return mManager;
	}

	/**
	 * @return One line for each engine: its name and version, language and the names it is found
	 *         by.
	 */
	public IterableIterator<String> getEngineInfos() {
		List<String> infos = new ArrayList<>();
		for (ScriptEngineFactory f : mManager.getEngineFactories()) {
			infos.add(String.format("%s %s (%s %s), names: %s", f.getEngineName(), f.getEngineVersion(),
					f.getLanguageName(), f.getLanguageVersion(), String.join(", ", f.getNames())));
		}
		return new AIterableItr<>(infos.iterator());
	}
}
