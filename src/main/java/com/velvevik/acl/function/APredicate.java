package com.velvevik.acl.function;

import java.util.function.Predicate;

//!
//! A predicate with a description (its toString), e.g. for a filter chooser.
//!
public class APredicate<T> implements Predicate<T> {
	protected final Predicate<T> mPredicate;
	protected final String mDescription;

	public APredicate(Predicate<T> predicate, String description) {
		mPredicate = predicate;
		mDescription = description;
	}

	public static <T> APredicate<T> create(Predicate<T> predicate, String description) {
		return new APredicate<>(predicate, description);
	}

	//!
	//! a predicate that is always value
	//!
	public static <T> APredicate<T> always(boolean value, String description) {
		return new APredicate<>(t -> value, description);
	}

	@Override
	public boolean test(T t) {
		return mPredicate.test(t);
	}

	@Override
	public String toString() {
		return mDescription;
	}
}
