package com.zaltenex.panel;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.jface.PartAction;
import com.zaltenex.panel.prop.EGridLayout;
import com.zaltenex.panel.prop.IEUICompCommon;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.AbsoluteData;
import com.galvedor.prop.ui.ILayoutDataAlignX;
import com.galvedor.prop.ui.ILayoutDataAlignY;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenuItem;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.ToolItem;

public class PanelEditor extends PropEditorPart implements IComplexOperationSelection, IPreviewThemeProvider
{
	static private final boolean devMode;

	PropCnr panelProps;

	private String title;

	/**
	 * Static, so one value is shared by all editor instances.
	 */
	private static ComponentAction activeEntry;

	private ToolItem absoluteToolItem;

	private PartAction actionX;
	private PartAction actionM;
	private PartAction actionN;
	private PartAction actionO;
	private PartAction actionP;
	private PartAction actionQ;
	private PartAction actionR;
	private PartAction actionS;
	private PartAction actionT;

	/** Lays out all children on top of each other, each filling the client area. */
	private final static class OverlayLayout extends Layout {

		/**
		 * Size is the largest child size per axis, and never below a given hint. Example: children
		 * of 100x20 and 60x40 with no hints give 100x40.
		 */
		@Override
		protected Point computeSize(Composite composite, int wHint, int hHint, boolean changed) {
			int w = wHint == SWT.DEFAULT ? 0 : wHint;
			int h = hHint == SWT.DEFAULT ? 0 : hHint;
			for (Control child : composite.getChildren()) {
				Point childSize = child.computeSize(wHint, hHint, changed);
				w = Math.max(w, childSize.x);
				h = Math.max(h, childSize.y);
			}
			return new Point(w, h);
		}

		/**
		 * Every child gets the whole client area, so all children overlap exactly.
		 */
		@Override
		protected void layout(Composite composite, boolean changed) {
			Rectangle rect = composite.getClientArea();
			for (Control child : composite.getChildren()) {
				child.setBounds(rect);
			}
		}

	}

	/**
	 * Four entries each, indexed by alignment value minus one in updateAlignmentActions.
	 */
	private final IzMenuItem[] dockMenuItems = new IzMenuItem[4];
	private final IzMenuItem[] alignMenuItems = new IzMenuItem[4];
	private ToolItem horizontalAlignItem;
	private ToolItem bottomToolItem;

	private PartAction alignHorzLeftAction, alignCenterComp, alignHorzRightAction, alignFillComp,
			alignTopComp, alignMiddleComp, alignBottomComp, alignVFillComp;

	private void updateAlignmentActions() {
		List<UIComp> targets = this.getTargetComponents(alignToMarked, false);
		// A fill action stays available only if every target can fill on that axis. With no
		// targets the flags stay true, but alignComponents returns -1.
		boolean canFillX = true;
		boolean canFillY = true;
		for (UIComp uiComp : targets) {
			if (uiComp.canFillX() == false) {
				canFillX = false;
			}
			if (uiComp.canFillY() == false) {
				canFillY = false;
			}
		}
		// Mode 4 queries the horizontal alignment and 8 the vertical one below. A negative result
		// disables the group, while its magnitude still picks the checked action.
		int i = this.alignComponents(false, 4, targets);
		final int k = Math.abs(i);
		final boolean b = i >= 0;
		alignHorzLeftAction.setChecked(k == 1);
		alignHorzLeftAction.setEnabled(b);
		alignCenterComp.setChecked(k == 2);
		alignCenterComp.setEnabled(b);
		alignHorzRightAction.setChecked(k == 3);
		alignHorzRightAction.setEnabled(b);
		alignFillComp.setChecked(k == 4);
		alignFillComp.setEnabled(b && canFillX);

		horizontalAlignItem.setEnabled(b);
		// 0 means the targets differ, shown by the multi image. Otherwise the item takes the image
		// of menu entry k-1, so k must stay within 1..4 for the four-entry arrays.
		horizontalAlignItem.setImage(0 == i
				? appUI.getImage("comp_align_hmulti.gif")
				: dockMenuItems[k > 0 ? k - 1 : 0].getImage());

		i = this.alignComponents(false, 8, targets);

		final int l = Math.abs(i);
		final boolean b2 = i >= 0;

		alignTopComp.setChecked(l == 1);
		alignTopComp.setEnabled(b2);
		alignMiddleComp.setChecked(l == 2);
		alignMiddleComp.setEnabled(b2);
		alignBottomComp.setChecked(l == 3);
		alignBottomComp.setEnabled(b2);
		alignVFillComp.setChecked(l == 4);
		alignVFillComp.setEnabled(b2 && canFillY);

		bottomToolItem.setEnabled(b2);
		bottomToolItem.setImage(0 == i
				? appUI.getImage("comp_align_vmulti.gif")
				: alignMenuItems[l > 0 ? l - 1 : 0].getImage());
	}

