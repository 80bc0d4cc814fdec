/*
 * Checks that the designer font manager builds one custom-CSS transaction for each font face and
 * skips a face it has already sent to the same environment. A list collects the transactions in
 * place of a real sender. The test decodes the first transaction field by field, then changes the
 * face's file so that it is sent again. A new EnvProps is also sent the unchanged face.
 */
package com.zaltenex.font;

import static org.junit.jupiter.api.Assertions.*;

import com.zaltenex.font.prop.EditorFontFile;
import com.zaltenex.font.prop.EditorFontFiles;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.ModuleApp;
import com.galvedor.prop.font.FontFiles;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DesignerFontManagerTest {
	@Test
	void sendsEachFaceOnceUntilItChanges() throws Exception {
		List<SendTransaction> sent = new ArrayList<>();
		// The second argument receives each built transaction, so collecting them in a list lets
		// the test count the sends and read them back.
		DesignerFontManager manager = new DesignerFontManager(null, sent::add);
		EditorFontFiles face = new EditorFontFiles(Atom.get("face"));
		face.setString("name", "Sans");
		EditorFontFile file = new EditorFontFile(Atom.get("file"));
		file.addProp(new AssetReference(Atom.get("fileName"), "module:/assets/sans.ttf"));
		face.addProp(file);
		EnvProps env = new EnvProps();

		assertTrue(manager.installFonts(List.<FontFiles>of(face), env));
		// The transaction is read in the order it was written: a type byte, a count of 1, then a
		// data URL whose percent-encoded payload is the CSS.
		ReadTransaction rt = new ReadTransaction(sent.get(0).toByteArray());
		assertEquals(ModuleApp.TRANS_CUSTOM_CSS, rt.readByte());
		assertEquals(1, rt.readUnsigned());
		String css = URLDecoder.decode(rt.readString().substring("data:text/css;charset=utf-8,".length()), StandardCharsets.UTF_8);
		assertTrue(css.startsWith("@font-face{font-family:'Sans';"), css);
		assertTrue(css.contains("url('/$/module$/assets/sans.ttf') format('truetype')"), css);

		// The same face for the same env returns false and sends nothing, as the size of 2 after
		// the resend confirms.
		assertFalse(manager.installFonts(List.<FontFiles>of(face), env));
		// Replacing the file reference changes the face, and that change is what makes the next
		// call send it again.
		file.removeProp2("fileName");
		file.addProp(new AssetReference(Atom.get("fileName"), "module:/assets/sans.woff2"));
		assertTrue(manager.installFonts(List.<FontFiles>of(face), env));
		assertEquals(2, sent.size());
		assertTrue(manager.installFonts(List.<FontFiles>of(face), new EnvProps()), "another client gets it too");
	}
}
