package com.zaltenex.panel;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.jface.PartAction;
import com.zaltenex.panel.prop.IELayoutMgr;
import com.zaltenex.panel.prop.IEUICompBase;
import com.zaltenex.panel.prop.IEUIComponentCreationType;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * An entry of the component palette of a panel editor: a component or container kind with its registered default
 * properties. Run, it adds a copy of the defaults to the container selected in the Structure tree (or the container
 * of the selected component), in one undoable operation.
 */
public class ComponentAction extends PartAction
{
	private final PanelEditor editor;
	private final IEUICompBase component;
	private UIContainer target;

	/**
	 * @param component the registered default properties of the kind
	 * @param desktopOnlyFlag the palette list the entry belongs to (true: the mobile component list); the entry's
	 *            enablement follows the component's device type
	 */
	public ComponentAction(PanelEditor editor, IEUICompBase component, boolean desktopOnlyFlag)
	{
		super(editor, component.getCNDescriptionType(), image(component));
		this.editor = editor;
		this.component = component;
	}

	private static ImageDescriptor image(IEUICompBase component)
	{
		Image image = component.getCNImage(false);
		return image != null ? ApplicationUI.getInstance().getNewImageDescriptor(image) : null;
	}

	/** @return the registered default properties of the kind */
	public IEUICompBase getComponent()
	{
		return component;
	}

	/**
	 * @return the key of the kind: the class name, for a kind with creation types followed by "-" and the type (the
	 *         key of the registered defaults and of the last chosen palette entry)
	 */
	public String getKey()
	{
		String key = component.getClass().getName();
		return component instanceof IEUIComponentCreationType t ? key + "-" + t.getCreationTypeName() : key;
	}

	/**
	 * Enable the entry when the target (the selected designer) is or lies in a container that takes the kind, and
	 * the kind suits the panel (desktop or mobile).
	 */
	public void updateForTarget(DesignerProp selected, boolean mobileMode)
	{
		target = containerOf(selected != null ? selected.getPropCnr() : null);
		boolean accepted = target != null;
		if (target instanceof IEUIContainer c)
		{
			accepted = false;
			for (Class<?> cls : c.getPossibleCompChildren())
				accepted |= cls.isInstance(component);
		}
		setEnabled(accepted && suits(mobileMode));
	}

	/** Enable the entry when the kind suits the panel (desktop or mobile). */
	public void updateForMode(boolean mobileMode)
	{
		setEnabled(suits(mobileMode));
	}

	private boolean suits(boolean mobileMode)
	{
		int deviceType = component instanceof UIComp c ? c.getDeviceType() : 0;
		return mobileMode ? deviceType <= 0 : deviceType >= 0;
	}

	private static UIContainer containerOf(PropCnr cnr)
	{
		if (cnr instanceof UIContainer c)
			return c;
		if (cnr instanceof UIComp c)
			return c.getUIParent();
		return cnr instanceof LayoutMgr<?> l ? l.getUIContainer() : null;
	}

	@Override
	public void run()
	{
		UIContainer cnr = target;
		if (cnr == null || cnr.isDisposed() || cnr.getCompsCnr() == null)
			return;
		try
		{
			UIComp comp = (UIComp) ((PropCnr) component).clone();
			comp.renameProp2(cnr.getCompsCnr().createUniqueAtom(component.getCNDescriptionType().replaceAll("[^A-Za-z0-9]", "")));
			if (comp.getLayout() == null)
				comp.addProp2(new LayoutProp(Atom.LAYOUT));
			if (cnr.getLayoutMgr() instanceof IELayoutMgr<?> layout)
				layout.checkReplaceLayoutData(null, comp);
			ComplexOperation op = new ComplexOperation("Add " + component.getCNDescriptionType(), editor, editor);
			op.addProp(cnr.getCompsCnr(), comp);
			PropHelper.executeOperation(editor.getShell(), op);
			if (comp instanceof IPropDesigner d && editor.getTreeViewer() != null)
				PropHelper.setSelection(editor.getTreeViewer(), d.getDesigner());
		}
		catch (CloneNotSupportedException | RuntimeException e)
		{
			ILog.SEVERE(ComponentAction.class, "Failed adding a " + component.getCNDescriptionType(), e);
		}
	}
}
