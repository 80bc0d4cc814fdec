package com.zaltenex.panel.prop;

/**
 * The property sheet rows of the containers without rows of their own (see {@link EUIComponent0}).
 */
public class EUIContainer0 extends EUIComponent0
{
}
