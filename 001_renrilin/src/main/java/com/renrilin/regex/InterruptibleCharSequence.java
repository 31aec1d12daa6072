package com.renrilin.regex;

/**
 * A CharSequence whose charAt fails once the reading thread is interrupted, so that a runaway regex over it can be
 * stopped.
 */
public class InterruptibleCharSequence implements CharSequence {

	private final CharSequence inner;

	public InterruptibleCharSequence(CharSequence inner) {
		this.inner = inner;
	}

	@Override
	public char charAt(int index) {
		if (Thread.currentThread().isInterrupted()) {
			throw new RuntimeException("Interrupted while matching a regex", new InterruptedException());
		}
		return inner.charAt(index);
	}

	@Override
	public int length() {
		return inner.length();
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return new InterruptibleCharSequence(inner.subSequence(start, end));
	}

	@Override
	public String toString() {
		return inner.toString();
	}
}
