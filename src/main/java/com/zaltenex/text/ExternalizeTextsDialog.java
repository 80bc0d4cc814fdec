/*
 * The constructor collects the texts that can be externalized from the selection and proposes for
 * each a text ID unique among the table's entries and the other proposals. The dialog lists them
 * in a checkbox table with an editable ID column. Each check change or ID edit runs validation
 * again, which shows the first problem and disables OK. On OK, one ComplexOperation adds a new
 * table entry per checked text and gives the component a tag pointing to it. The operation runs
 * with the panel editor.
 */
package com.zaltenex.text;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.PanelEditor;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.prop.Atom;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Moves the literal texts of panel components into a text table: each checked text becomes an entry of the table
 * under its text ID, and the component's property gets a tag referring to that entry, in one undoable step.
 */
public class ExternalizeTextsDialog extends Dialog
{
	/** A text of a component that can be externalized, with the ID it gets. */
	static final class Entry
	{
		final KStringProp prop;
		/**
		 * Edited in the first column, where the new value is trimmed before it is stored.
		 */
		String textID;

		Entry(KStringProp prop)
		{
			this.prop = prop;
		}
	}

	private final EditorTextTable textTable;
	private final PanelEditor editor;
	private final List<Entry> entries = new ArrayList<>();
	private CheckboxTableViewer viewer;
	private Label messageLabel;

	/**
	 * @param selection the designer elements (DesignerProp) of the components whose texts are offered
	 */
	public ExternalizeTextsDialog(Shell shell, EditorTextTable textTable, List<?> selection, PanelEditor editor)
	{
		super(shell);
		this.textTable = textTable;
		this.editor = editor;
		setShellStyle(getShellStyle() | SWT.RESIZE);
		// The names of existing entries seed the set, and each proposal is added to it. Example:
		// with "label_text" already present, two texts proposing it get "label_text_2" and
		// "label_text_3".
		Set<String> used = new HashSet<>();
		for (KStringProp p : textTable.getProps(KStringProp.class))
			used.add(p.getPropName());
		for (KStringProp p : getTexts(selection)) {
			Entry e = new Entry(p);
			e.textID = uniqueID(defaultID(p), used);
			used.add(e.textID);
			entries.add(e);
		}
	}

	/** @return true when the selection holds a text that can be externalized */
	public static boolean canExternalizeTexts(List<?> selection)
	{
		return !getTexts(selection).isEmpty();
	}

	/** The literal texts below the selected elements: not empty and not only a tag referring to another text. */
	static List<KStringProp> getTexts(List<?> selection)
	{
		ArrayList<KStringProp> texts = new ArrayList<>();
		for (Object o : selection) {
			// Accepts a DesignerProp, through its container, or a PropCnr directly. Anything else
			// is skipped.
			PropCnr cnr = o instanceof DesignerProp d ? d.getPropCnr() : o instanceof PropCnr c ? c : null;
			if (cnr != null && !cnr.isDisposed())
				for (KStringProp p : cnr.getAllProps(KStringProp.class))
					if (isExternalizable(p.getKString()) && !texts.contains(p))
						texts.add(p);
		}
		return texts;
	}

	static boolean isExternalizable(KString ks)
	{
		String raw = ks != null ? ks.getRawString() : null;
		// Example: "{#greeting}" with tag processing is skipped as a plain reference. "Hello
		// {#name}" is kept, and so is "{#greeting}" without tag processing.
		return raw != null && !raw.isBlank() && !(ks.usesTagProcessing() && raw.trim().matches("\\{#[^{}]+\\}"));
	}

	/** The ID proposed for a text: the name of its component and of its property, as a valid text ID. */
	static String defaultID(KStringProp p)
	{
		PropCnr parent = p.getParent();
		// Example: component "button1" with property "text" gives "button1_text".
		String name = (parent != null ? parent.getPropName() + "_" : "") + p.getPropName();
		StringBuilder b = new StringBuilder();
		for (char c : name.toCharArray())
			b.append(Character.isLetterOrDigit(c) || "_.-$".indexOf(c) >= 0 ? c : '_');
		// An empty name, or one starting with a digit, '.', '-' or '$', gets a leading underscore.
		// Example: "1st" becomes "_1st".
		if (b.length() == 0 || !(Character.isLetter(b.charAt(0)) || b.charAt(0) == '_'))
			b.insert(0, '_');
		return b.toString();
	}

