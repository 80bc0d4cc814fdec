/*
 * Edits a family of text tables side by side: collectTables gathers the top base table and every
 * table derived from it, refreshRows merges their texts by ID into one row list, and each language
 * column reads and edits one table of that list. Every change made here (new, renamed, deleted,
 * retyped or translated texts) goes through a ComplexOperation run by PropHelper.executeOperation,
 * so it can be undone. A listener on every table of the family schedules a deferred row refresh on
 * the UI thread, and records which other tables changed so the editor stays dirty and doSave
 * writes them before the edited table. The package-private methods work on the cell last passed to
 * getTextID, so that call has to come first.
 */
package com.zaltenex.text;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.ContainerSelection;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.jface.PartAction;
import com.zaltenex.jface.TooltipTableViewer;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.text.prop.EditorTextTable;
import com.zaltenex.translate.EditorTranslationEngine;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemValue;
import com.galvedor.prop.TextTable;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.translate.Translation;
import com.galvedor.translate.TranslationEngine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;

/**
 * The text-table editor: a row per text ID, column 0 the ID, then one column per language: the opened table's base
 * (the table it ultimately derives from) and every table derived from it. Cells are edited in place; missing texts of
 * the derived tables can be translated by the translation engine.
 */
public class TextTableEditor extends PropEditorPart implements IComplexOperationSelection
{
	public static final String ID = TextTableEditor.class.getName();

	/**
	 * The opened table, set in initEditor; it is not always the first column, because columns
	 * start at the top base of its family.
	 */
	private EditorTextTable textTable;
	/**
	 * Column order of the language columns: column c (from 1) shows editorTables.get(c - 1), so
	 * index 0 is the top base table.
	 */
	private final ArrayList<EditorTextTable> editorTables = new ArrayList<>();
	/**
	 * One row per distinct text ID; the viewer's input is an array copy of this list, and a row is
	 * the prop of the first table holding that ID.
	 */
	private final ArrayList<KStringProp> rows = new ArrayList<>();
	private TooltipTableViewer viewer;
	private TextTableLabelProvider labelProvider;
	private CommonTextActions textActions;
	private IzFilter idFilter, textFilter;
	private Font italicFont;
	/**
	 * Set by getTextID and read by renameTextID and changeTextType, so it always names the row of
	 * the last cell asked for.
	 */
	private String editedTextID;
	/**
	 * Guarded by synchronized (this); it folds a burst of table events into a single queued
	 * refresh.
	 */
	private boolean refreshPending;
	/** The tables of the family other than the edited one whose texts changed since the last save. */
	private final Set<EditorTextTable> changedTables = ConcurrentHashMap.newKeySet();

	/**
	 * Structural events only queue a refresh; the verify check below is separate from the event
	 * ID, so one event can both refresh and mark its table changed.
	 */
	private final EventListener tableListener = event -> {
		switch (event.getEventID()) {
		case GEvent.ADDED, GEvent.REMOVED, GEvent.NAME, GEvent.REORDER, GEvent.MOVE, GEvent.REPLACED, GEvent.RELOAD, GEvent.DISPOSE:
			scheduleRefresh();
		}
		if (event.isVerifyEvent())
			onTableChanged(event.getSource());
	};

	public TextTableEditor()
	{
		super(EditorTextTable.class);
	}

	/**
	 * A text ID is a property name that a text tag can refer to: a letter or '_' first, then letters, digits and
	 * {@code _ . - $}.
	 *
	 * @return the error message, null when the ID is valid
	 */
	public static String validateTextID(String textId)
	{
		// Null and empty are rejected first, so charAt(0) below cannot fail.
		if (textId == null || textId.isEmpty())
			return "The text ID is empty";
		char c = textId.charAt(0);
		// Character.isLetter accepts any Unicode letter: "_a" and "été" pass, "1abc" fails here.
		if (!Character.isLetter(c) && c != '_')
			return "A text ID must start with a letter or '_'";
		for (int i = 1; i < textId.length(); i++) {
			c = textId.charAt(i);
			// Example: "menu.open-$1" is valid; "a b" returns "Invalid character ' ' in the text
			// ID".
			if (!Character.isLetterOrDigit(c) && "_.-$".indexOf(c) < 0)
				return "Invalid character '" + c + "' in the text ID";
		}
		return null;
	}

