package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.Preference;
import com.zaltenex.dnd.PropertiesTransfer;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.jface.PartAction;
import com.zaltenex.panel.prop.EGridLayout;
import com.zaltenex.panel.prop.IEUICompBase;
import com.zaltenex.panel.prop.IEUICompCommon;
import com.zaltenex.panel.wizards.IAddUICompProvider;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.editor.dialog.SelectPropDialog;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.text.prop.EditorTextTable;
import com.zaltenex.vs.NewVirtualSpaceWizard;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ReferenceString;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.ui.AbsoluteData;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;

public class PanelEditor extends PropEditorPart implements IComplexOperationSelection, IPreviewThemeProvider {
    private final static boolean devMode;
    private final static boolean external;

    private static ComponentAction activeEntry;

    UIPanelBase panel;

    LocaleInfo locale;
    PropCnr panelProps;

    private String title;

    private FilteredCommonViewer viewer;
    private PartAction copyAction2;
    private PartAction deleteAction;
    private PartAction gridAction;
    private boolean alignToMarked;
    private PartAction autoHideScrollbarsAction;
    private PartAction alignRightAction3;
    private PartAction refreshAction2;
    private ToolItem castItem;
    private IzMenuItem castAllItem;

    private boolean mobileMode;

    private ToolItem alignToolItem2;
    private String alignName;

    private IEUICompBase selectedComponent;
    private Label componentNameLabel;
    private PropCnr designPropCnr;

    private PartAction alignSize;
    private PartAction centerAction;
    private PartAction distributeCentersAction;
    private PartAction alignHorzLeftAction;
    private PartAction alignCenterComp;

    /**
     * With set true the value is stored and returned. With set false the stored value is read and
     * the value argument is ignored.
     */
    private boolean dragDropEnabled(boolean set, boolean value) {
        if (set)
            panelProps.setBool("isDragDropEnabled", value);
        else
            value = panelProps.getBool("isDragDropEnabled");
        return value;
    }

    private boolean moveLockedToContainer(boolean set, boolean value) {
        if (set)
            panelProps.setBool("isMoveLockedToContainer", value);
        else
            value = panelProps.getBool("isMoveLockedToContainer");
        return value;
    }

    private boolean absoluteResponsive(boolean set, boolean value) {
        if (set)
            panelProps.setBool("absoluteResponsive", value);
        else
            value = panelProps.getBool("absoluteResponsive");
        return value;
    }

    private boolean autoHideScrollbars(boolean set, boolean value) {
        if (set)
            panelProps.setBool("autoHideScrollbars", value);
        else
            value = panelProps.getBool("autoHideScrollbars");
        return value;
    }

    /**
     * Same contract as the accessors above, but a write also saves the preference store.
     */
    private boolean boolProperty(String propName, boolean set, boolean value) {
        if (set) {
            panelProps.setBool(propName, value);
            Preference.getInstance().saveToStore(1);
        } else {
            value = panelProps.getBool(propName);
        }
        return value;
    }

    private void clearDesignerGuides() {
        // Guides are cleared only while the panel exists and is not disposed.
        if (panel != null && !panel.isDisposed()) {
            DesignerGuides.clearGuides(panel);
        }
    }

    public boolean setTreeSelection(GProp<?> p) {
        DesignerProp d = PropHelper.getDesignerProp(p);
        // Selects in the tree only props that belong to this editor's file. Always returns false.
        if (d != null && d.getPropCnr().isPropChildOf(filePropCnr)) {
            PropHelper.setSelection(viewer, d);
        }
        return false;
    }

