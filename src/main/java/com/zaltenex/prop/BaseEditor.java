package com.zaltenex.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.IzToolTip;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The editor of one row of the property sheet. A subclass creates its controls in {@link #create()} (with the
 * services {@link #createGridLayout}, {@link #createText()}, {@link #createMoreButton}), converts between the text
 * and the value ({@link #getValue(String)}, {@link #formatValue}) and shows the value ({@link #onUpdate},
 * {@link #onUndefined}); {@link #setCurrentValue} writes a value into the property of every edited container as
 * one undoable operation.
 *
 * @param <P> the property class
 * @param <V> the value edited
 */
public abstract class BaseEditor<P extends GProp<?>, V> implements IEditedPropertyEntry<P, V>, PropertyEditor.ErrorSource
{
    protected PropertyEditor editor;
    protected IPropertyEditorController controller;
    /** The row: the edited containers and the property of each. */
    protected MultiPropEditor propController;
    protected PropertyEditorInfo info;
    protected String[] options;
    protected Atom atom;
    /** The composite of the row's controls. */
    protected Composite parent;
    protected Display display;
    protected Shell shell;
    protected ApplicationUI appUI;
    /** The main control of the row (the text when there is one). */
    protected Control control;
    protected Text text;
    /** The "..." button, when created. */
    protected Button more;
    protected IzToolTip tip;
    protected DefinedButton button;
    /** Options: "readonly" (never editable), "allownull" (an empty text is the null value), "password". */
    protected boolean readOnlyOption, allowNull, password;

    private String error;
    private boolean updating, dirty, defining, editable = true;

    @Override
    public MultiPropEditor createControls(PropertyEditor editor, PropertyEditorInfo info, String[] options, Composite client, PropCnr[] followNodes, Atom atom, DefinedButton button)
    {
        this.editor = editor;
        this.info = info;
        this.options = options;
        this.parent = client;
        this.atom = atom;
        this.button = button;
        controller = editor.getController();
        appUI = ApplicationUI.getInstance();
        display = client.getDisplay();
        shell = client.getShell();
        propController = new MultiPropEditor(this, info, followNodes, atom, button);
        client.setBackground(appUI.propEditorBackground);
        create();
        if (text != null && tip == null)
            tip = new IzToolTip(text);
        return propController;
    }

    /** Create the controls of the row in {@link #parent}. */
    protected abstract void create();

    /**
     * @return the value of a text
     * @throws Exception when the text is not a value
     */
    protected abstract V getValue(String value) throws Exception;

    /** @return the text of a value */
    public abstract String formatValue(V value);

    /** Show a value of the property. */
    public void onUpdate(V value)
    {
        if (text != null)
            setText(value != null ? formatValue(value) : "");
    }

    /** Show that the property is not defined. */
    public void onUndefined()
    {
        if (text != null)
            setText("");
    }

    /**
     * The user defines the property: by default the row waits for a value (the text gets the focus); with
     * invokeMore the "..." action runs.
     */
    public void onDefine(boolean invokeMore)
    {
        if (invokeMore && more != null) {
            onMore();
            return;
        }
        defining = true;
        button.setDefining(true);
        if (text != null) {
            V d = getDefaultValue();
            setText(d != null ? formatValue(d) : "");
            dirty = true;
        }
        setFocus();
    }

    /** The "..." button was pressed. */
    public void onMore()
    {
    }

    /** The row label was double-clicked; clear event.doit to prevent the default (defining the property). */
    protected void onDoubleClick(Event event)
    {
    }

    protected void onDispose()
    {
    }

    /** @return the tooltip of the row: the definition's, with what its validator accepts */
    protected String getToolTipText()
    {
        String d = info.validator != null ? info.validator.getDescription(controller, info, propController.getParents(), options) : null;
        return d == null ? info.toolTipText : info.toolTipText == null ? d : info.toolTipText + "\n" + d;
    }

    /** @return the value a new property gets, from the definition's default text; null for none */
    public V getDefaultValue()
    {
        try {
            return info.defaultPropertyValue != null ? getValue(info.defaultPropertyValue) : null;
        }
        catch (Exception e) {
            ILog.WARNING(getClass(), "Invalid default value of " + info.definitionName + ": " + info.defaultPropertyValue, e);
            return null;
        }
    }

    protected void setEditable(boolean editable)
    {
        if (text != null)
            text.setEditable(editable);
        if (more != null)
            more.setEnabled(editable);
    }

    protected void setFocus()
    {
        Control c = text != null ? text : more != null ? more : control;
        if (c != null && !c.isDisposed())
            c.setFocus();
    }

    /** Give the colours of the row state (defined, undefined, invalid) to controls. */
    protected void setColors(Control... controls)
    {
        boolean defined = propController.getDefinedCount() > 0 || defining;
        for (Control c : controls) {
            if (c == null || c.isDisposed() || c == more)
                continue;
            c.setBackground(c == text && editable ? appUI.entryFieldBackground : error != null ? appUI.errorBackground : appUI.propEditorBackground);
            c.setForeground(error != null ? appUI.errorForeground : defined ? appUI.foreground : appUI.disabledForeground);
        }
    }

    /** @return the value shown by the editor for a property */
    @SuppressWarnings("unchecked")
    protected V readValue(GProp<?> prop)
    {
        return (V) prop.getPropValue();
    }

    /**
     * @return the value written into a property for an edited value
     * @throws PropException when it is not a value of the property
     */
    protected Object toPropValue(GProp<?> prop, V value) throws PropException
    {
        return value;
    }

    // ---------------------------------------------------------------- services

    protected void createGridLayout(int columns, int spacing)
    {
        GridLayout layout = new GridLayout(columns, false);
        layout.marginWidth = layout.marginHeight = layout.verticalSpacing = 0;
        layout.horizontalSpacing = spacing;
        parent.setLayout(layout);
    }

    protected void createMoreButton(String toolTipText)
    {
        more = new Button(parent, SWT.PUSH | SWT.FLAT);
        more.setImage(appUI.imageMore16);
        more.setToolTipText(toolTipText);
        GridData gd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        gd.heightHint = appUI.cyProperty() - 2;
        more.setLayoutData(gd);
        more.addListener(SWT.Selection, e -> onMore());
        editor.addFocusInfo(more);
    }

    protected void createText()
    {
        text = new Text(parent, SWT.SINGLE | (password ? SWT.PASSWORD : 0));
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        if (control == null)
            control = text;
        text.addListener(SWT.Modify, e -> {
            if (!updating) {
                dirty = true;
                validate();
            }
        });
        text.addListener(SWT.DefaultSelection, e -> commit());
        text.addListener(SWT.FocusOut, e -> commit());
        text.addListener(SWT.Traverse, e -> {
            if (e.detail == SWT.TRAVERSE_ESCAPE) {
                e.doit = false;
                dirty = defining = false;
                propController.refresh();
            }
        });
        editor.addFocusInfo(text);
    }

    /** Read the options "readonly", "allownull" and "password"; others are logged as invalid. */
    protected void parseOptions()
    {
        if (options == null)
            return;
        for (String o : options) {
            switch (o.toLowerCase()) {
                case "readonly" -> readOnlyOption = true;
                case "allownull" -> allowNull = true;
                case "password" -> password = true;
                default -> ILog.SEVERE(getClass(), "Invalid property editor option \"" + o + "\" of " + info.definitionName);
            }
        }
    }

    /** @return the value of the first edited container that defines the property, null when none does */
    protected V getCurrentValue()
    {
        for (GProp<?> p : propController.getProps())
            if (p != null)
                return readValue(p);
        return propController.isNameRow() ? castName() : null;
    }

    @SuppressWarnings("unchecked")
    private V castName()
    {
        return (V) propController.getParents()[0].getPropName();
    }

    /** Write a value into the property of every edited container, as one undoable operation. */
    protected void setCurrentValue(V value)
    {
        try {
            propController.write(value, "Set " + info.textPrompt);
            setError(null);
        }
        catch (PropException e) {
            setError(e.getMessage());
        }
        defining = false;
        button.setDefining(false);
    }

    // ---------------------------------------------------------------- row state

    /** Show the state of the property (called by the row). */
    @SuppressWarnings("unchecked")
    void show(Object value, boolean defined)
    {
        updating = true;
        try {
            error = null;
            dirty = defining = false;
            try {
                if (defined)
                    onUpdate((V) value);
                else
                    onUndefined();
            }
            catch (ClassCastException e) {
                // a property of another kind than the definition's (for instance a reference instead of a colour)
                ILog.WARNING(getClass(), "Row " + info.propertyName + " cannot show " + value, e);
                onUndefined();
                error = "The value is not a " + info.propertyClass.getSimpleName() + " value: " + value;
            }
            editable = !readOnlyOption && !propController.isPropReadOnly();
            setEditable(editable);
            setColors(parent.getChildren());
            if (tip != null)
                tip.setText(getToolTipText(), 0);
        }
        finally {
            updating = false;
        }
    }

    /** Focus the row; a caret position of -1 selects the whole text. */
    void focus(int caret)
    {
        setFocus();
        if (text != null && !text.isDisposed()) {
            if (caret < 0)
                text.selectAll();
            else
                text.setSelection(caret);
        }
    }

    @Override
    public int getErrorLevel()
    {
        return error != null ? 2 : 0;
    }

    /** @return the message of the invalid text, or null */
    public String getError()
    {
        return error;
    }

    protected void setText(String s)
    {
        boolean u = updating;
        updating = true;
        try {
            text.setText(s != null ? s : "");
        }
        finally {
            updating = u;
        }
    }

    private void validate()
    {
        String s = text.getText();
        String err = null;
        if (!(s.isEmpty() && allowNull)) {
            try {
                getValue(s);
            }
            catch (Exception e) {
                err = e.getMessage() != null ? e.getMessage() : "Invalid value";
            }
        }
        if (err == null && info.validator != null)
            err = info.validator.validate(controller, info, propController.getParents(), s, options);
        setError(err);
    }

    private void setError(String err)
    {
        error = err;
        if (parent.isDisposed())
            return;
        setColors(parent.getChildren());
        if (tip != null)
            tip.setText(err != null ? err : getToolTipText(), 0);
        propController.refreshErrorLevel();
        editor.showDescription(this);
    }

    private void commit()
    {
        if (updating || text == null || !(dirty || defining) || error != null)
            return;
        String s = text.getText();
        dirty = false;
        try {
            setCurrentValue(s.isEmpty() && allowNull ? null : getValue(s));
        }
        catch (Exception e) {
            setError(e.getMessage());
        }
    }

    @Override
    public void dispose()
    {
        try {
            onDispose();
        }
        finally {
            if (propController != null)
                propController.dispose();
            if (tip != null)
                tip.dispose();
        }
    }
}
