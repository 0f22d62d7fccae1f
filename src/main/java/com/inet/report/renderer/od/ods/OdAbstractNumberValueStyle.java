package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.NumberValueFormat;

import java.text.DecimalFormatSymbols;
import java.util.Currency;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * A value style for numbers.
 */
class OdAbstractNumberValueStyle extends OdAbstractValueStyle {

    /**
     * The NumberValueFormat that seeded every field below; it is kept only for getFormat(), equals
     * and hashCode, and is never read again after construction.
     */
    private final NumberValueFormat format;
    private String language;
    private String country;
    /**
     * The defaults below hold for every format type that the switch does not override; for
     * example, type 3 changes only nDecimalPlaces and keeps currencyPosition 3 and negativeType 1.
     */
    private int nDecimalPlaces = 2;
    private boolean suppressIfZero = false;
    private String zeroValueString = null;
    private int minIntegerDigits = 1;
    private boolean useThousandsSeparator = false;
    private boolean reverseSignForDisplay = false;
    private String currencySymbol = null;
    private boolean isCurrencySymbol = false;
    private String currencySeparator = " ";
    private int negativeType = 1;
    private boolean drawCurrencySymbol = false;
    private int currencyPosition = 3;
    private boolean useLeadingZero = true;
    private int numberFormatType;
    private int currencySymbolType = 2;

    /**
     * {@link OdAbstractValueStyle#OdAbstractValueStyle(OdsDocument doc, String valueType, Locale locale)}
     * @param doc the ods document to which the object is to be integrated
     * @param valueType the value's type
     * @param locale the localization
     * @param format the <tt>NumberValueFormat</tt> which is to be transferred
     */
    OdAbstractNumberValueStyle(OdsDocument doc, String valueType, Locale locale, NumberValueFormat format) {
        super(doc, valueType, locale);
        this.format = format;
        // language and country start out from the caller's locale, and the decimal-separator check
        // further down can replace both with the English or German values.
        this.language = locale.getLanguage();
        this.country = locale.getCountry();

        numberFormatType = format.getNumberFormatType();

        // Only type 2 copies the full set of settings from the format. Types 3 to 6 change a few
        // fields, and any other value keeps all the defaults.
        switch (numberFormatType) {
            // custom format
            case 2:
                suppressIfZero = format.isSuppressIfZero();
                nDecimalPlaces = format.getnDecimalPlaces();
                zeroValueString = format.getZeroValueString();
                useLeadingZero = format.isUseLeadingZero();

                if (!useLeadingZero) {
                    // With leading zeros turned off, no integer digit is forced, so 0.5 is written
                    // as .5.
                    minIntegerDigits = 0;
                }

                useThousandsSeparator = format.isUseThousandsSeparator();

                reverseSignForDisplay = format.isReverseSignForDisplay();

                // drawCurrencySymbol is set and then cleared only when currencySymbolType is 0.
                // isCurrencySymbol stays true either way, so the symbol goes into a
                // currency-symbol element whenever it is drawn.
                drawCurrencySymbol = true;
                currencySymbolType = format.getCurrencySymbolType();
                if (currencySymbolType == 0) {
                    drawCurrencySymbol = false;
                }
                isCurrencySymbol = true;
                currencySymbol = format.getCurrencySymbol();
                currencySeparator = format.getCurrencySeparator();

                negativeType = format.getNegativeType();
                currencyPosition = format.getCurrencyPosition();

                String decimalSeparatorSymbol = format.getDecimalSeparatorSymbol();

                // The locale is swapped only when the requested separator differs from the
                // locale's own. Any separator other than "." selects German, which uses ',' as its
                // decimal separator.
                if ((decimalSeparatorSymbol != null)
                        && !decimalSeparatorSymbol.equals(String.valueOf(DecimalFormatSymbols.getInstance(locale)
                                .getDecimalSeparator()))) {

                    // swap defaultlocale if '.' or ',' was changed.
                    if (decimalSeparatorSymbol.equals(".")) {
                        // setLocale updates the superclass locale so that equals and hashCode see
                        // the swap. The language and country fields have to be updated as well,
                        // because writeStyle writes those fields.
                        setLocale(Locale.ENGLISH);
                        language = Locale.ENGLISH.getLanguage();
                        country = Locale.ENGLISH.getCountry();
                    } else {
                        setLocale(Locale.GERMAN);
                        language = Locale.GERMAN.getLanguage();
                        country = Locale.GERMAN.getCountry();
                    }
                }
                break;
            // no decimal places
            case 3:
                nDecimalPlaces = 0;
                break;
            // number with grouping
            case 4:
                nDecimalPlaces = format.getnDecimalPlaces();
                useThousandsSeparator = true;
                break;
            // percent
            case 5:
                nDecimalPlaces = format.getnDecimalPlaces();
                useThousandsSeparator = true;
                drawCurrencySymbol = true;
                // Percent is drawn through the currency path as plain text, because
                // isCurrencySymbol stays false here.
                currencySymbol = "%";
                // A null separator makes writeCurrencySymbol skip the separator text entirely, so
                // the output reads 12% rather than 12 %.
                currencySeparator = null; // %: no space
                break;
            // currency of the locale
            case 6:
                drawCurrencySymbol = true;
                isCurrencySymbol = true;
                // Currency.getInstance throws for a locale that has no country, such as
                // Locale.ENGLISH, so such a locale uses its generic currency symbol instead.
                currencySymbol = locale.getCountry().isEmpty()
                        ? DecimalFormatSymbols.getInstance(locale).getCurrencySymbol()
                        : Currency.getInstance(locale).getSymbol();
                break;
            default:
                break;
        }
    }

