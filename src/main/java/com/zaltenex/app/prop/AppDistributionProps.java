/*
 * Holds application distribution settings edited in the designer and verifies them beyond the
 * server-side parent's checks. The project directory for resolving the destination Jar comes from
 * the loaded file or, failing that, from the assigned ModuleModel. verify appends errors and
 * warnings to the PropVerification covering app registration, Jar signing and sealing, the Jar
 * path, the Module list, the Google Maps key and the store URLs. trimStoreURLs strips surrounding
 * whitespace from the two store URLs. A designer object and a fixed tooltip layout are supplied
 * for the editor.
 */
package com.zaltenex.app.prop;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.jetty.BrowserGate;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropValidateException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.StringProp;
import com.galvedor.server.app.prop.ServerAppDistributionProps;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

public class AppDistributionProps extends ServerAppDistributionProps implements IPropDesigner, ITooltipPropList {

	/**
	 * Bound to this instance; clone gives each copy its own.
	 */
	private AppDistributionDesignerProp designer;
	private ModuleModel module; // if set, used as fallback for the project directory
    
	public AppDistributionProps()
	{
		designer = new AppDistributionDesignerProp(this);
	}

	public AppDistributionProps(Atom atom) {
		super(atom);
		designer = new AppDistributionDesignerProp(this);
	}

	public void setModule(ModuleModel module) {
		this.module = module;
	}
	
	/**
	 * projectDir is the parent's field. Once set, it takes precedence over module in
	 * getProjectDir.
	 */
	public void setLoadedFile(IFile loadedFile) {
		projectDir = loadedFile.getProject().getLocation().toFile();
	}

	/**
	 * Precedence is the loaded file's project, then module's project. With neither set it throws
	 * InternalError, which verify reaches for any non-empty Jar name.
	 */
	public File getProjectDir() {
		if (projectDir != null)
			return projectDir;
		if (module == null)
			throw new InternalError("ModuleModel is not st, cannot return project directory");
		return module.getProject().getLocation().toFile();
	}
	
	@Override
	public AppDistributionDesignerProp getDesigner() {
		return designer;
	}
	
	/**
	 * Clone
	 */
	@Override
	public AppDistributionProps clone() {
		AppDistributionProps clone = (AppDistributionProps)super.clone();
		clone.designer = new AppDistributionDesignerProp(clone); // linked to the cloned AppDistributionProps
		return clone;
	}
	
	/**
	 * Entries appear in this order in the tooltip, with spacers separating groups. The keys are
	 * the same ones verify reads and AppDistributionProps0 lists for editing.
	 */
	private static final List<TooltipItem> TOOLTIP_PROPERTY_LIST = List.of(
			TooltipItem.HEADER_IMAGE_DESCR_TYPE,
			// Property section
			TooltipItem.SEPARATOR,
			// General
			TooltipItem.newNormal("Name", Atom.NAME),
			TooltipItem.newNormal("Description", Atom.DESCR),//$NON-NLS-1$
			// Register
			TooltipItem.SPACER_8PX,
			TooltipItem.newNormal("Group ID", "groupID"),//$NON-NLS-1$
			TooltipItem.newNormal("Developer ID", "developerID"),//$NON-NLS-1$
			TooltipItem.newNormal("Register app", "registerApp"),//$NON-NLS-1$
			TooltipItem.newNormal("Registered App ID", "registeredAppID"),//$NON-NLS-1$
			// Jar
			TooltipItem.SPACER_8PX,
			TooltipItem.newNormal("Destination Jar", "destJar"),//$NON-NLS-1$
			TooltipItem.newNormal("Jar compression", "jarCompression"),//$NON-NLS-1$
			TooltipItem.newNormal("Jar sealing", "jarSeal"),//$NON-NLS-1$
			TooltipItem.newNormal("Jar obfuscation", "jarObfuscation"),//$NON-NLS-1$
			TooltipItem.newNormal("Jar signing", "jarSign"),//$NON-NLS-1$
			// Code
			TooltipItem.SPACER_8PX,
			TooltipItem.newNormal("Include app source", "includeAppSource"),//$NON-NLS-1$
			TooltipItem.newNormal("Include externals", "includeExternals"),//$NON-NLS-1$
			// Modules
			TooltipItem.SPACER_8PX,
			TooltipItem.newNormal("Include modules", "modules"),//$NON-NLS-1$
			// Google Maps key
			TooltipItem.SPACER_8PX,
			TooltipItem.newNormal("Google Maps app-key", "keyGoogleMaps"),//$NON-NLS-1$
			// Store URLs
			TooltipItem.SPACER_8PX,
			TooltipItem.newNormal("App Store URL", "appStoreURL"),//$NON-NLS-1$
			TooltipItem.newNormal("Google Play URL", "googlePlayURL")//$NON-NLS-1$
			);

