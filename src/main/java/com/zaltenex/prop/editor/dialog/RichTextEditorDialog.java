/*
 * Shows a modal SWT dialog that hosts a browser-based rich text editor, loaded from the internal
 * web server, and returns the edited text as a new KString. The page talks to Java through one
 * browser function: it passes a numeric id first, then arguments. Through it the page reports that
 * it has loaded, returns its HTML, logs messages, reads values from dialogValues, and asks for
 * native insert-text, hyperlink or image dialogs. OK calls the page's izGetText() and expects
 * reply id 1 to arrive during that evaluate call, before it builds the result. The dialog also
 * serves as the IKStringInfoProvider that supplies the server URL, image targets and resource
 * prefix while the initial HTML is rendered.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.editor.ImageReferencePropEditor;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.text.KStringEditorKind;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.ILog;
import com.galvedor.prop.GProp;
import com.galvedor.prop.font.FontFiles;
import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.swt.BrowserBoot;
import com.galvedor.swt.SWTHelper;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.KString;

import java.io.File;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog passes itself to getRawHTMLStringForEditor, so these provider methods are what the
 * KString sees while it renders the editor's starting HTML.
 */
@SuppressWarnings("unused")
public class RichTextEditorDialog extends Dialog implements IKStringInfoProvider {
    
	/**
	 * Returns a constant false, so every check gated on it takes the disabled branch.
	 */
	public static boolean isEnabled() {
		return false;
	}

	private final ModuleModel module; 
    /**
     * These slots are shared with the page: the native dialogs read and fill them, and the page
     * reads one slot by index through callback id 3. Index 4, the image alt text, is the highest
     * one written.
     */
    private final String[] dialogValues = new String[5];
    private Shell shell;
    private Browser browser;
    private Button okButton;
    /**
     * Callback id 1 sets this, and the OK handler reads it straight after browser.evaluate
     * returns.
     */
    private volatile boolean replyReceived;
    
    private boolean useTagProcessing;
        
    private KString kString;
    private final KString.Kind kind;
    private String editedHtml;

	public RichTextEditorDialog(Shell parent, ModuleModel module, KString kString, Boolean useTagProcessing) {
        super(parent, SWT.NONE);
        setText("Rich text editor");
        this.module = module;
        this.kString = kString;
        this.kind = KStringEditorKind.of(kString);
        // An explicit argument wins, then the KString's own setting, then true. For example, a
        // null argument with a null kString gives true.
        this.useTagProcessing =  useTagProcessing != null ? useTagProcessing : kString != null ? kString.usesTagProcessing() : true;
    }

    /**
     * Runs a nested event loop until the shell is disposed. OK replaces kString with the edited
     * text and Cancel sets it to null. Closing from the title bar disposes without touching
     * kString, so the caller gets back the object it passed in.
     */
    public KString open() {
        createControls();
        shell.open();
        shell.layout();
        Display display = getParent().getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        return kString;
    }
        
	public File getWebServerRoot() {
		return InternalWebServer.getInstance().getRootDirectory();
	}

	public String getHTTPServer() {
		int portNo = InternalWebServer.getInstance().getWebServerPort();;
		// Gives null while the server has no positive port. Case 6 then skips the image insert.
		return portNo > 0 ? "http://localhost:" + portNo : null;
	}

	public IImageTarget getImageTarget(String targetRef) {
		// The reference is resolved against the module's root container. The method returns null
		// when the reference points to nothing or to a property that is not an IImageTarget.
		return module.getRootContainer().getPropFromReference(targetRef) instanceof IImageTarget target ? target : null;
	}

	public boolean doAddReference() {
		return true;
	}

	public boolean shouldResolve() {
		return false;
	}

	@Override
	public GProp<?> getResolveReferenceProperty() {
		return module.getRootContainer();
	}

	@Override
	public double getDPR() {
		return 1;
	}

	@Override
	public String getTargetLanguageCode() {
		return null;
	}

	@Override
	public String getResourcePrefix() {
		// Case 6 puts this same prefix between the server URL and the image resource when it
		// builds an image URL.
		return "/$";
	}

	public boolean installFont(String fontName) {
		// Ignored
		return false;
	}

	@Override
	public boolean installFonts(List<FontFiles> fonts) {
		// Ignored
		return false;
	}

