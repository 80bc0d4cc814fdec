package com.zaltenex.panel;

import static com.zaltenex.panel.PanelJobsKit.action;
import static com.zaltenex.panel.PanelJobsKit.await;
import static com.zaltenex.panel.PanelJobsKit.choose;
import static com.zaltenex.panel.PanelJobsKit.clickBox;
import static com.zaltenex.panel.PanelJobsKit.drag;
import static com.zaltenex.panel.PanelJobsKit.dropOnBox;
import static com.zaltenex.panel.PanelJobsKit.js;
import static com.zaltenex.panel.PanelJobsKit.open;
import static com.zaltenex.panel.PanelJobsKit.panel;
import static com.zaltenex.panel.PanelJobsKit.panelFile;
import static com.zaltenex.panel.PanelJobsKit.send;
import static com.zaltenex.panel.PanelJobsKit.tx;
import static com.zaltenex.panel.PanelJobsKit.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.Activator;
import com.zaltenex.BehindTheGate;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.panel.prop.EAbsoluteLayout;
import com.zaltenex.panel.prop.EFlexData;
import com.zaltenex.panel.prop.EFlexLayout;
import com.zaltenex.panel.prop.EGridLayout;
import com.zaltenex.panel.prop.EUIButton;
import com.zaltenex.panel.prop.EUICheckBox;
import com.zaltenex.panel.prop.EUIContainer;
import com.zaltenex.panel.prop.EUIDateTime;
import com.zaltenex.panel.prop.EUILabel;
import com.zaltenex.panel.prop.EUIMenuBar;
import com.zaltenex.panel.prop.EUIPanel;
import com.zaltenex.panel.prop.EUISlider;
import com.zaltenex.panel.prop.EUIText;
import com.zaltenex.panel.prop.IEUICompCommon;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GRect;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.AbsoluteData;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** B-J2 .. B-J9: the Panel Designer on a panel file, its design page (the stand-in) in the editor's Browser. */
@ExtendWith(BehindTheGate.class)
class PanelDesignerEditTest {
	@AfterEach
	void close() {
		PanelJobsKit.run(() -> PanelJobsKit.page().closeAllEditors(false));
	}

	/** B-J2: the editor registers with the web server, loads the design page, which draws the panel; zoom restored. */
	@Test
	void opensThePanelInTheDesignPageAndRefusesAFileWithoutPanel() throws Exception {
		EUIPanel p = panel(new EFlexLayout(Atom.LAYOUT_MANAGER), new EUILabel(Atom.get("title")), new EUIButton(Atom.get("ok")));
		((IEUICompCommon) p).getEditorPropCnr(true).setInt("zoomLevel", 150);
		IFile file = panelFile("Open", p);
		PanelEditor editor = open(file);
		assertEquals("title,ok", js(editor, "return izDesigner.getPanel().getUIComps().map(function(c){return c.name}).join()"));
		assertTrue(((String) PanelJobsKit.field(editor, "title")).startsWith("editor="));
		assertEquals(150, (int) PanelJobsKit.field(editor, "zoomPercent"));
		PanelJobsKit.run(() -> {
			PropHelper.setSelection(editor.getTreeViewer(), List.of(designer(comp(editor, "ok"))));
			assertEquals("ok", editor.getTreeViewer().getTree().getSelection()[0].getText());
		});

		// a file of the panel folder that holds no panel: the editor says so instead of opening
		IFile notPanel = panelFile("NotAPanel", new EUIContainer(Atom.DATA_CONTAINER));
		IEditorPart part = ui(() -> IDE.openEditor(PanelJobsKit.page(), notPanel, PanelEditor.ID, true));
		assertEquals("NotAPanel.izipanel is not a UIPanelBase file", ((IStatus) part.getClass().getMethod("getError").invoke(part)).getMessage());
	}

