/*
 * Runs the first-start license gate and the setup wizard behind it. The static show() asks
 * DesignerLicenseGate whether the gate applies. runLicenseGate then polls decisions built from
 * consistent license snapshots and acts on each one, and every step writes any exit instruction
 * into one shared StringBuilder. openRegistrationDialog builds a SetupWizard inside a blocking
 * WizardDialog, and the constructor starts a thread that collects hardware identifications, which
 * registration later waits for through hardwareLock. Finish runs on a separate thread behind a
 * UIFeedBack dialog: server configuration, then license registration, then module project
 * creation, now or deferred. A small helper also keeps a busy indicator placed beside a control.
 */
package com.zaltenex.setup;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.Startup;
import com.zaltenex.project.NewModuleProjectWizardStartup;
import com.zaltenex.project.NewModuleProjectWizardStartupPage1;
import com.zaltenex.project.NewModuleProjectWizardStartupPage2;
import com.zaltenex.server.NewServerConfigWizard;
import com.zaltenex.server.ServerConfigFile;
import com.zaltenex.server.config.EditorLetsEncryptDomain;
import com.zaltenex.server.config.EditorServerSettings;
import com.zaltenex.server.launch.DevelServerLaunchConfigurationTab;
import com.zaltenex.swt.WizardDialog;
import com.zaltenex.webserver.Preference;
import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.license.DesignerLicenseGate;
import com.galvedor.license.HardwareIdentication;
import com.galvedor.license.IDesignerLicenseSystem;
import com.galvedor.license.ProfilePicture;
import com.galvedor.license.ValidateReply;
import com.galvedor.license.v2.LicenseDocument;
import com.galvedor.os.HardwareInfo;
import com.galvedor.prop.Atom;
import com.galvedor.security.GenerateKeystore;
import com.galvedor.swt.SWTHelper;
import com.galvedor.virtual.VirtualThreads;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * One instance per opened dialog, and it is only built by openRegistrationDialog. Its flags
 * startPage.accountRequired, startPage.createProject, the account page's offline and connected
 * state, and the project page's useTextTables decide page order, whether Finish is enabled and
 * what finishing does.
 */
public class SetupWizard extends Wizard 
{
    /** TRUE in development mode. */
    public static final boolean DEBUG_ALWAYS_OK = SystemConfig.isDevelopmentMode;
    /** TRUE if development mode. */
    final static boolean developmentMode = SystemConfig.isDevelopmentMode;
    
    /**
     * Monitor for the handshake with the hardware thread, which sets hardwareReady under it and
     * calls notifyAll, while waitForHardware waits on it.
     */
    private final Object hardwareLock = new Object();
    /**
     * Set to true once the hardware thread ends, whether collection worked or failed, so it tells
     * waiters only that the attempt is over.
     */
    private boolean hardwareReady;
    /**
     * Written by the hardware thread when collection throws; a non-null value makes
     * waitForHardware return false and, outside modal mode, adds a hardware failure line to the
     * exit instruction.
     */
    private Throwable hardwareError;
    /** TRUE if canceling the wizard exits zalteNex.*/
    private boolean exitOnCancel;
    
    // Dependencies
    final IDesignerLicenseSystem licenseSystem;
    
    /**
     * Stays null until openRegistrationDialog assigns it after create(); refreshButtons checks for
     * that, while goToNextPage and closeWizard expect it to be set.
     */
    WizardDialog dialog;
    /**
     * Set by runFinish once the server step succeeds, cleared again if project creation fails, and
     * set by closeWizard; after the dialog closes, openRegistrationDialog reads it to tell a
     * finish from a cancel.
     */
    private boolean finished;
    /**
     * Filled on the hardware thread, so it is only complete once waitForHardware has returned
     * true.
     */
    Map<String, String> hardwareProperties;
    /**
     * Keyed by each HardwareIdentication constant's name(); writes lock on the map itself, not on
     * hardwareLock.
     */
    final Map<String,String> hardwareIdentifications = new HashMap<>();
    
    // Constants
    final ApplicationUI applicationUI = ApplicationUI.getInstance();
    /**
     * 700 scaled through cx(), passed as the width of both project pages.
     */
    final int pageWidth = applicationUI.cx(700);
    
    // Images
    ImageDescriptor serverConfigImage;
    ImageDescriptor newUserImage;
    /**
     * This and newModuleImage are loaded only when exitOnCancel is false and stay null otherwise;
     * newUserImage is always loaded.
     */
    ImageDescriptor languagesImage;
    ImageDescriptor newModuleImage;
    
    // Pages
    StartPage startPage;
    UserPage userPage;
    ServerPage serverPage;
    /**
     * Both project pages stay null when exitOnCancel is true, which is why getNextPage,
     * getPreviousPage and canFinish test projectPage for null.
     */
    NewModuleProjectWizardStartupPage1 projectPage;
    NewModuleProjectWizardStartupPage2 projectTextsPage;
    
    /** The running license registration, if any. */
    LicenseRegistration registration;
    
