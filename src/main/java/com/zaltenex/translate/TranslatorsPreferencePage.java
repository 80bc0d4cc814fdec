/*
 * Shows the translators that EditorTranslationEngine.loadTranslators returns, one row each with
 * its name and ready state, and a label below with the overall state of the engine. The Configure
 * button calls EditorTranslationEngine.configure, then rebuilds the table and label through
 * showTranslators. Both the table and the label are rebuilt on each call, so the page always
 * reflects the list as it is then.
 */
package com.zaltenex.translate;

import com.galvedor.translate.TranslationEngine;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preferences > zalteNex > Translators: the translation engines in use, in order, with their state; "Configure..."
 * opens the {@link TranslatorConfigDialog} through {@link EditorTranslationEngine#configure}.
 */
public class TranslatorsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
    private Table table;
    private Label stateLabel;

    public TranslatorsPreferencePage() {
        // The page holds no values of its own, so it has no Defaults or Apply buttons.
        noDefaultAndApplyButton();
    }

    @Override
    public void init(IWorkbench workbench) {
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = layout.marginHeight = 0;
        panel.setLayout(layout);
        table = new Table(panel, SWT.BORDER | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        new TableColumn(table, SWT.LEFT).setText("Translation engine");
        new TableColumn(table, SWT.LEFT).setText("State");
        Button configureButton = new Button(panel, SWT.PUSH);
        configureButton.setText("&Configure...");
        configureButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        // Checked only once, when the page is built: if the running TranslationEngine is of
        // another type, Configure stays disabled.
        configureButton.setEnabled(TranslationEngine.getInstance() instanceof EditorTranslationEngine);
        configureButton.addListener(SWT.Selection, e -> {
            EditorTranslationEngine.configure(getShell());
            showTranslators();
        });
        stateLabel = new Label(panel, SWT.WRAP);
        stateLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        showTranslators();
        return panel;
    }

    private void showTranslators() {
        // Clears the old rows first, so calling this again after Configure does not duplicate
        // them.
        table.removeAll();
        for (IEditorTranslator translator : EditorTranslationEngine.loadTranslators()) {
            String state = translator.getReadyState();
            new TableItem(table, SWT.NONE).setText(new String[] { translator.getName(), state != null ? state : "Ready" }); //$NON-NLS-1$
        }
        for (TableColumn column : table.getColumns())
            column.pack();
        // A null state from the engine means it is ready. A TranslationEngine of any other type is
        // reported as not loaded.
        String state = TranslationEngine.getInstance() instanceof EditorTranslationEngine engine ? engine.getReadyState() : "Translation engine is not loaded"; //$NON-NLS-1$
        stateLabel.setText(state != null ? state : "Translation engine ready"); //$NON-NLS-1$
        // Re-lays out the panel so the wrapping label fits its new text.
        stateLabel.getParent().layout();
    }
}
