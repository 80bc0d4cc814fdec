/*
 * Records a project rename as a PROJECT_NAME event holding the old and new names.
 */
package com.galvedor.event;

import com.galvedor.prop.GProp;

/**
 * A project (module) was renamed.
 */
public class ProjectNameEvent extends GEvent {
	private final String oldName, newName;

	public ProjectNameEvent(GProp<?> source, String oldName, String newName) {
		// Fixes the ID, so every instance reports PROJECT_NAME.
		super(PROJECT_NAME, source);
		this.oldName = oldName;
		this.newName = newName;
	}

	public String getOldName() {
		return oldName;
	}

	public String getNewName() {
		return newName;
	}
}
