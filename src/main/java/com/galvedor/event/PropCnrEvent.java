package com.galvedor.event;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * A property was added to, removed from or replaced in a container; the container is the source.
 */
public class PropCnrEvent extends GEvent {
	private final GProp<?> property;

	public PropCnrEvent(int eventID, PropCnr container, GProp<?> property) {
		super(eventID, container);
		this.property = property;
	}

	public PropCnr getContainer() {
		return (PropCnr) getSource();
	}

	/** @return the added, removed or new property */
	public GProp<?> getProperty() {
		return property;
	}

	@Override
	public GProp<?> getEventTarget() {
		return property;
	}
}