	/** Flag passed on when collecting the target components of the actions. */
	private boolean alignToMarked;

	/** -------------------------- begin(align API) */

	/** Align modes, four entries each: mode, vertical flag, alignment value and label. */
	final static private Object[] alignTable;

	private class LayoutModeAction extends PartAction {
		private final int mode;

		private LayoutModeAction(String label, String imgID, int mode, int accel) {
			super(PanelEditor.this, label, ir.get(imgID));
			this.setAccelerator(accel);
			this.mode = mode;
		}

		@Override
		public void run() {
			alignComponents(true, mode);
		}
	}

	/**
	 * Queries or applies an alignment mode on the given components.
	 * 
	 * @param cond
	 *            <code>true</code> to apply the alignment; <code>false</code> to only query it
	 * @param trigger
	 *            the align mode, looked up in {@link #alignTable}
	 * @param targets
	 *            the components, or {@code null} to collect them
	 * @return the shared alignment value, 0 when the values differ and -1 when the components
	 *         cannot be aligned; a positive value is negated when no component reported an
	 *         alignment through its layout data
	 */
	int alignComponents(boolean cond, int trigger, List<UIComp> targets) {
		if (targets == null) {
			// When collecting, whether trigger is positive is passed as the first flag and cond as
			// the second.
			targets = this.getTargetComponents(trigger > 0, cond);
		}
		if (targets.isEmpty()) {
			return -1;
		}

		ComplexOperation operation = null;
		boolean yFlag = false;

		// only common components can be aligned
		for (UIComp uiComp : targets) {
			if (!(uiComp instanceof IEUICompCommon)) {
				return -1;
			}
		}

		// Only the magnitude is the mode key. After a match, alignValue holds the table's
		// alignment value instead.
		int alignValue = Math.abs(trigger);
		String actionString = null;
		// The table is read in steps of four; an unknown mode leaves actionString null and yields
		// -1.
		for (int i = 0; i < alignTable.length; i += 4) {
			if (((Integer) alignTable[i]).intValue() == alignValue) {
				yFlag = ((Boolean) alignTable[i + 1]).booleanValue();
				alignValue = ((Integer) alignTable[i + 2]).intValue();
				actionString = (String) alignTable[i + 3];
				break;
			}
		}
		if (actionString == null) {
			return -1;
		}

		if (cond) {
			operation = new ComplexOperation("Set component alignment to " + actionString, null,
					this);
		}

		int result = 0;
		boolean firstIter = true, canForce2 = false;
		for (UIComp uiComp : targets) {
			int i = 0;
			// A component that cannot align on this axis reports its forced value and does not
			// count as reporting through layout data.
			if (yFlag && uiComp.canAlignY() == false) {
				i = uiComp.getForcedAlignY();
			} else if (yFlag == false && uiComp.canAlignX() == false) {
				i = uiComp.getForcedAlignX();
			} else {
				final LayoutProp info = uiComp.getLayout();
				if (yFlag) {
					if (info instanceof ILayoutDataAlignY) {
						// When querying, a layout without a stored value reports the mode's own
						// value as default, so it counts as matching.
						i = !cond ? info.getInt(Atom.get("alignY"), alignValue)
								: ((ILayoutDataAlignY) info).setAlignY(alignValue, operation);
					} else {
						i = -1;
					}
				} else {
					if (info instanceof ILayoutDataAlignX) {
						i = !cond ? info.getInt(Atom.get("alignX"), alignValue)
								: ((ILayoutDataAlignX) info).setAlignX(alignValue, operation);
					} else {
						i = -1;
					}
				}

				// Only a positive value from layout data keeps a positive query result from being
				// negated below.
				if (i > 0) {
					canForce2 = true;
				}
			}

			// failures do not mix with other results
			if (i < 0) {
				result = -1;
				break;
			} else if (firstIter) {
				firstIter = false;
				result = i;
			} else if (result != i) {
				result = 0;
			}
		}

		// In apply mode the result is never negated, and the actions are refreshed from the new
		// layout values.
		if (operation != null) {
			if (operation.hasPerformedAnOperation()) {
				PropHelper.executeOperation(this.getShell(), operation);
			} else {
				MessageDialog.openInformation(this.getShell(), "Align Operation",
						"The align operation did not produce changes.");
			}
			this.updateAlignmentActions();
		} else if (result > 0 && canForce2 == false) {
			result = -result;
		}

		return result;
	}

