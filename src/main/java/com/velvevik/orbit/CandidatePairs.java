package com.velvevik.orbit;

import com.velvevik.acl.APair;

/**
 * Two neighbouring pins chosen to carry the two nets of a differential pair.
 */
public class CandidatePairs extends APair<AbstractPin, AbstractPin> {

	public CandidatePairs(AbstractPin a, AbstractPin b) {
		super(a, b);
	}

	//! distance between the two pins
	public long getSpan() {
		return first == null || second == null || first.loc == null || second.loc == null ? Long.MAX_VALUE
				: first.loc.distance(second.loc);
	}
}
