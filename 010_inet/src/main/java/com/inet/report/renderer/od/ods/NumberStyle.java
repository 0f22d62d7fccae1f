/*
 * Turns a NumberFormatter's settings into a linked group of ODF number-style elements. The
 * constructor reads the format type, copies the settings that type uses into fields, and may swap
 * the locale when the decimal separator does not fit. Nothing is written until closeElement. It
 * emits an optional zero style, a volatile helper style and the main style, whose style:map
 * conditions send zero and non-negative values to the helpers. writeStyle builds each style from
 * the currency, sign prefix, number and sign suffix pieces, in an order chosen by
 * currencyPosition. equals and hashCode both combine the superclass result with the same set of
 * derived fields.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.NumberFormatter;

import java.text.DecimalFormatSymbols;
import java.util.Currency;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * ODF number style definition.
 */
class NumberStyle extends StyleBase
{

    /**
     * Kept for equals and hashCode. Every other setting is copied out of it once, in the
     * constructor.
     */
    private final NumberFormatter formatProperties;

    /**
     * The language and country are written on every style and currency symbol. Format type 2 may
     * replace them when it changes the locale.
     */
    private String language;

    private String country;

    /**
     * The defaults below apply to format types that do not override them. For example, the default
     * branch keeps 2 decimals, no grouping, no currency and negative type 1.
     */
    private int decimalPlaces = 2;

    private boolean zeroAsEmpty = false;

    /**
     * A non-null zero string, or zeroAsEmpty set to true, makes closeElement add a separate zero
     * style and a value()=0 map.
     */
    private String zeroValueString = null;

    /**
     * This is set to 0 only when format type 2 turns off the leading zero, so a value below one is
     * written without an integer digit.
     */
    private int minIntegerDigits = 1;

    private boolean grouping = false;

    /**
     * When set, the minus sign moves from the main style to the volatile non-negative style. For
     * negative types 1 and 2 this swaps which values show the minus.
     */
    private boolean reverseSign = false;

    private String currencySymbol = null;

    /**
     * When true, the currency is written as number:currency-symbol. When false, it is written as
     * plain number:text.
     */
    private boolean hasCurrencySymbol = false;

    /**
     * This text separates the symbol from the number. It goes after the symbol when the symbol
     * comes first, and before it when the symbol comes last. Null means no separator.
     */
    private String currencySeparator = " ";

    /**
     * Negative type 0 writes no sign, 1 a leading minus, 2 a trailing minus, and 3 parentheses.
     * The sign parts are added only when writing the main style, unless reverseSign is set.
     */
    private int negativeType = 1;

    /**
     * This switch decides whether writeCurrency writes anything at all.
     */
    private boolean hasCurrency = false;

    /**
     * Values 0 to 3 pick where the currency goes relative to the sign and the number, as the
     * branches in writeStyle show. Any other value writes none of the four parts.
     */
    private int currencyPosition = 3;

    private boolean showLeadingZero = true;

    /**
     * The XML number format type to write.
     */
    private int numberFormatType;

    /**
     * The currency symbol type to be output.
     */
    private int currencySymbolType = 2;

