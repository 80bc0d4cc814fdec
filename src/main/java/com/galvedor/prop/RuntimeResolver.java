package com.galvedor.prop;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Brings the styles that a client tree refers to into that tree: the values of the properties named
 * {@code extends...} (reference names, separated by commas) are resolved against the module root, and each
 * {@link Styles} source found is shown in a styles container of the client tree as a {@link ProxyPropCnr} named
 * by its reference name; styles extended by those are brought in as well. A subclass decides which styles are
 * sources and is told of each one added and removed; a removed one is brought in again by the next
 * {@link #resolveReferences()} when it is still referred to.
 */
public abstract class RuntimeResolver {
	/** The root the references of the client tree are resolved against. */
	protected final PropCnr resolver;
	private final PropCnr clientRoot;
	private final LinkedHashMap<Styles, ClientStyles> clientStyles = new LinkedHashMap<>();
	private PropCnr stylesContainer;
	private boolean disposed;

	/** A styles source shown in the client tree. */
	public static final class ClientStyles {
		/** The styles of the module. */
		public final Styles source;
		/** The proxy of the styles in the client tree. */
		public final ProxyPropCnr proxy;

		ClientStyles(Styles source, ProxyPropCnr proxy) {
			this.source = source;
			this.proxy = proxy;
		}
	}

	/**
	 * @param resolver   the root references are resolved against (a module root), or null for the client tree
	 * @param clientRoot the client tree
	 */
	protected RuntimeResolver(PropCnr resolver, PropCnr clientRoot) {
		this.resolver = resolver;
		this.clientRoot = clientRoot;
	}

	/** @return whether a styles container found by reference is brought into the client tree */
	protected abstract boolean isStylesSource(Styles prop);

	/** @return a new container for the styles in the client tree (added under its own name) */
	protected abstract PropCnr createStylesContainer();

	protected abstract void onClientStylesAdded(ClientStyles clientStyles);

	protected abstract void onClientStylesRemoved(ClientStyles clientStyles);

	/** Bring the styles the client tree refers to (directly or through other styles) into it. */
	public synchronized void resolveReferences() {
		if (disposed || clientRoot.isDisposed())
			return;
		for (ClientStyles cs : new ArrayList<>(clientStyles.values()))
			if (cs.source.isDisposed() && clientStyles.remove(cs.source, cs))
				onClientStylesRemoved(cs);
		Set<String> done = new HashSet<>();
		for (List<String> refs = collect(clientRoot, new ArrayList<>()); !refs.isEmpty();) {
			List<String> more = new ArrayList<>();
			for (String ref : refs) {
				if (!done.add(ref))
					continue;
				GProp<?> p = resolver != null ? resolver.getPropFromReference(ref) : clientRoot.getPropFromReference(ref);
				if (p instanceof Styles s && !clientStyles.containsKey(s) && isStylesSource(s))
					collect(add(s), more);
			}
			refs = more;
		}
	}

	private ProxyPropCnr add(Styles source) {
		if (stylesContainer == null || stylesContainer.isDisposed()) {
			stylesContainer = createStylesContainer();
			clientRoot.setProp2(stylesContainer);
		}
		ProxyPropCnr proxy = new ProxyPropCnr(Atom.get(source.getReferencePropName()), source, false, true, null);
		ClientStyles cs = new ClientStyles(source, proxy);
		stylesContainer.setProp2(proxy);
		clientStyles.put(source, cs);
		onClientStylesAdded(cs);
		return proxy;
	}

	/** @return the list with the references of the {@code extends...} properties at any depth below the container */
	private static List<String> collect(PropCnr cnr, List<String> refs) {
		for (GProp<?> p : cnr.getProps()) {
			if (p instanceof PropCnr c)
				collect(c, refs);
			else if (p.getPropName() != null && p.getPropName().startsWith("extends") && !p.isDisposed()) {
				Object v = p.getPropValue();
				for (String s : (v != null ? v.toString() : "").split(","))
					if (!s.isBlank())
						refs.add(s.trim());
			}
		}
		return refs;
	}

	/** Remove a styles source from the client tree. */
	protected synchronized void remove(Styles source) {
		ClientStyles cs = clientStyles.remove(source);
		if (cs == null)
			return;
		PropCnr c = stylesContainer;
		if (c != null && !c.isDisposed())
			c.removeProp2(cs.proxy.getPropAtom());
		else
			cs.proxy.dispose();
		onClientStylesRemoved(cs);
	}

	/** Remove all styles from the client tree and stop resolving. */
	public synchronized void dispose() {
		if (disposed)
			return;
		for (Styles s : new ArrayList<>(clientStyles.keySet()))
			remove(s);
		disposed = true;
		PropCnr c = stylesContainer;
		stylesContainer = null;
		if (c != null && !c.isDisposed() && c.getParent() == clientRoot && !clientRoot.isDisposed())
			clientRoot.removeProp2(c.getPropAtom());
	}
}
