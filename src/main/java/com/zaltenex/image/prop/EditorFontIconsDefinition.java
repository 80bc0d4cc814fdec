/*
 * Adapts a font-icons definition for the editor by supplying its navigator image, type and text, a
 * designer, an undo context and a tooltip. The tooltip lists the description and the font asset
 * files, then embeds an HTML preview of the icons. To build the preview, each child icon with
 * non-empty text becomes a block of markup. That markup and CSS for the local font faces, the
 * shared icon style and the widget background are put into a page template. The page is written to
 * a temporary file, which a browser widget then loads. The temporary file is kept in a field and
 * deleted when that browser is disposed, and cloning gives the copy its own designer and undo
 * context.
 */
package com.zaltenex.image.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.font.prop.EditorFontFile;
import com.zaltenex.font.prop.EditorFontFiles;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.js.JSFiles;
import com.galvedor.prop.Atom;
import com.galvedor.prop.image.FontIconsDefinition;
import com.galvedor.swt.BrowserBoot;
import com.galvedor.text.HTMLUtilities;
import com.galvedor.text.KString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Editor font-icons definition.
 */
public class EditorFontIconsDefinition extends FontIconsDefinition implements IEditorImage, IPropDesigner, IPropUndoContext
{
	/** Designer of this property. */
	private ImageDesignerProp	designer;
	/** Undo context. */
	private UndoContext			undoContext = new UndoContext();
	/** Preview file. */
	private File				previewFile;

	/** Possible sub-children. */
	private final Class<?>[]	possibleChildren = new Class<?>[] {EditorFontIconDefinition.class};

	/**
	 * Constructs a property.
	 */
	public EditorFontIconsDefinition()
	{
		// The designer is bound to this instance, which is why clone builds a new one for the copy
		// instead of sharing it.
		designer = new ImageDesignerProp(this);
	}

	/**
	 * Constructs and parses a property.
	 * @param valuesSource Values source.
	 */
	public EditorFontIconsDefinition(Atom valuesSource)
	{
		super(valuesSource);
		designer = new ImageDesignerProp(this);
	}

	@Override
	protected EditorFontFiles createFontFiles()
	{
		// The font-file container is created with Atom.INPUT as its value source, and getFontFiles
		// casts the field back to EditorFontFiles.
		return new EditorFontFiles(Atom.INPUT);
	}

	@Override
	public EditorFontFiles getFontFiles()
	{
		// The cast expects fontFiles to hold the EditorFontFiles made by createFontFiles.
		return (EditorFontFiles) fontFiles;
	}

	@Override
	public Image getCNImage()
	{
		return ApplicationUI.getInstance().imageFontIconsDefinition;
	}

	@Override
	public String getCNType()
	{
		return "Font icons";
	}

	@Override
	public String getCNText(int textId)
	{
		// A negative id gives null. Any other id gives the enclosing file container's designer
		// text for id 0, or the fixed "Font icons" when there is no FilePropCnr ancestor.
		if (textId < 0)
			return null;
		FilePropCnr fileCnr = (FilePropCnr) getParent(FilePropCnr.class);
		return fileCnr != null ? fileCnr.getDesigner().getCNText(0) : "Font icons";
	}

