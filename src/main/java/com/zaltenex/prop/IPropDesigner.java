package com.zaltenex.prop;

/**
 * A property with a designer companion, the element that stands for it in the navigator and the editors.
 */
public interface IPropDesigner
{
    DesignerProp getDesigner();
}
