/*
 * Shows a modal, resizable SWT dialog for choosing the method name of a field actor on a
 * virtual-space component. The table lists, sorted by collator, the methods JavaHelper returns for
 * the component's class, given the class names of OnVSField and OnVSFieldStatic. Choosing a row
 * copies it into the name field. Every change to that field runs modifyText, which looks the name
 * up through EditorFieldActor and enables OK only when it resolves to a Java method. It also shows
 * the lookup's message or description and sets a tooltip. showDialog blocks in a nested event loop
 * and returns the confirmed name, or null when cancelled.
 */
package com.zaltenex.vs;

import com.zaltenex.ApplicationUI;
import com.zaltenex.java.JavaClass;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.MethodLookup;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.swt.IzToolTip;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.vs.actor.EditorFieldActor;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.Utilities;
import com.galvedor.api.vs.OnVSField;
import com.galvedor.api.vs.OnVSFieldStatic;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.VSComponent;

import java.util.List;

import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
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
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

class FieldActorDialog extends Dialog implements ModifyListener {
	private final ApplicationUI appUi = ApplicationUI.getInstance();
	private final VSComponent component;
	/**
	 * Empty string when no method was given; empty selects the New title and icon and skips
	 * prefilling the name.
	 */
	private final String initialName;
	private IzToolTip tooltip;
	private Shell shell;
	private Button okButton;
	private Text methodNameText;
	/**
	 * Stays null unless confirm runs, so Cancel or closing the window makes showDialog return
	 * null.
	 */
	private String result;
	private CLabel messageLabel;

	/**
	 * Creates a field actor dialog, with specified parent, component and a default method name.
	 * 
	 * @param parent
	 *            the parent shell.
	 * @param component
	 *            the component whose virtual space class provides the methods.
	 * @param initialMethod
	 *            the default method name, or null for a new field actor.
	 */
	FieldActorDialog(Shell parent, VSComponent component, String initialMethod) {
		super(parent, SWT.NONE);
		this.component = component;
		initialName = initialMethod != null ? initialMethod : "";
	}

