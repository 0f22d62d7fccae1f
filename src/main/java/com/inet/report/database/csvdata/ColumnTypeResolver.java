/*
 * Decides whether the first parsed row is a header, then gives each column the first type whose
 * converter accepts every cell, replacing the strings in the shared row arrays with converted
 * values. DataTypes scans each column to learn which types remain possible. chooseType tries date,
 * number, boolean and time converters in that order, and tryConverter commits a column only when
 * every cell converts. When no header is kept, names such as "Number" or "String2" are generated;
 * resolveColumns must run before the getters return meaningful results.
 */
package com.inet.report.database.csvdata;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Column type codes: 6 number, 8 boolean, 9 date, 10 time, 11 string, 15 datetime.
 */
class ColumnTypeResolver {

    private final List<Object[]> rows;

    private final int[] columnTypes;

    private final Locale locale;

    private final String[] headers;

    private boolean headerDetected;

    /**
     * Number of rows scanned and converted; detectHeader lowers it to 1 for a while so only the
     * first row is touched.
     */
    private int rowCount;

    /**
     * Converted values of the column under test, filled by tryConverter and committed only on full
     * success.
     */
    private ArrayList<Object> buffer;

    public ColumnTypeResolver(List<Object[]> rows, int columnCount, Locale locale) {
        this.rows = rows;
        this.columnTypes = new int[columnCount];
        this.locale = locale;
        this.headers = new String[columnCount];
    }

    private boolean detectHeader() {
        if (rowCount > 0) {
            int hold = rowCount;
            // Limits scanning and conversion to row 0 while testing it; the finally block restores
            // the count.
            rowCount = 1;
            try {
                for (int pos = 0; pos < columnTypes.length; pos++) {
                    String value = cellValue(0, pos);
                    // An empty cell means the first row is not a header.
                    if (value == null || value.length() == 0) {
                        return false;
                    }
                    DataTypes scanner = new DataTypes(locale);
                    scanner.scanValue(value);
                    if (!scanner.isOnlyStringPossible()) {
                        chooseType(pos, scanner);
                        // A successful conversion, seen as a value in the buffer, or an IPv4 look
                        // means data; the cell was already replaced by its converted value, so the
                        // original string is put back before the full scan.
                        if (buffer.size() > 0 || scanner.isIPv4Possible()) {
                            rows.get(0)[pos] = value;
                            return false;
                        }
                    }
                }
                return true;
            } finally {
                rowCount = hold;
            }
        }
        return false;
    }

    void resolveColumns() {
        rowCount = rows.size();
        buffer = new ArrayList<Object>(rowCount);
        // Column types set during header detection are overwritten by the full scan below.
        headerDetected = detectHeader();
        Object[] header = null;
        if (headerDetected) {
            // The header row leaves the data list, so scanning and conversion start at the former
            // second row.
            header = rows.remove(0);
            rowCount--;
            System.arraycopy(header, 0, headers, 0, headers.length);
        }
        boolean onlyStrings = true;
        DataTypes[] allScanner = new DataTypes[columnTypes.length];
        for (int col = 0; col < columnTypes.length; col++) {
            DataTypes scanner = scanColumn(col);
            allScanner[col] = scanner;
            chooseType(col, scanner);
            // onlyStrings stays true only if every column is a plain string column and none looks
            // like IPv4.
            onlyStrings &= columnTypes[col] == 11 && !scanner.isIPv4Possible();
        }
        buffer = null;

        if (headerDetected && onlyStrings) {
            // only plain string columns: if a header cell also occurs in the data, the first row is data
            HEADER_LOOP: for (int h = 0; h < headers.length; h++) {
                String headerCell = headers[h];
                DataTypes scanner = allScanner[h];
                // The header text is compared only when it could fit the column, either because no
                // type is possible there or because its length lies within the column's min and
                // max lengths. Example: header "Name" in a column containing "name" turns the row
                // back into data.
                if (scanner.isOnlyStringPossible() || (scanner.getMinLength() <= headerCell.length() && scanner.getMaxLength() >= headerCell.length())) {
                    for (int row = 0; row < rows.size(); row++) {
                        if (headerCell.equalsIgnoreCase((String)rows.get(row)[h])) {
                            // No conversion is needed on reinsertion, since every column stayed a
                            // string column.
                            rows.add(0, header);
                            headerDetected = false;
                            break HEADER_LOOP;
                        }
                    }
                }
            }
        }

        // Generated names are used only when no header row is kept.
        if (!headerDetected) {
            assignNames(allScanner);
        }
    }

    int[] getColumnTypes() {
        return columnTypes;
    }

