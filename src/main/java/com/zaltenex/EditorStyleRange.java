package com.zaltenex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;

/**
 * The text styles of the designer's source editors (KString syntax highlighting), for the light or
 * dark theme.
 */
public class EditorStyleRange {
	/** Foreground 0xRRGGBB (light theme, dark theme) and font style of each style index. */
	private static final int[][] STYLES = {
		{ 0xd00000, 0xff6464, SWT.NORMAL },	// 0 error
		{ 0x3f7f7f, 0x7fc8c8, SWT.NORMAL },	// 1 element markup
		{ 0x2a00ff, 0x96b4ff, SWT.NORMAL },	// 2 attribute value
		{ 0x7f007f, 0xd08cd0, SWT.NORMAL },	// 3 attribute name
		{ 0xa05000, 0xe6a050, SWT.NORMAL },	// 4 character entity
		{ 0x3f5fbf, 0x8296c8, SWT.ITALIC },	// 5 comment
		{ 0x7f0055, 0xd07aa8, SWT.BOLD },	// 6 keyword
		{ 0x2a00ff, 0x96b4ff, SWT.NORMAL },	// 7 string
		{ 0x000000, 0xe0e0e0, SWT.NORMAL },	// 8 number
		{ 0x007f00, 0x64c864, SWT.BOLD },	// 9 tag
	};

	/**
	 * @param style the style index: 0 error (underlined as an error), 1 element markup, 2 attribute value, 3 attribute
	 *              name, 4 character entity, 5 comment, 6 keyword, 7 string, 8 number, 9 tag
	 * @return a new style range of that style (start and length 0)
	 */
	public static StyleRange createStyleRange(int style) {
		ApplicationUI ui = ApplicationUI.getInstance();
		int[] s = STYLES[style < 0 || style >= STYLES.length ? 0 : style];
		StyleRange sr = new StyleRange();
		sr.foreground = ui.getColor(s[ui.getTheme() == ApplicationUI.Theme.DARK ? 1 : 0]);
		sr.fontStyle = s[2];
		if (style == 0) {
			sr.underline = true;
			sr.underlineStyle = SWT.UNDERLINE_ERROR;
			sr.underlineColor = sr.foreground;
		}
		return sr;
	}
}
