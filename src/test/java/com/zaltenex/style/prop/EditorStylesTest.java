/*
 * Builds two style groups that extend each other and checks getStyles. With false, only the
 * group's own values come out. With true, inherited values are added and the group's own value
 * wins on a clash; the circular extends must still end.
 */
package com.zaltenex.style.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ColorProp;
import com.galvedor.prop.GColor;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.StringProp;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class EditorStylesTest {

	private static String text(List<CSSStyle> styles) {
		// Renders each style as jsName=value, joined by ';', so that both order and values can be
		// compared as one string.
		return styles.stream().map(s -> s.jsName + "=" + s.value).collect(Collectors.joining(";"));
	}

	@Test
	void stylesOfGroupsAndExtendedStylesWithOwnValuesWinning() {
		PropCnr root = new PropCnr(Atom.ROOT);
		EditorStyles base = new EditorStyles(Atom.get("base")), mine = new EditorStyles(Atom.get("mine"));
		root.addProp2(base);
		root.addProp2(mine);
		base.addProp2(new StringProp(Atom.get("fontSize"), "12px"));
		base.addProp2(new StringProp(Atom.get("opacity"), "0.5"));
		base.addProp2(new StringProp(Atom.get("extends"), "mine"));
		mine.addProp2(new StringProp(Atom.get("extends"), "base"));
		mine.addProp2(new ColorProp(Atom.get("color"), new GColor(0xFFFF0000, true)));
		mine.addProp2(new StringProp(Atom.get("fontSize"), "14px"));
		PropCnr border = new PropCnr(Atom.get("border-width"));
		border.addProp2(new StringProp(Atom.get("top"), "1px"));
		mine.addProp2(border);

		// The colour prints as #ff0000 and the nested border-width container gives its top entry.
		// With true, base's 12px is replaced by 14px, opacity 0.5 is inherited and extends gives
		// no style.
		assertEquals("color=#ff0000;fontSize=14px;top=1px", text(mine.getStyles(false)));
		assertEquals("fontSize=14px;opacity=0.5;color=#ff0000;top=1px", text(mine.getStyles(true)));
		// The nested entry's CSS name combines the container and the key: border-width with top
		// becomes border-top-width.
		assertEquals("border-top-width", mine.getStyles(false).get(2).cssName);
	}
}
