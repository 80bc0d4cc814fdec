package com.zaltenex.prop.editor;

import com.zaltenex.prop.editor.dialog.ImageDefinitionFilter;
import com.galvedor.prop.image.IImageTarget;

/**
 * Edits a reference to an image (an image definition of the module).
 */
public class ImageReferencePropEditor extends ReferencePropEditor<IImageTarget>
{
    /** The classes of the properties an image reference may name. */
    public static final Class<?>[] CLASSES = { IImageTarget.class };

    @Override
    protected void setup()
    {
        super.setup();
        SELECT_MESSAGE = "Select Image Definition";
        image = appUI.imageSingleImage;
        classes = CLASSES;
        filter = new ImageDefinitionFilter(false);
    }
}
