package com.renrilin.ssl;

import java.util.List;

import javax.net.ssl.X509TrustManager;

public interface ITrustManagerProvider {

	/**
	 * PlatformTrustManagerProvider compares instances by this value.
	 */
	String getName();

	/**
	 * Get the trust managers used to validate the path from a certificate to a trusted root.
	 * 
	 * @return A list of X509 trust managers
	 */
	List<X509TrustManager> getTrustManagers();
}
