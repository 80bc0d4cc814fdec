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
 * The mail server the server sends its mails through: {@code host}, {@code port}, {@code tls}, the account
 * ({@code user}, secret {@code password}) and the sender address ({@code from}).
 */
public class EditorMailProps extends PropCnr implements IPropDesigner, ITooltipPropList {
	private static final List<TooltipItem> tooltipItems = List.of(TooltipItem.HEADER_IMAGE_DESCR_TYPE, TooltipItem.SEPARATOR,
			TooltipItem.newNormal("Mail server", "host"), TooltipItem.newNormal("Port", "port"), TooltipItem.newBool("TLS", "tls"),
			TooltipItem.newNormal("User", "user"), TooltipItem.newNormal("Sender address", "from"));
	private ServerConfigDesignerProp designer = new ServerConfigDesignerProp(this);

	public EditorMailProps() {
	}

	public EditorMailProps(Atom atom) {
		super(atom);
	}

	/** The mail server and the sender address must be defined. */
	@Override
	public boolean verify(PropVerification verification) {
		if (!super.verify(verification))
			return false;
		for (String name : new String[] { "host", "from" })
			if (getString(name, "").isBlank())
				verification.add(new PropVerificationError(this, name, PropVerificationError.Severity.ERROR, "Mail",
						(name.equals("host") ? "The mail server" : "The sender address") + " must be defined"));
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
	public EditorMailProps clone() throws CloneNotSupportedException {
		EditorMailProps clone = (EditorMailProps) super.clone();
		clone.designer = new ServerConfigDesignerProp(clone);
		return clone;
	}
}
