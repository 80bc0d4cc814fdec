/*
 * Shows a modal dialog for choosing a device-match name. All `DeviceMatch` entries appear in a
 * sortable, filterable two-column table. Selecting a row copies its name into the text field, and
 * double-clicking or OK accepts the field. OK is enabled only while the text differs from the
 * initial name. `runModal` builds the shell and spins the event loop until it is disposed. It then
 * returns the accepted name, or null after Cancel or closing the window.
 */
package com.zaltenex.selector;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.EndNodeTextFilter;
import com.zaltenex.navigator.StringMapPropContentProvider;
import com.zaltenex.navigator.StringMapPropLabelProvider;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.galvedor.prop.Atom;
import com.galvedor.prop.StringMapProp;
import com.galvedor.selector.DeviceMatch;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.WidgetSelected;

import java.util.Map;
import java.util.Set;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

class DeviceMatchDialog extends Dialog implements ModifyListener {

	/**
	 * The name shown at opening, which is also the baseline that decides whether OK is enabled.
	 */
	private final String initialName;
	private Shell shell;
	private Button okButton;
	/**
	 * Set only by `okPressed`; it stays null when the dialog is cancelled or closed by the window
	 * trim.
	 */
	private String result;
	private Text nameText;

	private TableViewer deviceViewer;
	private Composite contentComposite;
	
	DeviceMatchDialog(Shell parent, String initialName) {
		super(parent, SWT.NONE);
		this.initialName = initialName;
	}

	/**
	 * Blocks in a nested event loop until the shell is disposed, so it must run on the display's
	 * UI thread.
	 */
	String runModal() {
		buildShell();
		
		shell.open();
		shell.layout();

		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return result;
	}

