package com.zaltenex.editor;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.Startup;
import com.zaltenex.dnd.ClipboardHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.ContainerSelection;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.handler.SelectionEnabler;
import com.zaltenex.jface.PartAction;
import com.zaltenex.navigator.DropAdapterAssistant;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.PasteFeedback;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.galvedor.ILog;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.license.LicenseException;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.swt.IzMenu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableEditor;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;
import org.eclipse.ui.part.EditorPart;

/**
 * The editor of a designer file: the data container of the file (in the project's module model,
 * else read from the file) is edited by the subclass's widgets, typically a structure tree and a
 * property sheet. The part keeps the dirty state and saves the file, offers tool bars, the edit
 * actions (cut, copy, paste, delete, print, copy reference/path), the context menu and drag and
 * drop of its trees, the undo context of its operations and the selection of its trees.
 */
public abstract class PropEditorPart extends EditorPart implements IPropUndoRedo, IPropertyEditorController, IPersistableEditor {
	private static final List<PropEditorPart> editors = new CopyOnWriteArrayList<>();
	private static volatile LicenseException licenseException;
	private static long activations;

	protected final ApplicationUI appUI = ApplicationUI.getInstance();
	protected final ImageRegistry ir = ImageRegistry.getInstance();
	/** The data container of the file. */
	protected PropCnr editedPropCnr;
	/** The file in the module model, null when the file is not part of a module. */
	protected FilePropCnr filePropCnr;
	protected IFile fileResource;
	/** The state kept when the workbench closed with the editor open, or null. */
	protected IMemento restoreMemento;
	protected ToolBar toolBar;
	protected ToolBar toolBar2;
	protected PartAction cutAction, copyAction, pasteAction, pasteBeforeAction, pasteAfterAction, deleteAction;
	protected PartAction printAction, copyReferenceAction, copyFullPathAction;
	/** What the selection of the target viewer allows. */
	protected SelectionEnabler selectionEnabler = new SelectionEnabler(StructuredSelection.EMPTY);

	private final Class<?> editedClass;
	private final MultiSelectionProvider selectionProvider = new MultiSelectionProvider();
	private final TreeMap<Integer, FilteredCommonViewer> viewers = new TreeMap<>();
	private IUndoContext undoContext;
	private FilteredCommonViewer targetViewer;
	private Composite partComposite;
	private boolean dirty;
	private boolean disposed;
	private long activation;
	private UndoActionHandler undoHandler;
	private RedoActionHandler redoHandler;

	private final EventListener editedListener = this::onEditedPropertyEvent;
	private final IOperationHistoryListener historyListener = event -> {
		int type = event.getEventType();
		if ((type == OperationHistoryEvent.DONE || type == OperationHistoryEvent.UNDONE || type == OperationHistoryEvent.REDONE)
				&& undoContext != null && event.getOperation().hasContext(undoContext))
			asyncUpdateStates();
	};

	/**
	 * @param editedClass the class the data container of the file must have
	 */
	protected PropEditorPart(Class<?> editedClass) {
		this.editedClass = editedClass;
	}

	// ---------------------------------------------------------------- to implement

	/** Take the data container of the file (before the widgets are created). */
	protected abstract void initEditor(PropCnr cnr) throws PartInitException;

	/** Create the widgets of the editor below its tool bars. */
	protected abstract void createEditorComposite(Composite parent);

	protected abstract void performPrint();

	/** Told of each change of the content of the edited container (on the thread of the change). */
	protected abstract void onEditedPropertyChangedForVerify(GEvent event);

	// ---------------------------------------------------------------- hooks (nothing by default)

	/** Keep the state of the editor when the workbench closes. */
	protected void saveStateImpl(IMemento memento) {
	}

	/** Called when the editor is closed, before its widgets go. */
	protected void onClose() {
	}

	/** Called when the editor gets the focus. */
	protected void onSetFocus() {
	}

	/** Called when the selection of a registered viewer changed. */
	protected void selectionChangedEx(SelectionChangedEvent event) {
	}

	/** Update the states of the subclass's actions. */
	protected void updateStatesEx() {
	}

	/** Called at the end of {@link #updateStates()}. */
	protected void onUpdateStates() {
	}

	/** @return true when the editor offers paste before and paste after */
	protected boolean usePasteBeforeAfter() {
		return false;
	}

	/** Update the states of the paste before and paste after actions. */
	protected void updateStatesPasteBeforeAfter() {
		pasteBeforeAction.setEnabled(pasteNextTo(-1, false));
		pasteAfterAction.setEnabled(pasteNextTo(1, false));
	}

