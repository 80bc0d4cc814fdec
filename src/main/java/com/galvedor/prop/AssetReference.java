package com.galvedor.prop;

import com.galvedor.ILog;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayDeque;

/**
 * A reference to an asset file (image, font ...) by its reference name, for instance {@code module:/assets/a.png};
 * it follows the file when it is renamed or moved.
 */
public class AssetReference extends ReferenceProp {
	private static final long serialVersionUID = 1L;

	public AssetReference() {
	}

	public AssetReference(Atom atom) {
		super(atom, null);
	}

	/**
	 * @param reference the reference name of the asset file
	 */
	public AssetReference(Atom atom, String reference) {
		super(atom, reference);
	}

	@Override
	protected Class<?> getReferencedClass() {
		return PropCnr.class;
	}

	/** @return true when the reference names an existing file */
	public boolean isValid() {
		return getFileURIPropCnr() != null;
	}

	/** @return the container of the referenced file, or null when it is not found */
	public PropCnr getFileURIPropCnr() {
		GProp<?> p = getReferencedProp();
		if (p != null && p.getPropAtom() == Atom.DATA_CONTAINER)
			p = p.getParent();
		return p instanceof PropCnr c && c.isPropFile() ? c : null;
	}

	/**
	 * @return the URL of the referenced file: the URI of the nearest folder above it that has one, with the path of
	 *         the file below that folder; null when the file or such a folder is not found
	 */
	public URL getFileURL() {
		PropCnr file = getFileURIPropCnr();
		if (file == null)
			return null;
		ArrayDeque<String> names = new ArrayDeque<>();
		names.push(file.getPropName());
		for (PropCnr p = file.getParent(); p != null; p = p.getParent()) {
			URI uri = p instanceof FolderURIPropCnr f ? f.getURI() : null;
			if (uri != null)
				try {
					String base = uri.toString();
					String path = new URI(null, null, String.join("/", names), null).getRawPath();
					return new URI(base.endsWith("/") ? base : base + "/").resolve(path).toURL();
				} catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
					ILog.WARNING(AssetReference.class, "Bad URL of asset " + getReference(), e);
					return null;
				}
			names.push(p.getPropName());
		}
		return null;
	}
}
