/*
 * Editor model of a switch component. Besides the editor metadata, it checks that the switch's on
 * and off values fit its VSField. It also refreshes the shown state when the values that map field
 * values to on or off change. verify checks the on/off pair only when a VSField name is set.
 * onEventSelf pushes the field's current raw value back through onValueChanged after checkNoMatch,
 * checkedValue or uncheckedValue changes.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.vs.IVSFieldLinkEnabler;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.Value;
import com.galvedor.api.AnnotationType;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ValueProp;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.MUISwitch;
import com.galvedor.prop.vs.VSField;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EMUISwitch extends MUISwitch implements IVSFieldLinkEnabler, IEUIComp {
	/**
	 * Style groups offered for a switch; there are no border, padding or image groups here.
	 */
	private static final String[] supportedStyles = new String[] {
		"*extends", "*font", "*bg", "*text", "*outline", "*margin", "*opacity", "*transform", "*align"
	};
	private UICompDesignerProp designer = new UICompDesignerProp(this);
	private ImagePreview imagePreview;
	
	/**
	 * Empty, so a switch offers no child props.
	 */
	private static final Class<?>[] possibleChildren = new Class[] {
	};
	
	private static final Class<?>[] extendsPossibleClasses = new Class[] {
		EMUISwitch.class,
	};
	
	/**
	 * Besides create and destroy, a switch can link methods to focus and selection events.
	 */
	private static final AnnotationType[] methodReferenceAnnotationTypes = new AnnotationType[] {
		AnnotationType.OnUICreate,
		AnnotationType.OnUIDestroy,
		AnnotationType.OnUIFocus,
		AnnotationType.OnUISelection,
	};
	
	public EMUISwitch() {
		super();
	}
	
	public EMUISwitch(final Atom atom) {
		super(atom);
	}
	
	protected Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}
	
	/**
	 * The base predefined props are added first, then styles and the image preview. A switch has
	 * no layout manager.
	 */
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		styles = (Styles)maybeAddProp(createStyles());
		imagePreview = (ImagePreview)maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
	}

	public void getPredefinedProps() {
		super.getPredefinedProps();
		// Only the preview is re-read here; the rest comes from super.
		imagePreview = (ImagePreview)getProp(Atom.UI_PREVIEW, ImagePreview.class);
	}

	public ImagePreview getImagePreview() {
		return imagePreview;
	}

	public UICompDesignerProp getDesigner() {
		return designer;
	}

	public Image getCNImage(final boolean larger) {
		return ApplicationUI.getInstance().imageMUISwitch;
	}

	public String getCNDescriptionType() {
		return "Switch";
	}
	
	public EMUISwitch clone() {
		final EMUISwitch clone = (EMUISwitch)super.clone();
		clone.designer = new UICompDesignerProp(clone);
		return clone;
	}

	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	// ********** Styles/CSS **********

	public String getStylesName(EditorStyles styles) {
		return "Switch styles";
	}
	
	public String[] getSupportedStyles(EditorStyles styles) {
		return supportedStyles;
	}

	public Class<?>[] getExtendsPossibleClasses() {
		return extendsPossibleClasses;
	}

	public String getSelectPropDialogTitle() {
		return "Select Extends Switch";
	}

	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsPossibleClasses);
	}
	
	// ********** property PropImpl **********

	public int getFixHeight() {
		// Reads the fixHeight property as an int.
		return getInt("fixHeight");
	}
	
	// ********** link **********

	public AnnotationType[] getMethodReferenceAnnotationTypes() {
		return methodReferenceAnnotationTypes;
	}
	
	public IStatus isLinkCapable(LinkData linkData) {
		return isUIComponentLinkCapable(linkData);
	}

	public Collection<ILinkOperation> getLinkOperations(LinkData linkData) {
		return getUIComponentLinkOperations(linkData);
	}

	// ********** verify **********

	public boolean verify(final PropVerification verification) {
		if (!super.verify(verification)) {
			return false;
		}
		
		// check on/off values
		if (getString(Atom.VSFIELD) != null) {
			final ValueProp onP = (ValueProp)this.getProp("checkedValue");
			final ValueProp offP = (ValueProp)this.getProp("uncheckedValue");
			// With both props present, their values are compared. If either prop is missing, each
			// missing one gets its own warning instead.
			if (onP != null && offP != null) {
				final Value on = (Value)onP.getPropValue();
				final Value off = (Value)offP.getPropValue();
				// If either value is unset (Java null), the value checks are skipped.
				if (on != null && off != null) {
					final Value.Type onT = on.type;
					final Value.Type offT = off.type;
					// A type mismatch is only a warning. The same message is attached to both
					// props, so each one shows it in the editor.
					if (onT != offT) {
						final String msg = "On/off values of different type: " + onT.name() + " != " + offT.name();
						verification.add(new PropVerificationError("on.valueType", PropVerificationError.Severity.WARNING, "Value type", onP, msg));
						verification.add(new PropVerificationError("off.valueType", PropVerificationError.Severity.WARNING, "Value type", offP, msg));
					}
					// Identical on and off values are an error, because the switch could not tell
					// its two states apart.
					if (on.equals(off)) {
						final String msg = "On and off values are the same: " + on;
						verification.add(new PropVerificationError("on.value", PropVerificationError.Severity.ERROR, "On value", onP, msg));
						verification.add(new PropVerificationError("off.value", PropVerificationError.Severity.ERROR, "Off value", offP, msg));
					}
					final boolean onNull = on.isNull();
					final boolean offNull = off.isNull();
					// Both values null is an error. If just one is null, it counts only when the
					// bound field rejects nulls. For example, with on set to a value, off null and
					// isNullAllowed false, only "off.notnull" is added.
					if (onNull && offNull) {
						final String msg = "On and off values are both null values";
						verification.add(new PropVerificationError("on.null", PropVerificationError.Severity.ERROR, "On value", onP, msg));
						verification.add(new PropVerificationError("off.null", PropVerificationError.Severity.ERROR, "Off value", offP, msg));
					} else {
						final VSField vsField = getVSField();
						if (vsField != null && !vsField.isNullAllowed()) {
							if (onNull) {
								verification.add(new PropVerificationError("on.notnull", PropVerificationError.Severity.ERROR, "On value", onP, "VSField does not allow Null values"));
							}
							if (offNull) {
								verification.add(new PropVerificationError("off.notnull", PropVerificationError.Severity.ERROR, "Off value", offP, "VSField does not allow Null values"));
							}
						}
					}
				}
			} else {
				if (onP == null) {
					verification.add(new PropVerificationError(this, "checkedValue", PropVerificationError.Severity.WARNING, "On value", "Missing On value"));
				}
				if (offP == null) {
					verification.add(new PropVerificationError(this, "uncheckedValue", PropVerificationError.Severity.WARNING, "Off value", "Missing Off value"));
				}
			}
		}
		// Always true once super passes. Problems are reported only as entries in verification.
		return true;
	}
	
	// ********** events **********
	
	public void onEventSelf(final GEvent ge) {
		super.onEventSelf(ge);
		// Events whose source has no atom are ignored.
		final Atom atom = ge.getSource().getPropAtom();
		if (atom != null) {
			final String name = atom.getAtomName();
			// These three props decide how a field value maps to on or off, so a change to any of
			// them needs a refresh.
			if (name.equals("checkNoMatch") || name.equals("checkedValue") || name.equals("uncheckedValue")) {
				final VSField vsField = getVSField();
				if (vsField != null) {
					// Passes the field's current raw value as the new value, with null as the old
					// value, so the switch re-evaluates its shown state.
					onValueChanged(vsField, vsField.getRawValue(), null, ge);
				}
			}
		}
	}
	
	public Object[] getTransferProps() {
		// Supplies the switch-specific transfer property list.
		return EMUISwitchTransfer.TRANSFER_PROPS;
	}
}
