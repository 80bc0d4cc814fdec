package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.LineWidget;
import com.galvedor.LocaleInfo;
import com.galvedor.Value;

import java.time.Duration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

/**
 * Dialog for entering a duration value as a number of milliseconds (a long).
 * The duration can be set to "infinite", represented by the value -1.
 */
public class DurationDialog extends Dialog
{
    private Shell shell;       // dialog shell
    private final int precision;
    private final boolean allowInfinite;
    private final long minDuration;                // Minimum acceptable value
    private final long maxDuration;                // Maximum acceptable value
    private long duration;               // Original duration on entry
    /**
     * -2 means canceled (Cancel or window close), -1 means infinite, and any other value is
     * milliseconds.
     */
    private long result = -2;
    private Spinner dayInput;
    private Spinner hourInput;    // Hours input control
    private Spinner minuteInput;  // Minutes input control
    private Spinner secondInput;  // Seconds input control
    private Spinner milliInput;   // Milliseconds input control
    private String errorMessage;
    private CLabel errorLabel;
    private boolean infinite;             // True if duration currently infinite
    private Composite inputPanel;
    private Button okButton;
    /**
     * Every spinner change re-validates and updates the error label and OK button.
     */
    private final Listener spinnerListener=e->computeDuration();

    /**
     * Constructor
     * @param parent: parent shell
     * @param requestedPrecision: the desired level of precision: 0 to ms, 1 for sec, 2 for min, 3 for hours.
     * @param initialDuration: initial duration to be entered by user in milliseconds
     * @param allowInfinite: true if it's possible to have an infinite duration
     * @param minDuration: minimum duration for the user input
     * @param maxDuration: maximum duration for the user input
     * @param canceledDuration: the duration shown when initialDuration is negative and not infinite
     */
    public DurationDialog(Shell parent, int requestedPrecision, long initialDuration, boolean allowInfinite, long minDuration, long maxDuration, long canceledDuration)
    {
        super(parent,SWT.NONE);
        // Out-of-range precision is clamped, e.g. 5 becomes 3 (hours only).
        this.precision=Math.clamp(requestedPrecision,0,3);
        this.allowInfinite=allowInfinite;
        this.minDuration=minDuration;
        this.maxDuration=maxDuration;
        // -1 means infinite only when that is allowed; otherwise it counts as negative and
        // canceledDuration is shown. While infinite, the spinners show max(minDuration, 0), so
        // unticking the box starts at the minimum or at zero.
        infinite=allowInfinite && initialDuration==-1;
        duration= infinite ? Math.max(minDuration, 0) : (initialDuration>=0 ? initialDuration : canceledDuration);
        setText("Duration chooser");
    }

    /**
     * Display the dialog box and return the new value after it has been modified by
     * the user; return -2 if the user canceled the selection.
     * @return the new value
     */
    public long open()
    {
        createContents();
        shell.open();
        shell.layout();
        Display display=getParent().getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return result;
    }

    /**
     * Create the dialog's user interface but don't open the dialog box.
     */
    private void createContents()
    {
        shell=new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL | SWT.RESIZE);
        shell.setText(getText());
        ApplicationUI appUI = ApplicationUI.getInstance();
        GridLayout gl_shell=new GridLayout();
        gl_shell.verticalSpacing=0;
        gl_shell.marginWidth=0;
        gl_shell.marginHeight=0;
        gl_shell.horizontalSpacing=0;
        shell.setLayout(gl_shell);

        inputPanel=new Composite(shell, SWT.NONE);
        inputPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout gl_inputPanel=new GridLayout();
        gl_inputPanel.verticalSpacing=10;
        gl_inputPanel.horizontalSpacing=10;
        gl_inputPanel.marginWidth=10;
        gl_inputPanel.marginHeight=10;
        gl_inputPanel.marginTop=15;
        inputPanel.setLayout(gl_inputPanel);

        GridData gd_label=new GridData(SWT.TOP, SWT.TOP, false, false);
        Label label=new Label(inputPanel, SWT.NONE);
        label.setLayoutData(gd_label);
        label.setText("Choose the duration.");
        // A larger unit column is left out only when maxDuration is set and below one unit, and
        // minDuration is below it too. For example, max 3600000 (one hour) drops days but keeps
        // hours.
        int nbColumns = 0;

