package com.zaltenex.swt;

import com.zaltenex.ApplicationUI;
import com.zaltenex.java.GetJavaDoc;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.text.KStringInfoProviderAdapter;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.js.JSFiles;
import com.galvedor.prop.GProp;
import com.galvedor.swt.BrowserBoot;
import com.galvedor.swt.SWTHelper;
import com.galvedor.text.KString;
import com.galvedor.util.XFile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;

import org.eclipse.jdt.core.IMember;
import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * Tooltip that shows, in order of precedence, a designer property's tooltip content, a GProp's
 * tooltip content, a browser with HTML, or plain label text. Each setter clears the sources it
 * does not use.
 */
public class IzToolTipImpl extends DefaultToolTip {
	private final static ApplicationUI ui = ApplicationUI.getInstance();
	private final static int shiftOffset = ui.cx(10);
	private final static int browserHeight = ui.cx(100);
	private final static int mediumWidth = ui.cx(600);
	private final static int javadocWidth = ui.cx(700);
	private final static int maxPreviewWidth = ui.cx(800);  // Text and simple tooltips (K-String)
	private final static int maxLayoutWidth = ui.cx(1200);  // Complex tooltips (widget based)
	/**
	 * Complex tooltips may grow to 1200 wide but are capped at the 800 preview size in height,
	 * both scaled by ui.cx.
	 */
	private final static int maxLayoutHeight = maxPreviewWidth;
	private int contentWidth = maxLayoutWidth;
	private final Control control;
	private final Display display;
	private DesignerProp designerProp;
	private GProp<?> gProp;
	private String text;
	private boolean useFixedFont;
	private boolean isHtml;
	private IzToolTipPropEnhancer propEnhancer;
	private static String htmlTemplate;
	private static int templateMarkerIndex;
	private static boolean hasStyleTag;

	/** Shell parameter key used to browsers count. */
	public static final String KEY = "com.zaltenex.tooltip";
	
	public IzToolTipImpl(Control control, boolean useHideTimer) {
		this(control, false, useHideTimer);
	}
	public IzToolTipImpl(Control control, boolean noRecreate, boolean useHideTimer) {
		// RECREATE rebuilds the content area on every show, so the latest setText or setProperty
		// takes effect.
		super(control, noRecreate ? ToolTip.NO_RECREATE : ToolTip.RECREATE, false);
		this.control = control;
		display = control.getDisplay();
		setShift(new Point(shiftOffset, 0));
		setHideTimeout(useHideTimer);
		setPopupDelay(700);
	}
	public void setHideTimeout(boolean useHideTimer) {
		setHideDelay(useHideTimer ? 7000 : 0);  // Auto-hide after 7 seconds
	}

	@Override
	protected Composite createToolTipContentArea(Event event, Composite parent) {
		if (parent.isDisposed())
			return null;
		// Caps the shell content at maxLayoutWidth x maxLayoutHeight so large property or browser
		// content cannot make a huge tooltip.
		var fillLayout = new IzFillLayout();
		fillLayout.maxWidth = maxLayoutWidth;
		fillLayout.maxHeight = maxLayoutHeight;
		parent.setLayout(fillLayout);
		Composite content = createCustomContent(event, parent);
		// Child widgets must not show their own tooltips on top of this one.
		clearTooltipText(content);
		for (Control control : parent.getChildren())
			fillLayout.setFillLayoutData(control);
		// If no browser could be created, the shell is hidden as soon as it is shown.
		hideWhenNoBrowser(parent, () -> this.hide());
		return content;
	}

	/**
	 * The checks run in precedence order. Returns null on SWTError, which leaves the tooltip
	 * empty.
	 */
	private Composite createCustomContent(Event event, Composite parent) {
		try {
			if (designerProp != null) {
				Composite content = designerProp.createCNToolTip(event, null, parent);
				if (propEnhancer != null && content != null)
					propEnhancer.enhanceBottom(designerProp, content);
				return content;
			}
			else if (gProp != null)
				return DesignerProp.createCNToolTip(gProp, event, null, parent);
			else if (text == null) {
				// Passing null falls back to the default tooltip font.
				setFont(useFixedFont ? ApplicationUI.getInstance().getFixedFont() : null);
				return super.createToolTipContentArea(event, parent);
			}
			// Only reached when text is non-null, that is after setText in mode 2 or setJavaMember
			// with a Javadoc result.
			return createBrowserComposite(parent, parent, text, contentWidth, isHtml);
		} catch (SWTError e) {
			ILog.SEVERE(getClass(), "Failed tooltip creation", e);
			return null;
		}
	}

