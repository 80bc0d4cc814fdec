/*
 * Checks the image resource editors. Shared assets are created once: a blank 64 × 32 PNG and a red
 * 24 × 12 SVG. The tests then cover the SVG definition wizard, single-image definitions and sprite
 * locations that are checked against the image size, pasting into the editor activated after a
 * copy, and font icon previews. Definitions are written as files, then opened and edited through
 * their trees and property sheets. Markers and browser previews are awaited by polling. Editors
 * are closed after each test.
 */
package com.zaltenex.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.D2;
import com.zaltenex.dnd.ClipboardHelper;
import com.zaltenex.image.prop.EditorFontIconDefinition;
import com.zaltenex.image.prop.EditorFontIconsDefinition;
import com.zaltenex.image.prop.EditorImageDefinition;
import com.zaltenex.image.prop.EditorImageLocation;
import com.zaltenex.image.prop.EditorImageStyle;
import com.zaltenex.image.prop.EditorImagesDefinition;
import com.zaltenex.image.prop.EditorSVGDefinition;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.ResourceDesignerProp;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.StringProp;
import com.galvedor.text.KString;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Jobs D2-J15 … J17: SVG definitions, single-image definitions and locations, font icons. */
@ExtendWith(BehindTheGate.class)
class ImageJobsTest {
	/**
	 * One module project, created before all tests, that every test writes its files into.
	 */
	private static ModuleModel model;
	private static String png, svg;

	@BeforeAll
	static void project() throws Exception {
		model = D2.moduleProject("d2-image");
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		// An empty ARGB image is enough, because only its size, 64 × 32, is checked.
		ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", image);
		png = asset("sprite.png", image.toByteArray());
		svg = asset("logo.svg", "<svg xmlns='http://www.w3.org/2000/svg' width='24' height='12'><rect width='24' height='12' fill='red'/></svg>".getBytes());
	}

	/** @return the reference of a new asset file */
	private static String asset(String name, byte[] content) throws Exception {
		// The file is created in the module's assets folder. Once the module has registered it,
		// its reference is returned for the definitions to use.
		IFile file = model.getProject().getFile(ModuleModel.MODULE_FOLDER + "/assets/" + name);
		file.create(new ByteArrayInputStream(content), true, null);
		D2.waitFor(name + " in the module", () -> DesignerProp.getInstance(file) != null);
		return DesignerProp.getInstance(file).getPropCnr().getReferencePropName();
	}

	private static IFile image(String name) {
		// Each definition is an ".iziimage" file in the module's image folder.
		return model.getProject().getFile(ModuleModel.MODULE_FOLDER + "/image/" + name + ".iziimage");
	}

	private static List<String> problems(IFile file) throws Exception {
		// Collects the messages of the designer's markers on this file only, not on its children.
		return Arrays.stream(file.findMarkers(ResourceDesignerProp.MARKER_TYPE, false, IResource.DEPTH_ZERO)).map(m -> m.getAttribute(IMarker.MESSAGE, ""))
				.toList();
	}

	@AfterEach
	void close() {
		D2.closeEditors();
	}

	@Test
	void svgDefinitionWizardMeasuresAndPreviewsTheAsset() throws Exception {
		WizardDialog dialog = D2.openWizard(new NewSVGDefinitionWizard(), model.getProject());
		D2.run(() -> {
			Shell shell = dialog.getShell();
			// The definition is named "logo", which is the file the test later waits for.
			D2.controls(shell, Text.class).get(0).setText("logo");
			D2.click(D2.button(shell, "Next >"));
			Text file = D2.controls(shell, Text.class).get(1);
			// An asset that does not exist and a PNG are each refused with their own message. Only
			// the SVG clears the error.
			file.setText("assets/none.svg");
			assertEquals("File reference not found", dialog.getCurrentPage().getErrorMessage());
			file.setText(png);
			assertEquals("File reference is not a supported image file", dialog.getCurrentPage().getErrorMessage());
			file.setText(svg);
			assertNull(dialog.getCurrentPage().getErrorMessage());
			List<String> labels = D2.controls(shell, Label.class).stream().map(Label::getText).toList();
			// The measured size of the SVG is shown as the labels 24 and 12.
			assertTrue(labels.contains("24") && labels.contains("12"), labels.toString());
			assertTrue(D2.controls(shell, Browser.class).get(0).isVisible(), "the preview");
			D2.click(D2.button(shell, "Finish"));
			assertTrue(shell.isDisposed());
		});
		D2.waitFor("logo in the module", () -> D2.data(image("logo")) != null);
		PropCnr definition = D2.data(image("logo"));
		assertTrue(definition instanceof EditorSVGDefinition, String.valueOf(definition));
		// The saved definition refers to the SVG asset chosen in the wizard.
		assertEquals(svg, ((AssetReference) definition.getProp("fileName")).getReference());
	}

