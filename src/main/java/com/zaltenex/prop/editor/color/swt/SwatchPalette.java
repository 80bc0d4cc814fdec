package com.zaltenex.prop.editor.color.swt;

/**
 * The full 31 x 9 color matrix of the palette screen, generated from HSV: the
 * 30 hue columns plus the single grayscale column.
 * <p>
 * Rows:
 * <ol>
 * <li>0 - 3: hue with increasing saturation and full value (pastels).</li>
 * <li>4: full saturation, full value: the pure hues of each column.</li>
 * <li>5 - 8: full saturation, decreasing value (shades).</li>
 * </ol>
 * The grayscale column spans value 1.0 (white) down to 0.0 (black).
 */
public final class SwatchPalette
{
	/**
	 * Column 0 is the grayscale ramp; columns 1 to 30 are the hues.
	 */
	public static final int COLUMNS = 1 + 30;

	public static final int ROWS = 9;

	public static final int HUES = 30;

	/**
	 * Built lazily by colors() under the class lock, and assigned only once fully filled.
	 */
	private static int[] cache;

	private SwatchPalette()
	{
	}

	/**
	 * Generates a palette color.
	 *
	 * @param a_column
	 *        0: grayscale ramp, 1 - {@link #HUES}: hue columns
	 * @param a_row
	 *        0 - {@link #ROWS} - 1: saturation/value combination, row 4 is the
	 *        pure color
	 * @return the packed color value.
	 */
	public static int colorAt(int a_column, int a_row)
	{
		if (a_column < 0 || a_column >= COLUMNS || a_row < 0 || a_row >= ROWS)
		{
			throw new IndexOutOfBoundsException(a_column + "," + a_row);
		}

		if (a_column == 0)
		{
			// Row 0 gives 255 (white), row 4 gives round(127.5) = 128, row 8 gives 0 (black).
			int l_gray = Math.round(255f * (ROWS - 1 - a_row) / (ROWS - 1));
			return ColorModel.rgb(l_gray, l_gray, l_gray);
		}

		// Hue steps are 12 degrees: column 1 is 0, column 30 is 348.
		float l_hue = (a_column - 1) * 360f / HUES;
		float l_saturation, l_value;

		// Rows 0 to 3 get saturation 0.2, 0.4, 0.6 and 0.8.
		if (a_row < 4)
		{
			// pastels: increasing saturation at full value
			l_saturation = 0.2f * (a_row + 1);
			l_value = 1f;
		}
		else if (a_row == 4)
		{
			// pure color
			l_saturation = 1f;
			l_value = 1f;
		}
		else
		{
			// shades: full saturation, decreasing value
			l_saturation = 1f;
			// Row 5 gets value 0.82, row 8 gets 0.28.
			l_value = 1f - 0.18f * (a_row - 4);
		}

		return ColorModel.hsvToRgb(l_hue, l_saturation, l_value);
	}

	/**
	 * Flat, cached access in row-major order:
	 * {@code cellIndex = row * COLUMNS + column}.
	 *
	 * @return the shared palette array; not to be modified.
	 */
	public static synchronized int[] colors()
	{
		if (cache == null)
		{
			int[] l_colors = new int[COLUMNS * ROWS];
			for (int l_row = 0; l_row < ROWS; l_row++)
			{
				for (int l_col = 0; l_col < COLUMNS; l_col++)
				{
					l_colors[l_row * COLUMNS + l_col] = colorAt(l_col, l_row);
				}
			}
			cache = l_colors;
		}
		return cache;
	}

	/**
	 * Single cell lookup in row-major order, see {@link #colors()}.
	 *
	 * @param a_cell
	 *        cell index
	 * @return the packed color value.
	 */
	public static int colorAt(int a_cell)
	{
		// An index outside 0 to 278 throws ArrayIndexOutOfBoundsException.
		return colors()[a_cell];
	}
}