	/** B-J3: tree selection marks boxes in the page; a click on a box selects the tree; next/previous/parent mark others. */
	@Test
	void marksFollowTheTreeAndTheTreeFollowsClicksInThePage() throws Exception {
		PanelEditor editor = open(panelFile("Marks", panel(new EFlexLayout(Atom.LAYOUT_MANAGER), new EUILabel(Atom.get("a")),
				new EUIButton(Atom.get("b")), new EUILabel(Atom.get("c")))));
		PanelJobsKit.run(() -> PropHelper.setSelection(editor.getTreeViewer(), List.of(designer(comp(editor, "a")), designer(comp(editor, "c")))));
		await("the marks in the page", () -> "a,c".equals(marked(editor)));

		clickBox(editor, "comps/b", false);
		await("the tree to select b", () -> selected(editor).equals(List.of(comp(editor, "b"))));
		assertEquals(List.of(comp(editor, "b")), ui(() -> editor.getTargetComponents(true, false)));
		PanelJobsKit.run(() -> action(editor, "Select next").run());
		await("the tree to select c", () -> selected(editor).equals(List.of(comp(editor, "c"))));
		PanelJobsKit.run(() -> action(editor, "Select previous").run());
		await("the tree to select b again", () -> selected(editor).equals(List.of(comp(editor, "b"))));
		PanelJobsKit.run(() -> {
			assertTrue(action(editor, "Select parent container under mouse-marked component").isEnabled(), "the page tells that b has a parent");
			action(editor, "Select parent container under mouse-marked component").run();
		});
		await("the tree to select the panel", () -> selected(editor).equals(List.of(editor.panel)));

		// a mark of a path the panel does not hold is dropped (logged), the rest is kept
		int mark = PanelJobsKit.logMark();
		send(editor, tx(ClientSideEditor.TRANS_MARKS, 2, "comps/x", "comps/c"));
		assertEquals(List.of(comp(editor, "c")), ui(() -> selected(editor)));
		assertTrue(PanelJobsKit.logSince(mark).contains("Marked component 'comps/x' is not UIComp"), PanelJobsKit.logSince(mark));
	}

	/**
	 * B-J4: the component chosen in the palette drop-down ("Date/time", a name with "/") is dropped on the page: a copy
	 * lands in the panel, marked, saved without drag marker; "Add component" and Delete show in the tree at once.
	 */
	@Test
	void insertsTheChosenComponentDraggedIntoThePageAndAddsFromTheContextMenu() throws Exception {
		IFile file = panelFile("Insert", panel(new EFlexLayout(Atom.LAYOUT_MANAGER), new EUILabel(Atom.get("a"))));
		PanelEditor editor = open(file);
		PanelJobsKit.run(() -> {
			PropHelper.setSelection(editor.getTreeViewer(), List.of(designer(editor.panel)));
			choose(editor, "Desktop components", "Date/time");
			assertEquals("Date/time", PanelJobsKit.<Label>field(editor, "componentNameLabel").getText());
			assertEquals(EUIDateTime.class.getName(), Activator.getInstance().getPreferenceStore().getString("panel.editor.lastComponentOrContainer"));
			drag(PanelJobsKit.field(editor, "componentNameLabel"), true);
		});
		// the text of the drag names the dragged copy
		dropOnBox(editor, "comps/a", "NewPanelComponent:/" + ui(() -> PanelJobsKit.<PropCnr>field(editor, "designPropCnr").getPropName()));
		PanelJobsKit.run(() -> drag(PanelJobsKit.field(editor, "componentNameLabel"), false));
		UIComp[] comps = ui(() -> editor.panel.getCompsCnr().getUIComps());
		assertEquals(2, comps.length);
		assertInstanceOf(EUIDateTime.class, comps[0]);
		assertEquals(List.of(comps[0]), ui(() -> selected(editor)));
		await("the page to mark the date/time", () -> marked(editor).equals(comps[0].getPropName()));
		PanelJobsKit.run(() -> editor.doSave(null));
		PropCnr saved = Activator.loadPropertiesFile(file).getProp(Atom.COMPONENTS, PropCnr.class).getProp(comps[0].getPropName(), PropCnr.class);
		assertEquals(null, saved.getProp("dragging"));

		// a drop onto a component that is no container is refused (logged), nothing changes
		int mark = PanelJobsKit.logMark();
		send(editor, tx(ClientSideEditor.TRANS_DROP, "comps/a", 1, 1, "comps/a", 0));
		assertTrue(PanelJobsKit.logSince(mark).contains("Drop target 'comps/a' is not a container"), PanelJobsKit.logSince(mark));
		assertEquals(2, ui(() -> editor.panel.getCompsCnr().getPropCount()));

		// the context menu's "Add component" adds to the selected container at once, selected in the tree; Delete
		// takes it out of the tree; Undo puts it back
		PanelJobsKit.run(() -> {
			PropHelper.setSelection(editor.getTreeViewer(), List.of(designer(editor.panel)));
			PanelJobsKit.pick(editor.contextMenu, "Add component", "Label");
		});
		UIComp added = ui(() -> editor.panel.getCompsCnr().getUIComps()[2]);
		assertInstanceOf(EUILabel.class, added);
		assertEquals(List.of(added), ui(() -> selected(editor)));
		Object item = designer(added);
		PanelJobsKit.run(() -> action(editor, "Delete").run());
		assertEquals(2, ui(() -> editor.panel.getCompsCnr().getPropCount()));
		assertEquals(null, ui(() -> editor.getTreeViewer().testFindItem(item)));
		undo(editor);
		assertEquals(3, ui(() -> editor.panel.getCompsCnr().getPropCount()));
	}

