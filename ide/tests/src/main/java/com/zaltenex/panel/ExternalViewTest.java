/*
 * Opens a panel in the designer and connects two websocket clients to the internal web server as
 * external browsers. One is a read-only view, reached by the editor's resource with "editor="
 * turned into "view=". The other is a test view, reached by the panel's display name. Each client
 * sends a start transaction and keeps every binary frame it receives, and waitFor polls that log
 * for a text. A text change made in Eclipse as an undoable operation must reach both clients. A
 * view request for an unknown editor must fail the websocket handshake with an error status.
 */
package com.zaltenex.panel;

import static com.zaltenex.panel.DesignerBench.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zaltenex.BehindTheGate;
import com.zaltenex.comm.PanelEditorTransactionProcessor;
import com.zaltenex.comm.WebSocketServer;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.prop.EUIPanel;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.SendTransaction;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.text.KString;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** B-J20: a panel shown read-only ("View") or as a test view ("Test") in an external browser over the websocket. */
@ExtendWith(BehindTheGate.class)
class ExternalViewTest {
	@AfterEach
	void close() {
		// Closing without saving keeps this editor from staying listed for external browsers in
		// later tests.
		run(() -> page().closeAllEditors(false));
	}

	@Test
	void viewAndTestViewFollowTheEditor() throws Exception {
		IFile file = save(moduleProject("B20View"), "panel/view.izipanel", panel("button1", "label1"));
		PanelEditor editor = open(file);
		PanelEditorTransactionProcessor processor = null;
		// The processor for this editor is found by the identity of the edited panel; when several
		// match, the last one wins.
		for (PanelEditorTransactionProcessor p : WebSocketServer.getPanelEditors())
			if (p.getEditedPanel() == editor.panel)
				processor = p;
		assertNotNull(processor, "the open editor is listed for external browsers");
		Browser view = new Browser("/iizi/zalteNex.ws?" + processor.getPanelResource().replace("editor=", "view="));
		Browser test = new Browser("/iizi/zalteNex.ws?panel=" + processor.getEditedPanelDisplayName());
		view.waitFor("Text of button1");
		test.waitFor("Text of label1");

		EUIPanel panel = data(file);
		run(() -> {
			ComplexOperation op = new ComplexOperation("Set text", null, editor);
			op.setPropValue((KStringProp) ((PropCnr) panel.getCompsCnr().getProp("button1")).getProp("$text"), new KString(KString.Type.PLAIN, "Changed in Eclipse", true));
			PropHelper.executeOperation(editor.getShell(), op);
		});
		view.waitFor("Changed in Eclipse");
		test.waitFor("Changed in Eclipse");

		CompletionException refused = assertThrows(CompletionException.class, () -> new Browser("/iizi/zalteNex.ws?view=0"));
		// The handshake failure arrives wrapped, since join throws a CompletionException around
		// the cause.
		int status = assertInstanceOf(WebSocketHandshakeException.class, refused.getCause(), "an unknown editor is refused").getResponse().statusCode();
		// Any status from 400 up counts as a refusal.
		assertTrue(status >= 400, "status " + status);
	}

	/** An external browser's page: opens the websocket, sends the start transaction, collects what it gets. */
	private static class Browser implements WebSocket.Listener {
		/**
		 * Every frame is appended here under the Browser's lock, since frames arrive on the
		 * client's threads while waitFor reads on the test thread.
		 */
		private final ByteArrayOutputStream received = new ByteArrayOutputStream();

		Browser(String path) {
			// join blocks until the handshake ends, so a refused connection throws from the
			// constructor.
			WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
					.buildAsync(URI.create("ws://localhost:" + InternalWebServer.getInstance().getWebServerPort() + path), this).join();
			SendTransaction start = new SendTransaction();
			start.appendByte(3);
			start.appendUnsigned(2);
			// After the leading values, the strings go out as alternating keys and values: a
			// language code, then a user agent.
			for (String s : new String[] { "languageCode", "en", "navigator.userAgent", "Mozilla/5.0 (X11; Linux x86_64) Test" })
				start.appendString(s);
			// The transaction is sent as one complete binary message.
			ws.sendBinary(ByteBuffer.wrap(start.toByteArray()), true).join();
		}

		@Override
		public synchronized CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
			// The buffer's remaining bytes are copied out, since returning null lets the client
			// reuse the buffer.
			byte[] b = new byte[data.remaining()];
			data.get(b);
			received.writeBytes(b);
			// Requests the next message; without this, the client delivers nothing after the first
			// one.
			ws.request(1);
			return null;
		}

		void waitFor(String text) {
			waitUntil("'" + text + "' in the browser", () -> {
				synchronized (this) {
					// The whole log is decoded each time, so a text split across frames is still
					// found.
					return received.toString(StandardCharsets.UTF_8).contains(text);
				}
			});
		}
	}
}
