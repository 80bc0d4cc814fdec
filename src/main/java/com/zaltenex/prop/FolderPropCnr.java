/*
 * Represents a workspace folder as a property container whose resource, module folder, model and
 * error reporting are all held by an owned ResourceDesignerProp. onEventSelf sorts each incoming
 * event into two decisions: whether the error state may have changed, and whether the change lies
 * inside this folder's settings subtree. Settings changes queue a verification once the module
 * model has finished loading, and error changes go to the designer before the event is passed up
 * the chain. queuePanelsVerification walks the child tree to re-verify UI panels and notify their
 * open panel editors.
 */
package com.zaltenex.prop;

import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.panel.PanelEditor;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.ModuleModel;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.FolderURIPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.ui.UIPanelBase;

import java.net.URI;
import java.util.Objects;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

public class FolderPropCnr extends FolderURIPropCnr implements IPropDesigner, ISynchronizeEclipseMarkers {
    /**
     * Each instance owns its own designer bound to itself; clone replaces it so a copy never
     * reports through the original's designer.
     */
    private ResourceDesignerProp designer = new ResourceDesignerProp(this);

    public  FolderPropCnr() {}
    public  FolderPropCnr(Atom a, IFolder ir) { this(a, ir, true); }
    public  FolderPropCnr(Atom a, IFolder ir, boolean setIsAssetsFolder) {
        // The superclass gets a null second argument; getURI below derives the location from the
        // designer's resource instead.
        super(a, null);
        designer.setResource(ir, setIsAssetsFolder);
    }

    /**
     * Returns null whenever the designer's resource is not an IFolder, including when it is null.
     */
    public IFolder getIFolder() { return designer.getIResource() instanceof IFolder ? (IFolder)designer.getIResource() : null; }
    public boolean isAssetsFolder() { final ModuleFolder f = designer.getFolder(); return f != null && f.isAssets; }

    /**
     * Null when there is no resource or when Eclipse cannot give it a local file-system location.
     */
    public URI getURI() { IResource i = getDesigner().getIResource(); if (i == null) return null;           IPath p = i.getLocation(); if (p == null) return null; return p.toFile().toURI(); }
    @Override
    public ResourceDesignerProp getDesigner() { return designer; }

    @Override
    public FolderPropCnr clone() throws CloneNotSupportedException { FolderPropCnr c = (FolderPropCnr)super.clone(); c.designer = new ResourceDesignerProp(c); return c; }

    @Override final    public boolean isPropFolder() { return true; }
    @Override final    public boolean isPropFile  () { return false; }

    /** returns true if there is no file or folder among the children */
    public boolean isFolderEmpty() { for(GProp child : getProps()) if (child.isPropFile() || child.isPropFolder()) return false; return true; }
    @Override
    public EditorFolderSettingsProp getSettings() { return (EditorFolderSettingsProp)super.getSettings(); }

    /**
     * Depth-first: subfolders recurse, and only file children whose data container is a
     * UIPanelBase are queued for verification and have their attached PanelEditors told that
     * folder settings changed.
     */
    public void queuePanelsVerification() {
        for(GProp child : getProps()) {
            if      (child instanceof FolderPropCnr) ((FolderPropCnr)child).queuePanelsVerification();
            else if (child instanceof FilePropCnr) {
                FilePropCnr fp = (FilePropCnr)child;
                PropCnr dc = fp.getDataContainer();
                if (dc instanceof UIPanelBase) {
                    PropHelper.queueVerify(dc);
                    for(PropEditorPart e : fp.getAttachedEditors()) if (e instanceof PanelEditor) ((PanelEditor)e).onFolderSettingsChanged();
                }
            }
        }
    }

    @Override
    public void onEventSelf(GEvent e) {
        if (!isDisposed()) {
            // searchError asks the designer to refresh errors; onSettings means the change lies on
            // the settings prop or one of its descendants.
            boolean searchError = false, onSettings = false;
            EditorFolderSettingsProp settings = null;
            switch(e.getEventID()) {
                case 0: {
                    PropAttrEvent ae = (PropAttrEvent)e;
                    // For this attribute searchError is always set, while onSettings stays false
                    // when there are no settings.
                    if (ae.getAttribute() == 6) { searchError = true; settings = getSettings(); if (settings != null) { GProp changed = ae.getEventTarget(); onSettings = changed == settings || changed.isPropChildOf(settings); } }
                    break;
                }
                case 2:
                // Only these container events compute searchError from the changed prop's own
                // tree.
                case 3: { GProp changedProp = ((PropCnrEvent)e).getProperty(); searchError = changedProp.hasPropTreeError(true); settings = getSettings(); onSettings = settings != null && (changedProp == settings || changedProp.isPropChildOf(settings)); break; }
                case 4:
                case 6:
                case 7:                                                                             searchError = e.getSource().hasPropTreeError(true); break;
                // This event checks this folder's tree rather than the event source.
                case 11:                                                                            searchError = this.hasPropTreeError(true); break;
                default:
                    // Events not listed above count only when they are verify events and settings
                    // exist.
                    if (e.isVerifyEvent()) { settings = getSettings(); if (settings != null) { GProp src = e.getSource(); searchError = src.hasPropTreeError(true); onSettings = src == settings || src.isPropChildOf(settings); } }
                    break;
            }
            if (onSettings && settings != null) {
                // Verification is queued only after the model has completed loading; its callback
                // refreshes errors again once the settings have been checked.
                ModuleModel m = designer.getModel(); if (m != null && m.hasCompletedLoading()) {
                    PropHelper.queueVerify(settings, m.getKStringInfoProvider(), () -> designer.onPropErrorChanged());
                }
            }
            if (searchError) designer.onPropErrorChanged();
        }
        // Called even for a disposed folder, so the superclass still sees every event.
        super.onEventSelf(e);
    }

    @Override
    public boolean verify(PropVerification pv) {
        // A failed superclass verification returns false before any error refresh.
        if (!super.verify(pv)) return false;
        IFolder f = getIFolder(); if (getSettings() != null && f != null) {
            designer.onPropErrorChanged();
        }
        return true;
    }

    @Override
    protected Object equalsTree(PropCnr b, Class<? extends IGProp<?>> skipClass, int eventResultMask) {
        // Children are compared only when both sides refer to the same folder (two null folders
        // count as the same); otherwise b itself is returned.
        FolderPropCnr fpc; if ((b instanceof FolderPropCnr) && Objects.equals(getIFolder(), (fpc = (FolderPropCnr)b).getIFolder())) return super.equalsTree(fpc, skipClass, eventResultMask);
        return b;
    }

    /**
     * Adds the folder to the debug string inherited from the superclass.
     */
    @Override
    protected String paramString(boolean done) { return super.paramString(done) + ",IFolder=" + getIFolder(); }
}