	/** B-J5: drops of the page move and copy components, a link drop links styles; Copy + Paste Before/After; Copy Reference. */
	@Test
	void movesCopiesAndPastesComponents() throws Exception {
		PanelEditor editor = open(panelFile("Move", panel(new EFlexLayout(Atom.LAYOUT_MANAGER), new EUILabel(Atom.get("a")),
				new EUILabel(Atom.get("b")), new EUIButton(Atom.get("c")))));
		send(editor, tx(ClientSideEditor.TRANS_DROP, "", 0, 1, "comps/c", 0));
		assertEquals("c,a,b", names(editor));
		send(editor, tx(ClientSideEditor.TRANS_DROP, "", 1, 2, "comps/a", "comps/b", 3));
		assertEquals("c,a,b,a Copy,b Copy", names(editor));
		assertEquals("a Copy,b Copy", marked(editor));
		undo(editor);
		undo(editor);
		assertEquals("a,b,c", names(editor));
		// a link drop of the styles of c, dragged from the tree (styles included), onto the panel: it extends them
		GProp<?> styles = ui(() -> ((PropCnr) comp(editor, "c")).getProp(Atom.STYLES));
		PanelJobsKit.run(() -> {
			editor.setIncludeStyles(true);
			PropHelper.setSelection(editor.getTreeViewer(), List.of(designer(styles)));
			drag(editor.getTreeViewer().getControl(), true);
		});
		send(editor, tx(ClientSideEditor.TRANS_DROP, "", 2, 0));
		PanelJobsKit.run(() -> {
			drag(editor.getTreeViewer().getControl(), false);
			editor.setIncludeStyles(false);
		});
		assertEquals(styles.getReferencePropName(), ui(() -> editor.panel.getProp(Atom.STYLES, PropCnr.class).getString("extends")));
		undo(editor);
		assertEquals(null, ui(() -> editor.panel.getProp(Atom.STYLES, PropCnr.class).getProp("extends")));

		PanelJobsKit.run(() -> {
			PropHelper.setSelection(editor.getTreeViewer(), List.of(designer(comp(editor, "c"))));
			action(editor, "Copy Reference").run();
			assertEquals(editor.panel.getReferencePropName() + "/c", new Clipboard(editor.getShell().getDisplay()).getContents(TextTransfer.getInstance()));
			action(editor, "Copy").run();
		});
		clickBox(editor, "comps/a", false);
		await("a marked", () -> selected(editor).equals(List.of(comp(editor, "a"))));
		PanelJobsKit.run(() -> action(editor, "Paste Before").run());
		assertTrue(names(editor).matches("c[^,]+,a,b,c"), names(editor));
		clickBox(editor, "comps/b", false);
		await("b marked", () -> selected(editor).equals(List.of(comp(editor, "b"))));
		PanelJobsKit.run(() -> action(editor, "Paste After").run());
		assertTrue(names(editor).matches("c[^,]+,a,b,c[^,]+,c"), names(editor));
		// Paste with the label a selected: the label takes no children, the copy goes next to it
		PanelJobsKit.run(() -> {
			PropHelper.setSelection(editor.getTreeViewer(), List.of(designer(comp(editor, "a"))));
			action(editor, "Paste").run();
		});
		assertTrue(names(editor).matches("c[^,]+,a,c[^,]+,b,c[^,]+,c"), names(editor));
		// Paste with the panel selected: the copy goes into its components, selected in the tree and drawn; Undo takes
		// it out of the tree
		PanelJobsKit.run(() -> {
			PropHelper.setSelection(editor.getTreeViewer(), List.of(designer(editor.panel)));
			action(editor, "Paste").run();
		});
		GProp<?> pasted = ui(() -> editor.panel.getCompsCnr().getUIComps()[6]);
		assertEquals(List.of(pasted), ui(() -> selected(editor)));
		await("the copy drawn",
				() -> Boolean.TRUE.equals(editor.browser.evaluate("return !!izDesigner.getPanel().getPropFromPath('comps/" + pasted.getPropName() + "')")));
		Object pastedItem = designer(pasted);
		undo(editor);
		assertEquals(null, ui(() -> editor.getTreeViewer().testFindItem(pastedItem)));

		// the layout manager copied cannot be pasted among the components: Paste Before is refused
		PanelJobsKit.run(() -> {
			PropHelper.setSelection(editor.getTreeViewer(), List.of(designer(editor.panel.getLayoutMgr())));
			action(editor, "Copy").run();
		});
		clickBox(editor, "comps/a", false);
		await("a marked", () -> selected(editor).equals(List.of(comp(editor, "a"))));
		PanelJobsKit.run(() -> {
			assertFalse(action(editor, "Paste Before").isEnabled());
			action(editor, "Paste Before").run();
		});
		assertTrue(names(editor).matches("c[^,]+,a,c[^,]+,b,c[^,]+,c"), names(editor));
		// nor into them with the panel selected, as a drop of it onto the panel is refused: Paste is disabled
		int count = ui(() -> editor.panel.getCompsCnr().getPropCount());
		PanelJobsKit.run(() -> {
			PropHelper.setSelection(editor.getTreeViewer(), List.of(designer(editor.panel)));
			assertFalse(action(editor, "Paste").isEnabled());
			action(editor, "Paste").run();
		});
		assertEquals(count, ui(() -> editor.panel.getCompsCnr().getPropCount()));

		// drops ON rows of the Structure tree go where Paste onto them goes: a label onto a container, into its
		// components with the data of its layout (Undo restores the old); a slider onto the label, next to it; a check
		// box onto the menu bar, which holds none, is refused, onto the container's layout manager goes into the container
		PanelEditor tree = open(panelFile("TreeDrops", panel(new EAbsoluteLayout(Atom.LAYOUT_MANAGER), new EUILabel(Atom.get("l")),
				new EUISlider(Atom.get("s")), PanelJobsKit.fill(new EUIContainer(Atom.get("box")), new EFlexLayout(Atom.LAYOUT_MANAGER)),
				new EUIMenuBar(Atom.get("bar")), new EUICheckBox(Atom.get("check")))));
		UIContainer box = ui(() -> (UIContainer) comp(tree, "box"));
		assertEquals(DND.DROP_MOVE, dropOnRow(tree, "l", box));
		assertEquals("s,box,bar,check", names(tree));
		assertEquals(List.of("l"), ui(() -> Arrays.stream(box.getCompsCnr().getUIComps()).map(UIComp::getPropName).toList()));
		assertInstanceOf(EFlexData.class, ui(() -> ((UIComp) box.getCompsCnr().getProp("l")).getLayout()));
		undo(tree);
		assertInstanceOf(AbsoluteData.class, ui(() -> ((UIComp) comp(tree, "l")).getLayout()));
		PanelJobsKit.run(() -> OperationHistoryFactory.getOperationHistory().redo((IUndoContext) tree.getUndoContext(), null, null));
		assertEquals(DND.DROP_MOVE, dropOnRow(tree, "s", box.getCompsCnr().getProp("l")));
		assertEquals(2, ui(() -> box.getCompsCnr().getPropCount()));
		assertEquals(DND.DROP_NONE, dropOnRow(tree, "check", comp(tree, "bar")));
		assertEquals("box,bar,check", names(tree));
		// Paste with the layout manager's row selected: a copy in the container's components, with the data of its layout
		PanelJobsKit.run(() -> {
			PropHelper.setSelection(tree.getTreeViewer(), List.of(designer(comp(tree, "check"))));
			action(tree, "Copy").run();
			PropHelper.setSelection(tree.getTreeViewer(), List.of(designer(box.getLayoutMgr())));
			action(tree, "Paste").run();
		});
		assertInstanceOf(EFlexData.class, ui(() -> ((UIComp) box.getCompsCnr().getProp("check")).getLayout()));
		assertEquals(DND.DROP_MOVE, dropOnRow(tree, "check", box.getLayoutMgr()));
		assertEquals("box,bar", names(tree));
		assertEquals(4, ui(() -> box.getCompsCnr().getPropCount()));
	}