	/** Paste the properties of the clipboard before the selected element. */
	public void performPasteBefore() {
		pasteNextTo(-1, true);
	}

	/** Paste the properties of the clipboard after the selected element. */
	public void performPasteAfter() {
		pasteNextTo(1, true);
	}

	/** @return true when the editor offers to copy the reference names of the selection */
	protected boolean supportsCopyReference() {
		return false;
	}

	/** @return true when the editor offers to copy the paths of the selection */
	protected boolean supportsCopyFullPath() {
		return false;
	}

	/**
	 * Copy the reference names of the selected properties to the clipboard (one a line).
	 *
	 * @param command false to only tell whether it can be done
	 */
	protected boolean performCopyReference(boolean command) {
		return copyNames(command, true);
	}

	/**
	 * Copy the paths of the selected properties to the clipboard (one a line).
	 *
	 * @param command false to only tell whether it can be done
	 */
	protected boolean performCopyFullPath(boolean command) {
		return copyNames(command, false);
	}

	/**
	 * Select the properties in the target viewer.
	 *
	 * @return true when done
	 */
	public boolean doOpen(GProp<?>[] props) {
		if (targetViewer == null)
			return false;
		PropHelper.selectPropsAndFocusTreeViewer(props, targetViewer);
		return true;
	}

	/**
	 * Select a property and give it the focus.
	 *
	 * @param caretPos the caret position in its value, -1 to select the value
	 * @param findStr  a text to place the caret at, or null
	 * @return true when done
	 */
	public boolean doOpen(GProp<?> prop, int caretPos, String findStr) {
		return doOpen(new GProp<?>[] { prop });
	}

