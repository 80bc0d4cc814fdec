package com.galvedor.prop;

import com.galvedor.ILog;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

/**
 * Where the secret properties of a tree are kept: a container is given a secrets context (a name, for instance
 * the application id, given by a supplier so that it follows changes), and each secret property below it is kept
 * in the secrets store ({@link SecretsStores}) under the key "context/relative path". Files hold only an empty
 * marker of a secret; {@link #load} fills the values from the store and {@link #commit} stores them.
 */
public final class SecretsContexts {
	private static final Map<PropCnr, Supplier<String>> CONTEXTS = new WeakHashMap<>();

	private SecretsContexts() {
	}

	/** Give a container a secrets context; null removes it. */
	public static void assign(PropCnr holder, Supplier<String> context) {
		synchronized (CONTEXTS) {
			if (context != null)
				CONTEXTS.put(holder, context);
			else
				CONTEXTS.remove(holder);
		}
	}

	/** @return the store key of a property below a container with a context, null without context or name */
	public static String getKey(PropCnr holder, String relativeName) {
		Supplier<String> s;
		synchronized (CONTEXTS) {
			s = CONTEXTS.get(holder);
		}
		String c = s != null ? s.get() : null;
		return c != null && !c.isEmpty() && relativeName != null ? c + "/" + relativeName : null;
	}

	/** @return the store key of a secret property: from the nearest container at or above it with a context */
	static String getKey(GProp<?> secret) {
		for (PropCnr p = secret instanceof PropCnr c ? c : secret.getParent(); p != null; p = p.getParent()) {
			boolean has;
			synchronized (CONTEXTS) {
				has = CONTEXTS.containsKey(p);
			}
			if (has)
				return getKey(p, secret.getRelativePropName(p));
		}
		return null;
	}

	/**
	 * Fill the empty secret properties of a tree from the secrets store.
	 *
	 * @return the number of values filled
	 */
	@SuppressWarnings("unchecked")
	public static int load(PropCnr root) {
		int n = 0;
		ISecretsStore store = SecretsStores.get();
		for (GProp<?> p : root.getAllProps(GProp.class)) {
			String key = p.isPropSecret() && !(p instanceof PropCnr) && text(p).isEmpty() ? getKey(p) : null;
			String v = key != null ? store.get(key) : null;
			if (v != null)
				try {
					((GProp<Object>) p).setPropValueIncognito(((GProp<Object>) p).fromElementString(v));
					n++;
				} catch (PropValidateException e) {
					ILog.WARNING(SecretsContexts.class, "Secret not loaded: " + key, e.getMessage());
				}
		}
		return n;
	}

	/**
	 * Store the secret values of a tree in the secrets store; empty values are left out (a secret is removed from
	 * the store explicitly).
	 *
	 * @return the number of secrets stored or changed
	 */
	public static int commit(PropCnr root) {
		int n = 0;
		ISecretsStore store = SecretsStores.get();
		for (GProp<?> p : root.getAllProps(GProp.class)) {
			String v = p.isPropSecret() && !(p instanceof PropCnr) ? text(p) : "";
			String key = v.isEmpty() ? null : getKey(p);
			if (key == null || v.equals(store.get(key)))
				continue;
			if (store.isReadOnly()) {
				ILog.WARNING(SecretsContexts.class, "Secrets store is read-only: secret not stored", key);
				continue;
			}
			store.put(key, v);
			n++;
		}
		return n;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static String text(GProp p) {
		String s = p.toElementString(p.getPropValue());
		return s != null ? s : "";
	}
}
