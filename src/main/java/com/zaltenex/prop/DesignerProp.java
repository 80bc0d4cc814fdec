package com.zaltenex.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.navigator.INavigatorPresentation;
import com.zaltenex.navigator.IViewerComparator;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.zaltenex.swt.IzToolTipImpl;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemOrigin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

/**
 * The designer companion of a property container: the element that stands for it in the navigator (its "CN" text,
 * image, children and tooltip), with the Eclipse resource, module folder and model it belongs to. Each container
 * has its own instance; a clone gets a new one.
 */
public class DesignerProp implements INavigatorPresentation
{
    protected final PropCnr propertyContainer;
    /** True for the designer of a folder. */
    public boolean isFolder;
    /** True for the designer of the top container of a module folder. */
    public boolean isRoot;
    private IResource resource;

    public DesignerProp(PropCnr propertyContainer)
    {
        this.propertyContainer = propertyContainer;
    }

    public PropCnr getPropCnr()
    {
        return propertyContainer;
    }

    /** @return the designer of the module file or folder of a workspace resource, or null */
    public static DesignerProp getInstance(IResource resource)
    {
        ModuleModel model = ProjectManager.getInstance().getModuleModel(resource);
        String[] path = resource.getProjectRelativePath().segments();
        if (model == null || path.length < 2 || !"iiziModule".equals(path[0]))
            return null;
        ModuleFolder folder = model.getModuleFolder(path[1]);
        return folder != null ? folder.getPropertyFromResource(resource) : null;
    }

    /**
     * Check that this designer is the one of the resource (used when the workspace is validated).
     *
     * @return true when it is, so the resources below it are checked too
     */
    public boolean validateResouce(IResource resource)
    {
        boolean ok = !propertyContainer.isDisposed() && resource.equals(getIResource());
        if (!ok)
            ILog.SEVERE(DesignerProp.class, "Designer of " + resource + " is not in step: " + propertyContainer.getFullPropName() + ", resource " + getIResource());
        return ok;
    }

    public IResource getIResource()
    {
        return resource;
    }

    public void setIResource(IResource resource)
    {
        this.resource = resource;
    }

    /** @return the module model of the container, or null */
    public ModuleModel getModel()
    {
        return ProjectManager.getInstance().getModuleModel(propertyContainer);
    }

    public IProject getProject()
    {
        ModuleModel model = getModel();
        return model != null ? model.getProject() : resource != null ? resource.getProject() : null;
    }

    /** @return the module folder the container is in, or null */
    public ModuleFolder getFolder()
    {
        for (PropCnr p = propertyContainer.getParent(); p != null; p = p.getParent())
            if (p instanceof IPropDesigner d && d.getDesigner() instanceof ResourceDesignerProp r)
                return r.getFolder();
        return null;
    }

    /** @return the setup of the rows of the container when the sheet's setup has none for it, or null */
    protected PropertyEditorSetup getPropertyEditorSetup()
    {
        return null;
    }

    /** @return the rows of the container in a property sheet of a setup (else of the designer's own setup), or null */
    public PropCnrEditorProperties getEditProperties(PropertyEditorSetup setup)
    {
        PropCnrEditorProperties p = PropCnrEditorProperties.get(propertyContainer, setup);
        PropertyEditorSetup own = getPropertyEditorSetup();
        return p != null || own == null || own == setup ? p : PropCnrEditorProperties.get(propertyContainer, own);
    }

    // ---------------------------------------------------------------- navigator

    @Override
    public int getCNCategory()
    {
        // the top container of a module folder sorts by the category of the folder
        ModuleFolder f = isRoot ? getFolder() : null;
        return f != null ? f.category : 0;
    }

    @Override
    public IViewerComparator getCNComparator()
    {
        return null;
    }

    /**
     * @return the designer of the parent container (the parent itself when it has none; the file for the children
     *         of a file's content), the project for a root
     */
    @Override
    public Object getCNParent(int providerFlags)
    {
        if (isRoot)
            return getProject();
        PropCnr p = propertyContainer.getParent();
        if (p != null && p.getPropAtom() == Atom.DATA_CONTAINER && p.getParent() instanceof FilePropCnr f)
            p = f;
        return p instanceof IPropDesigner d && d.getDesigner() != null ? d.getDesigner() : p;
    }

