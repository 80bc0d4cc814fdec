package com.galvedor.prop;

import com.galvedor.text.IKStringInfoProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * One verification of a property tree: every property's {@code verify} adds the errors it finds, and at the end
 * they replace the errors of the previous verification on the properties.
 */
public class PropVerification {
	private final IKStringInfoProvider provider;
	private final ArrayList<PropVerificationError> errors = new ArrayList<>();

	public PropVerification(IKStringInfoProvider provider) {
		this.provider = provider;
	}

	public void add(PropVerificationError error) {
		errors.add(error);
	}

	/** @return the provider for texts (may be null) */
	public IKStringInfoProvider getProvider() {
		return provider;
	}

	public List<PropVerificationError> getErrors() {
		return errors;
	}

	/**
	 * Verify a tree: clear the verification errors of the previous run, verify every property (a container whose
	 * verify returns false is not descended into), then attach the errors found.
	 *
	 * @return the highest severity found, 0 when none
	 */
	public int verify(GProp<?> root) {
		errors.clear();
		clear(root);
		walk(root);
		int severity = 0;
		for (PropVerificationError e : errors) {
			if (e.getProp().isDisposed())
				continue;
			if (e.getChild() != null)
				((PropCnr) e.getProp()).setChildPropError(e.getChild(), e);
			else
				e.getProp().addPropError(e);
			severity = Math.max(severity, e.getSeverity());
		}
		return severity;
	}

	private void walk(GProp<?> p) {
		if (p.verify(this) && p instanceof PropCnr cnr)
			for (GProp<?> c : cnr.getProps())
				walk(c);
	}

	private static void clear(GProp<?> p) {
		p.removeVerificationErrors();
		if (p instanceof PropCnr cnr)
			for (GProp<?> c : cnr.getProps())
				clear(c);
	}
}
