package com.zaltenex.color;

import com.zaltenex.Activator;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.galvedor.ILog;
import com.galvedor.js.JSFiles;
import com.galvedor.prop.AppPaletteCSS;
import com.galvedor.prop.ColorResolver;
import com.galvedor.prop.GColor;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PaletteColor;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ThemeSheetPalette;
import com.galvedor.prop.ui.device.UISchemes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Display;

/**
 * Bridges the designer's preview to the effective color palette. Colors are resolved against a
 * base palette read from the client files root (per theme family, from iiziThemes.css) and the
 * saved default theme family. Falls back gracefully (and warns) when the client files root cannot
 * be found.
 */
public final class DesignerPalette {
    public static final String PREF_FAMILY = "client.theme.family";
    public static final String PREF_MODE = "client.theme.mode";

    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Caches the palette for each non-default family, guarded by the class lock of getBasePalette.
     * Failed reads are not stored, so they are retried on every call.
     */
    private static final Map<String, PropCnr> basePalettes = new HashMap<>();
    /**
     * Guarded by the listeners monitor, not the class lock.
     */
    private static boolean changeNotifyPending;

    private DesignerPalette() {
    }

    private static File getWebRoot() {
        try {
            return JSFiles.getRoot(null);
        } catch (Exception e) {
            ILog.WARNING(DesignerPalette.class, "The client files root is not found: the platform base palette is not installed", e);
            return null;
        }
    }

    /** Installs the platform base palette from the client files root, unless already installed. */
    public static boolean install() {
        // An already-installed palette makes repeated calls cheap; no client root lookup happens.
        if (ColorResolver.getBasePalette() != null)
            return true;
        File root = getWebRoot();
        // A missing root passes a null path; the result is whatever installFromWebRoot reports.
        return ThemeSheetPalette.installFromWebRoot(root != null ? root.getPath() : null);
    }

    /** The base palette for a theme {@code family}; the default family uses the installed platform palette. */
    public static synchronized PropCnr getBasePalette(String family) {
        // Null and the default family both map to the installed platform palette.
        if (family == null || family.equals(UISchemes.DEFAULT_FAMILY.name)) {
            install();
            return ColorResolver.getBasePalette();
        }
        PropCnr palette = basePalettes.get(family);
        if (palette == null) {
            File root = getWebRoot();
            if (root != null) {
                File cssFile = new File(root, "iz/css/iiziThemes.css");
                palette = ThemeSheetPalette.readFamily(cssFile, family);
                if (palette != null)
                    basePalettes.put(family, palette);
            }
        }
        return palette;
    }

    /** The persisted default theme family (by name), folding an unknown value to the default family. */
    public static String getSavedFamily() {
        String family = Activator.getInstance().getPreferenceStore().getString(PREF_FAMILY);
        // A missing or unknown family name falls back to the default family.
        return (family != null && UISchemes.Family.get(family) != null) ? family : UISchemes.DEFAULT_FAMILY.name;
    }

    /** The persisted default scheme (by name), folding an unknown value to "light". */
    public static String getSavedScheme() {
        String mode = Activator.getInstance().getPreferenceStore().getString(PREF_MODE);
        // Any value other than the dark mode name, including empty, yields "light".
        return UISchemes.Mode.DARK.name.equals(mode) ? "dark" : "light";
    }

    /** Resolves one palette entry to a concrete color under the saved default theme family. */
    public static ColorResolver.Result resolveEntry(PaletteColor paletteColor, String entryName) {
        return ColorResolver.resolveEntry(paletteColor, entryName, null, getBasePalette(getSavedFamily()));
    }

    /** Resolves a styled property reference to a concrete color under the saved default theme family. */
    public static ColorResolver.Result resolve(GProp<?> prop, GColor color, String entryName) {
        // color must be non-null here.
        return ColorResolver.resolve(prop, color.getRef(), entryName, null, getBasePalette(getSavedFamily()));
    }

    /** The root containers of all loaded module models. */
    public static List<PropCnr> getModuleRoots() {
        List<PropCnr> roots = new ArrayList<>();
        for (ModuleModel moduleModel : ProjectManager.getInstance().getLoadedModuleModels()) {
            PropCnr root = moduleModel != null ? moduleModel.getRootContainer() : null;
            if (root != null && !root.isDisposed())
                roots.add(root);
        }
        return roots;
    }

    /** Pushes the app palette CSS for {@code source}, using all loaded module roots and the base palette. */
    public static boolean push(PropCnr source) {
        install();
        // Uses the installed platform palette, not the saved family's palette.
        return AppPaletteCSS.push(source, getModuleRoots(), ColorResolver.getBasePalette());
    }

    // ===== change broadcast =====

    /** Register a listener notified (debounced, on the UI thread) when the palette changes. */
    public static void addListener(Runnable l) {
        listeners.add(l);
    }

    public static void removeListener(Runnable l) {
        listeners.remove(l);
    }

    /** Notify all registered listeners, coalescing bursts of changes into one notification. */
    public static void paletteChanged() {
        // The flag is cleared before the listeners run, so a change raised by a listener schedules
        // one more round.
        synchronized (listeners) {
            if (changeNotifyPending)
                return;
            changeNotifyPending = true;
        }
        Display.getDefault().asyncExec(() -> {
            synchronized (listeners) {
                changeNotifyPending = false;
            }
            // Iterates a copy-on-write snapshot, so listeners may add or remove listeners while
            // being notified.
            for (Runnable l : listeners) {
                // One failing listener does not stop the others; only Exceptions are caught,
                // Errors propagate.
                try {
                    l.run();
                } catch (Exception e) {
                    ILog.SEVERE(DesignerPalette.class, "Palette change listener failed", e);
                }
            }
        });
    }
}