    // Busy indicator shown next to a watched control.
    private ProgressIndicator progressIndicator;
    /**
     * The control the indicator belongs to; layoutProgress drops any deferred call whose control
     * no longer matches it.
     */
    private Control watchedControl;
    /**
     * Kept in a field so hideProgress can remove exactly the instance added for Move and Resize.
     */
    private Listener controlListener;
    /**
     * One shared instance, added to both the indicator and the watched control for Dispose, so
     * either one going away tears the indicator down.
     */
    private final Listener hideListener = e -> hideProgress();
    private final int indicatorGap = applicationUI.s10();
    /**
     * Half the property row height, with the width three times that; for example cyProperty 24
     * gives an indicator 12 high and 36 wide.
     */
    private final int indicatorHeight = applicationUI.cyProperty() / 2;
    private final int indicatorWidth = indicatorHeight * 3;

    /** 
     * Shows the license gate and the setup wizard, as required by the current license 
     * state and the {@link DesignerLicenseGate} policy, and returns the exit 
     * instruction.
     *
     * @param licenseSystem The license system to use, or {@code null}.
     * @return The exit instruction, or the empty string when the start may proceed.
     */
    public static String show(IDesignerLicenseSystem licenseSystem)
    {
        // One place decides whether the gate may run at all - see DesignerLicenseGate.
        String application = getApplicationName();
        // Evaluates to false when no license system is given, so no method is called on null.
        boolean licenseServerConfigured = licenseSystem != null && licenseSystem.isLicenseServerConfigured();
        // The gate runs only when this is true and a license system exists; every other start logs
        // the reason below and proceeds.
        boolean applies = DesignerLicenseGate.applies(licenseSystem != null, SystemConfig.isDevelopmentMode, SystemConfig.VERSION_BUILD, application, licenseServerConfigured);
        
        if (licenseSystem != null && applies)
        {
            // Shared by every gate step; it stays empty unless a step decides the start must end.
            StringBuilder exitInstruction = new StringBuilder();
            Display display = PlatformUI.getWorkbench().getDisplay();
            
            // Without a live workbench display nothing is shown and the empty buffer lets the
            // start proceed.
            if (display != null && !display.isDisposed())
            {
                runLicenseGate(display, licenseSystem, exitInstruction);
            }
            
            return exitInstruction.toString();
        }
        
        ILog.INFO(SetupWizard.class, "The license gate does not apply to this start of zalteNex: no license system, a reactor or test build, or a development build without a license server");
        return "";
    }
    
    /** Opens the registration wizard and waits for it to close. */
    private static void showGateDialog(Display display, IDesignerLicenseSystem licenseSystem, StringBuilder exitInstruction)
    {
        // preOpen and preClose bracket the dialog, and the finally block calls preClose even if
        // opening the dialog throws.
        licenseSystem.preOpen();
        try
        {
            // syncExec blocks this thread until the dialog, opened with block-on-open, is closed;
            // modal false means a cancel writes a "Registration was canceled" message rather than
            // *LOGOFF*.
            display.syncExec(() -> openRegistrationDialog(Activator.getSomeShell(), licenseSystem, exitInstruction, false));
        }
        finally
        {
            licenseSystem.preClose();
        }
    }
    
    /** The application id of this start. */
    private static String getApplicationName()
    {
        // Reads the bundle context property first and falls back to the system property; the
        // result is null when neither is set.
        Bundle bundle = FrameworkUtil.getBundle(SetupWizard.class);
        BundleContext bundleContext = bundle != null ? bundle.getBundleContext() : null;
        String application = bundleContext != null ? bundleContext.getProperty("eclipse.application") : null;
        
        return application != null ? application : System.getProperty("eclipse.application");
    }
    
    /**
     * Runs the gate by acting on the {@link DesignerLicenseGate} decisions, deciding
     * anew after each dialog that does not end the start.
     */
    private static void runLicenseGate(Display display, IDesignerLicenseSystem licenseSystem, StringBuilder exitInstruction)
    {
        // Passed to each decide() call so the gate can tell the first check from a re-check after
        // a dialog.
        boolean afterDialog = false;
        
        for (;;)
        {
            // awaitDecision never returns WAIT, so the switch only sees actions that end the loop
            // or show something.
            DesignerLicenseGate.Decision decision = awaitDecision(licenseSystem, afterDialog);
            String message = decision.message();
            
            ILog.INFO(SetupWizard.class, "License gate: " + decision.action() + (message != null ? ": " + message : ""));
            
            switch (decision.action())
            {
            // Nothing more than the log line above.
            case NOTE:
                return;
            
            case BANNER:
                showBanner(display, message);
                return;
            
            case WARN:
                // Asynchronous, so the start goes on without waiting for the user to close the
                // warning.
                Activator.messageBoxAsync("IIZI License", message, SWT.ICON_WARNING | SWT.OK);
                return;
            
            case OFFER:
                boolean[] accept = new boolean[1];
                // The one-element array carries the answer out of the UI-thread lambda.
                display.syncExec(() -> accept[0] = askRegister(Activator.getSomeShell(), licenseSystem, exitInstruction));
                
                if (accept[0])
                {
                    showGateDialog(display, licenseSystem, exitInstruction);
                    // Clears whatever the dialog wrote, so a registration cancelled after an
                    // optional offer never ends the start.
                    exitInstruction.setLength(0);
                }
                
                // The loop decides again whether the user accepted or declined, now with
                // afterDialog set.
                afterDialog = true;
                continue;
            
            case WIZARD:
                showGateDialog(display, licenseSystem, exitInstruction);
                
                // A non-empty buffer means the wizard was cancelled or hardware collection failed,
                // which ends the gate; otherwise the state is decided again.
                if (exitInstruction.length() > 0)
                {
                    return;
                }
                
                afterDialog = true;
                continue;
            
            case LOCK:
                // The lock message becomes the exit instruction that show() returns.
                exitInstruction.append(message);
                return;
            
            case PROCEED:
            // Also reached by any action not listed above, and the start then proceeds.
            default:
                return;
            }
        }
    }
    
