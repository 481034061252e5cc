/*
 * Collects SchedConn records by key and passes their A-side and B-side pins to a genetic
 * connection optimizer. When the optimizer reports that it has finished, on the Swing event
 * thread, each resulting pin pairing is written back as the B port of the SchedConn whose A pin
 * matches. go runs a time-limited optimization with a stopping number of 100 and a population of
 * 2.
 */
package com.velvevik.orbit.automation.router;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.optimizer.genetic.GeneticFinishingFunction;
import com.velvevik.acl.optimizer.genetic.GeneticOptimizerBroker;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.connOpt.GeneticConnectionOptimizer;

import java.awt.EventQueue;
import java.util.ArrayList;

/* 
 * primary input
 *
 * a set of segnets seta and setb
 * 
 * algo: start.
 *
 * create collection of connections between them.
 */

public class InterfaceConnectionOptimizer {

	/**
	 * Filled by loadSC; it is both the optimizer's input and the target of the write-back.
	 */
	ArrayList<SchedConn> schedConns = new ArrayList<SchedConn>();

	/**
	 * Looks the connection up in the current database by key string and appends it. Call this for
	 * every connection before go.
	 */
	public void loadSC(String keyStr) {

		Db db = OrbitIO.getCurDb();
		SchedConn sc = (SchedConn) db.getByKeyStr(SchedConn.class, keyStr);
		schedConns.add(sc);

	}

	public void go() {
		createIOPadToBumpNetlistEvolve(true, 100, 2);
	}

	
	/**
	 * 
	 * @param byTime
	 *            whether use "time" or "generation" limit
	 * @param stoppingNumber
	 *            use this number to stop the optimization
	 * @param maxPopulation
	 *            max number of parental popcontent
	 */
	protected void createIOPadToBumpNetlistEvolve(boolean byTime,
			long stoppingNumber, int maxPopulation) {

		// Holds the optimizer between start and the finishing callback, so the results can be read
		// back once the optimization ends.
		class RDLreateConnectionsEvolve implements GeneticFinishingFunction {

			GeneticConnectionOptimizer mCO;

			protected void updateConnections(GeneticConnectionOptimizer co) {

				ArrayList<APair<HierPin, HierPin>> created = co.getConnected();

				// For each pair, only the first SchedConn whose A pin equals pair.first is
				// updated. Its port B becomes pair.second's path and the first port template of
				// pair.second's pin template. A pair with no match is only logged.
				for (APair<HierPin, HierPin> pair : created) {
					boolean foundMatch = false;
					for (SchedConn sc : schedConns) {

						HierPin dpp = sc.getDPPA();

						if (dpp != null && dpp.equals(pair.first)) {
							foundMatch = true;
							sc.setPortB(pair.second.getPath(), pair.second
									.getPinTemplate().getFirstPortTemplate());
							break;
						}
					}
					if (!foundMatch) {
						ALog.logInfo("Internal problem");
					}

				}

			}

			@Override
			public void onGeneticOptimizationFinished() {
				// The write-back is posted to the Swing event queue rather than run on the thread
				// that reports completion.
				EventQueue.invokeLater(new Runnable() {

					@Override
					public void run() {
						updateConnections(mCO);
					}
				});
			}

			public void start(boolean byTime, long stoppingNumber,
					int maxPopulation) {
				ArrayList<HierPin> from = new ArrayList<HierPin>();
				ArrayList<HierPin> to = new ArrayList<HierPin>();

				// filter to the appropriate pins.
				for (SchedConn sc : schedConns) {

					HierPin dppFrom = sc.getDPPA();
					HierPin dppTo = sc.getDPPB();

					// Null pins are skipped, so the A and B lists can differ in length; two
					// connections with B missing on one give two A pins and one B pin.
					if (dppFrom != null) {
						from.add(dppFrom);
					}
					if (dppTo != null) {
						to.add(dppTo);
					}
				}

				mCO = new GeneticConnectionOptimizer();
				mCO.setASet(from);
				mCO.setBSet(to);
				mCO.optimizeGenetically(byTime, stoppingNumber, maxPopulation);

				// Registered under the current database's string form, after the optimization has
				// been started.
				GeneticOptimizerBroker.addFinishingFunction(OrbitIO
						.getCurDb().toString(), this);

			}
		}
		RDLreateConnectionsEvolve fcevolver = new RDLreateConnectionsEvolve();

		fcevolver.start(byTime, stoppingNumber, maxPopulation);

	}

}
