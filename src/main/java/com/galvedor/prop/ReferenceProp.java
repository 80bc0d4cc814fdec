package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.event.GEvent;
import com.galvedor.event.ResolveReferencesEvent;

/**
 * Base of the properties whose value is a live reference ({@link ReferenceString}) to a property of a class: the
 * reference is linked when the tree resolves its references or when the referenced property is asked for, and the
 * value follows the referenced property when it is renamed or moved. An unresolved reference is a verification
 * error.
 */
public abstract class ReferenceProp extends GProp<ReferenceString> implements IPropReference {
	private static final long serialVersionUID = 1L;
	static final String ERROR_ID = "ref";
	private static final Class<?>[] CLASSES = { ReferenceString.class };
	private transient volatile PropReference link;

	protected ReferenceProp() {
	}

	/**
	 * @param reference the reference name, or null
	 */
	protected ReferenceProp(Atom atom, String reference) {
		super(atom);
		if (reference != null && !reference.isEmpty())
			setPropValueIncognito(new ReferenceString(reference));
	}

	/** @return the class the referenced property must have */
	protected abstract Class<?> getReferencedClass();

	/** @return the reference name, or null when unset */
	public String getReference() {
		ReferenceString r = getPropValue();
		return r != null ? r.toString() : null;
	}

	/** @return the referenced property, linking the reference first when needed; null when not found */
	protected GProp<?> getReferencedProp() {
		PropReference l = link;
		GProp<?> p = l != null ? l.getProperty() : null;
		return p != null ? p : relink(false, null);
	}

	private synchronized GProp<?> relink(boolean force, GEvent event) {
		String ref = getReference();
		PropReference l = link;
		if (ref == null || isDisposed()) {
			if (l != null)
				l.dispose();
			link = null;
			return null;
		}
		if (l == null || !ref.equals(l.getName())) {
			if (l != null)
				l.dispose();
			link = l = new PropReference(ref, getReferencedClass(), this);
		}
		l.resolve(this, force, event);
		return l.getProperty();
	}

	@Override
	public Class<?>[] getValueClasses() {
		return CLASSES;
	}

	@Override
	public ReferenceString fromElementString(String s) {
		return s == null || s.isBlank() ? null : new ReferenceString(s.trim());
	}

	@Override
	protected Object getPropValue0(Object foreign, int descr) {
		return fromElementString(foreign.toString());
	}

	@Override
	public void onEventSelf(GEvent event) {
		if (event.getEventID() == GEvent.VALUE && event.getSource() == this && link != null)
			relink(true, event);
	}

	@Override
	protected void onReferenceEvent(ResolveReferencesEvent event) {
		if (!event.isPostResolving())
			relink(event.doReCheck(), event);
	}

	@Override
	public IRefType getReferenceType() {
		return RefType.Property;
	}

	@Override
	public boolean isReferenceValid(GProp<?> property) {
		return true;
	}

	@Override
	public void onReferenceEvent(PropReference reference, ReferenceChangeEvent type, GEvent currentEvent) {
		if (reference != link || isDisposed())
			return;
		switch (type) {
		case RENAMED:
		case MOVED:
			try {
				setPropValue(new ReferenceString(reference.getName()));
			} catch (PropValidateException e) {
				ILog.WARNING(getClass(), "Reference not updated to " + reference.getName(), e);
			}
			onEvent(new GEvent(GEvent.REFERENCE, this));
			break;
		case BROKEN:
			onEvent(new GEvent(GEvent.REFERENCE, this));
			break;
		default:
			break;
		}
	}

	@Override
	public boolean verify(PropVerification verification) {
		if (!super.verify(verification))
			return false;
		String ref = getReference();
		if (ref != null && getReferencedProp() == null) {
			String msg = getPropFromReference(ref) == null ? " is not found" : " is not a " + getReferencedClass().getSimpleName();
			verification.add(new PropVerificationError(ERROR_ID, PropVerificationError.Severity.ERROR, getPropName(), this, "Reference '" + ref + "'" + msg));
		}
		return true;
	}

	@Override
	protected void onPropDispose() {
		PropReference l = link;
		link = null;
		if (l != null)
			l.dispose();
	}

	@Override
	public ReferenceProp clone() throws CloneNotSupportedException {
		ReferenceProp c = (ReferenceProp) super.clone();
		c.link = null;
		return c;
	}
}
