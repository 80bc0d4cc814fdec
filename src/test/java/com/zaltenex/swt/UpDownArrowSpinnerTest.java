/*
 * Checks step, which moves the number in a text up or down while keeping its unit suffix.
 */
package com.zaltenex.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

class UpDownArrowSpinnerTest {

	@Test
	void stepsTheNumberAndKeepsTheUnit() {
		assertEquals("13px", UpDownArrowSpinner.step("12px", 1, 0, true));
		assertEquals("-1.5em", UpDownArrowSpinner.step("-0.5em", -1, 0, true));
		// With SHIFT a step is 10 (12 becomes 22), and with CTRL it is 0.1 (1.2 becomes 1.3).
		assertEquals("22", UpDownArrowSpinner.step("12", 1, SWT.SHIFT, true));
		assertEquals("1.3", UpDownArrowSpinner.step("1.2", 1, SWT.CTRL, true));
	}

	@Test
	void stopsAtZeroWithoutNegativeValuesAndLeavesOtherTexts() {
		assertEquals("0px", UpDownArrowSpinner.step("0px", -1, 0, false));
		// The last argument allows negatives. Empty text counts as 0, and a text without a number
		// gives null.
		assertEquals("0", UpDownArrowSpinner.step("", -1, 0, false));
		assertEquals("-1", UpDownArrowSpinner.step("", -1, 0, true));
		assertNull(UpDownArrowSpinner.step("auto", 1, 0, true));
	}
}
