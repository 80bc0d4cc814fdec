/*
 * Turns a resource-delta flag mask into readable text for traces by walking two parallel tables of
 * flag bits and their names.
 */
package com.zaltenex.project;

import org.eclipse.core.resources.IResourceDelta;

/**
 * Text of resource delta flags, for traces.
 */
public class BuildResource {
	/**
	 * FLAGS and NAMES are parallel: entry i of each stands for the same flag, so both must keep
	 * the same length and order.
	 */
	private static final int[] FLAGS={ IResourceDelta.CONTENT, IResourceDelta.DERIVED_CHANGED, IResourceDelta.ENCODING, IResourceDelta.DESCRIPTION,
			IResourceDelta.OPEN, IResourceDelta.TYPE, IResourceDelta.SYNC, IResourceDelta.MARKERS, IResourceDelta.REPLACED,
			IResourceDelta.LOCAL_CHANGED, IResourceDelta.MOVED_FROM, IResourceDelta.MOVED_TO, IResourceDelta.COPIED_FROM };
	private static final String[] NAMES={ "CONTENT", "DERIVED_CHANGED", "ENCODING", "DESCRIPTION", "OPEN", "TYPE", "SYNC", "MARKERS",
			"REPLACED", "LOCAL_CHANGED", "MOVED_FROM", "MOVED_TO", "COPIED_FROM" };

	private BuildResource() {
	}

	/** @return " [NAME,NAME...]" of the flags set, "" for none */
	public static String getFlagString(int flags) {
		StringBuilder b=new StringBuilder();
		for (int i=0;i<FLAGS.length;i++) {
			// Names come in table order, not bit order; for CONTENT|MARKERS the result is "
			// [CONTENT,MARKERS]". Bits not in the table are ignored.
			if ((flags&FLAGS[i])!=0) b.append(b.length()==0 ? " [" : ",").append(NAMES[i]);
		}
		// The closing bracket is added only when some name was appended, so a mask of 0 gives "".
		return b.length()==0 ? "" : b.append(']').toString();
	}
}
