package com.galvedor;

import java.util.function.Consumer;

/**
 * Where the code runs: in the application server or in the designer. Set once at start-up together
 * with the runner that executes work asynchronously on the platform's UI thread.
 */
public enum RunMode {
	SERVER, DESIGNER;

	private static volatile RunMode runMode = SERVER;
	private static volatile Consumer<Runnable> asyncRunner = Runnable::run;
	private static volatile IWebServiceEngine webServiceConfigurator;

	/**
	 * @param mode the run mode
	 * @param runner runs a runnable asynchronously (in the designer: on the display thread)
	 */
	public static void setRunMode(RunMode mode, Consumer<Runnable> runner) {
		runMode = mode;
		asyncRunner = runner;
	}

	public static boolean isDesignerRunMode() {
		return runMode == DESIGNER;
	}

	/** Runs the runnable with the runner of {@link #setRunMode(RunMode, Consumer)}. */
	public static void runAsync(Runnable r) {
		asyncRunner.accept(r);
	}

	/** Sets the engine that configures outgoing web-service connections (proxies). */
	public static void setWebServiceConfigurator(IWebServiceEngine engine) {
		webServiceConfigurator = engine;
	}

	/** The engine of {@link #setWebServiceConfigurator(IWebServiceEngine)}, or null. */
	public static IWebServiceEngine getWebServiceConfigurator() {
		return webServiceConfigurator;
	}
}
