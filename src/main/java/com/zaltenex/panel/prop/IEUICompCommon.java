package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.java.IShowJavaSource;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.java.prop.EditorMethodReference;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.prop.ITransferContainerProps;
import com.zaltenex.prop.editor.IExtendsSelection;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.GRect;
import com.galvedor.prop.IClassReferenceOwner;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.swt.widgets.Shell;

/**
 * What every component, container and panel of the designer has: marks and bounds in the design view, editor
 * settings, styles and links.
 */
public interface IEUICompCommon extends IEUICompBase, IExtendsSelection, ITransferContainerProps, ILinkCapable, IShowJavaSource,
		IAdaptable
{
	/** Name of the container of editor settings ({@link #getEditorPropCnr(boolean)}). */
	Atom EDITOR_PROPS = Atom.get("editorProps");

	AnnotationType[] NO_ANNOTATION_TYPES = {};

	/** @return whether the design view may mark the component */
	default boolean canMark()
	{
		return true;
	}

	/** @return the bounds the design view reported for the component, or null */
	default GRect getBounds()
	{
		return getDesigner() instanceof UICompDesignerProp d ? d.getBounds() : null;
	}

	/** @return the bounds of the client area of the component's container as reported, or null */
	default GRect getParentClientBounds()
	{
		return getDesigner() instanceof UICompDesignerProp d ? d.getParentClientBounds() : null;
	}

	/**
	 * @param create whether to add the container when missing
	 * @return the editor settings kept with the component (not sent to clients), or null
	 */
	default EditorPropCnr getEditorPropCnr(boolean create)
	{
		PropCnr cnr = (PropCnr) this;
		EditorPropCnr props = (EditorPropCnr) cnr.getProp(EDITOR_PROPS, EditorPropCnr.class);
		if (props == null && create)
			props = (EditorPropCnr) cnr.maybeAddProp(new EditorPropCnr(EDITOR_PROPS));
		return props;
	}

	/** @return the layout data, or null */
	LayoutProp getLayout();

	/** @return the name the styles are shown with */
	String getStylesName(EditorStyles styles);

	/** @return the style groups offered for the styles */
	String[] getSupportedStyles(EditorStyles styles);

	/** @return the kinds of methods the component's method references may refer to */
	default AnnotationType[] getMethodReferenceAnnotationTypes()
	{
		return NO_ANNOTATION_TYPES;
	}

	/**
	 * Shows the class of the panel ({@link AnnotationType#UI}) or of its VirtualSpace ({@link AnnotationType#VS}), or
	 * the method of the component's event reference ({@code $OnUIAction} ...) in the Java editor.
	 */
	@Override
	default boolean showJava(boolean show, AnnotationType annotationType, Shell shell)
	{
		UIPanelBase panel = this instanceof UIComp c ? c.getUIPanel() : null;
		Object owner = annotationType == AnnotationType.VS ? panel != null ? panel.getVirtualSpace() : null : annotationType.isScope ? panel : this;
		IJavaElement element = null;
		if (annotationType.isScope && owner instanceof IClassReferenceOwner o && o.getClassReference(null, false) instanceof EditorClassReference ref)
			element = ref.getType();
		else if (!annotationType.isScope && owner instanceof PropCnr cnr && cnr.getProp("$" + annotationType.name()) instanceof EditorMethodReference ref)
			element = ref.getJavaElement();
		if (element == null || !show)
			return element != null;
		try
		{
			return JavaUI.openInEditor(element) != null;
		}
		catch (CoreException e)
		{
			Activator.errorMessageBox(shell, "Go to Java", "Failed opening '" + element.getElementName() + "' in the Java editor.", e);
			return false;
		}
	}

	@Override
	default <T> T getAdapter(Class<T> adapter)
	{
		return adapter.isInstance(this) ? adapter.cast(this) : Platform.getAdapterManager().getAdapter(this, adapter);
	}

	@Override
	default IStatus isLinkCapable(LinkData linkData)
	{
		return isUIComponentLinkCapable(linkData);
	}

	@Override
	default Collection<ILinkOperation> getLinkOperations(LinkData linkData)
	{
		return getUIComponentLinkOperations(linkData);
	}

	/**
	 * @return OK when every dragged item can be linked to this component, else the first refusal; a component that
	 *         is itself an item is refused
	 */
	default IStatus isUIComponentLinkCapable(LinkData linkData)
	{
		if (linkData.getTarget() != this)
			return Activator.createErrorStatus(getDesigner().getCNText(0) + " is a component: it can be moved or copied, not linked");
		if (linkData.getLinkCapables().isEmpty())
			return new Status(IStatus.INFO, Activator.PLUGIN_ID, "Nothing to link");
		for (ILinkCapable item : linkData.getLinkCapables())
		{
			IStatus status = item.isLinkCapable(linkData);
			if (!status.isOK())
				return status;
		}
		return Status.OK_STATUS;
	}

	/** @return the operations of the dragged items linking them to this component */
	default Collection<ILinkOperation> getUIComponentLinkOperations(LinkData linkData)
	{
		ArrayList<ILinkOperation> operations = new ArrayList<>();
		if (linkData.getTarget() != this)
			return operations;
		for (ILinkCapable item : linkData.getLinkCapables())
			operations.addAll(item.getLinkOperations(linkData));
		return operations;
	}
}
