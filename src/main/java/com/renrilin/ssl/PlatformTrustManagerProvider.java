/*
 * Picks the operating system's trust store at construction: macOS is checked first, then Windows,
 * and any other OS gets a single manager that rejects everything. The chosen list and a name with
 * an OS suffix are kept, and equality and hashing use only that name.
 */
package com.renrilin.ssl;

import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.List;
import java.util.Objects;

import javax.net.ssl.X509TrustManager;

public class PlatformTrustManagerProvider implements ITrustManagerProvider {

	private final List<X509TrustManager> trustManagers;
	private final String name;

	public static final String PLATFORM_TRUST_MANAGER = "Platform Trust Store";

	public PlatformTrustManagerProvider(ICode42CryptoFallback cryptoFallback) {
		if (SystemProperties.isOs(Os.Macintosh)){
			trustManagers = new MacTrustManagerProvider(cryptoFallback).getTrustManagers();
			name  = PLATFORM_TRUST_MANAGER + " (MacOs)";
		}else if (SystemProperties.isOs(Os.Windows)){
			trustManagers = new WindowsTrustManagerProvider(cryptoFallback).getTrustManagers();
			name  = PLATFORM_TRUST_MANAGER + " (Windows)";
		}else {
			// On Linux, for example, the name becomes "Platform Trust Store (No Trust)" and every
			// certificate check throws.
			trustManagers =  List.of(new NonTrustingTrustManager("No Platform Trust Manager Found"));
			name  = PLATFORM_TRUST_MANAGER + " (No Trust)";
		}			
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<X509TrustManager> getTrustManagers() {
		return trustManagers;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Two instances on the same OS are equal even if one Keychain load failed and left an
		// empty list.
		if (!(o instanceof PlatformTrustManagerProvider)) return false;
		PlatformTrustManagerProvider that = (PlatformTrustManagerProvider) o;
		return Objects.equals(name, that.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name);
	}
}
