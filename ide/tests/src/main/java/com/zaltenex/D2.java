package com.zaltenex;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.NewModuleProjectWizardStartup;
import com.zaltenex.project.NewModuleProjectWizardStartupPage1;
import com.zaltenex.project.NewModuleProjectWizardStartupPage2;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.PropertyEditor;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/** Helpers of the workbench tests of area D2 (colours, texts, translation, images, fonts, push, server). */
public final class D2 {
	private D2() {
	}

	public interface Code<T> {
		T get() throws Exception;
	}

	public interface Action {
		void run() throws Exception;
	}

	/** Runs code on the UI thread and re-throws what it threw. */
	public static <T> T sync(Code<T> code) {
		return TestUI.sync(code::get);
	}

	public static void run(Action code) {
		TestUI.run(code::run);
	}

	/** UI thread only: the workbench page. */
	public static org.eclipse.ui.IWorkbenchPage page() {
		return TestUI.page();
	}

	/** UI thread only. */
	public static Shell shell() {
		return TestUI.shell();
	}

	/** Waits (off the UI thread) until the condition, checked on the UI thread, holds. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30_000;
		while (!sync(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/**
	 * A module project made as the New Module Project wizard makes it (deleted first if it exists), loaded by the
	 * project manager.
	 *
	 * @param languages the language of the text table "texts", then those of the tables derived from it; none for no
	 *                  text tables
	 */
	public static ModuleModel moduleProject(String name, String... languages) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists())
			project.delete(true, true, null);
		NewModuleProjectWizardStartupPage1 page1 = new NewModuleProjectWizardStartupPage1(0, null);
		NewModuleProjectWizardStartupPage2 page2 = new NewModuleProjectWizardStartupPage2(page1, 0, "texts");
		Shell pages = sync(() -> {
			Shell s = new Shell(shell());
			page1.createControl(s);
			page2.createControl(s);
			List<Text> texts = controls(s, Text.class);
			texts.get(0).setText(name);
			if (languages.length > 0) {
				texts.get(2).setText(languages[0]);
				texts.get(3).setText(String.join(",", List.of(languages).subList(1, languages.length)));
			}
			return s;
		});
		page1.useTextTables = languages.length > 0;
		NewModuleProjectWizardStartup.createModuleProject(null, page1, page2);
		run(pages::dispose);
		waitFor("module project " + name, () -> {
			ModuleModel m = ProjectManager.getInstance().getModuleModel(project);
			return m != null && m.hasCompletedLoading() && (languages.length == 0 || DesignerProp.getInstance(project.getFile(
					ModuleModel.MODULE_FOLDER + "/text/texts" + (languages.length > 1 ? "_" + languages[languages.length - 1].replace('-', '_') : "")
							+ ".izitext")) != null);
		});
		return ProjectManager.getInstance().getModuleModel(project);
	}

	/** Writes the data container as a module file and waits until the module holds it; returns the loaded data. */
	public static PropCnr writeFile(IFile file, PropCnr data) throws Exception {
		Activator.savePropertiesFile(data, file, new NullProgressMonitor());
		waitFor(file.getName() + " in the module", () -> DesignerProp.getInstance(file) != null);
		return data(file);
	}

	/** The data container of a module file as the module holds it. */
	public static PropCnr data(IFile file) {
		DesignerProp d = DesignerProp.getInstance(file);
		return d != null && d.getPropCnr() instanceof FilePropCnr f ? f.getDataContainer() : null;
	}

	public static String content(IFile file) throws CoreException {
		try (var in = file.getContents(true)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Closes the editors without saving them. */
	public static void closeEditors() {
		TestUI.closeAllEditors();
	}

	/** UI thread only. */
	public static IEditorPart openEditor(IFile file) throws Exception {
		return IDE.openEditor(TestUI.page(), file);
	}

	/** The composite of an editor of the designer (its own controls, not those of the other parts). */
	public static Composite part(Object editor) throws Exception {
		return field(editor, "partComposite");
	}

	/** Opens a wizard (not blocking) as the workbench does, on the selection of one element. */
	public static WizardDialog openWizard(INewWizard wizard, Object selected) {
		return sync(() -> {
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(selected));
			WizardDialog dialog = new WizardDialog(shell(), wizard);
			dialog.setBlockOnOpen(false);
			dialog.open();
			return dialog;
		});
	}

	/** UI thread only: the widgets of a type below a composite, in the order of the tree. */
	public static <T extends Widget> List<T> controls(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Composite composite)
				found.addAll(controls(composite, type));
		}
		return found;
	}

	/** UI thread only: the button with that label (without '&amp;'). */
	public static Button button(Composite parent, String label) {
		for (Button b : controls(parent, Button.class))
			if (b.getText().replace("&", "").equals(label))
				return b;
		throw new AssertionError("no button '" + label + "'");
	}

	/** UI thread only: what a click does. */
	public static void click(Widget widget) {
		widget.notifyListeners(SWT.Selection, new Event());
	}

	/** A click that may open a modal dialog: posted, so that the caller is not held by it. */
	public static void clickLater(Composite parent, String label) {
		display().asyncExec(() -> click(button(parent, label)));
	}

	/** Waits for a visible shell with that title (a modal dialog of the UI thread). */
	public static Shell awaitShell(String title) throws InterruptedException {
		Shell[] found = new Shell[1];
		waitFor("the window '" + title + "'", () -> {
			for (Shell s : display().getShells())
				if (!s.isDisposed() && s.isVisible() && title.equals(s.getText()))
					found[0] = s;
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Waits for the native message box the UI thread shows (SWT lists no shell for it), closes it with Escape as a
	 * user would, and returns its title and message.
	 */
	public static String answerMessageBox() throws Exception {
		Display display = display();
		Field modal = Display.class.getDeclaredField("modalDialog");
		modal.setAccessible(true);
		long end = System.currentTimeMillis() + 30_000;
		Dialog box;
		while (!((box = (Dialog) modal.get(display)) instanceof MessageBox)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no message box");
			Thread.sleep(100);
		}
		String text = box.getText() + ": " + ((MessageBox) box).getMessage();
		while (modal.get(display) == box) {
			display.asyncExec(() -> {
				for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
					Event key = new Event();
					key.type = type;
					key.keyCode = SWT.ESC;
					key.character = SWT.ESC;
					display.post(key);
				}
			});
			for (int i = 0; i < 20 && modal.get(display) == box; i++)
				Thread.sleep(100);
		}
		return text;
	}

	/**
	 * UI thread only: types a value into the row of a property in a property sheet and presses Enter.
	 *
	 * @return the row's error message, null when the value was taken
	 */
	public static String setRow(PropertyEditor sheet, GProp<?> cnr, String name, String value) throws Exception {
		sheet.setFocus(cnr, -1, name);
		Object row = sheet.getFocusedBaseEditor();
		if (!(row instanceof BaseEditor<?, ?> editor))
			throw new AssertionError("no row '" + name + "'");
		Field field = BaseEditor.class.getDeclaredField("text");
		field.setAccessible(true);
		Text text = (Text) field.get(editor);
		text.setText(value);
		text.notifyListeners(SWT.DefaultSelection, new Event());
		return editor.getError();
	}

	/** A field of an object (of its class or a superclass), as the test cannot reach it otherwise. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return (T) f.get(owner);
				}
		throw new AssertionError("no field " + name);
	}

	/** UI thread only: a click on the tool bar button with that tool tip or text, posted (it may open a dialog). */
	public static void clickToolLater(Composite parent, String label) {
		for (ToolBar bar : controls(parent, ToolBar.class))
			for (ToolItem item : bar.getItems())
				if (label.equals(item.getToolTipText()) || label.equals(item.getText())) {
					display().asyncExec(() -> click(item));
					return;
				}
		throw new AssertionError("no tool '" + label + "'");
	}

	/** UI thread only: opens the context menu of a control as a right click does and chooses the item that starts so. */
	public static void contextMenu(Control control, String start) {
		contextMenu(control, new Event(), start);
	}

	/**
	 * UI thread only: a right click on a tree item as GTK tells of it: the menu request with the display coordinates of
	 * the row's centre, before the click selects the item; see above.
	 */
	public static void contextMenu(TreeItem item, String start) {
		Event click = new Event();
		Rectangle r = item.getBounds();
		Point p = item.getParent().toDisplay(r.x + r.width / 2, r.y + r.height / 2);
		click.x = p.x;
		click.y = p.y;
		contextMenu(item.getParent(), click, start);
	}

	private static void contextMenu(Control control, Event click, String start) {
		control.notifyListeners(SWT.MenuDetect, click);
		Menu menu = control.getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		List<String> texts = new ArrayList<>();
		for (MenuItem item : menu.getItems()) {
			texts.add(item.getText());
			if (item.getText().replace("&", "").startsWith(start)) {
				click(item);
				return;
			}
		}
		throw new AssertionError("no menu item '" + start + "' in " + texts);
	}

	/** UI thread only: the item with that text in a tree (expanding the items on the way), or null. */
	public static TreeItem item(Tree tree, String text) {
		return find(tree.getItems(), text);
	}

	private static TreeItem find(TreeItem[] items, String text) {
		for (TreeItem item : items) {
			if (text.equals(item.getText()))
				return item;
			if (!item.getExpanded()) {
				Event e = new Event();
				e.item = item;
				item.getParent().notifyListeners(SWT.Expand, e);
				item.setExpanded(true);
			}
			TreeItem found = find(item.getItems(), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** UI thread only: what a click on a tree item does. */
	public static void select(Tree tree, String text) {
		select(item(tree, text));
	}

	public static void select(TreeItem item) {
		item.getParent().setSelection(item);
		Event e = new Event();
		e.item = item;
		item.getParent().notifyListeners(SWT.Selection, e);
	}

	/** UI thread only: the property sheet of an editor, the first one below its controls. */
	public static PropertyEditor sheet(Composite parent) {
		List<PropertyEditor> sheets = controls(parent, PropertyEditor.class);
		if (sheets.isEmpty())
			throw new AssertionError("no property sheet");
		return sheets.get(0);
	}

	static Display display() {
		return TestUI.display();
	}
}
