package com.zaltenex.panel.prop;

import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.DropInfo;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;

/**
 * A layout manager the user can assign to a container and drop components into.
 *
 * @param <D> the class of the layout data
 */
public interface IELayoutMgrDND<D extends LayoutProp> extends IELayoutMgr<D>
{
	/**
	 * Drop components into the container: the layout's own drop data follows in {@link DropInfo#trans}.
	 *
	 * @return the dropped components as they are now in the container, or null when canceled
	 */
	UIComp[] onDrop(DropInfo info);

	/**
	 * The layout replaces origin as the container's layout manager: convert the layout data of the components.
	 */
	void convertLayout(ComplexOperation op, UIContainer cnr, LayoutMgr<?> origin);
}
