/*
 * Asks the user for a line stroke: color, width, cap, join, miter limit and dash style, all
 * prefilled from an initial GStroke. Every edit to the width or miter field, and every join
 * change, reruns validateInputs. That method parses the text into the width and miterLimit fields
 * and enables OK only when both are valid. OK turns the combo indices into enum constants by
 * ordinal and builds a new GStroke from them and the parsed numbers. Cancel or closing the window
 * leaves the result null.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.editor.color.swt.ColorChooserComposite;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.swt.UpDownArrowSpinner;
import com.galvedor.prop.GColor;
import com.galvedor.prop.GStroke;
import com.galvedor.swt.widget.IZ_Text;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Prompt for stroke ( line pen)
 */
public class StrokeDialog extends Dialog {
		
    private Shell shell;
    private ColorChooserComposite colorChooser;
    private GStroke initialStroke;
    private GStroke result;
    private Label miterLabel;
    private IZ_Text miterText;
    private IZ_Text widthText;
    private Combo joinCombo;
    private Button okButton;
    /**
     * Holds the last miter limit that parsed, and OK copies it into the stroke as it stands.
     */
    private float miterLimit;
    /**
     * Holds the last width that parsed. OK can only be pressed after validation has accepted it.
     */
    private float width;
	
    /**
     * The style combo index is turned into a Style by ordinal, so these names must follow the
     * order of the GStroke.Style constants.
     */
    public static final String STYLES[] = {"none","solid","short-dash", "short-dot", "short-dash-dot", "short-dash-dot-dot","dot", "dash",
			   "long-dash","dash-dot","long-dash-dot","long-dash-dot-dot"
    };

    	
	public StrokeDialog(Shell parent, GStroke initialStroke) {
        super(parent, SWT.NONE);
        this.initialStroke = initialStroke;
        setText("Stroke chooser");
        // Seeded here so that a non-miter join, whose miter field is never parsed, keeps the
        // initial stroke's limit in the result.
        miterLimit = initialStroke.miterLimit;
    }

    public GStroke open() {
        createControls();
        shell.open();
        shell.layout();
        Display display = getParent().getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        // Stays null unless OK built a stroke.
        return result;
    }

