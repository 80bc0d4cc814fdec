package com.zaltenex.prop;

import com.zaltenex.Activator;
import com.zaltenex.TestUI;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.panel.prop.EAbsoluteLayout;
import com.zaltenex.panel.prop.EUIPanel;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ModuleNature;
import com.zaltenex.project.ProjectManager;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.AbsoluteData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Helpers of the workbench tests of the property editors and their dialogs. Tests run on a non-UI thread: widget
 * code goes through {@link #sync}; a modal dialog is opened with {@link #open} and driven through its widgets while
 * its event loop runs.
 */
public final class PropEditorsUI {
	public interface Code<T> {
		T get() throws Exception;
	}

	public interface Step {
		void run() throws Exception;
	}

	private PropEditorsUI() {
	}

	public static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	/** Run on the UI thread and return the result; what it throws is thrown here. */
	public static <T> T sync(Code<T> code) {
		return TestUI.sync(code::get);
	}

	public static void run(Step step) {
		TestUI.run(step::run);
	}

	/** Start a modal dialog's open() on the UI thread; the future completes with what it returns. */
	public static <T> CompletableFuture<T> open(Code<T> opener) {
		CompletableFuture<T> f = new CompletableFuture<>();
		display().asyncExec(() -> {
			try {
				f.complete(opener.get());
			} catch (Throwable t) {
				f.completeExceptionally(t);
			}
		});
		return f;
	}

	public static <T> T result(CompletableFuture<T> f) throws Exception {
		return f.get(20, TimeUnit.SECONDS);
	}

	/** Wait (at most 20 s) until the condition, checked on the UI thread, holds (an AssertionError counts as not yet). */
	public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !sync(() -> {
			try {
				return condition.getAsBoolean();
			} catch (AssertionError e) {
				return false;
			}
		});) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** Wait for the visible shell with this title and return it. */
	public static Shell shell(String title) throws InterruptedException {
		AtomicReference<Shell> s = new AtomicReference<>();
		waitUntil("shell '" + title + "'", () -> {
			for (Shell sh : display().getShells())
				if (sh.isVisible() && title.equals(sh.getText()))
					s.set(sh);
			return s.get() != null;
		});
		return s.get();
	}

	/** UI thread: the controls of a type below a composite, depth first. */
	public static <T extends Control> List<T> all(Composite root, Class<T> type, Predicate<T> filter) {
		List<T> l = new ArrayList<>();
		for (Control c : root.getChildren()) {
			if (type.isInstance(c) && filter.test(type.cast(c)))
				l.add(type.cast(c));
			if (c instanceof Composite k)
				l.addAll(all(k, type, filter));
		}
		return l;
	}

	/** UI thread: the first control of a type below a composite that passes the filter. */
	public static <T extends Control> T find(Composite root, Class<T> type, Predicate<T> filter) {
		List<T> l = all(root, type, filter);
		if (l.isEmpty())
			throw new AssertionError("no " + type.getSimpleName() + " found in " + root);
		return l.get(0);
	}

	/** UI thread: the control that follows the label with this text. */
	public static <T extends Control> T field(Composite root, String label, Class<T> type) {
		Label l = find(root, Label.class, x -> label.equals(x.getText()));
		Control[] siblings = l.getParent().getChildren();
		for (int i = List.of(siblings).indexOf(l) + 1; i < siblings.length; i++)
			if (type.isInstance(siblings[i]))
				return type.cast(siblings[i]);
		throw new AssertionError("no " + type.getSimpleName() + " after '" + label + "'");
	}

	/** UI thread: the property sheet of an editor (brought to the top). */
	public static PropertyEditor sheet(IEditorPart editor) {
		page().activate(editor);
		return find(editor.getSite().getShell(), PropertyEditor.class, Control::isVisible);
	}

	/** UI thread: the composite of the editor of the property sheet row with this prompt (the label, define button, then it). */
	public static Composite row(Composite sheet, String prompt) {
		MultiPropLabel l = find(sheet, MultiPropLabel.class, x -> prompt.equals(x.getText()));
		Control[] siblings = l.getParent().getChildren();
		return (Composite) siblings[List.of(siblings).indexOf(l) + 2];
	}

	/** UI thread: a mouse event of a button (1 left, 3 right) on a control. */
	public static void mouse(Control c, int type, int button) {
		Event e = new Event();
		e.button = button;
		e.count = type == SWT.MouseDoubleClick ? 2 : 1;
		c.notifyListeners(type, e);
	}

	/** UI thread: the button with this text. */
	public static Button button(Composite root, String text) {
		return find(root, Button.class, b -> text.equals(b.getText()));
	}

	/** UI thread: what a click does (a check box or radio button changes its state first). */
	public static void click(Widget w) {
		if (w instanceof Button b && (b.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0)
			b.setSelection(!b.getSelection());
		w.notifyListeners(SWT.Selection, new Event());
	}

	/** UI thread: type a text into a field (Modify listeners run) and leave it. */
	public static void type(Text text, String s) {
		text.setText(s);
		text.notifyListeners(SWT.FocusOut, new Event());
	}

	/** UI thread: choose an item of a control's pop-up menu (a check item changes its state first). */
	public static void choose(Control owner, String text) {
		Menu menu = owner.getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems()) {
			if (text.equals(item.getText())) {
				if ((item.getStyle() & SWT.CHECK) != 0)
					item.setSelection(!item.getSelection());
				item.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no menu item '" + text + "'");
	}

	/** UI thread: the first item with this text below the items, depth first (expanding on the way), or null. */
	public static TreeItem item(TreeItem[] items, String text) {
		for (TreeItem i : items) {
			if (i.getText().equals(text))
				return i;
			i.setExpanded(true);
			i.getParent().notifyListeners(SWT.Expand, expandEvent(i));
			TreeItem f = item(i.getItems(), text);
			if (f != null)
				return f;
		}
		return null;
	}

	private static Event expandEvent(Widget item) {
		Event e = new Event();
		e.item = item;
		return e;
	}

	/** UI thread: select tree items as a click (with Ctrl for more) does. */
	public static void select(TreeItem... items) {
		items[0].getParent().setSelection(items);
		items[0].getParent().notifyListeners(SWT.Selection, expandEvent(items[0]));
	}

	/** UI thread: the tree of the target viewer of a designer editor. */
	public static Tree tree(IEditorPart editor) {
		return ((TreeViewer) ((PropEditorPart) editor).getTargetViewer()).getTree();
	}

	/** UI thread: run a command (IWorkbenchCommandConstants) in an editor, as its menu item or key does. */
	public static void command(IEditorPart editor, String id) throws Exception {
		page().activate(editor);
		while (display().readAndDispatch()) {
			// the pending updates of the editor (e.g. of its undo state) first
		}
		editor.getSite().getService(IHandlerService.class).executeCommand(id, null);
	}

	/** UI thread: a key traversal (SWT.TRAVERSE_RETURN, SWT.TRAVERSE_ESCAPE) on a control. */
	public static void traverse(Control c, int detail) {
		Event e = new Event();
		e.detail = detail;
		e.doit = true;
		c.notifyListeners(SWT.Traverse, e);
	}

	/** UI thread. */
	public static IWorkbenchWindow window() {
		IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return w != null ? w : PlatformUI.getWorkbench().getWorkbenchWindows()[0];
	}

	/** UI thread. */
	public static IWorkbenchPage page() {
		return window().getActivePage();
	}

	/** UI thread: the workbench window's shell, the parent of the dialogs. */
	public static Shell workbenchShell() {
		return window().getShell();
	}

	/** A new module project (a Java project with the module nature, deleted first if it exists), loaded. */
	public static ModuleModel moduleProject(String name) throws Exception {
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		IProject project = ws.getRoot().getProject(name);
		if (project.exists())
			project.delete(true, true, null);
		IProjectDescription d = ws.newProjectDescription(name);
		d.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.create(d, null);
		project.open(null);
		project.getFolder("src").create(true, true, null);
		JavaCore.create(project).setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath().append("src")),
				JavaRuntime.getDefaultJREContainerEntry() }, project.getFullPath().append("bin"), null);
		ModuleNature.associateNature(project, null, null);
		AtomicReference<ModuleModel> m = new AtomicReference<>();
		waitUntil("module model of " + name, () -> {
			m.set(ProjectManager.getInstance().getModuleModel(project));
			return m.get() != null && m.get().hasCompletedLoading();
		});
		return m.get();
	}

	/** Write a property file into a module project (path below the project) and return it. */
	public static IFile write(ModuleModel model, String path, PropCnr data) throws Exception {
		IFile f = model.getProject().getFile(path);
		Activator.savePropertiesFile(data, f, null);
		return f;
	}

	/** Write a panel file with an absolute layout and the components. */
	public static IFile panel(ModuleModel model, String name, GProp<?>... comps) throws Exception {
		EUIPanel panel = new EUIPanel(Atom.DATA_CONTAINER);
		panel.addProp2(new EAbsoluteLayout(Atom.LAYOUT_MANAGER));
		for (GProp<?> c : comps) {
			((PropCnr) c).addProp2(new AbsoluteData(Atom.LAYOUT));
			panel.getCompsCnr().addProp2(c);
		}
		return write(model, "iiziModule/panel/" + name + ".izipanel", panel);
	}

	/** The text of a workspace file. */
	public static String content(IFile f) throws Exception {
		f.refreshLocal(0, null);
		try (var in = f.getContents(true)) {
			return new String(in.readAllBytes(), f.getCharset());
		}
	}
}
