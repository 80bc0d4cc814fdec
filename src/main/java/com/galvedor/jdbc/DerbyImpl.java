package com.galvedor.jdbc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.derby.client.BasicClientDataSource;
import org.apache.derby.drda.NetworkServerControl;

import com.galvedor.ILog;

/**
 * Starts, stops and probes the Apache Derby network server. The server runs in a Java process of
 * its own, started from the Derby jars of the JDBC drivers directory, on localhost and the given
 * port, with the given database directory as its Derby system home. A server can therefore
 * outlive the process that started it: the starter writes {@value #SERVER_FILE} (process id and
 * port) into the database directory, by which a later process finds a server "left running".
 */
public class DerbyImpl {

	/** File in the database directory naming the server process that serves it. */
	static final String SERVER_FILE = "derby-server.properties";
	private static final String LOCALHOST = "localhost";
	private static final long START_TIMEOUT_MS = 30000, STOP_TIMEOUT_MS = 10000;

	private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();
	private static volatile DBServerState serverState = DBServerState.STOPPED;
	private static volatile int serverPort = 1527;
	private static Process serverProcess;
	private static File serverDirectory;

	/** @return The last known state of the server. */
	public static DBServerState getServerState() {
		return serverState;
	}

	/** @return The port of the last start, stop or probe. */
	public static int getServerPort() {
		return serverPort;
	}

	/** Adds a listener run (in the thread making the change) whenever the server state changes. */
	public static void addServerStateListener(Runnable listener) {
		listeners.add(listener);
	}

	/** Removes a listener added by {@link #addServerStateListener(Runnable)}. */
	public static void removeServerStateListener(Runnable listener) {
		listeners.remove(listener);
	}

	/** @return true while the server process started by this process runs. */
	public static synchronized boolean canStopServer() {
		return serverProcess != null && serverProcess.isAlive();
	}

	/**
	 * Starts the server for a database directory on a port, or uses a server already serving that
	 * directory there. A server of this process running elsewhere is stopped first.
	 *
	 * @param jdbcDriversDirectory Directory holding the Derby jars (<code>derby*.jar</code>).
	 * @param databaseDirectory The Derby system home, created if missing.
	 * @param port The port to listen on (localhost).
	 * @return STARTED; OTHER_DATABASE when a Derby server of another directory holds the port;
	 *         START_FAILED when another program holds the port or the server does not come up.
	 * @throws IOException when the jars are missing or the process cannot be started.
	 */
	public static synchronized DBServerState startServer(File jdbcDriversDirectory, File databaseDirectory, int port) throws IOException {
		File directory = databaseDirectory.getCanonicalFile();
		if (canStopServer()) {
			if (port == serverPort && directory.equals(serverDirectory)) {
				return setState(DBServerState.STARTED, port);
			}
			stopServer(jdbcDriversDirectory);
		}
		setState(DBServerState.STARTING, port);
		String served = getServedDirectory(port);
		if (served != null) {
			if (new File(served).getCanonicalFile().equals(directory)) {
				ILog.INFO(DerbyImpl.class, "Derby network server already serving " + directory + " on port " + port);
				return setState(DBServerState.STARTED, port);
			}
			ILog.WARNING(DerbyImpl.class, "Derby network server on port " + port + " serves " + served + ", not " + directory);
			return setState(DBServerState.OTHER_DATABASE, port);
		}
		if (connectFailure(LOCALHOST, port, 2000) == null) {
			ILog.WARNING(DerbyImpl.class, "Port " + port + " is used by another program than a Derby network server");
			return setState(DBServerState.START_FAILED, port);
		}
		try {
			Process process = startProcess(jdbcDriversDirectory, directory, port);
			for (long end = System.currentTimeMillis() + START_TIMEOUT_MS; process.isAlive() && System.currentTimeMillis() < end; Thread.sleep(200)) {
				if (isDerby(port)) {
					serverProcess = process;
					serverDirectory = directory;
					Properties p = new Properties();
					p.setProperty("pid", Long.toString(process.pid()));
					p.setProperty("port", Integer.toString(port));
					try (OutputStream out = new FileOutputStream(new File(directory, SERVER_FILE))) {
						p.store(out, "Derby network server");
					}
					ILog.INFO(DerbyImpl.class, "Derby network server started on port " + port + " for " + directory);
					return setState(DBServerState.STARTED, port);
				}
			}
			process.destroy();
			ILog.SEVERE(DerbyImpl.class, "Derby network server did not start on port " + port + ", see " + new File(directory, "derby-server.log"));
			return setState(DBServerState.START_FAILED, port);
		} catch (IOException e) {
			ILog.SEVERE(DerbyImpl.class, "Failed starting the Derby network server on port " + port, e);
			setState(DBServerState.START_FAILED, port);
			throw e;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return setState(DBServerState.START_FAILED, port);
		}
	}

