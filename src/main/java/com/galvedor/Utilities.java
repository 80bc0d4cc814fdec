package com.galvedor;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.text.DateFormat;
import java.text.Normalizer;
import java.util.Base64;
import java.util.Date;

import org.apache.commons.validator.routines.EmailValidator;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

/**
 * Small helpers shared by the whole product.
 */
public final class Utilities {

	/** The name of the UTF-8 character set. */
	public static final String UTF8 = "UTF-8";

	/** Collator of the default locale for sorting names shown to the user. */
	public static final Collator COLLATOR = Collator.getInstance();

	private Utilities() {
	}

	/** Decodes UTF-8 bytes to a string. */
	public static String createString(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	/** Base64 (RFC 4648) of the UTF-8 bytes of the string. */
	public static String encodeBase64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Encodes like JavaScript's {@code encodeURIComponent}: everything but letters, digits and
	 * {@code - _ . ! ~ * ' ( )} becomes {@code %XX} of its UTF-8 bytes.
	 */
	public static String encodeURIComponent(String s) {
		StringBuilder b = new StringBuilder();
		for (byte c : s.getBytes(StandardCharsets.UTF_8)) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.!~*'()".indexOf(c) >= 0)
				b.append((char) c);
			else
				b.append('%').append(Character.toUpperCase(Character.forDigit((c >> 4) & 0xF, 16))).append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
		}
		return b.toString();
	}

	/** The date of the time in milliseconds, in the medium date format of the default locale. */
	public static String formatDate(long millis) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(millis));
	}

	/** The canonical file, or the absolute file when the canonical path cannot be had. */
	public static File getCanonicalFile(File f) {
		try {
			return f.getCanonicalFile();
		} catch (IOException e) {
			return f.getAbsoluteFile();
		}
	}

	/** The canonical file of a path, see {@link #getCanonicalFile(File)}. */
	public static File getCanonicalFile(String path) {
		return getCanonicalFile(new File(path));
	}

	/** The shortest decimal text of a number without exponent, e.g. "12" for 12.0 and "0.5" for 0.5. */
	public static String getShortestDouble(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d))
			return Double.toString(d);
		String s = BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
		return s.equals("-0") ? "0" : s;
	}

	/** The stack trace as printed by {@link Throwable#printStackTrace()}. */
	public static String getStackTrace(Throwable t) {
		StringWriter w = new StringWriter();
		t.printStackTrace(new PrintWriter(w));
		return w.toString();
	}

	/** True for a syntactically valid e-mail address. */
	public static boolean isValidEmail(String email) {
		return EmailValidator.getInstance().isValid(email);
	}

	/**
	 * Index of the first occurrence of the search text in the text, ignoring letter case and
	 * accents ("é" matches "E"), or -1.
	 */
	public static int relaxedSearchIndexOf(String text, String search) {
		String t = relax(text), s = relax(search);
		return t.indexOf(s);
	}

	/** Lower case without accents, one char for each char of the input so indexes stay. */
	private static String relax(String s) {
		char[] c = new char[s.length()];
		for (int i = 0; i < c.length; i++) {
			char ch = s.charAt(i);
			if (ch >= 0x80) {
				String d = Normalizer.normalize(String.valueOf(ch), Normalizer.Form.NFD);
				if (!d.isEmpty())
					ch = d.charAt(0);
			}
			c[i] = Character.toLowerCase(ch);
		}
		return new String(c);
	}

	/**
	 * Puts the text on the system clipboard. Runs on the display thread, waiting for it when called
	 * from another thread.
	 */
	public static void setClipboard(String text) {
		Display display = Display.getCurrent();
		if (display == null) {
			Display.getDefault().syncExec(() -> setClipboard(text));
			return;
		}
		Clipboard cb = new Clipboard(display);
		try {
			cb.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
		} finally {
			cb.dispose();
		}
	}
}
