package com.zaltenex.prop.editor.dialog;

import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.IdentityHashMap;
import java.util.Map;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Shows the properties of some classes (a file whose content is of such a class counts as one) and the containers
 * that hold such properties below them; other elements (workspace resources) pass.
 */
public class SelectPropViewerFilter extends ViewerFilter
{
    private final Class<?>[] classes;
    private final Map<GProp<?>, Boolean> holds = new IdentityHashMap<>();

    public SelectPropViewerFilter(Class<?>[] classes)
    {
        this.classes = classes != null ? classes : new Class<?>[0];
    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element)
    {
        GProp<?> prop = element instanceof DesignerProp d ? d.getPropCnr() : element instanceof GProp<?> g ? g : null;
        return prop == null || isAccepted(prop) || holds(prop);
    }

    /** @return true when the property (or the content of the file) is of one of the classes */
    public boolean isAccepted(GProp<?> prop)
    {
        for (Class<?> c : classes)
            if (c.isInstance(prop) || prop instanceof FilePropCnr f && c.isInstance(f.getDataContainer()))
                return true;
        return false;
    }

    private boolean holds(GProp<?> prop)
    {
        if (!(prop instanceof PropCnr cnr))
            return false;
        Boolean b = holds.get(prop);
        if (b == null) {
            b = Boolean.FALSE;
            holds.put(prop, b);
            for (GProp<?> child : cnr.getProps())
                if (isAccepted(child) || holds(child)) {
                    b = Boolean.TRUE;
                    break;
                }
            holds.put(prop, b);
        }
        return b;
    }
}