	/** B-J5: Edit > Undo and Paste of the workbench act on the active designer, though editors of one kind share their bars. */
	@Test
	void editMenuActsOnTheActiveEditor() throws Exception {
		PanelEditor first = open(panelFile("Kestrel", panel(new EFlexLayout(Atom.LAYOUT_MANAGER), new EUILabel(Atom.get("a")), new EUILabel(Atom.get("b")))));
		PanelEditor second = open(panelFile("Plover", panel(new EFlexLayout(Atom.LAYOUT_MANAGER), new EUILabel(Atom.get("c")), new EUILabel(Atom.get("d")))));
		send(first, tx(ClientSideEditor.TRANS_DROP, "", 0, 1, "comps/b", 0));
		send(second, tx(ClientSideEditor.TRANS_DROP, "", 0, 1, "comps/d", 0));
		IHandlerService handlers = ui(() -> PanelJobsKit.page().getWorkbenchWindow().getService(IHandlerService.class));
		PanelJobsKit.run(() -> {
			PanelJobsKit.page().activate(first);
			handlers.executeCommand(IWorkbenchCommandConstants.EDIT_UNDO, null);
		});
		assertEquals("a,b", names(first));
		assertEquals("d,c", names(second));
		PanelJobsKit.run(() -> {
			PropHelper.setSelection(first.getTreeViewer(), List.of(designer(comp(first, "a"))));
			action(first, "Copy").run();
			PropHelper.setSelection(first.getTreeViewer(), List.of(designer(first.panel)));
			handlers.executeCommand(IWorkbenchCommandConstants.EDIT_PASTE, null);
		});
		assertEquals(3, ui(() -> first.panel.getCompsCnr().getPropCount()));
		assertEquals("d,c", names(second));
	}

