package com.zaltenex.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.Activator;
import com.zaltenex.BehindTheGate;
import com.zaltenex.JobsA;
import com.zaltenex.dnd.ClipboardHelper;
import com.zaltenex.panel.prop.EUIButton;
import com.zaltenex.panel.prop.EUILabel;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.UIPanelBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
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
			JobsA.run(() -> execute("com.zaltenex.zalteNex.openBrowser", null));
			JobsA.waitFor(() -> browsers().contains("http://localhost:" + port + "/"), "the browser on the web server");
			JobsA.run(() -> execute("com.zaltenex.server.openBrowser", null));
			JobsA.waitFor(() -> browsers().contains("http://localhost:8080/"), "the browser on the development server");
			JobsA.run(() -> JobsA.page().closeAllEditors(false));
			server.stopWebServer(5000);
			JobsA.async(() -> execute("com.zaltenex.zalteNex.openBrowser", null));
			assertTrue(JobsA.answer("zalteNex Web Server", "OK").contains("The web server of this zalteNex is not running."));
		} finally {
			server.restartWebServer();
			browserChoice.remove("browser-choice");
		}
	}

	/**
	 * A-J18: Paste Link runs on one selected component with properties on the clipboard, else it is disabled. (What it
	 * links, VirtualSpace fields or actions, is not in the tree: a copied component links nothing.)
	 */
	@Test
	void pasteLinkNeedsOneTargetAndCopiedProperties() throws Exception {
		IProject project = JobsA.moduleProject("a18");
		UIPanelBase panel = JobsA.panel(project, "main");
		EUIButton button = new EUIButton(Atom.get("b1"));
		EUILabel label = new EUILabel(Atom.get("l1"));
		panel.addProp2(button);
		panel.addProp2(label);
		StructuredSelection one = new StructuredSelection(label.getDesigner());
		JobsA.run(() -> Activator.getClipboard().clearContents());
		assertThrows(NotEnabledException.class, () -> JobsA.run(() -> execute(PasteLink.ID, one)));
		JobsA.run(() -> ClipboardHelper.setClipboard(new GProp<?>[] { button }, new StructuredSelection(button.getDesigner()), false));
		StructuredSelection both = new StructuredSelection(new Object[] { button.getDesigner(), label.getDesigner() });
		assertThrows(NotEnabledException.class, () -> JobsA.run(() -> execute(PasteLink.ID, both)));
		String before = Arrays.toString(panel.getProps());
		JobsA.run(() -> execute(PasteLink.ID, one));
		assertEquals(before, Arrays.toString(panel.getProps()));
	}

	/** UI thread: the command executed through the handler service, with the selection when not null. */
	private static void execute(String id, StructuredSelection selection) throws Exception {
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		IEvaluationContext context = handlers.createContextSnapshot(true);
		if (selection != null)
			context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, selection);
		handlers.executeCommandInContext(new ParameterizedCommand(commands.getCommand(id), null), null, context);
	}

	/** @return the URLs of the open browsers */
	private static List<String> browsers() {
		List<String> urls = new ArrayList<>();
		JobsA.run(() -> {
			for (Shell s : PlatformUI.getWorkbench().getDisplay().getShells())
				collect(s, urls);
		});
		return urls;
	}

	private static void collect(Composite c, List<String> urls) {
		for (var child : c.getChildren()) {
			if (child instanceof Browser b)
				urls.add(b.getUrl());
			else if (child instanceof Composite k)
				collect(k, urls);
		}
	}
}