	/** Opens a definition, selects an element in its tree and types a value into a row of its properties. */
	private static String edit(IFile file, String element, String row, String... values) throws Exception {
		IEditorPart editor = D2.sync(() -> D2.openEditor(file));
		return D2.sync(() -> {
			// The element is selected before its row is set, so the property sheet shows that
			// element.
			D2.select(D2.controls(D2.part(editor), Tree.class).get(0), element);
			String error = null;
			// Values are typed in order. Only the error from the last value is returned, so a test
			// can type a bad value and a good one in one call.
			for (String value : values)
				error = D2.setRow(D2.sheet(D2.part(editor)), D2.data(file).getPropFromPath(element), row, value);
			return error;
		});
	}

	@Test
	void imageDefinitionsAreVerifiedAgainstTheirImage() throws Exception {
		EditorImageDefinition single = new EditorImageDefinition(Atom.DATA_CONTAINER);
		single.addProp(new AssetReference(Atom.get("fileName"), png));
		for (String name : new String[] { "a", "b" }) {
			EditorImageStyle style = new EditorImageStyle(Atom.get(name));
			style.addProp(new AssetReference(Atom.get("fileName"), png));
			// Style a gets "hover" and style b gets "focus", so the two start out different.
			style.setString("style", name.equals("a") ? "hover" : "focus");
			single.addProp(style);
		}
		EditorImagesDefinition multi = new EditorImagesDefinition(Atom.DATA_CONTAINER);
		multi.addProp(new AssetReference(Atom.get("fileName"), png));
		// Cells are 16 × 16 in the 64-pixel-wide sprite. Both locations start at x 48, so each
		// spans 48 to 64 and fits.
		multi.addProp(new IntProp(Atom.get("width"), 16));
		multi.addProp(new IntProp(Atom.get("height"), 16));
		for (String name : new String[] { "a", "b" }) {
			EditorImageLocation location = new EditorImageLocation(Atom.get(name));
			location.addProp(new IntProp(Atom.get("xo"), 48));
			location.addProp(new IntProp(Atom.get("yo"), 16));
			multi.addProp(location);
		}
		EditorImageDefinition loaded = (EditorImageDefinition) D2.writeFile(image("single"), single);
		D2.writeFile(image("multi"), multi);
		// The definition's size column shows "64 x 32" only once the image has been read on load.
		D2.waitFor("the image size verified on load", () -> "64 x 32".equals(loaded.getCNText(1)));
		assertEquals("sprite.png", loaded.getCNText(2));
		// Setting b to "hover" gives it the same style as a, which is later marked as a duplicate.
		assertNull(edit(image("single"), "b", "style", "hover"));
		Composite part = D2.sync(() -> D2.part(D2.openEditor(image("single"))));
		D2.run(() -> {
			Tree tree = D2.controls(part, Tree.class).get(0);
			D2.select(tree, "b");
			// b is selected, but the menu is opened on "single". The new style must go where the
			// menu was clicked, so one style is added.
			D2.contextMenu(D2.item(tree, "single"), "New Image Style");
			D2.select(tree, "single");
		});
		assertEquals(3, loaded.getProps(EditorImageStyle.class).length, "the menu of the item clicked adds one style");
		// a style pasted onto a style, which holds no children, goes next to it
		D2.run(() -> {
			Tree tree = D2.controls(part, Tree.class).get(0);
			// A style holds no children, so the style pasted onto b is placed next to it rather
			// than inside it.
			D2.contextMenu(D2.item(tree, "a"), "Copy");
			D2.contextMenu(D2.item(tree, "b"), "Paste");
		});
		assertEquals(4, loaded.getProps(EditorImageStyle.class).length, "the style pasted onto b is next to it");
		assertTrue(D2.sync(() -> D2.controls(part, SingleImageControl.class).size()) > 0, "the preview shows the image");
		// "x60" is refused as not an integer. 60 is accepted but 60 + 16 = 76 is wider than 64, so
		// b gets the only marker in "multi".
		assertEquals("Not an integer: 'x60'", edit(image("multi"), "b", "xo", "x60"));
		assertNull(edit(image("multi"), "b", "xo", "60"));
		D2.waitFor("the markers", () -> {
			try {
				return problems(image("single")).contains("Image Style is a duplicate")
						&& problems(image("multi")).equals(List.of("X offset range is outside image horizontally"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** B-J5: the definition activated after a copy in another takes Edit > Paste at once, with no other click. */
	@Test
	void pasteGoesToTheDefinitionActivatedAfterACopyInAnother() throws Exception {
		for (String name : new String[] { "pine", "fern" }) {
			EditorImageDefinition definition = new EditorImageDefinition(Atom.DATA_CONTAINER);
			definition.addProp(new AssetReference(Atom.get("fileName"), png));
			definition.addProp(new EditorImageStyle(Atom.get(name + "Style")));
			D2.writeFile(image(name), definition);
		}
		IEditorPart pine = D2.sync(() -> D2.openEditor(image("pine")));
		D2.run(() -> {
			// Plain text is put on the clipboard first, so only the later copy of fernStyle can be
			// pasted.
			ClipboardHelper.setClipboard("no properties");
			D2.select(D2.controls(D2.part(pine), Tree.class).get(0), "pine");
			IEditorPart fern = D2.openEditor(image("fern"));
			D2.contextMenu(D2.item(D2.controls(D2.part(fern), Tree.class).get(0), "fernStyle"), "Copy");
			// pine is activated right after the copy in fern, and Edit > Paste is sent with no
			// click into pine's tree.
			D2.page().activate(pine);
			D2.page().getWorkbenchWindow().getService(IHandlerService.class).executeCommand(IWorkbenchCommandConstants.EDIT_PASTE, null);
		});
		// pine gains the copied style and fern keeps its one style.
		assertEquals(2, D2.data(image("pine")).getProps(EditorImageStyle.class).length);
		assertEquals(1, D2.data(image("fern")).getProps(EditorImageStyle.class).length);
	}

	@Test
	void fontIconsPreviewTheirIconsAndEachIconItsStates() throws Exception {
		EditorFontIconsDefinition icons = new EditorFontIconsDefinition(Atom.DATA_CONTAINER);
		icons.getFontFiles().addProp(new StringProp(Atom.NAME, "D2 Icons"));
		for (String name : new String[] { "home", "star" }) {
			EditorFontIconDefinition icon = new EditorFontIconDefinition(Atom.get(name));
			// Each icon's text is the first letter of its name in upper case: "H" for home and "S"
			// for star.
			icon.addProp(new KStringProp(Atom.TEXT, new KString(KString.Type.PLAIN, name.substring(0, 1).toUpperCase(), false)));
			icons.addProp(icon);
		}
		D2.writeFile(image("icons"), icons);
		IEditorPart editor = D2.sync(() -> D2.openEditor(image("icons")));
		Composite shell = D2.sync(() -> D2.part(editor));
		String cells = "return document.querySelectorAll('#icons>div').length";
		// `evaluate` returns a JavaScript number as a `Double`, so a count of two cells reads
		// "2.0".
		D2.waitFor("the icons grid", () -> D2.controls(shell, Browser.class).stream().anyMatch(b -> "2.0".equals(String.valueOf(evaluate(b, cells)))));
		D2.run(() -> {
			D2.select(D2.controls(shell, Tree.class).get(0), "star");
		});
		// The script returns the preview's inner HTML and the state style, joined by '|', or an
		// empty string until the preview exists.
		String state = "var e = document.querySelector('.state>div'); return e ? e.innerHTML + '|' + document.getElementById('stateStyle').innerHTML : ''";
		// The preview must show star's text "S", which confirms the tree selection reached the
		// preview.
		D2.waitFor("the icon's preview", () -> D2.controls(shell, Browser.class).stream().anyMatch(b -> String.valueOf(evaluate(b, state)).startsWith("S|")));
		D2.run(() -> assertFalse(D2.controls(shell, Label.class).stream().noneMatch(l -> l.getText().equals("RTL flip horizontal:"))));
	}

	private static Object evaluate(Browser browser, String script) {
		try {
			// A disposed browser or a script that fails yields null, so a polling check keeps
			// waiting instead of throwing.
			return browser.isDisposed() ? null : browser.evaluate(script);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
