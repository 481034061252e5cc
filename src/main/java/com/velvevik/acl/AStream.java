/*
 * Wraps a java.util.stream.Stream and forwards each Stream method it overrides to it.
 * Object-valued intermediate operations are re-wrapped so a chain keeps the extra factories' type,
 * while primitive mappings and terminal operations hand back the plain results. Apart from the
 * array and index-range factories, every factory funnels into of(Iterator), which adapts the
 * iterator into an ordered, sequential spliterator of unknown size, so items are pulled lazily as
 * the terminal operation asks for them. zip, zipWithIndex and sliding take iterators of the
 * streams passed in, which counts as a terminal operation on them, so those streams cannot be used
 * again.
 */
package com.velvevik.acl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;
import java.util.stream.Collector;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

//!
//! A Stream with more ways to make one: from arrays, iterables, iterators, an index range, a
//! has-next/next pair; and zip, zipWithIndex and sliding windows.
//!
public class AStream<T> implements Stream<T> {
	/**
	 * The wrapped pipeline. As with any Stream, once an operation has been called on it, it cannot
	 * be operated on again, so a wrapper is spent as soon as one of its methods has run.
	 */
	protected final Stream<T> mStream;

	/**
	 * Protected: instances come only from the static factories and from the re-wrapping operations
	 * below.
	 */
	protected AStream(Stream<T> stream) {
		mStream = stream;
	}

	// ------------------------------------------------------------------ factories

	@SafeVarargs
	public static <T> AStream<T> of(T... items) {
		return new AStream<>(Arrays.stream(items));
	}

	public static <T> AStream<T> of(Iterable<? extends T> items) {
		// Takes a fresh iterator from items, so a Collection can be streamed again by calling this
		// again.
		return of(items.iterator());
	}

	public static <T> AStream<T> of(IterableIterator<? extends T> items) {
		// Read as an Iterator, so the stream starts wherever that iterator currently stands and
		// uses it up.
		return of((Iterator<? extends T>) items);
	}

	public static <T> AStream<T> of(Iterator<? extends T> itr) {
		// The anonymous iterator only narrows Iterator<? extends T> to Iterator<T> without an
		// unchecked cast; it forwards both calls unchanged.
		Spliterator<T> sp = Spliterators.spliteratorUnknownSize(new Iterator<T>() {
			@Override
			public boolean hasNext() {
				return itr.hasNext();
			}

			@Override
			public T next() {
				return itr.next();
			}
		}, Spliterator.ORDERED);
		// false makes the stream sequential; the ORDERED flag keeps findFirst, limit and
		// forEachOrdered in the iterator's order.
		return new AStream<>(StreamSupport.stream(sp, false));
	}

	//!
	//! get.apply(i) for i from first to last, both included
	//!
	public static <T> AStream<T> of(int first, int last, IntFunction<? extends T> get) {
		// rangeClosed includes last, and first greater than last gives an empty stream. Example:
		// of(1, 3, i -> i * 10) gives 10, 20, 30.
		return new AStream<T>(IntStream.rangeClosed(first, last).mapToObj(get));
	}

	//!
	//! next.get() while hasNext.getAsBoolean()
	//!
	public static <T> AStream<T> of(BooleanSupplier hasNext, Supplier<? extends T> next) {
		// The spliterator calls hasNext before each next, and next tests the supplier again, so
		// hasNext is evaluated twice per item: it must give the same answer on repeated calls
		// without advancing anything.
		return of(new Iterator<T>() {
			@Override
			public boolean hasNext() {
				return hasNext.getAsBoolean();
			}

			@Override
			public T next() {
				// Guards a direct next() past the end so it throws instead of calling the next
				// supplier.
				if (!hasNext.getAsBoolean())
					throw new NoSuchElementException();
				return next.get();
			}
		});
	}

