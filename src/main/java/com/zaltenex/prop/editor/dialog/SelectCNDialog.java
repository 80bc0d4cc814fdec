/*
 * Shows a modal tree dialog for picking one element from a navigator model, or from the workspace
 * root when no model is given, with a text filter and expand/collapse tools. The selected field
 * holds both the starting selection and the result. The viewer's selection listener keeps it up to
 * date and enables OK only for an element the validator accepts. OK, Enter and double-click all go
 * through confirmSelection, which disposes the shell only while OK is enabled. Cancel and closing
 * the window clear selected, so open() returns null.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.TreeItemNavigatorPresentation;
import com.zaltenex.swt.IExpandFilterObject;
import com.zaltenex.swt.IValidateSelection;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.swt.ViewerToolbar;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;

/**
 * The SWT.Close listener and both buttons write selected, and open() reads it after the loop ends.
 */
public class SelectCNDialog extends Dialog {

	private Shell shell;

	private final Image image;
	private final Object input;
	private final ViewerFilter viewerFilter;
	private final int expandLevel;
	private final IExpandFilterObject expandFilter;

	private Button okButton;
	private FilteredCommonViewer viewer;
	private Object selected;
	private IValidateSelection selectionValidator;
	private TreeItemNavigatorPresentation navigatorPresentation;

	/** 
	 * @param parent			parent shell
	 * @param title				dialog title
	 * @param image				dialog image
	 * @param input				navigator tree model
	 * @param viewerFilter		(optional) filter on elements in tree
	 * @param selected			currently selected element (null if none)
	 * @param expandLevel		initial expand level
	 * @param expandFilter		used to limit expanding
	 * @param selectionValidator filter for selection
	 * @param navigatorPresentation	if non null, selected after the tree is shown
	 */
	public SelectCNDialog(Shell parent, String title, Image image, 
			Object input, 
			ViewerFilter viewerFilter, 
			Object selected,
			int expandLevel,
			IExpandFilterObject expandFilter, 
			IValidateSelection selectionValidator, 
			TreeItemNavigatorPresentation navigatorPresentation) {
		super(parent, SWT.NONE);		
		this.image = image;
		this.input = input;		
		this.viewerFilter = viewerFilter;
		this.selected = selected;
		this.expandLevel = expandLevel;
		this.expandFilter = expandFilter;
		this.selectionValidator = selectionValidator;
		this.navigatorPresentation = navigatorPresentation;
		setText(title);
	}

	/**
	 * OK disposes the shell directly, which sends no SWT.Close event, so the chosen element
	 * survives until it is returned here.
	 */
	public Object open() {
		createControls();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep ();
		}
		return selected;
	}

	private void createControls() {
		ApplicationUI istudio = ApplicationUI.getInstance();		
		String title = getText();
		shell = new Shell(getParent(), 
				SWT.PRIMARY_MODAL 
				| SWT.RESIZE 
				| SWT.DIALOG_TRIM);
		shell.setText(title);
		shell.setImage(image);
		// Closing the window or pressing Escape counts as Cancel.
		shell.addListener(SWT.Close, event -> selected = null);
		istudio.center(shell, this.getClass().getName() + "-" + title, null, 450, 800);
		GridLayout layout = new GridLayout(1, true);
		layout.marginTop = 0;    	
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;    	
		shell.setLayout(layout);   

		Composite pane = new Composite(shell,SWT.NONE);
		// The grid has three columns: filter label, filter field and toolbar. The tree spans all
		// three below them.
		GridLayout paneGrid = new GridLayout(3, false);    	
		paneGrid.marginWidth = 10;
		paneGrid.marginHeight = 10;
		pane.setLayout(paneGrid);
		GridData paneLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		pane.setLayoutData(paneLayoutData);

		Label filterLabel = new Label(pane, SWT.NONE);
		filterLabel.setText("&Filter");
		filterLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		IzFilter filter = new IzFilter(pane, null);
		filter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		ViewerToolbar tb = new ViewerToolbar(pane, SWT.FLAT | SWT.RIGHT);
		tb.toolBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		viewer = new FilteredCommonViewer(pane, SWT.SINGLE | SWT.BORDER, filter);
		if (viewerFilter != null)
			viewer.setFilters(viewerFilter);

		viewer.addSelectionChangedListener(event -> {
				StructuredSelection selection = (StructuredSelection) event.getSelection();
				selected = selection.isEmpty() ? null : selection.getFirstElement();
				// An element the validator rejects is still stored in selected, but OK stays
				// disabled, so it cannot be confirmed.
				okButton.setEnabled(selected != null && selectionValidator.isAccepted(selected));
		});
		
		// A double-click is subject to the same OK-enabled check as the button.
		viewer.addDoubleClickListener(e -> confirmSelection());
		// A null input falls back to the workspace root.
		viewer.setInput(input != null ? input : ResourcesPlugin.getWorkspace().getRoot());
		viewer.expandToLevel(expandLevel);
		
		// After the initial expansion, any expanded DesignerProp that the filter rejects is
		// collapsed again. Other element types stay expanded.
		if (expandFilter != null) {
			for (Object i : viewer.getExpandedElements()) {
				if (i instanceof DesignerProp && !expandFilter.shouldExpand(i))
					viewer.setExpandedState(i, false);
			}
		}

		Tree tree = viewer.getTree();
		GridData treeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		treeLayoutData.verticalIndent = 5;		
		tree.setLayoutData(treeLayoutData);
		ViewerToolTipSupport.enableFor(viewer);
		tb.createExpandAll(viewer);
		tb.createCollapseAll(viewer);

		LineWidget divider = new LineWidget(shell, true, SWT.NONE, 1);
		divider.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite compOK = new Composite(shell, SWT.NONE);
		compOK.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		GridLayout gridLayout = new GridLayout(2, true);
		gridLayout.marginTop = 10;
		gridLayout.marginBottom = 10;
		gridLayout.marginHeight = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginRight = 5;
		compOK.setLayout(gridLayout);

		okButton = new Button(compOK, SWT.PUSH);
		okButton.setEnabled(false);
		shell.setDefaultButton(okButton);

		GridData okLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		okLayoutData.widthHint = istudio.cx(80);
		okButton.setLayoutData(okLayoutData);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, event -> confirmSelection());
		Button cancelButton = new Button(compOK, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, event -> { 
			selected = null;
			shell.dispose();
		});
		// setSelection fires the listener above, which sets selected and enables OK. A
		// preselection the validator rejects is dropped, so the dialog starts with nothing
		// selected.
		if (selected != null && selectionValidator.isAccepted(selected)) 
			viewer.setSelection(new StructuredSelection(selected), true);
		else
			selected = null;
		tree.setFocus();
		
		// This runs after the preselection and replaces it. The listener checks the new element
		// against the validator again.
		if (navigatorPresentation != null) {
			viewer.setSelection(new StructuredSelection(navigatorPresentation), true);
		}
	}

	/**
	 * Uses OK's enabled state as the single test, so a double-click on a rejected element does
	 * nothing.
	 */
	private void confirmSelection() {
		if (okButton.isEnabled()) 
			shell.dispose();
	}
}
