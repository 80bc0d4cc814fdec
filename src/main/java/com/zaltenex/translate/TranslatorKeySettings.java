/*
 * Reads and writes a translator API key stored in a property container. It prefers a password
 * property named key_ and moves any plain string key into one. getKey returns the password value
 * when there is one; otherwise it returns a non-empty plain value and stores it as a password. An
 * empty or missing key clears both properties. Every public method that touches the node is
 * synchronized on the class.
 */
package com.zaltenex.translate;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PasswordProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.StringProp;

public final class TranslatorKeySettings {
    private TranslatorKeySettings() {}

    public static synchronized String getKey(PropCnr node) {
        if (node == null)
            return null;

        // The actual API key is kept as a password record
        GProp keyProp = node.getProp("key_"); //$NON-NLS-1$
        if (keyProp instanceof PasswordProp) {
            // A leftover plain key is discarded once the password form exists.
            node.removeProp2("key"); //$NON-NLS-1$
            return ((PasswordProp) keyProp).getString();
        }
        String key = keyProp instanceof StringProp ? ((StringProp) keyProp).getString() : null;
        // Falls back first to a string-valued key_, then to the plain key property.
        if (key == null || key.isEmpty())
            key = node.getString("key"); //$NON-NLS-1$
        // Migrate a plain-text key to a password record
        if (key != null && !key.isEmpty()) {
            storeKey(node, key);
        } else {
            key = null;
            node.removeProp2("key_"); //$NON-NLS-1$
            node.removeProp2("key"); //$NON-NLS-1$
        }
        return key;
    }

    public static synchronized void setKey(PropCnr node, String key) {
        if (node == null)
            return;
        if (key == null || key.isEmpty())
            removeKey(node);
        else
            storeKey(node, key);
    }

    public static synchronized void removeKey(PropCnr node) {
        if (node != null) {
            node.removeProp2("key_"); //$NON-NLS-1$
            node.removeProp2("key"); //$NON-NLS-1$
        }
    }

    public static String describe(String key) {
        // Reports only the length; e.g. a four-character key gives '4 characters'.
        return key == null || key.isEmpty() ? "no key" : key.length() + " characters"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static void storeKey(PropCnr node, String key) {
        try {
            GProp keyProp = node.getProp("key_"); //$NON-NLS-1$
            if (keyProp instanceof PasswordProp) {
                ((PasswordProp) keyProp).setPropValue(key);
            } else {
                // A key_ of any other type is replaced rather than updated.
                node.removeProp2("key_"); //$NON-NLS-1$
                node.addProp((IGProp) new PasswordProp(Atom.get("key_"), key)); //$NON-NLS-1$
            }
        } catch (PropException e) {
            ILog.WARNING(TranslatorKeySettings.class, "Failed storing the translator key in " + node.getPropName() + ": " + e.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
            // On failure, the return skips the removal below, so the plain key is kept and the
            // value isn't lost.
            return;
        }
        node.removeProp2("key"); //$NON-NLS-1$
    }
}
