package com.galvedor.swt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Sorts the rows of a Table by the column whose header is clicked; a second click on the sort column
 * reverses the order. Texts compare ignoring case; in the columns named in naturalSort, runs of
 * digits compare by value ("item 9" before "item 10").
 */
public class TableSorter {
	private final Table table;
	private final Set<String> naturalColumns;

	private record Row(String[] texts, Image[] images, Object data, boolean checked, boolean grayed,
			boolean selected) {
	}

	/**
	 * @param table
	 *            Table whose current columns sort it
	 * @param naturalSort
	 *            header texts of the columns sorted in natural order
	 */
	public TableSorter(final Table table, final String... naturalSort) {
		this.table = table;
		naturalColumns = Set.of(naturalSort);
		for (final TableColumn column : table.getColumns()) {
			column.addListener(SWT.Selection, e -> sort(column));
		}
	}

	private void sort(final TableColumn column) {
		final var direction = table.getSortColumn() == column && table.getSortDirection() == SWT.UP ? SWT.DOWN
				: SWT.UP;
		table.setSortColumn(column);
		table.setSortDirection(direction);
		final var index = table.indexOf(column);
		final var columns = table.getColumnCount();
		final List<Row> rows = new ArrayList<>();
		for (var r = 0; r < table.getItemCount(); r++) {
			final var item = table.getItem(r);
			final var texts = new String[columns];
			final var images = new Image[columns];
			for (var i = 0; i < columns; i++) {
				texts[i] = item.getText(i);
				images[i] = item.getImage(i);
			}
			rows.add(new Row(texts, images, item.getData(), item.getChecked(), item.getGrayed(),
					table.isSelected(r)));
		}
		Comparator<String> order = naturalColumns.contains(column.getText()) ? TableSorter::compareNatural
				: String.CASE_INSENSITIVE_ORDER;
		if (direction == SWT.DOWN) {
			order = order.reversed();
		}
		final var byText = order;
		rows.sort((a, b) -> byText.compare(a.texts[index], b.texts[index]));
		table.deselectAll();
		for (var i = 0; i < rows.size(); i++) {
			final var row = rows.get(i);
			final var item = table.getItem(i);
			item.setText(row.texts);
			item.setImage(row.images);
			item.setData(row.data);
			item.setChecked(row.checked);
			item.setGrayed(row.grayed);
			if (row.selected) {
				table.select(i);
			}
		}
	}

	/**
	 * Compares runs of digits by value and the other characters ignoring case.
	 */
	static int compareNatural(final String a, final String b) {
		var i = 0;
		var j = 0;
		while (i < a.length() && j < b.length()) {
			final var ca = a.charAt(i);
			final var cb = b.charAt(j);
			if (Character.isDigit(ca) && Character.isDigit(cb)) {
				final var endA = digitsEnd(a, i);
				final var endB = digitsEnd(b, j);
				final var numberA = a.substring(i, endA).replaceFirst("^0+(?=.)", "");
				final var numberB = b.substring(j, endB).replaceFirst("^0+(?=.)", "");
				final var result = numberA.length() != numberB.length()
						? Integer.compare(numberA.length(), numberB.length())
						: numberA.compareTo(numberB);
				if (result != 0) {
					return result;
				}
				i = endA;
				j = endB;
			} else {
				final var result = Character.compare(Character.toLowerCase(Character.toUpperCase(ca)),
						Character.toLowerCase(Character.toUpperCase(cb)));
				if (result != 0) {
					return result;
				}
				i++;
				j++;
			}
		}
		return Integer.compare(a.length() - i, b.length() - j);
	}

	private static int digitsEnd(final String s, int i) {
		while (i < s.length() && Character.isDigit(s.charAt(i))) {
			i++;
		}
		return i;
	}
}
