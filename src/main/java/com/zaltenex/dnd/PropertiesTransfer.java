/*
 * Registers an SWT clipboard and drag type for property arrays. It carries an array as the
 * serialized file of a container that holds clones of its properties, and reading it back loads
 * that file and clones its children out again.
 */
package com.zaltenex.dnd;

import com.zaltenex.Activator;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.io.ByteArrayInputStream;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Transfers properties (GProp[]) as the property file of a container holding copies of them.
 */
public class PropertiesTransfer extends ByteArrayTransfer {
	private static final String TYPE_NAME = "com.zaltenex.properties";
	/**
	 * The type is registered with SWT once, when the class initializes; TYPE_ID must be assigned
	 * before the instance is used.
	 */
	private static final int TYPE_ID = registerType(TYPE_NAME);
	private static final PropertiesTransfer INSTANCE = new PropertiesTransfer();
	private static final Atom ROOT = Atom.get("properties");

	private PropertiesTransfer() {
	}

	public static PropertiesTransfer getInstance() {
		return INSTANCE;
	}

	@Override
	protected int[] getTypeIds() {
		return new int[] { TYPE_ID };
	}

	@Override
	protected String[] getTypeNames() {
		return new String[] { TYPE_NAME };
	}

	@Override
	protected boolean validate(Object object) {
		// Rejects empty arrays as well as anything that is not a GProp array.
		return object instanceof GProp<?>[] a && a.length > 0;
	}

	@Override
	protected void javaToNative(Object object, TransferData transferData) {
		// Writes nothing for invalid data or for a type other than this one.
		if (!validate(object) || !isSupportedType(transferData))
			return;
		byte[] data = toBytes((GProp<?>[]) object);
		if (data != null)
			super.javaToNative(data, transferData);
	}

	@Override
	protected Object nativeToJava(TransferData transferData) {
		// Yields null unless the native data is a byte array of this type; otherwise the array is
		// parsed by fromBytes.
		return isSupportedType(transferData) && super.nativeToJava(transferData) instanceof byte[] data ? fromBytes(data) : null;
	}

	/** @return the property file of a container holding copies of the properties, or null */
	static byte[] toBytes(GProp<?>[] props) {
		try {
			PropCnr cnr = new PropCnr(ROOT);
			// Clones are added so the originals stay in their own containers.
			for (GProp<?> p : props)
				cnr.addProp2(p.clone());
			return Activator.createInputData(cnr);
		} catch (Exception e) {
			// Any failure while building or serializing is logged, and null is returned, so no
			// clipboard content is set.
			ILog.SEVERE(PropertiesTransfer.class, "Properties not transferred", e);
			return null;
		}
	}

	/** @return the properties of a file made by {@link #toBytes(GProp[])}, without parent, or null */
	static GProp<?>[] fromBytes(byte[] data) {
		try {
			// Loads the bytes as a property tree, using the type name as its name.
			PropCnr cnr = Activator.designerFactory.loadPropTree(Activator.designerPropertyManager, TYPE_NAME, new ByteArrayInputStream(data), false);
			GProp<?>[] props = cnr.getProps();
			for (int i = 0; i < props.length; i++)
				props[i] = props[i].clone();
			// A file with no properties gives null rather than an empty array.
			return props.length > 0 ? props : null;
		} catch (Exception e) {
			ILog.SEVERE(PropertiesTransfer.class, "Transferred properties not read", e);
			return null;
		}
	}
}
