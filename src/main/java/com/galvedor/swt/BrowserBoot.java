package com.galvedor.swt;

import com.galvedor.ILog;
import com.galvedor.js.JSFiles;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;

/**
 * Lifecycle helper for an SWT {@link Browser} whose JavaScript signals Java through a registered
 * {@link #readyFunction ready function}.
 * <p>
 * Events:
 * <ul>
 * <li><b>onBridge</b> fires when the JS calls the {@code readyFunction} (or {@link #markBridgeFired} is called). It
 * receives the browser and, for the BiConsumer variant, the arguments of the call.</li>
 * <li><b>onReady</b> fires once the bridge has fired and the page load progress has completed.</li>
 * </ul>
 * Each {@link #load load} starts a new lifecycle with a new generation number. Until the bridge fires, the load is
 * retried every 6000ms, giving up after 10 attempts; a superseded generation stops retrying.
 */
public class BrowserBoot
{
	private final Composite				component;
	private final Browser				browser;						// null for a fallback/composite component
	private Consumer<Browser>			onBridgeConsumer;								// called when the bridge fires
	private BiConsumer<Browser, Object[]> onBridgeBiConsumer;							// given the bridge arguments
	private Consumer<Browser>			onReadyConsumer;								// called when ready
	private BiConsumer<Browser, Object[]> onReadyBiConsumer;
	private String						readyFunctionName;
	private BrowserFunction				readyFunction;
	private ProgressListener			progressListener;
	private boolean						bridgeFired;
	private Object[]					bridgeArgs;						// the arguments of the bridge call
	private boolean						progressCompleted;
	private boolean						readyFired;
	private String						loadedResource;				// last loaded resource (URL/URI or html text)
	private boolean						loadAsText;					// last loaded as html text
	private int							loadAttempts;
	private int							loadGeneration;
	private boolean						refireReady;					// re-fire onReady when the bridge fires again after ready
	private boolean						loadStarted;					// true once a lifecycle has been started by a load
	private LocationListener			locationListener;
	private boolean						locationChanged;

	/**
	 * Create a boot for an already-created component. The given consumers may be {@code null}.
	 * 
	 * @param component the component
	 * @param onBridge the consumer for the fired bridge, or {@code null} for none
	 * @param onReady the consumer for ready, or {@code null} for none
	 */
	private BrowserBoot(Composite component, Consumer<Browser> onBridge, Consumer<Browser> onReady)
	{
		this.component = component;
		// browser is null for a fallback composite. Loads, bridge signals and function
		// registration then do nothing, and runJS returns false.
		browser = component instanceof Browser b ? b : null;
		onBridgeConsumer = onBridge;
		onReadyConsumer = onReady;
	}

	/**
	 * Create a boot for an already-created component. The given consumers may be {@code null}.
	 * 
	 * @param component the component
	 * @param onBridge the consumer for the fired bridge, or {@code null} for none
	 * @param onReady the consumer for ready, or {@code null} for none
	 */
	private BrowserBoot(Composite component, BiConsumer<Browser, Object[]> onBridge,
			BiConsumer<Browser, Object[]> onReady)
	{
		this.component = component;
		browser = component instanceof Browser b ? b : null;
		onBridgeBiConsumer = onBridge;
		onReadyBiConsumer = onReady;
	}

	/**
	 * Create a boot for an already-created component without consumers.
	 * 
	 * @param component the component
	 */
	private BrowserBoot(Composite component)
	{
		this.component = component;
		browser = component instanceof Browser b ? b : null;
	}

	/**
	 * Create a boot on a component made by {@link SWTHelper#createBrowserOrCompositeForFailure}.
	 * 
	 * @param parent the parent composite
	 * 
	 * @return the boot
	 */
	public static BrowserBoot create(Composite parent)
	{
		return create(parent, null);
	}

	/**
	 * Create a boot on a component made by {@link SWTHelper#createBrowserOrCompositeForFailure}.
	 * 
	 * @param parent the parent composite
	 * 
	 * @return the boot
	 */
	public static BrowserBoot create(Composite parent, Color customCss)
	{
		Composite browserComp = SWTHelper.createBrowserOrCompositeForFailure(parent, customCss);
		return new BrowserBoot(browserComp);
	}

