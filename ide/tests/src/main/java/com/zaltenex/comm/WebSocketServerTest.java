/*
 * Checks that the designer's web server accepts browser and device WebSocket connections to
 * panels, and that it refuses bad requests during the handshake. Each test builds query strings on
 * one of the two acceptor paths and opens them against the running internal web server. `connect`
 * expects the handshake to succeed within 20 seconds. `refused` expects it to fail with a
 * `WebSocketHandshakeException`. The editing test depends on an open editor and on when that
 * editor's design view claims the single editing slot, so its refusals follow a fixed order.
 */
package com.zaltenex.comm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zaltenex.BehindTheGate;
import com.zaltenex.JobsA;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.Utilities;
import com.galvedor.prop.ui.UIPanelBase;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(BehindTheGate.class)
class WebSocketServerTest {
	/** The paths of the designer's websocket acceptor: editors and views, device views. */
	private static final String WS = "/iizi/zalteNex.ws?", DV = "/iizi/zalteNexDV.ws?";

	/**
	 * A-J14: a browser views an open panel or any panel by reference; editing goes to one design view at a time (the
	 * editor's own holds it); unknown panels and editors are refused.
	 */
	@Test
	void browsersEditAndViewPanelsOverWebSocket() throws Exception {
		IProject project = JobsA.moduleProject("a14");
		UIPanelBase panel = JobsA.panel(project, "main"), other = JobsA.panel(project, "other");
		IEditorPart editor = JobsA.sync(() -> IDE.openEditor(JobsA.page(), JobsA.file(panel)));
		try {
			String key = ExternalBrowserPagesImplTest.resource(panel);
			PanelEditorTransactionProcessor processor = ExternalBrowserPagesImplTest.processor(panel);
			// The editor key from the panel's open editor, with "editor=" changed to "view=", asks
			// for a view-only connection to that same panel.
			WebSocket view = connect(WS + key.replace("editor=", "view="));
			// A reference name can hold characters that are not allowed in a query, so it is
			// percent-encoded before it is put in the query string.
			WebSocket any = connect(WS + "panel=" + Utilities.encodeURIComponent(other.getReferencePropName()));
			refused(WS + "panel=a14:/nope");
			refused(WS + "editor=0");
			// Editing goes to one design view at a time. The test waits until the processor stops
			// accepting an external editor, which means the editor's own design view holds the
			// slot. Only after that is the editor key expected to be refused.
			JobsA.waitFor(() -> !processor.canAcceptExternalBrowserEditor(), "the editor's own design view");
			refused(WS + key);
			// The earlier refusals must not have closed the two accepted view connections.
			assertFalse(view.isInputClosed() || any.isInputClosed());
			for (WebSocket ws : new WebSocket[] { view, any })
				ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
		} finally {
			// The editor is closed without saving, even when an assertion failed, so later tests
			// do not find it open.
			JobsA.run(() -> JobsA.page().closeEditor(editor, false));
		}
	}

	/** A-J15: a device casts the System app's cast panel ("*") or a panel by reference, with language and theme. */
	@Test
	void devicesCastPanelsOnTheDeviceViewPath() throws Exception {
		IProject project = JobsA.moduleProject("a15");
		UIPanelBase panel = JobsA.panel(project, "cast");
		// "*" stands for the System app's cast panel rather than a reference name.
		WebSocket star = connect(DV + "panel=*");
		WebSocket cast = connect(DV + "panel=" + Utilities.encodeURIComponent(panel.getReferencePropName()) + "&lang=en&theme=x");
		refused(DV + "panel=a15:/nope");
		// A reconnect request for a session that does not exist is refused at the handshake.
		refused(DV + "reconnect=a15&serial=0");
		// A query that carries only a language and names no panel is refused.
		refused(DV + "lang=en");
		assertFalse(star.isInputClosed() || cast.isInputClosed());
		star.sendClose(WebSocket.NORMAL_CLOSURE, "");
		cast.sendClose(WebSocket.NORMAL_CLOSURE, "");
	}

	/**
	 * The listener has no behaviour because the test only checks whether the handshake succeeds. A
	 * refused handshake makes `get` throw an `ExecutionException`, which fails the test.
	 */
	private static WebSocket connect(String pathAndQuery) throws Exception {
		return HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(uri(pathAndQuery), new WebSocket.Listener() {
		}).get(20, TimeUnit.SECONDS);
	}

	private static void refused(String pathAndQuery) {
		// The handshake must fail inside `get`. A timeout would throw `TimeoutException` and fail
		// this assertion, so a slow or hanging server does not count as a refusal. The path is
		// used as the failure message.
		ExecutionException e = assertThrows(ExecutionException.class,
				() -> HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(uri(pathAndQuery), new WebSocket.Listener() {
				}).get(20, TimeUnit.SECONDS), pathAndQuery);
		// The cause must be a handshake rejection, not some other I/O failure.
		assertInstanceOf(WebSocketHandshakeException.class, e.getCause(), pathAndQuery);
	}

	private static URI uri(String pathAndQuery) {
		// The port is read from the running internal web server on every call, because that server
		// decides which port it listens on.
		return URI.create("ws://localhost:" + InternalWebServer.getInstance().getWebServerPort() + pathAndQuery);
	}
}
