/*
 * Runs workbench commands through the handler service, as a menu or key would, and checks what
 * they do. The browser test sets the preference to the internal web browser, opens pages on the
 * designer's web server and the development server, and then stops the web server to check the
 * message it shows. The Paste Link test sets up a panel, a style file and a VirtualSpace file. It
 * puts different properties on the clipboard and runs the command on one or two selected
 * components, then checks the link, its undo and the refusal of a copied component. The helpers
 * `execute`, `copy`, `item` and `browsers` are shared by both tests.
 */
package com.zaltenex.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.Activator;
import com.zaltenex.BehindTheGate;
import com.zaltenex.JobsA;
import com.zaltenex.dnd.ClipboardHelper;
import com.zaltenex.panel.prop.EUIButton;
import com.zaltenex.panel.prop.EUILabel;
import com.zaltenex.project.Folder;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSParticipant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(BehindTheGate.class)
class HandlersTest {
	/** A-J17: the commands open the internal browser on the designer's web server or the development server; a stopped web server is told. */
	@Test
	void openBrowserCommandsOpenTheServersPages() throws Exception {
		InternalWebServer server = InternalWebServer.getInstance();
		int port = server.getWebServerPort();
		IEclipsePreferences browserChoice = InstanceScope.INSTANCE.getNode("org.eclipse.ui.browser");
		browserChoice.putInt("browser-choice", 0); // the internal web browser, as chosen in Preferences > General > Web Browser
		try {
			// The page opened on the designer's web server uses its current port.
			JobsA.run(() -> execute("com.zaltenex.zalteNex.openBrowser", null));
			JobsA.waitFor(() -> browsers().contains("http://localhost:" + port + "/"), "the browser on the web server");
			JobsA.run(() -> execute("com.zaltenex.server.openBrowser", null));
			// The development server's page is expected on port 8080.
			JobsA.waitFor(() -> browsers().contains("http://localhost:8080/"), "the browser on the development server");
			// Closing the browser editors means the next open is not confused with a page that is
			// already open.
			JobsA.run(() -> JobsA.page().closeAllEditors(false));
			server.stopWebServer(5000);
			// The command shows a modal message, so it runs asynchronously. `JobsA.answer` presses
			// OK in that dialog and returns its text.
			JobsA.async(() -> execute("com.zaltenex.zalteNex.openBrowser", null));
			assertTrue(JobsA.answer("zalteNex Web Server", "OK").contains("The web server of this zalteNex is not running."));
		} finally {
			// The web server is restarted and the preference is removed even if an assertion
			// fails, because other tests need the server running.
			server.restartWebServer();
			browserChoice.remove("browser-choice");
		}
	}