	/** -------------------------- end(align API) */

	private PartAction selectNextAction, keyboardAction, selectParentAction, selectChildAction,
			rectangleMarkComponentsAction, rectangleMarkContainersAction, pathMarkComponentsAction,
			pathMarkContainersAction;

	private void createSelectionActions() {
		selectNextAction = new PartAction(this, "Select &next\tTab",
				ir.getWorkbenchShared("IMG_TOOL_FORWARD")).with(() -> selectSibling(true));
		keyboardAction = new PartAction(this, "Select &previous\tShift+Tab",
				ir.getWorkbenchShared("IMG_TOOL_BACK")).with(() -> selectSibling(false));
		selectParentAction = new PartAction(this, "Select parent &container under mouse-marked component\tAlt+PageUp",
				ir.get("selectParentUnderMouseMark.png")).with(() -> selectUnderMouseMark(true));
		selectChildAction = new PartAction(this, "Select child co&mponent under mouse-marked container\tAlt+PageDown",
				ir.get("selectChildUnderMouseMark.png")).with(() -> selectUnderMouseMark(false));
		rectangleMarkComponentsAction = new PartAction(this, "&Rectangle marking intersection for components", IAction.AS_CHECK_BOX).with(() -> panelProps
				.setBool("isRectangleMarkIntersectionSufficient", rectangleMarkComponentsAction.isChecked()));
		rectangleMarkContainersAction = new PartAction(this, "R&ectangle marking intersection for containers", IAction.AS_CHECK_BOX).with(
				() -> panelProps.setBool("isRectangleMarkIntersectionSufficientC", rectangleMarkContainersAction.isChecked()));
		pathMarkComponentsAction = new PartAction(this, "P&ath marking intersection for components", IAction.AS_CHECK_BOX).with(
				() -> panelProps.setBool("isPathMarkIntersectionSufficient", pathMarkComponentsAction.isChecked()));
		pathMarkContainersAction = new PartAction(this, "Path &marking intersection for containers", IAction.AS_CHECK_BOX).with(
				() -> panelProps.setBool("isPathMarkIntersectionSufficientC", pathMarkContainersAction.isChecked()));
		loadSelectionSettings();

		// create the drop down for the tool bar
		final ToolItem tool = new ToolItem(toolBar, SWT.DROP_DOWN);
		tool.setToolTipText("Selection tools and options");
		tool.setImage(appUI.getImage("select_control.gif"));
		DropdownSelectionListener listener = new DropdownSelectionListener(tool, false);
		listener.add(selectNextAction);
		listener.add(keyboardAction);
		listener.addSeparator();
		listener.add(rectangleMarkComponentsAction);
		listener.add(rectangleMarkContainersAction);
		listener.addSeparator();
		listener.add(pathMarkComponentsAction);
		listener.add(pathMarkContainersAction);
	}
	
