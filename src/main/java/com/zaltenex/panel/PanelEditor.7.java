package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.jface.PartAction;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.prop.ui.AbsoluteData;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.swt.SWTHelper;
import com.galvedor.text.HTMLUtilities;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.Workbench;

import swing2swt.layout.FlowLayout;

public class PanelEditor extends PropEditorPart implements IComplexOperationSelection, IPreviewThemeProvider {
    /**
     * True to load the zalteNex web-based editor in development mode ("?Dev").
     */
    private static final boolean devMode;

    private static final boolean external;

    private static ComponentAction activeEntry;

    /** Last browser user agent that was logged. */
    private static String activeTitle;

    Browser browser;

    private String title;

    private Label stateLabel;
    private Button disconnectButton;
    private Button pauseButton;

    private ClientSideEditor clientEditor, activeClientEditor;

    private PartAction copyAction2;

    private PartAction deleteAction;

    private PartAction disconnectAction;

    private PartAction gridAction;

    private Composite browserParent;

    private PartAction groupAction2;

    private PartAction autoHideScrollbarsAction;

    private PartAction alignRightAction3;

    private PartAction refreshAction2;

    private PartAction alignBottomAction;

    private static String chromePath, chromeCanaryPath, edgePath, firefoxPath, safariPath;

    private ProgressListener loadProgressListener;

    private boolean browserStarted;

    /**
     * The count is reset for each navigation and shown in the retry warnings.
     */
    private int browserLoadAttempts;

    /**
     * The count is incremented for each page open, and retry timers compare against it to detect
     * that they are stale.
     */
    private int navigationId;

    private class AbsoluteMoveSizeAction extends PartAction {
        private final boolean moveEnabled;
        private final boolean isMove;

        private AbsoluteMoveSizeAction(String text, String iconId, boolean isMove, boolean toEnable) {
            super(PanelEditor.this, text, PanelEditor.this.ir.get(iconId), IAction.AS_CHECK_BOX);
            this.isMove = isMove;
            moveEnabled = toEnable;
        }

        @Override
        public void run() {
            List<UIComp> components = getTargetComponents(alignToMarked, true);
            // The setMoveSize argument is 1 for the move attribute and 2 for the size attribute.
            int moveSize = isMove ? 1 : 2;
            ComplexOperation cop = new ComplexOperation("Absolute move/size attributes", null, PanelEditor.this);
            for (UIComp comp : components) {
                // Components whose layout is not AbsoluteData are skipped.
                if (comp.getLayout() instanceof AbsoluteData adk) {
                    adk.setMoveSize(moveEnabled, moveSize, cop);
                }
            }
            // The operation is executed only if at least one component changed, so no empty
            // operation is recorded.
            if (cop.hasPerformedAnOperation()) PropHelper.executeOperation(getShell(), cop);
        }
    }

    /**
     * Layout that gives every child the whole client area of the composite.
     */
    private static final class OverlayLayout extends Layout {

        @Override
        protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
            // A given hint acts as a minimum, and SWT.DEFAULT counts as 0. The result is the
            // largest child extent, for example children 100x50 and 80x70 give 100x70.
            Point size = new Point((wHint == SWT.DEFAULT) ? 0 : wHint, (hHint == SWT.DEFAULT) ? 0 : hHint);
            for (Control child : composite.getChildren()) {
                Point cs = child.computeSize(wHint, hHint, flushCache);
                size.x = Math.max(size.x, cs.x);
                size.y = Math.max(size.y, cs.y);
            }
            return size;
        }

