package com.zaltenex.panel;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.prop.DragDropPropCnr;
import com.zaltenex.panel.prop.IELayoutMgr;
import com.zaltenex.panel.prop.IELayoutMgrDND;
import com.zaltenex.panel.prop.IELayoutMgrSimpleDND;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.panel.wizards.AddUICompWizard;
import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIPanelBase;

/**
 * A drop in the design view, read from its transaction: string path of the target container (relative to the panel,
 * "" for the panel), byte flags (1 copy, 2 link, 4 run the add wizard), unsigned count and the paths of the dropped
 * components (relative to the panel, or "{@value #DRAGGED}name" for an item dragged from outside the page, kept in
 * the {@link ClientSideEditor#getModel() model}), then the drop data of the target's layout, read by its
 * {@code onDrop} ({@link #trans}).
 */
public class DropInfo
{
	/** Prefix of the path of an item dragged into the design view from outside. */
	public static final String DRAGGED = "$drag/";

	/** The transaction, positioned at the layout's drop data. */
	public final ReadTransaction trans;
	public final PanelEditor panelEditor;
	/** The dropped components: for a copy the originals, to be cloned. */
	public final UIComp[] comps;
	public final boolean isCopy, isLink, isWizardEditingRequested;
	private final UIContainer target;

	/**
	 * @throws IllegalArgumentException when the target or a component is not found
	 */
	public DropInfo(ReadTransaction tx, PanelEditor editor, UIPanelBase panel)
	{
		trans = tx;
		panelEditor = editor;
		String path = tx.readString();
		GProp<?> t = path == null || path.isEmpty() ? panel : panel.getPropFromPath(path);
		if (!(t instanceof UIContainer))
			throw new IllegalArgumentException("Drop target '" + path + "' is not a container: " + t);
		target = (UIContainer) t;
		int flags = tx.readByte();
		isCopy = (flags & 1) != 0;
		isLink = (flags & 2) != 0;
		isWizardEditingRequested = (flags & 4) != 0;
		comps = new UIComp[tx.readUnsigned()];
		ClientSideEditor clientEditor = editor.getClientEditor();
		DragDropPropCnr model = clientEditor != null ? clientEditor.getModel() : null;
		for (int i = 0; i < comps.length; i++)
		{
			String compPath = tx.readString();
			GProp<?> p;
			if (compPath.startsWith(DRAGGED) && model != null)
				try
				{
					p = model.getDNDComp(compPath, i);
				}
				catch (Exception e)
				{
					throw new IllegalArgumentException(e.getMessage(), e);
				}
			else
				p = panel.getPropFromPath(compPath);
			if (!(p instanceof UIComp))
				throw new IllegalArgumentException("Dropped component '" + compPath + "' is not a component: " + p);
			comps[i] = (UIComp) p;
		}
	}

	/** @return the container dropped into */
	public UIContainer getTargetContainer()
	{
		return target;
	}

	/**
	 * Make the drop: the target's layout places the components; into a container without layout manager they are
	 * inserted at the index of the drop data (unsigned).
	 *
	 * @return the dropped components as they are now in the container, or null when nothing was dropped
	 */
	public UIComp[] getDroppedComponents()
	{
		if (comps.length == 0)
			return null;
		if (target instanceof IEUIContainer c)
			for (UIComp comp : comps)
			{
				boolean possible = false;
				for (Class<?> cls : c.getPossibleCompChildren())
					possible |= cls.isInstance(comp);
				if (!possible)
				{
					ILog.WARNING(DropInfo.class, "A " + comp.getClass().getSimpleName() + " cannot be dropped into " + target.getPropName());
					return null;
				}
			}
		LayoutMgr<?> layoutMgr = target.getLayoutMgr();
		if (layoutMgr instanceof IELayoutMgrDND<?> dnd)
			return dnd.onDrop(this);
		if (layoutMgr instanceof IELayoutMgrSimpleDND<?> simple)
			return simple.onDrop(this);
		int index = trans.readUnsigned();
		ComplexOperation op = new ComplexOperation((isCopy ? "Copy" : "Move") + (comps.length > 1 ? " components" : " component"),
				panelEditor, panelEditor);
		UIComp[] dropped = insert(op, target.getCompsCnr(), index, null);
		if (dropped != null)
			PropHelper.executeOperation(panelEditor.getShell(), op);
		return dropped;
	}

	/**
	 * Record in op the insertion of copies, or the move, of the components at an index of cnr, giving them unique
	 * names and the layout data of layout (if not null). For a requested add wizard, the wizard runs first.
	 *
	 * @param index the index, beyond the end or -1 to append
	 * @return the components as they will be in cnr, or null when the wizard was canceled
	 */
	public UIComp[] insert(ComplexOperation op, UIComps cnr, int index, IELayoutMgr<?> layout)
	{
		UIComp[] drop = comps.clone();
		if (isWizardEditingRequested && isCopy && !AddUICompWizard.doWizardBeforeDrop(drop[0], cnr, op))
			return null;
		Atom[] names = PropHelper.getUniqueNames(cnr, comps, isCopy ? " Copy" : " Moved", isCopy);
		if (index >= cnr.getPropCount())
			index = -1;
		for (int i = 0; i < drop.length; i++)
		{
			if (isCopy)
			{
				UIComp copy = drop[i].clone();
				copy.renameProp2(names[i]);
				if (layout != null)
					layout.checkReplaceLayoutData(null, copy);
				op.insertProp(cnr, copy, index);
				drop[i] = copy;
			}
			else
			{
				op.moveProp(drop[i], cnr, names[i], index);
				if (layout != null)
					layout.checkReplaceLayoutData(op, drop[i]);
			}
			if (index >= 0)
				index = isCopy ? index + 1 : drop[i].getPropIndex() + 1;
		}
		return drop;
	}
}