	/**
	 * Create a boot on a component made by {@link SWTHelper#createBrowserOrCompositeForFailure}.
	 * 
	 * @param parent the parent composite
	 * 
	 * @return the boot
	 */
	public static BrowserBoot create(Composite parent, Color customCss, Consumer<Browser> onBridge, Consumer<Browser> onReady)
	{
		Composite browserComp = SWTHelper.createBrowserOrCompositeForFailure(parent, customCss);
		return new BrowserBoot(browserComp, onBridge, onReady);
	}

	/**
	 * Create a boot on a component made by {@link SWTHelper#createBrowserOrCompositeForFailure}.
	 * 
	 * @param parent the parent composite
	 * 
	 * @return the boot
	 */
	public static BrowserBoot create(Composite parent, Color customCss, BiConsumer<Browser, Object[]> onBridge,
			BiConsumer<Browser, Object[]> onReady)
	{
		Composite browserComp = SWTHelper.createBrowserOrCompositeForFailure(parent, customCss);
		return new BrowserBoot(browserComp, onBridge, onReady);
	}

	/**
	 * Attach to an already-created {@link Browser} (no consumers; use the setters afterwards).
	 * 
	 * @param browser the browser
	 * 
	 * @return the boot
	 */
	public static BrowserBoot attach(Browser browser)
	{
		return new BrowserBoot(browser);
	}

	/**
	 * Attach to an already-created {@link Browser} with the given consumers.
	 * 
	 * @param browser the browser
	 * @param onBridge the consumer for the fired bridge, or {@code null} for none
	 * @param onReady the consumer for ready, or {@code null} for none
	 * 
	 * @return the boot
	 */
	public static BrowserBoot attach(Browser browser, Consumer<Browser> onBridge, Consumer<Browser> onReady)
	{
		return new BrowserBoot(browser, onBridge, onReady);
	}

	/**
	 * Attach to an already-created {@link Browser} with the given consumers.
	 * 
	 * @param browser the browser
	 * @param onBridge the consumer for the fired bridge, or {@code null} for none
	 * @param onReady the consumer for ready, or {@code null} for none
	 * 
	 * @return the boot
	 */
	public static BrowserBoot attach(Browser browser, BiConsumer<Browser, Object[]> onBridge,
			BiConsumer<Browser, Object[]> onReady)
	{
		return new BrowserBoot(browser, onBridge, onReady);
	}

	/**
	 * @return whether this boot is attached to a real {@link Browser}
	 */
	public boolean isBrowser()
	{
		return browser != null;
	}

	/**
	 * Register the JS -> Java function named by {@code functionName}. When the JS calls it, the bridge fires.
	 * 
	 * @return this for chaining
	 * @throws IllegalStateException if a function is already registered or the browser is disposed
	 */
	public BrowserBoot readyFunction(String functionName)
	{
		if (browser == null)
			// no browser to register the function on
			return this;
		if (browser.isDisposed())
			throw new IllegalStateException("readyFunction called on a disposed browser");
		// Only one ready function per boot; a second registration throws, even with a different
		// name.
		if (readyFunction != null)
			throw new IllegalStateException("readyFunction already registered: " + readyFunctionName);

		readyFunctionName = functionName;
		readyFunction = new BrowserFunction(browser, functionName)
		{

			@Override
			public Object function(Object[] arguments)
			{
				// Calls that arrive after the function has been disposed are ignored.
				if (!readyFunction.isDisposed())
					onBridgeFired(arguments);
				return null;
			}
		};
		return this;
	}

	/**
	 * Set/replace the onBridge handler. Replaces any BiConsumer set previously.
	 * 
	 * @return this for chaining
	 */
	public BrowserBoot onBridge(Consumer<Browser> consumer)
	{
		onBridgeConsumer = consumer;
		onBridgeBiConsumer = null;
		return this;
	}

