package com.zaltenex;

import com.ibm.icu.text.NumberFormat;
import com.zaltenex.app.ApplicationDistributorPropertyPage;
import com.zaltenex.color.ColorEditor;
import com.zaltenex.comm.WebSocketServer;
import com.zaltenex.image.ImageDefinitionEditor;
import com.zaltenex.java.JavaManager;
import com.zaltenex.java.SyncState;
import com.zaltenex.java.classpath.IzClasspathContainer;
import com.zaltenex.panel.FontInfo;
import com.zaltenex.panel.PanelEditor;
import com.zaltenex.plugin.PluginManager;
import com.zaltenex.project.ModuleAppPropertyPage;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.project.ResourcePropertyPage;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.DesignerPropFactoryInterface;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PropExtender;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.push.PushPropertyPage;
import com.zaltenex.pwa.PWAPropertyPage;
import com.zaltenex.run.EditorRuntimeBuilderPropertyPage;
import com.zaltenex.run.IRuntimeBuilder;
import com.zaltenex.selector.SelectorEditor;
import com.zaltenex.server.ServerConfigView;
import com.zaltenex.server.monitor.EditorEndPointPropCnr;
import com.zaltenex.style.StyleEditor;
import com.zaltenex.text.KStringInfoProviderAdapter;
import com.zaltenex.text.TextTableEditor;
import com.zaltenex.translate.EditorTranslationEngine;
import com.zaltenex.vs.VirtualSpaceEditor;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.IFileURLResolver;
import com.galvedor.ILog;
import com.galvedor.IWebServiceEngine;
import com.galvedor.RunMode;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.Worker;
import com.galvedor.XMLUtilities;
import com.galvedor.jdbc.DerbyImpl;
import com.galvedor.jdbc.JDBCHelper;
import com.galvedor.jdbc.UpdateJDBCDriversDirectory;
import com.galvedor.jetty.ZalteNexInstances;
import com.galvedor.js.IGenericFileLocator;
import com.galvedor.js.JSFiles;
import com.galvedor.license.DesignerLicenseGate;
import com.galvedor.license.IDesignerLicenseSystem;
import com.galvedor.license.ILicenseCallback;
import com.galvedor.license.LicenseSystem;
import com.galvedor.os.ThreadDeadlockDetector;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropExtenderFactory;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.PushProps;
import com.galvedor.prop.SecretsContexts;
import com.galvedor.security.CertificateHelper;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.SystemApp;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.secrets.SecretsLifecycle;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.server.wsfile.WSFileProviderEngine;
import com.galvedor.swt.AWTEmbeddedCompositeResizer;
import com.galvedor.text.DefaultInfoHolder;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.IKStringInfoProviderHolder;
import com.galvedor.virtual.VirtualThreads;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchMessages;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleReference;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;
import org.osgi.util.tracker.ServiceTracker;
import org.w3c.dom.Document;

public class Activator extends AbstractUIPlugin implements IWebServiceEngine, IKStringInfoProviderHolder {

	protected static final long serialVersionUID = 730961593280475361L;

	static final IProduct product = null;

	public static final String PLUGIN_ID = "com.zaltenex";
	
	/** Debug flag for the Undo/Redo framework. */
	public static final boolean DEBUG_UNDO = false;
	
	/**
	 * Tells if the plugin has been stopped or failed to start.
	 */
	private static volatile boolean stopped = false;
	private static final Object startLock = new Object();
	
	public static final IResource[] NO_RESOURCES = new IResource[0];
	public static final GProp<?>[] EMPTY_GPROPS = new GProp<?>[0];
	
	private static Exception startupException;
	public static final PropFactory designerFactory;
	public static final PropMgr designerPropertyManager;
	private static final HashMap<String, String> clientClassNameMap;
	
	private static PropFactory serverPropertyFactory;
	private static HashMap<String, String> serverClassNameMap;

	
	/**
	 * All property editor setups for this plug-in.
	 */
	public static final PropertyEditorSetup setupPanel = new PropertyEditorSetup(
		ResourceBundle.getBundle(PanelEditor.class.getName(), Locale.ENGLISH));
	public static final PropertyEditorSetup setupSelector = new PropertyEditorSetup(
		ResourceBundle.getBundle(SelectorEditor.class.getName(), Locale.ENGLISH));
	public static final PropertyEditorSetup setupStyle = new PropertyEditorSetup(
		ResourceBundle.getBundle(StyleEditor.class.getName(), Locale.ENGLISH));
	public static final PropertyEditorSetup setupImage = new PropertyEditorSetup(
		ResourceBundle.getBundle(ImageDefinitionEditor.class.getName(), Locale.ENGLISH));
	public static final PropertyEditorSetup setupVS = new PropertyEditorSetup(
		ResourceBundle.getBundle(VirtualSpaceEditor.class.getName(), Locale.ENGLISH));
	public static final PropertyEditorSetup setupResource = new PropertyEditorSetup(
		ResourceBundle.getBundle(ResourcePropertyPage.class.getName(), Locale.ENGLISH));
	public static final PropertyEditorSetup setupTextTable = new PropertyEditorSetup(
		ResourceBundle.getBundle(TextTableEditor.class.getName(), Locale.ENGLISH));
	public static final PropertyEditorSetup setupModuleApp = new PropertyEditorSetup(
		ResourceBundle.getBundle(ModuleAppPropertyPage.class.getName(), Locale.ENGLISH));
	public static final PropertyEditorSetup setupServerConfig = new PropertyEditorSetup(
		ResourceBundle.getBundle(ServerConfigView.class.getName(), Locale.ENGLISH));
	public static final PropertyEditorSetup setupServerMonitor = new PropertyEditorSetup(
		ResourceBundle.getBundle(EditorEndPointPropCnr.class.getName(), Locale.ENGLISH));
	public static final PropertyEditorSetup setupAppDist = new PropertyEditorSetup(
		ResourceBundle.getBundle(ApplicationDistributorPropertyPage.class.getName(), Locale.ENGLISH));
	public static final PropertyEditorSetup setupPush = new PropertyEditorSetup(
		ResourceBundle.getBundle(PushPropertyPage.class.getName(), Locale.ENGLISH));
	public static final PropertyEditorSetup setupPWA = new PropertyEditorSetup(
		ResourceBundle.getBundle(PWAPropertyPage.class.getName(), Locale.ENGLISH));
	public static final PropertyEditorSetup setupColor = new PropertyEditorSetup(
		ResourceBundle.getBundle(ColorEditor.class.getName(), Locale.ENGLISH));
	public static final PropertyEditorSetup setupRuntimeBuilder = new PropertyEditorSetup(
		ResourceBundle.getBundle(EditorRuntimeBuilderPropertyPage.class.getName(), Locale.ENGLISH));
	public static final PropertyEditorSetup setupFont = new PropertyEditorSetup(
		ResourceBundle.getBundle("com.zaltenex.font.FontFile", Locale.ENGLISH));

	private static final HashMap<String, PropCnr> rootProperties = new HashMap<String, PropCnr>();
	
	
	private static IRuntimeBuilder runtimeBuilder;
	
	/**
	 * <code>null</code> while starting up, then the enabled state of the plugin.
	 */
	private static volatile Boolean enabled;

	private static final File userPrivateDirectory;
	private static final File zalteNexDirectory;
	private static final File configDirectory;
	private static final File jdbcDriversDirectory;
	private static final File dbDefaultDirectory;
	private static final File wsFileDirectory;
	private static final List<URL> coreClasspathEntries = PluginManager.getBundleClasspath(FrameworkUtil.getBundle(ServerShell.class));
	private static final List<URL> pluginClasspathEntries = PluginManager.getBundleClasspath(FrameworkUtil.getBundle(Activator.class));
	
	private static WSFileProviderEngine wsFileProviderEngine;

	private static volatile IDesignerLicenseSystem licenseSystem;
	private static final ILicenseCallback licenseCallback = new ILicenseCallback() {
			@Override
			public void onLicenseShutdown(String reason) {
				ILog.log(1, "<License System>", "The license system must shut down the zalteNex product, reason: " + reason);
				// Stopping the bundle is tried first; if it throws, the workbench is asked to
				// close again and again until close() returns true.
				try {
					BundleContext bc = getBundleContext();
					if (bc != null) {
						bc.getBundle().stop(); 
					}
				} catch (Throwable e) {
					ILog.log(1, "<License System>", "Failed shutting down zalteNex plugin");
					do {
						ILog.log(1, "<License System>", "Requesting closure of Eclipse platform");
					} while (!PlatformUI.getWorkbench().close());
				}
			}

			@Override
			public boolean isLicenseEnforced() {
				return DesignerLicenseGate.isEnforcing();
			}
	};

	private static boolean licenseInitStarted;
	private static volatile File licenseDirectory;

	private static volatile Activator instance;

	private static BundleContext bundleContext;
	
	private static WebSocketServer webSocketServer;
	
	private static Clipboard clipboard;


    private static boolean webServerStarted;

	private static final Object webServerLock = new Object();

	public static IFileURLResolver fileURLResolver = new IFileURLResolver() {
			@Override
			public File resolveURL(URL url) throws URISyntaxException, IOException {
				IPath path = IzClasspathContainer.pathFromURL(url);
				// Paths known to the classpath container are preferred; any other URL must be a
				// file URI, or toURI/new File throws.
				return (path != null ? path.toFile() : new File(url.toURI())).getCanonicalFile();
			}
	};

	/** State of the JDBC drivers copy: 0 = not started, 1 = running, 2 = done, -1 = failed or not possible. */
	private static volatile int jdbcDriversState;

	private static volatile Preferences configurationPreferences;

	private boolean databaseStarted;

