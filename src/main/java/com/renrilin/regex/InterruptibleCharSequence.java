package com.renrilin.regex;

/**
 * A CharSequence whose charAt fails once the reading thread is interrupted, so that a runaway regex over it can be
 * stopped. The failure is a RuntimeException caused by an InterruptedException, which {@code TimeLimiter} reports as
 * a timeout.
 */
public class InterruptibleCharSequence implements CharSequence {

	private final CharSequence inner;

	public InterruptibleCharSequence(CharSequence inner) {
		this.inner = inner;
	}

	@Override
	public char charAt(int index) {
		// isInterrupted does not clear the flag. Later reads keep failing, and the thread stays
		// interrupted for its caller.
		if (Thread.currentThread().isInterrupted()) {
			throw new RuntimeException(new InterruptedException("Interrupted while matching a regex"));
		}
		return inner.charAt(index);
	}

	@Override
	public int length() {
		return inner.length();
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		// Subsequences are wrapped too, so regex reads through them still stop on interrupt.
		return new InterruptibleCharSequence(inner.subSequence(start, end));
	}

	@Override
	public String toString() {
		return inner.toString();
	}
}
