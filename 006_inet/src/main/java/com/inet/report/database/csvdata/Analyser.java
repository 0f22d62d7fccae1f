package com.inet.report.database.csvdata;

import com.inet.report.BaseUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

/**
 * Parse a CSV File and detect type of the columns.
 */
public class Analyser {

	private final byte[] data;

	private final Locale locale;

	private String encoding;

	private char delimiter;

	private int columnCount;

	private List<Object[]> rows;

	private int[] columnTypes;

	private String[] headers;

	/**
	 * Create a new analyser.
	 * 
	 * @param data
	 *            input data.
	 * @param locale
	 *            current user locale
	 * @param encoding
	 *            file encoding.
	 */
	public Analyser(byte[] data, Locale locale, String encoding) {
		// The delimiter is detected first because parseInput splits rows with it and sizes every
		// row by columnCount.
		this.data = data;
		this.locale = locale;
		this.encoding = encoding;
		detectDelimiter();
		parseInput();
	}

	/**
	 * Create a new analyser.
	 * 
	 * @param data
	 *            input data.
	 * @param locale
	 *            current user locale
	 * @param encoding
	 *            file encoding.
	 * @param delimiter
	 *            the field delimiter
	 * @param datePattern
	 *            the date/time formats
	 */
	public Analyser(byte[] data, Locale locale, String encoding, char delimiter, String[] datePattern) {
		this.data = data;
		this.locale = locale;
		this.encoding = encoding;
		this.delimiter = delimiter;
		// Only the first line counts the columns, so a delimiter inside a quoted header cell still
		// adds a column.
		try {
			BufferedReader rd = openReader();
			String firstLine = rd.readLine();
			DelimiterCounter delimCounter = new DelimiterCounter(firstLine);
			columnCount = delimCounter.count(delimiter) + 1;
		} catch (IOException e) {
			// On a read failure a single column is assumed, so each line becomes one cell.
			columnCount = 1;
			BaseUtils.printStackTrace(e);
		}
		parseInput();
	}

	/**
	 * @return the delimiter.
	 */
	public char getDelimiter() {
		return delimiter;
	}

	/**
	 * @return all readed rows;
	 */
	public List<Object[]> getRows() {
		return rows;
	}

	/**
	 * @return the detected column types.
	 */
	public int[] getColumnTypes() {
		return columnTypes;
	}

	/**
	 * @return the auto detected column headers. May be null, if the analyser can't find / detect the headers.
	 */
	public String[] getHeaders() {
		return headers;
	}

	private BufferedReader openReader() {
		ByteArrayInputStream input = new ByteArrayInputStream(data);
		InputStreamReader isr;
		try {
			// Each call wraps the same byte array in a new stream, so every pass reads the data
			// from the start.
			isr = new InputStreamReader(input, encoding);
		} catch (UnsupportedEncodingException e) {
			isr = new InputStreamReader(input);
			// An unknown encoding falls back to the platform default, and that name replaces the
			// requested one.
			encoding = isr.getEncoding();
		}
		return new BufferedReader(isr);
	}

	private void detectDelimiter() {
		BufferedReader rd = openReader();

		try {
			String firstLine = rd.readLine();
			DelimiterCounter delimCounter = new DelimiterCounter(firstLine);
			DelimiterCounter oldCounter = delimCounter;
			char lastDelimiter = 0;
			int lastCount = 0;
			// Each pass drops candidates whose count on the current line is zero or differs from
			// the newest line read, until one candidate is left or the input ends.
			for (;;) {
				int delimiterCount = 0;
				for (CsvDelimiters csv : CsvDelimiters.values()) {
					char next = csv.getDelimiter();
					int count = delimCounter.count(next);
					if (count == 0) {
						// no delim found
						delimCounter.disable(next);
					} else if (count != oldCounter.count(next)) {
						// delim found, but the other line has a other count
						delimCounter.disable(next);
					} else {
						delimiterCount++;
						lastDelimiter = next;
						lastCount = count;
					}
				}
				// With several candidates left at end of input, the last one in enum order that
				// still matched wins.
				if (delimiterCount > 1) {
					// more than 1 possible delimiter. Check the next line
					String line = rd.readLine();
					if (line != null) {
						oldCounter = new DelimiterCounter(line);
						continue;
					}
				}
				// A delimiter counted the same number of times, for example 3 commas, gives 3 + 1
				// = 4 columns.
				if (lastDelimiter != 0) {
					delimiter = lastDelimiter;
					columnCount = lastCount + 1;
					return;
				}
				break;
			}
		} catch (IOException e) {
			BaseUtils.printStackTrace(e);
		}
		// set to default
		delimiter = '\t';
		columnCount = 1;
	}

	private void parseInput() {
		BufferedReader rd = openReader();

		CsvRowParser parser = new CsvRowParser(rd, delimiter, columnCount);
		rows = parser.readRows();

		ColumnTypeDetector typeDetector = new ColumnTypeDetector(rows, columnCount, locale);
		typeDetector.detectTypes();
		columnTypes = typeDetector.getColumnTypes();
		headers = typeDetector.getHeaders();
	}

}
