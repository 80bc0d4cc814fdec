package com.zaltenex.clientpref;

import com.zaltenex.validator.ValidatorManager;
import com.galvedor.prop.PropCnr;

/**
 * One designer parameter edited on the {@link PanelPrefComposite}: a label and its control in the composite's two
 * columns, every control carrying GridData.
 */
public interface IClientPref
{
	/**
	 * Creates the label and controls, showing the parameter's value in propCnr.
	 */
	void createContents(PanelPrefComposite parent, PropCnr propCnr, ValidatorManager validatorManager);

	/**
	 * Shows the parameter's default value ({@link com.zaltenex.Preference#getDefaultPanelValue(String)}).
	 */
	void setDefaults();

	/**
	 * Writes the value shown into the parameter of propCnr.
	 *
	 * @return null when written, else the cause of the failure
	 */
	String apply(PropCnr propCnr);
}
