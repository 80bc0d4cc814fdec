package com.zaltenex.editor;

import com.zaltenex.swt.IzFilter;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Composite;

/**
 * A designer tree with a text filter: while the filter text is not empty, an element is shown when
 * its text contains the filter text (ignoring case), when an element below it does, or when it was
 * added with {@link Filter#addUnfiltered(Object)}.
 */
public class FilteredCommonViewer extends CommonViewerEx {
	private final Filter filter = new Filter();

	/**
	 * @param filterField the field whose text filters the tree, or null
	 */
	public FilteredCommonViewer(Composite parent, int style, IzFilter filterField) {
		super(parent, style);
		addFilter(filter);
		if (filterField != null)
			filterField.setListener(filter::onFilter);
	}

	/** @return the text filter of the tree */
	public Filter getFilterInstance() {
		return filter;
	}

	/** The text filter of a {@link FilteredCommonViewer}. */
	public class Filter extends ViewerFilter {
		private String expression = "";
		private final Set<Object> unfiltered = Collections.newSetFromMap(new WeakHashMap<>());

		/** Show the element whatever the filter text (e.g. the root of the tree). */
		public void addUnfiltered(Object element) {
			unfiltered.add(element);
		}

		/** Filter the tree with a new text; a non-empty text expands the tree to show the matches. */
		public void onFilter(String text) {
			String e = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
			if (e.equals(expression) || getControl().isDisposed())
				return;
			expression = e;
			getControl().setRedraw(false);
			try {
				refresh();
				if (!e.isEmpty())
					expandAll();
			} finally {
				getControl().setRedraw(true);
			}
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			return expression.isEmpty() || unfiltered.contains(element) || matches(element, 0);
		}

		private boolean matches(Object element, int depth) {
			if (unfiltered.contains(element))
				return true;
			String text = ((ILabelProvider) getLabelProvider()).getText(element);
			if (text != null && text.toLowerCase(Locale.ROOT).contains(expression))
				return true;
			if (depth > 50)
				return false;
			for (Object child : ((ITreeContentProvider) getContentProvider()).getChildren(element))
				if (matches(child, depth + 1))
					return true;
			return false;
		}
	}
}
