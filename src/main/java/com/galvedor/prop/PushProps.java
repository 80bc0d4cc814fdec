package com.galvedor.prop;

import java.util.function.Supplier;

/**
 * The push notification settings of an application (file {@code .iiziPush}). Its secrets (private keys, service
 * accounts) are kept in the secrets store under the application's secrets context.
 */
public class PushProps extends PropCnr {
	private static final long serialVersionUID = 1L;

	public PushProps() {
	}

	public PushProps(Atom atom) {
		super(atom);
	}

	/**
	 * Set the secrets context (of the application) and fill the secret values from the secrets store.
	 *
	 * @param context the context, or null when there is none
	 */
	public void setSecretsContext(Supplier<String> context) {
		SecretsContexts.assign(this, context == null ? null : () -> {
			String c = context.get();
			return c != null && !c.isEmpty() ? c + "/push" : null;
		});
		if (context != null)
			SecretsContexts.load(this);
	}

	/** @return the store key of a secret property, or null when there is no secrets context */
	public String getSecretsKey(String propName) {
		return SecretsContexts.getKey(this, propName);
	}
}
