package com.galvedor.server;

import com.galvedor.ILog;
import com.galvedor.server.wsfile.WSFileProviderEngine;

import java.io.File;

/**
 * STAND-IN for the shell of the zalteNex runtime server, which cannot be had here. It only keeps what the designer
 * hands it (the file provider engine, the web server root) and gives a URN factory object; it runs no server.
 */
public final class ServerShell {
	private static final Object URN_FACTORY = new Object() {
		@Override
		public String toString() {
			return "URN factory (stand-in)";
		}
	};
	private static volatile WSFileProviderEngine wsFileProviderEngine;
	private static volatile File webServerRoot;

	private ServerShell() {
	}

	/** @return the URN factory of the server (a stand-in object) */
	public static Object getURNFactory() {
		return URN_FACTORY;
	}

	/** Set the engine of the web server's file provider (null removes it). */
	public static void setWSFileProviderEngine(WSFileProviderEngine engine) {
		wsFileProviderEngine = engine;
	}

	/** Set the root directory of the server's web server; null for the default. */
	public static void updateWebServerRoot(File root) {
		webServerRoot = root;
		ILog.FINE(ServerShell.class, "Web server root", root != null ? root : "(default)");
	}
}
