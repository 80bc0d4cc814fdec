package com.zaltenex;

import com.galvedor.ILog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * The colours, fonts, images and sizes of the designer's own widgets, for the light or dark theme
 * of the workbench. One instance, created on the UI thread; sizes are given for a 9 pt font at 96
 * DPI and scaled to the dialog font.
 */
public class ApplicationUI {
	/** The theme of the workbench. */
	public enum Theme {
		LIGHT, DARK
	}

	private static volatile ApplicationUI instance;
	private static IPreferenceStore store;
	private static final List<Consumer<ApplicationUI>> themeListeners = new ArrayList<>();
	private static Consumer<ApplicationUI> onCreated;

	public final Display display;
	private final LocalResourceManager resources;
	private final HashMap<Integer, Color> colors = new HashMap<>();
	private final double scale;
	private final IEclipsePreferences themePreferences = InstanceScope.INSTANCE.getNode("org.eclipse.e4.ui.css.swt.theme");
	private final IEclipsePreferences.IPreferenceChangeListener themePreferenceListener;
	private Theme theme;

	/** The height of a line of the dialog font, in pixels. */
	public final int fontCY;

	public Color background, foreground, widgetBackground, border, disabledForeground, black, white, transparent;
	public Color entryFieldBackground, entryFieldForeground, headerBackground, propEditorBackground, propTreeLine, paleLine;
	public Color errorBackground, errorForeground, warningBackground, warningForeground, infoBackground, infoForeground;
	public Color greenBackground, greenForeground;

	public final Image imageError, imageWarning, imageInformationCircle, imageErrorDecoration, imageWarningDecoration;
	public final Image imageIizi, imageHoverButton, imageDownButton, imagePlus, imagePlusHover, imageMinus, imageMinusHover;
	public final Image imageMore16, imageEditPen, imageEditProperties, imageNewFieldActor, imageRichText, imageTranslate;
	public final Image imageHTML, imageHTMLTag, imageText, imageTextTag, imageStyles, imageThemes, imageThemesError;
	public final Image imageDevicePortrait, imageDeviceLandscape, deviceCast, deviceCastDisabled, imageVirtualSpace;
	public final Image imageFontFaces, imageFontFiles, imageFontIconDefinition, imageFontIconsDefinition, imageImageLocation;
	public final Image imageSVGDefinition, imageSingleImage, imageMUIHeading, imageMUISwitch, imageMUITabBar;
	public final Image imageUIComponent, imageUIContainer, imageUILayouts, imageUIDialog, imageUIFileUpload, imageUIFlexLayout;
	public final Image imageUIFloat, imageUIThemeChooser, imageUIMenu, imageUIMenuItem, imageUICheckedMenuItem;
	public final Image imageUIRadioMenuItem, imageUIMenuSeparator;