    /**
     * Returns the panel's VirtualSpace, prompting the user only when none is connected. Connect
     * and Create register the panel and set its reference in one undoable operation. Skip returns
     * EditorVirtualSpace.NONE without changing anything. Cancel, closing the dialog or aborting a
     * sub-dialog returns null.
     */
    public EditorVirtualSpace getVirtualSpace() {
        EditorVirtualSpace vs = (EditorVirtualSpace) panel.getVirtualSpace();
        if (vs == null) {
            Shell shell = getShell();
            MessageDialog dlg = new MessageDialog(shell, "Create/Connect VirtualSpace", appUI.imageVirtualSpace, "The VirtualSpace connection is not set for the " + ((IPropDesigner) panel).getDesigner().getCNDescriptionType() + ".\n\nDo you wish to Connect to an existing VirtualSpace or to Create and connect to a New VirtualSpace?", MessageDialog.QUESTION, new String[]{"Connect", "Create", "Skip", "Cancel"}, 0);
            int option = dlg.open();
            if (option == 0) {
                SelectPropDialog selDlg = new SelectPropDialog(shell, "Select VirtualSpace for Connection", appUI.imageVirtualSpace, getModuleModel(), null,
                        new SelectPropViewerFilter(new Class[]{EditorVirtualSpace.class}), new Class[]{EditorVirtualSpace.class}, "", 4);

                String selName = selDlg.open();
                if (selName != null) {
                    // A name that does not resolve to an EditorVirtualSpace is logged and aborts
                    // with null before anything is modified.
                    if (!(panel.getPropFromReference(selName) instanceof EditorVirtualSpace selected)) {
                        ILog.WARNING(VSRelativeReference.class, "Selected VirtualSpace " + selName + " not found!");
                        return null;
                    }
                    vs = selected;
                } else
                    return null;
            } else if (option == 1) {
                NewVirtualSpaceWizard newVsWizard = new NewVirtualSpaceWizard(false);
                WizardDialog vsWizDlg = new WizardDialog(shell, newVsWizard);
                // WizardDialog.open() returns 0 (Window.OK) only when the wizard finished.
                if (vsWizDlg.open() == 0) {
                    vs = newVsWizard.getVirtualSpace();
                } else
                    return null;
            } else if (option == 2)
                return EditorVirtualSpace.NONE;
            else
                return null;

            ComplexOperation op = new ComplexOperation("Set VirtualSpace connection", null, getUndoRedo());

            vs.getParticipantsHolder().add(panel, op);
            PropHelper.queueVerify(panel);
            PropHelper.queueVerify(vs);

            //Set the panel.VirtualSpace reference
            String vsName = vs.getReferencePropName();
            VSParticipant vsParticipant = panel.getVSParticipant();
            // A panel without a participant property gets a new one added through the operation.
            // Otherwise the existing reference is replaced through the operation, so undo restores
            // the previous connection.
            if (vsParticipant == null) {
                VSParticipant vsp = new VSParticipant(Atom.VIRTUALSPACE);
                try {
                    vsp.setPropValue(vsName);
                } catch (PropException e) {
                    // impossible
                    throw new InternalError("Shouldn't be", e);
                }
                op.addProp(panel, vsp);
            } else {
                op.setPropValue(vsParticipant, new ReferenceString(vsName));
            }
            PropHelper.executeOperation(shell, op);
        }
        return vs;
    }

    private void initLanguage() {
        UIPanelBase panel = this.panel;
        // The stored code is restored only while a derived table with that code exists. Otherwise
        // alignName and locale keep their current values.
        String code = ((IEUICompCommon) panel).getEditorPropCnr(true).getString("languageCode");
        if (code == null)
            return;
        EditorTextTable defaultTable = (EditorTextTable) panel.getDefaultTextTable();
        if (defaultTable == null)
            return;
        for (TextTable table : defaultTable.getDerivedTextTables()) {
            if (code.equals(table.getLanguageCode())) {
                alignName = code;
                locale = LocaleInfo.getLocaleInfo(alignName);
                return;
            }
        }
    }

