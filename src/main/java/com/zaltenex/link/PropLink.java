package com.zaltenex.link;

import com.zaltenex.Activator;
import com.zaltenex.link.vs.IVSFieldLinkEnabler;
import com.zaltenex.panel.prop.ILinkCapable;
import com.zaltenex.prop.DesignerProp;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ReferenceString;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.Styles;
import com.galvedor.prop.vs.IVSAccessor;
import com.galvedor.prop.vs.VSComponentReference;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSFieldReference;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A copied or dragged property linked by reference to the component of the link: styles join the styles that the
 * component's styles extend ({@code extends}, reference names separated by commas); a VirtualSpace field becomes the
 * field of a component that takes one ({@link Atom#VSFIELD}, its path from the scope of the component's references).
 */
public class PropLink implements ILinkCapable {
	private static final Atom EXTENDS = Atom.get("extends");
	private final GProp<?> prop;

	private PropLink(GProp<?> prop) {
		this.prop = prop;
	}

	/** @return what links the property: the property itself when it is link capable, else a PropLink */
	public static ILinkCapable of(GProp<?> prop) {
		return prop instanceof ILinkCapable l ? l : new PropLink(prop);
	}

	@Override
	public IStatus isLinkCapable(LinkData linkData) {
		String error = link(linkData, null);
		return error == null ? Status.OK_STATUS : Activator.createErrorStatus(error);
	}

	@Override
	public Collection<ILinkOperation> getLinkOperations(LinkData linkData) {
		return List.of(new ILinkOperation() {
			@Override
			public String getLabel() {
				return "Link " + prop.getPropName();
			}

			@Override
			public void link(IComplexOperation operation) {
				PropLink.this.link(linkData, operation);
			}
		});
	}

	/**
	 * Check the link to the component of the link data, and make it when op is not null.
	 *
	 * @return null when the link can be made, else why not
	 */
	private String link(LinkData linkData, IComplexOperation op) {
		PropCnr target = (PropCnr) linkData.getTarget();
		String name = DesignerProp.getCNText(target, 0), ref = prop.getReferencePropName();
		if (prop instanceof Styles) {
			Styles styles = (Styles) target.getProp(Atom.STYLES, Styles.class);
			GProp<?> ext = styles != null ? styles.getProp(EXTENDS) : null;
			String refs = ext != null && ext.getPropValue() != null ? ext.getPropValue().toString() : "";
			if (styles == null || styles == prop)
				return name + " cannot extend the styles " + ref;
			if (Arrays.asList(refs.split(" *, *")).contains(ref))
				return "The styles of " + name + " extend " + ref + " already";
			if (op != null && ext == null)
				op.addProp(styles, new StringProp(EXTENDS, ref));
			else if (op != null)
				op.setPropValue(ext, refs.isBlank() ? ref : refs + "," + ref);
			return null;
		}
		if (prop instanceof VSField field && target instanceof IVSFieldLinkEnabler) {
			PropCnr scope = getScope(target);
			String path = scope != null ? field.getRelativePropName(scope) : null;
			if (path == null)
				return "The VirtualSpace field " + ref + " is not in the VirtualSpace of " + name;
			if (op != null && !(target.getProp(Atom.VSFIELD) instanceof VSFieldReference))
				op.addProp(target, new VSFieldReference(Atom.VSFIELD));
			if (op != null)
				op.setPropValue(target.getProp(Atom.VSFIELD), new ReferenceString(path));
			return null;
		}
		return DesignerProp.getCNText(prop, 0) + " cannot be linked to " + name;
	}

	/** @return what the VirtualSpace references of the component are relative to (as for a {@link VSFieldReference}) */
	private static PropCnr getScope(PropCnr comp) {
		for (PropCnr p = comp; p != null; p = p.getParent()) {
			if (p.getProp("vsSF") instanceof VSComponentReference r && r.getReference() != null)
				return r.getVSTarget();
			if (p instanceof IVSAccessor a)
				return a.getVirtualSpace();
		}
		return null;
	}
}
