/*
 * Reads typed text as a long for both integer property kinds, and turns it back into an Integer
 * when writing to an IntProp so the stored type matches. When the definition's property class is
 * an IntProp, values outside the int range are refused. parseOptions runs before the text is
 * built, and UpDownArrowSpinner adds stepping with the arrow keys.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.zaltenex.swt.UpDownArrowSpinner;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;

/**
 * Edits an integer property (IntProp, LongProp) in a text; the up and down keys step the value.
 */
public class IntPropEditor extends BaseEditor<GProp<?>, Long>
{
    @Override
    protected void create()
    {
        parseOptions();
        createGridLayout(1, 0);
        createText();
        UpDownArrowSpinner.enable(text, true);
    }

    @Override
    protected Long getValue(String value) throws Exception
    {
        long v;
        try {
            v = Long.parseLong(value.trim());
        }
        catch (NumberFormatException e) {
            throw new NumberFormatException("Not an integer: '" + value + "'");
        }
        // For example, "3000000000" parses as a long but exceeds Integer.MAX_VALUE (2147483647),
        // so for an IntProp it is refused here instead of being wrapped later by intValue().
        if (IntProp.class.isAssignableFrom(info.propertyClass) && (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE))
            throw new ArithmeticException("Out of the integer range: " + value);
        return v;
    }

    @Override
    public String formatValue(Long value)
    {
        return value.toString();
    }

    @Override
    protected Long readValue(GProp<?> prop)
    {
        // A value that is not a Number, null included, reads as undefined.
        return prop.getPropValue() instanceof Number n ? n.longValue() : null;
    }

    @Override
    protected Object toPropValue(GProp<?> prop, Long value)
    {
        return value == null ? null : prop instanceof IntProp ? Integer.valueOf(value.intValue()) : value;
    }
}
