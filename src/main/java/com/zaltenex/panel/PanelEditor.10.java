package com.zaltenex.panel;
import com.zaltenex.Preference;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.jface.PartAction;
import com.zaltenex.panel.prop.IEUICompCommon;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.swt.IzFilter;
import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GRect;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.AbsoluteData;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolItem;

public class PanelEditor extends PropEditorPart implements IComplexOperationSelection, IPreviewThemeProvider {

    private static final boolean devMode;

    private static EditorEntry activeEntry;

    UIPanelBase panel;
    PropCnr panelProps;
    private PropertyEditor propertyEditor;
    private String title;
    private FilteredCommonViewer viewer;
    private IzFilter componentFilter;

    private final ArrayList<UIComp> markedComponents = new ArrayList<>();
    private PartAction alignLeftAction;
    private PartAction alignTopAction;
    private PartAction gridAction;
    private IzMenuItem gridSizeItem;
    private boolean alignToMarked;
    private int defaultInsertStyle = 2;
    private IzMenuItem[] insertStyleItems = new IzMenuItem[5];
    private DropdownSelectionListener dropdownListener;
    private PartAction autoHideScrollbarsAction;
    private PartAction alignRightAction3;
    private boolean mobileMode;

    private PartAction anchorAction;
    private PartAction offsetAction;
    private PartAction containerAction;
    private PartAction groupAction;
    private PartAction heightAction;
    private PropCnr[] editedProps;
    private boolean savingFlag;
    private int mobileState = -1;
    ToolItem alignToolItem;
    IzMenuItem cancelMenuItem;

    private PartAction alignLeft;
    private PartAction alignBottomEdgeAction;
    private PartAction alignRight;
    private PartAction alignRightEdgeAction;
    private PartAction alignCentersHAction;
    private PartAction alignBottom;
    private PartAction alignWidth;
    private PartAction alignHeight;
    private PartAction alignSize;
    private PartAction centerAction;
    private PartAction distributeCentersAction;

    private class AlignAction extends PartAction {
        private final int mode;

        private AlignAction(final String text, final String icon, final int mode, final int accelerator) {
            super(PanelEditor.this, text, ir.get(icon), 2);
            this.mode = mode;
            setAccelerator(accelerator);
        }

        /**
         * Targets follow alignToMarked, like the other drop-down actions.
         */
        @Override
        public void run() {
            setComponentAlignment(true, mode, getTargetComponents(alignToMarked, true));
        }
    }

    private class LayoutModeAction extends PartAction {
        private final int mode;

        private LayoutModeAction(final String text, final String icon, final int mode, final int accelerator) {
            super(PanelEditor.this, text, ir.get(icon));
            setAccelerator(accelerator);
            this.mode = mode;
        }

        @Override
        public void run() {
            alignComponents(true, mode);
        }
    }

    private ToolItem horizontalAlignItem;
    private ToolItem bottomToolItem;
    private final IzMenuItem[] dockMenuItems = new IzMenuItem[4];
    private final IzMenuItem[] alignMenuItems = new IzMenuItem[4];

    private PartAction alignHorzLeftAction, alignCenterComp, alignHorzRightAction, alignFillComp, alignTopComp, alignMiddleComp,
            alignBottomComp, alignVFillComp;

    // pairs of alignment mode and label
    private static final Object[] alignLabels;

    private class AbsoluteMoveSizeAction extends PartAction {
        private final boolean moveEnabled;
        private final boolean isMove;

        private AbsoluteMoveSizeAction(final String title, final String iconResource, final boolean isMove,
                                       final boolean moveEnabled) {
            super(PanelEditor.this, title, ir.get(iconResource), 2);
            this.isMove = isMove;
            this.moveEnabled = moveEnabled;
        }

        /**
         * Only components with AbsoluteData layouts are changed; others are skipped. Style 1 is
         * used for move and 2 for size.
         */
        @Override
        public void run() {
            final List<UIComp> list = getTargetComponents(alignToMarked, true);
            final int style = isMove ? 1 : 2;
            final ComplexOperation operation = new ComplexOperation("Absolute move/size attributes", null, PanelEditor.this);
            for (final UIComp comp : list) {
                final LayoutProp layout = comp.getLayout();
                if (layout instanceof AbsoluteData) {
                    ((AbsoluteData) layout).setMoveSize(moveEnabled, style, operation);
                }
            }
            // The operation is executed only if at least one layout recorded a change.
            if (operation.hasPerformedAnOperation()) {
                PropHelper.executeOperation(getShell(), operation);
            }
        }
    }

