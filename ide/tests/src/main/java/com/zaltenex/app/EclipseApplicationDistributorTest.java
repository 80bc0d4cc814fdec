/*
 * Exercises loading an application definition for distribution in three ways: from a definition
 * file written into a module project, from edited properties that have no file but have a module
 * set, and from definitions that must fail. A successful load is judged by the console line it
 * produces. Failures must throw a FileNotFoundException for an unknown module and an IOException
 * for a jar whose destination directory is missing. Each call builds a fresh distributor from the
 * activator's designer factory and property manager.
 */
package com.zaltenex.app;

import static com.zaltenex.JavaModuleProjects.await;
import static com.zaltenex.JavaModuleProjects.consoleText;
import static com.zaltenex.JavaModuleProjects.moduleProject;
import static com.zaltenex.JavaModuleProjects.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zaltenex.Activator;
import com.zaltenex.BehindTheGate;
import com.zaltenex.app.prop.AppDistributionProps;
import com.zaltenex.project.ModuleModel;
import com.galvedor.prop.Atom;
import com.galvedor.prop.StringProp;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** C-J13: an application definition and its module projects are loaded for the distribution. */
@ExtendWith(BehindTheGate.class)
class EclipseApplicationDistributorTest {
	@Test
	void theDefinitionAndItsModulesAreLoaded() throws Exception {
		moduleProject("shipLib");
		ModuleModel app = moduleProject("shipApp", "shipLib");
		IProject p = app.getProject();
		p.getFolder("dist").create(true, true, null);
		IFile file = definition(p, "dist/app.jar", "shipLib");
		distributor().loadApplicationDefinition(file, null, new NullProgressMonitor());
		// The console line names both the application module and its dependency, which shows that
		// the dependency was loaded too.
		await("the modules loaded", () -> consoleText().contains("Completed loading required Module projects shipApp, shipLib: @"));
		// The modules text is empty here, so the second load must name only shipApp, the module
		// set on the properties.
		AppDistributionProps edited = props("dist/app.jar", "");
		edited.setModule(app);
		distributor().loadApplicationDefinition(null, edited, new NullProgressMonitor());
		await("the module of the definition without its file loaded", () -> consoleText().contains("Completed loading required Module project shipApp: @"));

		// "nope" follows a valid module in the list, so the error is about the unknown name alone.
		assertEquals("Module project 'nope' is not found", assertThrows(FileNotFoundException.class,
				() -> distributor().loadApplicationDefinition(definition(p, "dist/app.jar", "shipLib, nope"), null, new NullProgressMonitor()))
						.getMessage());
		// out is never created in this project, unlike dist, so the directory check on the jar
		// fails; the message carries the jar's full OS path.
		assertEquals("Destination directory for Jar file name '" + p.getLocation().append("out/app.jar").toOSString() + "' does not exist",
				assertThrows(IOException.class,
						() -> distributor().loadApplicationDefinition(definition(p, "out/app.jar", "shipLib"), null, new NullProgressMonitor()))
								.getMessage());
	}

	private static EclipseApplicationDistributor distributor() {
		return new EclipseApplicationDistributor(Activator.designerFactory, Activator.designerPropertyManager, null, false);
	}

	private static IFile definition(IProject p, String jar, String modules) throws Exception {
		return write(p, ApplicationDistributorPropertyPage.FILE, props(jar, modules));
	}

	/**
	 * Builds the definition from two string props, destJar and modules, the same keys that the
	 * property page saves.
	 */
	private static AppDistributionProps props(String jar, String modules) {
		AppDistributionProps props = new AppDistributionProps(Atom.get("appDistribution"));
		props.setProp2(new StringProp(Atom.get("destJar"), jar));
		props.setProp2(new StringProp(Atom.get("modules"), modules));
		return props;
	}
}