	/**
	 * Keys must match those written by the check-box actions, and absent settings read as
	 * unchecked. This runs only after the actions exist, since it sets their state.
	 */
	private void loadSelectionSettings() {
		this.rectangleMarkComponentsAction.setChecked(panelProps.getBool("isRectangleMarkIntersectionSufficient", false));
		this.rectangleMarkContainersAction.setChecked(panelProps.getBool("isRectangleMarkIntersectionSufficientC", false));
		this.pathMarkComponentsAction.setChecked(panelProps.getBool("isPathMarkIntersectionSufficient", false));
		this.pathMarkContainersAction.setChecked(panelProps.getBool("isPathMarkIntersectionSufficientC", false));
	}
	
	/**
	 * Enables the actions selecting the parent and the child under the mouse mark.
	 */
	void setSelectParentChildEnabled(boolean parent, boolean child) {
		this.selectParentAction.setEnabled(parent);
		this.selectChildAction.setEnabled(child);
	}

	private void selectUnderMouseMark(boolean parent) {
		final ClientSideEditor clientEditor = this.getClientEditor();
		if (clientEditor != null) {
			clientEditor.selectUnderMouseMark(parent);
		}
	}

	private void updateSelectionActionsEnabled() {
		// Only next and previous depend on a client editor; the parent and child actions are set
		// through setSelectParentChildEnabled.
		final boolean b = this.getClientEditor() != null;
		this.selectNextAction.setEnabled(b);
		this.keyboardAction.setEnabled(b);
	}

	private void selectSibling(boolean next) {
		final ClientSideEditor clientEditor = this.getClientEditor();
		if (clientEditor != null) {
			clientEditor.selectSibling(next);
		}
	}

	private PartAction absoluteAction, copyAction2, absoluteSizeAction, absoluteAlignAction, absoluteDistributeAction;

	/**
	 * Sets the move or size attribute on all absolute components in the selection.
	 */
	private class AbsoluteMoveSizeAction extends PartAction {
		private final boolean moveEnabled;
		private final boolean isMove;

		/**
		 * @param text
		 *            the caption
		 * @param image
		 *            the icon
		 * @param isMove
		 *            <code>true</code> to set the move attribute; or false to set the size
		 *            attribute
		 * @param enabled
		 *            <code>true</code> for the horizontal attribute; otherwise the vertical one
		 */
		private AbsoluteMoveSizeAction(String text, String image, boolean isMove, boolean enabled) {
			super(PanelEditor.this, text, ir.get(image), IAction.AS_CHECK_BOX);
			this.isMove = isMove;
			// enabled picks the horizontal axis when true; it goes to setMoveSize as its first
			// argument, not as an on/off state.
			this.moveEnabled = enabled;
		}

		@Override
		public void run() {
			final List<UIComp> targets = getTargetComponents(alignToMarked, true);
			// 1 writes the move attribute, 2 the size attribute.
			int moveSize = isMove ? 1 : 2;

			final ComplexOperation operation = new ComplexOperation(
					"Absolute move/size attributes", null, PanelEditor.this);
			for (final UIComp comp : targets) {
				final LayoutProp info = comp.getLayout();
				if (info instanceof AbsoluteData) {
					((AbsoluteData) info).setMoveSize(moveEnabled, moveSize, operation);
				}
			}
			// Nothing is executed when no target has absolute layout data.
			if (operation.hasPerformedAnOperation()) {
				PropHelper.executeOperation(getShell(), operation);
			}
		}
	}

