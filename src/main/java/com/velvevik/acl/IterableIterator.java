package com.velvevik.acl;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

//!
//! An iterator that can also be used in a for-each loop (iterator() returns itself, so it can
//! be walked once). The stream-like operations consume this iterator; those returning an
//! IterableIterator are lazy.
//!
public interface IterableIterator<T> extends Iterator<T>, Iterable<T> {

	@Override
	default Iterator<T> iterator() {
		return this;
	}

	//!
	//! the remaining items as a sequential stream
	//!
	default Stream<T> stream() {
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(this, Spliterator.ORDERED), false);
	}

	//!
	//! the remaining items as a parallel stream
	//!
	default Stream<T> parallelStream() {
		return stream().parallel();
	}

	//!
	//! true when no item is left (consumes nothing)
	//!
	default boolean isEmpty() {
		return !hasNext();
	}

	//!
	//! the number of remaining items (consumes them)
	//!
	default int size() {
		return (int) count();
	}

	default Optional<T> reduce(BinaryOperator<T> accumulator) {
		return stream().reduce(accumulator);
	}

	default IterableIterator<T> filter(Predicate<? super T> predicate) {
		return new AIterableItr<>(stream().filter(predicate).iterator());
	}

	default <R> IterableIterator<R> map(Function<? super T, ? extends R> mapper) {
		return new AIterableItr<R>(stream().<R>map(mapper).iterator());
	}

	//!
	//! the items of the iterables that mapper gives for each item, in order
	//!
	default <R> IterableIterator<R> flatMap(Function<? super T, ? extends Iterable<? extends R>> mapper) {
		return new AIterableItr<R>(stream().<R>flatMap(t -> {
			Iterable<? extends R> items = mapper.apply(t);
			return items == null ? Stream.empty() : StreamSupport.stream(items.spliterator(), false);
		}).iterator());
	}

	//!
	//! the mapped items, null results left out
	//!
	default <R> IterableIterator<R> mapAndNonNull(Function<? super T, ? extends R> mapper) {
		return new AIterableItr<R>(stream().<R>map(mapper).filter(Objects::nonNull).iterator());
	}

	default IterableIterator<T> skip(long n) {
		return new AIterableItr<>(stream().skip(n).iterator());
	}

	default IterableIterator<T> limit(long n) {
		return new AIterableItr<>(stream().limit(n).iterator());
	}

	default IterableIterator<T> sorted() {
		return new AIterableItr<>(stream().sorted().iterator());
	}

	default IterableIterator<T> sorted(Comparator<? super T> comparator) {
		return new AIterableItr<>(stream().sorted(comparator).iterator());
	}

	default IterableIterator<T> distinct() {
		return new AIterableItr<>(stream().distinct().iterator());
	}

	default long count() {
		return AUtil.count((Iterator<T>) this);
	}

	default <R, A> R collect(Collector<? super T, A, R> collector) {
		return stream().collect(collector);
	}

	default Optional<T> findFirst() {
		return stream().findFirst();
	}

	default Optional<T> findAny() {
		return stream().findAny();
	}

	//!
	//! the only remaining item, empty when there are none or several
	//!
	default Optional<T> ifExactlyOne() {
		return AUtil.ifExactlyOne(stream());
	}

	default boolean anyMatch(Predicate<? super T> predicate) {
		return stream().anyMatch(predicate);
	}

	default boolean allMatch(Predicate<? super T> predicate) {
		return stream().allMatch(predicate);
	}

	default boolean noneMatch(Predicate<? super T> predicate) {
		return stream().noneMatch(predicate);
	}
}