    NumberStyle( OdsXmlWriter writer, String name, Locale locale, NumberFormatter formatProperties )
    {
        super( writer, name, locale );
        this.formatProperties = formatProperties;
        // The language and country are taken from the style's own locale first. Only format type 2
        // may overwrite them below.
        language = locale.getLanguage();
        country = locale.getCountry();

        numberFormatType = formatProperties.getNumberFormatType();
        switch( numberFormatType )
        {
            // Type 4 uses the formatter's decimal places with grouping and no currency.
            case 4:
                decimalPlaces = formatProperties.getDecimalPlaces();
                grouping = true;
                break;
            // Type 5 writes "%" as plain text right after the number, with no separator, because
            // hasCurrencySymbol stays false and currencySeparator is null. For example, 2 decimals
            // with grouping gives the number followed by "%".
            case 5:
                decimalPlaces = formatProperties.getDecimalPlaces();
                grouping = true;
                hasCurrency = true;
                currencySymbol = "%";
                currencySeparator = null;
                break;
            // Type 2 is the only type that reads the full set of settings, including sign
            // handling, zero handling, currency placement and the separator symbol.
            case 2:
                zeroAsEmpty = formatProperties.isZeroAsEmpty();
                decimalPlaces = formatProperties.getDecimalPlaces();

                zeroValueString = formatProperties.getZeroValueString();
                showLeadingZero = formatProperties.isShowLeadingZero();
                if( !showLeadingZero )
                {
                    minIntegerDigits = 0;
                }
                grouping = formatProperties.isGrouping();
                reverseSign = formatProperties.isReverseSignForDisplay();
                hasCurrency = true;
                currencySymbolType = formatProperties.getCurrencySymbolType();
                // Currency symbol type 0 turns off the currency output for this format, even
                // though the symbol and separator are still read.
                if( currencySymbolType == 0 )
                {
                    hasCurrency = false;
                }
                hasCurrencySymbol = true;
                currencySymbol = formatProperties.getCurrencySymbol();
                currencySeparator = formatProperties.getCurrencySeparator();

                negativeType = formatProperties.getNegativeType();
                currencyPosition = formatProperties.getCurrencyPosition();

                // adopt the locale if the decimal separator does not match the locale
                String decimalSeparatorSymbol = formatProperties.getDecimalSeparatorSymbol();
                // Example: the locale's decimal separator is "," and the format asks for ".". The
                // style then switches to English, so that the written language and country give a
                // "." separator. Any other symbol that does not match switches to German instead.
                // A symbol that already matches the locale changes nothing.
                if( decimalSeparatorSymbol != null )
                {
                    if( !decimalSeparatorSymbol.equals( String.valueOf( DecimalFormatSymbols.getInstance( locale ).getDecimalSeparator() ) ) )
                    {
                        if( decimalSeparatorSymbol.equals( "." ) )
                        {
                            setLocale( Locale.ENGLISH );
                            language = ( Locale.ENGLISH ).getLanguage();
                            country = ( Locale.ENGLISH ).getCountry();
                        }
                        else
                        {
                            setLocale( Locale.GERMAN );
                            language = ( Locale.GERMAN ).getLanguage();
                            country = ( Locale.GERMAN ).getCountry();
                        }
                    }
                }
                break;
            // Type 6 shows the locale's own currency symbol with the default separator and
            // position. It keeps the default 2 decimals and does not use grouping.
            case 6:
                hasCurrency = true;
                hasCurrencySymbol = true;
                // Currency.getInstance rejects a locale without a country, so such a locale uses
                // its generic currency symbol instead.
                currencySymbol = locale.getCountry().isEmpty()
                        ? DecimalFormatSymbols.getInstance( locale ).getCurrencySymbol()
                        : Currency.getInstance( locale ).getSymbol();
                break;
            // Type 3 only forces zero decimal places and keeps every other default, so no currency
            // and no grouping are written.
            case 3:
                decimalPlaces = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Left empty on purpose: the whole group of styles is written in closeElement, because the
     * styles must sit next to each other and reference one another by name.
     */
    @Override
    void openElement() throws XMLStreamException, ReportException
    {
    }

    @Override
    void closeElement() throws XMLStreamException, ReportException
    {
        OdsXmlWriter w = getWriter();
        String styleName = getName();
        // The helper names are derived from the main name. For example, "N1" gives "N1PO" for the
        // volatile style and "N1NU" for the zero style. Names must not clash with other styles.
        String volatileStyleName = styleName + "PO";
        String zeroStyleName = styleName + "NU";

        // Without zero handling, only two styles are written. Either way, the helpers come before
        // the main style whose style:map entries name them.
        if( !zeroAsEmpty && zeroValueString == null )
        {
            writeStyle( w, volatileStyleName, volatileStyleName, zeroStyleName, false, false );
            writeStyle( w, styleName, volatileStyleName, zeroStyleName, true, true );
        }
        else
        {
            writeZeroStyle( w, zeroStyleName );
            writeStyle( w, volatileStyleName, volatileStyleName, zeroStyleName, false, false );
            writeStyle( w, styleName, volatileStyleName, zeroStyleName, true, true );
        }

    }

    /**
     * writes a <code>number:*-style</code> element
     * 
     * @param w
     * @param styleName
     *            - name of style
     * @param volatileStyleName
     * @param zeroStyleName
     * @param positive
     *            - true for the main style, which also shows the negative sign; false for the volatile style
     * @param withMap
     *            - true, if a map should be written
     * @throws ReportException
     */
    private void writeStyle( OdsXmlWriter w, String styleName, String volatileStyleName, String zeroStyleName, boolean positive, boolean withMap ) throws ReportException
    {

        // The element name is built from the superclass value type, for example
        // number:number-style or number:currency-style.
        w.writeStartElement( "number:" + getValueType() + "-style" );
        w.writeAttribute( "style:name", styleName );

        w.writeAttribute( "number:language", language );
        w.writeAttribute( "number:country", country );

        // Only the helper style is marked volatile. The main style, with positive set to true, is
        // the one that carries the sign text for negative values.
        if( !positive )
        {
            w.writeAttribute( "style:volatile", "true" );
        }

        // structure: <symbol> <prefix> <number> <suffix>
        if( currencyPosition == 0 )
        {
            // For position 0, the currency comes first with before set to true, so its separator
            // follows the symbol. For example, "$", " ", "-", number.
            writeCurrency( w, hasCurrency, hasCurrencySymbol, currencySymbol, currencySeparator, true, language, country );
            writeNegativePrefix( w, negativeType, positive );
            writeNumber( w, decimalPlaces, minIntegerDigits, grouping );
            writeNegativeSuffix( w, negativeType, positive );
        }
        else if( currencyPosition == 1 )
        {
            // structure: <prefix> <symbol> <number> <suffix>
            writeNegativePrefix( w, negativeType, positive );
            writeCurrency( w, hasCurrency, hasCurrencySymbol, currencySymbol, currencySeparator, true, language, country );
            writeNumber( w, decimalPlaces, minIntegerDigits, grouping );
            writeNegativeSuffix( w, negativeType, positive );
        }
        else if( currencyPosition == 2 )
        {
            // structure: <number> <prefix> <symbol> <suffix>
            writeNumber( w, decimalPlaces, minIntegerDigits, grouping );
            writeNegativePrefix( w, negativeType, positive );
            writeCurrency( w, hasCurrency, hasCurrencySymbol, currencySymbol, currencySeparator, false, language, country );
            writeNegativeSuffix( w, negativeType, positive );
        }
        else if( currencyPosition == 3 )
        {
            // structure: <prefix> <number> <symbol> <suffix>
            writeNegativePrefix( w, negativeType, positive );
            writeNumber( w, decimalPlaces, minIntegerDigits, grouping );
            writeCurrency( w, hasCurrency, hasCurrencySymbol, currencySymbol, currencySeparator, false, language, country );
            writeNegativeSuffix( w, negativeType, positive );
        }

        // Only the main style gets maps. Zero and non-negative values are sent to the helper
        // styles, so the main style's own pieces in practice format negative values.
        if( withMap )
        {
            // Three-way case: value()=0 goes to the zero style, value()>0 goes to the volatile
            // style, and negative values fall through to the main style.
            if( zeroAsEmpty || zeroValueString != null )
            {
                // we have 3 different number-styles
                //   1. zero
                //   2. positive
                //   3. negative

                w.writeStartElement( "style:map" );
                w.writeAttribute( "style:condition", "value()=0" );
                w.writeAttribute( "style:apply-style-name", zeroStyleName );
                w.writeEndElement();

                w.writeStartElement( "style:map" );
                w.writeAttribute( "style:condition", "value()>0" );
                w.writeAttribute( "style:apply-style-name", volatileStyleName );
                w.writeEndElement();
            }
            else
            {
                // we have 2 different number-styles
                //   1. positive (including zero)
                //   2. negative
                w.writeStartElement( "style:map" );
                // Two-way case: zero and positive values both use the volatile style, and only
                // negative values use the main style.
                w.writeAttribute( "style:condition", "value()>=0" );
                w.writeAttribute( "style:apply-style-name", volatileStyleName );
                w.writeEndElement();
            }
        }

        w.writeEndElement();
    }

    /**
     * writes a zero style
     * 
     * @param w
     * @param zeroStyleName
     *            - name of the style
     */
    private void writeZeroStyle( OdsXmlWriter w, String zeroStyleName ) throws ReportException
    {
        // The zero style gets the same language and country as the other two, and has no sign or
        // currency parts.
        w.writeStartElement( "number:" + getValueType() + "-style" );
        w.writeAttribute( "style:name", zeroStyleName );
        w.writeAttribute( "number:language", language );
        w.writeAttribute( "number:country", country );

        // The zero text, when present, comes before a number element with no decimal places and no
        // minimum integer digits.
        if( zeroValueString != null )
        {
            w.writeStartElement( "number:text" );
            w.writeCharacters( zeroValueString );
            w.writeEndElement();
        }
        w.writeStartElement( "number:number" );
        w.writeAttribute( "number:decimal-places", "0" );
        w.writeAttribute( "number:min-integer-digits", "0" );
        w.writeEndElement();
        w.writeEndElement();
    }

    /**
     * writes a number
     * 
     * @param w
     * @param decimalPlaces
     *            - number of decimal places
     * @param minIntegerDigits
     *            - number of integer digits
     * @param grouping
     *            - if true, a grouping of blocks with three digits will be made
     * @throws ReportException
     */
    private void writeNumber( OdsXmlWriter w, int decimalPlaces, int minIntegerDigits, boolean grouping ) throws ReportException
    {
        // The decimal places and minimum digits are written as plain integers from the fields. The
        // grouping attribute is added only when true and is otherwise left out.
        w.writeStartElement( "number:number" );
        w.writeAttribute( "number:decimal-places", String.valueOf( decimalPlaces ) );
        w.writeAttribute( "number:min-integer-digits", String.valueOf( minIntegerDigits ) );
        if( grouping )
        {
            w.writeAttribute( "number:grouping", "true" );
        }
        w.writeEndElement();
    }

    /**
     * writes the prefix we use to signal a negative value including an optional enclosing "(" if this is defined in
     * the format of the number. Therefore it is only written in several cases.
     * 
     * @param w
     * @param negativeType
     * @param positive
     * @throws ReportException
     */
    private void writeNegativePrefix( OdsXmlWriter w, int negativeType, boolean positive ) throws ReportException
    {
        // Type 0 and type 2 write no prefix. Type 2 puts its minus in the suffix instead.
        if( negativeType == 0 )
        {
            return;
        }
        else if( negativeType == 1 ) // [-]
        {
        	// Without reverseSign, the minus appears in the main style only, which serves
        	// negatives. With reverseSign, it appears in the volatile style only, which serves
        	// non-negative values.
        	boolean doShowSign = positive;
            if( reverseSign )
            {
            	doShowSign = !doShowSign;
            }
            if( doShowSign )
            {
                w.writeStartElement( "number:text" );
                w.writeCharacters( "-" );
                w.writeEndElement();
            }
        }
        else
        {
            if( negativeType == 2 ) // [ ]
            {
                // nicht anzeigen
            }
            else if( negativeType == 3 ) // ( )
            {
                // The opening parenthesis is written only in the main style. reverseSign does not
                // affect it.
                if( positive )
                {
                    w.writeStartElement( "number:text" );
                    w.writeCharacters( "(" );
                    w.writeEndElement();
                }
            }
        }
    }

    /**
     * write the suffix we use to signal a negative value including an optional enclosing ")" if this is defined in
     * the format of the number. Therefore it is only written in several cases.
     * 
     * @param w
     * @param negativeType
     * @param positive
     * @throws ReportException
     */
    private void writeNegativeSuffix( OdsXmlWriter w, int negativeType, boolean positive ) throws ReportException
    {
        // Type 2 draws a trailing minus for negatives; with reverse sign it moves to the
        // non-negative helper style, as the leading minus does.
        if( negativeType == 0 )
        {
            return;
        }
        else if( negativeType == 1 ) // [-]
        {
            // nicht anzeigen
        }
        else if( negativeType == 2 ) // [ ]
        {
        	// This uses the same toggle as the prefix: the main style shows the trailing minus
        	// unless reverseSign moves it to the volatile style.
        	boolean doShowSign = positive;
            if( reverseSign )
            {
            	doShowSign = !doShowSign;
            }
            if( doShowSign )
            {
                w.writeStartElement( "number:text" );
                w.writeCharacters( "-" );
                w.writeEndElement();
            }
        }
        else
        {
            if( negativeType == 3 ) // ( )
            {
                // The closing parenthesis pairs with the opening one from writeNegativePrefix, so
                // both appear only in the main style.
                if( positive )
                {
                    w.writeStartElement( "number:text" );
                    w.writeCharacters( ")" );
                    w.writeEndElement();
                }
            }
        }
    }

    /**
     * writes the currency part of <code>number:*-style</code> definition
     * 
     * @param w
     * @param writeCurrency
     *            - if true, the currency will be written
     * @param writeCurrencySymbol
     *            - if true, the currency symbol will be used, otherwise text
     * @param currencySymbol
     *            - the currency symbol or text
     * @param currencySeparator
     *            - the currency text
     * @param before
     *            - if true, the currency will be added before the number, otherwise after
     * @param language
     *            - language string
     * @param country
     *            - country string
     * @throws ReportException
     */
    private void writeCurrency( OdsXmlWriter w, boolean writeCurrency, boolean writeCurrencySymbol, String currencySymbol, String currencySeparator, boolean before, String language, String country ) throws ReportException
    {
        // When currency is turned off, nothing is written, including the separator.
        if( writeCurrency )
        {
            // When the currency follows the number, the separator comes first. For example,
            // number, " ", "$".
            if( currencySeparator != null && !before )
            {
                w.writeStartElement( "number:text" );
                w.writeCharacters( currencySeparator );
                w.writeEndElement();
            }

            // The currency-symbol element repeats the language and country passed in, which are
            // the style's own values after any locale swap.
            if( writeCurrencySymbol )
            {
                w.writeStartElement( "number:currency-symbol" );
                w.writeAttribute( "number:language", language );
                w.writeAttribute( "number:country", country );
                w.writeCharacters( currencySymbol );
                w.writeEndElement();
            }
            else
            {
                w.writeStartElement( "number:text" );
                w.writeCharacters( currencySymbol );
                w.writeEndElement();
            }

            // When the currency comes before the number, the separator follows the symbol. For
            // example, "$", " ", number.
            if( currencySeparator != null && before )
            {
                w.writeStartElement( "number:text" );
                w.writeCharacters( currencySeparator );
                w.writeEndElement();
            }
        }
    }

    /**
     * This uses the same fields as equals, combined with 31 as the multiplier. Booleans add 1231
     * or 1237, and null strings add 0.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ( ( country == null ) ? 0 : country.hashCode() );
        result = prime * result + currencyPosition;
        result = prime * result + ( ( currencySeparator == null ) ? 0 : currencySeparator.hashCode() );
        result = prime * result + ( ( currencySymbol == null ) ? 0 : currencySymbol.hashCode() );
        result = prime * result + currencySymbolType;
        result = prime * result + ( hasCurrency ? 1231 : 1237 );
        result = prime * result + ( ( formatProperties == null ) ? 0 : formatProperties.hashCode() );
        result = prime * result + ( hasCurrencySymbol ? 1231 : 1237 );
        result = prime * result + ( ( language == null ) ? 0 : language.hashCode() );
        result = prime * result + minIntegerDigits;
        result = prime * result + decimalPlaces;
        result = prime * result + negativeType;
        result = prime * result + numberFormatType;
        result = prime * result + ( reverseSign ? 1231 : 1237 );
        result = prime * result + ( zeroAsEmpty ? 1231 : 1237 );
        result = prime * result + ( showLeadingZero ? 1231 : 1237 );
        result = prime * result + ( grouping ? 1231 : 1237 );
        result = prime * result + ( ( zeroValueString == null ) ? 0 : zeroValueString.hashCode() );
        return result;
    }

    /**
     * Returns true only when the superclass also reports equality, the classes are identical, and
     * every derived field matches.
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( !super.equals( obj ) )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        final NumberStyle other = (NumberStyle) obj;
        // String fields are compared null-safely. The same reference, including two nulls, counts
        // as equal. A null on this side against a non-null value fails, and otherwise equals
        // decides.
        if( country != other.country && ( country == null ) )
        {
            return false;
        }
        else if( country != other.country && ( country != null ) )
        {
            if( !country.equals( other.country ) )
            {
                return false;
            }
        }
        if( currencyPosition != other.currencyPosition )
        {
            return false;
        }
        if( currencySeparator != other.currencySeparator && ( currencySeparator == null ) )
        {
            return false;
        }
        else if( currencySeparator != other.currencySeparator && ( currencySeparator != null ) )
        {
            if( !currencySeparator.equals( other.currencySeparator ) )
            {
                return false;
            }
        }
        if( currencySymbol != other.currencySymbol && ( currencySymbol == null ) )
        {
            return false;
        }
        else if( currencySymbol != other.currencySymbol && ( currencySymbol != null ) )
        {
            if( !currencySymbol.equals( other.currencySymbol ) )
            {
                return false;
            }
        }
        if( currencySymbolType != other.currencySymbolType )
        {
            return false;
        }
        if( hasCurrency != other.hasCurrency )
        {
            return false;
        }
        if( formatProperties != other.formatProperties && ( formatProperties == null ) )
        {
            return false;
        }
        else if( formatProperties != other.formatProperties && ( formatProperties != null ) )
        {
            if( !formatProperties.equals( other.formatProperties ) )
            {
                return false;
            }
        }
        if( hasCurrencySymbol != other.hasCurrencySymbol )
        {
            return false;
        }
        if( language != other.language && ( language == null ) )
        {
            return false;
        }
        else if( language != other.language && ( language != null ) )
        {
            if( !language.equals( other.language ) )
            {
                return false;
            }
        }
        if( minIntegerDigits != other.minIntegerDigits )
        {
            return false;
        }
        if( decimalPlaces != other.decimalPlaces )
        {
            return false;
        }
        if( negativeType != other.negativeType )
        {
            return false;
        }
        if( numberFormatType != other.numberFormatType )
        {
            return false;
        }
        if( reverseSign != other.reverseSign )
        {
            return false;
        }
        if( zeroAsEmpty != other.zeroAsEmpty )
        {
            return false;
        }
        if( showLeadingZero != other.showLeadingZero )
        {
            return false;
        }
        if( grouping != other.grouping )
        {
            return false;
        }
        if( zeroValueString != other.zeroValueString && ( zeroValueString == null ) )
        {
            return false;
        }
        else if( zeroValueString != other.zeroValueString && ( zeroValueString != null ) )
        {
            if( !zeroValueString.equals( other.zeroValueString ) )
            {
                return false;
            }
        }
        return true;
    }

}
