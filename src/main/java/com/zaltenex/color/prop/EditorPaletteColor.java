/*
 * Editor-side palette color that owns its own designer and undo context, as the palette wrapper
 * does. It also reacts to its own events: the listed event IDs first trigger a global palette
 * refresh, and then the base handling runs for every event.
 */
package com.zaltenex.color.prop;

import com.zaltenex.color.DesignerPalette;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PaletteColor;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;

public class EditorPaletteColor extends PaletteColor implements IPropDesigner, IPropUndoContext
{
	private PaletteColorDesignerProp designer;
	private UndoContext undoContext = new UndoContext();

	public EditorPaletteColor()
	{
		this.designer = new PaletteColorDesignerProp(this);
	}

	public EditorPaletteColor(Atom name)
	{
		super(name);
		this.designer = new PaletteColorDesignerProp(this);
	}

	@Override
	public PaletteColorDesignerProp getDesigner()
	{
		return this.designer;
	}

	@Override
	public IUndoContext getUndoContext()
	{
		return this.undoContext;
	}

	@Override
	public EditorPaletteColor clone() throws CloneNotSupportedException
	{
		EditorPaletteColor clone = (EditorPaletteColor)super.clone();
		// Fresh designer bound to the clone, plus a separate undo history.
		clone.designer = new PaletteColorDesignerProp(clone);
		clone.undoContext = new UndoContext();
		return clone;
	}

	@Override
	public void onEventSelf(GEvent event)
	{
		// Event IDs that change the palette contents
		switch (event.getEventID())
		{
		case 1:
		case 2:
		case 3:
		case 4:
		case 7:
		case 10:
		case 11:
			// A disposed color skips the refresh, but the base handler below is still called.
			if (!isDisposed())
			{
				DesignerPalette.paletteChanged();
			}
			break;
		}
		super.onEventSelf(event);
	}
}
