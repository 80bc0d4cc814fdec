package com.galvedor.prop.ui.device;

import java.util.Objects;

/**
 * A device a panel is shown on: a name, the size of its screen in CSS pixels (width first, so the orientation
 * follows from it) and its pixel ratio. The browser, floats and panel parts have no size of their own.
 *
 * <p>Its text ({@link #dataToString()}) is {@code kind;name;width;height;pixelRatio}, kind being {@code device},
 * {@code browser}, {@code float} or {@code panelPart}.</p>
 */
public final class GSimpleDevice {
	private static final String[] KINDS = { "device", "browser", "float", "panelPart" };
	public static final GSimpleDevice BROWSER = new GSimpleDevice(1, "Browser", 0, 0, 1);
	public static final GSimpleDevice FLOAT = new GSimpleDevice(2, "Float", 0, 0, 1);
	public static final GSimpleDevice PANEL_PART = new GSimpleDevice(3, "Panel part", 0, 0, 1);
	public static final GSimpleDevice IPAD_LANDSCAPE = new GSimpleDevice(0, "iPad", 1024, 768, 2);

	private final int kind, width, height;
	private final String name;
	private final double pixelRatio;

	private GSimpleDevice(int kind, String name, int width, int height, double pixelRatio) {
		this.kind = kind;
		this.name = name;
		this.width = width;
		this.height = height;
		this.pixelRatio = pixelRatio;
	}

	/**
	 * @param data the text of a device ({@link #dataToString()})
	 * @throws IllegalArgumentException when it is not one
	 */
	public GSimpleDevice(String data) {
		String[] f = data != null ? data.split(";", -1) : new String[0];
		if (f.length != 5 || f[1].isBlank())
			throw new IllegalArgumentException("Not a device: '" + data + "'");
		int k = 0;
		while (k < KINDS.length && !KINDS[k].equals(f[0]))
			k++;
		if (k == KINDS.length)
			throw new IllegalArgumentException("Unknown device kind '" + f[0] + "'");
		kind = k;
		name = f[1];
		width = Integer.parseInt(f[2].trim());
		height = Integer.parseInt(f[3].trim());
		pixelRatio = Double.parseDouble(f[4].trim());
		if (width < 0 || height < 0 || (k == 0 && (width == 0 || height == 0)) || !(pixelRatio > 0))
			throw new IllegalArgumentException("Bad device size: '" + data + "'");
	}

	/** @return the text of the device, read back by {@link #GSimpleDevice(String)} */
	public String dataToString() {
		return KINDS[kind] + ";" + name + ";" + width + ";" + height + ";" + pixelRatio;
	}

	public String getName() {
		return name;
	}

	public boolean isBrowser() {
		return kind == 1;
	}

	/** @return true for a device taller than wide */
	public boolean isPortrait() {
		return height > width;
	}

	/** @return true for a real device with a screen size */
	public boolean canChangeOrientation() {
		return kind == 0;
	}

	/** @return the device turned by 90 degrees, or this one when it cannot turn */
	public GSimpleDevice changeOrientation() {
		return canChangeOrientation() ? new GSimpleDevice(kind, name, height, width, pixelRatio) : this;
	}

	/** @return true when the device is the same as this one in any orientation */
	public boolean equalsNoOrientation(GSimpleDevice d) {
		return d != null && (equals(d) || equals(d.changeOrientation()));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GSimpleDevice d && d.kind == kind && d.width == width && d.height == height && d.pixelRatio == pixelRatio
				&& d.name.equals(name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(kind, name, width, height, pixelRatio);
	}

	@Override
	public String toString() {
		return dataToString();
	}
}
