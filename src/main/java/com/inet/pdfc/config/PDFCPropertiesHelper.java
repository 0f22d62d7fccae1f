package com.inet.pdfc.config;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Internal helper methods for list based profile properties.
 */
@InternalApi
public class PDFCPropertiesHelper {

    /**
     * Reads a normalized list value.
     *
     * @param property     the list property
     * @param profileValue the raw profile value
     * @return normalized entries without duplicates
     */
    public static @Nonnull List<String> getListValues( PDFCProperty<?> property, String profileValue ) {
        List<String> values = new ArrayList<>();
        // Null or blank input gives an empty, modifiable list, never null.
        if( profileValue == null || profileValue.isBlank() ) {
            return values;
        }
        // Commas and semicolons both separate entries, and whitespace around them is consumed. "a
        // ; b,,c" splits into a, b, "", c, and normalizeValue then drops the empty piece.
        String[] entries = profileValue.split( "\\s*[,;]\\s*" ); //$NON-NLS-1$
        for( String entry : entries ) {
            String normalized = normalizeValue( property, entry );
            // The first spelling wins, ignoring case. With no valid values set, "Foo,foo" keeps
            // only Foo.
            if( normalized != null && !containsIgnoreCase( values, normalized ) ) {
                values.add( normalized );
            }
        }
        return values;
    }

    /**
     * Creates a normalized list value.
     *
     * @param property the list property
     * @param values   the entries to store
     * @return normalized value
     */
    public static @Nonnull String toListValue( PDFCProperty<?> property, Collection<String> values ) {
        // Null or empty input gives "". Input whose entries are all invalid also ends as ""
        // through the join below.
        if( values == null || values.isEmpty() ) {
            return ""; //$NON-NLS-1$
        }
        List<String> normalizedValues = new ArrayList<>();
        for( String value : values ) {
            String normalized = normalizeValue( property, value );
            if( normalized != null && !containsIgnoreCase( normalizedValues, normalized ) ) {
                normalizedValues.add( normalized );
            }
        }
        // Always joined with commas, so a stored "a;b" is written back as "a,b".
        return String.join( ",", normalizedValues ); //$NON-NLS-1$
    }

    /**
     * Checks if an entry can be added to a list property.
     *
     * @param property the list property
     * @param value    the entry to check
     * @return true if the entry is valid
     */
    public static boolean isValidListEntry( PDFCProperty<?> property, String value ) {
        return normalizeValue( property, value ) != null;
    }

    private static String normalizeValue( PDFCProperty<?> property, String value ) {
        if( value == null ) {
            return null;
        }
        String normalized = value.trim();
        if( normalized.isEmpty() ) {
            return null;
        }
        // With valid values, matching ignores case and returns the valid value's own spelling. A
        // non-null but empty array rejects every entry.
        Object[] validValues = property.getValidValues();
        if( validValues != null ) {
            for( Object validValue : validValues ) {
                if( validValue != null && validValue.toString().equalsIgnoreCase( normalized ) ) {
                    return validValue.toString();
                }
            }
            return null;
        }
        // An enum-typed property without valid values accepts nothing.
        if( property.getType() == Enum.class ) {
            return null;
        }
        return normalized;
    }

    private static boolean containsIgnoreCase( Collection<String> values, String value ) {
        for( String next : values ) {
            if( next.equalsIgnoreCase( value ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every list method of IProfile calls this first, so a wrong property fails before any read or
     * write.
     */
    static void requireListProperty( PDFCProperty<?> property ) {
        if( property == null || !property.isListProperty() ) {
            throw new IllegalArgumentException( "The property must be a list property." ); //$NON-NLS-1$
        }
    }
}
