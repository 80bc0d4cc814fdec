/*
 * Checks the admin password policy with advanced entropy checking. check returns null for an
 * accepted password and a non-null reason for each refused one, including null and empty input.
 */
package com.galvedor.passwordpolicy;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PasswordPolicyTest {
	private final PasswordPolicy policy = PasswordPolicy.createAdminPolicyWithAdvancedEntropyChecking();

	@Test
	void strongPasswordsPass() {
		assertNull(policy.check("Str0ng!Passw0rd#2"));
		// Twelve characters pass, while the eight of "Sh0rt!pw" below are too short.
		assertNull(policy.check("Tr0ub4dor&3x"));
	}

	@Test
	void weakPasswordsAreRefusedWithAReason() {
		for (String weak : new String[] { null, "", "Sh0rt!pw", // too short
				"nouppercase#27x9q", "NOLOWERCASE#27X9Q", "NoDigitsHere#xyQ", "NoSymbols27x9qW", "With Space#27x9q", // classes, spaces
				"Gooood#Passw0rd9", "Xyz#Abcd9Qw!", "Pw#94321Qrxtz", // run, sequences (also falling)
				"Ab1!Ab1!Ab1!Ab1!" }) // few different characters
			assertNotNull(policy.check(weak), weak);
	}
}
