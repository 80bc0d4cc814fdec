package com.galvedor.server.devel;

import com.galvedor.prop.TextTable;

import java.util.List;

/**
 * Helpers of the pages the development server shows in external browsers.
 */
public final class ExternalBrowserPagesImpl {

	private ExternalBrowserPagesImpl() {
	}

	/**
	 * @param defaultTextTable the default text table of a panel, or null
	 * @param languages        the language codes the panel is offered in (may be empty)
	 * @return the language a panel is shown in by default: that of its default text table when it is offered (or
	 *         nothing is listed), else the first offered; null when there is none
	 */
	public static String defaultLanguage(TextTable defaultTextTable, List<String> languages) {
		String code = defaultTextTable != null ? defaultTextTable.getLanguageCode() : null;
		if (code != null && (languages.isEmpty() || languages.contains(code)))
			return code;
		return languages.isEmpty() ? null : languages.get(0);
	}
}
