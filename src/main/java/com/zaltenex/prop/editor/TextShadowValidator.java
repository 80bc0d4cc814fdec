package com.zaltenex.prop.editor;

/**
 * Reads a CSS text shadow, {@code <horizontal> <vertical> [<blur>] [<color>]}, as a
 * {@link DropShadowValidator} does.
 */
public class TextShadowValidator extends DropShadowValidator
{
    public TextShadowValidator(String shadow)
    {
        super(shadow);
    }
}
