/*
 * Extends grid layout data for the editor. Verification adds grid-specific warnings and errors,
 * getGroupText renders the selected layout data as an HTML table plus a one-line summary, and
 * getDefaultValue derives cx and cy from the owning component's bounds. The transfer names and
 * tooltip items are static lists shared by all instances. Verification reads the parent component,
 * its container and that container's EGridLayout, so the data is expected to sit inside a UIComp.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.editor.IDefaultGUnitProvider;
import com.zaltenex.prop.group.LayoutDataFormatter;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GRect;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.UnitProp;
import com.galvedor.prop.ui.GridData;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;

import java.util.List;

/**
 * Adds edit-features to {@link GridData}:<ul>
 * <li>Tool-tip items for the layout-data properties.</li>
 * <li>Transferable layout-data-properties.</li>
 * <li>Group-text for the selected layout data.</li>
 * <li>Default width and height from the bounds of the component.</li>
 * </ul>
 */
@SuppressWarnings("serial")
public class EGridData extends GridData implements IELayoutProp, IDefaultGUnitProvider {
	
	/**
	 * Names of the transferable layout-data properties.
	 */
	static final String[] gridTransferPropNames = {
		"spanX",
		"spanY",
		"alignX",
		"alignY",
		"cax=contX",
		"cay=contY",
		"grabX",
		"grabY",
		"grabOK",
		"cx=cxGrid",
		"cy=cyGrid",
		"cxMin",
		"cyMin",
		"cxMax",
		"cyMax",
		"assumeWidth",
		"assumeHeight",
	};
	
	public EGridData() {
		super();
	}

	public EGridData(Atom atom) {
		super(atom);
	}
	
	public EGridData(UIComp parent) {
		super(Atom.LAYOUT);
	}
	
	public EGridData(Atom atom, GProp<?>[] props) throws PropException {
		super(atom, props);
	}

	@Override
	public String getCNDescriptionType() {
		return "Grid data";
	}
	
	@Override
	public Object[] getTransferProps() {
		return gridTransferPropNames;
	}

	@Override
	public boolean verify(PropVerification res) {
		
		// Only a failing base check returns false; every check below reports through res and the
		// method then returns true.
		if (!super.verify(res))
			return false;
		
		// The parent must be a UIComp; alignments are checked first, and grid rules only when its
		// container uses an EGridLayout.
		UIComp parent = (UIComp) getParent();
		
		// Verify alignments.
		// The set/never rules are determined by the managing layout
		verifyAlignX(parent, res);
		verifyAlignY(parent, res);
		
		UIContainer cnrParent = parent.getUIParent();
		if (cnrParent != null) {
			
			// For example, the child at prop index 2 appears in the grid as cell value 3.
			int childIndex = parent.getPropIndex() + 1;	// Grid cells hold 1-based component indices
			LayoutMgr<?> layoutMgr = cnrParent.getLayoutMgr();
		
			if (layoutMgr instanceof EGridLayout) {
				
				EGridLayout layoutGrid = (EGridLayout) layoutMgr;
				
				// Grabbing remaining space along an axis where the layout forces equal column
				// widths or row heights draws only a warning.
				BoolProp grabXProp = (BoolProp) getProp("grabX", BoolProp.class);
				if (layoutMgr.getBool("sameWidth", false) && grabXProp != null && grabXProp.getBool())
					res.add(new PropVerificationError("gd.grabX", PropVerificationError.Severity.WARNING, "Grid data", grabXProp,
							"Grab remaining horizontal space used together with same column width"));
				
				BoolProp grabYProp = (BoolProp) getProp("grabY", BoolProp.class);
				if (layoutMgr.getBool("sameHeight", false) && grabYProp != null && grabYProp.getBool())
					res.add(new PropVerificationError("gd.grabY", PropVerificationError.Severity.WARNING, "Grid data", grabYProp,
							"Grab remaining vertical space used together with same row height"));
				
				// The grid is scanned row by row for the first cell holding this component; col
				// counts cells before it in that row, and a match stops the whole scan. Example:
				// with 4 columns, a component found at column 2 with spanX 3 gives 2 + 3 = 5 > 4,
				// an error.
				EGridLayout.Grid grid = layoutGrid.getGrid(res);
				
				cell_verify:
				for (int row = 0; row < grid.grid.length; ++row) {
					
					int col = 0;
					for (int cell: grid.grid[row]) {

						if (cell == childIndex) {
							
							// Make sure span-x can be validated
							IntProp spanProp = (IntProp) getProp("spanX", IntProp.class);
							if (spanProp != null) {
								int lg = spanProp.getInt();
								if (col + lg > grid.columnCount)
									res.add(new PropVerificationError("gd.spanX", PropVerificationError.Severity.ERROR, "Grid data", spanProp,
											"Horizontal span value (" + lg + ") is too large for grid"));
							}
							break cell_verify;
						}
						col++;
					}
				}

				// A nonzero content alignment without an explicit width is flagged when alignX is
				// 4, the case the message calls horizontally filled; the vertical check below does
				// the same with cay, cy and alignY.
				IntProp contXProp = (IntProp) getProp("cax", IntProp.class);
				if (contXProp != null && contXProp.getInt() != 0 && getProp("cx", UnitProp.class) == null) {
					
					IntProp alignXProp = getAlignPropX();
					if (alignXProp != null && alignXProp.getInt() == 4)
						res.add(new PropVerificationError("gd.contX", PropVerificationError.Severity.WARNING, "Grid data", contXProp,
								"Content alignment is ignored when width is not set and horizontally filled. Width is implicit 100%."));
				}
	
				IntProp contYProp = (IntProp) getProp("cay", IntProp.class);
				if (contYProp != null && contYProp.getInt() != 0 && getProp("cy", UnitProp.class) == null) {
					
					IntProp alignYProp = getAlignPropY();
					if (alignYProp != null && alignYProp.getInt() == 4)
						res.add(new PropVerificationError("gd.contY", PropVerificationError.Severity.WARNING, "Grid data", contYProp,
								"Content alignment is ignored when height is not set and vertically filled. Height is implicit 100%."));
				}
			}
		}
		
		// Size and min/max checks run whatever the container's layout is, also when the component
		// has no container.
		verifySizeAndMinMax(res);

		return true;
	}
	
