package com.zaltenex.text;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.jface.TooltipTableViewer;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropErrorItemValue;
import com.galvedor.text.KString;
import com.galvedor.text.KString.Kind;
import com.galvedor.text.KStringException;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Text;

/**
 * Viewer editing support for the text table cells, which also validates the edited text
 * and shows its errors in the cell editor.
 */
public class TEditingSupport extends EditingSupport implements ICellEditorValidator
{
	private final CommonTextActions commonActions;
	private final TTextCellEditor cellEditor;
	private final TextTableEditor textTableEditor;
	private final int columnIndex;

	// The string settings of the edited cell, stored when its value is fetched and used when
	// the new text is validated and set.
	//
	private KString.Type stringType;
	private boolean useTags;
	private Kind stringKind;
	private String originalId;
	private String editedId;

	/**
	 * @param viewer viewer this cell editor is working for
	 * @param columnIndex column of the table, 0 for the text ID column
	 * @param textTableEditor the text table editor
	 */
	TEditingSupport(TooltipTableViewer viewer, int columnIndex, TextTableEditor textTableEditor, CommonTextActions commonActions)
	{
		super(viewer);

		this.columnIndex = columnIndex;
		this.textTableEditor = textTableEditor;
		this.commonActions = commonActions;

		this.cellEditor = new TTextCellEditor(columnIndex, viewer.getTable());
		cellEditor.setValidator(this);

		// Add the text control to the text table editor so it can access the text and build actions.
		//
		textTableEditor.addTextControl(cellEditor.text);
	}

	@Override
	protected void initializeCellEditorValue(CellEditor cellEditor, ViewerCell cell)
	{
		// Identify the edited cell. This is used during the cell editing process to determine
		// the current language table.
		//
		editedId = textTableEditor.getTextID(cell, columnIndex);
		// editedId is set before the super call, because that call reads the value through
		// getValue.
		commonActions.assignTextControl(this.cellEditor.text, (ViewerCell) cell);

		super.initializeCellEditorValue(cellEditor, cell);
	}

	@Override
	protected CellEditor getCellEditor(Object element)
	{
		return cellEditor;
	}

	@Override
	protected boolean canEdit(Object element)
	{
		return element instanceof KStringProp;
	}

	@Override
	protected Object getValue(Object element)
	{
		String input = "";
		String error = null;

		if (editedId != null)
		{
			if (columnIndex == 0)
				input = originalId = editedId;
			else
			{
				// Get the text prop of the edited text table
				//
				EditorTextTable textTable = textTableEditor.getEditedTextTable(columnIndex);
				KStringProp ksp = textTable.getTextProp(editedId);
				KString ks;

				// The cell's settings are stored here and used by isValid and setValue during this
				// edit. They are also saved as the defaults for new strings.
				if (ksp != null && (ks = ksp.getKString()) != null)
				{
					KStringStyledText.setLastKStringUseTags(useTags = ks.usesTagProcessing());
					KStringStyledText.setLastKStringType(stringType = ks.getType());
					stringKind = ks.getKind();

					IPropErrorItem errorItem = ksp.getPropError(null);

					// Input stored with a property error is edited again instead of the last valid
					// string.
					if (errorItem instanceof PropErrorItemValue)
					{
						PropErrorItemValue piv = (PropErrorItemValue) errorItem;

						input = piv.getInput();
						error = errorItem.getMessage();
					}
					else
						input = ks.getRawString();
				}
				else
				{
					// A missing or empty text uses the last settings and CLASSICAL, matching
					// KStringStyledText.updateText.
					useTags = KStringStyledText.getLastKStringUseTags();
					stringType = KStringStyledText.getLastKStringType();
					stringKind = Kind.CLASSICAL;
				}
			}
		}

		showError(error);

		return input;
	}

	private void showError(String error)
	{
		// Null colors restore the control's default colors once an error has cleared.
		Color fore = null;
		Color back = null;

		if (error != null)
		{
			ApplicationUI appUI = ApplicationUI.getInstance();

			fore = appUI.errorForeground;
			back = appUI.errorBackground;
		}

		Text text = cellEditor.text;

		text.setForeground(fore);
		text.setBackground(back);
		text.setToolTipText(error);
	}

	@Override
	protected void setValue(Object element, Object value)
	{
		String source = (String) value;

		if (columnIndex == 0)
		{
			// An unchanged ID needs no rename.
			if (originalId.equals(source))
				return;

			// Renaming a text ID only works when a change occurred
			//
			source = textTableEditor.renameTextID(source);

			if (source != null)
				ILog.SEVERE(getClass(), "Failed renaming text ID: " + source);
		}
		else
		{
			EditorTextTable textTable = textTableEditor.getEditedTextTable(columnIndex);
			KStringProp ksp = textTable.getTextProp(editedId);

			ComplexOperation op = new ComplexOperation("Edit text", textTableEditor, textTableEditor);

			try
			{
				KString ks = KStringEditorKind.create(stringKind, stringType, source, useTags);

				if (ksp == null)
				{
					ksp = new KStringProp(Atom.get(editedId), ks);
					op.addProp(textTable, ksp);
				}
				else
				{
					op.setPropValue(ksp, ks);

					if (ksp.getPropError(null) != null)
						op.removePropError(ksp, null);
				}
			}
			catch (KStringException e)
			{
				if (ksp == null)
				{
					// With no property for this ID yet, an empty one is added so the error and the
					// typed input have something to be attached to.
					KString ks;

					try
					{
						ks = new KString(stringType, "", useTags);
					}
					catch (KStringException impossibleException)
					{
						// Creating an empty string is not expected to fail.
						//
						throw new InternalError("Shouldn't be", impossibleException);
					}

					ksp = new KStringProp(Atom.get(editedId), ks);
					op.addProp(textTable, ksp);
				}

				// The typed source is kept with the error so that getValue returns it for the next
				// edit.
				op.addPropError(ksp, new PropErrorItemValue(source, e.getMessage()));
			}

			PropHelper.executeOperation(textTableEditor.getShell(), op);
		}

		getViewer().update(element, null);
	}

	@Override
	public String isValid(Object value)
	{
		// If we are editing the ID column we do the edit-time validation of the text id,
		// otherwise we validate the KString fragment.
		//
		String result = null;

		if (columnIndex == 0)
		{
			String textId = (String) value;

			result = TextTableEditor.validateTextID(textId);
			showError(result);

			return result;
		}

		try
		{
			KString ks = KStringEditorKind.create(stringKind, stringType, (String) value, useTags);
			// The string is built only to test that it parses.
			ks.dispose();
		}
		catch (KStringException e)
		{
			result = e.getMessage();
		}

		showError(result);

		return null;
	}
}