    /** Waits until the gate has something to show, or the patience runs out. */
    private static DesignerLicenseGate.Decision awaitDecision(IDesignerLicenseSystem licenseSystem, boolean afterDialog)
    {
        // Allows 8 seconds of waiting; after that each poll passes expired as true to decide().
        long deadline = System.currentTimeMillis() + 8000L;
        
        for (;;)
        {
            boolean expired = System.currentTimeMillis() >= deadline;
            DesignerLicenseGate.Decision decision = DesignerLicenseGate.decide(collectFacts(licenseSystem), afterDialog, expired);
            
            if (decision.action() != DesignerLicenseGate.Action.WAIT)
            {
                return decision;
            }
            
            try
            {
                // Re-checks every 250 ms, about 32 polls before the deadline passes.
                Thread.sleep(250L);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the waiting at once, because the next poll passes expired as
                // true; the interrupt flag is not restored.
                deadline = 0;
            }
        }
    }
    
    /** One consistent snapshot of the state behind the decision. */
    static DesignerLicenseGate.Facts collectFacts(IDesignerLicenseSystem licenseSystem)
    {
        /*
         * Retry until the license document did not change while validating, so the
         * reply belongs to the document it is returned with.
         */
        for (;;)
        {
            // Taken before validating so the reply can be checked against the same document
            // afterwards.
            LicenseDocument document = licenseSystem.getLicenseDocument();
            ValidateReply reply = licenseSystem.validate();
            
            // An identity comparison: if another thread swapped the document during validate(),
            // the snapshot is retaken.
            if (document == licenseSystem.getLicenseDocument())
            {
                // Every fact is read right after the check, with the current time included, so
                // decide() sees one moment in time.
                return DesignerLicenseGate.Facts.of(reply, document, licenseSystem.getAppDeveloperID() != null, licenseSystem.isLicenseServerConfigured(), licenseSystem.isLicenseServerVerifiable(), licenseSystem.getTrialStarted(), licenseSystem.getTrialDuration(), licenseSystem.getTrialExtension(), System.currentTimeMillis());
            }
        }
    }
    
    /** Shows the decision's message as a discreet balloon and expects nothing back. */
    private static void showBanner(Display display, String message)
    {
        // Posted asynchronously, so the shell may be gone by the time it runs, hence the check
        // below.
        display.asyncExec(() -> {
            Shell shell = Activator.getSomeShell();
            
            if (shell == null || shell.isDisposed())
            {
                return;
            }
            
            ToolTip banner = new ToolTip(shell, SWT.BALLOON | SWT.ICON_INFORMATION);
            
            banner.setText("IIZI License");
            banner.setMessage(message);
            banner.setAutoHide(true);
            
            Rectangle bounds = shell.getBounds();
            int offset = ApplicationUI.getInstance().s20();
            // Anchors the balloon twice s20 in from the shell's bottom-right corner; for example
            // s20 of 20 on bounds (0,0,1000,800) gives (960,760).
            banner.setLocation(bounds.x + bounds.width - (offset + offset), bounds.y + bounds.height - (offset + offset));
            banner.setVisible(true);
        });
    }
    
    /** Asks whether zalteNex should start the registration process now. */
    private static boolean askRegister(Shell shell, IDesignerLicenseSystem licenseSystem, StringBuilder exitInstruction)
    {
        // The user can register now or close this message and do it later.
        boolean registerNow = MessageDialog.openQuestion(shell
                , "Register Installation"
                , "Your installation is not registered.\n\n"
                + "If you register now, you will either:\n\n"
                + " - get a new IIZI Developer ID,\n"
                + " - retrieve your existing IIZI Developer ID from your email address, or\n"
                + " - get the IIZI Developer Group ID you are a part of.\n\n"
                + "Do you wish to do this now?");
        
        if (registerNow)
        {
            if (developmentMode) ILog.INFO(SetupWizard.class, "Register later...");
        }
        
        return registerNow;
    }
    
    /** Waits for the hardware information job to finish. */
    boolean waitForHardware() 
    {
        synchronized (hardwareLock)
        {
            // A single wait with the interrupt swallowed; the return below reflects whatever state
            // holds when the thread wakes.
            if (!hardwareReady) 
            {
                try 
                {
                    hardwareLock.wait();
                } 
                catch (InterruptedException e) 
                {
                    // Ignore
                }
            }
            
            // True only when collection has ended and nothing was thrown.
            return hardwareReady && hardwareError == null;
        }
    }
    
