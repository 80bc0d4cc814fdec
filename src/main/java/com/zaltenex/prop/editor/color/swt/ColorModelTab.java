package com.zaltenex.prop.editor.color.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Spinner;

/**
 * One color-model tab of the color chooser: a label, a scale and a spinner
 * per channel of the model, plus a color diagram and a hue strip for HSV and
 * HSL. All conversions come from {@link ColorModel}.
 *
 * <p>The channel array is the source of truth; an external color overwrites
 * the channels, except that an achromatic color keeps the previous hue.</p>
 */
public class ColorModelTab extends Composite {

	/**
	 * The model constants index MODEL_NAMES, CHANNEL_LABELS and CHANNEL_MAXES, so their order must
	 * match those tables.
	 */
	public static final int HSV = 0;
	public static final int HSL = 1;
	public static final int RGB = 2;
	public static final int CMYK = 3;

	/** The model names, indexed by model. */
	private static final String[] MODEL_NAMES = {"HSV", "HSL", "RGB", "CMYK"};

	/**
	 * The length of each row sets the channel count of the model, so CMYK gets four rows of
	 * controls and the others three.
	 */
	private static final String[][] CHANNEL_LABELS = {
		{"Hue:", "Saturation:", "Value:"},
		{"Hue:", "Saturation:", "Lightness:"},
		{"Red:", "Green:", "Blue:"},
		{"Cyan:", "Magenta:", "Yellow:", "Key:"}};

	/** The maximum control value of each channel, per model. */
	private static final int[][] CHANNEL_MAXES = {
		{360, 100, 100},
		{360, 100, 100},
		{255, 255, 255},
		{100, 100, 100, 100}};

	/**
	 * The model must be HSV, HSL, RGB or CMYK; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String nameOf(int model) {
		return MODEL_NAMES[model];
	}

	private final int model;
	private final ColorChooserComposite chooser;
	/** The channel values, in the model's natural ranges (hue 0.0-360.0, the rest 0.0-1.0). */
	private final float[] channels;
	private final Label[] labels;
	private final Scale[] scales;
	private final Spinner[] spinners;
	/** The color diagram, or null for RGB and CMYK. */
	private ColorDiagramCanvas plane;
	/** The hue strip, present exactly when {@link #plane} is. */
	private ColorDiagramCanvas hueStrip;

	/** The opaque rgb the channels currently represent. */
	private int cachedRgb;
	/**
	 * Set while the controls are written from the channels, so their Selection listeners do not
	 * feed the value back into setChannelValue.
	 */
	private boolean updating;
	/**
	 * NaN compares unequal to every hue, so the first refresh always invalidates the diagram
	 * image.
	 */
	private float lastHue = Float.NaN;

