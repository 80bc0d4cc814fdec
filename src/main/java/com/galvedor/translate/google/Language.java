package com.galvedor.translate.google;

/**
 * A language in which the service names the languages it supports.
 */
public enum Language {
	English("en");

	/** The service's language code. */
	final String code;

	Language(String code) {
		this.code = code;
	}
}
