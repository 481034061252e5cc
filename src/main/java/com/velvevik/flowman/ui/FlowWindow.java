/*
 * Hosts the flow tabs in a dialog and falls back to an "Open flow..." link while no tab is
 * showing. A component listener keeps the link's visibility the opposite of the tabs', and a
 * change listener updates the title and tab visibility from the selected tab. No selection means
 * every flow is closed, a flow panel puts the flow's description in the title, and any other tab
 * restores the default title.
 */
package com.velvevik.flowman.ui;

import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.ALinkLabel;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.flowman.Flow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FlowWindow extends ADialog {
	public static final String TITLE = "Flow Manager";
	public FlowWindow(Window parent) {
		this(parent, null);
	}

	public FlowWindow(Window parent, Flow flow) {
		super(parent);

		setTitle(TITLE);
		GridBagManager l = GridBagManager.layout((Container) getContentPane());
		mFlowTabs = new FlowTabs();
		l.add(mFlowTabs, GridBagManager.FILLALL);

		mOpenFlowComponent = new OpenFlowComponent();
		// The link shares the content pane with the tabs; only one of the two is meant to be
		// visible at a time.
		l.add(mOpenFlowComponent, GridBagManager.CENTER);

		mFlowTabs.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				Component c = mFlowTabs.getSelectedComponent();
				if (c == null) {
					allFlowsClosed();
				}
				else if (c instanceof FlowPanel) {
					activateFlow((FlowPanel) c);
				}
				else {
					activateNonFlow(c);
				}
			}
		});

		mFlowTabs.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				mOpenFlowComponent.setVisible(false);
			}

			public void componentHidden(ComponentEvent e) {
				mOpenFlowComponent.setVisible(true);
			}
		});
		// The tabs start hidden so only the open link shows until a tab is selected.
		mFlowTabs.setVisible(false);

		setMinimumSize(new Dimension(200, 400));

		if (flow != null) {
			mFlowTabs.openFlow(flow);
		}
		// pack comes after an initial flow may have been opened, so the size covers its content,
		// bounded below by the 200x400 minimum.
		pack();
	}

	public boolean openFlow(String path) {
		return mFlowTabs.openFlow(path);
	}

	public boolean openFlow(Flow flow) {
		return mFlowTabs.openFlow(flow);
	}

	protected void activateFlow(FlowPanel fp) {

		Flow flow = fp.getFlow();
		// A panel without a flow leaves the title and visibility unchanged.
		if (flow == null)
			return;

		setTitle(flow.getDesc());

		mFlowTabs.setVisible(true);
	}

	protected void activateNonFlow(Component c) {
		setTitle(TITLE);
		mFlowTabs.setVisible(true);
	}

	protected void allFlowsClosed() {
		setTitle(TITLE);
		mFlowTabs.setVisible(false);
	}



	protected FlowTabs mFlowTabs = null;

	protected JComponent mOpenFlowComponent = null;
	public class OpenFlowComponent extends ALinkLabel {
		public OpenFlowComponent() {
			super("Open flow...");

			// Field initialisers run before the rest of this constructor body, so mOpenFlow is
			// already set when it is added here.
			addActionListener(mOpenFlow);
		}

		protected ActionListener mOpenFlow = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mFlowTabs.selectAndOpenFlow();
			}
		};
	}
}
