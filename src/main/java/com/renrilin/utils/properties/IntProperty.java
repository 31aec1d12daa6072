package com.renrilin.utils.properties;

/**
 * An int {@link Property}.
 */
public class IntProperty extends AProperty<Integer> {

	private IntProperty() {
		super();
	}

	/**
	 * Makes the property held by the calling class's static field annotated with {@link Property}.
	 */
	public static IntProperty create() {
		return new IntProperty();
	}

	public int getValueAsPrimitive() {
		// Unboxing throws NullPointerException when the value is null.
		return getValue();
	}

	@Override
	protected Integer parse(String value) {
		// Decimal with an optional sign. Out-of-range text throws, and getValue wraps it.
		return Integer.valueOf(value);
	}
}
