package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.java.IShowJavaSource;
import com.zaltenex.jface.PartAction;
import com.zaltenex.panel.prop.EGridLayout;
import com.zaltenex.panel.prop.EUISwapContainer;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.AbsoluteData;
import com.galvedor.prop.ui.AbstractUIAction;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VSActionReference;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSComponentReference;
import com.galvedor.prop.vs.VSFieldReference;
import com.galvedor.prop.vs.VSFocusReference;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.prop.vs.VSTableColumnReference;
import com.galvedor.prop.vs.VSTableReference;
import com.galvedor.prop.vs.VirtualSpace;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class PanelEditor extends PropEditorPart implements IComplexOperationSelection, IPreviewThemeProvider {
  private static final boolean devMode;
  private static final boolean external;

  private static ComponentAction activeEntry;

  private String title;

  private FilteredCommonViewer viewer;

  private PartAction copyAction2;
  private PartAction deleteAction;
  private PartAction bringForwardAction;
  private PartAction alignLeftAction3;
  private PartAction groupAction2;
  private PartAction autoHideScrollbarsAction;
  private PartAction alignBottomAction;
  private PartAction duplicateAction;
  private PartAction copyAction;
  private PartAction guideCenterAction;
  private PartAction clearGuidesAction;
  private PartAction distributeHorizontalAction;
  private PartAction aboutAction;
  private PartAction cropAction;
  private PartAction refreshAction;
  private PartAction anchorAction;
  private PartAction offsetAction;
  private PartAction containerAction;
  private PartAction groupAction;
  private PartAction containerResetAction;
  private PartAction heightAction;
  private static AnnotationType[] primaryAnnotations;
  private PartAction[] extraActionsBefore;
  private static AnnotationType[] panelAnnotationTypes;
  private PartAction[] extraActionsAfter;

  private PartAction alignBottom;
  private PartAction alignWidth;
  private PartAction alignHeight;
  private PartAction alignSize;

  /**
   * Used for the grouping of a element-collection into a matrix using an {@link EGridLayout}.
   */
  public static class GridInfo {
    /**
     * The components in the grid.
     */
    public HashSet<UIComp> comps;

    /**
     * The row or column values used to group elements.
     */
    public HashSet<Integer> values;

    /**
     * The grid layout holding the components.
     */
    public EGridLayout layoutManager;
  }

  /**
   * Stacks every child on the same area; the composite's preferred size is the largest child size
   * in each direction, with a given hint acting as a lower bound.
   */
  private static final class OverlayLayout extends Layout {
    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
      // SWT.DEFAULT means no hint, so the size starts at 0 and is driven only by the children; a
      // real hint is never shrunk below.
      int maxWidth = wHint == SWT.DEFAULT ? 0 : wHint;
      int maxHeight = hHint == SWT.DEFAULT ? 0 : hHint;
      for (Control childs : composite.getChildren()) {
        Point computeSize = childs.computeSize(wHint, hHint, flushCache);
        maxWidth = Math.max(maxWidth, computeSize.x);
        maxHeight = Math.max(maxHeight, computeSize.y);
      }

      return new Point(maxWidth, maxHeight);
    }

    @Override
    protected void layout(Composite composite, boolean flushCache) {
      Rectangle composeBounds = composite.getClientArea();

      for (Control childs : composite.getChildren()) {
        // Every child gets the full client area, so children overlap and only the topmost one is
        // visible.
        childs.setBounds(composeBounds);
      }
    }
  }

  private class AbsoluteMoveSizeAction extends PartAction {
    private final boolean moveEnabled;
    private final boolean isMove;

    private AbsoluteMoveSizeAction(String label, String image, boolean isMove, boolean moveEnabled) {
      super(PanelEditor.this, label, PanelEditor.this.ir.get(image), 2);
      this.isMove = isMove;
      this.moveEnabled = moveEnabled;
    }

    @Override
    public void run() {
      List<UIComp> comps = getTargetComponents(alignToMarked, true);
      // Move is passed as type 1 and size as type 2 to setMoveSize.
      int type = isMove ? 1 : 2;
      ComplexOperation operation = new ComplexOperation("Absolute move/size attributes", null, PanelEditor.this);

      for (UIComp comp : comps) {
        // Components whose layout is not AbsoluteData are left untouched.
        if (comp.getLayout() instanceof AbsoluteData data) {
          data.setMoveSize(moveEnabled, type, operation);
        }
      }

      // Executed only when at least one AbsoluteData layout changed, so a selection without
      // absolute layouts runs no operation.
      if (operation.hasPerformedAnOperation()) {
        com.zaltenex.editor.PropHelper.executeOperation(PanelEditor.this.getShell(), operation);
      }
    }
  }

  private class AlignAction extends PartAction {
    private final int mode;

    private AlignAction(String label, String image, int mode, int key) {
      super(PanelEditor.this, label, PanelEditor.this.ir.get(image), 2);
      this.mode = mode;
      setAccelerator(key);
    }

    @Override
    public void run() {
      // The targets honour alignToMarked at run time, so the same action aligns against the marked
      // component or the plain selection.
      alignComponents(true, mode, getTargetComponents(alignToMarked, true));
    }
  }

  private class LayoutModeAction extends PartAction {
    private final int mode;

    private LayoutModeAction(String label, String image, int mode, int key) {
      super(PanelEditor.this, label, PanelEditor.this.ir.get(image));
      setAccelerator(key);
      this.mode = mode;
    }

    @Override
    public void run() {
      // The mode is fixed when the action is created; the action only forwards it.
      applyLayoutMode(true, mode);
    }
  }

  /**
   * Insert a new column beside the selected components.
   *
   * @param after
   *            is <code>true</code> to insert the new column after the cells spanned by the component
   * @param overwrite
   *            the overwrite mode used when grouping the cells
   * @param performIt
   *            is <code>true</code> to execute the operation
   * @return <code>false</code> when the operation cannot be created
   */
  public boolean performInsertColumn(boolean after, boolean overwrite, boolean performIt) {
    ArrayList<GridInfo> grids = new ArrayList<GridInfo>();
    ComplexOperation complexOperation = groupCellsByGrid("Insert column", overwrite, grids, performIt);
    if (complexOperation == null) {
      return false;
    } else if (performIt) {

      for (GridInfo info : grids) {
        HashSet<Integer> columnSet = new HashSet<Integer>();
        EGridLayout.Grid grid = info.layoutManager.getGrid();

        for (Iterator<UIComp> j = info.comps.iterator(); j.hasNext();) {
          UIComp comp = j.next();
          int column = grid.getColumn(comp);
          if (after) {
            // Spans below 1 are treated as 1, so "after" always moves past at least one column.
            // Column 2 with spanX 3 gives an insert at column 5.
            int spanX = Math.max(1, comp.getLayout().getInt("spanX", 1));
            column += spanX;
          }
          // The set keeps one insert per column even when several selected components map to the
          // same index.
          columnSet.add(Integer.valueOf(column));
        }

        // Insert from the highest column down so lower indexes stay valid
        ArrayList<Integer> columns = new ArrayList<Integer>(columnSet);
        java.util.Collections.sort(columns);
        java.util.Collections.reverse(columns);
        for (Iterator<Integer> k = columns.iterator(); k.hasNext();) {
          Integer column = k.next();
          grid.insertColumn(complexOperation, column.intValue());
        }

        // Consolidated once after all inserts of this grid, so the inserts operate on the grid as
        // it stood.
        grid.consolidateGrid(complexOperation);
      }

      com.zaltenex.editor.PropHelper.executeOperation(getShell(), complexOperation);

      return true;
    } else {
      // With performIt false the result only tells whether the operation could be built, which
      // serves as the action enablement.
      return true;
    }
  }

  /**
   * Delete the rows spanned by the currently selected components.
   *
   * @param overwrite
   *            the overwrite mode used when grouping the cells
   * @param performIt
   *            is <code>true</code> to execute the operation
   * @return <code>false</code> when the operation cannot be created
   */
  public boolean performDeleteRow(boolean overwrite, boolean performIt) {
    ArrayList<GridInfo> grids = new ArrayList<GridInfo>();
    ComplexOperation complexOperation = groupCellsByGrid("Delete row", overwrite, grids, performIt);
    if (complexOperation == null) {
      return false;
    } else if (performIt) {

      for (Iterator<GridInfo> i = grids.iterator(); i.hasNext();) {
        GridInfo info = i.next();
        HashSet<Integer> rowSet = new HashSet<Integer>();
        EGridLayout.Grid grid = info.layoutManager.getGrid();

        for (Iterator<UIComp> j = info.comps.iterator(); j.hasNext();) {
          UIComp comp = j.next();
          int row = grid.getRow(comp);
          int spanY = Math.max(1, comp.getLayout().getInt("spanY", 1));
          // Every row covered by the span is deleted. Row 3 with spanY 2 adds rows 3 and 4; a span
          // below 1 still adds the component's own row.
          while (--spanY >= 0) {
            rowSet.add(Integer.valueOf(row++));
          }
        }

        ArrayList<Integer> rows = new ArrayList<Integer>(rowSet);
        // Deleting from the highest row down keeps the lower indexes still to be deleted valid.
        java.util.Collections.sort(rows);
        java.util.Collections.reverse(rows);
        for (Iterator<Integer> k = rows.iterator(); k.hasNext();) {
          Integer row = k.next();
          grid.deleteRow(complexOperation, row.intValue());
        }

        grid.consolidateGrid(complexOperation);
      }

      com.zaltenex.editor.PropHelper.executeOperation(getShell(), complexOperation);

      return true;
    } else {
      return true;
    }
  }

  /**
   * Delete the columns spanned by the currently selected components.
   *
   * @param overwrite
   *            the overwrite mode used when grouping the cells
   * @param performIt
   *            is <code>true</code> to execute the operation
   * @return <code>false</code> when the operation cannot be created
   */
  public boolean performDeleteColumn(boolean overwrite, boolean performIt) {
    ArrayList<GridInfo> grids = new ArrayList<GridInfo>();
    ComplexOperation complexOperation = groupCellsByGrid("Delete column", overwrite, grids, performIt);
    if (complexOperation == null) {
      return false;
    } else if (performIt) {

      for (Iterator<GridInfo> i = grids.iterator(); i.hasNext();) {
        GridInfo info = i.next();
        HashSet<Integer> colSet = new HashSet<Integer>();
        EGridLayout.Grid grid = info.layoutManager.getGrid();

        for (Iterator<UIComp> j = info.comps.iterator(); j.hasNext();) {
          UIComp comp = j.next();
          int col = grid.getColumn(comp);
          int spanX = Math.max(1, comp.getLayout().getInt("spanX", 1));
          // Every column covered by the span is deleted. Column 1 with spanX 2 adds columns 1 and
          // 2.
          while (--spanX >= 0) {
            colSet.add(Integer.valueOf(col++));
          }
        }

        ArrayList<Integer> cols = new ArrayList<Integer>(colSet);
        // Deleting from the highest column down keeps the lower indexes still to be deleted valid.
        java.util.Collections.sort(cols);
        java.util.Collections.reverse(cols);
        for (Iterator<Integer> k = cols.iterator(); k.hasNext();) {
          Integer col = k.next();
          grid.deleteColumn(complexOperation, col.intValue());
        }

        grid.consolidateGrid(complexOperation);
      }

      com.zaltenex.editor.PropHelper.executeOperation(getShell(), complexOperation);
      return true;
    } else {
      return true;
    }
  }

  /**
   * Clear the content of the currently selected cells.
   *
   * @param overwrite
   *            the overwrite mode used when grouping the cells
   * @param performIt
   *            is <code>true</code> to execute the operation
   * @return <code>false</code> when the operation cannot be created
   */
  public boolean performClearCells(boolean overwrite, boolean performIt) {
    ArrayList<GridInfo> grids = new ArrayList<GridInfo>();
    ComplexOperation complexOperation = groupCellsByGrid("Clear grid", overwrite, grids, performIt);
    if (complexOperation == null) {
      return false;
    } else if (performIt) {

      for (Iterator<GridInfo> i = grids.iterator(); i.hasNext();) {
        GridInfo info = i.next();
        EGridLayout.Grid grid = info.layoutManager.getGrid();
        // Clearing is delegated per grid with the whole GridInfo, so all selected cells of one
        // grid are cleared in one call.
        grid.clearCells(complexOperation, info);
      }

      com.zaltenex.editor.PropHelper.executeOperation(getShell(), complexOperation);
      return true;
    } else {
      return true;
    }
  }

  private boolean performShrinkExtendOverwrite(boolean overwrite, boolean performIt, int xPlus, int yPlus) {
    String name;
    // The horizontal delta is checked first, so when both deltas are non-zero the name describes
    // the horizontal change. Both zero means nothing to do and returns false.
    if (xPlus > 0) {
      name = "Extend overwrite cell horizontally";
    } else if (xPlus < 0) {
      name = "Shrink cell horizontally";
    } else if (yPlus > 0) {
      name = "Extend overwrite cell vertically";
    } else if (yPlus < 0) {
      name = "Shrink cell vertically";
    } else {
      return false;
    }

    ArrayList<GridInfo> grids = new ArrayList<GridInfo>();
    ComplexOperation complexOperation = groupCellsByGrid(name, overwrite, grids, performIt);
    if (complexOperation == null) {
      return false;
    }

    // First pass only checks whether every grid allows the change
    for (Iterator<GridInfo> i = grids.iterator(); i.hasNext();) {
      GridInfo info = i.next();
      EGridLayout.Grid grid = info.layoutManager.getGrid();
      // Passing false only tests the change; one refusing grid rejects the whole operation before
      // any grid is changed.
      if (!grid.shrinkExtendOverwrite(false, complexOperation, info, xPlus, yPlus)) {
        return false;
      }
    }

    // With performIt false a true result only tells that every grid allows the change, which
    // serves as the action enablement.
    if (performIt) {
      for (Iterator<GridInfo> i = grids.iterator(); i.hasNext();) {
        GridInfo info = i.next();
        EGridLayout.Grid grid = info.layoutManager.getGrid();
        if (!grid.shrinkExtendOverwrite(true, complexOperation, info, xPlus, yPlus)) {
          return false;
        }
      }

      // Reached only when every grid applied the change; an earlier false return leaves the
      // operation unexecuted.
      com.zaltenex.editor.PropHelper.executeOperation(getShell(), complexOperation);
    }

    return true;
  }

  private boolean performShrinkExtendInsert(boolean overwrite, boolean performIt, int xPlus, int yPlus) {
    String name;
    // Extending inserts room for the cell while shrinking compacts it; the horizontal delta
    // decides the name when both are non-zero, and both zero returns false.
    if (xPlus > 0) {
      name = "Extend insert cell horizontally";
    } else if (xPlus < 0) {
      name = "Shrink compact cell overwrite horizontally";
    } else if (yPlus > 0) {
      name = "Extend insert cell vertically";
    } else if (yPlus < 0) {
      name = "Shrink compact cell overwrite vertically";
    } else {
      return false;
    }

    ArrayList<GridInfo> grids = new ArrayList<GridInfo>();
    ComplexOperation complexOperation = groupCellsByGrid(name, overwrite, grids, performIt);
    if (complexOperation == null) {
      return false;
    }

    // First pass only checks whether every grid allows the change
    for (Iterator<GridInfo> i = grids.iterator(); i.hasNext();) {
      GridInfo info = i.next();
      EGridLayout.Grid grid = info.layoutManager.getGrid();
      // Passing false only tests the change; one refusing grid rejects the whole operation before
      // any grid is changed.
      if (!grid.shrinkExtendInsert(false, complexOperation, info, xPlus, yPlus)) {
        return false;
      }
    }

    if (performIt) {
      for (Iterator<GridInfo> i = grids.iterator(); i.hasNext();) {
        GridInfo info = i.next();
        EGridLayout.Grid grid = info.layoutManager.getGrid();
        if (!grid.shrinkExtendInsert(true, complexOperation, info, xPlus, yPlus)) {
          return false;
        }
      }

      // Reached only when every grid applied the change; an earlier false return leaves the
      // operation unexecuted.
      com.zaltenex.editor.PropHelper.executeOperation(getShell(), complexOperation);
    }

    return true;
  }

  public static void doFlash(Composite container, UIComp comp) {
  }

  private void initActions() {
    // The lambda reads bringForwardAction only when run, after this assignment has completed, so
    // referring to the field being assigned is fine; the same holds for the other toggle actions
    // below.
    bringForwardAction = new PartAction(this, "Enable drag-drop between Panel Editors", 2)
        .with(() -> {
          dragDropEnabled(true, bringForwardAction.isChecked());
        });
    alignLeftAction3 = new PartAction(this, "Lock moved components to container", 2)
        .with(() -> {
          moveLockedToContainer(true, alignLeftAction3.isChecked());
        });
    groupAction2 = new PartAction(this, "Enable responsive absolute layouts", 2)
        .with(() -> {
          absoluteResponsive(true, groupAction2.isChecked());
        });
    autoHideScrollbarsAction = new PartAction(this, "Auto-hide scrollbars", 2)
        .with(() -> {
          autoHideScrollbars(true, autoHideScrollbarsAction.isChecked());
        });
    duplicateAction = new PartAction(this, "Show snap lines", 2)
        .with(() -> {
          boolProperty("isSnapActivated", true, duplicateAction.isChecked());
        });

    // Guides
    copyAction = new PartAction(this, "Show guides", 2)
        .with(() -> {
          boolProperty("areGuidesDisplayed", true, copyAction.isChecked());
        });
    guideCenterAction = new PartAction(this, "Lock guides", 2)
        .with(() -> {
          boolProperty("areGuidesLocked", true, guideCenterAction.isChecked());
        });
    clearGuidesAction = new PartAction(this, "Clear all guides")
        .with(() -> {
          clearDesignerGuides();
        });

    // Grids
    distributeHorizontalAction = new PartAction(this, "Show grid", 2)
        .with(() -> {
          boolProperty("isPanelGridDisplayed", true, distributeHorizontalAction.isChecked());
        });
    aboutAction = new PartAction(this, "Snap to grid", 2)
        .with(() -> {
          boolProperty("snapToGrid", true, aboutAction.isChecked());
        });
    // Must stay after the toggle actions above and before nothing else that it touches: it only
    // sets checked states on actions already created here, and moving it earlier would dereference
    // null fields.
    updateToggleStates();

    // Text externalization
    alignBottomAction = new PartAction(this, "E&xternalize texts...", ir.get("externalize_texts.gif"))
        .with(() -> {
          externalizeTexts(true);
        });

    // Containers
    cropAction = new PartAction(this, "Show in container", ir.get("goto_input.gif"))
        .with(() -> {
          showSwapContainerTabs(true, null);
        });

    // Virtual relations
    refreshAction = new PartAction(this, "Show VirtualSpace", ir.get("virtualspace.gif"))
        .with(() -> {
          openVirtualSpaceFor(true, null);
        });
    anchorAction = new PartAction(this, "Show VS state and focus", ir.get("vs_group.gif"))
        .with(() -> {
          openVsStateTarget(true, null);
        });
    offsetAction = new PartAction(this, "Show VS focus action", ir.get("set_focus.gif"))
        .with(() -> {
          openVsFocusTarget(true, null);
        });
    containerAction = new PartAction(this, "Show VS action", ir.get("vs_action.png"))
        .with(() -> {
          openRelativeReferenceTarget(true, null, VSActionReference.class);
        });
    groupAction = new PartAction(this, "Show VS field", ir.get("vs_field.gif"))
        .with(() -> {
          openRelativeReferenceTarget(true, null, VSFieldReference.class);
        });
    containerResetAction = new PartAction(this, "Show VS table", ir.get("vs_table.gif"))
        .with(() -> {
          openRelativeReferenceTarget(true, null, VSTableReference.class);
        });
    heightAction = new PartAction(this, "Show VS table column", ir.get("vs_column.gif"))
        .with(() -> {
          openRelativeReferenceTarget(true, null, VSTableColumnReference.class);
        });

    // Java references
    extraActionsBefore = createJavaActions("VirtualSpace", primaryAnnotations);
    // Each array holds one action per annotation type, with the class action at index 0.
    extraActionsAfter = createJavaActions("Panel", panelAnnotationTypes);
  }

  /**
   * Update the toggle state for all boolean actions.
   */
  private void updateToggleStates() {
    bringForwardAction.setChecked(dragDropEnabled(false, false));
    alignLeftAction3.setChecked(moveLockedToContainer(false, false));
    groupAction2.setChecked(absoluteResponsive(false, false));
    autoHideScrollbarsAction.setChecked(autoHideScrollbars(false, false));

    // Snap lines
    duplicateAction.setChecked(boolProperty("isSnapActivated", false, false));

    // Guides
    copyAction.setChecked(boolProperty("areGuidesDisplayed", false, false));
    guideCenterAction.setChecked(boolProperty("areGuidesLocked", false, false));

    // Grids
    distributeHorizontalAction.setChecked(boolProperty("isPanelGridDisplayed", false, false));
    aboutAction.setChecked(boolProperty("snapToGrid", false, false));
  }

  /**
   * Compute the action enablement based on the selection.
   */
  private void updateEnablement() {
    // Text externalization
    alignBottomAction.setEnabled(externalizeTexts(false));

    // Action enablement
    GProp<?>[] props = Activator.getSelectedGProps(viewer.getSelection());
    // The selection is read once and shared by all the queries below, which run with show false
    // and so only report whether the action could act.
    cropAction.setEnabled(showSwapContainerTabs(false, props));
    refreshAction.setEnabled(openVirtualSpaceFor(false, props));
    anchorAction.setEnabled(openVsStateTarget(false, props));
    offsetAction.setEnabled(openVsFocusTarget(false, props));
    containerAction.setEnabled(openRelativeReferenceTarget(false, props, VSActionReference.class));
    groupAction.setEnabled(openRelativeReferenceTarget(false, props, VSFieldReference.class));
    containerResetAction.setEnabled(openRelativeReferenceTarget(false, props, VSTableReference.class));
    heightAction.setEnabled(openRelativeReferenceTarget(false, props, VSTableColumnReference.class));
    // Index i of extraActionsBefore matches primaryAnnotations[i] because createJavaActions sizes
    // and fills the array from the same annotation array; the same pairing holds for the loop
    // below.
    for (int i = primaryAnnotations.length; --i >= 0;) {
      extraActionsBefore[i].setEnabled(showJavaForEvent(false, props, primaryAnnotations[i]));
    }
    for (int i = panelAnnotationTypes.length; --i >= 0;) {
      extraActionsAfter[i].setEnabled(showJavaForEvent(false, props, panelAnnotationTypes[i]));
    }
  }

  /**
   * Show the selected components by selecting the matching tabs of their swap containers.
   *
   * @param show
   *            is <code>true</code> to execute the operation
   * @param props
   *            is the structured input or <code>null</code>
   * @return <code>true</code> when a tab selection has to change
   */
  private boolean showSwapContainerTabs(boolean show, GProp<?>[] props) {
    // Each navigation method below runs as a query when show is false and performs the action when
    // true, so enablement and execution share one code path. A null props array means the current
    // viewer selection.
    boolean result = false;
    if (props == null) {
      props = Activator.getSelectedGProps(viewer.getSelection());
    }

    for (GProp<?> prop : props) {
      GProp<?> propCnr = null;
      GProp<?> parent = prop;
      do {
        // The walk stops at the panel, so swap containers outside the panel are never switched.
        if (parent instanceof UIPanelBase) {
          break;
        } else if (parent instanceof EUISwapContainer) {
          EUISwapContainer cnrTabs = (EUISwapContainer) parent;
          // propCnr is the closest UIContainer seen on the previous steps, so the tab selected is
          // the one holding the branch that leads to the component; a swap container is skipped
          // when nothing was below it yet.
          if (propCnr != null) {
            int index = cnrTabs.getCompsCnr().getPropIndex(propCnr);
            if (index >= 0) {
              if (cnrTabs.getSelectedIndex() != index) {
                result = true;
                if (show) {
                  cnrTabs.setSelection(index);
                }
              }
            }
          }
        }

        // Remember the closest container below the next swap container
        if (parent instanceof UIContainer) {
          // Set after the swap-container check, so a swap container that is itself a UIContainer
          // becomes the target tab for an outer swap container, and nested swap containers are all
          // switched.
          propCnr = parent;
        }

        // Move upwards in the structure
        parent = (GProp<?>) parent.getParent();
      } while (parent != null);

      // Returns after the first selected prop that needs a tab change; the rest of the selection
      // is not processed, even when showing.
      if (result) {
        return result;
      }
    }

    return result;
  }

  /**
   * Navigate to the VirtualSpace for the closest panel.
   *
   * @param show
   *            is <code>true</code> to execute the operation
   * @return <code>true</code> when navigating is possible
   */
  private boolean openVirtualSpaceFor(boolean show, GProp<?>[] props) {
    if (props == null) {
      props = Activator.getSelectedGProps(viewer.getSelection());
    }

    for (GProp<?> prop : props) {
      if (prop instanceof UIComp) {
        UIComp comps = (UIComp) prop;
        UIPanelBase parent = comps.getUIPanel();
        if (parent != null) {
          VSParticipant vsParent = parent.getVSParticipant();
          if (vsParent != null) {
            VirtualSpace virtualSpace = vsParent.getVirtualSpace();
            if (virtualSpace != null) {
              return com.zaltenex.editor.PropHelper.doOpenAndFocus(show, (GProp) virtualSpace, -1);
            }
          }
          // Only the first UIComp that has a panel decides: if that panel has no VirtualSpace the
          // result is false even when later selected props would have one. Components without a
          // panel are skipped.
          return false;
        }
      }
    }

    return false;
  }

  /**
   * Navigate to the VS component reference for the closest container.
   *
   * @param show
   *            is <code>true</code> to execute the operation
   * @return <code>true</code> when navigating is possible
   */
  private boolean openVsStateTarget(boolean show, GProp<?>[] props) {
    if (props == null) {
      props = Activator.getSelectedGProps(viewer.getSelection());
    }

    for (GProp<?> prop : props) {
      GProp<?> parent = prop;
      do {
        if (parent instanceof UIContainer) {
          UIContainer uiComp = (UIContainer) parent;
          VSComponentReference vsStateRef = (VSComponentReference) uiComp.getProp("vsSF",
              VSComponentReference.class);
          if (vsStateRef != null) {
            VSComponent vsComponent = vsStateRef.getVSTarget();
            if (vsComponent != null) {
              return com.zaltenex.editor.PropHelper.doOpenAndFocus(show, (GProp) vsComponent, -1);
            }
          }
        }

        parent = (GProp<?>) parent.getParent();
      } while ((parent != null) && !parent.isPropFolder());
    }

    return false;
  }

  /**
   * Navigate to the VS focus reference for the closest component.
   *
   * @param show
   *            is <code>true</code> to execute the operation
   * @return <code>true</code> when navigating is possible
   */
  private boolean openVsFocusTarget(boolean show, GProp<?>[] props) {
    if (props == null) {
      props = Activator.getSelectedGProps(viewer.getSelection());
    }

    for (GProp<?> prop : props) {
      GProp<?> parent = prop;
      do {
        if (parent instanceof UIComp) {
          UIComp uiComp = (UIComp) parent;
          VSFocusReference vsFocusRef = (VSFocusReference) uiComp.getProp(AbstractUIAction.VS_FOCUS_ATOM,
              VSFocusReference.class);
          if (vsFocusRef != null) {
            VSComponent vsComponent = vsFocusRef.getVSTarget();
            if (vsComponent != null) {
              return com.zaltenex.editor.PropHelper.doOpenAndFocus(show, (GProp) vsComponent, -1);
            }
          }
        }

        parent = (GProp<?>) parent.getParent();
      } while ((parent != null) && !parent.isPropFolder());
    }

    return false;
  }

  /**
   * Navigate to the target of the first reference of the requested type.
   *
   * @param show
   *            is <code>true</code> to execute the operation
   * @param props
   *            is the structured input or <code>null</code>
   * @param refClass
   *            is the class of the reference to locate
   * @return <code>true</code> when navigating is possible
   */
  private boolean openRelativeReferenceTarget(boolean show, GProp<?>[] props,
      Class<? extends VSRelativeReference<?>> refClass) {
    if (props == null) {
      props = Activator.getSelectedGProps(viewer.getSelection());
    }

    for (GProp<?> prop : props) {
      if (prop instanceof UIComp) {
        UIComp uiComp = (UIComp) prop;

        // Locate a reference of the requested type
        for (GProp<?> action : uiComp.getProps()) {
          if (refClass.isInstance(action)) {
            VSRelativeReference<?> ref = (VSRelativeReference<?>) action;
            VSComponent vsTarget = ref.getVSTarget();
            if (vsTarget != null) {
              return com.zaltenex.editor.PropHelper.doOpenAndFocus(show, (GProp) vsTarget, -1);
            }
          }
        }
      }
    }

    return false;
  }

  private PartAction[] createJavaActions(String container, AnnotationType[] annotationTypes) {
    PartAction[] result = new PartAction[annotationTypes.length];

    // Java reference based on type
    result[0] = new PartAction(this, "Go to " + container + " connected Java class",
        ir.get("class.gif"))
            .with(() -> {
              showJavaForEvent(true, null, annotationTypes[0]);
            });

    // Java events references
    ImageDescriptor icon = ir.get("java_listener_method.gif");
    // Stops before 0 because slot 0 already holds the class action; every other slot gets an event
    // action, so annotationTypes must hold at least one entry or result[0] fails.
    for (int i = result.length; --i > 0;) {
      // Copied into a per-iteration local so each lambda keeps its own annotation type instead of
      // sharing the loop index.
      AnnotationType annotationType = annotationTypes[i];
      result[i] = new PartAction(this, "Go to Java method for event " + annotationType,
          icon)
              .with(() -> {
                showJavaForEvent(true, null, annotationType);
              });
    }

    return result;
  }

  /**
   * Show the Java source for the requested event.
   *
   * @param show
   *            is <code>true</code> to execute the operation
   * @param props
   *            is the structured input or <code>null</code>
   * @return <code>true</code> when navigating is possible
   */
  private boolean showJavaForEvent(boolean show, GProp<?>[] props, AnnotationType annotationType) {
    if (props == null) {
      props = Activator.getSelectedGProps(viewer.getSelection());
    }

    for (GProp<?> prop : props) {
      if (prop instanceof IShowJavaSource) {
        IShowJavaSource source = (IShowJavaSource) prop;
        // The first selected prop that can show Java decides the result; a shell is passed only
        // when actually showing, since the query pass needs no dialog parent.
        return source.showJava(show, annotationType, (show) ? getShell() : null);
      }
    }

    return false;
  }

}