	/**
	 * <code>&lt;u&gt;&lt;b&gt;Grid layout:&lt;/b&gt;&lt;/u&gt;&lt;br&gt;<br>
	 * &lt;table&gt;<br>
	 * 	&lt;tr&gt;&lt;td&gt;Width&lt;/td&gt;&lt;td&gt;" + value + "&lt;/td&gt;&lt;/tr&gt;<br>
	 * 	&lt;tr&gt;&lt;td&gt;Height&lt;/td&gt;&lt;td&gt;" + value + "&lt;/td&gt;&lt;/tr&gt;<br>
	 * 	&lt;tr&gt;&lt;td&gt;Horizontal span&lt;/td&gt;&lt;td&gt;" + value + "&lt;/td&gt;&lt;/tr&gt;<br>
	 * 	&lt;tr&gt;&lt;td&gt;Vertical span&lt;/td&gt;&lt;td&gt;" + value + "&lt;/td&gt;&lt;/tr&gt;<br>
	 * 	&lt;tr&gt;&lt;td&gt;Align horizontal&lt;/td&gt;&lt;td&gt;" + propname + "&lt;/td&gt;&lt;/tr&gt;<br>
	 * 	&lt;tr&gt;&lt;td&gt;Align vertical&lt;/td&gt;&lt;td&gt;" + propname + "&lt;/td&gt;&lt;/tr&gt;<br>
	 * &lt;/table&gt;
	 * </code>
	 */
	@Override
	public String getGroupText(PropCnr[] props, StringBuilder html, boolean[] hasNonPropertyImages) {
		
		Object w = PropHelper.getPropsValue(props, Atom.get("cx"));
		Object h = PropHelper.getPropsValue(props, Atom.get("cy"));
		Object alignHorizontal = PropHelper.getPropsValue(props, Atom.get("alignX"));
		Object alignVertical = PropHelper.getPropsValue(props, Atom.get("alignY"));
		Object spanX = PropHelper.getPropsValue(props, Atom.get("spanX"));
		Object spanY = PropHelper.getPropsValue(props, Atom.get("spanY"));

		// Set through the one-element array as an extra result for the caller.
		hasNonPropertyImages[0] = true;
		
		html.append("<u><b>Grid layout:</b></u><br><table>");
		
		String summary = LayoutDataFormatter.format(w) + ", " + LayoutDataFormatter.format(h);
		
		if (w != null) {
			html.append("<tr><td>Width</td><td>").append(LayoutDataFormatter.format(w)).append("</td></tr>");
		}
		
		if (h != null) {
			html.append("<tr><td>Height</td><td>").append(LayoutDataFormatter.format(h)).append("</td></tr>");
		}
		
		// Spans extend the summary with H= and V= prefixes after the width and height, each
		// formatted by LayoutDataFormatter.
		if (spanX != null) {
			summary += ", H=" + LayoutDataFormatter.format(spanX);
			html.append("<tr><td>Horizontal span</td><td>").append(LayoutDataFormatter.format(spanX)).append("</td></tr>");
		}
		
		if (spanY != null) {
			summary += ", V=" + LayoutDataFormatter.format(spanY);
			html.append("<tr><td>Vertical span</td><td>").append(LayoutDataFormatter.format(spanY)).append("</td></tr>");
		}
		
		// An alignment is shown only when the value is an Integer for which getAlignXString or
		// getAlignYString returns text.
		if (alignHorizontal instanceof Integer) {
			String alignText = getAlignXString(((Integer)alignHorizontal).intValue()); 
			if (alignText != null) {
				summary += ", " + alignText;
				html.append("<tr><td>Align horizontal</td><td>" + alignText + "</td></tr>");
			}
		}
		
		if (alignVertical instanceof Integer) {
			String alignText = getAlignYString(((Integer)alignVertical).intValue()); 
			if (alignText != null) {
				summary += ", " + alignText;
				html.append("<tr><td>Align vertical</td><td>" + alignText + "</td></tr>");
			}
		}
		
		html.append("</table>");
		
		return summary;
	}

