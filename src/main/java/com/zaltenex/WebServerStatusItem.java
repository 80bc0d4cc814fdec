package com.zaltenex;

import com.zaltenex.swt.IzToolTip;
import com.zaltenex.webserver.InternalWebServer;
import com.zaltenex.webserver.Preference;
import com.galvedor.jetty.ZalteNexInstances;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.StatusLineLayoutData;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.internal.WorkbenchWindow;

/**
 * A status line item showing the zalteNex web server state: {@code Web :18080}
 * while it is running, {@code Web: off} while it is not. Hovering the item shows
 * the zalteNex HTTP/HTTPS/HTTP3 ports and the bind address, with a second line naming
 * who holds the configured web server port when the server is bound to another one.
 * The preference page for the web server is opened on click.
 */
public class WebServerStatusItem extends ContributionItem {
    /** The item id, also the data key set on the status label. */
    public static final String ID = "com.zaltenex.webserver.statusItem";
    /**
     * The status label stores this item under this key.
     */
    public static final String DATA_KEY = ID;

    /** Whether the held-port warning balloon has already been shown. */
    private static volatile boolean tipShown;
    /**
     * Ensures the window listener is added only once. installAll is run through Display.asyncExec,
     * so it runs on the UI thread.
     */
    private static boolean installed;

    private CLabel statusLabel;
    private IzToolTip toolTip;
    private String hoverText;

    /**
     * State changes may be reported on any thread; the label is only touched on the UI thread.
     * Once the display is disposed, changes are ignored.
     */
    private final Runnable stateListener = () -> {
        Display display = Display.getDefault();
        if (display != null && !display.isDisposed()) {
            display.asyncExec(this::updateStatus);
        }
    };

    public WebServerStatusItem() {
        super(ID);
    }

    /**
     * Puts the item into the status line of every Eclipse window, present and future.
     * A second call finds the item already there in {@link #install}.
     */
    public static void installAll() {
        // Without a running workbench there is no status line to install into.
        if (!PlatformUI.isWorkbenchRunning()) {
            return;
        }
        IWorkbench workbench = PlatformUI.getWorkbench();
        if (!installed) {
            installed = true;
            workbench.addWindowListener(new IWindowListener() {
                @Override
                public void windowOpened(IWorkbenchWindow window) {
                    install(window);
                }

                @Override
                public void windowClosed(IWorkbenchWindow window) {
                    //No-op
                }

                @Override
                public void windowActivated(IWorkbenchWindow window) {
                    //No-op
                }

                @Override
                public void windowDeactivated(IWorkbenchWindow window) {
                    //No-op
                }
            });
        }
        // Covers the windows that are already open; windowOpened covers later ones. install skips
        // a window that already has the item.
        for (IWorkbenchWindow window : workbench.getWorkbenchWindows()) {
            install(window);
        }
    }

    /**
     * Adds the item to the window status line if no item with {@link #ID} is present.
     */
    public static void install(IWorkbenchWindow window) {
        // The status line manager is only reachable through the internal WorkbenchWindow class, so
        // other window types get no item.
        if (!(window instanceof WorkbenchWindow)) {
            return;
        }
        WorkbenchWindow workbenchWindow = ((WorkbenchWindow)window);
        StatusLineManager statusLine = workbenchWindow.getStatusLineManager();
        if (statusLine.find(ID) == null) {
            statusLine.add(new WebServerStatusItem());
            // Forces a relayout, so the new item shows up at once.
            statusLine.update(true);
        }
    }

    @Override
    public void fill(Composite parent) {
        final Label spacer = new Label(parent, SWT.SEPARATOR);
        statusLabel = new CLabel(parent, SWT.SHADOW_NONE);
        statusLabel.setData(DATA_KEY, this);
        Image warningIcon = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_WARN_TSK);
        // Size the label from the longest state it will hold, so the status line does
        // not jump when the server stops or starts.
        statusLabel.setText("Web :65535");
        // Measured with the warning icon, so the fixed width also fits the icon. The icon is
        // removed again right after.
        statusLabel.setImage(warningIcon);
        Point preferredSize = statusLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        statusLabel.setImage(null);
        StatusLineLayoutData statusLabelData = new StatusLineLayoutData();
        statusLabelData.widthHint = preferredSize.x;
        statusLabel.setLayoutData(statusLabelData);
        StatusLineLayoutData spacerData = new StatusLineLayoutData();
        // The separator is given the label's height, so both line up.
        spacerData.heightHint = preferredSize.y;
        spacer.setLayoutData(spacerData);

        statusLabel.addListener(SWT.MouseUp, event -> {
            PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(statusLabel.getShell(),
                    "com.zaltenex.webserver", null, null);
            dialog.open();
        });

