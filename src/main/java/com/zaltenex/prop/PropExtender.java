package com.zaltenex.prop;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropExtenderFactory;

/**
 * The designer's extender of the properties a factory creates (registered by the Activator). The designer's
 * behaviour comes with the designer classes the factory creates in place of library classes
 * ({@link DesignerPropFactoryInterface}) and their designers ({@link IPropDesigner}); a library property created as
 * is needs nothing more, so no property is changed here.
 */
public class PropExtender implements PropExtenderFactory.IPropExtender
{
    @Override
    public void extend(GProp<?> prop)
    {
        // nothing to attach: see the class comment
    }
}
