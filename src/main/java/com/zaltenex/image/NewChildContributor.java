package com.zaltenex.image;

import com.zaltenex.Activator;
import com.zaltenex.editor.ContextMenuContributorAdapter;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.swt.IzMenu;

import java.util.Locale;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;

/**
 * Puts "New ..." items at the top of a context menu, one per class of child the selected container may hold
 * ({@link PropCnr#getPossibleChildren()}): the child is created with a free name and added as one undoable step.
 */
public class NewChildContributor extends ContextMenuContributorAdapter {
	private final IPropUndoRedo undoRedo;

	public NewChildContributor(IPropUndoRedo undoRedo) {
		this.undoRedo = undoRedo;
	}

	@Override
	public void prependMenuItems(Viewer viewer, IzMenu menu, DesignerProp selected) {
		addItems(menu, selected, undoRedo);
	}

	/** Add the "New ..." items of the selected container (of the content of a selected file) to a menu. */
	public static void addItems(IzMenu menu, DesignerProp selected, IPropUndoRedo undoRedo) {
		PropCnr parent = selected != null ? selected.getPropCnr() : null;
		if (parent instanceof FilePropCnr file)
			parent = file.getDataContainer();
		Class<?>[] classes = parent != null ? parent.getPossibleChildren() : null;
		if (classes == null || classes.length == 0)
			return;
		PropCnr cnr = parent;
		for (Class<?> c : classes) {
			String type = getTypeName(c);
			menu.add("New " + type, null, e -> {
				try {
					GProp<?> child = (GProp<?>) c.getDeclaredConstructor(Atom.class).newInstance(cnr.createUniqueAtom(getBaseName(type)));
					String error = PropHelper.doAdd("New " + type, cnr, child, undoRedo, true);
					if (error != null)
						Activator.messageBox("New " + type, error, SWT.ICON_ERROR | SWT.OK);
				} catch (ReflectiveOperationException | RuntimeException ex) {
					ILog.SEVERE(NewChildContributor.class, "Cannot create a " + c.getName(), ex);
				}
			});
		}
		menu.addSeparator();
	}

	/**
	 * @return the type its designer gives a property of the class (of one made with its no-argument constructor),
	 *         else the words of its simple name without the "Editor" prefix, e.g. "Image Style"
	 */
	static String getTypeName(Class<?> c) {
		try {
			if (c.getDeclaredConstructor().newInstance() instanceof IPropDesigner d && d.getDesigner() != null)
				return d.getDesigner().getCNDescriptionType();
		} catch (ReflectiveOperationException | RuntimeException e) {
			// named by its class
		}
		String name = c.getSimpleName();
		if (name.startsWith("Editor") && name.length() > 6)
			name = name.substring(6);
		return name.replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ");
	}

	/** @return the name of a new child of a type: its words in camel case, e.g. "letsEncryptDomain" */
	static String getBaseName(String type) {
		StringBuilder b = new StringBuilder();
		for (String word : type.replaceAll("[^A-Za-z0-9 ]", "").trim().split(" +"))
			if (!word.isEmpty())
				b.append(b.isEmpty() ? word.toLowerCase(Locale.ROOT) : Character.toUpperCase(word.charAt(0)) + word.substring(1));
		return b.isEmpty() ? "new" : b.toString();
	}
}
