package com.zaltenex;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ModuleNature;
import com.zaltenex.project.ProjectManager;
import com.galvedor.prop.PropCnr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CheckConditionsOperation;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.CreateChangeOperation;
import org.eclipse.ltk.core.refactoring.PerformChangeOperation;
import org.eclipse.ltk.core.refactoring.RefactoringDescriptor;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Helpers of the tests of the Java integration and module projects: real JDT projects in the test workspace, module
 * projects made through the project's own nature, designer files, builds, markers, waiting for the jobs, dialogs.
 */
public final class JavaModuleProjects {
	private JavaModuleProjects() {
	}

	/** A new Java project (src, bin, the JRE, Java 21) that requires the given projects. */
	public static IJavaProject javaProject(String name, String... required) throws CoreException {
		IProject p = TestUI.newProject(name);
		IProjectDescription d = p.getDescription();
		d.setNatureIds(new String[] { JavaCore.NATURE_ID });
		p.setDescription(d, null);
		p.getFolder("src").create(true, true, null);
		IJavaProject jp = JavaCore.create(p);
		List<IClasspathEntry> cp = new ArrayList<>(List.of(JavaCore.newSourceEntry(p.getFolder("src").getFullPath()),
				JavaCore.newContainerEntry(IPath.fromPortableString("org.eclipse.jdt.launching.JRE_CONTAINER"))));
		for (String r : required) {
			cp.add(JavaCore.newProjectEntry(IPath.fromPortableString("/" + r)));
		}
		jp.setRawClasspath(cp.toArray(new IClasspathEntry[0]), p.getFolder("bin").getFullPath(), null);
		jp.setOption(JavaCore.COMPILER_COMPLIANCE, "21");
		jp.setOption(JavaCore.COMPILER_SOURCE, "21");
		jp.setOption(JavaCore.COMPILER_CODEGEN_TARGET_PLATFORM, "21");
		return jp;
	}

	/** A new module project: a Java project given the module nature by the project's own code, loaded. */
	public static ModuleModel moduleProject(String name, String... required) throws Exception {
		IProject p = javaProject(name, required).getProject();
		ModuleNature.associateNature(p, null, null);
		return loaded(p);
	}

	/** @return the model of the module project once the project manager has loaded it */
	public static ModuleModel loaded(IProject p) {
		await("module project " + p.getName() + " loaded", () -> {
			ModuleModel m = ProjectManager.getInstance().getModuleModel(p);
			return m != null && m.hasCompletedLoading();
		});
		return ProjectManager.getInstance().getModuleModel(p);
	}

