package com.galvedor.license;

/**
 * Loads the licence system implementation of the designer and hands it out. The implementation is
 * the class {@value #IMPLEMENTATION}, loaded by the class loader of the owner given to
 * {@link #prepare(Object)}; no setting names another one.
 */
public final class LicenseSystem {
	/** The class that implements {@link IDesignerLicenseSystem}. */
	static final String IMPLEMENTATION = "com.galvedor.license.DesignerLicenseSystem";
	private static final LicenseSystem instance = new LicenseSystem();

	private ClassLoader loader;
	private Object implementation;

	private LicenseSystem() {
	}

	public static LicenseSystem getInstance() {
		return instance;
	}

	/** Loading will use the class loader of the owner (the plug-in that runs the licence system). */
	public synchronized void prepare(Object owner) {
		loader = owner.getClass().getClassLoader();
	}

	/**
	 * @param system the prepared licence system to load through
	 * @param type the interface the implementation must have
	 * @return the implementation, created on the first call
	 * @throws ReflectiveOperationException when it cannot be loaded or created
	 * @throws ClassCastException when it is not a {@code type}
	 */
	public Object getInstanceImplementation(LicenseSystem system, Class<?> type) throws ReflectiveOperationException {
		synchronized (system) {
			if (system.loader == null)
				throw new IllegalStateException("The license system is not prepared");
			if (system.implementation == null)
				system.implementation = Class.forName(IMPLEMENTATION, true, system.loader).getDeclaredConstructor().newInstance();
			return type.cast(system.implementation);
		}
	}

	/** Forgets the implementation and the owner (at the end of the session). */
	public synchronized void cleanUp() {
		implementation = null;
		loader = null;
	}
}
