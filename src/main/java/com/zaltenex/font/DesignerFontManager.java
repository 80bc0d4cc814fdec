package com.zaltenex.font;

import com.zaltenex.font.prop.EditorFontFiles;
import com.zaltenex.project.ModuleModel;
import com.galvedor.SendTransaction;
import com.galvedor.comm.ITransactionSender;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.ModuleApp;
import com.galvedor.prop.font.FontFaces;
import com.galvedor.prop.font.FontFiles;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Installs fonts on a client of the panel designer: the {@code @font-face} rules of font faces not yet installed
 * there (or changed since) are sent to it as a custom CSS sheet (transaction {@link ModuleApp#TRANS_CUSTOM_CSS}
 * with one {@code data:text/css} URL); the fonts load from the web server's asset path {@value #FONTS_URL}. What a
 * client has is kept in its environment.
 */
public class DesignerFontManager {
	/** The URL prefix of asset files on the web server (a reference "root:/a/b.ttf" is "/$/root$/a/b.ttf"). */
	static final String FONTS_URL = "/$/";
	private static final String INSTALLED = "designerFonts", THEMES = "designerFontsThemes";

	private final ITransactionSender sender;
	private volatile ModuleModel module;

	/**
	 * @param module the module whose font faces are installed for themes, or null
	 * @param sender sends transactions to the client
	 */
	public DesignerFontManager(ModuleModel module, ITransactionSender sender) {
		this.module = module;
		this.sender = sender;
	}

	public void setModule(ModuleModel module) {
		this.module = module;
	}

	/**
	 * Install the font faces of the module for the themes of a client: done again only when the themes change.
	 *
	 * @return true when rules were sent
	 */
	public boolean installFont(String themes, EnvProps env) {
		ModuleModel m = module;
		if (m == null || env == null || themes == null || themes.equals(env.getCachedValue(THEMES)))
			return false;
		env.setCachedValue(THEMES, themes);
		List<FontFiles> files = new ArrayList<>();
		for (FontFaces faces : m.getRootContainer().getAllProps(FontFaces.class))
			files.addAll(List.of(faces.getFontFiles()));
		return installFonts(files, env);
	}

	/**
	 * Install font faces on the client whose environment is env: those it does not have yet, or whose rule changed.
	 *
	 * @return true when rules were sent
	 */
	public boolean installFonts(List<FontFiles> files, EnvProps env) {
		if (env == null || files == null || sender == null)
			return false;
		@SuppressWarnings("unchecked")
		Map<String, String> installed = (Map<String, String>) env.getCachedValue(INSTALLED);
		if (installed == null)
			env.setCachedValue(INSTALLED, installed = new ConcurrentHashMap<>());
		StringBuilder css = new StringBuilder();
		for (FontFiles f : files) {
			String rule = f instanceof EditorFontFiles e && !f.isDisposed() ? e.getLocalFontFaceCSS(FONTS_URL) : "";
			if (!rule.isEmpty() && !rule.equals(installed.put(f.getFontIdentification(), rule)))
				css.append("@font-face{").append(rule).append("}\n");
		}
		if (css.isEmpty())
			return false;
		SendTransaction st = new SendTransaction();
		st.appendByte(ModuleApp.TRANS_CUSTOM_CSS);
		st.appendUnsigned(1);
		st.appendString("data:text/css;charset=utf-8," + URLEncoder.encode(css.toString(), StandardCharsets.UTF_8).replace("+", "%20"));
		sender.sendTransaction(st);
		return true;
	}
}
