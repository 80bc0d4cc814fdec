package com.zaltenex.text.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.prop.PropertyEditorSetup;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.TextTable;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.swt.graphics.Image;

/**
 * A text table as edited in the designer. A derived table (one with a base table) holds the texts of another
 * language: it must define every text of its base, and while it holds machine translations its entries need a
 * user's review. A text the user adds or changes counts as reviewed.
 */
public class EditorTextTable extends TextTable implements IPropDesigner, IPropUndoContext
{
	public static final EditorTextTable[] EMPTY_ARRAY = {};

	private DesignerProp designer = new TextTableDesignerProp(this);
	private UndoContext undoContext = new UndoContext();
	private boolean entryVerification;

	public EditorTextTable()
	{
	}

	public EditorTextTable(Atom atom)
	{
		super(atom);
	}

	@Override
	public DesignerProp getDesigner()
	{
		return designer;
	}

	@Override
	public IUndoContext getUndoContext()
	{
		return undoContext;
	}

	/** @return true for a derived table: a text of its base table that it lacks is an error */
	public boolean mustDefineDerivedEntries()
	{
		return getBaseTextTable() != null;
	}

	/** @return true while the texts not yet reviewed by a user are to be shown as such */
	public boolean isEntryVerificationEnabled()
	{
		return entryVerification;
	}

	/** Shows (or stops showing) the texts not reviewed by a user, as after a machine translation. */
	public void setEntryVerificationEnabled(boolean enabled)
	{
		entryVerification = enabled;
	}

	@Override
	public void onEventSelf(GEvent event)
	{
		GProp<?> text = null;
		if (event.getEventID() == GEvent.ADDED && event instanceof PropCnrEvent e && e.getContainer() == this)
			text = e.getProperty();
		else if (event.getEventID() == GEvent.VALUE && event.getSource().getParent() == this)
			text = event.getSource();
		if (text instanceof KStringProp && !text.isUserValidated())
			text.setUserValidated(true);
		super.onEventSelf(event);
	}

	@Override
	public EditorTextTable clone() throws CloneNotSupportedException
	{
		EditorTextTable clone = (EditorTextTable) super.clone();
		clone.designer = new TextTableDesignerProp(clone);
		clone.undoContext = new UndoContext();
		return clone;
	}

	private static class TextTableDesignerProp extends DesignerProp
	{
		TextTableDesignerProp(PropCnr table)
		{
			super(table);
		}

		@Override
		protected PropertyEditorSetup getPropertyEditorSetup()
		{
			return Activator.setupTextTable;
		}

		@Override
		public Image getCNImage(int kernelDesc)
		{
			return ApplicationUI.getInstance().getImage("text_table.png");
		}

		@Override
		public String getCNDescriptionType()
		{
			TextTable t = (TextTable) getPropCnr();
			String language = t.getLanguageDescription();
			return language != null ? "Text table (" + language + ")" : "Text table";
		}
	}
}
