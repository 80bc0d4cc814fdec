package com.galvedor.event;

/**
 * Listener of property events, registered on a property with {@code addPropListener}. It hears the events of the
 * property and of everything below it.
 */
@FunctionalInterface
public interface EventListener {
	void onEvent(GEvent event);
}
