/*
 * Shows a toolbar with a combo box of opened flows above the panel of the flow that is selected.
 * mFlowList holds the opened flows, most recent first, and the combo box is rebuilt from it
 * whenever a flow is added. switchWorkspace rebuilds the layout for one flow, reusing a cached
 * FlowPanel per flow, so a flow's panel is created once and kept when switching away. Opening a
 * flow adds it to the list, records it as recent, switches to it and saves the recent list. Most
 * menu actions work on mFlowPanel, the panel currently shown.
 */
package com.velvevik.flowman.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.ui.ADropDownAction;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.AFloatWindow;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.flowman.Flow;
import com.velvevik.flowman.FlowWS;
import com.velvevik.flowman.ui.editor.FlowStepEditorDlg;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitIcons;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;

public class FlowWorkspacePanel extends JPanel {
	/**
	 * Index 0 is the newest entry; after a delete, that entry becomes the flow shown.
	 */
	protected List<Flow> mFlowList = new ArrayList<>();
	/**
	 * Set only when a non-null flow is shown; switching to null leaves the previous value in
	 * place.
	 */
	protected FlowPanel mFlowPanel = null;
	protected FlowToolBar  mFlowToolBar = null;

	public FlowWorkspacePanel() {
		mFlowToolBar = new FlowToolBar();
		// The toolbar must exist before this call because switchWorkspace places it in the first
		// row; a null flow shows an empty placeholder below it.
		switchWorkspace(null);
	}

	private static class FlowRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			if (value instanceof Flow) {
				Flow flow = (Flow) value;
				// A flow with unsaved changes gets a leading "*", so a dirty flow named "deploy"
				// shows as "*deploy". Any non-flow value is shown as "New...".
				setText(flow.getDirty() ? "*" + flow.getName() : flow.getName());
				setToolTipText(flow.getDesc());
				setIcon(flow.getSmallIcon());
			} else {
				setText("New...");
			}