	/**
	 * Field names do not match captions: absoluteAction moves horizontally, copyAction2 sizes
	 * horizontally, absoluteSizeAction moves vertically, absoluteAlignAction sizes vertically and
	 * absoluteDistributeAction resets.
	 */
	private void createMoveSizeActions() {
		this.absoluteAction = new AbsoluteMoveSizeAction("Move &horizontally", "move_x.png", true,
				true);
		this.copyAction2 = new AbsoluteMoveSizeAction("Size h&orizontally", "size_x.png", false,
				true);
		this.absoluteSizeAction = new AbsoluteMoveSizeAction("Move &vertically", "move_y.png", true,
				false);
		this.absoluteAlignAction = new AbsoluteMoveSizeAction("Size v&ertically", "size_y.png",
				false, false);
		this.absoluteDistributeAction = new PartAction(this, "&Reset move/size attributes").with(
				() -> resetMoveSize(true, getTargetComponents(alignToMarked, true)));
	}

	private void updateAbsoluteActions() {
		// Each flag is 0 when no component has the attribute, 1 when exactly one has it and -1
		// when more do. atLeastOneAbsolute stays -1 once a non-absolute component is seen.
		int alignedMoveX = 0, alignedMoveY = 0, alignedSizeX = 0, alignedSizeY = 0,
				atLeastOneAbsolute = 0;
		final List<UIComp> targets = getTargetComponents(alignToMarked, false);
		for (final UIComp comp : targets) {
			final LayoutProp o = comp.getLayout();
			if (o instanceof AbsoluteData) {
				if (atLeastOneAbsolute == 0) {
					atLeastOneAbsolute = 1;
				}
				final AbsoluteData absData = (AbsoluteData) o;
				// Per axis, 1 means move and 2 means size, the values AbsoluteMoveSizeAction
				// writes.
				switch (absData.getMoveSizeX()) {
				case 1:
					if (alignedMoveX == 0) {
						alignedMoveX = 1;
					} else {
						alignedMoveX = -1; // signal diff mixed state
					}
					break;
				case 2:
					if (alignedSizeX == 0) {
						alignedSizeX = 1;
					} else {
						alignedSizeX = -1; // signal diff mixed state
					}
					break;
				default:
					break;
				}
				switch (absData.getMoveSizeY()) {
				case 1:
					if (alignedMoveY == 0) {
						alignedMoveY = 1;
					} else {
						alignedMoveY = -1; // signal diff mixed state
					}
					break;
				case 2:
					if (alignedSizeY == 0) {
						alignedSizeY = 1;
					} else {
						alignedSizeY = -1; // signal diff mixed state
					}
					break;
				default:
					break;
				}
			} else {
				atLeastOneAbsolute = -1;
			}
		}

		// disable the toolbar item unless all elements are absolute
		this.absoluteToolItem.setEnabled(atLeastOneAbsolute == 1);
		this.absoluteAction.setChecked(alignedMoveX > 0);
		this.absoluteSizeAction.setChecked(alignedMoveY > 0);
		this.copyAction2.setChecked(alignedSizeX > 0);
		this.absoluteAlignAction.setChecked(alignedSizeY > 0);

		// An action whose attribute is held by more than one component is disabled.
		this.absoluteAction.setEnabled(alignedMoveX >= 0);
		this.absoluteSizeAction.setEnabled(alignedMoveY >= 0);
		this.copyAction2.setEnabled(alignedSizeX >= 0);
		this.absoluteAlignAction.setEnabled(alignedSizeY >= 0);

		this.absoluteDistributeAction.setEnabled(resetMoveSize(false, targets));

		StringBuilder builder = new StringBuilder("Absolute layout actions");
		if (alignedMoveX > 0 || alignedMoveY > 0 || alignedSizeX > 0 || alignedSizeY > 0) {
			builder.append(':');

			// Per axis, move takes precedence over size in the tooltip.
			if (alignedMoveX > 0) {
				builder.append("\n - Move horizontally");
			} else if (alignedSizeX > 0) {
				builder.append("\n - Size horizontally");
			}

			if (alignedMoveY > 0) {
				builder.append("\n - Move vertically");
			} else if (alignedSizeY > 0) {
				builder.append("\n - Size vertically");
			}
		}
		this.absoluteToolItem.setToolTipText(builder.toString());
	}

