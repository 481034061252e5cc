/*
 * Builds a Swing dialog for creating differential pairs on a device template, plus the static
 * command-level functions that the dialog runs through Cp.exec. The action factory offers a create
 * action for device templates that are not designs. That action opens DiffPairCreationUI, which
 * lists the predefined detectors followed by the regex detectors stored in the design database.
 * Create, duplicate, edit, delete, import and export all go through Cp.exec command strings, and
 * none of them updates the list directly. Instead, a database object listener that is registered
 * in addNotify and removed in removeNotify rebuilds the list whenever a regex detector is added,
 * changed or removed. Export writes an XML file in which each detector element holds one creation
 * statement, and import evaluates those statements with the command interpreter.
 */
package com.velvevik.orbit;

import bsh.Interpreter;

import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.ASingletonItr;
import com.velvevik.acl.AStringEscape;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.MutableLong;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.orbit.cmd.NetCmd;
import com.velvevik.orbit.db.DiffPairDetectorRegex;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.Element;

public class DiffPairUI {

	private DiffPairUI() {}

	/**
	 * Returns a single create action when the object is a DeviceTemplate other than a Design
	 * (Design is excluded by the explicit instanceof test), and an empty iterator otherwise; the
	 * constraints argument is not used.
	 */
	public final static ObjectActionRegistry.ActionFactory<HierInst<DbObject>> ActionFactory = (hinst, constraints) -> {
		DbObject dbObj = hinst.getDbObject();
		if (dbObj instanceof DeviceTemplate && !(dbObj instanceof Design)) {
			DeviceTemplate devT = (DeviceTemplate)dbObj;
			return new ASingletonItr<Action>(new ActionCreateDiffPair(devT));
		}
		return AEmptyItr.create();
	};

	/**
	 * Menu action bound to one device template; each invocation opens a fresh creation dialog
	 * under the main window.
	 */
	public static class ActionCreateDiffPair extends AbstractAction {

		private final DeviceTemplate mDevT;

		public ActionCreateDiffPair(DeviceTemplate devT) {
			super("Create Differential Pairs...");
			mDevT = devT;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			new DiffPairCreationUI(OrbitIO.getMainWindow(), mDevT).setVisible(true);
		}

	}

	/**
	 * Dialog where the user picks detectors and applies them to mDevT; it keeps its list model in
	 * step with the design database through mDiffPairDetectorRegexListener.
	 */
	public static class DiffPairCreationUI extends DbDialog {

		/** Contains all of the predefined detectors. */
		protected List<DiffPairs.DiffPairDetector> mPredefDetectors =
				AUtil.linkedList(DiffPairs.getPredefDetectors());

		protected DeviceTemplate mDevT;

		/**
		 * Holds the predefined detectors first and then the design detectors, each group sorted;
		 * updateDetectors rebuilds it in full.
		 */
		protected DefaultListModel<DiffPairs.DiffPairDetector> mLmDiffPairDetectors;
		protected JList<DiffPairs.DiffPairDetector> mLstDetectors;
		protected JButton mBtnAdd, mBtnDup, mBtnEdit, mBtnDel, mBtnImport, mBtnExport;
		protected JButton mBtnApply;

