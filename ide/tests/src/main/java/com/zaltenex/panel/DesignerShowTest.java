/*
 * Exercises the Panel Designer's "Show" submenu and the dialogs that connect a VirtualSpace, each
 * on a freshly built module project. Each test builds a property tree in code and saves it so the
 * module loads it. It then opens the tree in the designer, marks components through the page, and
 * walks the browser's context menu by a path of texts. menuItem fires Show at each level so that
 * dynamic entries are filled in before the lookup. An absent entry comes back as null, and that is
 * how the tests check that an entry is hidden when a component has no VS field, no action method
 * or no VirtualSpace. Modal dialogs are started with later, found by their title, answered with
 * press, and done hands back the caller's result.
 */
package com.zaltenex.panel;

import static com.zaltenex.panel.DesignerBench.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zaltenex.BehindTheGate;
import com.zaltenex.java.prop.EditorMethodReference;
import com.zaltenex.panel.prop.EFlexLayout;
import com.zaltenex.panel.prop.EUIContainer;
import com.zaltenex.panel.prop.EUILabel;
import com.zaltenex.panel.prop.EUIPanel;
import com.zaltenex.panel.prop.EUISwapContainer;
import com.zaltenex.vs.VirtualSpaceEditor;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ReferenceString;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSFieldReference;
import com.galvedor.prop.vs.VSParticipant;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** B-J15: the designer's "Show" menu (container tab, VirtualSpace, VS field, Java class and method) and connecting a VirtualSpace. */
@ExtendWith(BehindTheGate.class)
class DesignerShowTest {
	@AfterEach
	void close() {
		// Closing without saving keeps editors and unsaved changes from leaking into the next
		// test.
		run(() -> page().closeAllEditors(false));
	}

	@Test
	void showTheContainerTabTheVirtualSpaceAndTheField() throws Exception {
		IProject project = moduleProject("B15Show");
		IFile vsFile = save(project, "vs/customer.izivs", virtualSpace());
		EUIPanel panel = panel("button1", "button2");
		VSParticipant vs = new VSParticipant(Atom.VIRTUALSPACE);
		// The value names the VirtualSpace file saved above by its module path without the .izivs
		// extension; "Show VS field" later opens exactly that file.
		vs.setPropValue("vs/customer");
		panel.addProp2(vs);
		VSFieldReference field = new VSFieldReference(Atom.VSFIELD);
		field.setPropValue(new ReferenceString("name"));
		((PropCnr) panel.getCompsCnr().getProp("button1")).addProp2(field);
		EFlexLayout layout = (EFlexLayout) panel.getProp(Atom.LAYOUT_MANAGER);
		// The swap container goes into the panel, and tab1 and tab2 go into the swap container in
		// that order, so tab2 is at index 1.
		EUISwapContainer swap = container(new EUISwapContainer(Atom.get("swap")), layout);
		container(new EUIContainer(Atom.get("tab1")), (EFlexLayout) swap.getProp(Atom.LAYOUT_MANAGER));
		EUIContainer tab2 = container(new EUIContainer(Atom.get("tab2")), (EFlexLayout) swap.getProp(Atom.LAYOUT_MANAGER));
		EUILabel label = new EUILabel(Atom.get("label2"));
		label.addProp2(((EFlexLayout) tab2.getProp(Atom.LAYOUT_MANAGER)).createDefaultLayoutProp(label));
		// label2 sits in tab2, so "Show in container" must switch the swap container to index 1.
		tab2.getCompsCnr().addProp2(label);
		IFile file = save(project, "panel/show.izipanel", panel);
		PanelEditor editor = open(file);
		// The menu is fetched once and reused; each menuItem walk fires Show again, so its entries
		// follow the current marks.
		Menu menu = sync(editor.browser::getMenu);

		mark(editor, "label2");
		run(() -> {
			assertNull(menuItem(menu, "Show", "Show VS field"), "label2 has no VS field");
			choose(menuItem(menu, "Show", "Show in container"));
		});
		// The model's selected index is read after the menu action, which shows the action changes
		// the stored data and not only the widget.
		assertEquals(1, ((EUISwapContainer) ((EUIPanel) data(file)).getCompsCnr().getProp("swap")).getSelectedIndex(), "the tab of label2");

		mark(editor, "button1");
		run(() -> choose(menuItem(menu, "Show", "Show VS field")));
		// The Show action opens the VirtualSpace editor and makes it active, so the active editor
		// is checked against the VS file.
		IEditorPart vsEditor = sync(() -> page().getActiveEditor());
		assertInstanceOf(VirtualSpaceEditor.class, vsEditor);
		assertEquals(vsFile, vsEditor.getEditorInput().getAdapter(IFile.class));
		VSField name = (VSField) ((EditorVirtualSpace) data(vsFile)).getProp("name");
		// The first selected element must be the same VSField instance that the module holds under
		// "name".
		assertEquals(name, sync(() -> ((IStructuredSelection) vsEditor.getSite().getSelectionProvider().getSelection()).getFirstElement()),
				"the field is selected");
	}

