/*
 * Edits a selector whose rules are its string children other than the description. Each rule's
 * name is a device match and its string value is a panel reference. A table lists the rules in
 * child order above a property editor for the whole selector. Toolbar buttons and a context menu
 * add, rename, re-target, remove and reorder rules. Each change is a ComplexOperation run through
 * PropHelper.executeOperation. Property change events reach onEditedPropertyChangedForVerify,
 * which merges them into one refresh of the table on the display thread. Table selection changes
 * call updateActions to enable or disable the rule actions.
 */
package com.zaltenex.selector;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.jface.PartAction;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.editor.dialog.SelectPropDialog;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.selector.prop.EditorSelector;
import com.zaltenex.swt.LineWidget;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.selector.DeviceMatch;
import com.galvedor.swt.SWTBorderLayout;

import java.util.ArrayList;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;

/**
 * The selector editor: the rules of the selector in order (a device match and the panel shown on a matching device)
 * above the selector's properties. The first rule whose device match fits the browser applies.
 */
public class SelectorEditor extends PropEditorPart
{
	public static final String ID = SelectorEditor.class.getName();
	/**
	 * Passed to the panel dialog both as its filter and as the selectable classes, so only panels
	 * are offered.
	 */
	private static final Class<?>[] PANEL_CLASSES = { UIPanelBase.class };

	private EditorSelector selector;
	private TableViewer viewer;
	private PropertyEditor propertyEditor;
	private PartAction editMatchAction, panelAction, removeAction, upAction, downAction;
	/**
	 * True while a refresh is queued on the display thread. It is read and written only under this
	 * object's lock.
	 */
	private boolean refreshPending;

	public SelectorEditor()
	{
		super(EditorSelector.class);
	}

	@Override
	protected void initEditor(PropCnr propCnr) throws PartInitException
	{
		selector = (EditorSelector) propCnr;
	}

	@Override
	protected void createEditorComposite(Composite parent)
	{
		// addAction is always enabled and stays local. The others are fields so that updateActions
		// can toggle them. editMatchAction has no toolbar button and is reached only through the
		// context menu.
		PartAction addAction = new PartAction(this, "Add device match...", ir.get("devices.gif")).with(this::addRule);
		editMatchAction = new PartAction(this, "Change device match...").with(this::editMatch);
		panelAction = new PartAction(this, "Select panel...", ir.get("panel.png")).with(this::selectPanel);
		removeAction = new PartAction(this, "Remove", ir.get("delete.png")).with(this::removeRule);
		upAction = new PartAction(this, "Move up", ir.get("up.png")).with(() -> move(-1));
		downAction = new PartAction(this, "Move down", ir.get("down.png")).with(() -> move(1));
		addToolbarSeparator();
		addToolbarPushButton(addAction);
		addToolbarPushButton(panelAction);
		addToolbarPushButton(removeAction);
		addToolbarPushButton(upAction);
		addToolbarPushButton(downAction);
		addToolbarSeparator();

		parent.setLayout(new FillLayout());
		SashForm sash = new SashForm(parent, SWT.VERTICAL | SWT.SMOOTH);
		Composite top = new Composite(sash, SWT.NONE);
		TableColumnLayout layout = new TableColumnLayout();
		top.setLayout(layout);
		viewer = new TableViewer(top, SWT.SINGLE | SWT.FULL_SELECTION);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		// The weights split the table width 30:70 between the device match and the panel.
		column(layout, "Device match", 30, true);
		column(layout, "Panel", 70, false);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.addSelectionChangedListener(e -> updateActions());
		// A double-click on a rule opens the panel dialog, the same as the Select panel action.
		viewer.addDoubleClickListener(e -> selectPanel());
		MenuManager menu = new MenuManager();
		for (PartAction a : new PartAction[] { addAction, editMatchAction, panelAction, removeAction, upAction, downAction })
			menu.add(a);
		viewer.getTable().setMenu(menu.createContextMenu(viewer.getTable()));

		Composite bottom = new Composite(sash, SWT.NONE);
		bottom.setLayout(new SWTBorderLayout());
		new LineWidget(bottom, true, 0, SWT.DEFAULT).setLayoutData(new SWTBorderLayout.Layout(0));
		try {
			propertyEditor = new PropertyEditor(this, bottom, Activator.setupSelector);
		}
		catch (Exception e) {
			throw new InternalError("Cannot create properties", e);
		}
		propertyEditor.setLayoutData(new SWTBorderLayout.Layout(2));
		propertyEditor.setFixedTooltips();
		propertyEditor.setNoWindowVisibleChecking();
		propertyEditor.setEditedProperties(new PropCnr[] { editedPropCnr });
		// The table gets three fifths of the height and the property editor two fifths.
		sash.setWeights(3, 2);
		// Fills the table and sets the action states before the editor is first shown.
		refresh();
	}

