package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.RemoteEvent;
import com.galvedor.text.IKStringInfoProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The manager of the property trees of a client session ({@link ClientProps}): it numbers the atoms, sends the
 * trees to the client and applies the client's changes.
 *
 * <p>Transactions (strings and unsigned numbers as {@link SendTransaction} writes them):</p>
 * <ul>
 * <li>new atoms (server to client, {@link #appendPropMgrData}, and client to server, {@link #readPropMgrData}):
 * unsigned count, then per atom unsigned id and string name;</li>
 * <li>start (client to server, {@link #createRootContainer}): unsigned count, then per entry of the client
 * environment string key and string value;</li>
 * <li>tree (server to client, {@link #getSendTransaction}): byte {@value #TRANS_TREE}, then the client root as a
 * property: unsigned atom id (0 for none), string client class, byte flags (1 read-only, 2 container), then for a
 * container unsigned count and the children (private and editor properties left out), else the value
 * ({@link GProp#appendPropValue});</li>
 * <li>update (client to server, {@link #processUpdateTrans}): until the end, byte operation and its data:
 * {@value #OP_VALUE} value (string path from the client root, then the value as the property reads it,
 * {@link GProp#initializeValue}), {@value #OP_EVENT} event (string path, string action, string data),
 * {@value #OP_ENV} environment entry (string key, string value);</li>
 * <li>remove (client to server, {@link #processRemoveEvent}): string path of the property to remove.</li>
 * </ul>
 * Paths are names separated by '/'; a client may only change what lies below an editable {@link ProxyPropCnr}.
 */
public class PropMgr {
	public static final int TRANS_TREE = 2;
	public static final int OP_VALUE = 1, OP_EVENT = 2, OP_ENV = 3;
	private static final ThreadLocal<Boolean> REMOTE = new ThreadLocal<>();

	private final PropFactory factory;
	private final int mode;
	private final Map<String, String> clientClassNames;
	private final HashMap<Atom, Integer> atomIds = new HashMap<>();
	private final ArrayList<Atom> newAtoms = new ArrayList<>();
	private int nextId = 1;
	private final CopyOnWriteArrayList<ClientProps> roots = new CopyOnWriteArrayList<>();
	private final ConcurrentLinkedQueue<RemoteEvent> remoteEvents = new ConcurrentLinkedQueue<>();
	private volatile IPropMgrOwner owner;
	private volatile IKStringInfoProvider provider;
	private volatile boolean changed;

	PropMgr(PropFactory factory, int mode, Map<String, String> clientClassNames) {
		this.factory = factory;
		this.mode = mode;
		this.clientClassNames = clientClassNames;
	}

	/** @return true while changes of a remote client are applied on this thread (their events are remote-induced) */
	public static boolean isRemoteUpdate() {
		return REMOTE.get() != null;
	}

	public PropFactory getFactory() {
		return factory;
	}

	/** @return the mode (1 server, 2 designer) */
	public int getMode() {
		return mode;
	}

	public void setOwner(IPropMgrOwner owner) {
		this.owner = owner;
	}

	/** Set the provider that renders texts and resolves references for the client. */
	public void setProvider(IKStringInfoProvider provider) {
		this.provider = provider;
	}

	public IKStringInfoProvider getProvider() {
		return provider;
	}

	// ---------------------------------------------------------------- roots

	/**
	 * Create the client root of a session from its start transaction.
	 *
	 * @param moduleRoot the root that references of the client tree are resolved against, or null
	 */
	public ClientProps createRootContainer(ReadTransaction rt, PropCnr moduleRoot) {
		ClientProps cp = createClientRootContainer(moduleRoot);
		HashMap<String, String> env = cp.getClientEnv().getHashMap();
		for (int n = rt.readUnsigned(); --n >= 0;) {
			String key = rt.readString();
			env.put(key, rt.readString());
		}
		return cp;
	}

	/**
	 * Create a client root without client.
	 *
	 * @param moduleRoot the root that references of the client tree are resolved against, or null
	 */
	public ClientProps createClientRootContainer(PropCnr moduleRoot) {
		ClientProps cp = new ClientProps(this);
		cp.assignModuleProvider(moduleRoot);
		roots.add(cp);
		cp.addPropListener(e -> {
			if (!e.isRemoteInduced())
				changed = true;
		});
		changed = true;
		return cp;
	}

	void removeRoot(ClientProps cp) {
		roots.remove(cp);
	}

	// ---------------------------------------------------------------- atoms

	private synchronized int atomId(Atom a) {
		if (a == null)
			return 0;
		Integer id = atomIds.get(a);
		if (id == null) {
			atomIds.put(a, id = nextId++);
			newAtoms.add(a);
		}
		return id;
	}

	/** @return true when atoms were numbered that the client does not know yet */
	public synchronized boolean areNewAtomsPresent() {
		return !newAtoms.isEmpty();
	}

	/** Append the atoms the client does not know yet; they count as known afterwards. */
	public synchronized void appendPropMgrData(SendTransaction st) {
		st.appendUnsigned(newAtoms.size());
		for (Atom a : newAtoms) {
			st.appendUnsigned(atomIds.get(a));
			st.appendString(a.getAtomName());
		}
		newAtoms.clear();
	}

	/** Read the atoms a client numbered: they keep the client's number and are not sent back. */
	public synchronized void readPropMgrData(ReadTransaction rt) {
		for (int n = rt.readUnsigned(); --n >= 0;) {
			int id = rt.readUnsigned();
			Atom a = Atom.get(rt.readString());
			if (!atomIds.containsKey(a) && !atomIds.containsValue(id)) {
				atomIds.put(a, id);
				nextId = Math.max(nextId, id + 1);
			}
		}
	}

	// ---------------------------------------------------------------- to the client

	/**
	 * Deliver the queued events of the client, then return the trees when something changed since the last call
	 * (their references resolved first when the provider {@link PropMgrInfoProviderAdapter#shouldResolve()}).
	 *
	 * @param session the session the transaction is for
	 * @return the transaction, or null when nothing changed
	 */
	public SendTransaction getSendTransaction(Object session) {
		for (RemoteEvent e = remoteEvents.poll(); e != null; e = remoteEvents.poll()) {
			RemoteEvent x = e;
			x.getSource().onRemoteEvent(x);
		}
		if (!changed)
			return null;
		changed = false;
		SendTransaction st = new SendTransaction();
		for (ClientProps cp : roots) {
			if (cp.isDisposed())
				continue;
			if (provider instanceof PropMgrInfoProviderAdapter a && a.shouldResolve())
				cp.resolveReferences(false);
			st.appendByte(TRANS_TREE);
			append(st, cp);
		}
		return st.size() > 0 ? st : null;
	}

	private void append(SendTransaction st, GProp<?> p) {
		st.appendUnsigned(atomId(p.getPropAtom()));
		String cls = clientClassNames != null ? clientClassNames.get(p.getClass().getName()) : null;
		st.appendString(cls != null ? cls : p.getClass().getSimpleName());
		boolean cnr = p instanceof PropCnr;
		st.appendByte((p.isPropReadOnly() ? 1 : 0) | (cnr ? 2 : 0));
		if (cnr) {
			ArrayList<GProp<?>> l = new ArrayList<>();
			for (GProp<?> c : ((PropCnr) p).getProps())
				if (!c.isPropPrivate() && !c.isPropForEditor())
					l.add(c);
			st.appendUnsigned(l.size());
			for (GProp<?> c : l)
				append(st, c);
		} else
			p.appendPropValue(this, st, p.getPropValue());
	}

	// ---------------------------------------------------------------- from the client

	/** Apply an update transaction of the client to its root. */
	public void processUpdateTrans(ClientProps root, ReadTransaction rt) {
		while (rt.getRemainingReadSize() > 0) {
			int op = rt.readByte();
			switch (op) {
			case OP_VALUE -> {
				GProp<?> p = editable(root, rt.readString());
				if (p == null || p instanceof PropCnr)
					throw new IllegalStateException("Client value for a property that cannot be changed");
				remote(() -> p.initializeValue(this, rt));
			}
			case OP_EVENT -> {
				String path = rt.readString(), action = rt.readString(), data = rt.readString();
				GProp<?> p = root.getPropFromPath(path);
				if (p == null) {
					ILog.WARNING(PropMgr.class, "Client event for a missing property", path, action);
					continue;
				}
				remoteEvents.add(new RemoteEvent(p, action, data));
				IPropMgrOwner o = owner;
				if (o != null)
					o.onRemoteEventQueued();
			}
			case OP_ENV -> {
				String key = rt.readString(), value = rt.readString();
				remote(() -> {
					try {
						root.getClientEnv().put(key, value);
					} catch (PropTypeException e) {
						ILog.WARNING(PropMgr.class, "Client environment not set", key, e.getMessage());
					}
				});
			}
			default -> throw new IllegalStateException("Unknown client update operation " + op);
			}
		}
	}

	/** Remove the property of a client's remove transaction. */
	public void processRemoveEvent(ReadTransaction rt) {
		String path = rt.readString();
		for (ClientProps root : roots) {
			GProp<?> p = editable(root, path);
			if (p != null && p.getParent() != null) {
				remote(() -> p.getParent().removeProp2(p.getPropAtom()));
				return;
			}
		}
		ILog.WARNING(PropMgr.class, "Client removes a property that cannot be removed", path);
	}

	/** @return the property of a path if it lies below an editable proxy, else null */
	private static GProp<?> editable(ClientProps root, String path) {
		GProp<?> p = root;
		boolean editable = false;
		for (String name : path.split("/")) {
			if (name.isEmpty())
				continue;
			if (!(p instanceof PropCnr c) || (p = c.getProp(name)) == null)
				return null;
			if (p instanceof ProxyPropCnr x)
				editable = x.isEditable();
		}
		return editable ? p : null;
	}

	private static void remote(Runnable r) {
		Boolean old = REMOTE.get();
		REMOTE.set(Boolean.TRUE);
		try {
			r.run();
		} finally {
			if (old == null)
				REMOTE.remove();
		}
	}

	@Override
	public String toString() {
		return "PropMgr[mode=" + mode + ",roots=" + roots.size() + "]";
	}
}
