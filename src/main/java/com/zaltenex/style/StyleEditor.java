/*
 * Shows a style editor split into a property editor on the left and a browser preview on the
 * right, which loads style/style.html from the internal web server. Property edits and the
 * browser's ready callback both go through schedulePreviewUpdate, which keeps at most one update
 * queued on the display thread. That update rebuilds one applyStyle JavaScript call from the
 * edited styles and evaluates it in the browser. Nothing is queued until the ready callback has
 * set browserReady.
 */
package com.zaltenex.style;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.style.prop.CSSStyle;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.ILog;
import com.galvedor.event.GEvent;
import com.galvedor.prop.PropCnr;
import com.galvedor.swt.BrowserBoot;
import com.galvedor.swt.SWTBorderLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;

public class StyleEditor extends PropEditorPart {

  public static final String ID = StyleEditor.class.getName();

  private SashForm sashForm;
  private PropertyEditor propertyEditor;
  private EditorStyles editorStyles;

  private Browser browser;
  /**
   * Set while an update is queued; it is read and written under this object's lock, so a burst of
   * property changes queues a single asyncExec.
   */
  private boolean updatePending;
  /** The Browser is ready to receive JS commands */
  private boolean browserReady;
  /**
   * Clears the flag before applying, so a change that arrives during applyStyles queues a new
   * update rather than being dropped.
   */
  private final Runnable previewUpdater = () -> {
      if (!isDisposed()) {
        synchronized ( StyleEditor.this ) {
          updatePending = false;
        }
        applyStyles();
      }
    };

  public StyleEditor() {
    super(EditorStyles.class);
  }

  @Override
  protected void initEditor( PropCnr input ) throws PartInitException {
    // Kept for applyStyles, which builds no preview while this is null.
    editorStyles = (EditorStyles)input;
  }

  @Override
  public void dispose() {
    super.dispose();
  }

  @Override
  protected void createEditorComposite( Composite parent ) {
    parent.setLayout( new FillLayout() );

    sashForm = new SashForm( parent, SWT.SMOOTH | SWT.HORIZONTAL );

    Composite leftComp = new Composite( sashForm, SWT.NONE );
    leftComp.setLayout( new SWTBorderLayout() );
    new LineWidget( leftComp, false, 0, SWT.DEFAULT )
        .setLayoutData( new SWTBorderLayout.Layout( 3 ) );

    try {
      // A failure is rethrown as InternalError, so the part is never built without its property
      // pane.
      propertyEditor = new PropertyEditor( this, leftComp, Activator.setupStyle );
    } catch( Exception e ) {
      e.printStackTrace();
      throw new InternalError( "Cannot create properties", e );
    }
    propertyEditor.setLayoutData( new SWTBorderLayout.Layout( 2 ) );
    propertyEditor.setFixedTooltips();
    propertyEditor.setNoWindowVisibleChecking();

    Composite rightComp = new Composite( sashForm, SWT.NONE );
    rightComp.setLayout( new SWTBorderLayout() );
    new LineWidget( rightComp, false, 0, SWT.DEFAULT )
        .setLayoutData( new SWTBorderLayout.Layout( 4 ) );

    GridLayout gridLayout = new GridLayout();
    gridLayout.verticalSpacing = 0;
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;
    Composite browserComposite = new Composite( rightComp, SWT.NONE );
    browserComposite.setLayoutData( new SWTBorderLayout.Layout( 2 ) );
    browserComposite.setLayout( gridLayout );

    // Paints the page body in the widget background colour, marks the browser ready and then
    // pushes the current styles, because edits made before this point queued nothing.
    BrowserBoot bb = BrowserBoot.create( browserComposite, appUI.widgetBackground, null, browser -> {
      RGB bgRgb = appUI.widgetBackground.getRGB();
      browser.evaluate( "document.body.style.backgroundColor='rgb(" + bgRgb.red + "," + bgRgb.green + "," + bgRgb.blue + ")';" );
      browserReady = true;
      schedulePreviewUpdate();
    } );
    bb.getComponent().setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true) );
    // The field is set only for an SWT Browser; applyStyles warns about an uninitialised browser
    // only when it was set.
    Object o = bb.getBrowser();
    if( o instanceof Browser ) {
      this.browser = (Browser)o;
      bb.readyFunction( "onJSInitialized" );
    }
    if( bb.isBrowser() ) {
      bb.load( InternalWebServer.getInstance().getFileUrl( "style/style.html" ) );
    }

    // The property pane gets two sevenths of the width and the preview five sevenths.
    sashForm.setWeights( new int[] { 2, 5 } );

    propertyEditor.setEditedProperties( new PropCnr[] { editedPropCnr } );
  }

  @Override
  protected void performPrint() {
    // nothing
  }

  @Override
  protected void onEditedPropertyChangedForVerify( GEvent evt ) {
    schedulePreviewUpdate();
  }

  private void schedulePreviewUpdate() {
    if( !browserReady ) {
      // avoid to update if browser not ready
      return;
    }

    // Check and set share one lock with previewUpdater's reset, so concurrent callers queue the
    // updater once until it runs.
    synchronized( this ) {
      if( !updatePending ) {
        updatePending = true;
        Display.getDefault().asyncExec( previewUpdater );
      }
    }
  }

  private void applyStyles() {
    if( !browserReady ) {
      if( browser != null ) {
        ILog.WARNING( getClass(), "Update of styles preview not possible because browser is not intialized properly" );
      }
      return;
    }

    if( editorStyles != null ) {
      // Builds a flat list of name/value pairs, e.g. color=red and an empty margin give
      // applyStyle(["color","red","margin",'']);
      StringBuilder sb = new StringBuilder( "applyStyle([" );
      boolean first = true;
      for( CSSStyle style: editorStyles.getStyles( true ) ) {
        if( first ) {
          first = false;
        } else {
          sb.append( ',' );
        }
        sb.append( '"' ).append( style.jsName ).append( "\"," );
        String value = style.value;
        if( value != null && !value.isEmpty() ) {
          // Backslashes, double quotes and line breaks are escaped so the value stays one valid literal.
          sb.append( '"' ).append( value.replace( "\\", "\\\\" ).replace( "\"", "\\\"" )
              .replace( "\n", "\\n" ).replace( "\r", "\\r" ) ).append( '"' );
        } else {
          sb.append( "''" );
        }
      }
      sb.append( "]);" );

      browser.evaluate( sb.toString() );
    }
  }
}
