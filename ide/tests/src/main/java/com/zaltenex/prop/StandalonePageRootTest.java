/*
 * Checks that a runtime builder file loaded for a build is placed under a StandalonePageRoot, and
 * that through it references with a module-name prefix resolve into other module projects. A text
 * table is written into one module and referenced from the other module's run file. The loaded
 * file must then return the very same table object, find its own module by name, and give null for
 * an unknown module name.
 */
package com.zaltenex.prop;

import static com.zaltenex.prop.PropEditorsUI.*;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.run.RuntimeBuilderLauncher;
import com.zaltenex.run.prop.EditorRuntimeBuilderProps;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.prop.Atom;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.TextTableReference;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** D1-J19: a runtime builder file loaded for a build sits under a StandalonePageRoot, which finds other modules by name. */
@ExtendWith(BehindTheGate.class)
class StandalonePageRootTest {
	@Test
	void referencesToOtherModulesResolve() throws Exception {
		// The app refers to the lib by its project name, which is the prefix used in the reference
		// below.
		ModuleModel app = moduleProject("d1run"), lib = moduleProject("d1runlib");
		EditorTextTable words = new EditorTextTable(Atom.DATA_CONTAINER);
		words.addProp2(new StringProp(Atom.get(TextTable.LANGUAGE_CODE), "en"));
		write(lib, "iiziModule/text/words.izitext", words);
		// The library's model loads the new file later; resolving before that would give nothing.
		waitUntil("the text table in its module", () -> lib.getRootContainer().getPropFromReference("text/words") instanceof TextTable);
		EditorRuntimeBuilderProps run = new EditorRuntimeBuilderProps(Atom.DATA_CONTAINER);
		run.addProp2(new TextTableReference(Atom.get("app_textTable"), "d1runlib:text/words"));
		IFile file = write(app, ".iiziRun", run);

		EditorRuntimeBuilderProps loaded = RuntimeBuilderLauncher.loadForBuild(file, app, null);
		assertTrue(loaded.getParent() instanceof StandalonePageRoot);
		// assertSame checks that the reference resolves to the library model's own table object,
		// not to a copy loaded again.
		assertSame(lib.getRootContainer().getPropFromReference("text/words"), loaded.getPropFromReference("d1runlib:text/words"));
		assertSame(app.getRootContainer(), ((StandalonePageRoot) loaded.getParent()).getRootFromName(loaded, "d1run"));
		// An unknown module prefix gives null and does not throw.
		assertNull(loaded.getPropFromReference("d1nosuch:text/words"), "no module of that name");
	}
}