	/** B-J5: the rows of the edited panel itself and of its comps are neither cut nor deleted: Edit > Delete is off, both stay. */
	@Test
	void theEditedPanelAndItsCompsAreNotDeleted() throws Exception {
		PanelEditor editor = open(panelFile("Heron", panel(new EFlexLayout(Atom.LAYOUT_MANAGER), new EUILabel(Atom.get("a")))));
		IHandlerService handlers = ui(() -> PanelJobsKit.page().getWorkbenchWindow().getService(IHandlerService.class));
		PanelJobsKit.run(() -> {
			PropHelper.setSelection(editor.getTreeViewer(), List.of(designer(editor.panel)));
			assertFalse(action(editor, "Cut").isEnabled());
			assertThrows(NotEnabledException.class, () -> handlers.executeCommand(IWorkbenchCommandConstants.EDIT_DELETE, null));
			PropHelper.setSelection(editor.getTreeViewer(), List.of(designer(editor.panel.getCompsCnr())));
			assertThrows(NotEnabledException.class, () -> handlers.executeCommand(IWorkbenchCommandConstants.EDIT_DELETE, null), "the panel's comps");
		});
		assertInstanceOf(FilePropCnr.class, ui(() -> editor.panel.getParent()));
		assertEquals("a", names(editor));
	}

	/** B-J5: a move dropped after the panel's layoutManager row would go into the panel itself: refused, for a component and for a container's own layoutManager. */
	@Test
	void movesIntoAComponentItselfAreRefused() throws Exception {
		PanelEditor editor = open(panelFile("Marram", panel(new EAbsoluteLayout(Atom.LAYOUT_MANAGER), new EUICheckBox(Atom.get("check")),
				PanelJobsKit.fill(new EUIContainer(Atom.get("box")), new EFlexLayout(Atom.LAYOUT_MANAGER)))));
		UIContainer box = ui(() -> (UIContainer) comp(editor, "box"));
		GProp<?> layout = ui(() -> editor.panel.getLayoutMgr());
		assertEquals(DND.DROP_NONE, dropOnRow(editor, comp(editor, "check"), layout, 1));
		assertEquals(DND.DROP_NONE, dropOnRow(editor, ui(box::getLayoutMgr), layout, 1));
		assertEquals("check,box", names(editor));
		assertInstanceOf(EFlexLayout.class, ui(box::getLayoutMgr));
	}

	/** B-J2: changes closed without saving are gone when the panel is opened again: not dirty, nothing to undo. */
	@Test
	void changesClosedWithoutSavingAreDiscarded() throws Exception {
		IFile file = panelFile("Quay", panel(new EFlexLayout(Atom.LAYOUT_MANAGER), new EUILabel(Atom.get("a")), new EUILabel(Atom.get("b"))));
		PanelEditor editor = open(file);
		PanelJobsKit.run(() -> editor.doSave(null)); // with the editor state and device the first open adds
		send(editor, tx(ClientSideEditor.TRANS_DROP, "", 0, 1, "comps/b", 0));
		assertEquals("b,a", names(editor));
		PanelJobsKit.run(() -> PanelJobsKit.page().closeEditor(editor, false));
		PanelEditor again = open(file);
		assertEquals("a,b", names(again));
		assertFalse(ui(again::isDirty));
		assertFalse(ui(() -> OperationHistoryFactory.getOperationHistory().canUndo((IUndoContext) again.getUndoContext())));
	}

