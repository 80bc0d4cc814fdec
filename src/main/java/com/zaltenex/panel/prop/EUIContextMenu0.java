package com.zaltenex.panel.prop;

/**
 * The property sheet rows of a context menu (see {@link EUIComponent0}).
 */
public class EUIContextMenu0 extends EUIComponent0
{
}