    /**
     * Restores the marks from the transaction: an unsigned count followed by that many path
     * strings. Paths without the components atom refer to the panel itself. Otherwise the path is
     * cut to start at that atom before it is resolved. Entries that do not resolve to a UIComp are
     * logged and dropped.
     */
    void loadMarkedComponents(final ReadTransaction tx) {
        markedComponents.clear();
        for (int i = tx.readUnsigned(); --i >= 0;) {
            String key = tx.readString();
            final int p = key.indexOf(Atom.COMPONENTS.getAtomName());
            final GProp prop;
            if (p < 0) {
                prop = panel;
            } else {
                key = key.substring(p);
                prop = panel.getPropFromPath(key);
            }
            if (prop instanceof UIComp) {
                final UIComp comp = (UIComp) prop;
                markedComponents.add(comp);
            } else {
                ILog.SEVERE("Marked component '" + key + "' is not UIComp: " + prop);
            }
        }
        // Marks drive targeting only when at least one mark was restored.
        alignToMarked = !markedComponents.isEmpty();

        // savingFlag stays true only while the viewer selection is set from code. It is cleared
        // before the states are updated.
        savingFlag = true;
        final ArrayList props = new ArrayList<>();
        for (final UIComp comp : markedComponents) {
            if (comp instanceof IPropDesigner) {
                final IPropDesigner iPropDesigner = (IPropDesigner) comp;
                props.add(iPropDesigner.getDesigner());
            }
        }
        final int setCount = PropHelper.setSelection(viewer, props);
        savingFlag = false;
        updateStatesEx();
        // Every mark that is an IPropDesigner should have become selected; marks without a
        // designer are not counted.
        assert setCount == props.size() : "Failed setting selection, got " + setCount + " items instead of " + props.size()
                + " marks: " + Arrays.toString(markedComponents.toArray());
    }

    /**
     * Moves the pointer by a relative offset from its current location.
     */
    void moveCursor(final int x, final int y) {
        final Display display = Display.getCurrent();
        if (display.getThread() != Thread.currentThread()) {
            display.syncExec(() -> moveCursor(x, y)); // call recursively...
        } else {
            final Point pos = display.getCursorLocation();
            display.setCursorLocation(pos.x + x, pos.y + y);
        }
    }

    @Override
    public void doComplexOperationSelection(final GProp<?>[] props) {
        PropHelper.setSelection(viewer, PropHelper.getDesignerProps(props));
    }

    /**
     * A transaction that DropInfo cannot parse is logged and the drop is ignored.
     */
    void handleDrop(final ReadTransaction tx) {
        final DropInfo drop;
        try {
            drop = new DropInfo(tx, this, panel);
        } catch (final Exception ex) {
            ILog.SEVERE(getClass(), ex.getMessage());
            return;
        }
        if (drop.isLink) {
            final ClientSideEditor clientEditor = getClientEditor();
            if (clientEditor != null) {
                // The editor is activated and the viewer focused before the link is made.
                getSite().getPage().activate(PanelEditor.this);
                viewer.getControl().setFocus();
                clientEditor.getModel().getLinkData(drop.getTargetContainer()).doLink(true, getShell(), true);
            }
        } else {
            // Null means nothing was dropped; the current marks are then kept.
            final UIComp[] comps = drop.getDroppedComponents();
            if (comps != null) {
                viewer.refresh();
                alignToMarked = true;
                markedComponents.clear();
                markedComponents.addAll(List.of(comps));

                savingFlag = true;
                final ArrayList props = new ArrayList<>();
                for (final UIComp comp : markedComponents) {
                    // Unlike loading, every dropped component is cast to IPropDesigner without a
                    // check.
                    props.add(((IPropDesigner) comp).getDesigner());
                }
                final int setCount = PropHelper.setSelection(viewer, props);
                savingFlag = false;
                updateStatesEx();
                editedProps = propertyEditor.setViewerEditedProperties(viewer);
                final ClientSideEditor clientEditor = getClientEditor();
                if (clientEditor != null) {
                    // When a client editor exists, the edited properties become a copy of the
                    // dropped components, replacing the property editor's result.
                    editedProps = comps.clone();
                    clientEditor.setMarkedComponents(markedComponents);
                }
                assert setCount == props.size() : "Failed setting selection, got " + setCount + " items instead of "
                        + props.size() + " marks: " + Arrays.toString(markedComponents.toArray());
            }
        }
    }

