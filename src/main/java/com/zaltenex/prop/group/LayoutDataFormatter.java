package com.zaltenex.prop.group;

import com.zaltenex.panel.prop.IELayoutProp;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.PropCnr;

/**
 * The summary of a layout data group: the layout data of the edited components formats itself
 * ({@link IELayoutProp#getGroupText}); {@link #format} gives the text of one of its values.
 */
public class LayoutDataFormatter implements IGroupTextFormatter
{
    @Override
    public String getGroupText(PropCnr[] cnrs, StringBuilder html, boolean[] hasNonPropertyImages)
    {
        return cnrs.length > 0 && cnrs[0] instanceof IELayoutProp l ? l.getGroupText(cnrs, html, hasNonPropertyImages) : null;
    }

    /**
     * @param value a value of the layout data (null when not defined in every container)
     * @return its text: "default" for null, the CSS text of a unit, else the value's text
     */
    public static String format(Object value)
    {
        if (value == null)
            return "default";
        if (value instanceof GUnit u)
            return u.getCSSValue();
        return String.valueOf(value);
    }
}
