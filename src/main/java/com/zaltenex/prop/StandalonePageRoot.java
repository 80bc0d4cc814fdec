/*
 * Resolves a name to a root container, preferring the project's module model and otherwise the
 * activator's root property; a null name yields null.
 */
package com.zaltenex.prop;

import com.zaltenex.Activator;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.server.config.EditorServerProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

public class StandalonePageRoot
extends EditorServerProps
{
    public PropCnr getRootFromName(
            GProp<?> p_page,
            String p_name)
    {
        ModuleModel cfg = p_name != null ? 
                ProjectManager.getInstance().getModuleModel(p_name) : null;
        if (cfg != null)
            return cfg.getRootContainer();
        return p_name != null ? Activator.getRootProperty(p_name) : null;
    }
}
