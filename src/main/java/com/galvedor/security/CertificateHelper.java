package com.galvedor.security;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The certificates that signed the code: the chain of the signer of a class's code, found by the locator assigned
 * for the host (for an OSGi bundle the framework knows the signers), else from the class's code source.
 */
public final class CertificateHelper {

	/** Finds the signer certificate chain of the code of a class. */
	@FunctionalInterface
	public interface ICertificateLocator {
		/** @return the chain, signer first, or null when the code is not signed */
		X509Certificate[] getCertificates(Class<?> cls);
	}

	private static volatile ICertificateLocator locator;

	private CertificateHelper() {
	}

	/** Assign the locator of the host's bundle signers (null removes it). */
	public static void assignCertificateFromEclipseBundle(ICertificateLocator bundleLocator) {
		locator = bundleLocator;
	}

	/**
	 * @return the signer chain of the code of the class, or null when it is not signed
	 */
	public static X509Certificate[] getCodeSigningCertificates(Class<?> cls) {
		ICertificateLocator l = locator;
		X509Certificate[] certs = l != null ? l.getCertificates(cls) : null;
		if (certs != null)
			return certs;
		CodeSource cs = cls.getProtectionDomain().getCodeSource();
		Certificate[] all = cs != null ? cs.getCertificates() : null;
		List<X509Certificate> x = new ArrayList<>();
		if (all != null)
			for (Certificate c : all)
				if (c instanceof X509Certificate xc)
					x.add(xc);
		return x.isEmpty() ? null : x.toArray(new X509Certificate[0]);
	}

	/**
	 * Write certificates to a PEM file (replaced), one "BEGIN CERTIFICATE" block each, in order.
	 *
	 * @throws CertificateEncodingException when a certificate cannot be encoded
	 */
	public static void writeCertificates(File file, X509Certificate[] certs) throws IOException, CertificateEncodingException {
		StringBuilder b = new StringBuilder();
		Base64.Encoder enc = Base64.getMimeEncoder(64, new byte[] { '\n' });
		for (X509Certificate c : certs)
			b.append("-----BEGIN CERTIFICATE-----\n").append(enc.encodeToString(c.getEncoded())).append("\n-----END CERTIFICATE-----\n");
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null)
			Files.createDirectories(dir.toPath());
		Files.writeString(file.toPath(), b, StandardCharsets.US_ASCII);
	}
}
