package com.zaltenex.prop.editor;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.editor.dialog.SelectPropDialog;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.galvedor.ILog;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ReferenceProp;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;

/**
 * Edits a reference to a property (its reference name): typed, dropped as text, or selected in the module with the
 * "..." button. The options name the classes the referenced property may have (full names, or simple names in
 * com.galvedor.prop); a double-click on the row opens the referenced property.
 *
 * @param <T> the kind of the referenced properties
 */
public class ReferencePropEditor<T> extends BaseEditor<GProp<?>, String>
{
    /** The tooltip of the text. */
    protected String TEXT_MESSAGE = "Reference to a property: type its name, drop it here or select it with the button";
    /** The title of the selection dialog and tooltip of the button. */
    protected String SELECT_MESSAGE;
    /** The image of the selection dialog. */
    protected Image image;
    /** The classes a referenced property may have. */
    protected Class<?>[] classes;
    /** The container the selection starts from, null for the module root. */
    protected PropCnr selectionRoot;
    /** The filter of the selection dialog, null for one by {@link #classes}. */
    protected ViewerFilter filter;

    /** Set the messages, image and classes (from the options). */
    protected void setup()
    {
        SELECT_MESSAGE = "Select " + info.textPrompt;
        List<Class<?>> l = new ArrayList<>();
        if (options != null)
            for (String o : options) {
                try {
                    l.add(Class.forName(o.indexOf('.') < 0 ? "com.galvedor.prop." + o : o, false, getClass().getClassLoader()));
                }
                catch (ClassNotFoundException | LinkageError e) {
                    ILog.SEVERE(getClass(), "Invalid reference class option \"" + o + "\" of " + info.definitionName);
                }
            }
        classes = l.isEmpty() ? new Class<?>[] { PropCnr.class } : l.toArray(new Class<?>[0]);
    }

    @Override
    protected void create()
    {
        setup();
        createGridLayout(2, 0);
        createText();
        text.setToolTipText(TEXT_MESSAGE);
        createMoreButton(SELECT_MESSAGE);
        addDropSupport();
    }

    @Override
    protected String getValue(String value)
    {
        return value.trim();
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
        return prop instanceof ReferenceProp r ? r.getReference() : ((GProp<Object>) prop).toElementString(prop.getPropValue());
    }

    @Override
    protected Object toPropValue(GProp<?> prop, String value)
    {
        return value == null || value.isEmpty() ? null : value;
    }

    @Override
    public void onUpdate(String value)
    {
        setInput(value != null ? value : "");
    }

    @Override
    public void onUndefined()
    {
        setInput("");
    }

    /** Show a reference; @return true when shown */
    protected boolean setInput(String reference)
    {
        if (text != null && reference != null)
            setText(reference);
        return true;
    }

    /** @return the reference shown */
    public String getCurrentInput()
    {
        return text != null ? text.getText() : null;
    }

    @Override
    public void onMore()
    {
        onList(false);
    }

    /**
     * Select the referenced property in the module.
     *
     * @param command true when a command (not the button) asks for it
     * @return false when the selection was cancelled
     */
    public boolean onList(boolean command)
    {
        String reference = new SelectPropDialog(shell, SELECT_MESSAGE, image, controller != null ? controller.getModuleModel() : null, selectionRoot,
            filter != null ? filter : new SelectPropViewerFilter(classes), classes, getCurrentInput(), -1).open();
        if (reference == null)
            return false;
        setInput(reference);
        setCurrentValue(reference);
        setFocus();
        return true;
    }

    /** A reference was dropped on the row. */
    protected void onDropInput(String input)
    {
        if (propController.isPropReadOnly())
            return;
        setInput(input);
        setCurrentValue(input);
    }

    /** Accept references dropped as text on the row's control. */
    protected void addDropSupport()
    {
        DropTarget target = new DropTarget(control, DND.DROP_COPY | DND.DROP_LINK | DND.DROP_MOVE | DND.DROP_DEFAULT);
        target.setTransfer(TextTransfer.getInstance());
        target.addDropListener(new DropTargetAdapter() {
            @Override
            public void dragEnter(DropTargetEvent event)
            {
                if (event.detail == DND.DROP_DEFAULT || event.detail == DND.DROP_MOVE)
                    event.detail = DND.DROP_LINK;
            }

            @Override
            public void drop(DropTargetEvent event)
            {
                if (event.data instanceof String s && !s.isBlank())
                    onDropInput(s.trim());
            }
        });
        control.addListener(org.eclipse.swt.SWT.Dispose, e -> target.dispose());
    }

    /** Open the referenced property. */
    @Override
    protected void onDoubleClick(Event event)
    {
        String reference = getCurrentInput();
        PropCnr[] parents = propController.getParents();
        GProp<?> prop = reference != null && !reference.isEmpty() && parents.length > 0 ? parents[0].getPropFromReference(reference) : null;
        if (prop != null && PropHelper.doOpen(false, new GProp<?>[] { prop })) {
            event.doit = false;
            PropHelper.doOpen(true, new GProp<?>[] { prop });
        }
    }
}
