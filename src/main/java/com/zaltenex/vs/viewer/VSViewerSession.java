package com.zaltenex.vs.viewer;

import com.zaltenex.project.ModuleRootPropCnr;
import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.Worker;
import com.galvedor.WorkerTask;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.IPropMgrOwner;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIContextMenu;

import java.util.ArrayList;

class VSViewerSession implements EventListener, IPropMgrOwner, Runnable
{
	private final Worker		worker;
	private final PropMgr		propMgr;
	private final SessionTransMgr transMgr;
	private final ArrayList<PropCnr> selection;	// the first entry's root parent is the module root
	private final boolean readOnly;
	/**
	 * Null until the first code 3 transaction from the client builds the root; dispose sets it
	 * back to null under the lock.
	 */
	private volatile ClientProps	rootCnr;
	/**
	 * Guarded by this. While true, a worker task is already posted, so further events post no
	 * second task.
	 */
	private boolean				runScheduled;

	/**
	 * Constructor
	 */
	VSViewerSession(PropMgr propMgr, SessionTransMgr transMgr, Worker worker, ArrayList<PropCnr> selection,
			boolean readOnly)
	{
		this.propMgr = propMgr;
		this.transMgr = transMgr;
		this.worker = worker;
		this.selection = selection;
		this.readOnly = readOnly;

		propMgr.setOwner(this);

		StringBuilder sb = new StringBuilder();
		for (PropCnr propCnr : selection)
		{
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(propCnr.getReferencePropName());
		}

		ILog.INFO(getClass(), "VSViewer session prepared, selection = " + sb + ", read-only = " + readOnly
				+ ", session ID = " + transMgr.getSessionID());
	}

	/**
	 * Close session
	 */
	void dispose()
	{
		// Close connection with client
		transMgr.dispose(true);

		// The connection is closed first; the root is cleared before its dispose so no later
		// reader sees a disposed root.
		synchronized (this)
		{
			PropCnr rootPropCnr = rootCnr;
			if (rootPropCnr != null)
			{
				rootCnr = null;
				rootPropCnr.dispose();
			}
		}
	}

	void log(int type, String message)
	{
		int level;
		// Client types 3 and 4 share level 1; any unlisted type falls back to level 3, the same as
		// type 1.
		switch (type)
		{
			case 0:
				level = 5;
				break;
			case 1:
				level = 3;
				break;
			case 2:
				level = 2;
				break;
			case 3:
				level = 1;
				break;
			case 4:
				level = 1;
				break;
			default:
				level = 3;
				break;
		}

		// Log with a special prefix for VSViewer
		ILog.log(level, "[JS-VSViewer]  " + message);
	}

	/**
	 * Schedule a send of changes that were not induced by the client
	 */
	@Override
	public void onEvent(GEvent event)
	{
		// Remote-induced changes came from the client, so only local changes are sent back.
		if (!event.isRemoteInduced())
			scheduleRun();
	}

	/**
	 * Schedule a send transaction event on the worker thread
	 */
	private void scheduleRun()
	{
		synchronized (this)
		{
			if (!runScheduled)
			{
				runScheduled = true;
				worker.post(new WorkerTask<Object, Object, Object>()
				{
					public Object execute(Object input, Object lastInput) throws Exception
					{
						VSViewerSession.this.run();
						return null;
					}
				});
			}
		}
	}

	/**
	 * A new incoming remote event was queued. Schedule a run on the worker thread.
	 */
	public void onRemoteEventQueued()
	{
		scheduleRun();
	}

	/**
	 * Raise send transaction and send it to client
	 */
	@Override
	public void run()
	{
		// When disconnected, this returns with runScheduled still true, so later events post no
		// more tasks.
		if (!transMgr.isConnected())
			// Disconnected
			return;

		synchronized (this)
		{
			// Cleared before the send transaction is built, so an event arriving during the send
			// schedules a new run instead of being dropped.
			runScheduled = false;
		}

		try
		{
			SendTransaction sendTrans = propMgr.getSendTransaction(transMgr);
			if (sendTrans != null)
				sendTransaction(sendTrans);
		}
		catch (Throwable e)
		{
			ILog.SEVERE(getClass(), "rootUpdater error", e);
		}
	}

	/**
	 * Send transaction to client
	 */
	void sendTransaction(SendTransaction sendTrans)
	{
		// The client must receive the new atom data before the payload that uses it. The result is
		// a leading 0 byte, then the manager data, then the original transaction, the same layout
		// handleTransaction reads for code 0.
		if (propMgr.areNewAtomsPresent())
		{
			// Prefix with additional property info
			SendTransaction trans = new SendTransaction();
			trans.appendByte(0);
			propMgr.appendPropMgrData(trans);
			trans.append(sendTrans);
			sendTrans = trans;
		}
		transMgr.sendTransaction(sendTrans);
	}

	/**
	 * Handle transaction from client
	 */
	void handleTransaction(ReadTransaction readTrans)
	{
		int code = readTrans.readByte();
		switch (code)
		{
			case 0:
				// Read property manager data
				propMgr.readPropMgrData(readTrans);
				break;

			case 1:
				{
					int type = readTrans.readByte();
					String message = readTrans.readString();

					log(type, message);
				}
				break;

			case 9:
				// Nothing to do
				break;

			case 3:
				// Only the first code 3 builds the root; every later one is applied as an update
				// to it.
				if (rootCnr == null)
				{
					// The first selected container's root parent must be a ModuleRootPropCnr, or
					// this cast throws.
					ModuleRootPropCnr moduleRootPropCnr = (ModuleRootPropCnr)selection.get(0).getRootParent();
					rootCnr = propMgr.createRootContainer(readTrans, moduleRootPropCnr);
					VSViewerPropCnr vsViewerPropCnr = new VSViewerPropCnr(Atom.get("VSViewer"), selection, readOnly);
					rootCnr.addPropListener(this);
					rootCnr.addProp2(vsViewerPropCnr);
				}
				else
					// There is already a valid root
					propMgr.processUpdateTrans(rootCnr, readTrans);
				break;

			case 6:
				propMgr.processRemoveEvent(readTrans);
				break;

			default:
				ILog.SEVERE(getClass(), "Unknown transaction code " + code);
				break;
		}
	}

	/**
	 * Return an empty context menu reference
	 */
	public String getClientContextMenuReference(UIContextMenu contextMenu)
	{
		return "";
	}

}
