/*
 * Checks an app version string in a property editor. It returns null when the value is acceptable
 * or null, and otherwise returns the first failing rule as a message. The rules are a length of 1
 * to 64, a leading digit, and only the characters 0-9, a-z, '.', '-' and '_'.
 */
package com.zaltenex.project;

import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.PropertyEditorInfo;
import com.zaltenex.prop.editor.IEntryValidator;
import com.galvedor.prop.PropCnr;

public class AppVersionValidator implements IEntryValidator {
	@Override
	public String validate(final IPropertyEditorController controller, final PropertyEditorInfo info, final PropCnr[] editors, String fieldValue, final String[] values) {
		if (fieldValue == null)
			return null;
		final int len= fieldValue.length();
		if (len == 0)
			return "Version string cannot be empty";
		if (len > 64)
			return "Version string is too long: maximum 64 characters";
		char c= fieldValue.charAt(0);
		// "v1.0" fails here, while "1.0" passes on to the character loop.
		if (c < '0' || c > '9')
			return "Version string must start with a number character";
		for (int i= 0; i < len; i++) {
			c= fieldValue.charAt(i);
			// Upper case is rejected, so "1.0-RC" fails at 'R'. Only the characters are checked,
			// not how the separators are arranged, so "1..2" passes.
			if ((c < '0' || c > '9') && (c < 'a' || c > 'z') && c != '.' && c != '-' && c != '_')
				return "Invalid character '"+c+"' in version string: only 0-9, '.-_' and a-z characters are allowed";
		}
		return null;
	}

	@Override
	public String getDescription(final IPropertyEditorController controller, final PropertyEditorInfo info, final PropCnr[] editors, final String[] values) {
		return "Enter the app Version string as e.g. \"1.2.3.45678-type\" where \"45678\" is e.g. the build number\n" +
				"\"-type\" is \"test\", \"acc\" or \"prod\" to specify that the app is in test, acceptance\n" +
				"or production. The version must start with a number and valid characters are numbers,\n" +
				"'.-_' and 'a' to 'z'.";
	}
}
