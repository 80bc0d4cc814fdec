package com.galvedor.prop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The errors of one property: an immutable list of items with distinct identifiers.
 */
public final class PropError {
	private final List<IPropErrorItem> items;

	public PropError(List<? extends IPropErrorItem> items) {
		this.items = Collections.unmodifiableList(new ArrayList<>(items));
	}

	public List<IPropErrorItem> getItems() {
		return items;
	}

	/** @return the item with that identifier (null matches a null identifier), or null */
	public IPropErrorItem get(String id) {
		for (IPropErrorItem i : items)
			if (Objects.equals(id, i.getID()))
				return i;
		return null;
	}

	public int getSeverity() {
		int s = 0;
		for (IPropErrorItem i : items)
			s = Math.max(s, i.getSeverity());
		return s;
	}

	/** @return a copy with the item added, replacing one of the same identifier; null when nothing remains */
	PropError with(String id, IPropErrorItem item) {
		ArrayList<IPropErrorItem> l = new ArrayList<>(items);
		l.removeIf(i -> Objects.equals(id, i.getID()));
		if (item != null)
			l.add(item);
		return l.isEmpty() ? null : new PropError(l);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PropError && ((PropError) o).items.equals(items);
	}

	@Override
	public int hashCode() {
		return items.hashCode();
	}

	@Override
	public String toString() {
		return items.toString();
	}
}
