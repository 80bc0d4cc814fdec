/*
 * Writes two VirtualSpaces and Java sources that reference them from @VS annotations and @PropRef
 * constants, then renames and moves the .izivs files and waits for the sources to be rewritten.
 * The first test checks that string literals follow a rename or move. It also checks that a
 * reference given by a constant expression stays unchanged and is reported on the console. The
 * second test renames one file six times in a row, checks each intermediate text, and checks that
 * the result compiles.
 */
package com.zaltenex.java.parser.annotation;

import static com.zaltenex.JavaModuleProjects.await;
import static com.zaltenex.JavaModuleProjects.build;
import static com.zaltenex.JavaModuleProjects.consoleText;
import static com.zaltenex.JavaModuleProjects.idle;
import static com.zaltenex.JavaModuleProjects.markers;
import static com.zaltenex.JavaModuleProjects.moduleProject;
import static com.zaltenex.JavaModuleProjects.read;
import static com.zaltenex.JavaModuleProjects.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltenex.Activator;
import com.zaltenex.BehindTheGate;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.Atom;
import com.galvedor.prop.vs.VSField;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** C-J7: designer items referenced from Java annotations are renamed and moved; the annotations follow. */
@ExtendWith(BehindTheGate.class)
class AnnotationRefactoringTest {
	@Test
	void renamedAndMovedItemsAreRewrittenInTheSources() throws Exception {
		IProject p = moduleProject("refMod").getProject();
		for (String name : new String[] { "Main", "Side" }) {
			EditorVirtualSpace vs = new EditorVirtualSpace(Atom.DATA_CONTAINER);
			vs.getClassReference(null, true).setPropValue("demo." + name);
			write(p, ModuleModel.MODULE_FOLDER + "/vs/" + name.toLowerCase() + ".izivs", vs);
		}
		IFile main = write(p, "src/demo/Main.java", "package demo;\n@com.galvedor.api.vs.VS(ref=\"refMod:/vs/main\")\npublic class Main { static final @com.galvedor.api.PropRef String R = \"refMod:/vs/main\"; }\n");
		IFile side = write(p, "src/demo/Side.java", "package demo;\n@com.galvedor.api.vs.VS(ref=\"refMod:/vs/side\")\npublic class Side {}\n");
		// Const's ref is the expression Const.R and its field is not @PropRef. So this text is
		// expected unchanged below, even though R holds "refMod:/vs/main".
		String constant = "package demo;\n@com.galvedor.api.vs.VS(ref=Const.R, refOnly=true)\npublic class Const { public static final String R = \"refMod:/vs/main\"; }\n";
		IFile con = write(p, "src/demo/Const.java", constant);
		build();

		// vs/sub has to exist before side.izivs can be moved into it.
		Activator.prepareFolder(p.getFolder(ModuleModel.MODULE_FOLDER + "/vs/sub"), null);
		// main.izivs is renamed within vs while side.izivs is moved into vs/sub, so one source
		// sees a new name and the other a new folder.
		p.getFile(ModuleModel.MODULE_FOLDER + "/vs/main.izivs").move(p.getFile(ModuleModel.MODULE_FOLDER + "/vs/main2.izivs").getFullPath(), true, null);
		p.getFile(ModuleModel.MODULE_FOLDER + "/vs/side.izivs").move(p.getFile(ModuleModel.MODULE_FOLDER + "/vs/sub/side.izivs").getFullPath(), true, null);
		// Polls until both sources show the new paths; a read that throws counts as not done yet.
		await("the sources rewritten", () -> {
			try {
				return read(main).contains("main2") && read(side).contains("sub");
			} catch (Exception e) {
				return false;
			}
		});
		// Only after idle() are the whole texts compared, so in Main both the annotation literal
		// and the @PropRef constant must be rewritten.
		idle();
		assertEquals("package demo;\n@com.galvedor.api.vs.VS(ref=\"refMod:/vs/main2\")\npublic class Main { static final @com.galvedor.api.PropRef String R = \"refMod:/vs/main2\"; }\n", read(main));
		assertEquals("package demo;\n@com.galvedor.api.vs.VS(ref=\"refMod:/vs/sub/side\")\npublic class Side {}\n", read(side));
		assertEquals(constant, read(con), "a constant is not rewritten");
		await("the message that the constant must be changed by hand", () -> consoleText().contains(
				"to requested reference 'refMod:/vs/main2': the value of 'ref' is the expression 'Const.R', not a String literal or a text block, and must be changed by hand"));
	}

	/** Each rename comes before the file written for the last one is parsed again: its edits wait for that parse. */
	@Test
	void renamesInARowLeaveACompilingSource() throws Exception {
		IProject p = moduleProject("kioskMod").getProject();
		EditorVirtualSpace vs = new EditorVirtualSpace(Atom.DATA_CONTAINER);
		vs.getClassReference(null, true).setPropValue("demo.Counter");
		vs.setProp2(new VSField(Atom.get("price")));
		vs.setProp2(new VSField(Atom.get("lap")));
		write(p, ModuleModel.MODULE_FOLDER + "/vs/counter.izivs", vs);
		String source = """
				package demo;
				import com.galvedor.api.PropRef;
				import com.galvedor.api.vs.OnVSField;
				@com.galvedor.api.vs.VS(ref="kioskMod:/vs/counter")
				public class Counter {
					static final @PropRef String PRICE = "kioskMod:/vs/counter/price";
					static final @PropRef String LAP = "kioskMod:/vs/counter/lap";
					@OnVSField(name="price", ops=OnVSField.Op.VALIDATOR) public void price(Object value) {}
					@OnVSField(name="lap", ops=OnVSField.Op.VALIDATOR) public void lap(Object value) {}
				}
				""";
		IFile file = write(p, "src/demo/Counter.java", source);
		build();
		String name = "counter";
		for (int i = 1; i <= 6; i++) {
			// Names grow in length each round (c1x, c2xx, up to c6xxxxxx), so every rename changes
			// the source's length and the offsets after each path.
			String from = name, to = "c" + i + "x".repeat(i);
			p.getFile(ModuleModel.MODULE_FOLDER + "/vs/" + from + ".izivs").move(p.getFile(ModuleModel.MODULE_FOLDER + "/vs/" + to + ".izivs").getFullPath(), true, null);
			name = to;
			await("the source rewritten to " + to, () -> {
				try {
					String text = read(file);
					// Done when the new path is present and the previous one gone; for example,
					// round 2 waits for "/vs/c2xx" and no "/vs/c1x".
					return text.contains("/vs/" + to) && !text.contains("/vs/" + from);
				} catch (Exception e) {
					return false;
				}
			});
			idle();
			// replace is case-sensitive, so the three paths in ref and in both constants change
			// while the class name Counter stays.
			assertEquals(source.replace("counter", to), read(file));
		}
		// A last build checks that the repeated rewrites left no problem markers on the source.
		build();
		assertEquals(List.of(), markers(file, IMarker.PROBLEM));
	}
}
