package com.zaltenex.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The settings of a module folder (child {@link Atom#SETTINGS} of its {@link FolderPropCnr}), edited with the
 * folder's setup; a change below it re-verifies the folder (FolderPropCnr.onEventSelf).
 */
public class EditorFolderSettingsProp extends PropCnr
{
    private static final long serialVersionUID = 1L;

    public EditorFolderSettingsProp()
    {
    }

    public EditorFolderSettingsProp(Atom atom)
    {
        super(atom);
    }
}