    /** @return the name of the container, of the file for a file's data container */
    @Override
    public String getCNText(int providerFlags)
    {
        PropCnr p = propertyContainer;
        String name = (p.getPropAtom() == Atom.DATA_CONTAINER && p.getParent() instanceof FilePropCnr f ? f : p).getPropName();
        return name != null ? name : getCNDescriptionType();
    }

    /** @return the text of a column (kernelDesc) of the element, null for none */
    public String getCNText(int kernelDesc, int kernelIndex)
    {
        return null;
    }

    /** @return the text of a property in the navigator: its designer's, else its name and its value */
    public static String getCNText(GProp<?> prop, int providerFlags)
    {
        if (prop instanceof IPropDesigner d && d.getDesigner() != null)
            return d.getDesigner().getCNText(providerFlags);
        if (prop instanceof PropCnr)
            return prop.getPropName();
        @SuppressWarnings("unchecked")
        String value = ((GProp<Object>) prop).toElementString(prop.getPropValue());
        return prop.getPropName() + " = " + (value != null ? value : "");
    }

    public Image getCNImage(int kernelDesc)
    {
        return null;
    }

    /** @return the image of a column (kernelDesc) of the element, null for none */
    public Image getCNImage(int kernelDesc, int kernelIndex)
    {
        return null;
    }

    public String getCNDescriptionType()
    {
        return propertyContainer instanceof ITooltipPropList l ? l.getCNDescriptionType() : propertyContainer.getClass().getSimpleName();
    }

    /** @return false for a container the navigator hides (an editor-only container) */
    public boolean isCNVisible(int providerFlags)
    {
        return !propertyContainer.isDisposed() && !propertyContainer.isPropForEditor();
    }

    /** @return true when the children of an indexed container are sorted by category before their index */
    public boolean doSortIndexOnCategories()
    {
        return false;
    }

    /** @return the visible child containers (of a file, those of its content), as designers where they have one */
    public Object[] getCNChildren(int providerFlags)
    {
        List<Object> l = new ArrayList<>();
        PropCnr cnr = propertyContainer instanceof FilePropCnr f && f.getDataContainer() != null ? f.getDataContainer() : propertyContainer;
        for (GProp<?> p : cnr.getProps()) {
            if (p instanceof IPropDesigner d && d.getDesigner() != null) {
                if (d.getDesigner().isCNVisible(providerFlags))
                    l.add(d.getDesigner());
            }
            else if (p instanceof PropCnr c && !c.isPropForEditor())
                l.add(c);
        }
        return l.toArray();
    }

    public boolean hasCNChildren(int providerFlags)
    {
        return getCNChildren(providerFlags).length > 0;
    }

    // ---------------------------------------------------------------- tooltip

    /** @param tip the tooltip the content is shown in, or null */
    public boolean hasCNToolTip(IzToolTipImpl tip)
    {
        return !propertyContainer.isDisposed();
    }

    /**
     * Create the tooltip content: the rows of an {@link ITooltipPropList} container, else its header, description
     * and errors.
     *
     * @param event the event showing the tooltip, or null
     * @param tip   the tooltip the content is shown in, or null
     */
    public Composite createCNToolTip(Event event, IzToolTipImpl tip, Composite parent)
    {
        List<TooltipItem> items = propertyContainer instanceof ITooltipPropList l ? l.getTooltipPropertyList() : null;
        if (items == null)
            items = List.of(TooltipItem.HEADER_IMAGE_DESCR_TYPE);
        return createCNToolTipItemList(parent, propertyContainer, items, true);
    }

    public static boolean hasCNToolTip(GProp<?> prop, IzToolTipImpl tip)
    {
        if (prop instanceof IPropDesigner d && d.getDesigner() != null)
            return d.getDesigner().hasCNToolTip(tip);
        return prop != null && !prop.isDisposed();
    }

