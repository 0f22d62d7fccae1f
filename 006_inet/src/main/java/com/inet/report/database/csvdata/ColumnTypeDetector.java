package com.inet.report.database.csvdata;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Detect the type of the columns and the header names of the parsed CSV rows.
 */
class ColumnTypeDetector {

	private final List<Object[]> rows;

	/** the type code of each column: 6 number, 8 boolean, 9 date, 10 time, 11 string, 15 datetime */
	private final int[] columnTypes;

	private boolean hasHeader;

	private final Locale locale;

	private final String[] headers;

	private int rowCount;

	private ArrayList<Object> convertedValues;

	public ColumnTypeDetector(List<Object[]> rows, int columnCount, Locale locale) {
		this.rows = rows;
		columnTypes = new int[columnCount];
		this.locale = locale;
		headers = new String[columnCount];
	}

	private boolean detectHeader() {
		if (rowCount > 0) {
			DataTypes typeAnalyser;
			int oldRowCount = rowCount;
			try {
				// rowCount is set to 1 so that tryConverter converts only the first row; the
				// finally block restores it.
				rowCount = 1;
				// check if the first line is a set of column headers
				for (int i = 0; i < columnTypes.length; i++) {
					String value = getCell(0, i);
					if (value == null || value.length() == 0) {
						return false;
					}
					typeAnalyser = new DataTypes(locale);
					typeAnalyser.scanValue(value);
					if (!typeAnalyser.noTypePossible()) {
						detectColumnType(i, typeAnalyser);
						// A first-row cell that converts to a typed value, or looks like an IPv4
						// address, means the row holds data.
						if (convertedValues.size() > 0 || typeAnalyser.isIPv4Possible()) {
							// a column with same type like normal column = header line. or at least one IPv4 (can't be a header)
							rows.get(0)[i] = value;
							return false;
						}
					}
				}
				return true;
			} finally {
				rowCount = oldRowCount;
			}
		}
		return false;
	}

	void detectTypes() {
		rowCount = rows.size();
		// convertedValues is reused by every tryConverter call and released after detection.
		convertedValues = new ArrayList<>(rowCount);
		hasHeader = detectHeader();
		Object[] headerRow;
		if (hasHeader) {
			headerRow = rows.remove(0);
			rowCount--;
			System.arraycopy(headerRow, 0, headers, 0, headers.length);
		} else {
			headerRow = null;
		}
		boolean allStrings = true;
		DataTypes[] typeAnalysers = new DataTypes[columnTypes.length];
		for (int i = 0; i < columnTypes.length; i++) {
			DataTypes typeAnalyser = typeAnalysers[i] = scanColumnType(i);
			detectColumnType(i, typeAnalyser);
			// IP columns are stored as strings but still count as typed, so they keep a header
			// row.
			if (columnTypes[i] != 11 || typeAnalyser.isIPv4Possible()) {
				allStrings = false;
			}
		}
		convertedValues = null;
		if (hasHeader && allStrings) {
			// if all values are String, the values in the cell must very big, the header row can't be header
			// if the value is very small and the column below contains the same value, then can the header a value
			for (int col = 0; col < headers.length; col++) {
				String head = headers[col];
				DataTypes typeAnalyser = typeAnalysers[col];
				// The header is only suspect when its length lies within the column's value
				// lengths.
				if (typeAnalyser.getMinLength() <= head.length() && typeAnalyser.getMaxLength() >= head.length()) {
					for (int row = 0; row < rows.size(); row++) {
						String value = (String) rows.get(row)[col];
						if (head.equalsIgnoreCase(value)) {
							// A header text repeated below means the first row was data, so it is
							// put back and names are generated.
							rows.add(0, headerRow);
							hasHeader = false;
							col = headers.length;
							break;
						}
					}
				}
			}
		}
		if (!hasHeader) {
			assignHeaderNames(typeAnalysers);
		}
	}

	int[] getColumnTypes() {
		return columnTypes;
	}

	String[] getHeaders() {
		return headers;
	}

	private DataTypes scanColumnType(int column) {
		DataTypes typeAnalyser = new DataTypes(locale);
		for (int row = 0; row < rowCount; row++) {
			typeAnalyser.scanValue(getCell(row, column));
			if (typeAnalyser.noTypePossible()) {
				break;
			}
		}
		return typeAnalyser;
	}

	private void detectColumnType(int i, DataTypes typeAnalyser) {
		if (rows.size() > 0) {
			// String:
			if (typeAnalyser.isIPv4Possible() || typeAnalyser.getMaxLength() == 0) {
				columnTypes[i] = 11;
				return;
			}
			// DATE:
			if (typeAnalyser.isDatePossible()) {
				DateValueConverter converter = new DateValueConverter(typeAnalyser);
				int sqlType = converter.isDateTime() ? 15 : 9;
				if (tryConverter(i, converter, sqlType)) {
					return;
				}
			}

			// NUMBER:
			if (typeAnalyser.isNumberPossible() && tryConverter(i, new NumberValueConverter(typeAnalyser), 6)) {
				return;
			}

			// BOOLEAN:
			if (typeAnalyser.isBooleanPossible() && tryConverter(i, new BooleanValueConverter(), 8)) {
				return;
			}

			// Time:
			if (typeAnalyser.isTimePossible() && tryConverter(i, new TimeValueConverter(typeAnalyser), 10)) {
				return;
			}
		}
		// for all columns with String type, ensure the correct data type
		columnTypes[i] = 11;
	}

	private String getCell(int row, int column) {
		String value = (String) rows.get(row)[column];
		if (value == null) {
			value = "";
		}
		return value;
	}

	private void setColumn(int col, int sqlType) {
		for (int row = 0; row < rowCount; row++) {
			// Cells are overwritten only after every row converted, so a failed attempt leaves the
			// raw strings intact.
			rows.get(row)[col] = convertedValues.get(row);
		}
		columnTypes[col] = sqlType;
	}

	private boolean tryConverter(int col, ValueConverter<?> boolConverter, int sqlType) {
		convertedValues.clear();
		for (int row = 0; row < rowCount; row++) {
			String value = getCell(row, col);
			try {
				Object bool = boolConverter.convert(value);
				convertedValues.add(bool);
			} catch (Exception e) {
				// Any exception from a single cell rejects the whole type for the column.
				return false;
			}
		}
		setColumn(col, sqlType);
		return true;
	}

	private void assignHeaderNames(DataTypes[] typeAnalysers) {
		int strings = 0;
		int ips = 0;
		int numbers = 0;
		int dates = 0;
		int datetimes = 0;
		int times = 0;
		int bools = 0;
		for (int i = 0; i < columnTypes.length; i++) {
			final String name;
			final int idx;
			switch (columnTypes[i]) {
			case 6:
				name = "Number";
				numbers++;
				idx = numbers;
				break;
			case 8:
				name = "Boolean";
				bools++;
				idx = bools;
				break;
			case 9:
				name = "Date";
				dates++;
				idx = dates;
				break;
			case 10:
				name = "Time";
				times++;
				idx = times;
				break;
			case 15:
				name = "Datetime";
				datetimes++;
				idx = datetimes;
				break;
			case 11:
				if (typeAnalysers[i].isIPv4Possible()) {
					name = "IP";
					ips++;
					idx = ips;
				} else {
					name = "String";
					strings++;
					idx = strings;
				}
				break;
			default:
				throw new IllegalStateException();
			}
			// The first column of each kind gets the bare name; later ones get numbered, as
			// String, String2, String3.
			headers[i] = idx <= 1 ? name : name + idx;
		}
	}

}
