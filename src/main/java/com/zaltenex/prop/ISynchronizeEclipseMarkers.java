package com.zaltenex.prop;

/**
 * A property whose errors are shown as problem markers on its Eclipse resource (through its designer's
 * {@link ResourceDesignerProp#onPropErrorChanged()}).
 */
public interface ISynchronizeEclipseMarkers
{
}
