package com.zaltenex.validator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Validates the fields of a page each time one of them changes and reports the first error (else
 * the first warning) to the page.
 */
public class ValidatorManager {
	/** Type flag of a text validator: the value is trimmed before it is checked. */
	public static final int TYPE_TRIM = 4;
	/** Type flag of a text validator: the value must not contain white space. */
	public static final int TYPE_NO_SPACES = 32;

	/** Checks the value of a field; may set a warning message on the validator. */
	@FunctionalInterface
	public interface Callback {
		/** @return false when the value is not valid */
		boolean validate(Validator validator, String value);
	}

	private final IValidationMessage message;
	private final List<Validator> validators = new ArrayList<>();

	public ValidatorManager(IValidationMessage message) {
		this.message = message;
	}

	/**
	 * Validate a text field.
	 *
	 * @param label    the name of the field in messages
	 * @param required true when the field must not be empty
	 */
	public Validator newValidator(Text text, String label, boolean required) {
		Validator v = new Validator(text, label, required);
		text.addListener(SWT.Modify, e -> validate());
		return v;
	}

	/**
	 * Set up and validate a number field.
	 *
	 * @param digits the number of characters that can be typed
	 */
	public Validator newValidator(Spinner spinner, String label, int min, int max, int value, int digits) {
		spinner.setValues(Math.max(min, Math.min(max, value)), min, max, 0, 1, 10);
		spinner.setTextLimit(digits);
		Validator v = new Validator(spinner, label, true);
		v.setValidatorCallback((validator, text) -> {
			try {
				int n = Integer.parseInt(text.trim());
				if (n >= min && n <= max)
					return true;
			} catch (NumberFormatException e) {
				// not a number
			}
			validator.setErrorMessage(label + " must be a number from " + min + " to " + max);
			return false;
		});
		spinner.addListener(SWT.Modify, e -> validate());
		return v;
	}

	/**
	 * Validate all fields and report the result to the page.
	 *
	 * @return true when all are valid
	 */
	public boolean validate() {
		String error = null, warning = null;
		for (Validator v : validators) {
			if (v.control.isDisposed())
				continue;
			boolean ok = v.check();
			if (!ok && error == null)
				error = v.errorMessage != null ? v.errorMessage : v.warningMessage != null ? v.warningMessage : v.label + " is not valid";
			else if (ok && warning == null && v.warningMessage != null)
				warning = v.warningMessage;
		}
		if (error != null)
			message.setMessage(error, IMessageProvider.ERROR);
		else
			message.setMessage(warning, warning != null ? IMessageProvider.WARNING : IMessageProvider.NONE);
		message.onValidate(error == null);
		return error == null;
	}

	/** @return true when all fields are valid and the required ones are filled in */
	public boolean isValidAndComplete() {
		return validate();
	}

	/** The validation of one field. */
	public class Validator {
		private final Control control;
		private final String label;
		private final boolean required;
		private Callback callback;
		private int type;
		private String warningMessage;
		private String errorMessage;

		Validator(Control control, String label, boolean required) {
			this.control = control;
			this.label = label.endsWith(":") ? label.substring(0, label.length() - 1) : label;
			this.required = required;
			validators.add(this);
		}

		public void setValidatorCallback(Callback callback) {
			this.callback = callback;
		}

		/** @param type flags {@link ValidatorManager#TYPE_TRIM}, {@link ValidatorManager#TYPE_NO_SPACES} */
		public void setType(int type) {
			this.type = type;
		}

		/** Set the warning of the current value (from a callback); it is the error when the callback returns false. */
		public void setWarningMessage(String warningMessage) {
			this.warningMessage = warningMessage;
		}

		void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		boolean check() {
			warningMessage = errorMessage = null;
			String value = control instanceof Text t ? t.getText() : control instanceof Spinner s ? s.getText() : "";
			if ((type & TYPE_TRIM) != 0)
				value = value.trim();
			if (required && value.isEmpty()) {
				errorMessage = label + " must be given";
				return false;
			}
			if ((type & TYPE_NO_SPACES) != 0 && value.chars().anyMatch(Character::isWhitespace)) {
				errorMessage = label + " must not contain spaces";
				return false;
			}
			return callback == null || callback.validate(this, value);
		}
	}
}
