/*
 * Builds and shows a modal dialog that edits the ordered, comma-separated list of translator class
 * names kept in the preferences under EditorTranslationEngine.TRANSLATORS_KEY. open reads that
 * list, adds each class of KNOWN that is not already in it, creates one translator per name, then
 * builds the table and runs its own event loop until the shell is disposed. Every table row stores
 * its class name as item data, and that name is the key into the translators map. OK writes the
 * checked rows back in table order and sets accepted; Cancel, or closing the window, disposes the
 * shell and leaves accepted false.
 */
package com.zaltenex.translate;

import com.zaltenex.Activator;
import com.zaltenex.translate.google.GoogleTranslate;
import com.zaltenex.translate.microsoft.AzureCognitiveServices;
import com.galvedor.ILog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Chooses the translation engines, their order and their keys. OK stores the checked engines, in list order, as the
 * translator list of the preferences.
 */
public class TranslatorConfigDialog extends Dialog {
    /**
     * Appended in this order after the names already in the preferences, so engines the user has
     * never stored still get a row, unchecked.
     */
    private static final String[] KNOWN = { AzureCognitiveServices.class.getName(), GoogleTranslate.class.getName() };

    /**
     * Insertion order is table order: stored names first, then the known ones. A name listed twice
     * gets only one row, because the second put replaces the first.
     */
    private final Map<String, IEditorTranslator> translators = new LinkedHashMap<>();
    private Shell  shell;
    private Table  table;
    private boolean accepted;

    public TranslatorConfigDialog(Shell parent) {
        super(parent, SWT.NONE);
        setText("Translation Engines");
    }

    /**
     * Opens the dialog and waits for it to close.
     *
     * @return true when OK stored the translator list.
     */
    public boolean open() {
        // Without an activator, nothing is read and every known engine starts unchecked.
        Activator activator = Activator.getInstance();
        List<String> listed = new ArrayList<>();
        if (activator != null)
            for (String name : activator.getPreferenceStore().getString(EditorTranslationEngine.TRANSLATORS_KEY).split(",")) //$NON-NLS-1$
                if (!name.isEmpty())
                    listed.add(name);
        List<String> names = new ArrayList<>(listed);
        for (String name : KNOWN)
            if (!names.contains(name))
                names.add(name);
        // A name whose translator cannot be created gets no row. Even if it was stored, it is
        // dropped at the next OK, since store writes only rows that are shown and checked.
        for (String name : names)
            try {
                translators.put(name, EditorTranslationEngine.createTranslator(name));
            } catch (Exception e) {
                ILog.WARNING(getClass(), "Failed creating translator " + name, e); //$NON-NLS-1$
            }
        createContents(listed);
        shell.open();
        // Blocks the caller here until OK, Cancel or the window's close box disposes the shell.
        while (!shell.isDisposed())
            if (!shell.getDisplay().readAndDispatch())
                shell.getDisplay().sleep();
        return accepted;
    }

    private void createContents(List<String> listed) {
        // PRIMARY_MODAL blocks input to the parent shell while the dialog is open.
        shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
        shell.setText(getText());
        shell.setLayout(new GridLayout(2, false));
        Label label = new Label(shell, SWT.WRAP);
        label.setText("Texts are translated by the first checked engine that supports the languages.\nSet an engine's key with Configure."); //$NON-NLS-1$
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        table = new Table(shell, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        table.setHeaderVisible(true);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        new TableColumn(table, SWT.NONE).setText("Engine"); //$NON-NLS-1$
        new TableColumn(table, SWT.NONE).setText("State"); //$NON-NLS-1$
        for (Map.Entry<String, IEditorTranslator> entry : translators.entrySet()) {
            TableItem item = new TableItem(table, SWT.NONE);
            item.setData(entry.getKey());
            // Only the engines that were stored in the preferences start checked.
            item.setChecked(listed.contains(entry.getKey()));
            showState(item);
        }
        for (TableColumn column : table.getColumns())
            column.pack();

        Composite side = new Composite(shell, SWT.NONE);
        side.setLayout(new GridLayout(1, true));
        side.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        button(side, "&Up", () -> move(-1)); //$NON-NLS-1$
        button(side, "&Down", () -> move(1)); //$NON-NLS-1$
        button(side, "&Configure...", this::configureSelected); //$NON-NLS-1$

        Composite buttons = new Composite(shell, SWT.NONE);
        buttons.setLayout(new GridLayout(2, true));
        buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
        // Pressing Enter in the dialog runs store, just like clicking OK.
        shell.setDefaultButton(button(buttons, "OK", this::store)); //$NON-NLS-1$
        button(buttons, "Cancel", shell::dispose); //$NON-NLS-1$

        shell.pack();
        Rectangle parent = getParent().getBounds(), size = shell.getBounds();
        // Centres the dialog over its parent. For example, a parent at x=100 with width 800 and a
        // dialog 400 wide gives x = 100 + (800 - 400) / 2 = 300.
        shell.setLocation(parent.x + (parent.width - size.width) / 2, parent.y + (parent.height - size.height) / 2);
    }

    private Button button(Composite parent, String text, Runnable action) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        button.addListener(SWT.Selection, e -> action.run());
        return button;
    }

    private void showState(TableItem item) {
        // A null ready state means the translator can translate, and it is shown as "Ready". This
        // must run again after a row's data changes, because the row text comes from the
        // translator.
        IEditorTranslator translator = translators.get(item.getData());
        String state = translator.getReadyState();
        item.setText(new String[] { translator.getName(), state == null ? "Ready" : state }); //$NON-NLS-1$
    }

    private void move(int step) {
        // index is -1 when nothing is selected. other falls outside the table for Up on the first
        // row or Down on the last row, and in all these cases nothing moves.
        int index = table.getSelectionIndex(), other = index + step;
        if (index < 0 || other < 0 || other >= table.getItemCount())
            return;
        TableItem a = table.getItem(index), b = table.getItem(other);
        Object data = a.getData();
        boolean checked = a.getChecked();
        // Swaps the class name and the check mark of the two rows instead of moving the
        // TableItems, then redraws both texts and moves the selection so it follows the moved
        // engine.
        a.setData(b.getData());
        a.setChecked(b.getChecked());
        b.setData(data);
        b.setChecked(checked);
        showState(a);
        showState(b);
        table.setSelection(other);
    }

    private void configureSelected() {
        int index = table.getSelectionIndex();
        if (index >= 0) {
            TableItem item = table.getItem(index);
            // configure returns true only for a confirmed, validated key, which checks the row.
            // The state is redrawn in every case, because the dialog may have changed the key
            // either way.
            if (translators.get(item.getData()).configure(shell))
                item.setChecked(true);
            showState(item);
        }
    }

    private void store() {
        StringBuilder list = new StringBuilder();
        // For example, rows A (checked), B (unchecked), C (checked) store "A,C". The separator is
        // added only after the first name.
        for (TableItem item : table.getItems())
            if (item.getChecked())
                list.append(list.length() > 0 ? "," : "").append(item.getData()); //$NON-NLS-1$ //$NON-NLS-2$
        Activator activator = Activator.getInstance();
        if (activator != null)
            activator.getPreferenceStore().setValue(EditorTranslationEngine.TRANSLATORS_KEY, list.toString());
        // Set even when there was no activator to store into.
        accepted = true;
        shell.dispose();
    }
}
