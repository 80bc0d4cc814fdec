package com.zaltenex.prop;

import com.zaltenex.prop.editor.IEntryValidator;
import com.zaltenex.prop.group.IGroupTextFormatter;
import com.galvedor.ILog;
import com.galvedor.prop.GProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The definitions of the property sheet rows of an editor, read from a ResourceBundle. A row names a definition
 * (see {@link PropCnrEditorProperties}); the keys of a definition {@code d} are:
 * <ul>
 * <li>{@code d.text} the prompt (default: the definition name), {@code d.tooltip} the tooltip text</li>
 * <li>{@code d.group} the group of the row (rows without group come first, without header)</li>
 * <li>{@code d.class} the property class, a full name or a simple name in com.galvedor.prop (default StringProp)</li>
 * <li>{@code d.editor} the row editor class, a full name or a simple name in com.zaltenex.prop.editor (default:
 * the editor of the property class)</li>
 * <li>{@code d.options} comma-separated editor options, {@code d.default} the text of the value a new property
 * gets, {@code d.parent} the path of the child container holding the property, {@code d.validator} an
 * {@link IEntryValidator} class, {@code d.private=true} a private property, {@code d.multi=false} a row not
 * offered when several containers are edited</li>
 * </ul>
 * A group {@code g} has {@code group.g.text}, {@code group.g.tooltip}, {@code group.g.formatter} (an
 * {@link IGroupTextFormatter} class) and {@code group.g.expanded=false}. {@code rows.<ClassSimpleName>} lists the
 * rows of containers of that class (or a subclass) in the sheets of this setup, before their "...0" class
 * ({@link PropCnrEditorProperties#get}). Any other key is read by {@link #getString(String)}.
 */
public class PropertyEditorSetup
{
    private static final String PROP_PACKAGE = "com.galvedor.prop.";
    private static final String EDITOR_PACKAGE = "com.zaltenex.prop.editor.";
    private static final Map<String, String> DEFAULT_EDITORS = Map.of(
        "BoolProp", "BoolPropEditor", "IntProp", "IntPropEditor", "LongProp", "IntPropEditor",
        "ColorProp", "ColorPropEditor", "ValueProp", "ValuePropEditor", "PKCS12IdentityProp", "PKCS12IdentityPropEditor");

    final ResourceBundle bundle;
    private final Map<String, IEditedPropertyEntry<?, ?>> editors = new HashMap<>();
    private final Map<String, Object> instances = new HashMap<>();
    private final Map<String, PropertyEditorGroupInfo> groups = new HashMap<>();

    public PropertyEditorSetup(ResourceBundle bundle)
    {
        this.bundle = bundle;
    }

    /** @return the text of a key of the bundle, the key itself when it is missing */
    public String getString(String key)
    {
        String s = get(key);
        return s != null ? s : key;
    }

    /** @return true when the bundle has a key of the definition */
    public boolean isDefined(String definitionName)
    {
        for (String k : bundle.keySet())
            if (k.startsWith(definitionName + '.') && k.indexOf('.', definitionName.length() + 1) < 0)
                return true;
        return false;
    }

    public String getParentProperty(String definitionName)
    {
        return get(definitionName + ".parent");
    }

    public String getTextPrompt(String definitionName)
    {
        String s = get(definitionName + ".text");
        return s != null ? s : definitionName;
    }

    public String getToolTipText(String definitionName)
    {
        return get(definitionName + ".tooltip");
    }

    public String getGroup(String definitionName)
    {
        return get(definitionName + ".group");
    }

    public String getGroupTextPrompt(String group)
    {
        if (group == null)
            return null;
        String s = get("group." + group + ".text");
        return s != null ? s : group;
    }

    public String getGroupToolTipText(String group)
    {
        return group != null ? get("group." + group + ".tooltip") : null;
    }

    public IGroupTextFormatter getGroupFormatter(String group)
    {
        return group != null ? (IGroupTextFormatter) instance("group." + group + ".formatter", null, IGroupTextFormatter.class) : null;
    }

    public synchronized PropertyEditorGroupInfo getGroupInfo(String group)
    {
        if (group == null)
            return null;
        return groups.computeIfAbsent(group, g -> new PropertyEditorGroupInfo(g, getGroupTextPrompt(g), getGroupToolTipText(g),
            !"false".equalsIgnoreCase(get("group." + g + ".expanded"))));
    }

    @SuppressWarnings("unchecked")
    public Class<GProp<?>> getPropertyClass(String definitionName)
    {
        Class<?> c = load(definitionName + ".class", PROP_PACKAGE, GProp.class);
        return (Class<GProp<?>>) (c != null ? c : com.galvedor.prop.StringProp.class);
    }

    public String getDefaultPropertyValue(String definitionName)
    {
        return get(definitionName + ".default");
    }

    /** @return the prototype editor of the definition (one instance per definition) */
    public synchronized IEditedPropertyEntry<?, ?> getEditProperty(String definitionName)
    {
        IEditedPropertyEntry<?, ?> e = editors.get(definitionName);
        if (e == null) {
            String key = definitionName + ".editor";
            if (get(key) == null) {
                String propClass = getPropertyClass(definitionName).getSimpleName();
                String editor = DEFAULT_EDITORS.get(propClass);
                e = (IEditedPropertyEntry<?, ?>) newInstance(EDITOR_PACKAGE + (editor != null ? editor : "StringPropEditor"), IEditedPropertyEntry.class);
            }
            else
                e = (IEditedPropertyEntry<?, ?>) instance(key, EDITOR_PACKAGE, IEditedPropertyEntry.class);
            if (e == null)
                e = (IEditedPropertyEntry<?, ?>) newInstance(EDITOR_PACKAGE + "StringPropEditor", IEditedPropertyEntry.class);
            editors.put(definitionName, e);
        }
        return e;
    }

    /** @return the options of the editor, null when none */
    public String[] getEditOptions(String definitionName)
    {
        String s = get(definitionName + ".options");
        if (s == null || s.isBlank())
            return null;
        List<String> l = new ArrayList<>();
        for (String o : s.split(","))
            if (!o.isBlank())
                l.add(o.trim());
        return l.toArray(new String[0]);
    }

    public IEntryValidator getValidator(String definitionName)
    {
        return (IEntryValidator) instance(definitionName + ".validator", null, IEntryValidator.class);
    }

    public boolean getPrivate(String definitionName)
    {
        return "true".equalsIgnoreCase(get(definitionName + ".private"));
    }

    /** @return the options of a row of the definition in a container */
    public PropertyEditorInfoOptions getInfoOptions(String definitionName)
    {
        return "false".equalsIgnoreCase(get(definitionName + ".multi")) ? PropertyEditorInfoOptions.SINGLE : PropertyEditorInfoOptions.DEFAULT;
    }

    /** @return the rows listed for containers of a class ({@code rows.<simple name>}), null when none */
    public String[] getRows(Class<?> cnrClass)
    {
        for (Class<?> c = cnrClass; c != null && c != Object.class; c = c.getSuperclass()) {
            String s = get("rows." + c.getSimpleName());
            if (s != null)
                return s.isBlank() ? new String[0] : s.trim().split("\\s*,\\s*");
        }
        return null;
    }

    /**
     * Rows of two setups are edited together only when their definitions come from the same setup.
     */
    public boolean equalsMultiEdit(PropertyEditorSetup other)
    {
        return other == this || other != null && other.bundle == bundle;
    }

    private String get(String key)
    {
        try {
            return bundle.containsKey(key) ? bundle.getString(key).trim() : null;
        }
        catch (MissingResourceException e) {
            return null;
        }
    }

    private synchronized Object instance(String key, String pkg, Class<?> type)
    {
        String name = get(key);
        if (name == null || name.isEmpty())
            return null;
        if (pkg != null && name.indexOf('.') < 0)
            name = pkg + name;
        Object o = instances.get(name);
        if (o == null && (o = newInstance(name, type)) != null)
            instances.put(name, o);
        return o;
    }

    private Class<?> load(String key, String pkg, Class<?> type)
    {
        String name = get(key);
        if (name == null || name.isEmpty())
            return null;
        try {
            Class<?> c = Class.forName(name.indexOf('.') < 0 ? pkg + name : name, false, PropertyEditorSetup.class.getClassLoader());
            if (type.isAssignableFrom(c))
                return c;
            ILog.SEVERE(PropertyEditorSetup.class, "Class of " + key + " is not a " + type.getSimpleName() + ": " + name);
        }
        catch (ClassNotFoundException | LinkageError e) {
            ILog.SEVERE(PropertyEditorSetup.class, "Class of " + key + " not found: " + name, e);
        }
        return null;
    }

    private static Object newInstance(String className, Class<?> type)
    {
        try {
            Class<?> c = Class.forName(className, true, PropertyEditorSetup.class.getClassLoader());
            if (type.isAssignableFrom(c))
                return c.getDeclaredConstructor().newInstance();
            ILog.SEVERE(PropertyEditorSetup.class, className + " is not a " + type.getSimpleName());
        }
        catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            ILog.SEVERE(PropertyEditorSetup.class, "Cannot create " + className, e);
        }
        return null;
    }

    @Override
    public String toString()
    {
        return "PropertyEditorSetup[" + bundle.getBaseBundleName() + "]";
    }
}
