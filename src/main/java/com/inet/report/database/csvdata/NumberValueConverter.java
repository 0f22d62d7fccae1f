/*
 * Parses numeric text with an English or German number format, chosen once from the number type
 * code of the given DataTypes.
 */
package com.inet.report.database.csvdata;

import java.text.NumberFormat;
import java.util.Locale;

import javax.annotation.Nullable;

public class NumberValueConverter implements ValueConverter<Number> {

    private final NumberFormat format;

    public NumberValueConverter(DataTypes dataType) {
        // Codes 0, 1, 4 and 6 use '.' as the decimal separator and ',' for grouping; 2, 3 and 5
        // use the reverse, so "1.234,5" parses to 1234.5. Any other code throws.
        switch (dataType.getNumberType()) {
            case 0:
            case 1:
            case 4:
            case 6:
                format = NumberFormat.getNumberInstance(Locale.ENGLISH);
                break;
            case 2:
            case 3:
            case 5:
                format = NumberFormat.getNumberInstance(Locale.GERMAN);
                break;
            default:
                throw new IllegalStateException("Invalid Number Type:" + dataType.getNumberType());
        }
    }

    @Nullable
    @Override
    public Number convert(String value) throws Exception {
        // An empty value or a lone "-" is read as no value.
        if (value.isEmpty() || value.equals("-")) {
            return null;
        }
        // NumberFormat.parse reads a number from the start of the text and ignores what follows.
        // It throws ParseException when no number starts the value.
        return format.parse(value);
    }

}
