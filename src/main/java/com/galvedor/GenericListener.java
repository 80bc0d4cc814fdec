package com.galvedor;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A list of listeners of one interface, notified in the order added.
 *
 * @param <L> the listener interface
 */
public class GenericListener<L> {

	private final Class<L> listenerClass;
	private final CopyOnWriteArrayList<L> listeners = new CopyOnWriteArrayList<>();

	/**
	 * @param listenerClass the listener interface; added listeners must implement it
	 */
	@SuppressWarnings("unchecked")
	public GenericListener(Class<?> listenerClass) {
		this.listenerClass = (Class<L>) listenerClass;
	}

	/** Adds a listener once; adding it again does nothing. */
	public void addListener(L listener) {
		listeners.addIfAbsent(listenerClass.cast(listener));
	}

	public void removeListener(L listener) {
		listeners.remove(listener);
	}

	/**
	 * Calls the action for each listener. A failing listener is logged and the others still run.
	 */
	public void forEach(Consumer<L> action) {
		for (L l : listeners) {
			try {
				action.accept(l);
			} catch (RuntimeException e) {
				ILog.SEVERE(GenericListener.class, "Listener " + l + " failed", e);
			}
		}
	}
}
