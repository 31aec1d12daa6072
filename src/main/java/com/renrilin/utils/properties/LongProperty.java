package com.renrilin.utils.properties;

/**
 * A long {@link Property}.
 */
public class LongProperty extends AProperty<Long> {

	private LongProperty() {
		super();
	}

	/**
	 * Makes the property held by the calling class's static field annotated with {@link Property}.
	 */
	public static LongProperty create() {
		return new LongProperty();
	}

	public long getValueAsPrimitive() {
		// Unboxing throws NullPointerException when the value is null.
		return getValue();
	}

	@Override
	protected Long parse(String value) {
		// Decimal with an optional sign. Out-of-range text throws, and getValue wraps it.
		return Long.valueOf(value);
	}
}