	/**
	 * Set/replace the onBridge handler. Replaces any Consumer set previously.
	 * 
	 * @return this for chaining
	 */
	public BrowserBoot onBridge(BiConsumer<Browser, Object[]> biConsumer)
	{
		onBridgeConsumer = null;
		onBridgeBiConsumer = biConsumer;
		return this;
	}

	/**
	 * Set/replace the onReady handler. Replaces any BiConsumer set previously.
	 * 
	 * @return this for chaining
	 */
	public BrowserBoot onReady(Consumer<Browser> consumer)
	{
		onReadyConsumer = consumer;
		onReadyBiConsumer = null;
		return this;
	}

	/**
	 * Set/replace the onReady handler. Replaces any Consumer set previously.
	 * 
	 * @return this for chaining
	 */
	public BrowserBoot onReady(BiConsumer<Browser, Object[]> biconsumer)
	{
		onReadyConsumer = null;
		onReadyBiConsumer = biconsumer;
		return this;
	}

	/**
	 * Enable re-firing of onReady each time the bridge fires again after ready has fired. While enabled, a second
	 * {@link #load} or {@link #loadText} is not permitted.
	 * 
	 * @return this for chaining
	 */
	public BrowserBoot enableReadyRefire(boolean refire)
	{
		refireReady = refire;
		return this;
	}

	/**
	 * Mark the bridge as fired without arguments, without the JS calling the {@link #readyFunction}.
	 */
	public void markBridgeFired()
	{
		onBridgeFired((Object[])null);
	}

	/**
	 * Mark the bridge as fired with the given arguments, without the JS calling the {@link #readyFunction}.
	 */
	public void markBridgeFired(Object[] bridgeArgs)
	{
		onBridgeFired(bridgeArgs);
	}

	/**
	 * Load an html resource relative to the web root.
	 * 
	 * @param webResource the resource path relative to web root
	 */
	public void loadWebRoot(String webResource)
	{
		load(JSFiles.getFileUrl(webResource));
	}

	/**
	 * Load an html resource file.
	 * 
	 * @param resource the resource location
	 * 
	 * @throws MalformedURLException if the file's URI cannot be converted to a URL
	 */
	public void load(File resource) throws MalformedURLException
	{
		load(resource.toURI().toURL());
	}

	/**
	 * Load an html resource URL.
	 * 
	 * @param resource the resource location
	 */
	public void load(URL resource)
	{
		load(resource.toExternalForm());
	}

	/**
	 * Load an URL or URI. A file: location that is missing or not readable is logged and not loaded.
	 * 
	 * @param resource the resource location
	 */
	public void load(String resource)
	{
		if (browser == null || browser.isDisposed())
			// no browser to load
			return;

		// Once a load has started in refire mode, any further load throws. A page reload detected
		// by the location listener turns refire mode off.
		if (refireReady && loadStarted)
			// refire mode allows a single load only
			throw new IllegalStateException(
					"load is not permitted in refire mode (single-load contract); call enableReadyRefire(false) first if a reload is really intended");

		String missing = findMissingFile(resource);
		if (missing == null)
			startLoad(resource, false);
		else
			// resource file is missing or not readable
			ILog.SEVERE(getClass(), "browser resource not found: " + missing);
	}

	/**
	 * Load an html resource as <b>text</b> instead of a URL/URI.
	 *
	 * @param html the html text to load
	 */
	public void loadText(String html)
	{
		if (browser == null || browser.isDisposed())
			// no browser to load
			return;

		if (refireReady && loadStarted)
			// refire mode allows a single load only
			throw new IllegalStateException(
					"loadText is not permitted in refire mode (single-load contract); call enableReadyRefire(false) first if a reload is really intended");

		// Text is loaded without the file existence check that load(String) applies.
		startLoad(html, true);
	}

