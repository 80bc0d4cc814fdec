package com.zaltenex.validator;

/**
 * Shows the outcome of the validation of a page's fields (a preference or wizard page).
 */
public interface IValidationMessage {
	/**
	 * @param message the message, null for none
	 * @param type    0 none, 1 information, 2 warning, 3 error (as {@link org.eclipse.jface.dialogs.IMessageProvider})
	 */
	void setMessage(String message, int type);

	/** Told whether all fields are valid. */
	void onValidate(boolean valid);
}
