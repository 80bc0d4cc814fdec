package com.zaltenex.handler;

import com.zaltenex.Activator;
import com.zaltenex.dnd.ClipboardHelper;
import com.zaltenex.prop.DesignerProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;

import org.eclipse.jface.viewers.ISelection;

/**
 * What a selection of designer properties allows: copy, cut and delete of the selected properties,
 * paste into the single selected one.
 */
public class SelectionEnabler {
	/** The selected designer property when exactly one is selected, else null. */
	public final DesignerProp target;
	/** The selected properties (without those below another selected one). */
	public final GProp<?>[] props;
	public final boolean canCopy;
	public final boolean canCut;
	public final boolean canDelete;
	/** True when one property that can take children is selected and the clipboard holds properties. */
	public final boolean canPaste;

	public SelectionEnabler(ISelection selection) {
		props = Activator.getSelectedGProps(selection);
		target = props.length == 1 ? Activator.getFirstSelectedProperty(selection) : null;
		boolean removable = props.length > 0;
		for (GProp<?> p : props)
			if (p.getParent() == null || p.getParent().isPropReadOnly() || p.getParent().isPropFile() || p.getParent() instanceof UIComp || p.isPropFile() || p.isPropFolder())
				removable = false;
		canCopy = props.length > 0;
		canDelete = removable;
		canCut = removable;
		PropCnr cnr = target != null ? target.getPropCnr() : null;
		canPaste = cnr != null && !cnr.isPropReadOnly() && !cnr.isDisposed() && ClipboardHelper.hasClipboardProps();
	}
}