	/**
	 * Start a new lifecycle state and call Browser.setUrl or Browser.setText.
	 */
	private void startLoad(String resource, boolean asText)
	{
		loadedResource = resource;
		loadAsText = asText;
		loadStarted = true;

		// Only one progress listener is kept per boot. The previous one is removed so that a
		// completion is not counted twice.
		if (progressListener != null)
			browser.removeProgressListener(progressListener);
		browser.addProgressListener(progressListener = new ProgressAdapter()
		{

			@Override
			public void completed(ProgressEvent event)
			{
				BrowserBoot.this.onProgressCompleted();
			}
		});

		/*
		 * The first location change after a load is expected; any later one is taken as a reload and resets the
		 * lifecycle state.
		 */
		locationChanged = false;
		// The location listener is added once and reused by every later load; only its flag is
		// reset per load attempt.
		if (locationListener == null)
			browser.addLocationListener(locationListener = new LocationAdapter()
			{
				/**
				 * Called when the browser has navigated to a new location.
				 * 
				 * @param event
				 *            the LocationEvent
				 */
				public void changed(LocationEvent event)
				{
					if (!event.top)
						// A subframe navigation
						return;
					if (!locationChanged)
						// The initial location change of this load
						locationChanged = true;
					else
						// A reload
						resetLoadState();
				}
			});

		// entering a fresh lifecycle state for this new generation
		bridgeFired = false;
		bridgeArgs = null;
		progressCompleted = false;
		readyFired = false;

		loadAttempts = 0;
		// Raising the generation first makes every timer armed by an earlier load fail its
		// generation check and stop retrying.
		attemptLoad(++loadGeneration);
	}

	/**
	 * One (re)attempt of the current load. Stops when the browser is gone, the generation is superseded or the bridge
	 * has fired. Each attempt issues Browser.setUrl (or Browser.setText for html content) and arms a watchdog for the
	 * next attempt.
	 */
	private void attemptLoad(int generation)
	{
		// Also used as the first attempt. A disposed browser, a newer generation or a fired bridge
		// ends the chain without a load.
		if (browser == null || browser.isDisposed() || generation != loadGeneration || bridgeFired)
			// widget destroyed or superseded by a newer load, or the bridge has fired
			return;

		loadAttempts++;
		// the location change caused by this attempt is expected
		locationChanged = false;
		String loadMethod;
		if (loadAsText)
		{
			// Load the data given as HTML text, NOT by URL
			loadMethod = "setText";
			browser.setText(loadedResource);
		}
		else
		{
			loadMethod = "setUrl";
			// Load the data given as URL, NOT as HTML text
			browser.setUrl(loadedResource);

		}

		// Give up retrying after the last attempt
		if (10 <= loadAttempts)
		{
			ILog.WARNING(BrowserBoot.class,
					"browser did not signal " + readyFunctionName + " after 10 load attempt(s): " + loadedResource);
			return;
		}
		else if (1 < loadAttempts)
			// Log actual retries for easy discovery in log
			ILog.WARNING(getClass(), "Browser." + loadMethod + " (attempt" + loadAttempts + ") = " + loadedResource);

		browser.getDisplay().timerExec(6000, () -> {
			// State may have changed during the 6000ms wait: a newer load, the bridge firing, or
			// disposal. Each of these ends the retry chain here.
			if (browser != null && !browser.isDisposed() && generation == loadGeneration && !bridgeFired)
			{						// generation check stops a superseded retry from firing; yield to fresher loads

				ILog.WARNING(BrowserBoot.class,
						"Browser " + readyFunctionName + " not seen in 6000ms - retrying load (attempt " + (loadAttempts + 1) + ")");
				attemptLoad(generation);
				return;
			}
		});
	}

	private void onBridgeFired(Object[] args)
	{
		if (browser == null || browser.isDisposed())
			// no browser to receive the signal
			return;

		// Setting the flag before the consumers run stops any pending watchdog from reloading the
		// page.
		bridgeFired = true;
		bridgeArgs = args;
		if (onBridgeConsumer != null)
			onBridgeConsumer.accept(browser);
		else if (onBridgeBiConsumer != null)
			onBridgeBiConsumer.accept(browser, args);
		// With refire enabled and ready already fired, every further bridge call fires ready again
		// at once, without waiting for progress. Otherwise ready waits for both signals.
		if (readyFired && refireReady)
			fireReady();
		else
			// fires only once the progress has also completed
			tryFireReady();
	}

	private void onProgressCompleted()
	{
		if (browser == null || browser.isDisposed())
			// no browser to receive the signal
			return;

		progressCompleted = true;
		tryFireReady();
	}

