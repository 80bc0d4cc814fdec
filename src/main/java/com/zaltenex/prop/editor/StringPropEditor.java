package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.GUnitException;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.UnitProp;

/**
 * Edits a property as the text it has in a file (a string, a length, a KString source ...), or the name of the
 * containers in the row "$". The text is checked by the property class as it is typed.
 */
public class StringPropEditor extends BaseEditor<GProp<?>, String>
{
    private GProp<?> prototype;

    @Override
    protected void create()
    {
        parseOptions();
        createGridLayout(1, 0);
        createText();
    }

    @Override
    protected String getValue(String value) throws Exception
    {
        if (propController.isNameRow()) {
            if (value.isBlank() || !value.equals(value.trim()))
                throw new IllegalArgumentException("A name is required, without leading or trailing spaces");
        }
        else
            toPropValue(prototype(), value);
        return value;
    }

    @Override
    public String formatValue(String value)
    {
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected String readValue(GProp<?> prop)
    {
        return ((GProp<Object>) prop).toElementString(prop.getPropValue());
    }

    @Override
    protected Object toPropValue(GProp<?> prop, String value) throws PropException
    {
        return value != null ? prop.fromElementString(value) : null;
    }

    /** The definition's default; for a length, the value the container gives ({@link IDefaultGUnitProvider}). */
    @Override
    public String getDefaultValue()
    {
        String d = info.defaultPropertyValue;
        PropCnr[] parents = propController.getParents();
        if (atom != null && UnitProp.class.isAssignableFrom(info.propertyClass) && parents.length > 0 && parents[0] instanceof IDefaultGUnitProvider p) {
            GUnit u = null;
            try {
                u = d != null ? GUnit.createGUnit(d) : null;
            }
            catch (GUnitException e) {
                // no default of the definition
            }
            u = p.getDefaultValue(atom, u);
            return u != null ? u.getCSSValue() : d;
        }
        return d;
    }

    private GProp<?> prototype() throws ReflectiveOperationException
    {
        if (prototype == null)
            prototype = info.propertyClass.getDeclaredConstructor().newInstance();
        return prototype;
    }
}
