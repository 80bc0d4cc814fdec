/*
 * Runs the verification rules of two server configuration properties through PropVerification and
 * compares the error messages that result. Settings are added step by step to show which message
 * each one clears or raises.
 */
package com.zaltenex.server.config;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;

import java.util.List;

import org.junit.jupiter.api.Test;

class ServerConfigRulesTest {
	/**
	 * The verifier is created with null and applied to the one container. Each error is then
	 * reduced to its message, in the order the verifier reports them.
	 */
	private static List<String> messages(PropCnr cnr) {
		PropVerification v = new PropVerification(null);
		v.verify(cnr);
		return v.getErrors().stream().map(e -> e.getMessage()).toList();
	}

	@Test
	void webServerPorts() {
		EditorWebServerPortConfig port = new EditorWebServerPortConfig(Atom.get("http"));
		// A fresh config has no port yet, so the range rule fails; 8080 passes. Turning on secure
		// then needs a server certificate.
		assertEquals(List.of("The port must be 1 to 65535"), messages(port));
		port.setInt("port", 8080);
		assertEquals(List.of(), messages(port));
		port.setBool("secure", true);
		assertEquals(List.of("A secure port needs the certificate of the server"), messages(port));
	}

	@Test
	void letsEncryptDomains() {
		EditorLetsEncryptDomain domain = new EditorLetsEncryptDomain(Atom.get("example.com"));
		domain.setString("email", "admin@example.com");
		assertEquals(List.of(), messages(domain));
		domain.setString("altNames", "www.example.com, not a name");
		assertEquals(List.of("'not a name' is not a domain name"), messages(domain));
		EditorLetsEncryptDomain bad = new EditorLetsEncryptDomain(Atom.get("localhost_x"));
		assertEquals(2, messages(bad).size());
	}
}
