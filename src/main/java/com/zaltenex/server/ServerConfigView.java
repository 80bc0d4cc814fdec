/*
 * A workbench view that edits one server configuration file at a time: a read-only combo of recent
 * files above a tree of the file's settings next to a property editor, with toolbar actions to
 * open, create and save. open swaps the shown ServerConfigFile, offering to save a dirty previous
 * one, registers the view as its listener and releases the old one. onServerConfigFileUpdated
 * refreshes the tree and dirty state only for the shown file. The context menu and the global undo
 * and redo handlers all go through the controller's undo/redo.
 */
package com.zaltenex.server;

import com.zaltenex.Activator;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.image.NewChildContributor;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.StandaloneEditorController;
import com.zaltenex.server.config.EditorServerSettings;
import com.galvedor.ILog;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.swt.CustomSashForm;
import com.galvedor.swt.IzMenu;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;
import org.eclipse.ui.part.ViewPart;

/**
 * The server configuration view: a server configuration file ({@code .iiziServer}, one of the recently opened
 * ones or another) as a tree of its settings, environments, applications, ports ... (the context menu adds and
 * deletes them) and the properties of the selected node. The view shows the file's dirty state and saves it.
 */
public class ServerConfigView extends ViewPart implements ISaveablePart, IServerConfigFileListener {
	/**
	 * Passed to showView in show, so it must match the view's registered id.
	 */
	public static final String ID = ServerConfigView.class.getName();

	private Combo fileCombo;
	private FilteredCommonViewer viewer;
	private PropertyEditor propertyEditor;
	private StandaloneEditorController controller;
	private ServerConfigFile file;
	/**
	 * Kept index-aligned with the combo items; starts empty so the combo listener can index it
	 * safely before any update.
	 */
	private List<File> history = List.of();
	private UndoActionHandler undoHandler;
	private RedoActionHandler redoHandler;

	/** Show the view in the active workbench page with a file open. */
	public static void show(File file) {
		try {
			// A missing active window or page throws a RuntimeException, which the catch below
			// reports.
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			((ServerConfigView) page.showView(ID)).open(file);
		} catch (PartInitException | RuntimeException e) {
			Activator.openError("Server Configuration", "The server configuration view cannot be opened.", e);
		}
	}

	@Override
	public void createPartControl(Composite parent) {
		// Created first because the property editor and the undo and redo handlers depend on it.
		controller = new StandaloneEditorController(parent.getShell(), null);
		parent.setLayout(new GridLayout(2, false));
		new Label(parent, SWT.NONE).setText("File:");
		fileCombo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
		fileCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		fileCombo.addListener(SWT.Selection, e -> {
			int i = fileCombo.getSelectionIndex();
			// Guards against a combo index that has no matching history entry.
			if (i >= 0 && i < history.size())
				open(history.get(i));
		});

		CustomSashForm sash = new CustomSashForm(parent, SWT.SMOOTH | SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		viewer = new FilteredCommonViewer(sash, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL, null);
		ViewerToolTipSupport.enableFor(viewer);
		try {
			propertyEditor = new PropertyEditor(controller, sash, Activator.setupServerConfig);
		} catch (Exception e) {
			// Without the property editor the view cannot work, so creation fails outright.
			throw new InternalError("Cannot create properties", e);
		}
		viewer.addSelectionChangedListener(e -> propertyEditor.setViewerEditedProperties(viewer));
		viewer.getControl().addListener(SWT.MenuDetect, e -> showMenu());
		// Gives the tree two fifths of the width and the property editor three fifths.
		sash.setWeights(2, 3);
		getSite().setSelectionProvider(viewer);

		IUndoContext context = (IUndoContext) controller.getUndoRedo().getUndoContext();
		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.UNDO.getId(), undoHandler = new UndoActionHandler(getSite(), context));
		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.REDO.getId(), redoHandler = new RedoActionHandler(getSite(), context));
		IToolBarManager toolBar = getViewSite().getActionBars().getToolBarManager();
		toolBar.add(action("Open...", ISharedImages.IMG_OBJ_FOLDER, this::openDialog));
		toolBar.add(action("New...", ISharedImages.IMG_OBJ_ADD, () -> new WizardDialog(getSite().getShell(), new NewServerConfigWizard()).open()));
		toolBar.add(action("Save", ISharedImages.IMG_ETOOL_SAVE_EDIT, () -> doSave(null)));

