package com.renrilin.utils;

import com.renrilin.exception.DebugRuntimeException;

import java.util.HashSet;
import java.util.Set;

/**
 * ClassFinder that locates implementations on the classpath of the given class or interface. If the class specified
 * actually is an implementation (non-interface), it will be returned itself.
 */
public class ImplementationFinder<T> extends ClassFinder<T>
{
	protected Class<T> rootClass;

	public ImplementationFinder(Class<T> rootClass)
	{
		if (rootClass == null)
		{
			throw new DebugRuntimeException("Invalid parameter; interfaceClass is null");
		}
		this.rootClass = rootClass;
	}

	@Override
	public Set<Class<? extends T>> getClasses()
	{
		// Copied into a mutable set so the root can be added and interfaces filtered out.
		final Set<Class<? extends T>> classes = new HashSet<>(reflections().getSubTypesOf(rootClass));
		// A concrete root returns itself, while an interface root is removed again on the next
		// line. Abstract classes are kept.
		classes.add(rootClass);
		classes.removeIf(Class::isInterface);
		return classes;
	}
}
