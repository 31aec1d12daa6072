package com.renrilin.utils.properties;

import java.util.Objects;

/**
 * An enum {@link Property}; the value is the constant's name.
 */
public class EnumProperty<E extends Enum<E>> extends AProperty<E> {

	private final Class<E> enumType;

	private EnumProperty(Class<E> enumType) {
		super();
		this.enumType = Objects.requireNonNull(enumType, "enumType");
	}

	/**
	 * Makes the property held by the calling class's static field annotated with {@link Property}.
	 */
	public static <E extends Enum<E>> EnumProperty<E> create(Class<E> enumType) {
		return new EnumProperty<>(enumType);
	}

	public Class<E> getEnumType() {
		return this.enumType;
	}

	@Override
	protected E parse(String value) {
		// Must match a constant's name exactly, case included. An unknown name throws, and
		// getValue rethrows it as IllegalArgumentException.
		return Enum.valueOf(this.enumType, value);
	}
}
