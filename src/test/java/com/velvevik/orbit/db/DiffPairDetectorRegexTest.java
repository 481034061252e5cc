/*
 * Checks the regex detector in two groups: pairing nets of one die template, and keeping detectors
 * in the design database by name. A detector has a name, a description, a pattern matched against
 * N net names, a P name template and a pair name template, where $1 and $2 refer to the pattern's
 * groups. DiffPairs.createPairs runs a detector over one template and returns the pairs it made.
 * Each test builds its own Fixture holding the listed nets.
 */
package com.velvevik.orbit.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.orbit.DiffPairs;

//!
//! "Create Differential Pairs" with a design's regex detector: the N net's name gives the name of
//! its P net and of the pair, and the nets found become one diff pair personality.
//!
public class DiffPairDetectorRegexTest {

	static class Fixture {
		final Db db = new Db(new Db.Version(1, 0));
		final Design design = Design.create(db, "micron", 1000L, 1000L, 3);
		final Substrate dieS = Substrate.create(db, "DIE_S");
		final DeviceTemplate die = DeviceTemplate.create(dieS, "DIE", false);

		/**
		 * Each name given becomes a net on the DIE template, in argument order.
		 */
		Fixture(String... nets) {
			for (String n : nets)
				Net.create(die, n);
		}

		Net net(String name) {
			return die.getNet(name);
		}

		Set<String> pairNames(List<DiffPairs.DiffPair> pairs) {
			return pairs.stream().map(DiffPairs.DiffPair::getName).collect(Collectors.toSet());
		}
	}

	@Nested
	class FindingPairs {
		@Test
		void nNetsArePairedWithTheirPNetsByName() {
			// CLK_NX only partly matches (.+)_N, so it is not an N net even though CLK_NX_P
			// exists; X_N has no X_P and Y_P has no Y_N.
			Fixture f = new Fixture("CLK_N", "CLK_P", "D0_N", "D0_P", "X_N", "Y_P", "CLK_NX", "CLK_NX_P");
			DiffPairDetectorRegex d = DiffPairDetectorRegex.create(f.db, "UnderscoreNP", "N and P by _N/_P",
					"(.+)_N", "$1_P", "$1");
			assertNotNull(d);

			List<DiffPairs.DiffPair> pairs = DiffPairs.createPairs(f.die, d);
			assertEquals(Set.of("CLK", "D0"), f.pairNames(pairs), "the whole N name must match; X_N has no P net");
			assertNotNull(Net.isDiffPair(f.net("CLK_N")));
			assertSame(Net.isDiffPair(f.net("CLK_N")), Net.isDiffPair(f.net("CLK_P")));
			assertNull(Net.isDiffPair(f.net("X_N")));
			assertNull(Net.isDiffPair(f.net("CLK_NX")));

			// nets already in a pair are not paired again
			assertTrue(DiffPairs.createPairs(f.die, d).isEmpty());
		}

		@Test
		void groupsOfThePatternFillThePAndPairNames() {
			Fixture f = new Fixture("TXN0", "TXP0", "TXN1", "TXP1", "RXN0");
			// For TXN0 the groups are TX and 0, giving P net TXP0 and pair name TX_0; RXN0 would
			// need RXP0, which is absent.
			DiffPairDetectorRegex d = DiffPairDetectorRegex.create(f.db, "Indexed", "", "(.+)N(\\d+)", "$1P$2",
					"$1_$2");
			List<DiffPairs.DiffPair> pairs = DiffPairs.createPairs(f.die, d);
			assertEquals(Set.of("TX_0", "TX_1"), f.pairNames(pairs));
			DiffPairs.DiffPair tx0 = pairs.stream().filter(p -> p.getName().equals("TX_0")).findFirst().get();
			assertSame(f.net("TXN0"), tx0.getN());
			assertSame(f.net("TXP0"), tx0.getP());
		}
	}

	@Nested
	class DesignDetectors {
		@Test
		void aDetectorIsFoundByNameAndNamesStayUnique() {
			Fixture f = new Fixture();
			DiffPairDetectorRegex d = DiffPairDetectorRegex.create(f.db, "NP", "", "(.+)N", "$1P", "$1");
			assertSame(d, DiffPairDetectorRegex.get(f.db, "NP"));
			// create returns null instead of throwing, both when the name is already used and when
			// the pattern is not valid regex syntax.
			assertNull(DiffPairDetectorRegex.create(f.db, "NP", "", "(.+)M", "$1P", "$1"), "name taken");
			assertNull(DiffPairDetectorRegex.create(f.db, "Bad", "", "(.+", "$1P", "$1"), "pattern does not compile");
			// getUniqueName yields a name no detector has yet, so a create with it succeeds.
			String copy = DiffPairDetectorRegex.getUniqueName(f.db, "NP");
			assertNull(DiffPairDetectorRegex.get(f.db, copy));
			assertNotNull(DiffPairDetectorRegex.create(f.db, copy, "", "(.+)N", "$1P", "$1"));
		}

		@Test
		void anUpdatedDetectorUsesItsNewNameAndPattern() {
			Fixture f = new Fixture("A_M", "A_P", "B_N", "B_P");
			DiffPairDetectorRegex.create(f.db, "NP", "", "(.+)_N", "$1_P", "$1");
			// update renames NP to MP and swaps in the _M pattern; with it A_M finds A_P and
			// becomes pair A, while B_N no longer matches.
			DiffPairDetectorRegex d = DiffPairDetectorRegex.update(f.db, "NP", "MP", "minus/plus", "(.+)_M", "$1_P",
					"$1");
			assertNotNull(d);
			assertNull(DiffPairDetectorRegex.get(f.db, "NP"));
			assertSame(d, DiffPairDetectorRegex.get(f.db, "MP"));
			assertEquals(Set.of("A"), f.pairNames(DiffPairs.createPairs(f.die, d)));
		}

		@Test
		void creatingADetectorIsUndone() {
			Fixture f = new Fixture();
			// Resetting the history first means the undo below reverts only the create
			// transaction.
			f.db.getHistory().reset();
			try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(f.db, "Create Detector")) {
				DiffPairDetectorRegex.create(f.db, "NP", "", "(.+)N", "$1P", "$1");
			}
			f.db.getHistory().undo();
			assertNull(DiffPairDetectorRegex.get(f.db, "NP"));
		}
	}
}
