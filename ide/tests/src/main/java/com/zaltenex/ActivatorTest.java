/*
 * Checks the plug-in activator after the session's start. The first test covers the user
 * directories, the copied JDBC drivers, Derby on the configured port, and the enabled flag that
 * can be set only once. The second saves and loads a property file and maps selections to
 * projects. It also registers and removes root properties and loads a malformed file.
 */
package com.zaltenex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.jdbc.DBServerState;
import com.galvedor.jdbc.DerbyImpl;
import com.galvedor.prop.Atom;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.text.KString;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(BehindTheGate.class)
class ActivatorTest {
	/** A-J1: the start made the user's directories, copied the JDBC drivers and started Derby on the configured port. */
	@Test
	void startMadeTheDirectoriesAndStartedDerby() throws Exception {
		File home = Activator.getUserPrivateDirectory();
		// The private directory lies directly under the canonical user home.
		assertEquals(new File(System.getProperty("user.home")).getCanonicalFile(), home.getParentFile());
		for (String dir : new String[] { "com.zaltenex/config", "db", "wsFile" })
			assertTrue(new File(home, dir).isDirectory(), dir);
		int port = Activator.getInstance().getPreferenceStore().getInt("db_port");
		// Derby may still be starting, so the test waits for STARTED before it compares the port.
		JobsA.waitFor(() -> DerbyImpl.getServerState() == DBServerState.STARTED, "Derby");
		assertEquals(port, DerbyImpl.getServerPort());
		assertEquals(DBServerState.CONNECTABLE, DerbyImpl.isSocketConnectable("localhost", port, 5000, null));
		assertTrue(Activator.getJDBCDriversDir().list().length > 0, "JDBC drivers copied");

		// the enabled state is given once
		IllegalStateException again = assertThrows(IllegalStateException.class, () -> Activator.setEnabled(false));
		// BehindTheGate already set the flag to true, so this call fails and the value stays true.
		assertEquals("Already set enabled = true", again.getMessage());
		assertTrue(Activator.isEnabled());
		// With the flag set, the check is expected to give 1; the wizard is a stub that never
		// finishes.
		assertEquals(1, JobsA.sync(() -> Activator.checkEnabledOrStarting(TestUI.shell(), new Wizard() {
			@Override
			public boolean performFinish() {
				return false;
			}
		})));
	}

	/** A-J12: property files saved and loaded through the plug-in, selections mapped to projects, root properties. */
	@Test
	void propertyFilesSelectionsAndRootProperties() throws Exception {
		IProject p1 = TestUI.newProject("a12"), p2 = TestUI.newProject("a12b");
		EditorTextTable table = new EditorTextTable(Atom.DATA_CONTAINER);
		table.addProp2(new KStringProp(Atom.get("hello"), new KString(KString.Type.PLAIN, "Hello", false)));
		table.addProp2(new KStringProp(Atom.get("bye"), new KString(KString.Type.PLAIN, "Bye", false)));
		IFile file = p1.getFile("t.izitext");
		Activator.savePropertiesFile(table, file, null);
		PropCnr loaded = Activator.loadPropertiesFile(file);
		assertInstanceOf(EditorTextTable.class, loaded);
		assertEquals("Hello", ((KString) loaded.getProp("hello").getPropValue()).getRawString());
		assertEquals("Bye", ((KString) loaded.getProp("bye").getPropValue()).getRawString());
		// The file counts as p1, so the selection file, p2, p1 gives p1 and p2 once each.
		assertArrayEquals(new IProject[] { p1, p2 }, Activator.getSelectedProjects(new StructuredSelection(new Object[] { file, p2, p1 })));
		// A selection with no project or resource gives null, not an empty array.
		assertNull(Activator.getSelectedProjects(new StructuredSelection("text")));

		// Loaded and table hold the same two properties. The assertions expect them to count as
		// equal: the second registration is refused, and table then finds and removes the first.
		assertTrue(Activator.registerRootProperty("a12", loaded));
		assertFalse(Activator.registerRootProperty("a12", table));
		assertEquals(table, Activator.getRootProperty("a12"));
		assertTrue(Activator.unregisterRootProperty("a12", table));
		PropCnr parent = new PropCnr(Atom.get("p")), child = new PropCnr(Atom.get("c"));
		parent.addProp2(child);
		// A container that has a parent is not a root; the message ends with the child's text.
		assertEquals("Not a property root: " + child,
				assertThrows(IllegalArgumentException.class, () -> Activator.registerRootProperty("x", child)).getMessage());

		IFile broken = p2.getFile("broken.izitext");
		// Truncated XML; the true flag forces the creation.
		broken.create(new ByteArrayInputStream("<props><oops".getBytes(StandardCharsets.UTF_8)), true, null);
		CoreException e = assertThrows(CoreException.class, () -> Activator.loadPropertiesFile(broken));
		// The status message names the file by its workspace path.
		assertEquals("Error loading properties file /a12b/broken.izitext", e.getStatus().getMessage());
	}
}
