// Stand-in (stubs/): the shell of the runtime server, which cannot be had here.
package com.galvedor.server;

import com.galvedor.ILog;
import com.galvedor.server.wsfile.WSFileProviderEngine;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the shell of the zalteNex runtime server, which cannot be had here. It only keeps what the designer
 * hands it (the file provider engine, the web server root) and gives a URN factory object. Started on its own
 * ({@link #main}, the development server launch) it stands in for the development server: it answers every HTTP
 * request on the given port of this machine with a page naming its configuration file, and runs no application.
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

	/**
	 * Run the development server stand-in: {@code -config <file.iiziServer> -port <n>} (default 8080); other
	 * options are ignored. Runs until the process is ended.
	 */
	public static void main(String[] args) throws IOException {
		String config = null;
		int port = 8080;
		for (int i = 0; i + 1 < args.length; i++)
			if (args[i].equals("-config"))
				config = args[++i];
			else if (args[i].equals("-port"))
				port = Integer.parseInt(args[++i]);
		byte[] page = ("<!DOCTYPE html><html><head><title>zalteNex development server</title></head><body><h1>zalteNex development server"
				+ " (stand-in)</h1><p>Configuration: " + (config != null ? config.replace("&", "&amp;").replace("<", "&lt;") : "none")
				+ "</p></body></html>").getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		System.out.println("Development server listening on port " + port);
	}
}
