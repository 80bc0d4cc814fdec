/*
 * Runs a Derby network server for the whole class and checks the DBUtilities connection pool and
 * the host and port settings. startServer copies the JDBC drivers into a temporary folder, picks a
 * free port, starts the server on a database folder and points DBUtilities at both. stopServer
 * disposes all pools and then stops the server. The tests share that server and DBUtilities'
 * static settings.
 */
package com.galvedor.server.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.IFileURLResolver;
import com.galvedor.jdbc.DBServerState;
import com.galvedor.jdbc.DerbyImpl;
import com.galvedor.jdbc.JDBCHelper;
import com.galvedor.jdbc.UpdateJDBCDriversDirectory;

class DBUtilitiesTest {

	/**
	 * Turns a file URL into a File through its URI.
	 */
	static final IFileURLResolver resolver = url -> new File(url.toURI());
	/**
	 * The folder is static so that one folder serves the BeforeAll method and every test.
	 */
	@TempDir
	static File temp;
	static File drivers;

	@BeforeAll
	static void startServer() throws Exception {
		drivers = new File(temp, "drivers");
		drivers.mkdir();
		UpdateJDBCDriversDirectory.copyJDBCDriversTo(drivers, resolver);
		int port;
		// Port 0 lets the OS pick a free port; the socket is closed right away so that the server
		// can take that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File db = new File(temp, "db");
		assertEquals(DBServerState.STARTED, DerbyImpl.startServer(drivers, db, port));
		DBUtilities.setServerPort(port);
		DBUtilities.setDirectory(db.getPath());
	}

	@AfterAll
	static void stopServer() {
		// The pools are disposed first, so their connections close before the server stops.
		JDBCHelper.disposeAll();
		DerbyImpl.stopServer(drivers);
	}

	@Test
	void poolHandsOutWorkingConnections() throws Exception {
		JDBCHelper pool = DBUtilities.getConnectionPool(resolver);
		try (Connection c = pool.getConnection(); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE T (N INT)");
		}
		// By now the database folder exists under db.
		assertTrue(new File(temp, "db/" + DBUtilities.DATABASE_NAME).isDirectory());
		Connection first = pool.getConnection();
		try (Connection second = pool.getConnection(); Statement s = second.createStatement()) {
			// The second connection goes back to the pool with autocommit off and an uncommitted
			// insert.
			second.setAutoCommit(false);
			s.execute("INSERT INTO T VALUES (1)");
		}
		// Uncommitted work of a returned connection is rolled back.
		try (Statement s = first.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM T")) {
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
		// A closed pooled connection reports closed and refuses statements; the next connection
		// handed out is open and has autocommit on again.
		first.close();
		assertTrue(first.isClosed());
		assertThrows(SQLException.class, first::createStatement);
		try (Connection again = pool.getConnection()) {
			assertFalse(again.isClosed());
			assertTrue(again.getAutoCommit());
		}

		// After disposeAll the pool gives out no more connections.
		JDBCHelper.disposeAll();
		assertThrows(SQLException.class, pool::getConnection);
	}

	@Test
	void invalidHostOrPortKeepsTheSetting() {
		String host = DBUtilities.getServerHost();
		int port = DBUtilities.getServerPort();
		// An invalid host, port 0 and port 65536 each throw, and the previous values stay in
		// place.
		assertThrows(IllegalArgumentException.class, () -> DBUtilities.setServerHost("bad host"));
		assertThrows(IllegalArgumentException.class, () -> DBUtilities.setServerHost(""));
		assertThrows(IllegalArgumentException.class, () -> DBUtilities.setServerPort(0));
		assertThrows(IllegalArgumentException.class, () -> DBUtilities.setServerPort(65536));
		assertEquals(host, DBUtilities.getServerHost());
		assertEquals(port, DBUtilities.getServerPort());
	}
}
