/*
 * Chooses how a KString is built from source text according to its Kind, and derives a Kind from
 * existing strings. For HTML, TRUSTED_UNPARSED and TRUSTED each have their own factory, while any
 * other type or kind goes to the general constructor, which takes no kind. Callers read a kind
 * with of or ofAll and pass it back into parse, create or forRichEditor.
 */
package com.zaltenex.text;

import com.galvedor.text.KString;
import com.galvedor.text.KString.Kind;
import com.galvedor.text.KString.Type;
import com.galvedor.text.KStringException;
import com.galvedor.text.KStringStyleRange;
import com.galvedor.text.KStringStyled;

import java.util.ArrayList;

/**
 * Helper functions for the Kind's during processing of KString objects as this class only handle
 * TRUSTED, TRUSTED_UNPARSED and replaces the rest with CLASSICAL.
 */
public final class KStringEditorKind
{
	private KStringEditorKind()
	{
	}

	public static Kind of(KString ks)
	{
		return ks == null ? Kind.CLASSICAL : ks.getKind();
	}

	public static Kind ofAll(Iterable<? extends KString> kstrings)
	{
		// Holds the kind of the first non-null string and stays null until one is seen, so an
		// empty or all-null input ends as CLASSICAL. Example: TRUSTED, null, TRUSTED gives
		// TRUSTED, while TRUSTED, CLASSICAL returns CLASSICAL at the second element.
		Kind kstringKind = null;

		if (kstrings != null)
		{
			for (KString ks : kstrings)
			{
				if (ks == null)
					continue;

				if (kstringKind == null)
					kstringKind = ks.getKind();
				else if (kstringKind != ks.getKind())
					return Kind.CLASSICAL;
			}
		}

		return kstringKind == null ? Kind.CLASSICAL : kstringKind;
	}

	public static KString parse(KString.Kind kind, KString.Type type, String source, boolean useTagProcessing, ArrayList<KStringStyleRange> styleRanges) throws KStringException
	{
		if (type == Type.HTML)
		{
			// This path never touches styleRanges, so callers get no highlighting ranges for
			// unparsed trusted HTML.
			if (kind == Kind.TRUSTED_UNPARSED)
				return KString.newTrustedUnparsedHTMLKString(source);
			if (kind == Kind.TRUSTED)
				return KStringStyled.create(type, source, useTagProcessing, styleRanges, true);
		}

		return new KStringStyled(type, source, useTagProcessing, styleRanges);
	}

	public static KString create(KString.Kind kind, KString.Type type, String source, boolean useTagProcessing) throws KStringException
	{
		if (type == Type.HTML)
		{
			if (kind == Kind.TRUSTED_UNPARSED)
				return KString.newTrustedUnparsedHTMLKString(source);
			else if (kind == Kind.TRUSTED)
				return KString.newTrustedHTMLKString(source, useTagProcessing);
		}

		return new KString(type, source, useTagProcessing);
	}

	/**
	 * Creates a KString for a rich editing tool.
	 */
	public static KString forRichEditor(KString.Kind kind, String source, boolean useTagProcessing) throws KStringException
	{
		if (kind == Kind.TRUSTED_UNPARSED)
			return KString.newTrustedUnparsedHTMLKString(source);
		else
		{
			boolean freezeCLASSICALTags = kind == Kind.TRUSTED;

			KString ks = KString.createKStringForEditor(source, useTagProcessing, freezeCLASSICALTags);

			// The string is built twice: the second build parses the editor HTML produced by the
			// first, using the same flags.
			return KString.createKStringForEditor(ks.getRawHTMLStringForEditor(), useTagProcessing, freezeCLASSICALTags);
		}
	}
}
