/*
 * Edits a VirtualSpace through a tree whose single root is the VirtualSpace and whose nodes are
 * only its VSComponent and MethodReference2 children, beside a property editor. The tree selection
 * picks the container shown in the property editor and sets which actions are enabled. Every
 * change is built as a ComplexOperation and run through PropHelper.executeOperation. Change events
 * for the edited properties are merged into one asynchronous refresh of the tree and the actions.
 * The sash weights are static and shared by all open editors; they are loaded from and saved to
 * the preferences.
 */
package com.zaltenex.vs;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.jface.PartAction;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.vs.actor.EditorFieldActor;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.MethodReference2;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSField;
import com.galvedor.swt.SWTBorderLayout;

import java.util.ArrayList;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;

/**
 * The VirtualSpace editor: the tree of the VirtualSpace's components, fields and field actors on the left, the
 * properties of the selected component (or of the VirtualSpace) on the right.
 */
public class VirtualSpaceEditor extends PropEditorPart
{
	public static final String ID = VirtualSpaceEditor.class.getName();
	private static final String PREF_WEIGHTS = "vsEditor.sashWeights";

	/** The weights of the tree and the properties, kept in the preferences. */
	private static int[] sashWeights = { 2, 3 };

	private EditorVirtualSpace virtualSpace;
	private SashForm sashForm;
	private TreeViewer viewer;
	private PropertyEditor propertyEditor;
	private PartAction newFieldAction, newActorAction, editActorAction, deleteAction, javaClassAction;
	/**
	 * Set while a refresh is already queued on the display thread. It is read and written only
	 * inside synchronized (this).
	 */
	private boolean refreshPending;

	public VirtualSpaceEditor()
	{
		super(EditorVirtualSpace.class);
	}

	public static void setDefaultPreferences(IPreferenceStore store)
	{
		// The same weights that parseWeights falls back to.
		store.setDefault(PREF_WEIGHTS, "2,3");
	}

	public static void loadPreferences(IPreferenceStore store)
	{
		// Because sashWeights is static, this sets the split for every editor created afterwards.
		sashWeights = parseWeights(store.getString(PREF_WEIGHTS));
	}

	public static void savePreferences(IPreferenceStore store)
	{
		store.setValue(PREF_WEIGHTS, sashWeights[0] + "," + sashWeights[1]);
	}

	/** @return the two positive weights of the text ("2,3"), else the defaults 2 and 3 */
	static int[] parseWeights(String s)
	{
		// Examples: "4, 6" gives {4, 6}. "5" gives the defaults, because parts[1] throws and the
		// exception is caught. "1,2,3" fails the length check, and "0,3" fails the positive check,
		// so both give the defaults. A null string also throws and is caught, giving the defaults.
		try {
			String[] parts = s.split(",");
			int a = Integer.parseInt(parts[0].trim()), b = Integer.parseInt(parts[1].trim());
			if (parts.length == 2 && a > 0 && b > 0)
				return new int[] { a, b };
		}
		catch (RuntimeException e) {
			// defaults below
		}
		return new int[] { 2, 3 };
	}

	@Override
	protected void initEditor(PropCnr propCnr) throws PartInitException
	{
		virtualSpace = (EditorVirtualSpace) propCnr;
	}

	@Override
	protected void createEditorComposite(Composite parent)
	{
		// The actions must exist before the tree's selection listener or the onSelection call at
		// the end can enable or disable them.
		newFieldAction = new PartAction(this, "New field...", ir.get("new_field.png")).with(this::newField);
		newActorAction = new PartAction(this, "New field actor...", appUI.getNewImageDescriptor(appUI.imageNewFieldActor)).with(() -> editActor(true));
		editActorAction = new PartAction(this, "Edit field actor...", appUI.getNewImageDescriptor(appUI.imageEditPen)).with(() -> editActor(false));
		deleteAction = new PartAction(this, "Delete", ir.get("delete.png")).with(this::delete);
		javaClassAction = new PartAction(this, "Go to VirtualSpace Java class", ir.get("java_class.png")).with(this::showJavaClass);
		addToolbarSeparator();
		addToolbarPushButton(newFieldAction);
		addToolbarPushButton(newActorAction);
		addToolbarPushButton(deleteAction);
		addToolbarSeparator();
		addToolbarPushButton(javaClassAction);

		parent.setLayout(new FillLayout());
		sashForm = new SashForm(parent, SWT.SMOOTH | SWT.HORIZONTAL);
		Composite left = new Composite(sashForm, SWT.NONE);
		left.setLayout(new SWTBorderLayout());
		new LineWidget(left, false, 0, SWT.DEFAULT).setLayoutData(new SWTBorderLayout.Layout(3));
		viewer = new TreeViewer(left, SWT.SINGLE | SWT.FULL_SELECTION);
		viewer.getTree().setLayoutData(new SWTBorderLayout.Layout(2));
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input)
			{
				// Ignores the input and always returns the VirtualSpace, so it is the tree's one
				// root.
				return new Object[] { virtualSpace };
			}

