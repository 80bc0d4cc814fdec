package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.dnd.ClipboardHelper;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.jface.PartAction;
import com.zaltenex.navigator.DropAdapterAssistant;
import com.zaltenex.panel.prop.EGridLayout;
import com.zaltenex.panel.prop.IELayoutMgrDND;
import com.zaltenex.panel.prop.IEUIPanel;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PasteFeedback;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.editor.ReferencePropEditor;
import com.zaltenex.text.ExternalizeTextsDialog;
import com.zaltenex.text.NewTextTableWizard;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ReferenceString;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.TextTableReference;
import com.galvedor.prop.ui.AbsoluteData;
import com.galvedor.prop.ui.IUIComp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.ToolItem;

public class PanelEditor extends PropEditorPart implements IComplexOperationSelection, IPreviewThemeProvider {

	private static final boolean devMode;
	private static ComponentAction activeEntry;

	UIPanelBase panel;
	PropCnr panelProps;
	private PropertyEditor propertyEditor;
	private FilteredCommonViewer viewer;
	private final ArrayList<UIComp> markedComponents = new ArrayList<UIComp>();
	private ToolItem absoluteToolItem;
	private PartAction absoluteAction;
	private PartAction absoluteSizeAction;
	private PartAction copyAction;
	private PartAction absoluteAlignAction;
	private PartAction absoluteDistributeAction;
	private ToolItem gridToolItem;
	private PartAction deleteAction;
	private PartAction cutAction;
	private PartAction gridAlignStartAction;
	private PartAction alignLeftAction;
	private PartAction alignRightAction;
	private PartAction alignTopAction;
	private PartAction alignBottomAction;
	private PartAction extendOverwriteHorzAction;
	private PartAction duplicateAction;
	private PartAction disconnectAction;
	private PartAction extendInsertVertAction;
	private PartAction alignLeftAction3;
	private PartAction alignRightAction3;
	private PartAction gridAction;
	private PartAction centerAction3;
	private IzMenuItem gridSizeItem, emptyCellsItem;
	private boolean alignToMarked;
	private int defaultInsertStyle = 2; // 0-horzInsert, 1-vertInsert, 2-horzOverwrite, 3-horzWrap, 4-vertOverwrite
	private ToolItem dropStyleItem;
	private IzMenuItem[] insertStyleItems = new IzMenuItem[5];
	private DropdownSelectionListener dropdownListener;
	private PartAction bringForwardAction;
	private PartAction dragModeAction;
	private PartAction groupAction;
	private PartAction behindAction;
	private PartAction mouseAction;
	private PartAction refreshAction;
	private PartAction copyAction1;
	private PartAction guideCenterAction;
	private PartAction clearGuidesAction;
	private PartAction distributeHorizontalAction;
	private PartAction aboutAction;
	private boolean mobileMode;
	private ToolItem containerLayoutToolItem;
	private PartAction anchorAction, containerAction, containerResetAction;
	private boolean copyEnabled; // true when the viewer selection holds only UI components
	private static final IELayoutMgrDND<?>[] layoutManagers;
	private final HashMap<IELayoutMgrDND<?>, IzMenuItem> layoutMenuItems = new HashMap<IELayoutMgrDND<?>, IzMenuItem>();
	private ToolItem containerToolItem;
	/**
	 * Each cache holds one slot per entry of the array it is sized from, so indices line up with
	 * those arrays.
	 */
	private final Object[] componentCache = new Object[componentPrototypes.length];
	private final Object[] containerCache = new Object[componentTypes.length];
	private final Object[] containerActions = new Object[containerTypes.length];
	private PartAction toolbarAction;
	private PartAction centerHorzAction;

	private class LayoutModeAction extends PartAction {

		private final int mode;

		private LayoutModeAction(String text, String key, int mode, int accel) {
			super(PanelEditor.this, text, ir.get(key));
			setAccelerator(accel);
			this.mode = mode;
		}

		@Override
		public void run() {
			alignComponents(true, mode);
		}
	}

	private class AbsoluteMoveSizeAction extends PartAction {

		private final boolean moveEnabled;
		private final boolean isMove;

		private AbsoluteMoveSizeAction(String text, String key, boolean isMove, boolean moveEnabled) {
			super(PanelEditor.this, text, ir.get(key), 2);
			this.isMove = isMove;
			this.moveEnabled = moveEnabled;
		}

