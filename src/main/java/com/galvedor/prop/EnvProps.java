package com.galvedor.prop;

import com.galvedor.LocaleInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An environment: the entries of the client (child "client") and of the server (child "server"), and values
 * cached for the session (not properties, not saved).
 */
public class EnvProps extends PropCnr {
	private static final long serialVersionUID = 1L;
	private static final Atom CLIENT = Atom.get("client"), SERVER = Atom.get("server");
	private transient ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<>();

	public EnvProps() {
		this(null);
	}

	public EnvProps(Atom atom) {
		super(atom);
		addProp2(new StringMapProp(CLIENT));
		addProp2(new StringMapProp(SERVER));
	}

	public StringMapProp getClientEnv() {
		return (StringMapProp) getProp(CLIENT, StringMapProp.class);
	}

	public StringMapProp getServerEnv() {
		return (StringMapProp) getProp(SERVER, StringMapProp.class);
	}

	/** Cache a value for the session; null removes it. */
	public void setCachedValue(String key, Object value) {
		if (value != null)
			cache.put(key, value);
		else
			cache.remove(key);
	}

	public Object getCachedValue(String key) {
		return cache.get(key);
	}

	/**
	 * Set the language of the client.
	 *
	 * @throws PropTypeException when the environment is disposed
	 */
	public void setLocale(LocaleInfo locale) throws PropTypeException {
		getClientEnv().put("languageCode", locale.getLanguageCode());
		setCachedValue("locale", locale);
	}

	@Override
	public EnvProps clone() throws CloneNotSupportedException {
		EnvProps c = (EnvProps) super.clone();
		c.cache = new ConcurrentHashMap<>();
		return c;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		cache = new ConcurrentHashMap<>();
	}
}