			@Override
			public Object[] getChildren(Object element)
			{
				ArrayList<GProp<?>> l = new ArrayList<>();
				// Only containers have children, and only components and actors are shown. Any
				// other property of a container stays hidden from the tree.
				if (element instanceof PropCnr c)
					for (GProp<?> p : c.getProps())
						if (p instanceof VSComponent || p instanceof MethodReference2)
							l.add(p);
				return l.toArray();
			}

			@Override
			public Object getParent(Object element)
			{
				// The root has no parent. Parents are needed so that setSelection with reveal can
				// expand the path to a nested field or actor.
				return element instanceof GProp<?> p && p != virtualSpace ? p.getParent() : null;
			}

			@Override
			public boolean hasChildren(Object element)
			{
				return getChildren(element).length > 0;
			}
		});
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element)
			{
				GProp<?> p = (GProp<?>) element;
				if (p instanceof MethodReference2 m)
					return "Field actor: " + m.getMethodName();
				String type = p instanceof VSField f ? f.getString(Atom.TYPE) : null;
				return p.getPropName() + (type != null ? " : " + type : "");
			}

			@Override
			public Image getImage(Object element)
			{
				return element == virtualSpace ? appUI.imageVirtualSpace : element instanceof MethodReference2 ? appUI.imageNewFieldActor
					: element instanceof GProp<?> p && p.hasPropTreeError(true) ? appUI.imageError : appUI.getImage("vs_field.png");
			}
		});
		viewer.setInput(this); // not the VirtualSpace: an input that is also the root element cannot be revealed
		// Shows the root and its direct children when the editor opens.
		viewer.expandToLevel(2);
		viewer.addSelectionChangedListener(e -> onSelection());
		getMultiSelectionProvider().setDefaultProvider(viewer);
		viewer.addDoubleClickListener(e -> {
			// A double-click edits only an actor. On other nodes it does nothing here.
			if (getSelected() instanceof EditorFieldActor)
				editActor(false);
		});
		MenuManager menu = new MenuManager();
		menu.add(newFieldAction);
		menu.add(newActorAction);
		menu.add(editActorAction);
		menu.add(deleteAction);
		viewer.getTree().setMenu(menu.createContextMenu(viewer.getTree()));

		Composite right = new Composite(sashForm, SWT.NONE);
		right.setLayout(new SWTBorderLayout());
		try {
			propertyEditor = new PropertyEditor(this, right, Activator.setupVS);
		}
		catch (Exception e) {
			// Without a property editor this part cannot work, so any failure aborts its creation.
			throw new InternalError("Cannot create properties", e);
		}
		propertyEditor.setLayoutData(new SWTBorderLayout.Layout(2));
		propertyEditor.setFixedTooltips();
		propertyEditor.setNoWindowVisibleChecking();
		sashForm.setWeights(sashWeights);
		// Dragging the sash resizes the tree, which stores the new weights. Weights of zero, from
		// a collapsed side, are not kept.
		viewer.getTree().addListener(SWT.Resize, e -> {
			int[] w = sashForm.getWeights();
			if (w.length == 2 && w[0] > 0 && w[1] > 0)
				sashWeights = w;
		});
		// Starts with nothing selected: the VirtualSpace is edited, and Delete and the actor
		// actions are disabled.
		onSelection();
	}

	/** Select the properties (fields, actors) in the tree, e.g. the target of a VS reference shown from a panel. */
	@Override
	public boolean doOpen(GProp<?>[] props)
	{
		viewer.setSelection(new StructuredSelection(props), true);
		// false when none of the given properties could be selected, for example because they are
		// not nodes of the tree.
		return !viewer.getSelection().isEmpty();
	}

	private GProp<?> getSelected()
	{
		return viewer.getStructuredSelection().getFirstElement() instanceof GProp<?> p ? p : null;
	}

	/** Edits the selected component (the field of a selected actor), else the VirtualSpace. */
	private void onSelection()
	{
		GProp<?> p = getSelected();
		// A selected container is edited itself. An actor, which is not a container, shows its
		// parent's properties. No selection shows the VirtualSpace.
		PropCnr edited = p instanceof PropCnr c ? c : p != null ? p.getParent() : virtualSpace;
		propertyEditor.setEditedProperties(new PropCnr[] { edited != null ? edited : virtualSpace });
		newFieldAction.setEnabled(!(p instanceof MethodReference2));
		newActorAction.setEnabled(p instanceof VSField);
		editActorAction.setEnabled(p instanceof EditorFieldActor);
		deleteAction.setEnabled(p != null && p != virtualSpace);
		javaClassAction.setEnabled(virtualSpace.getClassReference() != null);
	}

	private void newField()
	{
		GProp<?> sel = getSelected();
		// A new field goes under the selected component, else under the VirtualSpace.
		PropCnr parent = sel instanceof VSComponent c ? c : virtualSpace;
		InputDialog dialog = new InputDialog(getShell(), "New field", "Field name:", "", s -> {
			String error = validateFieldName(s);
			// The dialog's OK button is blocked while the name is not an identifier or is already
			// used by a child of that same parent.
			return error != null ? error : parent.getProp(s) != null ? "\"" + s + "\" is already used" : null;
		});
		// 0 is the OK return code of a JFace dialog. Any other return, such as Cancel, creates
		// nothing.
		if (dialog.open() != 0)
			return;
		VSField field = new VSField(Atom.get(dialog.getValue()));
		ComplexOperation op = new ComplexOperation("New field", null, this);
		op.addProp(parent, field);
		// The tree is refreshed and the new field selected and revealed only when the call returns
		// null.
		if (PropHelper.executeOperation(getShell(), op) == null) {
			viewer.refresh();
			viewer.setSelection(new org.eclipse.jface.viewers.StructuredSelection(field), true);
		}
	}

	/** A field name is a Java identifier. @return the error, null when valid */
	static String validateFieldName(String name)
	{
		if (name == null || name.isEmpty())
			return "The name is empty";
		// Examples: "1abc" fails here, "a-b" fails below with "Invalid character '-'", and "_x"
		// and "$y" are valid.
		if (!Character.isJavaIdentifierStart(name.charAt(0)))
			return "The name must start with a letter, '_' or '$'";
		for (char c : name.toCharArray())
			if (!Character.isJavaIdentifierPart(c))
				return "Invalid character '" + c + "' in the name";
		return null;
	}

	/** Picks the method of a new field actor of the selected field, or of the selected actor. */
	private void editActor(boolean create)
	{
		GProp<?> sel = getSelected();
		EditorFieldActor actor = !create && sel instanceof EditorFieldActor a ? a : null;
		// Creating needs a selected VSField. Editing needs a selected actor whose parent is a
		// component. Any other selection returns without opening the dialog.
		VSComponent field = create && sel instanceof VSField f ? f : actor != null && actor.getParent() instanceof VSComponent c ? c : null;
		if (field == null)
			return;
		String name = new FieldActorDialog(getShell(), field, actor != null ? actor.getMethodName() : null).showDialog();
		// Nothing is done when the dialog is cancelled (null) or when the edited actor keeps its
		// method name.
		if (name == null || actor != null && name.equals(actor.getMethodName()))
			return;
		ComplexOperation op = new ComplexOperation(create ? "New field actor" : "Edit field actor", null, this);
		if (actor != null)
			op.setPropValue(actor, name);
		else
			op.addProp(field, new EditorFieldActor(field.createUniqueAtom("actor"), name));
		PropHelper.executeOperation(getShell(), op);
	}

	private void delete()
	{
		GProp<?> sel = getSelected();
		// The root cannot be deleted, and nothing is removed unless the user confirms.
		if (sel == null || sel == virtualSpace || !MessageDialog.openConfirm(getShell(), "Delete", "Delete " + sel.getPropName() + "?"))
			return;
		ComplexOperation op = new ComplexOperation("Delete " + sel.getPropName(), null, this);
		op.removeProp(sel);
		PropHelper.executeOperation(getShell(), op);
	}

	private void showJavaClass()
	{
		EditorClassReference ref = virtualSpace.getClassReference();
		// The same message covers a class that is not set and one that showInJavaEditor cannot
		// show.
		if (ref == null || !ref.showInJavaEditor(getShell()))
			MessageDialog.openInformation(getShell(), "VirtualSpace Java class", "The Java class of the VirtualSpace is not set or not found.");
	}

	@Override
	protected void onEditedPropertyChangedForVerify(GEvent event)
	{
		// Merges events: those that arrive while a refresh is queued add no further refresh.
		synchronized (this) {
			if (refreshPending)
				return;
			refreshPending = true;
		}
		Display.getDefault().asyncExec(() -> {
			synchronized (this) {
				// The flag is cleared before refreshing, so an event raised during the refresh
				// queues a new one.
				refreshPending = false;
			}
			// The editor may have closed before the queued refresh runs.
			if (!isDisposed() && !viewer.getTree().isDisposed()) {
				viewer.refresh();
				onSelection();
			}
		});
	}

	@Override
	public void dispose()
	{
		if (Activator.getInstance() != null)
			savePreferences(Activator.getInstance().getPreferenceStore());
		super.dispose();
	}

	@Override
	protected void performPrint()
	{
	}
}
