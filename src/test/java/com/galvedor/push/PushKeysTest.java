/*
 * Checks the push key helpers. VAPIDKeys.generateKeys must give a P-256 public and private key in
 * unpadded URL-safe Base64; the test rebuilds both keys with the JDK and signs with them to prove
 * they match. PushKeyFiles.isServiceAccount must recognise service account JSON.
 */
package com.galvedor.push;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class PushKeysTest {

	@Test
	void vapidKeysAreAMatchingP256PairInUrlSafeBase64() throws Exception {
		String[] keys = VAPIDKeys.generateKeys();
		assertEquals(2, keys.length);
		for (String k : keys)
			assertTrue(k.matches("[A-Za-z0-9_-]+"), k);
		byte[] pub = Base64.getUrlDecoder().decode(keys[0]), priv = Base64.getUrlDecoder().decode(keys[1]);
		// The public key is an uncompressed point: a prefix byte of 4, then 32 bytes of x and 32
		// bytes of y. The private key is a 32-byte scalar.
		assertEquals(65, pub.length);
		assertEquals(4, pub[0]);
		assertEquals(32, priv.length);

		AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
		ap.init(new ECGenParameterSpec("secp256r1"));
		ECParameterSpec p256 = ap.getParameterSpec(ECParameterSpec.class);
		KeyFactory kf = KeyFactory.getInstance("EC");
		// x and y are read from bytes 1 to 32 and 33 to 64 as unsigned big-endian integers.
		ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(pub, 1, 33)), new BigInteger(1, Arrays.copyOfRange(pub, 33, 65)));
		Signature s = Signature.getInstance("SHA256withECDSA");
		s.initSign(kf.generatePrivate(new ECPrivateKeySpec(new BigInteger(1, priv), p256)));
		s.update(new byte[] { 1, 2, 3 });
		byte[] sig = s.sign();
		s.initVerify(kf.generatePublic(new ECPublicKeySpec(w, p256)));
		s.update(new byte[] { 1, 2, 3 });
		assertTrue(s.verify(sig), "private key signs what the public key verifies");

		// Each call makes a new pair, so the private keys differ.
		assertNotEquals(keys[1], VAPIDKeys.generateKeys()[1]);
	}

	@Test
	void serviceAccountFiles() {
		// Only JSON whose type is service_account counts; other types, an empty object, text that
		// is not JSON and null all give false without throwing.
		assertTrue(PushKeyFiles.isServiceAccount("{\"type\":\"service_account\",\"client_email\":\"a@b\"}"));
		assertFalse(PushKeyFiles.isServiceAccount("{\"type\":\"authorized_user\"}"));
		assertFalse(PushKeyFiles.isServiceAccount("{}"));
		assertFalse(PushKeyFiles.isServiceAccount("not json"));
		assertFalse(PushKeyFiles.isServiceAccount(null));
	}
}
