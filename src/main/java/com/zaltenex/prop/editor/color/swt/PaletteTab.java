package com.zaltenex.prop.editor.color.swt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageDataProvider;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The palette list of the {@link ColorChooserComposite}: one row per palette
 * entry, non-selectable entries as bold headings, selectable ones with their
 * light and dark values and a two-swatch preview, under a fixed hint.
 *
 * <p>Selecting a row sets the chooser color to the entry.</p>
 */
public class PaletteTab extends Composite {

	private final ColorChooserComposite colorChooser;
	private final boolean literalMode;
	private final Table table;
	private final Label hint;
	private final List<PaletteEntries.Entry> entries;
	/**
	 * The swatch images belong to this tab and are disposed together with it.
	 */
	private final java.util.List<Image> images = new java.util.ArrayList<>();
	private Font headerFont;
	/** The colors the swatches are painted with. */
	private final ChooserColors colors;
	/** The selected selectable row, or -1. */
	private int selectedIndex = -1;
	/** Set while the table selection is changed programmatically. */
	private boolean suppressSelect;

	public PaletteTab(Composite parent, ColorChooserComposite colorChooser,
			java.util.List<PaletteEntries.Entry> entries, boolean literalMode,
			String initialRef, Font font, int zoom, ChooserColors colors) {
		super(parent, SWT.NONE);
		this.colorChooser = colorChooser;
		this.literalMode = literalMode;
		// Row i of the table is entries.get(i); selection indices depend on this copy keeping that
		// order.
		this.entries = new java.util.ArrayList<>(entries);
		this.colors = colors;
		setBackground(colors.panelBackground());
		setBackgroundMode(SWT.INHERIT_DEFAULT);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 4;
		layout.marginHeight = 4;
		layout.verticalSpacing = 4;
		setLayout(layout);

		hint = new Label(this, SWT.WRAP);
		hint.setText("Choose a platform role or a palette color: the property then follows"
			+ " the theme, and the palette.");
		if (font != null)
			hint.setFont(font);
		GridData hintData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		hintData.widthHint = ChooserMetrics.scaled(400, zoom);
		hint.setLayoutData(hintData);

		table = new Table(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER);
		if (font != null)
			table.setFont(font);
		GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableData.heightHint = ChooserMetrics.scaled(150, zoom);
		tableData.widthHint = ChooserMetrics.scaled(400, zoom);
		table.setLayoutData(tableData);
		// Name, light value, dark value.
		for (int c = 0; c < 3; c++)
			new TableColumn(table, SWT.LEFT);

		// Group headings are bold.
		FontData[] headerFontData = (font != null ? font : table.getFont()).getFontData();
		for (FontData fontData : headerFontData)
			fontData.setStyle(fontData.getStyle() | SWT.BOLD);
		// The header font is created here and disposed when the tab is disposed.
		headerFont = new Font(getDisplay(), headerFontData);

		int swatchWidth = ChooserMetrics.scaled(15, zoom);
		int swatchHeight = ChooserMetrics.scaled(13, zoom);
		int swatchGap = ChooserMetrics.scaled(3, zoom);
		for (PaletteEntries.Entry entry : entries) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setData(entry);
			if (!entry.isSelectable()) {
				item.setText(0, entry.label());
				// A heading has only its name: no values and no swatch.
				item.setFont(0, headerFont);
				continue;
			}
			item.setText(0, entry.label());
			item.setText(1, PaletteEntries.hex(entry.light(), entry.lightResolved()));
			item.setText(2, PaletteEntries.hex(entry.dark(), entry.darkResolved()));
			// The preview shows the light and the dark color side by side.
			Image image = renderSwatch(entry, swatchWidth, swatchHeight, swatchGap);
			images.add(image);
			item.setImage(0, image);
		}
		// The columns are packed after all rows exist, so the widths fit the contents.
		for (TableColumn column : table.getColumns())
			column.pack();

		// Selecting a row sets the chooser color; a default selection also accepts.
		table.addListener(SWT.Selection, e -> onSelectionChanged());
		// A default selection (double-click or Enter) first applies the row, then accepts the
		// chooser.
		table.addListener(SWT.DefaultSelection, e -> {
			onSelectionChanged();
			colorChooser.accept();
		});
		addListener(SWT.Dispose, e -> {
			for (Image image : images)
				image.dispose();
			images.clear();
			if (headerFont != null) {
				headerFont.dispose();
				headerFont = null;
			}
		});

