package com.zaltenex.prop.tooltip;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * Formats the value of a tooltip row.
 */
@FunctionalInterface
public interface ITooltipStringFormatter
{
    /**
     * @param cnr   the container the tooltip is for
     * @param prop  the property of the row, null when it is not defined (or the row names none)
     * @param value the value of the property, null when not defined
     * @return the text shown
     */
    String format(PropCnr cnr, GProp<?> prop, Object value);
}