    @Override
    void writeStartXml() throws XMLStreamException, ReportException {
        // nothing to do
    }

    /**
     * Replaces the superclass element pair entirely, so writeStartXml writes nothing and every
     * style is emitted here.
     */
    @Override
    void writeEndXml() throws XMLStreamException, ReportException {
        OdsDocument doc = getDocument();
        String cellStyleName = getName();
        // The name suffixes are fixed: a style named N5 produces N5PO for non-negative or positive
        // values and N5NU for zero.
        String cellPosStyleName = cellStyleName + "PO";
        String cellNullStyleName = cellStyleName + "NU";

        // The zero style is written only when zero values get special treatment, which is the same
        // condition that switches writeStyle to the value()=0 map.
        if (suppressIfZero || zeroValueString != null) {
            writeNullStyle(doc, cellNullStyleName);
        }
        // The helper styles are written before the main style, so the names that the main style's
        // style:map refers to are already defined.
        writeStyle(doc, cellPosStyleName, cellPosStyleName, cellNullStyleName, false, false);
        writeStyle(doc, cellStyleName, cellPosStyleName, cellNullStyleName, true, true);
    }

    /**
     * volatileStyle true marks the main style, which carries the negative-sign decoration. false
     * marks the positive helper, which is flagged style:volatile and omits brackets and the
     * ordinary minus sign.
     */
    private void writeStyle(OdsDocument doc, String name, String cellPosStyleName, String cellNullStyleName,
                            boolean volatileStyle, boolean useMaps) throws ReportException {
        // write style
        doc.writeStartElement("number:" + getValueType() + "-style"); //$NON-NLS-1$
        doc.writeAttribute("style:name", name); //$NON-NLS-1$
        doc.writeAttribute("number:language", language); //$NON-NLS-1$
        doc.writeAttribute("number:country", country); //$NON-NLS-1$
        if (!volatileStyle) {
            doc.writeAttribute("style:volatile", "true"); //$NON-NLS-1$
        }

        // write negative sign / currency / number
        if (currencyPosition == 0) {
            writeCurrencySymbol(doc, drawCurrencySymbol, isCurrencySymbol, currencySymbol, currencySeparator, true,
                    language, country);
            writeNegativeSignOpen(doc, negativeType, volatileStyle);
            writeNumber(doc, nDecimalPlaces, minIntegerDigits, useThousandsSeparator);
            writeNegativeSignClose(doc, negativeType, volatileStyle);
        } else if (currencyPosition == 1) {
            writeNegativeSignOpen(doc, negativeType, volatileStyle);
            writeCurrencySymbol(doc, drawCurrencySymbol, isCurrencySymbol, currencySymbol, currencySeparator, true,
                    language, country);
            writeNumber(doc, nDecimalPlaces, minIntegerDigits, useThousandsSeparator);
            writeNegativeSignClose(doc, negativeType, volatileStyle);
        } else if (currencyPosition == 2) {
            writeNumber(doc, nDecimalPlaces, minIntegerDigits, useThousandsSeparator);
            writeNegativeSignOpen(doc, negativeType, volatileStyle);
            writeCurrencySymbol(doc, drawCurrencySymbol, isCurrencySymbol, currencySymbol, currencySeparator, false,
                    language, country);
            writeNegativeSignClose(doc, negativeType, volatileStyle);
        } else if (currencyPosition == 3) {
            writeNegativeSignOpen(doc, negativeType, volatileStyle);
            writeNumber(doc, nDecimalPlaces, minIntegerDigits, useThousandsSeparator);
            writeCurrencySymbol(doc, drawCurrencySymbol, isCurrencySymbol, currencySymbol, currencySeparator, false,
                    language, country);
            writeNegativeSignClose(doc, negativeType, volatileStyle);
        }

        // write style:map's
        if (useMaps) {
            // Without zero handling, a single map sends values of 0 and above to the positive
            // style. With zero handling, 0 goes to the zero style and values above 0 go to the
            // positive style, so negatives fall through to this main style.
            if (!suppressIfZero && zeroValueString == null) {
                doc.writeStartElement("style:map"); //$NON-NLS-1$
                doc.writeAttribute("style:condition", "value()>=0"); //$NON-NLS-1$
                doc.writeAttribute("style:apply-style-name", cellPosStyleName); //$NON-NLS-1$
                doc.writeEndElement();
            } else {
                doc.writeStartElement("style:map"); //$NON-NLS-1$
                doc.writeAttribute("style:condition", "value()=0"); //$NON-NLS-1$
                doc.writeAttribute("style:apply-style-name", cellNullStyleName); //$NON-NLS-1$
                doc.writeEndElement();

                doc.writeStartElement("style:map"); //$NON-NLS-1$
                doc.writeAttribute("style:condition", "value()>0"); //$NON-NLS-1$
                doc.writeAttribute("style:apply-style-name", cellPosStyleName); //$NON-NLS-1$
                doc.writeEndElement();
            }
        }

        doc.writeEndElement();

    }

