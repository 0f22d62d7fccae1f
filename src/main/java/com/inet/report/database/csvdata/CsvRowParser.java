package com.inet.report.database.csvdata;

import com.inet.report.BaseUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parse the columns in the data stream into single cell. 
 */
class CsvRowParser {

	private final BufferedReader reader;

	private final char delimiter;

	private final int columnCount;

	private boolean skipNextLf;

	/**
	 * Create a new row parser.
	 * @param reader the source of the CSV data
	 * @param delimiter the field delimiter
	 * @param columnCount the count of columns in each row
	 */
	CsvRowParser(BufferedReader reader, char delimiter, int columnCount) {
		this.reader = reader;
		this.delimiter = delimiter;
		this.columnCount = columnCount;
	}

	List<Object[]> readRows() {
		List<Object[]> rows = new ArrayList<>();
		try {
			StringBuilder record;
			while ((record = readRecord()) != null) {
				Object[] cells = splitFields(record);
				rows.add(cells);
			}
		} catch (IOException e) {
			// should not raised, because the source is a ByteArrayInputStream
			BaseUtils.printStackTrace(e);
		}
		return rows;
	}

	private StringBuilder readRecord() throws IOException {
		StringBuilder buffer = new StringBuilder();
		char textProtector = 0;
		int readedCharacter;
		while ((readedCharacter = reader.read()) >= 0) {
			char next = (char) readedCharacter;
			switch (next) {
			case '\n':
				// a line feed directly after a carriage return belongs to the previous line end
				if (skipNextLf) {
					skipNextLf = false;
					continue;
				}
				// a line feed ends the record like a carriage return
			case '\r':
				// Line breaks inside quotes stay part of the record.
				if (textProtector == 0) {
					if (next == '\r') {
						skipNextLf = true;
					}
					return buffer;
				}
				buffer.append(next);
				break;
			case '\'':
			case '"':
				if (textProtector == 0) {
					textProtector = next;
				} else if (textProtector == next) {
					textProtector = 0;
				}
				buffer.append(next);
				break;
			default:
				buffer.append(next);
				break;
			}
			// Any character other than a swallowed LF clears the CRLF flag.
			skipNextLf = false;
		}
		// A blank line in the middle comes back as an empty record, but at end of input it means
		// no more records.
		if (buffer.length() == 0) {
			return null;
		}
		return buffer;
	}

	private Object[] splitFields(StringBuilder buffer) {
		Object[] cells = new Object[columnCount];
		int cellValuePos = 0;
		char isInTextProtector = 0;
		StringBuilder cellBuffer = new StringBuilder();
		boolean cellInQuotes = false;
		for (int i = 0, length = buffer.length(); i < length; i++) {
			char next = buffer.charAt(i);
			if (isInTextProtector != 0) {
				if (isInTextProtector == next) {
					// A doubled quote character inside a quoted cell stands for one literal quote.
					if (i + 1 < buffer.length() && buffer.charAt(i + 1) == isInTextProtector) {
						cellBuffer.append(next);
						i++;
					} else {
						isInTextProtector = 0;
					}
				} else {
					cellBuffer.append(next);
				}
			} else {
				switch (next) {
				case '\'':
				case '"':
					isInTextProtector = next;
					cellInQuotes = true;
					break;
				// Square brackets also quote a cell, closed by ']'.
				case '[':
					isInTextProtector = ']';
					cellInQuotes = true;
					break;
				default:
					if (next == delimiter) {
						String cellValue = cellBuffer.toString();
						cellBuffer.setLength(0);
						// Whitespace is trimmed only from unquoted cells.
						if (!cellInQuotes) {
							cellValue = cellValue.trim();
						}
						cellInQuotes = false;
						cells[cellValuePos++] = cellValue;
						// Fields beyond columnCount are dropped, and short rows leave the
						// remaining cells null.
						if (cellValuePos == cells.length) {
							return cells;
						}
					} else {
						cellBuffer.append(next);
					}
				}
			}
		}
		String cellValue = cellBuffer.toString();
		if (!cellInQuotes) {
			cellValue = cellValue.trim();
		}
		cells[cellValuePos++] = cellValue;
		return cells;
	}
}
