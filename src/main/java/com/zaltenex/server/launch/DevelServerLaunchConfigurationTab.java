/*
 * Keeps one launch attribute, the path of the server configuration file, which the delegate reads
 * when launching. setDefaults points it at config.iiziServer in the default server directory,
 * initializeFrom copies it into the text field, and performApply writes the trimmed text back. The
 * field is typed in or filled from a file dialog, and isValid accepts only a path naming an
 * existing file.
 */
package com.zaltenex.server.launch;

import com.zaltenex.ApplicationUI;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The tab of a development server launch: the server configuration file ({@code .iiziServer}) the server runs with.
 */
public class DevelServerLaunchConfigurationTab extends AbstractLaunchConfigurationTab {
	/** The launch attribute holding the path of the server configuration file. */
	public static final String ATTR_CONFIG_FILE = "com.zaltenex.server.launch.configFile";
	/**
	 * Created in createControl, and read by initializeFrom, performApply and isValid, so those
	 * need createControl to have run first.
	 */
	private Text fileText;

	/**
	 * @return the directory the development server and its default configuration ({@code config.iiziServer}) are
	 *         in, {@code ~/.iizi/server}; it is created when missing
	 */
	public static File getDefaultServerDirectory() {
		File dir = new File(System.getProperty("user.home"), ".iizi" + File.separator + "server");
		// Creating the directory here lets the browse dialog and setDefaults both point into it on
		// a first run.
		dir.mkdirs();
		return dir;
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		new Label(composite, SWT.NONE).setText("&Server configuration file:");
		fileText = new Text(composite, SWT.BORDER);
		fileText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Each edit makes the dialog run isValid again, so the error message follows the typing.
		fileText.addListener(SWT.Modify, e -> updateLaunchConfigurationDialog());
		Button browse = new Button(composite, SWT.PUSH);
		browse.setText("&Browse...");
		browse.addListener(SWT.Selection, e -> {
			FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
			dialog.setFilterExtensions(new String[] { "*.iiziServer", "*.*" });
			File current = new File(fileText.getText());
			// The dialog opens beside the typed file when it exists; for an empty or mistyped path
			// it opens in the default server directory.
			dialog.setFilterPath((current.isFile() ? current.getParentFile() : getDefaultServerDirectory()).getPath());
			String path = dialog.open();
			// A null path means the dialog was canceled, and the field keeps its text.
			if (path != null)
				fileText.setText(path);
		});
		setControl(composite);
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute(ATTR_CONFIG_FILE, new File(getDefaultServerDirectory(), "config.iiziServer").getPath());
	}

	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		try {
			// A configuration without the attribute gives an empty field, which isValid then
			// rejects.
			fileText.setText(configuration.getAttribute(ATTR_CONFIG_FILE, ""));
		} catch (CoreException e) {
			setErrorMessage(e.getMessage());
		}
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		// Trimmed as isValid trims, so the stored path is the one that was checked.
		configuration.setAttribute(ATTR_CONFIG_FILE, fileText.getText().trim());
	}

	@Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		// isFile is false for a directory as well as for a missing path.
		boolean valid = new File(fileText.getText().trim()).isFile();
		setErrorMessage(valid ? null : "The server configuration file is not found");
		return valid;
	}

	@Override
	public String getName() {
		return "Server";
	}

	@Override
	public Image getImage() {
		return ApplicationUI.getInstance().getImage("server.png");
	}
}