	/**
	 * match selects which column this provider renders: the rule's name (the device match) or its
	 * value (the panel reference).
	 */
	private void column(TableColumnLayout layout, String title, int weight, boolean match)
	{
		TableViewerColumn c = new TableViewerColumn(viewer, SWT.NONE);
		c.getColumn().setText(title);
		layout.setColumnData(c.getColumn(), new ColumnWeightData(weight));
		c.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element)
			{
				StringProp rule = (StringProp) element;
				if (match) {
					// When DeviceMatch knows a family for the name, the cell shows "name
					// (family)". Otherwise it shows the name alone.
					String family = DeviceMatch.getFamily(rule.getPropName());
					return rule.getPropName() + (family != null ? " (" + family + ")" : "");
				}
				return rule.getString().isEmpty() ? "(no panel)" : rule.getString();
			}

			@Override
			public org.eclipse.swt.graphics.Image getImage(Object element)
			{
				String ref = ((StringProp) element).getString();
				// The panel column shows a warning when the reference is empty or does not resolve
				// to a UIPanelBase.
				return !match && (ref.isEmpty() || !(selector.getPropFromReference(ref) instanceof UIPanelBase)) ? appUI.imageWarning : null;
			}
		});
	}

	/** The rules: the string properties of the selector other than its description. */
	private ArrayList<StringProp> getRules()
	{
		ArrayList<StringProp> rules = new ArrayList<>();
		// Rules keep the selector's child order, which is the order in which they are matched.
		for (GProp<?> p : selector.getProps())
			if (p instanceof StringProp s && p.getPropAtom() != Atom.DESCR)
				rules.add(s);
		return rules;
	}

	private StringProp getSelectedRule()
	{
		// A rule disposed by an operation counts as no selection.
		return viewer.getStructuredSelection().getFirstElement() instanceof StringProp s && !s.isDisposed() ? s : null;
	}

	private void refresh()
	{
		// A queued refresh may run after the table is gone.
		if (viewer.getTable().isDisposed())
			return;
		viewer.setInput(getRules());
		updateActions();
	}

	private void updateActions()
	{
		StringProp rule = getSelectedRule();
		ArrayList<StringProp> rules = getRules();
		editMatchAction.setEnabled(rule != null);
		panelAction.setEnabled(rule != null);
		removeAction.setEnabled(rule != null);
		// Example: with three rules and the first selected, only Move down is enabled. With the
		// last selected, only Move up is enabled.
		upAction.setEnabled(rule != null && rules.indexOf(rule) > 0);
		downAction.setEnabled(rule != null && rules.indexOf(rule) < rules.size() - 1);
	}

	/** @return the name picked in the device match dialog, null when cancelled or already a rule */
	private String pickMatch(String initial)
	{
		String name = new DeviceMatchDialog(getShell(), initial).runModal();
		// Input is trimmed. A cancelled, blank or unchanged name yields null.
		if (name == null || (name = name.trim()).isEmpty() || name.equals(initial))
			return null;
		// Checks every child, not only the rules, so a name taken by any other child of the
		// selector is refused as well.
		if (selector.getProp(name) != null) {
			MessageDialog.openError(getShell(), "Device match", "The selector already has a rule for \"" + name + "\".");
			return null;
		}
		return name;
	}

	private void addRule()
	{
		String name = pickMatch("");
		if (name == null)
			return;
		// A new rule starts with an empty panel reference. It is shown with the warning icon until
		// a panel is chosen.
		StringProp rule = new StringProp(Atom.get(name), "");
		ComplexOperation op = new ComplexOperation("Add device match " + name, null, this);
		op.addProp(selector, rule);
		// A null result is taken as success. The new rule is then selected and the panel dialog
		// opens at once.
		if (PropHelper.executeOperation(getShell(), op) == null) {
			refresh();
			viewer.setSelection(new StructuredSelection(rule), true);
			selectPanel();
		}
	}

	private void editMatch()
	{
		StringProp rule = getSelectedRule();
		// pickMatch refuses the current name, so a rename always changes it.
		String name = rule != null ? pickMatch(rule.getPropName()) : null;
		if (name == null)
			return;
		ComplexOperation op = new ComplexOperation("Change device match", null, this);
		// Renaming keeps the rule's panel value and its place in the child order.
		op.renameProp(rule, Atom.get(name));
		PropHelper.executeOperation(getShell(), op);
	}

	private void selectPanel()
	{
		StringProp rule = getSelectedRule();
		if (rule == null)
			return;
		String ref = new SelectPropDialog(getShell(), "Select the panel for " + rule.getPropName(), appUI.getImage("panel.png"), getModuleModel(), null,
			new SelectPropViewerFilter(PANEL_CLASSES), PANEL_CLASSES, rule.getString(), -1).open();
		// Cancel or choosing the same panel runs no operation.
		if (ref == null || ref.equals(rule.getString()))
			return;
		ComplexOperation op = new ComplexOperation("Select panel", null, this);
		op.setPropValue(rule, ref);
		PropHelper.executeOperation(getShell(), op);
	}

	private void removeRule()
	{
		StringProp rule = getSelectedRule();
		if (rule == null)
			return;
		ComplexOperation op = new ComplexOperation("Remove device match " + rule.getPropName(), null, this);
		op.removeProp(rule);
		PropHelper.executeOperation(getShell(), op);
	}

	/** Moves the selected rule up (-1) or down (1) among the children of the selector. */
	private void move(int delta)
	{
		StringProp rule = getSelectedRule();
		if (rule == null)
			return;
		// The full child order is collected because reorderProps takes every child, the
		// description and other non-rule children included.
		ArrayList<Atom> order = new ArrayList<>();
		for (GProp<?> p : selector.getProps())
			order.add(p.getPropAtom());
		ArrayList<StringProp> rules = getRules();
		// i is the neighbouring rule's index in the rule list. A move past either end does
		// nothing.
		int i = rules.indexOf(rule) + delta;
		if (i < 0 || i >= rules.size())
			return;
		// Swaps the two rules' positions in the full order. Example: children [descr, A, B, C],
		// moving B up: i=0, a=2, b=1, giving [descr, B, A, C]. Non-rule children keep their
		// positions.
		int a = order.indexOf(rule.getPropAtom()), b = order.indexOf(rules.get(i).getPropAtom());
		order.set(a, rules.get(i).getPropAtom());
		order.set(b, rule.getPropAtom());
		ComplexOperation op = new ComplexOperation(delta < 0 ? "Move up" : "Move down", null, this);
		op.reorderProps(selector, order.toArray(new Atom[0]));
		PropHelper.executeOperation(getShell(), op);
		// Refreshes right away, not only through the queued refresh, so the moved rule can be
		// selected again at its new position.
		refresh();
		viewer.setSelection(new StructuredSelection(rule), true);
	}

	@Override
	protected void onEditedPropertyChangedForVerify(GEvent event)
	{
		// Only the first change in a burst queues a refresh. Later changes find refreshPending set
		// and return.
		synchronized (this) {
			if (refreshPending)
				return;
			refreshPending = true;
		}
		Display.getDefault().asyncExec(() -> {
			synchronized (this) {
				// Cleared before refreshing, so a change made during the refresh queues another
				// one.
				refreshPending = false;
			}
			// The editor may have closed before the queued refresh runs.
			if (!isDisposed())
				refresh();
		});
	}

	/**
	 * Printing does nothing in this editor.
	 */
	@Override
	protected void performPrint()
	{
	}
}
