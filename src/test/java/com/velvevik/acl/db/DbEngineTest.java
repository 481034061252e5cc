/*
 * Declares two small DbObject classes and runs nested groups of tests against a fresh Db from
 * newDb. TPart is keyed by its name. TPin is keyed by its owning part plus its own name, and holds
 * a plain reference to another part. The groups cover transactions with undo and redo, key-string
 * lookup, soft fields, XML reading and listener events.
 */
package com.velvevik.acl.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevik.acl.AUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

//!
//! The rules the jobs rest on, on a small test schema: undo restores a transaction, key strings
//! find objects, soft fields read back, events reach listeners.
//!
public class DbEngineTest {

	/**
	 * The name is the only key field, so a part's key string is just its name, for example "A".
	 */
	public static class TPart extends DbObject {
		@DbFieldDef.Hard(key = true)
		protected String mName;
		@DbFieldDef.Hard
		protected long mWidth;

		protected TPart() {
		}

		public TPart(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}

		public void setName(String n) {
			// Renaming goes through setValue instead of assigning the field, which the tests rely
			// on for undo, for key lookup following the rename and for the change event.
			setValue("name", n);
		}
	}

	/**
	 * The owning part and the name together form the key, so the key string joins them with "|",
	 * for example "A|1". Deleting the owning part also takes the pin out of the database.
	 */
	public static class TPin extends DbObject {
		@DbFieldDef.Hard(key = true, owner = true)
		protected TPart mPart;
		@DbFieldDef.Hard(key = true)
		protected String mName;
		/**
		 * The target is neither key nor owner; it backs the relation "TPin-target" and is cleared
		 * when the target part is deleted.
		 */
		@DbFieldDef.Hard
		protected TPart mTarget;

		protected TPin() {
		}

		public TPin(TPart part, String name) {
			mPart = part;
			mName = name;
		}
	}

	protected static Db newDb() {
		return new Db(new Db.Version(1, 0));
	}

	@Nested
	class Undo {
		@Test
		void undoRestoresFieldsCreatedAndDeletedObjects() {
			Db db = newDb();
			TPart a = db.add(new TPart("A"));
			TPart b = db.add(new TPart("B"));
			TPin p = db.add(new TPin(a, "1"));
			// Clearing the history makes the transaction below the only entry.
			db.getHistory().reset();

			try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Edit")) {
				a.setValue("width", 5L);
				p.setValue("target", b);
				// The inner transaction folds into the outer one, so the history holds a single
				// entry named "Edit".
				try (DbHistory.DbTransaction inner = DbHistory.newDbTransaction(db, "Inner")) {
					db.add(new TPart("C"));
					b.deleteFromDb();
				}
			}
			assertEquals(1, db.getHistory().getSize());
			assertEquals("Edit", db.getHistory().getNextUndoName());
			assertNull(p.getValue("target"));
			assertNull(db.getByKeyStr(TPart.class, "B"));

			assertTrue(db.getHistory().undo());
			assertEquals(0L, a.getValue("width"));
			// The target went from null to B and was then cleared by B's deletion, so undoing the
			// whole transaction leaves it null again, while B itself returns.
			assertNull(p.getValue("target"));
			assertSame(b, db.getByKeyStr(TPart.class, "B"));
			assertNull(db.getByKeyStr(TPart.class, "C"));

			assertTrue(db.getHistory().redo());
			assertEquals(5L, a.getValue("width"));
			assertNull(db.getByKeyStr(TPart.class, "B"));
			assertNotNull(db.getByKeyStr(TPart.class, "C"));
		}

		@Test
		void undoRestoresRelationAndOwnedObjects() {
			Db db = newDb();
			TPart a = db.add(new TPart("A"));
			TPart b = db.add(new TPart("B"));
			TPin p = db.add(new TPin(a, "1"));
			p.setValue("target", b);
			db.getHistory().reset();

			try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Delete")) {
				b.deleteFromDb();
				a.deleteFromDb();
			}
			// Deleting A, the pin's owner, removes the pin too, and deleting B has already cleared
			// the pin's target.
			assertNull(p.getDb());
			assertNull(p.getValue("target"));

