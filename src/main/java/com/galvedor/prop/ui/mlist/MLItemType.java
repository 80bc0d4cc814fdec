package com.galvedor.prop.ui.mlist;

/**
 * The kinds of input an item of a mobile list holds besides its text.
 */
public enum MLItemType {
	CHECKBOX, SWITCH, RADIO_BUTTON, TEXT_ENTRY, COMBOBOX, DATE_TIME, SLIDER
}