		// The last history entry is reopened; with no history, only the combo is filled.
		List<File> recent = ServerConfigFile.getHistory();
		if (!recent.isEmpty())
			open(recent.get(recent.size() - 1));
		else
			updateHistory();
	}

	private Action action(String text, String image, Runnable run) {
		Action a = new Action(text, PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(image)) {
			@Override
			public void run() {
				run.run();
			}
		};
		a.setToolTipText(text);
		return a;
	}

	private void openDialog() {
		FileDialog dialog = new FileDialog(getSite().getShell(), SWT.OPEN);
		dialog.setFilterExtensions(new String[] { "*" + NewServerConfigWizard.EXTENSION, "*.*" });
		String path = dialog.open();
		if (path != null)
			open(new File(path));
	}

	/** Show a file (the file shown before, unsaved changes asked for, is released). */
	public void open(File newFile) {
		// The user is asked only when the shown file is dirty; answering No leaves the changes
		// unsaved.
		if (file != null && file.isDirty()
				&& Activator.messageBox(getSite().getShell(), "Server Configuration", "Save the changes of " + file.getPath() + "?", SWT.YES | SWT.NO | SWT.ICON_QUESTION) == SWT.YES)
			doSave(null);
		ServerConfigFile opened;
		try {
			opened = ServerConfigFile.open(newFile.getPath());
		} catch (Exception e) {
			Activator.openError(getSite().getShell(), "Server Configuration", "The server configuration file '" + newFile + "' cannot be opened.", e);
			// Returning before release keeps the previous file shown when the new one cannot be
			// opened.
			return;
		}
		// Released only after the new file opened, so a failed open changes nothing.
		release();
		file = opened;
		file.addListener(this);
		EditorServerSettings settings = file.getSettings();
		// The settings' designer is the single root; expanding two levels shows it and its direct
		// children.
		viewer.setInput(new Object[] { settings.getDesigner() });
		viewer.expandToLevel(2);
		viewer.setSelection(new StructuredSelection(settings.getDesigner()));
		setContentDescription(file.getPath());
		updateHistory();
		// Lets the workbench update the save state for the new file.
		firePropertyChange(PROP_DIRTY);
	}

	private void updateHistory() {
		history = ServerConfigFile.getHistory();
		fileCombo.setItems(history.stream().map(File::getPath).toArray(String[]::new));
		if (file != null)
			fileCombo.select(history.stream().map(File::getPath).toList().indexOf(file.getPath()));
	}

	/** The context menu: new children of the selected node, and delete. */
	private void showMenu() {
		IPropUndoRedo undoRedo = controller.getUndoRedo();
		IzMenu menu = new IzMenu(viewer.getControl());
		// New-child items are offered for the first selected property only.
		NewChildContributor.addItems(menu, Activator.getFirstSelectedProperty(viewer.getSelection()), undoRedo);
		GProp<?>[] selected = Activator.getSelectedGProps(viewer.getSelection());
		// Delete is offered only when something is selected and the root settings are not part of
		// it.
		if (selected.length > 0 && Arrays.stream(selected).noneMatch(p -> p == file.getSettings()))
			menu.add("Delete", PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_DELETE), e -> {
				String error = PropHelper.doDelete("Delete", selected, undoRedo, null);
				// A failed delete is only logged, not shown to the user.
				if (error != null)
					ILog.WARNING(ServerConfigView.class, "Delete failed: " + error);
			});
		menu.setMenu(viewer.getControl(), false);
	}

	/** The file changed (edited, verified or saved): the tree and the dirty state are shown again. */
	@Override
	public void onServerConfigFileUpdated(ServerConfigFile updated) {
		// Updates from other files, or arriving after the tree's control was disposed, are
		// ignored.
		if (updated != file || viewer.getControl().isDisposed())
			return;
		viewer.refresh();
		firePropertyChange(PROP_DIRTY);
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// A null monitor is replaced, and the history is reread only when the save succeeded; the
		// dirty state is reported either way.
		if (file != null && file.doSave(getSite().getShell(), monitor != null ? monitor : new NullProgressMonitor()))
			updateHistory();
		firePropertyChange(PROP_DIRTY);
	}

	@Override
	public void doSaveAs() {
		// A configuration is saved to its own file only.
	}

	@Override
	public boolean isDirty() {
		return file != null && file.isDirty();
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		// Makes the workbench offer to save a dirty file when the view closes.
		return true;
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	private void release() {
		if (file != null) {
			// The listener is removed before release so the released file no longer notifies this
			// view.
			file.removeListener(this);
			file.release();
			file = null;
		}
	}

	@Override
	public void dispose() {
		release();
		// Both handlers are created together in createPartControl, so they are null only if it
		// never ran.
		if (undoHandler != null) {
			undoHandler.dispose();
			redoHandler.dispose();
		}
		super.dispose();
	}
}