	public ColorModelTab(Composite parent, int model, ColorChooserComposite chooser,
		Font font, int zoom, int rgb, ChooserColors colors) {
		super(parent, SWT.NONE);
		setBackground(colors.panelBackground());
		setBackgroundMode(SWT.INHERIT_DEFAULT);
		this.model = model;
		this.chooser = chooser;
		int channelCount = CHANNEL_LABELS[model].length;
		channels = new float[channelCount];
		labels = new Label[channelCount];
		scales = new Scale[channelCount];
		spinners = new Spinner[channelCount];

		// Only HSV and HSL get a color diagram.
		boolean colorDiagram = model == ColorModelTab.HSV || model == ColorModelTab.HSL;
		// There are five columns with a diagram (label, scale, spinner, plane, hue strip) and
		// three without one.
		GridLayout layout = new GridLayout(colorDiagram ? 5 : 3, false);
		layout.marginWidth = 8;
		layout.marginHeight = 8;
		layout.horizontalSpacing = 6;
		layout.verticalSpacing = 4;
		setLayout(layout);

		for (int c = 0; c < channelCount; c++) {
			final int channel = c;
			final int maximum = CHANNEL_MAXES[model][c];
			labels[c] = new Label(this, SWT.NONE);
			labels[c].setText(CHANNEL_LABELS[model][c]);
			labels[c].setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			if (font != null)
				labels[c].setFont(font);
			scales[c] = new Scale(this, SWT.HORIZONTAL);
			scales[c].setMinimum(0);
			scales[c].setMaximum(maximum);
			scales[c].setIncrement(1);
			// A page step is 30 degrees for hue, 16 for an 8-bit channel and 10 for a percentage.
			scales[c].setPageIncrement(maximum == 360 ? 30 : (maximum == 255 ? 16 : 10));
			GridData sd = new GridData(SWT.FILL, SWT.CENTER, true, false);
			sd.widthHint = ChooserMetrics.scaled(150, zoom);
			scales[c].setLayoutData(sd);
			scales[c].addListener(SWT.Selection, e -> {
				if (!updating)
					setChannelValue(channel, scales[channel].getSelection());
			});
			spinners[c] = new Spinner(this, SWT.BORDER);
			spinners[c].setMinimum(0);
			spinners[c].setMaximum(maximum);
			spinners[c].setIncrement(1);
			spinners[c].setPageIncrement(10);
			// Three digits cover the largest maximum, 360.
			spinners[c].setTextLimit(3);
			spinners[c].setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			if (font != null)
				spinners[c].setFont(font);
			spinners[c].addListener(SWT.Selection, e -> {
				if (!updating)
					setChannelValue(channel, spinners[channel].getSelection());
			});

			// The square diagram (2D color picking) on the first channel's row,
			// next to the hue strip that rotates the hue.
			if (colorDiagram && c == 0) {
				int size = ChooserMetrics.scaled(160, zoom);
				int stripWidth = ChooserMetrics.scaled(18, zoom);
				plane = new ColorDiagramCanvas(this,
					(s, v) -> rgbFromChannels(channels[0], s, v), false, size, size, colors);
				// The diagram spans every channel row vertically.
				GridData pd = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, channelCount);
				pd.horizontalIndent = 10;
				pd.widthHint = size;
				pd.heightHint = size;
				plane.setLayoutData(pd);
				plane.addPositionListener((canvas, x, y) -> setPlanePosition(x, y));
				hueStrip = new ColorDiagramCanvas(this,
					(s, v) -> rgbFromChannels((1f - v) * 360f, 1f, model == HSL ? 0.5f : 1f),
					true, stripWidth, size, colors);
				GridData hd = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, channelCount);
				hd.widthHint = stripWidth;
				hd.heightHint = size;
				hueStrip.setLayoutData(hd);
				hueStrip.addPositionListener((canvas, x, y) -> setHueFromPosition(y));
			}
		}
		// The complement differs from rgb in every bit, so the first update does not return early.
		cachedRgb = ~rgb; // Force the first update to derive the channels.
		update(rgb);
	}

	public int getModel() {
		return model;
	}

	public int getChannelCount() {
		return channels.length;
	}

	public Label getLabel(int channel) {
		return labels[channel];
	}

	public Scale getScale(int channel) {
		return scales[channel];
	}

	public Spinner getSpinner(int channel) {
		return spinners[channel];
	}

	/** The color diagram, or null when the model has none (RGB, CMYK). */
	public ColorDiagramCanvas getPlane() {
		return plane;
	}

	public ColorDiagramCanvas getHueStrip() {
		return hueStrip;
	}

	public float getChannel(int channel) {
		return channels[channel];
	}

	private int channelValue(int c) {
		int maximum = CHANNEL_MAXES[model][c];
		// Hue rounds and wraps, so 359.6 becomes 360 and then 0. Other channels scale their unit
		// value, so 0.5 of 100 gives 50.
		return maximum == 360 ? Math.round(ColorModel.normalizeHue(channels[c])) % 360
			: Math.round(ColorModel.clampUnit(channels[c]) * maximum);
	}

	/** Converts channels in the model's own ranges to an opaque rgb. */
	private int rgbFromChannels(float c0, float c1, float c2) {
		switch (model) {
			case HSV:
				return ColorModel.hsvToRgb(c0, c1, c2);
			case HSL:
				return ColorModel.hslToRgb(c0, c1, c2);
			case RGB:
				return ColorModel.rgb(Math.round(ColorModel.clampUnit(c0) * 255),
					Math.round(ColorModel.clampUnit(c1) * 255),
					Math.round(ColorModel.clampUnit(c2) * 255));
			default:
				// The CMYK key is read from channels[3] directly because currentRgb passes only
				// three channels.
				return ColorModel.cmykToRgb(c0, c1, c2, channels.length > 3 ? channels[3] : 0);
		}
	}

	private int currentRgb() {
		return rgbFromChannels(channels[0], channels[1], channels[2]);
	}

	private void setChannelsFromRgb(int rgb) {
		float[] fresh;
		switch (model) {
			case HSV:
				fresh = ColorModel.rgbToHsv(rgb);
				break;
			case HSL:
				fresh = ColorModel.rgbToHsl(rgb);
				break;
			case RGB:
				fresh = new float[] {ColorModel.red(rgb) / 255f, ColorModel.green(rgb) / 255f,
					ColorModel.blue(rgb) / 255f};
				break;
			default:
				fresh = ColorModel.rgbToCmyk(rgb);
				break;
		}
		// An achromatic color has no hue of its own; keep the user's hue.
		if ((model == HSV || model == HSL) && fresh[1] <= 0f)
			fresh[0] = channels[0];
		System.arraycopy(fresh, 0, channels, 0, channels.length);
	}

	private void setChannelValue(int channel, int value) {
		int maximum = CHANNEL_MAXES[model][channel];
		// A control value becomes a natural-range channel, so 50 of 100 gives 0.5. Hue stays in
		// degrees.
		channels[channel] = maximum == 360 ? ColorModel.normalizeHue(value)
			: ColorModel.clampUnit((float) value / maximum);
		applyChange();
	}

	/** Drag of the diagram: the second and third channel off the plane position. */
	private void setPlanePosition(float sat, float third) {
		// The plane position is stored as given, without clamping.
		channels[1] = sat;
		channels[2] = third;
		applyChange();
	}

	/** Drag of the hue strip: the hue from the vertical position, 360 at the top. */
	private void setHueFromPosition(float hue) {
		// Position 0 (top) gives 360 before normalizing and 0.25 gives 270.
		channels[0] = ColorModel.normalizeHue((1f - hue) * 360f);
		applyChange();
	}

	private void applyChange() {
		// The rgb is cached before notifying the chooser, so if the chooser echoes it back,
		// update() finds the same rgb and keeps the channels.
		cachedRgb = currentRgb();
		refreshControls(true);
		chooser.setColorFromModel(cachedRgb, this);
	}

	/** Pulls the channels from an external rgb value and refreshes the controls. */
	public void update(int rgb) {
		// Alpha is dropped, so a change of alpha alone never re-derives the channels.
		rgb = ColorModel.opaque(rgb);
		// Re-deriving an unchanged color would overwrite the channels, for example with rounded
		// values.
		if (rgb == cachedRgb)
			return;
		cachedRgb = rgb;
		setChannelsFromRgb(rgb);
		refreshControls(false);
	}

	private void refreshControls(boolean fromControls) {
		updating = true;
		try {
			for (int c = 0; c < channels.length; c++) {
				int value = channelValue(c);
				// A control is written only when its value differs.
				if (scales[c].getSelection() != value)
					scales[c].setSelection(value);
				// A spinner whose text differs from its value, such as a half-typed entry, is
				// rewritten even when its selection already matches.
				if (spinners[c].getSelection() != value
					|| !String.valueOf(value).equals(spinners[c].getText()))
					spinners[c].setSelection(value);
			}
			if (plane != null) {
				plane.setPosition(channels[1], channels[2]);
				// This is the inverse of setHueFromPosition: hue 360 sits at the top.
				hueStrip.setPosition(0f, 1f - ColorModel.normalizeHue(channels[0]) / 360f);
				// The diagram background depends on the hue: repaint only when
				// the hue really changed.
				if (channels[0] != lastHue) {
					lastHue = channels[0];
					plane.invalidateImage();
				}
			}
		} finally {
			updating = false;
		}
	}

	/**
	 * Applies typed spinner texts that differ from the spinner selection or
	 * from the applied channel value.
	 *
	 * @return true when a channel changed.
	 */
	public boolean commitPendingEdits() {
		boolean changed = false;
		for (int c = 0; c < spinners.length; c++) {
			Spinner spinner = spinners[c];
			// The tab may already be disposed when pending edits are committed.
			if (spinner.isDisposed())
				continue;
			String text = spinner.getText().trim();
			if (text.isEmpty())
				continue;
			try {
				int value = Integer.parseInt(text);
				// Clamp to the spinner's range.
				value = Math.max(spinner.getMinimum(), Math.min(spinner.getMaximum(), value));
				// Commit also when only the channel differs, for example after a rounded
				// derivation.
				if (value != spinner.getSelection() || value != channelValue(c)) {
					// The spinner listener is muted here; setChannelValue below then applies the
					// value exactly once.
					updating = true;
					try {
						spinner.setSelection(value);
					} finally {
						updating = false;
					}
					setChannelValue(c, value);
					changed = true;
				}
			} catch (NumberFormatException ignore) {
				// Unparsable text commits nothing.
			}
		}
		return changed;
	}
}