			return c;
		}
	}

	public class FlowToolBar extends JPanel {
		public FlowToolBar() {
			GridBagManager l = new GridBagManager(this);

			mFlowCbBox = new JComboBox<Flow>() {
				@Override
				public String getToolTipText() {
					Flow flow = (Flow) mFlowCbBox.getSelectedItem();
					if (flow != null) {
						return "<html>" + flow.getSource().toString() + "<br><br>" + flow.getDesc() + "</html>";
					} else {
						return "Select Flow";
					}
				}
			};
			mFlowCbBox.setRenderer(new FlowRenderer());
			// Both deselection and selection events call switchWorkspace with the event's item;
			// JComboBox sends the old item's deselection before the new item's selection, so the
			// new flow is shown last.
			mFlowCbBox.addItemListener(e -> switchWorkspace(((Flow) e.getItem())));

			// The listener is registered on the Flow class rather than on one flow, so a dirty
			// change on any flow repaints the combo and its "*" marker updates.
			Flow.addFlowListener(new Flow.FlowListener() {
				public void dirtyChanged(Flow f) {
					mFlowCbBox.revalidate();
					mFlowCbBox.repaint();
				}
			});
			// The overridden getToolTipText is only asked for by the tooltip manager once the
			// component is registered, and no tooltip text is ever set on the combo box that would
			// register it.
			ToolTipManager.sharedInstance().registerComponent(mFlowCbBox);

			l.add(mFlowCbBox, GridBagManager.FILLALL.width(9));

			JPopupMenu menu = new JPopupMenu();
			menu.add(new ActionOpenFlow());
			menu.add(new ActionNewFlow());
			menu.add(new ActionCopyFlow());
			menu.addSeparator();
			menu.add(new ActionSaveFlow(false));
			menu.add(new ActionSaveFlow(true));
			menu.add(new ActionSetFlowEditable());
			menu.addSeparator();
			menu.add(new ActionRemoveCurrrentFlow());
			menu.addSeparator();
			menu.add(new ActionResetFlowState());
			menu.addSeparator();
			menu.add(new ActionFlowProperties());


			JButton b = new JButton(new ActionOpenFlow());
			b.setIcon(OrbitIcons.FILE_OPEN);
			b.setText("");
			UIUtil.makeToolBarButton(b);
			addHeadButton(l, b, "Open Flow");

			JButton dropBtn = ADropDownAction.makeButton(menu, b);
			addHeadButton(l, dropBtn, "More");
		}

		protected <T extends AbstractButton> void addHeadButton(GridBagManager l, T b, String tooltip) {
			l.add(b, GridBagManager.LEFT.noInsets());
			b.setMargin(new Insets(0, 0, 0, 0));
			b.setToolTipText(tooltip);
		}

		public void setFlow(Flow flow) {
			mFlowCbBox.setSelectedItem(flow);
		}

		protected JComboBox<Flow> mFlowCbBox;

	}

	public void selectAndOpenFlow() {
		AFileChooser fc = new AFileChooser();
		fc.addChoosableFileFilter(Flow.FILEFILTER_FLOWDEF);
		fc.setFileFilter(Flow.FILEFILTER_FLOWDEF);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
		// Cancelling, or getting no file, returns without any message.
		if (fc.showOpenDialog(FlowWorkspacePanel.this) != JFileChooser.APPROVE_OPTION)
			return;
		File f = fc.getSelectedFile();
		if (f == null)
			return;
		URI uri = f.toURI();

		URL url = null;
		try {
			url = uri.toURL();
		} catch (MalformedURLException e1) {
			ALog.logError(e1, "Error reading flow definition '%s'.", uri.toASCIIString());
			return;
		}

		// A flow that cannot be read comes back null and nothing is opened.
		Flow flow = Flow.readFlow(url);
		if (flow == null)
			return;

		openFlow(flow);
	}

	/**
	 * Returns false for a malformed URL or an unreadable flow; otherwise it returns the result of
	 * opening the flow object.
	 */
	public boolean openFlow(String url) {

		URL u;
		try {
			u = new URL(url);
		} catch (MalformedURLException e1) {
			ALog.logError(e1, "Error reading flow definition '%s', invalid URL.", url);
			return false;
		}
		Flow flow = Flow.readFlow(u);
		if (flow == null)
			return false;

		return openFlow(flow);
	}

	public boolean openFlow(Flow flow) {
		// The flow is put at the front of the list before switching, so the combo box already
		// holds it when it gets selected.
		addFlow(flow);
		try {
			FlowWS.addRecentFlow(flow.getSource().toURI().toURL().toString());
		} catch (MalformedURLException | URISyntaxException e) {
			// Failing to record the recent entry is only logged; the flow still opens and the
			// method still returns true.
			ALog.logError(e, "Fail: add recent flow.");
		}
		switchWorkspace(flow);
		FlowWS.saveRecentFlowList(mFlowList);
		return true;
	}

	public void saveOpenedFlow() {
		FlowWS.saveRecentFlowList(mFlowList);
	}

	public Flow getCurrentFlow() {
		if (mFlowPanel == null)
			return null;
		return mFlowPanel.getFlow();
	}


	public void addFlow(Flow flow) {
		// Entries with the same source are dropped so each source appears once; with [A from x, B
		// from y], adding C from y gives [C, A].
		for (Flow f : AUtil.arrayList(mFlowList)) {
			if (AUtil.equals(f.getSource(), flow.getSource())) {
				mFlowList.remove(f);
			}
		}
		mFlowList.add(0, flow);
		mFlowToolBar.mFlowCbBox.removeAllItems();
		for (Flow f : mFlowList)
			mFlowToolBar.mFlowCbBox.addItem(f);
	}

	/**
	 * Besides removing the flow from the list and combo, this drops its recent entry and saves the
	 * list; its cached panel stays in mFlowPanelMap.
	 */
	public void removeFlow(Flow flow) {
		mFlowList.remove(flow);
		mFlowToolBar.mFlowCbBox.removeItem(flow);
		try {
			FlowWS.removeRecentFlow(flow.getSource().toURI().toURL().toString());
		} catch (Exception e) {
			ALog.logError(e, "Fail: remove recent flow.");
		}
		FlowWS.saveRecentFlowList(mFlowList);
	}


	private HashMap<Flow, FlowPanel> mFlowPanelMap = new HashMap<>();
	public void switchWorkspace(Flow flow) {
		// The whole panel is rebuilt each call: the toolbar spans the first row and the content
		// fills the rest.
		removeAll();
		GridBagManager l = new GridBagManager(this);
		l.add(mFlowToolBar, GridBagManager.FILLX);
		l.newline();
		if (flow == null) {
			l.add(new JPanel(), GridBagManager.FILLALL);
		} else {
			// The panel is created from the flow only on first use and reused after that, so the
			// tree and its state persist across switches.
			mFlowPanel = mFlowPanelMap.computeIfAbsent(flow, FlowPanel::new);
			l.add(mFlowPanel, GridBagManager.FILLALL);
			mFlowPanel.revalidate();
			mFlowPanel.repaint();
		}
		mFlowToolBar.setFlow(flow);
		revalidate();
	}

	private Flow getFirstFlow() {
		// Null when no flows remain, which makes a delete of the last flow show the empty
		// placeholder.
		if (mFlowList.isEmpty())
			return null;
		return mFlowList.get(0);
	}

	public class ActionNewFlow extends AbstractAction {
		public ActionNewFlow() {
			super("New Flow", UIUtil.getScaledIcon(OrbitIcons.NEW_FILE, 16, 16));
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			Flow tmpFlow = new Flow();

			FlowStepEditorDlg ui = new FlowStepEditorDlg(UIUtil.getParentWindow(FlowWorkspacePanel.this), tmpFlow);
			ui.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
			ui.setVisible(true);
			// Nothing is written unless the editor reports a save; cancelling the file dialog that
			// follows also discards the new flow.
			if (!ui.getSaved())
				return;

			AFileChooser fc = new AFileChooser();
			fc.addChoosableFileFilter(Flow.FILEFILTER_FLOWDEF);
			fc.setFileFilter(Flow.FILEFILTER_FLOWDEF);
			if (fc.showSaveDialog(FlowWorkspacePanel.this) == JFileChooser.APPROVE_OPTION) {
				File f = fc.getSelectedFile();
				URI uri = f.toURI();
				try {
					tmpFlow.write(uri.toURL());
					openFlow(tmpFlow);
				} catch (MalformedURLException e1) {
					ALog.logError(e1, "Error writing to file '%s'.", uri.toString());
				}
			}
		}

	}

	public class ActionCopyFlow extends AbstractAction {
		public ActionCopyFlow() {
			super("Copy Current Flow", UIUtil.getScaledIcon(OrbitIcons.COPY_FILE, 16, 16));
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			Flow tmpFlow = new Flow();

			Flow copyedFlow = getCurrentFlow();
			if (copyedFlow == null) {
				ALog.logError("Cannot copy the non-source flow. Please save current flow.");
				return;
			}
			// The copy is read fresh from the current flow's source, so edits in the dialog change
			// only the copy.
			tmpFlow.read(copyedFlow.getSource());

			FlowStepEditorDlg ui = new FlowStepEditorDlg(UIUtil.getParentWindow(FlowWorkspacePanel.this), tmpFlow);
			ui.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
			ui.setVisible(true);
			if (!ui.getSaved())
				return;

			AFileChooser fc = new AFileChooser();
			fc.addChoosableFileFilter(Flow.FILEFILTER_FLOWDEF);
			fc.setFileFilter(Flow.FILEFILTER_FLOWDEF);
			if (fc.showSaveDialog(FlowWorkspacePanel.this) == JFileChooser.APPROVE_OPTION) {
				File f = fc.getSelectedFile();
				URI uri = f.toURI();
				try {
					tmpFlow.write(uri.toURL());
					openFlow(tmpFlow);
				} catch (MalformedURLException e1) {
					ALog.logError(e1, "Error writing to file '%s'.", uri.toString());
				}
			}
		}

	}

	public class ActionOpenFlow extends AbstractAction {
		public ActionOpenFlow() {
			super("Open Flow...", UIUtil.getScaledIcon(OrbitIcons.FILE_OPEN, 16, 16));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			selectAndOpenFlow();
		}
	}

	public class ActionCloseFlow extends AbstractAction {
		public ActionCloseFlow(FlowPanel fp) {
			super("Close", AFloatWindow.ICON_CLOSE);
			// This field hides the outer mFlowPanel; the action closes the panel it was built
			// with, not the one currently shown.
			mFlowPanel = fp;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The outer panel's remove(Component) takes the flow panel out of the layout, then the
			// opened list is saved.
			remove(mFlowPanel);
			saveOpenedFlow();
		}

		protected FlowPanel mFlowPanel = null;
	}

	public class ActionSetFlowEditable extends AbstractAction {
		public ActionSetFlowEditable() {
			super("Edit Mode", UIUtil.getScaledIcon(OrbitIcons.EDIT, 16, 16));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (mFlowPanel == null)
				return;

			mTree = mFlowPanel.mTree;

			// The hint is logged only when edit mode is being switched on.
			if (mTree.getEditMode() == false)
				ALog.logInfo("Starting Flow Step Edit Mode. Use right-click on Flow Step to modify detail.");

			mTree.setEditMode(mTree.getEditMode() == false);
		}

		protected FlowTree mTree = null;
	}

	public class ActionSaveFlow extends AbstractAction {
		public ActionSaveFlow(boolean as) {
			super(as ? "Save As..." : "Save", as ? UIUtil.getScaledIcon(OrbitIcons.SAVE_AS_DISK, 16, 16) : UIUtil.getScaledIcon(OrbitIcons.SAVE_DISK, 16, 16));
			mAs = as;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (mFlowPanel == null)
				return;

			Flow flow = mFlowPanel.getFlow();
			// Plain Save with a known source calls write with a null URL and logs the source as
			// the target; Save As, or a flow with no source, asks for a file.
			if (!mAs && flow.getSource() != null) {
				flow.write((URL) null);
				ALog.logInfo("Save flow '%s' to %s.", flow.getName(), flow.getSource());
			} else {
				AFileChooser fc = new AFileChooser();
				fc.addChoosableFileFilter(Flow.FILEFILTER_FLOWDEF);
				fc.setFileFilter(Flow.FILEFILTER_FLOWDEF);
				if (fc.showSaveDialog(FlowWorkspacePanel.this) == JFileChooser.APPROVE_OPTION) {
					File f = fc.getSelectedFile();
					URI uri = f.toURI();
					try {
						flow.write(uri.toURL());
						ALog.logInfo("Save flow '%s' to %s.", flow.getName(), uri);
					} catch (MalformedURLException e1) {
						ALog.logError(e1, "Error writing to file '%s'.", uri.toString());
					}
				}
			}
			// Runs even when the file dialog was cancelled.
			saveOpenedFlow();
		}

		protected boolean mAs = false;
	}

	public class ActionFlowProperties extends AbstractAction {
		public ActionFlowProperties() {
			super("Details...", UIUtil.getScaledIcon(OrbitIcons.INFORMATION, 16, 16));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (mFlowPanel == null)
				return;

			Flow flow = mFlowPanel.getFlow();
			// Trimmed before and after editing, so changes only to leading or trailing whitespace
			// do not re-run the library script.
			String oldScriptLibrary = flow.getLibraryScript().trim();
			FlowStepEditorDlg ui = new FlowStepEditorDlg(UIUtil.getParentWindow(FlowWorkspacePanel.this), flow);
			ui.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
			ui.setTitle(String.format("Edit %s", flow));
			ui.setVisible(true);

			if (ui.getSaved() && !oldScriptLibrary.equals(flow.getLibraryScript().trim()))
				flow.evalLibraryScript();
		}
	}

	public class ActionRemoveCurrrentFlow extends AbstractAction {
		public ActionRemoveCurrrentFlow() {
			super("Delete", UIUtil.getScaledIcon(OrbitIcons.CROSS, 16, 16));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Flow currentFlow = getCurrentFlow();
			String title = String.format("Remove '%s' from Favorites?", currentFlow);
			int result = JOptionPane.showConfirmDialog(OrbitIO.getMainWindow(), title, "Warning", JOptionPane.YES_NO_OPTION);
			if (result == JOptionPane.YES_OPTION) {
				// removeFlow has already saved the list; the first remaining flow, or the
				// placeholder, is shown next.
				removeFlow(currentFlow);
				saveOpenedFlow();
				switchWorkspace(getFirstFlow());
			}
		}
	}

	private class ActionResetFlowState extends AbstractAction {
		public ActionResetFlowState() {
			super("Reset State");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Without a shown panel the reset does nothing.
			if (mFlowPanel != null) {
				mFlowPanel.resetState();
			}
		}
	}


}
