/*
 * Checks two kinds of tooltip by faking a mouse hover and waiting for a new visible shell. In a
 * panel editor, hovering over a tree element must show a shell with one label holding that
 * element's description. Hovering over an HTML text editor must show a shell whose browser holds
 * the edited HTML. The test snapshots the display's shells before each hover, and `tooltip` treats
 * any visible shell outside that snapshot as the tooltip.
 */
package com.zaltenex.swt;

import static com.zaltenex.prop.PropEditorsUI.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.panel.prop.EUIButton;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.editor.dialog.RawTextEditorComposite;
import com.galvedor.prop.Atom;
import com.galvedor.prop.StringProp;
import com.galvedor.text.KString;

import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** D1-J20: the designer's tooltips (IzToolTipImpl): of an element in a designer tree, and HTML of a text in a browser. */
@ExtendWith(BehindTheGate.class)
class IzToolTipImplTest {
	@AfterEach
	void close() {
		// The false argument closes editors without saving, so a changed panel cannot leave a save
		// prompt waiting for the next test.
		run(() -> page().closeAllEditors(false));
	}

	/** UI thread: hover over a point of a control, as the mouse resting there does. */
	private static void hover(Control c, int x, int y) {
		// Only the coordinates are set, relative to the control; notifyListeners calls the hover
		// listeners at once, on the calling UI thread.
		Event e = new Event();
		e.x = x;
		e.y = y;
		c.notifyListeners(SWT.MouseHover, e);
	}

	/** Wait for a tooltip shell (not one of those open before) and return it. */
	private static Shell tooltip(Set<Shell> before) throws InterruptedException {
		// The condition only says whether a new shell exists, so the display is queried again to
		// get it; if several appear, the first one that getShells lists is returned.
		waitUntil("a tooltip", () -> Stream.of(display().getShells()).anyMatch(s -> s.isVisible() && !before.contains(s)));
		return sync(() -> Stream.of(display().getShells()).filter(s -> s.isVisible() && !before.contains(s)).findFirst().get());
	}

	@Test
	void designerElementAndHtmlTooltips() throws Exception {
		ModuleModel model = moduleProject("d1tips");
		EUIButton b1 = new EUIButton(Atom.get("b1"));
		b1.addProp2(new StringProp(Atom.DESCR, "Saves the form"));
		IFile file = panel(model, "p", b1);
		IEditorPart editor = sync(() -> IDE.openEditor(page(), file));
		// Taken before the hover, so the editor and workbench shells never count as the tooltip.
		Set<Shell> before = sync(() -> Set.of(display().getShells()));
		run(() -> {
			TreeItem item = item(tree(editor).getItems(), "b1");
			// The item's bounds are relative to the tree, so the hover goes to the tree two pixels
			// inside the item: an item at (0, 18) is hovered at (2, 20).
			Rectangle r = item.getBounds();
			hover(item.getParent(), r.x + 2, r.y + 2);
		});
		Shell tip = tooltip(before);
		assertTrue(sync(() -> all(tip, Label.class, l -> l.getText().equals("Saves the form")).size() == 1));
		// Closed here so that it is no longer visible when the second snapshot is taken.
		run(tip::close);

		Shell shell = sync(() -> {
			Shell s = new Shell(workbenchShell());
			s.setLayout(new FillLayout());
			new RawTextEditorComposite(s, SWT.NONE, new KString(KString.Type.HTML, "<b>Bold</b> text", true), true, false, model, null, null, () -> {
			});
			s.setSize(400, 200);
			s.open();
			return s;
		});
		try {
			// Taken after the editor shell opened, so that shell is excluded as well.
			Set<Shell> before2 = sync(() -> Set.of(display().getShells()));
			run(() -> {
				com.zaltenex.text.KStringStyledText text = find(shell, com.zaltenex.text.KStringStyledText.class, x -> true);
				text.setText("<b>Bold</b> words");
			});
			Thread.sleep(1500); // the text reaches the KString (and its tooltip) 500 ms after the last key
			run(() -> hover(find(shell, com.zaltenex.text.KStringStyledText.class, x -> true), 5, 5));
			Shell html = tooltip(before2);
			// String.valueOf turns a null script result into "null" instead of failing; (?s) lets
			// .* span line breaks, and the match needs "words", so a tooltip still showing the
			// first text does not pass.
			waitUntil("the text in the template previewHTML/previewHTML.html in the tooltip's browser", () -> String.valueOf(find(html, Browser.class, x -> true)
					.evaluate("return document.body.innerHTML + document.body.style.fontSize + document.doctype;")).matches("(?s).*<b>Bold</b> words.*9pt.*DocumentType.*"));
		} finally {
			// Disposed in finally, so a wait that times out does not leave the shell open for
			// later tests.
			run(shell::dispose);
		}
	}
}