	/**
	 * Display simple text.
	 * 
	 * @param str
	 *            The text to display
	 * @param mode
	 *            The text mode: 1 for a fixed font, 2 for HTML
	 */
	public void ksetText(String str, int mode) {
		setText(str, mode, null);
	}

	/**
	 * Mode 2 renders HTML in a browser. Any other mode shows plain text, fixed font only for mode
	 * 1. The tooltip is re-shown at once if the cursor is still over the control.
	 */
	public void setText(String str, int mode, KStringInfoProviderAdapter provider) {
		contentWidth = maxPreviewWidth;
		designerProp = null;
		gProp = null;
		if (mode == 2) {
			boolean[] isHtml = new boolean[1];
			text = toHtmlDocument(str, isHtml, provider);
			this.isHtml = isHtml[0];
		}
		else {
			useFixedFont = mode == 1;
			text = null;
			// A single "&" would be read as a mnemonic marker by the label, so it is doubled to
			// show literally.
			super.setText(str.replace("&", "&&"));
		}
		hide();
		Point p =  control.toControl(display.getCursorLocation());
		Point size = control.getSize();
		if (new Rectangle(0, 0, size.x, size.y).contains(p))
			show(p);
	}

	private static String toHtmlDocument(String str, boolean[] isHtml, KStringInfoProviderAdapter provider) {
		// Static flag describing the most recent conversion. The browser's async load reads it
		// later to decide how to load.
		hasStyleTag = false;
		// The suffix guarantees at least 6 characters for the substring check; only s is padded,
		// never str.
		String s = str + "[html]"; 
		if (!s.substring(0, 6).equalsIgnoreCase("<html>")) {  // Only plain text fragment
			// The template is loaded once and cached for all tooltips. If loading fails, a
			// built-in template is used instead.
			if (htmlTemplate == null) {
				try {
					htmlTemplate = Utilities.createString(XFile.loadFile(new File(JSFiles.getRoot(null), "previewHTML/previewHTML.html")));
					templateMarkerIndex = htmlTemplate.indexOf("%HERE%");
					if (templateMarkerIndex < 0)
						throw new Exception("Missing %HERE% text in template document");
				}
				catch (Throwable e) {
					ILog.SEVERE(IzToolTipImpl.class, "Failed loading HTML prefix text", e);
					htmlTemplate = "<html><body style='background-color:#FFF;height:100%;overflow:auto;margin:0px;font-family:\"Segoe UI\",Verdana,Helvetica,Sans-Serif;font-size:9pt;'>%HERE%</body>";
					templateMarkerIndex = htmlTemplate.indexOf("%HERE%");
				}
			}
			// The 6 skipped characters are the length of "%HERE%".
			str = htmlTemplate.substring(0, templateMarkerIndex) + str + htmlTemplate.substring(templateMarkerIndex + 6);
			// Stays false when the input already starts with <html>, so such documents get fixed
			// browser sizing instead of sizing after load.
			isHtml[0] = true;
		}
		// Add style tag
		if (provider != null) {
			String style = provider.getStyleTagText();
			if (style != null) {
				hasStyleTag = true;
				// Matches only a lowercase tag without attributes. Falls back to adding a head
				// right after an exact "<body>", and otherwise logs and leaves the text unchanged.
				int a = str.indexOf("<head>");
				if (a >= 0) 
					str = str.substring(0, a + 6) + style + str.substring(a + 6);
				else {
					int b = str.indexOf("<body>");
					if (b < 0)
						ILog.SEVERE(IzToolTipImpl.class, "Tooltip HTML text does not contain HTML or HEAD tags", str);
					else
						str = str.substring(0, b + 6) + "<head>" + style + "</head>" + str.substring(b + 6);
				}
			}
		}
		return str;
	}

