/*
 * Replaces or clears one scheme value of a palette color as an undoable operation. It keeps the
 * root container and the color's full prop path rather than the color object, and looks the color
 * up again on every execute, undo and redo. Both the original and the new prop are cloned when the
 * operation is built, so later changes to the props passed in do not alter it. Each step fails
 * with an error status if the color is gone, disposed or read-only.
 */
package com.zaltenex.color;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PaletteColor;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

// Replaces (or clears) one palette color scheme value through the undo stack
class SetPropOperation extends AbstractOperation {
	private final PropCnr root;
	private final String propPath;
	private final Atom atom;
	private final GProp<?> originalProp;
	private final GProp<?> newProp;
	private final IPropUndoRedo undoRedo;

	SetPropOperation(String label,PaletteColor paletteColor,Atom atom,GProp<?> newProp,IPropUndoRedo undoRedo) throws CloneNotSupportedException {
		super(label);

		this.root = paletteColor.getRootParent();
		this.propPath = paletteColor.getFullPropName();
		this.atom = atom;
		this.undoRedo = undoRedo;

		GProp<?> originalProp = paletteColor.getProp(atom);
		// A null original means the scheme value was undefined, so undo removes whatever value is
		// present.
		this.originalProp = (originalProp != null) ? originalProp.clone() : null;
		this.newProp = (newProp != null) ? newProp.clone() : null;
	}

	private PaletteColor findColor() {
		// A disposed color counts as missing.
		GProp found = root.getPropFromPath(propPath);
		return (found instanceof PaletteColor pc) && !pc.isDisposed() ? pc : null;
	}

	private boolean isEditable() {
		PaletteColor color = findColor();
		return (color != null) && !color.isPropReadOnly();
	}

	@Override
	public boolean canExecute() {
		return isEditable();
	}

	@Override
	public boolean canRedo() {
		return isEditable();
	}

	@Override
	public boolean canUndo() {
		return isEditable();
	}

	@Override
	public IStatus execute(IProgressMonitor monitor,IAdaptable info) throws ExecutionException {
		return applyProp(newProp);
	}

	@Override
	public IStatus redo(IProgressMonitor monitor,IAdaptable info) throws ExecutionException {
		return applyProp(newProp);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor,IAdaptable info) throws ExecutionException {
		return applyProp(originalProp);
	}

	// replaces the scheme value with the given prop, or removes it when null
	private IStatus applyProp(GProp<?> prop) {
		PaletteColor color = findColor();
		if(color == null) {
			return new Status(IStatus.ERROR,"com.zaltenex","Palette color " + propPath + " in " + this.getLabel() + " Operation is not found");
		}
		if(color.isPropReadOnly()) {
			return new Status(IStatus.ERROR,"com.zaltenex","Palette color " + propPath + " in " + this.getLabel() + " Operation is read-only");
		}

		try {
			// The current value is removed first, then a fresh clone renamed to the atom is added.
			// The stored prop is never added itself, so it stays available for later undo and
			// redo. With null only the removal happens, which is how Clear works and how undoing
			// the first value set on a scheme works.
			GProp<?> current = color.getProp(atom);
			if(current != null) color.removeProp(current);
			if(prop != null) {
				GProp<?> newProp = prop.clone();
				newProp.renameProp(atom);
				color.addProp(newProp);
			}
		} catch(PropException | CloneNotSupportedException e) {
			return new Status(IStatus.ERROR,"com.zaltenex","Failed setting the " + atom.getAtomName() + " value of " + propPath,e);
		}

		// Undo/redo states are updated only after a successful change; failures return an error
		// status instead.
		undoRedo.updateStates();
		return Status.OK_STATUS;
	}
}
