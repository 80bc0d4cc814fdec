package com.galvedor.passwordpolicy;

/**
 * Rules a password must meet. {@link #check(String)} gives the first rule a password breaks, in
 * English, or null.
 */
public final class PasswordPolicy {
	private final int minLength;
	private final boolean entropyChecking;
	/** With entropy checking: the least estimated strength in bits. */
	private static final double MIN_ENTROPY_BITS = 60;
	/** With entropy checking: runs ("aaaa") and sequences ("abcd", "4321") of this length are refused. */
	private static final int MAX_RUN = 4;

	private PasswordPolicy(int minLength, boolean entropyChecking) {
		this.minLength = minLength;
		this.entropyChecking = entropyChecking;
	}

	/**
	 * The policy for administrators: at least 12 characters with lowercase and uppercase letters,
	 * digits and symbols, no runs or sequences of 4 characters, and an estimated strength of at least
	 * 60 bits.
	 */
	public static PasswordPolicy createAdminPolicyWithAdvancedEntropyChecking() {
		return new PasswordPolicy(12, true);
	}

	/** @return null when the password meets the policy, else what is wrong */
	public String check(String password) {
		if (password == null || password.length() < minLength)
			return "Use at least " + minLength + " characters.";
		boolean lower = false, upper = false, digit = false, symbol = false;
		for (int i = 0; i < password.length(); i++) {
			char c = password.charAt(i);
			if (Character.isWhitespace(c))
				return "Do not use spaces.";
			if (Character.isLowerCase(c))
				lower = true;
			else if (Character.isUpperCase(c))
				upper = true;
			else if (Character.isDigit(c))
				digit = true;
			else
				symbol = true;
		}
		if (!(lower && upper && digit && symbol))
			return "Use lowercase and uppercase letters, digits and symbols.";
		if (!entropyChecking)
			return null;
		if (hasRun(password))
			return "Avoid repeated characters and sequences such as \"aaaa\", \"abcd\" or \"4321\".";
		if (entropyBits(password) < MIN_ENTROPY_BITS)
			return "The password is too predictable: use more different characters.";
		return null;
	}

	/** @return true with MAX_RUN characters in a row that repeat, rise or fall by one (letters case-insensitive) */
	private static boolean hasRun(String password) {
		String s = password.toLowerCase();
		for (int step = -1; step <= 1; step++) {
			int run = 1;
			for (int i = 1; i < s.length(); i++) {
				run = s.charAt(i) - s.charAt(i - 1) == step ? run + 1 : 1;
				if (run >= MAX_RUN)
					return true;
			}
		}
		return false;
	}

	/**
	 * The estimated strength of a password that uses all character classes: each different character
	 * counts log2 of their size (26 lowercase, 26 uppercase, 10 digits, 33 symbols), each repeated one
	 * a bit.
	 */
	private static double entropyBits(String password) {
		long distinct = password.chars().distinct().count();
		double perCharacter = Math.log(26 + 26 + 10 + 33) / Math.log(2);
		return distinct * perCharacter + (password.length() - distinct);
	}
}
