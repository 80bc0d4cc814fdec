package com.zaltenex.dnd;

import com.zaltenex.Activator;
import com.galvedor.prop.GProp;

import java.nio.charset.StandardCharsets;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * The system clipboard for properties (copies of them, as {@link PropertiesTransfer}) and texts.
 * Use on the UI thread.
 */
public class ClipboardHelper {
	/** The properties copied last by this workbench, for linking to them. */
	private static GProp<?>[] sources;

	private ClipboardHelper() {
	}

	/** Put a text on the clipboard. */
	public static void setClipboard(String text) {
		sources = null;
		Activator.getClipboard().setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
	}

	/**
	 * Put copies of properties on the clipboard.
	 *
	 * @param selection the designers of the properties copied, kept (in this workbench) for linking
	 *                  to them
	 * @param withText  true to put the property file of the copies as text too
	 */
	public static void setClipboard(GProp<?>[] props, StructuredSelection selection, boolean withText) {
		byte[] data = PropertiesTransfer.toBytes(props);
		if (data == null)
			return;
		GProp<?>[] selected = Activator.getSelectedGProps(selection);
		sources = selected.length > 0 ? selected : props;
		Clipboard clipboard = Activator.getClipboard();
		if (withText)
			clipboard.setContents(new Object[] { props, new String(data, StandardCharsets.UTF_8) },
					new Transfer[] { PropertiesTransfer.getInstance(), TextTransfer.getInstance() });
		else
			clipboard.setContents(new Object[] { props }, new Transfer[] { PropertiesTransfer.getInstance() });
	}

	/** @return new copies of the properties on the clipboard, or null when it holds none */
	public static GProp<?>[] getClipboardProps() {
		return hasClipboardProps() && Activator.getClipboard().getContents(PropertiesTransfer.getInstance()) instanceof GProp<?>[] props ? props : null;
	}

	/** @return true when the clipboard holds properties */
	public static boolean hasClipboardProps() {
		for (TransferData t : Activator.getClipboard().getAvailableTypes())
			if (PropertiesTransfer.getInstance().isSupportedType(t))
				return true;
		return false;
	}

	/** @return the properties whose copies this workbench put on the clipboard (while they are still there), or null */
	public static GProp<?>[] getClipboardSources() {
		return sources != null && hasClipboardProps() ? sources : null;
	}
}
