/*
 * An editor-side font icon definition that supplies its tree icon, its type label, its name in the
 * first column, and a hover tooltip. The tooltip lists the name, an optional description and the
 * RTL flip flag, then adds a browser preview. The preview is kept hidden while a JavaScript
 * callback named onJSInitialized is registered and the preview HTML page is loaded. When the page
 * calls back, CSS and icon content from this definition and its enclosing font icons definition
 * are injected, and then the browser is shown. Each instance owns its own ImageDesignerProp, and
 * clone gives the copy a fresh one.
 */
package com.zaltenex.image.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.js.JSFiles;
import com.galvedor.prop.Atom;
import com.galvedor.prop.image.FontIconDefinition;
import com.galvedor.prop.image.IImageStyle;
import com.galvedor.swt.BrowserBoot;
import com.galvedor.swt.SWTHelper;
import com.galvedor.text.KString;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class EditorFontIconDefinition extends FontIconDefinition implements IEditorImage, IPropDesigner {
	/**
	 * Bound to this instance; clone replaces it so the original and the copy never share a
	 * designer.
	 */
	private ImageDesignerProp designer;

	public EditorFontIconDefinition() {
		designer = new ImageDesignerProp(this);
	}

	public EditorFontIconDefinition(Atom type) {
		super(type);
		designer = new ImageDesignerProp(this);
	}

	@Override
	public Image getCNImage() {
		return ApplicationUI.getInstance().imageFontIconDefinition;
	}

	@Override
	public String getCNType() {
		return "Font icon";
	}

	@Override
	public String getCNText(int column) {
		// Only column 0 has text; every other column returns null.
		return column == 0 ? getPropName() : null;
	}

	@Override
	public Composite createTooltip(Composite parent) {
		ApplicationUI ui = ApplicationUI.getInstance();
		Font boldFont = ui.getBoldFont();
		int s8 = ui.s8();
		int s4 = s8 / 2;
		int s10 = ui.s10();

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = s8 / 4;
		layout.marginHeight = s4;
		layout.marginWidth = s8;
		layout.horizontalSpacing = s8;
		composite.setLayout(layout);

		CLabel cLabel = new CLabel(composite, SWT.NONE);
		cLabel.setText("Font Icon:");
		cLabel.setFont(boldFont);
		cLabel.setImage(getCNImage());
		GridData layoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		cLabel.setLayoutData(layoutData);

		layoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		layoutData.verticalIndent = s4;
		Label label = new Label(composite, SWT.NONE);
		// Doubling & stops SWT from treating it as a mnemonic marker.
		label.setText(getPropName().replace("&", "&&"));
		label.setLayoutData(layoutData);

		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(layoutData);

		// Only the first row after the separator is indented; once the description row has used
		// the indent it is reset to 0 for the RTL row.
		int verticalIndent = s4;

		String s = getString(Atom.DESCR);
		if (s != null) {
			layoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			layoutData.verticalIndent = verticalIndent;
			label = new Label(composite, SWT.NONE);
			label.setText("Description:");
			label.setLayoutData(layoutData);

			layoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			layoutData.verticalIndent = verticalIndent;
			label = new Label(composite, SWT.NONE);
			label.setText(s.replace("&", "&&"));
			label.setLayoutData(layoutData);
			verticalIndent = 0;
		}

		layoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		layoutData.verticalIndent = verticalIndent;
		label = new Label(composite, SWT.NONE);
		label.setText("RTL flip horizontal:");
		label.setLayoutData(layoutData);

		layoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		layoutData.verticalIndent = verticalIndent;
		label = new Label(composite, SWT.NONE);
		label.setText(Boolean.toString(isHorizontallyFlippedRTL()));
		label.setLayoutData(layoutData);

		layoutData = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
		layoutData.verticalIndent = s10;

		Composite browserOrFail = SWTHelper.createBrowserOrCompositeForFailure(composite, ui.widgetBackground);
		browserOrFail.setLayoutData(layoutData);

		// The height grows with the display scale; for example, if cy(48) returns 72, the height
		// is 258 + 72 - 48 = 282.
		browserOrFail.setSize(500, 258 + ui.cy(48) - 48);

		if (browserOrFail instanceof Browser browser) {
			browser.setVisible(false);
			BrowserBoot browserBoot = BrowserBoot.attach(browser);
			// Deferred to the event loop, so the widget may already be disposed when this runs;
			// hence the check.
			Display.getDefault().asyncExec(() -> {
				if (browser.isDisposed())
					return;

				// The function is registered before the page load is queued below, so the page's
				// call finds it in place.
				new BrowserFunction(browser, "onJSInitialized") {
					@Override
					public Object function(Object[] arguments) {
						browserBoot.markBridgeFired();
						// The injection is deferred again and the callback returns null to
						// JavaScript at once.
						Display.getDefault().asyncExec(() -> {
							if (browser.isDisposed())
								return;
							// Without an enclosing font icons definition nothing is injected and
							// the preview stays hidden.
							EditorFontIconsDefinition fontIcons = (EditorFontIconsDefinition) getParent(EditorFontIconsDefinition.class);
							if (fontIcons == null)
								return;

							String fontFaceCSS = fontIcons.getFontFiles().getLocalFontFaceCSS(null);
							// An empty font-face CSS skips the injection and leaves the page's
							// fontFaceCSS element unchanged.
							if (!fontFaceCSS.isEmpty()) {
								// Backslashes and single quotes are escaped and CR and LF become
								// spaces, so the value fits inside a single-quoted JavaScript string.
								// The same escaping is applied to every injected string below.
								String js = "@font-face{" + fontFaceCSS.replace("\\", "\\\\").replace('\r', ' ').replace('\n', ' ').replace("'", "\\'") + "}";
								browser.evaluate("document.getElementById('fontFaceCSS').innerHTML='" + js + "';");
							}

							String defaultCss = fontIcons.getString("$default");
							if (defaultCss == null)
								defaultCss = "";
							String js = ".icon>div{" + defaultCss.replace("\\", "\\\\").replace('\r', ' ').replace('\n', ' ').replace("'", "\\'") + "}";
							browser.evaluate("document.getElementById('iconCSS').innerHTML='" + js + "';");

							KString kstring = (KString) getPropValue(Atom.TEXT, KString.class);
							// A missing or empty text falls back to "?"; the RTL and select
							// variants fall back to that text.
							String text = kstring != null && !kstring.isEmpty() ? kstring.getRawHTMLString() : "?";
							kstring = (KString) getPropValue("rtlContent", KString.class);
							String text_rtl = kstring != null && !kstring.isEmpty() ? kstring.getRawHTMLString() : text;
							kstring = (KString) getPropValue("selectContent", KString.class);
							String text_select = kstring != null && !kstring.isEmpty() ? kstring.getRawHTMLString() : text;

							browser.evaluate("setPreviewsContent('" + text.replace("\\", "\\\\").replace('\r', ' ').replace('\n', ' ').replace("'", "\\'") + "');");
							browser.evaluate("setStateContent('" + text.replace("\\", "\\\\").replace('\r', ' ').replace('\n', ' ').replace("'", "\\'") + "');");
							browser.evaluate("document.getElementById('icon_rtl').innerHTML='" + text_rtl.replace("\\", "\\\\").replace('\r', ' ').replace('\n', ' ').replace("'", "\\'") + "';");
							browser.evaluate("document.getElementById('icon_select').innerHTML='" + text_select.replace("\\", "\\\\").replace('\r', ' ').replace('\n', ' ').replace("'", "\\'") + "';");
							String[] states = getStatesCSS();
							StringBuilder css = new StringBuilder();
							// This builds 8 rules: index 0 is the plain ".icon>div{...}" rule, and
							// each later index i is qualified as ".TYPES[i].icon>div{states[i]}";
							// both arrays need at least 8 entries.
							for (int i = 0; i < 8; i++) {
								if (i > 0)
									css.append('.').append(IImageStyle.TYPES[i]);
								css.append(".icon>div{").append(states[i]).append('}');
							}
							String cssJS = css.toString();
							browser.evaluate("document.getElementById('stateStyle').innerHTML='" + cssJS.replace("\\", "\\\\").replace('\r', ' ').replace('\n', ' ').replace("'", "\\'") + "';");

							// Shown only after every injection, so the user never sees the
							// unstyled page.
							browser.setVisible(true);
						});

						return null;
					}
				};

				Display.getDefault().asyncExec(() -> {
					if (!browser.isDisposed())
						browserBoot.load(JSFiles.getFileUrl("fontIcon/fontIconPreview.html"));
				});
			});
		}

		return composite;
	}

	@Override
	public ImageDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public EditorFontIconDefinition clone() throws CloneNotSupportedException {
		EditorFontIconDefinition cloned = (EditorFontIconDefinition) super.clone();
		// super.clone copies the designer field, so a new designer is bound to the clone.
		cloned.designer = new ImageDesignerProp(cloned);
		return cloned;
	}

	@Override
	public Class<?>[] getPossibleChildren() {
		// Null here means this definition offers no child types.
		return null;
	}
}