	private ApplicationUI(Display display) {
		this.display = display;
		themePreferenceListener = e -> {
			if ("themeid".equals(e.getKey()) && !display.isDisposed())
				display.asyncExec(this::updateTheme);
		};
		resources = new LocalResourceManager(JFaceResources.getResources(display));
		GC gc = new GC(display);
		try {
			gc.setFont(getNormalFont());
			fontCY = gc.getFontMetrics().getHeight();
		} finally {
			gc.dispose();
		}
		scale = fontCY / 15.0;
		theme = detectTheme();
		setColors();

		ImageRegistry ir = ImageRegistry.getInstance();
		imageError = getWorkBenchImage(ISharedImages.IMG_OBJS_ERROR_TSK);
		imageWarning = getWorkBenchImage(ISharedImages.IMG_OBJS_WARN_TSK);
		imageInformationCircle = getWorkBenchImage(ISharedImages.IMG_OBJS_INFO_TSK);
		imageErrorDecoration = getImage(ir.idErrorDecoration);
		imageWarningDecoration = getImage(ir.idWarningDecoration);
		imageIizi = getImage(ir.idIIZI);
		imageHoverButton = getImage("button_hover.png");
		imageDownButton = getImage("button_down.png");
		imagePlus = getImage("plus.png");
		imagePlusHover = getImage("plus_hover.png");
		imageMinus = getImage("minus.png");
		imageMinusHover = getImage("minus_hover.png");
		imageMore16 = getImage("more16.png");
		imageEditPen = getImage("edit_pen.png");
		imageEditProperties = getImage("edit_properties.png");
		imageNewFieldActor = getImage("new_fieldactor.png");
		imageRichText = getImage("richtext.png");
		imageTranslate = getImage("translate.png");
		imageHTML = getImage("html.png");
		imageHTMLTag = getImage("html_tag.png");
		imageText = getImage("text.png");
		imageTextTag = getImage("text_tag.png");
		imageStyles = getImage("styles.png");
		imageThemes = getImage("themes.png");
		imageThemesError = getImage("themes_error.png");
		imageDevicePortrait = getImage("device_portrait.gif");
		imageDeviceLandscape = getImage("device_landscape.gif");
		deviceCast = getImage("device_cast.png");
		deviceCastDisabled = getImage("device_cast_disabled.png");
		imageVirtualSpace = getImage("virtualspace.gif");
		imageFontFaces = getImage("font_faces.png");
		imageFontFiles = getImage("font_files.png");
		imageFontIconDefinition = getImage("font_icon.png");
		imageFontIconsDefinition = getImage("font_icons.png");
		imageImageLocation = getImage("image_location.png");
		imageSVGDefinition = getImage("svg.png");
		imageSingleImage = getImage("image.png");
		imageMUIHeading = getImage("mui_heading.png");
		imageMUISwitch = getImage("mui_switch.png");
		imageMUITabBar = getImage("mui_tabbar.png");
		imageUIComponent = getImage("ui_component.png");
		imageUIContainer = getImage("ui_container.png");
		imageUILayouts = getImage("ui_layouts.png");
		imageUIDialog = getImage("ui_dialog.png");
		imageUIFileUpload = getImage("ui_fileupload.png");
		imageUIFlexLayout = getImage("ui_flexlayout.png");
		imageUIFloat = getImage("ui_float.png");
		imageUIThemeChooser = getImage("ui_themechooser.png");
		imageUIMenu = getImage("ui_menu.png");
		imageUIMenuItem = getImage("ui_menuitem.png");
		imageUICheckedMenuItem = getImage("ui_checkedmenuitem.png");
		imageUIRadioMenuItem = getImage("ui_radiomenuitem.png");
		imageUIMenuSeparator = getImage("ui_menuseparator.png");
		themePreferences.addPreferenceChangeListener(themePreferenceListener);
	}

	/**
	 * Set the preference store that keeps the placement of dialogs, and the code run once the instance exists (on
	 * the UI thread). The instance is created on the UI thread soon after.
	 */
	public static void initialize(IPreferenceStore preferenceStore, Consumer<ApplicationUI> onCreate) {
		ApplicationUI ui;
		synchronized (ApplicationUI.class) {
			store = preferenceStore;
			ui = instance;
			if (ui == null)
				onCreated = onCreate;
		}
		if (ui != null && ui.display.getThread() == Thread.currentThread())
			onCreate.accept(ui);
		else if (ui != null)
			ui.display.asyncExec(() -> onCreate.accept(ui));
		else
			uiDisplay().asyncExec(ApplicationUI::getInstance);
	}

	/** @return the display of the workbench (the default display before it runs) */
	private static Display uiDisplay() {
		return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : Display.getDefault();
	}

	/** @return true once the instance exists */
	public static boolean isInstanceCreated() {
		return instance != null;
	}

	/** @return the instance, created (on the UI thread) at the first call */
	public static ApplicationUI getInstance() {
		ApplicationUI ui = instance;
		if (ui != null)
			return ui;
		Display d = uiDisplay();
		if (d.getThread() != Thread.currentThread()) {
			d.syncExec(ApplicationUI::getInstance);
			return instance;
		}
		Consumer<ApplicationUI> created;
		synchronized (ApplicationUI.class) {
			if (instance != null)
				return instance;
			instance = ui = new ApplicationUI(d);
			created = onCreated;
			onCreated = null;
		}
		if (created != null)
			created.accept(ui);
		return ui;
	}

	/** Release the images and fonts made for the designer. */
	public static void dispose() {
		ApplicationUI ui;
		synchronized (ApplicationUI.class) {
			ui = instance;
			instance = null;
			themeListeners.clear();
		}
		if (ui == null)
			return;
		ui.themePreferences.removePreferenceChangeListener(ui.themePreferenceListener);
		if (Display.getCurrent() == ui.display)
			ui.resources.dispose();
		else if (!ui.display.isDisposed())
			ui.display.asyncExec(ui.resources::dispose);
	}

	/** Call the listener with the instance each time the theme of the workbench changes. */
	public static void addThemeListener(Consumer<ApplicationUI> listener) {
		synchronized (ApplicationUI.class) {
			themeListeners.add(listener);
		}
	}