	private void tryFireReady()
	{
		if (readyFired)
			// one shot per lifecycle
			return;
		if (bridgeFired && progressCompleted)
		{
			// flip the flag first so ready is a one-time event
			readyFired = true;
			fireReady();
		}
	}

	private void fireReady()
	{
		if (onReadyConsumer != null)
			onReadyConsumer.accept(browser);
		else if (onReadyBiConsumer != null)
			onReadyBiConsumer.accept(browser, bridgeArgs);
	}

	/**
	 * Reset lifecycle to initial state and disable re-firing of onReady. Called on a reload of the page.
	 */
	private void resetLoadState()
	{
		// a pending watchdog of the replaced page must not reload it
		loadGeneration++;
		refireReady = false;
		bridgeFired = false;
		bridgeArgs = null;
		progressCompleted = false;
		readyFired = false;
	}

	/**
	 * Apply the background color to the HTML body by evaluating Javascript.
	 * 
	 * @param background the background color, or {@code null} to do nothing
	 * 
	 * @return whether the JavaScript was evaluated without errors
	 */
	public boolean setBackgroundColor(Color background)
	{
		// A null color evaluates no script and reports success.
		return background != null ? runJS("document.body.style.backgroundColor='" + colorToCss(background) + "';") : true;
	}

	/**
	 * Apply the foreground color to the HTML body by evaluating Javascript.
	 * 
	 * @param foreground foreground color, or {@code null} to do nothing
	 * 
	 * @return whether the JavaScript was evaluated without errors
	 */
	public boolean setForegroundColor(Color foreground)
	{
		return foreground != null ? runJS("document.body.style.color='" + colorToCss(foreground) + "';") : true;
	}

	private String colorToCss(Color c)
	{
		RGB rgb = c.getRGB();
		StringBuilder sb = new StringBuilder();
		// For example, RGB(255,128,0) becomes "rgb(255,128,0)".
		sb.append("rgb(").append(rgb.red).append(",").append(rgb.green).append(",").append(rgb.blue).append(")");
		return sb.toString();
	}

	/**
	 * Run the JS script
	 * 
	 * @param js script to run
	 * 
	 * @return whether the JavaScript was evaluated without errors
	 */
	public boolean runJS(String js)
	{
		Browser b = browser;
		if (b == null)
		{
			ILog.INFO(getClass(), "Skipping runJS, browser is not created: " + js);
			return false;
		}

		// Script errors are caught and logged and return false. Disposal is not checked here, so
		// failures on a disposed browser also end up in this catch.
		try
		{
			b.evaluate(js);
			return true;
		}
		catch (Throwable t)
		{
			ILog.SEVERE(getClass(), "Browser execution failed of script: " + js, t);
			return false;
		}
	}

	/**
	 * If {@code fileUrl} is a file: url, return the path of the missing/non-readable file, else null.
	 */
	private static String findMissingFile(String fileUrl)
	{
		String file;
		if (fileUrl != null)
		{ // check whether we point to a file
			// The prefix test ignores case, so "FILE:/x.html" is checked as well. Other schemes,
			// and URIs that fail to parse or have no path (such as an opaque "file:x"), return
			// null and are loaded unchecked.
			if (!fileUrl.regionMatches(true, 0, "file:", 0, 5))
				return null;
			file = null;
			try
			{
				// URI.getPath decodes escapes, so "file:/a%20b.html" is checked as the file "/a
				// b.html".
				file = new URI(fileUrl).getPath();
			}
			catch (Throwable t)
			{
				// ignore malformed uri
			}
			if (file == null)
				return null;
		}
		else
			return null;

		File url = new File(file);
		if (url.isFile() && url.canRead())
			return null;

		return url.getPath();
	}

	/**
	 * Get the managed {@link Browser}, or null if the component is not a browser.
	 * 
	 * @return the Browser
	 */
	public Browser getBrowser()
	{
		return browser;
	}

	/**
	 * Get the component (a {@link Browser}, or a fallback composite).
	 * 
	 * @return the component
	 */
	public Composite getComponent()
	{
		return component;
	}

}
