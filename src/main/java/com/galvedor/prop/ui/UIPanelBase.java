package com.galvedor.prop.ui;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropValidateException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.ReferenceString;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.TextTableReference;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.vs.IVSParticipant;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * The base of panels, dialogs and floats: the top container of a user interface, with its own size (layout data),
 * the themes it may be shown with ({@code themes}), whether it is made for mobile devices ({@code mobile}), its
 * default text table ({@code defaultTextTable}) and the VirtualSpace it takes part in ({@link Atom#VIRTUALSPACE}).
 */
public class UIPanelBase extends UIContainer implements IUIPanelOwner, IVSParticipant {
	private static final long serialVersionUID = 1L;
	private static final Atom DEFAULT_TEXT_TABLE = Atom.get("defaultTextTable");

	public UIPanelBase() {
	}

	public UIPanelBase(Atom atom) {
		super(atom);
	}

	/** @return the size of the panel */
	@Override
	protected LayoutProp createLayout() {
		return new LayoutProp(Atom.LAYOUT);
	}

	/** @return the themes the panel may be shown with, null when not restricted (or not valid) */
	public GThemes getThemes() {
		String s = getString(Atom.THEMES);
		if (s == null || s.isBlank())
			return null;
		try {
			return new GThemes(s);
		} catch (IllegalArgumentException e) {
			ILog.WARNING(UIPanelBase.class, "Bad themes of " + getFullPropName(), e.getMessage());
			return null;
		}
	}

	/** @return whether the panel is made for mobile devices */
	public boolean isMobile() {
		return getBool("mobile", false);
	}

	/** @return whether the panel is of the mobile type: laid out for mobile devices and their themes */
	public boolean isMobileType() {
		return isMobile();
	}

	/** @return the default text table, or null when it is not set or not found */
	public TextTable getDefaultTextTable() {
		String ref = getProp(DEFAULT_TEXT_TABLE) instanceof TextTableReference r ? r.getReference() : null;
		return ref != null && getPropFromReference(ref) instanceof TextTable t ? t : null;
	}

	/** @param reference the reference name of the default text table; null removes it */
	public void setDefaultTextTable(String reference) {
		if (reference == null)
			removeProp2(DEFAULT_TEXT_TABLE);
		else if (getProp(DEFAULT_TEXT_TABLE) instanceof TextTableReference r)
			try {
				r.setPropValue(new ReferenceString(reference));
			} catch (PropValidateException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		else
			setProp2(new TextTableReference(DEFAULT_TEXT_TABLE, reference));
	}

	@Override
	public VSParticipant getVSParticipant() {
		return (VSParticipant) getProp(Atom.VIRTUALSPACE, VSParticipant.class);
	}

	@Override
	public VirtualSpace getVirtualSpace() {
		VSParticipant p = getVSParticipant();
		return p != null ? p.getVirtualSpace() : null;
	}

	/** @return the text naming the panel in lists: its description, else its reference name */
	public String getParticipantDescription() {
		String d = getString(Atom.DESCR);
		return d != null && !d.isBlank() ? d : getReferencePropName();
	}

	@Override
	public boolean verify(PropVerification verification) {
		if (!super.verify(verification))
			return false;
		String s = getString(Atom.THEMES);
		if (s != null && !s.isBlank())
			try {
				new GThemes(s);
			} catch (IllegalArgumentException e) {
				verification.add(new PropVerificationError("themes", PropVerificationError.Severity.ERROR, "Themes", getProp(Atom.THEMES), e.getMessage()));
			}
		return true;
	}

	@Override
	public UIPanelBase clone() {
		return (UIPanelBase) super.clone();
	}
}