		@Override
		public void run() {
			final List al = getTargetComponents(alignToMarked, true);
			// setMoveSize receives 1 for a move and 2 for a resize.
			final int moveSize = isMove ? 1 : 2;
			ComplexOperation co = new ComplexOperation("Absolute move/size attributes", null, PanelEditor.this);
			for (Object obj : al) {
				UIComp ui = (UIComp) obj;
				// Components whose layout data is not AbsoluteData are skipped.
				if (ui.getLayout() instanceof AbsoluteData data)
					data.setMoveSize(moveEnabled, moveSize, co);
			}
			// The operation runs only if at least one component changed.
			if (co.hasPerformedAnOperation())
				PropHelper.executeOperation(getShell(), co);
		}
	}

	// Lays out every child over the whole client area.
	private static final class OverlayLayout extends Layout {

		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			Control[] children = composite.getChildren();
			// A hint acts as a minimum and SWT.DEFAULT counts as 0. With no hints, children of
			// 100x20 and 80x40 give 100x40.
			int width = wHint == SWT.DEFAULT ? 0 : wHint;
			int height = hHint == SWT.DEFAULT ? 0 : hHint;
			for (int i = 0, l = children.length; i < l; i++) {
				Point size = children[i].computeSize(wHint, hHint, flushCache);
				width = Math.max(width, size.x);
				height = Math.max(height, size.y);
			}
			return new Point(width, height);
		}

