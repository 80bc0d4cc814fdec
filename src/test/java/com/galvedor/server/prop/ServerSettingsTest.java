/*
 * Checks that server settings survive being written to XML and read back, and that secret values
 * go to the installed secrets store instead of the file. roundTrip is the path both tests share.
 * It writes a tree into a DOM through a PropFactory and copies the DOM to bytes with an identity
 * transform. It then parses those bytes into a fresh tree, so each test compares a tree with its
 * reloaded copy.
 */
package com.galvedor.server.prop;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ISecretsStore;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.SecretsContexts;
import com.galvedor.prop.SecretsStores;
import com.galvedor.prop.StringProp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;

class ServerSettingsTest {

	static PropCnr roundTrip(PropCnr root) throws Exception {
		PropFactory f = new PropFactory(1, ServerSettingsTest.class.getClassLoader());
		f.loadPropDefinitions();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A transformer made without a stylesheet copies the DOM unchanged into the byte buffer,
		// which is then read as the settings file.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(f.createDocument(root)), new StreamResult(out));
		return f.loadPropTree(null, "config.iiziServer", new ByteArrayInputStream(out.toByteArray()), false);
	}

	@Test
	void writeAndReadBack() throws Exception {
		ServerSettings s = new ServerSettings();
		s.setString("$defaultConfigEnv", "prod");
		s.addProp(new IntProp(Atom.get("$logLevel"), 4));
		ServerConfigEnvProps env = new ServerConfigEnvProps(Atom.get("prod"));
		env.setBool("requireTLS", true);
		// The environment already holds an apps container when it is constructed, reached through
		// Atom.APPS; the app goes inside it, not directly under the environment.
		ServerAppConfig app = new ServerAppConfig(Atom.get("shop"));
		app.setString("fileName", "apps/shop.jar");
		((PropCnr) env.getProp(Atom.APPS)).addProp(app);
		s.addProp(env);

		ServerSettings r = (ServerSettings) roundTrip(s);
		// The reload is equal to the source tree yet a distinct object, so equality compares
		// content, not identity.
		assertEquals(s, r);
		assertNotSame(s, r);
		assertEquals(1, r.getServerConfigEnvironments().length);
		ServerConfigEnvProps renv = r.getServerConfigEnvironment("prod");
		assertTrue(renv.getBool("requireTLS"));
		assertEquals("apps/shop.jar", ((ServerAppConfig) ((PropCnr) renv.getProp(Atom.APPS)).getProp("shop")).getFileName());
		assertEquals(4, r.getInt("$logLevel"));
		assertNull(r.getServerConfigEnvironment("test"));
		// The test never adds a policy node, yet the reloaded settings hold one of type
		// PolicyProps.
		assertInstanceOf(PolicyProps.class, r.getProp(ServerSettings.POLICY));

		// The clone starts equal, and changing one flag in the reloaded tree makes them differ, so
		// the clone does not share that environment node.
		ServerSettings saved = r.clone();
		assertEquals(saved, r);
		renv.setBool("requireTLS", false);
		assertNotEquals(saved, r, "a changed tree differs from its saved copy");
	}

	@Test
	void secretsGoToTheStoreUnderTheProposedContext() throws Exception {
		HashMap<String, String> secrets = new HashMap<>();
		SecretsStores.install(new ISecretsStore() {
			public boolean has(String key) { return secrets.containsKey(key); }
			public String get(String key) { return secrets.get(key); }
			public void put(String key, String value) { secrets.put(key, value); }
			public void remove(String key) { secrets.remove(key); }
			public boolean isReadOnly() { return false; }
		});
		// The store is global; installing null in finally keeps this fake store out of other
		// tests.
		try {
			secretsFlow(secrets);
		} finally {
			SecretsStores.install(null);
		}
	}

	private static void secretsFlow(HashMap<String, String> secrets) throws Exception {
		ServerSettings s = new ServerSettings();
		StringProp key = new StringProp(Atom.get("$urlbox.io.apiKey"), "k-123");
		key.setPropSecret(true);
		s.addProp(key);
		// The context is built as server/first/second, here server/demo/config.
		s.proposeSecretsContext("demo", "config");
		assertEquals("server/demo/config", s.getString(ServerSettings.SECRETS_CONTEXT));
		// commit reports one secret written, stored under the context, a slash, then the prop
		// name.
		assertEquals(1, SecretsContexts.commit(s));
		assertEquals(Map.of("server/demo/config/$urlbox.io.apiKey", "k-123"), secrets);

		ServerSettings r = (ServerSettings) roundTrip(s);
		assertEquals("", r.getString("$urlbox.io.apiKey", ""), "the file holds no secret");
		// Right after loading the secret is absent and the default comes back;
		// onServerSettingsChanged fills secret props from the store through the saved context.
		r.onServerSettingsChanged();
		assertEquals("k-123", r.getString("$urlbox.io.apiKey"));
		// A second proposal is ignored once a context is set, so values already stored under it
		// stay reachable.
		r.proposeSecretsContext("other", "name");
		assertEquals("server/demo/config", r.getString(ServerSettings.SECRETS_CONTEXT), "an existing context is kept");
	}
}
