package com.zaltenex.prop.editor;

import org.eclipse.jface.viewers.ViewerFilter;

/**
 * A container that can extend another one: what the selection of the extended container offers.
 */
public interface IExtendsSelection
{
    /** @return the classes the extended container may have */
    Class<?>[] getExtendsPossibleClasses();

    String getSelectPropDialogTitle();

    ViewerFilter getSelectPropViewerFilter();
}
