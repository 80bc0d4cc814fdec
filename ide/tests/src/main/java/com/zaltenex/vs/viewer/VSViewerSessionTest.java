/*
 * Runs a VSViewerSession against an anonymous SessionTransMgr whose sendTransaction appends the
 * bytes of every outgoing transaction to sent, and whose isConnected returns the connected flag.
 * The test feeds the session two incoming transactions, then searches the bytes received so far,
 * as text, for the VirtualSpace, for a later change, and for no change after connected turns
 * false.
 */
package com.zaltenex.vs.viewer;

import static com.zaltenex.panel.DesignerBench.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zaltenex.Activator;
import com.zaltenex.BehindTheGate;
import com.zaltenex.comm.WebSocketServer;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VSField;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * B-J21: a VirtualSpace viewer session (nothing in the designer opens one; its own constructor is the entry): the
 * browser's start gets the selected VirtualSpace, later changes in Eclipse follow, none once the browser is gone.
 */
@ExtendWith(BehindTheGate.class)
class VSViewerSessionTest {
	/**
	 * Collects the bytes of every transaction the session sends; received() reads it while holding
	 * its lock.
	 */
	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	/**
	 * volatile so that the test thread's change is seen by whichever thread calls isConnected.
	 */
	private volatile boolean connected = true;

	@Test
	void theSelectionIsSentAndFollowed() throws Exception {
		EditorVirtualSpace vs = new EditorVirtualSpace(Atom.DATA_CONTAINER);
		vs.addProp2(new VSField(Atom.get("customerName")));
		IFile file = save(moduleProject("B21Viewer"), "vs/crm.izivs", vs);
		EditorVirtualSpace crm = data(file);
		SessionTransMgr browser = new SessionTransMgr(null) {
			@Override
			public boolean isConnected() {
				return connected;
			}

			@Override
			public synchronized void sendTransaction(SendTransaction st) {
				sent.writeBytes(st.toByteArray());
			}
		};
		VSViewerSession session = new VSViewerSession(Activator.createDesignerPropMgr(), browser, WebSocketServer.getWorker(null),
				new ArrayList<PropCnr>(List.of(crm)), true);
		SendTransaction log = new SendTransaction();
		log.appendByte(1);
		log.appendByte(2);
		log.appendString("a warning of the page");
		// The transaction named log carries a text and is handled first; the test goes on only if
		// handling it throws nothing.
		session.handleTransaction(new ReadTransaction(log.toByteArray()));
		SendTransaction start = new SendTransaction();
		start.appendByte(3);
		start.appendUnsigned(1);
		start.appendString("languageCode");
		start.appendString("en");
		// The start transaction carries one pair, languageCode and en; after it the session is
		// expected to send the VirtualSpace.
		session.handleTransaction(new ReadTransaction(start.toByteArray()));
		waitUntil("the VirtualSpace sent", () -> received().contains("customerName"));
		assertTrue(received().contains("VSViewer"));

		run(() -> ((VSField) crm.getProp("customerName")).setString("type", "java.lang.StringBuilder"));
		waitUntil("the change sent", () -> received().contains("java.lang.StringBuilder"));
		connected = false;
		run(() -> ((VSField) crm.getProp("customerName")).setString("type", "java.math.BigDecimal"));
		// No event marks an unsent change, so a fixed pause gives a send the time to happen before
		// its absence is checked.
		Thread.sleep(500);
		assertFalse(received().contains("java.math.BigDecimal"), "nothing is sent to a gone browser");
		session.dispose();
	}

	private String received() {
		synchronized (sent) {
			// ISO-8859-1 maps each byte to one char, so ASCII names can be searched directly in
			// the raw bytes.
			return sent.toString(StandardCharsets.ISO_8859_1);
		}
	}
}
