package com.zaltenex.translate;

import com.galvedor.translate.ITranslator;

import org.eclipse.swt.widgets.Shell;

/**
 * A translator of the editor, whose key the user sets in a dialog.
 */
public interface IEditorTranslator extends ITranslator {
    /**
     * Opens the translator's key dialog.
     *
     * @return true when the user confirmed a validated key.
     */
    boolean configure(Shell shell);
}
