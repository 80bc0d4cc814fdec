/*
 * Gives a palette the editor-side objects it needs: a designer bound to it and an undo context of
 * its own. Every constructor and every clone creates both fresh, so no two instances share either
 * object.
 */
package com.zaltenex.color.prop;

import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.galvedor.prop.Atom;
import com.galvedor.prop.Palette;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;

public class EditorPalette extends Palette implements IPropDesigner, IPropUndoContext
{
	private PaletteDesignerProp designer;
	private UndoContext undoContext = new UndoContext();

	public EditorPalette()
	{
		this.designer = new PaletteDesignerProp(this);
	}

	public EditorPalette(Atom name)
	{
		super(name);
		this.designer = new PaletteDesignerProp(this);
	}

	@Override
	public PaletteDesignerProp getDesigner()
	{
		return this.designer;
	}

	@Override
	public IUndoContext getUndoContext()
	{
		return this.undoContext;
	}

	@Override
	public EditorPalette clone() throws CloneNotSupportedException
	{
		EditorPalette clone = (EditorPalette)super.clone();
		// Rebuilt so the clone's designer is bound to the clone itself and its undo history starts
		// out separate from the original's.
		clone.designer = new PaletteDesignerProp(clone);
		clone.undoContext = new UndoContext();
		return clone;
	}
}
