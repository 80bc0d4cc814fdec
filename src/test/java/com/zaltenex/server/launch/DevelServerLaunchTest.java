/*
 * Checks how getUnsecuredPort chooses the port for launching the development server from the web
 * server port configs held in the settings.
 */
package com.zaltenex.server.launch;

import static org.junit.jupiter.api.Assertions.*;

import com.zaltenex.server.config.EditorWebServerPortConfig;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import org.junit.jupiter.api.Test;

class DevelServerLaunchTest {
	private static EditorWebServerPortConfig port(String name, int port, boolean secure) {
		EditorWebServerPortConfig c = new EditorWebServerPortConfig(Atom.get(name));
		c.setInt("port", port);
		c.setBool("secure", secure);
		return c;
	}

	@Test
	void launchUsesTheFirstUnsecuredPort() throws Exception {
		PropCnr settings = new PropCnr();
		// With no usable unsecured port, 8080 is returned. Secure ports and port 0 are skipped,
		// and of two unsecured ports the one added first, 8081, wins.
		assertEquals(8080, DevelServerLaunchConfigurationDelegate.getUnsecuredPort(settings));
		settings.addProp(port("https", 8443, true));
		settings.addProp(port("none", 0, false));
		assertEquals(8080, DevelServerLaunchConfigurationDelegate.getUnsecuredPort(settings));
		settings.addProp(port("http", 8081, false));
		settings.addProp(port("http2", 8082, false));
		assertEquals(8081, DevelServerLaunchConfigurationDelegate.getUnsecuredPort(settings));
	}
}
