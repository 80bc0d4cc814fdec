package com.zaltenex.prop;

import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemOrigin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The designer of a module file or folder container: it knows its Eclipse resource, the module folder and model
 * the resource is in, and keeps the problem markers of the resource in step with the errors of the container.
 */
public class ResourceDesignerProp extends DesignerProp
{
    /** The problem marker type of the designer (declared in plugin.xml as a problem marker). */
    public static final String MARKER_TYPE = "com.zaltenex.problem";

    private ModuleFolder folder;
    private ModuleModel model;
    private boolean markerUpdatePending;

    public ResourceDesignerProp(PropCnr propertyContainer)
    {
        super(propertyContainer);
    }

    /**
     * Set the resource.
     *
     * @param resource     the file or folder
     * @param lookUpFolder true to find the module folder (and so whether it is the assets folder) at once
     */
    public void setResource(IResource resource, boolean lookUpFolder)
    {
        setIResource(resource);
        isFolder = resource instanceof IFolder;
        model = resource != null ? ProjectManager.getInstance().getModuleModel(resource) : null;
        folder = null;
        if (lookUpFolder)
            getFolder();
    }

    @Override
    public ModuleModel getModel()
    {
        if (model != null)
            return model;
        IResource r = getIResource();
        if (r != null)
            return ProjectManager.getInstance().getModuleModel(r);
        PropCnr parent = propertyContainer.getParent();
        return parent != null ? ProjectManager.getInstance().getModuleModel(parent) : null;
    }

    @Override
    public ModuleFolder getFolder()
    {
        if (folder == null) {
            IResource r = getIResource();
            ModuleModel m = getModel();
            String[] path = r != null ? r.getProjectRelativePath().segments() : null;
            if (m != null && path != null && path.length >= 2 && "iiziModule".equals(path[0]))
                folder = m.getModuleFolder(path[1]);
            else if (r == null)
                return super.getFolder();
        }
        return folder;
    }

    /**
     * Replace the problem markers of the resource by the errors of the container (for a folder, those of its
     * settings, the files having their own markers). Changes in a row are coalesced into one update.
     */
    public void onPropErrorChanged()
    {
        IResource r = getIResource();
        if (r == null || propertyContainer.isDisposed())
            return;
        synchronized (this) {
            if (markerUpdatePending)
                return;
            markerUpdatePending = true;
        }
        WorkspaceJob job = new WorkspaceJob("Update problem markers of " + r.getName()) {
            @Override
            public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException
            {
                synchronized (ResourceDesignerProp.this) {
                    markerUpdatePending = false;
                }
                if (!r.exists() || propertyContainer.isDisposed())
                    return Status.OK_STATUS;
                r.deleteMarkers(MARKER_TYPE, false, IResource.DEPTH_ZERO);
                for (PropErrorItemOrigin e : getErrors()) {
                    IMarker marker = r.createMarker(MARKER_TYPE);
                    int s = e.item().getSeverity();
                    marker.setAttribute(IMarker.SEVERITY, s == IPropErrorItem.ERROR ? IMarker.SEVERITY_ERROR : s == IPropErrorItem.WARNING ? IMarker.SEVERITY_WARNING : IMarker.SEVERITY_INFO);
                    marker.setAttribute(IMarker.MESSAGE, e.item().getMessage());
                    String where = e.prop().getRelativePropName(propertyContainer);
                    if (e.child() != null)
                        where = (where == null || where.isEmpty() ? "" : where + "/") + e.child().getAtomName();
                    marker.setAttribute(IMarker.LOCATION, where == null || where.isEmpty() ? r.getName() : where);
                }
                return Status.OK_STATUS;
            }
        };
        job.setRule(r);
        job.setSystem(true);
        job.schedule(100);
    }

    private List<PropErrorItemOrigin> getErrors()
    {
        ArrayList<PropErrorItemOrigin> errors = new ArrayList<>();
        PropCnr cnr = propertyContainer instanceof FolderPropCnr f ? f.getSettings() : propertyContainer;
        if (cnr != null)
            cnr.getErroredPropItems(errors, true);
        return errors;
    }
}
