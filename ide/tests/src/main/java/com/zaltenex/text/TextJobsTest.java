/*
 * Drives the text-table features as a user does, in one module project with English and French
 * tables that project() builds once for the whole class. Each test works real dialogs and editors,
 * then checks the EditorTextTable models and the files on disk. edit() is the common way to change
 * a cell: through the viewer's own cell editor, not the model. close() runs after every test, so
 * the next test starts with no editor open. The tests share the static model and folder, so texts
 * one test leaves in the tables can be seen by a later test. JUnit's default method order is
 * deterministic but is not the source order.
 */
package com.zaltenex.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.D2;
import com.zaltenex.jface.TooltipTableViewer;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.prop.Atom;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropErrorItemValue;
import com.galvedor.prop.TextTable;
import com.galvedor.text.KString;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Jobs D2-J4 … J6: text tables and texts. */
@ExtendWith(BehindTheGate.class)
class TextJobsTest {
	private static ModuleModel model;
	private static IFolder texts;

	@BeforeAll
	static void project() throws Exception {
		// Project "d2-text" with languages en and fr. The tests rely on it holding
		// text/texts.izitext and its derived text/texts_fr.izitext.
		model = D2.moduleProject("d2-text", "en", "fr");
		// The folder under the module folder where the tables live; getFile calls below resolve
		// against it.
		texts = model.getProject().getFolder(ModuleModel.MODULE_FOLDER + "/text");
	}

	@AfterEach
	void close() {
		// Runs after every test, also after a failed assertion, so an editor left open, possibly
		// dirty, does not carry over into the next test.
		D2.closeEditors();
	}

	@Test
	void newTextTableWizardWritesADerivedTableAndRefusesItsBaseLanguage() throws Exception {
		// The wizard's first page takes the table name and its second page the language and base
		// table; the block below works on the dialog's shell.
		WizardDialog dialog = D2.openWizard(new NewTextTableWizard(), model.getProject());
		D2.run(() -> {
			Shell shell = dialog.getShell();
			// The first Text is the table name; finishing writes it as texts_de.izitext, which is
			// checked below.
			D2.controls(shell, Text.class).get(0).setText("texts_de");
			D2.click(D2.button(shell, "Next >"));
			Combo language = D2.controls(shell, Combo.class).get(0), base = D2.controls(shell, Combo.class).get(1);
			// x1 is not a listed language, so the page shows an error until a valid one is
			// entered.
			language.setText("x1");
			assertTrue(dialog.getCurrentPage().getErrorMessage().startsWith("Select or enter a language"));
			base.select(base.indexOf("text/texts (en)"));
			// In SWT a programmatic select() sends no Selection event, so one is sent by hand for
			// the page to notice the new base.
			base.notifyListeners(SWT.Selection, new Event());
			language.setText("English (en)");
			// en is the language of the chosen base table, and the wizard refuses a table that
			// translates into its own base's language.
			assertEquals("The table translates \"text/texts\", which has the same language", dialog.getCurrentPage().getErrorMessage());
			language.setText("German (de)");
			D2.controls(shell, Text.class).get(1).setText("German texts");
			// With a valid language, a base and a description there is no error, so Finish may be
			// pressed.
			assertNull(dialog.getCurrentPage().getErrorMessage());
			D2.click(D2.button(shell, "Finish"));
			assertTrue(shell.isDisposed());
		});
		IFile file = texts.getFile("texts_de.izitext");
		// The model may not know the new file at once, so the checks wait until D2.data returns a
		// table for it.
		D2.waitFor("texts_de in the module", () -> D2.data(file) != null);
		EditorTextTable table = (EditorTextTable) D2.data(file);
		assertEquals("de", table.getLanguageCode());
		assertEquals("German texts", table.getString(Atom.DESCR.getAtomName()));
		// The base is kept as the reference name text/texts, the same string the saved file must
		// contain.
		assertEquals("text/texts", ((TextTable) table.getBaseTextTable()).getReferencePropName());
		assertTrue(D2.content(file).contains("text/texts"), D2.content(file));
	}

