/*
 * Opens a style file in the style editor and checks its browser preview. The saved styles must
 * show on the sample element, an edit made through the property sheet must reach the preview, and
 * saving must write the edit back to the file. The preview is read by running a script in the
 * browser and polled for, since it can lag behind the editor.
 */
package com.zaltenex.style;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.D2;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ColorProp;
import com.galvedor.prop.GColor;
import com.galvedor.prop.StringProp;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.browser.Browser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Job D2-J14: the style editor with its live preview. */
@ExtendWith(BehindTheGate.class)
class StyleJobsTest {
	@Test
	void styleEditorPreviewsTheStylesAsTheyAreEdited() throws Exception {
		ModuleModel model = D2.moduleProject("d2-style");
		IFile file = model.getProject().getFile(ModuleModel.MODULE_FOLDER + "/style/s14.izistyle");
		EditorStyles styles = new EditorStyles(Atom.DATA_CONTAINER);
		// 0xFF0000 must come back as rgb(255, 0, 0) in the preview and as 0xFFFF0000 after saving.
		styles.addProp(new ColorProp(Atom.get("color"), new GColor(0xFF0000, false)));
		styles.addProp(new StringProp(Atom.get("fontSize"), "20px"));
		styles.addProp(new StringProp(Atom.get("fontFamily"), "Dir\\users"));
		D2.writeFile(file, styles);
		StyleEditor editor = D2.sync(() -> (StyleEditor) D2.openEditor(file));
		Browser browser = D2.sync(() -> D2.field(editor, "browser"));
		// Returns the sample element's inline style text, or an empty string while that element
		// does not exist, so an early poll does not fail.
		String css = "var e = document.getElementById('sample'); return e ? e.style.cssText : ''";
		D2.waitFor("the preview of the styles", () -> String.valueOf(browser.evaluate(css)).contains("font-size: 20px"));
		assertTrue(D2.sync(() -> (String) browser.evaluate(css)).contains("color: rgb(255, 0, 0)"));
		D2.run(() -> {
			var sheet = D2.sheet(D2.part(editor));
			assertNull(D2.setRow(sheet, D2.data(file), "fontSize", "31px"));
		});
		// The sheet edit changes the data, and the preview must follow without a save.
		D2.waitFor("the preview of the edited style", () -> String.valueOf(browser.evaluate(css)).contains("font-size: 31px"));
		D2.run(() -> editor.doSave(null));
		assertTrue(D2.content(file).contains("31px"), D2.content(file));
		// The saved color reads back with its top byte set: 0xFF0000 becomes 0xFFFF0000.
		assertEquals(0xFFFF0000, ((ColorProp) D2.data(file).getProp("color")).getColor().getColor());
		D2.run(() -> editor.getSite().getPage().closeEditor(editor, false));
	}
}