        // Create all of the widgets.

        boolean hasDays=!(maxDuration>=0 && maxDuration<86400000L &&
                (minDuration<0 || minDuration < 86400000L));

        boolean hasHours=!(maxDuration>=0 && maxDuration<3600000L &&
                (minDuration<0 || minDuration < 3600000L));

        // Smaller units also depend on precision. They appear when there is no maximum, or when
        // the maximum or the minimum reaches one unit. For example, precision 1 with max 30000
        // shows only seconds.
        boolean hasMinutes = (precision <= 2 &&
                (maxDuration < 0 || maxDuration >= 60000L ||
                  minDuration>=0 && minDuration>=60000L));

        boolean hasSeconds = (precision <= 1 &&
                (maxDuration < 0 || maxDuration >= 1000L ||
                  minDuration>=0 && minDuration>=1000L));

        boolean hasMillisec = (precision == 0);

        if (hasDays) {
            nbColumns++;
            new Label(inputPanel, SWT.NONE).setText("Day");
        }

        if (hasHours) {
            nbColumns++;
            new Label(inputPanel, SWT.NONE).setText("Hour");
        }

        if (hasMinutes) {
            nbColumns++;
            new Label(inputPanel, SWT.NONE).setText("Min");
        }

        if (hasSeconds) {
            nbColumns++;
            new Label(inputPanel, SWT.NONE).setText("Sec");
        }

        if (hasMillisec) {
            nbColumns++;
            new Label(inputPanel, SWT.NONE).setText("Milli");
        }

        if (hasDays) {
            // Each spinner shows only the remainder below the next larger unit: 90061001 ms gives
            // 1 day, 1 h, 1 min, 1 s and 1 ms. Hidden columns are not read back, so with precision
            // 1 a duration of 1500 returns as 1000.
            long d=duration/86400000L;
            dayInput=new Spinner(inputPanel, SWT.BORDER);
            dayInput.setValues((int)d, 0, 9999,0, 1,10);
            dayInput.setTextLimit(4);
            dayInput.addListener(SWT.Modify, spinnerListener);
        }

        if (hasHours) {
            long h=(duration/3600000L)%24;
            hourInput=new Spinner(inputPanel, SWT.BORDER);
            hourInput.setValues((int)h, 0, 23, 0, 1, 5);
            hourInput.setTextLimit(2);
            hourInput.addListener(SWT.Modify, spinnerListener);
        }

        if (hasMinutes) {
            long m=(duration/60000L)%60;
            minuteInput=new Spinner(inputPanel, SWT.BORDER);
            minuteInput.setValues((int)m, 0, 59, 0, 1, 5);
            minuteInput.setTextLimit(2);
            minuteInput.addListener(SWT.Modify, spinnerListener);
        }

        if (hasSeconds) {
            long s=(duration/1000L)%60;
            secondInput=new Spinner(inputPanel, SWT.BORDER);
            secondInput.setValues((int)s, 0, 59, 0, 1, 5);
            secondInput.setTextLimit(2);
            secondInput.addListener(SWT.Modify, spinnerListener);
        }

        if (hasMillisec) {
            milliInput=new Spinner(inputPanel, SWT.BORDER);
            milliInput.setValues((int)(duration % 1000), 0, 999,0, 1,100);
            milliInput.setTextLimit(3);
            milliInput.addListener(SWT.Modify, spinnerListener);
        }

        // With no unit column at all (e.g. precision 3 and max 30000), the grid still needs one
        // column.
        nbColumns=Math.max(nbColumns,1);
        gl_inputPanel.numColumns=nbColumns;
        gd_label.horizontalSpan=nbColumns;

        // Add an "infinite" button, if allowed.

