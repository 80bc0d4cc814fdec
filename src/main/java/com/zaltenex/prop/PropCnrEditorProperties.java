package com.zaltenex.prop;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The rows of the property sheet for a kind of container, in order. Each entry is an {@link Atom} or a String
 * {@code "propertyName"} or {@code "propertyName=definitionName"}: the property of that name is edited with the
 * definition of the setup (by default the definition of the property's name). A row whose definition the setup
 * does not have is left out (special names, {@code "$"} for the container's name and names starting with '%', without
 * a warning).
 */
public class PropCnrEditorProperties
{
    private static final ConcurrentHashMap<Class<?>, Object> providers = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<List<Object>, PropCnrEditorProperties> listed = new ConcurrentHashMap<>();

    private final PropertyEditorSetup setup;
    private final ArrayList<PropertyEditorInfo> infos = new ArrayList<>();

    public PropCnrEditorProperties(PropertyEditorSetup setup, Object[] entries)
    {
        this.setup = setup;
        for (Object entry : entries) {
            String s = entry instanceof Atom a ? a.getAtomName() : String.valueOf(entry);
            int eq = s.indexOf('=');
            String name = eq > 0 ? s.substring(0, eq).trim() : s.trim(), definition = eq > 0 ? s.substring(eq + 1).trim() : name;
            if (name.isEmpty() || definition.isEmpty()) {
                ILog.SEVERE(PropCnrEditorProperties.class, "Invalid property editor entry \"" + s + "\" for " + setup);
                continue;
            }
            if (!setup.isDefined(definition)) {
                if (!name.equals("$") && name.charAt(0) != '%')
                    ILog.WARNING(PropCnrEditorProperties.class, "No definition \"" + definition + "\" in " + setup + ": row " + name + " left out");
                continue;
            }
            infos.add(new PropertyEditorInfo(setup, name, definition, setup.getInfoOptions(definition)));
        }
    }

    public PropertyEditorSetup getSetup()
    {
        return setup;
    }

    /** @return the row descriptors (a new list) */
    public ArrayList<PropertyEditorInfo> getInfos()
    {
        return new ArrayList<>(infos);
    }

    /**
     * The rows for a container in a sheet of a setup: those the setup lists for its class
     * ({@link PropertyEditorSetup#getRows}), else those of the {@link IPropCnrEditorProperties} named after its class
     * (or a superclass) with "0" appended, in the package of the class or else of the setup.
     *
     * @return the rows, null when the container has none
     */
    public static PropCnrEditorProperties get(PropCnr cnr, PropertyEditorSetup setup)
    {
        String[] rows = setup != null ? setup.getRows(cnr.getClass()) : null;
        if (rows != null)
            return listed.computeIfAbsent(List.of(setup, cnr.getClass()), k -> new PropCnrEditorProperties(setup, rows));
        if (cnr instanceof IPropCnrEditorProperties p)
            return p.getEditProperties(cnr);
        for (Class<?> c = cnr.getClass(); c != null && c != PropCnr.class; c = c.getSuperclass()) {
            Object provider = providers.computeIfAbsent(c, k -> provider(k.getName() + "0", k.getClassLoader()));
            if (provider instanceof IPropCnrEditorProperties p)
                return p.getEditProperties(cnr);
        }
        // the designer's rows of a container class of the core library are in the package of the setup
        String base = setup != null ? setup.bundle.getBaseBundleName() : null;
        if (base != null && provider(base.substring(0, base.lastIndexOf('.') + 1) + cnr.getClass().getSimpleName() + "0",
            PropCnrEditorProperties.class.getClassLoader()) instanceof IPropCnrEditorProperties p)
            return p.getEditProperties(cnr);
        return null;
    }

    private static Object provider(String name, ClassLoader loader)
    {
        try {
            Class<?> p = Class.forName(name, true, loader);
            if (IPropCnrEditorProperties.class.isAssignableFrom(p))
                return p.getDeclaredConstructor().newInstance();
        }
        catch (ClassNotFoundException e) {
            // no editor properties for this class
        }
        catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            ILog.SEVERE(PropCnrEditorProperties.class, "Cannot create the editor properties " + name, e);
        }
        return Boolean.FALSE;
    }
}
