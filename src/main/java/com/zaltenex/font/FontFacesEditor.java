package com.zaltenex.font;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.font.prop.EditorFontFiles;
import com.zaltenex.image.TreePreviewEditor;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.font.FontFaces;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The editor of a font faces file: its font faces (the files of a family, style and weight) and their font files
 * in a tree, whose tooltips render the fonts, beside the properties of the selected element.
 */
public class FontFacesEditor extends TreePreviewEditor {
	public static final String ID = FontFacesEditor.class.getName();

	/**
	 * The sample texts of the glyph previews, in pairs: the name of a sample (offered by the {@code type} property),
	 * then its HTML text. A type past the last pair shows all the glyphs of the font.
	 */
	public static final String[] TEXTS = {
		"Pangram", "The quick brown fox jumps over the lazy dog. 0123456789",
		"Alphabet", "ABCDEFGHIJKLMNOPQRSTUVWXYZ<br>abcdefghijklmnopqrstuvwxyz<br>0123456789 .,:;!?()[]{}+-*/=&amp;@#%",
		"Paragraph", "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua."
	};

	public FontFacesEditor() {
		super(FontFaces.class, Activator.setupFont, false);
	}

	@Override
	protected void createEditorComposite(Composite parent) {
		addToolbarSeparator();
		addToolbarPushButton("New font face", "font_files.png", e -> {
			PropCnr faces = editedPropCnr;
			String error = PropHelper.doAdd("New font face", faces, new EditorFontFiles(faces.createUniqueAtom("fontFace")), this, true);
			if (error != null)
				Activator.messageBox("New font face", error, SWT.ICON_ERROR | SWT.OK);
		});
		super.createEditorComposite(parent);
	}
}
