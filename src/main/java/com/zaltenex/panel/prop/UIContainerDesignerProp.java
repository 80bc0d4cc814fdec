package com.zaltenex.panel.prop;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.PanelEditor;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.PropVerificationError.Severity;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIPanelBase;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;

/**
 * Designer of a container: besides the component's node, the undo context of a panel, the assignment of a layout
 * manager and the check of the components' layout data.
 */
public class UIContainerDesignerProp extends UICompDesignerProp
{
	private UndoContext undoContext;

	public UIContainerDesignerProp(UIContainer cnr)
	{
		super(cnr);
	}

	/**
	 * @return the undo context of the panel the container is (or lies in): one per panel tree
	 */
	public IUndoContext getUndoContextFromTree()
	{
		UIPanelBase panel = ((UIComp) propertyContainer).getUIPanel();
		if (panel != null && panel != propertyContainer && panel instanceof IPropDesigner p
				&& p.getDesigner() instanceof UIContainerDesignerProp d)
			return d.getUndoContextFromTree();
		synchronized (this)
		{
			if (undoContext == null)
				undoContext = new UndoContext();
			return undoContext;
		}
	}

	/**
	 * Replace the container's layout manager by layoutMgr (a new instance named {@link Atom#LAYOUT_MANAGER}) in one
	 * undoable operation, converting the layout data of the components.
	 *
	 * @return null when done, else the cause of the failure
	 */
	public String replaceLayout(IELayoutMgrDND<?> layoutMgr, PanelEditor editor)
	{
		UIContainer cnr = (UIContainer) propertyContainer;
		boolean accepted = !(cnr instanceof IEUIContainer);
		if (!accepted)
			for (Class<?> cls : ((IEUIContainer) cnr).getAcceptedLayoutMgrs())
				accepted |= cls.isInstance(layoutMgr);
		if (!accepted)
			return "The " + getCNDescriptionType() + " cannot be laid out by the " + layoutMgr.getCNDescriptionType();
		try
		{
			LayoutMgr<?> origin = cnr.getLayoutMgr();
			ComplexOperation op = new ComplexOperation("Assign " + layoutMgr.getCNDescriptionType(), editor, editor);
			if (origin != null)
				op.removeProp(origin);
			((GProp<?>) layoutMgr).renameProp2(Atom.LAYOUT_MANAGER);
			op.addProp(cnr, (GProp<?>) layoutMgr);
			layoutMgr.convertLayout(op, cnr, origin);
			PropHelper.executeOperation(editor.getShell(), op);
			return null;
		}
		catch (RuntimeException e)
		{
			ILog.SEVERE(UIContainerDesignerProp.class, "Failed assigning layout", cnr.getFullPropName(), e);
			return String.valueOf(e.getMessage());
		}
	}

	/**
	 * Check that the container has a layout manager it accepts and that every component holds layout data of it.
	 */
	public void verifyComponentLayout(PropVerification verification)
	{
		UIContainer cnr = (UIContainer) propertyContainer;
		LayoutMgr<?> layoutMgr = cnr.getLayoutMgr();
		if (layoutMgr == null)
		{
			verification.add(new PropVerificationError(cnr, Atom.LAYOUT_MANAGER, Severity.ERROR, "Layout", "The " + getCNDescriptionType()
					+ " has no layout manager"));
			return;
		}
		if (cnr instanceof IEUIContainer c)
		{
			boolean accepted = false;
			for (Class<?> cls : c.getAcceptedLayoutMgrs())
				accepted |= cls.isInstance(layoutMgr);
			if (!accepted)
				verification.add(new PropVerificationError("layout.accepted", Severity.ERROR, "Layout", layoutMgr, "The " + getCNDescriptionType()
						+ " cannot be laid out by this layout manager"));
		}
		UIComps comps = cnr.getCompsCnr();
		if (!(layoutMgr instanceof IELayoutMgr<?> elm) || comps == null)
			return;
		for (UIComp comp : comps.getUIComps())
		{
			LayoutProp layout = comp.getLayout();
			if (layout == null || !elm.getLayoutDataClass().isInstance(layout))
				verification.add(new PropVerificationError(comp, Atom.LAYOUT, Severity.WARNING, "Layout data", "The layout data of "
						+ comp.getPropName() + " is not for the " + elm.getCNDescriptionType()));
		}
	}
}
