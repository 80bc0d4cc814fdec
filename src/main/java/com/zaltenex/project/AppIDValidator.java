/*
 * Checks an App ID typed into a property editor. It returns null when the value is acceptable, and
 * also when the value is null. Otherwise it returns the message of the first rule broken, checked
 * in this order: length, first character, allowed characters, no "..", no trailing dot, and then
 * the first character of each dot-separated part. getDescription supplies the matching help text.
 */
package com.zaltenex.project;

import com.ibm.icu.util.StringTokenizer;
import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.PropertyEditorInfo;
import com.zaltenex.prop.editor.IEntryValidator;
import com.galvedor.prop.PropCnr;

public class AppIDValidator implements IEntryValidator {
	@Override
	public String validate(final IPropertyEditorController controller, final PropertyEditorInfo info, final PropCnr[] editors, String fieldValue, final String[] values) {
		if (fieldValue == null)
			return null;
		final int len= fieldValue.length();
		if (len == 0)
			return "App ID cannot be empty";
		// The limit is inclusive: 64 characters pass and 65 fail.
		if (len > 64)
			return "App ID is too long: maximum 64 characters";
		// A leading digit or dot is rejected here, before the per-character loop runs.
		char c= fieldValue.charAt(0);
		if (c < 'a' || c > 'z')
			return "App ID must start with a 'a-z' character";
		// The loop starts at index 0 and stops at the first bad character. For "com.Example" it
		// reports 'E'.
		for (int i= 0; i < len; i++) {
			c= fieldValue.charAt(i);
			if ((c < '0' || c > '9') && (c < 'a' || c > 'z') && c != '.')
				return "Invalid character '"+c+"' in App ID: only 0-9, '.' and a-z characters are allowed";
		}
		// Strings such as "a..b" and "a." are rejected before tokenizing, by this check and the
		// next.
		if (fieldValue.contains(".."))
			return "App ID cannot contain two consecutive '..' characters";
		if (fieldValue.endsWith("."))
			return "App ID cannot end with '.'";
		final StringTokenizer st= new StringTokenizer(fieldValue, ".");
		while (st.hasMoreTokens()) {
			final String part= st.nextToken();
			if (part.isEmpty())
				return "App ID part cannot be empty";
			// Each part must begin with a letter. For "com.example.2go", the parts com and example
			// pass and 2go fails here.
			c= part.charAt(0);
			if (c < 'a' || c > 'z')
				return "App ID part must start with a 'a-z' character";
		}
		return null;
	}

	@Override
	public String getDescription(final IPropertyEditorController controller, final PropertyEditorInfo info, final PropCnr[] editors, final String[] values) {
		return "Enter the App ID as a reverse-DNS name such as com.example.app: lower case 'a' to 'z',\n" +
				"digits '0' to '9', and '.' as the separator. The first character of the App ID, and of\n" +
				"every dot-separated part, must be a letter 'a' to 'z'. Neither '-' nor '_' is allowed.\n" +
				"The maximum length is 64 characters.";
	}

}