	private void buildShell() {
		  ApplicationUI app = ApplicationUI.getInstance();
		  // `PRIMARY_MODAL` blocks input to the parent shell only while the dialog is open.
		  shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
		  shell.setText("Device match");
		  shell.setImage(app.getImage("devices.gif"));

		  app.center(shell, 600, 800);

	    // The outer layout has no margins; padding comes from the content composite's 10-pixel
	    // margins. The separator line and button bar sit directly in the shell.
	    GridLayout layout = new GridLayout(1, true);
	    layout.marginTop = 0;
	    layout.horizontalSpacing = 0;
	    layout.verticalSpacing = 0;
	    layout.marginWidth = 0;
	    layout.marginHeight = 0;
	    shell.setLayout(layout);
	    
	    contentComposite = new Composite(shell, SWT.NONE);
	    // Three columns: labels take the first, the fields span the other two, and the table spans
	    // all three.
	    layout = new GridLayout(3, false);
		  layout.marginWidth = 10;
		  layout.marginHeight = 10;
		  contentComposite.setLayout(layout);
	    contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		  Label l;
		  
		  GridData data;
		  l = new Label(contentComposite, SWT.NONE);
		  l.setText("&Name:");
		  l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		  
		  data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		  // The bordered composite with `FillLayout` supplies the border around the borderless
		  // text field.
		  Composite textPlaceholder = new Composite(contentComposite, SWT.BORDER);
		  textPlaceholder.setLayoutData(data);
		  textPlaceholder.setLayout(new FillLayout());

		  nameText = new Text(textPlaceholder, SWT.NONE);
		  nameText.setMessage("type \"name\" from list below for device match");

		  l = new Label(contentComposite, SWT.NONE);
		  l.setText("&Filter:");
		  l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		  IzFilter filterText = new IzFilter(contentComposite, null);
		  filterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		  // Device table with name and value columns

		  data = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		  data.verticalIndent = 10;
		  // A dedicated composite is needed because `TableColumnLayout` must be the layout of the
		  // table's parent, with the table as its only child.
		  final Composite propComposite = new Composite(contentComposite, SWT.NONE);
		  propComposite.setLayoutData(data);

		  // Setup device table
		  deviceViewer = new TableViewer(propComposite, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
	    final Table table = deviceViewer.getTable();

	    final TableColumnLayout tableColumnLayout = new TableColumnLayout();
		  propComposite.setLayout(tableColumnLayout);

      TableColumn nameColumn = new TableColumn(table, SWT.NONE);
      nameColumn.setAlignment(SWT.LEFT);
      nameColumn.setText("Name");
      // The weights 20 and 80 split the table width between the name and value columns.
      tableColumnLayout.setColumnData(nameColumn, new ColumnWeightData(20));

      TableColumn tableColumn = new TableColumn(table, SWT.LEFT);
      tableColumn.setAlignment(SWT.LEFT);
      tableColumn.setText("Value");
      tableColumnLayout.setColumnData(tableColumn, new ColumnWeightData(80));
      
      table.setHeaderVisible(true);
      table.setLinesVisible(true);
      // The sorter is installed first, and the table then starts sorted ascending by name.
      SWTHelper.addTableSorter(table);
      table.setSortColumn(nameColumn);
      table.setSortDirection(SWT.UP);

      // Each value is prefixed with its family when one exists. For example, a key with family "F"
      // and value "v" is shown as "F: v", and without a family simply as "v".
      StringMapProp stringMapProp = new StringMapProp(Atom.SYSTEM);
      Set<Map.Entry<String, String>> set = DeviceMatch.getMap().entrySet();
			for (Map.Entry<String, String> entry : set) {
        String family = DeviceMatch.getFamily(entry.getKey());
				stringMapProp.getHashMap().put(entry.getKey(), family != null ? family+": " + entry.getValue() : entry.getValue());
			}

		  // Double-clicking goes through `okPressed`, so it only accepts while OK is enabled.
		  deviceViewer.addDoubleClickListener(e->{
      	okPressed();
      });

		  deviceViewer.setContentProvider(new StringMapPropContentProvider());
		  deviceViewer.setLabelProvider(new StringMapPropLabelProvider(stringMapProp));
		  
      EndNodeTextFilter nodeFilter = new EndNodeTextFilter(deviceViewer, filterText);
      // Column 1 is the value column, so the filter matches value text (including any family
      // prefix), not names.
      nodeFilter.setFilterColumn(1);
      deviceViewer.setFilters(nodeFilter);
		  
	  	deviceViewer.setInput(stringMapProp);
		  
		  deviceViewer.addSelectionChangedListener(event->{
		  	// Copy the selected device name into the name field
	      int index = table.getSelectionIndex();
		    if(index >= 0) {
		    	int si = index;
		    	nameText.setText(table.getItem(si).getText(0));
		    }
		  });
		  table.setFocus();

		  // Trim line
      new LineWidget(shell, true, SWT.NONE, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		  // Button bar

		  final Composite buttonComposite = new Composite(shell, SWT.NONE);
		  buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		  
		  layout = new GridLayout(2, true);
		  layout.marginTop = 10;
		  layout.marginBottom = 10;
		  layout.marginHeight = 0;
		  layout.verticalSpacing = 0;
		  layout.marginRight = 5;
		  buttonComposite.setLayout(layout);

		  okButton = new Button(buttonComposite, SWT.PUSH);
		  okButton.setEnabled(false);
		  shell.setDefaultButton(okButton);
		  data = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		  data.widthHint = 80;
		  okButton.setLayoutData(data);
		  okButton.setText("OK");
		  okButton.addSelectionListener(new WidgetSelected(e -> {
  			okPressed();
		  }));

		  Button cancelButton = new Button(buttonComposite, SWT.PUSH);
		  cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		  cancelButton.setText("Cancel");
		  cancelButton.addSelectionListener(new WidgetSelected(e -> {
		  	result = null;
        shell.dispose();
		  }));
		  
		  // Select initial name
      if(initialName != null && deviceViewer != null) {
        // Selecting the initial name triggers the selection listener before the modify listener
        // exists, so the OK button stays disabled.
        deviceViewer.setSelection(new StructuredSelection(initialName), true);
      }
      
      if(initialName != null) {
      	nameText.setText(initialName);
      }

      // For OK status
		  nameText.addModifyListener(this);
	}

	protected void okPressed() {
  	// This guard keeps a double-click from accepting an unchanged name.
  	if (okButton.isEnabled()) {
  		result = nameText.getText();
	    shell.dispose();
  	}
	}

	@Override
	public void modifyText(ModifyEvent event) {
  	// Any text other than the initial name enables OK, including an empty field. With a null
  	// initial name, any text enables it. With initial "a", typing "ab" enables OK and deleting
  	// back to "a" disables it.
  	okButton.setEnabled(!nameText.getText().equals(initialName));
	}

}
