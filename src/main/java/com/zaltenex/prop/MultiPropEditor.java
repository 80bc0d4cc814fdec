package com.zaltenex.prop;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropError;
import com.galvedor.prop.PropException;

import java.util.Objects;

/**
 * One row of the property sheet: the property of one name in each edited container (or, for the row "$", the
 * name of the containers). It follows the properties (through a {@link ContainerListener} per container), shows
 * their state in its editor, label and define button, and writes the editor's values.
 */
public class MultiPropEditor implements IContainerListenerOwner, PropertyEditor.ErrorSource
{
    private final BaseEditor<?, ?> entry;
    private final PropertyEditorInfo info;
    private final PropCnr[] parents;
    private final Atom atom;
    private final DefinedButton button;
    private MultiPropLabel label;
    private PropertyEditor.Node node;
    private ContainerListener[] listeners = new ContainerListener[0];
    private int definedCount;
    private boolean differs;

    MultiPropEditor(BaseEditor<?, ?> entry, PropertyEditorInfo info, PropCnr[] parents, Atom atom, DefinedButton button)
    {
        this.entry = entry;
        this.info = info;
        this.parents = parents;
        this.atom = atom;
        this.button = button;
        button.setItem(this);
    }

    /** Complete the row once its label and node exist: follow the properties and show them. */
    public void completeCreate(MultiPropLabel label, PropertyEditor.Node node)
    {
        this.label = label;
        this.node = node;
        node.ownErrorSource = this;
        node.extraErrorSource = entry;
        if (atom != null) {
            listeners = new ContainerListener[parents.length];
            for (int i = 0; i < parents.length; i++)
                listeners[i] = new ContainerListener(parents[i], atom, this);
        }
        refresh();
    }

    /** @return the edited containers */
    public PropCnr[] getParents()
    {
        return parents;
    }

    /** @return the property in each container, null where it is not defined */
    public GProp<?>[] getProps()
    {
        GProp<?>[] props = new GProp<?>[parents.length];
        if (atom != null)
            for (int i = 0; i < parents.length; i++)
                props[i] = parents[i].getProp(atom);
        return props;
    }

    public BaseEditor<?, ?> getEditor()
    {
        return entry;
    }

    public PropertyEditorInfo getInfo()
    {
        return info;
    }

    /** @return true for the row of the containers' name */
    public boolean isNameRow()
    {
        return atom == null && info.isName();
    }

    /** @return the number of containers that define the property */
    public int getDefinedCount()
    {
        return definedCount;
    }

    /** @return true when the containers hold different values */
    public boolean isDiffering()
    {
        return differs;
    }

    /** @return true when a container or its property cannot be changed */
    public boolean isPropReadOnly()
    {
        for (PropCnr p : parents) {
            if (p.isPropReadOnly())
                return true;
            GProp<?> prop = atom != null ? p.getProp(atom) : null;
            if (prop != null && prop.isPropReadOnly())
                return true;
        }
        return false;
    }

    @Override
    public void onContainerUpdated(boolean force)
    {
        entry.editor.refresh(this);
    }

    /** Show the current state of the properties. */
    public void refresh()
    {
        if (label == null || label.isDisposed())
            return;
        GProp<?>[] props = getProps();
        Object first = null;
        definedCount = 0;
        differs = false;
        for (int i = 0; i < props.length; i++) {
            boolean defined = isNameRow() || props[i] != null;
            if (!defined)
                continue;
            Object v = isNameRow() ? parents[i].getPropName() : entry.readValue(props[i]);
            if (definedCount++ == 0)
                first = v;
            else if (!Objects.deepEquals(first, v))
                differs = true;
        }
        if (definedCount > 0 && definedCount < parents.length)
            differs = true;
        entry.show(first, definedCount > 0);
        button.setState(definedCount, parents.length, isPropReadOnly() || isNameRow() || atom == null);
        label.update(definedCount > 0, differs, getErrorText());
        refreshErrorLevel();
    }

    /** Recompute the error decoration of the row. */
    void refreshErrorLevel()
    {
        if (node != null && node.icon != null && !node.icon.isDisposed())
            node.icon.refreshErrorLevel();
    }

    /** @return the highest severity of the errors of the properties (and of the containers for them) */
    @Override
    public int getErrorLevel()
    {
        int level = 0;
        for (ContainerListener l : listeners)
            level = Math.max(level, l.getSeverity());
        return level;
    }

    /** @return the messages of the errors of the properties, null when none */
    public String getErrorText()
    {
        StringBuilder b = new StringBuilder();
        if (entry.getError() != null)
            b.append(entry.getError());
        if (atom != null)
            for (PropCnr p : parents) {
                IPropErrorItem child = p.getChildPropError(atom);
                if (child != null)
                    append(b, child.getMessage());
                GProp<?> prop = p.getProp(atom);
                PropError e = prop != null ? prop.getPropError() : null;
                if (e != null)
                    for (IPropErrorItem i : e.getItems())
                        append(b, i.getMessage());
            }
        return b.length() > 0 ? b.toString() : null;
    }

    private static void append(StringBuilder b, String s)
    {
        if (s != null && b.indexOf(s) < 0)
            b.append(b.length() > 0 ? "\n" : "").append(s);
    }

    /**
     * Write a value into the property of every container (creating it where it is not defined), or rename the
     * containers for the row "$", as one undoable operation.
     *
     * @throws PropException when the value is not valid for a property
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    void write(Object value, String operationName) throws PropException
    {
        ComplexOperation op = new ComplexOperation(operationName, null, entry.controller != null ? entry.controller.getUndoRedo() : null);
        for (PropCnr p : parents) {
            if (atom == null) {
                if (isNameRow() && value != null && !value.toString().equals(p.getPropName()))
                    op.renameProp(p, Atom.get(value.toString()));
                continue;
            }
            GProp prop = p.getProp(atom);
            if (prop == null) {
                prop = Activator.designerFactory.newProp(info.propertyClass, atom);
                prop.setPropValue(((BaseEditor) entry).toPropValue(prop, value));
                op.addProp(p, prop);
            }
            else {
                Object v = ((BaseEditor) entry).toPropValue(prop, value);
                if (!Objects.deepEquals(v, prop.getPropValue()))
                    op.setPropValue(prop, v);
            }
        }
        execute(op);
        if (atom == null)
            refresh();
    }

    /** Remove the property from every container, as one undoable operation. */
    public void undefine()
    {
        if (atom == null)
            return;
        ComplexOperation op = new ComplexOperation("Remove " + info.textPrompt, null, entry.controller != null ? entry.controller.getUndoRedo() : null);
        for (GProp<?> prop : getProps())
            if (prop != null)
                op.removeProp(prop);
        execute(op);
    }

    private void execute(ComplexOperation op)
    {
        if (op.hasPerformedAnOperation())
            PropHelper.executeOperation(entry.shell, op);
    }

    void dispose()
    {
        for (ContainerListener l : listeners)
            l.dispose();
        listeners = new ContainerListener[0];
    }
}