	@Override
	protected void initEditor(PropCnr propCnr) throws PartInitException
	{
		// The container of this editor is taken as an EditorTextTable; columns and rows are built
		// later, in createEditorComposite.
		textTable = (EditorTextTable) propCnr;
	}

	@Override
	protected void createEditorComposite(Composite parent)
	{
		PartAction newAction = new PartAction(this, "New text ID...", ImageRegistry.getInstance().get("new_text.png")).with(this::addTextID);
		PartAction deleteAction = new PartAction(this, "Delete text IDs", ImageRegistry.getInstance().get("delete.png")).with(this::deleteTextIDs);
		PartAction translateAction = new PartAction(this, "Translate missing texts", appUI.getNewImageDescriptor(appUI.imageTranslate)).with(this::translate);
		// The reviewed action is only added to the context menu below, not to the toolbar.
		PartAction reviewedAction = new PartAction(this, "Mark as reviewed").with(this::markReviewed);
		addToolbarSeparator();
		addToolbarPushButton(newAction);
		addToolbarPushButton(deleteAction);
		addToolbarPushButton(translateAction);
		addToolbarSeparator();

		GridLayout layout = new GridLayout(1, false);
		// Zero margins and spacing keep the header, the separator line and the table flush against
		// each other.
		layout.marginWidth = layout.marginHeight = layout.verticalSpacing = 0;
		parent.setLayout(layout);

		Composite header = new CLabel(parent, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.heightHint = appUI.cyProperty() + 6;
		header.setLayoutData(data);
		// Four columns: createFilter adds a label and a filter field, and it is called twice.
		GridLayout hlayout = new GridLayout(4, false);
		hlayout.marginWidth = appUI.s2();
		hlayout.marginHeight = 0;
		hlayout.horizontalSpacing = appUI.s5();
		header.setLayout(hlayout);
		appUI.applyHeaderGradient(header);
		idFilter = createFilter(header, "Text ID filter");
		textFilter = createFilter(header, "Text filter");
		new LineWidget(parent, true, 0, -1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite tableComposite = new Composite(parent, SWT.NONE);
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		TableColumnLayout tableLayout = new TableColumnLayout();
		tableComposite.setLayout(tableLayout);
		viewer = new TooltipTableViewer(tableComposite, SWT.FULL_SELECTION | SWT.MULTI);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// The italic font comes from the JFace font registry, which owns it, so dispose does not
		// release it.
		italicFont = JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);

		// Must run before the filters and columns are built, since both count editorTables.
		collectTables();
		ArrayList<IzFilter> filters = new ArrayList<>();
		filters.add(idFilter);
		// One filter per viewer column: the ID filter for column 0, then the shared text filter
		// for each language; with three tables the list is [id, text, text, text].
		for (int i = 0; i < editorTables.size(); i++)
			filters.add(textFilter);
		// This provider serves column 0 and is also what matches uses to read the shown text of
		// every language column.
		labelProvider = new TextTableLabelProvider(filters);
		labelProvider.setItalicFont(italicFont);
		labelProvider.setInput(editorTables);
		textActions = new CommonTextActions(getShell(), getModuleModel(), this, null, textTable, this, null);

		// Runs editorTables.size() + 1 times: column 0 for the ID, then one per table.
		for (int column = 0; column <= editorTables.size(); column++) {
			TableViewerColumn vc = new TableViewerColumn(viewer, SWT.NONE);
			vc.getColumn().setText(column == 0 ? "Text ID" : columnTitle(editorTables.get(column - 1)));
			// Weights 30 and 60 give a language column twice the share of the ID column, each at
			// least appUI.cx(80) wide.
			tableLayout.setColumnData(vc.getColumn(), new ColumnWeightData(column == 0 ? 30 : 60, appUI.cx(80)));
			// a styled label provider serves one column only: the others get their own
			TextTableLabelProvider columnLabels = column == 0 ? labelProvider : new TextTableLabelProvider(filters);
			columnLabels.setItalicFont(italicFont);
			columnLabels.setInput(editorTables);
			vc.setLabelProvider(columnLabels);
			vc.setEditingSupport(new TEditingSupport(viewer, column, this, textActions));
		}
		// A single click only selects; editing starts on double click, on tab traversal, or
		// programmatically through viewer.editElement as addTextID and changeTextType do.
		TableViewerEditor.create(viewer, new ColumnViewerEditorActivationStrategy(viewer) {
			@Override
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent e)
			{
				return e.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION
					|| e.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC || e.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL;
			}
		}, ColumnViewerEditor.TABBING_HORIZONTAL | ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR);

		viewer.setContentProvider(ArrayContentProvider.getInstance());
		// Hides rows that fail the two header filters; rows itself stays unfiltered.
		viewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer v, Object parentElement, Object element)
			{
				return element instanceof KStringProp p && matches(p);
			}
		});
		MenuManager menu = new MenuManager();
		menu.add(newAction);
		menu.add(deleteAction);
		menu.add(translateAction);
		menu.add(reviewedAction);
		table.setMenu(menu.createContextMenu(table));

		// Listening on every table of the family lets edits made elsewhere refresh this view;
		// dispose removes the same listeners.
		for (EditorTextTable t : editorTables)
			t.addPropListener(tableListener);
		refreshRows();
	}

	private IzFilter createFilter(Composite header, String title)
	{
		CLabel label = new CLabel(header, SWT.NONE);
		label.setText(title);
		appUI.applyHeaderGradient(label);
		IzFilter filter = new IzFilter(header);
		filter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		// createFilter runs before viewer is assigned, which is fine because the lambda reads the
		// field only when the filter text changes.
		filter.setListener(s -> viewer.refresh());
		return filter;
	}

	private static String columnTitle(EditorTextTable t)
	{
		String language = t.getLanguageDescription();
		// Example: "Swedish (sv)" when a language description exists, else the table's prop name.
		return language != null ? language + " (" + t.getLanguageCode() + ")" : t.getPropName();
	}

	/** The base of the edited table (following base tables to the top), then every table derived from it. */
	private void collectTables()
	{
		// Walks up the base chain; seen stops a cycle: for A -> B -> A starting at A, seen becomes
		// [A, B], A is found again and base stays A.
		TextTable base = textTable;
		ArrayList<TextTable> seen = new ArrayList<>();
		while (base.getBaseTextTable() != null && !seen.contains(base)) {
			seen.add(base);
			base = base.getBaseTextTable();
		}
		// When the top base is not an editor table, the opened table becomes the first column
		// instead.
		if (!(base instanceof EditorTextTable))
			base = textTable;
		editorTables.add((EditorTextTable) base);
		// The list grows while it is scanned, so derived tables of derived tables are added too,
		// breadth first; contains skips duplicates and cycles.
		for (int i = 0; i < editorTables.size(); i++)
			for (TextTable derived : editorTables.get(i).getDerivedTextTables())
				if (derived instanceof EditorTextTable e && !editorTables.contains(e))
					editorTables.add(e);
	}

	private boolean matches(KStringProp row)
	{
		// The ID filter tests the row name, the text filter any language column; both must pass,
		// and an empty filter passes everything.
		String id = idFilter.getText(), text = textFilter.getText();
		if (!id.isEmpty() && Utilities.relaxedSearchIndexOf(row.getPropName(), id) < 0)
			return false;
		if (text.isEmpty())
			return true;
		for (int column = 1; column <= editorTables.size(); column++) {
			String s = labelProvider.getColumnText(row, column);
			if (s != null && Utilities.relaxedSearchIndexOf(s, text) >= 0)
				return true;
		}
		return false;
	}

	/** The rows: the texts of the tables by ID, the first table holding an ID giving its row. */
	private void refreshRows()
	{
		// LinkedHashMap keeps table order and then prop order; putIfAbsent makes the first table
		// win: an ID in both base and derived gets the base's prop, an ID only in a derived table
		// gets that table's prop.
		LinkedHashMap<String, KStringProp> byId = new LinkedHashMap<>();
		for (EditorTextTable t : editorTables)
			if (!t.isDisposed())
				for (KStringProp p : t.getProps(KStringProp.class))
					byId.putIfAbsent(p.getPropName(), p);
		rows.clear();
		rows.addAll(byId.values());
		// Skipped before the viewer exists or after its table is disposed; rows are still rebuilt.
		if (viewer != null && !viewer.getTable().isDisposed())
			viewer.setInput(rows.toArray());
	}

	private void scheduleRefresh()
	{
		// Listeners can fire off the UI thread, so the flag is tested and set under the lock and
		// only the first caller queues the refresh.
		synchronized (this) {
			if (refreshPending)
				return;
			refreshPending = true;
		}
		Display.getDefault().asyncExec(this::runRefresh);
	}

	/** Refreshes the rows, once no cell is being edited (a refresh would end the edit). */
	private void runRefresh()
	{
		// The editor may have closed between queueing and running.
		if (isDisposed())
			return;
		// While a cell is being edited the refresh retries every 300 ms; refreshPending stays true
		// meanwhile, so new events queue nothing more.
		if (viewer.isCellEditorActive()) {
			Display.getCurrent().timerExec(300, this::runRefresh);
			return;
		}
		synchronized (this) {
			// Cleared before refreshing, so an event arriving during refreshRows queues a fresh
			// run.
			refreshPending = false;
		}
		refreshRows();
	}

	@Override
	protected void onEditedPropertyChangedForVerify(GEvent event)
	{
		scheduleRefresh();
	}

	/** A text of another table of the family changed: the editor is dirty until that table is saved with it. */
	private void onTableChanged(GProp<?> source)
	{
		// Only other tables count, when the event's source is the table or a prop inside it; add
		// returns false for a table already recorded, so the dirty notice fires once per table
		// until it is saved.
		for (EditorTextTable t : editorTables)
			if (t != textTable && (source == t || source.isPropChildOf(t)) && changedTables.add(t))
				Display.getDefault().asyncExec(() -> {
					if (!isDisposed())
						firePropertyChange(PROP_DIRTY);
				});
	}

	@Override
	public boolean isDirty()
	{
		return super.isDirty() || !changedTables.isEmpty();
	}

	@Override
	protected Collection<EditorTextTable> getOtherChanges()
	{
		// The live set is returned, so removals in doSave show through it.
		return changedTables;
	}

	/** Saves the other tables of the family that changed, then the edited one. */
	@Override
	public void doSave(IProgressMonitor monitor)
	{
		// Iterating a concurrent key set allows removing entries inside the loop; a table with no
		// file or IFile is dropped from the set without being written.
		for (EditorTextTable t : changedTables) {
			FilePropCnr file = t.getParent(FilePropCnr.class);
			try {
				if (file != null && file.getIFile() != null)
					Activator.savePropertiesFile(t, file.getIFile(), monitor);
				changedTables.remove(t);
			}
			catch (CoreException e) {
				// On failure the table stays in changedTables, so the editor remains dirty; the
				// loop and the save of the edited table still go on.
				Activator.openError(getShell(), "Save " + file.getIFile().getName(), e);
			}
		}
		// The edited table is saved last, by the superclass.
		super.doSave(monitor);
	}

	@Override
	protected void performPrint()
	{
	}

	@Override
	public void dispose()
	{
		for (EditorTextTable t : editorTables)
			t.removePropListener(tableListener);
		if (textActions != null)
			textActions.dispose();
		super.dispose();
	}

	/** Gives the text actions a text control of a cell editor (they insert tags into it). */
	void addTextControl(Text text)
	{
		// The cell's text control gets its own context menu: tag inserts first, then the
		// entry-type actions.
		MenuManager menu = new MenuManager();
		menu.add(textActions.insertTextIDTag);
		menu.add(textActions.insertHyperlink);
		menu.add(textActions.insertImage);
		menu.add(new org.eclipse.jface.action.Separator());
		menu.add(textActions.entryText);
		menu.add(textActions.entryTextTag);
		menu.add(textActions.entryHTML);
		menu.add(textActions.entryHTMLTag);
		text.setMenu(menu.createContextMenu(text));
	}

	/** @return the text ID of the row of a cell; it is the ID being edited until the next call */
	String getTextID(ViewerCell cell, int columnIndex)
	{
		// The assignment is a side effect: it records the row's ID for later rename and type
		// changes; a non-KStringProp element records null.
		return editedTextID = cell.getElement() instanceof KStringProp p ? p.getPropName() : null;
	}

	/** @return the table of a language column (1 for the first) */
	EditorTextTable getEditedTextTable(int columnIndex)
	{
		// Column 1 maps to index 0; column 0, the ID column, has no table and would throw here.
		return editorTables.get(columnIndex - 1);
	}

	/**
	 * Renames the edited text ID in every table, in one undoable step.
	 *
	 * @return the error message, null when renamed
	 */
	String renameTextID(String newId)
	{
		// The new ID must be valid and unused in every table of the family.
		String error = validateTextID(newId);
		if (error != null)
			return error;
		for (EditorTextTable t : editorTables)
			if (t.getProp(newId) != null)
				return "The text ID \"" + newId + "\" is already used";
		// One operation renames the ID in all tables that hold it, so a single undo reverts them
		// together; the returned value is executeOperation's result.
		ComplexOperation op = new ComplexOperation("Rename text ID", this, this);
		for (EditorTextTable t : editorTables) {
			GProp<?> p = t.getTextProp(editedTextID);
			if (p != null)
				op.renameProp(p, Atom.get(newId));
		}
		return PropHelper.executeOperation(getShell(), op);
	}

	/**
	 * Gives the text of the edited cell another type: the cell editor is closed, the typed text stored with the new
	 * type (or as an error when it does not parse) and the cell edited again.
	 */
	void changeTextType(int columnIndex, KString.Type type, boolean useTags, String source)
	{
		String id = editedTextID;
		KStringProp row = findRow(id);
		// Column 0 holds the ID, whose type cannot change.
		if (id == null || row == null || columnIndex < 1)
			return;
		viewer.cancelEditing();
		EditorTextTable t = getEditedTextTable(columnIndex);
		KStringProp p = t.getTextProp(id);
		ComplexOperation op = new ComplexOperation("Change text type", this, this);
		try {
			KString old = p != null ? p.getKString() : null;
			// HTML keeps the kind of the old text; any other type uses the classical kind.
			KString ks = KStringEditorKind.create(type == KString.Type.HTML ? KStringEditorKind.of(old) : KString.Kind.CLASSICAL, type, source, useTags);
			// With no text yet in this table, a new prop is added; otherwise its value is replaced
			// and any stored error on it is cleared.
			if (p == null)
				op.addProp(t, new KStringProp(Atom.get(id), ks));
			else {
				op.setPropValue(p, ks);
				if (p.getPropError(null) != null)
					op.removePropError(p, null);
			}
		}
		catch (KStringException e) {
			// When the typed source does not parse, it is kept as an error item on the prop; a
			// missing prop is first added with an empty text of the chosen type, which parses.
			if (p == null) {
				try {
					op.addProp(t, p = new KStringProp(Atom.get(id), new KString(type, "", useTags)));
				}
				catch (KStringException impossible) {
					throw new InternalError("Shouldn't be", impossible);
				}
			}
			op.addPropError(p, new PropErrorItemValue(source, e.getMessage()));
		}
		PropHelper.executeOperation(getShell(), op);
		// The last type and tag setting are remembered; addTextID creates new texts with them.
		KStringStyledText.setLastKStringType(type);
		KStringStyledText.setLastKStringUseTags(useTags);
		// Reopens the same cell through a programmatic activation.
		viewer.editElement(row, columnIndex);
	}

	private KStringProp findRow(String id)
	{
		for (KStringProp r : rows)
			if (r.getPropName().equals(id))
				return r;
		return null;
	}

	private List<String> getSelectedIDs()
	{
		ArrayList<String> ids = new ArrayList<>();
		for (Object o : viewer.getStructuredSelection())
			if (o instanceof KStringProp p)
				ids.add(p.getPropName());
		return ids;
	}

	private void addTextID()
	{
		// Validates each typed value: invalid syntax, or an ID already shown in any row, keeps OK
		// disabled.
		InputDialog dialog = new InputDialog(getShell(), "New text ID", "Text ID:", "", s -> {
			String error = validateTextID(s);
			return error != null ? error : findRow(s) != null ? "The text ID \"" + s + "\" is already used" : null;
		});
		// Zero is the OK return code of a JFace dialog.
		if (dialog.open() != 0)
			return;
		String id = dialog.getValue();
		KStringProp p;
		try {
			p = new KStringProp(Atom.get(id), new KString(KStringStyledText.getLastKStringType(), "", KStringStyledText.getLastKStringUseTags()));
		}
		catch (KStringException e) {
			throw new InternalError("Shouldn't be", e);
		}
		ComplexOperation op = new ComplexOperation("New text ID", this, this);
		// A new ID is created in the base table only; the derived columns show it as missing until
		// filled or translated.
		op.addProp(editorTables.get(0), p);
		// On success rows are rebuilt at once, without waiting for the deferred refresh, so p is a
		// row that can be selected and edited in column 1.
		if (PropHelper.executeOperation(getShell(), op) == null) {
			refreshRows();
			viewer.setSelection(new StructuredSelection(p), true);
			viewer.editElement(p, 1);
		}
	}

	private void deleteTextIDs()
	{
		List<String> ids = getSelectedIDs();
		if (ids.isEmpty() || !MessageDialog.openConfirm(getShell(), "Delete text IDs", "Delete the texts of " + ids.size() + " text ID(s) in every language?"))
			return;
		ComplexOperation op = new ComplexOperation("Delete text IDs", this, this);
		// Each selected ID is removed from every table that holds it, in one undoable operation.
		for (String id : ids)
			for (EditorTextTable t : editorTables) {
				KStringProp p = t.getTextProp(id);
				if (p != null)
					op.removeProp(p);
			}
		PropHelper.executeOperation(getShell(), op);
	}

	private void markReviewed()
	{
		// Each table's text is marked directly, without a ComplexOperation; the refresh then
		// redraws the cells.
		for (String id : getSelectedIDs())
			for (EditorTextTable t : editorTables) {
				KStringProp p = t.getTextProp(id);
				if (p != null)
					p.setUserValidated(true);
			}
		viewer.refresh();
	}

	/**
	 * Queues the texts of the base table missing in a derived table (of the selected rows, all rows when none is
	 * selected) for translation; each translation is added to its table as a text to review.
	 */
	private void translate()
	{
		EditorTextTable base = editorTables.get(0);
		TranslationEngine engine = TranslationEngine.getInstance();
		String from = base.getLanguageCode();
		// Translation needs an engine, a source language on the base table and at least one
		// derived table.
		if (engine == null || from == null || editorTables.size() < 2) {
			MessageDialog.openInformation(getShell(), "Translate", engine == null ? "The translation engine is not started."
				: from == null ? "The text table \"" + base.getPropName() + "\" has no language code." : "There is no text table derived from \"" + base.getPropName() + "\" to translate to.");
			return;
		}
		List<String> ids = getSelectedIDs();
		// With no selection every row is used, including rows hidden by the filters, since rows is
		// unfiltered.
		if (ids.isEmpty())
			for (KStringProp r : rows)
				ids.add(r.getPropName());
		int queued = 0, refused = 0;
		Display display = getShell().getDisplay();
		// Derived tables without a language code are skipped.
		for (EditorTextTable t : editorTables.subList(1, editorTables.size())) {
			String to = t.getLanguageCode();
			if (to == null)
				continue;
			for (String id : ids) {
				KStringProp source = base.getTextProp(id);
				KString ks = source != null ? source.getKString() : null;
				// Only texts missing in the target table and non-empty in the base are queued; a
				// text the derived table already has is never overwritten.
				if (t.getTextProp(id) != null || ks == null || ks.isEmpty())
					continue;
				// translate returns false when no translator takes the pair; its callback is
				// posted to the display, so addTranslation runs on the UI thread with t and id
				// captured.
				if (engine.translate(ks, from, to, tr -> display.asyncExec(() -> addTranslation(t, id, tr))))
					queued++;
				else
					refused++;
			}
		}
		// Refused texts take precedence: the configure offer is shown even when some texts were
		// queued.
		if (refused > 0) {
			if (MessageDialog.openQuestion(getShell(), "Translate", refused + " text(s) cannot be translated: no translator handles the languages.\n\nDo you wish to configure the translators?"))
				EditorTranslationEngine.configure(getShell());
		}
		else if (queued == 0)
			MessageDialog.openInformation(getShell(), "Translate", "No text is missing in the derived text tables.");
	}

	private void addTranslation(EditorTextTable t, String id, Translation tr)
	{
		// The text may have been added while the translation ran; then the result is dropped.
		if (isDisposed() || t.isDisposed() || t.getTextProp(id) != null)
			return;
		if (tr.error != null) {
			ILog.WARNING(TextTableEditor.class, "Translation of " + id + " to " + tr.targetLanguageCode + " failed", tr.error);
			return;
		}
		KString source = tr.source;
		try {
			// The new text keeps the source's kind, type and tag processing, with the translated
			// text as its content.
			KStringProp p = new KStringProp(Atom.get(id),
				KStringEditorKind.create(KStringEditorKind.of(source), source.getType(), tr.text, source.usesTagProcessing()));
			ComplexOperation op = new ComplexOperation("Translate text " + id, null, this);
			op.addProp(t, p);
			// One operation per translation, so each can be undone alone; only on success is
			// verification enabled and the text left unvalidated, marking it for review.
			if (PropHelper.executeOperation(getShell(), op) == null) {
				t.setEntryVerificationEnabled(true);
				p.setUserValidated(false);
			}
		}
		catch (KStringException e) {
			// A translation that does not parse as a text is only logged.
			ILog.WARNING(TextTableEditor.class, "Translation of " + id + " is not a valid text: " + e.getMessage());
		}
	}

	// ---------------------------------------------------------------- IComplexOperationSelection

	@Override
	public boolean isReturningSelectionBeforeOperation()
	{
		return false;
	}

	@Override
	public ContainerSelection[] getSelectionBefore(ComplexOperation operation)
	{
		return null;
	}

	@Override
	public boolean isDisposed()
	{
		return super.isDisposed();
	}

	@Override
	public void doComplexOperationSelection(GProp<?>[] props)
	{
		if (viewer == null || viewer.getTable().isDisposed())
			return;
		// Rows are rebuilt first so props just added are found by name.
		refreshRows();
		ArrayList<KStringProp> selected = new ArrayList<>();
		for (GProp<?> p : props) {
			// Props are mapped to rows by name, since a row may be the prop of another table of
			// the family than the one changed.
			KStringProp r = p instanceof KStringProp ? findRow(p.getPropName()) : null;
			if (r != null)
				selected.add(r);
		}
		viewer.setSelection(new StructuredSelection(selected), true);
	}
}