	//!
	//! pairs of the items of a and b at the same position, as long as both have items
	//!
	public static <A, B> AStream<APair<A, B>> zip(Stream<A> a, Stream<B> b) {
		// Both iterators are taken at once, so a and b count as used from this call on, even
		// before the result is read.
		Iterator<A> ia = a.iterator();
		Iterator<B> ib = b.iterator();
		return of(new Iterator<APair<A, B>>() {
			@Override
			public boolean hasNext() {
				// Ends with the shorter stream: with a = 1, 2, 3 and b = x, y the pairs are (1,
				// x), (2, y), and a's third item is never paired.
				return ia.hasNext() && ib.hasNext();
			}

			@Override
			public APair<A, B> next() {
				// a's item is taken before b's; hasNext must have been true, otherwise an inner
				// next() throws.
				return APair.create(ia.next(), ib.next());
			}
		});
	}

	//!
	//! each item with its position (from 0)
	//!
	public static <T> AStream<APair<T, Long>> zipWithIndex(Stream<T> s) {
		// With input a, b the result is (a, 0), (b, 1); the index is a long, so it does not wrap
		// at the int limit.
		Iterator<T> it = s.iterator();
		return of(new Iterator<APair<T, Long>>() {
			// One counter per returned iterator; mIdx++ hands out the current value, then raises
			// it.
			long mIdx = 0;

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public APair<T, Long> next() {
				return APair.create(it.next(), mIdx++);
			}
		});
	}

	//!
	//! every run of size consecutive items: 1,2,3,4 with size 2 gives [1,2], [2,3], [3,4]
	//!
	public static <T> AStream<List<T>> sliding(Stream<T> s, int size) {
		Iterator<T> it = s.iterator();
		return of(new Iterator<List<T>>() {
			// Holds up to size items. next copies it and then drops the oldest, so consecutive
			// windows overlap by size - 1 items.
			final ArrayDeque<T> mWindow = new ArrayDeque<>();

			private void fill() {
				// Tops the window up to size from the input; at the end of the input it stays
				// short.
				while (mWindow.size() < size && it.hasNext())
					mWindow.addLast(it.next());
			}

			@Override
			public boolean hasNext() {
				fill();
				// Trace 1, 2, 3, 4 with size 2: window [1,2] is returned, leaving [2]; fill makes
				// [2,3], then [3,4]; afterwards only [4] remains, so iteration ends. An input
				// shorter than size yields no windows.
				return mWindow.size() == size;
			}

			@Override
			public List<T> next() {
				if (!hasNext())
					throw new NoSuchElementException();
				// A copy, because mWindow keeps changing after this list has been returned.
				List<T> l = new ArrayList<>(mWindow);
				// Dropping only the oldest item makes the next window start one position later.
				mWindow.removeFirst();
				return l;
			}
		});
	}

	// ------------------------------------------------------------------ Stream

	@Override
	public AStream<T> filter(Predicate<? super T> predicate) {
		// The new wrapper's stream is built from mStream, so mStream is linked and spent, and the
		// chain continues on the returned AStream.
		return new AStream<>(mStream.filter(predicate));
	}

	@Override
	public <R> AStream<R> map(Function<? super T, ? extends R> mapper) {
		return new AStream<R>(mStream.map(mapper));
	}

	@Override
	public IntStream mapToInt(ToIntFunction<? super T> mapper) {
		// Primitive mappings return the plain IntStream, LongStream or DoubleStream, leaving the
		// AStream type behind.
		return mStream.mapToInt(mapper);
	}

	@Override
	public LongStream mapToLong(ToLongFunction<? super T> mapper) {
		return mStream.mapToLong(mapper);
	}

	@Override
	public DoubleStream mapToDouble(ToDoubleFunction<? super T> mapper) {
		return mStream.mapToDouble(mapper);
	}

	@Override
	public <R> AStream<R> flatMap(Function<? super T, ? extends Stream<? extends R>> mapper) {
		return new AStream<R>(mStream.flatMap(mapper));
	}

	@Override
	public IntStream flatMapToInt(Function<? super T, ? extends IntStream> mapper) {
		return mStream.flatMapToInt(mapper);
	}

	@Override
	public LongStream flatMapToLong(Function<? super T, ? extends LongStream> mapper) {
		return mStream.flatMapToLong(mapper);
	}

