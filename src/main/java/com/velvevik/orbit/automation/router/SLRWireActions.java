/*
 * Keeps a router set through setRouter; the add and delete wire hooks have empty bodies.
 */
package com.velvevik.orbit.automation.router;

import com.velvevik.acl.db.std.Wire;

public class SLRWireActions {
	SingleLayerRouter mRouter;

	public void setRouter(SingleLayerRouter router) {
		mRouter = router;
	}

	public void addWire(Wire w) {
	}

	public void delWire(Wire w) {
	}

}
