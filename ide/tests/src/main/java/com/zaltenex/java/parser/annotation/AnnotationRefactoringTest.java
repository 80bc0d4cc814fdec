package com.zaltenex.java.parser.annotation;

import static com.zaltenex.JavaModuleProjects.await;
import static com.zaltenex.JavaModuleProjects.build;
import static com.zaltenex.JavaModuleProjects.consoleText;
import static com.zaltenex.JavaModuleProjects.idle;
import static com.zaltenex.JavaModuleProjects.moduleProject;
import static com.zaltenex.JavaModuleProjects.read;
import static com.zaltenex.JavaModuleProjects.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltenex.Activator;
import com.zaltenex.BehindTheGate;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.Atom;

import org.eclipse.core.resources.IFile;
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
		String constant = "package demo;\n@com.galvedor.api.vs.VS(ref=Const.R, refOnly=true)\npublic class Const { public static final String R = \"refMod:/vs/main\"; }\n";
		IFile con = write(p, "src/demo/Const.java", constant);
		build();

		Activator.prepareFolder(p.getFolder(ModuleModel.MODULE_FOLDER + "/vs/sub"), null);
		p.getFile(ModuleModel.MODULE_FOLDER + "/vs/main.izivs").move(p.getFile(ModuleModel.MODULE_FOLDER + "/vs/main2.izivs").getFullPath(), true, null);
		p.getFile(ModuleModel.MODULE_FOLDER + "/vs/side.izivs").move(p.getFile(ModuleModel.MODULE_FOLDER + "/vs/sub/side.izivs").getFullPath(), true, null);
		await("the sources rewritten", () -> {
			try {
				return read(main).contains("main2") && read(side).contains("sub");
			} catch (Exception e) {
				return false;
			}
		});
		idle();
		assertEquals("package demo;\n@com.galvedor.api.vs.VS(ref=\"refMod:/vs/main2\")\npublic class Main { static final @com.galvedor.api.PropRef String R = \"refMod:/vs/main2\"; }\n", read(main));
		assertEquals("package demo;\n@com.galvedor.api.vs.VS(ref=\"refMod:/vs/sub/side\")\npublic class Side {}\n", read(side));
		assertEquals(constant, read(con), "a constant is not rewritten");
		await("the message that the constant must be changed by hand", () -> consoleText().contains(
				"to requested reference 'refMod:/vs/main2': the value of 'ref' is the expression 'Const.R', not a String literal or a text block, and must be changed by hand"));
	}
}
