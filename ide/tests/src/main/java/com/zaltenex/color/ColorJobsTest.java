/*
 * Tests palettes and palette colours on one module project that is made once for the whole class.
 * It covers the New wizards for palettes and colours, the palette editor's membership toggles with
 * undo and save, discarding unsaved changes, and the colour editor's pointing and clearing. It
 * also covers the designer palette's family preference and change broadcast, the tree's swatches
 * and value columns, rewriting references when a colour file is renamed, and refusing to paste
 * colour files. Because the project and its style folder persist between tests, each test uses
 * file names of its own, and editors are closed after each test.
 */
package com.zaltenex.color;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.Activator;
import com.zaltenex.BehindTheGate;
import com.zaltenex.D2;
import com.zaltenex.color.prop.EditorPalette;
import com.zaltenex.color.prop.EditorPaletteColor;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ColorProp;
import com.galvedor.prop.ColorReference;
import com.galvedor.prop.GColor;
import com.galvedor.prop.PaletteColor;
import com.galvedor.prop.PropCnr;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Jobs D2-J7 … J13: palettes and palette colours. */
@ExtendWith(BehindTheGate.class)
class ColorJobsTest {
	/**
	 * Shared by all tests. Files written by one test stay for the next, hence the distinct name
	 * prefixes per test.
	 */
	private static ModuleModel model;
	private static IFolder style;

	@BeforeAll
	static void project() throws Exception {
		model = D2.moduleProject("d2-color");
		// The folder where every colour and palette file of these tests goes.
		style = model.getProject().getFolder(ModuleModel.MODULE_FOLDER + "/style");
	}

	@AfterEach
	void close() {
		D2.closeEditors();
	}

	/** Finishes a New wizard on the project with a name, after a name the page refuses; returns the refusal. */
	private static String runNewWizard(com.zaltenex.project.NewWizard wizard, String badName, String name) {
		// The bad name is typed first: Finish must then be disabled, and the page's error message
		// is read before the valid name clears it. The caller asserts on the returned text.
		WizardDialog dialog = D2.openWizard(wizard, model.getProject());
		return D2.sync(() -> {
			Shell shell = dialog.getShell();
			Text nameText = D2.controls(shell, Text.class).get(0);
			nameText.setText(badName);
			String refusal = dialog.getCurrentPage().getErrorMessage();
			assertFalse(D2.button(shell, "Finish").isEnabled(), "Finish with " + badName);
			nameText.setText(name);
			assertNull(dialog.getCurrentPage().getErrorMessage());
			D2.click(D2.button(shell, "Finish"));
			// A Finish that succeeds disposes the shell, so this checks that the wizard accepted
			// the name.
			assertTrue(shell.isDisposed(), "the wizard closes");
			return refusal;
		});
	}

	/**
	 * Writes name.izistyle holding only a light value. The int is the colour as given to GColor,
	 * e.g. 0xFF0000 for c12red, which the tree later shows as #FF0000.
	 */
	private static PropCnr color(String name, int light) throws Exception {
		EditorPaletteColor color = new EditorPaletteColor(Atom.DATA_CONTAINER);
		color.addProp(new ColorProp(Atom.get("light"), new GColor(light, false)));
		return D2.writeFile(style.getFile(name + ".izistyle"), color);
	}

	@Test
	void newPaletteWizardWritesAnEmptyPaletteThatOpensInThePaletteEditor() throws Exception {
		// The bad name holds a slash; only the start of the refusal text is checked.
		assertTrue(runNewWizard(new NewPaletteWizard(), "bad/name", "p7").startsWith("The name may hold letters"));
		IFile file = style.getFile("p7.izistyle");
		// The module's data for p7 is expected only some time after the wizard closes, hence the
		// wait before its type is checked.
		D2.waitFor("p7 in the module", () -> D2.data(file) != null);
		assertInstanceOf(EditorPalette.class, D2.data(file));
		assertTrue(D2.content(file).contains("<Palette"), D2.content(file));
		// IDE's editor choice for the new file must be the palette editor, compared by id.
		assertEquals(PaletteEditor.ID, IDE.getEditorDescriptor(file, true, false).getId());
	}

