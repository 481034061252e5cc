package com.velvevik.orbit.iov;

/**
 * A width and height in database units. For a side of the IO view the width is the length along
 * the side, whatever its direction.
 */
class Dim2D {

	private final long mWidth;
	private final long mHeight;

	public Dim2D(long width, long height) {
		mWidth = width;
		mHeight = height;
	}

	public long getWidth() {
		return mWidth;
	}

	public long getHeight() {
		return mHeight;
	}

	@Override
	public String toString() {
		return String.format("%dx%d", mWidth, mHeight);
	}
}
