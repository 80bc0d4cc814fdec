package com.zaltenex.navigator;

import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.Utilities;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.jface.viewers.Viewer;

/**
 * Orders navigator elements: design props under one parent by their property index, presentations
 * by category and then by their parent's comparator, and everything else by its presented text.
 */
public class ViewerComparator extends org.eclipse.jface.viewers.ViewerComparator implements IViewerComparator {
	private boolean sortByCategory = true;
	private boolean reverseSortOrdering = false;

	public ViewerComparator() {
	}

	public void setSortByCategory(boolean enable) {
		this.sortByCategory = enable;
	}

	public boolean getSortByCategory() {
		return sortByCategory;
	}

	public void setReverseSortOrdering(boolean enable) {
		this.reverseSortOrdering = enable;
	}

	public boolean getReverseSortOrdering() {
		return reverseSortOrdering;
	}

	// Resolves the category of the INavigatorPresentation objects. It is 0 when
	// sorting by category is off or the object is not of that type.
	public int category(Object element) {
		return sortByCategory && element instanceof INavigatorPresentation
				? ((INavigatorPresentation) element).getCNCategory()
				: 0;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		// sort GProps by index, if possible:
		if (e1 instanceof DesignerProp && e2 instanceof DesignerProp) {
			PropCnr container1 = ((DesignerProp) e1).getPropCnr();
			PropCnr container2 = ((DesignerProp) e2).getPropCnr();
			// A prop without a container compares as equal and never reaches the text comparison
			// below.
			if (container1 == null || container2 == null)
				return 0;
			PropCnr parent = container1.getParent();
			// The index order only holds among children of one parent that uses indexes; other
			// pairs fall through to the checks below.
			if (parent != null && parent == container2.getParent() && parent.usesPropIndex()) {
				if (sortByCategory && parent instanceof IPropDesigner
						&& ((IPropDesigner) parent).getDesigner().doSortIndexOnCategories()) {
					// sort according to the design of this container by category first:
					int category = ((DesignerProp) e1).getCNCategory() - ((DesignerProp) e2).getCNCategory();
					if (category != 0)
						return Integer.signum(category);
				}

				// sort by index:
				return Integer.signum(parent.getPropIndex((IGProp) container1) - parent.getPropIndex((IGProp) container2));
			}
		}

		// sort the INavigatorPresentation objects, which represent the other
		// available parts of the resource tree:
		if (e1 instanceof INavigatorPresentation && e2 instanceof INavigatorPresentation) {
			if (sortByCategory) {
				// sort by grouping category:
				int category = ((INavigatorPresentation) e1).getCNCategory()
						- ((INavigatorPresentation) e2).getCNCategory();
				if (category != 0)
					return Integer.signum(category);
			}

			// when they have the same immediate parent, sort using a shared,
			// known ViewerComparator that can sort that parent's children:
			int providerFlags = viewer instanceof CommonViewerEx ? ((CommonViewerEx) viewer).getProviderFlags() : 0;
			Object parent = ((INavigatorPresentation) e1).getCNParent(providerFlags);
			if (parent == ((INavigatorPresentation) e2).getCNParent(providerFlags)) {
				IViewerComparator vc1 = ((INavigatorPresentation) e1).getCNComparator();
				IViewerComparator vc2 = ((INavigatorPresentation) e2).getCNComparator();
				IViewerComparator cc;
				// Excluding this comparator, here and when using cc, keeps compare from calling
				// itself without end.
				if (vc1 != null && vc1 == vc2 && vc1 != this)
					cc = vc1;
				else if (parent instanceof INavigatorPresentation)
					cc = ((INavigatorPresentation) parent).getCNComparator();
				else
					cc = null;

				if (cc != null && cc != this) {
					int order = cc.compare(viewer, e1, e2);
					// Only the delegated order is reversed; the category, index and text orders
					// always ascend.
					return reverseSortOrdering ? -order : order;
				}
			}
		}

		// sort according to the presentation:
		int providerFlags = viewer instanceof CommonViewerEx ? ((CommonViewerEx) viewer).getProviderFlags() : 0;
		String text1 = e1 instanceof INavigatorPresentation ? ((INavigatorPresentation) e1).getCNText(providerFlags)
				: e1 instanceof GProp ? DesignerProp.getCNText((GProp) e1, providerFlags) : null;
		String text2 = e2 instanceof INavigatorPresentation ? ((INavigatorPresentation) e2).getCNText(providerFlags)
				: e2 instanceof GProp ? DesignerProp.getCNText((GProp) e2, providerFlags) : null;
		// Elements without text, including those of neither type, compare as empty text.
		if (text1 == null)
			text1 = ""; //$NON-NLS-1$
		if (text2 == null)
			text2 = ""; //$NON-NLS-1$
		return Utilities.COLLATOR.compare(text1, text2);
	}
}
