package com.zaltenex.editor;

import com.zaltenex.swt.IzFilter;

import java.util.Locale;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Filters the rows of a table by the text of a filter field: a row is shown when the text of the
 * filter column contains the filter text, ignoring case.
 */
public class EndNodeTextFilter extends ViewerFilter {
	private final TableViewer viewer;
	private String expression = "";
	private int column;

	public EndNodeTextFilter(TableViewer viewer, IzFilter filterField) {
		this.viewer = viewer;
		filterField.setListener(text -> {
			expression = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
			if (!viewer.getControl().isDisposed())
				viewer.refresh();
		});
	}

	/** @param column the column whose text is filtered (0 by default) */
	public void setFilterColumn(int column) {
		this.column = column;
	}

	@Override
	public boolean select(Viewer v, Object parentElement, Object element) {
		if (expression.isEmpty())
			return true;
		IBaseLabelProvider lp = viewer.getLabelProvider();
		String text = lp instanceof ITableLabelProvider t ? t.getColumnText(element, column)
				: lp instanceof ILabelProvider l ? l.getText(element) : String.valueOf(element);
		return text != null && text.toLowerCase(Locale.ROOT).contains(expression);
	}
}
