package com.galvedor.text;

import java.util.ArrayList;

/**
 * A KString typed in an editor: keeps its source and fills the highlight ranges while parsing.
 */
public class KStringStyled extends KString {

	private final String source;

	/**
	 * A CLASSICAL text.
	 *
	 * @param styleRanges receives the highlight ranges found, also those before a syntax error
	 * @throws KStringException when the source has a syntax error
	 */
	public KStringStyled(Type type, String source, boolean useTagProcessing, ArrayList<KStringStyleRange> styleRanges) throws KStringException {
		this(type, Kind.CLASSICAL, source, useTagProcessing, styleRanges);
	}

	private KStringStyled(Type type, Kind kind, String source, boolean useTagProcessing, ArrayList<KStringStyleRange> styleRanges) throws KStringException {
		super(type, kind, source, useTagProcessing, styleRanges);
		this.source = source;
	}

	/**
	 * A text that is TRUSTED when {@code trusted}, otherwise CLASSICAL.
	 *
	 * @throws KStringException when the source has a syntax error
	 */
	public static KString create(Type type, String source, boolean useTagProcessing, ArrayList<KStringStyleRange> styleRanges, boolean trusted)
			throws KStringException {
		return new KStringStyled(type, trusted ? Kind.TRUSTED : Kind.CLASSICAL, source, useTagProcessing, styleRanges);
	}

	@Override
	public String getSource() {
		return source;
	}
}
