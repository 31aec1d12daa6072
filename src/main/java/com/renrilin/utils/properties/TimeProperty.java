package com.renrilin.utils.properties;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * A duration {@link Property}, a whole number of the unit it is created with.
 */
public class TimeProperty extends AProperty<Long> {

	private final TimeUnit unit;

	private TimeProperty(TimeUnit unit) {
		super();
		this.unit = Objects.requireNonNull(unit, "unit");
	}

	/**
	 * Makes the property held by the calling class's static field annotated with {@link Property}.
	 *
	 * @param unit unit of the property's value
	 */
	public static TimeProperty create(TimeUnit unit) {
		return new TimeProperty(unit);
	}

	/**
	 * @return the value converted to the given unit (truncated), or null
	 */
	public Long getValue(TimeUnit unit) {
		final Long value = getValue();
		return value == null ? null : unit.convert(value, this.unit);
	}

	public long getMillis() {
		return getValue(TimeUnit.MILLISECONDS);
	}

	@Override
	protected Long parse(String value) {
		return Long.valueOf(value);
	}
}
