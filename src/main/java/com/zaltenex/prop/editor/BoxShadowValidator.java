package com.zaltenex.prop.editor;

import com.galvedor.prop.GUnit;

import java.util.List;

/**
 * Reads a CSS box shadow, {@code [inset] <horizontal> <vertical> [<blur> [<spread>]] [<color>]} (of several shadows
 * the first): a part that is missing or cannot be read is null.
 */
public class BoxShadowValidator extends DropShadowValidator
{
    public boolean inset;
    public GUnit spread;

    public BoxShadowValidator(String shadow)
    {
        super(null);
        List<GUnit> lengths = parse(shadow, null);
        horz = lengths.size() > 0 ? lengths.get(0) : null;
        vert = lengths.size() > 1 ? lengths.get(1) : null;
        blur = lengths.size() > 2 && !lengths.get(2).getCSSValue().startsWith("-") ? lengths.get(2) : null;
        spread = lengths.size() > 3 ? lengths.get(3) : null;
    }

    @Override
    boolean inset(String word)
    {
        if (!word.equalsIgnoreCase("inset"))
            return false;
        inset = true;
        return true;
    }
}
