/*
 * A modal dialog that edits a drop-shadow value made of a horizontal offset, a vertical offset, a
 * blur size and a colour, and returns it as one space-separated string. open() builds the widgets,
 * then runs the event loop until OK or Cancel disposes the shell. Every edit of the three text
 * fields, and every colour change once a preview browser exists, runs updateState, which parses
 * the fields into the shared units array, shows the first parse error and enables OK only when all
 * three parse. Once the browser page reports ready, the same pass sends the shadow to the page as
 * a CSS filter preview.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.editor.DropShadowValidator;
import com.zaltenex.prop.editor.color.swt.ColorChooserComposite;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.swt.UpDownArrowSpinner;
import com.galvedor.js.JSFiles;
import com.galvedor.prop.GColor;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.GUnitException;
import com.galvedor.swt.BrowserBoot;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DropShadowDialog extends Dialog implements ModifyListener
{
    /**
     * Parsed field values, indexed 0 horizontal, 1 vertical, 2 blur, in the same order as
     * fieldLabels; buildCssValue reads all three, so it must only run after updateState has filled
     * them without error.
     */
    private final GUnit[] units=new GUnit[3];

    private CLabel errorLabel;

    private String initialShadow;
    /**
     * Stays null unless OK is pressed, so Cancel or closing the window makes open() return null.
     */
    private String result;

    private Shell shell;
    private Browser browser;
    private Button okButton;
    private Text horzText;
    private Text vertText;
    private Text blurText;
    private ColorChooserComposite colorChooser;
    /**
     * Set only by the browser's ready callback; until then updateState never calls evaluate on the
     * page.
     */
    private boolean browserReady;

    public DropShadowDialog(Shell parent, String initialShadow)
    {
        super(parent, SWT.NONE);
        setText("Drop shadow designer");
        this.initialShadow=initialShadow;
    }

    public String open()
    {
        createContents();
        shell.open();
        shell.layout();
        Display display = getParent().getDisplay();
        while(!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return result;
    }

    /**
     * Indexed like the values array in updateState, so a parse failure in field i is reported with
     * label i.
     */
    private static final String[] fieldLabels = { "Horizontal offset", "Vertical offset", "Blur size"};

    private void createContents()
    {
        ApplicationUI appUI = ApplicationUI.getInstance();
        int smallGap = appUI.s5(), bigGap = appUI.s10();

        shell=new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
        shell.setText(getText());

        GridLayout gl_shell=new GridLayout(1, true);
        gl_shell.marginHeight=0;
        gl_shell.marginWidth=0;
        gl_shell.horizontalSpacing=0;
        gl_shell.marginTop=0;
        gl_shell.verticalSpacing=10;
        shell.setLayout(gl_shell);

        //----------------------------------

        GridData gd_imgView=new GridData(SWT.FILL, SWT.FILL, false, true);
        gd_imgView.heightHint=appUI.cy(120);

        // The callback marks the page ready and runs a first update so the preview shows the
        // current values at once.
        BrowserBoot bb = BrowserBoot.create(shell, appUI.widgetBackground, null, e->{
            browserReady=true;
            refreshPreview();
        });

        bb.getComponent().setLayoutData(gd_imgView);

        Browser b;
        // The instanceof test is false when getBrowser returns null; the browser field then stays
        // null and refreshPreview does nothing.
        if ((b = bb.getBrowser()) instanceof Browser) {
            this.browser = b;
            bb.readyFunction("onJSInitialized");
        }

        GridLayout gl_composite1=new GridLayout(2, false);
        gl_composite1.marginHeight=0;
        gl_composite1.marginTop=0;
        gl_composite1.marginWidth=bigGap;
        gl_composite1.verticalSpacing=bigGap;
        gl_composite1.horizontalSpacing=bigGap;

        Composite composite1 = new Composite(shell, SWT.NONE);
        GridData gd_composite1=new GridData(SWT.FILL, SWT.FILL, true, true);
        gd_composite1.minimumHeight=-1;
        composite1.setLayoutData(gd_composite1);
        composite1.setLayout(gl_composite1);

        LineWidget lineWidget = new LineWidget(composite1, true, SWT.NONE, 1);
        lineWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        // Splits the initial shadow string; any part it cannot supply is left null and its field
        // starts at "0", or at a fixed default colour for the chooser.
        DropShadowValidator vsh=new DropShadowValidator(initialShadow);

        GridData gdv=new GridData(SWT.LEFT, SWT.CENTER, false, false);
        int labelValuesWidth=gdv.widthHint=appUI.cx(80);

        Label l=new Label(composite1, SWT.NONE);
        l.setText("&Horizontal offset:");

        horzText=new Text(composite1, SWT.BORDER);
        horzText.setLayoutData(gdv);
        horzText.setText(vsh.horz!=null ? vsh.horz.getString() : "0");
        horzText.addModifyListener(this);
        UpDownArrowSpinner.enable(horzText,true);

        GridData gdv2=new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gdv2.widthHint=labelValuesWidth;
        l=new Label(composite1, SWT.NONE);
        l.setText("&Vertical offset:");

        vertText=new Text(composite1, SWT.BORDER);
        vertText.setLayoutData(gdv2);
        vertText.setText(vsh.vert!=null ? vsh.vert.getString() : "0");
        vertText.addModifyListener(this);
        UpDownArrowSpinner.enable(vertText,true);

        GridData gdv3=new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gdv3.widthHint=labelValuesWidth;
        l=new Label(composite1, SWT.NONE);
        l.setText("&Blur size:");

        blurText=new Text(composite1, SWT.BORDER);
        blurText.setLayoutData(gdv3);
        blurText.setText(vsh.blur!=null ? vsh.blur.getString() : "0");
        blurText.addModifyListener(this);
        UpDownArrowSpinner.enable(blurText,false);

        colorChooser=ColorChooserComposite.create(composite1,
                vsh.color!=null ? vsh.color.getColor() : 0xFF000000,
                true, null, null);

        GridData gd=new GridData(SWT.FILL, SWT.FILL, true, true,2,1);
        // The minimum height comes from the chooser's preferred size so the grid cannot squeeze it
        // below what it needs.
        gd.minimumHeight=colorChooser.getPreferredSizeInPoints().y;
        colorChooser.setLayoutData(gd);

        // Colour changes reach updateState only through refreshPreview, so without a browser they
        // do not re-validate; OK still reads the chooser's current colour when pressed.
        colorChooser.addColorListener((w,rgb,ref)->refreshPreview());

        errorLabel = new CLabel(composite1, SWT.NONE);
        errorLabel.setImage(ApplicationUI.getInstance().imageError);
        errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,2,1));

        //----------------------------------

        LineWidget lw=new LineWidget(shell, true, SWT.NONE, 1);
        lw.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        //----------------------------------

        GridLayout gl_compositeButtons=new GridLayout(2, true);
        gl_compositeButtons.verticalSpacing=0;
        gl_compositeButtons.marginHeight=0;
        gl_compositeButtons.marginTop=0;
        gl_compositeButtons.marginRight=smallGap;
        gl_compositeButtons.marginBottom=bigGap;

        Composite compositeButtons=new Composite(shell, SWT.NONE);
        compositeButtons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        compositeButtons.setLayout(gl_compositeButtons);

        GridData gdo=new GridData(SWT.FILL, SWT.CENTER, false, false);
        gdo.widthHint=labelValuesWidth;
        okButton=new Button(compositeButtons, SWT.PUSH);
        // Disabled until the updateState call at the end of this method confirms that the initial
        // values parse.
        okButton.setEnabled(false);
        okButton.setLayoutData(gdo);
        okButton.setText("OK");
        okButton.addListener(SWT.Selection, e->{
            result=buildCssValue();
            shell.dispose();
        });

        shell.setDefaultButton(okButton);

        Button btn1=new Button(compositeButtons, SWT.PUSH);
        btn1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        btn1.setText("Cancel");
        btn1.addListener(SWT.Selection, e->shell.dispose());

        //----------------------------------

        shell.pack();
        Point size=shell.getSize();
        appUI.center(shell,-size.x,-size.y);

        // The preview page is loaded only when a real browser was created; otherwise the area
        // shows no preview.
        if (bb.isBrowser()) {
            bb.load(JSFiles.getFileUrl("shadow/dropShadow.html"));
        }

        updateState();

        horzText.setFocus();
    }

    private void updateState()
    {
        // Cleared to 0 when any field is empty; unlike a parse error this does not stop the loop
        // and shows no message, but still keeps OK disabled.
        int fc=1;
        String error=null;
        String[] values=new String[]{horzText.getText(), vertText.getText(), blurText.getText()};
        int i=0;
        for(String s : values) {
            if (s.isEmpty()) {
                fc=0;
            } else {
                try {
                    // An empty field leaves its slot in units holding an older value, which is
                    // harmless because success is then false and nothing reads it.
                    units[i]=GUnit.createGUnit(s);
                } catch (GUnitException ex) {
                    error=fieldLabels[i] +": " + ex.getMessage();
                    // Only the first failing field is reported; for a bad blur entry the label
                    // reads "Blur size: " followed by the parser's message.
                    break;
                }
            }
            i++;
        }

        errorLabel.setText(error);
        errorLabel.setVisible(error!=null);
        boolean success=error==null && fc!=0;
        okButton.setEnabled(success);
        if (browserReady) {
            if (success) {
                String drop = buildCssValue();
                String attribute="filter";
                // For offsets h and v, blur b and colour c this builds
                // applyStyle(['filter','drop-shadow(h v b c)']); the page is left unchanged while
                // the input is invalid.
                String cmd = "applyStyle(['" + attribute + "','drop-shadow(" + drop + ")']);";
                browser.evaluate(cmd);
            }
        }


    }

    private String buildCssValue()
    {
        // Only the chooser's numeric colour is read here; getSelectedReference is not consulted,
        // so the result always carries a colour value.
        GColor color = new GColor(colorChooser.getColor(), true);
        String cssCol=color.getCSSValue();
            // Joins the three units and the colour with single spaces in the order horizontal,
            // vertical, blur, colour.
            return units[0].getCSSValue() + " " + units[1].getCSSValue() + " " + units[2].getCSSValue()
                    + " " + cssCol;
    }

    @Override
    public void modifyText(ModifyEvent e)
    {
        updateState();
    }

    private void refreshPreview()
    {
        // Guards against a missing browser and against late callbacks after the shell, and with it
        // the browser, has been disposed.
        if (browser!=null && !browser.isDisposed()) {
            updateState();
        }
    }
}
