package com.galvedor.event;

import com.galvedor.prop.GProp;

/**
 * Resolution of the references of a tree. It is delivered in two passes to every property of the tree: first
 * with {@link #isPostResolving()} false (class-level references), then true (references that depend on those).
 */
public class ResolveReferencesEvent extends GEvent {
	private final boolean postResolving, reCheck;

	public ResolveReferencesEvent(GProp<?> source, boolean postResolving, boolean reCheck) {
		super(RESOLVE_REFERENCES, source);
		this.postResolving = postResolving;
		this.reCheck = reCheck;
	}

	public boolean isPostResolving() {
		return postResolving;
	}

	/** @return true when references that are already resolved must be checked again */
	public boolean doReCheck() {
		return reCheck;
	}
}
