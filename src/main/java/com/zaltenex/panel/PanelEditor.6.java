package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.color.DesignerPalette;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.jface.PartAction;
import com.zaltenex.panel.prop.EUIFloat;
import com.zaltenex.panel.prop.EUIPanelPart;
import com.zaltenex.panel.prop.IEUICompCommon;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.AbsoluteData;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.device.DeviceProp;
import com.galvedor.prop.ui.device.GSimpleDevice;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.ui.device.UISchemes;
import com.galvedor.prop.ui.device.UIThemes;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenuItem;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.ToolItem;

public class PanelEditor extends PropEditorPart  implements IComplexOperationSelection, IPreviewThemeProvider
{
    private static final boolean devMode;
    private static final boolean external;
    
    private static ComponentAction activeEntry;
    
    /**
     * The component.
     */
    UIPanelBase panel;

    PropCnr panelProps;
    private String title;
    
    private IzMenuItem inputOutputMenuItem;
    boolean inputOutputMode;

    private PartAction lockRatioAction;
    private ToolItem lockRatioItem;
    private PartAction dropStyleAction;
    private int defaultInsertStyle = 2;
    
    private ToolItem dropStyleItem;
    /**
     * There are five slots, so insert style modes run 0..4.
     */
    private IzMenuItem[] insertStyleItems = new IzMenuItem[5];
    private DropdownSelectionListener dropdownListener;  // for drop mode menu
    
    /**
     * Current zoom.
     */
    int zoomPercent = 100;

    private PartAction alignLeftAction;
    private PartAction alignCenterAction;
    private PartAction alignRightAction;
    private PartAction alignTopAction;
    private PartAction alignMiddleAction;
    private PartAction alignBottomAction;
      
    private static GSimpleDevice defaultDevice;
    private GSimpleDevice currentDevice;
    private ToolItem deviceItem;
    private ToolItem orientationItem;
    private ToolItem castItem;
    private IzMenuItem castAllItem;
    private boolean mobileMode;
    private String desktopThemeName = PanelEditor.defaultDesktopThemeName;
    private String mobileThemeName = PanelEditor.defaultMobileThemeName;
    private ToolItem themeItem;
    
    private IzMenuItem chromeItem;
    private IzMenuItem actualSizeMenuItem;
    private IzMenuItem borderMenuItem;
    private IzMenuItem firefoxItem;
    private IzMenuItem labelMenuItem;
    private IzMenuItem iconMenuItem;
    private static boolean browsersDetected;
    private static String chromePath;
    private static String chromeCanaryPath;
    private static String edgePath;
    private static String firefoxPath;
    private static String defaultColorName;
    private static String safariPath;
    
    private ToolItem alignToolItem2;
    private GThemes themes;
    
    /**
     * Stacks every child over the whole client area, so the last child drawn covers the others.
     */
    private static final class OverlayLayout extends Layout {
        /**
         * Size is the largest child size, with explicit hints as a floor. For example, with
         * default hints and children of 100x50 and 80x70, the result is 100x70.
         */
        protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
            int width = wHint == SWT.DEFAULT ? 0 : wHint;
            int height = hHint == SWT.DEFAULT ? 0 : hHint;
            for (Control child : composite.getChildren()) {
                Point size = child.computeSize(wHint, hHint, flushCache);
                width = Math.max(width, size.x);
                height = Math.max(height, size.y);
            }
            return new Point(width, height);
        }

