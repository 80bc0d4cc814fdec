/*
 * Checks the exit decisions ZalteNexInstances makes for the Derby server and the cache. It also
 * checks its registry of running processes, which keeps one file per pid under the instances
 * directory.
 */
package com.galvedor.jetty;

import static com.galvedor.jetty.ZalteNexInstances.DerbyExit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.jetty.ZalteNexInstances.CacheRotation;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZalteNexInstancesTest {
	@TempDir
	File dir;

	@Test
	void derbyExitAndCacheRotationDecisions() {
		// With the first argument false the result is NOTHING. With it true, the second argument
		// gives STOP_OWN and the third STOP_LEFT_BY_OTHER; a true fourth argument turns either
		// into LEAVE_FOR_OTHERS. If neither the second nor the third is set, the result is NOTHING
		// even when the fourth is.
		assertEquals(NOTHING, ZalteNexInstances.derbyExit(false, true, false, false));
		assertEquals(NOTHING, ZalteNexInstances.derbyExit(true, false, false, true));
		assertEquals(STOP_OWN, ZalteNexInstances.derbyExit(true, true, false, false));
		assertEquals(STOP_LEFT_BY_OTHER, ZalteNexInstances.derbyExit(true, false, true, false));
		assertEquals(LEAVE_FOR_OTHERS, ZalteNexInstances.derbyExit(true, true, false, true));
		assertEquals(LEAVE_FOR_OTHERS, ZalteNexInstances.derbyExit(true, false, true, true));
		// KEEP when the first argument is false, ROTATE when only the first is true, and POSTPONE
		// when both are.
		assertEquals(CacheRotation.KEEP, ZalteNexInstances.cacheRotation(false, true));
		assertEquals(CacheRotation.ROTATE, ZalteNexInstances.cacheRotation(true, false));
		assertEquals(CacheRotation.POSTPONE, ZalteNexInstances.cacheRotation(true, true));
	}

	@Test
	void liveOthersSkipsThisProcessAndRemovesStaleRecords() throws Exception {
		long self = ProcessHandle.current().pid();
		long parent = ProcessHandle.current().parent().orElseThrow().pid();
		// The true command exits at once, so after waitFor its pid is that of a finished process.
		Process exited = new ProcessBuilder("true").start();
		exited.waitFor();
		new ZalteNexInstances(dir, self).register(18080);
		new ZalteNexInstances(dir, parent).register(18081);
		new ZalteNexInstances(dir, exited.pid()).register(18082);

		// Seen from this process, its own record is skipped and the exited one is dropped, which
		// leaves only the parent.
		List<ZalteNexInstances.Instance> others = new ZalteNexInstances(dir, self).liveOthers();
		assertEquals(1, others.size());
		assertTrue(others.get(0).describe().startsWith("zalteNex process " + parent + " ("));
		// The stale record's file is deleted, not merely ignored.
		assertFalse(new File(dir, "instances/" + exited.pid() + ".instance").exists());
		assertEquals(parent, new ZalteNexInstances(dir, self).holderOf(18081).pid);
		// Only this process registered port 18080, and its own record is skipped, so holderOf
		// gives null.
		assertNull(new ZalteNexInstances(dir, self).holderOf(18080));
	}
}