	@Override
	public DoubleStream flatMapToDouble(Function<? super T, ? extends DoubleStream> mapper) {
		return mStream.flatMapToDouble(mapper);
	}

	@Override
	public AStream<T> distinct() {
		return new AStream<>(mStream.distinct());
	}

	@Override
	public AStream<T> sorted() {
		return new AStream<>(mStream.sorted());
	}

	@Override
	public AStream<T> sorted(Comparator<? super T> comparator) {
		return new AStream<>(mStream.sorted(comparator));
	}

	@Override
	public AStream<T> peek(Consumer<? super T> action) {
		return new AStream<>(mStream.peek(action));
	}

	@Override
	public AStream<T> limit(long maxSize) {
		return new AStream<>(mStream.limit(maxSize));
	}

	@Override
	public AStream<T> skip(long n) {
		return new AStream<>(mStream.skip(n));
	}

	@Override
	public void forEach(Consumer<? super T> action) {
		// Terminal operations forward unchanged and consume mStream.
		mStream.forEach(action);
	}

	@Override
	public void forEachOrdered(Consumer<? super T> action) {
		mStream.forEachOrdered(action);
	}

	@Override
	public Object[] toArray() {
		return mStream.toArray();
	}

	@Override
	public <A> A[] toArray(IntFunction<A[]> generator) {
		return mStream.toArray(generator);
	}

	@Override
	public T reduce(T identity, BinaryOperator<T> accumulator) {
		return mStream.reduce(identity, accumulator);
	}

	@Override
	public Optional<T> reduce(BinaryOperator<T> accumulator) {
		return mStream.reduce(accumulator);
	}

	@Override
	public <U> U reduce(U identity, BiFunction<U, ? super T, U> accumulator, BinaryOperator<U> combiner) {
		return mStream.reduce(identity, accumulator, combiner);
	}

	@Override
	public <R> R collect(Supplier<R> supplier, BiConsumer<R, ? super T> accumulator, BiConsumer<R, R> combiner) {
		return mStream.collect(supplier, accumulator, combiner);
	}

	@Override
	public <R, A> R collect(Collector<? super T, A, R> collector) {
		return mStream.collect(collector);
	}

	@Override
	public Optional<T> min(Comparator<? super T> comparator) {
		return mStream.min(comparator);
	}

	@Override
	public Optional<T> max(Comparator<? super T> comparator) {
		return mStream.max(comparator);
	}

	@Override
	public long count() {
		return mStream.count();
	}

	@Override
	public boolean anyMatch(Predicate<? super T> predicate) {
		return mStream.anyMatch(predicate);
	}

	@Override
	public boolean allMatch(Predicate<? super T> predicate) {
		return mStream.allMatch(predicate);
	}

	@Override
	public boolean noneMatch(Predicate<? super T> predicate) {
		return mStream.noneMatch(predicate);
	}

	@Override
	public Optional<T> findFirst() {
		return mStream.findFirst();
	}

	@Override
	public Optional<T> findAny() {
		return mStream.findAny();
	}

	@Override
	public Iterator<T> iterator() {
		// Taking the iterator is itself terminal, so no other operation on this stream may follow.
		return mStream.iterator();
	}

	@Override
	public Spliterator<T> spliterator() {
		return mStream.spliterator();
	}

	@Override
	public boolean isParallel() {
		return mStream.isParallel();
	}

	@Override
	public AStream<T> sequential() {
		return new AStream<>(mStream.sequential());
	}

	@Override
	public AStream<T> parallel() {
		return new AStream<>(mStream.parallel());
	}

	@Override
	public AStream<T> unordered() {
		return new AStream<>(mStream.unordered());
	}

	@Override
	public AStream<T> onClose(Runnable closeHandler) {
		// The handler is registered on the wrapped pipeline and runs when close() reaches that
		// pipeline.
		return new AStream<>(mStream.onClose(closeHandler));
	}

	@Override
	public void close() {
		// Closing runs the handlers registered through onClose on the pipeline.
		mStream.close();
	}
}
