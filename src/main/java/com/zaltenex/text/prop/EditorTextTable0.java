/*
 * Supplies one shared editor-properties object, built once from Activator.setupTextTable with an
 * empty argument array, for every container, ignoring the propCnr passed in.
 */
package com.zaltenex.text.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.PropCnr;

public class EditorTextTable0 implements IPropCnrEditorProperties {
    private final static Object[] NO_ARGS = {
    };

    private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupTextTable, NO_ARGS);

    @Override
    public PropCnrEditorProperties getEditProperties(PropCnr propCnr) {
        return editProperties;
    }
}
