/*
 * Exposes an existing property container through the IMemento API, using the same layout as
 * MementoPropCnr. Attribute values are stored as strings under names prefixed "v.", while type, id
 * and text data use plain names, and each child is a MementoPropCnr added to the container.
 * Readers parse those strings back, returning null for a missing or unparseable value. putMemento
 * here copies only attributes, not text data or children.
 */
package com.zaltenex.prop;

import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropCnr;

import java.util.ArrayList;

import org.eclipse.ui.IMemento;

/** An IMemento backed by a property container */
public class MementoPropAdapter implements IMemento {
    private final IPropCnr propCnr;

    public MementoPropAdapter(IPropCnr pc) { this.propCnr = pc; }

    @Override public IMemento createChild (String type) { return createChild(type, null); }
    /**
     * The unique atom made from "m" names each child prop, so several children of the same type
     * can coexist; type and id live inside the child.
     */
    public IMemento createChild (String type, String id) {
        final MementoPropCnr p = new MementoPropCnr(propCnr.createUniqueAtom("m"));
        p.setString("type", type);
        if (id != null) p.setString("id", id);
        propCnr.addProp2(p);
        return p;
    }

    /**
     * Returns the first matching child in container order, or null; type must not be null. A child
     * with no stored type reports "unknown" and so matches that name.
     */
    @Override public IMemento getChild    (String type) {
        for(GProp gp : propCnr.getProps()) {
            if (gp instanceof MementoPropCnr) {
                MementoPropCnr p = (MementoPropCnr)gp; if (type.equals(p.getType())) return p;
            }
        }
        return null;
    }
    @Override public IMemento[] getChildren() {
        ArrayList<MementoPropCnr> list = new ArrayList<>();
        for(GProp gp : propCnr.getProps()) if (gp instanceof MementoPropCnr) list.add((MementoPropCnr)gp);
        return list.toArray(new IMemento[list.size()]);
    }
    public IMemento[] getChildren(String type) {
        ArrayList<MementoPropCnr> list = new ArrayList<>();
        for(GProp gp : propCnr.getProps()) if (gp instanceof MementoPropCnr) { MementoPropCnr p = (MementoPropCnr)gp; if (type.equals(p.getType())) list.add(p); }
        return list.toArray(new IMemento[list.size()]);
    }

    /**
     * Float.valueOf throws NullPointerException on null, so both exceptions are caught; "1.5"
     * gives 1.5f, while "abc" or a missing key give null.
     */
    public Float   getFloat  (String key) { String  s = getString(key); try { return Float  .valueOf(s); } catch(NumberFormatException | NullPointerException x) { return null; } }
    @Override public String  getType   (           ) { String  s = propCnr.getString("type"); return s != null ? s : "unknown"; }
    @Override public String  getID     (           ) { return propCnr.getString("id"); }
    /**
     * Integer.valueOf reports a null string as NumberFormatException, so a missing key also yields
     * null.
     */
    @Override public Integer getInteger(String key) { String  s = getString(key); try { return Integer.valueOf(s); } catch(NumberFormatException x) { return null; } }
    @Override public String  getString (String key) { return propCnr.getString("v."+key); }
    /**
     * Boolean.valueOf gives true only for "true" in any case, so a stored "yes" reads as false; a
     * missing key gives null.
     */
    @Override public Boolean getBoolean(String key) { String  s = getString(key); return s != null ? Boolean.valueOf(s) : null; }
    @Override public String  getTextData(          ) { return propCnr.getString("textData"); }

    @Override
    public String[] getAttributeKeys() {
        ArrayList<String> list = new ArrayList<String>();
        // Only props named with the "v." prefix count, and the prefix is stripped, so "v.width"
        // yields "width".
        for(GProp gp : propCnr.getProps()) { String n = gp.getPropName(); if (n.startsWith("v.")) list.add(n.substring(2)); }
        return list.toArray(new String[list.size()]);
    }

    public void putFloat  (String key,  float value) { propCnr.setString("v."+key, Float  .toString(value)); }
    @Override public void putInteger(String key,    int value) { propCnr.setString("v."+key, Integer.toString(value)); }
    @Override public void putMemento(IMemento memento) { for(String key : memento.getAttributeKeys()) putString(key, memento.getString(key)); }
    /**
     * A null value removes the stored attribute instead of storing a null string.
     */
    @Override public void putString (String key, String value) { if (value != null) propCnr.setString("v."+key, value); else propCnr.removeProp2("v."+key); }
    @Override public void putBoolean(String key, boolean value) { propCnr.setString("v."+key, Boolean.toString(value)); }
    public void putTextData(String data) { if (data != null) propCnr.setString("textData", data); else propCnr.removeProp2("textData"); }
}
