/*
 * Checks that, once the licence gate has locked the designer, it stays disabled. An opened text
 * table editor shows the reason in place of its content. Builds that were paused while starting
 * run again. The New wizards for text tables and panels put up a refusal dialog. The first test
 * builds a one-entry text table in memory, writes it as XML into a workspace file and opens it on
 * the UI thread. The static find helper is also used by StartupTest to look for the same disabled
 * message.
 */
package com.zaltenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.panel.NewPanelWizard;
import com.zaltenex.text.NewTextTableWizard;
import com.zaltenex.text.TextTableEditor;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.prop.Atom;
import com.galvedor.prop.KStringProp;
import com.galvedor.text.KString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * Session "gate": a normal start with the refusing licence-server stand-in, whose setup wizard the harness's user
 * has cancelled, ends locked.
 */
@Tag("gate")
class LicenceGateTest {
	@Test
	void cancelledSetupLocksTheDesigner() throws Exception {
		// Both must hold first: the gate has finished deciding and has refused, so the editor
		// below opens in the locked state.
		assertFalse(Activator.isStartingUp(), "the gate has decided");
		assertFalse(Activator.isEnabled(), "the designer is disabled");

		EditorTextTable table = new EditorTextTable(Atom.DATA_CONTAINER);
		table.addProp(new KStringProp(Atom.get("hello"), new KString(KString.Type.PLAIN, "Hello", false)));
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		// The designer factory turns the table into a DOM, and the identity transformer writes it
		// out as XML bytes, which become the file the editor loads.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(Activator.designerFactory.createDocument(table)),
				new StreamResult(xml));
		IFile file = TestUI.newProject("gate").getFile("texts.izitext");
		file.create(new ByteArrayInputStream(xml.toByteArray()), true, null);

		TestUI.run(() -> {
			IEditorPart editor = IDE.openEditor(TestUI.page(), file);
			assertInstanceOf(TextTableEditor.class, editor);
			Label reason = find(TestUI.shell(), "The zalteNex functionality is disabled.");
			assertNotNull(reason, "the editor shows why the designer is disabled");
			assertTrue(reason.getText().contains("Registration was canceled"), reason.getText());
			// The label's grandparent holding exactly one child shows that the reason replaced the
			// editor's content rather than sitting beside it.
			assertEquals(1, reason.getParent().getParent().getChildren().length, "the reason instead of the content");
		});
	}

	/** A-J10: a locked start has ended, so the builds it paused run again. */
	@Test
	void aLockedStartResumesTheBuilds() throws Exception {
		IProject p = JavaModuleProjects.javaProject("plain").getProject();
		JavaModuleProjects.write(p, "src/p/A.java", "package p;\nclass A {\n}\n");
		// The class file can only appear after the automatic build has compiled the source, so
		// this waits on builds no longer being paused.
		JavaModuleProjects.await("the automatic build of p/A.java", () -> p.getFile("bin/p/A.class").exists());
	}

	/** A-J3: the New wizards of designer files refuse in the locked start, before any page is made. */
	@Test
	void aNewWizardRefusesInTheLockedStart() throws Exception {
		for (Class<? extends Wizard> type : List.of(NewTextTableWizard.class, NewPanelWizard.class)) {
			WizardDialog dialog = TestUI.sync(() -> {
				WizardDialog d = new WizardDialog(TestUI.shell(), type.getConstructor().newInstance());
				// With blocking off, open returns at once, so the UI-thread call ends and this
				// thread can go on to wait for the refusal dialog.
				d.setBlockOnOpen(false);
				d.open();
				return d;
			});
			Shell refusal = D2.awaitShell("zalteNex Disabled");
			TestUI.run(() -> D2.click(D2.button(refusal, "OK")));
			// The wizard's shell turning null shows that the dialog closed after the refusal was
			// confirmed.
			D2.waitFor("the wizard closed", () -> dialog.getShell() == null);
		}
	}

	/**
	 * Depth first: each child is tested before its own children, so the first visible label in
	 * that order whose text starts with the prefix wins; null when none matches.
	 */
	static Label find(Composite parent, String start) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Label label && label.isVisible() && label.getText().startsWith(start)) {
				return label;
			}
			Label found = child instanceof Composite c ? find(c, start) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
