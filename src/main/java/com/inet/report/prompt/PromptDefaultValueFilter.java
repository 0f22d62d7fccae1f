package com.inet.report.prompt;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.DefaultValue;
import com.inet.report.Engine;
import com.inet.report.FieldElement;
import com.inet.report.PromptField;
import com.inet.report.PropertiesApplier;
import com.inet.report.RendererBase;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.util.ValueFormatter;

import java.util.Date;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class which filters the default values of a prompt by a search string.
 */
class PromptDefaultValueFilter {

    /**
     * Normalized filter text compared against a normalized value; stays null when the filter is
     * empty or the prompt is description only.
     */
    private String filterValue;

    private String filterLower;

    /**
     * Prompt value type code; the constructor and extractParts read 6/7 as number/currency,
     * 9/10/15 as date/time/date time and 11 as string.
     */
    private int valueType;

    private boolean descriptionOnly;

    private RendererBase context;

    private FieldElement fieldElement;

    /**
     * Set only for number, currency and string prompts; when null, the value comparison in
     * matchDefaultValue is skipped.
     */
    private Function<Object, String> valueNormalizer;

    /**
     * Non-null exactly when a filter string was given; matchDefaultValue treats null as "match
     * everything".
     */
    private Function<Object, String> lowerCaseFunction;

    private Pattern nonDigitPattern;

    /**
     * Digit groups of the filter, set only for date, time and date time prompts; when null, the
     * date part comparison is skipped.
     */
    private String[] dateParts;

