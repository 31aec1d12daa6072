/*
 * Tests calling methods by name with MethodInvoker, and NullableProxy, which wraps a target behind
 * an interface until cleared. BankAccount gives both a small stateful target whose deposit can
 * fail and returns itself. The invoker matches arguments to parameters of type String, Object and
 * int, and finds getters from member names. Exceptions thrown by the invoked method reach the
 * caller unwrapped.
 */
package com.renrilin.reflect;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MethodInvokerTest {

	/**
	 * NullableProxy.create takes an interface type, so the proxy test works through this interface
	 * and not through BankAccount.
	 */
	public interface Account {
		Account deposit(String amount);

		long getBalance();
	}

	public static class BankAccount implements Account {
		private long balance;

		@Override
		public Account deposit(String amount) {
			// A non-numeric amount throws NumberFormatException from parseLong; zero or negative
			// amounts throw IllegalArgumentException.
			long value = Long.parseLong(amount);
			if (value <= 0) {
				throw new IllegalArgumentException("not a deposit: " + amount);
			}
			balance += value;
			// Returning this lets the proxy test check that the proxy, not the raw target, is
			// handed back.
			return this;
		}

		@Override
		public long getBalance() {
			return balance;
		}
	}

	@Test
	void invokesMethodsAndGettersByName() throws Throwable {
		BankAccount account = new BankAccount();
		assertSame(account, MethodInvoker.invoke(account, "deposit", new Object[] { "40" }));
		MethodInvoker.invoke(account, "deposit", new Object[] { "2" }); // from the method cache
		assertEquals(42L, MethodInvoker.get(account, "balance"));
		assertEquals(42L, MethodInvoker.invoke(account, "getBalance"));
		// The IllegalArgumentException from deposit reaches the caller as is, while an unknown
		// method name gives NoSuchMethodException.
		assertThrows(IllegalArgumentException.class, () -> MethodInvoker.invoke(account, "deposit", new Object[] { "-1" }));
		assertThrows(NoSuchMethodException.class, () -> MethodInvoker.invoke(account, "withdraw", new Object[] { "1" }));
		assertEquals(true, MethodInvoker.invoke(account, "equals", new Object[] { account }), "an Object parameter");
		assertEquals(false, MethodInvoker.invoke(account, "equals", new Object[] { null }));
		assertEquals("ello", MethodInvoker.invoke("hello", "substring", new Object[] { 1 }), "an int parameter");
		// toMember drops the set or get prefix and lowercases the first letter, giving
		// "firstName", but "URL" stays in capitals.
		assertEquals("firstName", MethodInvoker.toMember("setFirstName"));
		assertEquals("URL", MethodInvoker.toMember("getURL"));
		assertEquals("getFirstName", MethodInvoker.toGetter("firstName"));
	}

	@Test
	void nullableProxyRefusesUseAfterClear() {
		NullableProxy<Account> nullable = NullableProxy.create(new BankAccount(), Account.class);
		Account proxy = nullable.get();
		assertSame(proxy, proxy.deposit("5")); // a method returning the target hands back the proxy
		assertEquals(5, proxy.getBalance());
		assertThrows(IllegalArgumentException.class, () -> proxy.deposit("0"));
		// After clear, any call through the proxy throws IllegalStateException.
		nullable.clear();
		assertThrows(IllegalStateException.class, proxy::getBalance);
	}
}