	static {
		// The runnable is posted to the display thread asynchronously and only while the workbench
		// runs; when there is no workbench or the display is already disposed, it is dropped
		// without running. On the "main" thread, virtual-thread support is queried first.
		RunMode.setRunMode(RunMode.DESIGNER, runnable -> {
			String currentThreadName = Thread.currentThread().getName();
			if ("main".equals(currentThreadName)) {
				VirtualThreads.getVirtualThreads().areSupported();
			}
			
			if (PlatformUI.isWorkbenchRunning()) {
				Display display = Display.getDefault();
				if (display != null && !display.isDisposed()) {
					display.asyncExec(() -> {
						// Checked again inside the posted task because the display or workbench
						// may shut down between posting and running.
						if (!display.isDisposed() && PlatformUI.isWorkbenchRunning()) {
							try {
								runnable.run();
							} catch (Throwable e) {
								ILog.SEVERE(Activator.class, "Failed post processing", e);
							}
						}
					});
				}
			}
		});
		
		
		Console.installRedirector();
		
		// Development mode logs at level 3, otherwise 2; start() later sets level 3 in all cases.
		ILog.setLogLevel(SystemConfig.isDevelopmentMode ? 3 : 2);
		
		// Assign our default certificate this code signed certificate list.
		CertificateHelper.assignCertificateFromEclipseBundle(bundle -> {
			ClassLoader loader = bundle.getClassLoader();
			if (loader instanceof BundleReference) {
				Map<X509Certificate, List<X509Certificate>> signerCertificates = ((BundleReference) loader).getBundle().getSignerCertificates(Bundle.SIGNERS_ALL);
				if (signerCertificates != null && !signerCertificates.isEmpty()) {
					// Only the first signer's chain is used, and only when it holds at least two
					// certificates; a single self-standing certificate or no signer makes the
					// locator return null.
					List<X509Certificate> certList = signerCertificates.values().iterator().next();
					int n = certList.size();
					if (n >= 2) {
						return certList.toArray(new X509Certificate[n]);
					}
				}
			} else {
				ILog.SEVERE(Activator.class, "Eclipse ClassLoader is NOT BundleReference: " + loader.getClass());
			}
			return null;
		});
		
		
		JavaManager.getInstance();
		
		// Prepare the user authentication
		UserAuthentication.getInstance();
		
		
		// Create the user's private ".iizi" directory if needed
		userPrivateDirectory = Utilities.getCanonicalFile(new File(System.getProperty("user.home"), ".iizi"));
		// The user and zalteNex directories are required: failing to create one throws
		// InternalError, so the class cannot load.
		if (!userPrivateDirectory.isDirectory()) {
			try {
				Files.createDirectories(userPrivateDirectory.toPath());
			} catch (IOException | InvalidPathException e) {
				String errMsg = "Failed creating the IIZI user directory " + userPrivateDirectory;
				ILog.SEVERE(Activator.class, errMsg, e);
				throw new InternalError(errMsg, e);
			}
		}
		
		// Make sure the zalteNex user directory exists
		zalteNexDirectory = Utilities.getCanonicalFile(new File(userPrivateDirectory, PLUGIN_ID));
		if (!zalteNexDirectory.isDirectory()) {
			try {
				Files.createDirectory(zalteNexDirectory.toPath());
			} catch (IOException | InvalidPathException e) {
				String errMsg = "Failed creating the zalteNex user directory " + zalteNexDirectory;
				ILog.SEVERE(Activator.class, errMsg, e);
				throw new InternalError(errMsg, e);
			}
		}
		
		// Make sure the edge cache directory exists and is properly configured
		{
			try {
				// Unlike the other directories, a failure here is only logged and startup goes on.
				EdgeCacheDirectory.setUp(zalteNexDirectory);
			} catch (Throwable e) {
				ILog.SEVERE(Activator.class, "Failed initializing the MS Edge browser cache directory", e);
			}
		}
		
		// Make sure the zalteNex configuration directory exists
		configDirectory = new File(zalteNexDirectory, "config");
		if (!configDirectory.isDirectory()) {
			try {
				Files.createDirectories(configDirectory.toPath());
			} catch (IOException | InvalidPathException e) {
				String errMsg = "Failed creating the zalteNex configuration directory " + configDirectory;
				ILog.SEVERE(Activator.class, errMsg, e);
				throw new InternalError(errMsg, e);
			}
		}
		

		// Make sure the zalteNex JDBC drivers directory exists
		jdbcDriversDirectory = Utilities.getCanonicalFile(new File(userPrivateDirectory, "jdbc-drivers"));
		if (!jdbcDriversDirectory.isDirectory()) {
			try {
				Files.createDirectory(jdbcDriversDirectory.toPath());
			} catch (IOException | InvalidPathException e) {
				String errMsg = "Failed creating the zalteNex JDBC drivers directory " + jdbcDriversDirectory;
				ILog.SEVERE(Activator.class, errMsg, e);
				throw new InternalError(errMsg, e);
			}
		}

		// Make sure the zalteNex default databases directory exists
		dbDefaultDirectory = Utilities.getCanonicalFile(new File(userPrivateDirectory, "db"));
		if (!dbDefaultDirectory.isDirectory()) {
			try {
				Files.createDirectory(dbDefaultDirectory.toPath());
			} catch (IOException | InvalidPathException e) {
				String errMsg = "Failed creating the zalteNex databases directory " + dbDefaultDirectory;
				ILog.SEVERE(Activator.class, errMsg, e);
				throw new InternalError(errMsg, e);
			}
		}

		// Make sure the zalteNex web server file provider directory exists
		wsFileDirectory = Utilities.getCanonicalFile(new File(userPrivateDirectory, "wsFile"));
		if (!wsFileDirectory.isDirectory()) {
			try {
				Files.createDirectory(wsFileDirectory.toPath());
			} catch (IOException | InvalidPathException e) {
				String errMsg = "Failed creating the zalteNex web server file provider directory " + wsFileDirectory;
				ILog.SEVERE(Activator.class, errMsg, e);
				throw new InternalError(errMsg, e);
			}
		}

		// Resource file locator
		JSFiles.setFileLocator(new IGenericFileLocator() {
			@Override
			public File toFileURL(URL url) throws IOException, IllegalArgumentException {
				// Bundle URLs are converted to a local file URL first, then to a canonical file.
				return new Path(FileLocator.toFileURL(url).getFile()).toFile().getCanonicalFile();
			}
		});
		
		// Initialize the URN resolver
		ServerShell.getURNFactory();
		
		// Initialize the internal web server
		InternalWebServer.getInstance();
		
		// Start the scheduler job re-scheduler
		StartupJobRescheduler.start();
		
		ILog.INFO(Activator.class, "Initializing IIZI Properties Framework");
		AWTEmbeddedCompositeResizer.initialize();
		PropFactory.setDesignerInterface(new DesignerPropFactoryInterface()); // Setup the Designer interfaces per PropCnr class name
		PropExtenderFactory.register(PropExtender.class);
		ClassLoader cl = Activator.class.getClassLoader();
		designerFactory = new PropFactory(2, cl);
		try {
			designerFactory.loadPropDefinitions();
			designerFactory.registerPlugIn(PLUGIN_ID, cl.getResource("com/zaltenex/prop/schema/properties.xml"), null, null);
		} catch (IOException e) {
			// The error is kept for start() to rethrow, and the class name map and property
			// manager are still built so class loading completes.
			startupException = e;
			ILog.SEVERE(Activator.class, "Failed registering zalteNex Designer as Property Factory plug-in", e);
		}
		clientClassNameMap = designerFactory.createClientClassNameMap(true);
		designerPropertyManager = designerFactory.createPropertyManager(2, clientClassNameMap);
	}

	static {
		// Let the database utilities resolve file URLs.
		DBUtilities.setFileURLResolver(fileURLResolver);
		
		// Relies on the first static block having assigned jdbcDriversDirectory, so this block
		// must stay after it.
		File jdbcDirectory = jdbcDriversDirectory;
		if (jdbcDirectory.isDirectory()) {
			// Open a virtual thread
			VirtualThreads.getVirtualThreads().startThread(() -> {
				// Initialize JDBC drivers.
				
				jdbcDriversState = 1;
				File jdbcDriversDestination = null;
				try {
					jdbcDriversDestination = JDBCHelper.initialize(fileURLResolver);
					
					// Copy the driver classes.
					ILog.INFO(Activator.class, "Creating local copy of JDBC drivers directory \"" + jdbcDriversDestination + "\" in \"" + jdbcDirectory + "\"");

					UpdateJDBCDriversDirectory.copyJDBCDriversTo(jdbcDirectory, fileURLResolver);
					
					jdbcDriversState = 2;
					
					// Start the database if activator instance has been assigned
					Activator instance = Activator.getInstance();
					if (instance != null) {
						instance.startDatabase();
					}
				} catch (Throwable e) {
					jdbcDriversState = -1; // Done but a failure
					ILog.SEVERE(Activator.class, "Failed creating local copy of JDBC drivers directory \"" + jdbcDriversDestination + "\" in \"" + jdbcDirectory + "\": " + e.getMessage());
				}
			}, "InitDB", 8);
		} else {
			// -1 here also counts as finished, so startDatabaseIfReady never starts the database
			// when the drivers directory is missing.
			jdbcDriversState = -1; // Done - JDBC drivers directory not found
		}
	}
	
