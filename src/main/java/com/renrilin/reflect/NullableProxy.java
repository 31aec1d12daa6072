package com.renrilin.reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * This is a proxy that can protect a service from being used after close. After {@code clear} is called the proxied object
 * is no longer referenced and every call on the proxy throws {@link IllegalStateException}.
 * 
 * @param <T> type of proxy object
 */
public class NullableProxy<T> {

	public static <T> NullableProxy<T> create(T proxiedObj, Class<T> interfaze) {
		NullableInvocationHandler<T> handler = new NullableInvocationHandler<T>(proxiedObj);
		// The proxy implements only interfaze, which must be an interface, and is defined in
		// interfaze's class loader.
		T proxy = (T) Proxy.newProxyInstance(interfaze.getClassLoader(), new Class[] { interfaze }, handler);
		return new NullableProxy<T>(proxy, handler);
	}

	private final T proxy;
	private final NullableInvocationHandler<T> invokeHandler;

	private NullableProxy(T proxy, NullableInvocationHandler<T> invokeHandler) {
		this.proxy = proxy;
		this.invokeHandler = invokeHandler;
	}

	/**
	 * The proxy object that handles all of the invocations.
	 * 
	 * @return the proxy object
	 */
	public T get() {
		return proxy;
	}

	/**
	 * This will remove all references of the underlying object, so the proxy from {@link #get()} will no longer be valid. Calls on the proxy after clear will throw IllegalStateException.
	 */
	public void clear() {
		invokeHandler.clear();
	}

	private static class NullableInvocationHandler<T> implements InvocationHandler {
		/**
		 * Volatile so that a clear() on one thread is seen by calls made on other threads.
		 */
		private volatile T proxiedObj;

		private NullableInvocationHandler(T proxiedObj) {
			this.proxiedObj = proxiedObj;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			try {
				// Proxy also routes equals, hashCode and toString here, so after clear those throw
				// too.
				if (proxiedObj == null) {
					throw new IllegalStateException();
				}
				Object rv = method.invoke(proxiedObj, args);
				// A fluent method returning the target itself gives back the proxy instead, so the
				// raw object does not escape clear().
				return (rv == proxiedObj) ? proxy : rv;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}

		public void clear() {
			this.proxiedObj = null;
		}
	}
}