    private void createControls() {
        final ApplicationUI istudio = ApplicationUI.getInstance();
        shell = new Shell(getParent(), SWT.PRIMARY_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
        shell.setText(getText());
                
        GridLayout gl;
        gl = new GridLayout(1,true);
        gl.verticalSpacing = 0;
        gl. marginWidth = 0;
        gl.marginHeight = 0;
        gl.horizontalSpacing = 0;
        shell.setLayout(gl);
        
        Composite composite = new Composite(shell, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));        
        gl = new GridLayout(2,false);
        gl.verticalSpacing = 10;
        gl. marginWidth = 10;
        gl.marginHeight = 10;
        gl.horizontalSpacing = 10;
        composite.setLayout(gl);

        colorChooser = ColorChooserComposite.create(composite, initialStroke.color.getColor(), true, null, null);
        GridData g;
        g = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        colorChooser.setLayoutData(g);
        
        Label label;
        label = new Label(composite, SWT.NONE);
        label.setText("Width:");
        g = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        g.widthHint = istudio.cx(150);
        widthText = new IZ_Text(composite, SWT.SINGLE | SWT.BORDER);
        widthText.setText(Float.toString(initialStroke.width));
        widthText.addModifyListener(evt -> validateInputs());
        widthText.setTextLimit(12);
        widthText.setLayoutData(g);
        UpDownArrowSpinner.enable(widthText, false);
        
        label = new Label(composite, SWT.NONE);
        label.setText("Cap:");
        g = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        g.widthHint = istudio.cx(150);
        Combo capCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        capCombo.setLayoutData(g);
        // The cap index maps to GStroke.Cap by ordinal, so the order of these entries matters.
        capCombo.add("butt");
        capCombo.add("round");
        capCombo.add("square");
        capCombo.select(initialStroke.cap.ordinal());

        
        label = new Label(composite, SWT.NONE);
        label.setText("Join:");
        g = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        g.widthHint = istudio.cx(150);
        joinCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        joinCombo.setLayoutData(g);
        // Index 0 must be miter: updateMiterEnabled and validateInputs both treat index 0 as the
        // miter join, and OK maps indices to Join by ordinal.
        joinCombo.add("miter");
        joinCombo.add("round");
        joinCombo.add("bevel");
        joinCombo.select(initialStroke.join.ordinal());
        // Changing the join toggles the miter field and revalidates, because the miter limit only
        // matters for index 0.
        joinCombo.addListener(SWT.Selection, e -> { updateMiterEnabled(); validateInputs(); });
        
        miterLabel = new Label(composite, SWT.NONE);
        miterLabel.setText("Miter limit:");
        g = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        g.widthHint = istudio.cx(150);
        miterText = new IZ_Text(composite, SWT.SINGLE | SWT.BORDER);
        miterText.setLayoutData(g);
        // The field starts empty for a non-miter join. Switching to miter then marks it as an
        // error until a value of at least 1 is typed.
        miterText.setText(initialStroke.join == GStroke.Join.MITER ? Float.toString(initialStroke.miterLimit) : "");
        miterText.addModifyListener(evt -> validateInputs());
        UpDownArrowSpinner.enable(miterText, false);
        
        label = new Label(composite, SWT.NONE);
        label.setText("Style:");
        g = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        g.widthHint = istudio.cx(150);
        Combo styleCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        styleCombo.setLayoutData(g);
        for (String s : STYLES)
        	styleCombo.add(s);        
        styleCombo.select(initialStroke.style.ordinal());
                
		LineWidget divider = new LineWidget(shell, true, SWT.NONE, 1);
        divider.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        Composite compOK = new Composite(shell, SWT.NONE);
        compOK.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        GridLayout gridLayout = new GridLayout(2, true);
        gridLayout.marginTop = 10;
        gridLayout.marginBottom = 10;
        gridLayout.marginHeight = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.marginRight = 5;
        compOK.setLayout(gridLayout);

        okButton = new Button(compOK, SWT.PUSH);
        shell.setDefaultButton(okButton);

        GridData okLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        okLayoutData.widthHint = istudio.cx(80);
        okButton.setLayoutData(okLayoutData);
        okButton.setText("OK");
        // Each index becomes an enum constant by ordinal. The numbers come from the fields that
        // validation last filled.
        okButton.addListener(SWT.Selection, event -> {
        	GStroke.Cap cap = GStroke.Cap.values()[capCombo.getSelectionIndex()];
        	GStroke.Join join = GStroke.Join.values()[joinCombo.getSelectionIndex()];
        	GStroke.Style style = GStroke.Style.values()[styleCombo.getSelectionIndex()];
        	GColor color = new GColor(colorChooser.getColor(), true);
        	result = new GStroke(cap, join, miterLimit, width, style, color);
        	shell.dispose();
        });
        
        Button cancelButton = new Button(compOK, SWT.PUSH);
        cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        cancelButton.setText("Cancel");
        cancelButton.addListener(SWT.Selection, event -> shell.dispose());
        
        shell.pack();
        Point s = shell.getSize();
        istudio.center(shell, -s.x,  -s.y);
        // Runs once at the start to set the field backgrounds and OK's state before the user edits
        // anything.
        validateInputs();
    }
    
    private void updateMiterEnabled() {
    	// Index 0 of the join combo is miter.
    	boolean show = joinCombo.getSelectionIndex() == 0;
    	miterLabel.setEnabled(show);
    	miterText.setEnabled(show);
    }
    
    /**
     * Width must parse and be above 0, and for the miter join the miter limit must parse and be at
     * least 1. For example, "2.5" and "1" pass, but "0" and "" fail. A failed parse leaves the
     * previous value in the field but disables OK.
     */
    private void validateInputs() {
    	final ApplicationUI istudio = ApplicationUI.getInstance();
        boolean ok1 = false;
        boolean ok2 = false;
        String s = widthText.getText();
        try {
        	width = Float.parseFloat(s);
        	// Comparisons with NaN are false, so "NaN" fails here. "Infinity" parses and passes.
        	ok1 = width > 0;
        } catch (Exception e) {
        }
        widthText.setBackground(ok1 ? null : istudio.errorBackground);
        
        s = miterText.getText();
        // The miter limit counts only for the miter join.
        ok2 = joinCombo.getSelectionIndex() != 0;
        // Parsing happens only for the miter join. With round or bevel, ok2 is already true and
        // miterLimit keeps its earlier value.
        if (!ok2) try {
        	miterLimit = Float.parseFloat(s);
        	ok2 = miterLimit >= 1;
        } catch (Exception e) {
        }
        miterText.setBackground(ok2 ? null : istudio.errorBackground);
        // Both checks must pass. For example, width "3" with a miter limit of "0.5" leaves OK
        // disabled.
        okButton.setEnabled(ok1 && ok2);
    }
    
}
