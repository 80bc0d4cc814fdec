package com.zaltenex.project;

import com.zaltenex.color.ColorRefactoring;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;

/**
 * The root container of a module model: the module folders, the settings, the environment and the
 * results of parsing the Java sources. Renamed and moved palette colors are followed by the color
 * references of all modules.
 */
public class ModuleRootPropCnr extends ProjectRootPropCnr {
	private static final long serialVersionUID=1L;
	private final transient ModuleModel model;

	ModuleRootPropCnr(ModuleModel model) {
		super(model.getProject());
		this.model=model;
		addProp2(new EnvProps(Atom.ENV));
	}

	public ModuleModel getModel() {
		return model;
	}

	/** @return the environment of the module (client and server entries) */
	public EnvProps getEnvironment() {
		return (EnvProps)getProp(Atom.ENV,EnvProps.class);
	}

	@Override
	public void onEventSelf(GEvent event) {
		ColorRefactoring.onEvent(this,event);
		super.onEventSelf(event);
	}
}
