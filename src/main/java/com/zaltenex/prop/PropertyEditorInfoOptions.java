package com.zaltenex.prop;

/**
 * Options of a row of a container: whether it is offered when several containers are edited together.
 */
public class PropertyEditorInfoOptions
{
    public static final PropertyEditorInfoOptions DEFAULT = new PropertyEditorInfoOptions(true);
    public static final PropertyEditorInfoOptions SINGLE = new PropertyEditorInfoOptions(false);

    public final boolean isMultiEditable;

    public PropertyEditorInfoOptions(boolean multiEditable)
    {
        isMultiEditable = multiEditable;
    }
}
