/*
 * Turns the given fingerprint strings into trust managers, or into a single rejecting manager when
 * none are given. It keeps the strings as an unmodifiable set, which alone drives getFingerPrints,
 * equals and hashCode.
 */
package com.renrilin.ssl;

import io.netty.handler.ssl.util.FingerprintTrustManagerFactory;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for providing the ability to trust a certificate by fingerprint when considering if a chain
 * has a trusted root.  This was implemented using Netty's {@link FingerprintTrustManagerFactory}
 */
public class WhitelistTrustManagerProvider extends BaseTrustManagerProvider {

	public static final String WHITELIST_TRUST_MANAGER = "Whitelist";
	private final List<X509TrustManager> fingerprintTrustManagers;
	private final Set<String> fingerPrints;

	public WhitelistTrustManagerProvider(String... whitelistedFingerprints){
		// Set.of throws on duplicate or null arguments, so passing the same fingerprint twice
		// fails here but not through the collection constructor.
		this(Set.of(whitelistedFingerprints));
	}

	public WhitelistTrustManagerProvider(Collection<String> whitelistedFingerprints){
		// Set.copyOf drops duplicates. Strings are compared as written, so "AB:CD" and "ABCD"
		// count as different fingerprints for equality.
		this.fingerPrints = Set.copyOf(whitelistedFingerprints);
		if (whitelistedFingerprints.isEmpty()) {
			// Without fingerprints nothing is trusted
			fingerprintTrustManagers = List.of(new NonTrustingTrustManager("no finger prints configured"));
		} else {
			FingerprintTrustManagerFactory trustManagerFactory = new FingerprintTrustManagerFactory(whitelistedFingerprints);
			fingerprintTrustManagers = filterToX509(trustManagerFactory.getTrustManagers());
		}
	}

	public Collection<String> getFingerPrints() {
		return fingerPrints;
	}

	@Override
	public String getName() {
		return WHITELIST_TRUST_MANAGER;
	}

	@Override
	public List<X509TrustManager> getTrustManagers() {
		return fingerprintTrustManagers;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof WhitelistTrustManagerProvider)) return false;
		WhitelistTrustManagerProvider that = (WhitelistTrustManagerProvider) o;
		return Objects.equals(fingerPrints, that.fingerPrints);
	}

	@Override
	public int hashCode() {
		return Objects.hash(fingerPrints);
	}
}
