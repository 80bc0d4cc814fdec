/*
 * Builds a module project whose four Java sources carry designer annotations and checks the
 * markers the single build() attaches to each one. A source gets no marker where every reference
 * resolves, a "not found" marker for a missing VirtualSpace or field, and a visibility marker for
 * a class that is not public.
 */
package com.zaltenex.java;

import static com.zaltenex.JavaModuleProjects.build;
import static com.zaltenex.JavaModuleProjects.markers;
import static com.zaltenex.JavaModuleProjects.moduleProject;
import static com.zaltenex.JavaModuleProjects.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.java.problem.AnnotationProblem;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.Atom;
import com.galvedor.prop.vs.VSField;

import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** C-J5: the compilation participant checks the designer annotations of a module project's sources in JDT builds. */
@ExtendWith(BehindTheGate.class)
class JavaCompilationParticipantTest {
	@Test
	void buildMarksTheAnnotationsThatDoNotFit() throws Exception {
		IProject p = moduleProject("annoMod").getProject();
		// The VirtualSpace at vs/main, bound to demo.Main with one field qty, is the only designer
		// item. So "annoMod:/vs/main" and its field qty are the only references that can resolve.
		EditorVirtualSpace vs = new EditorVirtualSpace(Atom.DATA_CONTAINER);
		vs.getClassReference(null, true).setPropValue("demo.Main");
		vs.setProp2(new VSField(Atom.get("qty")));
		write(p, ModuleModel.MODULE_FOLDER + "/vs/main.izivs", vs);
		// Template with four slots: extra @VS attributes, the class name, the last segment of the
		// @PropRef constant, and the field named by @OnVSField, which is looked up under the @VS
		// reference.
		String members = "package demo;\nimport com.galvedor.api.PropRef;\nimport com.galvedor.api.vs.OnVSField;\n"
				+ "@com.galvedor.api.vs.VS(ref=\"annoMod:/vs/main\"%s)\npublic class %s {\n\tstatic final @PropRef String SPACE = \"annoMod:/vs/%s\";\n"
				+ "\t@OnVSField(name=\"%s\", ops=OnVSField.Op.VALIDATOR) public void check(Object value) {}\n}\n";
		write(p, "src/demo/Main.java", members.formatted("", "Main", "main", "qty"));
		// Fields keeps ref on vs/main but points both the constant and the field at nope. That
		// gives two markers: 'annoMod:/vs/main/nope' for the field and 'annoMod:/vs/nope' for the
		// constant.
		write(p, "src/demo/Fields.java", members.formatted(", refOnly=true", "Fields", "nope", "nope"));
		write(p, "src/demo/Other.java", "package demo;\n@com.galvedor.api.vs.VS(ref=\"annoMod:/vs/nope\")\npublic class Other {}\n");
		write(p, "src/demo/Hidden.java", "package demo;\n@com.galvedor.api.vs.VS(ref=\"annoMod:/vs/main\", refOnly=true)\nclass Hidden {}\n");
		build();

		assertEquals(List.of(), markers(p.getFile("src/demo/Main.java"), AnnotationProblem.MARKER_TYPE));
		assertEquals(List.of("Reference 'annoMod:/vs/nope' not found"), markers(p.getFile("src/demo/Other.java"), AnnotationProblem.MARKER_TYPE));
		assertEquals(List.of("Reference 'annoMod:/vs/main/nope' not found", "Reference 'annoMod:/vs/nope' not found"),
				markers(p.getFile("src/demo/Fields.java"), AnnotationProblem.MARKER_TYPE));
		List<String> hidden = markers(p.getFile("src/demo/Hidden.java"), AnnotationProblem.MARKER_TYPE);
		assertEquals(1, hidden.size(), hidden.toString());
		assertTrue(hidden.get(0).endsWith("'@VS' on 'Hidden': class declaration must be public"), hidden.get(0));
		// Messages starting with "Ann" or "Ref" are dropped from the project's problem markers, so
		// anything left is a Java problem and the list must be empty.
		assertEquals(List.of(), markers(p, IMarker.PROBLEM).stream().filter(m -> !m.startsWith("Ann") && !m.startsWith("Ref")).toList(),
				"no Java problems");
	}
}
