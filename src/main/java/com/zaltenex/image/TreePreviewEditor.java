package com.zaltenex.image;

import com.zaltenex.Activator;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.swt.IzFilter;
import com.galvedor.event.GEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.swt.CustomSashForm;

import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;

/**
 * An editor showing the edited container and its children in a tree on the left (its context menu offers the
 * children the selected container may hold; hovering an element shows its tooltip), and on the right the
 * properties of the selected element, below its preview when the editor has one. The preview is rebuilt when the
 * selection or the content changes.
 */
public abstract class TreePreviewEditor extends PropEditorPart {
	protected FilteredCommonViewer viewer;
	private final PropertyEditorSetup setup;
	private final boolean withPreview;
	private PropertyEditor propertyEditor;
	private ScrolledComposite previewScroll;
	private Composite preview;
	private GProp<?> previewed;
	private boolean refreshPending;

	/**
	 * @param editedClass the class of the edited container
	 * @param setup       the setup of the property rows
	 * @param withPreview true to show previews ({@link #createPreview})
	 */
	protected TreePreviewEditor(Class<?> editedClass, PropertyEditorSetup setup, boolean withPreview) {
		super(editedClass);
		this.setup = setup;
		this.withPreview = withPreview;
	}

	/** Create the preview of an element of the tree in parent (a composite with a fill layout); none by default. */
	protected void createPreview(GProp<?> prop, Composite parent) {
	}

	@Override
	protected void initEditor(PropCnr propCnr) throws PartInitException {
		// The tree shows editedPropCnr; nothing else to take.
	}

	@Override
	protected void createEditorComposite(Composite parent) {
		parent.setLayout(new FillLayout());
		CustomSashForm splitter = new CustomSashForm(parent, SWT.SMOOTH | SWT.HORIZONTAL);
		Composite left = new Composite(splitter, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = layout.marginHeight = layout.verticalSpacing = 0;
		left.setLayout(layout);
		IzFilter filter = new IzFilter(left);
		filter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		viewer = createFilteredCommonViewer(left, SWT.FULL_SELECTION | SWT.MULTI, filter);
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		registerViewer(viewer, 0, new NewChildContributor(this));
		Object root = editedPropCnr instanceof IPropDesigner d && d.getDesigner() != null ? d.getDesigner() : editedPropCnr;
		viewer.getFilterInstance().addUnfiltered(root);
		viewer.setInput(new Object[] { root });
		viewer.expandAll();
		ViewerToolTipSupport.enableFor(viewer);

		CustomSashForm right = new CustomSashForm(splitter, SWT.SMOOTH | SWT.VERTICAL);
		if (withPreview) {
			previewScroll = new ScrolledComposite(right, SWT.H_SCROLL | SWT.V_SCROLL);
			previewScroll.setExpandHorizontal(true);
			previewScroll.setExpandVertical(true);
		}
		try {
			propertyEditor = new PropertyEditor(this, right, setup);
		} catch (Exception e) {
			throw new InternalError("Cannot create properties", e);
		}
		if (withPreview)
			right.setWeights(1, 1);
		splitter.setWeights(2, 3);
		// Selecting the root (a selection event) shows its properties and its preview.
		viewer.setSelection(new StructuredSelection(root));
		refreshPreview(false);
	}

	@Override
	protected void performPrint() {
		// The definitions have no printed form.
	}

	@Override
	protected void selectionChangedEx(SelectionChangedEvent e) {
		super.selectionChangedEx(e);
		if (propertyEditor != null && !propertyEditor.isDisposed())
			propertyEditor.setViewerEditedProperties(viewer);
		refreshPreview(false);
	}

	/** Collapses a burst of changes into one refresh of the tree and the preview on the display thread. */
	@Override
	protected void onEditedPropertyChangedForVerify(GEvent event) {
		synchronized (this) {
			if (refreshPending)
				return;
			refreshPending = true;
		}
		Display.getDefault().asyncExec(() -> {
			synchronized (this) {
				refreshPending = false;
			}
			if (!isDisposed()) {
				viewer.refresh();
				refreshPreview(true);
			}
		});
	}

	/** Show the preview of the single selected element (else of the edited container); force rebuilds it unchanged. */
	private void refreshPreview(boolean force) {
		if (previewScroll == null || previewScroll.isDisposed())
			return;
		GProp<?>[] selected = Activator.fileToData(Activator.getSelectedGProps(viewer.getSelection()));
		GProp<?> prop = selected.length == 1 ? selected[0] : editedPropCnr;
		if (prop == previewed && !force)
			return;
		previewed = prop;
		if (preview != null)
			preview.dispose();
		preview = new Composite(previewScroll, SWT.NONE);
		preview.setLayout(new FillLayout());
		if (!prop.isDisposed())
			createPreview(prop, preview);
		previewScroll.setContent(preview);
		previewScroll.setMinSize(preview.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		preview.layout(true, true);
	}
}
