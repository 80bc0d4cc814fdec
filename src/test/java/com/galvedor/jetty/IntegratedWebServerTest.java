/*
 * Starts IntegratedWebServer on a loopback port with a temporary web root and checks its three
 * routes. Page targets are answered by IExternalBrowserPages, and static files come from the root
 * or from a path mapper. WebSocket sessions are accepted by a WebSocketAcceptor that routes binary
 * transactions to an ITransactionProcessor. The processor's callbacks post to the events queue and
 * store the session, so tests poll events with timeouts to wait for each callback. A started
 * server stays in the server field for the AfterEach stop, which must succeed within five seconds.
 */
package com.galvedor.jetty;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.comm.PortConfig;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketAcceptor;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IntegratedWebServerTest {
	@TempDir
	Path root;
	IntegratedWebServer server;
	final HttpClient client = HttpClient.newHttpClient();
	/**
	 * Filled by the processor callbacks and polled by the test; session is volatile because a
	 * callback writes it and the test thread reads it.
	 */
	final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	volatile SessionTransMgr session;

	/** Answers /apps only; a print of any other target fails the test. */
	final IExternalBrowserPages pages = new IExternalBrowserPages() {
		public void initialize(IntegratedWebServer s) {
		}

		public boolean doAuthenticate(PortConfig config, String oid) {
			return false;
		}

		public Object getFileOrResource(String oid, String tail) {
			return null;
		}

		public File getCustomizedAppHTML(File f, String service, String httpFileUrl) {
			return null;
		}

		public BrowserGate.AppInfo getAppSorryInfo(String appID) {
			return null;
		}

		public boolean isTargetValid(PortConfig config, String target) {
			return target.equals("/apps");
		}

		public void print(PortConfig config, PrintWriter w, String action, String tail, HttpServletRequest req, HttpServletResponse resp) {
			assertEquals("/apps", tail);
			w.print("<html>apps at " + config.getRemoteProtocolServerNameAndPort(req) + "</html>");
		}
	};

	/** Replies to a transaction holding byte b with one holding b + 1. */
	final ITransactionProcessor processor = new ITransactionProcessor() {
		public void onConnection(SessionTransMgr stm) {
			session = stm;
			events.add("connected");
		}

		public void processTransaction(SessionTransMgr stm, ReadTransaction rt) {
			SendTransaction st = new SendTransaction();
			// Replies through the same session, so a client that sends 7 receives 8.
			st.appendByte(rt.readByte() + 1);
			stm.sendTransaction(st);
		}

		public void onPause(SessionTransMgr stm) {
			events.add("paused");
		}

		public void onReconnected(SessionTransMgr stm) {
			events.add("reconnected " + stm.getSessionID());
		}

		public void onDisposed(SessionTransMgr stm) {
			events.add("disposed");
		}
	};

	/** "/ws?open" opens a session, "/ws?reconnect=id&serial=n" resumes one. */
	final WebSocketAcceptor acceptor = new WebSocketAcceptor() {
		public String[] getHandledContextPaths() {
			return new String[] { "/ws" };
		}

		public Object isRequestURIAccepted(IWebSocketComm webSocket, String requestURI, Map<String, List<String>> httpHeaders) {
			// Everything after the first '?' is the query; with no '?' indexOf gives -1 and the
			// whole URI is used.
			String query = requestURI.substring(requestURI.indexOf('?') + 1);
			SessionTransMgr stm = null;
			if (query.startsWith("reconnect=")) {
				// substring(10) drops "reconnect=", and splitting on "&serial=" leaves the session
				// id and then the serial, e.g. [abc, 1] for reconnect=abc&serial=1.
				String[] idSerial = query.substring(10).split("&serial=");
				// A call with null headers only asks whether to accept: TRUE accepts, null
				// refuses, and no session is created; for a reconnect the id is checked against
				// the socket's remote address.
				if (httpHeaders == null)
					return SessionTransMgr.isReconnectionInstance(idSerial[0], webSocket.getRemoteAddr()) ? Boolean.TRUE : null;
				// A query without "&serial=" leaves a single element, so idSerial[1] throws; a
				// serial that is not a number makes parseInt throw.
				stm = SessionTransMgr.createReconnectionInstance(webSocket.getSocketAddress(), idSerial[0], Integer.parseInt(idSerial[1]));
			} else if (query.equals("open")) {
				if (httpHeaders == null)
					return Boolean.TRUE;
				stm = new SessionTransMgr(processor);
			}
			// Any other query, such as "nothing", refuses the socket.
			if (stm == null)
				return null;
			TransactionComm comm = new TransactionComm(stm, 16, 2, 1000, false);
			// The session gets the comm that carries its transactions, and setWebSocket's result
			// is what the acceptor returns for the accepted socket.
			stm.assignTransactionComm(comm);
			return comm.setWebSocket(webSocket, null);
		}
	};

	@AfterEach
	void stop() {
		if (server != null)
			assertTrue(server.stop(5000));
	}

	private int start() throws Exception {
		File javaDoc = Files.createDirectories(root.resolve("javadoc")).toFile();
		Files.writeString(javaDoc.toPath().resolve("doc.html"), "javadoc");
		Files.writeString(root.resolve("hello.html"), "hello");
		// The mapper serves paths under /-JavaDoc-/ from the javadoc directory; substring(11)
		// drops that 11-character prefix, so /-JavaDoc-/doc.html maps to javadoc/doc.html, and any
		// other path gets null.
		server = new IntegratedWebServer(root.toFile(), pages, path -> path.startsWith("/-JavaDoc-/") ? new File(javaDoc, path.substring(11)) : null, acceptor);
		// Port 0 lets the system choose, and with a single attempt allowed the returned offset is
		// 0; getPort then reports the bound port.
		assertEquals(0, server.start("127.0.0.1", 0, 0, null, null, 1));
		return server.getPort();
	}

	private HttpResponse<String> get(int port, String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void servesPagesFilesAndRefusesOtherTargets() throws Exception {
		int port = start();
		HttpResponse<String> apps = get(port, "/apps");
		assertEquals(200, apps.statusCode());
		// The page text carries the address the request came in on.
		assertEquals("<html>apps at http://127.0.0.1:" + port + "</html>", apps.body());
		assertEquals("hello", get(port, "/hello.html").body());
		assertEquals("javadoc", get(port, "/-JavaDoc-/doc.html").body());
		// /secret is neither a valid page target nor a file, so the answer is 404.
		assertEquals(404, get(port, "/secret").statusCode());
		// A mapped path whose file is missing also gives 404.
		assertEquals(404, get(port, "/-JavaDoc-/missing.html").statusCode());
	}

	@Test
	void movesToTheNextPortWhenTheFirstIsHeld() throws Exception {
		try (ServerSocket held = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			int port = held.getLocalPort();
			server = new IntegratedWebServer(root.toFile(), null, null, null);
			// With a single attempt the held port makes start fail outright.
			assertThrows(Exception.class, () -> server.start("127.0.0.1", port, 0, null, null, 1));
			// With five attempts the server binds a later port and returns how far it moved, so
			// the bound port is port + offset.
			int offset = server.start("127.0.0.1", port, 0, null, null, 5);
			assertTrue(offset >= 1);
			assertEquals(port + offset, server.getPort());
		}
	}

	@Test
	void routesTransactionsAndResumesALostSession() throws Exception {
		int port = start();
		BlockingQueue<Object> received = new LinkedBlockingQueue<>();
		WebSocket ws = connect(port, "/ws?open", received);
		// The server's first message is text of the form session=<id>; substring(8) drops
		// "session=".
		String text = (String) received.poll(5, TimeUnit.SECONDS);
		assertTrue(text.startsWith("session="));
		String id = text.substring(8);
		assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
		// A one-byte transaction holding 7 comes back from the processor as 8.
		ws.sendBinary(ByteBuffer.wrap(new byte[] { 7 }), true).join();
		assertArrayEquals(new byte[] { 8 }, (byte[]) received.poll(5, TimeUnit.SECONDS));

		// refused: no processor for the URI, unknown session
		assertThrows(CompletionException.class, () -> connect(port, "/ws?nothing", received));
		assertThrows(CompletionException.class, () -> connect(port, "/ws?reconnect=unknown&serial=1", received));

		// a lost connection pauses; what is sent meanwhile reaches the client that reconnects after serial 1
		ws.abort();
		// abort drops the connection without a close handshake, which pauses the session instead
		// of disposing it.
		assertEquals("paused", events.poll(5, TimeUnit.SECONDS));
		SendTransaction st = new SendTransaction();
		st.appendByte(9);
		// This is sent through the stored session while no socket is attached, so it must be held
		// for the next connection.
		session.sendTransaction(st);
		WebSocket ws2 = connect(port, "/ws?reconnect=" + id + "&serial=1", received);
		assertEquals("reconnected " + id, events.poll(5, TimeUnit.SECONDS));
		// The held transaction is delivered over the new socket.
		assertArrayEquals(new byte[] { 9 }, (byte[]) received.poll(5, TimeUnit.SECONDS));
		assertTrue(session.isConnected());

		// A normal close ends the session for good: it is disposed rather than paused.
		ws2.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		assertEquals("disposed", events.poll(5, TimeUnit.SECONDS));
		assertFalse(session.isConnected());
	}

	/**
	 * Text frames arrive as String and binary frames as byte[] in one queue, so callers cast what
	 * they poll. The default listener methods request the next message, and join turns a refused
	 * handshake into a CompletionException.
	 */
	private WebSocket connect(int port, String path, BlockingQueue<Object> received) {
		return client.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + path), new WebSocket.Listener() {
			public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
				received.add(data.toString());
				return WebSocket.Listener.super.onText(webSocket, data, last);
			}

			public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
				byte[] bytes = new byte[data.remaining()];
				data.get(bytes);
				received.add(bytes);
				return WebSocket.Listener.super.onBinary(webSocket, data, last);
			}
		}).join();
	}
}
