package com.galvedor.jetty;

import com.galvedor.ILog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

/**
 * The running zalteNex designers of this user. Each keeps a record "instances/&lt;pid&gt;.instance" in the
 * zalteNex user directory; a record whose process is gone (or whose pid now belongs to a process started at
 * another time) is stale and removed when read.
 */
public class ZalteNexInstances {
	/** What to do with the MS Edge cache directory at start. */
	public enum CacheRotation {
		/** Same build: keep the directory. */
		KEEP,
		/** New build: switch to the other directory. */
		ROTATE,
		/** New build, but other designers use the directory: keep it until a start without them. */
		POSTPONE
	}

	/** What to do with the Derby network server when this designer exits. */
	public enum DerbyExit {
		/** No server, or autostop is off: leave things as they are. */
		NOTHING,
		/** Stop the server this designer started. */
		STOP_OWN,
		/** Stop the server that an exited designer left running. */
		STOP_LEFT_BY_OTHER,
		/** Other designers are running and use the server: leave it running. */
		LEAVE_FOR_OTHERS
	}

	/**
	 * A running designer process.
	 */
	public static final class Instance {
		final long pid;
		final int port;
		final String workspace;

		Instance(long pid, int port, String workspace) {
			this.pid = pid;
			this.port = port;
			this.workspace = workspace;
		}

		/**
		 * @return e.g. "zalteNex process 4711 (workspace /home/u/ws, web server port 18080)"
		 */
		public String describe() {
			String details = workspace != null && !workspace.isEmpty() ? "workspace " + workspace : "";
			if (port > 0)
				details += (details.isEmpty() ? "" : ", ") + "web server port " + port;
			return "zalteNex process " + pid + (details.isEmpty() ? "" : " (" + details + ")");
		}
	}

	private final File directory;
	private final long pid;

	/**
	 * @param zalteNexDirectory the zalteNex user directory holding the records
	 * @param pid this process
	 */
	public ZalteNexInstances(File zalteNexDirectory, long pid) {
		this.directory = new File(zalteNexDirectory, "instances");
		this.pid = pid;
	}

	/**
	 * Writes the record of this process.
	 *
	 * @param webServerPort the bound web server port, 0 for none
	 */
	public void register(int webServerPort) {
		Properties p = new Properties();
		p.setProperty("pid", Long.toString(pid));
		p.setProperty("started", Long.toString(startOf(pid)));
		p.setProperty("port", Integer.toString(webServerPort));
		String ws = System.getProperty("osgi.instance.area");
		if (ws != null)
			p.setProperty("workspace", ws.startsWith("file:") ? ws.substring(5) : ws);
		try {
			Files.createDirectories(directory.toPath());
			File tmp = new File(directory, pid + ".tmp");
			try (OutputStream out = new FileOutputStream(tmp)) {
				p.store(out, "zalteNex designer process");
			}
			Files.move(tmp.toPath(), new File(directory, pid + ".instance").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			ILog.WARNING(ZalteNexInstances.class, "Cannot write the zalteNex instance record in " + directory + ": " + e);
		}
	}

	/**
	 * @return the other designer processes that are running, removing stale records
	 */
	public List<Instance> liveOthers() {
		List<Instance> live = new ArrayList<>();
		File[] files = directory.listFiles((dir, name) -> name.endsWith(".instance"));
		for (File f : files != null ? files : new File[0]) {
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
				long other = Long.parseLong(p.getProperty("pid"));
				if (other == pid)
					continue;
				long started = Long.parseLong(p.getProperty("started", "-1"));
				long now = startOf(other);
				if (ProcessHandle.of(other).map(ProcessHandle::isAlive).orElse(false) && (started < 0 || now < 0 || Math.abs(now - started) < 1000)) {
					live.add(new Instance(other, Integer.parseInt(p.getProperty("port", "0")), p.getProperty("workspace")));
					continue;
				}
			} catch (IOException | RuntimeException e) {
				// an unreadable record counts as stale
			}
			f.delete();
		}
		return live;
	}

	/**
	 * @return the other running designer whose web server is bound to port, or null
	 */
	public Instance holderOf(int port) {
		for (Instance i : liveOthers())
			if (i.port == port)
				return i;
		return null;
	}

	/**
	 * @param buildChanged whether the build differs from the one that last used the cache
	 * @param othersLive whether other designers are running
	 */
	public static CacheRotation cacheRotation(boolean buildChanged, boolean othersLive) {
		return !buildChanged ? CacheRotation.KEEP : othersLive ? CacheRotation.POSTPONE : CacheRotation.ROTATE;
	}

	/**
	 * The Derby exit decision.
	 *
	 * @param autostop the "db_autostop" preference
	 * @param serverRunning whether this designer runs the server it started
	 * @param alreadyRunning whether a server that another designer started runs
	 * @param othersLive whether other designers are running
	 */
	public static DerbyExit derbyExit(boolean autostop, boolean serverRunning, boolean alreadyRunning, boolean othersLive) {
		if (!autostop || (!serverRunning && !alreadyRunning))
			return DerbyExit.NOTHING;
		if (othersLive)
			return DerbyExit.LEAVE_FOR_OTHERS;
		return serverRunning ? DerbyExit.STOP_OWN : DerbyExit.STOP_LEFT_BY_OTHER;
	}

	private static long startOf(long pid) {
		Optional<Instant> start = ProcessHandle.of(pid).flatMap(h -> h.info().startInstant());
		return start.map(Instant::toEpochMilli).orElse(-1L);
	}
}
