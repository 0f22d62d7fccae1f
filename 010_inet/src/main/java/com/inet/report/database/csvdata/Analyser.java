/*
 * Turns a CSV byte array into typed rows. It decodes the bytes with the given encoding and either
 * detects the delimiter and column count or takes the given delimiter and counts it in the first
 * line. RecordReader then splits the text into records, and ColumnTypeResolver converts the cells
 * and derives column types and headers. Each step opens a fresh reader over the same bytes, so
 * detection and parsing read the data independently. All results are computed in the constructors,
 * and the getters only return them.
 */
package com.inet.report.database.csvdata;

import com.inet.report.BaseUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

public class Analyser {

	private final byte[] data;

	private final Locale locale;

	private String encoding; // not final: InputStreamReader fallback sets the platform default when the given encoding is unsupported

	private char delimiter;

	private int columnCount;

	private List<Object[]> rows;

	private int[] columnTypes;

	private String[] headers;

	public Analyser( byte[] data, Locale locale, String encoding ) {
		this.data = data;
		this.locale = locale;
		this.encoding = encoding;
		detectDelimiter();
		parseRows();
	}

	public Analyser( byte[] data, Locale locale, String encoding, char delimiter, String[] pattern ) {
		this.data = data;
		this.locale = locale;
		this.encoding = encoding;
		this.delimiter = delimiter;
		try {
			// The column count is the number of delimiters in the first line plus one; for example
			// "a;b;c" with ';' gives 3.
			DelimiterCounter delimiterCounter = new DelimiterCounter( openReader().readLine() );
			columnCount = delimiterCounter.getCount( delimiter ) + 1;
		} catch( IOException e ) {
			// On a read failure the data is treated as a single column.
			columnCount = 1;
			BaseUtils.printStackTrace( e );
		}
		parseRows();
	}

	public char getDelimiter() {
		return delimiter;
	}

	public List<Object[]> getRows() {
		return rows;
	}

	public int[] getColumnTypes() {
		return columnTypes;
	}

	public String[] getHeaders() {
		return headers;
	}

	private BufferedReader openReader() {
		ByteArrayInputStream is = new ByteArrayInputStream( data );
		InputStreamReader fr;
		try {
			@SuppressWarnings( "resource" )
			InputStreamReader isr = new InputStreamReader( is, encoding );
			fr = isr;
		} catch( UnsupportedEncodingException e ) {
			@SuppressWarnings( "resource" )
			InputStreamReader isr = new InputStreamReader( is );
			fr = isr;
			// Later calls then open readers with the fallback charset name instead of retrying the
			// unsupported one.
			encoding = fr.getEncoding();
		}
		return new BufferedReader( fr );
	}

	private void detectDelimiter() {
		BufferedReader reader = openReader();
		try {
			DelimiterCounter counters = new DelimiterCounter( reader.readLine() );
			// The first pass compares the first line with itself, so every delimiter that occurs
			// in it is a candidate; later passes compare it against the following lines until at
			// most one candidate keeps the same count.
			DelimiterCounter compareLine = counters;
			char foundDelimiter = 0;
			int foundCount = 0;
			while( true ) {
				int found = 0;
				for( CsvDelimiters cd : CsvDelimiters.values() ) {
					char delimiter = cd.getDelimiter();
					int delimCount = counters.getCount( delimiter );
					if( delimCount == 0 ) {
						counters.resetCount( delimiter );
					} else {
						int otherCount = compareLine.getCount( delimiter );
						if( delimCount == otherCount ) {
							found++;
							foundDelimiter = delimiter;
							foundCount = delimCount;
						} else {
							counters.resetCount( delimiter );
						}
					}
				}

				// Example: with "a;b,c" then "d;e f", both ',' and ';' match in the first pass, so
				// the second line is read; there ',' occurs 0 times and ';' once, leaving ';' with
				// 2 columns. foundDelimiter is not cleared between passes, so if lines run out, or
				// a pass matches nothing, the last match from an earlier pass in enum order
				// stands.
				if( found > 1 ) {
					String line = reader.readLine();
					if( line != null ) {
						compareLine = new DelimiterCounter( line );
						continue;
					}
				}
				if( foundDelimiter != 0 ) {
					// Assigns the field, since the loop's local variable of the same name is out
					// of scope here.
					delimiter = foundDelimiter;
					columnCount = foundCount + 1;
					return;
				}
				break;
			}
		} catch( IOException e ) {
			BaseUtils.printStackTrace( e );
		}
		// Reached when no delimiter occurs consistently or reading fails: tab with a single
		// column.
		delimiter = '\t';
		columnCount = 1;
	}

	private void parseRows() {
		// Rows must be fully read before resolving, because the resolver converts cells in place
		// and may remove the first row as header.
		rows = new RecordReader( openReader(), delimiter, columnCount ).readRows();
		ColumnTypeResolver resolver = new ColumnTypeResolver( rows, columnCount, locale );
		resolver.resolveColumns();
		columnTypes = resolver.getColumnTypes();
		headers = resolver.getHeaders();
	}
}
