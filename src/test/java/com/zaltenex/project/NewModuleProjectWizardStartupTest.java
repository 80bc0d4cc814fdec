/*
 * Feeds sample project names to appID and checks both the exact ID produced and that
 * AppIDValidator returns null, meaning no error, for that ID.
 */
package com.zaltenex.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The application ID proposed for a new module project is one the App ID validator accepts.
 */
class NewModuleProjectWizardStartupTest {
	@ParameterizedTest
	@CsvSource({ "My App,my.app", "2Cool Project!,cool.project", "123,app", "demo,demo", "a..b--c,a.b.c", "Projekt 3d,projekt.d" })
	void appIDOfProjectName(String name,String id) {
		// Traced from the cases: letters are lower-cased and leading digits and punctuation are
		// dropped. Runs of other characters become one dot, and a name with no letters yields app.
		assertEquals(id,NewModuleProjectWizardStartup.appID(name));
		assertNull(new AppIDValidator().validate(null,null,null,id,null));
	}

	@ParameterizedTest
	@CsvSource({ "a very long project name that is certainly longer than sixty four characters in all" })
	void longNamesStayValid(String name) {
		// A long name must still yield an ID that the validator accepts.
		String id=NewModuleProjectWizardStartup.appID(name);
		assertNull(new AppIDValidator().validate(null,null,null,id,null),id);
	}
}
