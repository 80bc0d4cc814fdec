package com.zaltenex.panel.prop;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.UIContainer;

/**
 * A layout whose container may scroll ({@code hScroll}, {@code vScroll} of the layout: 0 none, 1 automatic, 2
 * always): a scrolling container needs its extent in that direction, else it grows with its content and never
 * scrolls.
 */
public interface IScrollbarsValidation
{
	default void verifyScrollbars(PropVerification verification)
	{
		LayoutMgr<?> layout = (LayoutMgr<?>) this;
		UIContainer cnr = layout.getUIContainer();
		if (cnr == null)
			return;
		GProp<?> h = layout.getProp("hScroll"), v = layout.getProp("vScroll");
		if (h != null && layout.getInt("hScroll", 0) != 0 && !cnr.hasExplicitWidth() && !(cnr.getLayout() != null && cnr.getLayout().isWidthIndirectlyDefined()))
			verification.add(new PropVerificationError("scroll.h", PropVerificationError.Severity.WARNING, "Horizontal scrollbar", h,
					"The container scrolls horizontally only when its width is defined"));
		if (v != null && layout.getInt("vScroll", 0) != 0 && !cnr.hasExplicitHeight() && !(cnr.getLayout() != null && cnr.getLayout().isHeightIndirectlyDefined()))
			verification.add(new PropVerificationError("scroll.v", PropVerificationError.Severity.WARNING, "Vertical scrollbar", v,
					"The container scrolls vertically only when its height is defined"));
	}
}