        toolTip = new IzToolTip(statusLabel, false);
        // Listen after the labels exist, so the first listener notification finds them set.
        InternalWebServer webServer = InternalWebServer.getInstance();
        // Without a server at this point no listener is added, and the label only shows the state
        // set by the updateStatus call below.
        if (webServer != null) {
            webServer.addStateListener(stateListener);
        }
        // Removing the listener on dispose stops later updates for a label that is gone.
        statusLabel.addListener(SWT.Dispose, event -> {
            InternalWebServer server = InternalWebServer.getInstance();
            if (server != null) {
                server.removeStateListener(stateListener);
            }
            if (toolTip != null) {
                toolTip.dispose();
                toolTip = null;
            }
        });

        updateStatus();
    }

    /**
     * Returns the current hover text.
     */
    public String getHoverText() {
        return hoverText;
    }

    /**
     * Builds the hover text from the server and the preference. The return value
     * {@code portHeld} reports whether the status line warning icon and the one-time
     * warning balloon apply: the server is bound to another port than the configured one,
     * which is then held by someone else. An explicit port override is never reported
     * as a problem.
     */
    static String buildHoverText(InternalWebServer server, Preference preference, int webServerPort,
            boolean[] portHeld) {
        StringBuilder text = new StringBuilder();
        // Example: HTTP 18080, HTTPS 18443, no HTTP/3 and no bind address give "zalteNex web server:
        // HTTP 18080, HTTPS 18443, on all interfaces."
        text.append("zalteNex web server: HTTP ").append(webServerPort);
        int httpsPort = server.getSecureWebServerPort();
        // A port of 0 means that protocol is off, and it is left out of the text.
        if (httpsPort != 0) {
            text.append(", HTTPS ").append(httpsPort);
        }
        int http3Port = server.getHttp3Port();
        if (http3Port != 0) {
            text.append(" (HTTP/3 on UDP ").append(http3Port).append(')');
        }
        String address = preference.getEffectiveBindAddress();
        // A null or empty bind address means the server listens on all interfaces.
        text.append(address == null || address.isEmpty() ? ", on all interfaces" : ", bound to " + address);
        text.append('.');
        // Reports a problem only when the port is not overridden and the bound offset is above 0.
        portHeld[0] = !Preference.isPortOverridden() && server.getBoundOffset() > 0;
        if (portHeld[0]) {
            // When no known zalteNex instance holds the port, "another program" is named.
            ZalteNexInstances.Instance holder = server.getInstances().holderOf(preference.wsPort);
            text.append('\n')
                .append(preference.wsPort)
                .append(" is held by ")
                .append(holder != null ? holder.describe() : "another program")
                .append('.');
        }
        return text.toString();
    }

    private void updateStatus() {
        // An update queued through asyncExec can arrive after the label is disposed, or before
        // fill.
        if (statusLabel == null || statusLabel.isDisposed()) {
            return;
        }
        InternalWebServer webServer = InternalWebServer.getInstance();
        // A missing server counts as a stopped one.
        int httpPort = webServer != null ? webServer.getWebServerPort() : 0;
        boolean[] portHeld = new boolean[1];
        String text;
        if (httpPort == 0) {
            statusLabel.setText("Web: off");
            String startFailure = webServer != null ? webServer.getStartFailure() : null;
            text = "The zalteNex web server is not running" + (startFailure != null ? ":\n" + startFailure : ".");
            // While the server is off, the warning icon is shown whenever there is a start
            // failure.
            portHeld[0] = startFailure != null;
        } else {
            statusLabel.setText("Web :" + httpPort);
            text = buildHoverText(webServer, Preference.getInstance(), httpPort, portHeld);
        }
        hoverText = text + "\nClick: Preferences > IIZI > Web Server.";
        toolTip.setText(hoverText, 0);
        statusLabel.setImage(portHeld[0]
                ? PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_WARN_TSK)
                : null);

        // The flag is static and set before the balloon is shown, so at most one balloon appears
        // per session across all windows.
        if (portHeld[0] && !tipShown) {
            tipShown = true;
            ToolTip warning = new ToolTip(statusLabel.getShell(), SWT.ICON_WARNING | SWT.BALLOON);
            warning.setText(httpPort != 0
                    ? "zalteNex web server on HTTP " + httpPort + ", not " + Preference.getInstance().wsPort
                    : "zalteNex web server not running");
            warning.setMessage("Hover \"" + statusLabel.getText()
                    + "\" in the status line for the ports and who holds the first one.");
            // The balloon points at the middle of the label's top edge.
            warning.setLocation(statusLabel.toDisplay(statusLabel.getSize().x / 2, 0));
            warning.setAutoHide(true);
            warning.setVisible(true);
        }
    }
}
