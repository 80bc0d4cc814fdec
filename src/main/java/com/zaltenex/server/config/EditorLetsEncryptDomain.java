package com.zaltenex.server.config;

import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;

import java.util.List;

import org.apache.commons.validator.routines.DomainValidator;
import org.apache.commons.validator.routines.EmailValidator;

/**
 * A domain of the server whose certificate Let's Encrypt issues, named by the domain: the e-mail address of the
 * account ({@code email}), further names of the certificate ({@code altNames}, comma separated) and whether the
 * staging service is used ({@code staging}).
 */
public class EditorLetsEncryptDomain extends PropCnr implements IPropDesigner, ITooltipPropList {
	private static final List<TooltipItem> tooltipItems = List.of(TooltipItem.HEADER_IMAGE_DESCR_TYPE, TooltipItem.SEPARATOR,
			TooltipItem.newID("Domain"), TooltipItem.newNormal("Account e-mail", "email"), TooltipItem.newNormal("Other names", "altNames"),
			TooltipItem.newBool("Staging service", "staging"));
	private ServerConfigDesignerProp designer = new ServerConfigDesignerProp(this);

	public EditorLetsEncryptDomain() {
	}

	public EditorLetsEncryptDomain(Atom domain) {
		super(domain);
	}

	/** The name and the other names must be domain names, the e-mail address a valid one. */
	@Override
	public boolean verify(PropVerification verification) {
		if (!super.verify(verification))
			return false;
		DomainValidator domains = DomainValidator.getInstance();
		if (!domains.isValid(getPropName()))
			verification.add(new PropVerificationError("domain", PropVerificationError.Severity.ERROR, "Domain", this,
					"'" + getPropName() + "' is not a domain name"));
		String names = getString("altNames");
		if (names != null)
			for (String name : names.split(","))
				if (!name.isBlank() && !domains.isValid(name.trim()))
					verification.add(new PropVerificationError(this, "altNames", PropVerificationError.Severity.ERROR, "Other names",
							"'" + name.trim() + "' is not a domain name"));
		String email = getString("email");
		if (email == null || !EmailValidator.getInstance().isValid(email.trim()))
			verification.add(new PropVerificationError(this, "email", PropVerificationError.Severity.ERROR, "Account e-mail",
					"The e-mail address of the Let's Encrypt account must be defined"));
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
	public EditorLetsEncryptDomain clone() throws CloneNotSupportedException {
		EditorLetsEncryptDomain clone = (EditorLetsEncryptDomain) super.clone();
		clone.designer = new ServerConfigDesignerProp(clone);
		return clone;
	}
}
