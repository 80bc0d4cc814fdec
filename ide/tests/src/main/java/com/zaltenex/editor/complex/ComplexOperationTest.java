/*
 * Applies several changes to a panel's components as one `ComplexOperation`, then checks undo,
 * redo and the selections reported around them. The operation is built on the UI thread: a rename,
 * an insert, a removal, a child added to a button, an error marker, a reorder and a selection to
 * restore. `PropHelper.executeOperation` then runs it, and the `PropUndoRedoAdapter` places it in
 * the test's own undo context. An anonymous `IComplexOperationSelection` records every selection
 * the operation reports, so the test can check their order. A container change made outside the
 * operation blocks undo until that change is reverted.
 */
package com.zaltenex.editor.complex;

import static com.zaltenex.prop.PropEditorsUI.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.panel.prop.EUIButton;
import com.zaltenex.panel.prop.EUILabel;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.PropUndoRedoAdapter;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemValue;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.ui.UIPanelBase;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** D1-J15: several changes of a panel's components as one undoable operation (ComplexOperation, ContainerParticipant). */
@ExtendWith(BehindTheGate.class)
class ComplexOperationTest {
	private static List<String> names(PropCnr cnr) {
		// Keeps only the last path segment of each property name, for example "x/comps/b1" becomes
		// "b1".
		return Stream.of(cnr.getProps()).map(GProp::getPropName).map(n -> n.substring(n.lastIndexOf('/') + 1)).toList();
	}

	/** Undo and redo restore every change and the selection; a container changed meanwhile blocks undo until it is as before. */
	@Test
	void severalChangesOneStep() throws Exception {
		ModuleModel model = moduleProject("d1complex");
		panel(model, "p", new EUIButton(Atom.get("b1")), new EUIButton(Atom.get("b2")), new EUILabel(Atom.get("l1")));
		// The panel file is loaded asynchronously, so the test polls until the module folder holds
		// it as a `FilePropCnr` before reading its data container.
		waitUntil("the panel in the module", () -> model.getPanelModuleFolder().getContainer().getProp("p") instanceof FilePropCnr);
		UIPanelBase panel = (UIPanelBase) ((FilePropCnr) model.getPanelModuleFolder().getContainer().getProp("p")).getDataContainer();
		PropCnr comps = panel.getCompsCnr();
		List<List<String>> selections = new ArrayList<>();
		// This selection callback reports that it is never disposed. It always gives l1 as the
		// selection before the operation, and it records the names of each selection the operation
		// applies.
		IComplexOperationSelection selection = new IComplexOperationSelection() {
			@Override
			public boolean isReturningSelectionBeforeOperation() {
				return true;
			}

			@Override
			public ContainerSelection[] getSelectionBefore(ComplexOperation operation) {
				return new ContainerSelection[] { operation.newContainerSelection(comps.getProp("l1")) };
			}

			@Override
			public boolean isDisposed() {
				return false;
			}

			@Override
			public void doComplexOperationSelection(GProp<?>[] props) {
				selections.add(Stream.of(props).map(GProp::getPropName).toList());
			}
		};
		// A context owned by the test keeps this operation's undo and redo apart from any other
		// operation in the workbench history.
		UndoContext context = new UndoContext();
		IOperationHistory history = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
		StringProp text = new StringProp(Atom.get("text"), "Hi");
		run(() -> {
			// Steps are applied in the order they are added: b2 becomes ok, cancel is inserted at
			// index 0, l1 is removed, and b1 gets a text child that carries an error. The reorder
			// then lists ok, cancel, b1. l1 is gone by then, so the reorder names only the three
			// remaining components.
			ComplexOperation op = new ComplexOperation("Rework", selection, new PropUndoRedoAdapter(workbenchShell(), context));
			op.renameProp(comps.getProp("b2"), Atom.get("ok"));
			op.insertProp(comps, new EUIButton(Atom.get("cancel")), 0);
			op.removeProp(comps.getProp("l1"));
			op.addProp((PropCnr) comps.getProp("b1"), text);
			op.addPropError(text, new PropErrorItemValue("Hi", "too short"));
			op.reorderProps(comps, new Atom[] { Atom.get("ok"), Atom.get("cancel"), Atom.get("b1") });
			op.setSelectionAfter(new ContainerSelection[] { op.newContainerSelection(comps, Atom.get("ok")) });
			// `executeOperation` returns null here, and the test expects that on success.
			assertNull(PropHelper.executeOperation(workbenchShell(), op));
		});
		assertEquals(List.of("ok", "cancel", "b1"), names(comps));
		assertNotNull(text.getPropError(null));
		run(() -> history.undo(context, null, null));
		// Undo reverts every step: the original order b1, b2, l1 comes back and b1's added text
		// child is gone.
		assertEquals(List.of("b1", "b2", "l1"), names(comps));
		assertNull(((PropCnr) comps.getProp("b1")).getProp("text"));
		run(() -> history.redo(context, null, null));
		assertEquals(List.of("ok", "cancel", "b1"), names(comps));
		// Redo brings back the text child together with its error message, not only the structure.
		assertEquals("too short", ((PropCnr) comps.getProp("b1")).getProp("text").getPropError(null).getMessage());
		// The operation reports the after-selection (ok) on execute, the before-selection (l1) on
		// undo, and the after-selection (ok) again on redo.
		assertEquals(List.of(List.of("ok"), List.of("l1"), List.of("ok")), selections, "after, before, after");

		// Adding x outside the operation makes the components differ from what the operation left,
		// so undo is blocked. Removing x lets undo run again.
		run(() -> comps.addProp2(new EUILabel(Atom.get("x"))));
		assertFalse(history.canUndo(context), "the components are not as the operation left them");
		run(() -> comps.removeProp2("x"));
		assertTrue(history.canUndo(context));

		// without an owner (no undo context, no states to update) it undoes too
		run(() -> {
			// With no selection callback and no adapter, the operation has no undo context and no
			// states to update.
			ComplexOperation op = new ComplexOperation("Alone", null, null);
			op.renameProp(comps.getProp("ok"), Atom.get("yes"));
			assertTrue(op.undo(null, null).isOK());
		});
		// Undo on the ownerless operation succeeds, and the components still read ok, cancel, b1.
		assertEquals(List.of("ok", "cancel", "b1"), names(comps));
	}
}
