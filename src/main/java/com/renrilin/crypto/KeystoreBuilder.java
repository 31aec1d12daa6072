package com.renrilin.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * Command-line tool that writes a JKS keystore holding one private key entry and its certificate
 * chain, sorted leaf first before it is stored.
 */
public class KeystoreBuilder {
	/**
	 * Create a PrivateKey object from the key data in the given file. Note this is a PKCS8 file and it is assumed to be
	 * an RSA key for now.
	 * 
	 * @param filename
	 *            Filename of the private key to read.
	 * @return PrivateKey object from the private key file.
	 * @throws Exception
	 */
	private PrivateKey getPrivateKey(String filename) throws Exception {
		File keyfile = new File(filename);

		// A missing or unreadable file returns null after printing a message, rather than
		// throwing.
		if (!keyfile.exists()) {
			System.err.println("Could not find private key file " + filename);
			return null;
		}

		if (!keyfile.canRead()) {
			System.err.println("Cannot read private key file " + filename);
			return null;
		}

		// The file is taken as raw DER bytes and nothing decodes PEM text here, so a PEM key fails
		// in generatePrivate with InvalidKeySpecException.
		byte[] encodedkey = new byte[(int) keyfile.length()];
		try (FileInputStream keystream = new FileInputStream(keyfile);) {
			keystream.read(encodedkey);
		}

		KeyFactory factory = KeyFactory.getInstance("RSA");
		PrivateKey key = factory.generatePrivate(new PKCS8EncodedKeySpec(encodedkey));
		return key;
	}

	/**
	 * Create a Certificate object from the certificate data in the given file.
	 * 
	 * @param filename
	 *            Filename of the certificate to read.
	 * @return X509Certificate object from the certificate file.
	 * @throws Exception
	 */
	private X509Certificate getCertificate(String filename) throws Exception {
		File keyfile = new File(filename);

		if (!keyfile.exists()) {
			System.err.println("Could not find certificate file " + filename);
			return null;
		}

		if (!keyfile.canRead()) {
			System.err.println("Cannot read certificate file " + filename);
			return null;
		}

		// generateCertificate takes one certificate, DER or PEM, from the start of the stream; any
		// further certificates in the same file are not read.
		try (FileInputStream keystream = new FileInputStream(keyfile);) {
			CertificateFactory certfactory = CertificateFactory.getInstance("X509");
			X509Certificate cert;
			cert = (X509Certificate) certfactory.generateCertificate(keystream);
			return cert;
		}
	}

	/**
	 * Sort the certificates in order from leaf to root.
	 * 
	 * @param certs
	 *            List of certificates to sort.
	 * @throws Exception
	 */
	private void sortCertificates(List<X509Certificate> certs) throws Exception {
		Map<X500Principal, X509Certificate> subjects = new HashMap<X500Principal, X509Certificate>();
		Map<X500Principal, X509Certificate> issuers = new HashMap<X500Principal, X509Certificate>();
		X509Certificate root = null;

		// locate root and index subject and issuer for all certs
		for (X509Certificate cert : certs) {
			if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
				if (root != null) {
					throw new SecurityException("Found multiple root certificates! ["
							+ root.getSubjectDN().getName() + ", " + cert.getSubjectDN().getName() + "]");
				}
				root = cert;
				// A self-issued root goes into subjects only and never into issuers, so the chain
				// walk below cannot place it a second time.
				subjects.put(cert.getSubjectX500Principal(), cert);
			} else {
				subjects.put(cert.getSubjectX500Principal(), cert);
				issuers.put(cert.getIssuerX500Principal(), cert);
			}
		}

		// if we didn't find a self issued cert, search for the one that isn't issued by anyone
		if (root == null) {
			// Without a self-signed cert, the top is the one whose issuer is not a subject in the
			// list, such as an intermediate signed by a CA that was not supplied.
			for (X509Certificate cert : certs) {
				if (!subjects.containsKey(cert.getIssuerX500Principal())) {
					if (root != null) {
						throw new SecurityException("Found multiple root certificates! ["
								+ root.getSubjectDN().getName() + ", " + cert.getSubjectDN().getName() + "]");
					} else {
						root = cert;
					}
				}
			}
		}

		// if we still didn't find a root, bail out
		if (root == null) {
			throw new SecurityException("Could not find root certificate!");
		}

		// put the root at the end of our list and build the chain
		System.err.println("Swapping " + certs.indexOf(root) + " with " + (certs.size() - 1));
		Collections.swap(certs, certs.indexOf(root), certs.size() - 1);

		// now try to build the rest of the chain
		X500Principal curr = root.getSubjectX500Principal();
		// Runs exactly size-1 times, so every certificate must lie on a single path down from the
		// root; a branch or an unrelated cert throws.
		for (int i = certs.size() - 2; i >= 0; i--) {
			if (issuers.containsKey(curr)) {
				X509Certificate next = issuers.get(curr);
				System.err.println("Swapping " + certs.indexOf(next) + " with " + i);
				Collections.swap(certs, certs.indexOf(next), i);
				curr = next.getSubjectX500Principal();
			} else {
				throw new SecurityException("Cert chain cannot be built: no issuer for cert with subject: "
						+ curr.getName());
			}
		}
	}

	/**
	 * Main driver for the program.
	 * 
	 * @param args
	 *            The arguments for the program. In order, the arguments are: filename of private key file, filename of
	 *            output keystore, alias for stored data, password for keystore, and the list of certificate files to
	 *            use.
	 */
	@NonFipsUsedThoughtfully(justification = "Keystore created out-of-band with Code42 server. - please update if you know more.")
	public static void main(String[] args) {
		// At least one certificate file must follow the four fixed arguments.
		if (args.length < 5) {
			System.err
					.println("Usage: KeystoreBuilder <private key file> <output keystore> <alias> <storepass> <cert file>+");
			System.exit(1);
		}

		String keyfile = args[0];
		String ksfile = args[1];
		String alias = args[2];
		String storepass = args[3];

		KeystoreBuilder builder = new KeystoreBuilder();

		List<X509Certificate> certs = new LinkedList<X509Certificate>();
		for (int i = 4; i < args.length; i++) {
			String certfile = args[i];
			try {
				certs.add(builder.getCertificate(certfile));
			} catch (Exception e) {
				System.err.println("Unable to read certificate in file " + certfile);
				e.printStackTrace();
				// Exit status -1 means an unreadable certificate, 1 means a usage error and 2
				// means any later failure.
				System.exit(-1);
			}
		}

		System.out.println("Generating keystore at " + ksfile + " with private key: " + keyfile
				+ ", " + certs.size() + " certificate(s)");

		try {
			KeyStore ks = KeyStore.getInstance("JKS");
			// load(null) initialises an empty keystore; without it setKeyEntry throws
			// KeyStoreException.
			ks.load(null);

			PrivateKey key = builder.getPrivateKey(keyfile);
			System.out.println("Read private key, algorithm: " + key.getAlgorithm() + ", format: "
					+ key.getFormat());
			// Must come before setKeyEntry, which takes the chain leaf first, with the key's own
			// certificate at index 0.
			builder.sortCertificates(certs);

			Certificate[] certarray = new Certificate[certs.size()];
			certs.toArray(certarray);
			// The entry password is the store password, so one password opens both.
			ks.setKeyEntry(alias, key, storepass.toCharArray(), certarray);

			try (FileOutputStream fout = new FileOutputStream(ksfile);) {
				ks.store(fout, storepass.toCharArray());
			}
		} catch (Exception e) {
			System.err.println("An exception has occured");
			e.printStackTrace();
			System.exit(2);
		}

	}
}
