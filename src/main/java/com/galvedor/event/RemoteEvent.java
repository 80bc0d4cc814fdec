package com.galvedor.event;

import com.galvedor.prop.GProp;

/**
 * An event sent by a remote client to a property (for instance a button pressed in a page), delivered through
 * {@code onRemoteEvent}.
 */
public class RemoteEvent extends GEvent {
	private final String action, data;

	public RemoteEvent(GProp<?> source, String action, String data) {
		super(REMOTE, source);
		this.action = action;
		this.data = data;
		setRemoteInduced(true);
	}

	public String getAction() {
		return action;
	}

	public String getData() {
		return data;
	}
}
