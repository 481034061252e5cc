package com.velvevik.orbit.iov;

/**
 * A closed range [min, max] of database units; empty (invalid) while min > max, so a range started
 * at (Long.MAX_VALUE, Long.MIN_VALUE) grows to cover whatever is added.
 */
class Range {

	long min;
	long max;

	public Range(long min, long max) {
		this.min = min;
		this.max = max;
	}

	//! grows this range to cover other; an invalid other changes nothing
	public void add(Range other) {
		if (other == null || !other.isValid())
			return;
		min = Math.min(min, other.min);
		max = Math.max(max, other.max);
	}

	public boolean isValid() {
		return min <= max;
	}

	public long length() {
		return isValid() ? max - min : 0;
	}

	@Override
	public String toString() {
		return String.format("[%d,%d]", min, max);
	}
}