	@Test
	void newColorWizardWritesAGreyColorAndRefusesATakenName() throws Exception {
		color("c8", 0xFF0000);
		// c8 is written first, so typing c8 in the wizard is refused as taken and c8b is created
		// instead.
		assertEquals("'c8' exists already in this location", runNewWizard(new NewColorWizard(), "c8", "c8b"));
		IFile file = style.getFile("c8b.izistyle");
		D2.waitFor("c8b in the module", () -> D2.data(file) != null);
		PaletteColor color = (PaletteColor) D2.data(file);
		// The compared value carries FF above the 24 colour bits, unlike the ints passed to
		// color().
		assertEquals(0xFF808080, ((ColorProp) color.getSchemeValue("light")).getColor().getColor());
		assertEquals(ColorEditor.ID, IDE.getEditorDescriptor(file, true, false).getId());
	}

	@Test
	void paletteEditorAddsAndRemovesMembersUndoablyAndSaves() throws Exception {
		IFile file = style.getFile("p9.izistyle");
		// The palette is written empty, and the written object is kept so that its members can be
		// checked directly.
		EditorPalette palette = (EditorPalette) D2.writeFile(file, new EditorPalette(Atom.DATA_CONTAINER));
		PaletteEditor editor = D2.sync(() -> (PaletteEditor) D2.openEditor(file));
		Composite part = D2.sync(() -> D2.part(editor));
		Tree tree = D2.sync(() -> D2.controls(part, Tree.class).get(0));
		D2.moduleProject("d2-color-b");
		// A second module project is made so that the first module project is no longer d2-color.
		// The colours made through the wizard must still land in d2-color's style folder, as the
		// reads of c9a and c9b below show.
		assertNotSame(model, ProjectManager.getInstance().getFirstModuleModelProject(), "another module project is the first");
		for (String name : new String[] { "c9a", "c9b" }) {
			D2.run(() -> {
				// For c9b the first tree row is selected first, so the second colour is created
				// with a row selected and the first without.
				if (name.equals("c9b"))
					D2.select(tree.getItem(0));
				// The click is deferred so that this block can return while the wizard is open;
				// the wizard is then looked up by its title.
				D2.clickToolLater(part, "New palette color...");
			});
			Shell wizard = D2.awaitShell("New Palette Color");
			D2.run(() -> {
				D2.controls(wizard, Text.class).get(0).setText(name);
				D2.click(D2.button(wizard, "Finish"));
			});
			D2.waitFor(name + " in the tree", () -> D2.item(tree, name) != null);
		}
		PaletteColor a = (PaletteColor) D2.data(style.getFile("c9a.izistyle")), b = (PaletteColor) D2.data(style.getFile("c9b.izistyle"));
		D2.run(() -> {
			for (String name : new String[] { "c9a", "c9b" }) {
				D2.select(tree, name);
				Button member = D2.button(part, "Member of this palette: " + name);
				// In SWT, setSelection alone sends no event, so the checkbox is set first and the
				// click then delivers the Selection that the listeners react to.
				member.setSelection(true);
				D2.click(member);
			}
			assertTrue(palette.contains(a) && palette.contains(b));
			// The member made for b carries c9b as its prop name.
			assertEquals("c9b", palette.getMember(b).getPropName(), "a member is named after its colour");
			D2.select(tree, "c9a");
			Button member = D2.button(part, "Member of this palette: c9a");
			assertTrue(member.getSelection());
			member.setSelection(false);
			D2.click(member);
			assertFalse(palette.contains(a));
			var history = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
			// Undo goes through the workbench operation history with this editor's undo context,
			// and the latest operation there is the removal of c9a.
			history.undo((org.eclipse.core.commands.operations.IUndoContext) editor.getUndoContext(), null, null);
			assertTrue(palette.contains(a), "undo restores the member");
			// The palette still differs from its file by the two added members, so the editor is
			// dirty until the save.
			assertTrue(editor.isDirty());
			editor.doSave(null);
			assertFalse(editor.isDirty());
			// Clear acts on the row selected last, c9a. Coming after the save, it makes the editor
			// dirty again for the check below.
			D2.click(D2.button(part, "Clear"));
		});
		String saved = D2.content(file);
		// The file saved before Clear names both colours by their reference prop names.
		assertTrue(saved.contains(a.getReferencePropName()) && saved.contains(b.getReferencePropName()), saved);
		// After Clear, the text of c9a's first value column starts with "(".
		D2.waitFor("the cleared value in the tree", () -> D2.item(tree, "c9a").getText(1).startsWith("("));
		D2.run(() -> {
			assertTrue(editor.isDirty(), "a light value changed in the details");
			// Saving the palette editor must also write c9a's own file, which then has no light
			// value.
			editor.doSave(null);
		});
		assertFalse(D2.content(style.getFile("c9a.izistyle")).contains("light"), "the cleared light value saved");
	}

