/*
 * Checks the status-line item for the internal web server end to end. It finds the label that
 * carries the item and compares the label's text and hover text with the running server's port. It
 * then holds the configured port with a local socket and restarts the server, expecting the label
 * to move to the port actually bound and to show an image. The configured port is restored in a
 * finally block and the server is restarted again, so later tests see the original port. Last, a
 * mouse-up on the label must open the Preferences dialog on the web server page.
 */
package com.zaltenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.webserver.InternalWebServer;
import com.zaltenex.webserver.Preference;
import com.zaltenex.webserver.WebServerPreferencePage;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(BehindTheGate.class)
class WebServerStatusItemTest {
	/** A-J5: the status line shows the web server's port, warns when the configured port is held, and opens its preferences. */
	@Test
	void statusLineShowsThePortAndWhoHoldsTheConfiguredOne() throws Exception {
		InternalWebServer server = InternalWebServer.getInstance();
		int port = server.getWebServerPort();
		// The label is found by the item it carries under DATA_KEY, not by its text, so the lookup
		// works whatever port is shown.
		CLabel label = JobsA.sync(() -> JobsA.find(TestUI.shell(), CLabel.class, l -> l.getData(WebServerStatusItem.DATA_KEY) != null));
		WebServerStatusItem item = (WebServerStatusItem) JobsA.sync(() -> label.getData(WebServerStatusItem.DATA_KEY));
		assertEquals("Web :" + port, JobsA.sync(label::getText));
		assertTrue(item.getHoverText().startsWith("zalteNex web server: HTTP " + port + ", bound to localhost."), item.getHoverText());
		// No image is expected while the configured port is free; the held-port case below expects
		// one.
		assertNull(JobsA.sync(label::getImage));

		Preference preference = Preference.getInstance();
		int configured = preference.wsPort;
		// Port 0 lets the operating system pick a free port (backlog 5, bound to localhost).
		// Keeping the socket open for the whole try block makes that port taken when the server
		// restarts.
		try (ServerSocket held = new ServerSocket(0, 5, InetAddress.getByName("localhost"))) {
			preference.wsPort = held.getLocalPort();
			int bound = server.restartWebServer();
			// The server cannot get the held port, so restartWebServer must return another one.
			// The label is then polled because the test does not assume it is updated by the time
			// restartWebServer returns.
			assertNotEquals(held.getLocalPort(), bound);
			JobsA.waitFor(() -> JobsA.sync(label::getText).equals("Web :" + bound), "the status of port " + bound);
			// The hover text names the held port on a line of its own.
			assertTrue(item.getHoverText().contains("\n" + held.getLocalPort() + " is held by another program."), item.getHoverText());
			assertNotNull(JobsA.sync(label::getImage));
		} finally {
			// Restored before the restart below, so the server goes back to its configured port.
			preference.wsPort = configured;
		}
		// Restarting after the socket is closed lets the server take its port back; the returned
		// port is what the label must show again.
		int back = server.restartWebServer();
		JobsA.waitFor(() -> JobsA.sync(label::getText).equals("Web :" + back), "the status of port " + back);

		// Sent asynchronously so the test thread is free to wait for the Preferences shell while
		// the handler opens it.
		JobsA.async(() -> label.notifyListeners(SWT.MouseUp, new Event()));
		Shell preferences = JobsA.awaitShell("Preferences");
		JobsA.run(() -> {
			// The dialog object is reached through the shell's data, and its selected page must be
			// the web server page.
			assertInstanceOf(WebServerPreferencePage.class, ((PreferenceDialog) preferences.getData()).getSelectedPage());
			preferences.close();
		});
	}
}
