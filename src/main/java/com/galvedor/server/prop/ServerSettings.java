package com.galvedor.server.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.SecretsContexts;

/**
 * The settings of a server, the root of a server configuration file ({@code .iiziServer}): server-wide values
 * (children named "$..."), its policies and its configuration environments ({@link ServerConfigEnvProps}). Secret
 * values are kept in the secrets store under the context named by {@code $secretsContext}.
 *
 * <p>Two settings are equal when their trees are ({@link PropCnr#equalsTree}).</p>
 */
public class ServerSettings extends PropCnr {
	private static final long serialVersionUID = 1L;
	/** The child holding the policies. */
	public static final Atom POLICY = Atom.get("policy");
	/** The child naming the secrets context of the settings. */
	public static final String SECRETS_CONTEXT = "$secretsContext";

	public ServerSettings() {
		maybeAddProp(createPolicyProps(POLICY));
	}

	public ServerSettings(Atom atom) {
		super(atom);
		maybeAddProp(createPolicyProps(POLICY));
	}

	/** @return the policies child to add; called by the constructors */
	protected PolicyProps createPolicyProps(Atom name) {
		return new PolicyProps(name);
	}

	/** @return the environment of that name, or null */
	public ServerConfigEnvProps getServerConfigEnvironment(String name) {
		return name != null ? (ServerConfigEnvProps) getProp(name, ServerConfigEnvProps.class) : null;
	}

	/** @return the environments, in order */
	public ServerConfigEnvProps[] getServerConfigEnvironments() {
		return getProps(ServerConfigEnvProps.class);
	}

	/**
	 * Take the settings into use after they were loaded or replaced: their secrets context (when named) is assigned
	 * and the secret values are filled from the secrets store.
	 */
	public void onServerSettingsChanged() {
		if (!getString(SECRETS_CONTEXT, "").isBlank()) {
			assignSecretsContext();
			SecretsContexts.load(this);
		}
	}

	/**
	 * Give the settings a secrets context "server/project/name" unless they have one, and assign it, so that their
	 * secrets can be stored ({@link SecretsContexts#commit}).
	 *
	 * @param projectName the project of the file, or null
	 * @param name        the file name without extension
	 */
	public void proposeSecretsContext(String projectName, String name) {
		if (getString(SECRETS_CONTEXT, "").isBlank())
			setString(SECRETS_CONTEXT, "server/" + (projectName != null && !projectName.isBlank() ? projectName + "/" : "") + name);
		assignSecretsContext();
	}

	private void assignSecretsContext() {
		SecretsContexts.assign(this, () -> {
			String c = getString(SECRETS_CONTEXT);
			return c != null && !c.isBlank() ? c.trim() : null;
		});
	}

	@Override
	public boolean equals(Object o) {
		return o == this || o instanceof ServerSettings s && equalsTree(s);
	}

	/** @return the same for all settings of a class (the tree changes, the hash may not) */
	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	@Override
	public ServerSettings clone() {
		try {
			return (ServerSettings) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
