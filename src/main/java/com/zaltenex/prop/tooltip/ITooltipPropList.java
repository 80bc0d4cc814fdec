package com.zaltenex.prop.tooltip;

import java.util.List;

/**
 * A container whose navigator tooltip lists some of its properties, row by row.
 */
public interface ITooltipPropList
{
    /** @return the rows of the tooltip, in order, or null for the default tooltip */
    List<TooltipItem> getTooltipPropertyList();

    /** @return the type of the container shown in the tooltip header */
    default String getCNDescriptionType()
    {
        return getClass().getSimpleName();
    }
}