	@Test
	void connectAVirtualSpaceUndoably() throws Exception {
		IProject project = moduleProject("B15Connect");
		IFile vsFile = save(project, "vs/orders.izivs", virtualSpace());
		IFile file = save(project, "panel/connect.izipanel", panel("button1"));
		PanelEditor editor = open(file);
		// getVirtualSpace opens a modal dialog, so it is started asynchronously; shell then waits
		// for the title and fails early if the call returns without a dialog.
		Object[] skip = later(editor::getVirtualSpace);
		press(shell("Create/Connect VirtualSpace", skip), "Skip");
		// Skip makes the call return the shared NONE instance rather than a VirtualSpace.
		assertSame(EditorVirtualSpace.NONE, done(skip));

		Object[] connect = later(editor::getVirtualSpace);
		press(shell("Create/Connect VirtualSpace", connect), "Connect");
		// Connect leads to a second dialog for choosing the VirtualSpace, and the same later array
		// still tracks the original call.
		Shell select = shell("Select VirtualSpace for Connection", connect);
		run(() -> {
			// OK starts disabled and stays so until a tree item is chosen.
			assertFalse(button(select, "OK").isEnabled(), "nothing chosen yet");
			Tree tree = find(select, Tree.class, t -> true);
			TreeItem orders = item(tree.getItems(), "orders");
			tree.setSelection(orders);
			// In SWT, setSelection sends no selection event, so the click fires one so that the
			// dialog sees the choice.
			click(tree);
		});
		press(select, "OK");
		EditorVirtualSpace orders = data(vsFile);
		// The call returns the very instance the module holds for the VS file.
		assertSame(orders, done(connect));
		EUIPanel edited = data(file);
		assertSame(orders, edited.getVirtualSpace());
		// The connection is two-sided: the panel refers to the VirtualSpace, and the VirtualSpace
		// lists the panel among its participants.
		assertTrue(orders.getParticipantsHolder().contains(edited));
		// A single undo removes the connection, so connecting is one undoable step.
		run(() -> editor.getSite().getService(IHandlerService.class).executeCommand("org.eclipse.ui.edit.undo", null));
		assertNull(edited.getVirtualSpace(), "undone");
	}

	@Test
	void goToTheJavaClassAndEventMethodOfThePanel() throws Exception {
		IProject project = moduleProject("B15Java");
		// A Java class with a clicked method is written under src and built fully, so the "Go to"
		// actions have a compiled class and method to open.
		project.getFolder("src/app").create(true, true, null);
		IFile java = project.getFile("src/app/Home.java");
		java.create(new ByteArrayInputStream(("package app;\n\npublic class Home {\n\tpublic void clicked(Object event) {\n\t}\n}\n").getBytes(StandardCharsets.UTF_8)),
				true, null);
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		EUIPanel panel = panel("button1", "button2");
		panel.getClassReference(null, true).setPropValue("app.Home");
		((PropCnr) panel.getCompsCnr().getProp("button1")).addProp2(new EditorMethodReference(Atom.get("$OnUIAction"), "clicked"));
		PanelEditor editor = open(save(project, "panel/home.izipanel", panel));
		Menu menu = sync(editor.browser::getMenu);
		mark(editor, "button2");
		run(() -> {
			// For button2 both entries are hidden: it has no action method, and the panel has no
			// VirtualSpace.
			assertNull(menuItem(menu, "Show", "Go to Java method for event OnUIAction"), "button2 has no action method");
			assertNull(menuItem(menu, "Show", "Go to VirtualSpace connected Java class"), "no VirtualSpace");
			choose(menuItem(menu, "Show", "Go to Panel connected Java class"));
			assertEquals(java, page().getActiveEditor().getEditorInput().getAdapter(IFile.class));
			// Opening the class made the Java editor active, so the designer is brought back to
			// the front before button1 is marked.
			page().activate(editor);
		});
		mark(editor, "button1");
		run(() -> {
			choose(menuItem(menu, "Show", "Go to Java method for event OnUIAction"));
			// The Java editor opens with the method's name selected, so the text selection reads
			// "clicked".
			assertEquals("clicked", ((ITextSelection) page().getActiveEditor().getSite().getSelectionProvider().getSelection()).getText());
		});
	}

	/**
	 * Holds a single field, "name", which the first test's field reference on button1 points to.
	 */
	private static EditorVirtualSpace virtualSpace() {
		EditorVirtualSpace vs = new EditorVirtualSpace(Atom.DATA_CONTAINER);
		vs.addProp2(new VSField(Atom.get("name")));
		return vs;
	}

	/** The container (flex layout), added to the container of the layout. */
	private static <C extends EUIContainer> C container(C c, EFlexLayout parentLayout) {
		// The container gets a layout property from the parent's layout and is then added to the
		// components of that layout's parent, so the layout must already sit in a UIContainer.
		c.addProp2(parentLayout.createDefaultLayoutProp(c));
		((com.galvedor.prop.ui.UIContainer) parentLayout.getParent()).getCompsCnr().addProp2(c);
		return c;
	}

	/**
	 * Pre-order depth-first search: each item is checked, then its children, before the next
	 * sibling; the result is null when nothing matches.
	 */
	private static TreeItem item(TreeItem[] items, String text) {
		for (TreeItem i : items) {
			if (i.getText().equals(text))
				return i;
			TreeItem found = item(i.getItems(), text);
			if (found != null)
				return found;
		}
		return null;
	}
}
