package com.zaltenex.prop.editor.dialog;

import static com.zaltenex.prop.PropEditorsUI.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.prop.editor.color.swt.ColorChooserComposite;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** D1-J4..J6: the shadow designers, each with its preview page (web root shadow/*.html) in a browser. */
@ExtendWith(BehindTheGate.class)
class ShadowDialogsTest {
	/** Wait until the preview page shows a style of its sample that contains the text; returns the style. */
	private static String preview(Shell s, String style, String part) throws InterruptedException {
		String js = "var e = document.getElementById('sample'); return e ? String(e.style." + style + ") : '';";
		waitUntil("preview " + style + " with " + part, () -> String.valueOf(find(s, Browser.class, x -> true).evaluate(js)).contains(part));
		return sync(() -> String.valueOf(find(s, Browser.class, x -> true).evaluate(js)));
	}

	private static Text text(Shell s, String label) {
		return field(s, label, Text.class);
	}

	private static String error(Shell s) {
		CLabel l = find(s, CLabel.class, x -> x.getImage() != null);
		return l.isVisible() ? l.getText() : null;
	}

	/** D1-J4: the initial shadow in the fields and the preview; required offsets; a spread without blur keeps its place. */
	@Test
	void boxShadow() throws Exception {
		var dialog = open(() -> new BoxShadowDialog(workbenchShell(), "inset 2px 3px 4px 1px #000").open());
		Shell s = shell("Box shadow designer");
		run(() -> {
			assertTrue(button(s, "&Inset box shadow").getSelection());
			assertEquals("2px 3px 4px 1px", text(s, "&Horizontal offset:").getText() + " " + text(s, "&Vertical offset:").getText() + " "
					+ text(s, "&Blur radius:").getText() + " " + text(s, "&Spread radius:").getText());
		});
		assertTrue(preview(s, "boxShadow", "inset").contains("4px 1px"));
		run(() -> {
			text(s, "&Horizontal offset:").setText("");
			assertEquals("Horizontal offset is required", error(s));
			assertFalse(button(s, "OK").isEnabled());
			text(s, "&Vertical offset:").setText("3 miles");
			assertTrue(error(s).startsWith("Vertical offset: "), error(s));
			text(s, "&Horizontal offset:").setText("2px");
			text(s, "&Vertical offset:").setText("-1em");
			text(s, "&Blur radius:").setText("");
			text(s, "&Spread radius:").setText("5px");
			assertNull(error(s));
		});
		preview(s, "boxShadow", "5px");
		run(() -> click(button(s, "OK")));
		assertEquals("inset 2px -1em 0 5px #000000", result(dialog));
	}

	/** D1-J5: a colour chosen in the chooser reaches the preview and the value; an empty blur blocks OK without a message. */
	@Test
	void dropShadow() throws Exception {
		var dialog = open(() -> new DropShadowDialog(workbenchShell(), "drop-shadow(2px 2px 4px #00000080)").open());
		Shell s = shell("Drop shadow designer");
		preview(s, "filter", "drop-shadow");
		run(() -> {
			ColorChooserComposite chooser = find(s, ColorChooserComposite.class, x -> true);
			assertEquals("80000000", chooser.getHexField().getText());
			type(chooser.getHexField(), "FF0000");
			text(s, "&Blur size:").setText("");
			assertFalse(button(s, "OK").isEnabled());
			assertNull(error(s));
			text(s, "&Blur size:").setText("6px");
		});
		assertTrue(preview(s, "filter", "6px").contains("255, 0, 0"));
		run(() -> click(button(s, "OK")));
		assertEquals("2px 2px 6px #ff0000", result(dialog));
	}

	/** D1-J6: the text shadow preview; an unreadable size is named in the message; Cancel gives null. */
	@Test
	void textShadow() throws Exception {
		var dialog = open(() -> new TextShadowDialog(workbenchShell(), "1px 1px 2px red").open());
		Shell s = shell("Text shadow designer");
		assertTrue(preview(s, "textShadow", "2px").contains("255, 0, 0"));
		run(() -> {
			text(s, "&Vertical offset:").setText("4pp");
			assertTrue(error(s).startsWith("Vertical offset: "), error(s));
			assertFalse(button(s, "OK").isEnabled());
			click(button(s, "Cancel"));
		});
		assertNull(result(dialog));
	}
}