	/**
	 * Adds an icons preview.
	 * @param parent Parent composite.
	 */
	void addIconsPreview(Composite parent)
	{
		// Names the current phase so that the IOException log at the end says which stage failed;
		// it stays "?" until template loading starts.
		String step = "?"; //$NON-NLS-1$
		try
		{
			int numIcons = 0;
			int maxNameLen = 0;
			StringBuilder sbIcons = new StringBuilder(); // Icon(s) creation
			// Numbers only the icons that carry their own "$default" style, so each gets a unique
			// id such as icon-style-0, then icon-style-1.
			int iconStyleId = 0;
			for (EditorFontIconDefinition iconPropDef : getProps(EditorFontIconDefinition.class))
			{
				String iconName = iconPropDef.getPropName();
				KString iconText = (KString) iconPropDef.getPropValue(Atom.TEXT, KString.class);
				// Icons whose text is null or empty are skipped entirely, so they neither count
				// toward numIcons nor affect the longest name.
				if ((iconText != null) && !iconText.isEmpty())
				{
					maxNameLen = Math.max(maxNameLen, iconName.length());

					String styleStartTag = "<div>"; //$NON-NLS-1$
					String iconDefStyle = iconPropDef.getString("$default"); //$NON-NLS-1$
					if (iconDefStyle != null)
					{ // Specific style for icon
						// The per-icon style is scoped by an id selector to the i element inside
						// that icon's own div, so it cannot leak to other icons.
						styleStartTag = "<style type=\"text/css\">#icon-style-" + iconStyleId + ">i{" + iconDefStyle + "}</style>" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
										"<div id=\"icon-style-" + iconStyleId + "\">"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						++iconStyleId;
					}
					// Each icon becomes an outer div whose click calls onJSClick with the icon
					// name, wrapping the style div, the escaped icon text in i and the escaped
					// name in code; the two closing tags end the style div and then the outer div.
					sbIcons.append("<div onclick=\"onJSClick('").append(iconName).append("');\">"). //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							append(styleStartTag).append("<i>").append(HTMLUtilities.escapeCharsCodes(iconText.getRawHTMLString())). //$NON-NLS-1$
								append("</i><code>").append(HTMLUtilities.escapeTagValueString(iconName)). //$NON-NLS-1$
							append("</code></div></div>"); //$NON-NLS-1$
					++numIcons;
				}
			}
			// When no icon has text, nothing is added to the parent, not even the separator.
			if (numIcons == 0)
				return; // No icons

			final int NUM_ICONS_PER_LINE = 7;
			// Cell width is 26 + 5 × maxNameLen + 25 + 4, so a longest name of 10 characters gives
			// 55 + 50 = 105.
			final int ICONS_CELL_WIDTH = (32 - 6) + 5 * maxNameLen + (32 - 7) + 4; // Cell width depends on the longest icon name
			final int ICONS_CELL_HEIGHT = 21; // Cell height
			final int MAX_PREVIEW_HEIGHT = 700;
			// At most seven cells per row: with 105-wide cells, 3 icons give 315 and 20 icons give
			// 735.
			int width = Math.min(NUM_ICONS_PER_LINE, numIcons) * ICONS_CELL_WIDTH;
			// Rows are rounded up. For example, 20 icons make 3 rows, so the height is 3 × 21 − 5
			// = 58. With 232 icons there are 34 rows and a height of 709, which exceeds 700 and is
			// cut.
			int height = ((numIcons + NUM_ICONS_PER_LINE - 1) / NUM_ICONS_PER_LINE) * ICONS_CELL_HEIGHT - 5;
			boolean cutHeight = (height > MAX_PREVIEW_HEIGHT);
			if (cutHeight)
				height = MAX_PREVIEW_HEIGHT;

			// The local @font-face CSS is fetched with a null argument; an empty result makes the
			// @font-face block below get skipped.
			String fontsCss = (((EditorFontFiles) getFontFiles()).getLocalFontFaceCSS(null));
			String iconsDefStyle = getString("$default"); //$NON-NLS-1$
			if (iconsDefStyle == null)
				iconsDefStyle = ""; //$NON-NLS-1$

			ApplicationUI applicationUI = ApplicationUI.getInstance();
			Color bgColor = applicationUI.widgetBackground;
			int s4 = applicationUI.s4();

			StringBuilder sbCss = new StringBuilder();
			// Preview specific CSS for icons names cell
			sbCss.append("#icons tt{width:").append(maxNameLen).append("ex}\n"); //$NON-NLS-1$ //$NON-NLS-2$
			if (!fontsCss.isEmpty())
				sbCss.append("@font-face{\n").append(fontsCss).append("\n}\n"); //$NON-NLS-1$ //$NON-NLS-2$
			// Font-icon specific style
			sbCss.append("#icons>div>div>i{\n").append(iconsDefStyle).append("\n}"); //$NON-NLS-1$ //$NON-NLS-2$
			// Background colour
			RGB bg = bgColor.getRGB();
			// Uses the widget background colour for the page body so the preview matches the
			// tooltip around it.
			sbCss.append("body{background-color:rgb(").append(bg.red).append(',').append(bg.green).append(',').append(bg.blue).append(")}\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			step = "load fontIcon/rawFontIcons.html"; //$NON-NLS-1$
			// The template's CSS-comment marker receives the assembled CSS, and its HTML-comment
			// marker receives the icon markup.
			String displayText = JSFiles.getReplacementsFile("fontIcon/rawFontIcons.html", new String[] { //$NON-NLS-1$
				"/*%REPLACE%*/", sbCss.toString(), //$NON-NLS-1$
				"<!--%ICONS%-->", sbIcons.toString() //$NON-NLS-1$
			});

			// The temporary file is created only while the field is null, so later calls overwrite
			// the same file until disposal deletes it.
			if (previewFile == null)
				previewFile = File.createTempFile("iz-fontIcons-preview-", ".html"); //$NON-NLS-1$ //$NON-NLS-2$
			step = "create preview HTML " + previewFile.getAbsolutePath(); //$NON-NLS-1$
			// Written as UTF-8, and try-with-resources closes the stream even when the write
			// throws.
			try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(previewFile), Utilities.UTF8))
			{
				osw.write(displayText);
			}

			// The separator spans both columns of the tooltip's two-column grid.
			Label grabLabel = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
			GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
			gridData.verticalIndent = applicationUI.s10(); // 2nd half of separation from parent
			grabLabel.setLayoutData(gridData);

			gridData = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
			gridData.verticalIndent = s4; // first half of separation from parent
			gridData.widthHint = width;
			gridData.heightHint = height;
			// The browser host gets the widget background, and its callback makes the control
			// visible once it is ready.
			BrowserBoot browserBoot = BrowserBoot.create(parent, bgColor, null, control -> control.setVisible(true));
			browserBoot.getComponent().setLayoutData(gridData);
			// These steps run only when the component is an SWT Browser: it is disabled so it
			// takes no input, sized to the computed preview, and given "onLoad" as its ready
			// function.
			if (browserBoot.getBrowser() instanceof Browser browser)
			{
				browser.setEnabled(false);
				browser.setSize(width, height);
				browserBoot.readyFunction("onLoad"); //$NON-NLS-1$

				// Delete the preview file when the browser is disposed
				browser.addListener(SWT.Dispose, event -> {
					// The field is cleared only when deletion succeeds, so the next preview
					// creates a fresh temporary file.
					if ((previewFile != null) && previewFile.delete())
						previewFile = null;
				});
			}
			if (browserBoot.isBrowser())
			{
				try
				{
					// Builds the URL from the file's URI; if that throws MalformedURLException, a
					// file: URL is assembled by hand with forward slashes.
					browserBoot.load(previewFile.getAbsoluteFile().toURI().toURL().toExternalForm());
				} catch (MalformedURLException e)
				{
					browserBoot.load("file:/" + previewFile.getAbsolutePath().replace('\\', '/')); //$NON-NLS-1$
				}
			}

			// When the height was capped, a trailing label shows that more icons exist than are
			// visible.
			if (cutHeight)
			{ // Indicate cut preview height
				gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
				gridData.verticalIndent = s4;
				Label etcLabel = new Label(parent, SWT.NONE);
				etcLabel.setText(". . . etc . . ."); //$NON-NLS-1$
				etcLabel.setLayoutData(gridData);
			}
		} catch (IOException e)
		{
			// Any IOException is logged with the recorded step and the preview is abandoned; the
			// tooltip itself is still returned by createTooltip.
			ILog.SEVERE(getClass(), "Failed creating icons preview: " + step, e); //$NON-NLS-1$
		}
	}

	@Override
	public Composite createTooltip(Composite parent)
	{
		ApplicationUI applicationUI = ApplicationUI.getInstance();
		Font boldFont = applicationUI.getBoldFont();
		int s10 = applicationUI.s10();
		int s8 = applicationUI.s8();
		// Derives s4 as half of s8 here, while addIconsPreview uses applicationUI.s4().
		int s4 = (s8 / 2);

		Composite main = new Composite(parent, SWT.NONE);
		// Two columns hold label/value pairs, and full-width rows span both columns.
		GridLayout mainLayout = new GridLayout(2, false);
		mainLayout.verticalSpacing = (s4 / 2);
		mainLayout.marginHeight = s4;
		mainLayout.marginWidth = s8;
		mainLayout.horizontalSpacing = s8;
		main.setLayout(mainLayout);

		CLabel cLabel = new CLabel(main, SWT.NONE);
		cLabel.setText("Font Icons:"); //$NON-NLS-1$
		cLabel.setFont(boldFont);
		cLabel.setImage(getCNImage());
		cLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		Label nameLabel = new Label(main, SWT.NONE);
		nameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		String text = getCNText(0);
		if (text != null)
			nameLabel.setText(text.replace("&", "&&")); //$NON-NLS-1$ //$NON-NLS-2$

		// Separation
		Label grabLabel = new Label(main, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gridData.heightHint = s10;
		grabLabel.setLayoutData(gridData);

		text = getString(Atom.DESCR); // Description
		if (text != null)
		{
			gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			gridData.verticalIndent = s4;
			Label label = new Label(main, SWT.NONE);
			label.setText("Description:"); //$NON-NLS-1$
			label.setLayoutData(gridData);

			gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			gridData.verticalIndent = s4;
			Label valueLabel = new Label(main, SWT.NONE);
			valueLabel.setText(text.replace("&", "&&")); //$NON-NLS-1$ //$NON-NLS-2$
			valueLabel.setLayoutData(gridData);
		}

		// Assets:
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gridData.verticalIndent = s4;
		Label assetsLabel = new Label(main, SWT.NONE);
		assetsLabel.setText("Asset files:"); //$NON-NLS-1$
		assetsLabel.setLayoutData(gridData);
		// Adds one indented, full-width line per font asset file, showing its navigator text when
		// that text is not null.
		for (EditorFontFile fontFile : ((EditorFontFiles) getFontFiles()).getFontFiles())
		{
			gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
			gridData.horizontalIndent = s10;
			Label cLabel2 = new Label(main, SWT.NONE);
			cLabel2.setLayoutData(gridData);
			String text2 = fontFile.getCNText();
			if (text2 != null)
				cLabel2.setText(text2.replace("&", "&&")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// The preview goes last, below the asset list, and adds nothing when no icon has text.
		addIconsPreview(main);

		return main;
	}

	@Override
	public ImageDesignerProp getDesigner()
	{
		return designer;
	}

	@Override
	public IUndoContext getUndoContext()
	{
		return undoContext;
	}

	@Override
	public EditorFontIconsDefinition clone() throws CloneNotSupportedException
	{
		// The copy receives its own designer and undo context so its edits and undo history stay
		// apart from the original's.
		EditorFontIconsDefinition clone = (EditorFontIconsDefinition) super.clone();
		clone.designer = new ImageDesignerProp(clone);
		clone.undoContext = new UndoContext();
		return clone;
	}

	@Override
	public Class<?>[] getPossibleChildren()
	{
		return possibleChildren;
	}
}