	/** D2-J10: a colour changed in the palette's details and closed without saving is as its file when the palette is opened again. */
	@Test
	void colorsChangedAndClosedWithoutSavingAreDiscarded() throws Exception {
		IFile file = style.getFile("p14.izistyle");
		D2.writeFile(file, new EditorPalette(Atom.DATA_CONTAINER));
		color("bark", 0x8B5A2B);
		PaletteEditor editor = D2.sync(() -> (PaletteEditor) D2.openEditor(file));
		D2.run(() -> {
			Composite part = D2.part(editor);
			D2.select(D2.controls(part, Tree.class).get(0), "bark");
			D2.click(D2.button(part, "Clear"));
			assertTrue(editor.isDirty());
			// closeEditor with false closes without saving and without asking.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeEditor(editor, false);
		});
		PaletteEditor again = D2.sync(() -> (PaletteEditor) D2.openEditor(file));
		// Reopening must read bark from its file again: its light is still a ColorProp, and the
		// new editor is clean with nothing to undo.
		assertInstanceOf(ColorProp.class, ((PaletteColor) D2.data(style.getFile("bark.izistyle"))).getSchemeValue("light"));
		D2.run(() -> {
			assertFalse(again.isDirty());
			assertFalse(PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().canUndo((org.eclipse.core.commands.operations.IUndoContext) again.getUndoContext()));
		});
	}

	@Test
	void colorEditorPointsClearsAndRefusesItself() throws Exception {
		// c10base is the colour to point at; c10 is the colour being edited.
		PropCnr base = color("c10base", 0x00FF00);
		IFile file = style.getFile("c10.izistyle");
		PaletteColor color = (PaletteColor) color("c10", 0x0000FF);
		IEditorPart editor = D2.sync(() -> D2.openEditor(file));
		Composite part = D2.sync(() -> D2.part(editor));
		// Pointing c10 at itself comes first and must leave its light a plain ColorProp. Pointing
		// at c10base then turns the light into a ColorReference.
		for (String target : new String[] { "c10", "c10base" }) {
			D2.run(() -> D2.clickLater(part, "Points at..."));
			Shell dialog = D2.awaitShell("Select the palette color to point at");
			D2.run(() -> {
				D2.select(D2.controls(dialog, Tree.class).get(0), target);
				D2.click(D2.button(dialog, "OK"));
			});
			// The assertion waits until the dialog is gone, because the choice is applied when OK
			// is pressed.
			D2.waitFor("the dialog to close", dialog::isDisposed);
			assertInstanceOf((Class<?>) (target.equals("c10") ? ColorProp.class : ColorReference.class), color.getSchemeValue("light"), "pointing at itself is refused");
		}
		// The reference holds c10base's reference prop name.
		assertEquals(base.getReferencePropName(), ((ColorReference) color.getSchemeValue("light")).getReference());
		D2.run(() -> {
			// The light row's label is the one whose text starts with "points at". It shows the
			// resolved target, #00FF00 for c10base's 0x00FF00.
			Label light = D2.controls(part, Label.class).stream().filter(l -> l.getText().startsWith("points at")).findFirst().orElseThrow();
			assertTrue(light.getText().contains("= #00FF00"), light.getText());
			D2.click(D2.button(part, "Clear"));
			// Clear removes the light value entirely (getSchemeValue gives null), and the same
			// label switches to "(undefined)".
			assertNull(color.getSchemeValue("light"));
			assertTrue(light.getText().startsWith("(undefined)"), light.getText());
			((org.eclipse.ui.ISaveablePart) editor).doSave(null);
		});
		// After the save, the file no longer mentions light.
		assertFalse(D2.content(file).contains("light"), D2.content(file));
	}