	static String uniqueID(String base, Set<String> used)
	{
		String id = base;
		// Suffixes start at 2, and the first free ID wins.
		for (int i = 2; used.contains(id); i++)
			id = base + "_" + i;
		return id;
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText("Externalize texts to " + textTable.getReferencePropName());
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);
		new Label(area, SWT.WRAP).setText("The checked texts are moved to the text table \"" + textTable.getReferencePropName()
			+ "\" under their text ID (double-click to change it); the components then refer to them.");
		Composite tableComposite = new Composite(area, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 700;
		data.heightHint = 300;
		tableComposite.setLayoutData(data);
		TableColumnLayout layout = new TableColumnLayout();
		tableComposite.setLayout(layout);
		viewer = CheckboxTableViewer.newCheckList(tableComposite, SWT.BORDER | SWT.FULL_SELECTION);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		// Every row's ID is editable. One TextCellEditor is created on first use and reused for
		// all rows.
		column(layout, "Text ID", 25, e -> e.textID).setEditingSupport(new EditingSupport(viewer) {
			private CellEditor cellEditor;

			@Override
			protected CellEditor getCellEditor(Object element)
			{
				if (cellEditor == null)
					cellEditor = new TextCellEditor(viewer.getTable());
				return cellEditor;
			}

			@Override
			protected boolean canEdit(Object element)
			{
				return true;
			}

			@Override
			protected Object getValue(Object element)
			{
				return ((Entry) element).textID;
			}

			@Override
			protected void setValue(Object element, Object value)
			{
				((Entry) element).textID = ((String) value).trim();
				viewer.update(element, null);
				validate();
			}
		});
		// Property names are shown relative to the edited panel.
		column(layout, "Property", 25, e -> e.prop.getRelativePropName(editor.getEditedPanel()));
		column(layout, "Text", 50, e -> e.prop.getKString().getRawString());
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setInput(entries);
		// All texts start checked, so the first validation covers every proposal.
		viewer.setAllChecked(true);
		viewer.addCheckStateListener(e -> validate());
		messageLabel = new Label(area, SWT.NONE);
		messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return area;
	}

	private TableViewerColumn column(TableColumnLayout layout, String title, int weight, java.util.function.Function<Entry, String> text)
	{
		TableViewerColumn c = new TableViewerColumn(viewer, SWT.NONE);
		c.getColumn().setText(title);
		layout.setColumnData(c.getColumn(), new ColumnWeightData(weight));
		c.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element)
			{
				return text.apply((Entry) element);
			}
		});
		return c;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		super.createButtonsForButtonBar(parent);
		// Validation runs once here, because the OK button exists only after the button bar has
		// been created.
		validate();
	}

	/** @return the error of the checked entries (an invalid or repeated text ID, none checked), or null */
	static String validate(List<Entry> checked, EditorTextTable table)
	{
		// Returns the first failure, in this order: nothing checked, an ID refused by
		// TextTableEditor.validateTextID, then an ID repeated among the checked texts or already
		// in the table.
		if (checked.isEmpty())
			return "No text is checked";
		Set<String> ids = new HashSet<>();
		for (Entry e : checked) {
			String error = TextTableEditor.validateTextID(e.textID);
			if (error != null)
				return e.textID + ": " + error;
			if (!ids.add(e.textID) || table.getProp(e.textID) != null)
				return "The text ID \"" + e.textID + "\" is already used";
		}
		return null;
	}

	private List<Entry> getChecked()
	{
		ArrayList<Entry> checked = new ArrayList<>();
		for (Object o : viewer.getCheckedElements())
			checked.add((Entry) o);
		return checked;
	}

	private void validate()
	{
		String error = validate(getChecked(), textTable);
		// The guards let validation run before the label or the OK button has been created.
		if (messageLabel != null && !messageLabel.isDisposed())
			messageLabel.setText(error != null ? error : "");
		if (getButton(IDialogConstants.OK_ID) != null)
			getButton(IDialogConstants.OK_ID).setEnabled(error == null);
	}

	@Override
	protected void okPressed()
	{
		List<Entry> checked = getChecked();
		// Checks the same list the operation will use again; an invalid list leaves the dialog
		// open.
		if (validate(checked, textTable) != null)
			return;
		ComplexOperation op = new ComplexOperation("Externalize texts", null, editor);
		try {
			for (Entry e : checked) {
				KString ks = e.prop.getKString();
				// The new entry takes the component's original KString, so its type and tag
				// processing carry over.
				KStringProp text = new KStringProp(Atom.get(e.textID), ks);
				op.addProp(textTable, text);
				// The component keeps its text type but now holds only the reference tag, with tag
				// processing on.
				op.setPropValue(e.prop, new KString(ks.getType(), "{#" + text.getReferencePropName() + "}", true));
			}
		}
		catch (KStringException e) {
			// A tag built from a validated ID is expected to parse, so a failure here is treated
			// as an internal error.
			throw new InternalError("A text tag does not parse", e);
		}
		// The dialog closes only when executeOperation returns null; otherwise it stays open.
		if (PropHelper.executeOperation(getShell(), op) == null)
			super.okPressed();
	}
}
