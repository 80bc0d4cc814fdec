/*
 * Provides the editor-side font files property: one @font-face entry with family, style, weight,
 * local names and asset files, plus a designer, tree label and tooltip. getLocalFontFaceCSS turns
 * the entry and its best browser-compatible asset into an @font-face body. getAvailableGlyphs
 * scans a TrueType or OpenType asset for displayable code points and caches the result until a
 * clear-cache event. The tooltip lists the properties and assets and, when CSS can be built and a
 * browser exists, previews the font using both methods; the parent faces tooltip reuses them for
 * its own preview. verify warns about an absent or empty family name.
 */
package com.zaltenex.font.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.font.FontFacesEditor;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.ILog;
import com.galvedor.event.GEvent;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.PropVerificationError.Severity;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.font.BrowserFontFormat;
import com.galvedor.prop.font.FontFile;
import com.galvedor.prop.font.FontFiles;
import com.galvedor.prop.font.FontFormat;
import com.galvedor.swt.BrowserBoot;
import com.galvedor.swt.SWTHelper;
import com.galvedor.text.HTMLUtilities;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class EditorFontFiles extends FontFiles implements IEditorFont, IPropDesigner {

	private FontDesignerProp designer;
	/**
	 * Caches the HTML-escaped string of displayable characters; null means not yet computed or
	 * cleared.
	 */
	private String availableGlyphs;

	public EditorFontFiles() {
		this.designer = new FontDesignerProp(this);
	}

	public EditorFontFiles(Atom name) {
		super(name);
		this.designer = new FontDesignerProp(this);
	}

	@Override
	public Image getCNImage() {
		return ApplicationUI.getInstance().imageFontFiles;
	}

	@Override
	public String getCNType() {
		return "Font files";
	}

	@Override
	public String getCNText() {
		return getFontFamily();
	}

	@Override
	public FontDesignerProp getDesigner() {
		return this.designer;
	}

	@Override
	public void onEventSelf(GEvent event) {
		// Dropping the cache makes the next getAvailableGlyphs call rescan the font file.
		if (event.isClearCacheEvent())
			this.availableGlyphs = null;

		super.onEventSelf(event);
	}

	@Override
	public EditorFontFiles clone() {
		// The copy gets its own designer bound to itself.
		EditorFontFiles clone = (EditorFontFiles) super.clone();
		clone.designer = new FontDesignerProp(clone);
		return clone;
	}

	@Override
	public EditorFontFile[] getFontFiles() {
		return getProps(EditorFontFile.class);
	}

	/// TOOLTIP
	/////////

	private static final List<TooltipItem> tooltipItems = List.of(
		TooltipItem.HEADER_IMAGE_DESCR_TYPE,
		TooltipItem.SEPARATOR,

		TooltipItem.newNormal("Font family", Atom.NAME),
		TooltipItem.newNormal("Description", Atom.DESCR),
		TooltipItem.newIntIndex("Cache on client", Atom.CACHE, CACHES),
		TooltipItem.newNormal("Local font name(s)", "local"),

		TooltipItem.SPACER_4PX,

		TooltipItem.newIntIndex("Font style", Atom.STYLE, STYLES),
		TooltipItem.newIntIndex("Font weight", Atom.WEIGHT, WEIGHTS_DESCR),
		TooltipItem.newNormal("Unicode range", Atom.RANGE),
		TooltipItem.newNormal("Additional styles", "add"));

	@Override
	public Composite createTooltip(final Composite parent) {

		// The generic item list builds the two-column grid; the asset rows and preview below span
		// both columns.
		Composite cnr = DesignerProp.createCNToolTipItemList(parent, this, tooltipItems, false);

		// Asset files...

		EditorFontFile[] fontFiles = getFontFiles();
		if (fontFiles.length > 0) {

			GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
			gd.verticalIndent = 4;
			Label label = new Label(cnr, SWT.NONE);
			label.setText("Asset files:");
			label.setLayoutData(gd);

			for (EditorFontFile fontFile : fontFiles) {
				gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
				gd.horizontalIndent = 10;
				label = new Label(cnr, SWT.NONE);
				label.setLayoutData(gd);

				String text = fontFile.getCNText();
				if (text != null)
					label.setText(text.replace("&", "&&"));
			}
		}

		// Available glyphs

		ApplicationUI ui = ApplicationUI.getInstance();

		// An empty string means no usable asset or URL, so the tooltip ends without a preview.
		String css = getLocalFontFaceCSS(null);
		if (css.isEmpty())
			return cnr;

		int m10 = ui.s10();

		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = m10;
		new Label(cnr, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(gd);

		GridData browserGd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		browserGd.verticalIndent = 6;

		BrowserBoot browserBoot = BrowserBoot.create(cnr, ui.background);
		Composite browserComposite = browserBoot.getComponent();
		browserComposite.setLayoutData(browserGd);

		if (browserBoot.isBrowser()) {

			// The browser stays hidden and excluded from layout until the page reports its size.
			browserGd.exclude = true;
			browserComposite.setVisible(false);
			browserComposite.setSize(0, 0);

			browserBoot.readyFunction("onJSInitialized");
			// As in the faces tooltip, a two-number result is the page's reported size, and any
			// other result means the page is ready to be filled.
			browserBoot.onReady((browser, result) -> {

				if (result.length == 2) {
					// Resize
					int w = ((Double) result[0]).intValue(), h = ((Double) result[1]).intValue();

					browserGd.widthHint = ui.cx(Math.min(w, 800));
					browserGd.heightHint = ui.cy(Math.min(h, 600));
					browserGd.exclude = false;
					browser.setSize(w, h);
					browser.setVisible(true);

					Shell shell = parent.getShell();
					shell.setRedraw(false);
					shell.pack(true);
					shell.setRedraw(true);
					shell.update();

					return;
				}

				browserBoot.setBackgroundColor(ui.background);
				browserBoot.setForegroundColor(ui.foreground);
				// The face rule is installed before the body that uses the family.
				browserBoot.runJS("window.setFontFaceCSS(\"@font-face{" + css.replace("\"", "\\\"") + "}\");");

				// The type falls back to the parent's type when this entry sets none; the same
				// TEXTS pair lookup as in the faces tooltip then applies.
				int t = getInt(Atom.TYPE, getParent().getInt(Atom.TYPE)), mt = t * 2;
				String text;
				if (t < FontFacesEditor.TEXTS.length / 2)
					text = FontFacesEditor.TEXTS[Math.max(0, mt) + 1];
				else {
					text = getAvailableGlyphs(null);
					if (text == null)
						text = FontFacesEditor.TEXTS[1];
				}

				// Builds a single-face sample at 20px; its double quotes are escaped before it is
				// injected as a JavaScript string.
				StringBuilder sb = new StringBuilder(
					"<div style='min-width:500px;display:inline-block;font-family:\"");
				sb.append(getFontFamily())
					.append("\";font-style:")
					.append(getFontStyle())
					.append(";font-weight:")
					.append(getFontWeight())
					.append(";font-size:20px'>")
					.append(text)
					.append("</div>");

				browserBoot.runJS("document.body.innerHTML=\"" + sb.toString().replace("\"", "\\\"") + "\";");

				browserBoot.enableReadyRefire(true);
				browserBoot.runJS("window.sized(0,0);");
			});

			browserBoot.loadWebRoot("fontFaces/fontFacePreview.html");
		}

		return cnr;
	}

	/// VERIFICATION //////////////////////////////////////////////////////////

	private final Class<?>[] POSSIBLE_PROP_CHILDREN = { EditorFontFile.class };

	@Override
	public Class<?>[] getPossibleChildren() {
		return POSSIBLE_PROP_CHILDREN;
	}

	/**
	 * Matches case-insensitively from the end, so with duplicate entries the last index wins. For
	 * example, values {"normal","italic"} and "ITALIC" store 1 under atom and return null; an
	 * unknown value changes nothing and returns a message naming text and valueDescr.
	 */
	public String assignValue(String value, Atom atom, String[] values, String text, String valueDescr) {

		for (int i = values.length; --i >= 0;)
			if (values[i].equalsIgnoreCase(value)) {
				setInt(atom, i);
				return null;
			}

		return "Value ('" + value + "') for " + text + " not valid, assuming " + valueDescr;
	}

	@Override
	public boolean verify(PropVerification results) {

		if (!super.verify(results))
			return false;

		StringProp sp = (StringProp) getProp(Atom.NAME, StringProp.class);
		// An absent name property is reported against this entry; an empty one against the string
		// property itself.
		if (sp == null)
			results.add(new PropVerificationError(this, Atom.NAME, Severity.WARNING, "Font family", "Missing font family name"));
		else if (sp.getString().isEmpty())
			results.add(new PropVerificationError("no.name", Severity.WARNING, "Font family", (GProp) sp, "Missing font family name"));

		return true;
	}

	/**
	 * LOCAL FONT FACE CSS
	 */

	public String getLocalFontFaceCSS(String webUrlRootFonts) {

		// When SWTHelper reports MSIE, the font file is chosen from the MSIE format set, otherwise
		// from all formats.
		BrowserFontFormat msieFormat = SWTHelper.isUsingMSIE() ? BrowserFontFormat.MSIE : BrowserFontFormat.ALL;

		String src = null, error = null;
		FontFile fontFile = getFontFile(msieFormat);

		if (fontFile == null)
			error = "supported font file type cannot be found for the browser";
		else {
			// With a web root, src is that root plus the reference with ':/' turned into '$/',
			// e.g. 'fonts/' and 'a:/b.ttf' give 'fonts/a$/b.ttf'; otherwise the asset's file URL
			// is used.
			AssetReference assetReference = fontFile.getAssetReference();
			if (assetReference == null)
				error = "asset reference is undefined";
			else if (webUrlRootFonts != null)
				src = webUrlRootFonts + assetReference.getReference().replace(":/", "$/");
			else {
				URL url = assetReference.getFileURL();
				if (url == null)
					error = "asset reference URL is undefined";
				else
					src = url.toExternalForm();
			}
		}

		// Any failure yields an empty string, which callers test with isEmpty; the warning is
		// logged only when a reason was recorded.
		if (src == null || fontFile == null) {
			if (error != null)
				ILog.WARNING(getClass(),
					"Failed processing font family '" + getFontFamily() + "': " + error + ", property = " + this);
			return "";
		}

		// The result has the shape font-family:'F';<base declaration>src:local('L1'),url('U')
		// format('T'); with one local() per comma-separated name, taken untrimmed.
		StringBuilder sb = new StringBuilder("font-family:'")
			.append(getFontFamily())
			.append("';")
			.append(getFontFaceBaseDeclaration())
			.append("src:");

		String localNames = getLocalNames();
		if (localNames != null)
			for (String name : localNames.split(","))
				sb.append("local('").append(name).append("'),");

		sb.append("url('").append(src).append("')");

		FontFormat format = fontFile.getFormat();

		// The format hint is left out for undefined formats.
		if (format != FontFormat.UNDEFINED)
			sb.append(" format('").append(format.type).append("')");

		sb.append(';');

		return sb.toString();
	}

	/**
	 * AVAILABLE GLYPHS
	 */

	public String getAvailableGlyphs(Collection<File> triedFiles) {

		// A cached value is returned as is, so triedFiles plays no part then.
		String glyphs = this.availableGlyphs;
		if (glyphs != null)
			return glyphs;

		for (var fontFile : getFontFiles()) {

			FontFormat format = fontFile.getFormat();
			// Only TrueType and OpenType assets are scanned, matching the AWT TRUETYPE_FONT loader
			// used below.
			if (format != FontFormat.TrueType && format != FontFormat.OpenType)
				continue;

			AssetReference assetReference = fontFile.getAssetReference();
			if (assetReference == null)
				continue;

			FilePropCnr filePropCnr = (FilePropCnr) assetReference.getFileURIPropCnr();
			if (filePropCnr == null)
				continue;

			File file = filePropCnr.getFile();
			// Files already in triedFiles are skipped, so a caller can avoid retrying ones that
			// failed before.
			if (file == null || (triedFiles != null && triedFiles.contains(file)) || !file.isFile())
				continue;

			try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {

				Font font = Font.createFont(Font.TRUETYPE_FONT, bis);

				StringBuilder sb = new StringBuilder();
				// Every code point from space up to just below U+10FFFF is probed; the first file
				// that loads supplies the result, which is HTML-escaped and cached.
				for (int c = 32; c < 0x10ffff; c++)
					if (font.canDisplay(c))
						sb.appendCodePoint(c);

				return this.availableGlyphs = HTMLUtilities.escapeTagValueString(sb.toString());

			} catch (IOException | FontFormatException e) {
				// A failed file is recorded for the caller, and the loop moves on to the next
				// asset.
				if (triedFiles != null && file.isFile())
					triedFiles.add(file);
				ILog.WARNING(getClass(),
					"Failed loading font file " + file.getAbsolutePath() + ": " + e.getMessage());
			}
		}

		// Returns null when no asset could be read; the previews then fall back to TEXTS[1].
		return null;
	}
}