	@Test
	void designerPaletteResolvesUnderTheSavedFamilyAndBroadcastsChanges() throws Exception {
		// primary is written with no values of its own, so the entries resolved for it come from
		// the family preference.
		PaletteColor primary = (PaletteColor) D2.writeFile(style.getFile("primary.izistyle"), new EditorPaletteColor(Atom.DATA_CONTAINER));
		AtomicInteger changes = new AtomicInteger();
		Runnable listener = changes::incrementAndGet;
		// The listener counts broadcasts. It is removed, and the family reset to its default, in
		// finally so that later tests see the default family.
		DesignerPalette.addListener(listener);
		var store = Activator.getInstance().getPreferenceStore();
		try {
			assertEquals("#1E6FD9", DesignerPalette.resolveEntry(primary, "light").getColor().getString());
			// The resolved colour follows the preference as soon as the preference is set, with no
			// other call.
			store.setValue(DesignerPalette.PREF_FAMILY, "soft");
			assertEquals("#6A8CAF", DesignerPalette.resolveEntry(primary, "light").getColor().getString());
			assertEquals("#8FB0D0", DesignerPalette.resolveEntry(primary, "dark").getColor().getString());
			// Adding a dark value of its own must override the family's dark and trigger at least
			// one broadcast.
			D2.run(() -> primary.addProp(new ColorProp(Atom.get("dark"), new GColor(0x102030, false))));
			D2.waitFor("the palette change broadcast", () -> changes.get() > 0);
			// #102030 is the 0x102030 just added.
			assertEquals("#102030", DesignerPalette.resolveEntry(primary, "dark").getColor().getString());
		} finally {
			store.setToDefault(DesignerPalette.PREF_FAMILY);
			DesignerPalette.removeListener(listener);
		}
	}

	@Test
	void paletteColorsShowSwatchesAndValuesInTheTree() throws Exception {
		IFile file = style.getFile("p12.izistyle");
		D2.writeFile(file, new EditorPalette(Atom.DATA_CONTAINER));
		PropCnr red = color("c12red", 0xFF0000);
		EditorPaletteColor follow = new EditorPaletteColor(Atom.DATA_CONTAINER);
		// c12follow's light is a reference to c12red, not a colour of its own.
		follow.addProp(new ColorReference(Atom.get("light"), red.getReferencePropName()));
		D2.writeFile(style.getFile("c12follow.izistyle"), follow);
		PaletteEditor editor = D2.sync(() -> (PaletteEditor) D2.openEditor(file));
		D2.run(() -> {
			Tree tree = D2.controls(D2.part(editor), Tree.class).get(0);
			TreeItem literal = D2.item(tree, "c12red"), pointing = D2.item(tree, "c12follow");
			// Column 1 shows light and column 2 dark. c12red has no dark, so its light appears in
			// parentheses; the referencing row shows the reference and the value it resolves to.
			assertEquals("#FF0000", literal.getText(1));
			assertEquals("(#FF0000)", literal.getText(2), "dark falls back to light");
			assertEquals("-> " + red.getReferencePropName() + " = #FF0000", pointing.getText(1));
			for (TreeItem item : new TreeItem[] { literal, pointing }) {
				// Both rows must show the same swatch colour, the literal one and the one reached
				// through the reference.
				ImageData swatch = item.getImage().getImageData();
				assertEquals(0xFF0000, rgb(swatch), item.getText());
			}
		});
	}

