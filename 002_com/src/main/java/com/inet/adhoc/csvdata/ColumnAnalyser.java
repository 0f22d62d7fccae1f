/*
 * Turns raw CSV cells into typed columns and decides whether the first row is a header.
 * detectTypes drives the work: isHeaderRow checks the first row, a DataTypes scan of each column
 * finds which types its cells allow, and assignColumnType tries converters in a fixed order.
 * convertColumn writes converted cells back into the caller's row list only when every cell of the
 * column converts. The convertedValues buffer and the rowCount limit are shared by these steps and
 * exist only while detectTypes runs. Afterwards getColumnTypes holds one type code per column, and
 * getHeaderNames holds either the header row or generated names.
 */
package com.inet.adhoc.csvdata;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Converts a list of data rows to typed columns.
 */
final class ColumnAnalyser {

    /**
     * The caller's list, changed in place: cells are replaced by converted objects, and a detected
     * header row is removed.
     */
    private final List<Object[]> rows;
    private final int[] columnTypes;
    private final Locale locale;
    private final String[] headerNames;

    /**
     * Scratch buffer for one column's converted values. It is created at the start of detectTypes
     * and set to null at its end, so the conversion methods work only in between.
     */
    private ArrayList convertedValues;
    /**
     * Number of rows the scanners and converters look at; isHeaderRow lowers it to 1 for the
     * duration of its check.
     */
    private int rowCount;
    private boolean hasHeader;

    public ColumnAnalyser( List<Object[]> rows, int columnCount, Locale locale ) {
        this.rows = rows;
        columnTypes = new int[columnCount];
        this.locale = locale;
        headerNames = new String[columnCount];
    }


    /** Check if the first line contains a header. A typed value in the first line is restored to its original text. */
    private boolean isHeaderRow() {
        // With rowCount at 1, assignColumnType converts only the first row's cell, so a number or
        // a date in any column marks the row as data. An empty cell also marks it as data. The
        // finally block restores the count on every return path.
        if( rowCount > 0 ) {
            int orgRowCount = rowCount;
            try {
                rowCount = 1;
                for( int i = 0; i < columnTypes.length; i++ ) {
                    String value = getCell( 0, i );
                    if( value == null || value.length() == 0 ) {
                        return false;
                    }
                    DataTypes types = new DataTypes( locale );
                    types.scanValue( value );
                    if( !types.isNoTypePossible() ) {
                        assignColumnType( i, types );
                        // A non-empty buffer means convertColumn replaced the cell, and an
                        // IPv4-like value also counts as data. The original text is written back
                        // because detectTypes scans this row again as an ordinary data row.
                        if( convertedValues.size() > 0 || types.isIPv4Possible() ) {
                            rows.get( 0 )[i] = value;
                            return false;
                        }
                    }
                }
                return true;
            } finally {
                rowCount = orgRowCount;
            }
        }
        return false;
    }

    /**
     * Detect the data type for every column.
     */
    final void detectTypes() {
        rowCount = rows.size();
        convertedValues = new ArrayList<Object>( rowCount );

        hasHeader = isHeaderRow();
        Object[] headers;
        if( hasHeader ) {
            // The header row leaves the list so it takes no part in type detection, and rowCount
            // is lowered to match.
            headers = rows.remove( 0 );
            rowCount--;
            System.arraycopy( headers, 0, headerNames, 0, headerNames.length );
        } else {
            headers = null;
        }
        DataTypes[] allTypes = new DataTypes[columnTypes.length];
        boolean onlyStrings = true;
        for( int i = 0; i < columnTypes.length; i++ ) {
            DataTypes dataTypes = allTypes[i] = detectColumnType( i );
            assignColumnType( i, dataTypes );

            // onlyStrings stays true only if every column ended as type 1 and none looks like IPv4
            // addresses.
            if( columnTypes[i] != 1 || dataTypes.isIPv4Possible() ) {
                onlyStrings = false;
            }
        }
        convertedValues = null; // free memory

        // When all columns are plain text, types cannot tell a header from data. So if a header
        // name fits the column's length range and also appears case-insensitively as a value in
        // its own column, the first row is put back at index 0 as data. For example, header
        // "Berlin" in a column containing "berlin" is treated as data. The String cast is valid
        // because no column was converted.
        if( hasHeader && onlyStrings ) { // search for header column
            search: for( int i = 0; i < headerNames.length; i++ ) {
                String name = headerNames[i];
                DataTypes types = allTypes[i];
                if( types.getMinLength() <= name.length() && types.getMaxLength() >= name.length() ) {
                    for( int j = 0; j < rows.size(); j++ ) {
                        if( name.equalsIgnoreCase( (String)rows.get( j )[i] ) ) {
                            rows.add( 0, headers );
                            hasHeader = false;
                            break search;
                        }
                    }
                }
            }
        }
        // Without a header, names come from the types: types 0, 1, 0 give "Number", "String",
        // "Number2".
        if( !hasHeader ) {
            assignColumnNames( allTypes );
        }
    }

