package com.zaltenex.prop.editor.dialog;

import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.image.ImageDefinition;

/**
 * Shows the image definitions of a module: with single, only the definitions of one image (not the icon sets).
 */
public class ImageDefinitionFilter extends SelectPropViewerFilter
{
    public ImageDefinitionFilter(boolean single)
    {
        super(new Class<?>[] { single ? ImageDefinition.class : IImageTarget.class });
    }
}