    /**
     * Builds the filter for one prompt. An empty or null filter string leaves every matcher null,
     * so every compatible default value then matches.
     */
    PromptDefaultValueFilter( @Nonnull PromptField prompt, @Nullable String filterString, @Nonnull Engine engine ) throws ReportException {
        this.context = PropertiesApplier.getContext( engine );
        // A field element is added and immediately removed again; it is kept only as a formatting
        // template for formatValue, so it must not stay in the report.
        Section section = engine.getArea( 0 ).getSection( 0 );
        fieldElement = section.addFieldElement( prompt, 0, 0, 0, 0 );
        section.remove( fieldElement );
        // Currency symbol type 0 is set on the formatting template before formatValue uses it.
        fieldElement.setCurrencySymbolType( 0 );
        valueType = prompt.getValueType();
        descriptionOnly = prompt.isDescriptionOnly();

        if( StringFunctions.isEmpty( filterString ) ) {
            return;
        } else {
            lowerCaseFunction = o -> o == null ? "" : o.toString().toLowerCase();
            filterLower = lowerCaseFunction.apply( filterString );

            if( !descriptionOnly ) {
                switch( valueType ) {
                    case 6: // number
                    case 7: // currency
                        // Keeps only digits, so "1.234,50" and "1234.50" both become "123450" and
                        // match regardless of separators or currency symbols.
                        valueNormalizer = o -> {
                            if( o == null ) {
                                return "";
                            }
                            StringBuilder clean = new StringBuilder( o.toString() );
                            for( int i = clean.length() - 1; i >= 0; i-- ) {
                                if( !Character.isDigit( clean.charAt( i ) ) ) {
                                    clean.deleteCharAt( i );
                                }
                            }
                            return clean.toString();
                        };
                        filterValue = valueNormalizer.apply( filterString );
                        if( filterValue.isEmpty() ) {
                            valueNormalizer = null;
                        }
                        break;
                    case 9: // date
                    case 10: // time
                    case 15: // date time
                        // Splitting on non-digits turns a filter like "12.03" into the parts "12"
                        // and "03".
                        nonDigitPattern = Pattern.compile( "[^\\d]" );
                        dateParts = extractParts( filterString );
                        break;
                    case 11: // string
                        valueNormalizer = lowerCaseFunction;
                        filterValue = filterLower;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Matches the specified default value against the filter string
     *
     * @param value
     *            the default value to match
     * @return the {@link LocalizedKey} iff matched, otherwise <code>null</code>
     */
    LocalizedKey matchDefaultValue( DefaultValue value ) {
        Object actualValue = value.getValue();
        // Values of the wrong type are logged and dropped instead of being formatted with an
        // unsuitable pattern.
        if( !ValueFormatter.isCompatible( value.getValue(), valueType ) ) {
            BaseUtils.error( "Dynamic default value '" + actualValue + "' has not the correct data type for value type " + valueType );
            return null;
        }
        String description = value.getDescription();

        // Display text is the description alone, the formatted value alone, or "value -
        // description" when both exist and the value formats to something non-empty.
        String descriptionText;
        if( descriptionOnly ) {
            if( description != null ) {
                descriptionText = description;
            } else {
                descriptionText = formatValue( actualValue );
            }
        } else if( description != null ) {
            String formattedValue = formatValue( actualValue );
            if( StringFunctions.isEmpty( formattedValue ) ) {
                descriptionText = description;
            } else {
                descriptionText = formattedValue + " - " + description;
            }
        } else {
            descriptionText = formatValue( actualValue );
        }

        // Checks run from cheapest to most specific; the first one that hits returns a key.
        if( lowerCaseFunction == null ) {
            return createKey( actualValue, descriptionText );
        } else if( valueNormalizer != null && valueNormalizer.apply( actualValue ).contains( filterValue ) ) {
            return createKey( actualValue, descriptionText );
        } else if( lowerCaseFunction.apply( descriptionText ).toLowerCase().contains( filterLower ) ) {
            return createKey( actualValue, descriptionText );
        } else if( dateParts != null && matchesDateParts( actualValue ) ) {
            return createKey( actualValue, descriptionText );
        } else {
            return null;
        }
    }

    /**
     * Creates a key with the specified value and description.
     *
     * @param value
     *            the value internally
     * @param description
     *            the description, which is used to describe the value
     * @return a new key instance
     */
    @Nonnull
    private LocalizedKey createKey( Object value, String description ) {
        // A null value becomes the text "formula:null" instead of a formatted value.
        String valueText = value == null ? "formula:" + null : ValueFormatter.formatValue( value, valueType );
        return new LocalizedKey( valueText, description );
    }

    /**
     * Returns the String which is shown to the user in the prompt.
     *
     * @param value
     *            to format
     * @return The String to show to the user.
     */
    @Nonnull
    String formatValue( Object value ) {
        return PropertiesApplier.formatElementValue( fieldElement, context, value );
    }

    /**
     * Does the value match the filter string in one of it's date parts.
     *
     * @param value
     *            to search for the date parts
     * @return <code>true</code> if every part of the filter is contained in one of the parts of the value
     */
    private boolean matchesDateParts( @Nullable Object value ) {
        // Every filter part must occur inside some value part. For example, the filter "3 12"
        // matches 2024-03-12 through "3" in "3" and "12" in "12".
        String[] valueParts = extractParts( value );
        if( valueParts == null ) {
            return false;
        }

        match: for( int i = 0; i < dateParts.length; i++ ) {
            String courseOfEntries = dateParts[i];

            for( int actualEntry = 0; actualEntry < valueParts.length; actualEntry++ ) {
                if( valueParts[actualEntry].contains( courseOfEntries ) ) {
                    continue match;
                }
            }
            return false;
        }

        return true;
    }

    /**
     * Extracts the parts of the date, time or date/time value.
     *
     * @param actualValueObject
     *            to extract the parts of
     * @return the digit groups of a String, the numeric parts of a Date depending on the value type, otherwise
     *         <code>null</code>
     */
    @Nullable
    private String[] extractParts( Object actualValueObject ) {
        if( actualValueObject == null ) {
            return null;
        }

        // Exact class check, so String subclasses cannot exist anyway; other types fall through to
        // the Date branch or null.
        if( actualValueObject.getClass() == String.class ) {
            // split at every non-digit character
            String[] splitted = nonDigitPattern.split( (String)actualValueObject );
            // A filter with no digits at all, such as "abc", gives no parts and therefore no date
            // match.
            return splitted.length == 0 ? null : splitted;
        } else if( actualValueObject instanceof Date ) {
            Date dateTime = (Date)actualValueObject;
            switch( valueType ) {
                case 9: // date
                    // Date uses a year offset of 1900 and zero-based months, so each is corrected;
                    // components are unpadded, e.g. March becomes "3", not "03".
                    return new String[]{Integer.toString( dateTime.getYear() + 1900 ), Integer.toString( dateTime.getMonth() + 1 ),
                            Integer.toString( dateTime.getDate() )};
                case 10: // time
                    return new String[]{Integer.toString( dateTime.getHours() ), Integer.toString( dateTime.getMinutes() ),
                            Integer.toString( dateTime.getSeconds() )};
                case 15: // date time
                    return new String[]{Integer.toString( dateTime.getYear() + 1900 ), Integer.toString( dateTime.getMonth() + 1 ),
                            Integer.toString( dateTime.getDate() ), Integer.toString( dateTime.getHours() ),
                            Integer.toString( dateTime.getMinutes() ), Integer.toString( dateTime.getSeconds() )};
                default:
                    return null;
            }
        }

        // can not extract parts for other types
        return null;
    }
}
