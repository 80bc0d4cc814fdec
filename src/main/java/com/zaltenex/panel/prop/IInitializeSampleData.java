package com.zaltenex.panel.prop;

/**
 * A component that fills itself with sample content to be shown in menus and when dropped.
 */
public interface IInitializeSampleData
{
	/** @param mode 0: for the component palette */
	void initializeSampleData(int mode);
}
