package com.zaltenex.prop;

import com.galvedor.prop.PropCnr;

/**
 * Gives the rows of the property sheet for a container. An implementation is found by the name of the container's
 * class (or of a superclass) followed by "0", in the same package, and created with its no-argument constructor.
 */
public interface IPropCnrEditorProperties
{
    PropCnrEditorProperties getEditProperties(PropCnr cnr);
}