	public void setProperty(DesignerProp property) {
		setProperty(property, null);
	}
	public void setProperty(DesignerProp property, IzToolTipPropEnhancer enhancer) {
		contentWidth = maxLayoutWidth;
		// A property without a tooltip is dropped. Since text is null, the default text tooltip is
		// then used.
		designerProp = property.hasCNToolTip(null) ? property : null;
		gProp = null;
		text = null;
		this.propEnhancer = enhancer;
	}
	public void setProperty(GProp<?> property) {
		contentWidth = maxLayoutWidth;
		designerProp = null;
		gProp = DesignerProp.hasCNToolTip(property, null) ? property : null;
		text = null;
	}
	public void setJavaMember(IMember javaMember) {
		contentWidth = maxPreviewWidth;
		designerProp = null;
		gProp = null;
		text = GetJavaDoc.getJavaDoc(javaMember, 700, true);
		// Without Javadoc, text stays null and a plain label with the member name and its toString
		// is shown.
		if (text == null)
			super.setText(javaMember.getElementName() + ":\n" + javaMember.toString().replace("&", "&&"));
		else {
			contentWidth = javadocWidth;
			// Only a document that ends in HTML gets sized after its page has loaded.
			isHtml = text.lastIndexOf("</html>") > 0;
		}
	}
	public static Composite createJavaDocComposite(Composite tooltipContext, Composite parentComposite, IMember javaMember) {
		String text = GetJavaDoc.getJavaDoc(javaMember, 700, true);
		if (text == null)
			return null;
		try {
			Composite c = createBrowserComposite(tooltipContext, parentComposite, text, javadocWidth, text.lastIndexOf("</html>") > 0);
			clearTooltipText(c);
			return c;
		} catch (SWTError e) {
			ILog.SEVERE(IzToolTipImpl.class, "Failed tooltip creation", e);
			return null;
		}
	}
	/**
	 * Mark the shell owner of <code>tooltipContext</code> as a no-browser tooltip. See {@link #takeNoBrowser(Composite)}.
	 * @param tooltipContext
	 *            the widget taking part in the tooltip.
	 */
	public static void markNoBrowser(Composite tooltipContext) {
		Shell shell = tooltipContext.getShell();
		if (shell == null || shell.isDisposed())
			return;
		// The flag lives on the shell and is consumed once by takeNoBrowser.
		shell.setData("com.zaltenex.tooltip.noBrowser", Boolean.TRUE);
	}
	/**
	 * Take an indication of the shell owner of <code>tooltipContext</code> not using any browsers.
	 * This can be done once for each tooltip. Subsequent calls returns <code> false</code>.
	 * 
	 * @param tooltipContext
	 *            the widget taking part in the tooltip.
	 * @return true if the widget marked in an unused browser. See {@link #markNoBrowser(Composite)}.
	 */
	public static boolean takeNoBrowser(Composite tooltipContext) {
		Shell shell = tooltipContext.getShell();
		if (shell == null || shell.isDisposed())
			return false;
		boolean take = shell.getData("com.zaltenex.tooltip.noBrowser") != null;
		if (take)
			shell.setData("com.zaltenex.tooltip.noBrowser", null);
		return take;
	}
	/**
	 * Check the tooltip context if no browsers are used and execute the runnable when the tooltip shell is shown.
	 * 
	 * @param tooltipContext
	 *            the widget taking part in the tooltip.
	 * @param runnable
	 *            the code to run when the shell is shown.
	 * @return true if the runnable was scheduled.
	 */
	public static boolean hideWhenNoBrowser(Composite tooltipContext, Runnable runnable) {
		if (!takeNoBrowser(tooltipContext))
			return false;
		tooltipContext.getShell().addListener(SWT.Show, e -> runnable.run());
		return true;
	}
	/**
	 * A tooltip using a browser widget.
	 * 
	 * @param tooltipContext
	 *            the widget taking part in the tooltip, typically the widget that attached it.
	 * @param parentComposite
	 *            parent
	 * @param text
	 *            the HTML text to show
	 * @param maxLineWidth
	 *            the width of the browser
	 * @param isWorkaround
	 *            true to size the browser after the page has been loaded
	 * @return the created composite.
	 */
	private static Composite createBrowserComposite(Composite tooltipContext, Composite parentComposite, String text, int maxLineWidth, boolean isWorkaround) {
		ApplicationUI uiInstance = ApplicationUI.getInstance();
		Shell shell = parentComposite.getShell();
		// An array so the anonymous composite and the load callback share one mutable size.
		// computeSize ignores hints and reports 0x0 until the size is set.
		Point[] maxSize = { new Point(0, 0) };
		Composite compositeContainer = new Composite(parentComposite, SWT.NONE) {
			public Point computeSize(int wHint, int hHint, boolean changed) {
				return maxSize[0];
			};
		};
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		compositeContainer.setLayout(gl);
		GridData targetLayout = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		Composite composite = SWTHelper.createBrowserOrCompositeForFailure(compositeContainer, uiInstance.widgetBackground);
		composite.setLayoutData(targetLayout);
		if (composite instanceof Browser) {
			Browser browser = (Browser) composite;
			browser.setEnabled(false);
			BrowserBoot bootInt = BrowserBoot.attach(browser);
			Display d = shell.getDisplay();
			if (isWorkaround) {
				// Kept out of layout and invisible until the page has loaded, so the shell is
				// never sized around an empty browser.
				targetLayout.exclude = true;
				browser.setVisible(false);
				// For example, Javadoc with width 700 gets min(800, 700) = 700 wide by 100 high,
				// both scaled.
				browser.setSize(Math.min(maxPreviewWidth, maxLineWidth), browserHeight);
				browser.addProgressListener(new ProgressListener() {
					@Override
					public void completed(ProgressEvent event) {
						// Deferred to the UI queue, and skipped if the tooltip was closed before
						// the page finished loading.
						d.asyncExec(() -> {
							if (browser.isDisposed())
								return;
							maxSize[0] = new Point(Math.min(maxPreviewWidth, maxLineWidth), browserHeight);
							targetLayout.minimumWidth = maxSize[0].x;
							targetLayout.minimumHeight = maxSize[0].y;
							targetLayout.exclude = false;
							browser.setVisible(true);
							shell.layout();
						});
					}
					@Override
					public void changed(ProgressEvent event) {}
				});
				// Counts, per shell, the browsers that are sized after loading.
				Integer v = (Integer) shell.getData(KEY);
				shell.setData(KEY, v != null ? v + 1 : 1);
			}
			else {
				targetLayout.minimumWidth = maxLineWidth;
				targetLayout.minimumHeight = browserHeight;  // Not negative!
				maxSize[0] = new Point(Math.min(maxPreviewWidth, maxLineWidth), browserHeight);
			}
			d.asyncExec(() -> {
				if (browser.isDisposed())
					return;
				// With a style tag, the document is written to a temporary file and loaded from
				// its URL. Each browser gets its own file, which is deleted when that browser is
				// disposed.
				if (hasStyleTag) {
					String errorTitle = "create preview HTML to file";
					File[] cssFile = { null };
					try {
						cssFile[0] = File.createTempFile("iz-tooltip-css-", ".html");
						errorTitle = "create preview HTML " + cssFile[0].getAbsolutePath();
						browser.addListener(SWT.Dispose, s -> cssFile[0].delete());
						try (FileWriter file = new FileWriter(cssFile[0])) {
							file.write(text);
						}
						try {
							String url = cssFile[0].getAbsoluteFile().toURI().toURL().toExternalForm();
							bootInt.load(url);
						} catch (MalformedURLException ignore) {
							// Builds a file URL by hand when the URI-based conversion fails.
							String url = cssFile[0].getAbsolutePath().replace('\\', '/');
							bootInt.load("file:/" + url);
						}
					} catch (IOException e) {
						ILog.SEVERE(IzToolTipImpl.class, "Failed saving tooltip to disk: " + errorTitle, e);
						// On any I/O failure, falls back to loading the text directly so the
						// tooltip still shows.
						bootInt.loadText(text);
						if (cssFile[0] != null)
							cssFile[0].delete();
					}
				}
				else
					bootInt.loadText(text);
			});
		}
		else
			markNoBrowser(compositeContainer);
		clearTooltipText(compositeContainer);
		return compositeContainer;
	}
	/**
	 * Return a composite that can be used as a tooltip.
	 * 
	 * @param tooltipContext
	 *            the widget taking part in the tooltip, typically the widget that attached it.
	 * @param parentComposite
	 *            parent
	 * @param text
	 *            the text to show
	 * @param provider
	 *            the provider of the style tag text, or null
	 * @return The composite or null, in case of a defective browser. Only to be used with {@link #markNoBrowser(Composite)}.
	 */
	public static Composite createHTMLComposite(Composite tooltipContext, Composite parentComposite, KString text, KStringInfoProviderAdapter provider) {
		boolean[] isHtml = new boolean[1];
		// Plain fragments are wrapped in the template, and the provider's style tag is inserted.
		String l = toHtmlDocument(text.getHTMLString(provider), isHtml, provider);  // Auto add header and tail
		try {
			return createBrowserComposite(tooltipContext, parentComposite, l, maxPreviewWidth, isHtml[0]);
		} catch (SWTError e) {
			ILog.SEVERE(IzToolTipImpl.class, "Failed tooltip creation", e);
			return null;
		}
	}
	/**
	 * Recursive, so nested children of any depth lose their tooltip text.
	 */
	private static void clearTooltipText(Control control) {
		if (control != null && !control.isDisposed()) {
			control.setToolTipText(null);
			if (control instanceof Composite)
				for (Control c : ((Composite) control).getChildren())
					clearTooltipText(c);
		}
	}
}
