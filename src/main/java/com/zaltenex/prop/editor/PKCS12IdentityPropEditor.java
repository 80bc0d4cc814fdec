/*
 * Holds a PKCS#12 key store as raw bytes, shown only as its byte count in a label. The "..."
 * button's popup menu imports the store from a file or exports it to one. Typed text is MIME
 * Base64 decoded, and values are formatted back as plain Base64. Every typed or imported value
 * must first load as a PKCS12 KeyStore, or it is refused. When the first parent container provides
 * an extender, its actions follow the editor's own after a separator, and they can read or replace
 * the store through getIdentity and setIdentity.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.galvedor.ILog;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.SWTHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;

/**
 * Edits a PKCS#12 key store property: it shows its size; the "..." menu imports it from a .p12/.pfx file or exports
 * it, plus the actions the container adds ({@link IPropEditorExtenderProvider}).
 */
public class PKCS12IdentityPropEditor extends BaseEditor<PKCS12IdentityProp, byte[]>
{
    private Label label;
    private IzMenu menu;

    @Override
    @SuppressWarnings("unchecked")
    protected void create()
    {
        createGridLayout(2, 0);
        createMoreButton("Import or export the PKCS#12 key store");
        control = label = new Label(parent, SWT.NONE);
        label.setBackground(appUI.propEditorBackground);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        menu = new IzMenu(more);
        menu.setMenu(more, true).add("Import from file...", null, e -> importFile()).add("Export to file...", null, e -> exportFile());
        PropCnr[] parents = propController.getParents();
        // Only the first parent is asked. The unchecked cast relies on the provider's type
        // arguments matching this editor, which generics cannot verify at run time.
        if (parents.length > 0 && parents[0] instanceof IPropEditorExtenderProvider<?, ?, ?> p) {
            IPropEditorExtender<PKCS12IdentityPropEditor, PKCS12IdentityProp, byte[]> x =
                ((IPropEditorExtenderProvider<PKCS12IdentityPropEditor, PKCS12IdentityProp, byte[]>) p).getEditorExtender(this, atom);
            if (x != null) {
                menu.addSeparator();
                x.extend(this, menu);
            }
        }
    }

    @Override
    protected byte[] getValue(String value) throws Exception
    {
        // The MIME decoder ignores line breaks and other characters outside the Base64 alphabet,
        // so wrapped Base64 text still decodes. The bytes must then load as a key store before
        // they are accepted.
        byte[] data = Base64.getMimeDecoder().decode(value.trim());
        check(data);
        return data;
    }

    @Override
    public String formatValue(byte[] value)
    {
        return Base64.getEncoder().encodeToString(value);
    }

    @Override
    public void onUpdate(byte[] value)
    {
        // An undefined value (null) leaves the label empty instead of showing a size.
        label.setText(value != null ? "PKCS#12 key store, " + value.length + " bytes" : "");
    }

    @Override
    public void onUndefined()
    {
        label.setText("");
    }

    @Override
    public void onMore()
    {
        SWTHelper.showPopupMenu(menu, more);
    }

    /** @return the key store of the (first) container, null when not defined */
    public byte[] getIdentity()
    {
        return getCurrentValue();
    }

    /** Set the key store of the containers (for instance one an extender created). */
    public void setIdentity(byte[] data)
    {
        setCurrentValue(data);
    }

    private void importFile()
    {
        FileDialog d = new FileDialog(shell, SWT.OPEN);
        d.setFilterExtensions(new String[] { "*.p12;*.pfx", "*.*" });
        String file = d.open();
        // A null result means the dialog was cancelled, and the value stays as it was.
        if (file == null)
            return;
        try {
            byte[] data = Files.readAllBytes(Path.of(file));
            // The check runs before setCurrentValue, so a file that fails to load never replaces
            // the current store. The error dialog names the file and the loader's reason.
            check(data);
            setCurrentValue(data);
        }
        catch (IOException | GeneralSecurityException e) {
            MessageDialog.openError(shell, "Import PKCS#12 key store", "The file " + file + " is not a PKCS#12 key store: " + e.getMessage());
        }
    }

    private void exportFile()
    {
        byte[] data = getCurrentValue();
        // With no store defined there is nothing to write, so no dialog opens.
        if (data == null)
            return;
        FileDialog d = new FileDialog(shell, SWT.SAVE);
        d.setFilterExtensions(new String[] { "*.p12", "*.*" });
        // With overwrite on, the dialog asks before an existing file is replaced.
        d.setOverwrite(true);
        String file = d.open();
        if (file == null)
            return;
        try {
            Files.write(Path.of(file), data);
        }
        catch (IOException e) {
            // A failed write is logged as a warning and also reported to the user, and the
            // property itself is not touched.
            ILog.WARNING(getClass(), "Export of " + info.propertyName + " to " + file + " failed", e);
            MessageDialog.openError(shell, "Export PKCS#12 key store", "Cannot write " + file + ": " + e.getMessage());
        }
    }

    /** Reads the data as a PKCS#12 key store (without password, so without the integrity check). */
    private static void check(byte[] data) throws IOException, GeneralSecurityException
    {
        // Throws when the bytes are not a readable PKCS12 store, and callers use that exception as
        // the validity test.
        KeyStore.getInstance("PKCS12").load(new ByteArrayInputStream(data), null);
    }
}
