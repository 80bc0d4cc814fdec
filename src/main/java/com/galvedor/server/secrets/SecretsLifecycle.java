package com.galvedor.server.secrets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import com.galvedor.ILog;
import com.galvedor.prop.ISecretsStore;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.SecretsStores;

/**
 * Lifecycle of the designer's secrets store: this machine's store, the file
 * <code>~/.iizi/secrets/designer.properties</code> (written readable by the user alone), installed
 * as {@link SecretsStores#get()}. Changes are written by {@link #flush()}.
 */
public class SecretsLifecycle {

	private static DesignerSecretsStore store;

	/**
	 * Loads this machine's secrets store and installs it for the designer. A store file that cannot
	 * be read is installed read-only, so it is never overwritten.
	 *
	 * @param designerFactory The designer's property factory, whose secret props the store serves.
	 */
	public static synchronized void installDesignerStore(PropFactory designerFactory) {
		if (store == null) {
			store = new DesignerSecretsStore(new File(System.getProperty("user.home"), ".iizi" + File.separator + "secrets" + File.separator + "designer.properties"));
			SecretsStores.install(store);
		}
	}

	/** Writes the installed store's changes to its file; a failure is logged. */
	public static synchronized void flush() {
		if (store != null) {
			store.flush();
		}
	}

	/** Flushes and uninstalls the designer's store. */
	public static synchronized void dispose() {
		if (store != null) {
			store.flush();
			SecretsStores.install(null);
			store = null;
		}
	}

	private static final class DesignerSecretsStore implements ISecretsStore {

		private final File file;
		private final Properties secrets = new Properties();
		private boolean readOnly;
		private boolean changed;

		DesignerSecretsStore(File file) {
			this.file = file;
			if (file.exists()) {
				try (InputStream in = Files.newInputStream(file.toPath())) {
					secrets.load(in);
				} catch (IOException | IllegalArgumentException e) {
					readOnly = true;
					ILog.SEVERE(SecretsLifecycle.class, "Secrets store " + file + " is unreadable, used read-only", e);
				}
			}
		}

		@Override
		public synchronized boolean has(String key) {
			return secrets.containsKey(key);
		}

		@Override
		public synchronized String get(String key) {
			return secrets.getProperty(key);
		}

		@Override
		public synchronized void put(String key, String value) {
			if (value == null) {
				remove(key);
			} else {
				checkWritable();
				changed |= !value.equals(secrets.setProperty(key, value));
			}
		}

		@Override
		public synchronized void remove(String key) {
			checkWritable();
			changed |= secrets.remove(key) != null;
		}

		@Override
		public boolean isReadOnly() {
			return readOnly;
		}

		private void checkWritable() {
			if (readOnly) {
				throw new IllegalStateException("Secrets store " + file + " is read-only");
			}
		}

		/** Writes through an owner-only temporary file moved over the store file. */
		synchronized void flush() {
			if (!changed || readOnly) {
				return;
			}
			try {
				Path directory = Files.createDirectories(file.getParentFile().toPath());
				Path temp = Files.createTempFile(directory, "secrets", ".tmp");
				try {
					try (OutputStream out = Files.newOutputStream(temp)) {
						secrets.store(out, null);
					}
					Files.move(temp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
					changed = false;
				} finally {
					Files.deleteIfExists(temp);
				}
			} catch (IOException e) {
				ILog.SEVERE(SecretsLifecycle.class, "Failed writing secrets store " + file, e);
			}
		}
	}
}
