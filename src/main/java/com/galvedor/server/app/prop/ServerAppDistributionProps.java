package com.galvedor.server.app.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import java.io.File;
import java.util.Arrays;

/**
 * The distribution settings of an application ({@code .iiziApp}): name, registration (groupID, developerID,
 * registerApp, registeredAppID), the jar to make (destJar, jarSign, jarSeal ...), the other module projects it
 * includes (modules, comma separated) and its store pages.
 */
public class ServerAppDistributionProps extends PropCnr {
	private static final long serialVersionUID = 1L;
	/** The directory of the project the settings belong to, when known. */
	protected File projectDir;

	public ServerAppDistributionProps() {
	}

	public ServerAppDistributionProps(Atom atom) {
		super(atom);
	}

	/** @return the name of the application, or null */
	public String getName() {
		return getString(Atom.NAME);
	}

	/** @return the registered application id, "" when unset */
	public String getAppID() {
		return text("registeredAppID");
	}

	/** @return the group id, "" when unset */
	public String getGroupID() {
		return text("groupID");
	}

	/** @return the developer id, "" when unset */
	public String getDeveloperID() {
		return text("developerID");
	}

	/** @return whether the application is registered when distributed */
	public boolean doRegisterApp() {
		return getBool("registerApp", false);
	}

	/** @return whether the jar is signed */
	public boolean doJarSign() {
		return getBool("jarSign", false);
	}

	/** @return whether the jar is sealed */
	public boolean doJarSeal() {
		return getBool("jarSeal", false);
	}

	/** @return the URL of the application's App Store page, or null when unset */
	public String getAppStoreURL() {
		String s = text("appStoreURL");
		return s.isEmpty() ? null : s;
	}

	/** @return the URL of the application's Google Play page, or null when unset */
	public String getGooglePlayURL() {
		String s = text("googlePlayURL");
		return s.isEmpty() ? null : s;
	}

	/** @return the names of the other module projects included, without empty entries */
	public String[] getOtherModules() {
		return Arrays.stream(text("modules").split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
	}

	private String text(String name) {
		return getString(name, "").strip();
	}

	@Override
	public ServerAppDistributionProps clone() {
		try {
			return (ServerAppDistributionProps) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
