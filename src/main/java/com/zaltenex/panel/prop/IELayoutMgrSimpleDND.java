package com.zaltenex.panel.prop;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.DropInfo;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;

/**
 * A fixed layout manager of a container (heading, tab bar) that components are dropped into at an index.
 *
 * @param <D> the class of the layout data
 */
public interface IELayoutMgrSimpleDND<D extends LayoutProp> extends IELayoutMgr<D>
{
	/** Drop components: the drop data is the insertion index. */
	default UIComp[] onDrop(DropInfo info)
	{
		return onDropStandard(info, info.trans.readUnsigned());
	}

	/**
	 * Insert copies, or move the components, at an index of the container in one undoable operation
	 * ({@link DropInfo#insert}), then {@link #onDropCompleted} runs.
	 *
	 * @param index the index, beyond the end to append
	 * @return the components as they are now in the container
	 */
	default UIComp[] onDropStandard(DropInfo info, int index)
	{
		ComplexOperation op = new ComplexOperation((info.isCopy ? "Copy" : "Move") + (info.comps.length > 1 ? " components" : " component"),
				info.panelEditor, info.panelEditor);
		UIComp[] drop = info.insert(op, ((LayoutMgr<?>) this).getCompsCnr(), index, this);
		if (drop == null)
			return null;
		onDropCompleted(info, drop, op);
		PropHelper.executeOperation(info.panelEditor.getShell(), op);
		return drop;
	}

	/** The dropped components are in place; further changes go into op. */
	default void onDropCompleted(DropInfo info, UIComp[] comps, ComplexOperation op)
	{
	}
}
