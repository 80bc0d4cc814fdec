package com.zaltenex;

import static org.junit.jupiter.api.Assertions.fail;

import com.zaltenex.panel.prop.EFlexLayout;
import com.zaltenex.panel.prop.EUIPanel;
import com.zaltenex.project.Folder;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.NewModuleProjectWizardStartup;
import com.zaltenex.project.NewModuleProjectWizardStartupPage1;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.license.IDesignerLicenseSystem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.UIPanelBase;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Helpers of the tests of the start, the setup wizard, the web server pages, the handlers and the builder: UI-thread
 * calls, dialogs answered as a user would, module projects with panels, HTTP requests to the web server.
 */
public final class JobsA {
	public interface Code<T> {
		T get() throws Exception;
	}

	public interface Action {
		void run() throws Exception;
	}

	public record Http(int code, String body) {
	}

	private JobsA() {
	}

	/** Runs the code on the UI thread and returns its result (what it throws is thrown here). */
	public static <T> T sync(Code<T> code) {
		return TestUI.sync(code::get);
	}

	public static void run(Action action) {
		TestUI.run(action::run);
	}

	/** Runs the action later on the UI thread: for actions that open a dialog and wait for it. */
	public static void async(Action action) {
		TestUI.display().asyncExec(() -> {
			try {
				action.run();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	public static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean();) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/** UI thread: the shell of the workbench window. */
	public static Shell shell() {
		return TestUI.shell();
	}

	/** UI thread: the workbench page. */
	public static IWorkbenchPage page() {
		return TestUI.page();
	}

	/** @return the workspace file holding the data of a property file */
	public static IFile file(GProp<?> data) {
		return Activator.dataToFile(data) instanceof FilePropCnr f ? f.getIFile() : null;
	}

	/** The licence system as the plug-in loads it: the refusing licence-server stand-in. */
	public static IDesignerLicenseSystem licenseSystem() {
		return Activator.getInstance().loadLicenseSystem();
	}

	/** @return the visible dialog with this title, once it shows */
	public static Shell awaitShell(String title) throws InterruptedException {
		return awaitShell(s -> title.equals(s.getText()), "the dialog '" + title + "'");
	}

	public static Shell awaitShell(Predicate<Shell> match, String what) throws InterruptedException {
		AtomicReference<Shell> found = new AtomicReference<>();
		waitFor(() -> {
			run(() -> {
				for (Shell s : TestUI.display().getShells())
					if (!s.isDisposed() && s.isVisible() && match.test(s))
						found.set(s);
			});
			return found.get() != null;
		}, what);
		return found.get();
	}

	/** Waits for the dialog, reads its texts and presses the button as a user does. @return the texts */
	public static String answer(String title, String button) throws InterruptedException {
		return answer(awaitShell(title), button);
	}

	/** Waits for a dialog showing the text, reads its texts and presses the button. @return the texts */
	public static String answerWith(String text, String button) throws InterruptedException {
		return answer(awaitShell(s -> texts(s).contains(text), "a dialog with '" + text + "'"), button);
	}

	private static String answer(Shell shell, String button) throws InterruptedException {
		String texts = sync(() -> texts(shell));
		async(() -> click(find(shell, Button.class, button)));
		waitFor(() -> sync(shell::isDisposed), "'" + texts.trim() + "' to close");
		return texts;
	}

	/** UI thread: the texts of the labels, links and text fields below the composite, a line each. */
	public static String texts(Composite parent) {
		StringBuilder b = new StringBuilder();
		for (Control c : parent.getChildren()) {
			String t = c instanceof Label l ? l.getText() : c instanceof Link l ? l.getText() : c instanceof Text t2 ? t2.getText() : null;
			if (t != null && !t.isEmpty() && c.isVisible())
				b.append(t).append('\n');
			if (c instanceof Composite k)
				b.append(texts(k));
		}
		return b.toString();
	}

	/** UI thread: the first control of the type below the composite whose text starts with start (mnemonics left out). */
	public static <T extends Control> T find(Composite parent, Class<T> type, String start) {
		return find(parent, type, c -> start == null || text(c).startsWith(start));
	}

	public static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> match) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && !c.isDisposed() && match.test(type.cast(c)))
				return type.cast(c);
			T found = c instanceof Composite k ? find(k, type, match) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** UI thread: the text field in the row of the label (the control after it). */
	public static Text field(Composite parent, String label) {
		Label l = find(parent, Label.class, label);
		Control[] row = l.getParent().getChildren();
		for (int i = 0; i < row.length - 1; i++)
			if (row[i] == l && row[i + 1] instanceof Text t)
				return t;
		throw new IllegalStateException("no field after " + label);
	}

	public static String text(Control c) {
		String t = c instanceof Button b ? b.getText() : c instanceof Label l ? l.getText() : c instanceof Link l ? l.getText() : c instanceof Text t2 ? t2.getText() : "";
		return t.replace("&", "").trim();
	}

	/** UI thread: what a click does (a link gets the href as event text). */
	public static void click(Widget w) {
		Event e = new Event();
		if (w instanceof Button b && (b.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0)
			b.setSelection(!b.getSelection() || (b.getStyle() & SWT.RADIO) != 0);
		if (w instanceof Link l)
			e.text = l.getText().replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");
		w.notifyListeners(SWT.Selection, e);
	}

	/** A new module project (without text tables), made as the New Module Project wizard makes it, and loaded. */
	public static IProject moduleProject(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists())
			project.delete(true, true, null);
		NewModuleProjectWizardStartupPage1 page = sync(() -> {
			Shell shell = new Shell();
			NewModuleProjectWizardStartupPage1 p = new NewModuleProjectWizardStartupPage1(0, null);
			p.createControl(shell);
			find(shell, Text.class, (String) null).setText(name);
			p.useTextTables = false;
			shell.dispose();
			return p;
		});
		NewModuleProjectWizardStartup.createModuleProject(null, page, null);
		waitFor(() -> ProjectManager.getInstance().getModuleModel(project) != null, "the module " + name);
		return project;
	}

	/** A new panel (flex layout) in the panel folder of the module, once the module has loaded it. */
	public static UIPanelBase panel(IProject project, String name) throws Exception {
		EUIPanel panel = new EUIPanel(Atom.DATA_CONTAINER);
		panel.addProp2(new EFlexLayout(Atom.LAYOUT_MANAGER));
		IFile file = project.getFolder(ModuleModel.MODULE_FOLDER + "/" + Folder.PANEL.folderName).getFile(name + "." + Folder.PANEL.fileExtension.extension);
		Activator.savePropertiesFile(panel, file, null);
		AtomicReference<UIPanelBase> loaded = new AtomicReference<>();
		waitFor(() -> {
			ModuleModel m = ProjectManager.getInstance().getModuleModel(project);
			for (UIPanelBase p : m.getPanelModuleFolder().getContainer().getAllProps(UIPanelBase.class))
				if (file.equals(file(p)))
					loaded.set(p);
			return loaded.get() != null;
		}, "the panel " + name);
		return loaded.get();
	}

	/** GET from the designer's web server. */
	public static Http get(String pathAndQuery, String... headers) throws Exception {
		int port = InternalWebServer.getInstance().getWebServerPort();
		HttpURLConnection c = (HttpURLConnection) new URI("http://localhost:" + port + pathAndQuery).toURL().openConnection();
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		int code = c.getResponseCode();
		try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new Http(code, in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : "");
		}
	}
}
