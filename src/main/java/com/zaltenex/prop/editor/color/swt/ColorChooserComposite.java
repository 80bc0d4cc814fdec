package com.zaltenex.prop.editor.color.swt;

import com.galvedor.ILog;
import com.galvedor.prop.GProp;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * A tabbed color chooser with Swatches and Palette tabs plus tabs for
 * several color models (HSV, HSL, RGB, CMYK), a preview, a hex field and optional alpha controls.
 * <p>
 * A composite, so it can be embedded anywhere, not only in a dialog shell.
 * </p>
 */
public class ColorChooserComposite extends Composite {

	/**
	 * Tab indices in the tab folder.
	 */
	public static final int TAB_SWATCHES = 0;
	public static final int TAB_PALETTE = 1;
	public static final int TAB_HSV = 2;
	public static final int TAB_HSL = 3;
	public static final int TAB_RGB = 4;
	public static final int TAB_CMYK = 5;
	public static final int TAB_COUNT = 6;

	/** Preference key remembering the last selected tab. */
	public static final String PREF_LAST_TAB = "colorChooserPage";

	/**
	 * Callback for color changes.
	 * <ul>
	 * <li>color: The newly set color.</li>
	 * <li>paletteKey: The palette key of the entry that generated this color,
	 * {@code null} for colors chosen otherwise.</li>
	 * </ul>
	 */
	public interface IColorListener {
		void colorChanged(ColorChooserComposite sender, int color, String paletteKey);
	}

	// -- Context ---------------------------------------------------------------------------------------------------

	private final IChooserEnvironment environment;
	private final ChooserColors colors;

	/** Whether the color may carry alpha; otherwise it is kept opaque. */
	private final boolean transparencyAllowed;

	/** The color this chooser was opened with. */
	private final int initialColor;

	/** The currently chosen color, 0xAARRGGBB. */
	private int color;

	/**
	 * The palette reference this color came from, or <code>null</code> if the current color
	 * is not a palette color.
	 */
	private String selectedReference;

	// -- Shared widgets ----------------------------------------------------------------------------------------------

	private static RecentColors sharedRecentColors;

	private final RecentColors recentColors;

	private final TabFolder tabFolder;
	private final SwatchesTab swatchesTab;
	private final PaletteTab paletteTab;

	/** The model tabs in index order, at tab indices 2..5. */
	private final ColorModelTab[] modelTabs = new ColorModelTab[4];

	private final Canvas preview;
	private final Text hexField;

	private Scale alphaScale;
	private Spinner alphaSpinner;

	// -- State ---------------------------------------------------------------------------------------------------

	private final List<IColorListener> colorListeners = new ArrayList<IColorListener>(2);
	private Runnable acceptHandler;
	private Runnable cancelHandler;
	private boolean updatingControls;

	/** Re-entrancy guard for accept, so one OK never commits twice. */
	private boolean accepting;

	/**
	 * Returns a new chooser.
	 *
	 * @param parent       The parent component.
	 * @param color        The initial ARGB color, alpha is dropped unless transparency is allowed.
	 * @param hasTrans     {@code true} if your property value has transparency.
	 * @param currentProp  The property, used to look up the palette entries.
	 * @param paletteKey   If initial color have a palette key, otherwise just set null.
	 * @return A new chooser.
	 */
	public static ColorChooserComposite create(Composite parent, int color, boolean hasTrans, GProp<?> currentProp, String paletteKey) {
		return new ColorChooserComposite(parent, 0, DesignerChooserEnvironment.getInstance(), color, hasTrans, currentProp, paletteKey);
	}