		public DiffPairCreationUI(Window owner, DeviceTemplate devT) {
			super(devT.getDb(), owner);
			mDevT = devT;
			setTitle("Create Differential Pairs");

			GridBagManager l = GridBagManager.layout(this);

			// Header row showing which device template the pairs will be created for.
			l.push(GridBagManager.LEFT_REMAINX.noInsets());
			l.add("For:");
			l.add(devT.getName());
			l.popNl();

			l.push("Use Detectors", GridBagManager.FILLALL_REMAINX);
			mLmDiffPairDetectors = new DefaultListModel<>();
			mLstDetectors = new JList<>(mLmDiffPairDetectors);
			l.add(new JScrollPane(mLstDetectors), GridBagManager.FILLALL_REMAINX.insetBottom(0));
			l.newline();
			// Edit buttons
			l.push(GridBagManager.FILLX_REMAINX.insetTop(0));
			l.addFillX();
			mBtnAdd = l.add(new JButton(mActionAdd), GridBagManager.RIGHT.noInsets());
			mBtnDup = l.add(new JButton(mActionDup), GridBagManager.RIGHT.noInsets());
			mBtnEdit = l.add(new JButton(mActionEdit), GridBagManager.RIGHT.noInsets());
			mBtnDel = l.add(new JButton(mActionDelete), GridBagManager.RIGHT.noInsets());
			// Small gap separates the import/export buttons from the others
			mBtnImport = l.add(new JButton(mActionImport), GridBagManager.RIGHT.noInsets().insetLeft(4));
			mBtnExport = l.add(new JButton(mActionExport), GridBagManager.RIGHT.noInsets().insetRight(1));
			l.pop();
			// Reduce size of edit buttons
			JButton[] editBtns = new JButton[] {mBtnAdd, mBtnDup, mBtnEdit, mBtnDel, mBtnImport, mBtnExport};
			Font baseFont = mBtnAdd.getFont();
			Font smallFont = baseFont.deriveFont(baseFont.getSize() - 2.0f);
			Insets smallInsets = new Insets(2, 2, 2, 2);
			for (JButton btn: editBtns) {
				btn.setFont(smallFont);
				btn.setMargin(smallInsets);
			}
			l.popNl();

			l.pushFillXRemainX();
			l.addFillX();
			JLabel lblTip = l.add("Shift/Ctrl to select multiple", GridBagManager.FILLX);
			lblTip.setFont(lblTip.getFont().deriveFont(Font.ITALIC));

			mBtnApply = l.add(new JButton("Apply"));
			JButton btnClose = l.add(new JButton("Close"));
			l.pop();

			// Fills the list before the renderer, mouse listener and selection listener are
			// installed, so this first fill triggers none of them.
			updateDetectors();
			// Renders each detector by its name with its description as tooltip; the design
			// (editable) detectors are shown in italics.
			mLstDetectors.setCellRenderer(new DefaultListCellRenderer() {

				Font fontNormal = null;
				Font fontItalic = null;

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object val,
						int index, boolean selected, boolean hasFocus) {
					// Passes null instead of val so the default renderer does not display the
					// detector's toString; the text is set from getName just below.
					super.getListCellRendererComponent(list, null, index, selected, hasFocus);

					DiffPairs.DiffPairDetector dpd = (DiffPairs.DiffPairDetector)val;
					setText(dpd.getName());
					setToolTipText(dpd.getDesc());

					// Indicate if this detector is editable (is from the design) or not
					boolean editable = getFromDesign(dpd) != null;
					// Derives the two fonts once, from the first rendered cell, and reuses them
					// for every later cell.
					if (fontNormal == null) {
						fontNormal = getFont();
						fontItalic = fontNormal.deriveFont(Font.ITALIC);
					}
					setFont(editable ? fontItalic : fontNormal);

					return this;
				}

			});
			// A left-button double-click runs the Edit action, which itself ignores the click
			// unless exactly one design detector is selected.
			mLstDetectors.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
						mActionEdit.actionPerformed(new ActionEvent(mLstDetectors, 1001, "DoubleClick"));
					}
				}
			});

			UIUtil.enableEscCloseDefaultMinSize(this, btnClose, mBtnApply);
			pack();
			// Uses the packed size as the floor so the dialog cannot be shrunk below its initial
			// layout.
			setMinimumSize(getPreferredSize());
			UIUtil.center(this);

			// Runs every selected detector inside one database transaction and selects the nets of
			// each pair it creates.
			mBtnApply.addActionListener(e -> {
				int detectorCount = 0;
				long totalCreated = 0;

				try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Create Diff Pairs")) {
					for (DiffPairs.DiffPairDetector d: mLstDetectors.getSelectedValuesList()) {
						// The %b argument is the detector object or null, and String.format
						// renders a non-null object as true and null as false, so a design
						// detector is passed as true and a predefined one as false.
						Object result = Cp.exec("%s.createDiffPairs(curDb(), \"%s\", \"%s\", %b)", new Object[] {
								DiffPairUI.class.getName(), devT.getKeyStr(), d.getName(), getFromDesign(d)
						});
						// A null result or a result of any other type is logged, and that detector
						// is skipped; it does not count toward the totals.
						if (!(result instanceof LinkedList<?>)) {
							ALog.logError("Unexpected result of type '%s' from %s.createDiffPairs().",
									new Object[] { result == null ? "null" : result.getClass().getName(), DiffPairUI.class.getName() });
							continue;
						}
						@SuppressWarnings("unchecked")
						LinkedList<DiffPairs.DiffPair> pairs = (LinkedList<DiffPairs.DiffPair>)result;

						// Select the newly created pairs so they can be deleted or modified
						// without excessive navigation if the user does not want them.
						Selection selection = Design.getSelection(devT.getDb());
						for (DiffPairs.DiffPair pair: pairs) {
							NetCmd.selectNet(pair.getN(), true, selection);
							NetCmd.selectNet(pair.getP(), true, selection);
						}

						// Logs each detector's count; for example, two detectors creating 3 and 5
						// pairs give two lines here and a total of 8 in the finally block.
						ALog.logInfo("%s created %d new differential pairs.",
								new Object[] { d.getName(), pairs.size() });
						totalCreated += pairs.size();
						detectorCount++;
					}
				} finally {
					// The summary runs in finally, so it also reports partial totals when a later
					// detector throws; with only one successful detector the per-detector line
					// already says everything.
					if (detectorCount > 1) {
						ALog.logInfo("A total of %d differential pairs were created by %d pair detectors.",
								new Object[] { totalCreated, detectorCount });
					}
				}
			});

			// Every selection change recomputes which buttons are enabled.
			mLstDetectors.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					enableControls();
				}

			});

			enableControls();

		}

		/** Update components with enabled status but not otherwise linked to
		 *  something that will enable/disable automatically (such as the
		 *  action listeners via an {@link ObjectActionRegistry}).  This
		 *  method may be called frequently so should not be too expensive. */
		public void enableControls() {
			// Counts the selected rows by kind. Selecting one predefined and one design detector,
			// for example, gives modifiable 1 and unmodifiable 1, so Edit is disabled while Delete
			// and Export stay enabled.
			mBtnApply.setEnabled(!mLstDetectors.getSelectedValuesList().isEmpty());

			int modifiable = 0;
			int unmodifiable = 0;
			int duplicatable = 0;
			for (int selIdx: mLstDetectors.getSelectedIndices()) {
				DiffPairs.DiffPairDetector d = mLstDetectors.getModel().getElementAt(selIdx);
				if (getFromDesign(d) != null) {
					modifiable++;
				} else {
					unmodifiable++;
				}
				// Duplicate works for any regex detector, whether predefined or from the design,
				// because the copy is always created in the database.
				if (d instanceof DiffPairDetectorRegex) {
					duplicatable++;
				}
			}

			mBtnAdd.setEnabled(true); // Always
			// The import button is not touched here, so it keeps whatever state its action has.
			mBtnDup.setEnabled(duplicatable == 1);
			mBtnEdit.setEnabled(modifiable == 1 && unmodifiable == 0);
			mBtnDel.setEnabled(modifiable > 0);
			mBtnExport.setEnabled(modifiable > 0);
		}

		/**
		 * Opens an empty editor; the editor is modal, so setVisible blocks until it closes.
		 */
		protected Action mActionAdd = new AbstractAction("Add...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				DiffPairRegexDetectorEditor editor =
						new DiffPairRegexDetectorEditor(DiffPairCreationUI.this, mDevT.getDb(), null);
				editor.setVisible(true);
				DiffPairDetectorRegex detector = editor.getUpdatedDetector();
				// showDetector compares by identity and never matches null, so a cancelled editor
				// selects nothing. A new detector is selected only if the database listener has
				// already placed this same object in the model.
				showDetector(detector);
			}
		}; // END add

		/**
		 * Copies each selected regex detector into the design under a new unique name, then
		 * selects the copy.
		 */
		protected Action mActionDup = new AbstractAction("Duplicate") {
			@Override
			public void actionPerformed(ActionEvent e) {
				for (int selIdx: mLstDetectors.getSelectedIndices()) {
					DiffPairs.DiffPairDetector d = mLstDetectors.getModel().getElementAt(selIdx);
					if (d instanceof DiffPairDetectorRegex) {
						DiffPairDetectorRegex dr = (DiffPairDetectorRegex)d;
						// Create a new detector with name '<name>-copy'
						String newName = d.getName();
						// Normalises the base name. "foo" becomes "foo-copy", and "foo-copy3"
						// becomes "foo-copy". "foo-copy" matches the test but has no digits for
						// replaceFirst to strip, so it stays "foo-copy". getUniqueName then
						// resolves any clash with an existing name.
						if (newName.matches(".+-copy[0-9]*$")) {
							newName = newName.replaceFirst("(.+-copy)([0-9]+)$", "$1");
						} else {
							newName = newName + "-copy";
						}
						newName = DiffPairDetectorRegex.getUniqueName(mDb, newName);
						// The copy keeps the source's description, N pattern, P format and pair
						// name format; only the name differs.
						Object o = Cp.exec("%s.create(curDb(), \"%s\", \"%s\", \"%s\", \"%s\", \"%s\")", new Object[] {
								DiffPairDetectorRegex.class.getName(), newName, dr.getDesc(),
								dr.getPatternN(), dr.getFormatP(), dr.getFormatPairName()
						});
						if (!(o instanceof DiffPairDetectorRegex)) {
							assert false; // Creation code above does not match the definition of this creation
							ALog.logError("DiffPairDetectorRegex.create returned invalid value.");
							return;
						}
						DiffPairDetectorRegex newDr = (DiffPairDetectorRegex)o;
						showDetector(newDr);
					}
				}
			}
		}; // END duplicate

		/**
		 * Edits the single selected design detector; the early returns cover multi-selection and
		 * predefined detectors.
		 */
		protected Action mActionEdit = new AbstractAction("Edit...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				int[] selIdxs = mLstDetectors.getSelectedIndices();
				if (selIdxs.length != 1) {
					return;
				}
				DiffPairs.DiffPairDetector d = mLstDetectors.getModel().getElementAt(selIdxs[0]);
				DiffPairDetectorRegex detector = getFromDesign(d);
				if (detector == null) {
					return;
				}
				DiffPairRegexDetectorEditor editor =
						new DiffPairRegexDetectorEditor(DiffPairCreationUI.this, mDevT.getDb(), detector);
				editor.setVisible(true);
				detector = editor.getUpdatedDetector();
				if (detector != null) {
					// The list is repainted because an update can change the name or description
					// shown by the renderer without any change to the list model.
					mLstDetectors.repaint(); // The JList won't detect changes to the editable items' fields
				}
			}
		}; // END edit

		/**
		 * Deletes only the selected design detectors, after a yes/no confirmation; predefined
		 * detectors in the selection are ignored.
		 */
		protected Action mActionDelete = new AbstractAction("Delete") {
			@Override
			public void actionPerformed(ActionEvent e) {
				LinkedList<DiffPairDetectorRegex> toDelete = new LinkedList<>();
				for (int selIdx: mLstDetectors.getSelectedIndices()) {
					DiffPairs.DiffPairDetector d = mLstDetectors.getModel().getElementAt(selIdx);
					DiffPairDetectorRegex dpdr = getFromDesign(d);
					if (dpdr != null) {
						toDelete.add(dpdr);
					}
				}
				if (toDelete.isEmpty()) {
					return;
				}

				// The message uses the plural form except for a single detector, for example
				// "delete 1 selected detector" versus "delete 3 selected detectors".
				String msg = String.format("Do you want to delete %d selected detector%s?",
						toDelete.size(), toDelete.size() == 1 ? "" : "s");
				// showConfirmDialog returns 0 (YES_OPTION) only for Yes; No or closing the dialog
				// aborts.
				if (0 != JOptionPane.showConfirmDialog(DiffPairCreationUI.this, msg,
						"Confirm Delete", JOptionPane.YES_NO_OPTION)) {
					return;
				}

				// All deletions share one transaction, and each detector is looked up again by
				// name in the current database before deleteFromDb. The list then refreshes
				// through removedObject.
				try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb, "Delete Detectors")) {
					for (DiffPairDetectorRegex d: toDelete) {
						Cp.exec("com.velvevik.orbit.db.DiffPairDetectorRegex.get(curDb(), \"%s\").deleteFromDb()", new Object[] { d.getName() });
					}
				}
			}
		}; // END delete

		protected Action mActionExport = new AbstractAction("Export...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Keeps only the design detectors, since the export writes each detector's
				// creation command.
				List<DiffPairs.DiffPairDetector> detectors = mLstDetectors.getSelectedValuesList().stream()
						.filter(d -> getFromDesign(d) != null) // Have to export creation calls
						.collect(Collectors.toList());
				AFileChooser fc = new AFileChooser();
				fc.setFileFilter(AFileFilter.XML);
				fc.setDialogTitle(String.format("Export %d Detector%s", detectors.size(),
						detectors.size() == 1 ? "" : "s"));
				if (fc.showSaveDialog(DiffPairCreationUI.this) != JFileChooser.APPROVE_OPTION) {
					return;
				}
				File f = fc.getSelectedFile();

				// Escapes each command and wraps it in quotes, joined by ", ", to form the body of
				// a String array literal in the command; two commands c1 and c2 become "c1", "c2".
				String s = detectors.stream()
						.map(d -> d.getCreationCommand())
						.map(cmd -> AStringEscape.escapeJavaCode(cmd))
						.map(cmd -> AStringEscape.escapeDoubleQuotes(cmd))
						.collect(Collectors.joining("\", \"", "\"", "\""));
				Cp.exec(true, false, "%s.exportDiffPairDetectors(%s, new String[]{%s})", new Object[] {
						DiffPairUI.class.getName(),
						AStringEscape.escapeJavaCode(Cp.getFileAsArgument(f.getAbsolutePath())), s });
			}
		}; // END export

		/**
		 * Runs the import as a command on the chosen file and ignores its returned list; any
		 * detectors it creates in the database appear through the object listener.
		 */
		protected Action mActionImport = new AbstractAction("Import...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				AFileChooser fc = new AFileChooser();
				fc.setFileFilter(AFileFilter.XML);
				fc.setDialogTitle("Import Detectors");
				if (fc.showOpenDialog(DiffPairCreationUI.this) != JFileChooser.APPROVE_OPTION) {
					return;
				}

				Cp.exec("%s.importDiffPairDetectors(%s)", new Object[] {
						DiffPairUI.class.getName(), Cp.getFileAsArgument(fc.getSelectedFile()) });
			}
		}; // END import

		/**
		 * Any add, change or remove of a DiffPairDetectorRegex rebuilds the list, which is how
		 * every database edit made through Cp.exec reaches the dialog.
		 */
		protected DbClass.DbObjectAdapter mDiffPairDetectorRegexListener = new DbClass.DbObjectAdapter() {
			public void removedObject(DbClass.ObjectRemove remove) { updateDetectors(); }
			public void changedObject(DbClass.ObjectChange change) { updateDetectors(); }
			public void addedObject(DbClass.ObjectAdd add) { updateDetectors(); }
		};

		/**
		 * Updates the lists of {@link DiffPairs.DiffPairDetector}s on startup or when the
		 * design database changes.
		 */
		protected void updateDetectors() {
			// Collect currently selected detectors
			List<DiffPairs.DiffPairDetector> sel = AUtil.linkedList(mLstDetectors.getSelectedValuesList());

			// Clearing the model drops the selection, which is why it was copied first; the clear
			// also fires selection events that re-run enableControls.
			mLmDiffPairDetectors.clear();
			for (DiffPairs.DiffPairDetector d: AUtil.sort(mPredefDetectors.iterator(), DiffPairs.DiffPairDetectorComparator)) {
				mLmDiffPairDetectors.addElement(d);
			}
			for (DiffPairs.DiffPairDetector d: AUtil.sort(getDesignDetectors(mDb).iterator(), DiffPairs.DiffPairDetectorComparator)) {
				mLmDiffPairDetectors.addElement(d);
			}

			// Re-select previous selections, if they were not deleted in the meantime
			for (DiffPairs.DiffPairDetector d: sel) {
				int idx = mLmDiffPairDetectors.indexOf(d);
				if (idx >= 0) {
					mLstDetectors.addSelectionInterval(idx, idx);
				}
			}
		}

		/**
		 * Selects and scrolls to the row holding exactly this object; a detector not in the model
		 * leaves the selection unchanged.
		 */
		protected void showDetector(DiffPairs.DiffPairDetector d) {
			for (int i = 0; i < mLmDiffPairDetectors.getSize(); i++) {
				DiffPairs.DiffPairDetector cur = mLmDiffPairDetectors.get(i);
				if (cur == d) {
					mLstDetectors.setSelectedIndex(i);
					mLstDetectors.scrollRectToVisible(mLstDetectors.getCellBounds(i, i));
					break;
				}
			}
		}

		/**
		 * Registers the listener only while the dialog is displayable, so a closed dialog receives
		 * no further refresh events.
		 */
		@Override
		public void addNotify() {
			super.addNotify();
			mDb.getDbClass(DiffPairDetectorRegex.class).addObjectListener(
					mDiffPairDetectorRegexListener, DbClass.DbObjectEventType.getUpdated());
		}

		@Override
		public void removeNotify() {
			// Guards against a missing database or class before unregistering, then lets the
			// superclass finish tearing down.
			DbClass cls = mDb == null ? null : mDb.getDbClass(DiffPairDetectorRegex.class);
			if (cls != null) {
				cls.removeObjectListener(mDiffPairDetectorRegexListener, DbClass.DbObjectEventType.getUpdated());
			}
			super.removeNotify();
		}

	} // END CLASS DiffPairCreationUI

	/**
	 * Modal editor for one regex detector; a null detector means create mode and a non-null
	 * detector means edit mode. Callers read getUpdatedDetector after setVisible returns.
	 */
	public static class DiffPairRegexDetectorEditor extends JDialog {

		protected Db mDb;
		protected DiffPairDetectorRegex mInitialDetector = null;
		protected DiffPairDetectorRegex mUpdatedDetector = null;
		protected JTextField mName;
		protected JTextArea mDesc;
		protected JTextField mPatternN;
		protected JTextField mFormatP;
		protected JTextField mFormatPairName;

		public DiffPairRegexDetectorEditor(Window owner, Db db, DiffPairDetectorRegex detector) {
			super(owner);
			mDb = db;
			mInitialDetector = detector;
			// DOCUMENT_MODAL makes setVisible(true) block the caller until the editor closes,
			// which the Add and Edit actions depend on.
			setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
			setTitle(mInitialDetector == null ? "Create New RegEx Detector"
					: String.format("Edit RegEx Detector '%s'", mInitialDetector.getName()));

			GridBagManager l = GridBagManager.layout(this);

			l.add("Name:");
			mName = l.add(new JTextField(20), GridBagManager.LEFT_REMAINX);
			mName.setMinimumSize(mName.getPreferredSize());
			l.newline();

			l.add("Description:");
			mDesc = new JTextArea(2, 40);
			l.add(new JScrollPane(mDesc), GridBagManager.FILLALL_REMAINX);
			mDesc.setLineWrap(true);
			mDesc.setWrapStyleWord(true);
			l.newline();

			l.add("N pattern:");
			mPatternN = l.add(new JTextField(40), GridBagManager.FILLX_REMAINX);
			l.newline();

			l.add("P format:");
			mFormatP = l.add(new JTextField(40), GridBagManager.FILLX_REMAINX);
			l.newline();

			l.add("Pair name format:");
			mFormatPairName = l.add(new JTextField(40), GridBagManager.FILLX_REMAINX);
			l.newline();

			l.pushFillXRemainX();
			l.addFillX();
			JButton btnOK = l.add(new JButton(mOk));
			JButton btnCancel = l.add(new JButton("Cancel"));
			l.pop();

			UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOK);

			pack();
			setMinimumSize(getPreferredSize());
			UIUtil.center(this);

			// Fields are filled after pack, so the dialog size comes from the column counts and
			// not from the detector's text.
			if (mInitialDetector != null) {
				mName.setText(mInitialDetector.getName());
				mDesc.setText(mInitialDetector.getDesc());
				mPatternN.setText(mInitialDetector.getPatternN());
				mFormatP.setText(mInitialDetector.getFormatP());
				mFormatPairName.setText(mInitialDetector.getFormatPairName());
			}
		}

		/** @return
		 *   The same as was passed to the constructor. */
		public DiffPairDetectorRegex getInitialDetector() {
			return mInitialDetector;
		}

		/** @return
		 *    The {@link DiffPairDetectorRegex} created or updated by this
		 *    dialog, or {@code null} if the dialog was cancelled. */
		public DiffPairDetectorRegex getUpdatedDetector() {
			return mUpdatedDetector;
		}

		/**
		 * Returns false on the first failing check. Each field must pass
		 * AFieldValidator.validateText, the name must be unused in create mode only, and the N
		 * pattern must compile as a java.util.regex pattern, so "(" for instance fails.
		 */
		public boolean validateData() {
			try {
				AFieldValidator.validateText(mName);
				AFieldValidator.validateText(mDesc);
				AFieldValidator.validateText(mPatternN);
				AFieldValidator.validateText(mFormatP);
				AFieldValidator.validateText(mFormatPairName);
				String name = mName.getText();
				if (mInitialDetector == null && DiffPairDetectorRegex.get(mDb, name) != null) {
					throw AFieldValidator.createException(name, "name, it is already in use", null, mName);
				}
				// Syntax check N regex
				try {
					Pattern.compile(mPatternN.getText());
				} catch (PatternSyntaxException pe) {
					throw AFieldValidator.createException(mPatternN.getText(), "Pattern", pe, mPatternN);
				}
			} catch (AFieldValidator.AFieldValidationException fve) {
				return false;
			}
			return true;
		}

		/**
		 * Creates or updates the detector through Cp.exec, records the resulting object, and
		 * closes the editor; when validation fails, the dialog stays open and mUpdatedDetector
		 * stays null.
		 */
		protected Action mOk = new AbstractAction("OK") {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!validateData()) {
					return;
				}
				Object o;
				if (mInitialDetector == null) {
					o = Cp.exec("%s.create(curDb(), \"%s\", \"%s\", \"%s\", \"%s\", \"%s\")", new Object[] {
							DiffPairDetectorRegex.class.getName(), mName.getText(), mDesc.getText(),
							mPatternN.getText(), mFormatP.getText(), mFormatPairName.getText()
					});
					if (!(o instanceof DiffPairDetectorRegex)) {
						assert false; // Creation code above does not match the definition of this creation
						ALog.logError("DiffPairDetectorRegex.create returned invalid value.");
						return;
					}
					mUpdatedDetector = (DiffPairDetectorRegex)o;
				} else {
					// The update locates the detector by its original name, so the name field may
					// hold a new name.
					o = Cp.exec("%s.update(curDb(), \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\")", new Object[] {
							DiffPairDetectorRegex.class.getName(), mInitialDetector.getName(),
							mName.getText(), mDesc.getText(),
							mPatternN.getText(), mFormatP.getText(), mFormatPairName.getText()
					});
					if (!(o instanceof DiffPairDetectorRegex)) {
						assert false; // Update code above does not match the definition of this update
						ALog.logError("DiffPairDetectorRegex.update returned invalid value.");
						return;
					}
					mUpdatedDetector = (DiffPairDetectorRegex)o; // Return the new detector, not the old one
				}
				UIUtil.closeWindow(DiffPairRegexDetectorEditor.this);
			}
		};

	}// END CLASS DiffPairRegexDetectorEditor

	// --------------------------------------------------------------------------------
	// Below are CP functions

	public static LinkedList<DiffPairs.DiffPair> createDiffPairs(Db db,
			String devTKey, String detectorName, boolean detectorFromDesign) {
		// Resolves the template from its key string; an unknown key is logged and gives an empty
		// list, never null.
		DeviceTemplate devT = db.getByKeyStr(DeviceTemplate.class, devTKey);
		if (devT == null) {
			ALog.logError(new IllegalArgumentException(),
					"Invalid DeviceTemplate key '%s' passed to createDiffPairs().",
					new Object[] { devTKey });
			return new LinkedList<>();
		}

		DiffPairs.DiffPairDetector detector = null;
		// Searches either the design detectors or the predefined ones, as selected by the flag,
		// and takes the first one whose non-null name equals detectorName exactly.
		for (DiffPairs.DiffPairDetector d:
			detectorFromDesign ? getDesignDetectors(db) : AIterableItr.itr(DiffPairs.getPredefDetectors())) {
			if (d.getName() != null && d.getName().equals(detectorName)) {
				detector = d;
				break;
			}
		}
		if (detector == null) {
			ALog.logError(new IllegalArgumentException(),
					"Unknown DiffPairDetector name '%s' %sfrom design passed to createDiffPairs().",
					new Object[] { detectorName, detectorFromDesign ? "" : "not " });
			return new LinkedList<>();
		}

		// All pair creation happens in DiffPairs.createPairs; this method only resolves its two
		// arguments.
		return DiffPairs.createPairs(devT, detector);
	}

	// --------------------------------------------------------------------------------
	// Below are utilities used by the UI and import/export features

	/** Returns an iterator over the {@link DiffPairDetectorRegex}s defined in
	 *  the specified design. */
	public static IterableIterator<DiffPairDetectorRegex> getDesignDetectors(Db db) {
		return db.getObjects(DiffPairDetectorRegex.class);
	}

	/** @return
	 *    the parameter itself if it is defined in the design database, or
	 *    {@code null} if this is not the case (allows checking that the
	 *    detector is editable). */
	public static DiffPairDetectorRegex getFromDesign(DiffPairs.DiffPairDetector d) {
		// A regex detector attached to a database counts as a design detector; predefined
		// detectors, including regex ones whose getDb() is null, give null.
		return d instanceof DiffPairDetectorRegex && ((DiffPairDetectorRegex)d).getDb() != null
				? (DiffPairDetectorRegex)d : null;
	}

	/**
	 * Root and child element names for the import and export XML format.
	 */
	public static final String XMLTAG_DIFF_PAIR_DETECTORS = "DiffPairDetectors";
	public static final String XMLTAG_DIFF_PAIR_DETECTOR = "DiffPairDetector";

	/** This UI-level method imports differential pair detectors from an
	 *  XML file in {@link #XMLTAG_DIFF_PAIR_DETECTORS} format. */
	public static List<DiffPairs.DiffPairDetector> importDiffPairDetectors(String filePath) {
		List<DiffPairs.DiffPairDetector> res = new LinkedList<>();
		// A file without a readable document element yields an empty list.
		Element xeDoc = AXDomUtil.getDocumentElement(new File(filePath));
		if (xeDoc == null) {
			return res;
		}

		// The root tag is compared case-insensitively, so "diffpairdetectors" is also accepted.
		if (!xeDoc.getTagName().equalsIgnoreCase(XMLTAG_DIFF_PAIR_DETECTORS)) {
			ALog.logError("Document element of '%s' does not have tag name '%s', read aborted.",
					new Object[] { filePath, XMLTAG_DIFF_PAIR_DETECTORS });
			return res;
		}

		// Create each detector from its creation code
		Interpreter intr = Cp.getCp().getInterpreter();
		// A MutableLong is used because the counter is updated inside a lambda, where a plain
		// local long cannot be reassigned.
		MutableLong created = new MutableLong(0);
		AXDomUtil.getChildElems(xeDoc, XMLTAG_DIFF_PAIR_DETECTOR)
			.stream().forEach(xe -> {
				// Each child element's text is one creation statement, evaluated by the command
				// processor's BeanShell interpreter after escapeJavaCode.
				String cmd =  xe.getTextContent();
				try {
					Object o = intr.eval(AStringEscape.escapeJavaCode(cmd));
					// Results that are not detectors are logged and skipped; exceptions are caught
					// per element, so one bad statement does not stop the others.
					if (!(o instanceof DiffPairs.DiffPairDetector)) {
						ALog.logError("The DiffPairDetector creation cmd '%s' "
								+ "from input file '%s' did not create an unexpected "
								+ "object of type %s.",
								new Object[] { cmd, filePath,
										o == null ? "null" : o.getClass().getName() });
						return;
					}
					DiffPairs.DiffPairDetector detector = (DiffPairs.DiffPairDetector)o;
					res.add(detector);
					created.setValue(created.getValue() + 1);
				} catch (Exception ex) {
					ALog.logError(ex, "Error creating DiffPairDetector using "
							+ "statement(s) '%s' from input file '%s'.",
							new Object[] { cmd, filePath });
				}
			});

		// The count covers only successful elements; for example, 3 elements with one failure log
		// "2 detectors imported."
		ALog.logInfo("%d detector%s imported.",
				new Object[] { created.getValue(), created.getValue() == 1 ? "" : "s" });
		return res;
	}

	/** This UI-level method exports differential pair detectors to an
	 *  XML file specified as a CP file argument. Each string in the
	 *  'detectorCreationStmts' array is a statement which can create
	 *  a single detector, the resulting XML file data can be read
	 *  in using {@link #importDiffPairDetectors}. */
	public static void exportDiffPairDetectors(String filePath, String[] detectorCreationStmts) {
		// Both arguments are required; with either one null, nothing is written and only an error
		// is logged.
		if (filePath == null || detectorCreationStmts == null) {
			ALog.logError("Parameters 'filePath', 'detectorCreationStmts' "
					+ "must be specified for exportDiffPairDetectors. "
					+ "No data will be exported.");
			return;
		}

		Element xeDoc = AXDomUtil.createXmlDoc(XMLTAG_DIFF_PAIR_DETECTORS);
		// Writes one child element per statement, in array order, with the statement as its text
		// content, which importDiffPairDetectors reads back.
		Arrays.asList(detectorCreationStmts).forEach(s -> {
			Element xeDetector = AXDomUtil.addElement(xeDoc, XMLTAG_DIFF_PAIR_DETECTOR);
			xeDetector.setTextContent(s);
		});

		// The stream is closed by try-with-resources; a write failure is logged and not rethrown,
		// so the caller sees no error.
		try (FileOutputStream os = new FileOutputStream(filePath)) {
			AXDomUtil.serialize(xeDoc, os);
		} catch (IOException ex) {
			ALog.logError(ex, "Error saving data to '%s'.",
					new Object[] { filePath });
		}
	}

}
