package com.zaltenex.color;

import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ModuleRootPropCnr;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FolderPropCnr;
import com.galvedor.BaseModules;
import com.galvedor.ILog;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropMoveEvent;
import com.galvedor.event.PropNameEvent;
import com.galvedor.prop.ColorRefRefactor;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PaletteColor;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.List;

/**
 * Model-listener refactoring of {@code %style/palette/entry} color references. When a palette
 * entry is renamed or moved, every color reference that points to its old textual location is
 * rewritten. Reference rewriting is delegated to the shared {@link ColorRefRefactor}, applied to
 * all loaded module roots; the listener only checks that the changed container is a palette entry
 * and computes the old reference from the event. The files of the rewritten references are saved as
 * after a Java refactoring (a file open in an editor is left dirty there).
 */
public final class ColorRefactoring {
    private ColorRefactoring() {
        // utility
    }

    public static void onEvent(ModuleRootPropCnr root, GEvent ev) {
        int eventId = ev.getEventID();
        // only name and move events
        if (eventId != 4 && eventId != 7)
            return;

        // the source must be a live palette entry (file direct or folder)
        if (!(ev.getSource() instanceof PropCnr container))
            return;
        // Only live palette entries are handled; events for any other container are ignored.
        if (container.isDisposed() || !isPaletteContainer(container))
            return;

        String propName = container.getReferencePropName();
        if (propName == null)
            return;

        String oldPropName;
        if (ev instanceof PropNameEvent nameEvent) {
            int pos = propName.lastIndexOf('/');
            // A name without '/' has no parent prefix to rebuild the old name from, so nothing is
            // rewritten.
            if (pos < 0)
                return;
            // For example, current "a/b/blue" with old atom "navy" gives old name "a/b/navy".
            oldPropName = propName.substring(0, pos + 1) + nameEvent.getOldAtom().getAtomName();
        } else if (ev instanceof PropMoveEvent moveEvent) {
            if (moveEvent.getOldContainer() == null)
                return;
            // A move rebuilds the old name from the previous parent's reference plus the old atom
            // name.
            oldPropName = moveEvent.getOldContainer().getReferencePropName() + '/' + moveEvent.getOldAtom().getAtomName();
        } else {
            return;
        }
        // Identical names mean no reference changed.
        if (oldPropName.equals(propName))
            return;

        // References may live in any loaded module, so every live root is rewritten, not just the
        // event's root.
        List<PropCnr> roots = getLoadedModuleRoots();
        List<GProp<?>> rewritten = ColorRefRefactor.rename(roots, oldPropName, propName);
        for (GProp<?> p : rewritten) {
            ModuleModel moduleModel = ProjectManager.getInstance().getModuleModel(p);
            if (moduleModel != null)
                moduleModel.onJavaRefactored(p);
        }
        if (!rewritten.isEmpty())
            ILog.INFO(ColorRefactoring.class, "Palette color " + oldPropName + " is now " + propName
                    + ": " + rewritten.size() + " color reference(s) rewritten");
    }

    /**
     * Skips null models, missing roots and disposed roots.
     */
    private static List<PropCnr> getLoadedModuleRoots() {
        List<PropCnr> roots = new ArrayList<>();
        for (ModuleModel moduleModel : ProjectManager.getInstance().getLoadedModuleModels()) {
            PropCnr root = moduleModel != null ? moduleModel.getRootContainer() : null;
            if (root != null && !root.isDisposed())
                roots.add(root);
        }
        return roots;
    }

    private static boolean isPaletteContainer(PropCnr container) {
        if (container instanceof FilePropCnr file) {
            if (!(file.getDataContainer() instanceof PaletteColor))
                return false;
            return isInStyleFolder(file.getDesigner());
        } else if (container instanceof FolderPropCnr folder) {
            return isInStyleFolder(folder.getDesigner());
        }
        return false;
    }

    private static boolean isInStyleFolder(DesignerProp designer) {
        ModuleFolder folder = designer != null ? designer.getFolder() : null;
        if (folder == null)
            return false;

        ModuleModel moduleModel = folder.getModuleModel();
        if (moduleModel == null)
            return false;

        // Only containers whose folder is the style module directory count, and only in registered
        // projects.
        if (!BaseModules.STYLE.getModuleDirectory().equals(folder.name))
            return false;
        return ProjectManager.getInstance().isRegistered(moduleModel.getProject());
    }
}