	/**
	 * Resets the move/size attributes of the given absolute components, or only checks whether any
	 * of them has such an attribute set.
	 * 
	 * @param cond
	 *            <code>true</code> to reset the attributes; false to only check
	 * @param targets
	 *            the components
	 * @return true if any component has a move/size attribute set
	 */
	private boolean resetMoveSize(boolean cond, final List<UIComp> targets) {
		
		boolean result = false;

		// In check mode no operation is built, and the loop stops at the first component with an
		// attribute set.
		ComplexOperation operation = cond ? new ComplexOperation("Absolute move/size attributes",
				null, PanelEditor.this) : null;
		for (final UIComp comp : targets) {
			final LayoutProp layout = comp.getLayout();

			if (layout instanceof AbsoluteData) {
				final AbsoluteData absData = ((AbsoluteData) layout);
				if (absData.getMoveSizeX() > 0 || absData.getMoveSizeY() > 0) {
					result = true;
					if (cond) {
						// Value 0 clears the attribute on both the horizontal and the vertical
						// axis.
						absData.setMoveSize(true, 0, operation);
						absData.setMoveSize(false, 0, operation);
					} else {
						break;
					}
				}
			}
		}
		
		// In reset mode the operation is executed even when no component had an attribute set.
		if (operation != null) {
			PropHelper.executeOperation(this.getShell(), operation);
		}

		return result;
	}

	private PartAction deleteAction, cutAction, gridAlignStartAction, alignLeftAction,
			alignRightAction, alignTopAction, alignBottomAction2,
			extendOverwriteHorzAction;
	private PartAction duplicateAction2, disconnectAction, extendInsertVertAction, alignLeftAction2,
			gridAction, alignRightAction2, centerAction2;