	String showDialog() {
		createControls();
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

	private void createControls() {
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);

		appUi.center(shell, 600, 700);
		if (initialName.isEmpty()) {
			shell.setText("New Field Actor");
			shell.setImage(appUi.imageNewFieldActor);
		} else {
			shell.setText("Edit Field Actor");
			shell.setImage(appUi.imageEditPen);
		}

		final int s5 = appUi.s5();
		final int s10 = appUi.s10();
		GridLayout layout = new GridLayout(1, true);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		layout.marginTop = 0;
		layout.horizontalSpacing = s10;
		shell.setLayout(layout);

		Composite container = new Composite(shell, SWT.NONE);
		GridLayout containerLayout = new GridLayout(2, false);
		containerLayout.verticalSpacing = s5;
		containerLayout.marginHeight = s10;
		containerLayout.marginWidth = s10;
		containerLayout.horizontalSpacing = s10;
		containerLayout.marginBottom = 0;
		container.setLayout(containerLayout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		GridData labelData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		Label label = new Label(container, SWT.NONE);
		label.setLayoutData(labelData);
		label.setText("Method name:");
		GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		methodNameText = new Text(container, SWT.BORDER);
		methodNameText.setLayoutData(textData);
		methodNameText.addModifyListener(this);

		GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		tableData.verticalIndent = s5;
		Composite layoutContainer = new Composite(container, SWT.NONE);
		layoutContainer.setLayoutData(tableData);
		Table table = new Table(layoutContainer, SWT.FULL_SELECTION | SWT.BORDER | SWT.SINGLE);
		TableColumnLayout tableLayout = new TableColumnLayout();
		layoutContainer.setLayout(tableLayout);
		TableColumn nameColumn = new TableColumn(table, SWT.NONE);
		nameColumn.setAlignment(SWT.LEFT);
		nameColumn.setText("Available methods");
		tableLayout.setColumnData(nameColumn, new ColumnWeightData(100));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// Stays null when the virtual space has no class reference or the reference does not
		// resolve; getAvailableMethods is then called with null.
		IType type = null;
		EditorClassReference classReference = ((EditorVirtualSpace) component.getVirtualSpace()).getClassReference();
		if (classReference != null) {
			JavaClass javaclass = classReference.getReference();
			if (javaclass != null) {
				type = javaclass.getType();
			}
		}
		List<String> items = JavaHelper.getAvailableMethods(type, OnVSField.class.getName(),
				OnVSFieldStatic.class.getName());
		items.sort(Utilities.COLLATOR);
		for (String text : items) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(text);
		}

		// A disabled placeholder row stands in for an empty list, and no selection listener is
		// added, so that row can never be copied into the name field.
		if (table.getItemCount() == 0) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText("(No valid methods found)");
			table.setEnabled(false);
		} else {
			table.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					int index = table.getSelectionIndex();
					if (index >= 0) {
						methodNameText.setText(table.getItem(index).getText());
					}
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					// Double-click or Enter on a row confirms only while OK is enabled, that is,
					// while the current name resolves to a method.
					if (okButton.isEnabled()) {
						confirm();
					}
				}
			});
		}
		// Packing gives the table's natural height, which is clamped to between cx(100) and
		// cx(500). A packed height below cx(100) gets heightHint cx(100); a height inside the
		// range leaves the hint unset, so the layout decides.
		table.pack();
		Point tableSize = table.getSize();
		int min = appUi.cx(100);
		int max = appUi.cx(500);
		if (tableSize.y < min) {
			tableData.heightHint = min;
		} else if (tableSize.y > max) {
			tableData.heightHint = max;
		}

		tableData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		tableData.verticalIndent = s5;
		messageLabel = new CLabel(container, SWT.NONE);
		messageLabel.setLayoutData(tableData);
		// Hidden until modifyText has a message or description to show.
		messageLabel.setVisible(false);
		tooltip = new IzToolTip(messageLabel);

		textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		textData.verticalIndent = 10;
		Composite line = new LineWidget(shell, true, SWT.NONE, 1);
		line.setLayoutData(textData);

		GridLayout buttonsLayout = new GridLayout(2, true);
		buttonsLayout.marginBottom = s10;
		buttonsLayout.marginTop = s10;
		buttonsLayout.verticalSpacing = 0;
		buttonsLayout.marginHeight = 0;
		buttonsLayout.marginRight = s5;
		final Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		buttons.setLayout(buttonsLayout);
		GridData buttonData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		buttonData.widthHint = appUi.cx(80);
		okButton = new Button(buttons, SWT.PUSH);
		okButton.setEnabled(false);
		shell.setDefaultButton(okButton);
		okButton.setLayoutData(buttonData);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, event -> confirm());

		Button cancelButton = new Button(buttons, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, event -> {
			shell.dispose();
		});

		// setText fires modifyText, so this must run after okButton, messageLabel and tooltip
		// exist; an existing name is thus checked as soon as the dialog opens.
		if (!initialName.isEmpty()) {
			methodNameText.setText(initialName);
		}
	}

	private void confirm() {
		// Takes the field text as it stands; OK and double-click reach this only while that text
		// resolves to a method.
		result = methodNameText.getText();
		shell.dispose();
	}

	@Override
	public void modifyText(ModifyEvent e) {
		String methodName = methodNameText.getText();
		// Builds a temporary field actor with Atom.SYSTEM and the typed name just to run its
		// lookup against the component. A null result is replaced with a MethodLookup whose
		// message says the component is not in a project.
		MethodLookup editor = new EditorFieldActor(Atom.SYSTEM, methodName).lookup((GProp) component);
		if (editor == null) {
			editor = new MethodLookup("Cannot look up the method: the component is not in a project");
		}
		// OK depends only on the lookup finding an IMethod; a message may still come with a
		// successful lookup.
		boolean success = editor.element instanceof IMethod;
		okButton.setEnabled(success);

		ApplicationUI appUi = ApplicationUI.getInstance();
		String msg = editor.msg;
		boolean visible = true;
		// A lookup message wins, with a warning icon if the method was found and an error icon if
		// not. Otherwise the description from the Java code is shown with an info icon. With
		// neither, the label is hidden.
		if (msg == null) {
			msg = editor.description;
			if (msg == null) {
				visible = false;
			} else {
				msg = "Description from Java code: " + msg;
				messageLabel.setImage(appUi.imageInformationCircle);
			}
		} else {
			messageLabel.setImage(success ? appUi.imageWarning : appUi.imageError);
		}
		messageLabel.setVisible(visible);
		messageLabel.setText(msg);
		// A resolved member gets a tooltip built from the Java member itself; anything else falls
		// back to the message text.
		if (editor.element instanceof IMember) {
			tooltip.setJavaMember((IMember) editor.element);
		} else {
			tooltip.setText(msg, SWT.NONE);
		}
	}

}
