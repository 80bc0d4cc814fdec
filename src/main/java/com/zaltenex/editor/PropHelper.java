package com.zaltenex.editor;

import com.zaltenex.Activator;
import com.zaltenex.dnd.ClipboardHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.ContainerSelection;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.PropLink;
import com.zaltenex.panel.prop.ILinkCapable;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.text.IKStringInfoProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;

/**
 * Helpers of the designer's editors: undoable operations, verification of property trees,
 * selection and view state of the designer's trees, and opening properties in their editors.
 */
public class PropHelper {
	private static final QualifiedName TREE_STATE = new QualifiedName(Activator.PLUGIN_ID, "treeState");
	private static final int VERIFY_DELAY = 300;
	/** Queued verifications: container -> (provider, callbacks). */
	private static final Map<PropCnr, QueuedVerify> verifyQueue = new LinkedHashMap<>();
	private static boolean verifyScheduled;

	private record QueuedVerify(IKStringInfoProvider provider, List<Runnable> callbacks) {
	}

	private PropHelper() {
	}

	// ---------------------------------------------------------------- operations

	/**
	 * Execute an operation in the workbench's operation history (so that it can be undone).
	 *
	 * @return null when done, else the reason it failed
	 */
	public static String executeOperation(Shell shell, IUndoableOperation operation) {
		try {
			IStatus status = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(operation, null,
					WorkspaceUndoUtil.getUIInfoAdapter(shell));
			if (status.isOK())
				return null;
			ILog.WARNING(PropHelper.class, "Operation " + operation.getLabel() + " not done: " + status.getMessage());
			return status.getMessage();
		} catch (ExecutionException e) {
			ILog.SEVERE(PropHelper.class, "Operation " + operation.getLabel() + " failed", e);
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
	}

	/**
	 * Add to the operation the undo contexts of the property and of the containers above it, and those
	 * of the editors open on its file, so that the operation can be undone from each of them.
	 */
	public static void addUndoContext(GProp<?> prop, IUndoableOperation operation) {
		for (GProp<?> p = prop; p != null; p = p.getParent()) {
			if (p instanceof IPropUndoContext u && u.getUndoContext() != null)
				operation.addContext(u.getUndoContext());
			if (p instanceof FilePropCnr f)
				for (PropEditorPart e : f.getAttachedEditors())
					operation.addContext((IUndoContext) e.getUndoContext());
		}
	}

	/**
	 * Add a property to a container as an undoable operation.
	 *
	 * @param select true to select the property (in the owner's viewer) once added
	 * @return null when done, else the reason it failed
	 */
	public static String doAdd(String label, PropCnr parent, GProp<?> prop, IPropUndoRedo undoRedo, boolean select) {
		if (parent.isPropReadOnly())
			return "The container is read-only";
		if (parent.getProp(prop.getPropAtom()) != null)
			return "The name " + prop.getPropName() + " exists already";
		ComplexOperation op = new ComplexOperation(label, null, undoRedo);
		op.addProp(parent, prop);
		if (!op.hasPerformedAnOperation())
			return "The property cannot be added";
		if (select)
			op.setSelectionAfter(new ContainerSelection[] { op.newContainerSelection(prop) });
		return executeOperation(Activator.getSomeShell(), op);
	}

	/**
	 * Remove properties from their containers as one undoable operation.
	 *
	 * @param selection the holder of the selection restored by undo, or null
	 * @return null when done, else the reason it failed
	 */
	public static String doDelete(String label, GProp<?>[] props, IPropUndoRedo undoRedo, IComplexOperationSelection selection) {
		ComplexOperation op = new ComplexOperation(label, selection, undoRedo);
		for (GProp<?> p : props) {
			PropCnr parent = p.getParent();
			if (parent == null || parent.isPropReadOnly())
				return "Property " + p.getPropName() + " cannot be removed";
			if (getResourceError(p) != null)
				return getResourceError(p);
		}
		for (GProp<?> p : props)
			if (!p.isDisposed())
				op.removeProp(p);
		if (!op.hasPerformedAnOperation())
			return "Nothing removed";
		return executeOperation(Activator.getSomeShell(), op);
	}

	/** @return why the designer trees do not copy, move, delete or fill a workspace file or folder, null for another element */
	public static String getResourceError(GProp<?> p) {
		return p.isPropFile() || p.isPropFolder()
				? p.getPropName() + " is a " + (p.isPropFile() ? "file" : "folder") + ": copy, move or delete it in the Project Explorer" : null;
	}

	/**
	 * Paste copies of properties into a container as an undoable operation; a name in use gets a
	 * copy name.
	 *
	 * @param index the index (in an indexed container), -1 to append
	 */
	public static IStatus pasteProps(String label, PropCnr parent, int index, GProp<?>[] props, IPropUndoRedo undoRedo, Shell shell) {
		if (parent.isPropReadOnly())
			return Activator.createErrorStatus("The target " + parent.getPropName() + " is read-only");
		PastePropsOperation op = new PastePropsOperation(label, parent, index, props, true, undoRedo);
		op.addContext((IUndoContext) undoRedo.getUndoContext());
		addUndoContext(parent, op);
		String error = executeOperation(shell, op);
		return error == null ? Status.OK_STATUS : Activator.createErrorStatus(error);
	}

	/**
	 * Link the properties copied to the clipboard to the selected element (e.g. a style to a
	 * component), as an undoable operation.
	 */
	public static void doPasteLink(ISelection selection, IPropUndoRedo undoRedo) {
		DesignerProp target = Activator.getFirstSelectedProperty(selection);
		GProp<?>[] sources = ClipboardHelper.getClipboardSources();
		if (target == null || sources == null || !(target.getPropCnr() instanceof IAdaptable adaptable))
			return;
		ArrayList<ILinkCapable> links = new ArrayList<>();
		for (GProp<?> s : sources)
			if (!s.isDisposed())
				links.add(PropLink.of(s));
		new LinkData(adaptable, links).doLink(true, Activator.getSomeShell(), true);
		if (undoRedo != null)
			undoRedo.updateStates();
	}

	/**
	 * @return the common value of a property of the containers, null when it is missing in one or
	 *         differs
	 */
	public static Object getPropsValue(PropCnr[] props, Atom atom) {
		Object value = null;
		for (int i = 0; i < props.length; i++) {
			GProp<?> p = props[i].getProp(atom);
			Object v = p != null ? p.getPropValue() : null;
			if (v == null || (i > 0 && !v.equals(value)))
				return null;
			value = v;
		}
		return value;
	}

	/**
	 * Names for properties put into a container: a property keeps its name when it is free, else it
	 * gets the name with the suffix, then with the suffix and a number.
	 *
	 * @param isCopy false when the properties are moved: a property already in the container keeps
	 *               its name
	 */
	public static Atom[] getUniqueNames(PropCnr container, GProp<?>[] props, String suffix, boolean isCopy) {
		Set<String> taken = new HashSet<>();
		for (GProp<?> p : container.getProps())
			if (isCopy || !Arrays.asList(props).contains(p))
				taken.add(p.getPropName());
		Atom[] names = new Atom[props.length];
		for (int i = 0; i < props.length; i++) {
			String base = props[i].getPropName();
			String name = base;
			for (int n = 1; taken.contains(name); n++)
				name = base + suffix + (n > 1 ? " " + n : "");
			taken.add(name);
			names[i] = Atom.get(name);
		}
		return names;
	}

	// ---------------------------------------------------------------- verification

	/** Verify a property tree now. */
	public static void doVerify(PropCnr cnr) {
		doVerify(cnr, Activator.getInstance().getKStringInfoProvider(cnr));
	}

	/** Verify a property tree now, with the provider of its texts. */
	public static void doVerify(PropCnr cnr, IKStringInfoProvider provider) {
		if (cnr.isDisposed())
			return;
		try {
			cnr.verifyTree(provider);
		} catch (RuntimeException e) {
			ILog.SEVERE(PropHelper.class, "Verification of " + cnr.getFullPropName() + " failed", e);
		}
	}

	/** Verify a property tree soon (on the UI thread); several requests are joined. */
	public static void queueVerify(PropCnr cnr) {
		queueVerify(cnr, null, null);
	}

	/** Verify a property tree soon, then run the callback. */
	public static void queueVerify(PropCnr cnr, Runnable callback) {
		queueVerify(cnr, null, callback);
	}

	/**
	 * Verify a property tree soon with the provider of its texts (null: the designer's), then run the
	 * callback (may be null).
	 */
	public static void queueVerify(PropCnr cnr, IKStringInfoProvider provider, Runnable callback) {
		if (cnr == null)
			return;
		synchronized (verifyQueue) {
			QueuedVerify q = verifyQueue.get(cnr);
			if (q == null || (provider != null && q.provider != provider))
				verifyQueue.put(cnr, q = new QueuedVerify(provider != null ? provider : q != null ? q.provider : null, q != null ? q.callbacks : new ArrayList<>()));
			if (callback != null && !q.callbacks.contains(callback))
				q.callbacks.add(callback);
			if (verifyScheduled || !PlatformUI.isWorkbenchRunning() || PlatformUI.getWorkbench().getDisplay().isDisposed())
				return;
			verifyScheduled = true;
		}
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.asyncExec(() -> display.timerExec(VERIFY_DELAY, PropHelper::runQueuedVerify));
	}

	/** Forget the verifications queued for the properties of a project (it is closed). */
	public static void removeQueuedVerify(IProject project) {
		synchronized (verifyQueue) {
			verifyQueue.keySet().removeIf(cnr -> cnr.isDisposed() || project.equals(projectOf(cnr)));
		}
	}

	private static void runQueuedVerify() {
		Map<PropCnr, QueuedVerify> queued;
		synchronized (verifyQueue) {
			queued = new LinkedHashMap<>(verifyQueue);
			verifyQueue.clear();
			verifyScheduled = false;
		}
		for (Map.Entry<PropCnr, QueuedVerify> e : queued.entrySet()) {
			PropCnr cnr = e.getKey();
			if (cnr.isDisposed())
				continue;
			QueuedVerify q = e.getValue();
			if (q.provider != null)
				doVerify(cnr, q.provider);
			else
				doVerify(cnr);
			for (Runnable r : q.callbacks) {
				try {
					r.run();
				} catch (RuntimeException x) {
					ILog.SEVERE(PropHelper.class, "Callback after verification failed", x);
				}
			}
		}
	}

	private static IProject projectOf(GProp<?> prop) {
		for (GProp<?> p = prop; p != null; p = p.getParent())
			if (p instanceof IPropDesigner d && d.getDesigner() != null && d.getDesigner().getIResource() != null)
				return d.getDesigner().getIResource().getProject();
		return null;
	}

	// ---------------------------------------------------------------- designers and selection

	/** @return the designer of the property, or of the nearest container above it that has one; null when none */
	public static DesignerProp getDesignerProp(GProp<?> prop) {
		for (GProp<?> p = prop; p != null; p = p.getParent())
			if (p instanceof IPropDesigner d && d.getDesigner() != null)
				return d.getDesigner();
		return null;
	}

	/** @return the designers of the properties (see {@link #getDesignerProp(GProp)}), each once */
	public static DesignerProp[] getDesignerProps(GProp<?>[] props) {
		LinkedHashSet<DesignerProp> set = new LinkedHashSet<>();
		for (GProp<?> p : props) {
			DesignerProp d = getDesignerProp(p);
			if (d != null)
				set.add(d);
		}
		return set.toArray(new DesignerProp[set.size()]);
	}

	/**
	 * Select (and reveal) elements in a viewer.
	 *
	 * @return the number of elements selected
	 */
	public static int setSelection(StructuredViewer viewer, List<?> elements) {
		if (viewer == null || viewer.getControl().isDisposed())
			return 0;
		if (viewer instanceof TreeViewer tv)
			for (Object e : elements)
				tv.reveal(e);
		viewer.setSelection(new StructuredSelection(elements), true);
		return viewer.getStructuredSelection().size();
	}

	/**
	 * Select (and reveal) designers in a viewer.
	 *
	 * @return the number of elements selected
	 */
	public static int setSelection(StructuredViewer viewer, DesignerProp... designers) {
		return setSelection(viewer, Arrays.asList(designers));
	}

	/** Select the designers of the properties in the viewer and give it the focus. */
	public static void selectPropsAndFocusTreeViewer(GProp<?>[] props, StructuredViewer viewer) {
		if (viewer == null || viewer.getControl().isDisposed())
			return;
		setSelection(viewer, getDesignerProps(props));
		viewer.getControl().setFocus();
	}

	/**
	 * @param viewer the viewer (an Object from {@link IPropUndoRedo#getTargetViewer()})
	 * @param prop   a property the viewer must show (be below its root), or null
	 * @param props  more such properties, or null
	 * @return the viewer as a StructuredViewer when it is one, alive and shows the properties; else null
	 */
	public static StructuredViewer viewerContainingAllProperties(Object viewer, GProp<?> prop, GProp<?>[] props) {
		if (!(viewer instanceof StructuredViewer sv) || sv.getControl() == null || sv.getControl().isDisposed())
			return null;
		PropCnr root = rootOf(sv);
		if (prop != null && !contains(root, prop))
			return null;
		if (props != null)
			for (GProp<?> p : props)
				if (!contains(root, p))
					return null;
		return sv;
	}

	private static boolean contains(PropCnr root, GProp<?> prop) {
		return root != null && (prop == root || prop.isPropChildOf(root));
	}

	/** @return the container at the root of a viewer's input, or null */
	private static PropCnr rootOf(StructuredViewer viewer) {
		Object input = viewer.getInput();
		if (input instanceof Object[] a && a.length > 0)
			input = a[0];
		return input instanceof DesignerProp d ? d.getPropCnr() : input instanceof PropCnr c ? c : null;
	}

	// ---------------------------------------------------------------- view state of trees

	/** Keep the expanded and selected elements of a tree with the file (for the next time it is opened). */
	public static void saveViewer(IResource resource, FilteredCommonViewer viewer) {
		if (resource == null || !resource.isAccessible() || viewer.getControl().isDisposed())
			return;
		String state = treeState(viewer);
		try {
			// a persistent property holds at most 2 KB
			resource.setPersistentProperty(TREE_STATE, state.length() <= 2000 ? state : state.substring(0, state.lastIndexOf('\n', 2000) + 1));
		} catch (CoreException e) {
			ILog.WARNING(PropHelper.class, "Tree state of " + resource + " not kept", e);
		}
	}

	/** Keep the expanded and selected elements of a tree in a memento, under a key. */
	public static void saveViewer(IMemento memento, String key, FilteredCommonViewer viewer) {
		if (memento == null || viewer == null || viewer.getControl().isDisposed())
			return;
		memento.createChild(key).putTextData(treeState(viewer));
	}

	/**
	 * Expand and select again the elements of a tree kept in the memento under the key, or else with
	 * the file.
	 *
	 * @param root the container at the root of the tree
	 */
	public static void restoreTree(IResource resource, IMemento memento, String key, FilteredCommonViewer viewer, PropCnr root) {
		String state = null;
		IMemento child = memento != null ? memento.getChild(key) : null;
		if (child != null)
			state = child.getTextData();
		if (state == null && resource != null && resource.isAccessible()) {
			try {
				state = resource.getPersistentProperty(TREE_STATE);
			} catch (CoreException e) {
				// no state kept
			}
		}
		if (state == null || root == null)
			return;
		List<Object> expanded = new ArrayList<>(), selected = new ArrayList<>();
		for (String line : state.split("\n")) {
			if (line.length() < 2)
				continue;
			GProp<?> p = line.length() == 2 ? root : root.getPropFromPath(line.substring(2));
			DesignerProp d = p instanceof IPropDesigner pd ? pd.getDesigner() : null;
			if (d != null)
				(line.charAt(0) == 'E' ? expanded : selected).add(d);
		}
		if (!expanded.isEmpty())
			viewer.setExpandedElements(expanded.toArray());
		if (!selected.isEmpty())
			setSelection(viewer, selected);
	}

	/** @return lines "E path" for the expanded and "S path" for the selected designers, paths from the root */
	private static String treeState(FilteredCommonViewer viewer) {
		PropCnr root = rootOf(viewer);
		StringBuilder sb = new StringBuilder();
		if (root == null)
			return "";
		for (Object e : viewer.getExpandedElements())
			appendPath(sb, 'E', root, e);
		for (Object e : viewer.getStructuredSelection())
			appendPath(sb, 'S', root, e);
		return sb.toString();
	}

	private static void appendPath(StringBuilder sb, char kind, PropCnr root, Object element) {
		if (element instanceof DesignerProp d) {
			String path = d.getPropCnr().getRelativePropName(root);
			if (path != null)
				sb.append(kind).append(' ').append(path).append('\n');
		}
	}

	// ---------------------------------------------------------------- opening

	/**
	 * Open the properties in the editors of their files and select them there.
	 *
	 * @param open false to only tell whether they can be opened
	 * @return true when every property is in a file that can be opened (and was opened)
	 */
	public static boolean doOpen(boolean open, GProp<?>[] props) {
		Map<IFile, List<GProp<?>>> byFile = new LinkedHashMap<>();
		for (GProp<?> p : props) {
			IFile file = p != null ? fileOf(p) : null;
			if (file == null)
				return false;
			byFile.computeIfAbsent(file, f -> new ArrayList<>()).add(p);
		}
		if (byFile.isEmpty() || !open)
			return !byFile.isEmpty();
		boolean done = true;
		for (Map.Entry<IFile, List<GProp<?>>> e : byFile.entrySet()) {
			IEditorPart editor = openEditor(e.getKey(), true);
			if (editor instanceof PropEditorPart pe)
				done &= pe.doOpen(e.getValue().toArray(new GProp<?>[0]));
			else
				done &= editor != null;
		}
		return done;
	}

	/**
	 * Open a property in the editor of its file and give it the focus there.
	 *
	 * @param show     false to only tell whether it can be opened
	 * @param caretPos the caret position in its value, -1 to select the whole value
	 * @return true when the property can be (and was) opened
	 */
	public static boolean doOpenAndFocus(boolean show, GProp<?> prop, int caretPos) {
		IFile file = prop != null ? fileOf(prop) : null;
		if (file == null || !show)
			return file != null;
		IEditorPart editor = openEditor(file, true);
		if (editor instanceof PropEditorPart pe)
			return pe.doOpen(prop, caretPos, null);
		return editor != null;
	}

	/** @return the workspace file the property is in, or null */
	static IFile fileOf(GProp<?> prop) {
		for (GProp<?> p = prop; p != null; p = p.getParent())
			if (p instanceof FilePropCnr f)
				return f.getIFile();
		DesignerProp d = getDesignerProp(prop);
		return d != null && d.getIResource() instanceof IFile f ? f : null;
	}

	private static IEditorPart openEditor(IFile file, boolean activate) {
		IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = w != null ? w.getActivePage() : null;
		if (page == null)
			return null;
		try {
			return IDE.openEditor(page, file, activate);
		} catch (PartInitException e) {
			ILog.SEVERE(PropHelper.class, "Failed opening " + file, e);
			return null;
		}
	}
}
