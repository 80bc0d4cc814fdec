/*
 * A property container that is itself an IMemento, storing attributes under "v."-prefixed string
 * props, type, id and text data under plain names, and nested mementos as child MementoPropCnr
 * props. Instances are private and editor-only at creation, and child elements are rebuilt from
 * XML only in designer run mode. With saveComparison on, which both constructors set, tree
 * comparison treats any two MementoPropCnr as equal, so differences in memento content are not
 * reported. putMemento copies another memento deeply, attributes, text data and children included.
 */
package com.zaltenex.prop;

import com.galvedor.RunMode;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;

import org.eclipse.ui.IMemento;
import org.w3c.dom.Element;

public class MementoPropCnr extends PropCnr implements IMemento {
    /**
     * When true, equalsTree skips comparing contents against another MementoPropCnr.
     */
    private boolean saveComparison;

    public MementoPropCnr() { this.setSaveComparison(true); }
    public MementoPropCnr( Atom a ) { super(a); this.setPropForEditor(true); this.setSaveComparison(true); }

    protected boolean isPropPrivateAtCreation    () { return true; }
    protected boolean isPropForEditorAtCreation  () { return true; }

    @Override
    protected boolean shouldCreateProps(Element childE) {
        // Child props are created only when both the designer run mode and the superclass agree.
        if (RunMode.isDesignerRunMode() && super.shouldCreateProps(childE)) return true;
        return false;
    }

    public void setSaveComparison(boolean b) { this.saveComparison = b; } //	defaults to true...
    /**
     * With the flag on and b also a MementoPropCnr, null is returned without comparing; otherwise
     * the superclass decides.
     */
    @Override protected Object equalsTree(PropCnr b, int eventResultMask) { return saveComparison && (b instanceof MementoPropCnr) ? null : super.equalsTree(b, eventResultMask); }

    @Override public IMemento createChild (String type) { return createChild(type, null); }
    /**
     * Each child gets its own unique atom made from "m", so repeated types do not collide.
     */
    public IMemento createChild (String type, String id) {
        final MementoPropCnr p = new MementoPropCnr(createUniqueAtom("m"));
        p.setString("type", type);
        if (id != null) p.setString("id", id);
        addProp2(p);
        return p;
    }

    @Override public IMemento getChild    (String type) {
        for(GProp gp : getProps()) {
            if (gp instanceof MementoPropCnr) {
                MementoPropCnr m = (MementoPropCnr)gp; if (type.equals(m.getType())) return m;
            }
        }
        return null;
    }
    @Override public IMemento[] getChildren() {
        ArrayList<MementoPropCnr> list = new ArrayList<>();
        for(GProp gp : getProps()) if (gp instanceof MementoPropCnr) list.add((MementoPropCnr)gp);
        return list.toArray(new IMemento[list.size()]);
    }
    public IMemento[] getChildren(String type) {
        ArrayList<MementoPropCnr> list = new ArrayList<>();
        for(GProp gp : getProps()) if (gp instanceof MementoPropCnr) { MementoPropCnr p = (MementoPropCnr)gp; if (type.equals(p.getType())) list.add(p); }
        return list.toArray(new IMemento[list.size()]);
    }

    /**
     * Catches NullPointerException because Float.valueOf rejects null that way; a missing key or
     * text such as "abc" gives null.
     */
    public Float   getFloat  (String key) { String  s = super.getString("v."+key); try { return Float  .valueOf(s); } catch(NumberFormatException | NullPointerException x) { return null; } }
    @Override public String  getType   (           ) { String  s = super.getString("type"); return s != null ? s : "unknown"; }
    @Override public String  getID     (           ) { String  s = super.getString("id"); return s; }
    /**
     * Integer.valueOf throws NumberFormatException for null too, so a missing key returns null.
     */
    @Override public Integer getInteger(String key) { String  s = super.getString("v."+key); try { return Integer.valueOf(s); } catch(NumberFormatException x) { return null; } }
    @Override public String  getString (String key) { return super.getString("v."+key); }
    @Override public Boolean getBoolean(String key) { String  s = super.getString("v."+key); return s != null ? Boolean.valueOf(s) : null; }
    @Override public String  getTextData(          ) { return super.getString("textData"); }

    @Override
    public String[] getAttributeKeys() {
        ArrayList<String> list = new ArrayList<String>();
        // Attribute keys are the "v."-prefixed prop names with the prefix removed; type, id and
        // textData are left out.
        for(GProp gp : getProps()) { String n = gp.getPropName(); if (n.startsWith("v.")) list.add(n.substring(2)); }
        return list.toArray(new String[list.size()]);
    }

    public void putFloat  (String key,  float value) { setString("v."+key, Float  .toString(value)); }
    @Override public void putInteger(String key,    int value) { setString("v."+key, Integer.toString(value)); }
    /**
     * Deep copy: attributes, then text data, then each child recreated under a fresh atom and
     * filled recursively; null attribute values or null text remove the existing entries.
     */
    @Override public void putMemento(IMemento memento) { for(String key : memento.getAttributeKeys()) putString(key, memento.getString(key)); putTextData(memento.getTextData()); for(IMemento c : memento.getChildren()) createChild(c.getType(), c.getID()).putMemento(c); }
    /**
     * A null value removes the attribute rather than storing it.
     */
    @Override public void putString (String key, String value) { if (value != null) setString("v."+key, value); else removeProp2("v."+key); }
    @Override public void putBoolean(String key, boolean value) { setString("v."+key, Boolean.toString(value)); }
    public void putTextData(String data) { if (data != null) setString("textData", data); else removeProp2("textData"); }
}