    final int[] getColumnTypes() {
        return columnTypes;
    }

    final String[] getHeaderNames() {
        return headerNames;
    }

    /**
     * Detect the data type for a column.
     */
    private DataTypes detectColumnType( int column ) {
        // The scan stops early once no type remains possible, so the returned DataTypes reflects
        // only the cells read up to that point.
        DataTypes types = new DataTypes( locale );
        for( int row = 0; row < rowCount; row++ ) {
            types.scanValue( getCell( row, column ) );
            if( types.isNoTypePossible() ) {
                break;
            }
        }
        return types;
    }

    // column types: 0 number, 1 string, 2 date, 3 time, 4 datetime, 6 boolean
    private void assignColumnType( int column, DataTypes types ) {
        // Converters are tried in the order date, number, boolean, time, and the first one that
        // converts the whole column wins. A column accepted as a date is therefore never typed as
        // a number. IPv4-like columns and columns with a maximum length of 0 stay strings.
        if( rows.size() > 0 ) {
            // try to detect Date/Time/Number
            if( types.isIPv4Possible() || types.getMaxLength() == 0 ) {
                columnTypes[column] = 1;
                return;
            }
            if( types.isDatePossible() ) {
                // detect Date/Time/Datetime
                DateValueConverter dateParser = new DateValueConverter( types );
                // The converter itself decides between datetime (4) and date (2).
                if( convertColumn( column, dateParser, dateParser.isDateTime() ? 4 : 2 ) ) {
                    return;
                }
            }
            if( types.isNumberPossible() ) {
                if( convertColumn( column, new NumberValueConverter( types ), 0 ) ) {
                    return;
                }
            }
            if( types.isBooleanPossible() ) {
                if( convertColumn( column, new BooleanValueConverter(), 6 ) ) {
                    return;
                }
            }
            if( types.isTimePossible() ) {
                if( convertColumn( column, new TimeValueConverter( types ), 3 ) ) {
                    return;
                }
            }
        }
        // nothing found - keep it Strings
        columnTypes[column] = 1;
    }

    /**
     * Null cells, such as those CsvRowReader leaves for fields missing from short lines, are read
     * as the empty string, so scanners and converters never see null.
     */
    private String getCell( int row, int column ) {
        String value = (String)rows.get( row )[column];
        return value == null ? "" : value;
    }

    private boolean convertColumn( int column, ValueConverter<?> converter, int type ) {
        // Conversion is all-or-nothing. Every cell is converted into the buffer first, and the
        // rows are written only after all succeed. A single exception leaves the column untouched
        // and returns false so the next converter can try.
        convertedValues.clear();
        for( int row = 0; row < rowCount; row++ ) {
            String value = getCell( row, column );
            try {
                convertedValues.add( converter.convert( value ) );
            } catch( Exception ex ) {
                return false;
            }
        }
        for( int row = 0; row < rowCount; row++ ) {
            rows.get( row )[column] = convertedValues.get( row );
        }
        columnTypes[column] = type;
        return true;
    }

    /**
     * Create default column names from the detected column types.
     */
    private void assignColumnNames( DataTypes[] allTypes ) {
        // Separate counters number repeated kinds: the first column of a kind keeps the bare name
        // and later ones get the count appended, as in "String", "String2", "String3". IP columns
        // are type 1 but are counted apart from other strings.
        int strings = 0;
        int ips = 0;
        int numbers = 0;
        int times = 0;
        int dates = 0;
        int datetimes = 0;
        int bools = 0;
        for( int column = 0; column < columnTypes.length; column++ ) {
            String name;
            int count;
            switch( columnTypes[column] ) {
                case 1:
                    if( allTypes[column].isIPv4Possible() ) {
                        name = "IP";
                        ips++;
                        count = ips;
                    } else {
                        name = "String";
                        strings++;
                        count = strings;
                    }
                    break;
                case 0:
                    name = "Number";
                    numbers++;
                    count = numbers;
                    break;
                case 6:
                    name = "Boolean";
                    bools++;
                    count = bools;
                    break;
                case 2:
                    name = "Date";
                    dates++;
                    count = dates;
                    break;
                case 4:
                    name = "Datetime";
                    datetimes++;
                    count = datetimes;
                    break;
                case 3:
                    name = "Time";
                    times++;
                    count = times;
                    break;
                // Only codes set by assignColumnType can reach this switch; any other code is an
                // internal error.
                default:
                    throw new IllegalStateException();
            }
            headerNames[column] = count <= 1 ? name : name + count;
        }
    }
}
