package com.renrilin.utils.properties;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Objects;

/**
 * Base of the typed properties. The value is the system property of the property's name, else the default.
 *
 * A property made with no name (by a subclass's {@code create()}) remembers the class that made it; on first use it
 * finds the static field of that class which holds it and takes its name and default from the field's {@link Property}
 * annotation.
 */
abstract class AProperty<T> {

	private static final StackWalker STACK_WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

	/** Class whose static field holds this property; null when the name was given */
	private final Class<?> container;

	/** Set once, after defaultValue */
	private volatile String name;

	private volatile String defaultValue;

	AProperty(String name, String defaultValue) {
		this.container = null;
		this.name = Objects.requireNonNull(name, "name");
		this.defaultValue = defaultValue;
	}

	AProperty() {
		// The first frame outside the AProperty hierarchy is the class that called create(). If
		// there is no such frame, orElseThrow throws NoSuchElementException.
		this.container = STACK_WALKER.walk(frames -> frames.map(StackWalker.StackFrame::getDeclaringClass)
				.filter(c -> !AProperty.class.isAssignableFrom(c))
				.findFirst()
				.orElseThrow());
	}

	/**
	 * @param value the system property or default, trimmed; never null
	 */
	protected abstract T parse(String value);

	public String getPropertyName() {
		// A null name marks a property not yet resolved. Concurrent first uses may each resolve,
		// but they write the same values.
		if (this.name == null) {
			resolve();
		}
		return this.name;
	}

	public T getValue() {
		final String propertyName = getPropertyName();
		// Read on every call, so a changed system property takes effect at once. The default
		// applies only when the property is unset.
		String value = System.getProperty(propertyName, this.defaultValue);
		if (value == null) {
			return null;
		}
		value = value.trim();
		try {
			return parse(value);
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Invalid value for property " + propertyName + ": " + value, e);
		}
	}

	private void resolve() {
		for (Field field : this.container.getDeclaredFields()) {
			final Property property = field.getAnnotation(Property.class);
			// Skips fields that are unannotated, not static, or of a type that cannot hold this
			// instance, before reading any value.
			if (property == null || !Modifier.isStatic(field.getModifiers()) || !field.getType().isInstance(this)) {
				continue;
			}
			try {
				field.setAccessible(true);
				if (field.get(null) == this) {
					// The default is written before the name, because a non-null volatile name is
					// what makes other threads skip resolve.
					this.defaultValue = property.defaultToNull() ? null : property.defaultValue();
					this.name = property.name();
					return;
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Cannot read property field " + field, e);
			}
		}
		// Matching is by identity, so using the property during the container's static init,
		// before the field is assigned, ends here.
		throw new IllegalStateException("No static @Property field of " + this.container.getName()
				+ " holds this " + getClass().getSimpleName() + " (used before it was assigned?)");
	}
}
