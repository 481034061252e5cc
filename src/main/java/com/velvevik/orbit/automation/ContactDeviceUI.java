/*
 * Builds a Swing dialog for viewing and editing device maps, which pair a contact device template
 * with a reference template and device in the current Db. showUI disposes any earlier dialog and
 * keeps the new one in a static field. The Import, All-in-One and Auto Contact Layer actions read
 * that field to refresh the contact card after running their commands through Cp.exec. The dialog
 * holds two cards in a CardLayout: the contact card lists DeviceMap objects through
 * ContactDeviceModel with a side panel for the selected row. The Properties button opens the
 * confirm card, where InstallContactDeviceModel lists every Device with its chosen reference,
 * offers ContactDeviceEngine recommendations filtered by FindContactDeviceRule, and Finish
 * rewrites all maps. Each switch through showCardPanel rebuilds the target model from the Db, and
 * stored changes go through Cp.exec command strings.
 */
package com.velvevik.orbit.automation;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AReflection;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceMap;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.EditContactLayerUI;
import com.velvevik.orbit.ui.PinMapGeneratorUI;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ContactDeviceUI {
	/**
	 * Holds the most recent dialog; showUI replaces it, and the static actions at the end of this
	 * class read it to refresh its contact card, skipping that step while it is null.
	 */
	static ContactDeviceDialog mContactDeviceDialog = null;
	public static void showUI() {
		// Only one dialog is kept: the previous one is disposed before a new one is built against
		// the current Db and main window.
		if (mContactDeviceDialog != null) {
			mContactDeviceDialog.dispose();
		}
		mContactDeviceDialog = new ContactDeviceDialog(OrbitIO.getCurDb(), OrbitIO.getMainWindow());
		mContactDeviceDialog.setVisible(true);
	}

	public static void showUI(DevicePath devicePath) {
		showUI();
	}

	/**
	 * The panels and both table models are created in the constructor; mSettingPanel is built
	 * inside createConfirmPanel rather than separately.
	 */
	public static class ContactDeviceDialog extends DbDialog {
		protected JPanel 		mSettingPanel;
		protected JPanel 		mConfirmPanel;
		protected JPanel 		mContactPanel;
		protected JPanel 		mControlPanel;
		protected JPanel 		mCardsPanel;
		protected JCheckBox		mBoundingBoxCB;
		protected JCheckBox		mDevTNameCB;
		protected JCheckBox		mPinNameCB;
		protected JTable 		mConfirmTable;
		protected JTable 		mContactTable;
		protected InstallContactDeviceModel mConfirmModel;
		protected ContactDeviceModel 		mContactModel;

		static final String CONFIRMPANEL = "CardConfirm";
		static final String CONTACTPANEL = "CardContact";

		protected Dimension mButtonDim = new Dimension(100, 24);
		protected Dimension mTableButtonDim = new Dimension(160, 24);

		public ContactDeviceDialog(Db db, Window owner) {
			super(db, owner);
			// Order matters: createConfirmPanel is what assigns mSettingPanel, so the
			// setMinimumSize call on it below depends on this line, and createContactPanel assigns
			// mControlPanel, which showCardPanel needs through refreshControlPanel.
			mConfirmPanel = createConfirmPanel();
			mContactPanel = createContactPanel();
			Dimension minDim = new Dimension(600, 600);
			mSettingPanel.setMinimumSize(minDim);
			mConfirmPanel.setMinimumSize(minDim);
			mContactPanel.setMinimumSize(minDim);
			mCardsPanel = new JPanel(new CardLayout());
			mCardsPanel.add(mConfirmPanel, CONFIRMPANEL);	
			mCardsPanel.add(mContactPanel, CONTACTPANEL);	
			// The dialog opens on the contact card, so its model is filled from the Db before the
			// dialog is shown.
			this.showCardPanel(CONTACTPANEL);
			this.setTitle("Contact Device Engine");
			this.setSize(800, 650);
			this.setLayout(new BorderLayout());
			this.add(mCardsPanel, BorderLayout.CENTER);
		}

		/**
		 * Before a card is shown, its model is rebuilt from getDb() so changes made by other
		 * commands appear. For the contact card the side panel is also emptied by passing null.
		 * Any other name only switches cards without a rebuild.
		 */
		public void showCardPanel(String cardName) {
			CardLayout cl = (CardLayout)(mCardsPanel.getLayout());
			if (cardName.equals(CONFIRMPANEL)) {
				mConfirmModel.buildTable(getDb());
				mConfirmTable.revalidate();
				mConfirmTable.repaint();
			} else if (cardName.equals(CONTACTPANEL)) {
				refreshControlPanel(null);
				mContactModel.buildTable(getDb());
				mContactTable.revalidate();
				mContactTable.repaint();
			}
			cl.show(mCardsPanel, cardName);
			revalidate();
			repaint();
		}

		protected JPanel createSettingPanel() {
			JPanel panel = new JPanel();
			GridBagManager gbm = new GridBagManager(panel);

			// Each checkbox click builds a new FindContactDeviceRule from all three boxes and
			// hands it to the confirm model. A repaint is enough because the Recommend column
			// renderer queries ContactDeviceEngine with the current rule on every paint.
			ActionListener changeAction = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					FindContactDeviceRule fcdr = new FindContactDeviceRule();
					fcdr.checkBoundingBox = mBoundingBoxCB.isSelected();
					fcdr.checkDeviceTemplateName = mDevTNameCB.isSelected();
					fcdr.checkPinName = mPinNameCB.isSelected();
					mConfirmModel.setFindContactDeviceRule(fcdr);
					mConfirmTable.revalidate();
					mConfirmTable.repaint();
				}
			};
			// All three boxes start checked, matching the defaults of FindContactDeviceRule, so
			// the model's initial rule agrees with the UI before any click.
			mBoundingBoxCB = new JCheckBox("Bounding Box", true);
			mBoundingBoxCB.addActionListener(changeAction);

			mDevTNameCB = new JCheckBox("Device Template Name", true);
			mDevTNameCB.addActionListener(changeAction);

			mPinNameCB = new JCheckBox("Pin Name", true);
			mPinNameCB.addActionListener(changeAction);

			gbm.pushFillX("Match Option");
			gbm.addNl(mBoundingBoxCB, GridBagManager.LEFT);
			gbm.addNl(mDevTNameCB, GridBagManager.LEFT);
			gbm.addNl(mPinNameCB, GridBagManager.LEFT);
			gbm.pop();
			gbm.newline();
			gbm.addFillAll();
			return panel;
		}

		protected JPanel createConfirmPanel() {
			JPanel panel = new JPanel();
			GridBagManager gbm = new GridBagManager(panel);

			mConfirmTable = new JTable();
			mConfirmModel = new InstallContactDeviceModel();
			mConfirmTable.setModel(mConfirmModel);

			TableColumnModel columnModel = mConfirmTable.getColumnModel();
			TableColumn col;
			col = columnModel.getColumn(mConfirmModel.DEVT_COLUMN);
			col.setIdentifier(mConfirmModel.DEVT_COLUMN);
			col.setResizable(true);

			// The Reference and Recommend columns each get their own DevTComboBoxEditor; the
			// editor fills its list differently depending on which column index it is editing.
			col = (mConfirmTable.getColumnModel()).getColumn(mConfirmModel.REFERENCE_COLUMN);
			col.setIdentifier(mConfirmModel.REFERENCE_COLUMN);
			col.setResizable(true);
			col.setCellEditor(mConfirmModel.new DevTComboBoxEditor(mConfirmTable));

			col = columnModel.getColumn(mConfirmModel.RECOMMEND_COLUMN);
			col.setIdentifier(mConfirmModel.RECOMMEND_COLUMN);
			col.setResizable(true);
			col.setCellEditor(mConfirmModel.new DevTComboBoxEditor(mConfirmTable));

			// Cell contents come from the renderer reading RowData directly, since getValueAt
			// returns null for each cell; the Auto Align column uses a checkbox renderer instead.
			mConfirmTable.setDefaultRenderer(Object.class, mConfirmModel.new InstallContactDeviceRowRenderer());
			columnModel.getColumn(mConfirmModel.ALIGN_COLUMN).setCellRenderer(mConfirmModel.new CheckBoxRenderer());

			// The Auto Align flag is toggled by this mouse listener, not by a cell editor, because
			// isCellEditable is false for that column.
			mConfirmTable.addMouseListener(mConfirmModel.new TableButtonMouseListener(mConfirmTable));

			gbm.pushFill("Confirm Table");
			mSettingPanel = createSettingPanel();
			JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(mConfirmTable),
					mSettingPanel);
			splitPane.setOneTouchExpandable(true);
			splitPane.setDividerLocation(450);
			gbm.add(splitPane, GridBagManager.FILLALL);
			gbm.pop();
			gbm.newline();

			JButton nextButton = new JButton("Finish");
			JButton cancelButton = new JButton("Cancel");
			JButton recommendButton = new JButton("Recommend");
			nextButton.setPreferredSize(mButtonDim);
			nextButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Finish writes the rows to the Db through commit, then returns to the contact
					// card, whose rebuild shows the new maps.
					mConfirmModel.commit();
					showCardPanel(CONTACTPANEL);
				}
			});
			cancelButton.setPreferredSize(mButtonDim);
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Cancel keeps nothing: the confirm rows reach the Db only through commit, and
					// they are rebuilt from the Db the next time the confirm card opens.
					showCardPanel(CONTACTPANEL);
				}
			});
			recommendButton.setPreferredSize(mButtonDim);
			recommendButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The count runs the same query per row as fillWithRecommend and is shown for
					// confirmation before anything changes. Example: three rows without a
					// reference, two of which have a recommendation, give "Add 2 new contact
					// device(s)?"; Yes fills those two rows in the model only, and nothing is
					// stored until Finish.
					int change = mConfirmModel.countRecommendChange();
					String title = "Recommend Contact Device";

					if (change == 0) {
						JOptionPane.showMessageDialog(null, "No results found.");
					} else {
						String text = String.format("Add %d new contact device(s)?", change);
						if (JOptionPane.showConfirmDialog(null, text, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
							mConfirmModel.fillWithRecommend();
							mConfirmTable.revalidate();
							mConfirmTable.repaint();
						}
					}
				}
			});
			JPanel confirmBtnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			confirmBtnPanel.add(recommendButton);
			confirmBtnPanel.add(cancelButton);
			confirmBtnPanel.add(nextButton);
			gbm.add(confirmBtnPanel, GridBagManager.FILLX);
			gbm.newline();

			return panel;
		}

		protected JPanel createContactPanel() {
			JPanel panel = new JPanel();
			GridBagManager gbm = new GridBagManager(panel);

			mContactTable = new JTable();
			mContactModel = new ContactDeviceModel();
			mContactTable.setModel(mContactModel);
			mContactTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			// On each press the selected row's DeviceMap drives the side panel; with no selected
			// row, or more than one, null empties it.
			mContactTable.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					int[] selectIndex = mContactTable.getSelectedRows();
					DeviceMap dm = null;
					if (selectIndex.length == 1) {
						dm = mContactModel.getRow(selectIndex[0]);
					}
					refreshControlPanel(dm);
					revalidate();
					repaint();
				}
			});

			mControlPanel = new JPanel();
			// mControlPanel must exist before the constructor's showCardPanel call reaches
			// refreshControlPanel.
			refreshControlPanel(null);

			// Preferred width of the Device Template column is 20 × 10 = 200 pixels.
			int columnWidth = 10;
			TableColumnModel columnModel = mContactTable.getColumnModel();
			TableColumn col = columnModel.getColumn(mContactModel.DEV_COLUMN);
			col.setPreferredWidth(20 * columnWidth);
			col.setIdentifier(mContactModel.DEV_COLUMN);
			col.setResizable(true);
			mContactTable.setDefaultRenderer(Object.class, mContactModel.new ContactDeviceRowRenderer());

			gbm.pushFill("Contact Table");
			JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(mContactTable),
					mControlPanel);
			splitPane.setOneTouchExpandable(true);
			splitPane.setDividerLocation(450);
			gbm.add(splitPane, GridBagManager.FILLALL);
			gbm.pop();
			gbm.newline();

			JButton contactLayerButton = new JButton("Edit Contact Layer");
			contactLayerButton.setPreferredSize(mTableButtonDim);
			contactLayerButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					EditContactLayerUI.showUI();
				}
			});
			JButton checkPortMapButton = new JButton("Check Port Mapping");
			checkPortMapButton.setPreferredSize(mTableButtonDim);
			checkPortMapButton.addActionListener(e -> PinMapGeneratorUI.showUI(OrbitIO.getMainWindow()));
			JButton autoContactLayerButton = new JButton(new AutoDbContactLayerAction());

			JPanel tableBtnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			tableBtnPanel.add(contactLayerButton);
			tableBtnPanel.add(checkPortMapButton);
			tableBtnPanel.add(autoContactLayerButton);
			gbm.add(tableBtnPanel, GridBagManager.FILLX);
			gbm.newline();

			JButton nextButton = new JButton("Properties");
			// The All-in-One, Import and Export buttons get their behaviour from the Action
			// classes below; the later setText calls replace each Action's longer NAME with a
			// short label.
			JButton autoButton = new JButton(new AllInOneContactDeviceAction(mDb));
			JButton deleteButton = new JButton("Delete");
			JButton importButton = new JButton(new ImportContactDeviceCSVAction(mDb));
			JButton exportButton = new JButton(new ExportContactDeviceCSVAction(mDb));
			nextButton.setPreferredSize(mButtonDim);
			nextButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					showCardPanel(CONFIRMPANEL);
				}
			});
			deleteButton.setPreferredSize(mButtonDim);
			deleteButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// After confirmation this runs two Cp commands, one deleting every DeviceMap
					// in the current Db and one calling ContactLayer.deleteInvalid. It then
					// rebuilds the contact card and refreshes the application's current view.
					if (JOptionPane.showConfirmDialog(null, "Do you really delete all contact device mapping before export configuration?",
							"Delete all Contact Device Mapping", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						Cp.exec("com.velvevik.acl.db.std.DeviceMap.deleteAll(curDb())");
						Cp.exec("com.velvevik.acl.db.std.ContactLayer.deleteInvalid(curDb())");
						showCardPanel(CONTACTPANEL);
						OrbitIO.getApp().refreshCurrentView();
					}
				}
			});
			autoButton.setPreferredSize(mButtonDim);
			autoButton.setText("All-in-One");
			importButton.setPreferredSize(mButtonDim);
			importButton.setText("Import");
			exportButton.setPreferredSize(mButtonDim);
			exportButton.setText("Export");
			JPanel confirmBtnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			confirmBtnPanel.add(autoButton);
			confirmBtnPanel.add(deleteButton);
			confirmBtnPanel.add(importButton);
			confirmBtnPanel.add(exportButton);
			confirmBtnPanel.add(nextButton);
			gbm.add(confirmBtnPanel, GridBagManager.FILLX);
			gbm.newline();

			return panel;
		}

		/**
		 * Rebuilds the side panel for one DeviceMap. removeAll runs first, so a null dm leaves the
		 * panel empty. Each button listener captures dm, so every rebuild binds the buttons to the
		 * newly selected map.
		 */
		protected void refreshControlPanel(DeviceMap dm) {
			mControlPanel.removeAll();
			GridBagManager gbm = new GridBagManager(mControlPanel);
			if (dm == null)
				return;

			// Both paths come from the same copy device; removeLast is then applied to contactDP,
			// and ContactLayer.get is called with that shortened path and the full one. The first
			// match, or null if there is none, fills the two layer fields below.
			DevicePath copyDP = dm.getCopyDevice().getADevicePath();
			DevicePath contactDP = dm.getCopyDevice().getADevicePath();
			contactDP.removeLast();
			ContactLayer cl = ContactLayer.get(contactDP, copyDP).stream().findFirst().orElse(null);

			JButton autoAlignButton = new JButton("Auto Align");
			autoAlignButton.setPreferredSize(mTableButtonDim);
			autoAlignButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Aligns the first device instance of the contact template to the map's copy
					// device; if the template has no instances, d is null and is passed on as is.
					Device d = dm.getContact().getDeviceInstances().stream().findFirst().orElse(null);
					ContactDeviceEngine.autoAlignDevice(d, dm.getCopyDevice());
				}
			});

			JButton autoLayerButton = new JButton("Auto Contact Layer");
			autoLayerButton.setPreferredSize(mTableButtonDim);
			autoLayerButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The panel is rebuilt afterwards so the layer fields show the result of a
					// fresh ContactLayer lookup.
					ContactDeviceEngine.autoContactLayer(dm);
					refreshControlPanel(dm);
				}
			});

			JButton deleteItemButton = new JButton("Delete this");
			deleteItemButton.setPreferredSize(mTableButtonDim);
			deleteItemButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The two template keys are quoted into the Cp command string; the contact
					// card is rebuilt afterwards, which also empties this panel.
					boolean delete = (boolean)Cp.exec("com.velvevik.acl.db.std.DeviceMap.delete(curDb(), \"%s\", \"%s\")",
							dm.getContact().getKeyStr(), dm.getReference().getKeyStr());
					ALog.logDebug("Test delete %b", delete);
					showCardPanel(CONTACTPANEL);
				}
			});

			gbm.pushFillX("Info.");
			gbm.addNl("Device Template:");
			// These fields only display values; the layer fields stay empty when no ContactLayer
			// matched.
			JTextField devField = new JTextField(mContactModel.displayDeviceTemplateName(dm.getContact()), 20);
			devField.setEditable(false);
			gbm.addNl(devField, GridBagManager.LEFT);
			gbm.addNl("Layer (for Contact Device):");
			JTextField devLayerField = new JTextField(cl == null ? "" : cl.getContactLayerA().getName(), 20);
			devLayerField.setEditable(false);
			gbm.addNl(devLayerField, GridBagManager.LEFT);
			gbm.addNl("Reference Template:");
			JTextField refField = new JTextField(mContactModel.displayDeviceTemplateName(dm.getReference()), 20);
			refField.setEditable(false);
			gbm.addNl(refField, GridBagManager.LEFT);
			gbm.addNl("Layer (for Reference Device):");
			JTextField refLayerField = new JTextField(cl == null ? "" : cl.getContactLayerB().getName(), 20);
			refLayerField.setEditable(false);
			gbm.addNl(refLayerField, GridBagManager.LEFT);
			gbm.pop();
			gbm.newline();
			gbm.pushFillX("Item Editor");
			gbm.addNl(autoAlignButton);
			gbm.addNl(autoLayerButton);
			gbm.addNl(deleteItemButton);
			gbm.pop();
			gbm.newline();
			gbm.addFillAll();
		}
	} // end of ContactDeviceDialog

	/**
	 * One row per Device in the Db, each holding the chosen reference device and an align flag;
	 * edits stay in RowData until commit writes DeviceMaps. mDb is assigned only in buildTable, so
	 * the editors, renderers and recommendation calls rely on buildTable having run first.
	 */
	public static class InstallContactDeviceModel extends AbstractTableModel {
		protected String[] mColumnNames = { "Devicce", "Reference", "Recommend", "Auto Align" };
		protected LinkedList<RowData> mDevRows = new LinkedList<RowData>();
		protected Db mDb;
		protected FindContactDeviceRule mFcdr;

		final int DEVT_COLUMN = 0;
		final int REFERENCE_COLUMN = 1;
		final int RECOMMEND_COLUMN = 2;
		final int ALIGN_COLUMN = 3;

		/**
		 * dev is the row's device; contact is its chosen reference device, null when none is
		 * chosen; align is toggled only by the mouse listener and is not read by commit.
		 */
		public class RowData {
			Device dev;
			Device contact;
			boolean align;

			RowData(Device t, Device c, boolean a) {
				dev = t;
				contact = c;
				align = a;
			}
		}

		/**
		 * Orders rows by device path using AAlphaNumComp.
		 */
		public class RowComparator implements Comparator<RowData> {
			@Override
			public int compare(RowData o1, RowData o2) {
				AAlphaNumComp cmp = AAlphaNumComp.get();
				return cmp.compare(o1.dev.getADevicePath(), o2.dev.getADevicePath());
			}
		}

		public InstallContactDeviceModel() {
			mFcdr = new FindContactDeviceRule();
		}

		/**
		 * Counts rows that have no reference yet and for which recommendReference, under the
		 * current rule, returns at least one device. Rows that already have a reference are
		 * skipped, so 0 also results when every row is filled.
		 */
		public int countRecommendChange() {
			int ret = 0;
			for (RowData r : mDevRows) {
				if (r.contact != null)
					continue;
				Optional<Device> ftRecommend = ContactDeviceEngine
						.recommendReference(mDb, r.dev, mFcdr.checkBoundingBox, mFcdr.checkDeviceTemplateName, mFcdr.checkPinName).stream()
						.findFirst();
				if (ftRecommend.isPresent()) {
					ret++;
				}
			}
			return ret;
		}

		public void setFindContactDeviceRule(FindContactDeviceRule fcdr) {
			mFcdr = fcdr;
		}

		/**
		 * Replaces all rows: each Device in db gets a row, prefilled with the refer device of the
		 * first DeviceMap for its template, or null if there is none. Devices that share a
		 * template therefore start with the same reference. Rows are then sorted by path.
		 */
		public void buildTable(Db db) {
			mDb = db;
			mDevRows.clear();
			for (Device dev : mDb.getObjects(Device.class)) {
				DeviceTemplate dt = dev.getTemplate();
				DeviceMap dm = DeviceMap.get(dt).stream().findFirst().orElse(null);
				Device referenceDev = (dm == null) ? null : dm.getReferDevice();
				mDevRows.add(new RowData(dev, referenceDev, false));
			}
			Collections.sort(mDevRows, new RowComparator());
		}

		/**
		 * Selects rows the same way countRecommendChange does, but stores the first recommended
		 * device as the row's reference, leaving rows that already have one untouched. No model
		 * event is fired; the caller repaints the table.
		 */
		public void fillWithRecommend() {
			for (RowData r : mDevRows) {
				if (r.contact != null)
					continue;
				Optional<Device> ftRecommend = ContactDeviceEngine
						.recommendReference(mDb, r.dev, mFcdr.checkBoundingBox, mFcdr.checkDeviceTemplateName, mFcdr.checkPinName)
						.stream().findFirst();
				if (ftRecommend.isPresent()) {
					Device ref = ftRecommend.get();
					r.contact = ref;
				}
			}
		}

		/**
		 * Replaces every stored map: deleteAll runs first, then one DeviceMap.create per device
		 * template, taken from the first row in path order of that template that has a reference.
		 * Example: A1 and A2 share template A, A1 has no reference and A2 has B1; A1 is skipped
		 * before it reaches done, so A2 creates the map with B1. Templates whose rows all lack a
		 * reference end up with no map after commit.
		 */
		public void commit() {
			Cp.exec("DeviceMap.deleteAll(curDb())");
			HashSet<DeviceTemplate> done = new HashSet<DeviceTemplate>();
			for (RowData rowDat : mDevRows) {
				if (rowDat.dev == null || rowDat.contact == null)
					continue;
				DeviceTemplate contactDT = rowDat.dev.getTemplate();
				// The template is marked done before the null-template check, so each template is
				// attempted at most once, even if its reference device has no template.
				if (done.contains(contactDT))
					continue;
				done.add(contactDT);
				DeviceTemplate referenceDT = rowDat.contact.getTemplate();
				if (contactDT == null || referenceDT == null)
					continue;
				// The arguments are the contact template key, the reference template key and the
				// reference device key, each quoted into the command string.
				Cp.exec("DeviceMap.create(curDb(), \"%s\", \"%s\", \"%s\")",
						contactDT.getKeyStr(),
						referenceDT.getKeyStr(),
						rowDat.contact.getKeyStr()
				);
			}
			OrbitIO.getApp().refreshCurrentView();
		}

		@Override
		public int getColumnCount() {
			return mColumnNames.length;
		}

		/**
		 * 取得column name
		 */
		@Override
		public String getColumnName(int col) {
			return mColumnNames[col];
		}

		@Override
		public int getRowCount() {
			return mDevRows.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int colIndex) {
			return null;
		}

		/**
		 * 設定該儲存格是否只有該事件是可以編輯的
		 */
		@Override
		public boolean isCellEditable(int row, int col) {
			// 設定那一column可編輯
			switch (col) {
			case REFERENCE_COLUMN:
			case RECOMMEND_COLUMN:
				return true;
			default:
				return false;
			}
		}

		/**
		 * A device chosen in either combo column is written to every row whose device shares the
		 * edited row's template, matching commit's one map per template. Example: setting B1 on
		 * A1's row also sets A2 (template A) to B1. A table change is fired only when some row was
		 * updated.
		 */
		@Override
		public void setValueAt(Object value, int row, int col) {
			boolean dataChanged = false;
			switch (col) {
			case REFERENCE_COLUMN:
			case RECOMMEND_COLUMN:
				Device val = (Device) value;
				RowData dat = getRow(row);
				DeviceTemplate dt = dat.dev.getTemplate();
				for (RowData rowDat : getRows()) {
					if (rowDat.dev.getTemplate().equals(dt)) {
						rowDat.contact = val;
						dataChanged = true;
					}
				}
				break;
			default:
				break;
			}
			if (dataChanged) {
				fireTableDataChanged();
			}
		}

		/**
		 * An out-of-range index returns null instead of throwing; getRows returns the live row
		 * list, not a copy.
		 */
		public RowData getRow(int index) {
			if (index < 0 || index >= getRowCount()) {
				return null;
			}
			return mDevRows.get(index);
		}

		public List<RowData> getRows() {
			return this.mDevRows;
		}

		/**
		 * Gives "path (template name)", or only the path when the device has no template.
		 */
		public String displayDeviceName(Device dev) {
			String s = (dev.getTemplate() == null) ? "" : " (" + dev.getTemplate().getName() + ")";
			String t =  dev.getADevicePath() + s;
			return t;
		}

		/**
		 * Combo-box editor whose choices are rebuilt at the start of each edit. The Reference
		 * column offers every Device except the row's own; the Recommend column offers the
		 * recommendReference result for the row under the current rule. A blank first item lets
		 * the user clear the reference.
		 */
		public class DevTComboBoxEditor extends DefaultCellEditor {
			JTable table;
			DefaultComboBoxModel<DevTComboBoxEditor.DevComboItem> model;
			Device defaultVal;
			class DevComboItem {
				Device data;
				public DevComboItem(Device dev) {
					data = dev;
				}
				public Device get() { return data; }
				@Override
				public String toString() {
					if (data == null) return "";
					DeviceTemplate dt = data.getTemplate();
					return data.getADevicePath() + ((dt == null) ? "" : " ("+ dt.getName() + ")");
				}
			}

			class DeviceComparator implements Comparator<Device> {
				@Override
				public int compare(Device o1, Device o2) {
					AAlphaNumComp cmp = AAlphaNumComp.get();
					return cmp.compare(o1.getADevicePath(), o2.getADevicePath());
				}
			}
			public DevTComboBoxEditor(JTable table) {
				super(new JComboBox<DevTComboBoxEditor.DevComboItem>());
				JComboBox<DevComboItem> cb = (JComboBox<DevComboItem>)getComponent();
				// Picking an item ends editing at once, which passes the value to setValueAt
				// without a further click.
				cb.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						DevTComboBoxEditor.this.stopCellEditing();
					}
				});

				model = (DefaultComboBoxModel<DevComboItem>)cb.getModel();
				this.table = table;
			}
			@Override
			public Component getTableCellEditorComponent(JTable table,
					Object value, boolean isSelected,
					int rowIndex, int colIndex) {

				RowData dat = getRow(rowIndex);
				ArrayList<Device> a = new ArrayList<Device>();
				// defaultVal keeps the row's current reference, which is returned when the combo
				// has no selected item.
				if (colIndex == REFERENCE_COLUMN) {
					defaultVal = dat.contact;
					for (Device dev : mDb.getObjects(Device.class)) {
						if (dev.equals(dat.dev)) continue;
						a.add(dev);
					}
				} else if (colIndex == RECOMMEND_COLUMN) {
					defaultVal = dat.contact;
					for (Device dev : ContactDeviceEngine.recommendReference(mDb, dat.dev, 
							mFcdr.checkBoundingBox, mFcdr.checkDeviceTemplateName, mFcdr.checkPinName)) {
						a.add(dev);
					}
				}
				// Choices are sorted by path with AAlphaNumComp, and the list is rebuilt as the
				// blank item followed by the sorted devices.
				Collections.sort(a, new DeviceComparator());
				model.removeAllElements();
				model.addElement(new DevComboItem(null));
				for (Device dev : a) {
					model.addElement(new DevComboItem(dev));
				}
				return super.getTableCellEditorComponent(table, value,
						isSelected, rowIndex, colIndex);
			}
			/**
			 * Choosing the blank item returns null, which clears the reference on every row of
			 * that template; a null selection falls back to defaultVal.
			 */
			@Override
			public Object getCellEditorValue() {
				JComboBox<DevComboItem> cb = (JComboBox<DevComboItem>)getComponent();
				DevComboItem item = (DevComboItem)cb.getSelectedItem();
				if (item == null) {
					return defaultVal;
				}
				return (Object)item.get();
			}
		}

		/**
		 * Maps a click to a row by dividing y by the fixed row height; for example, y = 50 with
		 * height 16 gives row 3. Clicks below the last row are ignored, and only the Auto Align
		 * column reacts, by flipping that row's align flag.
		 */
		public class TableButtonMouseListener extends MouseAdapter {
			protected JTable table;
			public TableButtonMouseListener(JTable table) {
				this.table = table;
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.isPopupTrigger()) return;
				int row = e.getY() / table.getRowHeight();
				if (row >= getRowCount())
					return;  // this row is blank
				TableColumnModel columnModel = table.getColumnModel();
				int column = columnModel.getColumnIndexAtX(e.getX());
				RowData dat = getRow(row);

				switch (column) {
				case ALIGN_COLUMN:
					dat.align = dat.align ? false : true;
					break;
				default:
					break;
				}
				table.revalidate();
				table.repaint();
			}
		}
		/**
		 * Shows each row's align flag, centred and in selection colours; the value argument is not
		 * used, because the flag is read from RowData.
		 */
		public class CheckBoxRenderer
		extends JCheckBox
		implements TableCellRenderer {
			CheckBoxRenderer() {
				setHorizontalAlignment(SwingConstants.CENTER);
			}
			@Override
			public Component getTableCellRendererComponent(
					JTable table,
					Object value,
					boolean isSelected,
					boolean hasFocus,
					int row,
					int column) {

				if(isSelected) {
					setForeground(table.getSelectionForeground());
					setBackground(table.getSelectionBackground());
				} else {
					setForeground(table.getForeground());
					setBackground(table.getBackground());
				}
				RowData dat = getRow(row);
				boolean align = dat.align;
				setSelected(align);
				return this;
			}
		}

		/**
		 * Icon, text, colours and tooltip are reset on every call because one component paints
		 * every cell; selected rows get an orange background. The Recommend column calls
		 * recommendReference on every paint and shows only the first result, so a rule change
		 * appears on the next repaint.
		 */
		public class InstallContactDeviceRowRenderer extends DefaultTableCellRenderer {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object o,
					boolean isSelected, boolean hasFocus, int row, int column) {
				super.getTableCellRendererComponent(table, o, isSelected,hasFocus, row, column);
				RowData dat = getRow(row);
				Device dev = dat.dev;
				setIcon(null);
				setText(null);
				setForeground(Color.black);
				setBackground(Color.white);
				setToolTipText("");
				if (isSelected) {
					setBackground(Color.orange);
				}

				switch (column) {
				case DEVT_COLUMN:
					setIcon(DbExplorerPanel.getIconForDevice(dev));
					setText(displayDeviceName(dev));
					break;
				case REFERENCE_COLUMN: {
					Device contact = dat.contact;
					if (contact != null) {
						setIcon(DbExplorerPanel.getIconForDevice(contact));
						setText(displayDeviceName(contact));
					}
					break;
				}
				case RECOMMEND_COLUMN:
					Optional<Device> ftRecommend = ContactDeviceEngine
							.recommendReference(mDb, dat.dev, mFcdr.checkBoundingBox, mFcdr.checkDeviceTemplateName, mFcdr.checkPinName).stream()
							.findFirst();
					if (ftRecommend.isPresent()) {
						Device ref = ftRecommend.get();
						setText(displayDeviceName(ref));
					}
					break;
				}
				return this;
			}
		}
	} // end of InstallContactDeviceModel

	/**
	 * Read-only model over every DeviceMap in the Db, sorted by comparing their contact templates
	 * with AAlphaNumComp; each cell is drawn by ContactDeviceRowRenderer straight from the map.
	 */
	public static class ContactDeviceModel extends AbstractTableModel {
		protected String[] mColumnNames = { "Device Template", "Reference Template", "Reference Device"};
		protected LinkedList<DeviceMap> mDevRows = new LinkedList<DeviceMap>();
		protected Db mDb;

		final int DEV_COLUMN = 0;
		final int REFERENCE_COLUMN = 1;
		final int REFERDEVICE_COLUMN = 2;

		public class RowComparator implements Comparator<DeviceMap> {
			@Override
			public int compare(DeviceMap o1, DeviceMap o2) {
				AAlphaNumComp cmp = AAlphaNumComp.get();
				return cmp.compare(o1.getContact(), o2.getContact());
			}
		}

		public void buildTable(Db db) {
			mDb = db;
			mDevRows.clear();
			for (DeviceMap dm : mDb.getObjects(DeviceMap.class)) {
				mDevRows.add(dm);
			}
			Collections.sort(mDevRows, new RowComparator());
		}

		/**
		 * 取得行數
		 */
		@Override
		public int getColumnCount() {
			return mColumnNames.length;
		}
		/**
		 * 取得column name
		 */
		@Override
		public String getColumnName(int col) {
			return mColumnNames[col];
		}

		@Override
		public int getRowCount() {
			return mDevRows.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int colIndex) {
			return null;
		}

		/**
		 * 設定該儲存格是否只有該事件是可以編輯的
		 */
		@Override
		public boolean isCellEditable(int row, int col) {
			return false;
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
		}

		public DeviceMap getRow(int index) {
			if (index < 0 || index >= getRowCount()) {
				return null;
			}
			return mDevRows.get(index);
		}

		public List<DeviceMap> getRows() {
			return this.mDevRows;
		}

		/**
		 * Template name, followed by the substrate name in parentheses when there is a substrate,
		 * e.g. "T1 (S1)".
		 */
		public String displayDeviceTemplateName(DeviceTemplate dt) {
			if (dt.getSubstrate() == null) {
				return dt.getName();
			}
			return String.format("%s (%s)", dt.getName(), dt.getSubstrate().getName());
		}

		public String displayDeviceName(Device dev) {
			String s = (dev.getTemplate() == null) ? "" : " (" + dev.getTemplate().getName() + ")";
			String t = dev.getADevicePath() + s;
			return t;
		}

		/**
		 * The columns show the contact template, the reference template and the refer device; the
		 * last two stay blank when null.
		 */
		public class ContactDeviceRowRenderer extends DefaultTableCellRenderer {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object o,
					boolean isSelected, boolean hasFocus, int row, int column) {
				super.getTableCellRendererComponent(table, o, isSelected,hasFocus, row, column);
				DeviceMap dat = getRow(row);
				DeviceTemplate dt = dat.getContact();
				setIcon(null);
				setText(null);
				setForeground(Color.black);
				setBackground(Color.white);
				setToolTipText("");
				if (isSelected) {
					setBackground(Color.orange);
				}
				//自定義每個column的顯示內容
				switch (column) {
				case DEV_COLUMN:
					setIcon(DbExplorerPanel.getIconForTemplate(dt));
					setText(displayDeviceTemplateName(dt));
					break;
				case REFERENCE_COLUMN: {
					DeviceTemplate contact = dat.getReference();
					if (contact != null) {
						setIcon(DbExplorerPanel.getIconForTemplate(contact));
						setText(displayDeviceTemplateName(contact));
					}
					break;
				}
				case REFERDEVICE_COLUMN:
					Device dev = dat.getReferDevice();
					if (dev != null) {
						setIcon(DbExplorerPanel.getIconForDevice(dev));
						setText(displayDeviceName(dev));	
					}
					break;
				}
				return this;
			}
		}
	} // end of ContactDeviceModel

	/**
	 * Asks for a CSV file, then runs ContactDeviceCSVManager.importContactDeviceList through Cp
	 * with the file and the checkbox state; cancelling the chooser stops here. Afterwards the open
	 * dialog's contact card, if any, and the application view are refreshed.
	 */
	@SuppressWarnings("serial")
	public static class ImportContactDeviceCSVAction extends AbstractAction {
		public ImportContactDeviceCSVAction(Db db) {
			putValue(NAME, "Import Contact Device CSV");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			AFileChooser fc = new AFileChooser();
			fc.setDialogTitle("Import Contact Device CSV");
			fc.setFileFilter(AFileFilter.CSV);
			// Accessory
			JPanel pnlOpts = new JPanel();
			GridBagManager gbm = GridBagManager.layout(pnlOpts);
			// The checkbox sits in the chooser as an accessory; its state is read after the
			// chooser closes and passed as the %b argument.
			JCheckBox cbAppend = gbm.addNl(new JCheckBox("Remove all current contact device"));
			gbm.addFillY();
			cbAppend.setToolTipText("<html>");
			fc.setAccessory(pnlOpts);
			if (fc.showOpenDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION) return;
			File file = fc.getSelectedFile();
			Cp.exec("%s.ContactDeviceCSVManager.importContactDeviceList(curDb(), %s, %b)",
					AReflection.getJavaClassName(ContactDeviceEngine.class),
					Cp.getFileAsArgument(file),
					cbAppend.isSelected()
			);
			if (mContactDeviceDialog != null) mContactDeviceDialog.showCardPanel(ContactDeviceDialog.CONTACTPANEL);
			OrbitIO.getApp().refreshCurrentView(false);
		}
	}

	/**
	 * Asks for a target CSV file and runs ContactDeviceCSVManager.exportContactDeviceList through
	 * Cp; cancelling does nothing, and no refresh follows.
	 */
	@SuppressWarnings("serial")
	public static class ExportContactDeviceCSVAction extends AbstractAction {

		public ExportContactDeviceCSVAction(Db db) {
			putValue(NAME, "Export Contact Device CSV");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			AFileChooser fc = new AFileChooser();
			fc.setDialogTitle("Export Contact Device CSV");
			fc.setFileFilter(AFileFilter.CSV);
			if (fc.showSaveDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION) return;
			File file = fc.getSelectedFile();
			Cp.exec("%s.ContactDeviceCSVManager.exportContactDeviceList(curDb(), %s)",
					AReflection.getJavaClassName(ContactDeviceEngine.class),
					Cp.getFileAsArgument(file)
			);
		}
	}

	/**
	 * Runs ContactDeviceEngine.allInOne on the current Db through a Cp command, then refreshes the
	 * open dialog's contact card and the application view.
	 */
	@SuppressWarnings("serial")
	public static class AllInOneContactDeviceAction extends AbstractAction {

		public AllInOneContactDeviceAction(Db db) {
			putValue(NAME, "All-in-One Contact Device and Check");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Cp.exec("%s.allInOne(curDb())",
					AReflection.getJavaClassName(ContactDeviceEngine.class)
			);
			if (mContactDeviceDialog != null) mContactDeviceDialog.showCardPanel(ContactDeviceDialog.CONTACTPANEL);
			OrbitIO.getApp().refreshCurrentView(false);

		}
	}

	/**
	 * Runs ContactDeviceEngine.autoDbContactLayer through Cp, then refreshes only the open
	 * dialog's contact card, not the application view.
	 */
	@SuppressWarnings("serial")
	public static class AutoDbContactLayerAction extends AbstractAction {

		public AutoDbContactLayerAction() {
			putValue(NAME, "Auto Contact Layer");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Cp.exec("%s.autoDbContactLayer(curDb())",
					AReflection.getJavaClassName(ContactDeviceEngine.class)
			);
			if (mContactDeviceDialog != null) mContactDeviceDialog.showCardPanel(ContactDeviceDialog.CONTACTPANEL);
		}
	}

	/**
	 * The three switches go to recommendReference in the order bounding box, template name, pin
	 * name; all default to true, like the checkboxes in the setting panel.
	 */
	public static class FindContactDeviceRule {
		boolean checkBoundingBox = true;
		boolean checkDeviceTemplateName = true;
		boolean checkPinName = true;
	}
}
