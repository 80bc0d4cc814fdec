package com.zaltenex.prop.tooltip;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * A row of a property tooltip ({@link ITooltipPropList}): the header (image, description and type of the
 * container), a separator, a spacer, or a property shown with its label. A property row of an undefined property
 * is left out unless it has a formatter or a default text.
 */
public final class TooltipItem
{
    public enum Kind
    {
        HEADER, SEPARATOR, SPACER, ID, NORMAL, INT_INDEX, BOOL
    }

    public static final TooltipItem HEADER_IMAGE_DESCR_TYPE = new TooltipItem(Kind.HEADER, null, null, null, null, null, 0);
    public static final TooltipItem SEPARATOR = new TooltipItem(Kind.SEPARATOR, null, null, null, null, null, 0);
    public static final TooltipItem SPACER_4PX = new TooltipItem(Kind.SPACER, null, null, null, null, null, 4);
    public static final TooltipItem SPACER_8PX = new TooltipItem(Kind.SPACER, null, null, null, null, null, 8);
    public static final TooltipItem ATOM_HSCROLL = newBool("Horizontal scrolling", "hscroll");
    public static final TooltipItem ATOM_VSCROLL = newBool("Vertical scrolling", "vscroll");

    public final Kind kind;
    /** The label of a property row. */
    public final String label;
    /** The property name of a property row, null when the formatter gives the value alone. */
    public final String name;
    /** The pixel height of a spacer. */
    public final int size;
    private final ITooltipStringFormatter formatter;
    private final String[] texts;
    private final String defaultText;

    private TooltipItem(Kind kind, String label, String name, ITooltipStringFormatter formatter, String[] texts, String defaultText, int size)
    {
        this.kind = kind;
        this.label = label;
        this.name = name;
        this.formatter = formatter;
        this.texts = texts;
        this.defaultText = defaultText;
        this.size = size;
    }

    /** The name of the container. */
    public static TooltipItem newID(String label)
    {
        return new TooltipItem(Kind.ID, label, null, null, null, null, 0);
    }

    public static TooltipItem newNormal(String label, String name)
    {
        return new TooltipItem(Kind.NORMAL, label, name, null, null, null, 0);
    }

    public static TooltipItem newNormal(String label, Atom name)
    {
        return newNormal(label, name.getAtomName());
    }

    public static TooltipItem newNormal(String label, String name, ITooltipStringFormatter formatter)
    {
        return new TooltipItem(Kind.NORMAL, label, name, formatter, null, null, 0);
    }

    /** An integer property shown as the text of its index ({@code texts[value]}). */
    public static TooltipItem newIntIndex(String label, String name, String[] texts)
    {
        return new TooltipItem(Kind.INT_INDEX, label, name, null, texts, null, 0);
    }

    public static TooltipItem newIntIndex(String label, Atom name, String[] texts)
    {
        return newIntIndex(label, name.getAtomName(), texts);
    }

    /** @param defaultText the text shown when the property is not defined */
    public static TooltipItem newIntIndex(String label, String name, String[] texts, String defaultText)
    {
        return new TooltipItem(Kind.INT_INDEX, label, name, null, texts, defaultText, 0);
    }

    /** A boolean property shown as yes or no. */
    public static TooltipItem newBool(String label, String name)
    {
        return new TooltipItem(Kind.BOOL, label, name, null, null, null, 0);
    }

    /**
     * @return the text of the row for a container, null when the row is left out
     */
    public String getValueText(PropCnr cnr)
    {
        if (kind == Kind.ID)
            return cnr.getPropName();
        GProp<?> prop = name != null ? cnr.getProp(name) : null;
        Object value = prop != null ? prop.getPropValue() : null;
        if (formatter != null)
            return formatter.format(cnr, prop, value);
        if (value == null)
            return defaultText;
        switch (kind) {
            case INT_INDEX:
                int i = value instanceof Number n ? n.intValue() : -1;
                return i >= 0 && i < texts.length ? texts[i] : String.valueOf(value);
            case BOOL:
                return Boolean.TRUE.equals(value) ? "yes" : "no";
            default:
                @SuppressWarnings("unchecked")
                String s = ((GProp<Object>) prop).toElementString(value);
                return s;
        }
    }
}
