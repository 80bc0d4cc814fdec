/*
 * Maps library property classes to the designer subclasses that replace them, using two XML
 * resources that pair tags with class names. getDesignerClass looks up a map that
 * getDesignerClasses builds on first use. To build it, read loads every copy of both resources,
 * the two are joined by tag, and a pair is kept only when both classes load and the plug-in class
 * extends the library class. The map is built once under the instance lock and is not rebuilt
 * later.
 */
package com.zaltenex.prop;

import com.galvedor.ILog;
import com.galvedor.prop.PropFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Gives the designer subclass of a library property class: the class a plug-in definition ({@value #DEFINITIONS})
 * registers under the tag of a library definition ({@value #LIBRARY}) stands in for the library class, so a
 * designer factory creates, for instance, the designer palette wherever a library palette is asked for.
 */
public class DesignerPropFactoryInterface implements PropFactory.IDesignerInterface
{
    static final String DEFINITIONS = "com/zaltenex/prop/schema/properties.xml";
    static final String LIBRARY = "com/galvedor/prop/properties.xml";

    /**
     * Null until the first lookup; after that it holds only valid library-to-designer pairs.
     */
    private Map<Class<?>, Class<?>> designerClasses;

    @Override
    public Class<?> getDesignerClass(Class<?> propClass)
    {
        // Returns null for a class with no designer subclass.
        return getDesignerClasses().get(propClass);
    }

    private synchronized Map<Class<?>, Class<?>> getDesignerClasses()
    {
        if (designerClasses == null) {
            designerClasses = new HashMap<>();
            ClassLoader cl = DesignerPropFactoryInterface.class.getClassLoader();
            Map<String, String> library = read(cl, LIBRARY), plugIn = read(cl, DEFINITIONS);
            for (Map.Entry<String, String> e : plugIn.entrySet()) {
                String libraryClass = library.get(e.getKey());
                // Tags missing from the library, and tags whose plug-in class is the library class
                // itself, give no pair.
                if (libraryClass == null || libraryClass.equals(e.getValue()))
                    continue;
                try {
                    // Passing false loads the classes without running their static initializers.
                    Class<?> l = Class.forName(libraryClass, false, cl), d = Class.forName(e.getValue(), false, cl);
                    // A designer class that does not extend its library class is dropped, so every
                    // value can stand in for its key.
                    if (l.isAssignableFrom(d))
                        designerClasses.put(l, d);
                }
                catch (ClassNotFoundException | LinkageError x) {
                    // Only this tag is skipped; the other tags are still paired.
                    ILog.WARNING(DesignerPropFactoryInterface.class, "Property class of tag " + e.getKey() + " not found: " + x.getMessage());
                }
            }
        }
        return designerClasses;
    }

    /** @return the classes of the definitions by tag */
    private static Map<String, String> read(ClassLoader cl, String resource)
    {
        Map<String, String> classes = new HashMap<>();
        try {
            // Every resource of this name visible to the loader is read, in the loader's order.
            Enumeration<URL> urls = cl.getResources(resource);
            while (urls.hasMoreElements())
                try (InputStream in = urls.nextElement().openStream()) {
                    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                    f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                    NodeList props = f.newDocumentBuilder().parse(in).getElementsByTagName("prop");
                    for (int i = 0; i < props.getLength(); i++) {
                        Element e = (Element) props.item(i);
                        // When a tag appears more than once, the last one read wins.
                        classes.put(e.getAttribute("tag"), e.getAttribute("class"));
                    }
                }
        }
        catch (Exception e) {
            // A failure stops the reading of any remaining resources, but the tags read so far are
            // still returned.
            ILog.SEVERE(DesignerPropFactoryInterface.class, "Cannot read " + resource, e);
        }
        return classes;
    }
}
