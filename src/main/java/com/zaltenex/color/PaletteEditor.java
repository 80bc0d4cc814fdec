/*
 * Edits a palette in two panes split by a vertical sash: the first holds a filtered tree of the
 * style module folder's folders and palette color files, and the second holds the selected color's
 * scheme values, a membership check box and the property editor of the edited palette. Selection
 * changes, palette listener calls, style folder verify events and edited-property verify events
 * all lead to scheduleRefresh, which merges them into one UI-thread refresh of the tree and the
 * details. Colors edited in the details are collected in changedColors; they keep the editor dirty
 * and are saved before the palette. The check box adds or deletes a ColorReference in the palette
 * and leaves the color file as it is.
 */
package com.zaltenex.color;

import com.zaltenex.Activator;
import com.zaltenex.color.prop.EditorPalette;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.NewFolderWizard;
import com.zaltenex.project.NewWizard;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.galvedor.ILog;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ColorReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PaletteColor;
import com.galvedor.prop.PropCnr;
import com.galvedor.swt.CustomSashForm;
import com.galvedor.swt.SWTBorderLayout;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * The palette editor: the color folders and palette colors on the left and,
 * for the color selected there, the Light/Dark scheme values plus the toggle
 * for membership of this palette.
 */
public class PaletteEditor extends PropEditorPart implements IDoubleClickListener {
	public static final String ID = PaletteEditor.class.getName();

	private EditorPalette palette;
	private CustomSashForm splitter;
	private IzFilter filter;
	private FilteredCommonViewer viewer;
	private Tree tree;

	private Composite detailsComposite;
	private Button memberButton;
	private SchemeValuesComposite schemeValues;
	private PropertyEditor propertyEditor;

	private PaletteColor selectedColor;
	/**
	 * Guarded by synchronized(this); true from the moment a refresh is queued until that queued
	 * refresh starts running.
	 */
	private boolean refreshPending;

	/**
	 * Kept in a field so that the exact Runnable registered with DesignerPalette in
	 * createEditorComposite is the one removed in dispose.
	 */
	private final Runnable refreshTask = this::scheduleRefresh;
	/** The style folder the tree shows; its colors and folders are followed as they are added, changed or renamed. */
	private FolderPropCnr styleFolder;
	/** The colors of the style folder (each in its own file) changed, as in the details, since the last save. */
	private final Set<PaletteColor> changedColors = ConcurrentHashMap.newKeySet();
	/**
	 * Only events whose isVerifyEvent() is true are handled. The source is either the color itself
	 * or a prop inside it, and getParent finds the enclosing color. Set.add returns false for a
	 * color already recorded, so PROP_DIRTY fires once per color until a save removes it. The
	 * firing runs through asyncExec and is skipped if the editor is disposed by then.
	 */
	private final EventListener styleFolderListener = e -> {
		if(!e.isVerifyEvent()) return;
		scheduleRefresh();
		// A color changed: the editor is dirty until that color is saved with the palette.
		PaletteColor color = (e.getSource() instanceof PaletteColor pc) ? pc : e.getSource().getParent(PaletteColor.class);
		if((color != null) && changedColors.add(color)) Display.getDefault().asyncExec(() -> {
			if(!isDisposed()) firePropertyChange(PROP_DIRTY);
		});
	};
	
	/**
	 * Shows only DesignerProps whose container is a folder, or a file whose data is a
	 * PaletteColor. Every other element, including any that is not a DesignerProp, is hidden. The
	 * filter holds no state, so one static instance serves all editors.
	 */
	private static final ViewerFilter paletteFilter = new ViewerFilter() {
		@Override
		public boolean select(Viewer viewer,Object parentElement,Object element) {
			if(element instanceof DesignerProp dprop) {
				PropCnr cnr = dprop.getPropCnr();
				if(cnr instanceof FolderPropCnr) return true;
				else if((cnr instanceof FilePropCnr file) && (file.getDataContainer() instanceof PaletteColor)) return true;
				return false;
			}
			return false;
		}
	};

	public PaletteEditor() {
		super(EditorPalette.class);
	}

	@Override
	protected void initEditor(PropCnr propCnr) throws PartInitException {
		// Any container that is not an EditorPalette throws ClassCastException at this point.
		palette = (EditorPalette)propCnr;
	}

