/*
 * Tests the designer's machine translation and its free trial against a LocalTranslationService
 * that is started for the whole class and accepts KEY. configure() drives a translator's key
 * dialog, first with a wrong key and then with KEY; the two key-dialog tests share it and check
 * only the wording of each refusal. The trial test adds two English texts to a new project, gives
 * only GoogleTranslate a key, and sets its used count two below the free limit. Translating both
 * texts then ends the trial, and the test checks what that end switches off.
 */
package com.zaltenex.translate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.Activator;
import com.zaltenex.BehindTheGate;
import com.zaltenex.D2;
import com.zaltenex.WorkspaceProperties;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.text.TextTableEditor;
import com.zaltenex.text.prop.EditorTextTable;
import com.zaltenex.translate.google.GoogleTranslate;
import com.zaltenex.translate.microsoft.AzureCognitiveServices;
import com.galvedor.prop.Atom;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.text.KString;
import com.galvedor.translate.LocalTranslationService;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Jobs D2-J1 … J3: the translation engine with its free trial, and the key dialogs, against the local service. */
@ExtendWith(BehindTheGate.class)
class TranslationJobsTest {
	private static final String KEY = "d2-local-key";
	private static LocalTranslationService service;

	@BeforeAll
	static void startService() throws Exception {
		service = new LocalTranslationService(KEY, 0);
		service.setProperties();
	}

	@AfterAll
	static void stopService() {
		// Runs once, after the last test of the class.
		service.close();
	}

	/** Configures a translator through its key dialog: a wrong key is refused, the service's key stored. */
	private static String configure(IEditorTranslator translator, String title, Class<?> settingsOf) throws Exception {
		PropCnr settings = WorkspaceProperties.getPropertyContainer(settingsOf);
		// The stored key is removed first, so the dialog starts without one and the check that a
		// refused key is not stored means something.
		TranslatorKeySettings.removeKey(settings);
		AtomicReference<Boolean> configured = new AtomicReference<>();
		// configure() blocks in its dialog, so it is started through asyncExec and its result is
		// put into configured; the test thread then finds the dialog by its title.
		D2.run(() -> D2.shell().getDisplay().asyncExec(() -> configured.set(translator.configure(D2.shell()))));
		Shell dialog = D2.awaitShell(title);
		D2.run(() -> {
			D2.controls(dialog, Text.class).get(0).setText("wrong-key");
			D2.click(D2.button(dialog, "Validate"));
		});
		// Answers the message box of the refused key; its text is returned for the caller to
		// check.
		String refusal = D2.answerMessageBox();
		D2.run(() -> {
			assertNull(TranslatorKeySettings.getKey(settings), "a refused key is not stored");
			// OK stays disabled until a key has been validated.
			assertFalse(D2.button(dialog, "OK").isEnabled());
			D2.controls(dialog, Text.class).get(0).setText(KEY);
			D2.click(D2.button(dialog, "Validate"));
		});
		assertTrue(D2.answerMessageBox().contains("successful"));
		D2.run(() -> D2.click(D2.button(dialog, "OK")));
		// configured stays null until configure() returns, which happens once the dialog closes.
		D2.waitFor("the dialog to close", () -> configured.get() != null);
		assertTrue(configured.get());
		assertEquals(KEY, TranslatorKeySettings.getKey(settings));
		// A successful validation leaves a languages setting that contains fr.
		assertTrue(settings.getString("languages").contains("fr"), settings.getString("languages"));
		assertNull(translator.getReadyState());
		return refusal;
	}

	@Test
	void googleKeyDialogValidatesTheKeyWithTheService() throws Exception {
		String refusal = configure(new GoogleTranslate(), "Google Translate Settings", GoogleTranslate.class);
		assertTrue(refusal.startsWith("Key verification failed") && refusal.contains("API key not valid"), refusal);
	}

	@Test
	void azureKeyDialogValidatesTheKeyWithTheService() throws Exception {
		String refusal = configure(new AzureCognitiveServices(), "Azure Cognitive Services Settings", AzureCognitiveServices.class);
		assertTrue(refusal.contains("verification failed") && refusal.contains("invalid subscription key"), refusal);
	}

