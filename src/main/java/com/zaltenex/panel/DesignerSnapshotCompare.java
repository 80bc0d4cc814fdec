package com.zaltenex.panel;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Pure pixel comparison of two captured snapshots of the same area. No SWT widgets — takes
 * the raw {@link ImageData} and returns the result, so it can be fed any pixel data without
 * a display.
 *
 * <p>If the two captures are missing, empty or not the same size there is no comparison,
 * and the result says why.
 */
public final class DesignerSnapshotCompare {

    /** The outcome of one comparison. */
    public static final class Result {

        /** False when nothing was compared — {@link #reason} says why. */
        public final boolean isComparable;

        /** Why the result is not comparable; null when {@link #isComparable} is true. */
        public final String reason;

        /** How many pixels differ; 0 when the renderings are equal or not comparable. */
        public final int differing;

        /**
         * The bounding rectangle of the differing pixels, relative to the captures' origin.
         * Null when nothing differs or nothing was compared.
         */
        public final Rectangle box;

        /**
         * A one-bit-per-pixel image, black where the two captures differ and white elsewhere.
         * Null when nothing was compared or the mask was not requested.
         */
        public final ImageData mask;

        Result(boolean isComparable, String reason, int differing, Rectangle box, ImageData mask) {
            this.isComparable = isComparable;
            this.reason = reason;
            this.differing = differing;
            this.box = box;
            this.mask = mask;
        }

        @Override
        public String toString() {
            if (!isComparable) return "not compared: " + reason;
            return differing + " pixel(s) differ" + (box != null ? ", box " + box.x + "," + box.y + " "
                    + box.width + "x" + box.height : "");
        }
    }

    private DesignerSnapshotCompare() {
    }

    /**
     * True when every pixel, sampled on a grid of at most about 64 by 64 points, is the same
     * value as the top-left one. A missing or empty capture also counts as uniform.
     */
    public static boolean isUniform(ImageData data) {
        if (data == null || data.width <= 0 || data.height <= 0) return true;
        // The grid steps are floored and never below 1. For example, width 200 gives step 3, so 67
        // columns are sampled; width 40 gives step 1, so every column is read.
        int step = Math.max(1, data.width / 64);
        int vstep = Math.max(1, data.height / 64);
        int first = data.getPixel(0, 0);
        for (int y = 0; y < data.height; y += vstep) {
            for (int x = 0; x < data.width; x += step) {
                if (data.getPixel(x, y) != first) return false;
            }
        }
        return true;
    }

    /**
     * Compares two captures, pixel by pixel. With equal depth and palette the raw pixel
     * values are compared; otherwise colours are compared by value. When {@code withMask} is
     * false no mask image is built; the differing count and box are still computed.
     */
    public static Result compare(ImageData before, ImageData after, boolean withMask) {
        if (before == null || after == null) {
            return new Result(false, "a capture is missing", 0, null, null);
        }
        if (before.width != after.width || before.height != after.height) {
            return new Result(false, "sizes differ: " + before.width + "x" + before.height
                    + " and " + after.width + "x" + after.height, 0, null, null);
        }
        // The size check runs first, so two empty captures of different sizes report "sizes
        // differ". This check only needs one side because the sizes are already equal.
        if (before.width <= 0 || before.height <= 0) {
            return new Result(false, "empty capture", 0, null, null);
        }

        // Raw pixel values only mean the same colour when depth and palette match. Otherwise each
        // value is looked up through its own palette and the RGB values are compared.
        boolean sameFormat = before.depth == after.depth && paletteEquals(before.palette, after.palette);
        int width = before.width;
        int height = before.height;
        // The row buffers are reused for every row, so each capture is read once per row rather
        // than once per pixel.
        int[] rowA = new int[width];
        int[] rowB = new int[width];
        // Index 0 is white and index 1 is black. A new ImageData starts at index 0, so every pixel
        // starts white and only differing pixels are set to 1.
        ImageData mask = withMask
                ? new ImageData(width, height, 1,
                        new PaletteData(new RGB[] {new RGB(0xFF, 0xFF, 0xFF), new RGB(0, 0, 0)}))
                : null;
        int differing = 0;
        // These sentinels are only read when differing > 0, so they never reach the box.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = -1;
        int maxY = -1;

        for (int y = 0; y < height; y++) {
            before.getPixels(0, y, width, rowA, 0);
            after.getPixels(0, y, width, rowB, 0);
            for (int x = 0; x < width; x++) {
                boolean differ;
                if (sameFormat) {
                    differ = rowA[x] != rowB[x];
                } else {
                    RGB a = before.palette.getRGB(rowA[x]);
                    RGB b = after.palette.getRGB(rowB[x]);
                    differ = !a.equals(b);
                }
                if (differ) {
                    differing++;
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                    if (mask != null) mask.setPixel(x, y, 1);
                }
            }
        }

        // The width and height are inclusive. For example, differences at (2,3) and (5,4) give box
        // 2,3 4x2.
        Rectangle box = differing == 0 ? null : new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
        return new Result(true, null, differing, box, mask);
    }

    private static boolean paletteEquals(PaletteData a, PaletteData b) {
        if (a == b) return true;
        // A direct palette is never equal to an indexed one. Direct palettes compare only their
        // masks, and indexed palettes compare every colour in order.
        if (a == null || b == null || a.isDirect != b.isDirect) return false;
        if (a.isDirect) {
            return a.redMask == b.redMask && a.greenMask == b.greenMask && a.blueMask == b.blueMask;
        }
        RGB[] ca = a.colors;
        RGB[] cb = b.colors;
        if (ca == null || cb == null || ca.length != cb.length) return false;
        for (int i = 0; i < ca.length; i++) if (!ca[i].equals(cb[i])) return false;
        return true;
    }
}