    String[] getHeaders() {
        return headers;
    }

    private DataTypes scanColumn(int column) {
        DataTypes scanner = new DataTypes(locale);
        // Stops early once no type is possible, since more values cannot bring a type back.
        for (int row = 0; row < rowCount; row++) {
            scanner.scanValue(cellValue(row, column));
            if (scanner.isOnlyStringPossible()) {
                return scanner;
            }
        }
        return scanner;
    }

    private void chooseType(int column, DataTypes scanner) {
        // Uses rows.size(), so an empty data set makes every column a string.
        if (rows.size() > 0) {
            // IPv4 text and columns with only empty cells stay strings; this also ensures the
            // converters below only see columns with a non-empty value.
            if (scanner.isIPv4Possible() || scanner.getMaxLength() == 0) {
                columnTypes[column] = 11;
                return;
            }

            // Order decides ties, date before number before boolean before time, and the first
            // converter that accepts every cell wins.
            if (scanner.isDatePossible()) {
                DateValueConverter converter = new DateValueConverter(scanner);
                if (tryConverter(column, converter, converter.isDateTime() ? 15 : 9)) {
                    return;
                }
            }

            if (scanner.isNumberPossible() && tryConverter(column, new NumberValueConverter(scanner), 6)) {
                return;
            }

            if (scanner.isBooleanPossible() && tryConverter(column, new BooleanValueConverter(), 8)) {
                return;
            }

            if (scanner.isTimePossible() && tryConverter(column, new TimeValueConverter(scanner), 10)) {
                return;
            }
        }
        columnTypes[column] = 11;
    }

    /**
     * Get the data value from a cell
     * 
     * @param row row
     * @param column column
     * @return the value, an empty string for null
     */
    private String cellValue(int row, int column) {
        String value = (String)rows.get(row)[column];
        return value == null ? "" : value;
    }

    /**
     * Set the type of the column and replace all string values with the converted values.
     * 
     * @param column column
     * @param dataType data type
     */
    private void commitConverted(int column, int dataType) {
        for (int row = 0; row < rowCount; row++) {
            rows.get(row)[column] = buffer.get(row);
        }
        columnTypes[column] = dataType;
    }

    /**
     * Check if the converter can convert all values. If yes, set the data type into the data and replace the strings
     * with the converted values.
     * 
     * @param column column
     * @param valueConverter value converter
     * @param dataType data type
     * @return true, if the value can be converted for all values in the columns
     */
    private boolean tryConverter(int column, ValueConverter<?> valueConverter, int dataType) {
        // Clearing first keeps values from an earlier, failed converter out of the commit.
        buffer.clear();
        for (int row = 0; row < rowCount; row++) {
            String value = cellValue(row, column);
            try {
                // Empty cells come in as "" and may convert to null, which is kept.
                Object converted = valueConverter.convert(value);
                buffer.add(converted);
            } catch (Exception e) {
                return false; // check next type
            }
        }
        commitConverted(column, dataType);
        return true;
    }

    /**
     * Create column names for unknown headers
     * 
     * @param allScanner scanned columns data
     */
    private void assignNames(DataTypes[] allScanner) {
        int stringCount = 0;
        int ipCount = 0;
        int numberCount = 0;
        int dateCount = 0;
        int dateTimeCount = 0;
        int timeCount = 0;
        int booleanCount = 0;

        for (int h = 0; h < columnTypes.length; h++) {
            String columnName;
            int count;
            switch (columnTypes[h]) {
            case 8:
                columnName = "Boolean";
                booleanCount++;
                count = booleanCount;
                break;
            case 6:
                columnName = "Number";
                numberCount++;
                count = numberCount;
                break;
            case 9:
                columnName = "Date";
                dateCount++;
                count = dateCount;
                break;
            case 10:
                columnName = "Time";
                timeCount++;
                count = timeCount;
                break;
            case 15:
                columnName = "Datetime";
                dateTimeCount++;
                count = dateTimeCount;
                break;
            case 11:
                // IPv4 columns are strings by type but get their own "IP" names and count.
                if (allScanner[h].isIPv4Possible()) {
                    columnName = "IP";
                    ipCount++;
                    count = ipCount;
                } else {
                    columnName = "String";
                    stringCount++;
                    count = stringCount;
                }
                break;
            default:
                throw new IllegalStateException(); // all data types are handled before
            }

            // The first column of a kind gets the bare name and later ones a running number: types
            // 6, 11, 6 give "Number", "String", "Number2".
            headers[h] = count <= 1 ? columnName : columnName + count;
        }
    }
}
