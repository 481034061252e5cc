/*
 * Asks the user for a DEF output file through a save dialog whose accessory is a tabbed panel of
 * DEF and LEF options, then runs the export through Cp. The options panel restores its checkboxes
 * from settings when it is built. It keeps dependent checkboxes enabled or disabled as the user
 * clicks, and writes the effective values back to settings only after the dialog is approved.
 * showMe calls queryDEFOptions for the path and panel, reads the option values, and runs the DEF
 * export. When LEF export is chosen, it also writes a LEF file whose name is derived from the DEF
 * path.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.APair;
import com.velvevik.acl.AReflection;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.export.LEFOut;

import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class ExportDEFUI {

	private ExportDEFUI() {
	}

	/**
	 * Accessory panel holding both option tabs. Several getters combine boxes, so a ticked box can
	 * still report false when the option it depends on is off.
	 */
	private static class LEFDEFExportOptionsPanel extends JPanel {

		JTabbedPane mOptions;

		DEFExportOptionsPanel mDEFOptions;
		LEFExportOptionsPanel mLEFOptions;

		/**
		 * load must run after both tabs exist, because it sets their checkboxes and then calls
		 * updateControls to apply the enable rules to the restored values.
		 */
		public LEFDEFExportOptionsPanel() {
			setBorder(BorderFactory.createTitledBorder("Export Options"));

			GridBagManager layout = new GridBagManager(this);

			mOptions = new JTabbedPane();
			layout.add(mOptions, GridBagManager.FILLX_REMAINX);

			mDEFOptions = new DEFExportOptionsPanel();
			mOptions.add("DEF", mDEFOptions);

			mLEFOptions = new LEFExportOptionsPanel();
			mOptions.add("LEF", mLEFOptions);

			layout.newline();

			load();
		}

		public boolean getDEFExportNets() {
			return mDEFOptions.mCbExportNets.isSelected();
		}

		public boolean getDEFExportLEF() {
			return mDEFOptions.mCbExportLef.isSelected();
		}

		/**
		 * Counts only while the box is enabled, which updateControls ties to Export LEF, so a tick
		 * left from an earlier session reads as false once LEF export is off.
		 */
		public boolean getDEFIncludeSynthesized() {
			return mDEFOptions.mCbInclSynth.isEnabled() && mDEFOptions.mCbInclSynth.isSelected();
		}

		public boolean getDEFOverwriteNames() {
			return mDEFOptions.mCbOverwriteDefOutNames.isSelected();
		}

		public boolean getDEFExportTerm() {
			return mDEFOptions.mCbExportTerms.isSelected();
		}

		/**
		 * Takes its enabled test from the DEF tab's synthesized box, not from the LEF box itself,
		 * so this is true only with Export LEF on and the LEF tab's box ticked.
		 */
		public boolean getLEFIncludeSynTemplaes() {
			return mDEFOptions.mCbInclSynth.isEnabled() && mLEFOptions.mCbInclSynTemplates.isSelected();
		}

		/**
		 * Wires depend on nets, and vias depend on wires: with nets off, both this and
		 * getDEFExportVia return false whatever their boxes show.
		 */
		public boolean getDEFExportWire() {
			return mDEFOptions.mCbExportNets.isSelected() && mDEFOptions.mCbExportWires.isSelected();
		}

		public boolean getDEFExportVia() {
			return getDEFExportWire() && mDEFOptions.mCbExportVias.isSelected();
		}

		private static final String OPT_WRITE_NETS = "WriteNets";
		private static final String OPT_WRITE_WIRES = "ExportWires";
		private static final String OPT_WRITE_VIAS = "ExportVias";
		private static final String OPT_WRITE_LEF = "WriteLef";
		private static final String OPT_ONLY_SYNTH_LEF = "OnlySynthLef";
		private static final String OPT_OVERWRITE_NAMES = "OverwriteNames";
		private static final String OPT_WRITE_PINS = "WritePins";
		private static final String OPT_INCL_SYN_LEFS = "InclSynLefs";

		/**
		 * Stores the effective getter values, not raw box states, so a wire or via box ticked
		 * while nets were off is saved as false and comes back unticked on the next load. The
		 * settings group is keyed by this object's class name, the same key load uses.
		 */
		public void save() {
			Settings settings = Settings.getSettings(AReflection.getClassNameOfObject(this));
			settings.putSetting(OPT_WRITE_NETS, getDEFExportNets());
			settings.putSetting(OPT_WRITE_WIRES, getDEFExportWire());
			settings.putSetting(OPT_WRITE_VIAS, getDEFExportVia());
			settings.putSetting(OPT_WRITE_LEF, getDEFExportLEF());
			settings.putSetting(OPT_ONLY_SYNTH_LEF, getDEFIncludeSynthesized());
			settings.putSetting(OPT_OVERWRITE_NAMES, getDEFOverwriteNames());
			settings.putSetting(OPT_WRITE_PINS, getDEFExportTerm());
			settings.putSetting(OPT_INCL_SYN_LEFS, getLEFIncludeSynTemplaes());
			settings.save();
		}

		/**
		 * Defaults when nothing is stored: nets, wires, vias, terms and LEF synthesized templates
		 * are on; LEF export, synthesized devices and overwrite names are off.
		 */
		public void load() {
			Settings settings = Settings.getSettings(AReflection.getClassNameOfObject(this));
			mDEFOptions.mCbExportNets.setSelected(((Boolean) settings.getSetting(OPT_WRITE_NETS, Boolean.TRUE)));
			mDEFOptions.mCbExportWires.setSelected(((Boolean) settings.getSetting(OPT_WRITE_WIRES, Boolean.TRUE)));
			mDEFOptions.mCbExportVias.setSelected(((Boolean) settings.getSetting(OPT_WRITE_VIAS, Boolean.TRUE)));
			mDEFOptions.mCbExportLef.setSelected(((Boolean) settings.getSetting(OPT_WRITE_LEF, Boolean.FALSE)));
			mDEFOptions.mCbInclSynth.setSelected(((Boolean) settings.getSetting(OPT_ONLY_SYNTH_LEF, Boolean.FALSE)));
			mDEFOptions.mCbOverwriteDefOutNames
					.setSelected(((Boolean) settings.getSetting(OPT_OVERWRITE_NAMES, Boolean.FALSE)));
			mDEFOptions.mCbExportTerms.setSelected(((Boolean) settings.getSetting(OPT_WRITE_PINS, Boolean.TRUE)));

			mLEFOptions.mCbInclSynTemplates.setSelected(((Boolean) settings.getSetting(OPT_INCL_SYN_LEFS, Boolean.TRUE)));
			updateControls();
		}

		/**
		 * A non-static inner class, so its listeners can call the outer panel's updateControls;
		 * the outer panel reads these package-private boxes directly.
		 */
		protected class DEFExportOptionsPanel extends JPanel {
			JCheckBox mCbExportNets;
			JCheckBox mCbExportLef;
			JCheckBox mCbInclSynth;
			JCheckBox mCbOverwriteDefOutNames;
			JCheckBox mCbExportTerms;
			JCheckBox mCbExportWires;
			JCheckBox mCbExportVias;

			public DEFExportOptionsPanel() {
				GridBagManager layout = new GridBagManager(this);
				GridBagManager.GridBagConstraintsEx leftNoInsets = GridBagManager.LEFT.noInsets();

				mCbExportTerms = layout.add(new JCheckBox("Export Terms"), leftNoInsets);
				mCbExportTerms.setToolTipText("Export Terms as PINS in DEF file.");
				layout.newline();

				mCbExportNets = layout.add(new JCheckBox("Export Nets"), leftNoInsets);
				mCbExportNets.setToolTipText("Export SPECIALNETS section.");
				layout.newline();

				mCbExportWires = layout.add(new JCheckBox("Export Wires"), leftNoInsets);
				mCbExportWires.setToolTipText("Export wires in SPECIALNETS section.");
				layout.newline();

				mCbExportVias = layout.add(new JCheckBox("Export Vias"), leftNoInsets);
				mCbExportVias.setToolTipText("Export vias in SPECIALNETS section.");
				layout.newline();

				mCbExportLef = layout.add(new JCheckBox("Export LEF"), leftNoInsets);
				layout.newline();

				mCbInclSynth = layout.add(new JCheckBox("Include from synthesized templates"), leftNoInsets);
				mCbInclSynth.setToolTipText("Devices of synthesized templates would be included in the output DEF.");
				layout.newline();

				mCbOverwriteDefOutNames = layout.add(new JCheckBox("Overwrite stored DEFOut names"), leftNoInsets);
				mCbOverwriteDefOutNames
						.setToolTipText("Overwrite DEFOutNames previously stored in the design with new names; otherwise, existing names will output to the DEF file.");
				layout.addFillY();

				// Only the nets, wires, LEF and synthesized boxes affect other controls, so only
				// they re-run updateControls on click.
				ActionListener updateUI = e -> updateControls();

				mCbExportNets.addActionListener(updateUI);
				mCbExportWires.addActionListener(updateUI);
				mCbExportLef.addActionListener(updateUI);
				mCbInclSynth.addActionListener(updateUI);
			}
		}

		protected class LEFExportOptionsPanel extends JPanel {
			JCheckBox mCbInclSynTemplates;

			public LEFExportOptionsPanel() {
				GridBagManager layout = new GridBagManager(this);
				GridBagManager.GridBagConstraintsEx leftNoInsets = GridBagManager.LEFT.noInsets();

				mCbInclSynTemplates = layout.add(new JCheckBox("Include synthesized"), leftNoInsets);
				mCbInclSynTemplates
						.setToolTipText("Syntehsized templates would be written to the LEF file with suffix of _syn, e.g a_syn.lef.");

				layout.addFillX();
				layout.addFillY();
			}
		}

		/**
		 * Order matters: the synthesized box is enabled from Export LEF before
		 * getDEFIncludeSynthesized is read, because that getter checks the enabled state. Ticking
		 * synthesized devices also ticks the LEF tab's synthesized templates box, but unticking it
		 * leaves that box as it is.
		 */
		protected void updateControls() {
			boolean exportLEF = getDEFExportLEF();

			mDEFOptions.mCbInclSynth.setEnabled(exportLEF);
			setLEFOptionsEnabled(exportLEF);

			boolean inclSynth = getDEFIncludeSynthesized();
			if (inclSynth)
				setIncludeSynthesizedTemplates(true);

			boolean exportNet = getDEFExportNets();
			mDEFOptions.mCbExportWires.setEnabled(exportNet);

			boolean exportWire = getDEFExportWire();
			// exportWire already includes the nets check, so with nets on and wires off the vias
			// box is disabled.
			mDEFOptions.mCbExportVias.setEnabled(exportNet && exportWire);
		}

		void setLEFOptionsEnabled(boolean enable) {
			// Disables the whole LEF tab by its index rather than the checkbox inside it.
			mOptions.setEnabledAt(mOptions.indexOfComponent(mLEFOptions), enable);
		}

		void setIncludeSynthesizedTemplates(boolean selected) {
			mLEFOptions.mCbInclSynTemplates.setSelected(selected);
		}
	}

	/**
	 * Returns null when the dialog is cancelled; the options are saved to settings only on
	 * approval.
	 */
	private static APair<String, LEFDEFExportOptionsPanel> queryDEFOptions() {
		AFileChooser fc = new AFileChooser();
		fc.setDialogTitle("Export DEF");
		AFileFilter filter = AFileFilter.DEF;
		fc.setFileFilter(filter);
		LEFDEFExportOptionsPanel options = new LEFDEFExportOptionsPanel();
		fc.setAccessory(options);
		if (fc.showSaveDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		options.save();
		File file = fc.getSelectedFile();
		String path = file.getPath();
		// The .def extension is added only when the DEF filter is still selected and the name has
		// no dot: 'chip' becomes 'chip.def', while 'chip.v1' is kept as typed.
		if (fc.getFileFilter() == filter && !file.getName().contains("."))
			path += ".def";
		return APair.create(path, options);
	}

	public static boolean showMe(DevicePath devicePath) {
		APair<String, LEFDEFExportOptionsPanel> config = queryDEFOptions();
		if (config == null) {
			return false;
		}

		String path = config.getFirst();
		LEFDEFExportOptionsPanel options = config.getSecond();

		boolean exportNets = options.getDEFExportNets(), exportWire = options.getDEFExportWire(), exportVia = options
				.getDEFExportVia(), inclSynDevices = options.getDEFIncludeSynthesized(), inclSynTemplates = options
				.getLEFIncludeSynTemplaes();

		// Cp.exec receives the export as a lambda together with a script line built from the same
		// arguments; the fifth export argument is passed as false in both.
		Cp.exec(() -> OrbitIO.exportDEF(path, devicePath.toString(), exportNets, inclSynDevices, false,
				options.getDEFOverwriteNames(), options.getDEFExportTerm(), exportWire, exportVia),
				"OrbitIO.exportDEF(%s, \"%s\", %s, %s, false, %b, %b, %b, %b)", Cp.getFileAsArgument(path), devicePath,
				exportNets, inclSynDevices, options.getDEFOverwriteNames(), options.getDEFExportTerm(), exportWire,
				exportVia);

		if (options.getDEFExportLEF()) {
			// The LEF file is written next to the DEF file; getLefName builds its name from the
			// DEF path.
			String lefFileName = getLefName(path);
			Cp.exec(() -> {
				LEFOut loUnused = LEFOut.create(OrbitApp.getCurDb());
				loUnused.writeDescendantsWithSubstrates(devicePath.toString(), lefFileName, inclSynTemplates);

			}, "unset(\"_lo\")");

			// The script refers to LEFOut by its fully-qualified Java class name
			Cp.exec("_lo = %s.create(curDb())", AReflection.getJavaClassName(LEFOut.class));

			// The include flag is written as the literal text true or false so the script line
			// carries a boolean.
			Cp.exec("_lo.writeDescendantsWithSubstrates(\"%s\", %s, %s)", devicePath, Cp.getFileAsArgument(lefFileName),
					inclSynTemplates ? "true" : "false");
			Cp.exec("unset(\"_lo\")");
		}
		return true;
	}

	/**
	 * Strips a trailing .gz and then a trailing .def before adding .lef: 'top.def.gz' becomes
	 * 'top.def', then 'top', then 'top.lef'; 'top.txt' has neither ending and becomes
	 * 'top.txt.lef'.
	 */
	private static String getLefName(String defPath) {
		String lefPath = defPath.replaceAll(".gz$", "");
		lefPath = lefPath.replaceAll(".def$", "");
		return lefPath + ".lef";
	}
}
