/*
 * Checks that the plug-in bundle is installed, active and complete. Every Bundle-ClassPath entry
 * after the leading "." must exist inside the bundle, and a class of the embedded JSON library
 * must load from this bundle itself. Every class named by the bundle's extensions must load and
 * have a public no-argument constructor. The class names are gathered recursively from the
 * extension elements into a sorted set, then all of them are tried and the failures collected, so
 * one assertion reports every bad name.
 */
package com.zaltenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

@ExtendWith(BehindTheGate.class)
class ZaltenexBundleTest {
	/** The bundle is active, its embedded libraries are in it, and every class plugin.xml names loads from it. */
	@Test
	void bundleIsActiveAndLoadsEveryRegisteredClass() throws Exception {
		Bundle bundle = Platform.getBundle(Activator.PLUGIN_ID);
		assertNotNull(bundle, "bundle com.zaltenex is not installed or not resolved");
		assertEquals(Bundle.ACTIVE, bundle.getState(), "state");
		// Split on commas only, so the entries after the first are trimmed before lookup and a
		// space after a comma does not break getEntry.
		String[] classPath = bundle.getHeaders().get("Bundle-ClassPath").split(",");
		assertEquals(".", classPath[0]);
		for (int i = 1; i < classPath.length; i++) {
			assertNotNull(bundle.getEntry(classPath[i].trim()), classPath[i] + " is on Bundle-ClassPath but not in the bundle");
		}
		// The class must belong to this bundle, which shows the embedded library is loaded from
		// inside it and not from some other bundle.
		assertEquals(bundle, FrameworkUtil.getBundle(bundle.loadClass("org.json.JSONObject")));

		TreeSet<String> classes = new TreeSet<>();
		for (IExtension extension : Platform.getExtensionRegistry().getExtensions(Activator.PLUGIN_ID)) {
			collectClasses(extension.getConfigurationElements(), classes);
		}
		// Guards against an empty or partial scan: Startup must be among the names found.
		assertTrue(classes.contains(Startup.class.getName()), "classes named in plugin.xml: " + classes);
		List<String> failed = new ArrayList<>();
		for (String name : classes) {
			try {
				// getConstructor throws NoSuchMethodException when there is no public no-argument
				// constructor. Catching Throwable also records linkage errors raised while
				// loading.
				bundle.loadClass(name).getConstructor();
			} catch (Throwable t) {
				failed.add(name + ": " + t);
			}
		}
		assertEquals(List.of(), failed, "classes that do not load or have no public no-argument constructor");
	}

	private static void collectClasses(IConfigurationElement[] elements, TreeSet<String> classes) {
		for (IConfigurationElement element : elements) {
			for (String attribute : new String[] { "class", "delegate", "launcher" }) {
				String value = element.getAttribute(attribute);
				if (value != null) {
					// The text after the first ':' is dropped, e.g. "a.B:arg" gives "a.B". A value
					// without ':' is kept whole.
					classes.add(value.split(":")[0]);
				}
			}
			// Nested elements are searched as well, so class attributes at any depth are
			// collected.
			collectClasses(element.getChildren(), classes);
		}
	}
}
