package com.renrilin.utils;

import java.util.Locale;

/**
 * Operating system families; {@link #toString()} gives the lower-case name written to XML (e.g. os="macintosh").
 */
public enum Os {
	Windows,
	Macintosh,
	Linux,
	Other;

	@Override
	public String toString() {
		// A fixed locale keeps the lower-case XML value the same under every default locale.
		return name().toLowerCase(Locale.ENGLISH);
	}
}