	// ---------------------------------------------------------------- life cycle

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		IFile file = input.getAdapter(IFile.class);
		if (file == null)
			throw new PartInitException("Not a file of the workspace: " + input.getName());
		fileResource = file;
		DesignerProp designer = DesignerProp.getInstance(file);
		if (designer != null && designer.getPropCnr() instanceof FilePropCnr f) {
			filePropCnr = f;
			editedPropCnr = f.getDataContainer();
		}
		if (editedPropCnr == null) {
			try {
				editedPropCnr = Activator.loadPropertiesFile(file);
			} catch (CoreException e) {
				throw new PartInitException(e.getStatus());
			}
		}
		if (!editedClass.isInstance(editedPropCnr))
			throw new PartInitException(file.getName() + " is not a " + editedClass.getSimpleName() + " file");
		setPartName(file.getName());
		setTitleToolTip(file.getFullPath().toString());
		undoContext = editedPropCnr instanceof IPropUndoContext u && u.getUndoContext() != null ? u.getUndoContext()
				: new ObjectUndoContext(this, file.getName());
		initEditor(editedPropCnr);
		if (filePropCnr != null) {
			filePropCnr.attachEditor(this);
			filePropCnr.addPropListener(editedListener);
		} else
			editedPropCnr.addPropListener(editedListener);
		history().addOperationHistoryListener(historyListener);
		editors.add(this);
		activation = ++activations;
	}

	@Override
	public void restoreState(IMemento memento) {
		restoreMemento = memento;
	}

	@Override
	public void saveState(IMemento memento) {
		if (!disposed && editedPropCnr != null)
			saveStateImpl(memento);
	}

	@Override
	public void createPartControl(Composite parent) {
		partComposite = parent;
		// Until the start has enabled the designer (a null state counts as not enabled), the lock shows; the
		// content is created once the start is over, and never when the licence gate locks.
		if (licenseException != null || !Activator.isEnabled()) {
			createLicenseExceptionComposite(parent, licenseException != null ? licenseException.getMessage()
					: "zalteNex is not enabled: its start, with the licence check, has not completed.");
			if (licenseException == null)
				Startup.isStartingUp(() -> {
					if (parent.isDisposed() || licenseException != null || !Activator.isEnabled())
						return;
					for (Control child : parent.getChildren())
						child.dispose();
					createPartControl(parent);
					parent.layout(true, true);
				});
			return;
		}
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = layout.marginHeight = layout.verticalSpacing = 0;
		parent.setLayout(layout);
		Composite bar = new Composite(parent, SWT.NONE);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout barLayout = new GridLayout(2, false);
		barLayout.marginWidth = barLayout.marginHeight = 0;
		bar.setLayout(barLayout);
		toolBar = new ToolBar(bar, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		toolBar2 = new ToolBar(bar, SWT.FLAT | SWT.RIGHT);
		toolBar2.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		createActions();
		addToolbarPushButton(cutAction);
		addToolbarPushButton(copyAction);
		addToolbarPushButton(pasteAction);
		if (usePasteBeforeAfter()) {
			addToolbarPushButton(pasteBeforeAction);
			addToolbarPushButton(pasteAfterAction);
		}
		addToolbarPushButton(deleteAction);
		new LineWidget(parent, true, SWT.NONE, SWT.DEFAULT).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Composite editorComposite = new Composite(parent, SWT.NONE);
		editorComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createEditorComposite(editorComposite);
		getSite().setSelectionProvider(selectionProvider);
		undoHandler = new UndoActionHandler(getSite(), undoContext);
		redoHandler = new RedoActionHandler(getSite(), undoContext);
		setActionHandlers();
		updateStates();
	}

	/** Editors of one kind share their action bars: the active editor sets its own handlers into them. */
	private void setActionHandlers() {
		var bars = getEditorSite().getActionBars();
		bars.setGlobalActionHandler(ActionFactory.UNDO.getId(), undoHandler);
		bars.setGlobalActionHandler(ActionFactory.REDO.getId(), redoHandler);
		bars.setGlobalActionHandler(ActionFactory.CUT.getId(), cutAction);
		bars.setGlobalActionHandler(ActionFactory.COPY.getId(), copyAction);
		bars.setGlobalActionHandler(ActionFactory.PASTE.getId(), pasteAction);
		bars.setGlobalActionHandler(ActionFactory.DELETE.getId(), deleteAction);
		bars.setGlobalActionHandler(ActionFactory.PRINT.getId(), printAction);
		bars.updateActionBars();
	}

	private void createActions() {
		cutAction = action("Cu&t", ISharedImages.IMG_TOOL_CUT, this::performCut);
		copyAction = action("&Copy", ISharedImages.IMG_TOOL_COPY, this::performCopy);
		pasteAction = action("&Paste", ISharedImages.IMG_TOOL_PASTE, this::performPaste);
		deleteAction = action("&Delete", ISharedImages.IMG_TOOL_DELETE, this::performDelete);
		pasteBeforeAction = new PartAction(this, "Paste &Before", "Paste before the selected element", ir.idPasteBefore, ir.idPasteBeforeDisabled)
				.with(this::performPasteBefore);
		pasteAfterAction = new PartAction(this, "Paste &After", "Paste after the selected element", ir.idPasteAfter, ir.idPasteAfterDisabled)
				.with(this::performPasteAfter);
		printAction = new PartAction(this, "&Print...", "Print", ir.idPrint, ir.idPrintDisabled).with(this::performPrint);
		copyReferenceAction = new PartAction(this, "Copy &Reference", "Copy the reference names of the selected elements", ir.idCopyReference,
				ir.idCopyReferenceDisabled).with(() -> performCopyReference(true));
		copyFullPathAction = new PartAction(this, "Copy &Full Path", "Copy the paths of the selected elements", ir.idCopyFullPath,
				ir.idCopyFullPathDisabled).with(() -> performCopyFullPath(true));
	}

	private PartAction action(String text, String sharedImage, Runnable run) {
		String tip = text.replace("&", "");
		PartAction a = new PartAction(this, text, tip, ir.getWorkbenchShared(sharedImage), ir.getWorkbenchShared(sharedImage + "_DISABLED"));
		return a.with(run);
	}

	@Override
	public void dispose() {
		if (!disposed) {
			disposed = true;
			try {
				onClose();
			} catch (RuntimeException e) {
				ILog.SEVERE(PropEditorPart.class, "Closing " + getPartName() + " failed", e);
			}
			editors.remove(this);
			history().removeOperationHistoryListener(historyListener);
			if (filePropCnr != null) {
				filePropCnr.removePropListener(editedListener);
				filePropCnr.detachEditor(this);
			} else if (editedPropCnr != null)
				editedPropCnr.removePropListener(editedListener);
			if (undoHandler != null) {
				undoHandler.dispose();
				redoHandler.dispose();
			}
			if (undoContext instanceof ObjectUndoContext own && own.getObject() == this)
				history().dispose(undoContext, true, true, true);
			if (isDirty() && filePropCnr != null && filePropCnr.getAttachedEditors().isEmpty())
				discardChanges();
		}
		super.dispose();
	}

	/**
	 * Closed without saving: the file's data container, and those of the other changed files that no other editor
	 * holds, are loaded again from their files; the undo history goes.
	 */
	private void discardChanges() {
		history().dispose(undoContext, true, true, true);
		ModuleModel module = getModuleModel();
		if (module == null)
			return;
		List<IFile> files = new ArrayList<>(List.of(fileResource));
		for (GProp<?> p : getOtherChanges())
			if (p.getParent(FilePropCnr.class) instanceof FilePropCnr f && f.getIFile() != null && f.getAttachedEditors().isEmpty())
				files.add(f.getIFile());
		for (IFile f : files)
			try {
				module.reload(f);
			} catch (PropException e) {
				ILog.WARNING(PropEditorPart.class, "Unsaved changes of " + f.getFullPath() + " not discarded", e);
			}
	}

	/** @return the properties of other files that the editor changed and has not saved */
	protected Collection<? extends GProp<?>> getOtherChanges() {
		return List.of();
	}

	/** @return true once the editor is closed */
	public boolean isDisposed() {
		return disposed || (partComposite != null && partComposite.isDisposed());
	}

	@Override
	public void setFocus() {
		activation = ++activations;
		if (targetViewer != null && !targetViewer.getControl().isDisposed())
			targetViewer.getControl().setFocus();
		else if (partComposite != null && !partComposite.isDisposed())
			partComposite.setFocus();
		if (licenseException == null && toolBar != null) {
			refreshActionStates();
			setActionHandlers();
			onSetFocus();
		}
	}

	// ---------------------------------------------------------------- dirty state and save

	private void onEditedPropertyEvent(GEvent event) {
		GProp<?> source = event.getSource();
		if ((event.getEventID() == GEvent.DISPOSE && (source == editedPropCnr || source == filePropCnr))
				|| (event.getEventID() == GEvent.REPLACED && source == filePropCnr)) {
			closeAsync();
			return;
		}
		if (!event.isVerifyEvent() || !isContent(source))
			return;
		onEditedPropertyChangedForVerify(event);
		PropHelper.queueVerify(editedPropCnr);
		if (!dirty) {
			dirty = true;
			Display display = PlatformUI.getWorkbench().getDisplay();
			display.asyncExec(() -> {
				if (!isDisposed())
					firePropertyChange(PROP_DIRTY);
			});
		}
	}

	/** @return true for a property of the edited container that is not editor state */
	private boolean isContent(GProp<?> prop) {
		for (GProp<?> p = prop; p != null && p != filePropCnr; p = p.getParent()) {
			if (p.isPropForEditor())
				return false;
			if (p == editedPropCnr)
				return true;
		}
		return false;
	}

	private void closeAsync() {
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.asyncExec(() -> {
			if (!isDisposed() && getSite() != null && getSite().getPage() != null)
				getSite().getPage().closeEditor(this, false);
		});
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		try {
			Activator.savePropertiesFile(editedPropCnr, fileResource, monitor);
			dirty = false;
			firePropertyChange(PROP_DIRTY);
		} catch (CoreException e) {
			Activator.openError(getShell(), "Save " + fileResource.getName(), e);
		}
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void doSaveAs() {
	}

	// ---------------------------------------------------------------- controller, undo

	@Override
	public Shell getShell() {
		return getSite().getShell();
	}

	@Override
	public ModuleModel getModuleModel() {
		return fileResource != null ? ProjectManager.getInstance().getModuleModel(fileResource) : null;
	}

	@Override
	public IPropUndoRedo getUndoRedo() {
		return this;
	}

	@Override
	public Object getTargetViewer() {
		return targetViewer;
	}

	@Override
	public Object getUndoContext() {
		return undoContext;
	}

	/** Make the viewer the one the edit actions and the undo of operations work on. */
	protected void setTargetViewer(FilteredCommonViewer viewer) {
		targetViewer = viewer;
	}

	private static IOperationHistory history() {
		return PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
	}

	private void asyncUpdateStates() {
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			if (!isDisposed())
				updateStates();
		});
	}

	/** Update the states of the actions and of the dirty mark. */
	@Override
	public void updateStates() {
		if (isDisposed() || licenseException != null)
			return;
		if (Display.getCurrent() == null) {
			asyncUpdateStates();
			return;
		}
		if (cutAction == null)
			return;
		refreshActionStates();
		updateStatesEx();
		onUpdateStates();
		firePropertyChange(PROP_DIRTY);
	}

	/** Update the edit actions from the selection of the target viewer. */
	protected void refreshActionStates() {
		if (cutAction == null)
			return;
		ISelection selection = targetViewer != null ? targetViewer.getSelection() : StructuredSelection.EMPTY;
		selectionEnabler = new SelectionEnabler(selection);
		cutAction.setEnabled(selectionEnabler.canCut);
		copyAction.setEnabled(selectionEnabler.canCopy);
		deleteAction.setEnabled(selectionEnabler.canDelete);
		pasteAction.setEnabled(canPasteInto(selectionEnabler.target));
		copyReferenceAction.setEnabled(supportsCopyReference() && performCopyReference(false));
		copyFullPathAction.setEnabled(supportsCopyFullPath() && performCopyFullPath(false));
		if (usePasteBeforeAfter())
			updateStatesPasteBeforeAfter();
		else {
			pasteBeforeAction.setEnabled(false);
			pasteAfterAction.setEnabled(false);
		}
	}

	/**
	 * Set the value of a property of a container as an undoable operation; a property that is not in
	 * the container yet is added to it.
	 */
	protected void setPropertyValue(PropCnr parent, GProp<?> prop, Object value) {
		ComplexOperation op = new ComplexOperation("Set " + prop.getPropName(), null, this);
		if (prop.getParent() != parent)
			op.addProp(parent, prop);
		op.setPropValue(prop, value);
		if (op.hasPerformedAnOperation())
			PropHelper.executeOperation(getShell(), op);
	}

	/** @return true: an operation keeps the selection before it, restored by undo (see {@link IComplexOperationSelection}) */
	public boolean isReturningSelectionBeforeOperation() {
		return true;
	}

	/** @return the selected properties of the target viewer as items of the operation's containers, or null */
	public ContainerSelection[] getSelectionBefore(ComplexOperation operation) {
		List<ContainerSelection> l = new ArrayList<>();
		for (GProp<?> p : selectedProps())
			if (p.getParent() != null && !p.isDisposed())
				l.add(operation.newContainerSelection(p));
		return l.isEmpty() ? null : l.toArray(new ContainerSelection[l.size()]);
	}

	// ---------------------------------------------------------------- edit actions

	private GProp<?>[] selectedProps() {
		return targetViewer != null ? Activator.getSelectedGProps(targetViewer.getSelection()) : Activator.EMPTY_GPROPS;
	}

	private void performCopy() {
		GProp<?>[] props = selectedProps();
		if (props.length > 0 && targetViewer != null)
			ClipboardHelper.setClipboard(props, new StructuredSelection(targetViewer.getStructuredSelection().toList()), true);
		refreshActionStates();
	}

	private void performCut() {
		performCopy();
		performDelete("Cut");
	}

	private void performDelete() {
		performDelete("Delete");
	}

	private void performDelete(String label) {
		GProp<?>[] props = selectedProps();
		if (props.length == 0)
			return;
		String error = PropHelper.doDelete(label, props, this, this instanceof IComplexOperationSelection s ? s : null);
		if (error != null)
			Activator.openError(getShell(), label, error);
	}

	private boolean canPasteInto(DesignerProp target) {
		PropCnr cnr = pasteTarget(target);
		if (takesNoChildren(cnr))
			return pasteNextTo(1, false);
		return cnr != null && ClipboardHelper.hasClipboardProps() && DropAdapterAssistant.paste(false, new DesignerProp(cnr), 0, this).isOK();
	}

	/** @return true for a component that takes no children: the paste goes next to it, as a drop in the designer does */
	private static boolean takesNoChildren(PropCnr cnr) {
		return cnr instanceof UIComp && !(cnr instanceof UIContainer);
	}

	/**
	 * @return the container a paste onto the target goes into: a component container's components, as a drop onto it;
	 *         a layout manager stands for its container
	 */
	private PropCnr pasteTarget(DesignerProp target) {
		PropCnr cnr = target != null ? target.getPropCnr() : editedPropCnr;
		if (cnr instanceof LayoutMgr<?> l && l.getUIContainer() != null)
			cnr = l.getUIContainer();
		return cnr instanceof UIContainer c ? c.getCompsCnr() : cnr;
	}

	private void performPaste() {
		PropCnr cnr = pasteTarget(selectionEnabler.target);
		if (takesNoChildren(cnr)) {
			pasteNextTo(1, true);
			return;
		}
		if (cnr == null || !ClipboardHelper.hasClipboardProps())
			return;
		PasteFeedback feedback = DropAdapterAssistant.paste(true, new DesignerProp(cnr), 0, this);
		if (!feedback.isOK())
			Activator.openError(getShell(), "Paste", feedback.getStatus());
	}

	/** @param position -1 before, 1 after the selected element */
	private boolean pasteNextTo(int position, boolean execute) {
		DesignerProp target = selectionEnabler.target;
		if (target == null || target.getPropCnr() == editedPropCnr || !ClipboardHelper.hasClipboardProps())
			return false;
		if (execute && targetViewer != null)
			setTargetViewer(targetViewer);
		PasteFeedback feedback = DropAdapterAssistant.paste(execute, target, position, this);
		if (execute && !feedback.isOK())
			Activator.openError(getShell(), "Paste", feedback.getStatus());
		return feedback.isOK();
	}

	private boolean copyNames(boolean command, boolean reference) {
		GProp<?>[] props = selectedProps();
		if (props.length == 0)
			return false;
		if (command) {
			StringBuilder sb = new StringBuilder();
			for (GProp<?> p : props)
				sb.append(sb.length() > 0 ? "\n" : "").append(reference ? p.getReferencePropName() : p.getFullPropName());
			ClipboardHelper.setClipboard(sb.toString());
		}
		return true;
	}

	// ---------------------------------------------------------------- tool bars

	protected void addToolbarSeparator() {
		new ToolItem(toolBar, SWT.SEPARATOR);
	}

	protected void addToolbar2Separator() {
		new ToolItem(toolBar2, SWT.SEPARATOR);
	}

	/** Add a button of the action to the tool bar. */
	protected void addToolbarPushButton(IAction action) {
		new ActionContributionItem(action).fill(toolBar, -1);
	}

	/**
	 * Add a push button to the tool bar.
	 *
	 * @param image an icon of the plug-in
	 */
	protected ToolItem addToolbarPushButton(String toolTip, String image, Listener listener) {
		return addPushButton(toolBar, toolTip, appUI.getImage(image), listener);
	}

	/** Add a push button to the second tool bar. */
	protected ToolItem addToolbar2PushButton(String toolTip, Image image, Listener listener) {
		return addPushButton(toolBar2, toolTip, image, listener);
	}

	private static ToolItem addPushButton(ToolBar bar, String toolTip, Image image, Listener listener) {
		ToolItem item = new ToolItem(bar, SWT.PUSH);
		item.setToolTipText(toolTip);
		if (image != null)
			item.setImage(image);
		else
			item.setText(toolTip);
		item.addListener(SWT.Selection, listener);
		return item;
	}

	// ---------------------------------------------------------------- viewers

	protected FilteredCommonViewer createFilteredCommonViewer(Composite parent, IzFilter filter) {
		return createFilteredCommonViewer(parent, SWT.MULTI, filter);
	}

	protected FilteredCommonViewer createFilteredCommonViewer(Composite parent, int style, IzFilter filter) {
		return new FilteredCommonViewer(parent, style, filter);
	}

	/** @return the provider of the editor's selection (the workbench sees it) */
	protected MultiSelectionProvider getMultiSelectionProvider() {
		return selectionProvider;
	}

	/**
	 * Register a viewer of the editor: its selection updates the actions, it gets the context menu
	 * with the edit actions and drag and drop of its elements.
	 *
	 * @param id          the number of the viewer in the editor; viewer 0 is the first target viewer
	 * @param contributor adds items to the context menu, or null
	 */
	protected void registerViewer(FilteredCommonViewer viewer, int id, ContextMenuContributorAdapter contributor) {
		viewers.put(id, viewer);
		if (targetViewer == null || id == viewers.firstKey())
			targetViewer = viewer;
		Control control = viewer.getControl();
		viewer.addSelectionChangedListener(event -> {
			if (isDisposed())
				return;
			targetViewer = viewer;
			selectionChangedEx(event);
			updateStates();
			IStatusLineManager status = getEditorSite().getActionBars().getStatusLineManager();
			DesignerProp d = Activator.getFirstSelectedProperty(event.getSelection());
			status.setMessage(d != null ? d.getPropCnr().getReferencePropName() : null);
		});
		control.addListener(SWT.FocusIn, e -> {
			targetViewer = viewer;
			selectionProvider.setActive(viewer);
		});
		control.addListener(SWT.MenuDetect, e -> {
			// GTK tells of a right-click before it selects the item clicked: the menu is for that item
			var clicked = e.detail == SWT.MENU_MOUSE ? viewer.getTree().getItem(control.toControl(e.x, e.y)) : null;
			if (clicked != null && !viewer.getStructuredSelection().toList().contains(clicked.getData()))
				viewer.setSelection(new StructuredSelection(clicked.getData()));
			Menu old = control.getMenu();
			IzMenu menu = new IzMenu(control);
			DesignerProp selected = Activator.getFirstSelectedProperty(viewer.getSelection());
			targetViewer = viewer;
			refreshActionStates();
			if (contributor != null)
				contributor.prependMenuItems(viewer, menu, selected);
			menu.addItems(null, cutAction, copyAction, pasteAction);
			if (usePasteBeforeAfter())
				menu.addItems(pasteBeforeAction, pasteAfterAction);
			menu.addItems(null, deleteAction, null);
			if (supportsCopyReference())
				menu.add(copyReferenceAction);
			if (supportsCopyFullPath())
				menu.add(copyFullPathAction);
			if (contributor != null)
				contributor.appendMenuItems(viewer, menu, selected);
			menu.setMenu(control, false);
			if (old != null)
				old.dispose();
		});
		addDragAndDrop(viewer);
	}

	private void addDragAndDrop(FilteredCommonViewer viewer) {
		int ops = DND.DROP_COPY | DND.DROP_MOVE;
		viewer.addDragSupport(ops, new Transfer[] { LocalSelectionTransfer.getTransfer(), TextTransfer.getInstance() }, new DragSourceAdapter() {
			@Override
			public void dragStart(DragSourceEvent event) {
				IStructuredSelection s = viewer.getStructuredSelection();
				event.doit = !s.isEmpty() && Activator.getSelectedGProps(s).length > 0;
				LocalSelectionTransfer.getTransfer().setSelection(event.doit ? s : null);
			}

			@Override
			public void dragSetData(DragSourceEvent event) {
				if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
					StringBuilder sb = new StringBuilder();
					for (GProp<?> p : Activator.getSelectedGProps(viewer.getSelection()))
						sb.append(sb.length() > 0 ? "\n" : "").append(p.getReferencePropName());
					event.data = sb.toString();
				} else
					event.data = LocalSelectionTransfer.getTransfer().getSelection();
			}

			@Override
			public void dragFinished(DragSourceEvent event) {
				LocalSelectionTransfer.getTransfer().setSelection(null);
			}
		});
		viewer.addDropSupport(ops, new Transfer[] { LocalSelectionTransfer.getTransfer() }, new ViewerDropAdapter(viewer) {
			@Override
			public boolean validateDrop(Object target, int operation, TransferData type) {
				return drop(target, operation, false);
			}

			@Override
			public boolean performDrop(Object data) {
				return drop(getCurrentTarget(), getCurrentOperation(), true);
			}

			private boolean drop(Object target, int operation, boolean execute) {
				if (!(target instanceof DesignerProp d))
					return false;
				int location = getCurrentLocation();
				int position = location == LOCATION_BEFORE ? -1 : location == LOCATION_AFTER ? 1 : 0;
				PropCnr cnr = position == 0 ? pasteTarget(d) : null;
				if (takesNoChildren(cnr))
					position = 1;
				else if (cnr != null)
					d = new DesignerProp(cnr);
				GProp<?>[] props = Activator.getSelectedGProps(LocalSelectionTransfer.getTransfer().getSelection());
				return DropAdapterAssistant.drop(execute, d, position, props, operation == DND.DROP_MOVE, PropEditorPart.this).isOK();
			}
		});
	}

	/**
	 * Select a property under a root in a viewer and give it the focus in the property sheet.
	 *
	 * @param root     the root of the viewer's tree
	 * @param filter   the filter field of the viewer, or null
	 * @param caretPos the caret position in the value, -1 to select the value
	 * @param findStr  a text of the value to put the caret at, or null
	 * @return the caret position (0 when the property is a container of the tree), -1 when the
	 *         property is not under the root
	 */
	protected int setFocus(PropCnr root, FilteredCommonViewer viewer, IzFilter filter, PropertyEditor propertyEditor, GProp<?> prop, int caretPos,
			String findStr) {
		if (prop == null || (prop != root && !prop.isPropChildOf(root)))
			return -1;
		DesignerProp designer = PropHelper.getDesignerProp(prop);
		if (designer == null || (designer.getPropCnr() != root && !designer.getPropCnr().isPropChildOf(root)))
			return -1;
		if (filter != null && !filter.getText().isEmpty()) {
			viewer.getFilterInstance().addUnfiltered(designer);
			viewer.refresh();
		}
		PropHelper.setSelection(viewer, designer);
		if (prop == designer.getPropCnr()) {
			viewer.getControl().setFocus();
			return 0;
		}
		int caret = caretPos;
		if (findStr != null && caret < 0) {
			@SuppressWarnings("unchecked")
			String text = ((GProp<Object>) prop).toElementString(prop.getPropValue());
			caret = text != null ? text.indexOf(findStr) : -1;
		}
		propertyEditor.setFocus(designer.getPropCnr(), caret, prop.getRelativePropName(designer.getPropCnr()));
		return Math.max(caret, 0);
	}

	// ---------------------------------------------------------------- statics

	/** @return the open editors */
	public static PropEditorPart[] getEditors() {
		return editors.toArray(new PropEditorPart[0]);
	}

	/** @return the editor of the list that had the focus last, or null */
	public static PropEditorPart getTopmostEditor(PropEditorPart[] list) {
		PropEditorPart top = null;
		for (PropEditorPart e : list)
			if (e != null && !e.isDisposed() && (top == null || e.activation > top.activation))
				top = e;
		return top;
	}

	/** @return the editor (the one with the focus last) that edits the property, or null */
	public static Object getActiveEditor(GProp<?> prop) {
		List<PropEditorPart> l = new ArrayList<>();
		for (PropEditorPart e : editors)
			if (e.editedPropCnr != null && (prop == e.editedPropCnr || prop == e.filePropCnr || prop.isPropChildOf(e.editedPropCnr)))
				l.add(e);
		return getTopmostEditor(l.toArray(new PropEditorPart[0]));
	}

	/** Close (without saving) the editors of the files of a project that closes. */
	public static void onCloseProject(IProject project) {
		Runnable close = () -> {
			for (PropEditorPart e : editors) {
				if (e.fileResource != null && project.equals(e.fileResource.getProject()) && !e.isDisposed()) {
					IWorkbenchPage page = e.getSite().getPage();
					if (page != null)
						page.closeEditor(e, false);
				}
			}
		};
		Display display = PlatformUI.getWorkbench().getDisplay();
		if (Display.getCurrent() == display)
			close.run();
		else
			display.asyncExec(close);
	}

	/**
	 * The licence does not allow the designer: the open editors and those opened later show the reason
	 * instead of their content.
	 */
	public static void invalidLicense(LicenseException e) {
		licenseException = e;
		if (!PlatformUI.isWorkbenchRunning())
			return;
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			for (PropEditorPart editor : editors) {
				Composite c = editor.partComposite;
				if (c == null || c.isDisposed())
					continue;
				for (Control child : c.getChildren())
					child.dispose();
				createLicenseExceptionComposite(c, e.getMessage());
				c.layout(true, true);
			}
		});
	}

	/** @return a composite showing that the designer is disabled, with the reason */
	public static Composite createLicenseExceptionComposite(Composite parent, String message) {
		ApplicationUI ui = ApplicationUI.getInstance();
		if (!(parent.getLayout() instanceof GridLayout))
			parent.setLayout(new GridLayout(1, false));
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		c.setLayout(new GridLayout(2, false));
		Label icon = new Label(c, SWT.NONE);
		icon.setImage(ui.imageError);
		icon.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		Label text = new Label(c, SWT.WRAP);
		text.setText("The zalteNex functionality is disabled.\n\n" + (message != null ? message : ""));
		text.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		return c;
	}

	// ---------------------------------------------------------------- selection of the editor

	/**
	 * The selection of the editor: that of the viewer that had the focus last, else of the default
	 * viewer.
	 */
	public static class MultiSelectionProvider implements ISelectionProvider {
		private final CopyOnWriteArrayList<ISelectionChangedListener> listeners = new CopyOnWriteArrayList<>();
		private final ISelectionChangedListener forward = event -> fire(event.getSelection());
		private StructuredViewer active;

		/** Set the viewer whose selection the editor has until another viewer gets the focus. */
		public void setDefaultProvider(StructuredViewer viewer) {
			if (active == null)
				setActive(viewer);
		}

		void setActive(StructuredViewer viewer) {
			if (viewer == active)
				return;
			if (active != null)
				active.removeSelectionChangedListener(forward);
			active = viewer;
			viewer.addSelectionChangedListener(forward);
			fire(viewer.getSelection());
		}

		private void fire(ISelection selection) {
			SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
			for (ISelectionChangedListener l : listeners)
				l.selectionChanged(event);
		}

		@Override
		public void addSelectionChangedListener(ISelectionChangedListener listener) {
			listeners.addIfAbsent(listener);
		}

		@Override
		public void removeSelectionChangedListener(ISelectionChangedListener listener) {
			listeners.remove(listener);
		}

		@Override
		public ISelection getSelection() {
			return active != null && !active.getControl().isDisposed() ? active.getSelection() : StructuredSelection.EMPTY;
		}

		@Override
		public void setSelection(ISelection selection) {
			if (active != null)
				active.setSelection(selection, true);
		}
	}

}
