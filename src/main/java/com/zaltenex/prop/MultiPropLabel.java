package com.zaltenex.prop;

import com.zaltenex.ApplicationUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The prompt of a row: bold when the property is defined, grey when not, marked with "*" when the edited
 * containers hold different values; clicking it focuses the editor, double-clicking defines the property.
 */
public class MultiPropLabel extends Label
{
    private final PropertyEditorInfo info;
    private final boolean fixedTooltips;
    private MultiPropEditor item;

    public MultiPropLabel(Composite parent, PropertyEditorInfo info, boolean fixedTooltips)
    {
        super(parent, SWT.NONE);
        this.info = info;
        this.fixedTooltips = fixedTooltips;
        setText(info.textPrompt.replace("&", "&&"));
        setBackground(ApplicationUI.getInstance().propEditorBackground);
    }

    @Override
    protected void checkSubclass()
    {
    }

    /** Link the label with the editor and the define button of its row. */
    public void completeCreate(MultiPropEditor item, DefinedButton button)
    {
        this.item = item;
        addListener(SWT.MouseDown, e -> item.getEditor().focus(-1));
        addListener(SWT.MouseDoubleClick, e -> {
            e.doit = true;
            item.getEditor().onDoubleClick(e);
            if (e.doit && item.getDefinedCount() == 0 && button.isEnabled())
                item.getEditor().onDefine(false);
        });
    }

    /** Show the state of the row. */
    void update(boolean defined, boolean differs, String errors)
    {
        ApplicationUI ui = ApplicationUI.getInstance();
        String prompt = info.textPrompt.replace("&", "&&");
        setText(differs ? prompt + " *" : prompt);
        Font font = defined ? ui.getBoldFont() : ui.getNormalFont();
        if (getFont() != font)
            setFont(font);
        setForeground(defined ? ui.foreground : ui.disabledForeground);
        if (!fixedTooltips) {
            String tt = info.toolTipText;
            if (differs)
                tt = (tt != null ? tt + "\n" : "") + "(the selected elements hold different values)";
            if (errors != null)
                tt = (tt != null ? tt + "\n\n" : "") + errors;
            setToolTipText(tt);
        }
        if (item != null)
            getParent().layout(new org.eclipse.swt.widgets.Control[] { this });
    }
}