			db.getHistory().undo();
			assertSame(db, p.getDb());
			assertSame(b, p.getValue("target"));
			DbRelationDef rel = db.getRelation("TPin-target");
			// Undo rebuilds the relation index as well as the field, so B again lists the pin as
			// related.
			assertEquals(List.of(p), AUtil.linkedList(rel.getRelated(b, false)));
			assertSame(p, db.getByKeyStr(TPin.class, "A|1"));
		}

		@Test
		void cancelRollsBack() {
			Db db = newDb();
			TPart a = db.add(new TPart("A"));
			db.getHistory().reset();
			try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Tmp")) {
				a.setName("Z");
				// After cancel, closing the transaction rolls the rename back and records nothing
				// in the history.
				t.cancel();
			}
			assertEquals("A", a.getName());
			assertEquals(0, db.getHistory().getSize());
		}
	}

	@Nested
	class Keys {
		@Test
		void keyStringsFindObjectsAndFollowRenames() {
			Db db = newDb();
			TPart a = db.add(new TPart("A"));
			TPin p = db.add(new TPin(a, "1"));
			assertEquals("A|1", p.getKeyStr());
			assertSame(p, db.getByKeyStr(TPin.class, "A|1"));
			assertSame(a, db.get("TPart", "A"));

			a.setName("B");
			assertSame(p, db.getByKeyStr(TPin.class, "B|1"));
			assertNull(db.getByKeyStr(TPin.class, "A|1"));

			TPart other = db.add(new TPart("C"));
			// Renaming C to B would duplicate the key of an existing part, so setValue refuses,
			// returns false and leaves the name unchanged.
			assertFalse(other.setValue("name", "B"));
			assertEquals("C", other.getName());
		}
	}

	@Nested
	class SoftFields {
		@Test
		void softFieldSetByNameReadsBackAndUndoes() {
			Db db = newDb();
			TPart a = db.add(new TPart("A"));
			// "tech.note" is not a declared field, so setting it by name creates a soft field on
			// the class.
			assertTrue(a.setValue("tech.note", "hello"));
			assertEquals("hello", a.getValue("tech.note"));
			assertEquals("hello", a.getValue("tech.note", String.class));
			DbFieldDef fd = db.getDbClass(TPart.class).getField("tech.note");
			assertTrue(fd.getIsSoft());

			assertTrue(fd.setValueFromString(a, "again"));
			assertEquals("again", a.getStringValue("tech.note"));
			// The unset happens outside any explicit transaction, yet the undo below still
			// restores "again".
			a.unsetSoftValue("tech.note");
			assertNull(a.getValue("tech.note"));
			db.getHistory().undo();
			assertEquals("again", a.getValue("tech.note"));
		}
	}

	@Nested
	class FileRead {
		@Test
		void readerResolvesReferencesAndKeys() {
			Db db = newDb();
			db.addDbClass(TPin.class);
			// The pin comes before the parts it points to by id, so the reader must resolve
			// references after the whole file is read. The soft element's type turns the text 7
			// into a Long.
			String xml = "<Db version=\"1.0\">"
					+ "<TPin id=\"3\" name=\"1\" part=\"1\" target=\"2\"><soft n=\"tech.n\" t=\"java.lang.Long\">7</soft></TPin>"
					+ "<TPart id=\"1\" name=\"A\" width=\"10\"/><TPart id=\"2\" name=\"B\"/></Db>";
			DbReader r = new DbReader(db);
			assertTrue(r.read(new java.io.ByteArrayInputStream(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8))));
			TPin p = db.getByKeyStr(TPin.class, "A|1");
			assertNotNull(p);
			assertSame(db.getByKeyStr(TPart.class, "B"), p.getValue("target"));
			assertEquals(10L, db.getByKeyStr(TPart.class, "A").getValue("width"));
			assertEquals(7L, p.getValue("tech.n"));
			assertEquals(new Db.Version(1, 0), r.getReadDbVersion());
			// Loading a file does not mark the database dirty.
			assertFalse(db.getDirty());
		}
	}

	@Nested
	class Events {
		@Test
		void eventsReachListeners() {
			Db db = newDb();
			List<String> seen = new ArrayList<>();
			DbClass dbc = db.getDbClass(TPart.class);
			dbc.addObjectListener(new DbClass.DbObjectAdapter() {
				@Override
				public void addedObject(DbClass.ObjectAdd add) {
					seen.add("added " + add.getDbObject().getKeyStr());
				}

				@Override
				public void changedObject(DbClass.ObjectChange change) {
					seen.add("changed " + change.getField().getName() + " " + change.getOldValue() + "->"
							+ change.getNewValue());
				}

				@Override
				public void removedObject(DbClass.ObjectRemove remove) {
					seen.add("removed " + remove.getDbObject().getKeyStr());
				}
			}, DbClass.DbObjectEventType.getUpdated());
			db.addDbClass(TPin.class);
			db.getRelation("TPin-target").addRelationListener(new DbRelationDef.DbRelationAdapter() {
				@Override
				public void related(DbRelationDef.RelationChange change) {
					seen.add("related " + change.getLeft().getKeyStr() + "->" + change.getRight().getKeyStr());
				}
			}, DbRelationDef.RELATION_UPDATED);

			TPart a = db.add(new TPart("A"));
			a.setName("B");
			TPin p = db.add(new TPin(a, "1"));
			p.setValue("target", a);
			a.deleteFromDb();
			// Renaming A to B also renames the pin to "B|1". Only TPart events and related calls
			// are recorded, so the pin's own add and its removal with its owner leave no entry.
			assertEquals(List.of("added A", "changed name A->B", "related B|1->B", "removed B"), seen);

			seen.clear();
			// With listeners disabled, adding Q reaches no listener.
			db.setListenersEnabled(false);
			db.add(new TPart("Q"));
			assertTrue(seen.isEmpty());
		}
	}
}
