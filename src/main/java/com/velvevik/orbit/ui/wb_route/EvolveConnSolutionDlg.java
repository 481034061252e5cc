/*
 * Offers a dialog that builds connections for one substrate, either with one quick scripted call
 * or by starting a timed genetic evolution whose fitness is plotted live. The chosen Effort
 * supplies a run time in minutes and a maximum population, and evolve() turns these into a Cp
 * script command. The evolution, the fitness graph and this dialog as finishing callback are all
 * registered with the genetic broker and controller under the current database's string form,
 * which is their shared key. mStopState makes the Go button switch between starting and stopping a
 * run, and it is reset when the user presses Stop or when onGeneticOptimizationFinished is called.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.optimizer.genetic.GeneticFinishingFunction;
import com.velvevik.acl.optimizer.genetic.GeneticOptimizationControllerThread;
import com.velvevik.acl.optimizer.genetic.GeneticOptimizerBroker;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AMultiLineDynamicGraph;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

public class EvolveConnSolutionDlg extends ADialog implements GeneticFinishingFunction {
	
	/**
	 * Each effort level pairs a display label with a run time in minutes and a maximum population;
	 * a time of zero selects the quick deterministic path in evolve().
	 */
	public static enum Effort {
		E1("Quick", 0, 0, "A deterministic solution requiring only seconds"),
		E2("Short (2 minutes)", 2, 1, "A Solution requiring about 2 minutes"),
		E3("Medium (5 minutes)", 5, 2, "A Solution requiring about 5 minutes"),
		E4("Long (30 minutes)",30, 15, "A Solution requiring about 30 minutes"),
		/**
		 * 12*60 gives 720 minutes, which evolve() sends to the script as 43200 seconds.
		 */
		E5("Exhaustive (6 hours)",12*60,4096,"A Solution requiring about 6 Hours");

		private String longDescriptor;
		private int minutes;
		private String toolTip;
		private int maxPopulation;
		
		Effort(String ld, int time, int mp, String tt) { 
			longDescriptor = ld; 
			minutes = time;
			this.toolTip = tt;
			this.maxPopulation = mp;
		}
		
		public String toString() { return longDescriptor; }
		
		public int getTime() { return this.minutes; }
		public String getToolTip() { return this.toolTip; }
		public int getMaxPopulation() { return this.maxPopulation; }
	}

	
	// Data Members
	protected Substrate mSubstrate;
	// GUI Members
	protected JButton mBtnEvolve = new JButton("Go");
	protected JButton mBtnCancel = new JButton("Close");
	protected JComboBox<Effort> mTime;
	protected AMultiLineDynamicGraph mGOG;
	/**
	 * True while a timed run started here is going, so the Go button acts as Stop.
	 */
	protected  boolean mStopState =false;
	/**
	 * Passed to both script commands as their last boolean argument.
	 */
	public boolean mIsWb;
	
	/**
	 * Looks the substrate up by key in the current database; when nothing matches it logs a
	 * warning and shows no dialog.
	 */
	public static void showMe(Window owner, String substrateKey, boolean isWb) {
		Substrate s = (Substrate ) OrbitIO.getCurDb().getByKeyStr(Substrate.class, substrateKey);
		if (s==null) {
			ALog.logWarn("Substrate not found");
			return;
		}
		EvolveConnSolutionDlg ui = new EvolveConnSolutionDlg(owner, s, isWb);
		ui.setVisible(true);
	}
	
	protected EvolveConnSolutionDlg(Window owner, Substrate s, boolean isWb) {
		super(owner);
		mIsWb = isWb;
		// On close, any evolution under the current database key is stopped and the graph is
		// unregistered, so the broker keeps no reference to this dialog's graph.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				GeneticOptimizationControllerThread.stopEvolution(OrbitIO.getCurDb().toString());
				GeneticOptimizerBroker.removeMultiLineGraph(OrbitIO.getCurDb().toString());
			}
		});
		mSubstrate = s;
		init();
	}
	
	/**
	 * While stopped, a press starts a run through evolve(); while running, it stops the evolution
	 * and restores the Go label.
	 */
	protected ActionListener mEvolveButtonListener= new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (!mStopState) {
				evolve();
			} 
			else {
				GeneticOptimizationControllerThread.stopEvolution(OrbitIO.getCurDb().toString());
				mStopState=false;
				mBtnEvolve.setText("Go");
			}	
		}};
		
	
	/**
	 * The quick path is one script call and leaves the button state alone. For a timed run the
	 * dialog registers itself as finishing function before the script starts, then passes seconds,
	 * e.g. Medium gives 5*60 = 300 seconds with population 2.
	 */
	protected void evolve() {
		Effort e = (Effort) mTime.getSelectedItem();
		if (e.getTime()==0) {
			Cp.exec("com.velvevik.orbit.automation.wirebonder.CreateConnections.createBallNetListQuick(\"%s\", %b)", mSubstrate.getKeyStr(),mIsWb);
		}
		else {
			GeneticOptimizerBroker.addFinishingFunction(OrbitIO.getCurDb().toString(), this);
			Cp.exec("com.velvevik.orbit.automation.wirebonder.CreateConnections.createBallNetListEvolve(\"%s\", true, %d, %d, %b)", mSubstrate.getKeyStr(),e.getTime()*60,e.getMaxPopulation(), mIsWb);
			mStopState=true;
			mBtnEvolve.setEnabled(true);
			mBtnEvolve.setText("Stop!");
		}
	}
	

	/**
	 * On the selected row the list tooltip is read from Effort.values() by row index, which
	 * matches only because init() adds the items in enum order.
	 */
	public static class EffortComboBoxRender extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			if ( isSelected ){
				setBackground( list.getSelectionBackground() );
				setForeground( list.getSelectionForeground() );
				// Index -1 is the closed combo box's own display cell, which has no row to look
				// up.
				if (-1<index)
					list.setToolTipText(Effort.values()[index].getToolTip());
			}
			else {
				setBackground( list.getBackground() );
				setForeground( list.getForeground() );
			}
			setFont( list.getFont() );
			setText( (value == null) ? "" : value.toString() );
			return this;
		}
	}


	/**
	 * The title uses any device path that uses the substrate, printed as null when there is none.
	 */
	protected void init() {
		
		DevicePath aDevicePath = mSubstrate.getInstancePaths().stream().findAny().orElse(null);
		String title = "Evolve Connection Solution for ";
		title = String.format("%s '%s'", title, aDevicePath);
		setTitle(title);
		GridBagManager l = new GridBagManager(this);
		l.pushFillXRemainX("Evolve Parameters:");

		JLabel label1 = new JLabel("Effort:");
		l.add(label1, GridBagManager.LEFT);
		mTime = new JComboBox<>();
		mTime.setRenderer(new EffortComboBoxRender());
		l.add(mTime, GridBagManager.FILLX_REMAINX);
		l.newline();
		l.popNl();
		for (int i=0; i<Effort.values().length;i++) 
			mTime.addItem(Effort.values()[i]);
		
		mGOG = new AMultiLineDynamicGraph();
		// Removing first means the broker holds only this dialog's graph for the key.
		GeneticOptimizerBroker.removeMultiLineGraph(OrbitIO.getCurDb().toString());
		GeneticOptimizerBroker.addMultiLineGraph(OrbitIO.getCurDb().toString(), mGOG);
		

		l.pushFill("Fitness");
		l.add(mGOG, GridBagManager.FILLALL.noInsets());

		l.popNl();
		l.push(new JPanel(), GridBagManager.RIGHT_REMAINX);
		l.add(mBtnEvolve, GridBagManager.RIGHT);
		l.add(mBtnCancel, GridBagManager.RIGHT_REMAINX);
		l.pop();
		setModal(true);
		UIUtil.enableEscCloseDefaultMinSize(this, mBtnCancel, mBtnEvolve);
		pack();
		setMinimumSize(getPreferredSize());
		UIUtil.center(this);
		mBtnEvolve.addActionListener(mEvolveButtonListener);
	}

	/**
	 * Called when a genetic run ends; stops the controller under the same key and returns the
	 * button to its Go state.
	 */
	@Override
	public void onGeneticOptimizationFinished() {
		GeneticOptimizationControllerThread.stopEvolution(OrbitIO.getCurDb().toString());
		mStopState=false;
		mBtnEvolve.setText("Go");
		
	}
	
}