	/**
	 * Captions, not field names, tell what each action does. updateGridActions must pass the same
	 * arguments with the last flag false, so an action's enabled state matches what its run would
	 * do.
	 */
	private void createGridActions() {

		this.deleteAction = new PartAction(this, "Insert row &before",
				ir.get("grid_insert_row_before.gif"))
						.with(() -> performInsertRow(false, alignToMarked, true));
		this.cutAction = new PartAction(this, "Insert row &after",
				ir.get("grid_insert_row_after.gif"))
						.with(() -> performInsertRow(true, alignToMarked, true));
		this.gridAlignStartAction = new PartAction(this, "&Insert column before",
				ir.get("grid_insert_column_before.gif"))
						.with(() -> performInsertColumn(false, alignToMarked, true));
		this.alignLeftAction = new PartAction(this, "I&nsert column after",
				ir.get("grid_insert_column_after.gif"))
						.with(() -> performInsertColumn(true, alignToMarked, true));
		this.alignRightAction = new PartAction(this, "Delete &row", ir.get("grid_delete_row.gif"))
				.with(() -> performDeleteRow(alignToMarked, true));
		this.alignTopAction = new PartAction(this, "Delete &column",
				ir.get("grid_delete_column.gif"))
						.with(() -> performDeleteColumn(alignToMarked, true));
		this.alignBottomAction2 = new PartAction(this, "C&lear", ir.get("grid_clear.gif"))
				.with(() -> performClearCells(alignToMarked, true));
		this.extendOverwriteHorzAction = new PartAction(this, "&Extend overwrite horizontally",
				ir.get("grid_extend_overwrite_horz.gif"))
						.with(() -> performShrinkExtendOverwrite(alignToMarked, true, +1, 0));
		this.duplicateAction2 = new PartAction(this, "E&xtend overwrite vertically",
				ir.get("grid_extend_overwrite_vert.gif"))
						.with(() -> performShrinkExtendOverwrite(alignToMarked, true, 0, +1));
		this.disconnectAction = new PartAction(this, "Ex&tend insert horizontally",
				ir.get("grid_extend_insert_horz.gif"))
						.with(() -> performShrinkExtendInsert(alignToMarked, true, +1, 0));
		this.extendInsertVertAction = new PartAction(this, "Exten&d insert vertically",
				ir.get("grid_extend_insert_vert.gif"))
						.with(() -> performShrinkExtendInsert(alignToMarked, true, 0, +1));
		this.alignLeftAction2 = new PartAction(this, "&Shrink horizontally",
				ir.get("grid_shrink_horz.gif"))
						.with(() -> performShrinkExtendOverwrite(alignToMarked, true, -1, 0));
		this.gridAction = new PartAction(this, "S&hrink compact horizontally",
				ir.get("grid_shrink_compact_horz.gif"))
						.with(() -> performShrinkExtendInsert(alignToMarked, true, -1, 0));
		this.alignRightAction2 = new PartAction(this, "Shrin&k vertically",
				ir.get("grid_shrink_vert.gif"))
						.with(() -> performShrinkExtendOverwrite(alignToMarked, true, 0, -1));
		this.centerAction2 = new PartAction(this, "Shrink c&ompact vertically",
				ir.get("grid_shrink_compact_vert.gif"))
						.with(() -> performShrinkExtendInsert(alignToMarked, true, 0, -1));
	}

	private void updateGridActions() {
		deleteAction.setEnabled(performInsertRow(false, alignToMarked, false));
		cutAction.setEnabled(performInsertRow(true, alignToMarked, false));
		gridAlignStartAction.setEnabled(performInsertColumn(false, alignToMarked, false));
		alignLeftAction.setEnabled(performInsertColumn(true, alignToMarked, false));
		alignRightAction.setEnabled(performDeleteRow(alignToMarked, false));
		alignTopAction.setEnabled(performDeleteColumn(alignToMarked, false));
		alignBottomAction2.setEnabled(performClearCells(alignToMarked, false));
		extendOverwriteHorzAction
				.setEnabled(performShrinkExtendOverwrite(alignToMarked, false, +1, 0));
		duplicateAction2.setEnabled(performShrinkExtendOverwrite(alignToMarked, false, 0, +1));
		disconnectAction.setEnabled(performShrinkExtendInsert(alignToMarked, false, +1, 0));
		extendInsertVertAction.setEnabled(performShrinkExtendInsert(alignToMarked, false, 0, +1));
		alignLeftAction2.setEnabled(performShrinkExtendOverwrite(alignToMarked, false, -1, 0));
		gridAction.setEnabled(performShrinkExtendInsert(alignToMarked, false, -1, 0));
		alignRightAction2.setEnabled(performShrinkExtendOverwrite(alignToMarked, false, 0, -1));
		centerAction2.setEnabled(performShrinkExtendInsert(alignToMarked, false, 0, -1));
	}

	static public class GridInfo
	{
		public HashSet<UIComp> comps;
		public HashSet<Integer> values;
		public EGridLayout layoutManager;
	}
	
	/** --------------------------= begin(grid API) */