	/** B-J6: align and distribute marked components by the bounds the page reports; move/size attributes; component alignment. */
	@Test
	void alignsDistributesAndSetsAlignmentAndMoveSizeAttributes() throws Exception {
		EUIContainer noData = new EUIContainer(Atom.get("n"));
		noData.getCompsCnr().addProp2(new EUILabel(Atom.get("p")));
		noData.getCompsCnr().addProp2(new EUILabel(Atom.get("q")));
		PanelEditor editor = open(panelFile("Align", panel(new EAbsoluteLayout(Atom.LAYOUT_MANAGER), new EUILabel(Atom.get("a")),
				new EUILabel(Atom.get("b")), PanelJobsKit.fill(new EUIContainer(Atom.get("g")), new EGridLayout(Atom.LAYOUT_MANAGER),
						new EUILabel(Atom.get("x")), new EUILabel(Atom.get("y"))), noData)));
		clickBox(editor, "comps/a", false);
		clickBox(editor, "comps/b", true);
		await("a and b marked", () -> selected(editor).size() == 2);
		// the bounds the page reported of a and of the panel's client area
		IEUICompCommon a = ui(() -> (IEUICompCommon) comp(editor, "a"));
		GRect ra = ui(a::getBounds), pa = ui(a::getParentClientBounds);
		LayoutProp b = ui(() -> ((UIComp) comp(editor, "b")).getLayout());
		PanelJobsKit.run(() -> choose(editor, "Align components", "Top"));
		assertEquals(new GUnit(ra.getY() - pa.getY()), ui(() -> b.getProp("y").getPropValue()));
		PanelJobsKit.run(() -> choose(editor, "Align components", "Distribute", "Distribute horizontally"));
		assertEquals(new GUnit(ra.getX() + ra.getCX() + 5 - pa.getX()), ui(() -> b.getProp("x").getPropValue()));
		// components without layout data (p, q) cannot be aligned: the align actions are off
		clickBox(editor, "comps/n/comps/p", false);
		clickBox(editor, "comps/n/comps/q", true);
		await("p and q marked", () -> selected(editor).size() == 2 && selected(editor).get(0).getPropName().equals("p"));
		assertFalse(ui(() -> PanelJobsKit.<ToolItem>field(editor, "alignToolItem").getEnabled()));
		clickBox(editor, "comps/a", false);
		clickBox(editor, "comps/b", true);
		await("a and b marked", () -> selected(editor).size() == 2 && selected(editor).get(0).getPropName().equals("a"));

		PanelJobsKit.run(() -> choose(editor, "Absolute layout actions", "Move horizontally"));
		assertEquals(1, ui(() -> ((AbsoluteData) b).getMoveSizeX()));
		PanelJobsKit.run(() -> choose(editor, "Absolute layout actions", "Size vertically"));
		assertEquals(2, ui(() -> ((AbsoluteData) b).getMoveSizeY()));
		assertTrue(ui(() -> action(editor, "Move horizontally").isChecked() && action(editor, "Move horizontally").isEnabled()));
		PanelJobsKit.run(() -> choose(editor, "Absolute layout actions", "Reset move/size attributes"));
		assertEquals(0, ui(() -> ((AbsoluteData) b).getMoveSizeX() + ((AbsoluteData) b).getMoveSizeY()));

		clickBox(editor, "comps/g/comps/x", false);
		clickBox(editor, "comps/g/comps/y", true);
		await("x and y marked", () -> selected(editor).size() == 2);
		PanelJobsKit.run(() -> choose(editor, "Horizontal component alignment", "Right"));
		UIContainer grid = ui(() -> (UIContainer) editor.panel.getCompsCnr().getProp("g"));
		for (String n : new String[] { "x", "y" }) {
			assertEquals(3, ui(() -> ((UIComp) grid.getCompsCnr().getProp(n)).getLayout().getInt("alignX", 0)));
		}
		// the same alignment again changes nothing: the editor says so
		String message = PanelJobsKit.answer(() -> choose(editor, "Horizontal component alignment", "Right"), "Align Operation", "OK");
		assertTrue(message.contains("The align operation did not produce changes."), message);
	}

