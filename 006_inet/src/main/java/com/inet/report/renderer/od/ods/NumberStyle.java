/*
 * Builds and writes an OpenDocument number style from NumberFormatSettings, including currency,
 * sign placement and an optional separate display for zero. The constructor reads the settings
 * once into fields, choosing which ones to set by number format type. writeEnd then emits up to
 * three styles: an optional zero style with suffix NU, a volatile positive style with suffix PO,
 * and the main style under the plain name, which maps values onto the other two. writeStart writes
 * nothing, so all output happens in writeEnd. equals and hashCode cover every derived field on top
 * of the parent's comparison.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.NumberFormatSettings;

import java.text.DecimalFormatSymbols;
import java.util.Currency;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

class NumberStyle extends NamedStyle2
{
    private final NumberFormatSettings numberFormat; //numberformatSettings of the format
    private String  language,
                    country;
    /**
     * These defaults apply to format types that leave a field untouched: 2 decimals, negative type
     * 1 (leading minus), currency symbol type 2, and currency position 3 (symbol after the
     * number).
     */
    private int     decimalPlaces           = 2,
                    numberFormatType,
                    minIntegerDigits,
                    negativeType            = 1,
                    currencySymbolType      = 2,
                    currencyPosition        = 3;
    /**
     * hasCurrencySymbol chooses between a number:currency-symbol element and plain number:text for
     * the symbol. Only types 2 and 6 set it.
     */
    private boolean reverseSign,
                    hasZeroSection          = false,
                    showLeadingZero         = true,
                    grouping                = false,
                    showCurrency            = false,
                    hasCurrencySymbol;
    private String  zeroString              = null,
                    currencySymbol          = null,
                    currencySeparator       = " ";

    NumberStyle( XmlWriter writer, String formatName, Locale locale, Currency currency, NumberFormatSettings settings )
    {
        super( writer, formatName, locale );
        // The default of one integer digit shows 0.5 with a leading zero. Format type 2 lowers
        // this to 0 when leading zeros are turned off.
        minIntegerDigits = 1;
        numberFormat = settings;
        language = locale.getLanguage();
        country = locale.getCountry();
        numberFormatType = settings.getNumberFormatType();
        // Types not handled here keep all defaults: no currency, 2 decimals and no grouping.
        switch( numberFormatType )
        {
            // Type 2 takes every detail from the settings, including zero handling, sign style,
            // reversed sign and currency placement.
            case 2 :
                hasZeroSection = settings.hasZeroSection();
                decimalPlaces = settings.getDecimalPlaces();
                zeroString = settings.getZeroValueString();
                showLeadingZero = settings.isShowLeadingZero();
                if( !showLeadingZero )
                {
                    minIntegerDigits = 0;
                }
                grouping = settings.isGrouping();
                reverseSign = settings.isReverseSignForDisplay();
                showCurrency = true;
                currencySymbolType = settings.getCurrencySymbolType();
                // Symbol type 0 hides the currency, even though hasCurrencySymbol is still set
                // below.
                if( currencySymbolType == 0 )
                {
                    showCurrency = false;
                }
                hasCurrencySymbol = true;
                currencySymbol = settings.getCurrencySymbol();
                currencySeparator = settings.getCurrencySeparator();
                negativeType = settings.getNegativeType();
                currencyPosition = settings.getCurrencyPosition();

                //change Locale to at least digit separator
                String ds = settings.getDecimalSeparatorSymbol();
                // If the requested decimal separator differs from the locale's, the locale is
                // replaced: "." switches to English and any other separator to German. Example: a
                // German locale (whose separator is ",") with ds "." becomes English, while ds ","
                // leaves it unchanged. The language and country fields are updated too, because
                // they are written into every style element.
                if( ds != null && !ds.equals( String.valueOf( DecimalFormatSymbols.getInstance( locale ).getDecimalSeparator() ) ) )
                {
                    if( ds.equals( "." ) )
                    {
                        setLocale( Locale.ENGLISH );
                        language = Locale.ENGLISH.getLanguage();
                        country = Locale.ENGLISH.getCountry();
                    }
                    else
                    {
                        setLocale( Locale.GERMAN );
                        language = Locale.GERMAN.getLanguage();
                        country = Locale.GERMAN.getCountry();
                    }
                }
                break;
            case 3 :
                // Type 3 shows whole numbers only.
                decimalPlaces = 0;
                break;
            case 4 :
                decimalPlaces = settings.getDecimalPlaces();
                grouping = true;
                break;
            case 5 :
                // Type 5 writes "%" as plain text with no separator, because hasCurrencySymbol
                // stays false and the separator is null. With the default position 3, the sign and
                // number are followed by "%".
                showCurrency = true;
                currencySymbol = "%";
                currencySeparator = null;
                decimalPlaces = settings.getDecimalPlaces();
                grouping = true;
                break;
            case 6 :
                showCurrency = true;
                hasCurrencySymbol = true;
                // Type 6 uses the Currency passed in, so currency must be non-null for this type.
                // The separator stays a single space and the position stays 3, placing the symbol
                // after the number.
                currencySymbol = currency.getSymbol( locale );
                break;
        }
    }

    /**
     * Intentionally empty; writeEnd emits the complete set of styles in one go, with the
     * referenced styles written ahead of the main one.
     */
    @Override
    void writeStart() throws XMLStreamException, ReportException
    {
        //see writeEnd();
    }

    @Override
    void writeEnd() throws XMLStreamException, ReportException
    {
        XmlWriter xwriter = getWriter();
        String name = getName();
        // With name "N1", the helper styles are "N1PO" and "N1NU".
        String nameP = name + "PO";
        String nameZ = name + "NU";

        // The zero style is written under exactly the condition in which the main style maps zero
        // to it.
        if( hasZeroSection || zeroString != null )
        {
            writeZeroStyle( xwriter, nameZ );
        }
        // The PO style gets false for both flags, so it is marked volatile and has no maps. The
        // main style gets true for both. The maps send values >= 0 (or > 0 with a zero section) to
        // PO, so the main style renders only the remaining, negative values. That is why signs and
        // parentheses depend on volatileStyle being true.
        writeNumberStyle( xwriter, nameP, nameP, nameZ, false, false );
        writeNumberStyle( xwriter, name, nameP, nameZ, true, true );
    }

    private void writeNumberStyle( XmlWriter xwriter, String name, String namePO, String nameNU, boolean volatileStyle, boolean hasMapping ) throws ReportException
    {
        xwriter.writeStartElement( "number:" + getNumberStyleType() + "-style" );
        xwriter.writeAttribute( "style:name", name );
        xwriter.writeAttribute( "number:language", language );
        xwriter.writeAttribute( "number:country", country );
        // style:volatile is written for the PO style, which is the one called with this flag
        // false.
        if( !volatileStyle )
        {
            xwriter.writeAttribute( "style:volatile", "true" );
        }

        // Currency position selects the element order. Position 0 puts the currency before sign
        // and number; 1 gives sign, currency, number; 2 gives number, sign, currency; 3 gives
        // sign, number, currency. The after flag puts the separator after a leading symbol and
        // before a trailing one. Example: position 3, negative type 1, symbol "€", separator " "
        // gives "-", number, " ", "€" in the main style. Any other position writes no number
        // element.
        if( currencyPosition == 0 )
        {
            writeCurrency( xwriter, showCurrency, hasCurrencySymbol, currencySymbol, currencySeparator, true, language, country );
            writeLeftSign( xwriter, negativeType, volatileStyle );
            writeNumber( xwriter, decimalPlaces, minIntegerDigits, grouping );
            writeRightSign( xwriter, negativeType, volatileStyle );
        }
        else if( currencyPosition == 1 )
        {
            writeLeftSign( xwriter, negativeType, volatileStyle );
            writeCurrency( xwriter, showCurrency, hasCurrencySymbol, currencySymbol, currencySeparator, true, language, country );
            writeNumber( xwriter, decimalPlaces, minIntegerDigits, grouping);
            writeRightSign( xwriter, negativeType, volatileStyle );
        }
        else if( currencyPosition == 2 )
        {
            writeNumber( xwriter, decimalPlaces, minIntegerDigits, grouping );
            writeLeftSign( xwriter, negativeType, volatileStyle );
            writeCurrency( xwriter, showCurrency, hasCurrencySymbol, currencySymbol, currencySeparator, false, language, country );
            writeRightSign( xwriter, negativeType, volatileStyle );
        }
        else if( currencyPosition == 3 )
        {
            writeLeftSign( xwriter, negativeType, volatileStyle );
            writeNumber( xwriter, decimalPlaces, minIntegerDigits, grouping );
            writeCurrency( xwriter, showCurrency, hasCurrencySymbol, currencySymbol, currencySeparator, false, language, country );
            writeRightSign( xwriter, negativeType, volatileStyle );
        }

        if( hasMapping )
        {
            // With a zero section or zero text, 0 goes to the NU style and positives to PO.
            // Otherwise zero and positives both go to PO, and everything else stays with this main
            // style.
            if( hasZeroSection || zeroString != null )
            {
                xwriter.writeStartElement( "style:map" );
                xwriter.writeAttribute( "style:condition", "value()=0" );
                xwriter.writeAttribute( "style:apply-style-name", nameNU );
                xwriter.writeEndElement();

                xwriter.writeStartElement( "style:map" );
                xwriter.writeAttribute( "style:condition", "value()>0" );
                xwriter.writeAttribute( "style:apply-style-name", namePO );
                xwriter.writeEndElement();
            }
            else
            {
                xwriter.writeStartElement( "style:map" );
                xwriter.writeAttribute( "style:condition", "value()>=0" );
                xwriter.writeAttribute( "style:apply-style-name", namePO );
                xwriter.writeEndElement();
            }
        }

        xwriter.writeEndElement();
    }

    private void writeZeroStyle( XmlWriter xwriter, String name ) throws ReportException
    {
        xwriter.writeStartElement( "number:" + getNumberStyleType() + "-style" );
        xwriter.writeAttribute( "style:name", name );
        xwriter.writeAttribute( "number:language", language );
        xwriter.writeAttribute( "number:country", country );
        // The optional zero text comes first. It is followed by a number element with no decimals
        // and no minimum integer digits.
        if( zeroString != null )
        {
            xwriter.writeStartElement( "number:text" );
            xwriter.writeCharacters( zeroString );
            xwriter.writeEndElement();
        }
        xwriter.writeStartElement( "number:number" );
        xwriter.writeAttribute( "number:decimal-places", "0" );
        xwriter.writeAttribute( "number:min-integer-digits", "0" );
        xwriter.writeEndElement();

        xwriter.writeEndElement();
    }

    private void writeNumber( XmlWriter xwriter, int decimalPlaces, int minIntegerDigits, boolean grouping) throws ReportException
    {
        xwriter.writeStartElement( "number:number" );
        xwriter.writeAttribute( "number:decimal-places", String.valueOf( decimalPlaces ) );
        xwriter.writeAttribute( "number:min-integer-digits", String.valueOf( minIntegerDigits ) );
        // The grouping attribute is written only when grouping is on; otherwise it is simply
        // absent.
        if( grouping )
        {
            xwriter.writeAttribute( "number:grouping", "true" );
        }
        xwriter.writeEndElement();
    }

    private void writeLeftSign( XmlWriter xwriter, int sign, boolean volatileStyle ) throws ReportException
    {
        // Negative type 0 writes no sign in any style.
        if( sign == 0 )
        {
            return;
        }
        if( sign == 1 )
        {
            // For type 1 the minus normally appears only in the main style, where volatileStyle is
            // true. reverseSign flips this so the minus goes into the PO style instead, and the
            // main style gets none.
            boolean write = volatileStyle;
            if( reverseSign )
            {
                write = !write;
            }
            if( write )
            {//left
                xwriter.writeStartElement( "number:text" );
                xwriter.writeCharacters( "-" );
                xwriter.writeEndElement();
            }
        }
        else if( sign == 2 )
        {
            //is written later
        }
        else if( sign == 3 )
        {
            // Type 3 wraps negatives in parentheses in the main style only, regardless of
            // reverseSign; writeRightSign closes them under the same condition.
            if( volatileStyle )
            {
                xwriter.writeStartElement( "number:text" );
                xwriter.writeCharacters( "(" );
                xwriter.writeEndElement();
            }
        }
        else
        {
            //unsupported
        }
    }

    private void writeRightSign( XmlWriter xwriter, int sign, boolean volatileStyle ) throws ReportException
    {
        if( sign == 0 )
        {
            return;
        }
        if( sign == 1 )
        {
            //is written earlier
        }
        else if( sign == 2 )
        {
            boolean write = volatileStyle;
            if( reverseSign )
            {
                write = !write;
            }
            // The trailing minus is written only in the main style; reverseSign moves it to the
            // positive style instead.
            if( write )
            {//right
                xwriter.writeStartElement( "number:text" );
                xwriter.writeCharacters( "-" );
                xwriter.writeEndElement();
            }
        }
        else if( sign == 3 )
        {
            // This matches the opening parenthesis from writeLeftSign, so both appear in the same
            // style.
            if( volatileStyle )
            {
                xwriter.writeStartElement( "number:text" );
                xwriter.writeCharacters( ")" );
                xwriter.writeEndElement();
            }
        }
        else
        {
            //unsupported
        }
    }

    private void writeCurrency( XmlWriter xwriter, boolean showCurrency, boolean hasCurrencySymbol, String currencySymbol, String currencySeparator, boolean after, String language, String country ) throws ReportException
    {
        // The parameters shadow the fields of the same names, and callers pass those fields. When
        // showCurrency is false nothing is written, including the separator. A null separator, as
        // set for the percent format, adds no text on either side.
        if( showCurrency )
        {
            if( currencySeparator != null && !after )
            {
                xwriter.writeStartElement( "number:text" );
                xwriter.writeCharacters( currencySeparator );
                xwriter.writeEndElement();
            }
            // The currency-symbol element repeats the style's language and country, which may have
            // been replaced in the constructor.
            if( hasCurrencySymbol )
            {
                xwriter.writeStartElement( "number:currency-symbol" );
                xwriter.writeAttribute( "number:language", language );
                xwriter.writeAttribute( "number:country", country );
                xwriter.writeCharacters( currencySymbol );
                xwriter.writeEndElement();
            }
            else
            {
                xwriter.writeStartElement( "number:text" );
                xwriter.writeCharacters( currencySymbol );
                xwriter.writeEndElement();
            }
            if( currencySeparator != null && after )
            {
                xwriter.writeStartElement( "number:text" );
                xwriter.writeCharacters( currencySeparator );
                xwriter.writeEndElement();
            }
        }
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        // Starts from the parent's hash and mixes in every field that equals compares. Flags use
        // the 1231/1237 constants of Boolean.hashCode, so equal styles hash equally.
        int result = super.hashCode();
        result = prime * result + ( country == null ? 0 : country.hashCode() );
        result = prime * result + currencyPosition;
        result = prime * result + ( currencySeparator == null ? 0 : currencySeparator.hashCode() );
        result = prime * result + ( currencySymbol == null ? 0 : currencySymbol.hashCode() );
        result = prime * result + currencySymbolType;
        result = prime * result + ( showCurrency ? 1231 : 1237 );
        result = prime * result + ( numberFormat == null ? 0 : numberFormat.hashCode() );
        result = prime * result + ( hasCurrencySymbol ? 1231 : 1237 );
        result = prime * result + ( language == null ? 0 : language.hashCode() );
        result = prime * result + minIntegerDigits;
        result = prime * result + decimalPlaces;
        result = prime * result + negativeType;
        result = prime * result + numberFormatType;
        result = prime * result + ( reverseSign ? 1231 : 1237 );
        result = prime * result + ( hasZeroSection ? 1231 : 1237 );
        result = prime * result + ( showLeadingZero ? 1231 : 1237 );
        result = prime * result + ( grouping ? 1231 : 1237 );
        result = prime * result + ( zeroString == null ? 0 : zeroString.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        // The parent comparison runs first. The getClass check that follows limits equality to
        // objects of exactly the same class before the fields are compared.
        if( !super.equals( obj ) )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        NumberStyle other = (NumberStyle)obj;
        if( country == null )
        {
            if( other.country != null )
                return false;
        }
        else
            if( !country.equals( other.country ) )
                return false;
        if( currencyPosition != other.currencyPosition )
            return false;
        if( currencySeparator == null )
        {
            if( other.currencySeparator != null )
                return false;
        }
        else
            if( !currencySeparator.equals( other.currencySeparator ) )
                return false;
        if( currencySymbol == null )
        {
            if( other.currencySymbol != null )
                return false;
        }
        else
            if( !currencySymbol.equals( other.currencySymbol ) )
                return false;
        if( currencySymbolType != other.currencySymbolType )
            return false;
        if( showCurrency != other.showCurrency )
            return false;
        if( numberFormat == null )
        {
            if( other.numberFormat != null )
                return false;
        }
        else
            if( !numberFormat.equals( other.numberFormat ) )
                return false;
        if( hasCurrencySymbol != other.hasCurrencySymbol )
            return false;
        if( language == null )
        {
            if( other.language != null )
                return false;
        }
        else
            if( !language.equals( other.language ) )
                return false;
        if( minIntegerDigits != other.minIntegerDigits )
            return false;
        if( decimalPlaces != other.decimalPlaces )
            return false;
        if( negativeType != other.negativeType )
            return false;
        if( numberFormatType != other.numberFormatType )
            return false;
        if( reverseSign != other.reverseSign )
            return false;
        if( hasZeroSection != other.hasZeroSection )
            return false;
        if( showLeadingZero != other.showLeadingZero )
            return false;
        if( grouping != other.grouping )
            return false;
        if( zeroString == null )
        {
            if( other.zeroString != null )
                return false;
        }
        else
            if( !zeroString.equals( other.zeroString ) )
                return false;
        return true;
    }
}