	/**
	 * Check if plugin is enabled but not necessarily fully started.
	 * @return <code>true</code> when the plugin is enabled.
	 */
	public static boolean isEnabled() {
		// A null state, still starting up, counts as not enabled.
		if (enabled != null && enabled.booleanValue()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Check if the plugin is still starting up, i.e. the enabled state is not yet assigned.
	 * @return <code>true</code> when starting up.
	 */
	public static boolean isStartingUp() {
		if (enabled == null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Assign the plugin enabled state. 
	 * At most it can be called once.
	 * 
	 * @param enabled - <code>true</code> to enable the plugin, otherwise <code>false</code> to disable it.
	 */
	public static void setEnabled(boolean enabled) {
		synchronized (Activator.class) {
			// Allowed only once; a second call throws, whichever value it passes.
			if (Activator.enabled != null) {
				throw new IllegalStateException("Already set enabled = " + Activator.enabled);
			}
			Activator.enabled = Boolean.valueOf(enabled);
		}
	}

	public static int checkEnabledOrStarting(Shell shell, IWizard wizard) {
		return checkEnabledOrStarting(shell, wizard, null);
	}
	
	/**
	 * Check if the plugin is turned on and display suitable message and dialog for the user if it is not.
	 * 
	 * @param shell - The shell.
	 * @param wizard - The wizard to dispose if the plugin is not enabled.
	 * @param runnable - A runnable to invoke if the plugin is not enabled, otherwise <code>null</code>.
	 *                   If <code>null</code>, the wizard is disposed and the shell is simply closed, if the plugin is not enabled.
	 * 
	 * @return <code> 1 </code> - enabled
	 *         <code> 0 </code> - disabled
	 *         <code>-1 </code> - starting
	 */
	public static int checkEnabledOrStarting(final Shell shell, final IWizard wizard, final Runnable runnable) {
		final int i;
		{
			// The volatile field is read once so the returned code and the dialog chosen agree.
			Boolean enabled = Activator.enabled;
			// Gives -1 while starting, 1 when enabled, 0 when disabled.
			i = enabled == null ? -1 : enabled.booleanValue() ? 1 : 0; 
		}
		// The "izEnabled" marker on the shell makes sure the dialog and the close or runnable
		// action happen only once per shell, however often this is called.
		if (i != 1 && shell.getData("izEnabled") == null) {
			// Turn into an async exec
			shell.setData("izEnabled", Boolean.TRUE);
			
			shell.getDisplay().asyncExec(() -> {
					if (i < 0) {
						MessageDialog.openInformation(shell, "Starting Up", "zalteNex is currently starting up.\n\n" + "Please retry this operation later."); //$NON-NLS-1$
					} else {
						MessageDialog.openError(shell, "zalteNex Disabled", "zalteNex is disabled.\n\n" + "This operation cannot be performed."); //$NON-NLS-1$
					}
					if (runnable != null) {
						runnable.run();
					} else {
						wizard.dispose();
						shell.close();
					}
			});
		}
		return i;
	}
	
	public static IRuntimeBuilder getRuntimeCreation() {
		return runtimeBuilder;
	}
	
	
	public static void setRuntimeCreation(IRuntimeBuilder runtimeBuilder) {
		Activator.runtimeBuilder = runtimeBuilder;
	}


	public static List<URL> getCoreClasspathEntries() {
		return coreClasspathEntries;
	}

	
	public static List<URL> getPluginClasspathEntries() {
		return pluginClasspathEntries;
	}
	
	

	
	public static File getUserPrivateDirectory() {
		return userPrivateDirectory;
	}


	/**
	 * Get the absolute canonical path to the zalteNex JDBC drivers directory.
	 * 
	 * @return The absolute canonical path to the zalteNex JDBC drivers directory,
	 * ~/.iizi/jdbc-drivers.
	 */
	public static File getJDBCDriversDir() {
		return jdbcDriversDirectory;
	}

	
	public File getDatabaseDirectoryCandidate() {
		IPreferenceStore store = getPreferenceStore();
		// The preference "db_dir" falls back to ~/.iizi/db. An empty value or a path that is not
		// an existing directory resets the preference to that default.
		File candidateDirectory = dbDefaultDirectory;
		store.setDefault("db_dir", candidateDirectory.getPath());
		String path = store.getString("db_dir");
		if (!path.isEmpty()) {
			File dir = new File(path);
			if (dir.isDirectory()) {
				return Utilities.getCanonicalFile(path);
			}
		}
		store.setToDefault("db_dir");
		return candidateDirectory;
	}

	
	public File getDatabaseDirectory() throws IOException {
		File databaseDirectory = getDatabaseDirectoryCandidate();
		
		// Only the directory itself is created here; a failure is logged and rethrown as
		// IOException.
		if (!databaseDirectory.isDirectory()) {
			try {
				Files.createDirectories(databaseDirectory.toPath());
			} catch (IOException | InvalidPathException e) {
				ILog.SEVERE(getClass(), "Failed creating internal database directory \"" + databaseDirectory + "\": " + e.getMessage());
				throw new IOException("Failed creating directory \"" + databaseDirectory + "\": " + e, e);
			}
		}
		return databaseDirectory;
	}
	
	IDesignerLicenseSystem loadLicenseSystem() {
		IDesignerLicenseSystem ls = licenseSystem;
		if (ls == null) {
			boolean licenseError = false;
			IWorkbench wb = PlatformUI.getWorkbench();
			// Returns without marking the load as started while the workbench is missing or
			// closing, so a later call can still try.
			if (wb == null || wb.isClosing()) {
				return licenseSystem;
			}
			
			// licenseInitStarted is set before any work and never cleared, so the license system
			// is loaded at most once per session. A failed attempt leaves licenseSystem null for
			// good, and later callers get null.
			synchronized (this) {
				if (licenseInitStarted) {
					return licenseSystem;
				}
				licenseInitStarted = true;
				ls = licenseSystem;
				if (ls == null) {
					ServerShell.updateWebServerRoot(null);
					
					LicenseSystem instance = LicenseSystem.getInstance();
					try {
						File licenseDirectory = Utilities.getCanonicalFile(new File(configDirectory, ".license"));
						if (!licenseDirectory.isDirectory()) {
							Files.createDirectories(licenseDirectory.toPath());
						}

						// Published before the license system initializes, so
						// addServerLaunchOptions can see the directory even when initialization
						// later fails.
						Activator.licenseDirectory = licenseDirectory;
						instance.prepare(this);
						
						ls = (IDesignerLicenseSystem)instance.getInstanceImplementation(instance, IDesignerLicenseSystem.class);
						configureLicenseSystem(ls, this, licenseDirectory);
					} catch (Throwable e) {
						String errMsg = "Failed loading license system, the zalteNex product cannot start: " + e.getMessage();
						if (SystemConfig.isDevelopmentMode) {
							ILog.SEVERE(getClass(), errMsg, e);
						} else {
							ILog.SEVERE(getClass(), errMsg);
						}
						licenseError = true;
					}
				}
			}
			// Logs a generic failure only when the load produced nothing and no exception was
			// logged, for example when another caller had already started the load.
			if (licenseSystem == null && !licenseError) {
				ILog.SEVERE(getClass(), "Failed loading license system, the zalteNex product cannot start");
			}
		}
		return licenseSystem;
	}
	
	private static void configureLicenseSystem(IDesignerLicenseSystem ls, Activator defaultCubeProvider, File licenseDirectory) throws Throwable {
		ls.assignCallback(licenseCallback);
		ls.initialize(Activator.getServerPropertyFactory(), defaultCubeProvider, 730961593280475361L, RunMode.class, licenseDirectory);
		// Assigned last, only after initialize returns, so a failing initialize leaves
		// licenseSystem null.
		licenseSystem = ls;
	}

	
	/**
	 * Add launch options to be used when starting the server.
	 * @param options - The list of the options to add to.
	 * @throws CoreException on failure to add launch options.
	 */
	public void addServerLaunchOptions(List<String> options) throws CoreException {
		// Write the plugin code signing certificates to a file.
		@SuppressWarnings("deprecation")
		X509Certificate[] certs = CertificateHelper.getCodeSigningCertificates(getClass());
		// Runs only after loadLicenseSystem has set licenseDirectory and when code-signing
		// certificates exist; otherwise no options are added.
		if (certs != null && licenseDirectory != null) {
			File certsFile = Utilities.getCanonicalFile(new File(licenseDirectory, ".codecerts"));
			try {
				CertificateHelper.writeCertificates(certsFile, certs);
			} catch (Exception e) {
				throw new CoreException(createErrorStatus("Failed creating certificates file", e));
			}
			// The option name and the file path are added as two separate list entries, in that
			// order.
			options.add("-#eclipsecertsdir#"); //$NON-NLS-1$
			options.add(certsFile.getPath());
		}
	}
	
	
	public static String getByteSize(long length) {
		return NLS.bind(IDEWorkbenchMessages.ResourceInfo_bytes, NumberFormat.getInstance().format(length));
	}
	
	public static void openURL(final Shell shell, String url) {
		final String help_url;
		// Anything not starting with "http", which also covers "https", is treated as a path on
		// the fixed help site.
		if (!url.startsWith("http")) {
			help_url = "https://support.example" + url;
		} else {
			help_url = url;
		}
		
		// syncExec blocks the caller until the browser call returns or the warning dialog closes.
		Display.getDefault().syncExec(() -> {
				try {
					PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URI(help_url).toURL());
				} catch (Exception e) {
					// Log exception and show dialog.
					ILog.WARNING(Activator.class, "Failed opening URL {} in an external browser", url);
					// Falls back to some workbench shell when none was given.
					MessageDialog.openWarning(shell != null ? shell : getSomeShell(), "Failed Opening Browser", "The URL " + url + " failed to be displayed.");
				}
		});
	}
	
	
	/**
	 * The constructor.
	 */
	public Activator() {
		// The instance registers itself as the web service configurator for proxy lookups as soon
		// as OSGi constructs it.
		RunMode.setWebServiceConfigurator(this);
	}
	
	@Override
	public void start(BundleContext context) throws Exception {
		try {
			super.start(context);
			
			ILog.setLogLevel(3);

			ILog.INFO(getClass(), "Starting zalteNex-" + SystemConfig.VERSION_BUILD + ", bundle " + context.getBundle().getSymbolicName());
			if (startupException != null) {
				ILog.SEVERE(Activator.class, "Failed starting bundle due to start-up exception from properties framework", startupException);
				// stopped is set and waiters are woken before throwing, so threads in
				// awaitInstance return null instead of blocking.
				synchronized (startLock) {
					stopped = true;
					startLock.notifyAll();
				}
				// startupException comes from the static initializer; the property framework
				// failure becomes visible only here, when the bundle starts.
				throw startupException;
			}
			
			ApplicationUI.initialize(getPreferenceStore(),
					spl -> Console.initTheme(spl)
			);
			
			SecretsLifecycle.installDesignerStore(designerFactory);
			
			try {
				SystemApp.loadApp(designerFactory, designerPropertyManager);
			} catch (PropException | IOException e) {
				ILog.SEVERE(Activator.class, "Failed loading the System application", e);
				// Same wake-up as above, so awaitInstance callers see the failed start.
				synchronized (startLock) {
					stopped = true;
					startLock.notifyAll();
				}
				throw e;
			}
			
			// Start the thread deadlock detector.
			ThreadDeadlockDetector.startDeadlockCheck();
			
			// instance is published under startLock with notifyAll so threads in awaitInstance
			// wake and receive it.
			synchronized (startLock) {
				stopped = false;
				instance = this;
				startLock.notifyAll();
			}
			
			WorkspaceProperties.initialize();
			
			// Covers the case where the JDBC driver copy finished before instance was assigned;
			// otherwise the copy thread starts the database itself.
			startDatabaseIfReady();
			
			FontInfo.initialize();
			
			// Initialize the translation engine.
			EditorTranslationEngine.initialize();
			
		} finally {
			// Assigned even when start fails, so the license callback and selectProxies still have
			// a context to use.
			bundleContext = context;
		}
	}

	private static BundleContext getBundleContext() {
		return bundleContext;
	}
	
	/**
	 * Start the Jetty web server integrated into IIZI Designer
	 */
	void startWebServer() {
		VirtualThreads.getVirtualThreads().startThread(() -> {
				try {
					// Clears the cached provider so the next request builds one with the web
					// server's new port and root.
					kStringInfoProvider = null; // Reset the default KString info provider
					
					webSocketServer = WebSocketServer.getInstance();
					// Wait until the worker is ready.
					{
						final Object workerWaitLock = new Object();
						// The lock is held across getWorker so that a callback running on another
						// thread cannot call notifyAll until this thread is already inside wait().
						synchronized (workerWaitLock) {
							WebSocketServer.getWorker(() -> {
									// Unlock the waiting thread (this thread)!
									synchronized (workerWaitLock) {
										workerWaitLock.notifyAll();
									}
							});
							workerWaitLock.wait();
						}
					}
					
					try {
						DefaultInfoHolder.setKStringInfoProviderHolder(this);
					} catch (Exception ignore) {
					}
				} catch (Throwable e) {
					// Log error and show dialog.
					String errMsg = "Could not start Jetty integrated web server: " + e.getMessage() + ".\n\n" + "Please make sure to configure the Web server ports in the Preferences.";
					ILog.SEVERE(Activator.class, "Cannot start Jetty integrated web server", e);
					Activator.messageBoxAsync("Web Server Error", errMsg, SWT.ICON_ERROR | SWT.OK);
				} finally {
					// Set in finally so that awaitWebServerStart returns even when the server
					// failed to start.
					synchronized (webServerLock) {
						webServerStarted = true;
						webServerLock.notifyAll();
					}
				}
		}, "StartWebServer");
	}
	
	void awaitWebServerStart() {
		synchronized (webServerLock) {
			// Returns at once when the start has already finished; otherwise waits for a single
			// notification, from startWebServer or from stop(). An interrupt also ends the wait.
			if (!webServerStarted) {
				synchronized (webServerLock) {
					try {
						webServerLock.wait();
					} catch (InterruptedException ie) {
					}
				}
			}
		}
	}

	
	/**
	 * Get if the plugin has been stopped or failed to start.
	 *
	 * @return <code>true</code> if the plugin is stopped.
	 */
	public static boolean isStopped() {
		return stopped;
	}
	
	@Override
	public void stop(BundleContext context) throws Exception {
		// Marked stopped first so awaitInstance waiters return null before any cleanup begins.
		synchronized (startLock) {
			stopped = true;
			startLock.notifyAll();
		}
		// The license system is disposed before other services shut down.
		IDesignerLicenseSystem ls = licenseSystem;
		if (ls != null) {
			ls.dispose();
		}
		// Stop the scheduler job re-scheduler
		StartupJobRescheduler.stop();

		ILog.INFO(getClass(), "Stopping Bundle " + context.getBundle().getSymbolicName());
		
		SyncState.stop();

		try {
			LicenseSystem licenseInstance = LicenseSystem.getInstance();
			if (licenseInstance != null) {
				licenseInstance.cleanUp();
			}
			
			stopDatabase();

			if (webSocketServer != null) {
				webSocketServer.dispose();
			}
			
			// Guarded by the same lock selectProxies uses when it creates the tracker.
			synchronized (noProxyData) {
				if (proxyServiceTracker != null) {
					proxyServiceTracker.close();
					proxyServiceTracker = null;
				}
			}
			
			FontInfo.shutdown();
			
			// Clean up after ourselves to avoid memory leaks
			WorkspaceProperties.dispose();
			ProjectManager.getInstance().dispose();
			
			SecretsLifecycle.dispose();
			
			// Stop the thread deadlock detector.
			ThreadDeadlockDetector.stopDeadlockCheck();
			
			ApplicationUI.dispose();

			Console.markStopped();
		} finally {
			// Cleared in finally so getInstance and getStateLocationFile return null even when a
			// cleanup step threw; super.stop always runs.
			bundleContext = null;
			
			instance = null;

			Preferences pref = configurationPreferences;
			if (pref != null) {
				try {
					pref.flush();
				} catch (BackingStoreException e) {
					ILog.SEVERE(Activator.class, "Failed saving global zalteNex prefrences", e);
				}
			}
			super.stop(context);
		}
		
		// Wakes any thread still blocked in awaitWebServerStart.
		synchronized (webServerLock) {
		    webServerLock.notifyAll();
		}
		
	}

	
	/**
	 * Get one of the pool of IO worker threads using the asynchronous NIO classes
	 * to service work units (requests) and return data.
	 *
	 * @return The IO worker.
	 * @throws IOException on failure creating the IO worker.
	 */
	public static Worker getWorker() throws IOException {
		try {
			// Errors are logged against Worker and then rethrown to the caller.
			return WebSocketServer.getWorker(null);
		} catch (IOException ioe) {
			ILog.SEVERE(Worker.class, "Failed creating NIO worker", ioe);
			throw ioe;
		}
	}

	
	/**
	 * Create a designer property manager. This property manager is used for
	 * properties displaying and checking if these has changed.
	 *
	 * @return The designer property manager.
	 */
	public static PropMgr createDesignerPropMgr() {
		return designerFactory.createPropertyManager(1, clientClassNameMap);
	}
	
	
	/**
	 * Create a server property manager.
	 * This property manager is used for properties displaying
	 * and checking if these has changed.
	 *
	 * @param clientClassNameMap - <code>true</code> to use the server class name map,
	 *                             <code>false</code> for none.
	 *
	 * @return The server property manager.
	 */
	public static PropMgr createServerPropMgr(boolean clientClassNameMap) {
		// Passing false gives the manager no class name map at all.
		return getServerPropertyFactory().createPropertyManager(1,
			clientClassNameMap ? serverClassNameMap : null);
	}

	
	/**
	 * Create a server property factory.
	 *
	 * @return The server property factory.
	 * @throws IOException on failure to load the property factory.
	 */
	public static PropFactory createNewServerPropertyFactory() throws IOException {
		// A new, independent factory is built on every call; getServerPropertyFactory keeps its
		// own shared one.
		PropFactory serverPropertyFactory = new PropFactory(1, Activator.class.getClassLoader());
		serverPropertyFactory.loadPropDefinitions();
		return serverPropertyFactory;
	}
	
	
	public static PropFactory getServerPropertyFactory() {
		// clientClassNameMap is final, so it serves as a stable lock for the lazy server factory.
		synchronized(clientClassNameMap) {
			if (serverPropertyFactory == null) {
				try {
					serverPropertyFactory = createNewServerPropertyFactory();
					// The server factory shares the designer's client class name map instead of
					// building its own.
					serverClassNameMap = clientClassNameMap;
				} catch (Throwable e) {
					ILog.SEVERE(Activator.class, "Failed creation of Server Property Factory", e);
					// On failure nothing is cached and null is returned, so the next call tries
					// again.
					return null;
				}
			}
		}
		return serverPropertyFactory;
	}
	
	public static boolean registerRootProperty(String id, PropCnr root) {
		if (!root.isPropRoot()) {
			throw new IllegalArgumentException("Not a property root: " + root);
		}
		// A second registration under the same id replaces the first and returns false, after
		// logging a warning.
		PropCnr registeredRoot = rootProperties.put(id, root); 
		if (registeredRoot != null) {
			ILog.WARNING(Activator.class, "registerRootProperty: already registered", id, registeredRoot);
		}
		return registeredRoot == null;
	}
	
	
	public static PropCnr getRootProperty(String id) {
		return rootProperties.get(id);
	}
	
	
	public static boolean unregisterRootProperty(String id, PropCnr root) {
		if (!root.isPropRoot()) {
			throw new IllegalArgumentException("Not a property root: " + root);
		}
		// Removes whatever is registered under id, even when it is a different instance from root;
		// that case still returns true with a warning.
		PropCnr registeredRoot = rootProperties.remove(id); 
		if (registeredRoot == null) {
			ILog.WARNING(Activator.class, "unregisterRootProperty: not found", id, root);
			return false;
		}
		if (registeredRoot != root) {
			ILog.WARNING(Activator.class, "unregisterRootProperty: removed, but not same instance",
				id,
				"removed registered root instance = " + registeredRoot,
				"instance to remove = " + root);
		}
		return true;
	}
	
	public static File getStateLocationFile(String filePath) {
		Activator instance = Activator.instance;
		// Null before start() has assigned instance or after stop(); a null filePath returns the
		// state directory itself.
		if (instance == null) {
			return null;
		} else {
			IPath stateLocation = instance.getStateLocation();
			if (stateLocation == null) {
				return null;
			}
			File stateLocationFile = Utilities.getCanonicalFile(stateLocation.makeAbsolute().toFile());
			return filePath != null ? new File(stateLocationFile, filePath) : stateLocationFile;
		}
	}
	
	
	/**
	 * Will return the shell of the active workbench window, or else the
	 * active shell of the workbench display.
	 * <p>
	 * This method should in general be called from the SWT display thread.
	 * 
	 * @return The shell, or <code>null</code> if none.
	 */
	public static Shell getSomeShell() {
		Shell shell = null;
		IWorkbench wb = PlatformUI.getWorkbench();
		if (wb != null) {
			IWorkbenchWindow win = wb.getActiveWorkbenchWindow();
			// Falls back to the display's active shell when no workbench window is active; it can
			// still be null.
			shell = win != null ? win.getShell() : wb.getDisplay().getActiveShell();
		}
		return shell;
	}
	
	public static void messageBoxAsync(final String msgTitle, final String msgText, final int msgStyle) {
		final Display display = Display.getDefault();
		display.asyncExec(() -> {
				messageBox(null, msgTitle, msgText, msgStyle);
		});
	}
	
	public static int messageBox(String msgTitle, String msgText, int msgStyle) {
		return messageBox(null, msgTitle, msgText, msgStyle);
	}

	/**
	 * Present a message box visual component in the best detected shell (especially for pop-up dialogs).
	 * @param shell - The suggested shell for the message box.
	 * @param msgTitle - The message title presented.
	 * @param msgText - The message text presented.
	 * @param msgStyle - The message box style (depending on presentation (pop-up) or not).
	 * The shell will be retrieved here as well, if <code>shell</code> is <code>null</code>.
	 * @return A bit-mask designating the next user activity.
	 */
	public static int messageBox(Shell shell, String msgTitle, String msgText, int msgStyle) {
		MessageBox mbox;
		if (shell == null) {
			shell = getSomeShell();
		}
		mbox = new MessageBox(shell, msgStyle);
		mbox.setMessage(msgText);
		mbox.setText(msgTitle);
		int val = mbox.open();
		return val;
	}
	
	
	/* Invoke a message box in correct SWT thread */
	public static int threadMessageBox(String msgTitle, String msgText, final int msgStyle) {
		return threadMessageBox(null, msgTitle, msgText, msgStyle);
	}
	
	
	/**
	 * Present a message box visual component in the best detected shell, in the correct SWT thread.
	 * @param shell - The suggested shell for the message box.
	 * @param msgTitle - The message title presented.
	 * @param msgText - The message text presented.
	 * @param msgStyle - The message box style (depending on presentation (pop-up) or not).
	 * The shell will be retrieved here as well, if <code>shell</code> is <code>null</code>.
	 * @return A bit-mask designating the next user activity.
	 */
	public static int threadMessageBox(Shell shell, String msgTitle, String msgText, int msgStyle) {
		Display display = PlatformUI.getWorkbench().getDisplay();
		// Calling syncExec from the display thread is avoided by opening the box inline.
		if (display.getThread() == Thread.currentThread()) {
			// Present inline when already in the display thread.
			return messageBox(shell, msgTitle, msgText, msgStyle);
		} else {
			// The one-element array carries the result out of the lambda, because syncExec blocks
			// until the dialog closes.
			final int[] rc = new int[1];
			final Shell shell_ = shell;
			display.syncExec(
					() -> {
							rc[0] = messageBox(shell_, msgTitle, msgText, msgStyle);
					});
			return rc[0];
		}
	}
	
	public static void openError(String title, CoreException e) {
		openError(null, title, e.getStatus());
	}
	
	public static void openError(String title, String message) {
		openError(null, title, message, null);
	}
	
	public static void openError(Shell shell, String title, CoreException e) {
		openError(shell, title, e.getStatus());
	}
	
	public static void openError(String title, IStatus status) {
		openError(null, title, status);
	}
	
	public static void openError(String title, String message, Throwable exception) {
		openError(null, title, message, exception);
	}
	
	public static void openError(Shell shell, String title, String message) {
		openError(shell, title, message, null);
	}
	
	public static void openError(Shell shell, String title, String message, Throwable exception) {
		if (exception == null) {
			openError(shell, title, createErrorStatus(message));
		} else {
			// A CoreException's own status is shown as it is; any other exception is wrapped in an
			// error status with message and exception.
			if (exception instanceof CoreException) {
				openError(shell, title, ((CoreException)exception).getStatus());
			} else {
				openExceptionDetailsError(shell, title, createErrorStatus(message, exception));
			}
		}
	}
	
	
	public static void openError(final Shell shell, final String title, final IStatus status) {
		// Statuses below WARNING, and null, are ignored without showing anything.
		if (status == null || status.getSeverity() < IStatus.WARNING) {
			return;
		}
		Runnable openError = () -> {
			Shell shell_ = shell != null ? shell : getSomeShell();
			IStatus status_ = status;
			// A multi-status with exactly one child is unwrapped so the dialog shows that child
			// directly.
			if (status.isMultiStatus()) {
				IStatus[] children = status.getChildren();
				if (children.length == 1) {
					status_ = children[0];
				}
			}
			ErrorDialog.openError(shell_, title, null, status_, IStatus.WARNING | IStatus.ERROR);
		};
		Display display;
		if ((display = PlatformUI.getWorkbench().getDisplay()).getThread() == Thread.currentThread()) {
			// Present inline when already in the display thread.
			openError.run();
		} else {
			display.syncExec(openError);
		}
	}
	
	
	public static void openExceptionDetailsError(final Shell shell, final String title, final IStatus status) {
		if (status == null || status.getSeverity() < IStatus.WARNING) {
			return;
		}
		Runnable openError = () -> {
			Shell shell_ = shell != null ? shell : getSomeShell();
			IStatus status_ = status;
			if (status.isMultiStatus()) {
				IStatus[] children = status.getChildren();
				if (children.length == 1) {
					status_ = children[0];
				}
			}
			ExceptionDetailsErrorDialog.openError(shell_, title, null, status_, IStatus.WARNING | IStatus.ERROR);
		};
		Display display;
		if ((display = PlatformUI.getWorkbench().getDisplay()).getThread() == Thread.currentThread()) {
			// Present inline when already in the display thread.
			openError.run();
		} else {
			display.syncExec(openError);
		}
	}
	
	/* Invoke a message box in correct SWT thread */
	public static int errorMessageBox(Shell shell, String title, String message, final CoreException ce) {
		return statusMessageBox(shell, title, message, ce.getStatus());
	}
	
	
	/* Invoke a message box in correct SWT thread */
	public static int statusMessageBox(Shell shell, String title, String message, final IStatus status) {
		final Shell shell_ = shell;
		final String title_ = title;
		final String message_ = message;
	    int[] rc = new int[1];
	    // A null shell is resolved when the dialog opens, on the display thread.
	    Runnable openError = () -> rc[0] = ErrorDialog.openError(shell_ != null ? shell_ : getSomeShell(), title_, message_, status);
		Display display;
		if ((display = PlatformUI.getWorkbench().getDisplay()).getThread() == Thread.currentThread()) {
			// Present inline when already in the display thread.
			openError.run();
		} else {
			display.syncExec(openError);
		}
		return rc[0];
	}

	
	/**
	 * Get the Activator instance.
	 *
	 * @return The Activator (extends AbstractUIPlugin) instance.
	 */
	public static Activator getInstance() {
		return instance;
	}
	
	
	/**
	 * Wait for the Activator to have started and return the instance.
	 *
	 * @return The activator instance or <code>null</code> if the plugin
	 * is stopped.
	 */
	static Activator awaitInstance() {
		synchronized (startLock) {
			// Waits until start publishes instance; returns null once stopped is set, including
			// after a failed start. Interrupts are ignored and the wait goes on.
			while (!stopped) {
				Activator instance;
				if ((instance = Activator.instance) != null) {
					return instance;
				}
				try {
					startLock.wait();
				} catch (InterruptedException ie) {
				}
			}
			return null;
		}
	}
	
	
    /** Proxy service meant to be obtained from the service tracker. */
    private static volatile IProxyService proxyService;
    
    /** Proxy service tracker. */
    private static ServiceTracker proxyServiceTracker;
	private static final IProxyData[] noProxyData = new IProxyData[0];
	
	private static boolean proxyWarningLogged;

	private IKStringInfoProvider kStringInfoProvider;

    
    /**
     * Select proxy data for the URI using the IProxyData service.
     *
     * @param uri - The URI.
     *
     * @return The selected proxies for that URI.
     */
	private static IProxyData[] selectProxies(URI uri) {
    	IProxyService service = proxyService;
    	// The tracker is created lazily on the first proxy lookup and closed in stop().
    	if (service == null && bundleContext != null) {
	        synchronized (noProxyData) {
	        	service = proxyService;
	        	// Once the "no proxy service" warning has been logged, the service is never looked
	        	// up again, and later calls use no proxies.
	        	if (service == null && bundleContext != null && !proxyWarningLogged) {
		            // Get the service from OSGi.
		            try {
		            	ServiceTracker proxyServiceTracker;
		            	if ((proxyServiceTracker = Activator.proxyServiceTracker) == null) {
			                proxyServiceTracker = new ServiceTracker(bundleContext, IProxyService.class.getName(), null);
			                proxyServiceTracker.open();
			                Activator.proxyServiceTracker = proxyServiceTracker;
		            	}
		                // Caches the service in the volatile field so later calls skip the lock.
		                service = (proxyService = (IProxyService)proxyServiceTracker.getService());
		                if (service == null && !proxyWarningLogged) {
			                proxyWarningLogged = true; // Log the warning only once
		                	ILog.WARNING(Activator.class, "Failed getting the Eclipse Proxy Service from the service tracker: proxy is perhaps not configured for this machine");
		                }			            
		            } catch (Throwable e) {
		                ILog.SEVERE(Activator.class, "getProxy failed", e);
		            }
	        	}
	        }
    	}
        // Without a service the shared empty array is returned, meaning a direct connection.
        return service != null ? service.select(uri) : noProxyData;
    }
	
	
	
	/**
	 * Get proxy for URL, by using the IProxyService API.
	 */
	@Override
	public java.net.Proxy getProxy(URL url) {
       try {
            IProxyData[] datas = selectProxies(url.toURI());
            if (datas.length > 0) {
            	// Only the first proxy proposed for the URI is used.
            	IProxyData data = datas[0];
            	java.net.Proxy.Type type;
            	int port;
            	switch(data.getType()) {
                case IProxyData.SOCKS_PROXY_TYPE:
                	type = Proxy.Type.SOCKS;
                	// Default ports apply only when the proxy data gives a negative port, for
                	// example SOCKS with port -1 becomes port 1080.
                	port = 1080; // Per default UNIX socks service
                	break;
                case IProxyData.HTTP_PROXY_TYPE:
                case IProxyData.HTTPS_PROXY_TYPE:
                	type = (Proxy.Type.HTTP);
                	port = 80;
                	break;
                default:
                	ILog.SEVERE(Activator.class, "getProxy: unknown IProxyData type: " + data.getType());
                	// An unknown proxy type is logged and treated as a direct connection.
                	return java.net.Proxy.NO_PROXY;
            	}
				int dataPort;
				if ((dataPort = data.getPort()) >= 0) {
					port = dataPort;
				}
            	// The address is left unresolved so the host name is resolved through the proxy.
            	return new java.net.Proxy(type, InetSocketAddress.createUnresolved(data.getHost(), port));
            }
       } catch (URISyntaxException ue) {
           ILog.SEVERE(Activator.class, "configureProxy failed", ue);
       }
		return java.net.Proxy.NO_PROXY;
	}

	
	/**
	 * Configure the proxy to the connection to basic authentication.
	 *
	 * @param urlConnection - Configure proxy to this URL connection.
	 */
	public void configureProxy(HttpURLConnection urlConnection) {
        try {
            IProxyData[] datas = selectProxies(urlConnection.getURL().toURI());
            if (datas.length > 0) {
            	IProxyData data = datas[0];
            	// Adds Basic proxy authentication, "Basic " followed by Base64 of "user:password",
            	// only when the selected proxy needs it.
            	if (data.isRequiresAuthentication()) {
                	urlConnection.setRequestProperty("Proxy-Authorization",
                			"Basic " + Utilities.encodeBase64(data.getUserId() + ":" + data.getPassword()));
            	}
            }
        } catch (URISyntaxException ue) {
            ILog.SEVERE(Activator.class, "configureProxy failed", ue);
        }
	}

	
	/**
	 * Use designer factory and property manager to load
	 * the properties file.
	 *
	 * @param file - The properties file.
	 *
	 * @return the property container corresponding to the properties file.
	 * @throws IOException on failure reading the properties file.
	 * @throws PropException on failure parsing the properties file.
	 */
	public static PropCnr loadPropertiesFile(File file) throws IOException, PropException {
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
			return designerFactory.loadPropTree(designerPropertyManager, file.toString(), in, false);
		} catch (IOException | PropException e) {
			// IOException and PropException pass through unchanged; any other exception is wrapped
			// in an IOException naming the file.
			throw e;
		} catch (Exception e) {
			throw new IOException("Failed loading file " + file.getAbsolutePath(), e);
		}
	}
	
	
	
	/**
	 * Use designer factory and property manager to load
	 * the properties file.
	 *
	 * @param url - The file URL.
	 *
	 * @return the property container corresponding to the properties file.
	 * @throws IOException on failure reading the properties file.
	 * @throws PropException on failure parsing the properties file.
	 */
	public static PropCnr loadPropertiesFile(URL url) throws IOException, PropException {
		try (BufferedInputStream in = new BufferedInputStream(url.openStream())) {
			return designerFactory.loadPropTree(designerPropertyManager, url.toExternalForm(), in, false);
		} catch (IOException | PropException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Failed loading file " + url, e);
		}
	}
	
	public static PropCnr loadPropertiesFile(IFile file) throws CoreException {
		try (BufferedInputStream in = new BufferedInputStream(file.getContents(true))) {
			PropCnr result = designerFactory.loadPropTree(designerPropertyManager, file.toString(), in, false);
			// Push property trees get the secrets context of the project's module, or null when
			// the file has no project or module.
			assignSecretsContext(result, file);
			return result;
		} catch (IOException | PropException e) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Error loading properties file " + String.valueOf(file.getFullPath()), e));
		} catch (Exception e) {
			throw new CoreException(createErrorStatus("Failed loading file " + String.valueOf(file.getFullPath()), e));
		}
	}

	private static void assignSecretsContext(PropCnr result, IFile file) {
		if (result instanceof PushProps) {
			ModuleModel module;
			IProject project;
			if ((project = file.getProject()) != null && (module = ProjectManager.getInstance().getModuleModel(project)) != null) {
				((PushProps)result).setSecretsContext(module.getSettings().getModuleApp().getSecretsContext());
			} else {
				((PushProps)result).setSecretsContext(null);
			}
		}
	}
	
	/**
	 * Create the UTF-8 encoded data of the XML DOM document of the given
	 * property container.
	 *
	 * @param root - The property container to generate the data from.
	 *
	 * @return The UTF-8 encoded XML DOM document.
	 * @throws IOException on failure generating an XML byte array stream.
	 * @throws TransformerException on failure saving the XML Document.
	 */
	public static byte[] createInputData(PropCnr root) throws IOException, TransformerException {
		Document doc = designerFactory.createDocument(root);
		// Starts with 64 KiB so typical documents are written without the buffer growing.
		ByteArrayOutputStream stream = new ByteArrayOutputStream(64 * 1024 /* Make sure to avoid buffer copying due to incorrect default expansion */);
		XMLUtilities.saveXMLDocument(doc, stream);
		return stream.toByteArray();
	}
	
	/**
	 * Create an input stream of UTF-8 encoded data from the XML DOM document of the given
	 * property container.
	 *
	 * @param root - The property container to generate input stream from.
	 *
	 * @return The ready to use input stream of a UTF-8 encoded XML DOM document.
	 * @throws IOException on failure generating an XML byte array stream.
	 * @throws TransformerException on failure saving the XML Document.
	 */
	public static InputStream createInputStream(PropCnr root) throws IOException, TransformerException {
		return new ByteArrayInputStream(createInputData(root));
	}
	
	
	/**
	 * Save the given property container and its children to the file.
	 *
	 * @param root - The root property for which the contents should be saved to this file.
	 * @param file - The file that should be saved.
	 * @param monitor - A progress and cancellation monitor, or <code>null</code> if progress is not
	 * reported and cancellation is not supported.
	 *
	 * @throws CoreException if this method fails. Reasons include:
	 * <ul>
	 * <li>An existent runtime problem occurs.</li>
	 * <li>Local history for this resource cannot be created.</li>
	 * <li>Saving the contents of resource to file system fails.</li>
	 * </ul>
	 */
	public static void savePropertiesFile(PropCnr root, IFile file, IProgressMonitor monitor) throws CoreException {
		try {
			// FORCE writes even when the workspace copy is out of sync with the file system.
			if (file.exists()) {
				file.setContents(createInputStream(root),
					IResource.FORCE,
					monitor);
			} else {
				file.create(
					createInputStream(root),
					IResource.FORCE,
					monitor);
			}
			// The designer is linked to the file only after the write has succeeded.
			if (root instanceof IPropDesigner) {
				((IPropDesigner)root).getDesigner().setIResource(file);
			}
			
			// Commit the secrets contexts under the root and flush if any changed.
			if (SecretsContexts.commit(root) > 0) {
				SecretsLifecycle.flush();
			}
		} catch (IOException ioe) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Error creating XML document " + String.valueOf(file.getFullPath()) + ": " + ioe.getMessage(), ioe));
		} catch (TransformerException te) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Error creating XML document " + String.valueOf(file.getFullPath()) + ": " + te.getMessage(), te));
		} catch (TransformerFactoryConfigurationError tfce) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Error creating XML document " + String.valueOf(file.getFullPath()) + ": " + tfce.getMessage(), tfce));
		}
	}


	/**
	 * Prepare and create the complete folder tree for the given folder.
	 *
	 * @param folder - The folder to prepare.
	 * @param monitor - A progress and cancellation monitor, or <code>null</code> if progress is not
	 * reported and cancellation is not supported.
	 *
	 * @throws CoreException if creating a folder fails.
	 */
    public static void prepareFolder(IFolder folder, IProgressMonitor monitor) throws CoreException {
    	// Parents are created first, recursively, because a folder cannot be created under a
    	// missing parent.
    	if (folder.getParent() instanceof IFolder) {
    		prepareFolder((IFolder) folder.getParent(), monitor);
    	}
	    if (!folder.exists()) {
	    	folder.create(true, true, monitor);
	    }
	}

	public static IProject getSelectedProject() {
		IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		ISelectionService selectionService = workbenchWindow.getSelectionService();
		IProject selectedProject = getSelectedProject(selectionService.getSelection());
		// With nothing selected that maps to a project, falls back to the first module model's
		// project, if any.
		if (selectedProject == null) {
			ProjectManager pm = ProjectManager.getInstance();
			ModuleModel rootModuleModel = pm.getFirstModuleModelProject();
			if (rootModuleModel != null) {
				selectedProject = rootModuleModel.getProject();
			}
		}
		return selectedProject;
	}

	public static IProject getSelectedProject(ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			// Returns the first selected element that maps to a project; later elements are not
			// looked at.
			for (Iterator<?> it = ss.iterator(); it.hasNext(); ) {
				IProject project = getProject(it.next());
				if (project != null) {
					return project;
				}
			}
		}
		return null;
	}

	public static IProject[] getSelectedProjects(ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			
			// LinkedHashSet drops duplicate projects and keeps selection order; an empty result is
			// returned as null, not as an empty array.
			LinkedHashSet<IProject> result = new LinkedHashSet<IProject>();
			
			for (Iterator<?> it = ss.iterator(); it.hasNext(); ) {
				Object selectedObj = it.next();
				IProject project = getProject(selectedObj);
				if (project != null) {
					result.add(project);
				}
			}
			if (!result.isEmpty()) {
				return (IProject[]) result.toArray(new IProject[result.size()]);
			}
		}
		return null;
	}
	
	public static IProject getProject(Object selectedObj) {
		// Called very heavily, keep this implementation efficient 
		if (selectedObj instanceof IProject) {
			return (IProject) selectedObj;
		} else if (selectedObj instanceof DesignerProp) {
			return ((DesignerProp)selectedObj).getProject();
		} else {
			IResource resource = (IResource) Platform.getAdapterManager().getAdapter(selectedObj, IResource.class);
			if (resource != null) {
				if (resource instanceof IProject) {
					return (IProject) resource;
				} else {
					IProject project = resource.getProject();
					if (project != null) {
						return project;
					}
				}
			}
		}
		return null;
	}
	
	public static DesignerProp getFirstSelectedProperty() {
		IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		ISelectionService selectionService = workbenchWindow.getSelectionService();
		DesignerProp prop = getFirstSelectedProperty(selectionService.getSelection());
		return prop;
	}

	public static DesignerProp getFirstSelectedProperty(ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			Iterator<?> it = ss.iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				// Disposed properties are skipped.
				if (obj instanceof DesignerProp && !((DesignerProp)obj).getPropCnr().isDisposed()) {
					return (DesignerProp) obj;
				}
			}
		}
		return null;
	}

	public static ArrayList<DesignerProp> getSelectedProps(ISelection selection) {
		ArrayList<DesignerProp> selectedProperties = new ArrayList<DesignerProp>();
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			for (Iterator<?> it = ss.iterator(); it.hasNext(); ) {
				Object obj = it.next();
				if (obj instanceof DesignerProp && !((DesignerProp)obj).getPropCnr().isDisposed()) {
					selectedProperties.add((DesignerProp) obj);
				}
			}
		}
		// An entry is dropped when an earlier kept entry's container reports it as a child via
		// isChild, so only the first element in selection order survives. The index advances only
		// when nothing is removed, because removal shifts the next entry into place i1.
		for (int i1 = 0, n1 = selectedProperties.size(); i1 < n1; ) {
			PropCnr cnr1 = selectedProperties.get(i1).getPropCnr();
			boolean remove = false;
			for (int i2 = 0; i2 < i1; ++i2) {
				PropCnr cnr2 = selectedProperties.get(i2).getPropCnr();
				if (cnr2.isChild((IGProp) cnr1)) {
					remove = true;
					break;
				}
			}
			if (remove) {
				selectedProperties.remove(i1);
				--n1;
			} else {
				++i1;
			}
		}
		return selectedProperties;
	}
	
	public static GProp<?>[] getSelectedGProps(ISelection selection) {
		ArrayList<DesignerProp> selectedProperties = getSelectedProps(selection);
		// The shared EMPTY_GPROPS array is returned for an empty selection, so callers must not
		// write into it.
		return selectedProperties.isEmpty() ? EMPTY_GPROPS : getGProps(selectedProperties);
	}
	
	public static GProp<?>[] getGProps(List<DesignerProp> selectedProperties) {
		int n = selectedProperties.size();
		GProp<?>[] result = new GProp[n];
		while (--n >= 0) {
			// Each property container is used as a GProp; the array keeps list order.
			result[n] = (GProp<?>)selectedProperties.get(n).getPropCnr();
		}
		return result;
	}

	public static ArrayList<GProp<?>> getSelectedRawGProps(ISelection selection) {
		ArrayList<GProp<?>> selectedProperties = new ArrayList<GProp<?>>();
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			for (Iterator<?> it = ss.iterator(); it.hasNext(); ) {
				Object obj = it.next();
				if (obj instanceof GProp && !((GProp<?>)obj).isDisposed()) {
					selectedProperties.add((GProp<?>) obj);
				}
			}
		}
		for (int i1 = 0, n1 = selectedProperties.size(); i1 < n1; ) {
			GProp<?> cnr1 = selectedProperties.get(i1);
			boolean remove = false;
			if (cnr1 instanceof PropCnr) {
				// Here only container entries are checked, and a container is dropped when an
				// earlier entry is its child according to isPropChildOf; earlier entries are
				// scanned backwards.
				for (int i2 = i1; --i2 >= 0; ) {
					GProp<?> cnr2 = selectedProperties.get(i2);
					if (cnr2.isPropChildOf((PropCnr)cnr1)) {
						remove = true;
						break;
					}
				}
			}
			if (remove) {
				selectedProperties.remove(i1);
				--n1;
			} else {
				++i1;
			}
		}
		return selectedProperties;
	}
	
	public static PropCnr[] getPropCnrs(ArrayList<DesignerProp> selectedProperties) {
		PropCnr[] result;
		
		// A null or empty list yields the shared PropCnr.EMPTY_CNRS array.
		if (selectedProperties == null || selectedProperties.isEmpty()) {
			result = PropCnr.EMPTY_CNRS;
		} else {
			int n = selectedProperties.size();
			result = new PropCnr[n];
			while (--n >= 0) {
				result[n] = selectedProperties.get(n).getPropCnr();
			}
		}
		return result;
	}
	
	public static boolean isResourceBased(GProp<?> prop) {
		// A file or folder property counts as resource based only once its designer is linked to
		// an IResource.
		return (prop instanceof FilePropCnr || prop instanceof FolderPropCnr) && ((IPropDesigner)prop).getDesigner().getIResource() != null;
	}
	
	public static boolean areAllResourceBased(GProp<?>[] props) {
		// An empty array gives true.
		for (GProp<?> prop : props) {
			if (!isResourceBased(prop)) {
				return false;
			}
		}
		return true;
	}
	
	public static GProp<?> fileToData(GProp<?> prop) {
		if (prop instanceof FilePropCnr) {
			// A file property without a data container is returned unchanged.
			GProp<?> dataProperty = ((FilePropCnr)prop).getProp(Atom.DATA_CONTAINER);
			if (dataProperty != null) {
				prop = dataProperty;
			}
		}
		return prop;
	}
	
	public static DesignerProp fileToData(DesignerProp des) {
		if (des != null) {
			PropCnr cnr = des.getPropCnr();
			if (cnr instanceof FilePropCnr) {
				GProp<?> dataProperty = ((FilePropCnr)cnr).getProp(Atom.DATA_CONTAINER);
				if (dataProperty instanceof IPropDesigner) {
					des = ((IPropDesigner)dataProperty).getDesigner();
				}
			}
		}
		return des;
	}
	
	
	public static GProp<?>[] fileToData(GProp<?>[] props) {
		int n = props.length;
		if (n == 0) {
			return props;
		}
		// The input array is never modified; a copy is returned only when at least one element was
		// replaced, otherwise the same array.
		GProp<?>[] result = new GProp[n];
		boolean changed = false;
		while (--n >= 0) {
			result[n] = props[n];
			if (result[n] instanceof FilePropCnr) {
				GProp<?> dataProperty = ((FilePropCnr)result[n]).getProp(Atom.DATA_CONTAINER);
				if (dataProperty != null) {
					result[n] = dataProperty;
					changed = true;
				}
			}
		}
		return changed ? result : props;
	}
	
	public static GProp<?> dataToFile(GProp<?> prop) {
		// Only a data container whose parent is a file property is mapped back; any other property
		// is returned as it is.
		if (prop.getPropAtom().equals(Atom.DATA_CONTAINER)) {
			PropCnr parent = prop.getParent();
			if (parent instanceof FilePropCnr) {
				prop = (FilePropCnr) parent;
			}
		}
		return prop;
	}
	
	public static DesignerProp dataToFile(DesignerProp des) {
		PropCnr cnr = des.getPropCnr();
		if (cnr.getPropAtom().equals(Atom.DATA_CONTAINER)) {
			PropCnr parent = cnr.getParent();
			if (parent instanceof FilePropCnr) {
				des = ((FilePropCnr)parent).getDesigner();
			}
		}
		return des;
	}
	
	public static GProp<?>[] dataToFile(GProp<?>[] props) {
		int n = props.length;
		if (n == 0) {
			return props;
		}
		// Same rule as fileToData: the input array comes back unless an element was replaced.
		GProp<?>[] result = new GProp[n];
		boolean changed = false;
		while (--n >= 0) {
			result[n] = props[n];
			if (result[n].getPropAtom().equals(Atom.DATA_CONTAINER)) {
				PropCnr parent = result[n].getParent();
				if (parent instanceof FilePropCnr) {
					result[n] = (FilePropCnr) parent;
					changed = true;
				}
			}
		}
		return changed ? result : props;
	}
	
	public static IResource[] getSelectedResources() {
		// Reads the drag-and-drop selection, not the workbench selection.
		ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
		return getSelectedResources(selection);
	}
	
	
	public static IResource[] getSelectedResources(ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			return getSelectedResources(ss);
		} else {
			return NO_RESOURCES;
		}
	}
	
	public static IResource[] getSelectedResources(IStructuredSelection selection) {
		IResource resource;
		ArrayList<IResource> resources = new ArrayList<IResource>();
		for (Iterator<?> it = selection.iterator(); it.hasNext(); ) {
			Object next = it.next();
			if (next instanceof IResource) {
				resources.add((IResource)next);
			} else if (next instanceof IAdaptable) {
				// Adaptable elements use only their own getAdapter; the adapter manager is asked
				// only for elements that are not IAdaptable.
				resource = (IResource) ((IAdaptable)next).getAdapter(IResource.class);
				if (resource != null) {
					resources.add(resource);
				}
			} else if ((resource = (IResource) Platform.getAdapterManager().getAdapter(next, IResource.class)) != null) {
				resources.add(resource);
			}
		}
		// An empty result is the shared NO_RESOURCES array.
		return resources.isEmpty() ? NO_RESOURCES : (IResource[]) resources.toArray(new IResource[resources.size()]);
	}
	
	public static IFile getFirstSelectedFile(IStructuredSelection selection) {
		for (Iterator<?> it = selection.iterator(); it.hasNext(); ) {
			Object next = it.next();
			if (next instanceof IFile) {
				return (IFile) next;
			}
			if (next instanceof IAdaptable) {
				IResource resource = (IResource) ((IAdaptable)next).getAdapter(IResource.class);
				if (resource instanceof IFile) {
					return (IFile) resource;
				}
			} else {
				// Same adaptation order as getSelectedResources; the first element that maps to a
				// file wins.
				IResource resource = (IResource) Platform.getAdapterManager().getAdapter(next, IResource.class);
				if (resource instanceof IFile) {
					return (IFile) resource;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Gets the clipboard to use for this plugin.
	 * 
	 * @return The clipboard to use with this plugin.
	 */
	public static synchronized Clipboard getClipboard() {
		// Created lazily on the workbench display and reused until disposeClipboard.
		if (clipboard == null) {
			clipboard = new Clipboard(PlatformUI.getWorkbench().getDisplay());
		}
		return clipboard;
	}

	
	/**
	 * Dispose the plugin's clipboard if it exists.
	 */
	public static synchronized void disposeClipboard() {
		if (clipboard != null) {
			try {
				// A dispose failure is ignored; the field is cleared anyway so the next
				// getClipboard makes a new one.
				clipboard.dispose();
			} catch (SWTException e) {
			}
			clipboard = null;
		}
	}

	
	/**
	 * Test if the merged status is OK. If not, add the status as a child to the parent.
	 *
	 * @param parent - The parent status.
	 * @param status - The status to add, if this status is not OK.
	 */
	public static void mergeStatus(MultiStatus parent, IStatus status) {
		// OK statuses are left out so the parent keeps only problems.
		if (!status.isOK()) {
			parent.merge(status);
		}
	}

	public static Status createErrorStatus(String message) {
		return new Status(IStatus.ERROR, PLUGIN_ID, message);
	}

	public static Status createErrorStatus(String message, Throwable exception) {
		return new Status(IStatus.ERROR, PLUGIN_ID, message, exception);
	}
	
	public static Status createWarningStatus(String message) {
		return new Status(IStatus.WARNING, PLUGIN_ID, message);
	}
	
	public static Status createInfoStatus(String message) {
		return new Status(IStatus.INFO, PLUGIN_ID, message);
	}
	
	public static void refresh(Collection<DesignerProp> selectedProperties) {
		// Projects are gathered in a set so each one is refreshed once, however many selected
		// properties belong to it.
		HashSet<IResource> resources = new HashSet<IResource>();
		for (Iterator<DesignerProp> i = selectedProperties.iterator(); i.hasNext(); ) {
			ModuleModel modelFile = i.next().getModel();
			if (modelFile != null) {
				resources.add(modelFile.getProject());
			}
		}
		for (Iterator<IResource> i = resources.iterator(); i.hasNext(); ) {
			IResource resource = i.next();
			try {
				// Refresh failures are ignored, as a best-effort step.
				resource.refreshLocal(IResource.DEPTH_INFINITE, null);
			} catch (CoreException e) {
				// Do nothing, this is a best effort type of action
			}
		}
	}

	public static Rectangle getDialogWorkArea(Shell shell) {
		Composite parent = shell.getParent();
		// A top-level shell measures against its own monitor.
		if (parent == null) {
			parent = shell;
		}
		final Rectangle parentClientArea = parent.getMonitor().getClientArea();
		return parentClientArea;
	}

	public static Rectangle fitDialogBounds(final Rectangle parentClientArea, final Rectangle parentBounds, final Rectangle dialogBounds) {
		// Example: client area 0,0 1920x1080, parent 100,100 800x600, dialog 1000x700. The size
		// stays 1000x700. x = max(0, min(100 + (800-1000)/2 = 0, 1920-1000 = 920)) = 0 and y =
		// max(0, min(100 + (600-700)/2 = 50, 1080-700 = 380)) = 50. The dialog is centred on the
		// parent, clamped inside the client area, and shrunk when larger than it.
		int w1 = Math.min(dialogBounds.width, parentClientArea.width);
		int h1 = Math.min(dialogBounds.height, parentClientArea.height);
		int x2 = Math.max(parentClientArea.x, Math.min(parentBounds.x + (parentBounds.width - w1) / 2, parentClientArea.x + parentClientArea.width - w1));
		int y2 = Math.max(parentClientArea.y, Math.min(parentBounds.y + (parentBounds.height - h1) / 2, parentClientArea.y + parentClientArea.height - h1));
		return new Rectangle(x2, y2, w1, h1);
	}

	public static void centerDialog(final Shell shell) {
		final Composite parent = shell.getParent();
		final Rectangle parentClientArea = getDialogWorkArea(shell);
		// A shell without a parent is centred on its monitor's client area.
		shell.setBounds(fitDialogBounds(parentClientArea, parent != null ? parent.getBounds() : parentClientArea, shell.getBounds()));
	}

	public static int getInternalWebServerUnsecurePort() {
		return InternalWebServer.getInstance().getWebServerPort();
	}

	public KStringInfoProviderAdapter createKStringInfoProvider(GProp<?> resolveReferenceProperty, boolean buildingComponents) {
		InternalWebServer instance = InternalWebServer.getInstance();
		File rootDirectory = instance.getRootDirectory();
		int webServerPort = instance.getWebServerPort();
        return new KStringInfoProviderAdapter(rootDirectory,
                webServerPort > 0 ? "http://localhost:" + webServerPort : null,
                resolveReferenceProperty,
                buildingComponents);
	}

	@Override
	public IKStringInfoProvider getKStringInfoProvider() {
		return getKStringInfoProvider(null);
	}

	public IKStringInfoProvider getKStringInfoProvider(GProp<?> resolveReferenceProperty) {
		IKStringInfoProvider kStringInfoProvider = this.kStringInfoProvider;
		// A cached provider whose reference property has been disposed is discarded and rebuilt.
		if (kStringInfoProvider != null && kStringInfoProvider.getResolveReferenceProperty().isDisposed()) {
			this.kStringInfoProvider = kStringInfoProvider = null;
		}
		if (kStringInfoProvider == null) {
			// Only providers built from the first module model's root container are cached;
			// providers for an explicit reference property are built fresh on every call.
			boolean cache = false;
			if (resolveReferenceProperty == null) {
				ProjectManager pm = ProjectManager.getInstance();
				ModuleModel model;
				if ((model = pm.getFirstModuleModelProject()) != null) {
					resolveReferenceProperty = model.getRootContainer();
					cache = resolveReferenceProperty != null;
				}
			}
			InternalWebServer instance = InternalWebServer.getInstance();
			int webServerPort = instance.getWebServerPort();
			File rootDirectory = instance.getRootDirectory();
			if (webServerPort > 0 && rootDirectory != null) {
				kStringInfoProvider = new KStringInfoProviderAdapter(rootDirectory,
					"http://localhost:" + webServerPort,
					resolveReferenceProperty,
					true);
				if (cache) {
					this.kStringInfoProvider = kStringInfoProvider;
				}
			} else {
				// Without a running web server a provider with no root and no URL is returned and
				// never cached.
				return new KStringInfoProviderAdapter(null, null, resolveReferenceProperty, true);
			}
		}
		return kStringInfoProvider;
	}

	public void onModuleModelDisposed(ModuleModel moduleModel) {
		IKStringInfoProvider kStringInfoProvider = this.kStringInfoProvider;
		if (kStringInfoProvider != null) {
			GProp<?> resolveReferenceProperty = kStringInfoProvider.getResolveReferenceProperty();
			// Drops the cached provider when it belongs to the disposed module or its reference is
			// gone.
			if (resolveReferenceProperty == null || resolveReferenceProperty.isDisposed() || resolveReferenceProperty == moduleModel.getRootContainer()) {
				this.kStringInfoProvider = null;
			}
		}
	}

	/**
	 * Get the global configuration preferences of the plugin.
	 *
	 * @return Global configuration preferences.
	 */
	public static Preferences getConfigurationPreferences() {
		Preferences pref = configurationPreferences;
		if (pref == null) {
			synchronized(Activator.class) {
				// Double-checked under the class lock; the volatile field makes the node safe to
				// publish to other threads.
				if ((pref = configurationPreferences) == null) {
					configurationPreferences = pref = Platform.getPreferencesService().getRootNode()
						.node(ConfigurationScope.SCOPE)
						.node(PLUGIN_ID);
				}
			}
		}
        return pref;
	}
	
	
	private void startDatabaseIfReady() {
		// jdbcDriversState is 2 only after the drivers have been copied successfully.
		if (jdbcDriversState == 2) {
			startDatabase();
		}
	}

	
	private void startDatabase() {
		// Guards against the two callers, start() and the JDBC copy thread, both starting the
		// database.
		synchronized(this) {
			if (databaseStarted)	return;
			databaseStarted = true;
		}

		IPreferenceStore preferenceStore = getPreferenceStore();
		// Defaults apply only when the preference store holds no value: autostart and autostop on,
		// port 1527, host localhost.
		preferenceStore.setDefault("db_autostart", true);
		preferenceStore.setDefault("db_autostop", true);
		preferenceStore.setDefault("db_port", 1527);
		preferenceStore.setDefault("db_address", "localhost");
		
		try {
			DBUtilities.setServerHost(preferenceStore.getString("db_address"));
			DBUtilities.setServerPort(preferenceStore.getInt("db_port"));
		} catch (IllegalArgumentException e) {
			// An invalid host or port keeps the values DBUtilities already has, which the warning
			// reports.
			ILog.WARNING(Activator.class, "Invalid database server address or port in the preferences, using " + DBUtilities.getServerHost() + ":" + DBUtilities.getServerPort() + ": " + e.getMessage());
		}

		if (preferenceStore.getBoolean("db_autostart")) {
			try {
				File databaseDirectory = getDatabaseDirectory();
				DBUtilities.setDirectory(databaseDirectory.getPath());
				DerbyImpl.startServer(jdbcDriversDirectory, databaseDirectory, preferenceStore.getInt("db_port"));
			} catch (IOException e) {
			}
		}

		try {
			// The file provider engine and connection pool are set up even when the database
			// server was not auto-started.
			wsFileProviderEngine = new WSFileProviderEngine(wsFileDirectory);
			ServerShell.setWSFileProviderEngine(wsFileProviderEngine);
			AuthenticatedUser.getUndefinedUser().getUserFileProvider(wsFileProviderEngine);
			DBUtilities.getConnectionPool(fileURLResolver); // Initialize connection pool
		} catch (IOException | SQLException e) {
			ILog.SEVERE(getClass(), "Failed initializing the web server file provider engine", e);
		}
	}
	

	private void stopDatabase() {
		WSFileProviderEngine wsFileProviderEngine = Activator.wsFileProviderEngine;
		if (wsFileProviderEngine != null) {
			// The field is cleared before dispose so the engine is disposed only once.
			Activator.wsFileProviderEngine = null;
			wsFileProviderEngine.dispose();
		}
		
		JDBCHelper.disposeAll();
		
		IPreferenceStore preferenceStore = getPreferenceStore();
		File databaseDirectory;

		try {
			databaseDirectory = getDatabaseDirectory();
		} catch (IOException ioe) {
			// A null directory is passed on when it cannot be created; the Derby checks below then
			// work without it.
			databaseDirectory = null;
		}
		
        // Other live zalteNex instances may still use the Derby network server.
        ZalteNexInstances instances = new ZalteNexInstances(zalteNexDirectory, ProcessHandle.current().pid());
        List<ZalteNexInstances.Instance> others = instances.liveOthers();

		boolean serverRunning = DerbyImpl.canStopServer(); // This zalteNex has a server running in-process
        // A server "left running" is only looked for when this process does not itself run one.
        boolean alreadyRunning = !serverRunning && DerbyImpl.getServerLeftRunning(databaseDirectory) != null;

        // The Derby exit decision combines the autostop preference, who owns a running server, and
        // whether other instances are live; each outcome stops this server, stops one left by
        // another instance, or leaves it running.
        switch (ZalteNexInstances.derbyExit(preferenceStore.getBoolean("db_autostop"), serverRunning, alreadyRunning, !others.isEmpty())) {
        case STOP_OWN:
            DerbyImpl.stopServer(jdbcDriversDirectory);
            break;
        case STOP_LEFT_BY_OTHER:
            DerbyImpl.stopServerLeftRunning(jdbcDriversDirectory, databaseDirectory, preferenceStore.getInt("db_port"));
            break;
        case LEAVE_FOR_OTHERS:
            // Logs the first live instance that still uses the server.
            ILog.INFO(getClass(), "Derby network database server left running: " + others.get(0).describe() + " still uses it");
            break;
        default:
            break;
        }
	}
	
}
