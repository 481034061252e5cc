package com.velvevik.orbit.automation;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.orbit.HierInst;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Labels pins with terms: for each template placed as a substrate, every pin on that substrate
 * (the template's own pins and those of the devices below it on the same substrate) whose net
 * reaches a term of the template gets a pin label with that term.
 */
public class PinLabelTermFactory {

	private PinLabelTermFactory() {
	}

	/** Labels the pins of every substrate template in use; returns the number of labels set. */
	public static int labelAllSubstrateInsts(Db db) {
		if (db == null) {
			ALog.logError("There is no current database.");
			return 0;
		}
		Set<DeviceTemplate> templates = new LinkedHashSet<>();
		for (Device d : db.getObjects(Device.class)) {
			if (d.getIsSubstrate() && d.getTemplate() != null) {
				templates.add(d.getTemplate());
			}
		}
		int n = 0;
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Label Terms")) {
			for (DeviceTemplate dt : templates) {
				n += labelTemplate(dt);
			}
		}
		ALog.logInfo("%d pin labels set to terms in %d substrate templates.", n, templates.size());
		return n;
	}

	/** Labels the pins on dt's substrate with dt's terms; returns the number of labels set. */
	public static int labelTemplate(DeviceTemplate dt) {
		Map<Net, Term> termOfNet = new HashMap<>();
		for (Term term : dt.getTerms()) {
			if (term.getNet() != null) {
				termOfNet.putIfAbsent(term.getNet(), term);
			}
		}
		if (termOfNet.isEmpty()) {
			return 0;
		}
		int n = 0;
		for (HierInst<PinTemplate> hp : dt.getPinsAndDescendants(true)) {
			PinTemplate pin = hp.getDbObject();
			Net net = pin.getNet() == null ? null : NetMap.getNetAt(pin.getNet(), hp.getPath(), dt);
			Term term = net == null ? null : termOfNet.get(net);
			if (term == null) {
				continue;
			}
			PinLabel pl = PinLabel.get(dt, hp.getPath(), pin, true);
			if (pl != null && pl.getTerm() != term && pl.setTerm(term)) {
				n++;
			}
		}
		return n;
	}
}
