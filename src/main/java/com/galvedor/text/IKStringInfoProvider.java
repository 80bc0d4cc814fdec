package com.galvedor.text;

import com.galvedor.prop.GProp;
import com.galvedor.prop.font.FontFiles;

import java.util.List;

/**
 * What rendering a KString needs to know from where it is shown.
 */
public interface IKStringInfoProvider {

	/** The property from which the references of text tags are resolved, e.g. a module root. */
	GProp<?> getResolveReferenceProperty();

	/** The device pixel ratio of the display. */
	double getDPR();

	/** The language code texts are shown in, or null for the default language. */
	String getTargetLanguageCode();

	/** The URL prefix of resources (assets) referenced by the text, e.g. "/$". */
	String getResourcePrefix();

	/**
	 * Makes the fonts available where the text is shown.
	 *
	 * @return true when fonts were installed
	 */
	boolean installFonts(List<FontFiles> fonts);
}
