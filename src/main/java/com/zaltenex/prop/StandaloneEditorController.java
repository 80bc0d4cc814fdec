package com.zaltenex.prop;

import com.zaltenex.project.ModuleModel;
import com.galvedor.prop.IPropUndoRedo;

import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.swt.widgets.Shell;

/**
 * The controller of a property sheet outside an editor (a property page): the module of the page and an undo
 * context of its own.
 */
public class StandaloneEditorController implements IPropertyEditorController
{
    private final Shell shell;
    private final ModuleModel moduleModel;
    private final PropUndoRedoAdapter undoRedo;

    public StandaloneEditorController(Shell shell, ModuleModel moduleModel)
    {
        this.shell = shell;
        this.moduleModel = moduleModel;
        this.undoRedo = new PropUndoRedoAdapter(shell, new UndoContext());
    }

    @Override
    public ModuleModel getModuleModel()
    {
        return moduleModel;
    }

    @Override
    public IPropUndoRedo getUndoRedo()
    {
        return undoRedo;
    }

    @Override
    public Shell getShell()
    {
        return shell;
    }
}
