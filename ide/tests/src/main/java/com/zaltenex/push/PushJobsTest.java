/*
 * Opens the push notification property page on a module project, as the Properties dialog does,
 * and drives it without blocking through D2's UI helpers. The first test enables push, generates a
 * VAPID key pair through a message dialog, refuses a second pair, sets an FCM project row and
 * applies. It then checks that the private key reached the machine's secrets store under the name
 * the page showed, and that .iiziPush holds the public key and the project. Disabling push on a
 * reopened page must delete that file. The second test writes .iiziPush directly and checks that
 * the public key field shows the key read-only.
 */
package com.zaltenex.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.Activator;
import com.zaltenex.BehindTheGate;
import com.zaltenex.D2;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.push.prop.EditorPushProps;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.SecretsStores;
import com.galvedor.prop.StringProp;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Jobs D2-J19 and J20: the push notification property page and its VAPID public key field. */
@ExtendWith(BehindTheGate.class)
class PushJobsTest {
	/** Opens the page on a project as Project > Properties does. */
	private static Shell openPage(ModuleModel model) {
		// The dialog opens without blocking so the test can keep working on its shell; the page ID
		// is passed both as the page to show and as the only page in the filter.
		return D2.sync(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(D2.shell(), model.getProject(), PushPropertyPage.ID,
					new String[] { PushPropertyPage.ID }, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			return dialog.getShell();
		});
	}

	/** Clicks a button that opens a message dialog, checks its text starts as expected and answers it. */
	private static void answer(Shell shell, String button, String title, String start, String answer) throws Exception {
		// The click is posted with clickLater because the message dialog it opens is modal and is
		// answered in a separate step below.
		D2.run(() -> D2.clickLater(shell, button));
		Shell message = D2.awaitShell(title);
		D2.run(() -> {
			// Any label starting with the expected text passes, so start only needs to be a prefix
			// of the message.
			assertTrue(D2.controls(message, Label.class).stream().anyMatch(l -> l.getText().startsWith(start)), start);
			D2.click(D2.button(message, answer));
		});
	}

	private static String label(Shell shell, String start) {
		// Returns the first label text starting with start, or null when none does, which the
		// callers read as absence.
		return D2.sync(() -> D2.controls(shell, Label.class).stream().map(Label::getText).filter(t -> t.startsWith(start)).findFirst().orElse(null));
	}

	@Test
	void pushPageGeneratesKeysStoresThePrivateOneAndWritesThePushFile() throws Exception {
		ModuleModel model = D2.moduleProject("d2-push");
		IFile push = model.getProject().getFile(".iiziPush");
		Shell shell = openPage(model);
		D2.run(() -> {
			Button enable = D2.button(shell, "Enable Push Notification");
			// The selection is set before the click so the checkbox reads as ticked when the
			// page's handler runs.
			enable.setSelection(true);
			D2.click(enable);
		});
		// Before any key exists, the page reports the private key as missing from the secrets
		// store.
		assertTrue(label(shell, "missing from this machine's secrets store") != null);
		answer(shell, "Generate...", "Generate VAPID key pair", "A new VAPID key pair was generated.", "OK");
		Text publicKey = D2.sync(() -> D2.controls(D2.sheet(shell), Text.class).get(0));
		String key = D2.sync(publicKey::getText);
		// A public key of more than 80 characters shows that a pair was generated.
		assertTrue(key.length() > 80, key);
		answer(shell, "Generate...", "Generate VAPID key pair", "A VAPID key pair exists.", "Cancel");
		assertEquals(key, D2.sync(publicKey::getText), "a refused new pair keeps the key");
		// The store key is the text between the parentheses of that label; a label ending in (abc)
		// gives abc.
		String storeKey = label(shell, "stored in this machine's secrets store when you press OK (").replaceAll(".*\\((.*)\\)", "$1");
		D2.run(() -> {
			// setRow must answer null before the page is applied.
			assertNull(D2.setRow(D2.sheet(shell), D2.sheet(shell).getEditedProperties()[0], "fcmProject", "d2-fcm"));
			D2.click(D2.button(shell, "Apply and Close"));
		});
		// The private key is only put in the store on Apply and Close, as the label above
		// announced.
		assertTrue(SecretsStores.get().has(storeKey), storeKey);
		String saved = D2.content(push);
		assertTrue(saved.contains(key) && saved.contains("d2-fcm"), saved);

		Shell again = openPage(model);
		assertTrue(label(again, "in this machine's secrets store (" + storeKey) != null, "the stored key is found again");
		D2.run(() -> {
			Button enable = D2.button(again, "Enable Push Notification");
			enable.setSelection(false);
			// Disabling asks for confirmation in a modal dialog, so the click is posted later and
			// the dialog is awaited by its title.
			D2.clickLater(again, "Enable Push Notification");
		});
		Shell confirm = D2.awaitShell("Disable Push Notification for the app");
		D2.run(() -> D2.click(D2.button(confirm, "OK")));
		D2.run(() -> D2.click(D2.button(again, "Apply and Close")));
		assertFalse(push.exists(), "a disabled page deletes .iiziPush");
	}

	@Test
	void vapidPublicKeyFieldIsReadOnly() throws Exception {
		ModuleModel model = D2.moduleProject("d2-vapid");
		// The push file is written straight to disk holding only a public key, so the page must
		// load it rather than generate one.
		EditorPushProps props = new EditorPushProps(Atom.PUSH);
		props.addProp(new StringProp(Atom.get("VPubKey"), "BPublicKeyOfTheTest"));
		Activator.savePropertiesFile(props, model.getProject().getFile(".iiziPush"), new NullProgressMonitor());
		Shell shell = openPage(model);
		D2.run(() -> {
			PropCnr loaded = D2.sheet(shell).getEditedProperties()[0];
			Text field = D2.controls(D2.sheet(shell), Text.class).get(0);
			assertEquals("BPublicKeyOfTheTest", field.getText());
			assertFalse(field.getEditable(), "only Generate sets the key");
			// Setting the same container again refreshes the sheet, which must not make the field
			// editable.
			D2.sheet(shell).setEditedProperties(new PropCnr[] { loaded });
			assertFalse(field.getEditable(), "a refreshed sheet keeps it read-only");
			// The presence of the push file alone shows as push enabled.
			assertTrue(D2.button(shell, "Enable Push Notification").getSelection());
			shell.close();
		});
	}
}