    private void createControls() {
        
        final ApplicationUI istudio = ApplicationUI.getInstance();
        final int s10 = istudio.s10();
                        
        shell = new Shell(getParent(),  
		        	SWT.PRIMARY_MODAL 
		            | SWT.DIALOG_TRIM
                    );
        
        shell.setImage(istudio.imageRichText);
        shell.setText(getText());
        istudio.center(shell, this.getClass(), 750, 650);
        
        GridLayout layout = new GridLayout(1,true);
    	layout.marginHeight = 0;
    	layout.marginWidth = 0;    	
        layout.verticalSpacing = 0;
        layout.horizontalSpacing = 0;
        layout.marginTop = 0;
        shell.setLayout(layout);

	// If no Browser can be made, this is a plain composite and browser stays null. Both async
	// steps then do nothing, and OK is never enabled because only callback id 0 enables it.
	Composite whole = SWTHelper.createBrowserOrCompositeForFailure(shell, istudio.widgetBackground); 
        whole.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        browser = whole instanceof Browser ? (Browser) whole : null;
        final BrowserBoot browserBoot = browser != null ? BrowserBoot.attach(browser) : null;
        
        // Async runnables run in the order they are posted, after open() has entered its loop. The
        // bridge is therefore registered before the page load queued below starts, so the page can
        // call izCallback0 as soon as it loads.
        shell.getDisplay().asyncExec(() -> {
        	if (browser != null && ! browser.isDisposed()) {
        		new BrowserFunction(browser, "izCallback0") {
					@Override
                    public Object function(Object[] args)  {
						// The arguments are turned into text before any cast, so the error log can
						// show them even when a cast fails.
						String casted = java.util.Arrays.toString(args);
                        try {
                            // JavaScript numbers arrive as Double, so the id is cast and
                            // truncated.
                            int id = ((Double) args[0]).intValue();
                            switch (id) {
                            // Id 0 means the editor page has loaded. It enables OK and returns the
                            // starting HTML, or "" when there is no KString.
                            case 0:
                                okButton.setEnabled(true);  // Rich text editor has loaded
                                browserBoot.markBridgeFired();
                                return  kString != null ? kString.getRawHTMLStringForEditor(RichTextEditorDialog.this) : "";
                            case 1:
                                // Id 1 is the page's answer to izGetText(). It is expected only
                                // while the OK handler is inside browser.evaluate.
                                editedHtml = (String) args[1];
                                replyReceived = true;
                                return null;
                            case 2:
                                ILog.FINEST(RichTextEditorDialog.class, "JS LOG --- " + (String) args[1]);
                                return null;
                            case 3:
                                // Reads back a value that a native dialog stored. For example, the
                                // arguments [3.0, 2.0] return dialogValues[2].
                                return dialogValues[((Double) (args[1])).intValue()];
                            }
                            // Ids 4 to 6 are handled there. Any other id is logged there as
                            // invalid.
                            handleDialogCall(id, args);
                            return null;
                        } catch (Exception e) {
                        	ILog.SEVERE(RichTextEditorDialog.class, "Error parsing JS callback '" + casted + "': " + e);
                            return null;
                        }
                    }   
                };
        	}
        });
        // Posted after the bridge registration, so it runs second.
        shell.getDisplay().asyncExec(() -> {
        	if (browser != null && ! browser.isDisposed()) {
        		browserBoot.load(InternalWebServer.getInstance().getHTTPFileUrl("editor/editor.html"));
        	}
        });

        LineWidget divider = new LineWidget(shell, true, SWT.NONE, 1);
        divider.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Composite compOK = new Composite(shell, SWT.NONE);
        compOK.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        GridLayout gridLayout = new GridLayout(2, true);
        gridLayout.verticalSpacing = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginRight = s10 / 2;
        gridLayout.marginBottom = s10;
        gridLayout.marginTop = s10;
        compOK.setLayout(gridLayout);

        GridData gd_okButton = new GridData(SWT.FILL, SWT.CENTER, false, false);
        gd_okButton.widthHint = istudio.cx(80);
        okButton = new Button(compOK, SWT.PUSH);
        // OK stays disabled until the page reports through id 0 that it has loaded.
        okButton.setEnabled(false);
        okButton.setLayoutData(gd_okButton);
        okButton.setText("OK");
        okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Clears any reply from an earlier click, so a missing answer now keeps the
					// dialog open instead of reusing old HTML.
					replyReceived = false;
					browser.evaluate("izGetText();");
					if (replyReceived) {
						// The new KString is built from the kind found at construction, the page's
						// HTML and the chosen tag-processing setting.
						kString = KStringEditorKind.forRichEditor(kind, editedHtml, useTagProcessing);
						shell.dispose();
					}
				} catch (Exception e1) {
					ILog.SEVERE(RichTextEditorDialog.class, "Error parsing JS reply", e1);
				}
			}
        });        
        shell.setDefaultButton(okButton);
        
        Button cancelButton = new Button(compOK, SWT.PUSH);
        cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        cancelButton.setText("Cancel");
        cancelButton.addSelectionListener(new SelectionAdapter() {
        	@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
        		kString = null;
                shell.dispose();
        	}
        });
    }

	/**
	 * Opens the native dialog the page asked for, with dialogValues as both input and output, then
	 * reports back by calling a JavaScript callback. The page can then read the filled slots
	 * through id 3. msg records the current step so the error log names it.
	 */
	private void handleDialogCall(int id, Object[] args) {
       String msg = "Display dialog " + id;
        try {
            switch (id) {
            case 4: {
                boolean imageRequired = ((Boolean)args[1]).booleanValue();
                // The chained assignment clears slots 0 and 1 first, so an insert that needs no
                // image passes empty strings.
                dialogValues[1] = dialogValues[0] = "";
                if (imageRequired) {
                    dialogValues[0] = (String) args[2];
                    dialogValues[1] = (String) args[3];
                }
                InsertTextDialog d = new InsertTextDialog(shell, dialogValues);
                int result = d.open();
                msg = "Executing JS izInsTextCB(" + result + ");";
                // The dialog's int result is passed to the page unchanged.
                browser.evaluate("izInsTextCB(" + result + ");");
                break;
            }
            case 5: {
                dialogValues[0] = (String) args[1];
                dialogValues[1] = (String) args[2];
                dialogValues[2] = (String) args[3];
                HyperlinkDialog d = new HyperlinkDialog(shell, module, dialogValues);
                int result = d.open();
                msg = "Executing JS izLinkCB(" + result + ");";
                browser.evaluate("izLinkCB(" + result + ");");
                break;
            }
            case 6: {
            	String selectedName = (String)args[1];
            	SelectPropDialog d = new SelectPropDialog(shell, "Select Single Image Definition", ApplicationUI.getInstance().imageSingleImage, module, 
            			null, new ImageDefinitionFilter(true), ImageReferencePropEditor.CLASSES, selectedName, 6);
            	String singleImageReference = d.open();
            	// A null reference means the selection was cancelled, and the page gets no
            	// callback.
            	if (singleImageReference != null) {
	            	IImageTarget target = getImageTarget(singleImageReference);
	            	if (target != null) {
		            	ClientImageData imgData = target.getClientImageData(); 
		            	if (imgData != null) {
		            		String imgServer = getHTTPServer();
		            		String defRes = imgData.getDefaultResource();
		            		// The page is called only when both the server URL and the default
		            		// resource are known. Otherwise the request ends silently.
		            		if (imgServer != null && defRes != null) {
			            		dialogValues[0] = getHTTPServer() + "/$" + imgData.getDefaultResource();
			            		dialogValues[1] = singleImageReference;
			            		dialogValues[2] = Integer.toString(imgData.imageWidth);
			            		dialogValues[3] = Integer.toString(imgData.imageHeight);
			            		dialogValues[4] = imgData.alt;
			            		msg = "Execute JS izLinkCB(1);";
			            		// Reuses the link callback with a fixed result of 1 after filling
			            		// all five slots.
			            		browser.evaluate("izLinkCB(1);");
		            		}
		            	}
	            	}
                }
                break;
            }
            default:
                // The exception is caught just below, so an unknown id is only logged.
                throw new Exception("Invalid JS function: " + id);
            }
        } catch (Exception e) {
            ILog.SEVERE(this.getClass(), msg + ": " + e);
        }
    }
}
