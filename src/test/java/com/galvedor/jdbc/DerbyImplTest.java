/*
 * Exercises DerbyImpl's control of a Derby network server. It starts and stops a server this
 * process owns, refuses a port already held by another program, and probes sockets. It also finds
 * and stops a server that another process left running for a database directory. The drivers
 * directory is filled once before all tests, and the starts, stops and the child JVM all use it.
 * DerbyImpl is used through static calls, so each test ends with its server stopped or never
 * started.
 */
package com.galvedor.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DerbyImplTest {

	@TempDir
	static File temp;
	static File drivers;

	@BeforeAll
	static void copyDrivers() throws Exception {
		drivers = new File(temp, "drivers");
		drivers.mkdir();
		// The converter turns each driver jar's URL into a File; going through toURI decodes
		// escaped characters in the path.
		UpdateJDBCDriversDirectory.copyJDBCDriversTo(drivers, url -> new File(url.toURI()));
	}

	/**
	 * Binds an ephemeral port and releases it at once, so the number is free on return, though
	 * another program could take it before it is used.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * A port counts as free only if it can be bound on localhost right now; any bind error gives
	 * false.
	 */
	static boolean portFree(int port) {
		try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getByName("localhost"))) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	void startConnectStopFreesPort() throws Exception {
		int port = freePort();
		File db = new File(temp, "own");
		assertEquals(DBServerState.STARTED, DerbyImpl.startServer(drivers, db, port));
		assertTrue(DerbyImpl.canStopServer());
		assertEquals(port, DerbyImpl.getServerPort());
		// create=true makes Derby create database test on first connect, and the check below finds
		// it as the directory db/test.
		JDBCHelper pool = new JDBCHelper("jdbc:derby://localhost:" + port + "/test;create=true", new Properties());
		// VALUES 6 * 7 needs no table, so getting 42 proves the round trip through the server on
		// its own.
		try (Connection c = pool.getConnection(); ResultSet rs = c.createStatement().executeQuery("VALUES 6 * 7")) {
			assertTrue(rs.next());
			assertEquals(42, rs.getInt(1));
		}
		assertTrue(new File(db, "test").isDirectory());
		// Starting again on the same directory and port keeps the running server.
		assertEquals(DBServerState.STARTED, DerbyImpl.startServer(drivers, db, port));

		assertEquals(DBServerState.STOPPED, DerbyImpl.stopServer(drivers));
		assertFalse(DerbyImpl.canStopServer());
		// Stopping must release the port and delete the server file.
		assertTrue(portFree(port));
		assertFalse(new File(db, DerbyImpl.SERVER_FILE).exists());
		pool.dispose();
	}

	@Test
	void portOfAnotherProgramFailsStartAndProbesConnectable() throws Exception {
		// Holding the port on localhost makes Derby's bind fail, while the socket still accepts
		// connections for the probe.
		try (ServerSocket other = new ServerSocket(0, 50, InetAddress.getByName("localhost"))) {
			int port = other.getLocalPort();
			assertEquals(DBServerState.START_FAILED, DerbyImpl.startServer(drivers, new File(temp, "blocked"), port));
			assertFalse(DerbyImpl.canStopServer());
			assertEquals(DBServerState.CONNECTABLE, DerbyImpl.isSocketConnectable("localhost", port, 2000, null));
			// After the probe, getServerState reports the same CONNECTABLE.
			assertEquals(DBServerState.CONNECTABLE, DerbyImpl.getServerState());
		}
		StringBuilder reason = new StringBuilder();
		// Nothing listens on a freshly released port, so the probe fails and hands a reason to the
		// callback.
		assertEquals(DBServerState.CONNECTION_FAILED, DerbyImpl.isSocketConnectable("localhost", freePort(), 2000, reason::append));
		assertFalse(reason.isEmpty());
		// The .invalid top-level domain is reserved and never resolves, which gives INVALID_HOST.
		assertEquals(DBServerState.INVALID_HOST, DerbyImpl.isSocketConnectable("no-such-host.invalid", 1527, 2000, null));
	}

	@Test
	void serverLeftRunningByAnotherProcess() throws Exception {
		int port = freePort();
		// The canonical form is passed to the child as derby.system.home and is used for every
		// DerbyImpl lookup below.
		File db = new File(temp, "left").getCanonicalFile();
		db.mkdirs();
		// Another process started a server for db and wrote the server file, as DerbyImpl does.
		Process other = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dderby.system.home=" + db,
				"-cp", new File(drivers, "*").getPath(), "org.apache.derby.drda.NetworkServerControl", "start", "-p", Integer.toString(port))
				.redirectErrorStream(true).redirectOutput(new File(temp, "left.log")).start();
		try {
			// The file records the child's pid and the port its server listens on.
			Properties p = new Properties();
			p.setProperty("pid", Long.toString(other.pid()));
			p.setProperty("port", Integer.toString(port));
			try (OutputStream out = new FileOutputStream(new File(db, DerbyImpl.SERVER_FILE))) {
				p.store(out, null);
			}
			// Polls up to 100 times at 100 ms, about ten seconds, until the child's server is
			// found.
			for (int i = 0; i < 100 && DerbyImpl.getServerLeftRunning(db) == null; i++) {
				Thread.sleep(100);
			}
			assertNotNull(DerbyImpl.getServerLeftRunning(db));
			File otherDb = new File(temp, "other");
			otherDb.mkdirs();
			// Neither another directory nor null matches the recorded server.
			assertNull(DerbyImpl.getServerLeftRunning(otherDb));
			assertNull(DerbyImpl.getServerLeftRunning(null));

			// The port serves a different database directory, so startServer reports
			// OTHER_DATABASE instead of starting.
			assertEquals(DBServerState.OTHER_DATABASE, DerbyImpl.startServer(drivers, otherDb, port));
			// For the matching directory the running server counts as STARTED, but this process
			// does not own it, so canStopServer stays false.
			assertEquals(DBServerState.STARTED, DerbyImpl.startServer(drivers, db, port));
			assertFalse(DerbyImpl.canStopServer());

			// After stopping the foreign server, the child JVM must exit, its port must be free
			// and its server file gone.
			DerbyImpl.stopServerLeftRunning(drivers, db, port);
			assertTrue(other.waitFor(10, TimeUnit.SECONDS));
			assertTrue(portFree(port));
			assertFalse(new File(db, DerbyImpl.SERVER_FILE).exists());
			assertEquals(DBServerState.STOPPED, DerbyImpl.getServerState());
		} finally {
			// destroy ends the child even when an assertion failed, so no server outlives the
			// test.
			other.destroy();
		}
	}
}
