package com.zaltenex.panel;

import com.galvedor.prop.ui.device.UISchemes;

/**
 * A scheme previewed in the designer without being committed. While a preview is set,
 * {@link #effective} returns it instead of the saved choice.
 */
public final class SchemePreview {

    private UISchemes.Scheme preview;

    /**
     * Starts previewing a scheme, or ends the preview when {@code family} is null; any mode
     * other than dark is taken as light. Returns whether the effective scheme changed.
     */
    public boolean set(UISchemes.Family family, UISchemes.Mode mode, String caption, String mobileCap) {
        // Only the effective text is compared, so replacing a preview with an equal one, or
        // clearing when none is set, returns false.
        String before = effective(caption, mobileCap);
        // A null family ignores mode. Any other mode, including null, becomes LIGHT.
        preview = family == null ? null : new UISchemes.Scheme(family, mode == UISchemes.Mode.DARK
                ? UISchemes.Mode.DARK : UISchemes.Mode.LIGHT);
        return !before.equals(effective(caption, mobileCap));
    }

    /** Ends the preview; returns whether the effective scheme changed. */
    public boolean clear(String caption, String mobileCap) {
        return set(null, null, caption, mobileCap);
    }

    /** Drops the preview after the saved choice changed; returns whether there was one. */
    public boolean savedChoiceChanged() {
        boolean was = preview != null;
        // This reports whether a preview existed, not whether the effective scheme changed.
        preview = null;
        return was;
    }

    public boolean isPreviewing() {
        return preview != null;
    }

    /** The scheme being previewed, or null when the designer follows the saved choice. */
    public UISchemes.Scheme getPreview() {
        return preview;
    }

    /** True when the given pair is the scheme currently previewed. */
    public boolean isPreviewing(UISchemes.Family family, UISchemes.Mode mode) {
        return preview != null && preview.family() == family && preview.mode() == mode;
    }

    /** The scheme in effect now — the preview, or the saved choice. */
    public String effective(String caption, String mobileCap) {
        // The saved choice is written as caption and mobileCap joined by "/"; for example, "A" and
        // "B" give "A/B".
        return preview != null ? preview.toString() : caption + "/" + mobileCap;
    }
}
