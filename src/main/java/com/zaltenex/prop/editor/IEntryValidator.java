package com.zaltenex.prop.editor;

import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.PropertyEditorInfo;
import com.galvedor.prop.PropCnr;

/**
 * Checks the text typed in a row of the property sheet (named by the definition's {@code validator} key).
 * Implementations need a public no-argument constructor.
 */
public interface IEntryValidator
{
    /**
     * @param cnrs  the edited containers
     * @param value the typed text
     * @return the error message, null when the text is valid
     */
    String validate(IPropertyEditorController controller, PropertyEditorInfo info, PropCnr[] cnrs, String value, String[] options);

    /** @return a description of what the row accepts, shown with its tooltip; null for none */
    String getDescription(IPropertyEditorController controller, PropertyEditorInfo info, PropCnr[] cnrs, String[] options);
}
