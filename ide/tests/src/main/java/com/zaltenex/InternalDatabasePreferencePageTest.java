/*
 * Drives the internal database preference page in a real Preferences dialog. Stop and Start must
 * change both the state label and whether the Derby port accepts connections. An empty directory
 * must block OK, and the other settings must reach the preference store. The finally block
 * restores the store, so later tests keep the original Derby settings even when an assertion
 * fails.
 */
package com.zaltenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.jdbc.DBServerState;
import com.galvedor.jdbc.DerbyImpl;

import java.io.File;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(BehindTheGate.class)
class InternalDatabasePreferencePageTest {
	/** A-J6: the page stops and starts the Derby server, refuses an empty directory and stores the settings on OK. */
	@Test
	void pageStopsAndStartsDerbyAndStoresTheSettings() throws Exception {
		IPreferenceStore store = Activator.getInstance().getPreferenceStore();
		int port = store.getInt("db_port");
		JobsA.waitFor(() -> DerbyImpl.getServerState() == DBServerState.STARTED, "Derby");
		// Opened asynchronously so the modal dialog does not hold the test; the dialog is then
		// found by its title.
		JobsA.async(() -> PreferencesUtil.createPreferenceDialogOn(TestUI.shell(), "com.zaltenex.InternalDatabasePreferencePage", null, null).open());
		Shell shell = JobsA.awaitShell("Preferences");
		File dir = new File(System.getProperty("user.home"), "a6-db");
		try {
			JobsA.run(() -> {
				PreferenceDialog dialog = (PreferenceDialog) shell.getData();
				InternalDatabasePreferencePage page = (InternalDatabasePreferencePage) dialog.getSelectedPage();
				Composite c = (Composite) page.getControl();
				// Found by content, because the label's first word changes between Started and
				// Stopped.
				Label state = JobsA.find(c, Label.class, l -> l.getText().contains(" on port "));
				Button toggle = JobsA.find(c, Button.class, b -> JobsA.text(b).equals("Stop"));
				assertEquals("Started on port " + port, state.getText());
				JobsA.click(toggle);
				assertEquals("Stopped on port " + port, state.getText());
				// While stopped, the port must not accept a connection within two seconds.
				assertNotEquals(DBServerState.CONNECTABLE, DerbyImpl.isSocketConnectable("localhost", port, 2000, null));
				assertEquals("Start", toggle.getText());
				JobsA.click(toggle);
				assertEquals("Started on port " + port, state.getText());
				assertEquals(DBServerState.CONNECTABLE, DerbyImpl.isSocketConnectable("localhost", port, 2000, null));

				// An empty directory gives an error, makes the page invalid and makes OK fail, and
				// the stored directory keeps its old value.
				JobsA.field(c, "Directory:").setText("");
				assertEquals("Database directory must be given", page.getMessage());
				assertEquals(IMessageProvider.ERROR, page.getMessageType());
				assertFalse(page.isValid());
				assertFalse(page.performOk());
				assertNotEquals("", store.getString("db_dir"));

				JobsA.field(c, "Directory:").setText(dir.getPath());
				JobsA.field(c, "Address:").setText("127.0.0.1");
				assertNull(page.getMessage());
				// An invalid address only shows a message, and the page stays valid, so OK can
				// store it.
				JobsA.field(c, "Address:").setText("not_a_host!");
				assertEquals("Not a valid address or host name", page.getMessage());
				assertTrue(page.isValid());
				// The port spinner has no label, so it is found by type; port + 1 shows that the
				// new value is stored.
				JobsA.find(c, Spinner.class, (String) null).setSelection(port + 1);
				// The box starts checked, and one click makes the stored autostop false.
				JobsA.click(JobsA.find(c, Button.class, "Stop server when zalteNex stops"));
				assertTrue(page.performOk());
				assertEquals(dir.getPath(), store.getString("db_dir"));
				assertEquals("not_a_host!", store.getString("db_address"));
				assertEquals(port + 1, store.getInt("db_port"));
				assertFalse(store.getBoolean("db_autostop"));
				shell.close();
			});
		} finally {
			store.setToDefault("db_dir");
			store.setToDefault("db_address");
			store.setValue("db_port", port);
			store.setValue("db_autostop", true);
		}
	}
}
