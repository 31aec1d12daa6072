/*
 * Decides hostname validity by first comparing the SHA-1 fingerprint of the peer's leaf
 * certificate against a configured set. A match accepts the host outright; otherwise the delegate
 * verifier decides. Fingerprints are parsed from hex once at construction, and a digest is taken
 * from the supplied factory on each verify call.
 */
package com.renrilin.ssl;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.ByteArray;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

public class WhitelistHostnameVerifier implements HostnameVerifier {

	/**
	 * A Set of byte arrays uses identity, so equal fingerprints are not merged and lookups must
	 * compare contents with Arrays.equals.
	 */
	private final Collection<byte[]> trustedFingerprints;
	private final HostnameVerifier delegateVerifier;
	private final Supplier<MessageDigest> sha1Factory;

	public WhitelistHostnameVerifier(Collection<String> trustedFingerprints) {
		// The public path uses Apache HttpClient's default hostname verifier and a new SHA-1
		// instance per call. The package-private constructor lets both be replaced.
		this(trustedFingerprints, SSLConnectionSocketFactory.getDefaultHostnameVerifier(), WhitelistHostnameVerifier::getSHA1);
	}

	private static MessageDigest getSHA1() {
		try {
			return MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform implementation is required to support SHA-1, so this should not happen.
			throw new DebugRuntimeException("Every implementation of the Java platform is required to support SHA-1, but somehow we couldn't get it.");
		}
	}

	WhitelistHostnameVerifier(Collection<String> trustedFingerprints, HostnameVerifier delegateVerifier, Supplier<MessageDigest> sha1Factory) {
		this.trustedFingerprints = trustedFingerprints.stream().map(this::fingerprintToBytes).collect(Collectors.toSet());
		this.delegateVerifier = delegateVerifier;
		this.sha1Factory = sha1Factory;
	}

	/**
	 * Colons are removed so fingerprints are accepted with or without separators.
	 */
	private byte[] fingerprintToBytes(String fingerprintAsHex) {
		return ByteArray.fromHex(fingerprintAsHex.replaceAll(":", ""));
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		try {
			X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
			// Hashes the DER encoding of the leaf, which is index 0 of the peer chain.
			byte[] fingerprint = sha1Factory.get().digest(cert.getEncoded());
			boolean isWhitelisted = trustedFingerprints.stream().anyMatch(trusted -> Arrays.equals(trusted, fingerprint));
			// A whitelisted certificate skips the hostname check entirely.
			return isWhitelisted || delegateVerifier.verify(hostname, session);
		}catch (SSLPeerUnverifiedException | CertificateEncodingException e) {
			// When the peer is unverified or the certificate cannot be encoded, the delegate alone
			// decides.
			return delegateVerifier.verify(hostname, session);
		}
	}
}
