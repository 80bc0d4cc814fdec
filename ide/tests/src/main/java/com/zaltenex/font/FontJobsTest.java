/*
 * Checks the font faces editor end to end. Three faces are written to a style file, two of them
 * with the same family and weight. The test edits a weight row through the property sheet and
 * waits for the identical-face markers. It then adds a face from the toolbar and checks the HTML
 * glyph preview in a tooltip. Finally it saves and counts the faces in the saved file. The editor,
 * the markers and the browser preview update asynchronously, so each check after an edit polls
 * with `D2.waitFor`.
 */
package com.zaltenex.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.D2;
import com.zaltenex.font.prop.EditorFontFaces;
import com.zaltenex.font.prop.EditorFontFiles;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.ResourceDesignerProp;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.StringProp;

import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Job D2-J18: font faces and their glyph previews. */
@ExtendWith(BehindTheGate.class)
class FontJobsTest {
	/**
	 * Builds a face from its family name and weight, which are the fields the identical-face check
	 * compares.
	 */
	private static EditorFontFiles face(String name, String family, int weight) throws Exception {
		EditorFontFiles face = new EditorFontFiles(Atom.get(name));
		face.addProp(new StringProp(Atom.NAME, family));
		face.addProp(new IntProp(Atom.WEIGHT, weight));
		return face;
	}

	@Test
	void fontFacesAreVerifiedAddedAndPreviewed() throws Exception {
		ModuleModel model = D2.moduleProject("d2-font");
		IFile file = model.getProject().getFile(ModuleModel.MODULE_FOLDER + "/style/faces.izistyle");
		EditorFontFaces faces = new EditorFontFaces(Atom.DATA_CONTAINER);
		// "regular" and "again" share family and weight 0, so they start out identical.
		faces.addProp(face("regular", "D2 Sans", 0));
		faces.addProp(face("bold", "D2 Sans", 1));
		faces.addProp(face("again", "D2 Sans", 0));
		// `writeFile` returns the data the module loaded from the file. Later checks read that
		// loaded data, not the objects built here.
		EditorFontFaces loaded = (EditorFontFaces) D2.writeFile(file, faces);
		FontFacesEditor editor = D2.sync(() -> (FontFacesEditor) D2.openEditor(file));
		D2.run(() -> {
			// Selects the third child of the first tree item, which is the face "again".
			D2.select(D2.controls(D2.part(editor), org.eclipse.swt.widgets.Tree.class).get(0).getItem(0).getItem(2));
			var sheet = D2.sheet(D2.part(editor));
			// A value that is not an integer is refused with a message. A valid value returns
			// null, and "again" then has weight 1, the same as "bold".
			assertEquals("Not an integer: 'heavy'", D2.setRow(sheet, loaded.getProp("again"), "weight", "heavy"));
			assertEquals(null, D2.setRow(sheet, loaded.getProp("again"), "weight", "1"));
		});
		D2.waitFor("the markers of the identical faces", () -> {
			try {
				// Only the identical-face markers count. Their severities are sorted, so the check
				// expects exactly one warning and one error, in any original order.
				return Arrays.stream(file.findMarkers(ResourceDesignerProp.MARKER_TYPE, false, IResource.DEPTH_ZERO))
						.filter(m -> m.getAttribute(IMarker.MESSAGE, "").startsWith("Identical font face declaration")).map(m -> m.getAttribute(IMarker.SEVERITY, -1))
						.sorted().toList().equals(java.util.List.of(IMarker.SEVERITY_WARNING, IMarker.SEVERITY_ERROR));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// The tool runs later on the UI thread, so the test polls for the fourth face instead of
		// reading it at once.
		D2.run(() -> D2.clickToolLater(D2.part(editor), "New font face"));
		D2.waitFor("the new font face", () -> loaded.getFontFiles().length == 4);
		Shell tooltip = D2.sync(() -> {
			Shell s = new Shell(D2.shell());
			s.setLayout(new FillLayout());
			// The tooltip content goes into a plain test shell, so its preview browser can be
			// found and measured.
			loaded.createTooltip(s);
			s.pack();
			s.open();
			return s;
		});
		Browser browser = D2.sync(() -> D2.controls(tooltip, Browser.class).get(0));
		D2.waitFor("the sized preview", browser::isVisible);
		String text = D2.sync(() -> (String) browser.evaluate("return document.body.innerText"));
		// The preview text names the family and shows "bold" as "Bold (700)", followed by the
		// sample sentence.
		assertTrue(text.contains("D2 Sans, style: normal, weight: Bold (700)") && text.contains("The quick brown fox"), text);
		assertTrue(D2.sync(() -> browser.getSize().y) > 20, "the tooltip is sized to the preview");
		D2.run(() -> {
			tooltip.dispose();
			editor.doSave(null);
			editor.getSite().getPage().closeEditor(editor, false);
		});
		// Splitting on either face tag gives one more piece than there are tags, for example 4
		// saved faces give 5 pieces. Subtracting 1 counts the faces.
		assertEquals(4, D2.content(file).split("<EditorFontFiles|<FontFiles").length - 1, D2.content(file));
	}
}