    private TextTable[] updateLanguageTables() {
        final UIPanelBase panel = this.panel;
        TextTable defaultTable = panel.getDefaultTextTable();
        TextTable[] tables = defaultTable != null ? defaultTable.getDerivedTextTables() : EditorTextTable.EMPTY_ARRAY;
        // The language dropdown is enabled only when derived tables exist.
        alignToolItem2.setEnabled(tables.length > 0);
        final String languageName = this.alignName;
        if (languageName != null) {
            boolean found = false;
            for (TextTable table : tables) {
                if (languageName.equals(table.getLanguageCode())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Deferred to the UI queue, so the editor may be disposed by the time it runs. It
                // resets to the default language when the stored code no longer matches any
                // derived table.
                Display.getDefault().asyncExec(() -> {
                    if (this.isDisposed())
                        return;
                    setLanguageCode((String) null);
                });
            }
        }
        return tables;
    }

    private void addLanguageItems(IzMenu menu) {
        TextTable[] derivedTables = updateLanguageTables();
        // The default table is listed first, and only when there is at least one derived table.
        if (derivedTables.length > 0) {
            TextTable defaultTextTable = panel.getDefaultTextTable();
            addLanguageItem(menu, defaultTextTable);
            for (TextTable table : derivedTables) {
                addLanguageItem(menu, table);
            }
        }
    }

    private void addLanguageItem(final IzMenu menu, final TextTable table) {
        final String code = table.getLanguageCode();
        String name;
        if (code == null)
            name = "Unknown language";
        else {
            name = table.getLanguageDescription();
            if (name == null)
                name = "Language code " + table.getLanguageCode();
        }
        String desc = table.getDescription();
        if (desc != null)
            name += " - " + desc;
        final IzMenuItem item = new IzMenuItem(menu, SWT.RADIO, name);
        // The default table is checked when no language is chosen, otherwise the table whose code
        // matches. The && operators bind before ||.
        if (alignName == null && table == panel.getDefaultTextTable() || alignName != null && alignName.equals(table.getLanguageCode()))
            item.setSelection(true);
        item.addListener(SWT.Selection, (e)-> {
            // Radio items fire Selection both on the item being deselected and on the one being
            // selected, so only the newly selected item applies its code.
            if (item.getSelection())
                setLanguageCode(code);
        });
    }

    public String getCurrentLanguageCode() {
        return alignName;
    }

    private void setLanguageCode(String code) {
        final UIPanelBase panel = this.panel;
        EditorPropCnr editorProp = ((IEUICompCommon) panel).getEditorPropCnr(true);
        if (code == null)
            editorProp.removeProp2("languageCode");
        else
            editorProp.setString("languageCode", code);

        alignName = code;
        ClientSideEditor editor = getClientEditor();
        if (editor != null)
            editor.languageChanged();

        // A null code only clears the stored code and notifies the client editor. The locale of
        // the editor and of the connected clients is left as it was.
        if (code != null) {
            locale = LocaleInfo.getLocaleInfo(code);
            if (editor != null)
                editor.setLocale(locale);
            for (ViewTransactionCommListener listener : getListeners()) {
                PanelViewClient client = listener.getClient(panel);
                if (client != null)
                    client.setLocale(locale);
            }
        }
    }

    private void refreshStates() {
        updateStates();
    }

    private static final ArrayList<ViewTransactionCommListener> listeners;

    /**
     * Returns a snapshot copied under the lock, so callers can iterate without holding it while
     * other threads register or unregister.
     */
    private static ViewTransactionCommListener[] getListeners() {
        synchronized (listeners) {
            return listeners.toArray(new ViewTransactionCommListener[listeners.size()]);
        }
    }

    static void registerListener(ViewTransactionCommListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
        refreshAllEditors();
    }

    static void unregisterListener(ViewTransactionCommListener listener) {
        synchronized (listeners) {
            // Editors are refreshed only if the listener was actually registered.
            if (!listeners.remove(listener))
                return;
        }
        refreshAllEditors();
    }

    private static void refreshAllEditors() {
        Display display = Display.getDefault();
        if (PlatformUI.isWorkbenchRunning() && !display.isDisposed()) {
            // Runs later on the UI thread, so the workbench and display are checked again in case
            // they shut down meanwhile.
            display.asyncExec(() -> {
                if (!PlatformUI.isWorkbenchRunning() || display.isDisposed())
                    return;
                PropEditorPart[] editors = PropEditorPart.getEditors();
                for (PropEditorPart editor : editors) {
                    if (editor instanceof PanelEditor && !editor.isDisposed())
                        ((PanelEditor) editor).refreshStates();
                }
            });
        }
    }

    private final HashMap<ViewTransactionCommListener, IzMenuItem> castMenuItems = new HashMap<>();

    private void updateCastMenu() {
        ViewTransactionCommListener[] listeners = getListeners();
        castItem.setEnabled(true);

        // Counts connected listeners with a status that are not already showing this panel. "Cast
        // all" is enabled only if there is at least one.
        int unselCount = 0;
        for (ViewTransactionCommListener listener : listeners) {
            if (listener.getStatusText() != null && listener.getPanelBase() != panel)
                unselCount++;
        }
        castAllItem.setEnabled(unselCount > 0);

        // Items built earlier may belong to listeners that have since unregistered. Those are
        // disabled rather than removed. Items whose listener now has no status are left untouched.
        for (Map.Entry<ViewTransactionCommListener, IzMenuItem> entry : castMenuItems.entrySet()) {
            ViewTransactionCommListener listener = entry.getKey();
            String statusText = listener.getStatusText();
            if (statusText != null) {
                IzMenuItem menuItem = entry.getValue();
                menuItem.setText(statusText);
                boolean found = false;
                for (ViewTransactionCommListener l2 : listeners) {
                    if (l2 == listener) {
                        found = true;
                        break;
                    }
                }
                menuItem.setEnabled(found);
                if (found)
                    menuItem.setSelection(listener.getPanelBase() == panel);
            }
        }
    }

    private void buildCastMenu(DropdownSelectionListener ddListener) {
        castMenuItems.clear();

        int unselCount = 0;
        for (ViewTransactionCommListener listener : getListeners()) {
            String statusText = listener.getStatusText();
            if (statusText != null) {
                IzMenuItem item = ddListener.add(statusText, SWT.CHECK, event -> {
                    Shell shell = getShell();
                    // Deferred until the current selection event is handled, so the dropdown's
                    // default entry returns to "cast all".
                    shell.getDisplay().asyncExec(() -> ddListener.setDefaultSelected(castAllItem, true));
                    // A listener already showing this panel is not updated again.
                    if (listener.getPanelBase() != panel && !listener.updateFromEditor(this)) {
                        Activator.messageBox(shell, "Cast to Device", "Failed casting panel " + panel.getReferencePropName() + " to device.", SWT.ICON_ERROR | SWT.OK);
                    }
                });
                boolean selected = listener.getPanelBase() == panel;
                item.setSelection(selected);
                if (!selected)
                    unselCount++;
                castMenuItems.put(listener, item);
            }
        }
        castAllItem.setEnabled(unselCount > 0);
        ddListener.setDefaultSelected(castAllItem, true);
    }

    private class AlignAction extends PartAction {
        private final int mode;

        private AlignAction(String name, String image, int mode, int accelerator) {
            super(PanelEditor.this, name, ir.get(image), 2);
            this.mode = mode;
            setAccelerator(accelerator);
        }

        @Override
        public void run() {
            alignComponents(true, mode, getTargetComponents(alignToMarked, true));
        }
    }

    private class AbsoluteMoveSizeAction extends PartAction {
        private final boolean moveEnabled;
        private final boolean isMove;

        private AbsoluteMoveSizeAction(String name, String image, boolean isMove, boolean moveEnabled) {
            super(PanelEditor.this, name, ir.get(image), 2);
            this.isMove = isMove;
            this.moveEnabled = moveEnabled;
        }

        @Override
        public void run() {
            List<UIComp> targetComps = getTargetComponents(alignToMarked, true);
            // Type 1 applies to the move attribute and type 2 to the size attribute. Only
            // components laid out with AbsoluteData are affected.
            int type = isMove ? 1 : 2;
            ComplexOperation op = new ComplexOperation("Absolute move/size attributes", null, PanelEditor.this);
            for (UIComp comp : targetComps) {
                if (comp.getLayout() instanceof AbsoluteData data) {
                    data.setMoveSize(moveEnabled, type, op);
                }
            }
            // The operation is executed only if at least one component changed, so no empty undo
            // step is recorded.
            if (op.hasPerformedAnOperation())
                PropHelper.executeOperation(getShell(), op);
        }
    }

    private class LayoutModeAction extends PartAction {
        private final int mode;

        private LayoutModeAction(String name, String image, int mode, int accelerator) {
            super(PanelEditor.this, name, ir.get(image));
            setAccelerator(accelerator);
            this.mode = mode;
        }

        @Override
        public void run() {
            alignComponents(true, mode);
        }
    }

    // Stacks all children on top of each other, each filling the client area.
    private static final class OverlayLayout extends Layout {
        protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
            // Explicit hints act as minimum sizes. For example, with default hints and children of
            // 100x20 and 80x40 the result is 100x40.
            int maxW = wHint == SWT.DEFAULT ? 0 : wHint;
            int maxH = hHint == SWT.DEFAULT ? 0 : hHint;
            for (Control child : composite.getChildren()) {
                Point size = child.computeSize(wHint, hHint, flushCache);
                maxW = Math.max(maxW, size.x);
                maxH = Math.max(maxH, size.y);
            }
            return new Point(maxW, maxH);
        }

        protected void layout(Composite composite, boolean flushCache) {
            Rectangle bounds = composite.getClientArea();
            for (Control child : composite.getChildren()) {
                // Every child receives the full client area, so children overlap exactly.
                child.setBounds(bounds);
            }
        }
    }

