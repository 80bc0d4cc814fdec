package com.zaltenex.prop;

import com.zaltenex.project.ModuleModel;
import com.galvedor.prop.IPropUndoRedo;

import org.eclipse.swt.widgets.Shell;

/**
 * The owner of a property sheet (an editor part, a property page): the module of the edited properties and where
 * the changes are recorded.
 */
public interface IPropertyEditorController
{
    /** @return the module model of the edited properties, or null */
    ModuleModel getModuleModel();

    /** @return the owner of the undoable operations, or null */
    IPropUndoRedo getUndoRedo();

    Shell getShell();
}
