package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropValidateException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.ReferenceString;
import com.galvedor.prop.StringProp;

/**
 * The participants of a VirtualSpace: one {@link StringProp} per participant, holding its reference name. It mirrors
 * the {@link VSParticipant} references of the participants.
 */
public class VSParticipantsHolder extends PropCnr {
	private static final long serialVersionUID = 1L;

	public VSParticipantsHolder() {
	}

	public VSParticipantsHolder(Atom atom) {
		super(atom);
	}

	/** @return whether the participant is listed */
	public boolean contains(IVSParticipant participant) {
		return entry(participant) != null;
	}

	private StringProp entry(IVSParticipant participant) {
		String ref = participant.getReferencePropName();
		for (StringProp p : getProps(StringProp.class))
			if (p.getString().equals(ref))
				return p;
		return null;
	}

	/**
	 * List a participant.
	 *
	 * @param op records the change; null changes directly
	 * @return true when it was not listed yet
	 */
	public boolean add(IVSParticipant participant, IComplexOperation op) {
		if (contains(participant))
			return false;
		StringProp p = new StringProp(createUniqueAtom("participant"), participant.getReferencePropName());
		if (op != null)
			op.addProp(this, p);
		else
			addProp2(p);
		return true;
	}

	private boolean remove(IVSParticipant participant, IComplexOperation op) {
		StringProp p = entry(participant);
		if (p == null)
			return false;
		if (op != null)
			op.removeProp(p);
		else
			removeProp2(p.getPropAtom());
		return true;
	}

	/**
	 * Connect a participant to a VirtualSpace (or with null disconnect it): its reference is set, it leaves the list
	 * of its former VirtualSpace and joins the list of the new one.
	 *
	 * @param op records the changes; null changes directly
	 * @return true when something changed
	 */
	public static boolean setVirtualSpace(IVSParticipant participant, VirtualSpace vs, IComplexOperation op) {
		VirtualSpace old = participant.getVirtualSpace();
		boolean changed = old != null && old != vs && old.getParticipantsHolder().remove(participant, op);
		VSParticipant ref = participant.getVSParticipant();
		String name = vs != null ? vs.getReferencePropName() : null;
		try {
			if (name == null) {
				if (ref != null) {
					if (op != null)
						op.removeProp(ref);
					else
						ref.getParent().removeProp2(ref.getPropAtom());
					changed = true;
				}
			} else if (ref == null) {
				VSParticipant p = new VSParticipant(Atom.VIRTUALSPACE);
				p.setPropValue(name);
				if (op != null)
					op.addProp((PropCnr) participant, p);
				else
					((PropCnr) participant).addProp2(p);
				changed = true;
			} else if (!name.equals(ref.getReference())) {
				if (op != null)
					op.setPropValue(ref, new ReferenceString(name));
				else
					ref.setPropValue(name);
				changed = true;
			}
		} catch (PropValidateException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		return vs != null && vs.getParticipantsHolder().add(participant, op) || changed;
	}

	/**
	 * List the participants among pasted properties (at any depth) in their VirtualSpaces.
	 *
	 * @param op records the changes; null changes directly
	 */
	public static void addParticipants(GProp<?>[] pasted, IComplexOperation op) {
		for (GProp<?> p : pasted) {
			if (p instanceof IVSParticipant participant) {
				VirtualSpace vs = participant.getVirtualSpace();
				if (vs != null)
					vs.getParticipantsHolder().add(participant, op);
			}
			if (p instanceof PropCnr c)
				addParticipants(c.getProps(), op);
		}
	}

	/** A listed participant must exist and refer to this VirtualSpace. */
	@Override
	public boolean verify(PropVerification verification) {
		if (!super.verify(verification))
			return false;
		VirtualSpace vs = (VirtualSpace) getParent(VirtualSpace.class);
		for (StringProp p : getProps(StringProp.class)) {
			GProp<?> target = getPropFromReference(p.getString());
			String msg = !(target instanceof IVSParticipant t) ? "Participant '" + p.getString() + "' is not found"
					: t.getVirtualSpace() != vs ? "Participant '" + p.getString() + "' is not connected to this VirtualSpace" : null;
			if (msg != null)
				verification.add(new PropVerificationError("participant", PropVerificationError.Severity.WARNING, "VirtualSpace participant", p, msg));
		}
		return true;
	}
}