	/** B-J7: grid actions on the marked cell: insert a row after it, delete a row; Undo. */
	@Test
	void insertsAndDeletesGridRowsOfTheMarkedCells() throws Exception {
		EGridLayout layout = new EGridLayout(Atom.LAYOUT_MANAGER);
		layout.setColumnCount(2);
		EUIPanel p = panel(layout, new EUILabel(Atom.get("a")), new EUILabel(Atom.get("b")), new EUILabel(Atom.get("c")), new EUILabel(Atom.get("d")));
		PanelEditor editor = open(panelFile("Grid", p));
		EGridLayout grid = ui(() -> (EGridLayout) editor.panel.getLayoutMgr());
		clickBox(editor, "comps/a", false);
		await("a marked", () -> selected(editor).size() == 1);
		PanelJobsKit.run(() -> choose(editor, "Grid layout actions", "Insert row after"));
		assertEquals(2, ui(() -> grid.getGrid().getRow((UIComp) comp(editor, "c"))));
		assertEquals(3, ui(() -> grid.getGrid().grid.length));
		clickBox(editor, "comps/c", false);
		await("c marked", () -> selected(editor).size() == 1 && selected(editor).get(0).getPropName().equals("c"));
		PanelJobsKit.run(() -> choose(editor, "Grid layout actions", "Delete row"));
		assertEquals("a,b", names(editor));
		undo(editor);
		assertEquals("a,b,c,d", names(editor));
		// the restored components are in the tree: a click on one in the page selects it there
		await("c back in the page", () -> Boolean.TRUE.equals(editor.browser.evaluate("return !!izDesigner.getPanel().getPropFromPath('comps/c')")));
		clickBox(editor, "comps/c", false);
		await("the tree to select the restored c", () -> selected(editor).equals(List.of(comp(editor, "c"))));
		// the grid actions need a component laid out by a grid: marking the panel leaves the menu without any
		clickBox(editor, "", false);
		await("the panel marked", () -> selected(editor).size() == 1);
		AssertionError none = assertThrows(AssertionError.class,
				() -> PanelJobsKit.run(() -> choose(editor, "Grid layout actions", "Insert row after")));
		assertTrue(none.getMessage().contains("no enabled menu item 'Insert row after'"), none.getMessage());

		// two palette drops onto an empty grid panel, the second below and right of the first: both are kept
		PanelEditor empty = open(panelFile("GridDrops", panel(new EGridLayout(Atom.LAYOUT_MANAGER))));
		PanelJobsKit.run(() -> {
			choose(empty, "Desktop components", "Label");
			drag(PanelJobsKit.field(empty, "componentNameLabel"), true);
		});
		dropOnBox(empty, "", "NewPanelComponent:/Label");
		await("the first drawn", () -> Boolean.TRUE.equals(empty.browser.evaluate("return izDesigner.getPanel().getUIComps().length==1")));
		dropOnBox(empty, "", "NewPanelComponent:/Label");
		PanelJobsKit.run(() -> drag(PanelJobsKit.field(empty, "componentNameLabel"), false));
		assertEquals(2, ui(() -> empty.panel.getCompsCnr().getPropCount()));
	}

	/** B-J8: "Container layout" assigns the Flexbox layout to the selected container after the question; No keeps it. */
	@Test
	void assignsTheLayoutManagerChosenToTheSelectedContainer() throws Exception {
		EUIContainer box = PanelJobsKit.fill(new EUIContainer(Atom.get("box")), new EAbsoluteLayout(Atom.LAYOUT_MANAGER),
				new EUILabel(Atom.get("a")), new EUILabel(Atom.get("b")));
		((UIComp) box.getCompsCnr().getProp("a")).getLayout().setSize(new GUnit(80), new GUnit(20), null);
		box.getCompsCnr().addProp2(new EUILabel(Atom.get("c")));
		PanelEditor editor = open(panelFile("Layout", panel(new EFlexLayout(Atom.LAYOUT_MANAGER), box)));
		UIContainer cnr = ui(() -> (UIContainer) editor.panel.getCompsCnr().getProp("box"));
		PanelJobsKit.run(() -> PropHelper.setSelection(editor.getTreeViewer(), List.of(designer(cnr))));
		String question = PanelJobsKit.answer(() -> choose(editor, "Container layout", "Flexbox layout"), "Assign layout", "No");
		assertTrue(question.contains("Do you wish to assign the Flexbox layout to the selected container?"), question);
		assertInstanceOf(EAbsoluteLayout.class, ui(cnr::getLayoutMgr));
		PanelJobsKit.answer(() -> choose(editor, "Container layout", "Flexbox layout"), "Assign layout", "Yes");
		assertInstanceOf(EFlexLayout.class, ui(cnr::getLayoutMgr));
		LayoutProp a = ui(() -> ((UIComp) cnr.getCompsCnr().getProp("a")).getLayout());
		assertInstanceOf(EFlexData.class, a);
		assertEquals(new GUnit(80), a.getLayoutWidth());
		assertInstanceOf(EFlexData.class, ui(() -> ((UIComp) cnr.getCompsCnr().getProp("c")).getLayout()), "a component without layout data gets it");
		assertEquals(List.of(cnr), ui(() -> selected(editor)));
	}

