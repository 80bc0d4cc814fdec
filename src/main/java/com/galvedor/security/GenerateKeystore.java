package com.galvedor.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Makes key stores with a self-signed certificate, with the JDK alone (the certificate is DER-encoded here and signed
 * with {@link Signature}).
 */
public final class GenerateKeystore {
	private static final int VALIDITY_DAYS = 3650;
	private static final String SHA256_WITH_RSA = "1.2.840.113549.1.1.11", COMMON_NAME = "2.5.4.3", ORGANIZATION = "2.5.4.10",
			SUBJECT_ALT_NAME = "2.5.29.17";

	private GenerateKeystore() {
	}

	/**
	 * Make a PKCS12 key store holding a new RSA 2048 key with a self-signed certificate (SHA256withRSA, valid 10 years
	 * from now) for "CN=keyName, O=organization"; a host name as keyName is also its DNS subject alternative name.
	 *
	 * @param keyName      the name of the key: alias and common name
	 * @param organization the organization of the certificate
	 * @param password     the password of the key entry
	 */
	public static KeyStore generateSelfSignedX509Certificate(String keyName, String organization, char[] password) throws GeneralSecurityException, IOException {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair pair = g.generateKeyPair();
		byte[] algorithm = seq(oid(SHA256_WITH_RSA), new byte[] { 5, 0 });
		byte[] name = seq(set(seq(oid(ORGANIZATION), tlv(0x0c, organization.getBytes(StandardCharsets.UTF_8)))),
				set(seq(oid(COMMON_NAME), tlv(0x0c, keyName.getBytes(StandardCharsets.UTF_8)))));
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC).withNano(0);
		byte[] extensions = keyName.matches("[A-Za-z0-9*][A-Za-z0-9.-]*")
				? tlv(0xa3, seq(seq(oid(SUBJECT_ALT_NAME), tlv(0x04, seq(tlv(0x82, keyName.getBytes(StandardCharsets.US_ASCII)))))))
				: new byte[0];
		byte[] tbs = seq(tlv(0xa0, tlv(0x02, new byte[] { 2 })), tlv(0x02, new BigInteger(63, new SecureRandom()).add(BigInteger.ONE).toByteArray()),
				algorithm, name, seq(time(now.minusMinutes(5)), time(now.plusDays(VALIDITY_DAYS))), name, pair.getPublic().getEncoded(), extensions);
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(pair.getPrivate());
		s.update(tbs);
		byte[] sig = s.sign(), bits = new byte[sig.length + 1];
		System.arraycopy(sig, 0, bits, 1, sig.length);
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(seq(tbs, algorithm, tlv(0x03, bits))));
		cert.verify(pair.getPublic());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry(keyName, pair.getPrivate(), password, new Certificate[] { cert });
		return ks;
	}

	private static byte[] time(ZonedDateTime t) {
		boolean utc = t.getYear() >= 1950 && t.getYear() < 2050;
		return tlv(utc ? 0x17 : 0x18, DateTimeFormatter.ofPattern(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'").format(t).getBytes(StandardCharsets.US_ASCII));
	}

	private static byte[] oid(String dotted) {
		String[] p = dotted.split("\\.");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(Integer.parseInt(p[0]) * 40 + Integer.parseInt(p[1]));
		for (int i = 2; i < p.length; i++) {
			long v = Long.parseLong(p[i]);
			int shift = 63 - Long.numberOfLeadingZeros(v | 1);
			for (int s = shift / 7 * 7; s > 0; s -= 7)
				b.write((int) (v >> s) & 0x7f | 0x80);
			b.write((int) v & 0x7f);
		}
		return tlv(0x06, b.toByteArray());
	}

	private static byte[] seq(byte[]... parts) {
		return tlv(0x30, parts);
	}

	private static byte[] set(byte[]... parts) {
		return tlv(0x31, parts);
	}

	/** @return the DER element of a tag holding the parts (definite length) */
	private static byte[] tlv(int tag, byte[]... parts) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] p : parts)
			content.writeBytes(p);
		int n = content.size();
		ByteArrayOutputStream b = new ByteArrayOutputStream(n + 6);
		b.write(tag);
		if (n < 0x80)
			b.write(n);
		else {
			int bytes = (39 - Integer.numberOfLeadingZeros(n)) / 8;
			b.write(0x80 | bytes);
			for (int i = bytes; --i >= 0;)
				b.write(n >> (8 * i));
		}
		b.writeBytes(content.toByteArray());
		return b.toByteArray();
	}
}
