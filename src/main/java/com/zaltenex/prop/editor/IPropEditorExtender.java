package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.galvedor.prop.GProp;
import com.galvedor.swt.IzMenu;

/**
 * Adds actions of the container to the "..." menu of a row editor (see {@link IPropEditorExtenderProvider}).
 *
 * @param <E> the editor
 * @param <P> the property class
 * @param <V> the value
 */
public interface IPropEditorExtender<E extends BaseEditor<P, V>, P extends GProp<V>, V>
{
    /** Add the actions to the menu (after the editor's own). */
    void extend(E editor, IzMenu menu);
}
