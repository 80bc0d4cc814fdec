package com.zaltenex.prop;

/**
 * A group of rows of a setup: its header text and tooltip, and whether it is expanded, shared by the property
 * sheets of the setup (a group a user collapses stays collapsed in the next sheet).
 */
public class PropertyEditorGroupInfo
{
    public final String group;
    public final String textPrompt;
    public final String toolTipText;
    private volatile boolean expanded;

    public PropertyEditorGroupInfo(String group, String textPrompt, String toolTipText, boolean expanded)
    {
        this.group = group;
        this.textPrompt = textPrompt;
        this.toolTipText = toolTipText;
        this.expanded = expanded;
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }
}