		/**
		 * Every child gets the full client area, so children stack on top of each other.
		 */
		protected void layout(Composite composite, boolean flushCache) {
			Rectangle clientArea = composite.getClientArea();
			for (Control child : composite.getChildren())
				child.setBounds(clientArea);
		}
	}

	/**
	 * Returns false when there is no marked component, no designer in the selection, or nothing on
	 * the clipboard. Errors are shown only when executing.
	 */
	private boolean pasteElements(boolean toParent, boolean atStart, boolean execute) {
		GProp nearestSelection = null;
		if (toParent) {
			int l = markedComponents.size();
			if (l == 0) return false;
			nearestSelection = atStart ? markedComponents.get(0) : markedComponents.get(l - 1);
			assert nearestSelection instanceof IPropDesigner : "Selected paste-before-after component(s) is not OK: " + nearestSelection;
		}
		else {
			GProp[] sels = Activator.getSelectedGProps(viewer.getSelection());
			if (atStart) {
				for (GProp prop : sels) {
					if (prop instanceof IPropDesigner) {
						nearestSelection = prop;
						break;
					}
				}
			}
			else {
				// Walks backwards so the last designer in the selection becomes the anchor.
				for (int i = sels.length; --i >= 0;) {
					if (sels[i] instanceof IPropDesigner) {
						nearestSelection = sels[i];
						break;
					}
				}
			}
			if (nearestSelection == null) return false;
		}
		if (ClipboardHelper.getClipboardProps() == null) return false;
		if (execute)
			setTargetViewer(viewer);
		// The anchor is the designer of the first or last candidate. Direction -1 pastes before it
		// and 1 pastes after it. With execute false, this only checks whether the paste is
		// possible.
		PasteFeedback co = DropAdapterAssistant.paste(execute, ((IPropDesigner) nearestSelection).getDesigner(), atStart ? -1 : 1, this);
		if (execute && !co.isOK())
			Activator.openError(getShell(), "Paste Elements", co.getStatus());
		return co.isOK();
	}

	@Override
	protected boolean supportsCopyReference() {
		return true;
	}

	@Override
	protected boolean supportsCopyFullPath() {
		return true;
	}

	@Override
	protected boolean performCopyReference(boolean command) {
		return copySelectedPaths(command, true);
	}

	/**
	 * Succeeds only when the selection is non-empty and every entry is an IUIComp. With two
	 * components selected, the clipboard gets their two paths joined by one newline and no
	 * trailing newline.
	 */
	private boolean copySelectedPaths(boolean command, boolean refPath) {
		boolean result = false;
		GProp[] sels = null;
		if (viewer != null && !isDisposed()) try {
			sels = Activator.getSelectedGProps(viewer.getSelection());
			if (sels.length > 0) {
				result = true;
				for (GProp selObj : sels) {
					// The reference is fetched only to see whether it can be built. The value is
					// discarded, and any exception lands in the catch and clears the result.
					if (selObj instanceof IUIComp)
						((IUIComp) selObj).getUIRef();
					else { 
						result = false;
						break;
					}
				}
			}
		}
		catch (Exception e) {
			result = false;
		}
		// This caches the outcome of the latest check. performCopyFullPath reads it before doing
		// anything, so full-path copy stays off until a copy-reference check has passed.
		copyEnabled = result;
		if (command && result && sels != null) {
			final StringBuilder sb = new StringBuilder();
			for (GProp selObj : sels) {
				IUIComp uic = (IUIComp) selObj;
				if (sb.length() > 0)
					sb.append('\n');
				sb.append(refPath ? uic.getUIRef() : uic.getFullPropName());
			}
			ClipboardHelper.setClipboard(sb.toString());
		}
		return result;
	}

	@Override
	protected boolean performCopyFullPath(boolean command) {
		if (!copyEnabled) return false;
		return copySelectedPaths(command, false);
	}

	private static EGridLayout createGridLayout() {
		EGridLayout result = new EGridLayout(Atom.LAYOUT_MANAGER);
		// Starts as a single column.
		result.setColumnCount(1);
		return result;
	}

	/**
	 * With execute false, this only reports whether the command applies and opens no dialog.
	 */
	private boolean externalizeTexts(boolean execute) {
		if (viewer == null) return false;
		TextTable tt = panel.getDefaultTextTable();
		if (tt == null) {
			// Without a default text table, only an IEUIPanel can get one assigned here.
			if (!(panel instanceof IEUIPanel)) return false;
			if (!execute) return true;
			if (((EditorTextTable[]) getModuleModel().getTextTableModuleFolder().getContainer().getAllProps(EditorTextTable.class)).length == 0) {
				if (!MessageDialog.openQuestion(getShell(), "Externalize texts", "In order to externalize texts, you must first create a text table.\n\nDo you wish to create one now?"))
					return false;
				NewTextTableWizard ntp = new NewTextTableWizard(false);
				WizardDialog wd = new WizardDialog(getShell(), ntp);
				// Any result other than 0 means the wizard was not finished, so nothing is
				// assigned.
				if (wd.open() != 0) return false;
				TextTable newPropRef = ntp.getTextTable();
				if (newPropRef == null) return false;
				if (!MessageDialog.openQuestion(getShell(), "Externalize texts", "Do you wish to set the text table \"" + newPropRef.getReferencePropName() + "\" as default text table?"))
					return false;
				ComplexOperation co = new ComplexOperation("Assign default text table", null, this);
				// An existing reference property gets a new value. Otherwise the property is added
				// to the panel.
				TextTableReference ttRef = (TextTableReference) panel.getProp("defaultTextTable", TextTableReference.class);
				if (ttRef != null)
					co.setPropValue(ttRef, new ReferenceString(newPropRef.getReferencePropName()));
				else
					co.addProp(panel, (GProp) new TextTableReference(Atom.get("defaultTextTable"), newPropRef.getReferencePropName()));
				PropHelper.executeOperation(getShell(), co);
				// Read again after the operation, since only a successful assignment makes the
				// table available.
				tt = panel.getDefaultTextTable();
				if (tt == null) return false;
			}
			else {
				if (!MessageDialog.openQuestion(getShell(), "Externalize texts", "In order to externalize texts, you must first defined a Default text table.\n\nDo you wish to define it now?"))
					return false;
				ITreeSelection saved = viewer.getStructuredSelection();
				PropHelper.setSelection(viewer, ((IPropDesigner) panel).getDesigner());
				propertyEditor.setFocus((GProp) panel, -1, "defaultTextTable");
				Object editor = propertyEditor.getFocusedBaseEditor();
				if (!(editor instanceof ReferencePropEditor)) return false;
				// The reference list opens on the panel's own defaultTextTable field. A cancelled
				// choice aborts the command.
				if (!((ReferencePropEditor) editor).onList(true)) return false;
				tt = panel.getDefaultTextTable();
				if (tt == null) return false;
				viewer.setSelection(saved);
			}
		}
		List al;
		// In marked mode, the designers of the marked components are the targets. Otherwise the
		// viewer selection is used as is.
		if (alignToMarked) {
			al = getTargetComponents(true, true);
			if (al.isEmpty()) return false;
			ArrayList<Object> temp = new ArrayList<Object>();
			for (Object comp : al)
				temp.add(((IPropDesigner) comp).getDesigner());
			al = temp;
		}
		else al = Activator.getSelectedProps(viewer.getSelection());
		if (!execute)
			return ExternalizeTextsDialog.canExternalizeTexts(al);
		ExternalizeTextsDialog dialog = new ExternalizeTextsDialog(getShell(), (EditorTextTable) tt, al, this);
		dialog.open();
		return true;
	}

	private void addToolbarItems() {
		addToolbarSeparator();
		// The action fields added to the drop-down menus below are read at this point, so they
		// must already be assigned.
		buildMenus();
		createComponentAlignActions();
		addToolbarSeparator();
		createAlignActions();
		addToolbarSeparator();
		absoluteToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		absoluteToolItem.setToolTipText("Absolute layout actions");
		absoluteToolItem.setImage(appUI.getImage("absolute_edit.png"));
		absoluteToolItem.setDisabledImage(appUI.getImage("absolute_edit_disabled.png"));
		DropdownSelectionListener dwl = new DropdownSelectionListener(absoluteToolItem, false);
		dwl.getMenu().omitDisabled();
		dwl.addInitializer(listener -> updateAbsoluteActions(), 0xFFFFFFFF);
		dwl.add(absoluteAction);
		dwl.add(copyAction);
		dwl.addSeparator();
		dwl.add(absoluteSizeAction);
		dwl.add(absoluteAlignAction);
		dwl.addSeparator();
		dwl.add(absoluteDistributeAction);
		gridToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		gridToolItem.setToolTipText("Grid layout actions");
		gridToolItem.setImage(appUI.getImage("grid_edit.gif"));
		gridToolItem.setDisabledImage(appUI.getImage("grid_edit_disabled.gif"));
		dwl = new DropdownSelectionListener(gridToolItem, false);
		dwl.getMenu().omitDisabled();
		dwl.addInitializer(listener -> updateGridActions(), 0xFFFFFFFF);
		dwl.add(alignBottomAction);
		dwl.addSeparator();
		dwl.add(deleteAction);
		dwl.add(cutAction);
		dwl.addSeparator();
		dwl.add(gridAlignStartAction);
		dwl.add(alignLeftAction);
		dwl.addSeparator();
		dwl.add(alignRightAction);
		dwl.add(alignTopAction);
		dwl.addSeparator();
		dwl.add(extendOverwriteHorzAction);
		dwl.add(disconnectAction);
		dwl.addSeparator();
		dwl.add(duplicateAction);
		dwl.add(extendInsertVertAction);
		dwl.addSeparator();
		dwl.add(alignLeftAction3);
		dwl.add(gridAction);
		dwl.addSeparator();
		dwl.add(alignRightAction3);
		dwl.add(centerAction3);
		dwl.addSeparator();
		gridSizeItem = dwl.add("Sizing cell changes the cell span", SWT.CHECK, e -> saveGridSizeMode());
		// A stored mode of 0, or none at all, leaves the item unchecked.
		gridSizeItem.setSelection(panelProps.getInt("gridSizeMode", 0) != 0);
		dwl.addSeparator();
		emptyCellsItem = dwl.add("Show empty cells", SWT.CHECK, e -> saveEmptyCellsDisplayed());
		// Empty cells are shown unless the setting is stored as false.
		emptyCellsItem.setSelection(panelProps.getBool("areEmptyCellsDisplayed", true));
		addToolbarSeparator();
		ToolItem ti = new ToolItem(toolBar, SWT.DROP_DOWN);
		ti.setToolTipText("Mouse options");
		ti.setImage(appUI.getImage("mousePointer.png"));
		dwl = new DropdownSelectionListener(ti, false);
		dwl.add(dragModeAction).setToolTipText("Use the Shift key to invert or toggle this state during a drag-drop or move operation");
		dwl.add(groupAction).setToolTipText("Enables Responsive processing in Absolute layout containers,\ni.e. to move or size components with Responive horizontal or vertial settings");
		dwl.addSeparator();
		dwl.add(bringForwardAction);
		dwl.addSeparator();
		dwl.add(behindAction);
		dwl.addSeparator();
		dwl.add(refreshAction).setToolTipText("Snap lines are snapped to while they are shown");
		// Clear guides is enabled only while the panel is alive and actually has guides.
		dwl.addMenuListener(() -> clearGuidesAction.setEnabled(panel != null && !panel.isDisposed() && DesignerGuides.hasGuides(panel)));
		IzMenuItem mi = new IzMenuItem(dwl.getMenu(), SWT.CASCADE, "Guides");
		IzMenu menu = new IzMenu(mi);
		mi.setMenu(menu);
		new IzMenuItem(menu, copyAction1);
		new IzMenuItem(menu, guideCenterAction);
		menu.addSeparator();
		new IzMenuItem(menu, clearGuidesAction);
		mi = new IzMenuItem(dwl.getMenu(), SWT.CASCADE, "Grid");
		menu = new IzMenu(mi);
		mi.setMenu(menu);
		new IzMenuItem(menu, distributeHorizontalAction);
		new IzMenuItem(menu, aboutAction);
		addToolbarSeparator();
		dropStyleItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		dropdownListener = new DropdownSelectionListener(dropStyleItem, false);
		dropdownListener.getMenu().omitDisabled();
		dropdownListener.addMenuListener(() -> {
			int i = 0;
			for (IzMenuItem insertStyleItem : insertStyleItems) {
				// The counter is post-incremented, so i - 1 is the index of the matching item.
				// Indices follow the order of the addInsertStyleItem calls, 0 to 4, which must
				// match the five array slots.
				boolean sel = defaultInsertStyle == i++;
				insertStyleItem.setSelection(sel);
				if (sel) updateDropTooltip(i - 1);
			}
		});
		addInsertStyleItem("&Horizontal insert\tCtrl+Right (when moving)", "grid_insert_horz.png", 0);
		addInsertStyleItem("&Vertical insert\tCtrl+Down (when moving)", "grid_insert_vert.png", 1);
		dropdownListener.addSeparator();
		addInsertStyleItem("H&orizontal overwrite\tCtrl+Shift+Right (when moving)", "grid_overwrite_horz.png", 2);
		addInsertStyleItem("Ho&rizontal overwrite &wrapping\tCtrl+Shift+Left (when moving)", "grid_overwrite_horz_wrap.png", 3);
		addInsertStyleItem("V&ertical overwrite\tCtrl+Shift+Down (when moving)", "grid_overwrite_vert.png", 4);
		// The tooltip reflects the current style before the menu is ever opened.
		updateDropTooltip(defaultInsertStyle);
		addToolbarSeparator();
		createSelectionActions();
		addToolbarSeparator();
		containerLayoutToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		containerLayoutToolItem.setToolTipText("Container layout");
		containerLayoutToolItem.setImage(appUI.imageUILayouts);
		dwl = new DropdownSelectionListener(containerLayoutToolItem, false);
		dwl.getMenu().omitDisabled();
		for (final IELayoutMgrDND<?> lm : layoutManagers) {
			mi = dwl.add(lm.getCNDescriptionType(), lm.getCNImage(mobileMode), SWT.CHECK, e -> {
				boolean sel = IzMenuItem.fromEvent(e).getSelection();
				// Only checking an item assigns a layout. Unchecking does nothing.
				if (sel)
					assignLayout(lm);
			});
			// Kept so each layout manager's menu item can be found again.
			layoutMenuItems.put(lm, mi);
		}
		addToolbarSeparator();
		ToolItem ciTool = new ToolItem(toolBar, SWT.DROP_DOWN);
		ciTool.setToolTipText("Containers");
		ciTool.setImage(appUI.imageUIContainer);
		dwl = new DropdownSelectionListener(ciTool, false);
		dwl.getMenu().omitDisabled();
		dwl.addInitializer(listener -> {
			// Enablement is refreshed before the cached actions are added to the menu.
			updateComponentEnablement();
			listener.getMenu().addItems(containerActions);
		}, 0);
		addToolbarSeparator();
		containerToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		dwl = new DropdownSelectionListener(containerToolItem, false);
		dwl.getMenu().omitDisabled();
		dwl.addInitializer(listener -> {
			updateComponentEnablement();
			// Mobile mode lists componentCache. Otherwise containerCache is listed.
			listener.getMenu().addItems(mobileMode ? componentCache : containerCache);
		}, 0);
	}

	/**
	 * Does nothing before the toolbar item exists. Tooltip and image follow mobileMode, so this
	 * must be called again whenever mobileMode changes.
	 */
	private void updateContainerToolItem() {
		if (containerToolItem != null) {
			String toolTip = "", image = "";
			if (mobileMode) {
				toolTip = "Mobile components";
				image = "device_mobile.gif";
			}
			else {
				toolTip = "Desktop components";
				image = "device_desktop.gif";
			}
			containerToolItem.setToolTipText(toolTip);
			containerToolItem.setImage(appUI.getImage(image));
		}
	}
}
