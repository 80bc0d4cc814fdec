package com.galvedor.prop;

import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;

import java.util.function.Consumer;

/**
 * A container in a client tree that shows another container (for instance the edited panel) without copying it:
 * its children are those of the target. Events of the target are passed on into the client tree, and when the
 * target is disposed, the proxy is removed and disposed. The client may change the target only when the proxy is editable.
 */
public class ProxyPropCnr extends PropCnr {
	private static final long serialVersionUID = 1L;
	private final PropCnr target;
	private final boolean editable, forwardEvents;
	private final transient Consumer<PropCnr> onDispose;
	private final transient EventListener listener = this::onTargetEvent;
	private transient volatile PropCnr rootParent;

	/**
	 * @param target        the container shown, under its own name
	 * @param editable      whether the client may change it
	 * @param forwardEvents whether its events are passed on into the client tree
	 * @param onDispose     called with this proxy when it is disposed (also when the target is), or null
	 */
	public ProxyPropCnr(PropCnr target, boolean editable, boolean forwardEvents, Consumer<PropCnr> onDispose) {
		this(target.getPropAtom(), target, editable, forwardEvents, onDispose);
	}

	public ProxyPropCnr(Atom atom, PropCnr target, boolean editable, boolean forwardEvents, Consumer<PropCnr> onDispose) {
		super(atom);
		this.target = target;
		this.editable = editable;
		this.forwardEvents = forwardEvents;
		this.onDispose = onDispose;
		target.addPropListener(listener);
	}

	private void onTargetEvent(GEvent e) {
		if (e.getEventID() == GEvent.DISPOSE && e.getSource() == target) {
			PropCnr p = getParent();
			if (p != null)
				p.removeProp2(getPropAtom());
			else
				dispose();
		}
		else if (forwardEvents && !isDisposed())
			onEvent(e);
	}

	public PropCnr getTarget() {
		return target;
	}

	public boolean isEditable() {
		return editable;
	}

	/** Resolve the references of the shown tree against another root. */
	public void assignRootParent(PropCnr root) {
		this.rootParent = root;
	}

	@Override
	public PropCnr getRootParent() {
		PropCnr r = rootParent;
		return r != null ? r : super.getRootParent();
	}

	@Override
	public boolean isPropReadOnly() {
		return !editable || super.isPropReadOnly();
	}

	@Override
	public GProp<?> getProp(Atom atom) {
		return target.getProp(atom);
	}

	@Override
	public GProp<?> getProp(int index) {
		return target.getProp(index);
	}

	@Override
	public GProp<?>[] getProps() {
		return target.getProps();
	}

	@Override
	public int getPropCount() {
		return target.getPropCount();
	}

	@Override
	public Atom[] getPropIndexes() {
		return target.getPropIndexes();
	}

	@Override
	public int getPropIndex(IGProp<?> prop) {
		return target.getPropIndex(prop);
	}

	@Override
	void disposeContent() {
	}

	@Override
	protected void onPropDispose() {
		target.removePropListener(listener);
		if (onDispose != null)
			onDispose.accept(this);
		super.onPropDispose();
	}
}
