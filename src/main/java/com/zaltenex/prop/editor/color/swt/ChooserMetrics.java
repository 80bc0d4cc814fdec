package com.zaltenex.prop.editor.color.swt;

/**
 * Font-height-derived metrics shared by the colour chooser widgets.
 *
 * <p>Every metric scales linearly with the supplied font height so the widgets
 * stay proportionate to the text, and the cell size is clamped so a very small
 * font never collapses below a usable minimum.</p>
 */
public final class ChooserMetrics {

  /** Reference per-cell rendering size. */
  public static final int REFERENCE_CELL = 10;

  /** Font height (px) at which {@link #REFERENCE_CELL} applies. */
  public static final int REFERENCE_FONT_HEIGHT = 15;

  /** Minimum per-cell size to stay usable at very small fonts. */
  public static final int MIN_CELL = 4;

  /** Maximum per-cell scale over {@link #REFERENCE_CELL}. */
  public static final int MAX_CELL_SCALE = 3;

  /** Gap between adjacent cells, in pixels. */
  public static final int GAP = 1;

  /** Reference size of the colour diagram. */
  public static final int REFERENCE_DIAGRAM = 160;

  /** Reference size of a colour strip. */
  public static final int REFERENCE_STRIP = 18;

  private ChooserMetrics() {
    // utility class
  }

  /**
   * Derives the per-cell size from the given font height.
   *
   * @param fontHeight font height in pixels (<code>&lt;=0</code> means unknown)
   * @return the scaled per-cell size, never below {@link #MIN_CELL}
   */
  public static int cellSize(final int fontHeight) {
    // Unknown height uses the reference size directly, skipping the minimum clamp.
    if (fontHeight <= 0) {
      return REFERENCE_CELL;
    }
    // Float arithmetic avoids truncation before rounding; 15 px gives 10, 30 px gives 20, and 3 px
    // computes 2, raised to 4.
    return Math.max(MIN_CELL, Math.round(((float) fontHeight) * REFERENCE_CELL / REFERENCE_FONT_HEIGHT));
  }

  /**
   * Derives the per-cell pitch (cell plus gap).
   *
   * @param cellSize a value produced by {@link #cellSize(int)}
   * @return the per-cell pitch
   */
  public static int pitch(final int cellSize) {
    // With GAP 1, a 10 px cell has an 11 px pitch.
    return cellSize + GAP;
  }

  /**
   * Computes the total pixel extent of a grid of <code>cells</code> cells.
   *
   * @param cells number of cells along the axis
   * @param cellSize a value produced by {@link #cellSize(int)}
   * @return the extent in pixels ({@code 0} for a non-positive cell count)
   */
  public static int gridExtent(final int cells, final int cellSize) {
    if (cells <= 0) {
      return 0;
    }
    // The last cell has no trailing gap: 3 cells of 10 px give 3 * 11 - 1 = 32.
    return cells * pitch(cellSize) - GAP;
  }

  /**
   * Scales an arbitrary reference metric by the font-height ratio, clamped to {@code >= 1}.
   *
   * @param reference the reference value at {@link #REFERENCE_FONT_HEIGHT}
   * @param fontHeight font height in pixels (<code>&lt;=0</code> leaves {@code reference})
   * @return the scaled metric, at least {@code 1}
   */
  public static int scaled(final int reference, final int fontHeight) {
    if (fontHeight <= 0) {
      // Even unscaled, a non-positive reference is raised to 1.
      return Math.max(1, reference);
    }
    // For example, 160 at 30 px gives 320; 18 at 1 px rounds 1.2 to 1.
    return Math.max(1, Math.round(((float) reference) * fontHeight / REFERENCE_FONT_HEIGHT));
  }
}
