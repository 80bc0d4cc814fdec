package com.zaltenex.panel;

/**
 * An editor that previews a panel in themes: the desktop and mobile theme it shows.
 */
public interface IPreviewThemeProvider
{
	/** @return "desktopTheme,mobileTheme" (the mobile theme empty when none) */
	String getThemes();
}
