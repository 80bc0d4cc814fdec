/*
 * Works out a localhost port and opens it in an Eclipse workbench browser when this command runs.
 * The command id decides both the port source and the browser kind. When the built-in server has
 * no port, the user gets a warning and nothing opens. The URL opens only if Finder's root URL
 * resolves to a path. Ids ending in "ext" use the external browser, and all others use an internal
 * one.
 */
package com.zaltenex.handler;

import com.zaltenex.Activator;
import com.zaltenex.java.classpath.IzClasspathContainer;
import com.zaltenex.javadoc.Finder;
import com.zaltenex.server.launch.DevelServerLaunchConfigurationDelegate;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.ILog;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.handlers.HandlerUtil;

// Opens the IIZI server on localhost in an internal or external browser.
public class OpenBrowserIIZI extends AbstractHandler {
	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		try {
			int port = -1;
			final String id = event.getCommand().getId();
			// Command ids containing ".zalteNex." target the built-in web server; all others target
			// the last launched development server.
			if (id.contains(".zalteNex.")) {
				port = Activator.getInternalWebServerUnsecurePort();
				// A port of zero or less means the built-in server is not listening. The message
				// adds the recorded start failure when there is one, is logged and shown in a
				// dialog, and the handler returns without opening anything.
				if (port <= 0) {
					String dbg = InternalWebServer.getInstance().getStartFailure();
					dbg = "The web server of this zalteNex is not running"
							+ (dbg != null ? ":\n\n" + dbg : ".")
							+ "\n\nStart it from Preferences > IIZI > Web Server (Apply and Restart web server).";
					ILog.WARNING(OpenBrowserIIZI.class, dbg);
					MessageDialog.openWarning(HandlerUtil.getActiveShell(event), "zalteNex Web Server", dbg);
					return null;
				}
			} else {
				port = DevelServerLaunchConfigurationDelegate.getLastLaunchedServerConfigUnsecuredPort();
				// When no port is recorded for the last launched development server, the code
				// falls back to 8080.
				if (port <= 0) {
					port = 8080;
				}
			}
			// When the root URL does not resolve to a path, the handler returns null without
			// opening a browser or telling the user.
			if (IzClasspathContainer.pathFromURL(Finder.getRootURL()) != null) {
				final URL url = new URI("http://localhost:" + port).toURL();
				final IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
				if (id.endsWith("ext")) {
					browserSupport.getExternalBrowser().openURL(url);
				} else {
					// The internal browser id joins the command id and port, for example
					// "cmd_8080", so each command and port pair gets its own browser id.
					browserSupport.createBrowser(id + "_" + port).openURL(url);
				}
			}
		} catch (final PartInitException | MalformedURLException | URISyntaxException e) {
			throw new ExecutionException("Failed opening browser", e);
		}
		return null;
	}
}
