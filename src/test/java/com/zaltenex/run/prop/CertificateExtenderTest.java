/*
 * Tests two helpers of CertificateExtender. distinguishedNameError returns null for an owner name
 * it accepts and a message otherwise. keytoolCommand gives an argument list that is run as an
 * external process to create a PKCS12 key store; that store is then loaded with the same password
 * to check its key entry and certificate subject.
 */
package com.zaltenex.run.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateExtenderTest {

	@Test
	void ownerNameNeedsACommonName() {
		// Null means accepted. A name without a CN part, an empty CN or plain text without any
		// attribute each give a message.
		assertNull(CertificateExtender.distinguishedNameError("CN=Jane Doe, O=Example, C=SE"));
		assertNotNull(CertificateExtender.distinguishedNameError("O=Example"));
		assertNotNull(CertificateExtender.distinguishedNameError("CN="));
		assertNotNull(CertificateExtender.distinguishedNameError("Jane"));
	}

	@Test
	void keytoolMakesAPkcs12KeyStoreWithTheDebugIdentity(@TempDir Path dir) throws Exception {
		File ks = dir.resolve("debug.p12").toFile();
		Process p = new ProcessBuilder(CertificateExtender.keytoolCommand(ks, CertificateExtender.DEBUG_ALIAS, CertificateExtender.DEBUG_NAME,
			CertificateExtender.DEBUG_PASSWORD)).redirectErrorStream(true).start();
		// Reading the merged output before waitFor keeps the process from blocking on a full
		// output pipe.
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			store.load(in, CertificateExtender.DEBUG_PASSWORD.toCharArray());
		}
		assertTrue(store.isKeyEntry(CertificateExtender.DEBUG_ALIAS));
		X509Certificate c = (X509Certificate) store.getCertificate(CertificateExtender.DEBUG_ALIAS);
		assertTrue(c.getSubjectX500Principal().getName().contains("CN=Android Debug"));
	}
}