	/**
	 * A-J18: Paste Link runs on one selected component with properties on the clipboard, else it is disabled. It gives
	 * the component a reference to what was copied (a style its styles extend, a VirtualSpace field); Undo takes the
	 * link back. A copied component cannot be linked: the message says so.
	 */
	@Test
	void pasteLinkNeedsOneTargetAndCopiedProperties() throws Exception {
		IProject project = JobsA.moduleProject("a18");
		UIPanelBase panel = JobsA.panel(project, "main");
		EUIButton button = new EUIButton(Atom.get("b1"));
		EUILabel label = new EUILabel(Atom.get("l1"));
		panel.addProp2(button);
		panel.addProp2(label);
		EditorStyles big = new EditorStyles(Atom.DATA_CONTAINER);
		big.addProp2(new StringProp(Atom.get("fontSize"), "31px"));
		GProp<?> style = item(project, Folder.STYLE, "big", big);
		EditorVirtualSpace data = new EditorVirtualSpace(Atom.DATA_CONTAINER);
		data.addProp2(new VSField(Atom.get("name")));
		PropCnr vs = item(project, Folder.VIRTUAL_SPACE, "data", data);
		VSParticipant connection = new VSParticipant(Atom.VIRTUALSPACE);
		connection.setPropValue(vs.getReferencePropName());
		panel.addProp2(connection);
		// A selection of exactly one component, the label's designer object, is the only case in
		// which Paste Link is enabled.
		StructuredSelection one = new StructuredSelection(label.getDesigner());
		JobsA.run(() -> Activator.getClipboard().clearContents());
		// With the clipboard empty, the handler is disabled and `executeCommandInContext` throws
		// `NotEnabledException`.
		assertThrows(NotEnabledException.class, () -> JobsA.run(() -> execute(PasteLink.ID, one)));
		copy(style);
		StructuredSelection both = new StructuredSelection(new Object[] { button.getDesigner(), label.getDesigner() });
		// The clipboard holds a style, but two selected components still disable the command.
		assertThrows(NotEnabledException.class, () -> JobsA.run(() -> execute(PasteLink.ID, both)));

		JobsA.run(() -> execute(PasteLink.ID, one));
		EditorStyles styles = (EditorStyles) label.getProp(Atom.STYLES);
		// The label's styles now extend the copied style's reference, and that reference resolves
		// to the style's font size of 31px.
		assertEquals(style.getReferencePropName(), styles.getString("extends"));
		assertEquals("31px", styles.getStyles(true).get(0).value, "the style is found through the reference");
		// Undo runs in the panel's own undo context, which is where Paste Link recorded the link.
		JobsA.run(() -> OperationHistoryFactory.getOperationHistory().undo(((IPropUndoContext) panel).getUndoContext(), null, null));
		assertNull(styles.getProp("extends"));
		copy(vs.getProp("name"));
		JobsA.run(() -> execute(PasteLink.ID, one));
		// After a VirtualSpace field is pasted, the label points at that same field instance.
		assertSame(vs.getProp("name"), label.getVSField());

		copy(button);
		String before = Arrays.toString(panel.getProps());
		try {
			ErrorDialog.AUTOMATED_MODE = false; // the harness's setting: error dialogs only logged
			// The error is reported in a dialog, so the command runs asynchronously and the
			// dialog's text is read back.
			JobsA.async(() -> execute(PasteLink.ID, one));
			assertTrue(JobsA.answer("Link", "OK").contains("b1 is a component: it can be moved or copied, not linked"));
		} finally {
			ErrorDialog.AUTOMATED_MODE = true;
		}
		// The refused link leaves the panel's properties exactly as they were before.
		assertEquals(before, Arrays.toString(panel.getProps()));
	}

	private static void copy(GProp<?> prop) {
		// Puts one property on the clipboard with an empty selection.
		JobsA.run(() -> ClipboardHelper.setClipboard(new GProp<?>[] { prop }, StructuredSelection.EMPTY, false));
	}

	/** @return the data of a new file of the module folder, once the module has loaded it */
	private static PropCnr item(IProject project, Folder folder, String name, PropCnr data) throws Exception {
		// The file name is the module folder, the folder's name, and the name with the folder's
		// extension.
		Activator.savePropertiesFile(data, project.getFile(ModuleModel.MODULE_FOLDER + "/" + folder.folderName + "/" + name + "." + folder.fileExtension.extension), null);
		// A one-element array lets the polling lambda hand back the data it found.
		PropCnr[] loaded = new PropCnr[1];
		// Polls until the module's folder container holds the new file as a `FilePropCnr`, then
		// keeps its data container. Null keeps the loop waiting.
		JobsA.waitFor(() -> (loaded[0] = ProjectManager.getInstance().getModuleModel(project).getModuleFolder(folder.folderName).getContainer()
				.getProp(name) instanceof FilePropCnr f ? f.getDataContainer() : null) != null, "the file " + name);
		return loaded[0];
	}

	/** UI thread: the command executed through the handler service, with the selection when not null. */
	private static void execute(String id, StructuredSelection selection) throws Exception {
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		// The snapshot includes the current selection. When a selection is given, it replaces that
		// selection, so the handler's enabled state is evaluated against it.
		IEvaluationContext context = handlers.createContextSnapshot(true);
		if (selection != null)
			context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, selection);
		// A handler that is disabled for this context makes the call throw `NotEnabledException`.
		handlers.executeCommandInContext(new ParameterizedCommand(commands.getCommand(id), null), null, context);
	}

	/** @return the URLs of the open browsers */
	private static List<String> browsers() {
		List<String> urls = new ArrayList<>();
		// Widgets may only be read on the UI thread, so every shell of the display is walked
		// there.
		JobsA.run(() -> {
			for (Shell s : PlatformUI.getWorkbench().getDisplay().getShells())
				collect(s, urls);
		});
		return urls;
	}

	private static void collect(Composite c, List<String> urls) {
		for (var child : c.getChildren()) {
			// A `Browser` is also a `Composite`, but it is matched first, so its URL is collected
			// and its children are not walked.
			if (child instanceof Browser b)
				urls.add(b.getUrl());
			else if (child instanceof Composite k)
				collect(k, urls);
		}
	}
}
