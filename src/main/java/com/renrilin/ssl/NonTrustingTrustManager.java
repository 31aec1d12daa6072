/*
 * Rejects every chain, client or server, with a CertificateException naming the configured reason
 * and the leaf certificate's subject, and advertises no accepted issuers.
 */
package com.renrilin.ssl;

import io.netty.util.internal.EmptyArrays;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class NonTrustingTrustManager implements X509TrustManager {
	private final String reasonMessage;

	public NonTrustingTrustManager(String reasonMessage){		
		this.reasonMessage = reasonMessage;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// The leaf is read first, so a null or empty chain ends in NullPointerException or
		// ArrayIndexOutOfBoundsException instead of CertificateException.
		X509Certificate cert = chain[0];
		throw new CertificateException("Client certificate not trusted due to " + reasonMessage +  ": " + cert.getSubjectDN());
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		X509Certificate cert = chain[0];
		throw new CertificateException("Server certificate not trusted due to " + reasonMessage +  ": " + cert.getSubjectDN());
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return EmptyArrays.EMPTY_X509_CERTIFICATES;
	}
}
