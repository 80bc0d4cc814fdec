package com.zaltenex.panel.prop;

import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.ITransferContainerProps;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;

import org.eclipse.swt.graphics.Image;

/**
 * A layout manager of the panel designer.
 *
 * @param <D> the class of the layout data of the components it lays out
 */
public interface IELayoutMgr<D extends LayoutProp> extends IPropDesigner, ITransferContainerProps, ITooltipPropList
{
	/** @return the class of the layout data of the components */
	Class<D> getLayoutDataClass();

	@Override
	UILayoutDesignerProp getDesigner();

	/** @return the property sheet rows of the layout data (names as in the editor property setups) */
	Object[] getPropertyEditorLayoutDataSetup();

	Image getCNImage(boolean larger);

	@Override
	String getCNDescriptionType();

	/**
	 * Give a component layout data of this layout, keeping what carries over.
	 *
	 * @param op records the change; null changes the component directly (a copy not yet inserted)
	 */
	void checkReplaceLayoutData(ComplexOperation op, UIComp comp);

	/** @return whether the user may replace the layout manager by another one */
	default boolean isReplaceable()
	{
		return false;
	}

	/** @return whether the Structure tree shows the layout manager */
	default boolean isCNVisible()
	{
		return false;
	}
}
