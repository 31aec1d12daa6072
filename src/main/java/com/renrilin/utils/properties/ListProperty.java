package com.renrilin.utils.properties;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * A comma separated list {@link Property}. Items are trimmed; empty items are skipped.
 */
public class ListProperty<Y> extends AProperty<List<Y>> {

	private final Function<String, ? extends Y> itemParser;

	private ListProperty(Function<String, ? extends Y> itemParser) {
		super();
		this.itemParser = Objects.requireNonNull(itemParser, "itemParser");
	}

	/**
	 * Makes the property held by the calling class's static field annotated with {@link Property}.
	 *
	 * @param itemParser converts one trimmed item
	 */
	public static <Y> ListProperty<Y> create(Function<String, ? extends Y> itemParser) {
		return new ListProperty<>(itemParser);
	}

	@Override
	protected List<Y> parse(String value) {
		// For example, "a, ,b," gives [a, b] and a blank value gives an empty list. The list is
		// unmodifiable, and itemParser failures are wrapped by getValue.
		return Arrays.stream(value.split(","))
				.map(String::trim)
				.filter(item -> !item.isEmpty())
				.<Y> map(this.itemParser)
				.toList();
	}
}