    public static Composite createCNToolTip(GProp<?> prop, Event event, IzToolTipImpl tip, Composite parent)
    {
        if (prop instanceof IPropDesigner d && d.getDesigner() != null)
            return d.getDesigner().createCNToolTip(event, tip, parent);
        if (prop instanceof PropCnr c)
            return new DesignerProp(c).createCNToolTip(event, tip, parent);
        Composite content = newToolTipComposite(parent);
        label(content, getCNText(prop, 0), 2, null);
        return content;
    }

    /**
     * Create a tooltip listing rows of a container.
     *
     * @param appendErrors true to list the errors of the container's tree below the rows
     */
    public static Composite createCNToolTipItemList(Composite parent, PropCnr cnr, List<TooltipItem> items, boolean appendErrors)
    {
        ApplicationUI ui = ApplicationUI.getInstance();
        DesignerProp designer = cnr instanceof IPropDesigner d && d.getDesigner() != null ? d.getDesigner() : new DesignerProp(cnr);
        Composite content = newToolTipComposite(parent);
        for (TooltipItem item : items) {
            switch (item.kind) {
                case HEADER: {
                    Label image = new Label(content, SWT.NONE);
                    image.setImage(designer.getCNImage(0));
                    String descr = cnr.getString(Atom.DESCR);
                    Label title = label(content, designer.getCNText(0) + "  (" + designer.getCNDescriptionType() + ")", 1, ui.getBoldFont());
                    title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                    if (descr != null && !descr.isEmpty())
                        label(content, descr, 2, null);
                    break;
                }
                case SEPARATOR:
                    new Label(content, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
                    break;
                case SPACER: {
                    Label spacer = new Label(content, SWT.NONE);
                    GridData gd = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
                    gd.heightHint = ApplicationUI.autoScaleUp(item.size);
                    spacer.setLayoutData(gd);
                    break;
                }
                default: {
                    String text;
                    try {
                        text = item.getValueText(cnr);
                    }
                    catch (RuntimeException e) {
                        ILog.WARNING(DesignerProp.class, "Tooltip row '" + item.label + "' failed for " + cnr.getFullPropName(), e);
                        text = "?";
                    }
                    if (text != null) {
                        label(content, item.label + ":", 1, null);
                        label(content, text, 1, null);
                    }
                }
            }
        }
        if (appendErrors)
            designer.appendTooltipPropErrors(content);
        return content;
    }

    /** Append the errors and warnings of the container's tree to a tooltip (two columns: image, message). */
    public void appendTooltipPropErrors(Composite parent)
    {
        ArrayList<PropErrorItemOrigin> errors = new ArrayList<>();
        propertyContainer.getErroredPropItems(errors, true);
        ApplicationUI ui = ApplicationUI.getInstance();
        for (PropErrorItemOrigin e : errors) {
            Label image = new Label(parent, SWT.NONE);
            image.setImage(e.item().getSeverity() == IPropErrorItem.ERROR ? ui.imageError : e.item().getSeverity() == IPropErrorItem.WARNING ? ui.imageWarning : ui.imageInformationCircle);
            String where = e.prop().getRelativePropName(propertyContainer);
            if (e.child() != null)
                where = where == null || where.isEmpty() ? e.child().getAtomName() : where + "/" + e.child().getAtomName();
            label(parent, (where == null || where.isEmpty() ? "" : where + ": ") + e.item().getMessage(), 1, null);
        }
    }

    private static Composite newToolTipComposite(Composite parent)
    {
        Composite content = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.verticalSpacing = 1;
        content.setLayout(layout);
        content.setBackground(parent.getBackground());
        content.setForeground(parent.getForeground());
        return content;
    }

    private static Label label(Composite parent, String text, int span, org.eclipse.swt.graphics.Font font)
    {
        Label l = new Label(parent, SWT.NONE);
        l.setText(text != null ? text.replace("&", "&&") : "");
        l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, span, 1));
        l.setBackground(parent.getBackground());
        l.setForeground(parent.getForeground());
        if (font != null)
            l.setFont(font);
        return l;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + propertyContainer.getFullPropName() + "]";
    }
}