	private static Process startProcess(File jdbcDriversDirectory, File directory, int port) throws IOException {
		File[] jars = jdbcDriversDirectory.listFiles((dir, name) -> name.startsWith("derby") && name.endsWith(".jar"));
		if (jars == null || jars.length == 0) {
			throw new IOException("No Derby jars in the JDBC drivers directory " + jdbcDriversDirectory);
		}
		String classpath = Arrays.stream(jars).map(File::getPath).collect(Collectors.joining(File.pathSeparator));
		Files.createDirectories(directory.toPath());
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dderby.system.home=" + directory.getPath(), "-cp", classpath,
				NetworkServerControl.class.getName(), "start", "-h", LOCALHOST, "-p", Integer.toString(port), "-noSecurityManager");
		builder.directory(directory).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(directory, "derby-server.log")));
		Process process = builder.start();
		process.getOutputStream().close();
		return process;
	}

	/**
	 * Stops the server of this process, else the server on the port of the last start or probe.
	 *
	 * @param jdbcDriversDirectory Directory of the Derby jars the server runs from.
	 * @return STOPPED when the port is free afterwards, else the state before.
	 */
	public static synchronized DBServerState stopServer(File jdbcDriversDirectory) {
		DBServerState before = serverState;
		int port = serverPort;
		setState(DBServerState.STOPPING, port);
		Process process = canStopServer() ? serverProcess : null;
		if (!shutdown(port, process == null ? null : process.toHandle())) {
			return setState(before, port);
		}
		if (process != null) {
			new File(serverDirectory, SERVER_FILE).delete();
			serverProcess = null;
			serverDirectory = null;
		}
		return setState(DBServerState.STOPPED, port);
	}

	/**
	 * Finds a server serving a database directory that another process started and left running.
	 *
	 * @param databaseDirectory The database directory, may be null.
	 * @return The server's process, or null when none serves the directory.
	 */
	public static ProcessHandle getServerLeftRunning(File databaseDirectory) {
		if (databaseDirectory == null) {
			return null;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(databaseDirectory, SERVER_FILE))) {
			p.load(in);
			Optional<ProcessHandle> process = ProcessHandle.of(Long.parseLong(p.getProperty("pid")));
			String served = getServedDirectory(Integer.parseInt(p.getProperty("port")));
			if (process.isPresent() && process.get().isAlive() && served != null
					&& new File(served).getCanonicalFile().equals(databaseDirectory.getCanonicalFile())) {
				return process.get();
			}
		} catch (IOException | RuntimeException e) {
			// No readable server file: no server left running.
		}
		return null;
	}

	/**
	 * Stops a server that another process left running for a database directory.
	 *
	 * @param jdbcDriversDirectory Directory of the Derby jars the server runs from.
	 * @param databaseDirectory The directory the server serves.
	 * @param port The port it listens on.
	 */
	public static synchronized void stopServerLeftRunning(File jdbcDriversDirectory, File databaseDirectory, int port) {
		if (shutdown(port, getServerLeftRunning(databaseDirectory))) {
			if (databaseDirectory != null) {
				new File(databaseDirectory, SERVER_FILE).delete();
			}
			ILog.INFO(DerbyImpl.class, "Stopped the Derby network server left running on port " + port);
			setState(DBServerState.STOPPED, port);
		}
	}

	/**
	 * Probes whether a socket connects to a host and port. While this process runs no server, the
	 * result becomes the server state.
	 *
	 * @param host Host name or address.
	 * @param port The port.
	 * @param timeout Connect timeout in milliseconds.
	 * @param failureReason Receives a readable reason when the probe fails, may be null.
	 * @return CONNECTABLE, CONNECTION_FAILED or INVALID_HOST.
	 */
	public static DBServerState isSocketConnectable(String host, int port, int timeout, Consumer<String> failureReason) {
		String reason = connectFailure(host, port, timeout);
		DBServerState state = reason == null ? DBServerState.CONNECTABLE : reason.startsWith("Unknown host") ? DBServerState.INVALID_HOST : DBServerState.CONNECTION_FAILED;
		if (reason != null && failureReason != null) {
			failureReason.accept(reason);
		}
		synchronized (DerbyImpl.class) {
			return canStopServer() ? state : setState(state, port);
		}
	}

	/** @return null when connectable, else the reason. */
	private static String connectFailure(String host, int port, int timeout) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), timeout);
			return null;
		} catch (UnknownHostException e) {
			return "Unknown host " + host;
		} catch (IOException | IllegalArgumentException | SecurityException e) {
			return "Connection to " + host + ":" + port + " failed: " + e.getMessage();
		}
	}

	/**
	 * Whether a Derby server answers on the port, found by a client login with a timeout (a
	 * server command would wait forever on a program that does not answer): Derby refuses the
	 * login to a missing database with SQL state 08004.
	 */
	private static boolean isDerby(int port) {
		BasicClientDataSource dataSource = new BasicClientDataSource();
		dataSource.setServerName(LOCALHOST);
		dataSource.setPortNumber(port);
		dataSource.setDatabaseName("no-database-probe");
		dataSource.setLoginTimeout(5);
		try (Connection c = dataSource.getConnection()) {
			return true;
		} catch (SQLException e) {
			return "08004".equals(e.getSQLState());
		}
	}

	/** @return The directory a Derby server on the port serves (its trace directory, which defaults to its system home), or null when no Derby server answers. */
	private static String getServedDirectory(int port) {
		if (connectFailure(LOCALHOST, port, 2000) != null || !isDerby(port)) {
			return null;
		}
		try {
			return new NetworkServerControl(InetAddress.getByName(LOCALHOST), port).getCurrentProperties().getProperty("derby.drda.traceDirectory", "");
		} catch (Exception e) {
			return null;
		}
	}

	/** Shuts the server on the port down and waits for its process to end. @return true when the port is free. */
	private static boolean shutdown(int port, ProcessHandle process) {
		if (isDerby(port)) {
			try {
				new NetworkServerControl(InetAddress.getByName(LOCALHOST), port).shutdown();
			} catch (Exception e) {
				ILog.WARNING(DerbyImpl.class, "Failed stopping the Derby network server on port " + port + ": " + e.getMessage());
			}
		}
		if (process != null && !waitFor(process, STOP_TIMEOUT_MS)) {
			process.destroy();
			waitFor(process, STOP_TIMEOUT_MS);
		}
		return connectFailure(LOCALHOST, port, 2000) != null;
	}

	private static boolean waitFor(ProcessHandle process, long timeout) {
		try {
			process.onExit().get(timeout, TimeUnit.MILLISECONDS);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static DBServerState setState(DBServerState state, int port) {
		serverPort = port;
		serverState = state;
		for (Runnable listener : listeners) {
			try {
				listener.run();
			} catch (RuntimeException e) {
				ILog.WARNING(DerbyImpl.class, "Database server state listener failed: " + e);
			}
		}
		return state;
	}
}