		// Preselect the row of the initial reference.
		if (initialRef != null)
			select(initialRef);
	}

	public Table getTable() {
		return table;
	}

	public Label getHint() {
		return hint;
	}

	public java.util.List<PaletteEntries.Entry> getEntries() {
		return new java.util.ArrayList<>(entries);
	}

	/** The entry behind the current selection, or null. */
	public PaletteEntries.Entry getSelectedEntry() {
		return selectedIndex >= 0 ? entries.get(selectedIndex) : null;
	}

	/**
	 * Selects the row with the given ref, setting the chooser color to it.
	 *
	 * @return true when such a row exists.
	 */
	public boolean select(String ref) {
		int count = entries.size();
		for (int i = 0; i < count; i++) {
			// ref must not be null; a null entry ref never matches.
			if (ref.equals(entries.get(i).ref())) {
				// The table listener is muted; selectEntry below applies the row exactly once.
				suppressSelect = true;
				try {
					table.setSelection(i);
					table.showSelection();
				} finally {
					suppressSelect = false;
				}
				selectEntry(i);
				return true;
			}
		}
		return false;
	}

	/** Removes the row selection; the chooser color is left untouched. */
	public void clearSelection() {
		// Without a previous selection, a later click on a heading deselects everything.
		selectedIndex = -1;
		if (table.getSelectionCount() > 0) {
			suppressSelect = true;
			try {
				table.deselectAll();
			} finally {
				suppressSelect = false;
			}
		}
	}

	private void onSelectionChanged() {
		if (suppressSelect)
			return;
		int index = table.getSelectionIndex();
		if (index < 0)
			return;
		if (!entries.get(index).isSelectable()) {
			// A heading cannot be selected: restore the previous selection.
			suppressSelect = true;
			try {
				if (selectedIndex >= 0)
					table.setSelection(selectedIndex);
				else
					table.deselectAll();
			} finally {
				suppressSelect = false;
			}
			return;
		}
		selectEntry(index);
	}

	private void selectEntry(int index) {
		selectedIndex = index;
		PaletteEntries.Entry entry = entries.get(index);
		colorChooser.setColorFromPalette(entry.literal(literalMode), entry.ref(), this);
	}

	private Image renderSwatch(PaletteEntries.Entry entry, int width, int height, int gap) {
		// The ImageDataProvider rasterizes the swatches per device zoom.
		int baseWidth = 2 * width + gap;
		// Called once per device zoom, with 100 as the base size. With width 15 and gap 3,
		// baseWidth is 33, which becomes 50 pixels at zoom 150.
		ImageDataProvider zoomedSwatch = zoom -> {
			int w = Math.max(1, Math.round(baseWidth * zoom / 100f));
			int h = Math.max(1, Math.round(height * zoom / 100f));
			// The temporary image is only a drawing surface; only its ImageData survives.
			Image image = new Image(getDisplay(), w, h);
			GC gc = new GC(image);
			try {
				gc.setBackground(colors.fieldBackground());
				gc.fillRectangle(0, 0, w, h);
				int firstWidth = Math.round(width * zoom / 100f);
				int gapWidth = Math.round(gap * zoom / 100f);
				drawSwatch(gc, 0, 0, firstWidth, h,
					entry.light(), entry.lightResolved());
				drawSwatch(gc, firstWidth + gapWidth, 0, w - firstWidth - gapWidth, h,
					entry.dark(), entry.darkResolved());
			} finally {
				gc.dispose();
			}
			ImageData data = image.getImageData();
			image.dispose();
			return data;
		};
		return new Image(getDisplay(), zoomedSwatch);
	}

	private void drawSwatch(GC gc, int x, int y, int width, int height,
			int rgb, boolean resolved) {
		if (resolved) {
			gc.setBackground(new Color(ColorModel.toRGB(rgb)));
			// The fill is inset by one pixel so the border drawn afterwards frames it.
			gc.fillRectangle(x + 1, y + 1, width - 2, height - 2);
		} else {
			// An unresolved color: a crossed-out area.
			gc.setForeground(colors.disabledForeground());
			gc.drawLine(x + 1, y + 1, x + width - 2, y + height - 2);
		}
		gc.setForeground(colors.border());
		// drawRectangle covers width + 1 pixels, hence width - 1.
		gc.drawRectangle(x, y, width - 1, height - 1);
	}
}
