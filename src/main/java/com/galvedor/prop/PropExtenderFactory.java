package com.galvedor.prop;

import com.galvedor.ILog;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Extenders registered by an application (the designer): every property created by a {@link PropFactory} is
 * handed to each of them, so they can attach what the application needs.
 */
public final class PropExtenderFactory {
	/** An extender; implementations need a public no-argument constructor. */
	public interface IPropExtender {
		void extend(GProp<?> prop);
	}

	private static final CopyOnWriteArrayList<IPropExtender> extenders = new CopyOnWriteArrayList<>();

	private PropExtenderFactory() {
	}

	/**
	 * Register an extender class.
	 *
	 * @throws IllegalArgumentException when it is not an {@link IPropExtender} that can be created
	 */
	public static void register(Class<?> extenderClass) {
		if (!IPropExtender.class.isAssignableFrom(extenderClass))
			throw new IllegalArgumentException(extenderClass.getName() + " is not an IPropExtender");
		for (IPropExtender e : extenders)
			if (e.getClass() == extenderClass)
				return;
		try {
			extenders.add((IPropExtender) extenderClass.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create extender " + extenderClass.getName(), e);
		}
	}

	static void extend(GProp<?> prop) {
		for (IPropExtender e : extenders) {
			try {
				e.extend(prop);
			} catch (RuntimeException x) {
				ILog.SEVERE(PropExtenderFactory.class, "Property extender failed", e, prop, x);
			}
		}
	}
}
