package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.TestUI;
import com.zaltenex.panel.prop.EFlexLayout;
import com.zaltenex.panel.prop.EUIButton;
import com.zaltenex.panel.prop.EUIComponent;
import com.zaltenex.panel.prop.EUILabel;
import com.zaltenex.panel.prop.EUIPanel;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ModuleNature;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.DesignerProp;
import com.galvedor.prop.Atom;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.ModuleApp;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.StringProp;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenu;
import com.galvedor.text.KString;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * The tests of the designer's jobs (area B, J13-J23): module projects and their files, editors opened through the
 * workbench, and a user's moves on widgets, menus and dialogs. Tests run off the UI thread; widget work goes through
 * {@link #sync}.
 */
public final class DesignerBench {
	private DesignerBench() {
	}

	/** A new module project (Java project, module folders, settings, module nature) whose model is loaded. */
	public static IProject moduleProject(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists())
			project.delete(true, true, null);
		project.create(null);
		project.open(null);
		IProjectDescription d = project.getDescription();
		d.setNatureIds(new String[] { JavaCore.NATURE_ID }); // configured so: with the Java builder
		project.setDescription(d, null);
		IFolder src = project.getFolder("src");
		src.create(true, true, null);
		JavaCore.create(project).setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()), JavaRuntime.getDefaultJREContainerEntry() },
				project.getFullPath().append("bin"), null);
		ModuleModel.createFolders(project, null, null);
		ModuleProjectSettings settings = new ModuleProjectSettings(Atom.SETTINGS);
		ModuleApp app = new ModuleApp(Atom.get("app"));
		settings.addProp2(app);
		app.addProp2(new StringProp(Atom.get("appID"), "test." + name.toLowerCase()));
		app.addProp2(new StringProp(Atom.get("version"), "1.0.0"));
		app.addProp2(new StringProp(Atom.NAME, name));
		Activator.savePropertiesFile(settings, project.getFile(ModuleModel.SETTINGS_FILE), null);
		ModuleNature.associateNature(project, null, null);
		waitUntil("module model of " + name, () -> ProjectManager.getInstance().getModuleModel(project) != null);
		return project;
	}

	/** A flex-layout panel with a component per name: a label for "label...", else a button, its text "Text of name". */
	public static EUIPanel panel(String... comps) throws Exception {
		EUIPanel panel = new EUIPanel(Atom.DATA_CONTAINER);
		EFlexLayout layout = new EFlexLayout(Atom.LAYOUT_MANAGER);
		panel.addProp2(layout);
		for (String c : comps) {
			EUIComponent comp = c.startsWith("label") ? new EUILabel(Atom.get(c)) : new EUIButton(Atom.get(c));
			comp.addProp2(layout.createDefaultLayoutProp(comp));
			comp.addProp2(new KStringProp(Atom.get("$text"), new KString(KString.Type.PLAIN, "Text of " + c, true)));
			panel.getCompsCnr().addProp2(comp);
		}
		return panel;
	}

	/** Save a property tree as a module file (path below iiziModule) and wait until the module holds it. */
	public static IFile save(IProject project, String path, PropCnr data) throws Exception {
		IFile file = project.getFile(ModuleModel.MODULE_FOLDER + "/" + path);
		Activator.savePropertiesFile(data, file, null);
		waitUntil("module file " + path, () -> DesignerProp.getInstance(file) != null);
		return file;
	}

	/** The data container of a module file as the module holds it. */
	@SuppressWarnings("unchecked")
	public static <T> T data(IFile file) {
		return (T) Activator.fileToData(DesignerProp.getInstance(file).getPropCnr());
	}

	/** Open the file in the Panel Designer, through the workbench, and wait until the design page shows the panel. */
	public static PanelEditor open(IFile file) {
		PanelEditor editor = (PanelEditor) openEditor(file, PanelEditor.class.getName());
		waitUntil("design page ready", () -> sync(() -> editor.getClientEditor() != null && editor.getClientEditor().isReady()));
		return editor;
	}

	/** Open the file in the editor of the id, through the workbench. */
	public static IEditorPart openEditor(IFile file, String editorId) {
		return sync(() -> IDE.openEditor(page(), file, editorId));
	}

	public static IWorkbenchPage page() {
		var w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return (w != null ? w : PlatformUI.getWorkbench().getWorkbenchWindows()[0]).getActivePage();
	}

	/** Mark components in the design page as a user does: a click on the first, Ctrl+click on the others. */
	public static void mark(PanelEditor editor, String... names) {
		run(() -> editor.browser.execute("(function(n){var b=[].slice.call(document.querySelectorAll('.izBox')).filter(function(e){"
				+ "return n.indexOf(e.firstChild.firstChild.textContent.trim())>=0;});b.forEach(function(e,i){"
				+ "e.dispatchEvent(new MouseEvent('click',{bubbles:true,ctrlKey:i>0}));});})(" + "['" + String.join("','", names) + "'])"));
		waitUntil("marks " + List.of(names), () -> sync(() -> editor.getMarkedComponents().size() == names.length));
	}

	// ---------------------------------------------------------------- widgets, menus and dialogs

	/** The first widget below (and including) the control that is of the class and passes the test. */
	public static <T extends Widget> T find(Control in, Class<T> type, Predicate<T> test) {
		List<Widget> all = new ArrayList<>();
		all.add(in);
		for (int i = 0; i < all.size(); i++) {
			Widget w = all.get(i);
			if (type.isInstance(w) && test.test(type.cast(w)))
				return type.cast(w);
			if (w instanceof Composite c)
				all.addAll(List.of(c.getChildren()));
			if (w instanceof ToolBar b)
				all.addAll(List.of(b.getItems()));
		}
		return null;
	}

	/** The tool item with the tool tip (or of the action of the text) in the part of the control (the nearest ancestor holding one). */
	public static ToolItem toolItem(Control inPart, String toolTip) {
		for (Control c = inPart; c != null; c = c.getParent()) {
			ToolItem item = find(c, ToolItem.class,
					t -> toolTip.equals(t.getToolTipText()) || t.getData() instanceof ActionContributionItem a && toolTip.equals(a.getAction().getText()));
			if (item != null)
				return item;
		}
		throw new AssertionError("no tool item '" + toolTip + "'");
	}

	/** The drop-down menu of a tool item. */
	public static Menu dropDown(ToolItem item) throws Exception {
		for (Listener l : item.getListeners(SWT.Selection))
			if (l instanceof DropdownSelectionListener d) {
				Field menu = IzMenu.class.getDeclaredField("menu");
				menu.setAccessible(true);
				return (Menu) menu.get(d.getMenu());
			}
		throw new AssertionError("no drop-down menu at " + item.getToolTipText());
	}

	/** The item of the menu path (texts without mnemonics), each menu opened as it is shown to the user; null when absent. */
	public static MenuItem menuItem(Menu menu, String... path) {
		MenuItem found = null;
		for (String text : path) {
			if (found != null)
				menu = found.getMenu();
			menu.notifyListeners(SWT.Show, new Event());
			found = null;
			for (MenuItem item : menu.getItems())
				if (text.equals(item.getText().replace("&", "").replaceFirst("\t.*", "")))
					found = item;
			if (found == null)
				return null;
		}
		return found;
	}

	/** Choose a menu item as a click does: a check item toggles first. */
	public static void choose(MenuItem item) {
		if ((item.getStyle() & SWT.CHECK) != 0)
			item.setSelection(!item.getSelection());
		click(item);
	}

	public static void click(Widget widget) {
		widget.notifyListeners(SWT.Selection, new Event());
	}

	/** Wait for the visible dialog shell of the title that the code started with {@link #later} opens. */
	public static Shell shell(String title, Object[] later) {
		Shell[] shell = new Shell[1];
		waitUntil("dialog '" + title + "'", () -> {
			if ((Boolean) later[2])
				throw new AssertionError("no dialog '" + title + "', the caller returned " + later[0], (Throwable) later[1]);
			return (shell[0] = sync(() -> {
			for (Shell s : Display.getDefault().getShells())
				if (s.isVisible() && title.equals(s.getText()))
					return s;
			return null;
		})) != null;
		});
		return shell[0];
	}

	/** UI thread: the button of the text (without mnemonics) in the shell. */
	public static Button button(Shell shell, String text) {
		Button b = find(shell, Button.class, x -> text.equals(x.getText().replace("&", "")));
		if (b == null)
			throw new AssertionError("no button '" + text + "' in " + shell.getText());
		return b;
	}

	/** Press a dialog's button: enabled, then chosen. */
	public static void press(Shell shell, String text) {
		run(() -> {
			Button b = button(shell, text);
			if (!b.isEnabled())
				throw new AssertionError("'" + text + "' is disabled");
			click(b);
		});
	}

	// ---------------------------------------------------------------- threads

	public interface Code<T> {
		T get() throws Exception;
	}

	public interface Step {
		void run() throws Exception;
	}

	/** Run on the UI thread; what it throws is thrown here. */
	public static <T> T sync(Code<T> code) {
		return TestUI.sync(code::get);
	}

	public static void run(Step step) {
		TestUI.run(step::run);
	}

	/** Start on the UI thread what opens a modal dialog; its result, once the dialog closed, is in the array. */
	public static Object[] later(Code<?> code) {
		Object[] result = new Object[] { null, null, false };
		Display.getDefault().asyncExec(() -> {
			try {
				result[0] = code.get();
			} catch (Throwable t) {
				result[1] = t;
			}
			result[2] = true;
		});
		return result;
	}

	/** The result of {@link #later}, once done. */
	public static Object done(Object[] later) {
		waitUntil("the dialog's caller to return", () -> (Boolean) later[2]);
		if (later[1] != null)
			throw DesignerBench.<RuntimeException>sneaky((Throwable) later[1]);
		return later[0];
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> E sneaky(Throwable t) throws E {
		throw (E) t;
	}

	/** Wait (off the UI thread) at most 30 s until the condition holds. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
