/*
 * Finds annotations through reflection. One pair of lookups returns the first JavaBean property
 * whose getter carries an annotation, another returns a class annotation by walking up the
 * superclass chain, and a mapper turns that annotation into an optional value; the Object
 * overloads only delegate with the runtime class.
 */
package com.renrilin.reflect;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.function.Function;

public class AnnotationUtil {

	@SuppressWarnings("rawtypes")
	public static <T extends Annotation> PropertyDescriptor findAnnotatedGetterProperty(Class<?> klass, Class<T> annotationClass)
			throws IntrospectionException {
		// Without a stop class the introspector also lists inherited properties, including the one
		// read by getClass.
		java.beans.BeanInfo beanInfo = Introspector.getBeanInfo(klass);
		for (PropertyDescriptor desc : beanInfo.getPropertyDescriptors()) {
			Method getter = desc.getReadMethod();
			// write-only properties have no getter
			if (getter != null && getter.getAnnotation(annotationClass) != null) {
				return desc;
			}
		}
		// Null, not an exception, when no getter carries the annotation.
		return null;
	}

	public static <T extends Annotation> PropertyDescriptor findAnnotatedGetterProperty(Object obj, Class<T> annotationClass)
			throws IntrospectionException {
		return findAnnotatedGetterProperty(obj.getClass(), annotationClass);
	}

	public static <T extends Annotation> T getClassAnnotation(Class<?> clazz, Class<T> annotationClass) {
		if (clazz.isAnnotationPresent(annotationClass)) {
			return clazz.getAnnotation(annotationClass);
		} else if (clazz.getSuperclass() == null) {
			return null;
		} else {
			// Recurses until Object, whose superclass is null; interfaces are not searched.
			return getClassAnnotation(clazz.getSuperclass(), annotationClass);
		}
	}

	public static <T extends Annotation> T getClassAnnotation(Object object, Class<T> annotationClass) {
		return getClassAnnotation(object.getClass(), annotationClass);
	}

	public <T extends Annotation, R> Optional<R> getClassAnnotationValue(Object object, Class<T> annotationClass, Function<T, R> valueMapper) {
		return Optional.ofNullable(getClassAnnotation(object, annotationClass)).map(valueMapper);
	}
}
