/*
 * Extends the shared runtime-builder props with editor context: a module model, the runtime
 * builder and the project directory, all supplied by `setup`. When the builder is set, it takes
 * part in verification, remote-event handling and tooltips. When it is null, these fall back to
 * the superclass or return null. Text-table lookup falls back to a reference resolved through the
 * module's root container. Two certificate property names get editor extenders. Disposal clears
 * the injected references.
 */
package com.zaltenex.run.prop;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.editor.IPropEditorExtender;
import com.zaltenex.prop.editor.IPropEditorExtenderProvider;
import com.zaltenex.prop.editor.PKCS12IdentityPropEditor;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.zaltenex.run.IRuntimeBuilder;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.RuntimeBuilderProps;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.TextTableReference;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IFolder;

public class EditorRuntimeBuilderProps
	extends RuntimeBuilderProps
	implements IPropDesigner, IPropEditorExtenderProvider<PKCS12IdentityPropEditor, PKCS12IdentityProp, byte[]>, ITooltipPropList {

	/**
	 * Bound to this instance; `clone` replaces it so a copy never shares the original's designer.
	 */
	private EditorRuntimeBuilderDesignerProp designer = new EditorRuntimeBuilderDesignerProp(this);

	private ModuleModel moduleModel;
	/**
	 * Null until `setup` and again after disposal; while it is null, builder-specific
	 * verification, event handling and tooltips are skipped.
	 */
	IRuntimeBuilder runtimeBuilder;
	private File projectDir;

	public EditorRuntimeBuilderProps() {
		super();
	}

	public EditorRuntimeBuilderProps(Atom atomName) {
		super(atomName);
	}

	/**
	 * `moduleModel` must be non-null and have a project, since `projectDir` is derived from that
	 * project's location here.
	 */
	public void setup(ModuleModel moduleModel, IRuntimeBuilder runtimeBuilder) {
		this.moduleModel = moduleModel;
		this.runtimeBuilder = runtimeBuilder;
		
		projectDir = moduleModel.getProject().getLocation().toFile();
	}

	@Override
	public EditorRuntimeBuilderDesignerProp getDesigner() {
		return designer;
	}

	public ModuleModel getModuleModel() {
		return moduleModel;
	}

	public File getAssetsDirectory() {
		try {
			// A null anywhere in this chain, including before `setup`, is caught and turned into a
			// null result.
			return moduleModel.getAssetsModuleFolder().getDirectory().getLocation().toFile();
		} catch (NullPointerException e) {
		}
		return null;
	}

	public File getAssetsSubFolder() {
		// The value is relative to the assets directory, and "." means the directory itself. For
		// example "img" gives `<assets>/img`. A null or empty value, or a missing assets
		// directory, yields null.
		String fold = getString("assets_folder");
		if (fold != null && !fold.isEmpty()) {
			File assets = getAssetsDirectory();
			if (assets == null) {
				return null;
			}
			if (!fold.equals(".")) {
				assets = new File(assets, fold);
			}
			return assets;
		}
		return null;
	}

	public IFolder getOutputIFolder() {
		// Requires `setup`; the output path is resolved relative to the module's project.
		return moduleModel.getProject().getFolder(getOutputPath());
	}

	@Override
	public TextTable getTextTable() {
		TextTable textTable = super.getTextTable();
		// The reference is resolved only when the superclass has no table and a module is known. A
		// target that is not a `TextTable` leaves the result null.
		if (textTable == null && moduleModel != null) {
			TextTableReference textTableProp = (TextTableReference) getProp("app_textTable", TextTableReference.class);
			if (textTableProp != null) {
				String ref = textTableProp.getReference();
				if (ref != null) {
					GProp prop = moduleModel.getRootContainer().getPropFromReference(ref);
					if (prop instanceof TextTable) {
						textTable = (TextTable) prop;
					}
				}
			}
		}
		return textTable;
	}

	@Override
	public EditorRuntimeBuilderProps clone() {
		EditorRuntimeBuilderProps prop = (EditorRuntimeBuilderProps) super.clone();
		prop.designer = new EditorRuntimeBuilderDesignerProp(prop);
		return prop;
	}

	@Override
	protected void onPropDispose() {
		// References are cleared before the superclass disposal runs.
		runtimeBuilder = null;
		moduleModel = null;
		projectDir = null;
		super.onPropDispose();
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return runtimeBuilder != null ? runtimeBuilder.getTooltipPropertyList() : null;
	}

	@Override
	public void onRemoteEvent(RemoteEvent event) {
		// The builder gets the first chance at the event; the superclass sees it only when there
		// is no builder or the builder returns false.
		if (runtimeBuilder != null && runtimeBuilder.processRemoteEvent(this, projectDir, event)) {
			// Event handled by the runtime builder
		} else {
			super.onRemoteEvent(event);
		}
	}

	@Override
	public IPropEditorExtender<PKCS12IdentityPropEditor, PKCS12IdentityProp, byte[]> getEditorExtender(PKCS12IdentityPropEditor editor, Atom propName) {

		// The flag passed to `CertificateExtender` separates release from debug; any other
		// property gets no extender.
		switch (propName.getAtomName()) {
			case "android_cert_debug_p12":
				return new CertificateExtender(false);

			case "android_cert_release_p12":
				return new CertificateExtender(true);
		}

		return null;
	}

	@Override
	public boolean verify(PropVerification verification) {
		if (!super.verify(verification)) {
			return false;
		}
		
		// The builder's check runs only after the base verification passes, and its outcome does
		// not change the true returned below.
		if (runtimeBuilder != null) {
			runtimeBuilder.verify(this, projectDir, verification);
		}

		return true;
	}

}
