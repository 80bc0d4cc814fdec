package com.galvedor.prop;

/**
 * The owner of a {@link PropMgr} (a client session view).
 */
public interface IPropMgrOwner {
	/**
	 * Events of the remote client were queued; they are delivered by the next
	 * {@link PropMgr#getSendTransaction(Object)}, so the owner should schedule one.
	 */
	void onRemoteEventQueued();
}