	/** Edits a cell as a user does: opens its editor, types and presses Enter. */
	private static void edit(TextTableEditor editor, Object row, int column, String value) throws Exception {
		// viewer is a private field of the editor; the open cell editor's Text is a child control
		// of the viewer's table.
		TooltipTableViewer viewer = D2.field(editor, "viewer");
		viewer.editElement(row, column);
		// The first visible Text under the table is taken as the open cell editor; orElseThrow
		// fails the test if none opened.
		Text text = D2.controls(viewer.getTable(), Text.class).stream().filter(Text::isVisible).findFirst().orElseThrow();
		text.setText(value);
		// SWT sends DefaultSelection on Enter in a Text, so the cell editor applies the value as
		// if typed.
		text.notifyListeners(SWT.DefaultSelection, new Event());
	}

	@Test
	void textTableEditorAddsEditsAndRenamesTextsInEveryLanguage() throws Exception {
		IFile file = texts.getFile("texts.izitext");
		EditorTextTable en = (EditorTextTable) D2.data(file), fr = (EditorTextTable) D2.data(texts.getFile("texts_fr.izitext"));
		// Sets the KString type to HTML before the editor opens; the markup checks below depend on
		// HTML parsing.
		KStringStyledText.setLastKStringType(KString.Type.HTML);
		TextTableEditor editor = D2.sync(() -> (TextTableEditor) D2.openEditor(file));
		// The tool is clicked through clickToolLater and its dialog is then awaited by title
		// outside run.
		D2.run(() -> D2.clickToolLater(D2.part(editor), "New text ID..."));
		Shell input = D2.awaitShell("New text ID");
		D2.run(() -> {
			Text id = D2.controls(input, Text.class).get(0);
			id.setText("1st");
			// The second Text shows the validation message for the ID; a leading digit is refused.
			assertEquals("A text ID must start with a letter or '_'", D2.controls(input, Text.class).get(1).getText());
			id.setText("greet");
			D2.click(D2.button(input, "OK"));
		});
		// In edit calls, column 0 is the ID, 1 the English text and 2 the French text.
		D2.waitFor("the new text ID", () -> en.getTextProp("greet") != null);
		D2.run(() -> {
			KStringProp row = en.getTextProp("greet");
			edit(editor, row, 1, "<b>Hello</b>");
			edit(editor, row, 2, "<b>Bonjour");
			KStringProp bonjour = fr.getTextProp("greet");
			// An unclosed <b> is not dropped: the French prop keeps a PropErrorItemValue holding
			// the raw input.
			assertInstanceOf(PropErrorItemValue.class, bonjour.getPropError(null), "a text that does not parse is kept with its error");
			assertEquals("<b>Bonjour", ((PropErrorItemValue) bonjour.getPropError(null)).getInput());
			edit(editor, row, 2, "<b>Bonjour</b>");
			assertNull(bonjour.getPropError(null));
			// "a b" contains a space, which makes it an invalid ID, so the row keeps the ID greet.
			edit(editor, row, 0, "a b");
			assertNotNull(en.getTextProp("greet"), "an invalid ID is not taken");
			// Renaming moves the texts of both languages to the new ID.
			edit(editor, row, 0, "welcome");
			assertEquals("<b>Hello</b>", en.getTextProp("welcome").getKString().getRawString());
			assertEquals("<b>Bonjour</b>", fr.getTextProp("welcome").getKString().getRawString());
			// Undo through the workbench operation history with the editor's context reverts the
			// rename in every language, as the fr check shows.
			PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().undo((IUndoContext) editor.getUndoContext(), null, null);
			assertNotNull(fr.getTextProp("greet"), "undo renames back");
			editor.doSave(null);
			assertFalse(editor.isDirty());
			// Editing only the French column must make the editor dirty again, and the following
			// save must write the French file too.
			edit(editor, row, 2, "Salut");
			assertTrue(editor.isDirty(), "a text of another language");
			editor.doSave(null);
		});
		// Reads the saved files from disk, not the model.
		assertTrue(D2.content(file).contains("Hello") && D2.content(file).contains("greet"), D2.content(file));
		assertTrue(D2.content(texts.getFile("texts_fr.izitext")).contains("Salut"), "the derived table is saved");
	}

