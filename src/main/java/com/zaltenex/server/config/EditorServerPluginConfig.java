/*
 * A property node for a server plug-in that reports a missing class name during verification,
 * lists its class and enabled flag in its tooltip and gives each clone its own designer.
 */
package com.zaltenex.server.config;

import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;

import java.util.List;

/**
 * A server plug-in of an environment: its class ({@code className}), whether it is used ({@code enabled}) and its
 * description.
 */
public class EditorServerPluginConfig extends PropCnr implements IPropDesigner, ITooltipPropList {
	/**
	 * The header item and separator come first, followed by the plug-in's class and enabled flag.
	 */
	private static final List<TooltipItem> tooltipItems = List.of(TooltipItem.HEADER_IMAGE_DESCR_TYPE, TooltipItem.SEPARATOR,
			TooltipItem.newNormal("Class", "className"), TooltipItem.newBool("Enabled", "enabled"));
	private ServerConfigDesignerProp designer = new ServerConfigDesignerProp(this);

	public EditorServerPluginConfig() {
	}

	public EditorServerPluginConfig(Atom atom) {
		super(atom);
	}

	/** The class of the plug-in must be defined. */
	@Override
	public boolean verify(PropVerification verification) {
		// Only a failure of the inherited check returns false; the errors added below still return
		// true.
		if (!super.verify(verification))
			return false;
		// The empty default makes an unset class name and a whitespace-only one both produce the
		// error.
		if (getString("className", "").isBlank())
			verification.add(new PropVerificationError(this, "className", PropVerificationError.Severity.ERROR, "Plug-in class",
					"The class of the plug-in must be defined"));
		return true;
	}

	@Override
	public ServerConfigDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return tooltipItems;
	}

	@Override
	public EditorServerPluginConfig clone() throws CloneNotSupportedException {
		EditorServerPluginConfig clone = (EditorServerPluginConfig) super.clone();
		// Without this the copy would keep the original's designer, which is bound to the
		// original.
		clone.designer = new ServerConfigDesignerProp(clone);
		return clone;
	}
}
