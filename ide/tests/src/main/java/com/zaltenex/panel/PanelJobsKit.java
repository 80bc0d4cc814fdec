package com.zaltenex.panel;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import com.zaltenex.Activator;
import com.zaltenex.panel.prop.EUIPanel;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ModuleNature;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.MultiPropLabel;
import com.galvedor.ILoggerRedirector;
import com.galvedor.LogEntry;
import com.galvedor.Loggers;
import com.galvedor.SendTransaction;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenu;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Helpers of the panel designer's workbench tests: a module project, panel files, the Panel Designer opened on them
 * with its design page (the stand-in page in the editor's Browser) ready, the editor's actions by caption, and the
 * dialogs they open. Tests run on a non-UI thread; {@link #ui} runs code on the UI thread.
 */
final class PanelJobsKit {
	interface Code<T> {
		T get() throws Exception;
	}

	interface Step {
		void run() throws Exception;
	}

	private static ModuleModel module;

	private PanelJobsKit() {
	}

	static <T> T ui(Code<T> code) {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> error = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			try {
				result.set(code.get());
			} catch (Throwable t) {
				error.set(t);
			}
		});
		if (error.get() instanceof Error e) {
			throw e;
		}
		if (error.get() instanceof RuntimeException e) {
			throw e;
		}
		if (error.get() != null) {
			throw new IllegalStateException(error.get());
		}
		return result.get();
	}

	static void run(Step code) {
		ui(() -> {
			code.run();
			return null;
		});
	}

	/** Waits (20 s at most) until the condition, checked on the UI thread, holds. */
	static void await(String what, Code<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!Boolean.TRUE.equals(ui(condition))) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static IWorkbenchWindow window() {
		IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return w != null ? w : PlatformUI.getWorkbench().getWorkbenchWindows()[0];
	}

	static IWorkbenchPage page() {
		return window().getActivePage();
	}

	/** The module project of the panel tests, made (Java project + the module nature) and loaded once. */
	static synchronized ModuleModel module() throws Exception {
		if (module == null) {
			IWorkspace ws = ResourcesPlugin.getWorkspace();
			IProject p = ws.getRoot().getProject("PanelJobs");
			if (!p.exists()) {
				IProjectDescription d = ws.newProjectDescription(p.getName());
				d.setNatureIds(new String[] { "org.eclipse.jdt.core.javanature" });
				p.create(d, null);
				p.open(null);
				ModuleNature.associateNature(p, null, null);
			}
			await("the module PanelJobs to load", () -> {
				ModuleModel m = ProjectManager.getInstance().getModuleModel(p);
				return m != null && m.hasCompletedLoading();
			});
			module = ProjectManager.getInstance().getModuleModel(p);
		}
		return module;
	}

	/** A panel with the layout manager and the components (each given its default layout data). */
	static EUIPanel panel(LayoutMgr<?> layout, UIComp... comps) {
		EUIPanel panel = new EUIPanel(Atom.DATA_CONTAINER);
		fill(panel, layout, comps);
		return panel;
	}

	/** The container gets the layout manager (named layoutManager) and the components. */
	static <C extends UIContainer> C fill(C cnr, LayoutMgr<?> layout, UIComp... comps) {
		cnr.setProp2(layout);
		for (UIComp c : comps) {
			cnr.getCompsCnr().addProp2(c);
			if (c.getLayout() == null) {
				c.addProp2(layout.createDefaultLayoutProp(c));
			}
		}
		return cnr;
	}

	/** Writes the panel as a file of the module's panel folder and waits until the module holds it. */
	static IFile panelFile(String name, PropCnr panel) throws Exception {
		ModuleModel m = module();
		IFile file = m.getPanelModuleFolder().getDirectory().getFile(name + ".izipanel");
		if (file.exists()) {
			run(() -> page().closeAllEditors(false));
			file.delete(true, null);
		}
		Activator.savePropertiesFile(panel, file, null);
		await("the module to load " + name, () -> m.getPanelModuleFolder().getContainer().getProp(name, PropCnr.class) != null);
		return file;
	}

	/** Opens the file in the Panel Designer and waits until its design page has drawn the panel. */
	static PanelEditor open(IFile file) {
		PanelEditor editor = ui(() -> (PanelEditor) IDE.openEditor(page(), file, PanelEditor.ID, true));
		await("the design page of " + file.getName(), () -> editor.getClientEditor() != null && editor.getClientEditor().isReady());
		return editor;
	}

	/** Runs a script in the editor's Browser (the design page) and returns its result. */
	static Object js(PanelEditor editor, String script) {
		return ui(() -> editor.browser.evaluate(script));
	}

	/** Clicks the box of the component (path relative to the panel; "" = the panel) in the design page. */
	static void clickBox(PanelEditor editor, String path, boolean add) {
		js(editor, "var c=izDesigner.getPanel()" + (path.isEmpty() ? "" : ".getPropFromPath('" + path + "')")
				+ ";c.client.dispatchEvent(new MouseEvent('click',{bubbles:true,ctrlKey:" + add + "}));return true;");
	}

	/** Drops the text, as a drag from outside the page brings it, on the box of the component in the design page, at its lower right. */
	static void dropOnBox(PanelEditor editor, String path, String text) {
		js(editor, "var d=new DataTransfer();d.setData('text/plain','" + text + "');var e=izDesigner.getPanel().getPropFromPath('" + path
				+ "').client,r=e.getBoundingClientRect();e.dispatchEvent(new DragEvent('drop',{bubbles:true,cancelable:true,dataTransfer:d,"
				+ "clientX:r.right-2,clientY:r.bottom-2}));return true;");
	}

	/** Sends a transaction from the design page to the editor, through the page's bridge (EclipseSend). */
	static void send(PanelEditor editor, SendTransaction st) {
		StringBuilder codes = new StringBuilder();
		for (byte b : st.toByteArray()) {
			codes.append(codes.length() > 0 ? "," : "").append(b & 255);
		}
		js(editor, "EclipseSend(String.fromCharCode(" + codes + "));return 1;");
	}

	/** A transaction of the page: the code, then strings, booleans and unsigned ints (Integer). */
	static SendTransaction tx(int code, Object... values) {
		SendTransaction st = new SendTransaction();
		st.appendByte(code);
		for (Object v : values) {
			if (v instanceof String s) {
				st.appendString(s);
			} else if (v instanceof Boolean b) {
				st.appendBoolean(b);
			} else {
				st.appendUnsigned((Integer) v);
			}
		}
		return st;
	}

	/**
	 * UI thread: opens the drop-down menu of the editor's tool item with the tool tip (toolBar or toolBar2) and
	 * chooses the item, through cascades: a check item toggles, a radio item gets selected.
	 */
	static void choose(PanelEditor editor, String toolTip, String... path) {
		for (String bar : new String[] { "toolBar", "toolBar2" }) {
			for (ToolItem item : PanelJobsKit.<ToolBar>field(editor, bar).getItems()) {
				if (item.getToolTipText() != null && item.getToolTipText().startsWith(toolTip)) {
					for (Listener l : item.getListeners(SWT.Selection)) {
						if (l instanceof DropdownSelectionListener d) {
							pick(d.getMenu(), path);
							return;
						}
					}
				}
			}
		}
		throw new AssertionError("no drop-down '" + toolTip + "'");
	}

	/** UI thread: shows the menu and chooses the item, through cascades. */
	static void pick(IzMenu izMenu, String... path) {
		Menu menu = field(izMenu, "menu");
		for (int i = 0; i < path.length; i++) {
			menu.notifyListeners(SWT.Show, new Event());
			MenuItem found = null;
			for (MenuItem item : menu.getItems()) {
				if (item.getText().replace("&", "").split("\t")[0].equals(path[i])) {
					found = item;
				}
			}
			if (found == null || !found.isEnabled()) {
				throw new AssertionError("no enabled menu item '" + path[i] + "'");
			}
			if (i < path.length - 1) {
				menu = found.getMenu();
			} else {
				if ((found.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
					found.setSelection((found.getStyle() & SWT.RADIO) != 0 || !found.getSelection());
				}
				notify(found, SWT.Selection);
			}
		}
	}

	/** UI thread: the start (true) or the end of a drag from the control's drag source, as SWT reports them. */
	static void drag(Control source, boolean start) throws Exception {
		DragSource ds = (DragSource) source.getData(DND.DRAG_SOURCE_KEY);
		Event e = dndEvent(ds, DND.DROP_COPY);
		ds.notifyListeners(dndType(start ? "DragStart" : "DragEnd"), e);
	}

	/**
	 * UI thread: a drop of what is dragged onto the upper edge (-1), the middle (0) or the lower edge (1) of a tree row, as
	 * the tree's drop target gets it from SWT: enter, over, accept and drop while the operation is not refused.
	 * @return the operation done, DROP_NONE if refused
	 */
	static int drop(TreeItem item, int operation, int edge) throws Exception {
		DropTarget dt = (DropTarget) item.getParent().getData(DND.DROP_TARGET_KEY);
		Event e = dndEvent(dt, operation);
		Rectangle r = item.getBounds();
		Point p = item.getParent().toDisplay(r.x + r.width / 2, r.y + r.height / 2 + edge * (r.height / 2 - 1));
		e.item = item;
		e.x = p.x;
		e.y = p.y;
		for (String type : new String[] { "DragEnter", "DragOver", "DropAccept", "Drop" })
			if (e.detail != DND.DROP_NONE)
				dt.notifyListeners(dndType(type), e);
		return e.detail;
	}

	private static Event dndEvent(Widget widget, int operation) throws Exception {
		Constructor<?> c = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
		c.setAccessible(true);
		Event e = (Event) c.newInstance();
		e.widget = widget;
		e.doit = true;
		e.detail = operation;
		return e;
	}

	private static int dndType(String name) throws Exception {
		Field type = DND.class.getDeclaredField(name);
		type.setAccessible(true);
		return type.getInt(null);
	}

	private static final StringBuffer log = new StringBuffer();

	/** The log from now on (entries of com.galvedor.ILog); the first call starts recording it. */
	static synchronized int logMark() throws Exception {
		Field f = Loggers.class.getDeclaredField("redirector");
		f.setAccessible(true);
		ILoggerRedirector previous = (ILoggerRedirector) f.get(null);
		if (!(previous instanceof Recorder)) {
			Loggers.setRedirector(new Recorder(previous));
		}
		return log.length();
	}

	/** The log since the mark. */
	static String logSince(int mark) {
		return log.substring(mark);
	}

	private record Recorder(ILoggerRedirector next) implements ILoggerRedirector {
		@Override
		public void onEventLogged(LogEntry entry) {
			log.append(entry).append('\n');
			if (next != null) {
				next.onEventLogged(entry);
			}
		}
	}

	/** The row of the editor's property sheet with the label: its text field set and committed (Enter). */
	static void setProperty(Composite sheet, String label, String value) {
		Text text = (Text) controls(rowOf(sheet, label), c -> c instanceof Text).get(0);
		text.setText(value);
		notify(text, SWT.DefaultSelection);
	}

	/** The errors the row of the property sheet shows. */
	static String propertyErrors(Composite sheet, String label) throws Exception {
		Control l = controls(sheet, c -> c instanceof MultiPropLabel m && m.getText().replace("&&", "&").startsWith(label)).get(0);
		Object item = field(l, "item");
		return (String) item.getClass().getMethod("getErrorText").invoke(item);
	}

	/** The composite of the editor controls of the row with the label. */
	private static Composite rowOf(Composite sheet, String label) {
		List<Control> labels = controls(sheet, c -> c instanceof MultiPropLabel m && m.getText().replace("&&", "&").startsWith(label));
		assertNotNull(labels.isEmpty() ? null : labels, "no property row '" + label + "'");
		Control[] siblings = labels.get(0).getParent().getChildren();
		for (int i = 0; i < siblings.length; i++) {
			if (siblings[i] == labels.get(0)) {
				return (Composite) siblings[i + 2];
			}
		}
		throw new AssertionError(label);
	}

	/** The editor's action whose caption (without '&amp;') is the text. */
	static IAction action(Object editor, String caption) {
		for (Class<?> c = editor.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (IAction.class.isAssignableFrom(f.getType())) {
					f.setAccessible(true);
					try {
						IAction a = (IAction) f.get(editor);
						if (a != null && a.getText() != null && a.getText().replace("&", "").split("\t")[0].equals(caption)) {
							return a;
						}
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		throw new AssertionError("no action '" + caption + "'");
	}

	/** A private field of the object. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	/**
	 * Starts the code on the UI thread (it opens a dialog), waits for the dialog with the title, presses the button
	 * and returns the dialog's texts.
	 */
	static String answer(Runnable code, String title, String button) {
		AtomicReference<Throwable> error = new AtomicReference<>();
		Display.getDefault().asyncExec(() -> {
			try {
				code.run();
			} catch (Throwable t) {
				error.set(t);
			}
		});
		AtomicReference<Shell> dialog = new AtomicReference<>();
		await("the dialog '" + title + "'", () -> {
			if (error.get() != null) {
				throw new AssertionError("before the dialog '" + title + "': " + error.get(), error.get());
			}
			for (Shell s : Display.getDefault().getShells()) {
				if (s.isVisible() && title.equals(s.getText())) {
					dialog.set(s);
				}
			}
			return dialog.get() != null;
		});
		return ui(() -> {
			StringBuilder texts = new StringBuilder();
			for (Control c : controls(dialog.get(), c -> c instanceof Label || c instanceof Text)) {
				texts.append(c instanceof Label l ? l.getText() : ((Text) c).getText()).append('\n');
			}
			press(dialog.get(), button);
			return texts.toString();
		});
	}

	/** A click on the enabled button with the label (without '&amp;'). */
	static void press(Composite parent, String label) {
		List<Control> found = controls(parent, c -> c instanceof Button b && b.isEnabled() && b.getText().replace("&", "").equals(label));
		assertNotNull(found.isEmpty() ? null : found, "no button '" + label + "'");
		Button b = (Button) found.get(0);
		if ((b.getStyle() & (SWT.RADIO | SWT.CHECK)) != 0) {
			b.setSelection((b.getStyle() & SWT.RADIO) != 0 || !b.getSelection());
		}
		notify(b, SWT.Selection);
	}

	static void notify(Widget w, int type) {
		w.notifyListeners(type, new Event());
	}

	/** The controls below the parent that match, in order. */
	static List<Control> controls(Composite parent, Predicate<Control> match) {
		ArrayList<Control> list = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (match.test(c)) {
				list.add(c);
			}
			if (c instanceof Composite k) {
				list.addAll(controls(k, match));
			}
		}
		return list;
	}
}