	/** D2-J5: a text of another language changed and closed without saving is as its file when the table is opened again. */
	@Test
	void otherLanguagesClosedWithoutSavingAreDiscarded() throws Exception {
		// The English table is changed and saved first, so the cider row exists before its French
		// cell is edited.
		IFile file = texts.getFile("texts.izitext"), frFile = texts.getFile("texts_fr.izitext");
		EditorTextTable en = (EditorTextTable) D2.data(file);
		TextTableEditor editor = D2.sync(() -> (TextTableEditor) D2.openEditor(file));
		D2.run(() -> {
			en.addProp(new KStringProp(Atom.get("cider"), new KString(KString.Type.PLAIN, "Cider", false)));
			editor.doSave(null);
		});
		TooltipTableViewer viewer = D2.field(editor, "viewer");
		// The row may show in the viewer later than the model change, so the lookup is repeated
		// through D2.sync until testFindItem finds it.
		D2.waitFor("the cider row", () -> D2.sync(() -> viewer.testFindItem(en.getTextProp("cider"))) != null);
		D2.run(() -> {
			edit(editor, en.getTextProp("cider"), 2, "Cidre");
			assertTrue(editor.isDirty());
			// Passing false to closeEditor closes without saving, which must drop the unsaved
			// French text.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeEditor(editor, false);
		});
		TextTableEditor again = D2.sync(() -> (TextTableEditor) D2.openEditor(file));
		// When reopened, fr must match its file: no cider text, no Cidre in column 2, not dirty,
		// nothing to undo.
		assertNull(((EditorTextTable) D2.data(frFile)).getTextProp("cider"));
		TooltipTableViewer shown = D2.field(again, "viewer");
		D2.run(() -> {
			assertFalse(((TableItem) shown.testFindItem(en.getTextProp("cider"))).getText(2).contains("Cidre"));
			assertFalse(again.isDirty());
			assertFalse(PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().canUndo((IUndoContext) again.getUndoContext()));
		});
	}

	@Test
	void kStringStyledTextMarksErrorsAndWritesAfterAPause() throws Exception {
		IFile file = texts.getFile("texts.izitext");
		EditorTextTable en = (EditorTextTable) D2.data(file);
		TextTableEditor editor = D2.sync(() -> (TextTableEditor) D2.openEditor(file));
		KStringProp prop = D2.sync(() -> {
			KStringProp p = new KStringProp(Atom.get("note"), new KString(KString.Type.HTML, "Note", false));
			en.addProp(p);
			return p;
		});
		KStringStyledText text = D2.sync(() -> {
			// A separate shell, child of D2.shell(), hosts the widget; it is disposed at the end
			// of the test.
			Shell shell = new Shell(D2.shell());
			KStringStyledText t = new KStringStyledText(shell, SWT.BORDER, editor, null);
			t.setKStringProp(prop, model);
			shell.open();
			t.setText("<i>Note");
			StyleRange[] ranges = t.getStyleRanges();
			// The unclosed <i> is an error, so the last style range must end at getCharCount, the
			// end of the text.
			assertTrue(ranges.length > 0 && ranges[ranges.length - 1].start + ranges[ranges.length - 1].length == t.getCharCount(), "the error is marked to the end");
			assertEquals("Note", prop.getKString().getRawString(), "not written while typing");
			return t;
		});
		// After the pause the unparsable input is written as the prop's error, not as its text.
		D2.waitFor("the error written after the pause", () -> prop.getPropError(null) instanceof PropErrorItemValue e && e.getInput().equals("<i>Note"));
		D2.run(() -> text.setText("<i>Note</i>"));
		D2.waitFor("the text written after the pause", () -> prop.getKString().getRawString().equals("<i>Note</i>") && prop.getPropError(null) == null);
		D2.run(() -> {
			// Undo reverts the last write, and the widget must show the previous input <i>Note
			// again.
			PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().undo((IUndoContext) editor.getUndoContext(), null, null);
			assertEquals("<i>Note", text.getText(), "undo reloads the widget");
			text.getShell().dispose();
		});
	}
}
