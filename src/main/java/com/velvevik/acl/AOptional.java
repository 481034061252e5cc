package com.velvevik.acl;

import java.util.Optional;
import java.util.function.Consumer;

//!
//! An Optional with an if-present / or-else chain:
//! AOptional.consume(opt).ifPresent(v -> ...).orElse(() -> ...)
//!
public class AOptional<T> {
	protected final Optional<T> mOptional;

	protected AOptional(Optional<T> optional) {
		mOptional = optional;
	}

	public static <T> AOptional<T> consume(Optional<T> optional) {
		return new AOptional<>(optional == null ? Optional.empty() : optional);
	}

	//!
	//! run consumer with the value when there is one
	//!
	public AOptional<T> ifPresent(Consumer<? super T> consumer) {
		mOptional.ifPresent(consumer);
		return this;
	}

	//!
	//! run action when there is no value
	//!
	public void orElse(Runnable action) {
		if (!mOptional.isPresent())
			action.run();
	}
}
