package com.zaltenex.prop.editor;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GUnit;

/**
 * A container that gives the value a length property gets when the user defines it (for instance the current
 * width of a component).
 */
public interface IDefaultGUnitProvider
{
    /**
     * @param name  the name of the property
     * @param value the default of the definition, or null
     * @return the value to start with
     */
    GUnit getDefaultValue(Atom name, GUnit value);
}