	private ComplexOperation groupCellsByGrid(String baseName, boolean async, ArrayList<GridInfo> grids, boolean alignToMarked)
	{
		// The first flag is passed as the first argument of getTargetComponents, and the editor
		// goes to the operation's second constructor argument only when it is set. One target
		// without a parent, or with a parent using another layout, makes the whole result null,
		// though grids may already hold entries added before it. No targets also gives null.
		final List<UIComp> targetComponents = getTargetComponents(async, alignToMarked);
		HashMap<EGridLayout,GridInfo> mgrMap = new HashMap<EGridLayout, GridInfo>();
		ComplexOperation complexOp = new ComplexOperation(baseName, async ? this : null, this);

		for (UIComp uiComp : targetComponents)
		{
			final UIComp targ = uiComp.getUIParent();
			if( targ == null )
			{
				return null;
			}

			final EGridLayout layoutManager;
			if (targ.getLayoutMgr() instanceof EGridLayout) {
				layoutManager = (EGridLayout) targ.getLayoutMgr();
			} else {
				return null;
			}

			GridInfo gridInfo = mgrMap.get(layoutManager);
			if( gridInfo == null )
			{
				gridInfo = new GridInfo();
				gridInfo.layoutManager = layoutManager;
				gridInfo.comps = new HashSet<UIComp>();
				mgrMap.put(layoutManager, gridInfo);
				// grids keeps the order in which each layout was first met; mgrMap only finds an
				// existing entry.
				grids.add(gridInfo);
			}
			gridInfo.comps.add(uiComp);
		}

		return grids.isEmpty() ? null : complexOp;
	}

	/**
	 * Inserts one row per distinct index in every grid holding a target. Returns false when there
	 * are no targets, a target has no parent, or a parent has no grid layout. The second argument
	 * reaches groupCellsByGrid as its first flag.
	 */
	public boolean performInsertRow(boolean below, boolean cond, boolean alignToMarked)
	{
		ArrayList<GridInfo> grids = new ArrayList<GridInfo>();
		ComplexOperation complexOp = groupCellsByGrid("Insert row", cond, grids, alignToMarked);

		if (complexOp == null)
		{
			return false;
		}

		// The third argument decides whether rows are actually inserted. With false, as from
		// updateGridActions, only the grouping runs, and true then means every target lies in a
		// grid layout.
		if (alignToMarked)
		{
			for (GridInfo grid : grids)
			{
				HashSet<Integer> insertAt = new HashSet<Integer>();
				final EGridLayout.Grid grid2 = grid.layoutManager.getGrid();

				for (UIComp comp : grid.comps)
				{
					int row = grid2.getRow(comp);
					if (below)
					{
						// With below, the new row goes right after the last row the component
						// spans, and a span of 0 or less counts as 1. Example: a component at row
						// 2 with spanY 3 inserts at 5.
						row += Math.max(1, comp.getLayout().getInt("spanY", 1));
					}

					insertAt.add(row);
				}

				ArrayList<Integer> rows = new ArrayList<Integer>(insertAt);

				// insert from down upwards
				Collections.sort(rows);
				// Rows are inserted from the highest index down, so no insertion shifts a row
				// still waiting its turn. For rows 2 and 5, inserting at 2 first would move the
				// old row 5 to 6.
				Collections.reverse(rows);
				for( Integer row : rows )
				{
					grid2.insertRow(complexOp, row.intValue());
				}

				// Consolidation runs once per grid, after all its rows are in.
				grid2.consolidateGrid(complexOp);
			}

			// Changes to every grid go into one operation, executed once.
			PropHelper.executeOperation(this.getShell(), complexOp);
		}

		return true;
	}

	private class AlignAction extends PartAction {
		private final int mode;

		private AlignAction(String text, String id, int mode, int accel) {
			super(PanelEditor.this, text, ir.get(id), IAction.AS_CHECK_BOX);
			this.setAccelerator(accel);
			this.mode = mode;
		}

		@Override
		public void run() {
			// Unlike LayoutModeAction, this collects its targets itself, with alignToMarked and
			// the apply flag.
			PanelEditor.this.alignComponents(true, mode, getTargetComponents(alignToMarked, true));
		}
	}
	
}
