/*
 * Shows a boolean property as an SWT check box, and each click writes the box's new selection as
 * the current value. onUpdate mirrors the value back and greys the box while propController
 * reports differing values. onUndefined shows the default, not greyed, and onDefine stores the
 * default, or false when there is none.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.galvedor.prop.BoolProp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;

/**
 * Edits a boolean property with a check box; defining the property sets its default (false unless the definition
 * says otherwise).
 */
public class BoolPropEditor extends BaseEditor<BoolProp, Boolean>
{
    private Button check;

    @Override
    protected void create()
    {
        createGridLayout(1, 0);
        control = check = new Button(parent, SWT.CHECK);
        check.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true));
        check.setBackground(appUI.propEditorBackground);
        check.addListener(SWT.Selection, e -> setCurrentValue(check.getSelection()));
        editor.addFocusInfo(check);
    }

    @Override
    protected Boolean getValue(String value) throws Exception
    {
        // Only "true" or "false" passes, in any case and padded by blanks. Boolean.valueOf alone
        // would quietly turn any other text, such as "yes", into false.
        if (!value.trim().equalsIgnoreCase("true") && !value.trim().equalsIgnoreCase("false"))
            throw new IllegalArgumentException("Not true or false: '" + value + "'");
        return Boolean.valueOf(value.trim());
    }

    @Override
    public String formatValue(Boolean value)
    {
        return value.toString();
    }

    @Override
    public void onUpdate(Boolean value)
    {
        check.setSelection(Boolean.TRUE.equals(value));
        // The box is greyed while isDiffering() holds, so that state shows apart from a plain true
        // or false.
        check.setGrayed(propController.isDiffering());
    }

    @Override
    public void onUndefined()
    {
        Boolean d = getDefaultValue();
        check.setSelection(Boolean.TRUE.equals(d));
        check.setGrayed(false);
    }

    @Override
    public void onDefine(boolean invokeMore)
    {
        Boolean d = getDefaultValue();
        setCurrentValue(d != null ? d : Boolean.FALSE);
    }

    @Override
    protected void setEditable(boolean editable)
    {
        check.setEnabled(editable);
    }
}
