package com.renrilin.reflect;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.beans.Introspector;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * Wrapper class to use Java reflection to call methods
 */
@SuppressWarnings("rawtypes")
public final class MethodInvoker {

	private static final Logger log = LoggerFactory.getLogger(MethodInvoker.class);

	/*
	 * holds a cache of method objects to prevent the requirement of doing expensive method lookups
	 */
	private static HashMap<String, Map<String, Method>> methodCache = new HashMap<String, Map<String, Method>>();

	private MethodInvoker() {};

	private static String getMethodName(Object target, String methodName) {
		return target.getClass().getName() + "." + methodName;
	};

	/**
	 * Invokes a method that takes no args
	 * 
	 * @param target the object to invoke the method on
	 * @param methodName the name of the method to invoke
	 * @return the returned object from the invoked method
	 */
	public static Object invoke(Object target, String methodName) throws Throwable {
		final Object[] params = {};
		return invoke(target, methodName, params);
	}

	/**
	 * @param target the object to invoke the method on
	 * @param methodName the name of the method to invoke
	 * @param params the parameters to pass to the called method
	 * @return the returned object from the invoked method
	 */
	public static Object invoke(Object target, String methodName, Object[] params) throws Throwable {
		Class[] paramTypes = buildParamTypes(params);

		if (log.isTraceEnabled()) {
			log.trace("methodName={}, flattened params={}", methodName, flattenParamTypes(paramTypes));
		}

		Method method = getMethod(target, methodName, paramTypes);
		if (method != null) {
			try {
				return method.invoke(target, params);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
		}
		return null;
	}

	/**
	 * Wrapper to invoke simple getter methods
	 * 
	 * @param target the object to invoke the method on
	 * @param memberName the name of the member whose getter is invoked
	 * @return the returned object from the invoked method
	 */
	public static Object get(Object target, String memberName) throws Throwable {
		String getter = toGetter(memberName);
		return invoke(target, getter);
	}

	/**
	 * Accepts a setter or getter method name and converts to a member name. (i.e. getFirstName/setFirstName -> firstName).
	 * Methods not following the JavaBean specification are only decapitalized.
	 * 
	 * @param method the name of the setter or getter method
	 * @return the member name
	 */
	public static String toMember(String method) {
		return stripPrefix(method);
	}

	/**
	 * Accepts a member name and converts to a getter method.
	 * 
	 * @param member the name of the member
	 * @return the method name
	 */
	public static String toGetter(String member) {
		return addPrefix("get", member);
	}

	private static Method getMethod(Object target, String methodName, Class[] paramTypes) throws NoSuchMethodException {
		Method method = null;
		String fullMethodName = MethodInvoker.getMethodName(target, methodName);

		synchronized (MethodInvoker.methodCache) {
			Map<String, Method> signatures = MethodInvoker.methodCache.get(fullMethodName);
			if (signatures != null) {
				method = signatures.get(flattenParamTypes(paramTypes));
			}
			if (method == null) {
				method = MethodUtils.getMatchingAccessibleMethod(target.getClass(), methodName, paramTypes);
				if (method == null) {
					throw new NoSuchMethodException(fullMethodName);
				}
				if (signatures == null) {
					signatures = new HashMap<String, Method>();
					MethodInvoker.methodCache.put(fullMethodName, signatures);
				}
				signatures.put(flattenParamTypes(paramTypes), method);
			}
		}

		return method;
	}

	private static Class[] buildParamTypes(Object[] params) {
		int num = params.length;
		Class[] paramTypes = new Class[num];
		for (int i = 0; i < num; i++) {
			paramTypes[i] = params[i] == null ? null : params[i].getClass();
		}
		return paramTypes;
	}

	private static String flattenParamTypes(Class[] paramTypes) {
		StringBuffer buffer = new StringBuffer();
		if (paramTypes != null && paramTypes.length != 0) {
			for (Class element : paramTypes) {
				buffer.append(element == null ? "null" : element.getName());
			}
		}
		return buffer.toString();
	}

	private static String stripPrefix(String s) {
		if (s.startsWith("set") || s.startsWith("get")) {
			s = s.substring(3);
		}
		return Introspector.decapitalize(s);
	}

	private static String addPrefix(String prefix, String s) {
		return prefix + s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	public static void main(String[] args) {}
}
