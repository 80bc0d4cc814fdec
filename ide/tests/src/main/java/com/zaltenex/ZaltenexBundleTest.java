package com.zaltenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

class ZaltenexBundleTest {
	@Test
	void bundleIsResolvedAndLoadsItsEmbeddedLibraries() throws Exception {
		Bundle bundle = Platform.getBundle("com.zaltenex");
		assertNotNull(bundle, "bundle com.zaltenex is not installed or not resolved");
		assertNotEquals(0, bundle.getState() & (Bundle.RESOLVED | Bundle.STARTING | Bundle.ACTIVE), "state " + bundle.getState());
		String[] classPath = bundle.getHeaders().get("Bundle-ClassPath").split(",");
		assertEquals(".", classPath[0]);
		for (int i = 1; i < classPath.length; i++) {
			assertNotNull(bundle.getEntry(classPath[i].trim()), classPath[i] + " is on Bundle-ClassPath but not in the bundle");
		}
		assertEquals(bundle, FrameworkUtil.getBundle(bundle.loadClass("org.json.JSONObject")));
	}
}