        @Override
        protected void layout(Composite composite, boolean flushCache) {
            Rectangle r = composite.getClientArea();
            // All children are stacked on the full client area. Which one is visible depends on
            // their z-order.
            for (Control child : composite.getChildren()) child.setBounds(r);
        }
    }

    private class AlignAction extends PartAction {
        private final int mode;

        private AlignAction(String text, String iconId, int mode, int accelerator) {
            super(PanelEditor.this, text, PanelEditor.this.ir.get(iconId), IAction.AS_CHECK_BOX);
            this.mode = mode;
            setAccelerator(accelerator);
        }

        @Override
        public void run() {
            alignComponents(true, mode, getTargetComponents(alignToMarked, true));
        }
    }

    private class LayoutModeAction extends PartAction {
        private final int mode;

        private LayoutModeAction(String text, String iconId, int mode, int accelerator) {
            super(PanelEditor.this, text, PanelEditor.this.ir.get(iconId));
            setAccelerator(accelerator);
            this.mode = mode;
        }

        @Override
        public void run() {
            alignComponents(true, mode);
        }
    }

    private Composite createLaunchPanel(Composite parent) {
        // The static browser paths read below are filled by this detection, so it must run before
        // the buttons are built.
        detectBrowsers();

        GridLayout compLayout = new GridLayout(2, false);
        compLayout.marginHeight = 20;
        compLayout.marginWidth = 20;
        Composite comp = new Composite(parent, SWT.NONE);
        comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        comp.setLayout(compLayout);

        // Without a title only the failure text is shown. stateLabel and the buttons stay null,
        // which updateState tolerates.
        if (title == null) {
            Label noWebServer = new Label(comp, SWT.WRAP);
            noWebServer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            noWebServer.setText(reportWebServerFailure());
            noWebServer.setFont(appUI.getBoldFont());
            return comp;
        }

        ILog.WARNING(getClass(), "External browser URL:\n*****\n***** " + title + "\n*****");

        Label urlLabel = new Label(comp, SWT.NONE);
        urlLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        urlLabel.setText("&Normal:");
        int port = InternalWebServer.getInstance().getWebServerPort();
        Text url = new Text(comp, SWT.READ_ONLY | SWT.BORDER);
        url.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        url.setText("http://localhost:" + port + "/zalteNexDesigner.html?" + title);

        // The empty label fills the first column of the two-column grid, so the button row sits
        // under the URL field.
        new Label(comp, SWT.NONE);
        Composite buttonPanel = new Composite(comp, SWT.NONE);
        buttonPanel.setLayout(new FlowLayout(2));
        Button launchDefaultBrowser = new Button(buttonPanel, SWT.NONE);
        launchDefaultBrowser.setText("  &Launch Default  ");
        launchDefaultBrowser.addListener(SWT.Selection, e -> {
            try {
                Desktop.getDesktop().browse(new URI(url.getText()));
            } catch (Exception e1) {
                Activator.openError(getShell(), "Launch Default Browser", "Failed to launch browser", e1);
            }
        });
        if (chromePath != null) {
            Button chrome = new Button(buttonPanel, SWT.NONE);
            chrome.setText("  C&hrome  ");
            chrome.addListener(SWT.Selection, e -> launchBrowser(chromePath, url.getText()));
        }
        if (chromeCanaryPath != null) {
            Button chromeCanary = new Button(buttonPanel, SWT.NONE);
            chromeCanary.setText("  Chrome C&anary  ");
            chromeCanary.addListener(SWT.Selection, e -> launchBrowser(chromeCanaryPath, url.getText()));
        }
        if (edgePath != null) {
            Button edge = new Button(buttonPanel, SWT.NONE);
            edge.setText("  &Edge  ");
            edge.addListener(SWT.Selection, e -> launchEdge(url.getText()));
        }
        if (firefoxPath != null) {
            Button firefox = new Button(buttonPanel, SWT.NONE);
            firefox.setText("  &Firefox  ");
            firefox.addListener(SWT.Selection, e -> launchBrowser(firefoxPath, url.getText()));
        }
        if (safariPath != null) {
            Button safari = new Button(buttonPanel, SWT.NONE);
            safari.setText("  &Safari  ");
            safari.addListener(SWT.Selection, e -> launchBrowser(safariPath, url.getText()));
        }
        Button copyUrl = new Button(buttonPanel, SWT.NONE);
        copyUrl.setText("  &Copy link  ");
        copyUrl.addListener(SWT.Selection, e -> Utilities.setClipboard(url.getText()));

        int securePort = InternalWebServer.getInstance().getSecureWebServerPort();
        // The secure URL row is added only when a secure port is configured, that is, when the
        // port is greater than 0.
        if (securePort > 0) {
            GridData secureLabelData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
            secureLabelData.verticalIndent = 20;
            Label secureUrlLabel = new Label(comp, SWT.NONE);
            secureUrlLabel.setLayoutData(secureLabelData);
            secureUrlLabel.setText("&Secure:");
            GridData secureTextData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            secureTextData.verticalIndent = 20;
            Text secureUrl = new Text(comp, SWT.READ_ONLY | SWT.BORDER);
            secureUrl.setLayoutData(secureTextData);
            secureUrl.setText("https://localhost:" + securePort + "/zalteNexDesigner.html?" + title);

            new Label(comp, SWT.NONE);
            Composite secureButtonPanel = new Composite(comp, SWT.NONE);
            secureButtonPanel.setLayout(new FlowLayout(2));
            Button launchDefaultBrowser2 = new Button(secureButtonPanel, SWT.NONE);
            launchDefaultBrowser2.setText("  &Launch Default  ");
            launchDefaultBrowser2.addListener(SWT.Selection, e -> {
                try {
                    Desktop.getDesktop().browse(new URI(secureUrl.getText()));
                } catch (Exception e1) {
                    Activator.openError(getShell(), "Launch Default Browser", "Failed to launch browser", e1);
                }
            });
            if (chromePath != null) {
                Button chrome2 = new Button(secureButtonPanel, SWT.NONE);
                chrome2.setText("  C&hrome  ");
                chrome2.addListener(SWT.Selection, e -> launchBrowser(chromePath, secureUrl.getText()));
            }
            if (chromeCanaryPath != null) {
                Button chromeCanary2 = new Button(secureButtonPanel, SWT.NONE);
                chromeCanary2.setText("  Chrome C&anary  ");
                chromeCanary2.addListener(SWT.Selection, e -> launchBrowser(chromeCanaryPath, secureUrl.getText()));
            }
            if (edgePath != null) {
                Button edge2 = new Button(secureButtonPanel, SWT.NONE);
                edge2.setText("  &Edge  ");
                edge2.addListener(SWT.Selection, e -> launchEdge(secureUrl.getText()));
            }
            if (firefoxPath != null) {
                Button firefox2 = new Button(secureButtonPanel, SWT.NONE);
                firefox2.setText("  &Firefox  ");
                firefox2.addListener(SWT.Selection, e -> launchBrowser(firefoxPath, secureUrl.getText()));
            }
            if (safariPath != null) {
                Button safari2 = new Button(secureButtonPanel, SWT.NONE);
                safari2.setText("  &Safari  ");
                safari2.addListener(SWT.Selection, e -> launchBrowser(safariPath, secureUrl.getText()));
            }
            Button copy2 = new Button(secureButtonPanel, SWT.NONE);
            // The mnemonic differs from the plain row's "&Copy link" because both rows live in the
            // same dialog area.
            copy2.setText("  C&opy link  ");
            copy2.addListener(SWT.Selection, e -> Utilities.setClipboard(secureUrl.getText()));
        }

        GridData stateLabelData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        stateLabelData.verticalIndent = 20;
        Label label1 = new Label(comp, SWT.NONE);
        label1.setLayoutData(stateLabelData);
        label1.setText("State:");
        stateLabel = new Label(comp, SWT.NONE);
        GridData stateData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        stateData.verticalIndent = 20;
        stateLabel.setLayoutData(stateData);

        new Label(comp, SWT.NONE);

        GridData disconnectButtonData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        // Pause reuses this width so the two buttons line up.
        int buttonWidth = disconnectButtonData.widthHint = appUI.cx(100);

        disconnectButton = new Button(comp, SWT.NONE);
        disconnectButton.setLayoutData(disconnectButtonData);
        disconnectButton.setText("&Disconnect");
        disconnectButton.addListener(SWT.Selection, e -> {
            disposeClientEditor();
            updateState();
        });

        new Label(comp, SWT.NONE);
        GridData pauseButtonData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        pauseButtonData.widthHint = buttonWidth;

        pauseButton = new Button(comp, SWT.NONE);
        pauseButton.setLayoutData(pauseButtonData);
        pauseButton.setText("&Pause");
        pauseButton.addListener(SWT.Selection, e -> {
            suspendClientEditor();
            updateState();
        });

        // This sets the initial button and label state before any client connects.
        updateState();

        return comp;
    }

    private void launchBrowser(String exePath, String url) {
        try {
            if (SystemConfig.isWindows) {
                new ProcessBuilder(exePath, url).start();
            } else if (SystemConfig.isMac) {
                // On macOS the path is handed to "open -a" rather than run directly.
                new ProcessBuilder("open", "-a", exePath, url).start();
            } else {
                // Any platform other than Windows or macOS always ends in the error dialog below.
                throw new IOException("Cannot launch browser under Linux yet");
            }
        } catch (IOException e) {
            Activator.openError(getShell(), "Error launching browser", "Failed to launch browser.", e);
        }
    }

    private void launchEdge(String url) {
        if (SystemConfig.isWindows) {
            try {
                // In the 'cmd.exe' shell these characters have special meaning and must be escaped:
                //   &  | Compound    | Run first command, and then the second command
                //   |  | Pipe        | The output of the first command becomes the input of the second
                //   *  | Wildcard    | Any string in file names, extensions
                //   ^  | Escape      | The character following ^ is output without being specially interpreted
                url = url.replace("&", "^&").replace("|", "^|").replace("*", "^*");
                // The path is run with the cmd-style arguments "/c start", so the URL passes
                // through a shell. That is why the characters above are escaped first.
                new ProcessBuilder(edgePath, "/c", "start", "microsoft-edge:" + url).start();
            } catch (IOException e) {
                Activator.openError(getShell(), "Error launching browser", "Failed to launch browser.", e);
            }
        } else {
            // Outside Windows, Edge is launched like any other browser.
            launchBrowser(edgePath, url);
        }
    }

    private void updateState() {
        Display display = Display.getDefault();
        // Callers may run off the UI thread. The update is then re-posted asynchronously, because
        // SWT widgets may only be touched on the display thread.
        if (display.getThread() != Thread.currentThread()) {
            display.asyncExec(() -> updateState());
            return;
        }
        // The buttons exist only when the launch panel was built with a title. Otherwise, or once
        // they are disposed, there is nothing to update. pauseButton and stateLabel are created
        // together with disconnectButton.
        if (disconnectButton == null || disconnectButton.isDisposed()) return;
        ClientSideEditor c = getClientEditor();
        boolean clientConnected = (c != null);
        // Pause is enabled only for a connected client that is not already paused. Disconnect
        // stays enabled while paused.
        boolean clientPaused = (clientConnected && c.isPaused());
        disconnectButton.setEnabled(clientConnected);
        pauseButton.setEnabled(clientConnected && !clientPaused);
        stateLabel.setText(clientPaused ? "Paused" : clientConnected ? "Connected" : "Not connected");
    }

    /**
     * Create preview panel
     *
     * @param parent
     *            the parent
     * @return the composite
     */
    private Composite createBrowserPanel(Composite parent) {
        Composite overlay = browserParent = new Composite(parent, SWT.NONE);
        overlay.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        overlay.setLayout(new OverlayLayout());

        // The helper returns either a Browser or a fallback composite. Only a Browser gets the
        // JavaScript functions bound below.
        Composite browserComposite = SWTHelper.createBrowserOrCompositeForFailure(overlay, appUI.widgetBackground);
        bindBrowserFunctions(browserComposite);
        return browserComposite;
    }

    private void bindBrowserFunctions(Composite browserComposite) {
        // With a fallback composite, browser stays null and no editor page is opened.
        if (browserComposite instanceof Browser) {
            final Display display = browserComposite.getDisplay();
            browser = (Browser) browserComposite;

            // Allow JavaScript to invoke Eclipse service functions

            new BrowserFunction(browser, "EclipseLog") {
                @Override
                public Object function(Object[] args) {
                    // JavaScript numbers arrive as Double. The level is truncated toward zero, so
                    // 2.7 becomes 2.
                    if ((args.length == 2) && (args[0] instanceof Double) && (args[1] instanceof String)) {
                        Double level = (Double) (args[0]);
                        String msg = (String) (args[1]);
                        ClientSideEditor.log(level.intValue(), msg);
                    } else {
                        ILog.WARNING(PanelEditor.class, "Invalid parameters to EclipseLog function");
                    }
                    return null;
                }
            };

            new BrowserFunction(browser, "EclipseSend") {
                @Override
                public Object function(Object[] args) {
                    if ((args.length == 1) && (args[0] instanceof String)) {
                        String tx = (String) (args[0]);
                        // While the workbench is closing, incoming transactions are dropped
                        // silently.
                        if (!Workbench.getInstance().isClosing()) {
                            // The page talks to the newest editor, so it becomes the current one
                            // before the transaction is handed over.
                            clientEditor = activeClientEditor;
                            try {
                                byte[] tx_bytes;
                                int tx_len = tx.length();
                                if (tx_len != 0) {
                                    // Each char carries one byte of the transaction
                                    tx_bytes = new byte[tx_len];
                                    for (int x = tx_len; x-- > 0;)
                                        tx_bytes[x] = (byte) (tx.charAt(x));
                                    ClientSideEditor c = getClientEditor();
                                    if (c != null) c.receiveTransaction(tx_bytes);
                                } else {
                                    ILog.SEVERE(getClass(), "Received a zero-length transaction from JavaScript in 'EclipseSend'");
                                }
                            } catch (Throwable e) {
                                ILog.SEVERE(PanelEditor.class, "Failed EclipseSend", e);
                            }
                        }
                    } else {
                        ILog.WARNING(PanelEditor.class, "Invalid parameters to EclipseSend function");
                    }
                    return null;
                }
            };

            new BrowserFunction(browser, "EclipseOffsetCursor") {
                @Override
                public Object function(Object[] args) {
                    // The offsets are relative to the current pointer position and are truncated
                    // toward zero, so -1.5 moves by -1.
                    if ((args.length == 2) && (args[0] instanceof Double) && (args[1] instanceof Double)) {
                        Double xOffset = (Double) (args[0]);
                        Double yOffset = (Double) (args[1]);
                        try {
                            // The pointer is not moved once the display is disposed or the
                            // workbench is shutting down.
                            if (!display.isDisposed() && !Workbench.getInstance().isClosing()) {
                                Point cursor = display.getCursorLocation();
                                display.setCursorLocation(cursor.x + xOffset.intValue(), cursor.y + yOffset.intValue());
                            }
                        } catch (Throwable e) {
                            ILog.SEVERE(PanelEditor.class, "Failed EclipseOffsetCursor", e);
                        }
                    } else {
                        ILog.WARNING(PanelEditor.class, "Invalid parameters to EclipseOffsetCursor function");
                    }
                    return null;
                }
            };

            new BrowserFunction(browser, "EclipseStarted") {
                @Override
                public Object function(Object[] args) {
                    if (!Workbench.getInstance().isClosing()) {
                        try {
                            if (args.length > 0 && args[0] instanceof String) {
                                String documentMode = (String) args[0];
                                String userAgent = (args.length > 1 && args[1] instanceof String) ? (String) args[1] : "<unknown>";
                                if (SWTHelper.isUsingMSIE()) {
                                    try {
                                        int last = documentMode.length() - 1;
                                        // Surrounding double quotes are stripped only when the
                                        // string has at least 3 chars. For example "\"11\""
                                        // becomes "11", while "\"\"" is left as is.
                                        if (last > 1 && documentMode.charAt(0) == '"' && documentMode.charAt(last) == '"')
                                            documentMode = documentMode.substring(1, last);
                                        // A non-numeric mode throws and is swallowed below. The
                                        // user agent is then logged without a mode.
                                        int mode = Integer.parseInt(documentMode);
                                        // Modes below 11 are logged as severe and are not appended
                                        // to the user agent.
                                        if (mode < 11)
                                            ILog.SEVERE(PanelEditor.class, "MSIE document mode = " + mode + ", less than Microsoft Internet Explorer 11!");
                                        else userAgent += ", MSIE document mode = " + mode;
                                    } catch (Throwable e) { /* no numeric document mode */ }
                                } else {
                                    String browserType;
                                    switch (SWTHelper.getBrowserType()) {
                                        case 0:
                                            browserType = "not tested yet";
                                            break;
                                        case 1:
                                            browserType = "Default";
                                            break;
                                        case 2:
                                            browserType = "Microsoft Edge";
                                            break;
                                        case 3:
                                            browserType = "WebKit";
                                            break;
                                        default:
                                            browserType = "UNKNOWN";
                                            break;
                                    }
                                    userAgent = "[type=" + browserType + "] : " + userAgent;
                                }

                                // activeTitle is static, so the user agent is logged only when it
                                // differs from the last one logged by any editor instance.
                                if (!userAgent.equals(activeTitle)) {
                                    activeTitle = userAgent;
                                    ILog.INFO(PanelEditor.class, "Browser user agent = " + userAgent);
                                }
                            }

                            // This is set even when no user-agent string was passed, and it stops
                            // the navigateTo retry loop.
                            browserStarted = true;

                            clientEditor = activeClientEditor;

                            // A warning is logged only when more than one load attempt was needed.
                            if (browserLoadAttempts > 1)
                                ILog.WARNING(PanelEditor.class, "EclipseStarted invoked successfully from JS: browserLoadAttempt = " + browserLoadAttempts);
                        } catch (Throwable e) {
                            ILog.SEVERE(PanelEditor.class, "Failed EclipseStarted", e);
                        }
                    }
                    return null;
                }
            };

            openEditorPage();
        }
    }

    private void openEditorPage() {
        if (browser == null) return;
        // The previous current editor is disposed before a fresh one replaces it as
        // activeClientEditor.
        if (clientEditor != null) clientEditor.dispose();
        final ClientSideEditor newEditor = activeClientEditor = new ClientSideEditor(this, null, false);
        // Without a title no page is loaded. The failure text is shown instead, and the new editor
        // becomes both current and active without being started.
        if (title == null) {
            browser.setText("<html><body><p style='font:bold 20px sans-serif'>" + HTMLUtilities.escapeString(reportWebServerFailure(), false));
            clientEditor = newEditor;
            activeClientEditor = newEditor;
            return;
        }
        loadProgressListener = new ProgressAdapter() {
            @Override
            public void completed(ProgressEvent event) {
                // The listener removes itself on the first completed load, so later page loads in
                // the same browser do not start another editor.
                browser.removeProgressListener(this);
                // If the editor now in use has already started, the new one is not swapped in or
                // started.
                if (clientEditor != null && clientEditor.isStarted()) return;
                clientEditor = newEditor;
                newEditor.start();
                if (browserLoadAttempts > 1)
                    ILog.WARNING(PanelEditor.class, "Browser client has connected: browserStarted = " + browserStarted + ", browserLoadAttempt = " + browserLoadAttempts);
            }
        };

        String url = "http://localhost:" + InternalWebServer.getInstance().getWebServerPort() + "/zalteNexDesigner.html";
        if (devMode)
            url += "?Dev";

        // Both flags are reset before navigating. A leftover true browserStarted would make
        // navigateTo return at once and never load the page.
        browserStarted = false;
        browserLoadAttempts = 0;
        // Pre-incrementing the id makes every pending retry timer from a previous navigation
        // stale.
        navigateTo(url, ++navigationId);
    }

    /**
     * Loads the URL and retries every 6 seconds, up to 10 attempts, until the page signals EclipseStarted.
     */
    private void navigateTo(final String url, final int id) {
        // Bails out for a disposed browser, a superseded navigation or a page that already
        // signalled. Every openEditorPage call bumps navigationId, so timers left over from an
        // earlier load see a different id and stop here.
        if (browser == null || browser.isDisposed() || id != navigationId || browserStarted) return;
        // The same listener is re-added on each retry. Removing it first keeps it registered once,
        // so completed() cannot run twice for one load.
        if (loadProgressListener != null) browser.removeProgressListener(loadProgressListener);
        browser.addProgressListener(loadProgressListener);
        browser.setUrl(url);
        // The counter rises after setUrl. The tenth call therefore still loads the page but
        // schedules no further retry: setUrl runs at most 10 times, 6 s apart, about 54 s before
        // giving up.
        if (++browserLoadAttempts >= 10) {
            ILog.WARNING(PanelEditor.class, "Browser did not signal EclipseStarted after 10 setUrl attempt(s): " + url);
            return;
        }
        if (browserLoadAttempts > 1)
            ILog.WARNING(PanelEditor.class, "Browser load URL (" + url + "): browserLoadAttempt = " + browserLoadAttempts);
        // The timer runs on the UI thread 6000 ms later. The guard is repeated because
        // EclipseStarted or a new navigation may have happened meanwhile.
        browser.getDisplay().timerExec(6000, () -> {
            if (browser == null || browser.isDisposed() || id != navigationId || browserStarted) return;
            ILog.WARNING(PanelEditor.class, "Browser EclipseStarted not seen in 6000ms - retrying setUrl (attempt " + (browserLoadAttempts + 1) + ")");
            navigateTo(url, id);
        });
    }
}
