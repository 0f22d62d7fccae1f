package com.inet.report.database.csvdata;

import com.inet.annotations.InternalApi;

/**
 * Possible CSV Delimiters.
 */
@InternalApi
public enum CsvDelimiters {
	/**
	 * Enum order matters: when several delimiters survive detection, the later constant is chosen.
	 */
	tab('\t'),
	space(' '),
	comma(','),
	semicolon(';'),
	pipe('|');

	private final char delimiter;

	private CsvDelimiters(char delimiter) {
		this.delimiter = delimiter;
	}

	/**
	 * @return the character for the given enum. 
	 */
	public char getDelimiter() {
		return delimiter;
	}

}