	/**
	 * Scale an image size to the zoom of the primary monitor.
	 *
	 * @param size the size at 100 %
	 * @return the size in pixels of the device
	 */
	public static int autoScaleUp(int size) {
		Display d = uiDisplay();
		int zoom = d.getPrimaryMonitor().getZoom();
		return zoom > 0 ? size * zoom / 100 : size;
	}

	public Theme getTheme() {
		return theme;
	}

	private Theme detectTheme() {
		String id = themePreferences.get("themeid", null);
		if (id != null)
			return id.toLowerCase().contains("dark") ? Theme.DARK : Theme.LIGHT;
		RGB bg = display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND).getRGB();
		return Display.isSystemDarkTheme() || bg.red + bg.green + bg.blue < 3 * 128 ? Theme.DARK : Theme.LIGHT;
	}

	private void updateTheme() {
		if (display.isDisposed() || instance != this)
			return;
		Theme t = detectTheme();
		if (t == theme)
			return;
		theme = t;
		setColors();
		List<Consumer<ApplicationUI>> l;
		synchronized (ApplicationUI.class) {
			l = new ArrayList<>(themeListeners);
		}
		for (Consumer<ApplicationUI> c : l) {
			try {
				c.accept(this);
			} catch (RuntimeException e) {
				ILog.SEVERE(ApplicationUI.class, "Theme listener failed", e);
			}
		}
	}

	private void setColors() {
		boolean dark = theme == Theme.DARK;
		background = display.getSystemColor(SWT.COLOR_LIST_BACKGROUND);
		foreground = display.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
		widgetBackground = display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		border = display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
		disabledForeground = display.getSystemColor(SWT.COLOR_WIDGET_DISABLED_FOREGROUND);
		black = display.getSystemColor(SWT.COLOR_BLACK);
		white = display.getSystemColor(SWT.COLOR_WHITE);
		transparent = display.getSystemColor(SWT.COLOR_TRANSPARENT);
		entryFieldBackground = background;
		entryFieldForeground = foreground;
		propEditorBackground = background;
		headerBackground = getColor(dark ? 0x3c3f41 : 0xe6ebf2);
		propTreeLine = getColor(dark ? 0x6e6e6e : 0xa0a0a0);
		paleLine = getColor(dark ? 0x505050 : 0xd7d7d7);
		errorBackground = getColor(dark ? 0x5a1e1e : 0xffdcdc);
		errorForeground = getColor(dark ? 0xff7878 : 0xb40000);
		warningBackground = getColor(dark ? 0x504614 : 0xfff5c8);
		warningForeground = getColor(dark ? 0xf0c850 : 0x8c5a00);
		infoBackground = getColor(dark ? 0x1e3250 : 0xdcebff);
		infoForeground = getColor(dark ? 0x8cbeff : 0x003c8c);
		greenBackground = getColor(dark ? 0x194619 : 0xdcf5dc);
		greenForeground = getColor(dark ? 0x78dc78 : 0x007800);
	}

	/** @return the colour of an RGB value 0xRRGGBB */
	public Color getColor(int rgb) {
		return colors.computeIfAbsent(rgb, c -> new Color(display, (c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff));
	}

	/** Give a header (a CLabel or a Composite) the header background, a CLabel as a vertical gradient. */
	public void applyHeaderGradient(Control control) {
		if (control instanceof CLabel label)
			label.setBackground(new Color[] { widgetBackground, headerBackground }, new int[] { 100 }, true);
		else {
			control.setBackground(headerBackground);
			if (control instanceof Composite c)
				c.setBackgroundMode(SWT.INHERIT_DEFAULT);
		}
	}

	// ---------------------------------------------------------------- fonts

	public Font getNormalFont() {
		return JFaceResources.getDialogFont();
	}

	public Font getBoldFont() {
		return JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT);
	}

	public Font getHeadingFont() {
		return JFaceResources.getHeaderFont();
	}

	public Font getFixedFont() {
		return JFaceResources.getTextFont();
	}

	// ---------------------------------------------------------------- sizes

	/** @return a horizontal size scaled to the dialog font */
	public int cx(int size) {
		return (int) Math.round(size * scale);
	}

	/** @return a vertical size scaled to the dialog font */
	public int cy(int size) {
		return (int) Math.round(size * scale);
	}

	/** @return the height of a row of the property editor */
	public int cyProperty() {
		return fontCY + cy(8);
	}

	public int s2() {
		return cx(2);
	}

	public int s4() {
		return cx(4);
	}

	public int s5() {
		return cx(5);
	}

	public int s8() {
		return cx(8);
	}

	public int s10() {
		return cx(10);
	}

	public int s20() {
		return cx(20);
	}

	// ---------------------------------------------------------------- images

	/**
	 * @param name an icon of the plug-in ("icons/" + name)
	 * @return the image, released with this instance, or null when it cannot be loaded
	 */
	public Image getImage(String name) {
		return getImage(ImageRegistry.getInstance().get(name));
	}

	/** @return the image of the descriptor, released with this instance, or null */
	public Image getImage(ImageDescriptor descriptor) {
		if (descriptor == null)
			return null;
		try {
			return resources.create(descriptor);
		} catch (RuntimeException e) {
			ILog.WARNING(ApplicationUI.class, "Image not created: " + descriptor, e);
			return null;
		}
	}

	/** @return a descriptor of the image with the "new" decoration at its top right */
	public ImageDescriptor getNewImageDescriptor(Image image) {
		ImageDescriptor decoration = ImageRegistry.getInstance().idNewDecoration;
		if (image == null)
			return decoration;
		return decoration != null ? new DecorationOverlayIcon(image, decoration, IDecoration.TOP_RIGHT) : ImageDescriptor.createFromImage(image);
	}

	/** @return the image with the "new" decoration at its top right */
	public Image getNewImage(Image image) {
		return getImage(getNewImageDescriptor(image));
	}

	/** @return a shared image of the workbench ({@link ISharedImages} key), or null */
	public Image getWorkBenchImage(String name) {
		return PlatformUI.getWorkbench().getSharedImages().getImage(name);
	}

	/** Give the tool item the workbench image of the name and its "_DISABLED" image. */
	public void loadWorkBenchImages(ToolItem item, String name) {
		item.setImage(getWorkBenchImage(name));
		item.setDisabledImage(getWorkBenchImage(name + "_DISABLED"));
	}

	// ---------------------------------------------------------------- placement of dialogs

	/**
	 * Size a shell and centre it over its parent (or the primary monitor), inside the monitor.
	 *
	 * @param width  the width scaled by {@link #cx(int)}, or minus a width in pixels
	 * @param height the height scaled by {@link #cy(int)}, or minus a height in pixels
	 */
	public void center(Shell shell, int width, int height) {
		center(shell, (String) null, null, width, height);
	}

	/** Like {@link #center(Shell, int, int)}; the size and place the user gives the shell are kept for the class. */
	public void center(Shell shell, Class<?> key, int width, int height) {
		center(shell, key.getName(), null, width, height);
	}

	/** Like {@link #center(Shell, int, int)}; the size and place the user gives the shell are kept under the key. */
	public void center(Shell shell, String key, int width, int height) {
		center(shell, key, null, width, height);
	}

	/**
	 * Size a shell and centre it over a control (null: its parent shell, else the primary monitor), inside the
	 * monitor. With a key, the bounds the shell had when it was closed last time are used instead.
	 */
	public void center(Shell shell, String key, Control over, int width, int height) {
		Point size = new Point(width < 0 ? -width : cx(width), height < 0 ? -height : cy(height));
		Rectangle area = over != null ? over.getDisplay().map(over.getParent(), null, over.getBounds())
				: shell.getParent() != null ? shell.getParent().getBounds() : display.getPrimaryMonitor().getClientArea();
		Point loc = new Point(area.x + (area.width - size.x) / 2, area.y + (area.height - size.y) / 2);
		String prefKey = key != null ? "shell." + key : null;
		if (prefKey != null && store != null) {
			String saved = store.getString(prefKey);
			String[] v = saved.isEmpty() ? new String[0] : saved.split(",");
			if (v.length == 4) {
				try {
					loc = new Point(Integer.parseInt(v[0]), Integer.parseInt(v[1]));
					size = new Point(Math.max(size.x, Integer.parseInt(v[2])), Math.max(size.y, Integer.parseInt(v[3])));
				} catch (NumberFormatException e) {
					// keep the centred bounds
				}
			}
			shell.addListener(SWT.Dispose, e -> {
				Rectangle b = shell.getBounds();
				store.setValue(prefKey, b.x + "," + b.y + "," + b.width + "," + b.height);
			});
		}
		Rectangle client = monitorOf(loc).getClientArea();
		size.x = Math.min(size.x, client.width);
		size.y = Math.min(size.y, client.height);
		loc.x = Math.max(client.x, Math.min(loc.x, client.x + client.width - size.x));
		loc.y = Math.max(client.y, Math.min(loc.y, client.y + client.height - size.y));
		shell.setBounds(loc.x, loc.y, size.x, size.y);
	}

	private Monitor monitorOf(Point p) {
		for (Monitor m : display.getMonitors())
			if (m.getBounds().contains(p))
				return m;
		return display.getPrimaryMonitor();
	}
}
