/*
 * Offers a dialog that searches for a routable wire-bond layout on a substrate by trying a grid of
 * values rather than a genetic run. It picks the first bond-ring personality of finger type, saves
 * the design to a scratch file and, for each pair of minimum bond length and minimum angle,
 * reopens that file, rebonds the ring, fans out ball pads, routes bond pads to balls and checks
 * whether every routing attempt completed. The search ends at the first fully routed pair, then
 * the view is saved as a picture and, when an address is given, start and finish notices are
 * emailed.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.AButtonGroup;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AHistoryTextField;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.FanOutFactory;
import com.velvevik.orbit.automation.router.PrettyRouter;
import com.velvevik.orbit.automation.wirebonder.WireBonder;
import com.velvevik.zexample.SendMail;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

public class EvolveWBSolutionDlg extends ADialog {
	// Data Members
	protected Substrate mSubstrate;
	// GUI Members
	protected JButton mBtnReplace = new JButton("Evolve");
	protected JButton mBtnCancel = new JButton("Cancel");
	protected JCheckBox mEvolveRingDistance = new JCheckBox("Evolve Ring Distance from Die Edge");
	protected JCheckBox mEvolveRingAngle = new JCheckBox("Evolve Maximum Bond Finger Angle");
	protected JCheckBox mEvolveChangeIO = new JCheckBox("Evolve IO Cell Locations");
	protected JRadioButton mFirstRoutableSolutionFound = new JRadioButton("First routable solution is found");
	protected JRadioButton mBestSolutionFound = new JRadioButton("Best solution is found");
	protected JCheckBox mEmailMe = new JCheckBox("Email when a solution found");
	protected AHistoryTextField mEmailAddress = new AHistoryTextField("MRU","Email_Address", 12);
	protected JCheckBox mIncludePicture = new JCheckBox("Include Picture of solution");

	
	/**
	 * Looks the substrate up by key in the current database; when nothing matches it logs a
	 * warning and shows no dialog.
	 */
	public static void showMe(Window owner, String substrateKey) {
		Substrate s = (Substrate ) OrbitIO.getCurDb().getByKeyStr(Substrate.class, substrateKey);
		if (s==null) {
			ALog.logWarn("Substrate not found");
			return;
		}
		EvolveWBSolutionDlg ui = new EvolveWBSolutionDlg(owner, s);
		ui.setVisible(true);
	}
	
	protected EvolveWBSolutionDlg(Window owner, Substrate s) {
		super(owner);

		mSubstrate = s;
			init();
		
	}
	
	/**
	 * The address goes into the field's history before the run, so it is remembered even when
	 * evolve() returns early.
	 */
	protected ActionListener mEvolveButtonListener= new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			mEmailAddress.saveCurrentEntryToHistory();
			evolve();
		}};
		
	/**
	 * Walks the substrate's device templates in order and returns the first bond-ring personality
	 * whose BONDRING_TYPE constraint is FINGER, or null when none has one.
	 */
	protected Personality getSignalPersonality() {
		for (DeviceTemplate devTemp: mSubstrate.getDeviceTemplates()) {
			Optional <Personality> ring= Personality.getPersonalities(devTemp, Personality.Type.BONDRING).filter(p -> {
				Constraint.RingType rt= (Constraint.RingType) Constraint.getValue(OrbitIO.getCurDb(), p, Constraint.BONDRING_TYPE);
				if (rt== Constraint.RingType.FINGER)
					return true;
				return false;
				}).findFirst();
			if (ring.isPresent()) 
				return ring.get();
		}
		return null;
	}
	
	protected void evolve() {
		
		// A non-empty address triggers a start notice naming the local user from the user.name
		// system property.
		if (!mEmailAddress.getText().isEmpty())
			SendMail.send(mEmailAddress.getText(), "Evolution Started", "A Wirebond Solution was started by " + System.getProperty("user.name") + "\n");
		
		Personality signals = this.getSignalPersonality();
		// Without a finger bond ring nothing is saved or tried.
		if (signals==null) return;
		String signalsKeyStr= signals.getKeyStr();
		// Saved once before the loops; each trial reopens this file, so every trial starts from
		// the same state.
		OrbitIO.getOrbitIO().saveCurrentDesignAs("evolve.oio");
	
		// several iterations, recording best result along the way. Save image.
		Long min = (Long) Constraint.getValue(OrbitIO.getCurDb(), signals, Constraint.BONDMIN_LENGTH);
		Long max = (Long) Constraint.getValue(OrbitIO.getCurDb(), signals, Constraint.BONDMAX_LENGTH);
		Layer bondFingerLayer = (Layer) Constraint.getValue(OrbitIO.getCurDb(), signals,   Constraint.BONDFINGER_LAYER);
		Layer ballLayer = (Layer) Constraint.getValue(OrbitIO.getCurDb(), signals,  Constraint.BALL_LAYER);
		Long viaDiameter = (Long) Constraint.getValue(OrbitIO.getCurDb(), signals,   Constraint.VIA_DIAMETER);
		// Missing via constraints fall back to zero so the fan-out receives numbers.
		if (viaDiameter == null) viaDiameter = 0l;
		Long viaClr = (Long) Constraint.getValue(OrbitIO.getCurDb(), signals,Constraint.VIA_CLEAR);
		if (viaClr == null) viaClr = 0l;
		Long viaMin = (Long) Constraint.getValue(OrbitIO.getCurDb(), signals,Constraint.VIA_MIN_DISTANCE_FROM_BALL);
		if (viaMin == null) viaMin = 0l;
		Double minAngle = (Double) Constraint.getValue(OrbitIO.getCurDb(), signals,Constraint.BONDMIN_ANGLE);
		// Angles are tried from 60 degrees downward in steps of 2 while they stay above the stored
		// minimum angle.
		double maxAngle = 60.0d;

		// The length range is split into eighths; with min 100 and max 900 the step is 100, so
		// lengths 100 through 800 are tried and max itself is not.
		long distIncr = (max-min)/8;
		double angleIncr = 2d;
		int generation = 0;
		
		long bestDist = 0l; double bestAngle = 0.0d; boolean solutionFound = false; int attempts = 0; int completed = 0;
		// For each length every angle is tried before the length grows; both loops end once
		// solutionFound is set.
		for (long dist = min; !solutionFound && dist < max; dist += distIncr) {
			
			for (double angle = maxAngle; !solutionFound && angle > minAngle; angle-=angleIncr) {
				OrbitIO.getOrbitIO().closeCurrentDesign();
				OrbitIO.getOrbitIO().openDesign("evolve.oio");
				generation += 1;
	
				// Each trial writes its own values into the minimum-length and minimum-angle
				// constraints; the loop bounds were read before the loops, so these writes do not
				// move them.
				Constraint.setConstraint(signals, Constraint.BONDMIN_LENGTH, dist);
				Constraint.setConstraint(signals, Constraint.BONDMIN_ANGLE, angle);
				// Unbonding before bonding rebuilds the ring under the trial constraints.
				WireBonder.unBondRing(signalsKeyStr);
				WireBonder.bondRing(signalsKeyStr);
				DeviceTemplate devTemp= signals.getOwner();
				
				FanOutFactory.doBallPads(devTemp.getSubstrate(), bondFingerLayer.getName(),
						ballLayer.getName(), viaDiameter, viaMin, viaDiameter*10, viaClr, false); 

				// Global routing is set on the personality before bond pads are routed to balls.
				Constraint.setConstraintValue(signals, Constraint.ROUTE_STRATEGY, Constraint.RouteStrategy.GlobalRoute);
				DevicePath dp = RouterInterface.determinePathOfSubstrate(devTemp);
				RouterInterface.routeGroupOfBondPadsToBalls(signalsKeyStr, false);

				PrettyRouter pr = PrettyRouter.getPrettyRouter(
						dp.getLast().getTemplate(),
						bondFingerLayer,
						true);
				// With no pretty router both counts are zero, which compare equal and so count as
				// a solution.
				attempts = (pr==null)? 0 : pr.getAttempts();
				completed = (pr==null)? 0 : pr.getCompletedCount();
				Db db = OrbitIO.getCurDb();
				Connection.removeAll(db);
				OrbitIO.getOrbitIO().refreshCurrentView(false);
				OrbitIO.getOrbitIO().zoomFitCurrentView();
				// A trial is routable when every attempt completed; its length and angle become
				// the best pair.
				if (attempts==completed) {
					bestAngle = angle; bestDist = dist; solutionFound= true;
				}
			}
		}
		
		// The picture is named after the number of trials run, e.g. generation12.png, and
		// captioned with the best pair, which stays 0 and 0.0 when no trial succeeded.
		OrbitIO.getOrbitIO().snapShotCurrentView("generation" + generation + ".png", "Angle = " + bestAngle + "Distance = " + bestDist);
		
		// The finish notice reports how many trials ran.
		if (!mEmailAddress.getText().isEmpty())
			SendMail.send(mEmailAddress.getText(), "Evolution Done", generation + " generations completed \n");
	}
	
	/**
	 * Lays out parameter, stopping and result groups, with the IO-cell option disabled and best
	 * solution preselected.
	 */
	protected void init() {
		String title = "Evolve WB Solution for ";
		if (mSubstrate != null) {
			title = String.format("%s '%s'", title,this.getAnyDeviceUsingThisSubstrate(mSubstrate));
		}
		setTitle(title);

		GridBagManager l = new GridBagManager(this);

		l.pushFillXRemainX("Evolve Parameters:");
		mEvolveRingDistance.setToolTipText("Allow the solution to be found by altering the distance from die edge");
		l.addNl(mEvolveRingDistance,GridBagManager.FILLX_REMAINX);
		
		mEvolveRingAngle.setToolTipText("A Solution Will be found by changing bond wire angle");
		l.addNl(mEvolveRingAngle, GridBagManager.FILLX_REMAINX);
		
		mEvolveChangeIO.setToolTipText("A Solution Will be found by changing IO Pad Locations");
		l.addNl(mEvolveChangeIO, GridBagManager.FILLX_REMAINX);
		mEvolveChangeIO.setEnabled(false);
		l.popNl();
		
		l.pushFillXRemainX("Stopping Criteria:");
		mFirstRoutableSolutionFound.setToolTipText("Stop when first routable solution is found");
		l.addNl(mFirstRoutableSolutionFound, GridBagManager.FILLX_REMAINX);
		
		mBestSolutionFound.setToolTipText("Keep evolving until the best solution is found");
		l.addNl(mBestSolutionFound, GridBagManager.FILLX_REMAINX);
		
		AButtonGroup g= new AButtonGroup();
		g.add(mFirstRoutableSolutionFound);
		g.add(mBestSolutionFound);
		mBestSolutionFound.setSelected(true);
		
		l.popNl();
		
		l.pushFillXRemainX("Results:");
		mEmailMe.setToolTipText("Email me when a solution is found");
		l.add(mEmailMe, GridBagManager.FILLX_REMAINX);
		l.newline();
		l.add("Email Address:");
		l.add(mEmailAddress, GridBagManager.FILLX);
		l.newline();
		l.indent();
		l.add(mIncludePicture);
		l.popNl();

		l.addFillAll();

		l.newline();
		l.addFillX();

		l.add(mBtnReplace, GridBagManager.RIGHT);
		l.add(mBtnCancel, GridBagManager.RIGHT_REMAINX);
		setModal(true);
		UIUtil.enableEscCloseDefaultMinSize(this, mBtnCancel, mBtnReplace);
		pack();
		UIUtil.center(this);
		mBtnReplace.addActionListener(mEvolveButtonListener);
		
	}
	
	/**
	 * Compares substrates by identity and returns the name of the first substrate device that
	 * matches, or an empty string when none does.
	 */
	protected String getAnyDeviceUsingThisSubstrate(Substrate s) {
		for (Device d : OrbitIO.getCurDb().getObjects(Device.class)) {
			if (d.getIsSubstrate() && d.getSubstrate() == s) {
				return d.getName();
			}
		}
		return "";
	}

}
