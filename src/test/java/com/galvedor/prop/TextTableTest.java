/*
 * Checks text table lookups by language and the storage of secret values per application. A
 * derived table links to its base through a reference property named by BASE_TEXT_TABLE and falls
 * back to the base for texts it lacks; settings such as the language code are properties but not
 * texts. Secret properties of a container are stored under a key of context id, container path and
 * property name, written by SecretsContexts.commit and read through SecretsStores.
 */
package com.galvedor.prop;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.text.KString;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class TextTableTest {
	/**
	 * Wraps a plain, unformatted string as a text property with the given id.
	 */
	static KStringProp text(String id, String s) throws Exception {
		return new KStringProp(Atom.get(id), new KString(KString.Type.PLAIN, s, false));
	}

	@Test
	void looksUpTextsPerLanguageWithFallbackToTheBaseTable() throws Exception {
		PropCnr root = new PropCnr(Atom.get("module")), folder = new PropCnr(Atom.get("text"));
		root.addProp(folder);
		TextTable en = new TextTable(Atom.DATA_CONTAINER), sv = new TextTable(Atom.DATA_CONTAINER);
		ReferencesTest.file(folder, "main", en);
		ReferencesTest.file(folder, "main_sv", sv);
		en.setString(TextTable.LANGUAGE_CODE, "en");
		en.addProp(text("hello", "Hello"));
		en.addProp(text("bye", "Bye"));
		sv.setString(TextTable.LANGUAGE_CODE, "sv");
		sv.addProp(new TextTableReference(Atom.get(TextTable.BASE_TEXT_TABLE), en.getReferencePropName()));
		sv.addProp(text("hello", "Hej"));

		// getText falls back to the base table, while getTextProp looks only in the table itself,
		// so 'bye' gives a text from sv but no property.
		assertEquals("Hello", en.getText("hello").getRawString());
		assertEquals("Hej", sv.getText("hello").getRawString());
		assertEquals("Bye", sv.getText("bye").getRawString(), "undefined in the derived table: the base table's text");
		assertNull(sv.getTextProp("bye"));
		assertNull(sv.getText("none"));
		assertNull(sv.getTextProp(TextTable.LANGUAGE_CODE), "settings are not texts");
		// The base table finds the tables that derive from it through their references; the
		// derived table itself has none.
		assertArrayEquals(new TextTable[] { sv }, en.getDerivedTextTables());
		assertEquals(0, sv.getDerivedTextTables().length);
		assertEquals("Swedish", sv.getLanguageDescription());
		assertNull(new TextTable().getLanguageCode());
	}

	@Test
	void secretsAreStoredAndLoadedByContext() throws Exception {
		String[] app = { "com.example.app" };
		Supplier<String> context = () -> app[0];
		PushProps push = new PushProps(Atom.PUSH);
		StringProp key = new StringProp(Atom.get("VPrivKey"), "private");
		key.setPropSecret(true);
		push.addProp(key);
		push.addProp(new StringProp(Atom.get("VPubKey"), "public"));
		push.setSecretsContext(context);
		// The key joins the context id, the container name and the property name:
		// "com.example.app" + "/push/" + "VPrivKey".
		assertEquals("com.example.app/push/VPrivKey", push.getSecretsKey("VPrivKey"));
		// commit returns how many secrets it stored: 1 the first time, 0 when nothing changed, and
		// the non-secret public key is never stored.
		assertEquals(1, SecretsContexts.commit(push));
		assertEquals(0, SecretsContexts.commit(push), "unchanged secrets are not stored again");
		assertEquals("private", SecretsStores.get().get("com.example.app/push/VPrivKey"));
		assertFalse(SecretsStores.get().has("com.example.app/push/VPubKey"));

		PushProps loaded = new PushProps(Atom.PUSH);
		StringProp marker = new StringProp(Atom.get("VPrivKey"));
		marker.setPropSecret(true);
		loaded.addProp(marker);
		loaded.setSecretsContext(context);
		// A secret property added with no value reads it from the store once the context is set.
		assertEquals("private", marker.getString());
		// The supplier is asked on each call, so clearing the array entry makes the key null.
		app[0] = null;
		assertNull(loaded.getSecretsKey("VPrivKey"), "no application id, no place for secrets");
		// Removes the entry so the shared store is left as it was found.
		SecretsStores.get().remove("com.example.app/push/VPrivKey");
	}
}
