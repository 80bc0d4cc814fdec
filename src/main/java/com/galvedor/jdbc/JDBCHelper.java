package com.galvedor.jdbc;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.derby.client.ClientAutoloadedDriver;
import org.apache.derby.drda.NetworkServerControl;
import org.apache.derby.iapi.jdbc.AutoloadedDriver;
import org.apache.derby.shared.common.error.ExceptionUtil;
import org.apache.derby.tools.ij;

import com.galvedor.IFileURLResolver;

/**
 * The JDBC drivers the bundle ships (Apache Derby: engine, shared, network server, client, tools)
 * and a pool of connections to one Derby client URL. Closing a pooled connection returns it to
 * its pool; {@link #disposeAll()} closes every pool.
 */
public class JDBCHelper {

	/** One class of each driver jar the bundle ships. */
	static final Class<?>[] DRIVER_CLASSES = { AutoloadedDriver.class, ExceptionUtil.class, NetworkServerControl.class, ClientAutoloadedDriver.class, ij.class };

	private static final Set<JDBCHelper> pools = ConcurrentHashMap.newKeySet();
	private static final Driver clientDriver = new ClientAutoloadedDriver();

	private final String url;
	private final Properties info;
	private final Deque<Connection> idle = new ArrayDeque<>();
	private boolean disposed;

	/**
	 * Locates the JDBC drivers the bundle ships.
	 *
	 * @param fileURLResolver Turns the code source URLs of the driver classes into files.
	 * @return The folder holding the shipped driver jars.
	 * @throws IOException when a driver jar cannot be located as a file.
	 */
	public static File initialize(IFileURLResolver fileURLResolver) throws IOException {
		return getDriverJars(fileURLResolver).get(0).getParentFile();
	}

	/** The shipped driver jars, found from the code source of {@link #DRIVER_CLASSES}. */
	static List<File> getDriverJars(IFileURLResolver fileURLResolver) throws IOException {
		List<File> jars = new ArrayList<>();
		for (Class<?> c : DRIVER_CLASSES) {
			CodeSource source = c.getProtectionDomain().getCodeSource();
			File jar;
			try {
				jar = source == null ? null : fileURLResolver.resolveURL(source.getLocation());
			} catch (URISyntaxException e) {
				throw new IOException("Invalid location of JDBC driver class " + c.getName() + ": " + e.getMessage(), e);
			}
			if (jar == null || !jar.isFile()) {
				throw new IOException("JDBC driver jar of " + c.getName() + " not found: " + (source == null ? "no code source" : source.getLocation()));
			}
			jars.add(jar);
		}
		return jars;
	}

	/**
	 * Disposes every connection pool: idle connections are closed, borrowed ones when they are
	 * closed.
	 */
	public static void disposeAll() {
		for (JDBCHelper pool : pools) {
			pool.dispose();
		}
	}

	/**
	 * Creates a connection pool.
	 *
	 * @param url The Derby client URL, <code>jdbc:derby://host:port/database[;attributes]</code>.
	 * @param info Connection properties (user, password ...), may be empty.
	 */
	public JDBCHelper(String url, Properties info) {
		this.url = url;
		this.info = info;
		pools.add(this);
	}

	/**
	 * Hands out a working connection, reusing an idle one that is still valid. Closing it returns
	 * it to the pool, with uncommitted work rolled back.
	 *
	 * @throws SQLException when the pool is disposed or no connection can be made.
	 */
	public Connection getConnection() throws SQLException {
		Connection c;
		while ((c = poll()) != null && !c.isValid(5)) {
			closeQuietly(c);
		}
		if (c == null) {
			c = clientDriver.connect(url, info);
			if (c == null) {
				throw new SQLException("Not a Derby client URL: " + url);
			}
		}
		Connection physical = c;
		AtomicBoolean closed = new AtomicBoolean();
		return (Connection)Proxy.newProxyInstance(JDBCHelper.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "close":
				if (closed.compareAndSet(false, true)) {
					release(physical);
				}
				return null;
			case "isClosed":
				if (closed.get()) return true;
				break;
			default:
				if (closed.get() && method.getDeclaringClass() == Connection.class) {
					throw new SQLException("Connection is closed");
				}
			}
			try {
				return method.invoke(physical, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	private synchronized Connection poll() throws SQLException {
		if (disposed) {
			throw new SQLException("Connection pool is disposed: " + url);
		}
		return idle.pollFirst();
	}

	private void release(Connection c) {
		try {
			if (!c.getAutoCommit()) {
				c.rollback();
				c.setAutoCommit(true);
			}
			synchronized (this) {
				if (!disposed) {
					idle.push(c);
					return;
				}
			}
		} catch (SQLException e) {
			// A broken connection is not reused.
		}
		closeQuietly(c);
	}

	/** Closes the idle connections; connections handed out are closed when they are returned. */
	public void dispose() {
		List<Connection> list;
		synchronized (this) {
			disposed = true;
			list = new ArrayList<>(idle);
			idle.clear();
		}
		pools.remove(this);
		list.forEach(JDBCHelper::closeQuietly);
	}

	private static void closeQuietly(Connection c) {
		try {
			c.close();
		} catch (SQLException e) {
			// Already broken.
		}
	}
}