        protected void layout(Composite composite, boolean flushCache) {
            Rectangle clientArea = composite.getClientArea();
            for (Control child : composite.getChildren()) {
                child.setBounds(clientArea);
            }
        }
    }
    
    private final Runnable paletteChangedHandler = this::releaseListeners;
    
    /**
     * Turns absolute move or size handling on or off for the target components. Type 1 is move and
     * type 2 is size.
     */
    private class AbsoluteMoveSizeAction extends PartAction
    {
        private final boolean moveEnabled;
        private final boolean isMove;
        
        private AbsoluteMoveSizeAction (String menuItem, String iconName, boolean move, boolean enabled) 
        { 
            super(PanelEditor.this, menuItem, ir.get(iconName), 2);
            this.isMove = move;
            this.moveEnabled = enabled;
        }
        
        @Override
        public void run() {
            // Targets without AbsoluteData are skipped. All changes go into one ComplexOperation,
            // which runs only if at least one change was made.
            List<UIComp> targets = getTargetComponents(alignToMarked, true); 
            int type = isMove ? 1 : 2;
            ComplexOperation co = new ComplexOperation("Absolute move/size attributes", null, PanelEditor.this);
            for (UIComp target : targets) {
                if (target.getLayout() instanceof AbsoluteData data) {
                    data.setMoveSize(moveEnabled, type, co);
                }
            }
            if (co.hasPerformedAnOperation()) {
                PropHelper.executeOperation(getShell(), co);
            }
        }
    }
    
    private class AlignAction extends PartAction
    {
        private final int mode;

        private AlignAction(String label, String icon, int mode, int accelerator) 
        {
            super(PanelEditor.this, label, ir.get(icon), 2);
            this.mode = mode;
            setAccelerator(accelerator);
        }

        @Override
        public void run() {
            // Aligns the targets, or the marked component when alignToMarked is set, using this
            // action's mode.
            alignComponents(true, mode, PanelEditor.this.getTargetComponents(alignToMarked, true));
        }
    }

    private class LayoutModeAction extends PartAction
    {
        private final int mode;
        
        private LayoutModeAction(String label, String iconName, int mode, int accelerator) 
        {
            super(PanelEditor.this, label, ir.get(iconName));
            setAccelerator(accelerator);
            this.mode = mode;
        }
        
        @Override
        public void run() {
            setLayoutMode(true, mode);
        }
    }
    
    /**
     * Build Toolbar
     */
    private void buildToolbar2()
    {
        // The desktop theme is resolved from the panel themes, the stored editor value and the
        // current field. The mobile theme is replaced only when a value is stored.
        final EditorPropCnr panelEditorProps = ((IEUICompCommon)panel).getEditorPropCnr(true);
        desktopThemeName = initialDesktopTheme(panel.getThemes(), panelEditorProps.getString("desktopTheme"), desktopThemeName);
        final String loadedMobileTheme = panelEditorProps.getString("mobileTheme");
        if (loadedMobileTheme != null) {
            mobileThemeName = loadedMobileTheme;
        }
        // A mobile panel with an empty mobile theme name gets the default mobile theme, and that
        // name is written back to the editor properties.
        if (panel.isMobileType() && mobileThemeName.isEmpty()) {
            mobileThemeName = UIThemes.DEFAULT_MOBILE_NAME.name;  // Retroactive update
            panelEditorProps.setString("mobileTheme", mobileThemeName);
        } 
        
        
        /// ---------------------------------------------------------------------------------------
        /// Reloading ...
        /// ---------------------------------------------------------------------------------------
        
        addToolbar2Separator();
        ToolItem reload = new ToolItem(toolBar2, SWT.DROP_DOWN);
        reload.setToolTipText("Reload and Refresh Panel Designer");
        Image reloadIcon = appUI.getImage("refresh.gif");
        reload.setImage(reloadIcon);                
        DropdownSelectionListener browser = new DropdownSelectionListener(reload, false);
        browser.add("&Reload JavaScript Panel Designer", reloadIcon, event -> {
            refreshDesigner();
        });
        
        
        /// ---------------------------------------------------------------------------------------
        /// Device
        /// ---------------------------------------------------------------------------------------
        
        addToolbar2Separator();
        
        deviceItem = new ToolItem(toolBar2, SWT.DROP_DOWN);
        deviceItem.setToolTipText("Device");
        deviceItem.setImage(appUI.getImage("devices.gif"));
          
        DropdownSelectionListener listener = new DropdownSelectionListener(deviceItem, false);
        
        // Panel parts and floats show only their fixed device, checked and disabled. Other panels
        // list the browser entry, then landscape devices, then portrait devices. A separator
        // follows a group only when that group is non-empty.
        listener.addInitializer(menu -> {
            if ((panel instanceof EUIPanelPart) || (panel instanceof EUIFloat)) {
                final GSimpleDevice selection = currentDevice;
                menu.add(selection.getName(), null).setSelection(true).setEnabled(false);
            }
            else {
                IzMenuItem lastItem = addDeviceItem(menu, GSimpleDevice.BROWSER, null);
                menu.addSeparator();
                boolean landscape = false;
                List<GSimpleDevice> devices = UIDevices.getSortedSelectedDevices(mobileMode);
                for (GSimpleDevice device : devices) {
                    if (!device.isPortrait()) {
                        lastItem = addDeviceItem(menu, device, lastItem);
                        landscape = true;
                    }
                }
                if (landscape) {
                    menu.addSeparator();
                }
                boolean portrait = false;
                for (GSimpleDevice device : devices) {
                    if (device.isPortrait()) {
                        lastItem = addDeviceItem(menu, device, lastItem);
                        portrait = true;
                    }
                }
                // If no devices are listed, lastItem is still the browser entry, so that entry is
                // the one marked.
                if (lastItem != null) {
                    lastItem.setImage(null);
                    lastItem.setSelection(true);
                }
                if (portrait) {
                    menu.addSeparator(); 
                }
                menu.add("Edit device list...", event -> {
                    new DeviceDialog(getShell()).open();
                });
            }
        }, 0);

        // Orientation
        orientationItem = addToolbar2PushButton("Orientation", appUI.getImage("device_portrait.gif"), event -> {
            toggleOrientation(currentDevice);
        });
        
        // Cast to browser(mobile)
        castItem = new ToolItem(toolBar2, SWT.DROP_DOWN);
        castItem.setToolTipText("Cast to Device");
        castItem.setImage(appUI.deviceCast);
        castItem.setDisabledImage(appUI.deviceCastDisabled);
        DropdownSelectionListener listener2 = new DropdownSelectionListener(castItem, true);
        castAllItem = listener2.add("Cast to All Devices", appUI.deviceCast, castListener);
        listener2.setDefaultSelected(castAllItem, true);
        listener2.add(Activator.setupPanel.getString("castQR.menu"), event -> {
            CastQRWindow.open(getShell());
            // Opening the QR window would leave that entry as the dropdown default. This restores
            // "Cast to All Devices" afterwards. The disposal check covers an editor closed before
            // the runnable runs.
            getShell().getDisplay().asyncExec(() -> {
                if (!castItem.isDisposed()) {
                    listener2.setDefaultSelected(castAllItem, true);
                }   
            });
        });
        listener2.addSeparator();
        listener2.addInitializer(menu -> {
            buildCastMenu(menu);
        }, 3);
        
        loadThemePreferences();
        
        // Set the device from the panel
        GSimpleDevice panelDevice;
        // Panel parts and floats always get a fixed device. If the stored device differs, it is
        // overwritten on the panel. The device button is disabled, so it cannot be changed here.
        if ((panel instanceof EUIPanelPart) || (panel instanceof EUIFloat)) {
            // Panel parts and floats always use their own fixed device
            panelDevice = (panel instanceof EUIFloat) ? GSimpleDevice.FLOAT : GSimpleDevice.PANEL_PART;
            // currentDevice first takes the stored value. It is replaced only when that value
            // differs from the fixed device.
            if (!panelDevice.equals(currentDevice = (GSimpleDevice)panel.getPropValue(Atom.DEVICE, GSimpleDevice.class))) {
                panel.setProp2((IGProp)new DeviceProp(Atom.DEVICE, currentDevice = panelDevice));
            }
            panelDevice = currentDevice;
            deviceItem.setEnabled(false);
        }
        else {
            // panelDevice keeps the stored value, which may be null. currentDevice may then be
            // swapped for the default, or for a landscape tablet when a browser device is used in
            // mobile mode.
            panelDevice = currentDevice = (GSimpleDevice)panel.getPropValue(Atom.DEVICE, GSimpleDevice.class);
            if (currentDevice == null) {
                currentDevice = defaultDevice;
            }
            if (currentDevice.isBrowser() && mobileMode) {
                currentDevice = GSimpleDevice.IPAD_LANDSCAPE;
            }    
        }

        updateOrientationItem();
        
        addToolbar2Separator();
        
        // This is a reference comparison. It fires only when a fallback or substitution replaced
        // the stored device, so the panel is then updated through setDevice. Fixed-device panels
        // never reach it.
        if (currentDevice != panelDevice) {
            setDevice(currentDevice);
        }

        themes = panel.getThemes();
        
        themeItem = new ToolItem(toolBar2, SWT.DROP_DOWN);
        themeItem.setToolTipText("Theme and Client");
        themeItem.setImage(appUI.imageThemes);
        
        // Dropdown Menu
        DropdownSelectionListener listener1 = new DropdownSelectionListener(themeItem, false);
        for (UIThemes.Name theme : UIThemes.getAllDesktopThemes()) {
            addDesktopThemeItem(listener1, theme);
        }
        listener1.addSeparator();
        addMobileThemeItem(listener1, null);
        for (UIThemes.Name theme : UIThemes.getAllMobileThemes()) {
            addMobileThemeItem(listener1, theme);
        }

        listener1.addSeparator();
        for (UISchemes.Family scheme : UISchemes.Family.values()) {
            addFamilyItem(listener1, scheme);
        }
        listener1.addSeparator();
        for (UISchemes.Mode mode : UISchemes.Mode.values()) {
            addModeItem(listener1, mode);
        }
        listener1.addSeparator();
        addPreviewItems(listener1);

        listener1.addSeparator();
        
        // The handler is one final field, so the same reference is used on every registration for
        // this editor.
        DesignerPalette.addListener(paletteChangedHandler);
        
        refreshThemes();
        
        // View Only Current Preference
        inputOutputMode = Activator.getInstance().getPreferenceStore().getBoolean("client.view.inputOutput");
        inputOutputMenuItem = listener1.add("Enable input/output View mode", SWT.CHECK, event -> {
            toggleInputOutputMode();
        });
        inputOutputMenuItem.setSelection(inputOutputMode);
        listener1.addSeparator();

        // Browser
        listener1.add("Launch Design Viewer in default browser", event -> {
            try {
                Desktop.getDesktop().browse(new URI(getDesignViewerUrl()));
            } catch (Exception ex) {
                Activator.openError(getShell(), "Launch Default Browser", "Failed to launch browser", ex);
            }
        });
        detectBrowsers();
        updateBrowserMenuItems();
        
        // Each launch item is created only when its field was non-null after detection. The
        // matching item field stays null otherwise, and updateBrowserMenuItems skips null items.
        if (safariPath != null) {
            iconMenuItem = listener1.add("Launch Design Viewer in Safari", event -> {
                launchBrowser(safariPath, getDesignViewerUrl());
            });
        }
        
        if (chromePath != null) {
            chromeItem = listener1.add("Launch Design Viewer in Chrome", event -> {
                launchBrowser(chromePath, getDesignViewerUrl());
            }); 
        }
        
        if (chromeCanaryPath != null) {
            actualSizeMenuItem = listener1.add("Launch Design Viewer in Chrome Canary", event -> {
                launchBrowser(chromeCanaryPath, getDesignViewerUrl());
            });
        }
        
        if (edgePath != null) {
        	borderMenuItem = listener1.add("Launch Design Viewer in Edge", event -> {
                launchEdge(getDesignViewerUrl());
            });
        }
        
        if (firefoxPath != null) { 
        	firefoxItem = listener1.add("Launch Design Viewer in Firefox", event -> {
                launchBrowser(firefoxPath, getDesignViewerUrl());
            });
        }
        
        if (defaultColorName != null) {
        	labelMenuItem = listener1.add("Launch Design Viewer in Opera", event -> {
                launchBrowser(defaultColorName, getDesignViewerUrl());
            });    
        }
        // Opening the theme menu calls detectBrowsers again. After the first detection this
        // returns immediately.
        listener1.getMenu().addMenuListener(() -> detectBrowsers());
        
        listener1.addSeparator();
        
        listener1.add("Copy Design Viewer URL to clipboard", event -> {
            Utilities.setClipboard(getDesignViewerUrl());
        });
        
        
        /// ---------------------------------------------------------------------------------------
        /// Language 
        /// ---------------------------------------------------------------------------------------
        
        addToolbar2Separator();
        alignToolItem2 = new ToolItem(toolBar2, SWT.DROP_DOWN);
        alignToolItem2.setToolTipText("Select language for panel editing");
        alignToolItem2.setImage(appUI.imageTranslate);
        alignToolItem2.setDisabledImage(appUI.getImage("translate_disabled.gif"));

        // Dropdown Menu
        new DropdownSelectionListener(alignToolItem2, false).addInitializer(listener6 -> {
                addLanguageItems(listener6.getMenu());
            }, 0);
       
       
        /// ---------------------------------------------------------------------------------------
        /// Zoom
        /// ---------------------------------------------------------------------------------------
        
        addToolbar2Separator();
        
        ToolItem zoomItem = new ToolItem(toolBar2, SWT.DROP_DOWN);
        zoomItem.setToolTipText("Zoom");
        zoomItem.setImage(appUI.getImage("zoom.png"));
        DropdownSelectionListener listener5 = new DropdownSelectionListener(zoomItem, false);
        // "Fit now", "Zoom in" and "Zoom out" use the signal codes 2, 1 and 0. The other items
        // pass real percentages.
        addZoomItem(listener5, "Fit now", "zoom-reset.png", 2);
        listener5.addSeparator();
        addZoomItem(listener5, "Zoom &in\tCtrl +", "zoom-in.png", 1);
        addZoomItem(listener5, "Zoom &out\tCtrl -", "zoom-out.png", 0);
        listener5.addSeparator();
        addZoomItem(listener5, "50%", null, 50);
        addZoomItem(listener5, "75%", null, 75);
        addZoomItem(listener5, "100%", null, 100);
        addZoomItem(listener5, "125%", null, 125);
        addZoomItem(listener5, "150%", null, 150);
        addZoomItem(listener5, "200%", null, 200);
        addZoomItem(listener5, "300%", null, 300);
        addZoomItem(listener5, "400%", null, 400);
        addZoomItem(listener5, "600%", null, 600);
    }
    
    /**
     * @param level zoom setting
     */
    void setZoomLevel(int level) {
        // The zoom is kept both in the field and in the panel's editor property container under
        // "zoomLevel".
        EditorPropCnr updater = ((IEUICompCommon)this.panel).getEditorPropCnr(true);
        zoomPercent = level;
        updater.setInt("zoomLevel", level);
    }
    
    /**
     * Analyse browser installations.
     */
    private static void detectBrowsers() {
        // Detection runs at most once per class load because the flag is static and set before
        // probing. Later calls, including the one from the theme menu listener, return at once and
        // keep the first results.
        if (browsersDetected) {
            return;
        }
        browsersDetected = true;
        if (SystemConfig.isWindows) {
            try {
                // If the environment variable is missing, the path starts with "null". That file
                // does not exist, so canExecute is false and the field stays null. An exception
                // also leaves the field null.
                File file = new File(System.getenv("ProgramFiles") + "\\Google\\Chrome\\Application\\chrome.exe");
                chromePath = file.canExecute() ? file.getCanonicalPath() : null;
            }
            catch (Exception e) {
                chromePath = null;
            }
            try {
                File file = new File(System.getProperty("user.home") + "\\AppData\\Local\\Google\\Chrome SxS\\Application\\chrome.exe");
                chromeCanaryPath = file.canExecute() ? file.getCanonicalPath() : null;
            }
            catch (Exception e) {
                chromeCanaryPath = null;
            }

            String programs = System.getenv("ProgramW6432");
            try {
                File file = new File(System.getenv("windir") + "\\system32\\cmd.exe");
                edgePath = file.canExecute() ? file.getCanonicalPath() : null;
            }
            catch (Exception e) {
                edgePath = null;
            }
            try {
                File file = new File(programs + "\\Mozilla Firefox\\firefox.exe");
                firefoxPath = file.canExecute() ? file.getCanonicalPath() : null;
            }
            catch (Exception e) {
                firefoxPath = null;
            }
            try {
                File file = new File(System.getProperty("user.home") + "\\AppData\\Local\\Programs\\Opera\\launcher.exe");
                defaultColorName = file.canExecute() ? file.getCanonicalPath() : null;
            }
            catch (Exception e) {
                defaultColorName = null;
            }
        }
        
        else if (SystemConfig.isMac) {
        	// On macOS the fields hold an application name, not a file path, and only when that
        	// bundle directory exists. On other systems all fields stay null, so no launch items
        	// are built.
        	edgePath = 	new File("/Applications/Microsoft Edge.app").isDirectory()? "Microsoft Edge" : null;
            safariPath = new File("/Applications/Safari.app").isDirectory()? "Safari" : null;
            chromePath = new File("/Applications/Google Chrome.app").isDirectory()? "Google Chrome" : null;            
            chromeCanaryPath = new File("/Applications/Google Chrome Canary.app").isDirectory()? "Google Chrome Canary" : null;
            firefoxPath = new File("/Applications/Firefox.app").isDirectory()? "Firefox" : null;
            defaultColorName = new File("/Applications/Opera.app").isDirectory()? "Opera" : null;
        }
    }
    
    private void updateBrowserMenuItems() {
    	if (borderMenuItem != null) {
        	borderMenuItem.setEnabled(edgePath != null);
        }
        if (iconMenuItem != null) {
            iconMenuItem.setEnabled(safariPath != null);
        }
        if (chromeItem != null) {
            chromeItem.setEnabled(chromePath != null);
        }
        if (actualSizeMenuItem != null) {
            actualSizeMenuItem.setEnabled(chromeCanaryPath != null);
        }
        if (firefoxItem != null) {
            firefoxItem.setEnabled(firefoxPath != null);
        }
        if (labelMenuItem != null) {
            labelMenuItem.setEnabled(defaultColorName != null);
        }        
    }
    
    /**
     * Build a detailed message about a web server failure.
     * @return a detailed message about a web server failure
     */
    private String reportWebServerFailure() {
    	InternalWebServer webServer = InternalWebServer.getInstance();
        // Port 0 covers both a missing server and one not listening. A non-zero port means the
        // server runs but registration failed.
        int port = webServer != null ? webServer.getWebServerPort() : 0;
        String message;

        if (port != 0) {
            message = "The Panel Designer could not register with the internal web server on port " + port + ". Close and open the editor again.";
        }
        else {
        	String startFailure = webServer != null ? webServer.getStartFailure() : null;
        	
            String description = startFailure != null ? startFailure : "The internal web server is not running";
            // Ensures the description ends a sentence before the advice is appended. For example,
            // "Bind failed" becomes "Bind failed." followed by the rest of the message.
            if (!description.endsWith(".")) {
                description += ".";
            }
            message = description + " The Panel Designer cannot start until it runs: see the Console, or start it from Preferences > IIZI > Web Server (Apply and Restart web server).";
        }

        // The log line holds the part name and the time truncated to seconds, such as 14:03:27.
        ILog.SEVERE(PanelEditor.class, "Panel Editor \"" + getPartName() + "\" at " + LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + ": " + message);
        return message;
    }

    /**
     * Build a Design Viewer URL for the current panel.
     * @return the design-viewer URL
     */
    private String getDesignViewerUrl() {
        // The panel reference name is encoded before it is placed in the query string of the local
        // design-viewer URL.
        return "http://localhost:" + InternalWebServer.getInstance().getWebServerPort() + "/zalteNexDesignViewer.html?panel=" + Utilities.encodeURIComponent(panel.getReferencePropName());
    }
    
    /**
     * Store the input/output view mode from its menu item in the preferences.
     */
    private void toggleInputOutputMode() {
        // Reads the check state from the menu item rather than flipping the field, so the field,
        // the menu and the stored preference always agree.
        inputOutputMode = inputOutputMenuItem.getSelection();
        Activator.getInstance().getPreferenceStore().setValue("client.view.inputOutput", inputOutputMode);
    }


    /// ---------------------------------------------------------------------------------------
    /// Zoom
    /// ---------------------------------------------------------------------------------------
     
    /**
     * Add a zoom menu item.
     * @param level zoom level
     */
    private void addZoomItem(DropdownSelectionListener listener, String label, String image, int level) {
        // Levels above 2 are real percentages: they are stored through setZoomLevel and then
        // passed to the client editor. Codes 0, 1 and 2 (out, in, fit) only reach the client
        // editor, so with no client editor they do nothing.
        listener.add(label, image != null ? appUI.getImage(image) : null, event -> {
            // Level codes 0..2 are not actual values but signals
            if (level > 2) {
                setZoomLevel(level);
            }
            final ClientSideEditor editor = getClientEditor();
            if (editor != null) {
                editor.setZoom(level);
            }
        });
    }
    
    /**
     * Wait for the client side editor to become ready.
     */
    public void waitForClientSideEditor() {
        if (!external) {
            // Polls every 500 ms for at most 40 rounds, so this gives up after about 20 seconds
            // without signalling a timeout. An interrupt is swallowed and polling goes on. In
            // external mode it returns at once.
            for (int wait = 40; --wait >= 0;) {
                final ClientSideEditor editor = getClientEditor();
                if (editor != null && editor.isReady()) {
                    break;
                }
                try {
                    Thread.sleep(500);
                }
                catch (InterruptedException e) {
                }
            }
        }
    }
    
    /** 
     * Client side zoom
     */
    public void setFitNow() {
        // Sends the same fit code, 2, as the "Fit now" item. zoomPercent and the stored zoom are
        // not changed.
        final ClientSideEditor editor = getClientEditor();
        if (editor != null) {
            editor.setZoom(2);
        }        
    }
    
    private void addInsertStyleItem(String label, String icon, int mode) {
        // mode indexes insertStyleItems, so it must be 0..4 for the five-slot array. The item
        // whose mode equals defaultInsertStyle (2) becomes the dropdown default.
        IzMenuItem item = insertStyleItems[mode] = dropdownListener.add(label, appUI.getImage(icon), SWT.RADIO, event -> {
            setInsertStyle(mode);
        });
        if (mode == defaultInsertStyle) {
            dropdownListener.setDefaultSelected(item);
        }
    }
    
    private void setInsertStyle(int mode) {
        // The chosen style is stored in the panel properties. defaultInsertStyle is not changed.
        panelProps.setInt("gridInsertControlsStyle", mode);
        updateDropTooltip(mode);
    }
    
    private void updateDropTooltip(int mode) {
        String tip = "Distribute dropped controls";
        // An out-of-range mode gives the plain tooltip. An in-range mode needs its item to have
        // been added already.
        if (mode >= 0 && mode < insertStyleItems.length) {
            tip += " - " + insertStyleItems[mode].getText();
        }
        dropStyleItem.setToolTipText(tip);
    }
    
    /**
     * @return the insert style for dropped controls
     */
    public int getDropMode() {
        return defaultInsertStyle;
    }

}
