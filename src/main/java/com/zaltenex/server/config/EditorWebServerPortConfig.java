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
 * A port the web server of the server listens on: {@code port}, the address bound ({@code host}, empty for all)
 * and whether it is secure ({@code secure}: HTTPS with the certificate {@code identity}).
 */
public class EditorWebServerPortConfig extends PropCnr implements IPropDesigner, ITooltipPropList {
	private static final List<TooltipItem> tooltipItems = List.of(TooltipItem.HEADER_IMAGE_DESCR_TYPE, TooltipItem.SEPARATOR,
			TooltipItem.newNormal("Port", "port"), TooltipItem.newNormal("Address", "host"), TooltipItem.newBool("Secure (HTTPS)", "secure"));
	private ServerConfigDesignerProp designer = new ServerConfigDesignerProp(this);

	public EditorWebServerPortConfig() {
	}

	public EditorWebServerPortConfig(Atom atom) {
		super(atom);
	}

	/** @return the port number, 0 when not defined */
	public int getPort() {
		return getInt("port", 0);
	}

	public boolean isSecure() {
		return getBool("secure", false);
	}

	/** The port must be 1 to 65535; a secure port needs its certificate. */
	@Override
	public boolean verify(PropVerification verification) {
		if (!super.verify(verification))
			return false;
		if (getPort() < 1 || getPort() > 65535)
			verification.add(new PropVerificationError(this, "port", PropVerificationError.Severity.ERROR, "Port", "The port must be 1 to 65535"));
		if (isSecure() && getProp("identity") == null)
			verification.add(new PropVerificationError(this, "identity", PropVerificationError.Severity.ERROR, "Certificate",
					"A secure port needs the certificate of the server"));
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
	public EditorWebServerPortConfig clone() throws CloneNotSupportedException {
		EditorWebServerPortConfig clone = (EditorWebServerPortConfig) super.clone();
		clone.designer = new ServerConfigDesignerProp(clone);
		return clone;
	}
}
