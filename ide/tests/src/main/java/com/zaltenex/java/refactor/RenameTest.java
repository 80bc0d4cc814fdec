/*
 * Runs JDT's method and type rename refactorings through LTK on a class that a VirtualSpace
 * references, both by name and through a field actor's method. It then checks which designer
 * references follow the renames. Renaming the other overload leaves the actor alone, and renaming
 * the annotated method renames the actor. Renaming the class renames the class reference, and the
 * new names must also reach the saved .izivs file.
 */
package com.zaltenex.java.refactor;

import static com.zaltenex.JavaModuleProjects.await;
import static com.zaltenex.JavaModuleProjects.build;
import static com.zaltenex.JavaModuleProjects.moduleProject;
import static com.zaltenex.JavaModuleProjects.read;
import static com.zaltenex.JavaModuleProjects.refactor;
import static com.zaltenex.JavaModuleProjects.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.vs.actor.EditorFieldActor;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VSField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.ltk.core.refactoring.RefactoringCore;
import org.eclipse.ltk.core.refactoring.RefactoringDescriptor;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** C-J8: Java renames (LTK, with the designer's rename participant) carry over to the designer's class and method references. */
@ExtendWith(BehindTheGate.class)
class RenameTest {
	/**
	 * Ids of the JDT rename contributions, looked up through RefactoringCore.
	 */
	private static final String METHOD = "org.eclipse.jdt.ui.rename.method", TYPE = "org.eclipse.jdt.ui.rename.type";

	@Test
	void renamedMethodsAndClassesRenameTheDesignerReferences() throws Exception {
		ModuleModel m = moduleProject("renMod");
		IProject p = m.getProject();
		EditorVirtualSpace vs = new EditorVirtualSpace(Atom.DATA_CONTAINER);
		vs.getClassReference(null, true).setPropValue("demo.Old");
		VSField field = new VSField(Atom.get("f"));
		field.setProp2(new EditorFieldActor(Atom.get("actor"), "check"));
		vs.setProp2(field);
		write(p, ModuleModel.MODULE_FOLDER + "/vs/main.izivs", vs);
		// Old has two overloads of check, and only check(String) carries @OnVSField, so only its
		// rename is expected to reach the actor.
		write(p, "src/demo/Old.java", """
				package demo;
				import com.galvedor.api.vs.OnVSField;
				@com.galvedor.api.vs.VS(ref="renMod:/vs/main")
				public class Old {
					@OnVSField(name="f", ops=OnVSField.Op.VALIDATOR) public void check(String s) {}
					public void check(int i) {}
				}
				""");
		build();
		PropCnr loaded = (PropCnr) m.getVirtualSpaceModuleFolder().getContainer().getPropFromPath("/main/" + Atom.DATA_CONTAINER + "/f");
		EditorFieldActor actor = (EditorFieldActor) loaded.getProp("actor");
		IType old = JavaCore.create(p).findType("demo.Old");

		// "I" is the JDT signature of int, so this selects check(int).
		List<String> changes = rename(METHOD, old.getMethod("check", new String[] { "I" }), "other");
		assertTrue(changes.contains("Rename method check,void(int) in class demo.Old"), changes.toString());
		assertEquals("check", actor.getMethodName(), "another overload is renamed: the reference stays");

		// "QString;" is the unresolved source signature of String, which selects the annotated
		// overload.
		rename(METHOD, old.getMethod("check", new String[] { "QString;" }), "validate");
		await("the actor renamed", () -> "validate".equals(actor.getMethodName()));

		changes = rename(TYPE, old, "Renamed");
		assertTrue(changes.contains("Rename class demo.Old"), changes.toString());
		EditorVirtualSpace space = (EditorVirtualSpace) loaded.getParent();
		// Polls until the class reference reads demo.Renamed; the type rename must leave the
		// actor's method name as it was.
		await("the class reference renamed", () -> "demo.Renamed".equals(space.getClassReference().getString("")));
		assertEquals("validate", actor.getMethodName());
		IFile file = p.getFile(ModuleModel.MODULE_FOLDER + "/vs/main.izivs");
		await("the designer file saved", () -> {
			try {
				// The saved file must hold both new names as element text, between > and <.
				return read(file).contains(">validate<") && read(file).contains(">demo.Renamed<");
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** @return the names of the changes of the rename, which is performed */
	private static List<String> rename(String id, IJavaElement element, String newName) throws Exception {
		// The descriptor gets the element's handle identifier, the new name, and "references" set
		// to true so references are updated as well. The argument map is a HashMap copy of the
		// Map.of values.
		RefactoringDescriptor d = RefactoringCore.getRefactoringContribution(id).createDescriptor(id, null, "rename", null,
				new HashMap<>(Map.of("input", element.getHandleIdentifier(), "name", newName, "references", "true")), RefactoringDescriptor.NONE);
		List<String> names = new ArrayList<>();
		// refactor performs the rename, adds the change names to names, and returns the status,
		// which must be OK.
		RefactoringStatus status = refactor(d, names);
		assertTrue(status.isOK(), status.toString());
		return names;
	}
}
