/*
 * Provides the editor-side font faces property: it wraps FontFaces with a designer, its own undo
 * context, a tree icon and label, and a hover tooltip. The tooltip shows the name and description.
 * When child EditorFontFiles exist and a real browser is available, it loads a preview page,
 * injects each file's @font-face CSS and a sample once the page reports ready, and then resizes to
 * the size the page reports back. verify also checks the children for font files whose
 * identification strings collide. Clear-cache events drop the module's installed-fonts and custom
 * CSS caches before reaching the base class.
 */
package com.zaltenex.font.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.font.FontFacesEditor;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.PropVerificationError.Severity;
import com.galvedor.prop.font.FontFaces;
import com.galvedor.swt.BrowserBoot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class EditorFontFaces extends FontFaces implements IEditorFont, IPropDesigner, IPropUndoContext {

	/**
	 * Set in both constructors and in clone, so the designer is always bound to this instance.
	 */
	private FontDesignerProp designer;

	/**
	 * Holds the undo history for edits of this property; clone replaces it so copies don't share
	 * history.
	 */
	private UndoContext undoContext = new UndoContext();

	public EditorFontFaces() {
		this.designer = new FontDesignerProp(this);
	}

	public EditorFontFaces(Atom name) {
		super(name);
		this.designer = new FontDesignerProp(this);
	}

	@Override
	public EditorFontFiles[] getFontFiles() {
		return getProps(EditorFontFiles.class);
	}

	@Override
	public Image getCNImage() {
		return ApplicationUI.getInstance().imageFontFaces;
	}

	@Override
	public String getCNType() {
		return "Font faces";
	}

	@Override
	public String getCNText() {
		// The label comes from the enclosing file container's designer (text 0); outside such a
		// container the fixed type name is used.
		FilePropCnr fc = (FilePropCnr) getParent(FilePropCnr.class);
		return fc != null ? fc.getDesigner().getCNText(0) : "Font faces";
	}

	@Override
	public void onEventSelf(GEvent event) {

		// Clearing the module caches lets later lookups rebuild installed-font and custom CSS
		// data; without a model there is nothing to clear.
		if (event.isClearCacheEvent()) {
			ModuleModel model = this.designer.getModel();
			if (model != null)
				model.clearInstalledFontsMapAndCustomCSSCache();
		}

		super.onEventSelf(event);
	}

	@Override
	public Composite createTooltip(Composite parent) {

		ApplicationUI ui = ApplicationUI.getInstance();
		Font bfont = ui.getBoldFont();
		// m4 is half of m8 and vertical spacing is half again, e.g. m8=8 gives a margin of 4 and
		// spacing of 2.
		int m10 = ui.s10(), m8 = ui.s8(), m4 = m8 / 2;

		// Two columns: a caption on the left and a value on the right, with full-width rows
		// spanning both.
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = m4 / 2;
		layout.marginHeight = m4;
		layout.marginWidth = m8;
		layout.horizontalSpacing = m8;
		Composite cnr = new Composite(parent, SWT.NONE);
		cnr.setLayout(layout);

		// CLabel(s)

		CLabel clabel = new CLabel(cnr, SWT.NONE);
		clabel.setText("Font Faces:");
		clabel.setFont(bfont);
		clabel.setImage(getCNImage());
		clabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		Label label = new Label(cnr, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		// SWT labels treat & as a mnemonic prefix, so it is doubled to appear literally.
		String cn = getCNText();
		if (cn != null)
			label.setText(cn.replace("&", "&&"));

		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd.heightHint = m10;
		new Label(cnr, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(gd);

		// Description

		String descr = getString(Atom.DESCR);
		if (descr != null) {

			gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			gd.verticalIndent = m4;
			label = new Label(cnr, SWT.NONE);
			label.setText("Description:");
			label.setLayoutData(gd);

			gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			gd.verticalIndent = m4;
			label = new Label(cnr, SWT.NONE);
			label.setText(descr.replace("&", "&&"));
			label.setLayoutData(gd);
		}

		// Available glyphs

		EditorFontFiles[] fontFiles = getFontFiles();
		// With no font files there is nothing to preview, so the tooltip ends after the text rows.
		if (fontFiles.length == 0)
			return cnr;

		GridData browserGd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);

		BrowserBoot browserBoot = BrowserBoot.create(cnr, ui.background);
		Composite browserComposite = browserBoot.getComponent();
		browserComposite.setLayoutData(browserGd);

		if (browserBoot.isBrowser()) {

			// The browser stays hidden and excluded from layout until the page reports its size,
			// so the tooltip never shows an empty box first.
			browserGd.exclude = true;
			browserComposite.setVisible(false);
			browserComposite.setSize(0, 0);

			browserBoot.readyFunction("onJSInitialized");
			// The callback serves two cases: a two-number result is read as the page's content
			// size, and any other result as readiness, which fills the page.
			browserBoot.onReady((browser, result) -> {

				if (result.length == 2) {
					// Resize
					int w = ((Double) result[0]).intValue(), h = ((Double) result[1]).intValue();

					// The size is capped at 800x600 before scaling, e.g. a 1200x300 page gets
					// hints cx(800) and cy(300), while the browser itself takes the raw w and h.
					browserGd.widthHint = ui.cx(Math.min(w, 800));
					browserGd.heightHint = ui.cy(Math.min(h, 600));
					browserGd.exclude = false;
					browser.setSize(w, h);
					browser.setVisible(true);

					// Repacking the shell with redraw off grows the tooltip to fit the revealed
					// browser without flicker.
					Shell shell = parent.getShell();
					shell.setRedraw(false);
					shell.pack(true);
					shell.setRedraw(true);
					shell.update();

					return;
				}

				browserBoot.setBackgroundColor(ui.background);
				browserBoot.setForegroundColor(ui.foreground);

				StringBuilder sb = new StringBuilder("<div style='display:inline-block'>");
				StringBuilder c = new StringBuilder();
				// The faces' own type is the default for files that set none.
				int itype = getInt(Atom.TYPE);

				for (EditorFontFiles fontFiles1 : fontFiles) {

					int t = fontFiles1.getInt(Atom.TYPE, itype), mt = t * 2;
					String text;
					// TEXTS is read as pairs and the sample is the second entry of pair t, e.g.
					// t=2 reads TEXTS[5], and a negative t gives TEXTS[1]. Types past the table
					// use the glyphs the file's font can display, again falling back to TEXTS[1].
					if (t < FontFacesEditor.TEXTS.length / 2)
						text = FontFacesEditor.TEXTS[Math.max(0, mt) + 1];
					else {
						text = fontFiles1.getAvailableGlyphs(null);
						if (text == null)
							text = FontFacesEditor.TEXTS[1];
					}

					// A file whose CSS can't be built contributes no @font-face rule, though its
					// heading and sample are still written.
					String css = fontFiles1.getLocalFontFaceCSS(null);
					if (!css.isEmpty())
						c.append("@font-face{").append(css).append('}');

					String fontFamily = fontFiles1.getFontFamily();
					String fontFamilyStyle = fontFiles1.getFontStyle();
					String fontFamilyWeight = fontFiles1.getFontWeight();

					sb.append("<h1>").append(fontFamily)
						.append(", style: ").append(fontFamilyStyle)
						.append(", weight: ").append(fontFiles1.getDescriptiveFontWeight()).append("</h1>")
						.append("<div class='text' style='min-width:500px;font-family:\"")
						.append(fontFamily)
						.append("\";font-style:")
						.append(fontFamilyStyle)
						.append(";font-weight:")
						.append(fontFamilyWeight)
						.append(";font-size:12px'>")
						.append(text).append("</div>");
				}

				// Double quotes are backslash-escaped so the CSS fits inside a JavaScript string
				// literal.
				browserBoot.runJS("window.setFontFaceCSS(\"" + c.toString().replace("\"", "\\\"") + "\");");

				sb.append("</div>");
				browserBoot.runJS("document.body.innerHTML=\"" + sb.toString().replace("\"", "\\\"") + "\";");

				// Re-enabling the ready callback before calling sized lets a later callback
				// carrying dimensions reach the resize branch above.
				browserBoot.enableReadyRefire(true);
				browserBoot.runJS("window.sized(0,0);");
			});

			browserBoot.loadWebRoot("fontFaces/fontFacePreview.html");
		}

		return cnr;
	}

	@Override
	public FontDesignerProp getDesigner() {
		return this.designer;
	}

	@Override
	public IUndoContext getUndoContext() {
		return this.undoContext;
	}

	@SuppressWarnings("resource")
	@Override
	public EditorFontFaces clone() throws CloneNotSupportedException {
		// The designer and undo context would otherwise belong to the original, so the copy gets
		// fresh ones.
		EditorFontFaces clone = (EditorFontFaces) super.clone();
		clone.designer = new FontDesignerProp(clone);
		clone.undoContext = new UndoContext();
		return clone;
	}

	private static final Class<?>[] NO_CHILDREN_TYPES = null;

	@Override
	public Class<?>[] getPossibleChildren() {
		return NO_CHILDREN_TYPES;
	}

	@Override
	public boolean verify(PropVerification results) {

		if (!super.verify(results))
			return false;

		EditorFontFiles[] files = getFontFiles();
		int n = files.length;
		// Zero or one file can't collide.
		if (n <= 1)
			return true;

		String[] strings = new String[n];
		for (int i = n; --i >= 0;)
			strings[i] = files[i].getFontIdentification();

		int nerrors = 0;
		Set<EditorFontFiles> reported = null;

		HashMap<String, EditorFontFiles> map = new HashMap<>();
		// Scanning from the end keeps the highest-indexed file for each identification. Example:
		// identical files at 0, 1 and 2: file 2 is stored; at i=1 file 2 gets a WARNING (dup1) and
		// file 1 an ERROR (dup2); at i=0 only file 0 gets an ERROR (dup3).
		for (int i = n; --i >= 0;) {

			String string = strings[i];
			EditorFontFiles prop = files[i], first = map.putIfAbsent(string, prop);

			if (first != null) {

				if (reported == null)
					reported = new HashSet<>();

				String message = "Identical font face declaration: same font family, style and weight will cause font not to be rendered, "
					+ string;
				// The reported set ensures the retained file is warned about only once, however
				// many duplicates follow.
				if (reported.add(first))
					results.add(new PropVerificationError("dup" + (++nerrors), Severity.WARNING, "Font face", first, message));

				results.add(new PropVerificationError("dup" + (++nerrors), Severity.ERROR, "Font face", prop, message));
			}
		}

		// Duplicates are reported but don't fail verification.
		return true;
	}
}
