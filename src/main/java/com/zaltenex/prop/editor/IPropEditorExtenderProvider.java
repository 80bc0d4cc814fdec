package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;

/**
 * A container that extends the editors of some of its properties.
 */
public interface IPropEditorExtenderProvider<E extends BaseEditor<P, V>, P extends GProp<V>, V>
{
    /** @return the extender of the editor of a property, or null */
    IPropEditorExtender<E, P, V> getEditorExtender(E editor, Atom propName);
}
