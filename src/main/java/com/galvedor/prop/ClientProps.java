package com.galvedor.prop;

/**
 * The root of the property tree of a client session, created by its {@link PropMgr}: it holds the environment
 * ({@link EnvProps}) and what is shown to the client; references in it are resolved against the module root
 * assigned with {@link #assignModuleProvider}.
 */
public class ClientProps extends PropCnr {
	private static final long serialVersionUID = 1L;
	private transient volatile PropCnr moduleProvider;

	ClientProps(PropMgr propMgr) {
		this.propMgr = propMgr;
		addProp2(new EnvProps(Atom.ENV));
	}

	public EnvProps getEnvironment() {
		return (EnvProps) getProp(Atom.ENV, EnvProps.class);
	}

	/** @return the environment of the client (its system properties, language ...) */
	public StringMapProp getClientEnv() {
		return getEnvironment().getClientEnv();
	}

	/** Resolve references of this tree against the root of a module (null: against this tree). */
	public void assignModuleProvider(PropCnr moduleRoot) {
		this.moduleProvider = moduleRoot;
	}

	public PropCnr getModuleProvider() {
		return moduleProvider;
	}

	@Override
	public GProp<?> getPropFromReference(String reference) {
		PropCnr m = moduleProvider;
		return m != null ? m.getPropFromReference(reference) : super.getPropFromReference(reference);
	}

	@Override
	public PropCnr getRootFromName(GProp<?> requester, String name) {
		PropCnr m = moduleProvider;
		return m != null ? m.getRootFromName(requester, name) : null;
	}

	/** Set the UI scheme (for instance light or dark) shown by the client. */
	public void setUIScheme(String scheme) {
		setString("uiScheme", scheme);
	}

	/** Set the UI themes (comma separated) used by the client. */
	public void setUIThemes(String themes) {
		setString("uiThemes", themes);
	}

	/** Bring the styles this tree refers to into it ({@link RuntimeResolver#resolveReferences()}). */
	public void resolveRuntimeReferences(RuntimeResolver resolver) {
		resolver.resolveReferences();
	}

	@Override
	protected void onPropDispose() {
		propMgr.removeRoot(this);
		super.onPropDispose();
	}
}
