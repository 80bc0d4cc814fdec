/*
 * Editor version of a server environment: it provides a designer, tooltip layout and allowed child
 * types, makes the applications container use the editor subclass, and reports the absolute path
 * of the enclosing settings file. verify keeps the base checks and, when they pass, records an
 * error for a malformed Google Maps key without failing the overall result.
 */
package com.zaltenex.server.config;

import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.StringProp;
import com.galvedor.server.prop.ServerAppConfigs;
import com.galvedor.server.prop.ServerConfigEnvProps;

import java.util.List;
import java.util.regex.Pattern;

public class EditorServerConfigEnvProps extends ServerConfigEnvProps implements IPropDesigner, ITooltipPropList {
	private	ServerConfigDesignerProp designer = new ServerConfigDesignerProp(this);
	/**
	 * Only plugin config entries are offered as children.
	 */
	private	static Class<?>[] childClasses = {EditorServerPluginConfig.class};
	private	final static List<TooltipItem> tooltipItems = List.of(
			TooltipItem.HEADER_IMAGE_DESCR_TYPE, TooltipItem.SEPARATOR, TooltipItem.newID("Name"), TooltipItem.newNormal("Description", Atom.DESCR),
			TooltipItem.SPACER_8PX, 
			TooltipItem.newNormal("Allow parallel sessions", "allowParallelSessions"),
			TooltipItem.newNormal("Max client sessions/app session", "maxClientsPerAppSession"),
			TooltipItem.newNormal("App session timeout", "appTimeout"), 
			TooltipItem.SPACER_8PX, 
			TooltipItem.newNormal("Google Maps app-key", "keyGoogleMaps")
			);

	public EditorServerConfigEnvProps() {
	}

	public EditorServerConfigEnvProps(Atom id) {
		super(id);
	}
	
	@Override
	public ServerConfigDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public EditorServerConfigEnvProps clone() {
		EditorServerConfigEnvProps ret = (EditorServerConfigEnvProps) super.clone();
		ret.designer = new ServerConfigDesignerProp(ret);
		return ret;
	}

	protected ServerAppConfigs createServerAppConfigs() {
		// Overrides the base factory so the applications list is created as
		// EditorServerAppConfigs, whose children are editor application entries.
		return new EditorServerAppConfigs(Atom.APPS);
	}

	protected String getConfigurationFileName() {
		// Returns null when the environment is not under EditorServerSettings or those settings
		// have no file.
		EditorServerSettings ess = getParent(EditorServerSettings.class);
		if (ess == null || ess.getConfigFile() == null)
			return null;
		return ess.getConfigFile().getAbsolutePath();
	}

	@Override
	public Class<?>[] getPossibleChildren() {
		return childClasses;
	}
	

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return tooltipItems;
	}

	/** Parse/Test for valid Google Maps key */ 
	private static final Pattern googleMapsKeyPattern = Pattern.compile("AIza[0-9A-Za-z_-]{35}");
	
	/**
	 * Runs the base verification first and returns false if it fails. An empty key is allowed;
	 * otherwise it must be 'AIza' plus exactly 35 letters, digits, '_' or '-', 39 characters in
	 * all. Errors are added to pv, but the method still returns true.
	 */
	@Override
	public boolean verify(PropVerification pv) {
		if (!super.verify(pv))
			return false;
		
		// Check Google Maps key
		StringProp p = getProp("keyGoogleMaps", StringProp.class);
		// A missing keyGoogleMaps property skips the check.
		if (p != null) {
			String s = p.getString();
			if (!s.isEmpty() && !googleMapsKeyPattern.matcher(s).matches()) {
				String msg;
				// strip removes leading and trailing whitespace, so a match here means the key
				// itself is well formed and only surrounding spaces broke it.
				if (googleMapsKeyPattern.matcher(s.strip()).matches())
					msg = "Remove the leading or trailing spaces from the key";
				else
					msg = "Not a valid Google Maps key: expected \"AIza\" followed by 35 letters, digits, '-' or '_' (39 characters)";
				PropVerificationError pve = new PropVerificationError("keyGoogleMaps", PropVerificationError.Severity.ERROR, "Google Maps Key", (GProp) p, msg);
				pv.add(pve);
			}
		}
		return true;
	}
}