	@Test
	void renamingAColorFileRewritesItsReferences() throws Exception {
		PropCnr brand = color("c13brand", 0x336699);
		IFile file = style.getFile("p13.izistyle");
		EditorPalette palette = new EditorPalette(Atom.DATA_CONTAINER);
		palette.addProp(new ColorReference(Atom.get("brand"), brand.getReferencePropName()));
		EditorPaletteColor follow = new EditorPaletteColor(Atom.DATA_CONTAINER);
		// The follower's light is a GColor holding a reference, while the palette uses a
		// ColorReference prop; both kinds must be rewritten.
		follow.addProp(new ColorProp(Atom.get("light"), GColor.ofRef(brand.getReferencePropName())));
		PropCnr loaded = D2.writeFile(file, palette), follower = D2.writeFile(style.getFile("c13follow.izistyle"), follow);
		PaletteEditor editor = D2.sync(() -> (PaletteEditor) D2.openEditor(file));
		IFile followFile = style.getFile("c13follow.izistyle");
		// The stamp is taken before the move, so a later change proves the follower's file was
		// rewritten on disk.
		long stamp = followFile.getModificationStamp();
		String oldRef = brand.getReferencePropName();
		// The move is given a relative path, so the file is renamed within the style folder.
		style.getFile("c13brand.izistyle").move(IPath.fromPortableString("c13primary.izistyle"), true, null);
		// The new reference is the old one with c13brand replaced by c13primary.
		String newRef = oldRef.replace("c13brand", "c13primary");
		D2.waitFor("the palette's reference rewritten", () -> newRef.equals(((ColorReference) loaded.getProp("brand")).getReference()));
		assertEquals(newRef, ((ColorProp) follower.getProp("light")).getColor().getRef());
		D2.waitFor("the follower saved", () -> followFile.getModificationStamp() != stamp);
		// Loading the follower's file afresh checks that the rewrite reached the file, not only
		// the loaded object.
		PropCnr reloaded = (PropCnr) Activator.fileToData(Activator.loadPropertiesFile(followFile));
		assertEquals(newRef, ((ColorProp) reloaded.getProp("light")).getColor().getRef(), "after a reload");
		// The open palette's reference is rewritten in memory but its file is not saved: the file
		// still holds the old name and the editor is dirty.
		assertTrue(D2.sync(editor::isDirty) && D2.content(file).contains(oldRef), "the open palette is left dirty, unsaved");
		// Renaming the follower colour must replace its row in the open editor's tree.
		followFile.move(IPath.fromPortableString("c13other.izistyle"), true, null);
		Tree tree = D2.sync(() -> D2.controls(D2.part(editor), Tree.class).get(0));
		D2.waitFor("the renamed color in the palette editor", () -> D2.item(tree, "c13other") != null && D2.item(tree, "c13follow") == null);
	}

	@Test
	void colorFilesAreNotPastedInThePaletteTree() throws Exception {
		color("coral", 0xFF7F50);
		// getParent gives the container of kelp's file, whose prop count must still be 1 after the
		// paste.
		PropCnr kelp = color("kelp", 0x3B7A57).getParent();
		style.getFolder("tints").create(true, true, null);
		IFile file = style.getFile("reefPalette.izistyle");
		D2.writeFile(file, new EditorPalette(Atom.DATA_CONTAINER));
		PaletteEditor editor = D2.sync(() -> (PaletteEditor) D2.openEditor(file));
		Tree tree = D2.sync(() -> D2.controls(D2.part(editor), Tree.class).get(0));
		// tints is an empty folder; the test waits until it appears as a row in the tree.
		D2.waitFor("tints in the tree", () -> D2.sync(() -> D2.item(tree, "tints")) != null);
		// The editor's pasteAction is read so that its enabled state can be checked row by row.
		IAction paste = D2.field(editor, "pasteAction");
		D2.run(() -> {
			D2.contextMenu(D2.item(tree, "coral"), "Copy");
			for (String row : new String[] { "tints", "kelp" }) {
				D2.select(tree, row);
				// After a colour is copied, paste must be disabled both on a folder row and on
				// another colour's row.
				assertFalse(paste.isEnabled(), row);
			}
			// run is called directly even though the action is disabled, with kelp selected last,
			// so the action itself must refuse. Neither kelp's file nor tints may change.
			paste.run();
			assertEquals(1, kelp.getPropCount(), "nothing pasted into the color's file");
		});
		assertEquals(0, style.getFolder("tints").members().length);
	}

	/**
	 * Reads the pixel at the centre of the image, e.g. (8,8) for a 16x16 swatch, maps it through
	 * the image's palette, and packs red, green and blue as 0xRRGGBB so that it compares with ints
	 * such as 0xFF0000.
	 */
	private static int rgb(ImageData data) {
		var rgb = data.palette.getRGB(data.getPixel(data.width / 2, data.height / 2));
		return rgb.red << 16 | rgb.green << 8 | rgb.blue;
	}
}