	/**
	 * Constructor with full parameters.
	 *
	 * @param parent Parent.
	 * @param style Style.
	 * @param env Our context.
	 * @param color The initial color for the chooser.
	 * @param hasTrans Has transparency?
	 * @param prop Property, used to look up the palette entries.
	 * @param paletteKey PaletteKey, null if just a color.
	 */
	public ColorChooserComposite(Composite parent, int style, IChooserEnvironment env, int color, boolean hasTrans, GProp<?> prop, String paletteKey) {
		super(parent, style);
		this.environment = env;
		this.colors = env.getColors();
		this.setBackground(colors.panelBackground());
		this.setBackgroundMode(SWT.INHERIT_DEFAULT);
		this.transparencyAllowed = hasTrans;

		// The initial color follows the same alpha rule, so the preview's left half and the
		// current color are comparable.
		this.initialColor = enforceTransparency(color);

		this.color = this.initialColor;
		this.selectedReference = null;

		this.recentColors = loadRecentColors(env.getPreferenceStore());

		Font font = env.getDialogFont();
		int fontHeight = env.getFontHeight();
		if (font != null) {
			this.setFont(font);
		}

		var form = new GridLayout(1, false);
		form.marginWidth = 0;
		form.marginHeight = 0;
		form.verticalSpacing = 6;
		this.setLayout(form);

		this.tabFolder = new TabFolder(this, SWT.TOP);
		if (font != null) {
			tabFolder.setFont(font);
		}
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		this.swatchesTab = new SwatchesTab(tabFolder, this, recentColors, font, fontHeight, colors);
		// Tabs must be added in the order of the TAB_ constants, because the tab index is the
		// position in the folder.
		addTab("Swatches", swatchesTab);

		this.paletteTab = new PaletteTab(tabFolder, this, env.getPaletteEntries(prop), env.isDarkScheme(), null, font, fontHeight, colors);
		addTab("Palette", paletteTab);

		for (int i = 0; i < modelTabs.length; i++) {
			// i is the model index 0..3. Its folder index is i + 2 because Swatches and Palette
			// come first.
			modelTabs[i] = new ColorModelTab(tabFolder, i, this, font, fontHeight, this.color, colors);
			addTab(ColorModelTab.nameOf(i), modelTabs[i]);
		}

		// The result strip: [preview] [Hex: ______] [Alpha [scale] [spinner]]
		var resultBar = new Composite(this, SWT.NONE);
		resultBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Column count must equal the number of children added below: preview, hex label and hex
		// field, plus alpha label, scale and spinner when transparency is allowed.
		var resultLayout = new GridLayout(transparencyAllowed ? 6 : 3, false);
		resultLayout.marginWidth = 8;
		resultLayout.marginHeight = 0;
		resultLayout.horizontalSpacing = 6;
		resultBar.setLayout(resultLayout);

		this.preview = new Canvas(resultBar, SWT.DOUBLE_BUFFERED);
		var previewData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		previewData.widthHint = ChooserMetrics.scaled(72, fontHeight);
		previewData.heightHint = ChooserMetrics.scaled(24, fontHeight);
		preview.setLayoutData(previewData);
		preview.addListener(SWT.Paint, event -> paintPreview(event.gc));
		preview.setToolTipText("The initial color, and the chosen one");

		Label hexLabel = new Label(resultBar, SWT.NONE);
		hexLabel.setText("Hex:");
		if (font != null) {
			hexLabel.setFont(font);
		}
		hexLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		hexField = new Text(resultBar, SWT.BORDER | SWT.SINGLE);
		if (font != null) {
			hexField.setFont(font);
		}
		// Allows '#' plus 8 digits with alpha, or '#' plus 6 without.
		hexField.setTextLimit(transparencyAllowed ? 9 : 7);
		var hexData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		GC gc = new GC(hexField);
		try {
			hexData.widthHint = gc.textExtent("#AAAAAAAAA").x;
		} finally {
			gc.dispose();
		}
		hexField.setLayoutData(hexData);
		hexField.setToolTipText(transparencyAllowed ? "RRGGBB or AARRGGBB" : "RRGGBB");
		hexField.addListener(SWT.Verify, event -> {
			for (int i = 0; i < event.text.length(); i++) {
				char ch = event.text.charAt(i);
				// Applies to every insertion, including paste: any character that is neither a hex
				// digit nor '#' rejects the whole insertion. Deletions carry empty text and pass.
				if (Character.digit(ch, 16) < 0 && ch != '#') {
					event.doit = false;
					return;
				}
			}
		});
		hexField.addListener(SWT.FocusOut, event -> commitHexText());

		if (transparencyAllowed) {
			Label alphaLabel = new Label(resultBar, SWT.NONE);
			alphaLabel.setText("Alpha:");
			if (font != null) {
				alphaLabel.setFont(font);
			}
			var ad = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			ad.horizontalIndent = 12;
			alphaLabel.setLayoutData(ad);

			alphaScale = new Scale(resultBar, SWT.HORIZONTAL);
			alphaScale.setMinimum(0);
			alphaScale.setMaximum(255);
			alphaScale.setIncrement(1);
			alphaScale.setPageIncrement(16);
			var scaleData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			scaleData.widthHint = ChooserMetrics.scaled(120, fontHeight);
			alphaScale.setLayoutData(scaleData);
			alphaScale.addListener(SWT.Selection, event -> {
				if (!updatingControls) {
					setAlphaValue(alphaScale.getSelection());
				}
			});

			alphaSpinner = new Spinner(resultBar, SWT.BORDER);
			alphaSpinner.setMinimum(0);
			alphaSpinner.setMaximum(255);
			alphaSpinner.setTextLimit(3);
			if (font != null) {
				alphaSpinner.setFont(font);
			}
			alphaSpinner.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			alphaSpinner.addListener(SWT.Selection, event -> {
				if (!updatingControls) {
					setAlphaValue(alphaSpinner.getSelection());
				}
			});
		}

		// Fills the hex field and alpha controls with the initial color before the chooser is
		// shown.
		updateControls();

		// Reopen on the last used tab, unless a palette key selects the Palette tab
		int startTab = loadSavedTab();
		if (paletteKey != null) {
			startTab = TAB_PALETTE;
		}
		// Clamped so the index is always a valid tab.
		tabFolder.setSelection(Math.max(0, Math.min(TAB_COUNT - 1, startTab)));
		tabFolder.addListener(SWT.Selection, event -> saveSelectedTab(tabFolder.getSelectionIndex()));

		// Select our color in the palette, if it comes from there
		if (paletteKey != null) {
			// When the key is not found in the palette, the color stays without a reference.
			if (!paletteTab.select(paletteKey)) {
				this.selectedReference = null;
			}
		}

		// Runs after all children are created. Controls added later do not get the Return and
		// Escape handling.
		addListenerRecursively(this);

		// Event type 55 on the shell triggers a full re-layout and redraw; the listener is removed on dispose
		var chooserShell = this.getShell();
		Listener relayout = event -> {
			if (!this.isDisposed()) {
				this.layout(true, true);
				redrawTree(this);
			}
		};
		chooserShell.addListener(55, relayout);
		// The shell can outlive this composite, so the relayout listener is removed on dispose.
		// Otherwise the shell would keep calling into, and referencing, a disposed chooser.
		this.addListener(SWT.Dispose, event -> {
			if (!chooserShell.isDisposed()) {
				chooserShell.removeListener(55, relayout);
			}
		});
	}