    public static class GridInfo {
        public HashSet<UIComp> comps;
        public HashSet<Integer> values;
        public EGridLayout layoutManager;
    }

    public static final class DesignerCoverHandle {
        private final String message;
        private boolean released;

        private DesignerCoverHandle(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public boolean isReleased() {
            return released;
        }
    }

    private class ComponentDragListener implements DragSourceListener {
        private PropCnr dragProp;
        private Image dragImage;

        private void disposeDragImage() {
            if (dragImage != null) {
                dragImage.dispose();
                dragImage = null;
            }
        }

        @Override
        public void dragStart(DragSourceEvent event) {
            try {
                // A null clone cancels the drag.
                PropCnr draggedComp = cloneSelectedComponent();
                if (draggedComp == null) {
                    event.doit = false;
                    return;
                }
                String descr = selectedComponent.getCNDescriptionType();
                draggedComp.renameProp(Atom.get(descr));
                designPropCnr = draggedComp;
                DesignerProp designer = ((IEUICompBase) draggedComp).getDesigner();
                draggedComp.setBool("dragging", true);
                dragProp = draggedComp;
                if (draggedComp instanceof IAddUICompProvider) {
                    IAddUICompProvider impl = (IAddUICompProvider) draggedComp;
                    impl.setWizardPrompting(PanelEditor.this);
                }
                // The previous drag image is disposed before a new one is created, in case
                // dragFinished was not reached.
                disposeDragImage();
                // This GC is only used to measure the text and is disposed before drawing into the
                // image.
                GC gc = new GC(componentNameLabel);
                Font font = componentNameLabel.getFont();
                gc.setFont(font);
                Point size = gc.stringExtent(descr);
                gc.dispose();
                // The height is at least 16 to fit the 16-pixel icon, and the width leaves 20
                // pixels for icon and gap. For example, a text extent of 60x13 gives an 80x16
                // image with the text drawn at y 1.
                int dim = Math.max(size.y, 16);
                dragImage = new Image(componentNameLabel.getDisplay(), size.x + 20, dim);
                gc = new GC(dragImage);
                gc.setFont(font);
                gc.drawImage(selectedComponent.getCNImage(mobileMode), 0, (dim - 16) / 2);
                gc.drawString(descr, 20, (dim - size.y) / 2, true);
                gc.dispose();
                event.detail = DND.DROP_COPY;
                event.image = dragImage;
                StructuredSelection dragSelection = new StructuredSelection(designer);
                ClientSideEditor.setDragging(dragSelection);
                LocalSelectionTransfer.getTransfer().setSelection(dragSelection);
            } catch (Throwable ex) {
                ILog.SEVERE(PanelEditor.class, "Failed initializing widget component drag-drop", ex);
                event.doit = false;
            }
        }

        @Override
        public void dragSetData(DragSourceEvent event) {
            TransferData type = event.dataType;
            if (PropertiesTransfer.getInstance().isSupportedType(type)) {
                event.detail = DND.DROP_COPY;
                event.data = new GProp<?>[]{designPropCnr};
            } else if (LocalSelectionTransfer.getTransfer().isSupportedType(type)) {
                event.detail = DND.DROP_COPY;
                event.data = LocalSelectionTransfer.getTransfer().getSelection();
            } else if (TextTransfer.getInstance().isSupportedType(type)) {
                event.detail = DND.DROP_COPY;
                // The text form carries a prefix that tells a container apart from a plain
                // component, followed by the prop name.
                event.data = (dragProp instanceof UIContainer ? "NewPanelContainer:/" : "NewPanelComponent:/") + dragProp.getPropName();
            } else {
                event.doit = false;
            }
        }

        @Override
        public void dragFinished(DragSourceEvent event) {
            // Runs whether the drop succeeded or not. It clears the dragging marker, the image and
            // the shared drag selection.
            if (dragProp != null) {
                dragProp.removeProp2("dragging");
                dragProp = null;
            }
            disposeDragImage();
            ClientSideEditor.setDragging(null);
        }
    }
}
