package com.renrilin.utils.properties;

/**
 * A boolean {@link Property}.
 */
public class BooleanProperty extends AProperty<Boolean> {

	private BooleanProperty() {
		super();
	}

	public BooleanProperty(String name, boolean defaultValue) {
		super(name, String.valueOf(defaultValue));
	}

	/**
	 * Makes the property held by the calling class's static field annotated with {@link Property}.
	 */
	public static BooleanProperty create() {
		return new BooleanProperty();
	}

	public boolean getValueAsPrimitive() {
		// Unboxing throws NullPointerException when the value is null.
		return getValue();
	}

	@Override
	protected Boolean parse(String value) {
		// Any text but "true" (case ignored) gives false, so this never throws.
		return Boolean.valueOf(value);
	}
}
