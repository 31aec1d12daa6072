package com.renrilin.utils;

import java.util.Set;

import org.reflections.Reflections;
import org.reflections.scanners.Scanners;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

/**
 * Finds classes of this library's packages on the classpath. The classpath is scanned once, on first use.
 */
public abstract class ClassFinder<T>
{
	private static final String ROOT_PACKAGE = "com.renrilin";

	/**
	 * Shared by every subclass, so the classpath is scanned at most once per class loader.
	 */
	private static Reflections reflections;

	public abstract Set<Class<? extends T>> getClasses();

	protected Reflections reflections()
	{
		// The lock is on ClassFinder.class rather than on an instance, so concurrent first callers
		// from different subclasses still build only one scanner.
		synchronized (ClassFinder.class)
		{
			if (reflections == null)
			{
				// Only subtype relations are indexed, and only for classes under ROOT_PACKAGE.
				reflections = new Reflections(new ConfigurationBuilder()
						.forPackage(ROOT_PACKAGE)
						.filterInputsBy(new FilterBuilder().includePackage(ROOT_PACKAGE))
						.setScanners(Scanners.SubTypes));
			}
			return reflections;
		}
	}
}
