package com.galvedor.prop;

import com.galvedor.SendTransaction;
import com.galvedor.comm.ITransactionSender;
import com.galvedor.comm.session.SessionTransMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * The application of a module: id, version, name, description, default text table, themes, CSS assets ...
 */
public class ModuleApp extends PropCnr {
	private static final long serialVersionUID = 1L;
	/** The transaction code of the custom CSS sent to a client: unsigned count, then the URL strings. */
	public static final int TRANS_CUSTOM_CSS = 7;

	public ModuleApp() {
	}

	public ModuleApp(Atom atom) {
		super(atom);
	}

	/** @return the name of the application, or null */
	public String getName() {
		return getString(Atom.NAME);
	}

	/** @return the description, or null */
	public String getDescription() {
		return getString(Atom.DESCR);
	}

	/** @return the secrets context of the application: its id, null while the id is not set */
	public Supplier<String> getSecretsContext() {
		return () -> {
			String id = getString("appID");
			return id != null && !id.isBlank() ? id.trim() : null;
		};
	}

	/** @return the default text table, or null when unset or not found */
	public TextTable getTextTable() {
		return getProp("defaultTextTable") instanceof TextTableReference r ? r.getTextTable() : null;
	}

	/** @return the reference names of the CSS assets: the asset references below {@code cssAssets}, or its text split at commas */
	List<String> getCSSAssets() {
		List<String> l = new ArrayList<>();
		GProp<?> p = getProp("cssAssets");
		if (p instanceof PropCnr c) {
			for (AssetReference r : c.getAllProps(AssetReference.class))
				if (r.getReference() != null)
					l.add(r.getReference());
		} else if (p != null)
			for (String s : getString("cssAssets").split(","))
				if (!s.isBlank())
					l.add(s.trim());
		return l;
	}

	/**
	 * Send the URLs of the application's CSS assets to a client (transaction {@value #TRANS_CUSTOM_CSS}): the
	 * resource prefix of the provider followed by the reference, its "root:/" written "root$/".
	 *
	 * @return true when a transaction was sent
	 */
	public boolean sendCustomCSS(PropMgrInfoProviderAdapter provider, SessionTransMgr session, ITransactionSender sender) {
		if (session == null || !session.isConnected() || sender == null)
			return false;
		List<String> assets = getCSSAssets();
		String prefix = provider != null ? provider.getResourcePrefix() : "";
		SendTransaction st = new SendTransaction();
		st.appendByte(TRANS_CUSTOM_CSS);
		st.appendUnsigned(assets.size());
		for (String a : assets)
			st.appendString(prefix + (a.startsWith("/") ? "" : "/") + a.replace(":/", "$/"));
		sender.sendTransaction(st);
		return true;
	}
}
