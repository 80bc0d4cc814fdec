package com.zaltenex.panel.wizards;

import com.zaltenex.panel.PanelEditor;

/**
 * A component that asks for its settings in the add wizard ({@link AddUICompWizard}) when it is dragged from the
 * component palette of a panel editor and dropped.
 */
public interface IAddUICompProvider
{
	/** The component is dragged from the palette of editor: its drop runs the add wizard. */
	void setWizardPrompting(PanelEditor editor);
}
