/*
 * Edits one palette color: initEditor stores the color, and createEditorComposite stacks a
 * reference label, the scheme values and a separator line above a property editor for the edited
 * container. Each property change reported through onEditedPropertyChangedForVerify is folded into
 * one asynchronous UI-thread refresh of the scheme values and the label. A flag guarded by the
 * editor's monitor keeps at most one refresh queued. updateReferenceLabel dereferences
 * paletteColor, so initEditor has to have run before the composite is built.
 */
package com.zaltenex.color;

import com.zaltenex.Activator;
import com.zaltenex.color.prop.EditorPaletteColor;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.swt.LineWidget;
import com.galvedor.event.GEvent;
import com.galvedor.prop.ColorSlug;
import com.galvedor.prop.PropCnr;
import com.galvedor.swt.SWTBorderLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PartInitException;

/**
 * The editor of a single palette color ({@link EditorPaletteColor}): the color's reference name
 * and its scheme values ({@link SchemeValuesComposite}) on top, the color's properties below.
 */
public class ColorEditor extends PropEditorPart {
    public static final String ID = ColorEditor.class.getName();

    private SashForm sashForm;
    private PropertyEditor propertyEditor;
    private EditorPaletteColor paletteColor;
    private SchemeValuesComposite schemeValues;
    private Label referenceLabel;

    public ColorEditor() {
        super(EditorPaletteColor.class);
    }

    @Override
    protected void initEditor(PropCnr container) throws PartInitException {
        // The cast relies on the container being of the class given to the super constructor,
        // otherwise a ClassCastException is thrown here.
        this.paletteColor = (EditorPaletteColor) container;
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    protected void createEditorComposite(Composite parent) {
        parent.setLayout(new FillLayout());

        // A vertical sash stacks its two children, so leftComposite lies above rightComposite
        // despite the names.
        sashForm = new SashForm(parent, SWT.VERTICAL | SWT.SMOOTH);

        Composite leftComposite = new Composite(sashForm, SWT.NONE);
        // One column with zero spacing and margins keeps the label, scheme values and line flush
        // against each other.
        GridLayout gl = new GridLayout(1, false);
        gl.verticalSpacing = 0;
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        leftComposite.setLayout(gl);

        referenceLabel = new Label(leftComposite, SWT.LEFT | SWT.WRAP);
        GridData sGl = new GridData(SWT.FILL, SWT.CENTER, true, false);
        sGl.horizontalIndent = appUI.s8();
        sGl.verticalIndent = appUI.s5();
        referenceLabel.setLayoutData(sGl);
        referenceLabel.setFont(appUI.getFixedFont());

        schemeValues = new SchemeValuesComposite(leftComposite, paletteColor, getModuleModel(), this);
        sGl = new GridData(SWT.FILL, SWT.TOP, true, false);
        schemeValues.setLayoutData(sGl);

        LineWidget lw = new LineWidget(leftComposite, true, SWT.NONE, SWT.DEFAULT);
        sGl = new GridData(SWT.FILL, SWT.CENTER, true, false);
        lw.setLayoutData(sGl);

        Composite rightComposite = new Composite(sashForm, SWT.NONE);
        rightComposite.setLayout(new SWTBorderLayout());

        try {
            propertyEditor = new PropertyEditor(this, rightComposite, Activator.setupColor);
        } catch (Exception e) {
            e.printStackTrace();
            // Without a property editor the part cannot work, so the failure is rethrown unchecked
            // instead of being swallowed.
            throw new InternalError("Cannot create properties", e);
        }
        propertyEditor.setLayoutData(new SWTBorderLayout.Layout(2));
        propertyEditor.setFixedTooltips();
        propertyEditor.setNoWindowVisibleChecking();

        // SWT requires one weight per sash child; with two children, 2 and 3 give the upper area
        // two fifths of the height.
        sashForm.setWeights(new int[] { 2, 3 });

        propertyEditor.setEditedProperties(new PropCnr[] { editedPropCnr });

        // Fills the label once at creation; later changes reach it through scheduleRefresh.
        updateReferenceLabel();
    }

    @Override
    protected void performPrint() {
        // color editing does not support printing
    }

    @Override
    protected void onEditedPropertyChangedForVerify(GEvent ev) {
        scheduleRefresh();
    }

    /**
     * Guarded by this editor's monitor; true while a refresh runnable is queued and has not yet
     * started.
     */
    private boolean refreshPending;

    /**
     * Example: three changes in a burst; the first sets the flag and posts the runnable, the next
     * two return, and a single refresh runs.
     */
    private void scheduleRefresh() {
        synchronized (this) {
            if (refreshPending)
                return;
            refreshPending = true;
        }
        Display.getDefault().asyncExec(() -> {
            synchronized (this) {
                // Cleared before refreshing, so a change arriving during the refresh queues
                // another pass instead of being lost.
                refreshPending = false;
            }
            // The runnable may run after the editor or its widgets were disposed.
            if (isDisposed() || schemeValues == null || schemeValues.isDisposed())
                return;
            schemeValues.refresh();
            updateReferenceLabel();
        });
    }

    private void updateReferenceLabel() {
        if (referenceLabel == null || referenceLabel.isDisposed() || paletteColor.isDisposed())
            return;
        String reference = paletteColor.getReferencePropName();
        // For reference "a/b" the text is "%a/b", three spaces, then the slug that
        // ColorSlug.property derives from "a/b".
        referenceLabel.setText('%' + reference + "   " + ColorSlug.property(reference));
        // The label wraps, so a new text can change its height and the parent must lay out again.
        referenceLabel.getParent().layout(true, true);
    }
}
