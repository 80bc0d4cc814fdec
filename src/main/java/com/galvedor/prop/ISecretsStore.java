package com.galvedor.prop;

/**
 * A store of secrets by key (this machine's secrets store): secret property values are kept here, never in
 * property files ({@link SecretsContexts}).
 */
public interface ISecretsStore {
	/** @return true when the store holds a secret of the key */
	boolean has(String key);

	/** @return the secret of the key, or null */
	String get(String key);

	/** Store a secret; a null value removes it. */
	void put(String key, String value);

	/** Remove the secret of the key. */
	void remove(String key);

	/** @return true when secrets cannot be stored or removed */
	boolean isReadOnly();
}