	@Override
	public void dispose() {
		// Removes the two listeners that createEditorComposite registered; styleFolder is still
		// null if the composite was never created.
		DesignerPalette.removeListener(refreshTask);
		if(styleFolder != null) styleFolder.removePropListener(styleFolderListener);
		super.dispose();
	}

	@Override
	protected void createEditorComposite(Composite parent) {
		addToolbarItems();

		parent.setLayout(new FillLayout());

		// With SWT.VERTICAL the two children are stacked one above the other; setWeights(5,3) at
		// the end gives the tree 5/8 of the height.
		splitter = new CustomSashForm(parent, SWT.SMOOTH | SWT.VERTICAL);

		// Left: the color folders and palette colors
		Composite left = new Composite(splitter, SWT.NONE);
		GridLayout lout = new GridLayout(1, false);
		lout.verticalSpacing = 0;
		lout.marginWidth = 0;
		lout.marginHeight = 0;
		left.setLayout(lout);

		Composite headerComp = new CLabel(left, SWT.NONE);
		GridData hdata = new GridData(SWT.FILL,SWT.CENTER,true,false);
		// The header row is 6 pixels taller than one property row.
		hdata.heightHint = appUI.cyProperty() + 6;
		headerComp.setLayoutData(hdata);

		GridLayout hlayout = new GridLayout(2, false);
		hlayout.marginWidth = appUI.s2();
		hlayout.marginHeight = 0;
		hlayout.horizontalSpacing = appUI.s5();
		headerComp.setLayout(hlayout);
		
		CLabel headerLabel = new CLabel(headerComp, SWT.NONE);
		headerLabel.setLayoutData(new GridData(SWT.FILL,SWT.FILL,false,true));
		headerLabel.setText("Palette colors filter");

		appUI.applyHeaderGradient(headerComp);
		appUI.applyHeaderGradient(headerLabel);
		
		// the filter text of the palette colors tree
		filter = new IzFilter(headerComp);
		filter.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,true));
		
		new LineWidget(left,true,0,-1).setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
		
		Composite viewerComp = new Composite(left, SWT.NONE);
		viewerComp.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));

		new LineWidget(left,true,0,-1).setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
		
		viewer = createFilteredCommonViewer(viewerComp, SWT.FULL_SELECTION | SWT.MULTI,filter);
		viewer.setProviderFlags(32);
		viewer.addFilter(paletteFilter);
		registerViewer(viewer, 0, null);

		tree = viewer.getTree();

		TreeColumnLayout treeLayout = new TreeColumnLayout();
		// A TreeColumnLayout must be set on a composite that holds only the tree, so viewerComp
		// contains nothing else. The weights 60/30/30/80 total 200, so Name gets 30% of the width,
		// Light and Dark 15% each (but at least appUI.cx(90)) and Description 40%.
		viewerComp.setLayout(treeLayout);
		
		TreeColumn column0 = new TreeColumn(tree, SWT.NONE);
		column0.setText("Name");
		treeLayout.setColumnData(column0, new ColumnWeightData(60));
		
		TreeColumn column1 = new TreeColumn(tree, SWT.NONE);
		column1.setText("Light");
		treeLayout.setColumnData(column1, new ColumnWeightData(30,appUI.cx(90)));
		
		TreeColumn column2 = new TreeColumn(tree, SWT.NONE);
		column2.setText("Dark");
		treeLayout.setColumnData(column2, new ColumnWeightData(30,appUI.cx(90)));
		
		TreeColumn column3 = new TreeColumn(tree, SWT.NONE);
		column3.setText("Description");
		treeLayout.setColumnData(column3, new ColumnWeightData(80));
		
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);

		ModuleFolder moduleFolder = getModuleModel().getStyleModuleFolder();
		// The input is an array whose single element is the style folder's designer, which makes
		// that designer the one root; expandToLevel(2) then opens the root and its direct
		// children.
		viewer.setInput(new Object[] { moduleFolder.getContainer().getDesigner() });
		styleFolder = moduleFolder.getContainer();
		// The listener is attached after the input is set and is removed in dispose.
		styleFolder.addPropListener(styleFolderListener);
		viewer.expandToLevel(2);
		viewer.addDoubleClickListener(this);
		ViewerToolTipSupport.enableFor(viewer);

		// Second pane: the details of the selected color above the properties list
		Composite right = new Composite(splitter, SWT.NONE);
		right.setLayout(new SWTBorderLayout());

		detailsComposite = new Composite(right,SWT.NONE);
		detailsComposite.setLayoutData(new SWTBorderLayout.Layout(0));
		GridLayout dlayout = new GridLayout(1, false);
		dlayout.verticalSpacing = 0;
		dlayout.marginWidth = 0;
		dlayout.marginHeight = 0;
		detailsComposite.setLayout(dlayout);

		memberButton = new Button(detailsComposite,SWT.CHECK);
		memberButton.setText("Member of this palette");
		memberButton.setToolTipText("Selects the palette color for this palette, or removes it; the color file itself is untouched");
		GridData mdata = new GridData(SWT.LEFT,SWT.CENTER,false,false);
		mdata.horizontalIndent = appUI.s8();
		mdata.verticalIndent = appUI.s5();
		memberButton.setLayoutData(mdata);
		// Stays disabled until refreshDetails finds exactly one palette color selected.
		memberButton.setEnabled(false);
		memberButton.addListener(SWT.Selection,e -> onMemberToggled());

		// lower part: the properties list
		Composite propComp = new Composite(right,SWT.NONE);

		propComp.setLayoutData(new SWTBorderLayout.Layout(2));
		propComp.setLayout(new SWTBorderLayout());

		new LineWidget(propComp,true,0,-1).setLayoutData(new SWTBorderLayout.Layout(0));

		try {
			// A failure is rethrown as an InternalError, so the part does not open at all rather
			// than opening without a properties list.
			propertyEditor = new PropertyEditor(this,propComp,Activator.setupColor);
		} catch (Exception e) {
			e.printStackTrace();
			throw new InternalError("Cannot create properties",e);
		}

		propertyEditor.setLayoutData(new SWTBorderLayout.Layout(2));
		propertyEditor.setFixedTooltips();
		propertyEditor.setNoWindowVisibleChecking();
		// The properties list edits the part's edited container; scheme values of the selected
		// color are edited through SchemeValuesComposite instead.
		propertyEditor.setEditedProperties(new PropCnr[] { editedPropCnr });

		splitter.setWeights(5,3);

		// Registered only after every widget that a refresh touches exists; refreshDetails then
		// sets the initial state with nothing selected.
		DesignerPalette.addListener(refreshTask);
		refreshDetails();
	}

	private void addToolbarItems() {
		addToolbarSeparator();
		addToolbarPushButton("New palette color...", "new_color.png", e -> openWizard(new NewColorWizard()));
		addToolbarPushButton("New folder...", "new_folder.png", e -> openWizard(new NewFolderWizard()));
		addToolbarSeparator();
	}

	private void openWizard(NewWizard wizard) {
		// The wizard starts from the current tree selection, with nothing selected from the style folder
		// (else it would take the first module project).
		IStructuredSelection selection = viewer.getStructuredSelection();
		wizard.init(PlatformUI.getWorkbench(), selection.isEmpty() ? new StructuredSelection(styleFolder.getDesigner()) : selection);
		new WizardDialog(getShell(),wizard).open();
	}

	@Override
	public boolean isDirty() {
		// Changed colors make the editor dirty even when the base class reports nothing to save.
		return super.isDirty() || !changedColors.isEmpty();
	}

	@Override
	protected Collection<PaletteColor> getOtherChanges() {
		// Returns the live set and not a copy.
		return changedColors;
	}

	/** Saves the colors that changed, then the palette. */
	@Override
	public void doSave(IProgressMonitor monitor) {
		// The key set of a ConcurrentHashMap can be iterated while entries are removed without a
		// ConcurrentModificationException. A color is removed once its file is saved; a color with
		// no file or one already disposed is removed without a write. After a CoreException the
		// color stays in the set, so the editor stays dirty. The palette itself is saved
		// afterwards by super.doSave.
		for(PaletteColor color : changedColors) {
			FilePropCnr file = color.getParent(FilePropCnr.class);
			try {
				if((file != null) && (file.getIFile() != null) && !color.isDisposed()) Activator.savePropertiesFile(color,file.getIFile(),monitor);
				changedColors.remove(color);
			} catch(CoreException e) {
				Activator.openError(getShell(),"Save " + file.getIFile().getName(),e);
			}
		}
		super.doSave(monitor);
	}

	@Override
	protected void performPrint() {
	}

	@Override
	protected void selectionChangedEx(SelectionChangedEvent e) {
		super.selectionChangedEx(e);
		// Runs after the base handling so the details follow the new tree selection.
		refreshDetails();
	}

	@Override
	public void doubleClick(DoubleClickEvent e) {
		GProp[] props = Activator.getSelectedGProps(e.getSelection());
		// Only a single selected file container is opened; folders and multiple selections are
		// ignored.
		if((props.length == 1) && (props[0] instanceof FilePropCnr)) {
			PropHelper.doOpen(true,props);
		}
	}

	@Override
	protected void onEditedPropertyChangedForVerify(GEvent event) {
		scheduleRefresh();
	}

	/**
	 * Merges bursts of events into one refresh. For example, three events before the UI thread
	 * runs queue a single asyncExec. The flag is cleared when the runnable starts, so an event
	 * that arrives during the refresh queues one more. The refresh is skipped if the editor was
	 * disposed in the meantime.
	 */
	private void scheduleRefresh() {
		synchronized(this) {
			if(refreshPending) return;
			refreshPending = true;
		}
		Display.getDefault().asyncExec(() -> {
			synchronized(this) {
				refreshPending = false;
			}
			if(!this.isDisposed()) {
				viewer.refresh();
				refreshDetails();
			}
		});
	}

	// the single selected palette color, or null when none, several or another
	// element is selected, or when the color is disposed
	private PaletteColor getSelectedPaletteColor() {
		// The viewer is null until createEditorComposite runs. fileToData maps a selected file
		// container to its data, so selecting a color's file yields the PaletteColor itself.
		if(viewer == null) return null;
		GProp[] sel = Activator.fileToData(Activator.getSelectedGProps(viewer.getSelection()));
		if((sel.length == 1) && (sel[0] instanceof PaletteColor)) {
			PaletteColor pc = (PaletteColor)sel[0];
			return pc.isDisposed() ? null : pc;
		}
		return null;
	}

	private void refreshDetails() {
		if((detailsComposite == null) || detailsComposite.isDisposed()) return;
		PaletteColor color = getSelectedPaletteColor();
		// The scheme composite is rebuilt when the selected color changes or when the composite
		// was disposed, and is only refreshed in place otherwise. For example, moving from color A
		// to B disposes A's rows and creates B's, while reselecting A keeps them.
		if((color != selectedColor) || ((schemeValues != null) && schemeValues.isDisposed())) {
			selectedColor = color;
			if((schemeValues != null) && !schemeValues.isDisposed()) schemeValues.dispose();
			schemeValues = null;
			if(color != null) {
				schemeValues = new SchemeValuesComposite(detailsComposite,color,getModuleModel(),this);
				schemeValues.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false));
			}
		} else if(schemeValues != null) {
			schemeValues.refresh();
		}

		memberButton.setEnabled(color != null);
		// The check box always reflects the palette's actual membership, so a failed add or delete
		// is corrected by the refresh that follows it.
		memberButton.setSelection((color != null) && palette.contains(color));
		memberButton.setText(color != null ? "Member of this palette: " + color.getReferencePropName().replaceAll(".*/", "") : "Member of this palette");

		// Lays out the whole second pane, with all and changed set, so that a newly created scheme
		// composite is sized and placed.
		detailsComposite.getParent().layout(true,true);
	}

	private void onMemberToggled() {
		// Works on selectedColor as recorded by the last refreshDetails rather than reading the
		// tree selection again.
		PaletteColor color = selectedColor;
		if((color == null) || color.isDisposed()) return;

		if(memberButton.getSelection()) {
			if(!palette.contains(color)) {
				// The new reference is named after the short name, made unique by the palette (for
				// example "primary"), and points at the full reference name. The add runs through
				// PropHelper with this editor as undo/redo handler; a failure is only logged.
				Atom atom = palette.createUniqueAtom(color.getReferencePropName().replaceAll(".*/", ""));
				String err = PropHelper.doAdd("Add to palette",palette,new ColorReference(atom,color.getReferencePropName()),PaletteEditor.this,true);
				if(err != null) ILog.WARNING(PaletteEditor.class,"Add to palette failed: " + err);
			}
		} else {
			// Deleting removes the palette's reference to the color and never touches the color's
			// own file.
			ColorReference reference = palette.getMember(color);
			if(reference != null) {
				String err = PropHelper.doDelete("Remove from palette",new GProp[] { reference },PaletteEditor.this,null);
				if(err != null) ILog.WARNING(PaletteEditor.class,"Remove from palette failed: " + err);
			}
		}
		refreshDetails();
	}
}
