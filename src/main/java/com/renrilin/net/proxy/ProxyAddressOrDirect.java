package com.renrilin.net.proxy;

import com.google.common.net.HostAndPort;

import java.util.Objects;
import java.util.Optional;

/**
 * One way to reach a server: through the proxy at an address, or directly.
 */
public final class ProxyAddressOrDirect {

	/**
	 * Every direct() call returns this one instance. Equality goes by the Optional, so any two
	 * direct values would be equal anyway.
	 */
	private static final ProxyAddressOrDirect DIRECT = new ProxyAddressOrDirect(Optional.empty());

	private final Optional<HostAndPort> proxyAddress;

	private ProxyAddressOrDirect(Optional<HostAndPort> proxyAddress) {
		this.proxyAddress = proxyAddress;
	}

	public static ProxyAddressOrDirect direct() {
		return DIRECT;
	}

	public static ProxyAddressOrDirect proxy(HostAndPort proxyAddress) {
		return new ProxyAddressOrDirect(Optional.of(Objects.requireNonNull(proxyAddress, "proxyAddress")));
	}

	/**
	 * @return the proxy to go through; empty means a direct connection
	 */
	public Optional<HostAndPort> getProxyAddress() {
		return proxyAddress;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ProxyAddressOrDirect)) return false;
		return proxyAddress.equals(((ProxyAddressOrDirect) o).proxyAddress);
	}

	@Override
	public int hashCode() {
		return proxyAddress.hashCode();
	}

	@Override
	public String toString() {
		// Uses the same "PROXY host:port" and "DIRECT" forms that a PAC answer uses.
		return proxyAddress.map(address -> "PROXY " + address).orElse("DIRECT");
	}
}