	/**
	 * Requires "AIza" plus exactly 35 characters of the given class, 39 in total. matches() tests
	 * the whole string, so surrounding spaces fail.
	 */
	private static final Pattern GOOGLE_MAPS_KEY_PATTERN = Pattern.compile("AIza[0-9A-Za-z_-]{35}");

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return TOOLTIP_PROPERTY_LIST;
	}
	
	/**
	 * Verify properties unique for zaltenex (not in parent class)
	 */
	@Override
	public boolean verify(PropVerification pv) {
		// Verification by parent class
		if (!super.verify(pv))
			return false;
		// Registration
		boolean doRegisterApp = this.doRegisterApp();
		// Returns false only when the parent verification fails. Otherwise it returns true and
		// reports every problem through pv, so callers must inspect pv. Registration checks run
		// only when registerApp is on.
		if (doRegisterApp) {
			// Name
			StringProp pName = (StringProp)this.getProp(Atom.NAME,StringProp.class);
			// A missing property is reported against this container and its key, and a present but
			// empty one against the property itself. The same two forms are used throughout
			// verify.
			if (pName == null)
				pv.add(new PropVerificationError(this, Atom.NAME, PropVerificationError.Severity.ERROR, "Name", "Register app requires Name to be filled in"));
			else if (pName.getString().isEmpty())
				pv.add(new PropVerificationError("name", PropVerificationError.Severity.ERROR, "Name", (GProp)pName, "Register app requires Name to be filled in"));
			// Description
			StringProp pDescr = (StringProp)this.getProp(Atom.DESCR,StringProp.class);
			if (pDescr == null)
				pv.add(new PropVerificationError(this, Atom.DESCR, PropVerificationError.Severity.ERROR, "Description", "Register app requires Description to be filled in"));
			else if (pDescr.getString().isEmpty())
				pv.add(new PropVerificationError("descr", PropVerificationError.Severity.ERROR, "Description", (GProp)pDescr, "Register app requires Description to be filled in"));
			// Group ID or developer ID
			String groupID = this.getGroupID();
			String developerID = this.getDeveloperID();
			// Either ID suffices. With both empty each field gets an error, and the Jar checks in
			// the else branch are skipped.
			if (groupID.isEmpty() && developerID.isEmpty()) { 
				String key = "groupID";
				StringProp pGroupID = (StringProp)this.getProp(key,StringProp.class);
				if (pGroupID == null)
					pv.add(new PropVerificationError(this, key, PropVerificationError.Severity.ERROR, "Group ID", "Register app requires Group ID or Developer ID to be filled in"));
				else
					pv.add(new PropVerificationError("grp", PropVerificationError.Severity.ERROR, "Group ID", (GProp)pGroupID, "Register app requires Group ID or Developer ID to be filled in"));
				key = "developerID";
				StringProp pDeveloperID = (StringProp)this.getProp(key,StringProp.class);
				if (pDeveloperID == null)
					pv.add(new PropVerificationError(this, key, PropVerificationError.Severity.ERROR, "Developer ID", "Register app requires Group ID or Developer ID to be filled in"));
				else
					pv.add(new PropVerificationError("dev", PropVerificationError.Severity.ERROR, "Developer ID", (GProp)pDeveloperID, "Register app requires Group ID or Developer ID to be filled in"));
			} else {
				// Jar (is only relevant for registered apps)
				boolean doJarSeal = this.doJarSeal();
				boolean doJarSign = this.doJarSign();	
				// Missing signing or sealing draws only a warning each.
				if (!doJarSign) {
					BoolProp pJarSign = (BoolProp)this.getProp("jarSign",BoolProp.class); 
					if (pJarSign == null)
						pv.add(new PropVerificationError(this, "jarSign", PropVerificationError.Severity.WARNING, "Signing", "Signing the Jar file is a must HIGHLY recommended as the app otherwise could be changed by another developer"));
					else
						pv.add(new PropVerificationError("sign", PropVerificationError.Severity.WARNING, "Signing", (GProp)pJarSign, "Signing the Jar file is a must HIGHLY recommended as the app otherwise could be changed by another developer"));
				}
				if (!doJarSeal) {
					BoolProp pJarSeal = (BoolProp)this.getProp("jarSeal",BoolProp.class); 
					if (pJarSeal == null)
						pv.add(new PropVerificationError(this, "jarSeal", PropVerificationError.Severity.WARNING, "Sealing", "Sealing the Jar file is a must HIGHLY recommended as the app otherwise could be changed by another developer"));
					else
						pv.add(new PropVerificationError("sign", PropVerificationError.Severity.WARNING, "Sealing", (GProp)pJarSeal, "Sealing the Jar file is a must HIGHLY recommended as the app otherwise could be changed by another developer"));
				}	
				// Include source
				BoolProp pIncludeSource = (BoolProp)this.getProp("includeAppSource",BoolProp.class);
				// The source warning is raised only when the option is on and both signing and
				// sealing are enabled.
				if (pIncludeSource != null && pIncludeSource.getBool())
					if (doJarSign && doJarSeal)
						pv.add(new PropVerificationError("nosrc", PropVerificationError.Severity.WARNING, "Include app's source", (GProp)pIncludeSource, "You should NEVER include the source of the App"));
			}
		}
		// Jar file name 
		StringProp pJarName = (StringProp)this.getProp("destJar",StringProp.class);
		if (pJarName == null)
			pv.add(new PropVerificationError(this, "destJar", PropVerificationError.Severity.WARNING, "Jar file name", "Jar file name must be defined"));
		else {
			// The Jar name is checked whether or not the app is registered. A missing ".jar"
			// extension is only a warning.
			String jarName = pJarName.getString();
			if (jarName.isEmpty())
				pv.add(new PropVerificationError("fn", PropVerificationError.Severity.WARNING, "Jar file name", (GProp)pJarName, "Jar file name must be specified"));
			else {
				// Verify destination jar name
				if (!jarName.endsWith(".jar"))
					pv.add(new PropVerificationError("ext", PropVerificationError.Severity.WARNING, "Jar file name", (GProp)pJarName, "File extension must be \".jar\""));
				String errorMsg = null;
				// Verify the destination directory
				File projectDir = getProjectDir(); 
				try {
					File destJarFile = projectDir.toPath().resolve(jarName).toFile();
					File destJarDir = destJarFile.getParentFile();
					if (destJarDir == null)
						errorMsg = "Invalid destination directory for Jar file: " + destJarFile.getPath();
					else if (!destJarDir.isDirectory())
						errorMsg = "Destination directory '"+destJarDir.getAbsolutePath()+"' does not exist";
				} catch (InvalidPathException e) {
					// A string that cannot form a path is reported as an error instead of being
					// thrown.
					errorMsg = "Invalid path for destination directory '"+jarName+": "+e.getMessage();
				}
				if (errorMsg != null)
					pv.add(new PropVerificationError("fn", PropVerificationError.Severity.ERROR, "Jar file name", (GProp)pJarName, errorMsg));
			}
		}
		// Modules
		StringProp pModules = (StringProp)this.getProp("modules",StringProp.class);
		String modulesValue = null;
		// An absent property skips these checks, and an empty one draws a warning.
		if (pModules != null) {
			modulesValue = pModules.getString();
			if (!modulesValue.isEmpty()) {
				// Verify properties for the Modules included
				int errNum = 0;
				HashSet<String> includedSet = new HashSet<String>();
				// Entries are trimmed, as the distribution reads them ("a, b"); "a,,b" yields an empty
				// middle entry, while trailing empty entries are dropped by split.
				for (String includeModule : modulesValue.split(",")) {
					includeModule = includeModule.trim();
					if (includeModule.isEmpty())
						pv.add(new PropVerificationError("e"+(errNum++), PropVerificationError.Severity.ERROR, "Modules", (GProp)pModules, "Project name is empty"));
					else {
						// The own-name and duplicate checks do not skip the lookup below, so one
						// entry can collect several errors.
						if (module != null && module.getProject().getName().equals(includeModule))
							pv.add(new PropVerificationError("e"+(errNum++), PropVerificationError.Severity.ERROR, "Modules", (GProp)pModules, "Do not specify the current Module '"+includeModule+"'"));
						if (includedSet.contains(includeModule))
							pv.add(new PropVerificationError("e"+(errNum++), PropVerificationError.Severity.ERROR, "Modules", (GProp)pModules, "Duplicate Module '"+includeModule+"' entry"));
						includedSet.add(includeModule);
						IProject project = null;
						// Any exception from the workspace lookup counts as not found.
						// isAccessible requires the project to exist and be open.
						try {
							project = ResourcesPlugin.getWorkspace().getRoot().getProject(includeModule);
						} catch (Exception e) {}
						if (project == null || !project.isAccessible()) {
							pv.add(new PropVerificationError("e"+(errNum++), PropVerificationError.Severity.ERROR, "Modules", (GProp)pModules, "Project '"+includeModule+"' is not found"));
						} else {
							// An accessible project that ProjectManager does not register is
							// rejected.
							if (!ProjectManager.getInstance().isRegistered(project)) 
								pv.add(new PropVerificationError("e"+(errNum++), PropVerificationError.Severity.ERROR, "Modules", (GProp)pModules, "Project '"+includeModule+"' is not a Module project"));
						}
					}
				}
			} else
				pv.add(new PropVerificationError("mod", PropVerificationError.Severity.WARNING, "Modules", (GProp)pModules, "Project name is empty"));
		}	
		// With no modules listed, only the Module's direct references are required here, not
		// transitive ones.
		if (module != null && (modulesValue == null || modulesValue.isEmpty())) {
			String[] referenceModuleNames = module.getModuleNameReferences();
			if (referenceModuleNames.length > 0) {
				String dependencyText = referenceModuleNames.length == 1 ? 
						"Dependent Module must be specified: "+referenceModuleNames[0] : 
							"Dependent Modules must be specified: "+ String.join(", ", referenceModuleNames);
				StringProp pRequiredModules = (StringProp)this.getProp("modules", StringProp.class);
				if (pRequiredModules == null)
					pv.add(new PropVerificationError(this, "modules", PropVerificationError.Severity.ERROR, "Modules", dependencyText));
				else 
					pv.add(new PropVerificationError("modules", PropVerificationError.Severity.ERROR, "Modules", (GProp)pRequiredModules, dependencyText));
			}
		}
		// Google Maps key
		StringProp pKeyGoogleMaps = (StringProp)this.getProp("keyGoogleMaps",StringProp.class);
		if (pKeyGoogleMaps != null) {
			String keyValue = pKeyGoogleMaps.getString();
			// An empty key is allowed. If stripping whitespace makes the key match, the message
			// only asks to remove the spaces.
			if (!keyValue.isEmpty() && !GOOGLE_MAPS_KEY_PATTERN.matcher(keyValue).matches()) {
				String message = GOOGLE_MAPS_KEY_PATTERN.matcher(keyValue.strip()).matches()
						? "Remove the leading or trailing spaces from the key"
						: "Not a valid Google Maps key: expected \"AIza\" followed by "
							+ "35 letters, digits, '-' or '_' (39 characters)";
				pv.add(new PropVerificationError("keyGoogleMaps", PropVerificationError.Severity.ERROR,
						"Google Maps Key", (GProp)pKeyGoogleMaps, message));
			}
		}
		// Store URLs
		verifyStoreURL(pv, "appStoreURL", "App Store URL");
		// Both store URLs follow the same rules, and verification still returns true afterwards.
		verifyStoreURL(pv, "googlePlayURL", "Google Play URL");
		return true;
	}

	/**
	 * An absent or empty URL passes. A non-empty one is rejected when BrowserGate.validHttpsURL
	 * returns null.
	 */
	private void verifyStoreURL(PropVerification pv, String key, String label) {
		StringProp pURL = (StringProp)this.getProp(key, StringProp.class);
		if (pURL == null)
			return; // omitted
		String urlValue = pURL.getString();
		if (urlValue.isEmpty())
			return; // empty but possible
		if (BrowserGate.validHttpsURL(urlValue) == null) {
			pv.add(new PropVerificationError(key, PropVerificationError.Severity.ERROR,
					label, (GProp)pURL, "Must be the https: URL of the app's store page, e.g. "
									+ "https://apps.apple.com/... or https://play.google.com/..."));
		}
	}

	/**
	 * Trim leading/trailing whitespace from the store URL entries.
	 * Only the properties actually holding surrounding whitespace are changed.
	 * @return true if a property was trimmed
	 */
	public boolean trimStoreURLs() {
		boolean changed = stripStringProp("appStoreURL");
		// Not combined with || so the second property is stripped even when the first changed.
		if (stripStringProp("googlePlayURL"))
			changed = true;
		return changed;
	}

	private boolean stripStringProp(String key) {
		StringProp pURL = (StringProp)this.getProp(key, StringProp.class);
		if (pURL == null)
			return false; // omitted
		String raw = pURL.getString();
		// strip removes any leading or trailing Unicode whitespace, not only ASCII spaces.
		String stripped = raw.strip();
		if (stripped.equals(raw))
			return false;
		try {
			// Returns the setter's result; a validation failure is reported as no change.
			return pURL.setPropValue(stripped);
		} catch (PropValidateException e) {
			return false;
		}
	}
}
