/*
 * Drives a property manager through one client session. A start transaction fills the client
 * environment. Proxied containers added to the client root make the manager produce a tree
 * transaction, and update transactions from the client are applied back through the proxies. The
 * checks depend on call order: getSendTransaction returns a transaction only while changes are
 * pending, and new atoms are flushed with appendPropMgrData after the send that introduced them.
 */
package com.galvedor.prop;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.GEvent;
import com.galvedor.event.RemoteEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PropMgrTest {
	/**
	 * Reads back the bytes a send transaction wrote, so the test can feed its own encoded messages
	 * into the manager as if they came from the client.
	 */
	static ReadTransaction read(SendTransaction st) {
		return new ReadTransaction(st.toByteArray());
	}

	@Test
	void clientTreeIsSentOnChangeAndTakesEditsOnlyThroughEditableProxies() throws Exception {
		PropMgr mgr = PropTreeTest.factory().createPropertyManager(2, null);
		SendTransaction start = new SendTransaction();
		// The start transaction is a count followed by that many name/value string pairs; here one
		// pair sets the client's language code.
		start.appendUnsigned(1);
		start.appendString("languageCode");
		start.appendString("sv");
		ClientProps cp = mgr.createRootContainer(read(start), null);
		assertEquals("sv", cp.getClientEnv().getValue("languageCode"));

		PropCnr panel = new PropCnr(Atom.PANEL);
		panel.setString("title", "T");
		PropCnr readOnly = new PropCnr(Atom.get("ro"));
		readOnly.setInt("n", 1);
		List<PropCnr> disposed = new ArrayList<>();
		// The two proxies differ only in their first flag and the dispose callback; below, the
		// panel proxy accepts a client edit and the read-only one rejects it.
		cp.addProp2(new ProxyPropCnr(panel, true, true, disposed::add));
		cp.addProp2(new ProxyPropCnr(readOnly, false, true, null));

		SendTransaction st = mgr.getSendTransaction(null);
		assertNotNull(st);
		assertTrue(mgr.areNewAtomsPresent());
		SendTransaction atoms = new SendTransaction();
		mgr.appendPropMgrData(atoms);
		// Flushing atom data clears the new-atoms flag, so it has to follow the send that produced
		// those atoms.
		assertFalse(mgr.areNewAtomsPresent());
		ReadTransaction rt = read(st);
		assertEquals(PropMgr.TRANS_TREE, rt.readByte());
		// After one send, nothing is pending until the tree changes again.
		assertNull(mgr.getSendTransaction(null));

		List<GEvent> events = new ArrayList<>();
		panel.addPropListener(events::add);
		SendTransaction up = new SendTransaction();
		// An update is an op byte, a slash path from the client root, then the new value as a
		// string.
		up.appendByte(PropMgr.OP_VALUE);
		up.appendString("panel/title");
		up.appendString("U");
		mgr.processUpdateTrans(cp, read(up));
		assertEquals("U", panel.getString("title"));
		assertEquals(1, events.size());
		assertTrue(events.get(0).isRemoteInduced());
		// A change that came from the client is not echoed back to it.
		assertNull(mgr.getSendTransaction(null));

		SendTransaction bad = new SendTransaction();
		bad.appendByte(PropMgr.OP_VALUE);
		bad.appendString("ro/n");
		bad.appendString("2");
		// The edit fails with an exception and the target keeps its value 1.
		assertThrows(IllegalStateException.class, () -> mgr.processUpdateTrans(cp, read(bad)));
		assertEquals(1, readOnly.getInt("n"));

		// The handler sets the panel title from the event's data, so a client click turns into a
		// server-side change.
		cp.addProp2(new PropCnr(Atom.get("b")) {
			@Override
			public void onRemoteEvent(RemoteEvent event) {
				panel.setString("title", event.getData());
			}
		});
		// Adding a child queues a transaction; draining it here means the next check sees only the
		// handler's change.
		assertNotNull(mgr.getSendTransaction(null));
		SendTransaction click = new SendTransaction();
		click.appendByte(PropMgr.OP_EVENT);
		click.appendString("b");
		click.appendString("click");
		click.appendString("W");
		mgr.processUpdateTrans(cp, read(click));
		assertNotNull(mgr.getSendTransaction(null), "the change made by the handler of the client's event is sent");
		assertEquals("W", panel.getString("title"));

		panel.setString("title", "V");
		assertNotNull(mgr.getSendTransaction(null));

		// Disposing the target runs the proxy's dispose callback once and removes the proxy from
		// the client root.
		panel.dispose();
		assertEquals(1, disposed.size());
		assertNull(cp.getProp(Atom.PANEL));
	}
}