        if (this.allowInfinite) {
            Button b=new Button(inputPanel, SWT.CHECK);
            b.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, nbColumns, 1));
            b.setText("Infinite duration");
            b.setSelection(infinite);
            b.addListener(SWT.Selection, e->{
                infinite = b.getSelection();
                setChildrenEnabled();
                computeDuration();
            });
            setChildrenEnabled();
        }

        errorLabel = new CLabel(inputPanel, SWT.NONE);
        errorLabel.setImage(appUI.imageError);
        errorLabel.setVisible(false);
        errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, nbColumns, 1));

        // Add line and buttons
        LineWidget lineWidget = new LineWidget(shell, true, SWT.NONE, 1);
        lineWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Composite compositeButtons = new Composite(shell, SWT.NONE);
        compositeButtons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        GridLayout gl_compositeButtons = new GridLayout(2, true);
        gl_compositeButtons.marginTop = 10;
        gl_compositeButtons.marginBottom = 10;
        gl_compositeButtons.marginHeight = 0;
        gl_compositeButtons.verticalSpacing = 0;
        gl_compositeButtons.marginRight = 5;
        compositeButtons.setLayout(gl_compositeButtons);

        okButton = new Button(compositeButtons, SWT.PUSH);
        shell.setDefaultButton(okButton);
        GridData gd_btnOK = new GridData(SWT.FILL, SWT.CENTER, false, false);
        gd_btnOK.widthHint = appUI.cx(80);
        okButton.setLayoutData(gd_btnOK);
        okButton.setText("OK");
        okButton.addListener(SWT.Selection,e->{
            // computeDuration validates again, and the dialog closes only when there is no error.
            long newDuration=computeDuration();
            if (errorMessage==null) {
                result=newDuration;
                shell.dispose();
            }
        });

        Button btnCancel=new Button(compositeButtons, SWT.PUSH);
        btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        btnCancel.setText("Cancel");
        btnCancel.addListener(SWT.Selection, e->shell.dispose());

        // Sets the initial error text and OK state before pack, so the packed size already
        // includes any message.
        computeDuration();
        shell.pack();

        appUI.center(shell,350,-shell.getSize().y);
    }

    /**
     * When there is an infinite duration button, this is called to
     * update the enabled state of the input widgets
     * when the infinite checkbox is selected.
     */
    private void setChildrenEnabled()
    {
        // Relies on creation order: the infinite checkbox is the first Button in inputPanel. The
        // prompt, unit labels and spinners before it are toggled, while the checkbox and the error
        // label after it stay enabled.
        Control[] kids = inputPanel.getChildren();
        for(int i=0; i<kids.length; i++) {
            if (kids[i] instanceof Button) {
                break;
            }
            kids[i].setEnabled( !infinite );
        }
    }

    /**
     * Check to see whether the input is valid and create an informative error
     * message if not.  In any case, display the appropriate error
     * message or clear the error label if there is no error.
     * @return the current duration value, or -1 if the duration is infinite.
     */
    private long computeDuration()
    {
        long d=-1;
        errorMessage = null;
        if (!infinite) {
            d=d==-1 ? 0 : d;
            // The int spinner values are multiplied by long constants, so even 9999 days
            // (863913600000 ms) can't overflow.
            d+=((dayInput!=null)?dayInput.getSelection():0)*86400000L;
            d+=((hourInput!=null)?hourInput.getSelection():0)*3600000L;
            d+=((minuteInput!=null)?minuteInput.getSelection():0)*60000L;
            d+=((secondInput!=null)?secondInput.getSelection():0)*1000L;
            d+=((milliInput!=null)?milliInput.getSelection():0);
            // A negative bound means no limit on that side. An infinite duration skips both checks
            // and returns -1.
            if (minDuration>=0 && d<minDuration) {
                errorMessage="Duration too short: minimum " +  new Value(Duration.ofMillis(minDuration)).getString("period", LocaleInfo.DEFAULT_LOCALEINFO);
            } else if (maxDuration>=0 && d>maxDuration) {
                errorMessage="Duration too long: maximum " + new Value(Duration.ofMillis(maxDuration)).getString("period", LocaleInfo.DEFAULT_LOCALEINFO);
            }
        }
        errorLabel.setText(errorMessage!=null ? errorMessage : "");
        errorLabel.setVisible(errorMessage!=null);
        okButton.setEnabled(errorMessage==null);
        return d;
    }
}