	/** Presses Translate in the text table editor and answers the question it asks, if any. */
	private static void translate(TextTableEditor editor, String answer) throws Exception {
		D2.run(() -> D2.clickToolLater(D2.part(editor), "Translate missing texts"));
		// A null answer means no question is expected, for a run in which a translator handles fr.
		if (answer != null) {
			Shell question = D2.awaitShell("Translate");
			D2.run(() -> {
				String text = D2.controls(question, org.eclipse.swt.widgets.Label.class).stream().map(l -> l.getText())
						.filter(t -> t.contains("cannot be translated")).findFirst().orElseThrow();
				// The count is 2 because both hello and bye are missing in fr, and no keyed engine
				// can translate them.
				assertTrue(text.startsWith("2 text(s) cannot be translated: no translator handles the languages."), text);
				D2.click(D2.button(question, answer));
			});
		}
	}

	@Test
	void textTableTranslatesMissingTextsUntilTheTrialEnds() throws Exception {
		ModuleModel model = D2.moduleProject("d2-translate", "en", "fr");
		IFile frFile = model.getProject().getFile(ModuleModel.MODULE_FOLDER + "/text/texts_fr.izitext");
		EditorTextTable en = (EditorTextTable) D2.data(model.getProject().getFile(ModuleModel.MODULE_FOLDER + "/text/texts.izitext"));
		EditorTextTable fr = (EditorTextTable) D2.data(frFile);
		D2.run(() -> {
			en.addProp(new KStringProp(Atom.get("hello"), new KString(KString.Type.PLAIN, "Hello", false)));
			en.addProp(new KStringProp(Atom.get("bye"), new KString(KString.Type.PLAIN, "Bye", false)));
		});
		IPreferenceStore store = Activator.getInstance().getPreferenceStore();
		String google = GoogleTranslate.class.getName();
		// The trial must already be armed for GoogleTranslate before any translation.
		assertTrue(TranslationTrial.isArmed(store, google), "the first start arms the trial");
		TranslatorKeySettings.removeKey(WorkspaceProperties.getPropertyContainer(AzureCognitiveServices.class));
		// Azure has no key and GoogleTranslate has KEY, so only GoogleTranslate can translate
		// later.
		TranslatorKeySettings.setKey(WorkspaceProperties.getPropertyContainer(GoogleTranslate.class), KEY);
		TextTableEditor editor = D2.sync(() -> (TextTableEditor) D2.openEditor(frFile));

		translate(editor, "Yes");  // the engine started without keys; Yes opens its configuration
		Shell engines = D2.awaitShell("Translation Engines");
		// OK closes the engines configuration; the test waits until it is disposed before changing
		// the count.
		D2.run(() -> D2.click(D2.button(engines, "OK")));
		D2.waitFor("the configuration to close", engines::isDisposed);
		// The count is set to the free limit minus 2, so the two texts reach the limit exactly:
		// with a limit of 1000, the count goes 998, 999, 1000.
		store.setValue(TranslationTrial.countKey(google), TranslationTrial.getFreeTranslations() - 2);
		// No question is expected this time, since GoogleTranslate now has a key.
		translate(editor, null);
		D2.waitFor("both translations", () -> fr.getTextProp("hello") != null && fr.getTextProp("bye") != null);
		// The local service's answer puts the target language in brackets before the source text.
		assertEquals("[fr] Hello", fr.getTextProp("hello").getKString().getRawString());
		assertFalse(fr.getTextProp("bye").isUserValidated(), "a machine translation awaits review");
		assertTrue(fr.isEntryVerificationEnabled());
		String trial = D2.answerMessageBox();
		assertTrue(trial.startsWith("Translation Engines Trial: The first 1000 free translations have been used."), trial);
		assertFalse(TranslationTrial.isArmed(store, google));
		// Ending the trial empties the translators setting and removes the GoogleTranslate key.
		assertEquals("", store.getString(EditorTranslationEngine.TRANSLATORS_KEY), "the trial's end switches the translators off");
		assertNull(TranslatorKeySettings.getKey(WorkspaceProperties.getPropertyContainer(GoogleTranslate.class)));

		D2.run(() -> {
			// With both texts gone and no translator left, translating again must ask the
			// question, which is answered No.
			fr.removeProp2("hello");
			fr.removeProp2("bye");
		});
		translate(editor, "No");
		D2.closeEditors();
	}
}
