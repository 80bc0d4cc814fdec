/*
 * Offers a one-page wizard that proposes an unused .iiziServer file in the default server
 * directory, checks the typed path on every edit, and on finish writes a default configuration
 * there and shows it in ServerConfigView. The page's text field is the only state shared between
 * the page and performFinish. createDefault and validate are static and need no wizard instance.
 */
package com.zaltenex.server;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;
import com.zaltenex.server.config.EditorServerConfigEnvProps;
import com.zaltenex.server.config.EditorServerSettings;
import com.zaltenex.server.config.EditorWebServerPortConfig;
import com.zaltenex.server.launch.DevelServerLaunchConfigurationTab;
import com.galvedor.prop.Atom;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.xml.transform.TransformerException;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Creates a server configuration file ({@code .iiziServer}) with the default settings and opens it in the server
 * configuration view.
 */
public class NewServerConfigWizard extends Wizard implements INewWizard {
	/**
	 * The page name is derived from it, giving the class name followed by ".page1".
	 */
	public static final String WIZARD_ID = NewServerConfigWizard.class.getName();
	/**
	 * Used for the check in validate, the browse filter, the names unusedFile proposes and
	 * ServerConfigView's open dialog.
	 */
	static final String EXTENSION = ".iiziServer";
	/**
	 * Created in createControl and read in performFinish, so finishing assumes the page control
	 * exists.
	 */
	private Text fileText;

	public NewServerConfigWizard() {
		setWindowTitle("New Server Configuration");
		setDefaultPageImageDescriptor(ImageRegistry.getInstance().get("large/new_server.png"));
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// The file is chosen on the page, outside the workspace as well.
	}

	/**
	 * Write a server configuration with the default settings: the environment "default", the default one, and an
	 * unsecured web server port 8080.
	 */
	public static void createDefault(File file) throws IOException, TransformerException {
		EditorServerSettings settings = new EditorServerSettings(Atom.SETTINGS);
		settings.setString("$descr", "Development server");
		settings.setString("$defaultConfigEnv", "default");
		EditorServerConfigEnvProps env = new EditorServerConfigEnvProps(Atom.get("default"));
		env.setString("$descr", "Default environment");
		settings.addProp2(env);
		EditorWebServerPortConfig http = new EditorWebServerPortConfig(Atom.get("http"));
		http.setInt("port", 8080);
		http.setBool("secure", false);
		settings.addProp2(http);
		// getAbsoluteFile gives a bare name such as "a.iiziServer" the working directory as
		// parent; the parent is null only for a root path.
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null)
			Files.createDirectories(dir.toPath());
		// Files.write with no options creates the file or truncates an existing one.
		Files.write(file.toPath(), Activator.createInputData(settings));
		settings.dispose();
	}

	@Override
	public void addPages() {
		addPage(new WizardPage(WIZARD_ID + ".page1") {
			{
				setTitle("New Server Configuration");
				setDescription("Enter the file of the server configuration.");
			}

			@Override
			public void createControl(Composite parent) {
				Composite composite = new Composite(parent, SWT.NONE);
				composite.setLayout(new GridLayout(3, false));
				new Label(composite, SWT.NONE).setText("&File:");
				fileText = new Text(composite, SWT.BORDER);
				fileText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				// Set before the Modify listener is attached, so this value is not validated;
				// unusedFile already returns a name ending with EXTENSION that does not exist.
				fileText.setText(unusedFile().getPath());
				fileText.addListener(SWT.Modify, e -> {
					// Trimmed here and in performFinish, so the file that is checked is the file
					// that is written.
					String error = validate(new File(fileText.getText().trim()));
					setErrorMessage(error);
					setPageComplete(error == null);
				});
				Button browse = new Button(composite, SWT.PUSH);
				browse.setText("&Browse...");
				browse.addListener(SWT.Selection, e -> {
					FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
					dialog.setFilterExtensions(new String[] { "*" + EXTENSION });
					dialog.setFilterPath(DevelServerLaunchConfigurationTab.getDefaultServerDirectory().getPath());
					String path = dialog.open();
					if (path != null)
						fileText.setText(path.endsWith(EXTENSION) ? path : path + EXTENSION);
				});
				setControl(composite);
			}
		});
		Activator.checkEnabledOrStarting(getShell(), this);
	}

	/** @return config.iiziServer in the default server directory, else config1.iiziServer ... */
	private static File unusedFile() {
		File dir = DevelServerLaunchConfigurationTab.getDefaultServerDirectory();
		File file = new File(dir, "config" + EXTENSION);
		// Tries config.iiziServer, then config1, config2 and so on until a name does not exist.
		for (int i = 1; file.exists(); i++)
			file = new File(dir, "config" + i + EXTENSION);
		return file;
	}

	/** @return why a new configuration cannot be written to the file, null when it can */
	static String validate(File file) {
		// The length check rejects a name that is only ".iiziServer", which would end with the
		// extension but have nothing before it.
		if (!file.getName().endsWith(EXTENSION) || file.getName().length() == EXTENSION.length())
			return "The file name must end with " + EXTENSION;
		if (file.exists())
			return "The file exists already";
		return null;
	}

	@Override
	public boolean performFinish() {
		File file = new File(fileText.getText().trim());
		try {
			createDefault(file);
		} catch (IOException | TransformerException | RuntimeException e) {
			Activator.openError(getShell(), "New Server Configuration", "The server configuration file '" + file + "' cannot be created.", e);
			return false;
		}
		// Reached only after the file has been written.
		ServerConfigView.show(file);
		return true;
	}
}
