package com.zaltenex.prop;

import com.zaltenex.editor.PropEditorPart;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/**
 * A module file in the property tree: its content is the data container {@link Atom#DATA_CONTAINER}; its designer
 * holds the Eclipse file; the editors open on it attach themselves.
 */
public class FilePropCnr extends PropCnr implements IPropDesigner, ISynchronizeEclipseMarkers
{
    private static final long serialVersionUID = 1L;

    private transient ResourceDesignerProp designer = new ResourceDesignerProp(this);
    private transient List<PropEditorPart> editors = new CopyOnWriteArrayList<>();

    public FilePropCnr()
    {
    }

    public FilePropCnr(Atom atom, IFile file)
    {
        super(atom);
        designer.setResource(file, true);
    }

    @Override
    public ResourceDesignerProp getDesigner()
    {
        return designer;
    }

    @Override
    public final boolean isPropFile()
    {
        return true;
    }

    /** @return the content of the file, or null */
    public PropCnr getDataContainer()
    {
        return getProp(Atom.DATA_CONTAINER) instanceof PropCnr c ? c : null;
    }

    public IFile getIFile()
    {
        return designer.getIResource() instanceof IFile f ? f : null;
    }

    /** @return the file in the file system, or null */
    public File getFile()
    {
        IResource r = designer.getIResource();
        IPath p = r != null ? r.getLocation() : null;
        return p != null ? p.toFile() : null;
    }

    /** @return true for a file of the module's assets folder */
    public boolean isAssetFile()
    {
        return designer.getFolder() != null && designer.getFolder().isAssets;
    }

    /** Called by an editor opening the file. */
    public void attachEditor(PropEditorPart editor)
    {
        if (!editors.contains(editor))
            editors.add(editor);
    }

    /** Called by an editor of the file when it is closed. */
    public void detachEditor(PropEditorPart editor)
    {
        editors.remove(editor);
    }

    /** @return the editors open on the file */
    public List<PropEditorPart> getAttachedEditors()
    {
        return List.copyOf(editors);
    }

    @Override
    public void onEventSelf(GEvent e)
    {
        // An error appeared or disappeared in the file, or the file was verified
        if (!isDisposed() && (e.isVerifyEvent() || e instanceof PropAttrEvent a && a.getAttribute() == PropAttrEvent.ERROR))
            designer.onPropErrorChanged();
        super.onEventSelf(e);
    }

    @Override
    public FilePropCnr clone() throws CloneNotSupportedException
    {
        FilePropCnr c = (FilePropCnr) super.clone();
        c.designer = new ResourceDesignerProp(c);
        c.editors = new CopyOnWriteArrayList<>();
        return c;
    }

    @Override
    protected String paramString(boolean done)
    {
        return super.paramString(done) + ",IFile=" + getIFile();
    }
}
