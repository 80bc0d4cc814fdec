package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.prop.ui.device.GThemes;

import java.net.URI;

/**
 * A container that stands for a folder, with the URI of the folder and its settings (child {@link Atom#SETTINGS}).
 */
public class FolderURIPropCnr extends PropCnr {
	private static final long serialVersionUID = 1L;
	private URI uri;

	public FolderURIPropCnr() {
	}

	public FolderURIPropCnr(Atom atom, URI uri) {
		super(atom);
		this.uri = uri;
	}

	/** @return the URI of the folder, or null */
	public URI getURI() {
		return uri;
	}

	@Override
	public boolean isPropFolder() {
		return true;
	}

	/** @return the settings container of the folder, or null */
	public PropCnr getSettings() {
		return getProp(Atom.SETTINGS) instanceof PropCnr c ? c : null;
	}

	/**
	 * @param themes the themes of a panel in the folder, or null
	 * @return the themes allowed by them and by the settings ({@link Atom#THEMES}) of this folder and the folders
	 *         above it; null when nothing restricts them
	 */
	public GThemes getThemesMask(GThemes themes) {
		PropCnr s = getSettings();
		String t = s != null ? s.getString(Atom.THEMES) : null;
		if (t != null && !t.isBlank()) {
			try {
				GThemes own = new GThemes(t);
				themes = themes != null ? themes.mask(own) : own;
			} catch (IllegalArgumentException e) {
				ILog.WARNING(FolderURIPropCnr.class, "Folder themes ignored", getFullPropName(), e.getMessage());
			}
		}
		return getParent() instanceof FolderURIPropCnr f ? f.getThemesMask(themes) : themes;
	}
}