    /**
     * Runs the registration wizard from the already running installation wizard.
     *
     * @param shell         The shell to open the wizard from.
     * @param licenseSystem The license system to register with.
     * @return The exit instruction, or {@code null} on success.
     */
    static String runRegistrationDialog(Shell shell, IDesignerLicenseSystem licenseSystem)
    {
        StringBuilder exitInstruction = new StringBuilder();
        
        // Opened in modal mode, so a cancel yields *LOGOFF* and a hardware failure is not reported
        // here.
        openRegistrationDialog(shell, licenseSystem, exitInstruction, true);
        
        // An empty buffer becomes null, so callers test for null rather than for an empty string.
        return exitInstruction.length() > 0 ? exitInstruction.toString() : null;
    }
    
    /** Opens the registration wizard. */
    private static void openRegistrationDialog(Shell shell, IDesignerLicenseSystem licenseSystem, StringBuilder exitInstruction, boolean modal)
    {
        // The modal flag doubles as exitOnCancel, so modal runs leave out the server-configuration
        // images and the project pages.
        SetupWizard setup = new SetupWizard(licenseSystem, modal);
        
        WizardDialog dialog = new WizardDialog(shell, setup, false) {
            @Override
            public int getShellStyle()
            {
                // PRIMARY_MODAL blocks input to the parent shell while the wizard is open.
                return SWT.RESIZE | SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.PRIMARY_MODAL;
            }
            
            @Override
            protected void constrainShellSize()
            {
                // Centers the dialog instead of the default size constraint.
                Activator.centerDialog(getShell());
            }
        };
        
        dialog.setBlockOnOpen(true);
        dialog.setHelpAvailable(false);
        dialog.create();
        dialog.getShell().setImage(ApplicationUI.getInstance().imageIizi);
        // Assigned before open() so pages can call refreshButtons and goToNextPage, and so
        // closeWizard can close the dialog.
        setup.dialog = dialog;
        SWTHelper.enableDialogMove(dialog.getShell());
        // Blocks until the dialog closes, because setBlockOnOpen(true) was called above.
        dialog.open();
        
        // finished is true only when runFinish completed or closeWizard ran; any other close
        // counts as a cancel.
        if (setup.finished)
        {
            // Outside modal mode a finished wizard whose hardware collection failed still adds an
            // exit instruction, separated by a newline from earlier text.
            if (setup.hardwareError != null && !modal)
            {
                if (exitInstruction.length() > 0) exitInstruction.append('\n');
                
                exitInstruction.append("Failed retrieving hardware information" + getEnforcementNote());
            }
            
            return;
        }
        
        // User has canceled, abort
        if (modal)
        {
            // The *LOGOFF* marker is returned to runRegistrationDialog's caller.
            exitInstruction.append("*LOGOFF*");
        }
        else
        {
            exitInstruction.append("Registration was canceled" + getEnforcementNote());
        }
    }
    
