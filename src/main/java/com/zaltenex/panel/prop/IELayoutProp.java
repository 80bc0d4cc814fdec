/*
 * Provides shared layout behaviour for prop containers. ALIGN_X and ALIGN_Y map alignment codes to
 * display text, and verifySizeAndMinMax adds width and height warnings to a PropVerification.
 * Implementers must be PropCnr instances whose parent is a UIComp, since the default method casts
 * both. Each axis is checked on its own, and min and max are compared only against a size that
 * resolves to pixels.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.prop.ITransferContainerProps;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.UnitProp;
import com.galvedor.prop.ui.UIComp;

public interface IELayoutProp extends ITransferContainerProps, ITooltipPropList  {
	String[] ALIGN_X = new String[] { "undefined", "left", "horizontal center", "right", "horizontal fill" };
	String[] ALIGN_Y = new String[] { "undefined", "top", "vertical middle", "bottom", "vertical fill" };

	/**
	 * Codes 1 to 4 index into ALIGN_X, so 2 gives "horizontal center". Code 0 and any out-of-range
	 * code return null, so the "undefined" entry is never returned.
	 */
	default String getAlignXString(int align) {
		if (align > 0 && align <= 4)
			return ALIGN_X[align];
		return null;
	}

	default String getAlignYString(int align) {
		if (align > 0 && align <= 4)
			return ALIGN_Y[align];
		return null;
	}

	String getGroupText(PropCnr[] cnrs, StringBuilder sb, boolean[] nrs);

	/**
	 * Verify if minimum and maximum width and height values match size values.
	 *
	 * @param verification - verification to be appended with possible errors
	 */
	default void verifySizeAndMinMax(PropVerification verification) {
		UIComp uiParent = (UIComp) getParent();

		UnitProp cxProp = (UnitProp) getProp("cx", UnitProp.class);
		GUnit cx = cxProp != null ? cxProp.getUnit() : null;
		// NaN marks a missing unit, and a zero unit counts as 0 without conversion. Any other unit
		// is converted to pixels against the parent, with true selecting the width axis.
		double cxV = cx == null ? Double.NaN : cx.isZero() ? 0 : cx.getPixelValue(uiParent, true);
		// A prop that exists but has no unit gives NaN, which matches neither branch, so nothing
		// is reported for it.
		if (cxProp == null || cxV == 0) {
			// Warns only when the layout does not derive the width by other means and the parent
			// either needs a width it lacks implicitly or needs an explicit width it lacks. A
			// missing prop is reported against this container under cx, and a zero one against the
			// prop itself.
			if (!uiParent.getLayout().isWidthIndirectlyDefined() && (uiParent.mustHaveWidth() && !uiParent.hasImplicitWidth() ||
					uiParent.mustHaveExplicitWidth() && !uiParent.hasExplicitWidth()))
				if (cxProp == null)
					verification
							.add(new PropVerificationError((PropCnr) this, "cx",
									PropVerificationError.Severity.WARNING, "Width",
									"Width must be defined for the component"));
				else
					verification.add(new PropVerificationError("width0", PropVerificationError.Severity.WARNING,
							"Width", (GProp) cxProp, "Width cannot be zero for the component"));
		} else if (!Double.isNaN(cxV)) {
			UnitProp cxMinProp = (UnitProp) getProp("cxMin", UnitProp.class);
			GUnit cxMin = cxMinProp != null ? cxMinProp.getUnit() : null;
			if (cxMin != null) {
				double v = cxMin.getPixelValue(uiParent, true);
				// Limits that do not convert to pixels are skipped. For example, Width 100px with
				// Minimum width 120px reports "Minimum width (120.0px) is larger than Width
				// (100.0px)".
				if (!Double.isNaN(v) && v > cxV)
					verification.add(new PropVerificationError("cxMin", PropVerificationError.Severity.WARNING,
							"Minimum width", (GProp) cxMinProp,
							"Minimum width (" + v + "px) is larger than Width (" + cxV + "px)"));
			}

			UnitProp cxMaxProp = (UnitProp) getProp("cxMax", UnitProp.class);
			GUnit cxMax = cxMaxProp != null ? cxMaxProp.getUnit() : null;
			if (cxMax != null) {
				double v = cxMax.getPixelValue(uiParent, true);
				if (!Double.isNaN(v) && v < cxV)
					verification.add(new PropVerificationError("cxMax", PropVerificationError.Severity.WARNING,
							"Maximum width", (GProp) cxMaxProp,
							"Maximum width (" + v + "px) is smaller than Width (" + cxV + "px)"));
			}
		}

		UnitProp cyProp = (UnitProp) getProp("cy", UnitProp.class);
		GUnit cy = cyProp != null ? cyProp.getUnit() : null;
		// The height is resolved the same way as the width, with false selecting the height axis;
		// the checks below mirror the width checks using cy, cyMin and cyMax.
		double cyV = cy == null ? Double.NaN : cy.isZero() ? 0 : cy.getPixelValue(uiParent, false);
		if (cyProp == null || cyV == 0) {
			if (!uiParent.getLayout().isHeightIndirectlyDefined() && (uiParent.mustHaveHeight() && !uiParent.hasImplicitHeight() ||
					uiParent.mustHaveExplicitHeight() && !uiParent.hasExplicitHeight()))
				if (cyProp == null)
					verification
							.add(new PropVerificationError((PropCnr) this, "cy",
									PropVerificationError.Severity.WARNING, "Height",
									"Height must be defined for the component"));
				else
					verification.add(new PropVerificationError("height0", PropVerificationError.Severity.WARNING,
							"Height", (GProp) cyProp, "Height cannot be zero for the component"));
		} else if (!Double.isNaN(cyV)) {
			UnitProp cyMinProp = (UnitProp) getProp("cyMin", UnitProp.class);
			GUnit cyMin = cyMinProp != null ? cyMinProp.getUnit() : null;
			if (cyMin != null) {
				double v = cyMin.getPixelValue(uiParent, false);
				if (!Double.isNaN(v) && v > cyV)
					verification.add(new PropVerificationError("cyMin", PropVerificationError.Severity.WARNING,
							"Minimum height", (GProp) cyMinProp,
							"Minimum height (" + v + "px) is larger than Height (" + cyV + "px)"));
			}

			UnitProp cyMaxProp = (UnitProp) getProp("cyMax", UnitProp.class);
			GUnit cyMax = cyMaxProp != null ? cyMaxProp.getUnit() : null;
			if (cyMax != null) {
				double v = cyMax.getPixelValue(uiParent, false);
				if (!Double.isNaN(v) && v < cyV)
					verification.add(new PropVerificationError("cyMax", PropVerificationError.Severity.WARNING,
							"Maximum height", (GProp) cyMaxProp,
							"Maximum height (" + v + "px) is smaller than Height (" + cyV + "px)"));
			}
		}
	}
}
