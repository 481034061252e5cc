/*
 * Framework for comparing two versions of a database object. A subclass implements findDiffs to
 * produce Diff records, each tagged as an add, delete or modify of its owner. getDiffs wraps that
 * iterator through AIterableItr.itr for callers. Mergeable diffs also track whether applying the
 * change is unattempted, failed or complete: merge drives that state and calls the subclass's
 * _merge to do the actual work.
 */
package com.velvevik.orbit.diff_merge;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.DbObject;

import java.util.Iterator;
import java.util.List;

import javax.swing.Action;

public abstract class Compare<T extends DbObject> {

	public static abstract class Diff<T extends DbObject> implements Comparable<Diff<?>> {
		public static enum Type {
			ADD, DELETE, MODIFY,
		};

		protected T mOwner;
		protected Type mType;

		public Diff(T owner, Type type) {
			mOwner = owner;
			mType = type;
		}

		public Type getType() {
			return mType;
		}

		public T getOwner() {
			return mOwner;
		}

		public Class<? extends DbObject> getModifiedType() {
			return mOwner.getClass();
		}

		public abstract String getDesc();

		public abstract String getItemDesc();

		public abstract String getOldDesc();

		public abstract String getNewDesc();

		public abstract String getUserName();

		public String toString() {
			return getDesc();
		}

		public abstract List<Action> getActions();

		/**
		 * Orders diffs alphabetically by their getDesc text, so two diffs with identical
		 * descriptions compare as 0.
		 */
		@Override
		public int compareTo(Diff<?> other) {
			return getDesc().compareTo(other.getDesc());
		}


		public String getDbClass(){
			if (mOwner == null) {
				return "[Unknown]";
			}

			return mOwner.getClass().getSimpleName();

		}

	}

	public static abstract class Mergeable<T extends DbObject> extends Diff<T> {

		public enum State {
			Unattempted, Failed, Complete
		};

		protected State mState = State.Unattempted;
		protected String mMergeMessage = null;

		public Mergeable(T owner, Type type) {
			super(owner, type);
		}

		/**
		 * Unattempted and Failed both allow another try; only a completed merge blocks retrying.
		 */
		public boolean canMerge() {
			return mState != State.Complete;
		}

		protected abstract boolean _merge();

		/**
		 * Returns true only when _merge reports success; any Throwable from it is caught, stored
		 * as the merge message and turns the state to Failed instead of propagating.
		 */
		public boolean merge() {

			if (!canMerge()) {
				return false;
			}

			try {
				if (_merge()) {
					mState = State.Complete;
					return true;
				} else {
					mState = State.Failed;
					return false;
				}
			} catch (Throwable t) {
				String msg = ALog.appendThrowableToMessage(t, "Unexpected error during merge.");
				setMergeMessage(msg);
				mState = State.Failed;
				return false;
			}

		}

		public String getMergeMessage() {
			return mMergeMessage;
		}

		protected void setMergeMessage(String fmt, Object... args) {
			mMergeMessage = String.format(fmt, args);
		}
	}

	protected abstract Iterator<Diff<? extends DbObject>> findDiffs(CompareContext context, T orig, T updated);

	public IterableIterator<Diff<? extends DbObject>> getDiffs(CompareContext context, T orig, T updated) {
		return AIterableItr.itr(findDiffs(context, orig, updated));
	}

}
