/*
 * Runs the designer secrets store through install, flush and dispose. Values put into the store
 * reach a properties file under the user's home on dispose and are read back on the next install.
 * A removal persists after flush. A file the store cannot load makes the store read-only and is
 * left as it was.
 */
package com.galvedor.server.secrets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.prop.ISecretsStore;
import com.galvedor.prop.SecretsStores;

class SecretsLifecycleTest {

	@Test
	void storeIsFlushedReloadedAndAnUnreadableFileIsNeverOverwritten(@TempDir File home) throws Exception {
		String userHome = System.getProperty("user.home");
		// user.home points at the temp dir so the store file is created there; the finally
		// restores it for other tests.
		System.setProperty("user.home", home.getPath());
		try {
			SecretsLifecycle.installDesignerStore(null);
			SecretsStores.get().put("app/push/VPrivKey", "secret");
			SecretsLifecycle.dispose();
			File file = new File(home, ".iizi/secrets/designer.properties");
			assertTrue(file.isFile());

			SecretsLifecycle.installDesignerStore(null);
			ISecretsStore store = SecretsStores.get();
			assertEquals("secret", store.get("app/push/VPrivKey"));
			store.remove("app/push/VPrivKey");
			SecretsLifecycle.flush();
			SecretsLifecycle.dispose();
			SecretsLifecycle.installDesignerStore(null);
			assertFalse(SecretsStores.get().has("app/push/VPrivKey"));
			SecretsLifecycle.dispose();

			// Replaces the file with content the store cannot load.
			Files.writeString(file.toPath(), "key=\\uZZZZ");
			SecretsLifecycle.installDesignerStore(null);
			assertTrue(SecretsStores.get().isReadOnly());
			assertThrows(IllegalStateException.class, () -> SecretsStores.get().put("k", "v"));
			SecretsLifecycle.dispose();
			// The failed load and the dispose left the file exactly as written.
			assertEquals("key=\\uZZZZ", Files.readString(file.toPath()));
		} finally {
			System.setProperty("user.home", userHome);
		}
	}
}