    /**
     * The consequence of an unregistered start, or the empty string when the license
     * is not enforced.
     */
    private static String getEnforcementNote()
    {
        // The suffix is appended to cancel and hardware messages, so those messages say more only
        // when enforcing.
        return DesignerLicenseGate.isEnforcing() ? ", all IIZI functions will be disabled" : "";
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public void dispose()
    {
        super.dispose();
    }
    
    private void closeWizard() 
    {
        // Set before closing so openRegistrationDialog treats this close as a finish and
        // performCancel returns true without asking.
        finished = true;
        dialog.close();
        dispose();
    }
    
    /**
     * Constructor.
     * 
     * @param licenseSystem The license system to use.
     * @param exitOnCancel  {@code true} if canceling exits zalteNex; the server configuration and project pages are then left out.
     */
    private SetupWizard(IDesignerLicenseSystem licenseSystem, boolean exitOnCancel)
    {
        // Dependencies
        this.licenseSystem = licenseSystem;
        // Configuration
        this.exitOnCancel = exitOnCancel;
        // State
        this.hardwareReady = false;
        // The hardware thread starts first, so collection runs while the user fills in the pages.
        this.hardwareError = null;
        
        // Collect hardware properties, once.
        VirtualThreads.getVirtualThreads().startThread(() -> {
            try 
            {
                // Populate
                hardwareProperties = HardwareInfo.getInstance().getProperties();
                
                // A failure in any constant stops the remaining ones and is recorded in
                // hardwareError.
                for (HardwareIdentication hi : HardwareIdentication.values()) 
                {
                    synchronized (hardwareIdentifications) 
                    {
                        hardwareIdentifications.put(hi.name(), hi.getIdentification());
                    }
                }
            } 
            catch (Throwable e) 
            {
                hardwareError = e;
                ILog.SEVERE("Failed getting hardware licensing information", e);
            }
            
            // Reached on success and on failure, so waiters are always woken.
            synchronized (hardwareLock) 
            {
                hardwareReady = true; // Also set on failure, so that waiters wake up.
                hardwareLock.notifyAll();
            }
        }, "HardwareIdentifier", 3);
        
        // Images
        String wizardTitle = "Getting Started with IIZI";
        setWindowTitle(wizardTitle);
        ImageRegistry imageRegistry = ImageRegistry.getInstance();
        ImageDescriptor startPageImage = imageRegistry.get("large/iizi_run.png");
        this.newUserImage = imageRegistry.get("large/new_user.png");
        
        // Server and project images are loaded only for the full, non-modal wizard.
        if (!exitOnCancel)
        {
            this.serverConfigImage = imageRegistry.get("large/server_config.png");
            this.languagesImage = imageRegistry.get("large/languages.png");
            this.newModuleImage = imageRegistry.get("large/new_iizi_module.png");
        }
        
        setDefaultPageImageDescriptor(startPageImage);
        // Pages
        startPage = new StartPage(this, wizardTitle, startPageImage, exitOnCancel);
        userPage = new UserPage(this, newUserImage);
        // Built in both modes, so addPages always has the first three pages.
        serverPage = new ServerPage(this, exitOnCancel);
        
        if (!exitOnCancel)
        {
            // The project page's callback calls finish(true, false): runFinish then skips project
            // creation, and on success closeWizard closes the dialog itself.
            projectPage = new NewModuleProjectWizardStartupPage1(pageWidth, () -> {
                // Finish right away
                finish(true, false);
            });
            projectTextsPage = new NewModuleProjectWizardStartupPage2(projectPage, pageWidth, "texts");
        }
    }
    
    /**
     * Updates the dialog's buttons, if the dialog is set.
     */
    void refreshButtons()
    {
        // Does nothing until openRegistrationDialog has assigned the dialog.
        if (dialog != null) 
        {
            dialog.updateButtons();
        }
    }
    
    /**
     * Help method for other pages to move to the next page.
     */
    void goToNextPage(boolean finishIfEnabled) 
    {
        // The next page is always computed as if leaving userPage, whatever page is shown; the
        // details are pushed to serverPage before the move.
        IWizardPage page = getNextPage(userPage);
        
        if (page != null) 
        {
            pushDetails();
            getContainer().showPage(page);
        } 
        else if (finishIfEnabled) 
        {
            // Reached only when no page follows userPage, so Finish runs directly.
            dialog.finishPressed();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void addPages() 
    {
        // Always add the first three pages.
        addPage(startPage);
        // Insertion order fixes the default next and previous order used by the super calls below.
        addPage(userPage);
        addPage(serverPage);
        
        if (!exitOnCancel)
        {
            addPage(projectPage);
            addPage(projectTextsPage);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public IWizardPage getNextPage(final IWizardPage page) 
    {
        // With an account required and the account page online, the default order leads to
        // serverPage; otherwise the server page is skipped and projectPage follows only when a
        // project is wanted, which is null in modal mode.
        if (page == userPage) 
        {
            // Get-started or offline mode?
            if (startPage.accountRequired && !userPage.accountPage.isOfflineMode()) 
            {
                // The server page follows the new account page.
                return super.getNextPage(page);
            } 
            else 
            {
                // Don't go to project page if we don't want to create a module.
                return startPage.createProject ? projectPage : null;
            }
        } 
        else if (projectPage != null && page == projectPage) 
        {
            // Stop at the first project page unless text tables are used.
            return !projectPage.useTextTables ? null : super.getNextPage(page);
        } 
        else if (page == serverPage) 
        {
            // Don't go to project page if we don't want to create a module.
            return startPage.createProject ? super.getNextPage(page) : null;
        }
        else
        {
            // Returns the default next page.
            return super.getNextPage(page);
        }
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public IWizardPage getPreviousPage(final IWizardPage page)
    {
        // Mirrors getNextPage: without a required account, or offline, back leads to userPage,
        // otherwise to serverPage through the default order.
        if (projectPage != null && page == projectPage)
        {
            return !startPage.accountRequired || userPage.accountPage.isOfflineMode() ? userPage : super.getPreviousPage(page);
        }
        
        // Let UserPage go to StartPage
        return super.getPreviousPage(page);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canFinish() 
    {
        // The start and user pages must always be complete before Finish is enabled.
        if (!startPage.isPageComplete() || !userPage.isPageComplete()) 
        {
            return false;
        } 
        else if (startPage.accountRequired && userPage.accountPage.connected && !serverPage.isPageComplete()) 
        {
            return false;
        }
        
        // Project pages are checked only when they exist and a project is wanted; the texts page
        // also needs useTextTables.
        if (projectPage != null && startPage.createProject) 
        {
            if (!projectPage.isPageComplete()) 
            {
                return false;
            }
            
            if (projectPage.useTextTables && !projectTextsPage.isPageComplete()) 
            {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Called when user clicks Cancel, also if finished successfully.
     */
    @Override
    public boolean performCancel()
    {
        // After a successful finish the dialog closes without any confirmation.
        if (finished)
        {
            return true;
        }
        
        // Ask user to confirm the cancellation.
        
        return MessageDialog.openConfirm(
                getShell(), 
                "Confirm Cancel", 
                (exitOnCancel) ? 
                        "If you cancel the Setup Wizard, zalteNex will exit.\n"
                        + "\n"
                        + "Are you sure that you wish to cancel the setup?" :
                        
                        (DesignerLicenseGate.isEnforcing()
                ? "If you cancel the setup wizard, zalteNex functions will be disabled.\n\n"
                : "If you cancel the setup wizard, zalteNex starts without a registration. This release observes the license only, so all IIZI functions stay enabled.\n\n")
                + "Are you sure that you wish to cancel the setup?");
    }
    
    /**
     * When user clicks Finish.
     */
    @Override
    public boolean performFinish()
    {
        // Passes true when no project is wanted, so runFinish skips project creation; when a
        // project is wanted, false makes runFinish create it or hand it to Startup.
        return finish(!startPage.createProject, true);
    }
    
    /**
     * Processes the finish of this wizard. Shows a UIFeedBack dialog.
     */
    private boolean finish(final boolean createProjectNow, final boolean proceed) 
    {
        Shell shell = getShell();
        
        // Show dialog
        UIFeedBack<String> uiFeedBack = new UIFeedBack<>(shell, "\0");
        // The "\0" given to the constructor is the value the identity checks below compare
        // against.
        uiFeedBack.createDialog(1, "IIZI Setup", "Completing setup process...");
        // Do finish and wait for completion of calling thread
        String result = uiFeedBack.processDialogBlocked(new Thread(() -> {
            // runFinish reports failures through setReturnCode on the same UIFeedBack.
            runFinish(uiFeedBack, createProjectNow);
        }, "FinishSetup"));
        
        // An identity match with the constructor's literal is taken as a cancel, and returning
        // false keeps the wizard open.
        if (result == "\0") 
        {
            // Canceled execution by user
            return false;
        } 
        else if (result == null) 
        {
            // Shut down setup. zalteNex should show up.
            if (!proceed && createProjectNow) closeWizard();
            
            return true;
        }
        
        if (result == "\0") 
        {
            result = "Operation canceled.";
        }
        
        // Any other string is shown as the error, and the wizard stays open for another attempt.
        MessageDialog.openError(shell, "Setup Wizard", result);
        return false;
    }
    
    /** Do the actual finish operation. */
    private void runFinish(UIFeedBack<String> uiFeedBack, boolean createProjectNow)
    {
        try 
        {
            // configureServer has already set the return code on failure, and finished stays
            // false.
            if (!configureServer(uiFeedBack)) 
            {
                return;
            }
            
            // Finished
            finished = true;
            
            // Create the module project here unless Startup accepts the creation task.
            if (!createProjectNow && !Startup.isStartingUp2(() -> createQuickstartProject())) 
            {
                try 
                {
                    NewModuleProjectWizardStartup.createModuleProject(uiFeedBack, projectPage, projectTextsPage);
                } 
                catch (CoreException e) 
                {
                    // A failed project creation undoes finished, and its message becomes the
                    // return code.
                    finished = false;
                    ILog.SEVERE(getClass(), "Failed project \"" + projectPage.getProjectName() + "\" creation", e);
                    uiFeedBack.setReturnCode(e.getMessage());
                }
            }
        } 
        finally 
        {
            // Disposed in every case, including the early return after a failed server step.
            uiFeedBack.dispose();
        }
    }
    
    /** Push license system data to the server page. */
    void pushDetails() 
    {
        // Copies the license system's current details and profile picture into serverPage's
        // fields.
        Map<String,String> details = licenseSystem.getDetails();
        ProfilePicture profilePicture = licenseSystem.getProfilePicture();
        serverPage.updateFrom(details, profilePicture);
    }
    
    /**
     * Passes the license system's connection state to the start page.
     */
    void refreshLicenseState()
    {
        // Called when the connection state changes, so the start page and the button states follow
        // it.
        startPage.setConnected(licenseSystem.isConnected());
        refreshButtons();
    }
    
    private void createQuickstartProject() 
    {
        // Runs as the task handed to Startup.isStartingUp2, so it takes a shell from Activator
        // rather than from the wizard.
        Shell shell = Activator.getSomeShell();
        // Uses null as its default here, so any non-null string other than the literal "\0" is
        // shown as an error.
        UIFeedBack<String> createNewModulesFeedBack = new UIFeedBack<>(shell, null);
        createNewModulesFeedBack.createDialog(1, "Create Quickstart Project", "Creating setup project...");
        String createResult = createNewModulesFeedBack.processDialogBlocked(new Thread(() -> {
            try 
            {
                NewModuleProjectWizardStartup.createModuleProject(createNewModulesFeedBack, projectPage, projectTextsPage);
            } 
            catch (CoreException e) 
            {
                createNewModulesFeedBack.setReturnCode("Failed creating setup project: " + e.getMessage());
            } 
            finally 
            {
                createNewModulesFeedBack.dispose();
            }
        }, "CreateNewQuickStartProject"));
        
        if (createResult != null && createResult != "\0") 
        {
            MessageDialog.openError(shell, "Create setup project error", createResult);
        }
    }
    
    /**
     * Configures the local server.
     */
    private boolean configureServer(UIFeedBack<String> uiFeedBack)
    {
        // In modal mode the whole server step is skipped and only registration runs.
        if (!exitOnCancel) 
        {
            // A Let's Encrypt domain is set up only with a required account, the web server
            // enabled and a connected account.
            boolean doNewLetsEncryptDomain = startPage.accountRequired && serverPage.webServerEnabled && userPage.accountPage.connected;
            File serverConfigFile = null;
            
            try 
            {
                // Create default server directory
                uiFeedBack.updateFeedBack("Creating default server directory...");
                File defaultServerDir = DevelServerLaunchConfigurationTab.getDefaultServerDirectory();
                File serverProps = new File(defaultServerDir, "config.iiziServer");
                // Assigned early so the error message below can name the file.
                serverConfigFile = serverProps;
                
                // An existing file is kept and loaded; a default one is written only when it is
                // missing.
                if (!serverProps.exists()) 
                {
                    NewServerConfigWizard.createDefault(serverProps);
                }
                
                uiFeedBack.updateFeedBack("Creating server configuration...");
                EditorServerSettings serverSettings = ServerConfigFile.loadFile(serverProps);
                
                if (doNewLetsEncryptDomain) 
                {
                    uiFeedBack.updateFeedBack("Configuring web server...");
                    final String domain = serverPage.domain;
                    
                    try 
                    {
                        // An existing domain entry is reused; a new one is added only when no
                        // property of that name exists, and otherwise nothing is applied.
                        EditorLetsEncryptDomain leDomain = serverSettings.getProp(domain, EditorLetsEncryptDomain.class);
                        
                        if (leDomain == null && !serverSettings.containsProp(domain)) 
                        {
                            leDomain = new EditorLetsEncryptDomain(Atom.get(domain));
                            serverSettings.addProp(leDomain);
                        }
                        
                        if (leDomain != null) 
                        {
                            serverPage.applyLetsEncrypt(leDomain);
                        }
                    } 
                    catch (IllegalArgumentException iae) 
                    {
                        // An invalid domain is logged at info level only, and the configuration is
                        // still saved.
                        ILog.INFO(getClass(), "Let's encrypt domain '" + domain + "' information could not be created: " + iae.getMessage(), serverProps, iae);
                    }
                }
                
                // Overwrites the file with the serialized settings; try-with-resources closes the
                // stream on error as well.
                try (FileOutputStream os = new FileOutputStream(serverProps)) 
                {
                    os.write(Activator.createInputData(serverSettings));
                }
            } 
            catch (Exception e) 
            {
                // Any failure ends the finish with the file path, or "<not set>", in the return
                // code.
                ILog.SEVERE(getClass(), "Server configuration failed processing", serverConfigFile, e);
                uiFeedBack.setReturnCode(
                        "Server configuration failed processing, file " + ((serverConfigFile != null) ? serverConfigFile.getAbsolutePath() : "<not set>") + ": " + e.getMessage());
                return false;
            }
            
            if (doNewLetsEncryptDomain) 
            {
                if (true) 
                {
                    // No certificate is created for the web server here.
                } 
                else 
                {
                    // Create self-signed certificate on the fly (go forward)
                    uiFeedBack.updateFeedBack("Creating self-signed certificate for web server...");
                    File workspaceRoot = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
                    File selfSignedCertificate = new File(workspaceRoot, ".zalteNex.self-signed-certificate.p12");
                    String selfSignedCertificatePath = selfSignedCertificate.getAbsolutePath();
                    
                    try 
                    {
                        ILog.INFO(getClass(), "Creating self-signed certificate in file " + selfSignedCertificatePath);
                        char[] password = "changeit".toCharArray();
                        KeyStore keyStore = GenerateKeystore.generateSelfSignedX509Certificate(serverPage.keyName, "iizi", password);
                        
                        try (FileOutputStream fos = new FileOutputStream(selfSignedCertificate)) 
                        {
                            keyStore.store(fos, password);
                        } 
                        
                        // Apply preference value
                        Preference preference = Preference.getInstance();
                        preference.keyStore = selfSignedCertificatePath;
                        preference.password = new String(password);
                        preference.saveToStore();
                    } 
                    catch (Exception e) 
                    {
                        // Failed creating self-signed certificate
                        String msg = "Failed creating self-signed certificate in file " + selfSignedCertificatePath + ": " + e.getMessage();
                        ILog.SEVERE(getClass(), msg);
                        uiFeedBack.setReturnCode("Self-signed certificate error: " + msg);
                        return false;
                    }
                }
            }
        }
        
        // The details are read before collectSettings runs, then handed to the registration.
        Map<String,String> details = licenseSystem.getDetails();
        // Take over the server page's settings before registering.
        serverPage.collectSettings();
        // -1 stands for a hardware failure; 0 covers offline completion and failed registration;
        // any other value comes from the registration. Only a negative value stops the finish, so
        // a failed registration goes on but leaves its message in the return code.
        int registerResult = registerLicenseUser(uiFeedBack, details);
        
        return registerResult >= 0;
    }
    
    /** Aborts the running registration attempt, if any. */
    void disposeRegistration()
    {
        // Copied and cleared before cancelling, so a second call finds nothing to cancel.
        LicenseRegistration current = registration;
        
        registration = null;
        
        if (current != null)
        {
            current.cancel();
        }
    }
    
    private int registerLicenseUser(UIFeedBack<String> uiFeedBack, Map<String,String> map)
    {
        uiFeedBack.updateFeedBack("Waiting for hardware information...");
        
        // Blocks the finish thread, not the UI thread, until the hardware thread is done.
        boolean hardwareOk = waitForHardware();
        
        if (!hardwareOk)
        {
            uiFeedBack.setReturnCode("Failed retrieving hardware information");
            return -1;
        }
        
        try 
        {
            String password = userPage.accountPage.getPassword();
            
            // A null password means offline mode: nothing is sent to the license system, and the
            // result is 0.
            if (password == null)
            {
                ILog.INFO(getClass(), "You have successfully completed the registration process offline, but do not forget to activate your installation within a few days...");
                return 0;
            }
            
            uiFeedBack.updateFeedBack("Registering user with License System...");
            
            // Held in the field while running, so disposeRegistration can cancel it.
            registration = new LicenseRegistration(this, password, map);
            
            int result = registration.register(uiFeedBack);
            String returnCode = uiFeedBack.getReturnCode();
            
            // Any return code left after register() turns into the failure message, with the
            // result forced to 0.
            if (returnCode != null)
            {
                ILog.WARNING(getClass(), "The user registration failed, reason: " + returnCode);
                uiFeedBack.setReturnCode("The user registration failed.\n\nReason: " + returnCode);
                result = 0;
            }
                
            if (developmentMode) ILog.INFO(SetupWizard.class, "< registerLicenseUser --> RC = " + result + " --> [" + returnCode + "]");
            
            return result;
        }
        finally
        {
            // Cleared in every case, so disposeRegistration never cancels a registration that has
            // already ended.
            registration = null;
        }
    }
    
    /**
     * Shows an indeterminate busy indicator next to {@code control}. Disposed
     * when the control is disposed.
     * 
     * @param control The control starting the operation.
     * @param tooltip Hint shown as the indicator's tool tip.
     */
    void showProgress(Control control, String tooltip)
    {
        // Only one indicator exists at a time; the previous one and its listeners are removed
        // first.
        hideProgress();
        
        Composite parent = control.getParent();
        GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
        gd.exclude = true; // Positioned manually, outside the layout.
        gd.widthHint = indicatorWidth;
        gd.heightHint = indicatorHeight;
        // The local copy lets deferred layout calls recognise an indicator that has since been
        // replaced.
        ProgressIndicator indicator = progressIndicator = new ProgressIndicator(parent);
        progressIndicator.setLayoutData(gd);
        progressIndicator.beginAnimatedTask();
        progressIndicator.setToolTipText(tooltip);
        progressIndicator.addListener(SWT.Dispose, hideListener);
        // Deferred with asyncExec so placement runs after the move or resize has been applied.
        controlListener = e -> Display.getDefault().asyncExec(() -> layoutProgress(control, indicator));
        control.addListener(SWT.Move, controlListener);
        control.addListener(SWT.Resize, controlListener);
        // Disposing the watched control tears down the indicator through the shared hideListener.
        control.addListener(SWT.Dispose, hideListener);
        watchedControl = control;
        // Places the indicator once right away; later moves and resizes go through the listener.
        layoutProgress(control, indicator);
    }
    
    /** Places the indicator right of the watched control, vertically centered. */
    private void layoutProgress(Control control, Control indicator)
    {
        // Skips deferred calls for disposed widgets or for an indicator that has since been
        // replaced.
        if (control.isDisposed() || indicator.isDisposed() || control != watchedControl || indicator != progressIndicator)
        {
            return;
        }
        
        Rectangle bounds = control.getBounds();
        // For example bounds (10,5,100,30), a gap of 10 and a height of 12 give x = 120 and y = 5
        // + (30 - 12) / 2 = 14.
        int x = bounds.x + bounds.width + indicatorGap;
        int y = bounds.y + (bounds.height- indicatorHeight) / 2;
        
        indicator.setBounds(x, y, indicatorWidth, indicatorHeight);
    }
    
    /** Disposes the busy indicator and detaches from the watched control. */
    void hideProgress()
    {
        // Every step tests for null and disposal, so repeated calls do nothing more.
        if (progressIndicator != null)
        {
            if (!progressIndicator.isDisposed())
            {
                progressIndicator.dispose();
            }
            
            progressIndicator = null;
        }
        
        if (watchedControl != null)
        {
            // Listeners are removed only from a live control, since a disposed one already dropped
            // them.
            if (!watchedControl.isDisposed())
            {
                watchedControl.removeListener(SWT.Move, controlListener);
                watchedControl.removeListener(SWT.Resize, controlListener);
                watchedControl.removeListener(SWT.Dispose, hideListener);
            }
            
            watchedControl = null;
        }
        
        controlListener = null;
    }
}
