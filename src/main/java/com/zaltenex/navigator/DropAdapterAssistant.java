package com.zaltenex.navigator;

import com.zaltenex.Activator;
import com.zaltenex.dnd.ClipboardHelper;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.panel.prop.IELayoutMgr;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PasteFeedback;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIContainer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Puts properties into the tree of a designer editor next to (or into) an element: pastes copies
 * from the clipboard, or moves or copies dropped properties, as undoable operations of the editor.
 * Components put into a container get the layout data of its layout; workspace files and folders
 * are neither taken nor filled.
 */
public class DropAdapterAssistant {

	private DropAdapterAssistant() {
	}

	/**
	 * Paste copies of the properties on the clipboard next to an element.
	 *
	 * @param execute  false to only tell whether the paste can be done
	 * @param position -1 before the element, 1 after it, 0 into it (next to an element of a list that takes no children)
	 */
	public static PasteFeedback paste(boolean execute, DesignerProp target, int position, PropEditorPart editor) {
		GProp<?>[] props = ClipboardHelper.getClipboardProps();
		if (props == null)
			return feedback("The clipboard holds no elements");
		return drop(execute, target, position, props, false, editor);
	}

	/**
	 * Move, or copy, properties next to (or into) an element.
	 *
	 * @param execute  false to only tell whether it can be done
	 * @param position -1 before the element, 1 after it, 0 into it (next to an element of a list that takes no children)
	 * @param move     true to move the properties, false to put copies
	 */
	public static PasteFeedback drop(boolean execute, DesignerProp target, int position, GProp<?>[] props, boolean move, PropEditorPart editor) {
		PropCnr anchor = target.getPropCnr();
		if (position == 0 && isListElement(anchor))
			position = 1;
		PropCnr parent = position == 0 ? anchor : anchor.getParent();
		if (parent == null || props.length == 0)
			return feedback("No container to put the elements into");
		if (parent.isPropReadOnly() || parent.isDisposed())
			return feedback("The container " + parent.getPropName() + " cannot be changed");
		if (parent instanceof UIComp)
			return feedback("Nothing can be put into the component " + parent.getPropName() + " itself");
		Class<?>[] possible = parent.getPossibleChildren();
		for (GProp<?> p : props) {
			String resource = PropHelper.getResourceError(p.isPropFile() || p.isPropFolder() ? p : parent);
			if (resource != null)
				return feedback(resource);
			if (possible != null && possible.length > 0 && !isOneOf(p, possible))
				return feedback(p.getPropName() + " cannot be put into " + parent.getPropName());
			if (move && (p instanceof PropCnr pc && (pc == parent || parent.isPropChildOf(pc)) || p.getParent() == null || p.getParent().isPropReadOnly() || p.getParent() instanceof UIComp))
				return feedback(p.getPropName() + " cannot be moved there");
		}
		if (!execute)
			return new PasteFeedback(Status.OK_STATUS);
		boolean indexed = position != 0 && parent.usesPropIndex();
		IELayoutMgr<?> layout = parent instanceof UIComps && parent.getParent() instanceof UIContainer c && c.getLayoutMgr() instanceof IELayoutMgr<?> l ? l : null;
		if (!move) {
			int index = indexed ? anchor.getPropIndex() + (position > 0 ? 1 : 0) : -1;
			if (layout != null)
				props = withLayoutData(props, layout);
			return new PasteFeedback(PropHelper.pasteProps("Paste", parent, index, props, editor, editor.getShell()));
		}
		ComplexOperation op = new ComplexOperation("Move", editor instanceof IComplexOperationSelection s ? s : null, editor);
		Atom[] names = PropHelper.getUniqueNames(parent, props, " Moved", false);
		GProp<?> last = anchor;
		for (int i = 0; i < props.length; i++) {
			GProp<?> p = props[i];
			if (p == anchor)
				continue;
			int index = !indexed ? -1 : position < 0 ? anchor.getPropIndex() : last.getPropIndex() + 1;
			if (indexed && p.getParent() == parent && p.getPropIndex() < index)
				index--;
			op.moveProp(p, parent, names[i], index);
			if (layout != null && p instanceof UIComp comp)
				layout.checkReplaceLayoutData(op, comp);
			last = p;
		}
		if (!op.hasPerformedAnOperation())
			return feedback("Nothing moved");
		String error = PropHelper.executeOperation(editor.getShell(), op);
		return new PasteFeedback(error == null ? Status.OK_STATUS : Activator.createErrorStatus(error));
	}

	/** @return copies of the properties, the components with layout data of the layout, as a drop in the designer makes */
	private static GProp<?>[] withLayoutData(GProp<?>[] props, IELayoutMgr<?> layout) {
		GProp<?>[] copies = props.clone();
		for (int i = 0; i < copies.length; i++)
			if (copies[i] instanceof UIComp comp) {
				copies[i] = comp = comp.clone();
				layout.checkReplaceLayoutData(null, comp);
			}
		return copies;
	}

	/** @return true for an element of its parent's list that lists no children of its own: what goes onto it goes next to it */
	private static boolean isListElement(PropCnr cnr) {
		Class<?>[] own = cnr.getPossibleChildren(), parents = cnr.getParent() != null ? cnr.getParent().getPossibleChildren() : null;
		return own != null && own.length == 0 && parents != null && isOneOf(cnr, parents);
	}

	private static boolean isOneOf(Object o, Class<?>[] classes) {
		for (Class<?> c : classes)
			if (c.isInstance(o))
				return true;
		return false;
	}

	private static PasteFeedback feedback(String reason) {
		IStatus status = Activator.createErrorStatus(reason);
		return new PasteFeedback(status);
	}
}
