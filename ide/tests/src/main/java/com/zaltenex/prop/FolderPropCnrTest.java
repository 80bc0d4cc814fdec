/*
 * Checks that a module folder read as a property container lists its panel files, tells an empty
 * folder from a filled one, and puts problem markers on resources. Panels and a settings file are
 * written into new folders. Each effect that the module model or the verification produces in the
 * background is polled with waitUntil until it is seen. Markers are read through markers(), so a
 * panel's problem and a folder setting's problem can be checked as plain message text.
 */
package com.zaltenex.prop;

import static com.zaltenex.prop.PropEditorsUI.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.Activator;
import com.zaltenex.BehindTheGate;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.prop.EAbsoluteLayout;
import com.zaltenex.panel.prop.EUIPanel;
import com.zaltenex.project.ModuleModel;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropErrorItemValue;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.TextTableReference;

import java.util.stream.Stream;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** D1-J17: a module folder as a property container: re-verification of its panels, problem markers of its settings. */
@ExtendWith(BehindTheGate.class)
class FolderPropCnrTest {
	/**
	 * Joins the messages of the markers of exactly ResourceDesignerProp.MARKER_TYPE (no subtypes)
	 * on the resource itself, not on its children; no marker gives "".
	 */
	private static String markers(IResource r) {
		try {
			return String.join("|", Stream.of(r.findMarkers(ResourceDesignerProp.MARKER_TYPE, false, IResource.DEPTH_ZERO))
					.map(m -> m.getAttribute(IMarker.MESSAGE, "")).toList());
		} catch (Exception e) {
			// A failed lookup becomes a string that matches no expected message, so a waiting
			// condition keeps polling and ends in a timeout instead of throwing.
			return "?" + e;
		}
	}

	@Test
	void panelsVerifiedAndSettingsErrorsMarked() throws Exception {
		ModuleModel model = moduleProject("d1folder");
		// Both panels share the same layout; only the broken one gets a text table reference whose
		// target file is never written.
		EUIPanel broken = new EUIPanel(Atom.DATA_CONTAINER), fine = new EUIPanel(Atom.DATA_CONTAINER);
		broken.addProp2(new TextTableReference(Atom.get("defaultTextTable"), "text/nosuch"));
		for (EUIPanel p : new EUIPanel[] { broken, fine })
			p.addProp2(new EAbsoluteLayout(Atom.LAYOUT_MANAGER));
		// The folder must exist before the panel files can be saved into it.
		model.getProject().getFolder("iiziModule/panel/sub").create(true, true, null);
		var bad = write(model, "iiziModule/panel/sub/bad.izipanel", broken);
		var good = write(model, "iiziModule/panel/sub/good.izipanel", fine);
		// Left without files, so it can show the empty case of isFolderEmpty.
		model.getProject().getFolder("iiziModule/panel/empty").create(true, true, null);
		// The module model picks up new folders and files later, so this waits until "sub" holds
		// both panel files and "empty" is also present.
		waitUntil("the folders in the module", () -> model.getPanelModuleFolder().getContainer().getProp("sub") instanceof FolderPropCnr f
				&& f.getPropCount() == 2 && model.getPanelModuleFolder().getContainer().getProp("empty") instanceof FolderPropCnr);
		FolderPropCnr sub = (FolderPropCnr) model.getPanelModuleFolder().getContainer().getProp("sub");
		assertFalse(sub.isFolderEmpty());
		assertTrue(((FolderPropCnr) model.getPanelModuleFolder().getContainer().getProp("empty")).isFolderEmpty());

		// Only queues the verification; the marker appears later, so the next step polls for it.
		run(sub::queuePanelsVerification);
		waitUntil("the marker of the broken panel", () -> markers(bad).equals("Reference 'text/nosuch' is not found"));
		// The panel without the unresolved reference is checked once, after the broken panel's
		// marker is already there.
		assertEquals("", markers(good));

		EditorFolderSettingsProp settings = new EditorFolderSettingsProp(Atom.SETTINGS);
		settings.addProp2(new StringProp(Atom.THEMES, "dark"));
		// Saving the settings file into the folder is what the folder container reads; getSettings
		// stays stale until the model has seen the file.
		Activator.savePropertiesFile(settings, sub.getIFolder().getFile(ModuleModel.FOLDER_SETTINGS_FILE), null);
		waitUntil("the settings in the folder", () -> sub.getSettings() != null && "dark".equals(sub.getSettings().getString(Atom.THEMES)));
		run(() -> {
			ComplexOperation op = new ComplexOperation("Check themes", null, null);
			// A property error reported on the THEMES setting is expected to surface as a marker
			// on the folder itself, not on the settings file.
			op.addPropError(sub.getSettings().getProp(Atom.THEMES), new PropErrorItemValue("dark", "Unknown theme 'dark'"));
		});
		waitUntil("the marker of the folder", () -> markers(sub.getIFolder()).equals("Unknown theme 'dark'"));
		// Removing the error for the same property must clear that folder marker again.
		run(() -> new ComplexOperation("Check themes", null, null).removePropError(sub.getSettings().getProp(Atom.THEMES), null));
		waitUntil("no marker of the folder", () -> markers(sub.getIFolder()).isEmpty());
	}
}
