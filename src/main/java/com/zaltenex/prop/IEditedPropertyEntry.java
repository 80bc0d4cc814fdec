package com.zaltenex.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.widgets.Composite;

/**
 * The editor of one property row. A setup holds one instance per definition as a prototype; every row gets a fresh
 * instance through the public no-argument constructor of its class.
 *
 * @param <P> the property class
 * @param <V> the value edited
 */
public interface IEditedPropertyEntry<P extends GProp<?>, V>
{
    /**
     * Create the controls of the row in the client composite.
     *
     * @param editor      the property sheet
     * @param info        the descriptor of the row
     * @param options     the edit options of the definition, or null
     * @param client      the composite of the row's editor
     * @param followNodes the containers holding the property, one per edited container
     * @param atom        the property name, null for a special row
     * @param button      the define button of the row
     * @return the row controller, or null when the row has nothing to edit
     */
    MultiPropEditor createControls(PropertyEditor editor, PropertyEditorInfo info, String[] options, Composite client, PropCnr[] followNodes, Atom atom, DefinedButton button);

    /** Release the resources of the row. */
    void dispose();
}
