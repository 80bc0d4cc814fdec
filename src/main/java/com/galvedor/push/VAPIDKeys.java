package com.galvedor.push;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

/**
 * VAPID keys of Web Push (RFC 8292): an EC key pair on the P-256 curve, written as web push expects it, in URL-safe
 * Base64 without padding: the public key as the uncompressed point (65 bytes: 0x04, X, Y), the private key as its
 * 32-byte secret value.
 */
public final class VAPIDKeys {

	private VAPIDKeys() {
	}

	/**
	 * Generate a new key pair.
	 *
	 * @return the public key (index 0) and the private key (index 1)
	 */
	public static String[] generateKeys() {
		KeyPair pair;
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
			g.initialize(new ECGenParameterSpec("secp256r1"));
			pair = g.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("EC P-256 keys are not available", e);
		}
		ECPublicKey pub = (ECPublicKey) pair.getPublic();
		byte[] point = new byte[65];
		point[0] = 4;
		unsigned(pub.getW().getAffineX(), point, 1);
		unsigned(pub.getW().getAffineY(), point, 33);
		byte[] secret = new byte[32];
		unsigned(((ECPrivateKey) pair.getPrivate()).getS(), secret, 0);
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		return new String[] { b64.encodeToString(point), b64.encodeToString(secret) };
	}

	/** Write a value as 32 bytes big-endian at the offset. */
	private static void unsigned(BigInteger v, byte[] to, int offset) {
		byte[] b = v.toByteArray();
		int n = Math.min(b.length, 32);
		System.arraycopy(b, b.length - n, to, offset + 32 - n, n);
	}
}
