package com.galvedor.server.db;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.Properties;

import com.galvedor.IFileURLResolver;
import com.galvedor.jdbc.JDBCHelper;

/**
 * Where the server side finds its database (Derby network server host, port and directory) and
 * the pool of connections to it. Changing a setting disposes the pool, so the next
 * {@link #getConnectionPool(IFileURLResolver)} connects with the new one.
 */
public class DBUtilities {

	/** Name of the database in the server's directory; created on first connection. */
	static final String DATABASE_NAME = "zaltenex";

	private static IFileURLResolver fileURLResolver;
	private static String serverHost = "localhost";
	private static int serverPort = 1527;
	private static String directory;
	private static JDBCHelper connectionPool;

	/** Sets the resolver that turns file URLs (of the shipped JDBC drivers) into files. */
	public static synchronized void setFileURLResolver(IFileURLResolver resolver) {
		fileURLResolver = resolver;
	}

	/** @return The database server host, default "localhost". */
	public static synchronized String getServerHost() {
		return serverHost;
	}

	/** @return The database server port, default 1527. */
	public static synchronized int getServerPort() {
		return serverPort;
	}

	/**
	 * Sets the database server host.
	 *
	 * @throws IllegalArgumentException when the host is empty or not a valid host name or address;
	 *         the host is then unchanged.
	 */
	public static synchronized void setServerHost(String host) {
		try {
			if (host == null || host.isBlank() || new URI("jdbc://" + host + ":1/").getHost() == null) {
				throw new IllegalArgumentException("Invalid database server host \"" + host + "\"");
			}
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Invalid database server host \"" + host + "\"", e);
		}
		if (!host.equals(serverHost)) {
			serverHost = host;
			disposePool();
		}
	}

	/**
	 * Sets the database server port.
	 *
	 * @throws IllegalArgumentException when the port is not 1..65535; the port is then unchanged.
	 */
	public static synchronized void setServerPort(int port) {
		if (port < 1 || port > 65535) {
			throw new IllegalArgumentException("Invalid database server port " + port);
		}
		if (port != serverPort) {
			serverPort = port;
			disposePool();
		}
	}

	/** Sets the directory the database server serves, where the database lies; null for the server's own. */
	public static synchronized void setDirectory(String directory) {
		DBUtilities.directory = directory;
		disposePool();
	}

	/**
	 * Returns the connection pool of the database, made on first use.
	 *
	 * @param resolver Resolver that locates the shipped JDBC drivers; null for the one set by
	 *        {@link #setFileURLResolver(IFileURLResolver)}.
	 * @throws SQLException when the JDBC drivers cannot be located.
	 */
	public static synchronized JDBCHelper getConnectionPool(IFileURLResolver resolver) throws SQLException {
		if (connectionPool == null) {
			try {
				JDBCHelper.initialize(resolver != null ? resolver : fileURLResolver);
			} catch (IOException e) {
				throw new SQLException("JDBC drivers not found: " + e.getMessage(), e);
			}
			String database = directory == null ? DATABASE_NAME : new File(directory, DATABASE_NAME).getPath().replace('\\', '/');
			connectionPool = new JDBCHelper("jdbc:derby://" + serverHost + ":" + serverPort + "/" + database + ";create=true", new Properties());
		}
		return connectionPool;
	}

	private static void disposePool() {
		if (connectionPool != null) {
			connectionPool.dispose();
			connectionPool = null;
		}
	}
}
