/*
 * Builds the raw KString editor in a shell of its own, and drives the navigator tree picker over
 * palette colours written into a module project. The first test types through the editor's styled
 * text and waits for each change to reach the KString, the change callback, the tool bar and the
 * error state. The second test opens SelectCNDialog three times: with a preselection, with a
 * Close, and with a filter. It checks that only elements passing the IValidateSelection given to
 * the dialog can be confirmed, and uses paths to flatten the filtered tree for comparison.
 */
package com.zaltenex.prop.editor.dialog;

import static com.zaltenex.prop.PropEditorsUI.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.color.prop.EditorPaletteColor;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.swt.IValidateSelection;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.text.KStringStyledText;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ColorProp;
import com.galvedor.prop.GColor;
import com.galvedor.prop.PaletteColor;
import com.galvedor.text.KString;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** D1-J12 (raw KString editor) and D1-J13 (navigator tree picker). */
@ExtendWith(BehindTheGate.class)
class TextAndTreeEditorsTest {
	/** D1-J12: typed text reaches the KString (one undoable edit, undone from the tool bar); a broken tag is reported. */
	@Test
	void rawTextEditor() throws Exception {
		ModuleModel model = moduleProject("d1text");
		// Counts the calls of the change callback handed to the composite, so the test can see
		// that edits are reported.
		AtomicInteger changes = new AtomicInteger();
		AtomicReference<RawTextEditorComposite> editor = new AtomicReference<>();
		Shell shell = sync(() -> {
			Shell s = new Shell(workbenchShell());
			s.setLayout(new FillLayout());
			editor.set(new RawTextEditorComposite(s, SWT.NONE, new KString(KString.Type.PLAIN, "Hello", true), true, true, model, null, null,
					changes::incrementAndGet));
			s.setSize(500, 300);
			s.open();
			return s;
		});
		// This shell is not part of an editor or dialog, so the finally disposes it even when an
		// assertion fails.
		try {
			KStringStyledText text = sync(() -> editor.get().getStyledText());
			// The raw string must match the typed text character for character, braces included.
			run(() -> text.setText("Hello {{world}"));
			waitUntil("the typed text in the KString", () -> "Hello {{world}".equals(editor.get().getKString().getRawString()));
			run(() -> text.setSelection(0, 5));
			// The wait covers two effects that follow later: the selection enabling tool bar item
			// 3, and the typed text having fired the change callback at least once.
			waitUntil("Cut and Copy for a selection", () -> editor.get().getToolBar().getItem(3).isEnabled() && changes.get() > 0);
			run(() -> {
				ToolBar bar = editor.get().getToolBar();
				assertTrue(bar.getItem(0).isEnabled(), "Undo");
				// Sending Selection to item 0 acts as a click on Undo.
				bar.getItem(0).notifyListeners(SWT.Selection, new Event());
			});
			// The whole typed replacement is undone in one step, back to the starting Hello in
			// both the KString and the widget.
			waitUntil("the text undone", () -> "Hello".equals(editor.get().getKString().getRawString()) && "Hello".equals(text.getText()));
			run(() -> text.setText("Hello {name"));
			// An unclosed brace turns isOK false; the message is read only after that.
			waitUntil("the error", () -> !editor.get().isOK());
			assertTrue(sync(() -> editor.get().getError().toString()).contains("not closed with '}'"), sync(() -> editor.get().getError().toString()));
		} finally {
			run(shell::dispose);
		}
	}

	/** D1-J13: the preselected element is returned by OK; the filter narrows the tree; only accepted elements confirm. */
	@Test
	void navigatorTreePicker() throws Exception {
		ModuleModel model = moduleProject("d1select");
		for (String name : new String[] { "first", "second" }) {
			EditorPaletteColor c = new EditorPaletteColor(Atom.DATA_CONTAINER);
			c.addProp2(new ColorProp(Atom.get("light"), new GColor(0xFF000000, true)));
			write(model, "iiziModule/style/" + name + ".izistyle", c);
		}
		// The style folder's container is filled after the files are written, so its count is
		// awaited before its props are read.
		waitUntil("both colours in the model", () -> model.getStyleModuleFolder().getContainer().getPropCount() == 2);
		var folder = model.getStyleModuleFolder().getContainer();
		FilePropCnr firstFile = (FilePropCnr) Stream.of(folder.getProps()).filter(p -> p.getPropName().endsWith("first")).findFirst().orElseThrow();
		// Accepts only designer props whose container is a file holding a PaletteColor, so
		// projects and folders in the tree cannot be confirmed.
		IValidateSelection colours = o -> o instanceof DesignerProp d && d.getPropCnr() instanceof FilePropCnr f && f.getDataContainer() instanceof PaletteColor;
		var dialog = open(() -> new SelectCNDialog(workbenchShell(), "Select a colour", null, null, null, firstFile.getDesigner(), 2, null, colours, null).open());
		run(() -> click(button(shell("Select a colour"), "OK")));
		// OK without touching the tree must return the very object that was preselected.
		assertSame(firstFile.getDesigner(), result(dialog));
		dialog = open(() -> new SelectCNDialog(workbenchShell(), "Select a colour", null, null, null, firstFile.getDesigner(), 2, null, colours, null).open());
		// Closing the shell instead of pressing OK or Cancel must also give null.
		run(() -> shell("Select a colour").close());
		assertNull(result(dialog));

		dialog = open(() -> new SelectCNDialog(workbenchShell(), "Select a colour", null, null, null, null, 1, null, colours, null).open());
		Shell s = shell("Select a colour");
		// Typing into the IzFilter's text narrows the tree; the result is awaited because
		// filtering may not be immediate.
		run(() -> find(find(s, IzFilter.class, x -> true), Text.class, x -> true).setText("seco"));
		// Only one leaf may remain: the second colour under its project and style folder.
		waitUntil("the filtered tree", () -> List.of("d1select/style/second").equals(paths(find(s, Tree.class, x -> true).getItems(), "")));
		run(() -> {
			Tree tree = find(s, Tree.class, x -> true);
			TreeItem project = Stream.of(tree.getItems()).filter(i -> i.getText().equals("d1select")).findFirst().orElseThrow();
			// The second colour sits two levels below the project, under the style folder, as the
			// path above shows.
			TreeItem second = project.getItem(0).getItem(0);
			select(project);
			assertFalse(button(s, "OK").isEnabled(), "a project is not a colour");
			// A default selection, as from a double click or Enter, on the project is refused, so
			// the dialog must stay open.
			tree.notifyListeners(SWT.DefaultSelection, new Event());
			assertFalse(s.isDisposed());
			select(second);
			assertTrue(button(s, "OK").isEnabled());
			// On the accepted colour, the same default selection confirms and closes the dialog
			// without any OK click.
			tree.notifyListeners(SWT.DefaultSelection, new Event());
		});
		assertTrue(result(dialog) instanceof DesignerProp d && d.getPropCnr().getPropName().endsWith("second"));
	}

	/** The paths of the leaves of the tree below items. */
	private static List<String> paths(TreeItem[] items, String prefix) {
		// Leaves are items without children, and each item with children adds its text and a slash
		// to the prefix; the second colour thus yields d1select/style/second.
		List<String> l = new java.util.ArrayList<>();
		for (TreeItem i : items)
			if (i.getItemCount() == 0)
				l.add(prefix + i.getText());
			else
				l.addAll(paths(i.getItems(), prefix + i.getText() + "/"));
		return l;
	}
}
