/*
 * Writes a VirtualSpace bound to a class demo.Later that does not exist yet, with a field actor
 * naming method check. It then watches the errors on the loaded class reference and actor as the
 * Java source appears and changes. Each error state is polled with await rather than read once.
 * Finally the class reference opens its declaration in the Java editor.
 */
package com.zaltenex.java.prop;

import static com.zaltenex.JavaModuleProjects.await;
import static com.zaltenex.JavaModuleProjects.build;
import static com.zaltenex.JavaModuleProjects.moduleProject;
import static com.zaltenex.JavaModuleProjects.page;
import static com.zaltenex.JavaModuleProjects.ui;
import static com.zaltenex.JavaModuleProjects.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.vs.actor.EditorFieldActor;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VSField;

import java.util.Objects;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorPart;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** C-J9: the designer's class and method references resolve against the Java sources as they change. */
@ExtendWith(BehindTheGate.class)
class EditorClassReferenceTest {
	@Test
	void referencesResolveAsTheJavaSourcesChange() throws Exception {
		ModuleModel m = moduleProject("resMod");
		IProject p = m.getProject();
		EditorVirtualSpace vs = new EditorVirtualSpace(Atom.DATA_CONTAINER);
		vs.getClassReference(null, true).setPropValue("demo.Later");
		VSField field = new VSField(Atom.get("f"));
		field.setProp2(new EditorFieldActor(Atom.get("actor"), "check"));
		vs.setProp2(field);
		write(p, ModuleModel.MODULE_FOLDER + "/vs/main.izivs", vs);
		build();
		// cls and actor are taken from the container the module folder loaded, not from the vs
		// object written above.
		PropCnr loaded = (PropCnr) m.getVirtualSpaceModuleFolder().getContainer().getPropFromPath("/main/" + Atom.DATA_CONTAINER);
		EditorClassReference cls = ((EditorVirtualSpace) loaded).getClassReference();
		GProp<?> actor = loaded.getPropFromPath("f/actor");
		awaitError(cls, "Class 'demo.Later' is not found");

		String source = """
				package demo;
				import com.galvedor.api.vs.OnVSField;
				@com.galvedor.api.vs.VS(ref="resMod:/vs/main")
				public class Later {
					%s void check(String s) {}
				}
				""";
		// The slot holds the method's modifiers. Leaving it empty makes check package-private, so
		// the class resolves but the actor reports that check must be public.
		IFile later = write(p, "src/demo/Later.java", source.formatted(""));
		build();
		awaitError(cls, null);
		awaitError(actor, "Method 'check' must be public");
		// Filling the slot with the @OnVSField annotation and public clears the actor's error.
		write(p, "src/demo/Later.java", source.formatted("@OnVSField(name=\"f\", ops=OnVSField.Op.VALIDATOR) public"));
		build();
		awaitError(actor, null);

		assertTrue(cls.canShowInJavaEditor());
		IEditorPart editor = ui(() -> {
			assertTrue(cls.showInJavaEditor(page().getWorkbenchWindow().getShell()));
			return page().getActiveEditor();
		});
		assertEquals(later, editor.getEditorInput().getAdapter(IFile.class), "Go to class declaration");
		ui(() -> page().closeAllEditors(false));
	}

	/** Wait until the reference shows the error (null: none). */
	private static void awaitError(GProp<?> prop, String message) {
		// A null message waits until the property has no error at all.
		await(prop.getPropName() + " with the error " + message, () -> Objects.equals(message, error(prop)));
	}

	/**
	 * Returns the message of the first error item only; null when there is no error or the error
	 * has no items.
	 */
	private static String error(GProp<?> prop) {
		var e = prop.getPropError();
		if (e == null) {
			return null;
		}
		for (IPropErrorItem i : e.getItems()) {
			return i.getMessage();
		}
		return null;
	}
}
