package com.velvevik.acl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.velvevik.acl.app.Settings;

/**
 * Chooses which columns of a CSV layout are written and in which order. The header is the full
 * layout; the column order names the columns written, each once. Every change is also kept as a
 * script call fragment (getScripts) so it can be replayed on another wizard, e.g.
 * "setColumnOrder(\"X|Y\")".
 */
public class CSVIOWizard {
	public static final String SETTING_COLUMN_ORDER = "ColumnOrder";
	public static final String SEPARATOR = "|";

	protected List<String> mHeader = new ArrayList<>();
	protected List<String> mOrder = new ArrayList<>();
	protected String mSettingsSection;
	protected final List<String> mScripts = new ArrayList<>();

	public CSVIOWizard() {
	}

	public CSVIOWizard(List<String> header) {
		setHeader(header);
	}

	/** Sets the full layout; the order becomes the layout itself. */
	public void setHeader(List<String> header) {
		mHeader = new ArrayList<>(header);
		mOrder = new ArrayList<>(header);
	}

	public List<String> getHeader() {
		return Collections.unmodifiableList(mHeader);
	}

	public List<String> getColumnOrder() {
		return Collections.unmodifiableList(mOrder);
	}

	/**
	 * Sets the columns written, in order; names not in the header are dropped with a warning.
	 */
	public void setColumnOrder(List<String> columns) {
		List<String> order = new ArrayList<>();
		for (String c : columns) {
			if (!mHeader.contains(c)) {
				ALog.logWarn("Unknown CSV column '%s' ignored.", c);
			} else if (!order.contains(c)) {
				order.add(c);
			}
		}
		mOrder = order;
		mScripts.add(String.format("setColumnOrder(\"%s\")",
				String.join(SEPARATOR, order).replace("\\", "\\\\").replace("\"", "\\\"")));
	}

	/** The columns as one text, separated by "|". */
	public void setColumnOrder(String columns) {
		List<String> l = new ArrayList<>();
		if (!columns.isEmpty()) {
			for (String c : columns.split(java.util.regex.Pattern.quote(SEPARATOR))) {
				l.add(c);
			}
		}
		setColumnOrder(l);
	}

	/**
	 * The values of a row in header layout, picked and ordered as the columns to write.
	 */
	public List<String> toNewOrder(List<String> row) {
		List<String> res = new ArrayList<>(mOrder.size());
		for (String c : mOrder) {
			int i = mHeader.indexOf(c);
			res.add(i >= 0 && i < row.size() ? row.get(i) : "");
		}
		return res;
	}

	/** The call fragments of the changes made since the wizard was created. */
	public List<String> getScripts() {
		return new ArrayList<>(mScripts);
	}

	public void setSettingsSection(String section) {
		mSettingsSection = section;
	}

	/** Restores the column order saved in the settings section, if any. */
	public void loadSettings() {
		if (mSettingsSection == null) {
			return;
		}
		String saved = Settings.get(mSettingsSection, SETTING_COLUMN_ORDER, "");
		if (saved != null && !saved.isEmpty()) {
			int n = mScripts.size();
			setColumnOrder(saved);
			// Loading is no change to replay.
			mScripts.subList(n, mScripts.size()).clear();
		}
	}

	public void saveSettings() {
		if (mSettingsSection == null) {
			return;
		}
		Settings.set(mSettingsSection, SETTING_COLUMN_ORDER, String.join(SEPARATOR, mOrder));
		Settings.save(mSettingsSection);
	}
}