	/** B-J9: the property sheet of the selected text field sets its maximum length; a text that is no number is refused. */
	@Test
	void editsAComponentPropertyInThePropertySheet() throws Exception {
		IFile file = panelFile("Props", panel(new EFlexLayout(Atom.LAYOUT_MANAGER), new EUIText(Atom.get("name"))));
		PanelEditor editor = open(file);
		UIComp text = ui(() -> (UIComp) editor.panel.getCompsCnr().getProp("name"));
		PanelJobsKit.run(() -> PropHelper.setSelection(editor.getTreeViewer(), List.of(designer(text))));
		Composite sheet = PanelJobsKit.field(editor, "propertyEditor");
		PanelJobsKit.run(() -> PanelJobsKit.setProperty(sheet, "Maximum length", "abc"));
		assertEquals("Not an integer: 'abc'", ui(() -> PanelJobsKit.propertyErrors(sheet, "Maximum length")));
		assertEquals(null, ui(() -> text.getProp("maxlen")));
		PanelJobsKit.run(() -> PanelJobsKit.setProperty(sheet, "Maximum length", "12"));
		assertEquals(12, ui(() -> text.getInt("maxlen", 0)));
		PanelJobsKit.run(() -> editor.doSave(null));
		PropCnr saved = Activator.loadPropertiesFile(file).getProp(Atom.COMPONENTS, PropCnr.class).getProp("name", PropCnr.class);
		assertEquals(12, saved.getInt("maxlen", 0));
		undo(editor);
		assertEquals(null, ui(() -> text.getProp("maxlen")));
	}

	/** Drags a component of the panel from its row of the Structure tree ON the row of another; @return the operation done */
	private static int dropOnRow(PanelEditor editor, String dragged, GProp<?> onto) {
		return dropOnRow(editor, comp(editor, dragged), onto, 0);
	}

	/**
	 * Drags a row of the Structure tree as a move onto the upper edge (-1), the middle (0) or the lower edge (1) of another;
	 * @return the operation done
	 */
	private static int dropOnRow(PanelEditor editor, GProp<?> dragged, GProp<?> onto, int edge) {
		return ui(() -> {
			PropHelper.setSelection(editor.getTreeViewer(), List.of(designer(dragged)));
			drag(editor.getTreeViewer().getControl(), true);
			editor.getTreeViewer().reveal(designer(onto));
			int done = PanelJobsKit.drop((TreeItem) editor.getTreeViewer().testFindItem(designer(onto)), DND.DROP_MOVE, edge);
			drag(editor.getTreeViewer().getControl(), false);
			return done;
		});
	}

	private static Object designer(GProp<?> p) {
		return ((IPropDesigner) p).getDesigner();
	}

	private static String names(PanelEditor editor) {
		return ui(() -> Arrays.stream(editor.panel.getCompsCnr().getUIComps()).map(UIComp::getPropName).collect(Collectors.joining(",")));
	}

	/** The names of the components the page shows marked. */
	private static String marked(PanelEditor editor) {
		return String.valueOf(js(editor, "return Array.from(document.querySelectorAll('.izMarked>.izName')).map(function(e){return e.firstChild.textContent.trim()}).join()"));
	}

	/** Edit > Undo of the editor. */
	private static void undo(PanelEditor editor) {
		PanelJobsKit.run(() -> OperationHistoryFactory.getOperationHistory().undo((IUndoContext) editor.getUndoContext(), null, null));
	}

	private static List<GProp<?>> selected(PanelEditor editor) {
		return List.of(Activator.getSelectedGProps(editor.getTreeViewer().getSelection()));
	}

	/** The component of the edited panel. */
	private static GProp<?> comp(PanelEditor editor, String name) {
		return editor.panel.getCompsCnr().getProp(name);
	}
}