	@Override
	public GUnit getDefaultValue(Atom name, GUnit value) {
		
		// Only cx and cy get a derived default; other names, a parent that is not IEUICompCommon
		// or missing bounds return the given value unchanged. Example: bounds of 120 by 40 make
		// the default cx 120 and cy 40.
		switch (name.getAtomName()) {
		case "cx":
		case "cy":
			if (getParent() instanceof IEUICompCommon) {
				IEUICompCommon parent = (IEUICompCommon) getParent();
				GRect bounds = parent.getBounds();
				if (bounds != null) {
					int cx = name.getAtomName().equals("cx") ? bounds.getCX() : bounds.getCY();
					
					value = new GUnit(cx);
				} 
			}
		}
		
		return value;
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return gridTooltipItems;
	}
	
	/**
	 * Tooltip rows shared by all instances; the two lambdas label content alignment codes, show
	 * any other integer as UNKNOWN with its number, and return null for a value that is not an
	 * Integer.
	 */
	private static final List<TooltipItem> gridTooltipItems = List.of(
			TooltipItem.newNormal("Horizontal span", "spanX"),
			TooltipItem.newNormal("Vertical span", "spanY"),
			TooltipItem.newIntIndex("Horizontal align", "alignX", EGridData.ALIGN_X),
			TooltipItem.newIntIndex("Vertical align", "alignY", EGridData.ALIGN_Y),
			TooltipItem.newNormal("Horizontal align content", "cax", (cnr, prop, value) -> { 
				if (value instanceof Integer) {
					int i = ((Integer) value).intValue();
					switch(i) {
						case 0: return "inherit";
						case 4: return "left";
						case 5: return "center";
						case 6: return "right";
						
						default: return "UNKNOWN (" + i + ")";
					}
				} else 
					return null;
			}),
			TooltipItem.newNormal("Vertical align content", "cay", (cnr, prop, value) -> { 
				if (value instanceof Integer) {
					int i = ((Integer) value).intValue();
					switch(i) {
						case 0: return "inherit";
						case 2: return "bottom";
						case 5: return "center";
						case 8: return "top";

						default: return "UNKNOWN (" + i + ")";
					}
				} else
					return null;
			}),
			TooltipItem.SPACER_4PX,
			TooltipItem.newNormal("Grab remaining horizontal", "grabX"),
			TooltipItem.newNormal("Grab remaining vertical", "grabY"),
			TooltipItem.newNormal("Assume valid grab", "grabOK"),
			TooltipItem.SPACER_4PX,
			TooltipItem.newNormal("Width", "cx"),
			TooltipItem.newNormal("Height", "cy"),
			TooltipItem.SPACER_4PX,
			TooltipItem.newNormal("Minimum width", "cxMin"),
			TooltipItem.newNormal("Minimum height", "cyMin"),
			TooltipItem.newNormal("Maximum width", "cxMax"),
			TooltipItem.newNormal("Maximum height", "cyMax"),
			TooltipItem.SPACER_4PX,
			TooltipItem.newBool("Assumed width", "assumeWidth"),
			TooltipItem.newBool("Assumed height", "assumeHeight")
	);
}
