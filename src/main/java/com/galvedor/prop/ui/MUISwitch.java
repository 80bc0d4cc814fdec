package com.galvedor.prop.ui;

import com.galvedor.Value;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropValueEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.VSField;

/**
 * A mobile switch bound to a VirtualSpace field: it is on ({@code checked}) when the field holds
 * {@code checkedValue}, off when it holds {@code uncheckedValue}, and {@code checkNoMatch} when it holds another
 * value.
 */
public class MUISwitch extends UIComp {
	private static final long serialVersionUID = 1L;
	private static final Atom CHECKED = Atom.get("checked");

	public MUISwitch() {
	}

	public MUISwitch(Atom atom) {
		super(atom);
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		maybeAddProp(new BoolProp(CHECKED, false));
	}

	/** @return -1: a component of mobile devices */
	@Override
	public int getDeviceType() {
		return -1;
	}

	/**
	 * The value of the field changed: set the state of the switch. The state is what the field holds, not content of
	 * the panel, so the change does not mark the panel as changed; it is told by a value event.
	 *
	 * @param field    the field
	 * @param value    its new value (null for a null value)
	 * @param oldValue its previous value, or null when not known
	 * @param event    the event that caused the change, or null
	 */
	public void onValueChanged(VSField field, Value value, Value oldValue, GEvent event) {
		Value v = value != null ? value : new Value(null);
		boolean on = v.equals(getPropValue("checkedValue", Value.class)) ? true
				: v.equals(getPropValue("uncheckedValue", Value.class)) ? false : getBool("checkNoMatch", false);
		if (!(getProp(CHECKED) instanceof BoolProp p)) {
			setBool(CHECKED.getAtomName(), on);
			return;
		}
		Boolean old = p.getPropValue();
		if (old == null || old != on) {
			p.setPropValueIncognito(on);
			p.onEvent(new PropValueEvent(p, old, on));
		}
	}
}
