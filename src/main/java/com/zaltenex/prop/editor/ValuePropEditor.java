/*
 * Edits a ValueProp as a type label next to a text field. The type is set from the definition's
 * default when the editor is created. It then follows each updated value that has a type, and
 * typed text is parsed as "TYPE=text" with the type shown.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.galvedor.Value;
import com.galvedor.prop.ValueProp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;

/**
 * Edits a typed value ({@link ValueProp}): the type (of the current value, else of the definition's default
 * "TYPE=text") is shown before the text of the value; with the option "allownull" an empty text is no value.
 */
public class ValuePropEditor extends BaseEditor<ValueProp, Value>
{
    private Label typeLabel;
    /**
     * Holds the type prefixed to the typed text. Only a non-NULL value replaces it, so clearing a
     * value keeps the last type.
     */
    private Value.Type type;

    @Override
    protected void create()
    {
        parseOptions();
        createGridLayout(2, appUI.s4());
        typeLabel = new Label(parent, SWT.NONE);
        typeLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        createText();
        type = defaultType();
        typeLabel.setText(type.name());
    }

    @Override
    protected Value getValue(String value) throws Exception
    {
        // With type STRING and text abc, the string "STRING=abc" is parsed; a parse failure
        // propagates to the caller.
        return new ValueProp().fromElementString(type.name() + "=" + value);
    }

    @Override
    public String formatValue(Value value)
    {
        return value.isNull() ? "" : value.toString();
    }

    @Override
    public void onUpdate(Value value)
    {
        if (value != null && value.type != Value.Type.NULL)
            type = value.type;
        typeLabel.setText(type.name());
        super.onUpdate(value);
        parent.layout();
    }

    private Value.Type defaultType()
    {
        String d = info.defaultPropertyValue;
        // For "STRING=abc" eq is 6 and "STRING" is taken. For "=abc" eq is 0, so the whole text is
        // tried, fails and gives STRING; null tries "STRING".
        int eq = d != null ? d.indexOf('=') : -1;
        try {
            return Value.Type.valueOf((eq > 0 ? d.substring(0, eq) : d != null ? d : "STRING").trim());
        }
        catch (IllegalArgumentException e) {
            return Value.Type.STRING;
        }
    }

    @Override
    public Value getDefaultValue()
    {
        try {
            return info.defaultPropertyValue != null ? new ValueProp().fromElementString(info.defaultPropertyValue) : null;
        }
        catch (Exception e) {
            return null;
        }
    }
}