    @Override
    protected void updateStatesEx() {
        updateSelectionActionsEnabled();

        mobileMode = panel.isMobileType();
        // mobileState is -1 until the first call. The container tool item is rebuilt only then, or
        // when the panel switches between mobile and non-mobile.
        if (mobileState < 0 || (mobileState != 0) != mobileMode) {
            mobileState = mobileMode ? 1 : 0;
            updateContainerToolItem();
        }
        updateLayoutMenu();
        updateLanguageTables();
        updateAlignmentActions();
        updateAlignActionStates();
        updateCastMenu();
    }

    @Override
    public boolean doOpen(final GProp<?>[] props) {
        viewer.getControl().setFocus();
        PropHelper.selectPropsAndFocusTreeViewer(props, viewer);
        return true;
    }

    @Override
    public boolean doOpen(final GProp<?> prop, final int mode, final String hint) {
        // setFocus returns a negative value when the property could not be focused.
        if (setFocus(panel, viewer, componentFilter, propertyEditor, prop, mode, hint) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * style indexes insertStyleItems, so it must be 0 to 4.
     */
    void setInsertControlsStyle(final int style) {
        defaultInsertStyle = style;
        dropdownListener.setDefaultSelected(insertStyleItems[defaultInsertStyle = style]);
        updateDropTooltip(style);
    }

    /**
     * The default insert style is reset only when the stored value differs. A nonzero gridSizeMode
     * selects the grid size item.
     */
    private void onGridPropsChanged(final GEvent e) {
        final int style = panelProps.getInt("gridInsertControlsStyle");
        if (style != defaultInsertStyle) {
            defaultInsertStyle = style;
            dropdownListener.setDefaultSelected(insertStyleItems[defaultInsertStyle = style]);
        }
        loadSelectionSettings();
        gridSizeItem.setSelection(panelProps.getInt("gridSizeMode", 0) != 0);
        updateToggleStates();
    }

    @Override
    protected void performPrint() {
        final ClientSideEditor clientEditor = getClientEditor();
        if (clientEditor != null) {
            clientEditor.print();
        }
    }

    /**
     * Modes are negative. A single digit aligns an edge, and the doubled digit centers or matches
     * size on the same axis. Left is the default entry of the drop-down.
     */
    private void createAlignActions() {
        alignLeft = new LayoutModeAction("&Left", "alignleft.png", -4, SWT.MOD1 | SWT.ARROW_LEFT);
        alignBottomEdgeAction = new LayoutModeAction("&Center", "aligncenter.png", -44, SWT.MOD1 | SWT.SHIFT
                | SWT.ARROW_LEFT);
        alignRight = new LayoutModeAction("&Right", "alignright.png", -6, SWT.MOD1 | SWT.ARROW_RIGHT);
        alignRightEdgeAction = new LayoutModeAction("&Top", "aligntop.png", -8, SWT.MOD1 | SWT.ARROW_UP);
        alignCentersHAction = new LayoutModeAction("&Middle", "alignmid.png", -88, SWT.MOD1 | SWT.SHIFT
                | SWT.ARROW_UP);
        alignBottom = new LayoutModeAction("&Bottom", "alignbottom.png", -2, SWT.MOD1 | SWT.ARROW_DOWN);
        alignWidth = new LayoutModeAction("&Width", "alignwidth.gif", -66, SWT.MOD1 | SWT.SHIFT | SWT.ARROW_RIGHT);
        alignHeight = new LayoutModeAction("&Height", "alignheight.gif", -22, SWT.MOD1 | SWT.SHIFT | SWT.ARROW_DOWN);
        alignSize = new LayoutModeAction("&Size", "alignsize.gif", -5, SWT.MOD2 | SWT.ARROW_RIGHT);
        alignToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
        alignToolItem.setToolTipText("Align components");
        final DropdownSelectionListener dropdownSelectionListener = new DropdownSelectionListener(alignToolItem, true);
        dropdownSelectionListener.getMenu().omitDisabled();
        dropdownSelectionListener.setDefaultSelected(dropdownSelectionListener.add(alignLeft));
        dropdownSelectionListener.add(alignBottomEdgeAction);
        dropdownSelectionListener.add(alignRight);
        dropdownSelectionListener.addSeparator();
        dropdownSelectionListener.add(alignRightEdgeAction);
        dropdownSelectionListener.add(alignCentersHAction);
        dropdownSelectionListener.add(alignBottom);
        dropdownSelectionListener.addSeparator();
        dropdownSelectionListener.add(alignWidth);
        dropdownSelectionListener.add(alignHeight);
        dropdownSelectionListener.add(alignSize);
        dropdownSelectionListener.addSeparator();
        centerAction = new PartAction(this, "Distribute horizontally", ir.get("distribute_horizontal_spacing.gif"))
                .with(() -> distributeComponents(true, true));
        distributeCentersAction = new PartAction(this, "Distribute vertically", ir.get("distribute_vertical_spacing.gif"))
                .with(() -> distributeComponents(true, false));
        // "Distribute" is a cascade holding the two distribute actions.
        cancelMenuItem = new IzMenuItem(dropdownSelectionListener.getMenu(), SWT.CASCADE, "Distribute",
                appUI.getImage("distribute_horizontal_centers.gif"));
        final IzMenu cancelMenu = new IzMenu(cancelMenuItem);
        cancelMenuItem.setMenu(cancelMenu);
        new IzMenuItem(cancelMenu, centerAction);
        new IzMenuItem(cancelMenu, distributeCentersAction);
    }

    private void updateAlignActionStates() {
        final List<UIComp> comps = getTargetComponents(false, false);
        // Alignment needs at least two standard display components with bounds. canDistribute
        // additionally requires every layout to accept a position. The &= keeps any false.
        boolean alignedOK = comps.size() >= 2, canDistribute = true;
        if (alignedOK) {
            for (final Iterator<UIComp> it = comps.iterator(); it.hasNext();) {
                final UIComp comp = it.next();
                if (comp instanceof UIPanelBase || !(comp instanceof IEUICompCommon)
                        || (((IEUICompCommon) comp).getBounds() == null)) {
                    alignedOK = false;
                }
                canDistribute &= comp.getLayout().canSetPosition();
            }
        }
        // Each action is enabled by a dry run of the real operation. The drop-down is enabled only
        // if at least one entry could do something.
        final boolean en1, en2, en3, en4, en5, en6, en7, en8, en9, en10, en11;
        alignLeft.setEnabled(en1 = alignedOK && alignComponents(false, -4));
        alignBottomEdgeAction.setEnabled(en2 = alignedOK && alignComponents(false, -44));
        alignRight.setEnabled(en3 = alignedOK && alignComponents(false, -6));
        alignRightEdgeAction.setEnabled(en4 = alignedOK && alignComponents(false, -8));
        alignCentersHAction.setEnabled(en5 = alignedOK && alignComponents(false, -88));
        alignBottom.setEnabled(en6 = alignedOK && alignComponents(false, -2));
        alignWidth.setEnabled(en7 = alignedOK && alignComponents(false, -66));
        alignHeight.setEnabled(en8 = alignedOK && alignComponents(false, -22));
        alignSize.setEnabled(en9 = alignedOK && alignComponents(false, -5));
        centerAction.setEnabled(en10 = canDistribute && alignedOK && distributeComponents(false, true));
        distributeCentersAction.setEnabled(en11 = canDistribute && alignedOK && distributeComponents(false, false));
        alignToolItem.setEnabled(alignedOK
                && (en1 || en2 || en3 || en4 || en5 || en6 || en7 || en8 || en9 || en10 || en11));
    }

    /**
     * Aligns the target components to the first one in the list. It returns false for fewer than
     * two components, for an unknown mode, or if any component is a panel, is not IEUICompCommon,
     * or lacks bounds or parent client bounds.
     */
    boolean alignComponents(final boolean execute, final int mode) {
        // A positive mode, or alignToMarked, asks getTargetComponents for the marked list. The
        // actions all pass negative modes, so for them alignToMarked alone decides.
        final List<UIComp> comps = getTargetComponents(mode > 0 || alignToMarked, execute);
        if (comps.size() < 2) {
            return false;
        }
        for (final Iterator<UIComp> it = comps.iterator(); it.hasNext();) {
            final UIComp comp = it.next();
            if (comp instanceof UIPanelBase || !(comp instanceof IEUICompCommon)
                    || (((IEUICompCommon) comp).getBounds() == null)
                    || (((IEUICompCommon) comp).getParentClientBounds() == null)) {
                return false; // not standard display component, not in unit' screen coordinates
            }
        }
        String lab = null;
        // alignLabels alternates an Integer mode and its String label, so the loop advances i
        // twice per pass. The mode is matched by absolute value, which is why the actions can pass
        // negative modes.
        for (int i = 0, n = Math.abs(mode); i < alignLabels.length; i++) {
            if (((Integer) alignLabels[i++]).intValue() == n) {
                lab = (String) alignLabels[i];
                break;
            }
        }
        if (lab == null) {
            return false; // mode was not recognized
        }

        final GRect r0 = ((IEUICompCommon) comps.get(0)).getBounds();
        if (r0 == null) {
            return false;
        }

        final ComplexOperation op = execute ? new ComplexOperation("Align components " + lab, null, this) : null;
        boolean bOK = false;
        // Runs from the last entry down to index 1. Entry 0 is the reference and is never moved or
        // resized.
        for (int i = comps.size(); --i > 0;) { // r0 is listed first in the list
            final IEUICompCommon comp = (IEUICompCommon) comps.get(i);
            final GRect ro = comp.getBounds();
            final GRect pr = comp.getParentClientBounds();
            if (ro == null || pr == null) {
                continue;
            }

            // Targets are computed in the same coordinates as the bounds, then made relative to
            // the parent client area. For example, with r0 x=10, cx=100, ro cx=40 and parent x=5,
            // right alignment gives 10+100-40-5 = 65 and centering gives 10+(100-40)/2-5 = 35.
            // Integer division truncates odd differences.
            final int px = pr.getX(), py = pr.getY();

            Integer reqX = null, reqY = null, reqW = null, reqH = null;
            switch (Math.abs(mode)) {
            case 4: // align left edges
                reqX = r0.getX() - px;
                break;
            case 6:
                reqX = r0.getX() + r0.getCX() - ro.getCX() - px;
                break;
            case 8:
                reqY = r0.getY() - py;
                break;
            case 2:
                reqY = r0.getY() + r0.getCY() - ro.getCY() - py;
                break;
            case 44:
                reqX = r0.getX() + ((r0.getCX() - ro.getCX()) / 2) - px;
                break;
            case 88:
                reqY = r0.getY() + ((r0.getCY() - ro.getCY()) / 2) - py;
                break;
            case 5:
                reqW = r0.getCX();
                reqH = r0.getCY();
                break;
            case 66:
                reqW = r0.getCX();
                break;
            case 22:
                reqH = r0.getCY();
                break;
            default:
            }
            boolean b = false;
            LayoutProp layoutProp = comp.getLayout();
            // Null axes are passed through as null, so a mode that sets only X leaves Y as it is,
            // and size modes skip this block.
            if (reqX != null || reqY != null) { // caller may want only size set
                if (layoutProp.canSetPosition()) {
                    final GUnit x = reqX == null ? null : new GUnit(reqX);
                    final GUnit y = reqY == null ? null : new GUnit(reqY);
                    b = !execute || layoutProp.setPosition(x, y, op);
                }
            }
            if (reqW != null && layoutProp.canSetWidth()
                    || reqH != null && layoutProp.canSetHeight()) {
                final GUnit w = reqW == null ? null : new GUnit(reqW);
                final GUnit h = reqH == null ? null : new GUnit(reqH);
                b = !execute || layoutProp.setSize(w, h, op);
            }
            // The result is true if at least one component could take a change. In a dry run
            // (execute false), no operation is built and nothing is changed.
            bOK |= b;
        }
        if (op != null) {
            PropHelper.executeOperation(getShell(), op);
        }
        return bOK;
    }

    /**
     * Lays out components one after another, starting from the first one, in list order with a
     * fixed gap. The first component stays where it is. Only the chosen axis is set; the other is
     * passed as null.
     */
    private boolean distributeComponents(final boolean execute, final boolean horizontally) {
        final List<UIComp> comps = getTargetComponents(alignToMarked, execute);
        if (comps.size() < 2) {
            return false;
        }
        for (final Iterator<UIComp> it = comps.iterator(); it.hasNext();) {
            final UIComp comp = it.next();
            if (!comp.getLayout().canSetPosition() || (comp instanceof UIPanelBase)
                    || !(comp instanceof IEUICompCommon)
                    || (((IEUICompCommon) comp).getBounds() == null)
                    || (((IEUICompCommon) comp).getParentClientBounds() == null)) {
                return false; // not standard display component, not in unit' screen coordinates
            }
        }
        // A dry run stops after the checks. It does not read preferences and does not compare
        // positions.
        if (!execute) {
            return true;
        }

        final PropCnr options = Preference.getInstance().getDesignerParameters();
        final int dx = options.getInt("cxDistribute", 5), dy = options.getInt("cyDistribute", 5);

        final GRect r0 = ((IEUICompCommon) comps.get(0)).getBounds();
        // The next slot starts after the reference plus the gap. For example, with x=10, cx=50 and
        // the default gap of 5, the second component goes to x=65. If it is 30 wide, the third
        // goes to 100.
        int x = r0.getX() + r0.getCX() + dx, y = r0.getY() + r0.getCY() + dy;

        GUnit reqX = null, reqY = null;
        final ComplexOperation op = new ComplexOperation("Distribute components "
                + (horizontally ? "horizontally" : "vertically"), null, this);
        for (int i = 1, n = comps.size(); i < n; i++) {
            final IEUICompCommon comp = (IEUICompCommon) comps.get(i);
            final GRect ro = comp.getBounds();
            final GRect pr = comp.getParentClientBounds();
            if (horizontally) {
                reqX = new GUnit(x - pr.getX());
                x += ro.getCX() + dx;
            } else {
                reqY = new GUnit(y - pr.getY());
                y += ro.getCY() + dy;
            }
            comp.getLayout().setPosition(reqX, reqY, op);
        }
        PropHelper.executeOperation(getShell(), op);
        return true;
    }

    /**
     * These share their modes with the layout actions above. dockMenuItems holds left, center,
     * right and fill; alignMenuItems holds top, middle, bottom and fill, in that order.
     */
    private void createComponentAlignActions() {
        alignHorzLeftAction = new AlignAction("&Left", "comp_align_left.gif", -4, SWT.MOD3 | SWT.MOD1 | SWT.ARROW_LEFT);
        alignCenterComp = new AlignAction("&Center", "comp_align_hcenter.gif", -44, SWT.MOD3 | SWT.SHIFT | SWT.ARROW_LEFT);
        alignHorzRightAction = new AlignAction("&Right", "comp_align_right.gif", -6, SWT.MOD3 | SWT.MOD1 | SWT.ARROW_RIGHT);
        alignFillComp = new AlignAction("&Fill", "comp_align_hfill.gif", -66, SWT.MOD3 | SWT.SHIFT | SWT.ARROW_RIGHT);
        alignTopComp = new AlignAction("&Top", "comp_align_top.gif", -8, SWT.MOD3 | SWT.MOD1 | SWT.ARROW_UP);
        alignMiddleComp = new AlignAction("&Middle", "comp_align_vcenter.gif", -88, SWT.MOD3 | SWT.SHIFT | SWT.ARROW_UP);
        alignBottomComp = new AlignAction("&Bottom", "comp_align_bottom.gif", -2, SWT.MOD3 | SWT.MOD1 | SWT.ARROW_DOWN);
        alignVFillComp = new AlignAction("F&ill", "comp_align_vfill.gif", -22, SWT.MOD3 | SWT.SHIFT | SWT.ARROW_DOWN);

        horizontalAlignItem = new ToolItem(toolBar, SWT.DROP_DOWN);
        horizontalAlignItem.setImage(appUI.getImage("comp_align_left.gif"));
        horizontalAlignItem.setToolTipText("Horizontal component alignment");
        final DropdownSelectionListener dropdown = new DropdownSelectionListener(horizontalAlignItem, false);
        dropdown.getMenu().omitDisabled();
        dockMenuItems[0] = dropdown.add(alignHorzLeftAction);
        dockMenuItems[1] = dropdown.add(alignCenterComp);
        dockMenuItems[2] = dropdown.add(alignHorzRightAction);
        dropdown.addSeparator();
        dockMenuItems[3] = dropdown.add(alignFillComp);

        bottomToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
        bottomToolItem.setImage(appUI.getImage("comp_align_top.gif"));
        bottomToolItem.setToolTipText("Vertical component alignment");
        final DropdownSelectionListener dropdownBottom = new DropdownSelectionListener(bottomToolItem, false);
        dropdownBottom.getMenu().omitDisabled();
        alignMenuItems[0] = dropdownBottom.add(alignTopComp);
        alignMenuItems[1] = dropdownBottom.add(alignMiddleComp);
        alignMenuItems[2] = dropdownBottom.add(alignBottomComp);
        dropdownBottom.addSeparator();
        alignMenuItems[3] = dropdownBottom.add(alignVFillComp);
    }
}