	private void addTab(String text, Control page) {
		TabItem item = new TabItem(tabFolder, SWT.NONE);
		item.setText(text);
		item.setControl(page);
	}

	/** Drops the alpha unless transparency is allowed. */
	private int enforceTransparency(int c) {
		return transparencyAllowed ? c : ColorModel.opaque(c);
	}

	/** The shared recent color store, kept for the lifetime of the JVM. */
	private static synchronized RecentColors loadRecentColors(IPreferenceStore prefs) {
		if (sharedRecentColors == null) {
			// The store is shared by all choosers. The first call decides whether it is loaded
			// from preferences with capacity 35; later preference stores are ignored until
			// resetSharedRecentColors.
			sharedRecentColors = prefs != null ? RecentColors.load(prefs, 35) : new RecentColors(35);
		}
		return sharedRecentColors;
	}

	/**
	 * Forgets the shared recent colors.
	 */
	public static synchronized void resetSharedRecentColors() {
		// The next chooser created loads the store again.
		sharedRecentColors = null;
	}

	/** Redraws a control and all its descendants. */
	private static void redrawTree(Control control) {
		control.redraw();
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				redrawTree(child);
			}
		}
	}

	// -- Access --------------------------------------------------------------------------------------------

	public IChooserEnvironment getEnvironment() {
		return environment;
	}

	public ChooserColors getColors() {
		return colors;
	}

	public boolean isTransparencyAllowed() {
		return transparencyAllowed;
	}

	/** The color this chooser was opened with. */
	public int getInitialColor() {
		return initialColor;
	}

	/** The current color, committing any half-typed field edit first. */
	public int getColor() {
		// May fire color listeners as a side effect, because pending edits are committed first.
		commitPendingEdits();
		return color;
	}

	/** The current color without committing pending edits (for use inside listeners). */
	public int getColorNoUpdate() {
		return color;
	}

	/** The palette key of the current color, null if not a palette color. */
	public String getSelectedReference() {
		return selectedReference;
	}

	/** Sets the current color. */
	public void setColor(int color) {
		setColorState(enforceTransparency(color), null, null);
	}

	public RecentColors getRecentColors() {
		return recentColors;
	}

	public TabFolder getTabFolder() {
		return tabFolder;
	}

	public int getSelectedTab() {
		return tabFolder.getSelectionIndex();
	}

	/** Shows the wanted tab. */
	public void setSelectedTab(int tab) {
		// The preference is written only on an actual change.
		tab = Math.max(0, Math.min(TAB_COUNT - 1, tab));
		if (tab != tabFolder.getSelectionIndex()) {
			tabFolder.setSelection(tab);
			saveSelectedTab(tab);
		}
	}

	public SwatchesTab getSwatchesTab() {
		return swatchesTab;
	}

	public PaletteTab getPaletteTab() {
		return paletteTab;
	}

	public ColorModelTab getModelTab(int tabIndex) {
		return modelTabs[tabIndex];
	}

	public Text getHexField() {
		return hexField;
	}

	public Spinner getAlphaSpinner() {
		return alphaSpinner;
	}

	public Scale getAlphaScale() {
		return alphaScale;
	}

	public Canvas getPreview() {
		return preview;
	}

	/** The preferred size in points.
	 * @return Preferred size.
	 */
	public Point getPreferredSizeInPoints() {
		return computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
	}

	// -- Hosting -----------------------------------------------------------------------------------

	public void addColorListener(IColorListener listener) {
		colorListeners.add(listener);
	}

	public void removeColorListener(IColorListener listener) {
		colorListeners.remove(listener);
	}

	/** The OK action; without one the shell's default button is pressed. */
	public void setAcceptHandler(Runnable acceptHandler) {
		this.acceptHandler = acceptHandler;
	}

	/** The Cancel action; without one the shell is closed. */
	public void setCancelHandler(Runnable cancelHandler) {
		this.cancelHandler = cancelHandler;
	}

	/**
	 * Runs the accept action, committing pending edits.
	 */
	public void accept() {
		if (accepting || this.isDisposed()) {
			return;
		}
		accepting = true;
		// The flag is cleared only when the event loop next runs queued runnables, so a second
		// accept reached within the same event dispatch returns early and the handler or default
		// button fires once.
		this.getDisplay().asyncExec(() -> accepting = false);

		// Commit field edits before running the accept action
		this.commitPendingEdits();
		if (acceptHandler != null) {
			acceptHandler.run();
			return;
		}
		Shell shell = this.getShell();
		// The fallback presses the shell's default button only if it exists and is enabled.
		Button defaultButton = (shell != null && !shell.isDisposed()) ? shell.getDefaultButton() : null;
		if (defaultButton != null && !defaultButton.isDisposed() && defaultButton.isEnabled()) {
			defaultButton.notifyListeners(SWT.Selection, new Event());
		}
	}

	/** Runs the cancel action. */
	public void cancel() {
		if (this.isDisposed()) {
			return;
		}
		if (cancelHandler != null) {
			cancelHandler.run();
			return;
		}
		Shell shell = this.getShell();
		if (shell != null && !shell.isDisposed()) {
			shell.close();
		}
	}

	/**
	 * ENTER/ ESC handling, reached via the <code>Traverse</code> listener.
	 */
	private final Listener controlListener = this::handleKeyEvent;

	private void addListenerRecursively(Control component) {
		component.addListener(SWT.Traverse, controlListener);
		if (component instanceof Composite) {
			for (Control child : ((Composite) component).getChildren()) {
				addListenerRecursively(child);
			}
		}
	}

	private void handleKeyEvent(Event event) {
		// Enter on a swatch grid picks the focused cell only (SwatchGridCanvas.onTraverse).
		if (event.detail == SWT.TRAVERSE_RETURN && !(event.widget instanceof SwatchGridCanvas)) {
			// doit is cleared so the platform's own traversal, such as a default button or dialog
			// close, does not act a second time.
			event.doit = false;
			this.accept();
		} else if (event.detail == SWT.TRAVERSE_ESCAPE) {
			event.doit = false;
			this.cancel();
		}
	}

	// -- Color management -----------------------------------------------------------------------------------------

	/**
	 * The single setter of the live color. Re-synchronizes all controls and fires.
	 */
	private void setColorState(int newColor, String newReference, Object origin) {
		// The color and the reference are both compared: the same color picked under a different
		// palette key still updates and fires, while an identical state fires nothing.
		if (newColor == this.color && Objects.equals(newReference, this.selectedReference)) {
			return;
		}
		this.color = newColor;
		this.selectedReference = newReference;
		updatingControls = true;
		try {
			for (ColorModelTab tab : modelTabs) {
				// The originating tab is skipped so its fields, which the user is editing, are not
				// rewritten from the converted color.
				if (tab != origin) {
					tab.update(color);
				}
			}
			// A color set from anywhere but the palette, with no reference, must not leave a stale
			// palette row highlighted.
			if (origin != paletteTab && newReference == null) {
				// A model color has no palette origin
				paletteTab.clearSelection();
			}
			updateControls();
		} finally {
			updatingControls = false;
		}
		// Iterates over a snapshot, so listeners may add or remove listeners during the callback.
		for (IColorListener listener : colorListeners.toArray(new IColorListener[colorListeners.size()])) {
			listener.colorChanged(this, color, selectedReference);
		}
	}

	/**
	 * A swatch was chosen: sets its opaque color and records it as a recent color.
	 *
	 * @param argb The ARGB color of the swatch.
	 */
	void addRecentColor(int argb) {
		// Swatch colors are always made opaque, even when transparency is allowed. The recent list
		// is redrawn and saved only when use reports a change.
		setColorState(ColorModel.opaque(argb), null, swatchesTab);
		// Store opaque colors only
		if (recentColors.use(ColorModel.opaque(argb))) {
			swatchesTab.recentChanged();
			saveRecentColors();
		}
	}

	/** A model field changed the color. The alpha is kept from the current color.
	 * @param argb The ARGB color.
	 * @param origin The originating tab.
	 */
	void setColorFromModel(int argb, ColorModelTab origin) {
		// Only the RGB part comes from the model. For example, current 0x80FF0000 and model
		// 0xFF00FF00 give 0x8000FF00, which is then made opaque if transparency is not allowed.
		setColorState(enforceTransparency(ColorModel.withAlpha(argb, ColorModel.alpha(color))), null, origin);
	}

	/** A palette row was chosen, keeping its reference as the selection.
	 * @param argb The ARGB color.
	 * @param reference The palette reference.
	 * @param origin The originating tab.
	 */
	void setColorFromPalette(int argb, String reference, PaletteTab origin) {
		setColorState(enforceTransparency(argb), reference, origin);
	}

	private void setAlphaValue(int alphaValue) {
		// The alpha controls exist only when transparency is allowed, so no enforceTransparency
		// call is needed here.
		setColorState(ColorModel.withAlpha(color, alphaValue), null, null);
	}

	/**
	 * Persists the recent colors, if there is a preference store.
	 */
	private void saveRecentColors() {
		IPreferenceStore prefs = environment.getPreferenceStore();
		if (prefs == null) {
			return;
		}
		try {
			recentColors.save(prefs);
		} catch (Exception e) {
			// A failed save is logged, not thrown. The in-memory list stays updated.
			ILog.SEVERE(ColorChooserComposite.class, "Failed saving the recent colors", e);
		}
	}

	// -- Result controls -------------------------------------------------------------------------------------------------

	/** Pushes the current color to the result controls. */
	private void updateControls() {
		// This is also called from setColorState while the flag is already set, so the flag is
		// restored to its previous value rather than cleared, keeping the outer guard in force.
		boolean reentrant = updatingControls;
		updatingControls = true;
		try {
			String hex = ColorModel.toHex(color, transparencyAllowed);
			// The text is set only when it differs, so the field the user sees is not reset
			// needlessly.
			if (!hex.equals(hexField.getText())) {
				hexField.setText(hex);
			}
			if (alphaScale != null) {
				int alpha = ColorModel.alpha(color);
				if (alphaScale.getSelection() != alpha) {
					alphaScale.setSelection(alpha);
				}
				if (alphaSpinner.getSelection() != alpha) {
					alphaSpinner.setSelection(alpha);
				}
			}
			preview.redraw();
		} finally {
			updatingControls = reentrant;
		}
	}

	/**
	 * Parses the hex field, used on focus loss and when committing pending edits.
	 *
	 * @return {@code true} if the color changed.
	 */
	private boolean commitHexText() {
		if (hexField.isDisposed()) {
			return false;
		}
		String text = hexField.getText();
		// Unchanged text means there is no edit, so parsing is skipped and nothing fires.
		if (text.equals(ColorModel.toHex(color, transparencyAllowed))) {
			return false;
		}
		Integer parsed = ColorModel.parseHex(text, transparencyAllowed);
		if (parsed == null) {
			// Unparsable input, refill the field with the current color
			updateControls();
			return false;
		}
		int newColor = enforceTransparency(parsed);
		// Input that differs only in form from the current color, for example lowercase digits, or
		// alpha that is dropped without transparency, changes nothing. The field is refilled with
		// the canonical text.
		if (newColor == this.color) {
			updateControls();
			return false;
		}
		setColorState(newColor, null, null);
		return true;
	}

	/**
	 * Commits transient field edits, called by getColor and accept.
	 *
	 * @return true if the color changed
	 */
	public boolean commitPendingEdits() {
		if (this.isDisposed()) {
			return false;
		}
		// Commit order is hex field, then model tabs, then alpha spinner, so a typed alpha is
		// applied last. The |= operator does not short-circuit, so every tab commits even after an
		// earlier change.
		boolean changed = commitHexText();
		for (ColorModelTab tab : modelTabs) {
			changed |= tab.commitPendingEdits();
		}
		if (alphaSpinner != null && !alphaSpinner.isDisposed()) {
			try {
				// Text that is not a number, for example while the spinner is half cleared, is
				// ignored below and leaves the alpha unchanged.
				int alpha = ColorModel.clampByte(Integer.parseInt(alphaSpinner.getText().trim()));
				if (alpha != ColorModel.alpha(this.color)) {
					setAlphaValue(alpha);
					changed = true;
				}
			} catch (NumberFormatException e) {
				// Ignore unparsable spinner text
			}
		}
		return changed;
	}

	/** Paints the preview, init color on the left, current on the right. Checkerboard under transparency. */
	private void paintPreview(GC gc) {
		Rectangle area = preview.getClientArea();
		// For example, width 73 gives a left half of 36 and a right half of 37, with the divider
		// at x = 36.
		int halfWidth = area.width / 2;
		paintColorSwatch(gc, 0, 0, halfWidth, area.height, initialColor);
		paintColorSwatch(gc, halfWidth, 0, area.width - halfWidth, area.height, color);
		gc.setForeground(colors.border());
		// Uses width - 1 and height - 1 because SWT's drawRectangle covers one pixel more than the
		// given size.
		gc.drawRectangle(0, 0, area.width - 1, area.height - 1);
		gc.drawLine(halfWidth, 0, halfWidth, area.height - 1);
	}

	/** Paints a colored rectangle with alpha, checkerboard behind.
	 * @param argb The color of the swatch.
	 * @param gc The graphics to paint upon!
	 * @param x X position
	 * @param y Y Position
	 * @param width The width of the swatch
	 * @param height The height of the swatch.
	 */
	private void paintColorSwatch(GC gc, int x, int y, int width, int height, int argb) {
		int alpha = ColorModel.alpha(argb);
		if (alpha < 255) {
			// Cells are at least 2 px. For example, height 24 gives 8 px cells in three rows. Edge
			// cells are clipped by the Math.min below.
			int cell = Math.max(2, height / 3);
			Color light = colors.checkerLight();
			Color dark = colors.checkerDark();
			for (int cy = 0; cy < height; cy += cell) {
				for (int cx = 0; cx < width; cx += cell) {
					// Parity alternates the cells, and the top-left cell is always light.
					boolean swap = ((cx / cell) + (cy / cell)) % 2 == 0;
					gc.setBackground(swap ? light : dark);
					gc.fillRectangle(x + cx, y + cy, Math.min(cell, width - cx), Math.min(cell, height - cy));
				}
			}
		}
		gc.setBackground(new Color(ColorModel.toRGB(argb)));
		// The color is blended over the checkerboard. Alpha is reset to 255 so the border drawn
		// afterward is opaque.
		gc.setAlpha(alpha);
		gc.fillRectangle(x, y, width, height);
		gc.setAlpha(255);
	}

	// -- Selected tab preference ---------------------------------------------------------------------------------------

	private int loadSavedTab() {
		IPreferenceStore prefs = environment.getPreferenceStore();
		if (prefs == null) {
			return TAB_SWATCHES;
		}
		// A missing key reads as 0, the Swatches tab. Out-of-range values also fall back to
		// Swatches.
		int saved = prefs.getInt(PREF_LAST_TAB);
		return saved >= 0 && saved < TAB_COUNT ? saved : TAB_SWATCHES;
	}

	private void saveSelectedTab(int tab) {
		IPreferenceStore prefs = environment.getPreferenceStore();
		// A negative index, meaning no tab is selected, is not stored.
		if (prefs != null && tab >= 0) {
			prefs.setValue(PREF_LAST_TAB, tab);
		}
	}

}
