package com.zaltenex.server.launch;

import com.zaltenex.Activator;
import com.zaltenex.server.config.EditorWebServerPortConfig;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.ServerShell;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

/**
 * Launches the development server with a server configuration file: the runtime server shell
 * ({@link ServerShell}) in a JVM of its own, with the class path of the bundle, the file, its unsecured HTTP port
 * and the launch options of the designer ({@link Activator#addServerLaunchOptions}). Not while zalteNex is
 * disabled or starting up.
 */
public class DevelServerLaunchConfigurationDelegate extends LaunchConfigurationDelegate {
	/** The port a configuration without unsecured port is given. */
	static final int DEFAULT_PORT = 8080;
	private static volatile int lastLaunchedServerConfigUnsecuredPort;

	/** @return the unsecured HTTP port of the last launched server configuration, 0 before any launch */
	public static int getLastLaunchedServerConfigUnsecuredPort() {
		return lastLaunchedServerConfigUnsecuredPort;
	}

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		if (!Activator.isEnabled())
			throw new CoreException(Activator.createErrorStatus("zalteNex is " + (Activator.isStartingUp() ? "starting up" : "disabled")
					+ ": the development server cannot be launched"));
		File configFile = new File(configuration.getAttribute(DevelServerLaunchConfigurationTab.ATTR_CONFIG_FILE, ""));
		PropCnr settings;
		try {
			settings = Activator.loadPropertiesFile(configFile);
		} catch (Exception e) {
			throw new CoreException(Activator.createErrorStatus("Cannot read the server configuration file " + configFile, e));
		}
		int port = getUnsecuredPort(settings);
		List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath(), "-cp",
				getClasspath(), ServerShell.class.getName(), "-config", configFile.getAbsolutePath(), "-port", Integer.toString(port)));
		Activator.getInstance().addServerLaunchOptions(command);
		Process process = DebugPlugin.exec(command.toArray(new String[0]), configFile.getAbsoluteFile().getParentFile());
		DebugPlugin.newProcess(launch, process, "Development server " + configFile.getName() + " (port " + port + ")");
		lastLaunchedServerConfigUnsecuredPort = port;
	}

	/** @return the port of the first unsecured web server port of the settings, else {@value #DEFAULT_PORT} */
	static int getUnsecuredPort(PropCnr settings) {
		for (EditorWebServerPortConfig c : settings.getProps(EditorWebServerPortConfig.class))
			if (!c.isSecure() && c.getPort() > 0)
				return c.getPort();
		return DEFAULT_PORT;
	}

	/** @return the class path of the bundle holding the server shell (its own location outside OSGi) */
	private static String getClasspath() throws CoreException {
		List<URL> urls = new ArrayList<>(Activator.getCoreClasspathEntries());
		if (urls.isEmpty())
			urls.add(ServerShell.class.getProtectionDomain().getCodeSource().getLocation());
		List<String> paths = new ArrayList<>();
		for (URL url : urls)
			try {
				paths.add(Activator.fileURLResolver.resolveURL(url).getPath());
			} catch (Exception e) {
				throw new CoreException(Activator.createErrorStatus("Class path entry " + url + " is not a file", e));
			}
		return String.join(File.pathSeparator, paths);
	}
}