	/** Write a text file (folders made as needed). */
	public static IFile write(IProject p, String path, String text) throws CoreException {
		return write(p.getFile(path), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Write a designer file: the property tree as the designer's factory saves it. */
	public static IFile write(IProject p, String path, PropCnr prop) throws Exception {
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(Activator.designerFactory.createDocument(prop)),
				new StreamResult(xml));
		return write(p.getFile(path), xml.toByteArray());
	}

	private static IFile write(IFile f, byte[] data) throws CoreException {
		if (f.exists()) {
			f.setContents(new ByteArrayInputStream(data), true, true, null);
		} else {
			if (f.getParent() instanceof IFolder folder) {
				Activator.prepareFolder(folder, null);
			}
			f.create(new ByteArrayInputStream(data), true, null);
		}
		return f;
	}

	public static String read(IFile f) throws Exception {
		try (var in = f.getContents(true)) {
			return new String(in.readAllBytes(), f.getCharset());
		}
	}

	/** An incremental build of the workspace, after the jobs that are under way. */
	public static void build() throws Exception {
		idle();
		ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		idle();
	}

	/**
	 * Run a refactoring as the refactoring wizard does: check its conditions, create its change (whose names and the
	 * names of its children are added to the list) and perform it, unless the check failed.
	 *
	 * @return the status of the check
	 */
	public static RefactoringStatus refactor(RefactoringDescriptor descriptor, List<String> changeNames) throws Exception {
		RefactoringStatus status = new RefactoringStatus();
		CreateChangeOperation create = new CreateChangeOperation(
				new CheckConditionsOperation(descriptor.createRefactoring(status), CheckConditionsOperation.ALL_CONDITIONS), RefactoringStatus.FATAL);
		create.run(null);
		status.merge(create.getConditionCheckingStatus());
		if (create.getChange() != null) {
			names(create.getChange(), changeNames);
			ResourcesPlugin.getWorkspace().run(new PerformChangeOperation(create.getChange()), null);
		}
		idle();
		return status;
	}

	private static void names(Change c, List<String> names) {
		names.add(c.getName());
		if (c instanceof CompositeChange cc) {
			for (Change child : cc.getChildren()) {
				names(child, names);
			}
		}
	}

	/** @return the messages of the problem markers of the type (and its subtypes) on the resource and below */
	public static List<String> markers(IResource r, String type) throws CoreException {
		List<String> l = new ArrayList<>();
		for (IMarker m : r.findMarkers(type, true, IResource.DEPTH_INFINITE)) {
			l.add(m.getAttribute(IMarker.MESSAGE, ""));
		}
		l.sort(null);
		return l;
	}

	/** Wait until no job runs or waits for half a second (system jobs and the Java indexer aside), at most 60 s. */
	public static void idle() throws InterruptedException {
		long end = System.currentTimeMillis() + 60000, quiet = 0;
		while (System.currentTimeMillis() < end && quiet < 5) {
			boolean busy = false;
			for (Job j : Job.getJobManager().find(null)) {
				busy |= (j.getState() == Job.RUNNING || j.getState() == Job.WAITING) && !j.isSystem() && !j.getName().startsWith("Java indexing")
						|| j.getState() == Job.SLEEPING && j.getName().startsWith("Refactoring commit");
			}
			if (TestUI.display().getThread() != Thread.currentThread()) {
				TestUI.run(() -> {
					while (TestUI.display().readAndDispatch()) {
						// the asynchronous runnables of the jobs
					}
				});
			}
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(100);
		}
	}

	/** Wait until the condition holds, at most 60 s. */
	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Code that may throw. */
	public interface Code<T> {
		T get() throws Exception;
	}

	/** @return the text of the designer's console (its log) */
	public static String consoleText() {
		return ((TextConsole) Console.getConsole()).getDocument().get();
	}

	/** Run on the UI thread (see {@link TestUI#sync}). */
	public static <T> T ui(Code<T> code) {
		return TestUI.sync(code::get);
	}

	/** UI thread: the active workbench page. */
	public static IWorkbenchPage page() {
		return TestUI.page();
	}

	/**
	 * Execute a command on the selection through the handler service, asynchronously on the UI thread (its handler may
	 * open a modal dialog); a failure is kept in the reference.
	 */
	public static AtomicReference<Throwable> execute(String commandId, Object... selection) {
		AtomicReference<Throwable> failure = new AtomicReference<>();
		TestUI.display().asyncExec(() -> {
			try {
				IHandlerService hs = PlatformUI.getWorkbench().getService(IHandlerService.class);
				IEvaluationContext ctx = hs.createContextSnapshot(true);
				ctx.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(selection));
				ICommandService cs = PlatformUI.getWorkbench().getService(ICommandService.class);
				hs.executeCommandInContext(new ParameterizedCommand(cs.getCommand(commandId), null), null, ctx);
			} catch (Throwable t) {
				failure.set(t);
			}
		});
		return failure;
	}

	/** @return a visible shell that matches, once there is one (not on the UI thread) */
	public static Shell awaitShell(String what, Predicate<Shell> match) {
		AtomicReference<Shell> found = new AtomicReference<>();
		await(what, () -> {
			TestUI.run(() -> {
				for (Shell s : TestUI.display().getShells()) {
					if (!s.isDisposed() && s.isVisible() && match.test(s)) {
						found.set(s);
					}
				}
			});
			return found.get() != null;
		});
		return found.get();
	}

	/** UI thread: open the properties dialog of the resource on the page, without waiting for it to close. */
	public static PreferenceDialog propertyDialog(IResource r, String pageId) {
		PreferenceDialog d = PreferencesUtil.createPropertyDialogOn(TestUI.shell(), r, pageId, new String[] { pageId }, null);
		d.setBlockOnOpen(false);
		d.open();
		return d;
	}

	/** UI thread: the first control of the class below the composite (depth first), or null. */
	public static <T> T find(Composite parent, Class<T> cls) {
		List<Control> all = new ArrayList<>();
		flatten(parent, all);
		return all.stream().filter(cls::isInstance).map(cls::cast).findFirst().orElse(null);
	}

	/** UI thread: the first text field after the label (its text without '&' and ':') below the composite, or null. */
	public static Text textAfter(Composite parent, String label) {
		List<Control> all = new ArrayList<>();
		flatten(parent, all);
		boolean found = false;
		for (Control c : all) {
			found |= c instanceof Label l && l.getText().replace("&", "").replace(":", "").trim().equals(label);
			if (found && c instanceof Text t) {
				return t;
			}
		}
		return null;
	}

	/** UI thread: type the text into the field and press Enter. */
	public static void type(Text field, String text) {
		field.setText(text);
		field.notifyListeners(SWT.DefaultSelection, new Event());
	}

	private static void flatten(Composite parent, List<Control> all) {
		for (Control c : parent.getChildren()) {
			all.add(c);
			if (c instanceof Composite cc) {
				flatten(cc, all);
			}
		}
	}

	/** UI thread: the button with the label (mnemonics ignored), or null. */
	public static Button button(Composite parent, String label) {
		List<Control> all = new ArrayList<>();
		flatten(parent, all);
		return all.stream().filter(c -> c instanceof Button b && label.equals(b.getText().replace("&", ""))).map(Button.class::cast).findFirst()
				.orElse(null);
	}
}
