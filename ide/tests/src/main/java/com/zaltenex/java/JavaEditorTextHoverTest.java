/*
 * Opens a module project's Java source in the Java editor and drives the contributed designer
 * hover directly. A reference string inside the @VS annotation yields the designer item, and a
 * string that names no item yields null. The same hover info is then shown in both the small hover
 * control and the presenter control. Their label texts and "Open in editor" link are read back
 * from the display's shells, and selecting the link opens the VirtualSpace editor on the .izivs
 * file.
 */
package com.zaltenex.java;

import static com.zaltenex.JavaModuleProjects.build;
import static com.zaltenex.JavaModuleProjects.moduleProject;
import static com.zaltenex.JavaModuleProjects.page;
import static com.zaltenex.JavaModuleProjects.ui;
import static com.zaltenex.JavaModuleProjects.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.vs.VirtualSpaceEditor;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.Atom;
import com.galvedor.prop.StringProp;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.internal.ui.text.java.hover.JavaEditorTextHoverDescriptor;
import org.eclipse.jdt.ui.text.java.hover.IJavaEditorTextHover;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlExtension2;
import org.eclipse.jface.text.IInformationControlExtension;
import org.eclipse.jface.text.ITextHoverExtension2;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** C-J6: the Java editor's hover over a string that names a designer item, with its "Open in editor" link. */
@ExtendWith(BehindTheGate.class)
class JavaEditorTextHoverTest {
	@Test
	void hoverShowsTheReferencedItemAndOpensIt() throws Exception {
		ModuleModel m = moduleProject("hoverMod");
		var p = m.getProject();
		EditorVirtualSpace vs = new EditorVirtualSpace(Atom.DATA_CONTAINER);
		vs.getClassReference(null, true).setPropValue("demo.Main");
		vs.setProp2(new StringProp(Atom.DESCR, "The space of the hover"));
		write(p, ModuleModel.MODULE_FOLDER + "/vs/main.izivs", vs);
		// Only vs/main exists, so the annotation's reference names an item while the field's
		// string "hoverMod:/vs/other" names none.
		String source = "package demo;\n@com.galvedor.api.vs.VS(ref=\"hoverMod:/vs/main\")\npublic class Main {\n\tpublic String s = \"hoverMod:/vs/other\";\n}\n";
		IFile file = write(p, "src/demo/Main.java", source);
		build();

		ui(() -> {
			IEditorPart editor = IDE.openEditor(page(), file);
			ITextViewer viewer = (ITextViewer) editor.getAdapter(ITextOperationTarget.class);
			IJavaEditorTextHover hover = null;
			// Picks the contributed hover by class name; if none matches, hover stays null and the
			// assertion below fails.
			for (JavaEditorTextHoverDescriptor d : JavaEditorTextHoverDescriptor.getContributedHovers()) {
				if (d.getHoverClassName().equals(JavaEditorTextHover.class.getName())) {
					hover = d.createTextHover();
				}
			}
			assertNotNull(hover, "the hover is contributed to the Java editor");
			hover.setEditor(editor);
			// The zero-length region sits four characters into the reference text, which puts it
			// inside the string literal.
			Object info = ((ITextHoverExtension2) hover).getHoverInfo2(viewer, new Region(source.indexOf("hoverMod:/vs/main") + 4, 0));
			// assertSame means the hover must hand out the very container instance that the module
			// folder already holds.
			assertSame(m.getVirtualSpaceModuleFolder().getContainer().getPropFromPath("/main/" + Atom.DATA_CONTAINER), ((DesignerProp) info).getPropCnr());
			assertNull(((ITextHoverExtension2) hover).getHoverInfo2(viewer, new Region(source.indexOf("hoverMod:/vs/other") + 4, 0)),
					"a plain string names no item");

			Shell shell = editor.getSite().getShell();
			// The small hover control and the presenter control get the same info, and each must
			// report contents.
			IInformationControl small = ((ITextHoverExtension) hover).getHoverControlCreator().createInformationControl(shell);
			((IInformationControlExtension2) small).setInput(info);
			IInformationControl control = ((JavaEditorTextHover) hover).getInformationPresenterControlCreator().createInformationControl(shell);
			((IInformationControlExtension2) control).setInput(info);
			try {
				assertTrue(((IInformationControlExtension) small).hasContents());
				assertTrue(((IInformationControlExtension) control).hasContents());
				List<String> texts = new ArrayList<>();
				// Collects the labels of every shell on the display, not only those of the two
				// controls.
				Link link = texts(shell.getDisplay().getShells(), texts);
				// The item line has two spaces before the type in parentheses.
				assertTrue(texts.contains("The space of the hover") && texts.contains("main  (VirtualSpace)"), texts.toString());
				assertEquals("<a href=\"o\">Open in editor</a> or <a href=\"f\">fit to size</a>", link.getText());
				// A Selection event whose text is "o" acts as a click on href "o", the "Open in
				// editor" part of the link.
				Event open = new Event();
				open.text = "o";
				link.notifyListeners(SWT.Selection, open);
				IEditorPart opened = page().getActiveEditor();
				assertTrue(opened instanceof VirtualSpaceEditor, String.valueOf(opened));
				assertEquals(p.getFile(ModuleModel.MODULE_FOLDER + "/vs/main.izivs"), opened.getEditorInput().getAdapter(IFile.class));
			} finally {
				// Disposes both controls and closes the editors without saving, even when an
				// assertion fails, so no hover shell or editor stays open.
				small.dispose();
				control.dispose();
				page().closeAllEditors(false);
			}
			return null;
		});
	}

	/** @return the link with "Open" of the shells, adding the texts of their labels */
	private static Link texts(Control[] controls, List<String> texts) {
		// Walks the controls depth first. A matching link found among a composite's children
		// replaces any found earlier, so with several matches the last in walk order is returned,
		// and null if no link contains "Open".
		Link link = null;
		for (Control c : controls) {
			if (c instanceof Label l) {
				texts.add(l.getText());
			}
			if (c instanceof Link l && l.getText().contains("Open")) {
				link = l;
			}
			Link inner = c instanceof Composite cc ? texts(cc.getChildren(), texts) : null;
			link = inner != null ? inner : link;
		}
		return link;
	}
}
