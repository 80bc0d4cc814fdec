package com.zaltenex.run.prop;

import com.zaltenex.prop.editor.IPropEditorExtender;
import com.zaltenex.prop.editor.PKCS12IdentityPropEditor;
import com.galvedor.ILog;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.swt.IzMenu;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * Adds to the editor of an Android signing certificate the creation of a new one: a PKCS#12 key store with an RSA key
 * and a self-signed certificate made by the JDK's keytool. The debug certificate is made as the Android tools make
 * theirs (alias {@value #DEBUG_ALIAS}, password {@value #DEBUG_PASSWORD}); a release certificate takes the owner's
 * name and a password that the user keeps.
 */
public class CertificateExtender implements IPropEditorExtender<PKCS12IdentityPropEditor, PKCS12IdentityProp, byte[]>
{
	static final String DEBUG_ALIAS = "androiddebugkey", DEBUG_PASSWORD = "android", DEBUG_NAME = "CN=Android Debug,O=Android,C=US";
	static final String RELEASE_ALIAS = "release";

	private final boolean release;

	public CertificateExtender(boolean release)
	{
		this.release = release;
	}

	@Override
	public void extend(PKCS12IdentityPropEditor editor, IzMenu menu)
	{
		menu.add(release ? "Create release certificate..." : "Create debug certificate", null, e -> create(editor, ((MenuItem) e.widget).getParent().getShell()));
	}

	private void create(PKCS12IdentityPropEditor editor, Shell shell)
	{
		String title = release ? "Create release certificate" : "Create debug certificate";
		if (editor.getIdentity() != null && !MessageDialog.openConfirm(shell, title,
			"The certificate in use is replaced. Apps signed with it can then no longer be updated with apps signed with the new one.\n\nCreate a new certificate?"))
			return;
		String name = DEBUG_NAME, password = DEBUG_PASSWORD;
		if (release) {
			InputDialog owner = new InputDialog(shell, title, "Owner of the certificate (for instance CN=Jane Doe,O=Example Inc,C=SE):", "CN=", s -> distinguishedNameError(s));
			if (owner.open() != 0)
				return;
			name = owner.getValue().trim();
			InputDialog pass = new InputDialog(shell, title, "Password of the key store and key (at least 6 characters; keep it, the builder asks for it):", "",
				s -> s.length() < 6 ? "The password must have at least 6 characters" : null) {
				@Override
				protected int getInputTextStyle()
				{
					return super.getInputTextStyle() | SWT.PASSWORD;
				}
			};
			if (pass.open() != 0)
				return;
			password = pass.getValue();
		}
		try {
			editor.setIdentity(createKeyStore(release ? RELEASE_ALIAS : DEBUG_ALIAS, name, password));
		}
		catch (IOException e) {
			ILog.WARNING(CertificateExtender.class, title + " failed", e);
			MessageDialog.openError(shell, title, "The certificate could not be created: " + e.getMessage());
		}
	}

	/** @return the error of a distinguished name (attributes name=value separated by commas, a CN among them), or null */
	static String distinguishedNameError(String dn)
	{
		boolean cn = false;
		for (String part : dn.split(",")) {
			int eq = part.indexOf('=');
			if (eq <= 0 || part.substring(eq + 1).isBlank())
				return "Enter attributes as name=value separated by commas";
			cn |= part.substring(0, eq).trim().equalsIgnoreCase("CN");
		}
		return cn ? null : "The name must have a CN (common name) attribute";
	}

	/** @return the keytool command that makes a PKCS#12 key store with a 2048-bit RSA key valid for 30 years */
	static List<String> keytoolCommand(File keyStore, String alias, String name, String password)
	{
		return new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-noprompt",
			"-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048",
			"-validity", "10950", "-dname", name, "-storepass", password, "-keypass", password));
	}

	private static byte[] createKeyStore(String alias, String name, String password) throws IOException
	{
		File dir = Files.createTempDirectory("iz-cert").toFile();
		File keyStore = new File(dir, "certificate.p12");
		try {
			Process p = new ProcessBuilder(keytoolCommand(keyStore, alias, name, password)).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
			if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0 || !keyStore.isFile())
				throw new IOException("keytool failed" + (out.isEmpty() ? "" : ": " + out));
			return Files.readAllBytes(keyStore.toPath());
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted", e);
		}
		finally {
			keyStore.delete();
			dir.delete();
		}
	}
}
