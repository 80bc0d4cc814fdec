/*
 * Text property whose values are KString objects. It builds them from element text, from
 * attributes or from foreign objects, writes them back to elements, and sends them to a client as
 * HTML. The private create method is the one factory. initializeProp passes it the element's type,
 * kind and tags attributes, while fromElementString and getPropValue0 pass HTML with no kind and
 * tags off.
 */
package com.galvedor.prop;

import com.galvedor.SendTransaction;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import org.w3c.dom.Element;

/**
 * A text property ({@link KString}); in a file the element has the attributes type, kind and tags and the raw text.
 */
public class KStringProp extends GProp<KString> {
	private static final long serialVersionUID = 1L;
	private static final Class<?>[] CLASSES = { KString.class };

	public KStringProp() {
	}

	public KStringProp(Atom atom, KString value) {
		super(atom);
		setPropValueIncognito(value);
	}

	public KString getKString() {
		return getPropValue();
	}

	@Override
	public Class<?>[] getValueClasses() {
		return CLASSES;
	}

	@Override
	public String toElementString(KString v) {
		return v != null ? v.getRawString() : null;
	}

	@Override
	public KString fromElementString(String s) throws PropValidateException {
		return create(KString.Type.HTML, null, s, false);
	}

	private KString create(KString.Type type, String kind, String s, boolean tags) throws PropValidateException {
		if (s == null)
			return null;
		try {
			// TRUSTED_UNPARSED ignores both type and tags. TRUSTED ignores type but keeps tags.
			// Any other kind builds a plain KString of the given type.
			if ("TRUSTED_UNPARSED".equals(kind))
				return KString.newTrustedUnparsedHTMLKString(s);
			return "TRUSTED".equals(kind) ? KString.newTrustedHTMLKString(s, tags) : new KString(type, s, tags);
		} catch (KStringException e) {
			throw new PropValidateException(this, e.getMessage(), e);
		}
	}

	@Override
	protected Object getPropValue0(Object foreign, int descr) throws Exception {
		return fromElementString(foreign.toString());
	}

	/** Sends the text as HTML, with its tags resolved by the manager's provider when there is one. */
	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction tr, Object v) {
		IKStringInfoProvider p = propMgr != null ? propMgr.getProvider() : null;
		KString k = (KString) v;
		// A null value is sent as an empty string. Without a manager or a provider, the raw HTML
		// is sent unresolved.
		tr.appendString(k == null ? "" : p != null ? k.getHTMLString(p) : k.getRawHTMLString());
	}

	@Override
	public void initializeProp(Element element) throws PropException {
		// getAttribute returns an empty string for an absent attribute, so a missing type means
		// HTML. An unknown type name makes valueOf throw IllegalArgumentException, which is
		// reported below as a validation error.
		String type = element.getAttribute("type"), kind = element.getAttribute("kind");
		try {
			setPropValueIncognito(create(type.isEmpty() ? KString.Type.HTML : KString.Type.valueOf(type), kind, element.getTextContent(),
					"true".equals(element.getAttribute("tags"))));
		} catch (IllegalArgumentException e) {
			throw new PropValidateException(this, "Unknown text type " + type);
		}
	}

	@Override
	protected void initializeElement(Element element) {
		KString k = getKString();
		if (k == null)
			return;
		element.setAttribute("type", k.getType().name());
		// Kind is written only when it is not CLASSICAL, and tags only when tag processing is on,
		// so an absent attribute stands for those cases.
		if (k.getKind() != KString.Kind.CLASSICAL)
			element.setAttribute("kind", k.getKind().name());
		if (k.usesTagProcessing())
			element.setAttribute("tags", "true");
		element.setTextContent(k.getRawString());
	}
}
