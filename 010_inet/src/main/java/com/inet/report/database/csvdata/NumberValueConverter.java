/*
 * Parses number text with a locale chosen from the column's combined number format: English for
 * dot decimals or comma grouping, German for comma decimals or dot grouping.
 */
package com.inet.report.database.csvdata;

import java.text.NumberFormat;
import java.util.Locale;

import javax.annotation.Nullable;

public class NumberValueConverter implements ValueConverter<Number> {

    private final NumberFormat numberFormat;

    public NumberValueConverter(DataTypes types) {
        switch (types.getNumberType()) {
        case 0:
        case 1:
        case 4:
        case 6:
            numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
            break;
        case 2:
        case 3:
        case 5:
            // Example: type 5 from "1.234,5" parses to 1234.5 under German rules.
            numberFormat = NumberFormat.getNumberInstance(Locale.GERMAN);
            break;
        default:
            throw new IllegalStateException("Invalid Number Type:" + types.getNumberType());
        }
    }

    @Override
    @Nullable
    public Number convert(String value) throws Exception {
        // A lone "-" passes the scan as a number, so it is read as an empty cell.
        if (value.isEmpty() || value.equals("-")) {
            return null;
        }
        return numberFormat.parse(value);
    }
}