    /**
     * The zero style shows zeroValueString, when set, followed by a number with no decimals and no
     * minimum digits, so a zero renders as the text alone.
     */
    private void writeNullStyle(OdsDocument doc, String cellStyleName) throws ReportException {

        doc.writeStartElement("number:" + getValueType() + "-style"); //$NON-NLS-1$
        doc.writeAttribute("style:name", cellStyleName); //$NON-NLS-1$
        doc.writeAttribute("number:language", language); //$NON-NLS-1$
        doc.writeAttribute("number:country", country); //$NON-NLS-1$
        if (zeroValueString != null) {
            doc.writeStartElement("number:text"); //$NON-NLS-1$
            doc.writeCharacters(zeroValueString);
            doc.writeEndElement();
        }
        doc.writeStartElement("number:number"); //$NON-NLS-1$
        doc.writeAttribute("number:decimal-places", "0"); //$NON-NLS-1$
        doc.writeAttribute("number:min-integer-digits", "0"); //$NON-NLS-1$
        doc.writeEndElement();
        doc.writeEndElement();
    }

    private void writeNumber(OdsDocument doc, int nDecimalPlaces, int minIntegerDigits,
                             boolean useThousandsSeparator) throws ReportException {
        doc.writeStartElement("number:number"); //$NON-NLS-1$
        doc.writeAttribute("number:decimal-places", String.valueOf(nDecimalPlaces)); //$NON-NLS-1$
        doc.writeAttribute("number:min-integer-digits", String.valueOf(minIntegerDigits)); //$NON-NLS-1$
        if (useThousandsSeparator) {
            doc.writeAttribute("number:grouping", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        doc.writeEndElement();
    }

    /**
     * A minus sign is written in the main style. With reverseSignForDisplay it is written in the
     * positive helper instead, so positive values show a minus.
     */
    private void writeNegativeSignOpen(OdsDocument doc, int negativeType, boolean isVolatile) throws ReportException {
        // 0: no sign, 1: leading minus sign, 3: brackets; 2 writes its sign at the end
        if (negativeType == 0) {
            // nothing to do
        } else if (negativeType == 1) {
            boolean writeSign = isVolatile;
            if (reverseSignForDisplay) {
                writeSign = !writeSign;
            }
            if (writeSign) {
                doc.writeStartElement("number:text"); //$NON-NLS-1$
                doc.writeCharacters("-"); //$NON-NLS-1$
                doc.writeEndElement();
            }
        } else if (negativeType == 3) {
            if (isVolatile) {
                doc.writeStartElement("number:text"); //$NON-NLS-1$
                doc.writeCharacters("("); //$NON-NLS-1$
                doc.writeEndElement();
            }
        }
    }

    private void writeNegativeSignClose(OdsDocument doc, int negativeType, boolean isVolatile) throws ReportException {
        // 2: trailing minus sign, 3: brackets
        if (negativeType == 2) {
            // With reverseSignForDisplay the trailing minus is written in the positive helper
            // instead, as the leading minus is.
            boolean writeSign = isVolatile;
            if (reverseSignForDisplay) {
                writeSign = !writeSign;
            }
            if (writeSign) {
                doc.writeStartElement("number:text"); //$NON-NLS-1$
                doc.writeCharacters("-"); //$NON-NLS-1$
                doc.writeEndElement();
            }
        } else if (negativeType == 3) {
            if (isVolatile) {
                doc.writeStartElement("number:text"); //$NON-NLS-1$
                doc.writeCharacters(")"); //$NON-NLS-1$
                doc.writeEndElement();
            }
        }
    }

    private void writeCurrencySymbol(OdsDocument doc, boolean drawCurrencySymbol, boolean isCurrencySymbol,
            String currencySymbol, String currencySeparator, boolean before, String language, String country)
            throws ReportException {
        if (drawCurrencySymbol) {
            // The separator goes between the symbol and the number. It is written before the
            // symbol when the symbol trails the number, and after the symbol when it leads.
            if ((currencySeparator != null) && !before) {
                doc.writeStartElement("number:text"); //$NON-NLS-1$
                doc.writeCharacters(currencySeparator);
                doc.writeEndElement();
            }
            if (isCurrencySymbol) {
                doc.writeStartElement("number:currency-symbol"); //$NON-NLS-1$
                doc.writeAttribute("number:language", language); //$NON-NLS-1$
                doc.writeAttribute("number:country", country); //$NON-NLS-1$
                doc.writeCharacters(currencySymbol);
                doc.writeEndElement();
            } else {
                doc.writeStartElement("number:text"); //$NON-NLS-1$
                doc.writeCharacters(currencySymbol);
                doc.writeEndElement();
            }
            if ((currencySeparator != null) && before) {
                doc.writeStartElement("number:text"); //$NON-NLS-1$
                doc.writeCharacters(currencySeparator);
                doc.writeEndElement();
            }
        }
    }

    /**
     * A reference to the original <tt>NumberValueFormat</tt> object.
     *
     * @return the object
     */
    NumberValueFormat getFormat() {
        return format;
    }

    /**
     * The language for numbers
     *
     * @return the language
     */
    String getLanguage() {
        return language;
    }

    /**
     * The country for numbers
     *
     * @return the country
     */
    String getCountry() {
        return country;
    }

    /**
     * The number of decimal places to print (-> number:decimal-places)
     *
     * @return the number of decimal places
     */
    int getnDecimalPlaces() {
        return nDecimalPlaces;
    }

    /**
     * Indicates whether null-values shall be suppressed or not.
     *
     * @return <tt>true</tt> if null-values shall be suppressed, <tt>false</tt> otherwise
     */
    boolean isSuppressIfZero() {
        return suppressIfZero;
    }

    /**
     * The string to display instead of null-values.
     *
     * @return the string
     */
    String getZeroValueString() {
        return zeroValueString;
    }

    /**
     * The number of integer-digits (-> number:min-integer-digits)
     *
     * @return the number of digits
     */
    int getMinIntegerDigits() {
        return minIntegerDigits;
    }

    /**
     * Indicates whether thousand-separators are set or not.
     *
     * @return <tt>true</tt> if thousand-separators are set, <tt>false</tt> otherwise
     */
    boolean isUseThousandsSeparator() {
        return useThousandsSeparator;
    }

    /**
     * Indicates whether the sign shall be reversed or not.
     *
     * @return <tt>true</tt> if the sign shall be reversed, <tt>false</tt> otherwise
     */
    boolean isReverseSignForDisplay() {
        return reverseSignForDisplay;
    }

    /**
     * The symbol to display to signal the currency.
     *
     * @return the symbol
     */
    String getCurrencySymbol() {
        return currencySymbol;
    }

    /**
     * Indicates whether the currency-symbol shall be written as is or enclosed in a <tt>number:currency-symbol</tt>-tag.
     *
     * @return <tt>true</tt> if the symbol shall be enclosed, <tt>false</tt> otherwise
     */
    boolean isCurrencySymbol() {
        return isCurrencySymbol;
    }

    /**
     * The separator between value and currency-symbol
     *
     * @return the currency-separator
     */
    String getCurrencySeparator() {
        return currencySeparator;
    }

    /**
     * Indicates what type of negative values to display.
     *
     * @return the type
     */
    int getNegativeType() {
        return negativeType;
    }

    /**
     * Indicates whether to display a currency-symbols.
     *
     * @return <tt>true</tt> if currency-symbols shall be displayed, <tt>false</tt> otherwise
     */
    boolean isDrawCurrencySymbol() {
        return drawCurrencySymbol;
    }

    /**
     * The format type
     *
     * @return the type
     */
	int getNumberFormatType() {
		return numberFormatType;
	}

    /**
     * Indicates whether to display leading zeroes.
     *
     * @return <tt>true</tt> if leading zeroes shall be displayed, <tt>false</tt> otherwise
     */
	boolean isUseLeadingZero() {
		return useLeadingZero;
	}

    /**
     * The type of the currency-symbol display.
     *
     * @return the type
     */
	int getCurrencySymbolType() {
		return currencySymbolType;
	}

	/**
     * The position of the currency.
     *
     * @return the position
     */
	int getCurrencyPosition() {
		return currencyPosition;
	}

    /* (non-Javadoc)
     * @see com.inet.report.renderer.od.ods.OdAbstractValueStyle#hashCode()
     */
    @Override
    public int hashCode() {
        // 31 and the 1231 and 1237 boolean hashes are the usual constants. Every field compared in
        // equals is hashed here as well.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((country == null) ? 0 : country.hashCode());
        result = prime * result + currencyPosition;
        result = prime * result + ((currencySeparator == null) ? 0 : currencySeparator.hashCode());
        result = prime * result + ((currencySymbol == null) ? 0 : currencySymbol.hashCode());
        result = prime * result + currencySymbolType;
        result = prime * result + (drawCurrencySymbol ? 1231 : 1237);
        result = prime * result + ((format == null) ? 0 : format.hashCode());
        result = prime * result + (isCurrencySymbol ? 1231 : 1237);
        result = prime * result + ((language == null) ? 0 : language.hashCode());
        result = prime * result + minIntegerDigits;
        result = prime * result + nDecimalPlaces;
        result = prime * result + negativeType;
        result = prime * result + numberFormatType;
        result = prime * result + (reverseSignForDisplay ? 1231 : 1237);
        result = prime * result + (suppressIfZero ? 1231 : 1237);
        result = prime * result + (useLeadingZero ? 1231 : 1237);
        result = prime * result + (useThousandsSeparator ? 1231 : 1237);
        result = prime * result + ((zeroValueString == null) ? 0 : zeroValueString.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.od.ods.OdAbstractValueStyle#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // super.equals has already rejected null and any object of a different class.
        if (!super.equals(obj)) {
            return false;
        }
        // Every field set by the constructor is compared, so two styles are equal only when they
        // would write identical XML.
        if (getClass() != obj.getClass()) {
            return false;
        }
        OdAbstractNumberValueStyle other = (OdAbstractNumberValueStyle)obj;
        if (country == null) {
            if (other.country != null) {
                return false;
            }
        } else if (!country.equals(other.country)) {
            return false;
        }
        if (currencyPosition != other.currencyPosition) {
            return false;
        }
        if (currencySeparator == null) {
            if (other.currencySeparator != null) {
                return false;
            }
        } else if (!currencySeparator.equals(other.currencySeparator)) {
            return false;
        }
        if (currencySymbol == null) {
            if (other.currencySymbol != null) {
                return false;
            }
        } else if (!currencySymbol.equals(other.currencySymbol)) {
            return false;
        }
        if (currencySymbolType != other.currencySymbolType) {
            return false;
        }
        if (drawCurrencySymbol != other.drawCurrencySymbol) {
            return false;
        }
        if (format == null) {
            if (other.format != null) {
                return false;
            }
        } else if (!format.equals(other.format)) {
            return false;
        }
        if (isCurrencySymbol != other.isCurrencySymbol) {
            return false;
        }
        if (language == null) {
            if (other.language != null) {
                return false;
            }
        } else if (!language.equals(other.language)) {
            return false;
        }
        if (minIntegerDigits != other.minIntegerDigits) {
            return false;
        }
        if (nDecimalPlaces != other.nDecimalPlaces) {
            return false;
        }
        if (negativeType != other.negativeType) {
            return false;
        }
        if (numberFormatType != other.numberFormatType) {
            return false;
        }
        if (reverseSignForDisplay != other.reverseSignForDisplay) {
            return false;
        }
        if (suppressIfZero != other.suppressIfZero) {
            return false;
        }
        if (useLeadingZero != other.useLeadingZero) {
            return false;
        }
        if (useThousandsSeparator != other.useThousandsSeparator) {
            return false;
        }
        if (zeroValueString == null) {
            if (other.zeroValueString != null) {
                return false;
            }
        } else if (!zeroValueString.equals(other.zeroValueString)) {
            return false;
        }
        return true;
    }
}
