package com.zaltenex.text;

import com.galvedor.prop.AssetReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.font.BrowserFontFormat;
import com.galvedor.prop.font.FontFile;
import com.galvedor.prop.font.FontFiles;
import com.galvedor.text.HTMLUtilities;
import com.galvedor.text.IKStringInfoProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The info provider of texts shown in the designer (tooltips, editors): references are resolved from a module
 * root, resources are served by the internal web server, and the fonts the texts install are declared in the
 * style tag of the HTML document that shows them.
 */
public class KStringInfoProviderAdapter implements IKStringInfoProvider
{
	private final File rootDirectory;
	private final String httpServer;
	private final GProp<?> resolveReferenceProperty;
	private final boolean buildingComponents;
	private final ArrayList<FontFiles> fonts = new ArrayList<>();

	/**
	 * @param rootDirectory            the root directory of the web server's files, or null
	 * @param httpServer               the address of the internal web server ("http://localhost:port"), or null
	 * @param resolveReferenceProperty where references of text tags are resolved from
	 * @param buildingComponents       whether the texts are shown in components (all their fonts are declared)
	 */
	public KStringInfoProviderAdapter(File rootDirectory, String httpServer, GProp<?> resolveReferenceProperty, boolean buildingComponents)
	{
		this.rootDirectory = rootDirectory;
		this.httpServer = httpServer;
		this.resolveReferenceProperty = resolveReferenceProperty;
		this.buildingComponents = buildingComponents;
	}

	@Override
	public GProp<?> getResolveReferenceProperty()
	{
		return resolveReferenceProperty;
	}

	@Override
	public double getDPR()
	{
		return 1.0;
	}

	@Override
	public String getTargetLanguageCode()
	{
		return null;
	}

	/** Resources are asked from the web server's "/$" path: absolute when the server runs. */
	@Override
	public String getResourcePrefix()
	{
		return httpServer != null ? httpServer + "/$" : "/$";
	}

	@Override
	public synchronized boolean installFonts(List<FontFiles> fontFiles)
	{
		boolean added = false;
		for (FontFiles f : fontFiles)
			if (f != null && !fonts.contains(f))
				added |= fonts.add(f);
		return added;
	}

	/**
	 * @return the {@code <style>} element with the {@code @font-face} rules of the installed fonts (for components
	 *         all files, else the one a browser loads best), preceded by a {@code <base>} element pointing at the web
	 *         server (or, when it does not run, at its files); null when there is neither
	 */
	public synchronized String getStyleTagText()
	{
		StringBuilder rules = new StringBuilder();
		for (FontFiles ff : fonts) {
			if (ff.isDisposed() || ff.getFontFamily() == null)
				continue;
			StringBuilder src = new StringBuilder();
			FontFile best = ff.getFontFile(BrowserFontFormat.ALL);
			for (FontFile f : buildingComponents ? ff.getFontFiles() : best != null ? new FontFile[] { best } : new FontFile[0]) {
				AssetReference a = f.getAssetReference();
				String ref = a != null ? a.getReference() : null;
				if (ref == null)
					continue;
				src.append(src.length() > 0 ? "," : "").append("url('").append(getResourcePrefix())
					.append(ref.startsWith("/") ? "" : "/").append(ref.replace(":/", "$/")).append("')");
				if (f.getFormat() != null && f.getFormat().type != null)
					src.append(" format('").append(f.getFormat().type).append("')");
			}
			if (src.length() > 0)
				rules.append("@font-face{font-family:'").append(ff.getFontFamily().replace("'", "\\'")).append("';src:").append(src)
					.append(';').append(ff.getFontFaceBaseDeclaration()).append('}');
		}
		String root = httpServer != null ? httpServer + "/" : rootDirectory != null ? rootDirectory.toURI().toString() : null;
		String base = root != null ? "<base href=\"" + HTMLUtilities.escapeTagValueString(root) + "\">" : null;
		if (rules.length() == 0)
			return base;
		return (base != null ? base : "") + "<style>" + rules + "</style>";
	}
}
