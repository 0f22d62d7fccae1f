/*
 * Chooses or builds the Excel number and date/time format records for report value elements.
 * getNumberFormatId2 and getDateFormatId read an element's formatting properties, with formulas
 * evaluated when needed. Each may pick a predefined Excel index, reuse an equal ExcelFormat
 * already in the document's format list, or construct a new one. A new format's constructor
 * appends it to that list with index 164 plus its position, and the builder code fills in its
 * format string and record length, which doEntry writes to a MemoryStream. Chosen indices are
 * cached in the element's ExcelCustomData. Locale-derived date defaults rely on a SimpleDateFormat
 * pattern held in static fields until initFormat clears them.
 */
package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.renderer.ValuePropertiesUtils;
import com.inet.report.util.MemoryStream;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 *  class holding Excel number and date formats
 *
 */
public class ExcelFormat implements Serializable
{
    private static final long serialVersionUID = 4960363263707912551L;

    private static final boolean USE_EXCEL_STANDARD_FORMAT_FOR_CUSTOM = true;

    /**
     * Index 1 is prepended to number and date format strings whose numeral language id is 1; for
     * any other id the prefix stays empty.
     */
    private static final String[] LANGUAGESTRING = new String[]{ "", "[$-2000000]" };

    /** in USA date=month-day and additional date=day-month */
    private static boolean use_usa_as_default = false;

    private static final int UNKNOWN = 0;

    /** record length */
    private int rec_len;

    /** ID without name */
    private static final int NO_NAME_ID = -1;

    /**
     * getNumberFormatId2 collapses a type-2 symbol containing this percent sign to the bare sign,
     * and type 5 always uses it as the symbol.
     */
    static final String REGULAR_PROCENT = "%";

    /** ID for name preceding or followed value */
    private static final int REGULAR_PROCENT_NAME_ID = 0;

    static final String PROCENT_AS_CURRENCY = "%";

    /** ID for name as superscript follow raised number */
    private static final int PROCENT_AS_CURRENCY_NAME_ID = 1;

    /** no decimal separator */
    private static final int NO_DEC_SEPARATOR_ID = -1;

    /** default decimal separator */
    private static final int DEFAULT_DEC_SEPARATOR_ID = 0;

    /**
     * setNumberPattern appends this as the decimal point of the positive and negative sections;
     * the zero section appends '.' itself.
     */
    private static final String DEFAULT_DEC_SEPARATOR = ".";

    /** default time separator */
    private static final String[] DEFAULT_TIME_SEPARATORS = { ":", ":", ":" };

    /** default date separator */
    private static final String[] DEFAULT_DATE_SEPARATORS = { " ", "-", "-", " ", " " };

    /** no 1000 separator */
    private static final int NO_1000_SEPARATOR_ID = -1;

    /** default 1000 separator */
    private static final int DEFAULT_1000_SEPARATOR_ID = 0;

    /** default 1000 separator */
    private static final String DEFAULT_1000_SEPARATOR = ",";

    /**
     * default zero display
     */
    private static final int USENULLDEFAULT = 3;

    /**
     * use '0'
     */
    private static final int USENULLASNULL = 0;

    /**
     * use empty value
     */
    private static final int USEEMPTYASNULL = 1;

    /**
     * use minus
     */
    private static final int USEMINUSASNULL = 2;

    /**
     * use leading zero
     */
    private static final int USELEADINGZERO = 1;

    /**
     * no leading zero
     */
    private static final int NOLEADINGZERO = 0;

    /** the excel formats 0-163 are fix, the additional formats are getFormaten with fidx >=164 */
    private static final int FIRST_ADDITIONAL_FORMAT_ID = 164;

    /**
     * Serves as the 'nothing cached' value in ExcelCustomData, the result of the lookup helpers
     * when nothing matches, and the unset numeral language in getNumeralLanguageId.
     */
    static final int NOT_DEFINED = -1;

    /** format index */
    private int fidx;

    /** format length */
    private int formatStringLen;

    /** is unicode format */
    private boolean unicode;

    /** format string */
    private String formatString;

    /** number format type */
    private int formatTypeID;

    /** value name ID, e.g. currency if _type!=0 */
    private int valueNameID;

    /** number of decimal places */
    private int numberDecimal;

    /** decimal separator ID in decimal separator List */
    private int separatorDecimalID;

    /** 1000 separator ID  in Thousandseparator List */
    private int separator1000ID;

    /** 1000 separator */
    private String separator1000;

    /** magnitude type (0:none, >0 the real magnitude bias) */
    private int magnitudeType;

    /** negative type */
    private int negativeTypeID;

    /** null type */
    private int nullTypeID;

    /**  value name type */
    private int namePositionID = 1;

    /**  leading zero */
    private int leadingZero;

    /** numeral language id */
    private int numeralLanguage;

    private static final int TAKE_DEFAULT = -1;

    /**  currency separator */
    private String currencySeparator;

    /**
     * Order of the date parts as createDateFormatString arranges them: 0 year-month-day, 1
     * day-month-year, 2 month-day-year; other values are logged and treated as 1.
     */
    private int dateOrder;

    /**
     * Year part: 0 writes yy, 1 yyyy, 2 leaves the year out; unknown values fall back to yy.
     */
    private int yearType;

    /**
     * Month part: 0 m, 1 mm, 2 mmm, 3 mmmm, 4 no month; unknown values fall back to mm.
     */
    private int monthType;

    /**
     * Day part: 0 d, 1 dd, 2 no day; unknown values fall back to dd.
     */
    private int dayType;

    /**
     * Weekday: 0 abbreviated ddd, 1 full dddd, any other value writes no weekday.
     */
    private int dayOfWeekType;

    /**
     * Five entries: prefix, separator after the first present part, separator after the second,
     * suffix after the date, and separator between date and weekday.
     */
    private String[] dateSeparator;

    /**
     * 1 places the weekday after the date, any other value before it.
     */
    private int dayOfWeekPosition;

    /**
     * Weekday enclosure: 1 parentheses, 2 angle brackets, 3 escaped square brackets, other values
     * none.
     */
    private int dayOfWeekEnclosure;

    /**
     * 0 date then time, other values 1 time then date, 2 date only, 3 time only; findDateFormatId
     * skips formats whose order is outside 0 to 3.
     */
    private int date_time_order;

    /**
     * 0 adds the AM/PM code to the time part; other values give a 24-hour style without it.
     */
    private int time_base;

    /**
     * Hour code: 0 hh, 1 h, other values omit the hour.
     */
    private int hour_type;

    /**
     * Minute code: 0 mm, 1 m, other values omit the minutes.
     */
    private int minute_type;

    /**
     * Second code: 0 ss, 1 s, other values omit the seconds.
     */
    private int second_type;

    /**
     * Entries: separator between date and time, between hour and minute, between minute and
     * second.
     */
    private String[] time_separators = null;

    /**
     * Compared entry by entry in hasTimeFormat when searching for an equal time format.
     */
    private String[] am_pm_strings;

    /**
     * 1 puts AM/PM after the time, any other value in front of it.
     */
    private int am_pm_order;

    /** predefined excel number formats: format id followed by the parameters compared in findNumberFormatId2 */
    private static final int[][] BUILTIN_FORMAT_PARAMS = { { 1, 0, -1, 0, -1, -1, 1, 0, 1, 1 },
            { 2, 0, -1, 2, 0, -1, 1, 0, 1, 1 }, { 3, 0, -1, 0, -1, 0, 1, 0, 1, 1 },
            { 4, 0, -1, 2, 0, 0, 1, 0, 1, 1 }, { 9, 2, 1, 0, -1, -1, 1, 0, 1, 1 },
            { 10, 2, 1, 2, 0, -1, 1, 0, 1, 1 } };

    /**
     * Number format without magnitude: copies the parameters, takes index 164 plus the current
     * list size and appends itself, so the n-th format added (counting from zero) gets 164 + n.
     * separator1000 stays null and magnitudeType 0; formatString, formatStringLen and rec_len must
     * be set before doEntry can write it.
     */
    ExcelFormat( XLSBiffDoc biffDoc, int formatTypeID1, int valueNameID1, int numberDecimal1, int separatorDecimalID1,
            int separator1000ID1, int negativeTypeID1, int nullTypeID1, int namePositionID1, int leadingZero1,
            int numeralLanguage1, String currencySeparator1 )
    {

        this.formatTypeID = formatTypeID1;
        this.valueNameID = valueNameID1;
        this.numberDecimal = numberDecimal1;
        this.separatorDecimalID = separatorDecimalID1;
        this.separator1000ID = separator1000ID1;
        this.negativeTypeID = negativeTypeID1;
        this.nullTypeID = nullTypeID1;
        this.namePositionID = namePositionID1;
        this.leadingZero = leadingZero1;

        ObjectList formats = biffDoc.getFormats();
        // The index is taken before the append: with three formats already listed this one gets
        // 167.
        this.fidx = formats.size() + FIRST_ADDITIONAL_FORMAT_ID;
        this.numeralLanguage = numeralLanguage1;

        formats.addElement( this );
        this.currencySeparator = currencySeparator1;
    }

    ExcelFormat( XLSBiffDoc biffDoc, int formatTypeID1, int valueNameID1, int numberDecimal1, int separatorDecimalID1,
            int separator1000ID1, int negativeTypeID1, int nullTypeID1, int namePositionID1, int leadingZero1,
            int numeralLanguage1, String currencySeparator1, int magnitudeType1 )
    {

        this.formatTypeID = formatTypeID1;
        this.valueNameID = valueNameID1;
        this.numberDecimal = numberDecimal1;
        this.separatorDecimalID = separatorDecimalID1;
        this.separator1000ID = separator1000ID1;
        // A thousands id of -1 means no grouping, so no lookup is made and separator1000 stays
        // null; otherwise the string at that index of the document's thousands list is kept for
        // setNumberPattern's magnitude branch.
        if( this.separator1000ID != NO_1000_SEPARATOR_ID )
            this.separator1000 = biffDoc.getThousandSepList().get( this.separator1000ID );
        this.negativeTypeID = negativeTypeID1;
        this.nullTypeID = nullTypeID1;
        this.namePositionID = namePositionID1;
        this.leadingZero = leadingZero1;

        ObjectList formats = biffDoc.getFormats();
        this.fidx = formats.size() + FIRST_ADDITIONAL_FORMAT_ID;
        this.numeralLanguage = numeralLanguage1;

        formats.addElement( this );
        this.currencySeparator = currencySeparator1;

        this.magnitudeType = magnitudeType1;
    }

    /**
     * Date/time variant: stores the layout fields compared by hasDateFormat and hasTimeFormat and
     * registers itself like the number constructors. Its number fields keep formatTypeID 0 and
     * valueNameID 0, while number lookups pass valueNameID -1 whenever the type is 0, so a number
     * search does not match a date format. createDateFormatId fills in the string and lengths
     * afterwards.
     */
    ExcelFormat( XLSBiffDoc biffDoc, int dateOrder1, int yearType1, int monthType1, int dayType1, int dayOfWeekType1,
            String[] dateSeparator1, int dayOfWeekPosition1, int dayOfWeekEnclosure1, int date_time_order1,
            int time_base1, int hour_type1, int minute_type1, int second_type1, String[] time_separators1,
            String[] am_pm_strings1, int am_pm_order1, int numeralLanguage1 )
    {
        this.dateOrder = dateOrder1;
        this.yearType = yearType1;
        this.monthType = monthType1;
        this.dayType = dayType1;
        this.dayOfWeekType = dayOfWeekType1;
        this.dateSeparator = dateSeparator1;
        this.dayOfWeekPosition = dayOfWeekPosition1;
        this.dayOfWeekEnclosure = dayOfWeekEnclosure1;

        this.date_time_order = date_time_order1;
        this.time_base = time_base1;
        this.hour_type = hour_type1;
        this.minute_type = minute_type1;
        this.second_type = second_type1;
        this.time_separators = time_separators1;
        this.am_pm_strings = am_pm_strings1;

        this.am_pm_order = am_pm_order1;
        this.numeralLanguage = numeralLanguage1;

        ObjectList formats = biffDoc.getFormats();
        // Taken before the append, as in the number constructors, so indices stay consecutive from
        // 164 in list order.
        this.fidx = formats.size() + FIRST_ADDITIONAL_FORMAT_ID;

        formats.addElement( this );
    }

    /**
     * Writes this format as one record; it relies on setNumberPattern or createDateFormatId having
     * set formatString, formatStringLen and rec_len, and rec_len is 0 before that.
     */
    void doEntry( MemoryStream bos )
    {
        bos.writeInversShort( 1054 ); //ID
        bos.writeInversShort( this.rec_len );//REC_LEN
        bos.writeInversShort( this.fidx );

        // Unicode text goes through XLSCellContent.putUnicodeText. Otherwise the body is one
        // length byte, a 16-bit zero and the string bytes, so together with the 2-byte index it
        // totals the 5 + formatStringLen stored in rec_len.
        if( this.unicode )
            XLSCellContent.putUnicodeText( bos, this.formatString );
        else
        {
            bos.write( this.formatStringLen );
            bos.writeInversShort( 0 );
            bos.write( BaseUtils.getBytes( this.formatString ) );
        }
    }

    /**
     * get Number Format for the value element.
     * If this format is not defined, a new format is described and the new ID is returned.
     * @param xlsRenderer  the excel renderer
     * @param valueElem    the value element
     * @param magnitudeType1 the magnitude type
     * @return      the format index corresponding  to the given parameter.
     */
    static int getNumberFormatId2( RendererXLS xlsRenderer, AbstractValueElement valueElem, int magnitudeType1 )
    {
        int biffID;
        // Created lazily so the cache check and the stores below can cast customData to
        // ExcelCustomData.
        if( valueElem.customData == null )
            valueElem.customData = new ExcelCustomData();
        // On the first visit nothing is cached yet, so only whether any format property has a
        // formula is recorded, and the index is computed. On later visits the index stored for
        // this magnitude is returned unless isFormulasMustBeEvaluated reports true; if that lookup
        // gives NOT_DEFINED the full computation runs.
        if( ((ExcelCustomData)valueElem.customData).getFormatId() == ExcelFormat.NOT_DEFINED )
        {
            setFlagIfFormulasMustBeEvaluated( valueElem );
        }
        else if( !((ExcelCustomData)valueElem.customData).isFormulasMustBeEvaluated() )
        {
            biffID = ((ExcelCustomData)valueElem.customData).getFormatId( magnitudeType1 );
            if( biffID != ExcelFormat.NOT_DEFINED )
            {
                return biffID;
            }
        }

        // Reset so the later 'biffID >= 0' test passes only if findNumberFormatId2 actually ran
        // and matched.
        biffID = NOT_DEFINED;

        // Every property below is read through PropertiesUtils or ValuePropertiesUtils with its
        // formula, static value and field.
        int _typeID = PropertiesUtils.evalIntegerProperty( valueElem.getNumberFormatTypeFormula(), valueElem
            .getNumberFormatType(), valueElem.getField() );

        int valueNameType = ValuePropertiesUtils.evalCurrencySymbolType( valueElem );

        String valueName = null;
        int namePos = NOT_DEFINED;
        String currency_separator = null;
        // Symbol text, position and currency separator are read only when a symbol type is set or
        // the format type is 6; otherwise they stay null and NOT_DEFINED.
        if( valueNameType != 0 || _typeID == 6 )
        {
            valueName = PropertiesUtils.evalStringProperty( valueElem.getCurrencySymbolFormula(), valueElem
                .getCurrencySymbol(), valueElem.getField() );
            namePos = PropertiesUtils.evalIntegerProperty( valueElem.getCurrencyPositionFormula(), valueElem
                .getCurrencyPosition(), valueElem.getField() );
            currency_separator = PropertiesUtils.evalStringProperty( valueElem.getCurrencySeparatorFormula(), valueElem
                .getCurrencySeparator(), valueElem.getField() );
        }

        int nDecimals = PropertiesUtils.evalIntegerProperty( valueElem.getNDecimalPlacesFormula(), valueElem
            .getNDecimalPlaces(), valueElem.getField() );

        boolean thousands = PropertiesUtils.evalBooleanProperty( valueElem.getUseThousandsSeparatorFormula(), valueElem
            .getUseThousandsSeparator(), valueElem.getField() );

        // Stays empty without grouping; the text is consulted only in the magnitude branch that
        // registers custom thousands separators.
        String separator1000Buffer1 = "";
        if( thousands )
        {
            separator1000Buffer1 = PropertiesUtils.evalStringProperty( valueElem.getThousandsSeparatorSymbolFormula(),
                valueElem.getThousandsSeparatorSymbol(), valueElem.getField() );
        }

        boolean leadingZero1 = PropertiesUtils.evalBooleanProperty( valueElem.getUseLeadingZeroFormula(), valueElem
            .getUseLeadingZero(), valueElem.getField() );

        boolean suppressIfZero1 = ValuePropertiesUtils.evalSuppressIfZero( valueElem );

        // Read as a plain property without a formula; it gates the predefined shortcut below and
        // selects the zero section later.
        String zeroValueString = valueElem.getZeroValueString();

        int negativTypeID = PropertiesUtils.evalIntegerProperty( valueElem.getNegativeTypeFormula(), valueElem
            .getNegativeType(), valueElem.getField() );

        // NO_NAME_ID means no symbol id chosen yet; only type 5 sets one inside the switch, the
        // others resolve it from the value-name list after it.
        int symbolTypeID = NO_NAME_ID;

        String currencyFromUser = xlsRenderer.getDefaultCurrency();

        // The type decides which settings survive. Example: type 2 without symbol, negative type
        // 1, zero string "0", leading zero, magnitude 0, two decimals and grouping on gives
        // getExcelStandardFormat(2, true) = 4, which is cached and returned at once.
        switch( _typeID )
        {
          case 2:
          {
              if( valueNameType == 0 )
              {
                  // a plain number may map to a predefined excel format
                  if( negativTypeID == 1 && "0".equals( zeroValueString ) && leadingZero1 && magnitudeType1 == 0 )
                  {
                      biffID = getExcelStandardFormat( nDecimals, thousands );
                      if( biffID != NOT_DEFINED )
                      {
                          ((ExcelCustomData)valueElem.customData).setFormatId( biffID );
                          return biffID;
                      }
                  }
                  break;
              }
              // A symbol containing the percent sign is collapsed to the bare sign before the
              // value-name lookup.
              if( valueName.indexOf( REGULAR_PROCENT ) != -1 )
                  valueName = REGULAR_PROCENT;
              break;
          }

          case 4:
          {
              // With decimals the symbol is dropped and a predefined index is tried; for counts
              // other than 2, e.g. 3, none exists, so the method goes on to the search and
              // creation steps with no symbol.
              if( nDecimals != 0 )
              {
                  valueNameType = 0;

                  biffID = getExcelStandardFormat( nDecimals, thousands );
                  if( biffID != NOT_DEFINED )
                  {
                      ((ExcelCustomData)valueElem.customData).setFormatId( biffID );
                      return biffID;
                  }
                  break;
              }
              // without decimals handled like the default
          }

          default:
          {
              // Any other type, and type 4 with zero decimals, becomes an integer without symbol;
              // getExcelStandardFormat(0, ...) returns 3 with grouping and 1 without, so this
              // branch always returns here.
              nDecimals = 0;
              valueNameType = 0;
              biffID = getExcelStandardFormat( nDecimals, thousands );
              if( biffID != NOT_DEFINED )
              {
                  ((ExcelCustomData)valueElem.customData).setFormatId( biffID );
                  return biffID;
              }
              break;
          }

          // Percent: the symbol is forced to the bare sign with id 0 and position 3, so
          // setNumberPattern writes it after the number without quotes, since quotes are added
          // only for a nonzero id.
          case 5:
          {
              if( valueNameType != 1 )
              {
                  if( BaseUtils.isDebug() )
                      BaseUtils.debug( "percent relative position is not floating: corrected" );
                  valueNameType = 1;
              }
              valueName = REGULAR_PROCENT;
              namePos = 3;
              symbolTypeID = REGULAR_PROCENT_NAME_ID;
              break;
          }

          // With a renderer default currency, the renderer's symbol, fraction digits, position and
          // negative type replace the element's values, and the symbol type becomes 2. Example:
          // element decimals 0 with renderer digits 2 become 2, logged at debug level.
          case 6:
          {
              if( currencyFromUser != null && currencyFromUser.length() != 0 )
              {
                  valueNameType = 2;

                  if( valueName == null || !valueName.equals( currencyFromUser ) )
                  {
                      if( BaseUtils.isWarning() )
                          BaseUtils.warning( "currency in currency format differ from standard " + currencyFromUser );

                      valueName = currencyFromUser;
                  }

                  int decimalsForCurrency = xlsRenderer.getDefaultCurrencyFractionDigits();
                  if( nDecimals != decimalsForCurrency )
                  {
                      if( BaseUtils.isDebug() )
                          BaseUtils.debug( "number of decimal place=" + nDecimals
                              + " <> number of default currency fraction digits=" + decimalsForCurrency );
                      nDecimals = decimalsForCurrency;
                  }
                  namePos = xlsRenderer.getDefaultCurrencyPosition();
                  negativTypeID = xlsRenderer.getDefaultNegativeType();
                  break;
              }
              // Without a renderer default currency only an error is logged, and the element's own
              // currency settings read above are kept.
              BaseUtils.error( "default currency is not defined" );
              int fractionDigits = 2;
              break;
          }
        }

        boolean newCurrencyID = false;
        boolean unicodeFormat = false;

        // Any symbol makes the format unicode; without one the symbol id is -1, the value used by
        // the symbol-less predefined rows.
        if( valueNameType != 0 )
        {
            ObjectList biffvaluename = xlsRenderer.getBiff().getValueNames();
            if( symbolTypeID == NO_NAME_ID )
            {
                // Looks the symbol text up in the document's value-name list. A hit at position 0
                // becomes id 1, so a looked-up symbol never gets id 0, which setNumberPattern
                // writes unquoted and which type 5 sets directly.
                symbolTypeID = biffvaluename.indexOf( valueName );
                if( symbolTypeID == 0 )
                    symbolTypeID = 1;
            }

            // Unknown symbol text is appended and gets the old list size as id; no existing format
            // can refer to a fresh id, so the search below is skipped.
            if( symbolTypeID == NO_NAME_ID )
            {
                symbolTypeID = biffvaluename.size();
                biffvaluename.addElement( valueName );
                newCurrencyID = true;
            }
            unicodeFormat = true;
        }
        else
        {
            symbolTypeID = ExcelFormat.NO_NAME_ID;
        }

        // decimalSeparatorID
        int decimalSeparatorID1;

        // Id 0 selects the default decimal point; -1 means integers without a separator.
        if( nDecimals > 0 )
            decimalSeparatorID1 = DEFAULT_DEC_SEPARATOR_ID; // default decimal separator
        else
            decimalSeparatorID1 = ExcelFormat.NO_DEC_SEPARATOR_ID;

        //thousandSeparatorID
        int thousandSeparatorID1;
        if( thousands )
        {

            // With a magnitude the custom separator text must appear in the pattern, so it is
            // looked up in, or appended to, the document's thousands list and its index passed on;
            // e.g. a first '.' on a list of two entries gets id 2. Without a magnitude id 0 is
            // used and the pattern writes Excel's ',' grouping.
            if( magnitudeType1 != 0 )
            {
                List thousand_seplist = xlsRenderer.getBiff().getThousandSepList();

                thousandSeparatorID1 = thousand_seplist.indexOf( separator1000Buffer1 );
                if( thousandSeparatorID1 == NO_1000_SEPARATOR_ID )
                {
                    thousand_seplist.add( separator1000Buffer1 );
                    thousandSeparatorID1 = thousand_seplist.size() - 1;
                }
            }
            else
            {
                thousandSeparatorID1 = ExcelFormat.DEFAULT_1000_SEPARATOR_ID;
            }
        }
        else
            thousandSeparatorID1 = ExcelFormat.NO_1000_SEPARATOR_ID;

        int nullTypeID1;
        // Zero display: suppression wins and gives empty; otherwise "-" gives the minus code, "0"
        // the plain zero, and any other text or null, e.g. "n/a", the default, which writes zero
        // with the configured decimals.
        if( suppressIfZero1 )
        {
            nullTypeID1 = ExcelFormat.USEEMPTYASNULL;
        }
        else
        {
            if( zeroValueString != null )
            {
                if( zeroValueString.equals( "-" ) )
                {
                    nullTypeID1 = ExcelFormat.USEMINUSASNULL;
                }
                else
                {
                    if( zeroValueString.equals( "0" ) )
                    {
                        nullTypeID1 = ExcelFormat.USENULLASNULL;
                    }
                    else
                    {
                        nullTypeID1 = ExcelFormat.USENULLDEFAULT;
                    }
                }
            }
            else
            {
                nullTypeID1 = ExcelFormat.USENULLDEFAULT;
            }
        }

        //leading zero
        int leadingZeroID = ExcelFormat.NOLEADINGZERO;
        if( leadingZero1 )
        {
            leadingZeroID = ExcelFormat.USELEADINGZERO;
        }

        //numeral language
        int numeralLanguageID = getNumeralLanguageId( valueElem, xlsRenderer );

        // biffID is still NOT_DEFINED whenever the search is skipped, which sends a new symbol
        // straight to creation.
        if( !newCurrencyID )
            biffID = findNumberFormatId2( xlsRenderer.getBiff(), valueNameType, symbolTypeID, nDecimals,
                    decimalSeparatorID1, thousandSeparatorID1, negativTypeID, nullTypeID1, namePos, leadingZeroID,
                    numeralLanguageID, currency_separator, magnitudeType1 );
        // Stored both under this magnitude and as the general index; the general one marks the
        // element as visited for the first-visit test above.
        if( biffID >= 0 )
        {
            ((ExcelCustomData)valueElem.customData).setFormatId( magnitudeType1, biffID );
            ((ExcelCustomData)valueElem.customData).setFormatId( biffID );
            return biffID;
        }
        // Nothing matched: a new format is registered in the document and its index cached the
        // same way.
        biffID = createNumberFormatId2( xlsRenderer.getBiff(), valueNameType, symbolTypeID, nDecimals,
                decimalSeparatorID1, thousandSeparatorID1, negativTypeID, nullTypeID1, namePos, leadingZeroID,
                unicodeFormat, numeralLanguageID, currency_separator, magnitudeType1 );
        ((ExcelCustomData)valueElem.customData).setFormatId( magnitudeType1, biffID );
        ((ExcelCustomData)valueElem.customData).setFormatId( biffID );
        return biffID;
    }

    /**
     * Called only on an element's first visit. When none of the listed format properties carries a
     * formula it calls setExcelEstimateFormulas(false); if any does, the flag stays as
     * ExcelCustomData holds it. getNumberFormatId2 later checks isFormulasMustBeEvaluated to
     * decide whether its cached index may be reused.
     */
    private static void setFlagIfFormulasMustBeEvaluated( AbstractValueElement valueElement )
    {
        if( valueElement.getNumberFormatTypeFormula() != null || valueElement.getSuppressIfZeroFormula() != null
            || valueElement.getNegativeTypeFormula() != null || valueElement.getUseThousandsSeparatorFormula() != null
            || valueElement.getUseLeadingZeroFormula() != null || valueElement.getNDecimalPlacesFormula() != null
            || valueElement.getRoundingFormula() != null || valueElement.getRoundingModeFormula() != null
            || valueElement.getCurrencySymbolTypeFormula() != null
            || valueElement.getUseOneCurrencySymbolPerPageFormula() != null
            || valueElement.getCurrencyPositionFormula() != null
            || valueElement.getThousandsSeparatorSymbolFormula() != null
            || valueElement.getDecimalSeparatorSymbolFormula() != null
            || valueElement.getCurrencySymbolFormula() != null
            || valueElement.getAllowFieldClippingFormula() != null
            || valueElement.getReverseSignForDisplayFormula() != null
            || valueElement.getCurrencySeparatorFormula() != null )
        {
            return;
        }
        ((ExcelCustomData)valueElement.customData).setExcelEstimateFormulas( false );
    }

    /**
     * get excel pre-defined standard format ID
     * @param nDecimals   number of decimals
     * @param thousands   true: use thousand separator
     * @return the predefined format ID or NOT_DEFINED
     */
    private static int getExcelStandardFormat( int nDecimals, boolean thousands )
    {
        // Only 0 and 2 decimals have predefined counterparts: 0 gives 1, or 3 with grouping; 2
        // gives 2, or 4 with grouping; any other count yields NOT_DEFINED.
        int indexPredefinedNumericFormat = NOT_DEFINED;

        // be aware: excel pre-defined numeric formats are not 100 % equals to business objects numeric formats
        switch( nDecimals )
        {
          case 2:
          {
              if( thousands )
                  indexPredefinedNumericFormat = 4;
              else
                  indexPredefinedNumericFormat = 2;
              break;
          }
          case 0:
          {
              if( thousands )
                  indexPredefinedNumericFormat = 3;
              else
                  indexPredefinedNumericFormat = 1;
              break;
          }
          default:
          {
              break;
          }
        } // switch nDecimals

        return indexPredefinedNumericFormat;
    }

    /**
     * search a predefined or already created number format with the given parameters
     * @return  number format ID or NOT_DEFINED (-1)
     */
    private static int findNumberFormatId2( XLSBiffDoc biffDoc, int symbolTypeID1, int symbolID, int nDecimals,
            int decimalSeparatorID1, int thousandSeparatorID1, int negativTypeID, int nullTypeID1,
            int symbolPositionID, int leadingZeroID, int numeralLanguageID, String separator, int magnitudeType1 )
    {
        //think at the 1st 6 default number formats:

        if( numeralLanguageID == -1 && magnitudeType1 == 0 )
        {
            // ignore metric type for preformated excel formats
            for( int nFormatType = 0; nFormatType < BUILTIN_FORMAT_PARAMS.length; nFormatType++ )
            {
                // Row layout: predefined id, then symbol type, symbol id, decimals, decimal
                // separator id, thousands id, negative type, null type, symbol position and
                // leading zero. E.g. symbol type 2, id 1, 0 decimals, no separators, negative 1,
                // null 0, position 1 and leading zero 1 match the row returning 9.
                int[] BuiltinFormatParams1 = BUILTIN_FORMAT_PARAMS[nFormatType];
                // Besides the listed values, a row matches only when the currency separator is a
                // single blank; the table is not consulted at all when a numeral language is set
                // or a magnitude is used.
                if( BuiltinFormatParams1[1] == symbolTypeID1 && BuiltinFormatParams1[2] == symbolID
                    && BuiltinFormatParams1[3] == nDecimals && BuiltinFormatParams1[4] == decimalSeparatorID1
                    && BuiltinFormatParams1[5] == thousandSeparatorID1 && BuiltinFormatParams1[6] == negativTypeID
                    && BuiltinFormatParams1[7] == nullTypeID1 && BuiltinFormatParams1[8] == symbolPositionID
                    && BuiltinFormatParams1[9] == leadingZeroID && " ".equals( separator ) )
                {
                    return BuiltinFormatParams1[0];
                }
            }
        }
        // Then the formats created so far are scanned in list order and the first equal one wins,
        // so an equal earlier format is reused rather than duplicated.
        ObjectList formats = biffDoc.getFormats();

        for( int i = 0; i < formats.size(); i++ )
        {
            ExcelFormat xlsfp = (ExcelFormat)formats.elementAt( i );

            if( xlsfp.hasNumberFormat2( symbolTypeID1, symbolID, nDecimals, decimalSeparatorID1, thousandSeparatorID1,
                negativTypeID, nullTypeID1, symbolPositionID, leadingZeroID, numeralLanguageID, separator,
                magnitudeType1 ) )
            {
                return xlsfp.fidx;
            }
        }
        return NOT_DEFINED;
    }

    /**
     * @return true if this format define this type
     */
    private boolean hasNumberFormat2( int symbolTypeID, int _valueNameID, int nDecimals, int decimalSeparatorID1,
            int thousandSeparatorID1, int negativTypeID, int nullTypeID1, int symbolPositionID, int leadingZero1,
            int numeralLanguage1, String separator, int magnitudeType1 )
    {
        // All twelve settings must be equal, magnitude included; two null currency separators
        // count as equal, while null against a string does not match.
        if( this.formatTypeID == symbolTypeID && this.valueNameID == _valueNameID && this.numberDecimal == nDecimals
            && this.separatorDecimalID == decimalSeparatorID1 && this.magnitudeType == magnitudeType1
            && this.separator1000ID == thousandSeparatorID1 && this.negativeTypeID == negativTypeID
            && this.nullTypeID == nullTypeID1 && this.namePositionID == symbolPositionID
            && this.leadingZero == leadingZero1
            && this.numeralLanguage == numeralLanguage1
            && ((this.currencySeparator == null && separator == null) || (this.currencySeparator != null && this.currencySeparator
                .equals( separator ))) )
        {
            return true;
        }
        return false;
    }

    /**
     * create a new number format with the given parameters.
     * @param biffDoc   biffDocument
     * @return      the format index of the new format.
     */
    private static int createNumberFormatId2( XLSBiffDoc biffDoc, int symbolTypeID, int valueNameID, int nDecimals,
            int decimalSeparatorID1, int thousandSeparatorID1, int negativTypeID, int nullTypeID1,
            int symbolPositionID, int leadingZeroID, boolean newCurrency, int numeralLanguageID, String separator,
            int magnitudeType1 )
    {
        // The constructor already appends the format to the document's list, so it can be found
        // even though its pattern is built afterwards.
        ExcelFormat xlsfp = new ExcelFormat( biffDoc, symbolTypeID, valueNameID, nDecimals, decimalSeparatorID1,
                thousandSeparatorID1, negativTypeID, nullTypeID1, symbolPositionID, leadingZeroID, numeralLanguageID,
                separator, magnitudeType1 );

        // Must be set before setNumberPattern, which doubles the stored byte length for unicode
        // text.
        xlsfp.unicode = newCurrency;
        xlsfp.setNumberPattern( biffDoc );

        return xlsfp.fidx;
    }

    /**
     * Set the Format Pattern.
     *
     * the pattern describes 3 sections:
     * 1. pattern for positive numbers
     * 2. pattern for negative numbers
     * 3. pattern for zero
     */
    private void setNumberPattern( XLSBiffDoc biffDoc )
    {
        // Index 0 is the positive section, 1 the negative and 2 the zero section. The pPositive
        // builders collect the text before the digits plus the digits, the pNegative builders the
        // text after the digits; at the end each pair is joined and the sections are separated by
        // ';'.
        StringBuilder[] pPositiveNumberString = new StringBuilder[3];
        StringBuilder[] pNegativeNumberString = new StringBuilder[3];

        pPositiveNumberString[0] = new StringBuilder();
        pPositiveNumberString[1] = new StringBuilder();
        pPositiveNumberString[2] = new StringBuilder();

        pNegativeNumberString[0] = new StringBuilder();
        pNegativeNumberString[1] = new StringBuilder();
        pNegativeNumberString[2] = new StringBuilder();

        // pPositiveName2 pads the leading side and pPositiveName the trailing side of the
        // non-negative sections, so they line up with the sign or parentheses of the negative
        // section.
        String pPositiveName2 = "";
        String pPositiveName = "";

        // Star-blank is Excel's fill code that repeats a blank to fill the cell; it follows a
        // leading symbol only for symbol type 1.
        String pStar = "* ";

        boolean bCurrencyType = (this.formatTypeID == 1);

        String dezString = getDefaultSeparator();
        String neg = null;

        String posPreString = "";
        String posPostString = "";

        // Negative types: 1 leading minus, 2 trailing minus, 3 parentheses. For types 2 and 3 the
        // '_-' or '_)' codes reserve the width of the trailing sign in the other sections; types 1
        // and 3 add a leading pad only for symbol type 1.
        switch( this.negativeTypeID )
        {
          case 1:
          {
              posPreString = "-";
              if( bCurrencyType )
                  pPositiveName2 = "_-";
              break;
          }
          case 2:
          {
              posPostString = "-";
              pPositiveName = "_-";
              break;
          }
          case 3:
              posPreString = "(";
              posPostString = ")";

              if( bCurrencyType )
                  pPositiveName2 = "_(";

              pPositiveName = "_)";
              break;
          default:
              break;
        }

        // With a symbol type, its text comes from the document's value-name list at valueNameID,
        // and bDraw quotes it unless the id is 0.
        if( this.formatTypeID > 0 )
        {
            String valueName = (String)biffDoc.getValueNames().elementAt( this.valueNameID );

            boolean bDraw = valueNameID != 0;

            // Positions 0 and 1 put the symbol before the digits, 2 and 3 after them; the cases
            // differ in where the sign goes relative to the symbol.
            switch( this.namePositionID )
            {
              // Symbol first, then the star fill for type 1, then the sign: with negative type 3
              // the negative section begins "S"( for a symbol S.
              case 0:
              {
                  addCurrency( false, this.currencySeparator, pPositiveNumberString[0], valueName, false, bDraw );
                  addCurrency( false, this.currencySeparator, pPositiveNumberString[1], valueName, false, bDraw );
                  // The zero section gets no symbol when zero is shown empty; the later cases
                  // repeat this rule.
                  if( nullTypeID != ExcelFormat.USEEMPTYASNULL )
                  {
                      addCurrency( false, this.currencySeparator, pPositiveNumberString[2], valueName, false, bDraw );
                  }
                  if( bCurrencyType )
                  {
                      pPositiveNumberString[0].append( pStar );
                      pPositiveNumberString[1].append( pStar );
                      pPositiveNumberString[2].append( pStar );
                  }
                  switch( negativeTypeID )
                  {
                    case 1:
                        pPositiveNumberString[1].append( "-" );
                        break;
                    case 2:
                        pNegativeNumberString[0].append( pPositiveName );
                        pNegativeNumberString[1].append( posPostString );
                        pNegativeNumberString[2].append( pPositiveName );
                        break;
                    case 3:
                        pPositiveNumberString[1].append( posPreString );
                        pNegativeNumberString[0].append( pPositiveName );
                        pNegativeNumberString[1].append( posPostString );
                        pNegativeNumberString[2].append( pPositiveName );
                        break;
                    default:
                        break;
                  }
                  break;
              }

              // Sign or padding first, then the symbol and the star fill: with negative type 3 the
              // negative section begins ("S".
              case 1:
              {
                  switch( negativeTypeID )
                  {
                    case 1:
                        pPositiveNumberString[0].append( pPositiveName2 );
                        pPositiveNumberString[1].append( posPreString );
                        pPositiveNumberString[2].append( pPositiveName2 );
                        break;
                    case 2:
                        pNegativeNumberString[0].append( pPositiveName );
                        pNegativeNumberString[1].append( posPostString );
                        pNegativeNumberString[2].append( pPositiveName );
                        break;
                    case 3:
                        pPositiveNumberString[0].append( pPositiveName2 );
                        pPositiveNumberString[1].append( posPreString );
                        pPositiveNumberString[2].append( pPositiveName2 );
                        pNegativeNumberString[0].append( pPositiveName );
                        pNegativeNumberString[1].append( posPostString );
                        pNegativeNumberString[2].append( pPositiveName );
                        break;
                    default:
                        break;
                  }

                  addCurrency( false, this.currencySeparator, pPositiveNumberString[0], valueName, false, bDraw );
                  addCurrency( false, this.currencySeparator, pPositiveNumberString[1], valueName, false, bDraw );
                  if( nullTypeID != ExcelFormat.USEEMPTYASNULL )
                  {
                      addCurrency( false, this.currencySeparator, pPositiveNumberString[2], valueName, false, bDraw );
                  }
                  if( bCurrencyType )
                  {
                      pPositiveNumberString[0].append( pStar );
                      pPositiveNumberString[1].append( pStar );
                      pPositiveNumberString[2].append( pStar );
                  }
                  break;
              }

              // Sign suffix before the symbol: with negative type 3 negatives look like (0.00)"S".
              case 2:
              {
                  switch( negativeTypeID )
                  {
                    case 1:
                        pPositiveNumberString[1].append( "-" );
                        break;
                    case 2:
                        pNegativeNumberString[0].append( pPositiveName );
                        pNegativeNumberString[1].append( posPostString );
                        pNegativeNumberString[2].append( pPositiveName );
                        break;
                    case 3:
                        pPositiveNumberString[1].append( posPreString );
                        pNegativeNumberString[0].append( pPositiveName );
                        pNegativeNumberString[1].append( posPostString );
                        pNegativeNumberString[2].append( pPositiveName );
                        break;
                    default:
                        break;
                  }

                  // A blank before a trailing symbol is written only for the renderer's default
                  // currency id with RendererXLS.insertWhiteSpaceBeforeCurrency set, and only when
                  // no currency separator is given.
                  boolean bAddBlank = (valueNameID == biffDoc.xlsrenderer.defaultCurrencyID) && RendererXLS.insertWhiteSpaceBeforeCurrency;

                  addCurrency( true, this.currencySeparator, pNegativeNumberString[0], valueName, bAddBlank, bDraw );
                  addCurrency( true, this.currencySeparator, pNegativeNumberString[1], valueName, bAddBlank, bDraw );
                  if( nullTypeID != ExcelFormat.USEEMPTYASNULL )
                  {
                      addCurrency( true, this.currencySeparator, pNegativeNumberString[2], valueName, bAddBlank, bDraw );
                  }
                  break;
              }

              // Symbol before the sign suffix, so with negative type 3 the parenthesis closes
              // after it, as in (0.00"S"); type 5 percent formats take this path with an unquoted
              // %.
              case 3:
              {
                  boolean bAddBlank = (valueNameID == biffDoc.xlsrenderer.defaultCurrencyID) && RendererXLS.insertWhiteSpaceBeforeCurrency;

                  addCurrency( true, this.currencySeparator, pNegativeNumberString[0], valueName, bAddBlank, bDraw );
                  addCurrency( true, this.currencySeparator, pNegativeNumberString[1], valueName, bAddBlank, bDraw );
                  if( nullTypeID != ExcelFormat.USEEMPTYASNULL )
                  {
                      addCurrency( true, this.currencySeparator, pNegativeNumberString[2], valueName, bAddBlank, bDraw );
                  }

                  switch( negativeTypeID )
                  {
                    case 1:
                        pPositiveNumberString[1].append( "-" );
                        break;
                    case 2:
                        pNegativeNumberString[0].append( pPositiveName );
                        pNegativeNumberString[1].append( posPostString );
                        pNegativeNumberString[2].append( pPositiveName );
                        break;
                    case 3:
                        pPositiveNumberString[1].append( posPreString );
                        pNegativeNumberString[0].append( pPositiveName );
                        pNegativeNumberString[1].append( posPostString );
                        pNegativeNumberString[2].append( pPositiveName );
                        break;
                    default:
                        break;
                  }
                  break;
              }

              default:
                  break;
            }
        }
        else
        {
            // No symbol: only the sign. Example with negative type 3, default grouping, leading
            // zero, two decimals and default zero display gives #,##0.00_);(#,##0.00);0.00_).
            switch( this.negativeTypeID )
            {
              case 1:
                  pPositiveNumberString[1].append( "-" );
                  break;

              case 2:
                  pNegativeNumberString[0].append( pPositiveName );
                  pNegativeNumberString[1].append( posPostString );
                  pNegativeNumberString[2].append( pPositiveName );
                  break;

              case 3:
                  pPositiveNumberString[1].append( posPreString );
                  pNegativeNumberString[0].append( pPositiveName );
                  pNegativeNumberString[1].append( posPostString );
                  pNegativeNumberString[2].append( pPositiveName );
                  break;

              default:
                  break;
            }
        }

        // thousands grouping; with a magnitude the separator is written as escaped literal characters
        if( this.separator1000ID >= 0 )
        {

            // Magnitude 0 writes '#,##' into the positive and negative sections, Excel's own
            // grouping code.
            if( this.magnitudeType == 0 )
            {
                String biffSepFix = ",";
                for( int i = 0; i < 2; i++ )
                    pPositiveNumberString[i].append( '#' ).append( biffSepFix ).append( '#' ).append( '#' );
            }
            else
            {
                // With a magnitude, each of magnitudeType groups is written as '#', the separator
                // characters each escaped with a backslash, and '##'; e.g. magnitude 2 with
                // separator '.' gives #\.###\.## before the final digit. separator1000 is set by
                // the constructor whenever the id is not -1.
                for( int i = 0; i < 2; i++ )
                {
                    for( int kk = 0; kk < this.magnitudeType; kk++ )
                    {
                        pPositiveNumberString[i].append( '#' );

                        for( int ll = 0; ll < this.separator1000.length(); ll++ )
                        {
                            pPositiveNumberString[i].append( '\\' ).append( this.separator1000.charAt( ll ) );
                        }

                        pPositiveNumberString[i].append( '#' ).append( '#' );
                    }
                }
            }
        }

        // Last integer digit: '0' forces a leading zero, '#' lets the integer part stay empty.
        for( int i = 0; i < 2; i++ )
        {
            if( this.leadingZero == ExcelFormat.USELEADINGZERO )
            {
                pPositiveNumberString[i].append( '0' );
            }
            else
            {
                pPositiveNumberString[i].append( '#' );
            }
        }

        // Zero section: '#' for empty display, '0', '-', or by default the zero with its decimals.
        // Example: default display with 2 decimals gives .00 without a leading zero, 0.00 with
        // one, and 0 with no decimals.
        if( this.nullTypeID == ExcelFormat.USEEMPTYASNULL )
        {
            pPositiveNumberString[2].append( '#' );
        }
        else if( this.nullTypeID == ExcelFormat.USENULLASNULL )
        {
            pPositiveNumberString[2].append( '0' );
        }
        else if( this.nullTypeID == ExcelFormat.USENULLDEFAULT )
        {
            if( this.numberDecimal == 0 || this.leadingZero == ExcelFormat.USELEADINGZERO )
            {
                pPositiveNumberString[2].append( '0' );
            }

            if( this.numberDecimal > 0 )
            {
                pPositiveNumberString[2].append( '.' );
                for( int j = 0; j < this.numberDecimal; j++ )
                    pPositiveNumberString[2].append( '0' );
            }
        }
        else if( this.nullTypeID == ExcelFormat.USEMINUSASNULL )
        {
            pPositiveNumberString[2].append( '-' );
        }

        // Decimal digits for the positive and negative sections; the zero section got its own
        // above.
        if( this.numberDecimal > 0 )
        {
            for( int i = 0; i < 2; i++ )
            {
                dezString = ExcelFormat.DEFAULT_DEC_SEPARATOR;

                pPositiveNumberString[i].append( dezString );
                for( int j = 0; j < this.numberDecimal; j++ )
                    pPositiveNumberString[i].append( '0' );
            }
        }

        // Each section receives its trailing text; all three builders exist, so every suffix is
        // appended.
        for( int i = 0; i < 3; i++ )
        {
            if( pNegativeNumberString[i] != null )
            {
                pPositiveNumberString[i].append( pNegativeNumberString[i] );
            }
        }

        // Sections are joined as positive;negative;zero, with the zero section added only when it
        // has content.
        pPositiveNumberString[0].append( ';' ).append( pPositiveNumberString[1] );
        if( pPositiveNumberString[2].length() > 0 )
            pPositiveNumberString[0].append( ';' ).append( pPositiveNumberString[2] );

        this.formatString = pPositiveNumberString[0].toString();
        // Numeral language 1 prepends LANGUAGESTRING[1]; case 1 continues into default, which only
        // breaks.
        if( this.numeralLanguage != -1 )
        {
            String netLanguageString = "";
            switch( this.numeralLanguage )
            {
              case 1: //arabic
                  netLanguageString = LANGUAGESTRING[1];
              default:
                  break;
            }
            this.formatString = netLanguageString + this.formatString;
        }

        // Byte length of the text: two bytes per char for unicode formats.
        if( this.unicode )
            this.formatStringLen = this.formatString.length() * 2;
        else
            this.formatStringLen = this.formatString.length();
        // rec_len counts the 2-byte index, 1-byte length and 2-byte zero that doEntry writes, plus
        // the text.
        this.rec_len = 5 + this.formatStringLen;
    }

    /**
     * Date/time counterpart of getNumberFormatId2. It returns a predefined index, a locale-derived
     * index, an equal format already created, or a new one. Formula properties are evaluated only
     * when ExcelCustomData says they must be.
     */
    static int getDateFormatId( RendererXLS xlsRenderer, AbstractValueElement valueElem, int dataType )
    {

        int biffID;
        if( valueElem.customData == null )
            valueElem.customData = new ExcelCustomData();
        // On the first visit, the formula-free case switches estimating off. On later visits the
        // cached general index is returned unless formulas must be evaluated.
        if( ((ExcelCustomData)valueElem.customData).getFormatId() == ExcelFormat.NOT_DEFINED )
        {
            if( valueElem.getDateOrderFormula() == null && valueElem.getYearTypeFormula() == null
                && valueElem.getMonthTypeFormula() == null && valueElem.getDayTypeFormula() == null
                && valueElem.getDayOfWeekTypeFormula() == null && valueElem.getDateFormatTypeFormula() == null
                && valueElem.getDateEraTypeFormula() == null && valueElem.getDateCalendarTypeFormula() == null
                && valueElem.getDatePrefixSeparatorFormula() == null
                && valueElem.getDateFirstSeparatorFormula() == null
                && valueElem.getDateSecondSeparatorFormula() == null
                && valueElem.getDateSuffixSeparatorFormula() == null
                && valueElem.getDateTimeSeparatorFormula() == null
                && valueElem.getDayOfWeekSeparatorFormula() == null
                && valueElem.getDayOfWeekPositionFormula() == null
                && valueElem.getDayOfWeekEnclosureFormula() == null && valueElem.getAmPmOrderFormula() == null
                && valueElem.getTimeBaseFormula() == null && valueElem.getDayOfWeekEnclosureFormula() == null
                && valueElem.getHourTypeFormula() == null && valueElem.getMinuteTypeFormula() == null
                && valueElem.getSecondTypeFormula() == null && valueElem.getHourMinuteSeparatorFormula() == null
                && valueElem.getMinuteSecondSeparatorFormula() == null )
            {
                ((ExcelCustomData)valueElem.customData).setExcelEstimateFormulas( false );
            }
        }
        else if( !((ExcelCustomData)valueElem.customData).isFormulasMustBeEvaluated() )
        {
            return ((ExcelCustomData)valueElem.customData).getFormatId();
        }

        // without a custom date or time format a predefined excel format is used
        boolean bNoCustom = valueElem.getDateFormatType() != 2 && valueElem.getTimeFormatType() != 2;

        // Static values are read first; they are replaced by formula results below when the
        // element's formulas must be evaluated.
        int dateOrder1 = valueElem.getDateOrder();
        int yearType1 = valueElem.getYearType();
        int monthType1 = valueElem.getMonthType();
        int dayType1 = valueElem.getDayType();
        int dayOfWeekType1 = valueElem.getDayOfWeekType();
        int formatTypeIDqq = valueElem.getDateFormatType();
        String pDateSeparator = valueElem.getDatePrefixSeparator(); //prefix separator
        String pDateSeparator1 = valueElem.getDateFirstSeparator(); //first separator
        String pDateSeparator2 = valueElem.getDateSecondSeparator(); //second separator
        String pDateSeparator3 = valueElem.getDateSuffixSeparator(); //separator after date
        String pDaySeparator4 = valueElem.getDayOfWeekSeparator(); //separator between date and day of week
        valueElem.getDayOfWeekPosition();
        int _dayOfWeekEnclosure = valueElem.getDayOfWeekEnclosure();

        //time
        String[] pTimeString = new String[2];

        int dateTimeOrder;
        // Data type 9 forces the date-only order 2 and 10 the time-only order 3; other types take
        // the element's configured order.
        switch( dataType )
        {
          case 9:
          {
              dateTimeOrder = 2;
              break;
          }
          case 10:
          {
              dateTimeOrder = 3;
              break;
          }
          default:
          {
              dateTimeOrder = ValuePropertiesUtils.evalDateTimeOrder( valueElem );
              break;
          }
        }

        // AM/PM strings from the element, compared later by hasTimeFormat.
        pTimeString[0] = valueElem.getAmString();
        pTimeString[1] = valueElem.getPmString();

        int time_base1 = valueElem.getTimeBase();
        int am_pm_order1 = valueElem.getAmPmOrder();
        int hour_type1 = valueElem.getHourType();
        int minute_type1 = valueElem.getMinuteType();
        int second_type1 = valueElem.getSecondType();
        // Entries: date-time separator, hour-minute, minute-second.
        String[] time_separators1 = new String[3];
        time_separators1[0] = valueElem.getDateTimeSeparator();
        time_separators1[1] = valueElem.getHourMinuteSeparator();
        time_separators1[2] = valueElem.getMinuteSecondSeparator();
        // Any entry containing ')' or ';' is replaced by ':' from DEFAULT_TIME_SEPARATORS.
        checkDateTimeSeparators( time_separators1, false );

        int dayOfWeekPosition1 = valueElem.getDayOfWeekPosition();

        if( ((ExcelCustomData)valueElem.customData).isFormulasMustBeEvaluated() )
        {
            dateOrder1 = PropertiesUtils.evalIntegerProperty( valueElem.getDateOrderFormula(), valueElem.getDateOrder(),
                valueElem.field );
            yearType1 = PropertiesUtils.evalIntegerProperty( valueElem.getYearTypeFormula(), valueElem.getYearType(),
                valueElem.field );
            monthType1 = PropertiesUtils.evalIntegerProperty( valueElem.getMonthTypeFormula(),
                valueElem.getMonthType(), valueElem.field );
            dayType1 = PropertiesUtils.evalIntegerProperty( valueElem.getDayTypeFormula(), valueElem.getDayType(),
                valueElem.field );
            dayOfWeekType1 = PropertiesUtils.evalIntegerProperty( valueElem.getDayOfWeekTypeFormula(), valueElem
                .getDayOfWeekType(), valueElem.field );
            formatTypeIDqq = PropertiesUtils.evalIntegerProperty( valueElem.getDateFormatTypeFormula(), valueElem
                .getDateFormatType(), valueElem.field );
            pDateSeparator = PropertiesUtils.evalStringProperty( valueElem.getDatePrefixSeparatorFormula(), valueElem
                .getDatePrefixSeparator(), valueElem.field );
            pDateSeparator1 = PropertiesUtils.evalStringProperty( valueElem.getDateFirstSeparatorFormula(), valueElem
                .getDateFirstSeparator(), valueElem.field );
            pDateSeparator2 = PropertiesUtils.evalStringProperty( valueElem.getDateSecondSeparatorFormula(), valueElem
                .getDateSecondSeparator(), valueElem.field );
            pDateSeparator3 = PropertiesUtils.evalStringProperty( valueElem.getDateSuffixSeparatorFormula(), valueElem
                .getDateSuffixSeparator(), valueElem.field );
            pDaySeparator4 = PropertiesUtils.evalStringProperty( valueElem.getDayOfWeekSeparatorFormula(), valueElem
                .getDayOfWeekSeparator(), valueElem.field );
            dayOfWeekPosition1 = PropertiesUtils.evalIntegerProperty( valueElem.getDayOfWeekPositionFormula(), valueElem
                .getDayOfWeekPosition(), valueElem.field );
            _dayOfWeekEnclosure = PropertiesUtils.evalIntegerProperty( valueElem.getDayOfWeekEnclosureFormula(),
                valueElem.getDayOfWeekEnclosure(), valueElem.field );
            am_pm_order1 = PropertiesUtils.evalIntegerProperty( valueElem.getAmPmOrderFormula(),
                valueElem.getAmPmOrder(), valueElem.field );
            time_base1 = PropertiesUtils.evalIntegerProperty( valueElem.getTimeBaseFormula(), valueElem.getTimeBase(),
                valueElem.field );
            hour_type1 = PropertiesUtils.evalIntegerProperty( valueElem.getHourTypeFormula(), valueElem.getHourType(),
                valueElem.field );
            minute_type1 = PropertiesUtils.evalIntegerProperty( valueElem.getMinuteTypeFormula(),
                valueElem.getMinuteType(), valueElem.field );
            second_type1 = PropertiesUtils.evalIntegerProperty( valueElem.getSecondTypeFormula(),
                valueElem.getSecondType(), valueElem.field );
            time_separators1[0] = PropertiesUtils.evalStringProperty( valueElem.getDateTimeSeparatorFormula(), valueElem
                .getDateTimeSeparator(), valueElem.field );
            time_separators1[1] = PropertiesUtils.evalStringProperty( valueElem.getHourMinuteSeparatorFormula(),
                valueElem.getHourMinuteSeparator(), valueElem.field );
            time_separators1[2] = PropertiesUtils.evalStringProperty( valueElem.getMinuteSecondSeparatorFormula(),
                valueElem.getMinuteSecondSeparator(), valueElem.field );
        }

        // Hour-minute and minute-second separators other than ':' get a backslash so they appear
        // literally, e.g. '.' becomes \.; the date-time separator at index 0 is not escaped.
        for( int i = 1; i < 3; i++ )
        {
            if( !":".equals( time_separators1[i] ) )
                time_separators1[i] = "\\" + time_separators1[i];
        }

        // When neither the date nor the time format type is 2, no custom string is built and the
        // method returns here. Date format type 0 picks a locale-derived or predefined index, and
        // any other type a fixed predefined one.
        if( bNoCustom )
        {
            switch( formatTypeIDqq )
            {
              case 0:
              {
                  int lang;

                  switch( dataType )
                  {
                    case 9:
                    {
                        // The locale-derived date-only index is computed once and kept in slot 0
                        // of the renderer's array; a NOT_DEFINED result stays negative and is
                        // recomputed on the next call.
                        if( xlsRenderer.getDefaultLANGid()[0] < 0 )
                            xlsRenderer.getDefaultLANGid()[0] = getLocalDateLangId( xlsRenderer, 2 );
                        lang = xlsRenderer.getDefaultLANGid()[0];
                        break;
                    }
                    case 10:
                    {
                        // For time only, type 0 picks 19 when the locale uses AM/PM and 21
                        // otherwise, the same pair as the branch below.
                        lang = isAMPM( xlsRenderer ) ? 19 : 21;
                        break;
                    }
                    // Date-time indices are kept in slot 1; the first one computed, with that
                    // element's date-time order, is reused by later calls.
                    case 15:
                    {
                        if( xlsRenderer.getDefaultLANGid()[1] < 0 )
                            xlsRenderer.getDefaultLANGid()[1] = getLocalDateLangId( xlsRenderer, dateTimeOrder );
                        lang = xlsRenderer.getDefaultLANGid()[1];
                        break;
                    }
                    default:
                    {
                        BaseUtils.info( "unknown data type " + dataType );
                        if( xlsRenderer.getDefaultLANGid()[0] < 0 )
                            xlsRenderer.getDefaultLANGid()[0] = getLocalDateLangId( xlsRenderer, 2 );
                        lang = xlsRenderer.getDefaultLANGid()[0];
                        break;
                    }
                  }
                  return lang;
              }

              // Any other date format type uses fixed predefined indices by data type; for type 15
              // the date-time order selects 14 for order 2, 20 for 3 and 22 otherwise.
              default:
              {
                  switch( dataType )
                  {
                    case 9:
                        return 14;

                    case 10:
                        return isAMPM( xlsRenderer ) ? 19 : 21;

                    case 15:
                    {
                        switch( dateTimeOrder )
                        {
                          case 2:
                              return 14;

                          case 3:
                              return 20;

                          default:
                              return 22;
                        }
                    }

                    default:
                    {
                        BaseUtils.info( "Unknown short type " + dataType );
                        return 14;
                    }
                  }
              }
            }
        }

        // Entries follow the dateSeparator layout: prefix, first, second, suffix, weekday
        // separator.
        String[] pDateString = new String[5];

        pDateString[0] = pDateSeparator; //prefix separator
        pDateString[1] = pDateSeparator1; //first separator
        pDateString[2] = pDateSeparator2; //second separator
        pDateString[3] = pDateSeparator3; //separator after date
        pDateString[4] = pDaySeparator4; //separator between date and day of week

        // Entries containing ')' or ';' fall back by index to " ", "-", "-", " ", " ".
        checkDateTimeSeparators( pDateString, true );

        //numeral language
        int numeralLanguageID = getNumeralLanguageId( valueElem, xlsRenderer );

        // Existing formats are searched first; only a match is cached in customData here.
        biffID = findDateFormatId( xlsRenderer.getBiff(), dateOrder1, yearType1, monthType1, dayType1, dayOfWeekType1,
            pDateString, dayOfWeekPosition1, _dayOfWeekEnclosure, dateTimeOrder, time_base1, hour_type1, minute_type1,
            second_type1, time_separators1, pTimeString, am_pm_order1, numeralLanguageID );

        if( biffID >= 0 )
        {
            ((ExcelCustomData)valueElem.customData).setFormatId( biffID );
            return biffID;
        }

        // The new index is returned without being cached, so the element's next call searches
        // again and finds and caches this format if its parameters are unchanged.
        biffID = createDateFormatId( xlsRenderer.getBiff(), dateOrder1, yearType1, monthType1, dayType1, dayOfWeekType1,
            pDateString, dayOfWeekPosition1, _dayOfWeekEnclosure, dateTimeOrder, time_base1, hour_type1, minute_type1,
            second_type1, time_separators1, pTimeString, am_pm_order1, numeralLanguageID );

        return biffID;
    }

    /**
     * search an already created date/time format with the given parameters
     * @return the format index or NOT_DEFINED
     */
    private static int findDateFormatId( XLSBiffDoc biffDoc, int dateOrder1, int yearType1, int monthType1,
            int dayType1, int dayOfWeekType1, String[] date_separators1, int dayOfWeekPosition,
            int day_of_week_enclosure, int date_time_order1, int time_base1, int hour_type1, int minute_type1,
            int second_type1, String[] time_separators1, String[] am_pm_strings, int am_pm_order,
            int numeralLanguageID )
    {
        ExcelFormat xlsfp;
        ObjectList formats = biffDoc.getFormats();
        // Only formats with the same date_time_order are examined; number formats keep order 0 and
        // no date separators, so hasDateFormat rejects them.
        for( int i = 0; i < formats.size(); i++ )
        {
            xlsfp = (ExcelFormat)formats.elementAt( i );

            if( xlsfp.date_time_order == date_time_order1 )
            {
                switch( date_time_order1 )
                {
                  case 0:
                  case 1:
                  case 2:
                      // Orders 0 to 2 need an equal date part. A date-only order returns at once,
                      // while orders 0 and 1 continue into case 3 to need an equal time part as
                      // well. Order 3 compares only the time part.
                      if( !xlsfp.hasDateFormat( dateOrder1, yearType1, monthType1, dayType1, dayOfWeekType1,
                          date_separators1, dayOfWeekPosition, day_of_week_enclosure, numeralLanguageID ) )
                          continue;

                      // date only
                      if( date_time_order1 == 2 )
                          return xlsfp.fidx;
                      // date and time: the time part must match too
                  case 3:
                      if( xlsfp.hasTimeFormat( date_time_order1, time_base1, hour_type1, minute_type1, second_type1,
                          time_separators1, am_pm_strings, am_pm_order, numeralLanguageID ) )
                          return xlsfp.fidx;
                      break;

                  default:
                      continue;
                } //second switch
            }
        } //for
        return NOT_DEFINED;
    } //findDateFormatId

    /**
     * @return true if the date part of this format equals the given parameters
     */
    private boolean hasDateFormat( int dateOrder1, int yearType1, int monthType1, int dayType1, int dayOfWeekType1,
            String[] _dateSeparator, int dayOfWeekPosition, int day_of_week_enclosure, int numeralLanguageID )
    {
        // Both separator arrays must be non-null with exactly five entries and match entry by
        // entry, along with every layout field and the numeral language.
        if( (this.dateOrder == dateOrder1) && (this.yearType == yearType1) && (this.monthType == monthType1)
            && (this.dayType == dayType1) && (this.dayOfWeekType == dayOfWeekType1)
            && (this.dayOfWeekPosition == dayOfWeekPosition) && (this.dayOfWeekEnclosure == day_of_week_enclosure)
            && _dateSeparator != null && this.dateSeparator != null && this.dateSeparator.length == 5
            && _dateSeparator.length == 5 && this.dateSeparator[0].equals( _dateSeparator[0] )
            && this.dateSeparator[1].equals( _dateSeparator[1] ) && this.dateSeparator[2].equals( _dateSeparator[2] )
            && this.dateSeparator[3].equals( _dateSeparator[3] ) && this.dateSeparator[4].equals( _dateSeparator[4] )
            && this.numeralLanguage == numeralLanguageID )

        {
            return true;
        }
        return false;
    }

    /**
     * compare time format information and return true if it is equal, otherwise false.
     *
     * @param date_time_order1 the date time order
     * @param time_base1 the time base
     * @param hour_type1 the hour type
     * @param minute_type1 the minute type
     * @param second_type1 the second type
     * @param time_separators1 the time separators
     * @param am_pm_strings the am/pm strings
     * @param am_pm_order1 the am/pm order
     * @param numeralLanguageID the numeral language
     * @return is the time format equal to the given format
     */
    private boolean hasTimeFormat( int date_time_order1, int time_base1, int hour_type1, int minute_type1,
            int second_type1, String[] time_separators1, String[] am_pm_strings, int am_pm_order1, int numeralLanguageID )
    {
        // Fields and array lengths are checked first, then the time separators and AM/PM strings
        // entry by entry, and last the numeral language.
        if( (this.date_time_order == date_time_order1) && (this.time_base == time_base1)
            && (this.hour_type == hour_type1) && (this.minute_type == minute_type1)
            && (this.second_type == second_type1) && (this.am_pm_order == am_pm_order1) && this.time_separators != null
            && time_separators1 != null && this.time_separators.length == time_separators1.length
            && this.am_pm_strings != null && am_pm_strings != null
            && this.am_pm_strings.length == am_pm_strings.length )

        {
            for( int i = 0; i < this.time_separators.length; i++ )
            {
                if( !this.time_separators[i].equals( time_separators1[i] ) )
                    return false;
            }

            for( int i = 0; i < this.am_pm_strings.length; i++ )
            {
                if( !this.am_pm_strings[i].equals( am_pm_strings[i] ) )
                    return false;
            }

            if( this.numeralLanguage != numeralLanguageID )
            {
                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * create a date format with the given parameters and add it to the formats of the document
     *
     * @param doc                   the document
     * @return the new fidx
     */
    private static int createDateFormatId( XLSBiffDoc doc, int dateOrder, int yearType, int monthType, int dayType,
            int dayOfWeekType, String[] date_separators, int day_of_week_position, int day_of_week_enclosure,
            int date_time_order, int time_base, int hour_type, int minute_type, int second_type,
            String[] time_separators, String[] am_pm_strings, int am_pm_order, int numeralLanguageID )
    {
        // Registers the new format in the document before its string exists; the string and
        // lengths are set below.
        ExcelFormat xlsfp = new ExcelFormat( doc, dateOrder, yearType, monthType, dayType, dayOfWeekType,
                date_separators, day_of_week_position, day_of_week_enclosure, date_time_order, time_base, hour_type,
                minute_type, second_type, time_separators, am_pm_strings, am_pm_order, numeralLanguageID );

        StringBuilder datestring = null;
        StringBuilder dateTimestring = null;
        StringBuilder timestring = null;

        // Date-only and time-only use one builder each. Combined orders build both, with AM/PM
        // placed after the time, and join them with time_separators[0]: order 0 puts the date
        // first, any other order the time first.
        switch( date_time_order )
        {
          case 2: // date only
              datestring = createDateFormatString( dateOrder, yearType, monthType, dayType, dayOfWeekType,
                  date_separators, day_of_week_position, day_of_week_enclosure );
              dateTimestring = datestring;
              break;

          case 3: // time only
              timestring = createTimeFormatString( time_base, hour_type, minute_type, second_type, time_separators,
                  am_pm_strings, am_pm_order );
              dateTimestring = timestring;
              break;

          default:
          {
              datestring = createDateFormatString( dateOrder, yearType, monthType, dayType, dayOfWeekType,
                  date_separators, day_of_week_position, day_of_week_enclosure );
              timestring = createTimeFormatString( time_base, hour_type, minute_type, second_type, time_separators,
                  null, 1 );

              // Example: date dd\/mm\/yyyy, separator " " and time hh:mm give dd\/mm\/yyyy hh:mm
              // for order 0.
              if( date_time_order == 0 )
                  dateTimestring = datestring.append( time_separators[0] ).append( timestring );
              else
                  dateTimestring = timestring.append( time_separators[0] ).append( datestring );

              break;
          }
        }

        String netLanguageString = "";
        // Numeral language 1 prepends LANGUAGESTRING[1]; other ids prepend an empty string.
        if( numeralLanguageID != -1 )
        {
            switch( numeralLanguageID )
            {
              case 1:
                  netLanguageString = LANGUAGESTRING[1];
              default:
                  break;
            }
            dateTimestring = new StringBuilder().append(netLanguageString).append(dateTimestring);
        }
        xlsfp.formatString = dateTimestring.toString();
        for( int i = 0; i < xlsfp.formatString.length(); i++ )
        {
            if( xlsfp.formatString.charAt( i ) > 0xFF )
            {
                xlsfp.unicode = true;
            }
        }

        // The date format is written as unicode only if a character lies outside the single-byte
        // range; otherwise the byte length is the character count.
        if( xlsfp.unicode )
        {
            xlsfp.formatStringLen = xlsfp.formatString.length() * 2;

        }
        else
        {
            xlsfp.formatStringLen = xlsfp.formatString.length();
        }
        xlsfp.rec_len = 5 + xlsfp.formatStringLen;

        return xlsfp.fidx;
    }

    /**
     * Builds the date part of a format string. Parts are placed by dateOrder and joined with the
     * separator that follows the previous present part. A weekday goes in front, followed by
     * separator 4 and the prefix, or behind, after the suffix and separator 4. Example: order 1
     * with dd, mm, yyyy, separators "", "/", "/", "", "" and no weekday gives dd\/mm\/yyyy.
     */
    private static StringBuilder createDateFormatString( int dateOrder, int yearType, int monthType, int dayType,
            int dayOfWeekType, String[] date_separators, int dayOfWeekPosition, int day_of_week_enclosure )
    {
        StringBuilder res_date_d_st = new StringBuilder();
        StringBuilder res_date_m_st = new StringBuilder();
        StringBuilder res_date_y_st = new StringBuilder();
        StringBuilder mainDateTimeString = new StringBuilder();
        StringBuilder day_of_week_suffix = new StringBuilder();
        String enclosure_prefix, enclosure_suffix;
        switch( dayType )
        {
          case 0:
              res_date_d_st.append( 'd' );
              break;

          case 1:
              res_date_d_st.append( 'd' ).append( 'd' );
              break;

          case 2:
              break;
          default:
              res_date_d_st.append( 'd' ).append( 'd' );
              BaseUtils.info( "day type not defined" );
              break;
        } // switch(dayType)

        switch( monthType )
        {
          case 0:
              res_date_m_st.append( 'm' );
              break;

          case 1:
              res_date_m_st.append( 'm' ).append( 'm' );
              break;

          case 2:
              res_date_m_st.append( 'm' ).append( 'm' ).append( 'm' );
              break;

          case 3:
              res_date_m_st.append( 'm' ).append( 'm' ).append( 'm' ).append( 'm' );
              break;
          case 4:
              break;
          default:
              res_date_m_st.append( 'm' ).append( 'm' );
              BaseUtils.info( "month type not defined" );
              break;
        } // switch(monthType)

        switch( yearType )
        {
          case 0:
              res_date_y_st.append( 'y' ).append( 'y' );
              break;

          case 1:
              res_date_y_st.append( 'y' ).append( 'y' ).append( 'y' ).append( 'y' );
              break;

          case 2:
              break;
          default:
              res_date_y_st.append( 'y' ).append( 'y' );
              BaseUtils.info( "year type not defined" );
              break;
        } // switch(yearType)

        // Square brackets are escaped because a bracketed part has its own meaning in Excel format
        // codes.
        switch( day_of_week_enclosure )
        {
          case 1:
          {
              enclosure_prefix = "(";
              enclosure_suffix = ")";
              break;

          }

          case 2:
          {
              enclosure_prefix = "<";
              enclosure_suffix = ">";
              break;
          }

          case 3:
          {
              enclosure_prefix = "\\[";
              enclosure_suffix = "\\]";
              break;
          }

          default:
          {
              enclosure_prefix = "";
              enclosure_suffix = "";
              break;
          }
        }

        // The suffix text always starts with the date suffix separator, so the suffix is written
        // even without a weekday.
        appendSeparator( day_of_week_suffix, date_separators[3] );

        switch( dayOfWeekType )
        {
          case 0: // abbreviated name
              switch( dayOfWeekPosition )
              {
                case 1: // after date
                {
                    appendSeparator( day_of_week_suffix, date_separators[4] );
                    day_of_week_suffix.append( enclosure_prefix ).append( "ddd" ).append( enclosure_suffix );
                    break;
                }

                default: // before date
                {
                    mainDateTimeString.append( enclosure_prefix ).append( "ddd" ).append( enclosure_suffix );
                    appendSeparator( mainDateTimeString, date_separators[4] );
                    break;
                }
              }
              break;

          case 1: // full name
              switch( dayOfWeekPosition )
              {
                case 1: // after date
                {
                    appendSeparator( day_of_week_suffix, date_separators[4] );
                    day_of_week_suffix.append( enclosure_prefix ).append( "dddd" ).append( enclosure_suffix );
                    break;
                }
                default: // before date
                {
                    mainDateTimeString.append( enclosure_prefix ).append( "dddd" ).append( enclosure_suffix );
                    appendSeparator( mainDateTimeString, date_separators[4] );
                    break;
                }
              }
              break;

          default:
              break;
        } // switch(dayOfWeekType)

        // The prefix separator comes after a leading weekday and before the first date part.
        appendSeparator( mainDateTimeString, date_separators[0] );
        StringBuilder[] date_string = new StringBuilder[3];

        switch( dateOrder )
        {
          case 0:
              date_string[0] = res_date_y_st;
              date_string[1] = res_date_m_st;
              date_string[2] = res_date_d_st;
              break;

          case 1:
              date_string[2] = res_date_y_st;
              date_string[1] = res_date_m_st;
              date_string[0] = res_date_d_st;
              break;

          case 2:
              date_string[2] = res_date_y_st;
              date_string[0] = res_date_m_st;
              date_string[1] = res_date_d_st;
              break;

          default:
              BaseUtils.info( "date order not defined" );
              date_string[2] = res_date_y_st;
              date_string[1] = res_date_m_st;
              date_string[0] = res_date_d_st;
              break;
        }

        // last_position is the index of the separator to use before the next present part; e.g.
        // day-month-year with no month puts separator 1, not 2, between dd and yyyy.
        int last_position = -1;
        for( int i = 0; i < 3; i++ )
        {
            if( date_string[i].length() > 0 )
            {
                if( last_position != -1 )
                {
                    appendSeparator( mainDateTimeString, date_separators[last_position] );
                }
                mainDateTimeString.append( date_string[i] );

                last_position = i + 1;
            }
        }

        // keep a day part and a following day of week apart
        if( mainDateTimeString != null && day_of_week_suffix != null && mainDateTimeString.length() > 0
            && day_of_week_suffix.length() > 0
            && 'd' == mainDateTimeString.charAt( mainDateTimeString.length() - 1 )
            && 'd' == day_of_week_suffix.charAt( 0 ) )
        {
            // A trailing day code directly followed by a weekday code would merge into one longer
            // code, e.g. dd plus ddd into ddddd, so a blank keeps them apart.
            mainDateTimeString.append( ' ' );
        }
        mainDateTimeString.append( day_of_week_suffix );

        return mainDateTimeString;
    } //createDateFormatString

    /**
     * create a time format string
     *
     * @param time_base 0: twelve hour clock with AM/PM
     * @param hour_type the hour type
     * @param minute_type the minute type
     * @param second_type the second type
     * @param time_separators the time separators
     * @param am_pm_strings the am/pm strings
     * @param am_pm_order 1: AM/PM after the time, otherwise before
     * @return stringbuilder with time format string
     */
    private static StringBuilder createTimeFormatString( int time_base, int hour_type, int minute_type, int second_type,
            String[] time_separators, String[] am_pm_strings, int am_pm_order )
    {
        // Builds hour, minute and second codes with their separators, then adds AM/PM when
        // time_base is 0. Example: hour 0, minute 0, second 1, ':' separators, base 0 and order 1
        // give hh:mm:s AM/PM.
        StringBuilder mainDateTimeString = new StringBuilder();
        // True once a part has been written, so the next part gets its separator; with no minute,
        // seconds still follow the hour after separator 2.
        boolean time_separator_added = false;

        switch( hour_type )
        {
          case 0:
              mainDateTimeString.append( "hh" );
              time_separator_added = true;
              break;

          case 1:
              mainDateTimeString.append( "h" );
              time_separator_added = true;
              break;

          default:
              break;
        } // switch(hour_type)

        // Without an hour, minutes start the string and only set the flag, so seconds still get
        // their separator.
        switch( minute_type )
        {
          case 0:
              if( time_separator_added )
                  mainDateTimeString.append( time_separators[1] );
              else
                  time_separator_added = true;
              mainDateTimeString.append( "mm" );
              break;

          case 1:
              if( time_separator_added )
                  mainDateTimeString.append( time_separators[1] );
              else
                  time_separator_added = true;
              mainDateTimeString.append( "m" );
              break;

          default:
              break;
        } // switch(minute_type)

        switch( second_type )
        {
          case 0:
              if( time_separator_added )
                  mainDateTimeString.append( time_separators[2] );
              mainDateTimeString.append( "ss" );
              break;

          case 1:
              if( time_separator_added )
                  mainDateTimeString.append( time_separators[2] );
              mainDateTimeString.append( "s" );
              break;

          default:
              break;
        } // switch( second_type )

        // The AM/PM code goes after the time with a blank for order 1, and in front of it with a
        // blank otherwise.
        if( time_base == 0 )
        {
            if( am_pm_order == 1 )
                mainDateTimeString.append( " " ).append( "AM/PM" );
            else
                mainDateTimeString = new StringBuilder().append("AM/PM ").append(mainDateTimeString);
        }
        return mainDateTimeString;
    } // createTimeFormatString

    /**
     * count the repetitions of a char starting at the given position
     * @param pattern  the pattern
     * @param ch the char
     * @param posdef the start position
     * @return the count
     */
    private static int getCharCount( String pattern, char ch, int posdef )
    {
        // Counts how often ch repeats from posdef; 0 when posdef is at the end or the char there
        // differs. E.g. "yyyy-MM" with 'y' from 0 gives 4.
        int count = 0;
        for( int i = posdef; i < pattern.length() && pattern.charAt( i ) == ch; i++ )
        {
            count++;
        }
        return count;
    } // getCharCount

    /**
     * Standard SimpleDateFormat pattern letters in DateFormatSymbols order; the *_ID constants
     * below index into this order and into the locale's localPatternChars. charId uses this array
     * only to log where the locale's letter differs.
     */
    static char[] patternSymbols = new char[]{ 'G', // era designator (from Locale data)
            'y', // year
            'M', // month in year (context sensitive)
            'd', // day in month
            'k', // hour in day (1-24)
            'H', // hour in day (0-23)
            'm', // minute in hour
            's', // second in minute
            'S', // millisecond
            'E', // day in week
            'D', // day in year
            'F', // day of week in month
            'w', // week in year
            'W', // week in month
            'a', // a.m./p.m. marker
            'h', // hour in am/pm (1-12)
            'K', // hour in am/pm (0-11)
            'z'  // time zone
    };

    /**
     * Indices into the letter order above: 1 y, 2 M, 3 d, 4 k and 5 H (24-hour clock), 6 m, 7 s, 9
     * E, 15 h and 16 K (12-hour clock); getLocalDateLangId maps the two clock pairs to time_base 1
     * and 0.
     */
    private final static int YEAR_ID = 1;

    private final static int MONTH_ID = 2;

    private final static int DAY_ID = 3;

    private final static int HOUR24_ID = 4;

    private final static int HOUR23_ID = 5;

    private final static int MINUTE_ID = 6;

    private final static int SECOND_ID = 7;

    private final static int DAYINWEEK_ID = 9;

    private final static int HOURINDAY_ID = 15;

    private final static int HOURINAM_PM_ID = 16;

    /**
     * return the position of the local pattern char of the desired symbol in the pattern
     */
    private static int charId( int position ) throws ParseException
    {
        // Needs setNetPattern to have run. It takes the locale's letter at that index and returns
        // its first position in netPattern, or -1 if the pattern lacks it; an index beyond
        // localPatternChars throws ParseException.
        if( position < localPatternChars.length() )
        {
            char loch = localPatternChars.charAt( position );

            int id = netPattern.indexOf( loch );

            if( loch != patternSymbols[position] )
                BaseUtils.info( "pattern char mapping " + loch + " : " + patternSymbols[position] );

            return id;

        }
        else
        {
            throw new ParseException( localPatternChars, position );
        }

    }

    /**
     * Cached result of isAMPM; initFormat resets it together with is_am_pm_set.
     */
    private static boolean is_am_pm = false;

    private static boolean is_am_pm_set = false;

    private static final char esc_char = '\''; // escape char in Patterns

    /**
     * Decides once per reset whether the locale pattern uses a 12-hour clock: true when the letter
     * at index 5 (0-23 hour) is absent from netPattern. The flag is set before the work, so a
     * failure leaves false cached.
     */
    private static boolean isAMPM( RendererBase base )
    {
        if( is_am_pm_set )
            return is_am_pm;
        is_am_pm_set = true;
        setNetPattern( base );
        try
        {
            is_am_pm = charId( 5 ) == -1;
        }
        catch( Throwable th )
        {
            BaseUtils.printStackTrace( th );
        }
        return is_am_pm;
    }

    /**
     * The locale's full date-time pattern in localized letters with quoted text removed; null
     * means not yet initialized, and it is empty when the locale gave no pattern.
     */
    private static String netPattern = null;

    /**
     * The locale's pattern letters in DateFormatSymbols order, which charId uses to turn indices
     * into letters.
     */
    private static String localPatternChars = null;

    /**
     * Fills netPattern and localPatternChars once from the engine's locale. Both overloads share
     * these fields and return at once when netPattern is set, so whichever runs first after
     * initFormat decides the locale used.
     */
    private static void setNetPattern( RendererBase base )
    {
        if( netPattern != null )
            return; // already initialized

        Locale loc = null;
        try
        {
            loc = base.getEngine().getLocale();
        }
        catch( Throwable th )
        {
            BaseUtils.error( "xls export: can not determine locale" );
        }
        // FULL date and time styles, so that weekday, year, month, day, hour, minute and second
        // letters can all appear in the pattern.
        SimpleDateFormat df = (SimpleDateFormat)DateFormat.getDateTimeInstance( DateFormat.FULL, DateFormat.FULL, loc );

        netPattern = df.toLocalizedPattern();

        localPatternChars = df.getDateFormatSymbols().getLocalPatternChars();

        if( BaseUtils.isDebug() )
            BaseUtils.debug( "local pattern chars =" + localPatternChars );

        // A blank pattern is stored as empty, so later charId calls return -1 for every letter
        // within range.
        if( netPattern == null || netPattern.trim().length() == 0 )
        {
            if( BaseUtils.isDebug() )
                BaseUtils.debug( "date pattern not found" );

            netPattern = "";
            return;
        }

        if( BaseUtils.isDebug() )
            BaseUtils.debug( "local pattern =" + netPattern );

        // remove quoted literal text from the pattern
        boolean isokay;
        // Removes one quoted section per pass, quotes included, until no pair is left, so quoted
        // text is not mistaken for pattern letters; e.g. yyyy 'at' HH:mm becomes yyyy  HH:mm. A
        // lone quote ends the loop and stays.
        do
        {
            boolean isfirst = false;
            int firstPos = -1;
            int position = 0;
            for( ; position < netPattern.length(); position++ )
            {
                if( netPattern.charAt( position ) == esc_char )
                {
                    isfirst = true;
                    firstPos = position;
                    break;
                }
            }

            int secondPos = 0;
            isokay = false;
            if( isfirst )
            { // one escape character is found
                for( position++; position < netPattern.length(); position++ )
                {
                    if( netPattern.charAt( position ) == esc_char )
                    {
                        secondPos = position;
                        isokay = true;
                        break;
                    }
                }

                if( isokay )
                {

                    StringBuilder spf = new StringBuilder();
                    spf.append( netPattern.substring( 0, firstPos ) );
                    // Text after the closing quote is kept only when that quote isn't the last
                    // character.
                    if( secondPos < netPattern.length() - 1 )
                        spf.append( netPattern.substring( secondPos + 1 ) );
                    netPattern = spf.toString();
                }
            }
        }
        while( isokay );
    } // setNetPattern

    /**
     * Same initialization with the JVM default locale; getLocalDateLangId uses this overload.
     */
    private static void setNetPattern()
    {
        if( netPattern != null )
            return; // already initialized

        SimpleDateFormat df = (SimpleDateFormat)DateFormat.getDateTimeInstance( DateFormat.FULL, DateFormat.FULL );

        netPattern = df.toLocalizedPattern();

        localPatternChars = df.getDateFormatSymbols().getLocalPatternChars();

        if( BaseUtils.isDebug() )
            BaseUtils.debug( "local pattern chars =" + localPatternChars );

        if( netPattern == null || netPattern.trim().length() == 0 )
        {
            if( BaseUtils.isDebug() )
                BaseUtils.debug( "date pattern not found" );

            netPattern = "";
            return;
        }

        if( BaseUtils.isDebug() )
            BaseUtils.debug( "local pattern =" + netPattern );

        // remove quoted literal text from the pattern
        boolean isokay;
        do
        {
            boolean isfirst = false;
            int firstPos = -1;
            int position = 0;
            for( ; position < netPattern.length(); position++ )
            {
                if( netPattern.charAt( position ) == esc_char )
                {
                    isfirst = true;
                    firstPos = position;
                    break;
                }
            }

            int secondPos = 0;
            isokay = false;
            if( isfirst )
            { // one escape character is found
                for( position++; position < netPattern.length(); position++ )
                {
                    if( netPattern.charAt( position ) == esc_char )
                    {
                        secondPos = position;
                        isokay = true;
                        break;
                    }
                }

                if( isokay )
                {

                    StringBuilder spf = new StringBuilder();
                    spf.append( netPattern.substring( 0, firstPos ) );
                    if( secondPos < netPattern.length() - 1 )
                        spf.append( netPattern.substring( secondPos + 1 ) );
                    netPattern = spf.toString();
                }
            }
        }
        while( isokay );
    } // setNetPattern

    /**
     * get the format id for the local default date/time pattern
     * @param xlsRenderer      the excel renderer
     * @param dateTimeOrder    the date time order
     * @return          the format id or -1
     */
    private static int getLocalDateLangId( RendererXLS xlsRenderer, int dateTimeOrder )
    {
        // Derives a date/time format from the locale pattern. Positions and repeat counts of the
        // year, month, day and weekday letters give order, types and separators, and the clock
        // letters give time base and types. A missing year, month or day, or a ParseException,
        // yields NOT_DEFINED; otherwise createDateTimeFormatId's result is returned.
        setNetPattern();

        // Starting values mean 'no part' for year, month, day and weekday; they stay so for the
        // time-only order 3.
        int date_order = 1;
        int year_type = 2;
        int month_type = 4;
        int day_type = 2;
        int day_of_week_type = 2;
        int day_of_week_pos = 0;
        int day_of_week_count = 0;

        String date_separator1 = null;
        String date_separator2 = null;
        String day_of_week_sep = null;

        //look at date
        if( dateTimeOrder != 3 )
        {
            int year_pos;
            int year_count;
            int month_pos;
            int month_count;
            int day_pos;
            int day_count;
            int day_of_week_index;

            try
            {
                //get date order
                year_pos = charId( ExcelFormat.YEAR_ID );
                if( year_pos == -1 )
                    return NOT_DEFINED;

                // Repeat count at the first occurrence: 4 letters give yyyy, 2 give yy, other
                // counts are logged and treated as yyyy.
                char loch_char = localPatternChars.charAt( ExcelFormat.YEAR_ID );
                year_count = getCharCount( netPattern, loch_char, year_pos );

                if( year_count == 4 )
                    year_type = 1;
                else if( year_count == 2 )
                    year_type = 0;
                else
                {
                    BaseUtils.info( "year char found " + year_count );
                    year_type = 1;
                }

                month_pos = charId( ExcelFormat.MONTH_ID );
                if( month_pos == -1 )
                    return NOT_DEFINED;

                loch_char = localPatternChars.charAt( ExcelFormat.MONTH_ID );

                // 1 to 4 letters map to month types 0 to 3; longer runs are treated as mmmm.
                month_count = getCharCount( netPattern, loch_char, month_pos );
                switch( month_count )
                {
                  case 1:
                      month_type = 0;
                      break;

                  case 2:
                      month_type = 1;
                      break;

                  case 3:
                      month_type = 2;
                      break;

                  case 4:
                      month_type = 3;
                      break;

                  default:
                      BaseUtils.info( "month count " + month_count );
                      month_type = 3;
                      break;
                }

                day_pos = charId( ExcelFormat.DAY_ID );
                if( day_pos == -1 )
                {
                    BaseUtils.info( "day not found in   " + localPatternChars );
                    return NOT_DEFINED;
                }

                loch_char = localPatternChars.charAt( ExcelFormat.DAY_ID );

                // 1 letter gives d, 2 give dd, anything else d.
                day_count = getCharCount( netPattern, loch_char, day_pos );
                switch( day_count )
                {
                  case 1:
                      day_type = 0;
                      break;

                  case 2:
                      day_type = 1;
                      break;

                  default:
                      BaseUtils.info( "day count " + day_count );
                      day_type = 0;
                      break;
                }

                // Weekday: 3 letters abbreviated, 4 full; other counts, and a missing weekday
                // letter, set the full type.
                day_of_week_index = charId( ExcelFormat.DAYINWEEK_ID );
                if( day_of_week_index != -1 )
                {
                    loch_char = localPatternChars.charAt( ExcelFormat.DAYINWEEK_ID );

                    day_of_week_count = getCharCount( netPattern, loch_char, day_of_week_index );
                    switch( day_of_week_count )
                    {
                      case 3:
                          day_of_week_type = 0;
                          break;

                      case 4:
                          day_of_week_type = 1;
                          break;

                      default:
                          BaseUtils.info( "day in week count " + day_of_week_count );
                          day_of_week_type = 1;
                          break;
                    }
                }
                else
                {
                    BaseUtils.info( "day in week not found in   " + netPattern );
                    day_of_week_type = 1;
                }
            }
            catch( ParseException parseExcept )
            {
                BaseUtils.printStackTrace( parseExcept );
                return NOT_DEFINED;
            }

            int date_start;
            int date_end;
            // Order by position: year<month<day gives 0; month<day<year gives 2 and sets
            // use_usa_as_default; anything else gives 1, logged unless day<month<year. Separators
            // are the text between consecutive parts and stay null when parts touch. Example: for
            // EEEE, MMMM d, yyyy this gives order 2 and separators " " and ", ".
            if( (year_pos < month_pos) && (month_pos < day_pos) )
            {
                date_order = 0;

                if( year_pos + year_count >= month_pos )
                {
                    BaseUtils.info( "separator 1 not found in " + netPattern );
                }
                else
                {
                    date_separator1 = netPattern.substring( year_pos + year_count, month_pos );
                }

                if( month_pos + month_count >= day_pos )
                {
                    BaseUtils.info( "separator 2 not found in " + netPattern );
                }
                else
                {
                    date_separator2 = netPattern.substring( month_pos + month_count, day_pos );
                }

                date_start = year_pos;
                date_end = day_pos + day_count;
            }
            else if( month_pos < day_pos && day_pos < year_pos )
            { // USA format
                date_order = 2;

                if( month_pos + month_count >= day_pos )
                {
                    BaseUtils.info( "separator 1 not found in " + netPattern );
                }
                else
                {
                    date_separator1 = netPattern.substring( month_pos + month_count, day_pos );
                }

                if( day_pos + day_count >= year_pos )
                {
                    BaseUtils.info( "separator 2 not found in " + netPattern );
                }
                else
                {
                    date_separator2 = netPattern.substring( day_pos + day_count, year_pos );
                }

                use_usa_as_default = true;
                date_start = month_pos;
                date_end = year_pos + year_count;
            }
            else
            {
                date_order = 1;

                if( !((day_pos < month_pos) && (month_pos < year_pos)) )
                {
                    BaseUtils.info( "Unknown format dmy: " + day_pos + ',' + month_pos + ',' + year_pos );
                }

                if( day_pos + day_count >= month_pos )
                {
                    BaseUtils.info( "separator 1 not found in " + netPattern );
                }
                else
                {
                    date_separator1 = netPattern.substring( day_pos + day_count, month_pos );
                }

                if( month_pos + month_count >= year_pos )
                {
                    BaseUtils.info( "separator 2 not found in " + netPattern );
                }
                else
                {
                    date_separator2 = netPattern.substring( month_pos + month_count, year_pos );
                }

                use_usa_as_default = false;
                date_start = day_pos;
                date_end = year_pos + year_count;
            }

            // day of week position relative to the date
            if( day_of_week_index != -1 )
            {
                // A weekday after the date gets position 1, with the text from the date's end to
                // the weekday as separator. A weekday before it gets position 0, with the text
                // from the weekday's end to the date start. In the example above EEEE at 0 gives
                // position 0 and separator ", ".
                if( day_of_week_index > date_end )
                {
                    day_of_week_pos = 1;
                    day_of_week_sep = netPattern.substring( date_end, day_of_week_index );
                }
                else if( day_of_week_index < date_start )
                {
                    day_of_week_pos = 0;
                    day_of_week_sep = netPattern.substring( day_of_week_index + day_of_week_count, date_start );
                }
                else
                {
                    day_of_week_pos = 0;
                    BaseUtils.info( "day of week position not found in " + netPattern );
                }
            }
            else
            {
                // No weekday letter: position 0 with a blank separator.
                day_of_week_sep = " ";
                day_of_week_pos = 0;
            }
        } // end date order

        //look time format
        char hour_char = ' ';
        // Each of the four clock lookups stores its result in hour_pos; a letter that is found
        // also sets hour_char and hour_id and increments hour_type_count.
        int hour_pos = -1;
        int minute_pos = -1;
        int second_pos = -1;
        int hour_type_count = 0;
        int hour_id = -1;
        try
        {
            hour_pos = charId( ExcelFormat.HOUR24_ID );
            if( hour_pos != -1 )
            {
                hour_char = localPatternChars.charAt( ExcelFormat.HOUR24_ID );
                hour_type_count++;
                hour_id = ExcelFormat.HOUR24_ID;
            }
        }
        catch( Throwable parseExcept )
        {
            // pattern char not available
        }

        try
        {
            hour_pos = charId( ExcelFormat.HOUR23_ID );
            if( hour_pos != -1 )
            {
                hour_char = localPatternChars.charAt( ExcelFormat.HOUR23_ID );
                if( hour_pos != -1 )
                    hour_type_count++;
                hour_id = ExcelFormat.HOUR23_ID;
            }
        }
        catch( ParseException parseExcept )
        {
            // pattern char not available
        }

        try
        {
            hour_pos = charId( ExcelFormat.HOURINDAY_ID );
            if( hour_pos != -1 )
            {
                hour_char = localPatternChars.charAt( ExcelFormat.HOURINDAY_ID );
                if( hour_pos != -1 )
                    hour_type_count++;
                hour_id = ExcelFormat.HOURINDAY_ID;
            }
        }
        catch( ParseException parseExcept )
        {
            // pattern char not available
        }

        try
        {
            hour_pos = charId( ExcelFormat.HOURINAM_PM_ID );
            if( hour_pos != -1 )
            {
                hour_char = localPatternChars.charAt( ExcelFormat.HOURINAM_PM_ID );
                if( hour_pos != -1 )
                    hour_type_count++;
                hour_id = ExcelFormat.HOURINAM_PM_ID;
            }
        }
        catch( ParseException parseExcept )
        {
            // pattern char not available
        }

        int time_base;
        // Exactly one kind of hour letter is required: k or H give the 24-hour base 1, h or K the
        // 12-hour base 0; none or several leave -1 for the default.
        if( hour_type_count != 1 )
        {
            BaseUtils.info( "hour types count " + hour_type_count + " in " + netPattern );
            time_base = -1;
        }
        else
        {
            switch( hour_id )
            {
              case ExcelFormat.HOUR24_ID:
              case ExcelFormat.HOUR23_ID:
              {
                  time_base = 1;
                  break;
              }

              case HOURINDAY_ID:
              case HOURINAM_PM_ID:
              {
                  time_base = 0;
                  break;
              }

              default:
              {
                  BaseUtils.info( "unknown time base " + netPattern );
                  time_base = 1;
                  break;
              }
            }
        }

        int hour_type;
        // Hour digits by repeat count at hour_pos: one letter gives h (1), two or more hh (0); a
        // position of -1 gives -1.
        if( hour_pos != -1 )
        {
            switch( getCharCount( netPattern, hour_char, hour_pos ) )
            {
              case 1:
              {
                  hour_type = 1;
                  break;
              }
              case 2:
              {
                  hour_type = 0;
                  break;
              }
              default:
              {
                  hour_type = 0;
                  BaseUtils.info( "unknown hour type in " + netPattern );
                  break;
              }
            } // end switch

        }
        else
        {
            hour_type = -1;
        }

        try
        {
            minute_pos = charId( ExcelFormat.MINUTE_ID );
        }
        catch( ParseException pe )
        {
            // pattern char not available
        }

        int minute_type;
        // Minutes, and seconds below, work the same way: 1 letter gives the single-digit code 1, 2
        // or more the two-digit code 0, and a missing letter -1.
        if( minute_pos != -1 )
        {
            char min_char = localPatternChars.charAt( ExcelFormat.MINUTE_ID );

            switch( getCharCount( netPattern, min_char, minute_pos ) )
            {
              case 1:
              {
                  minute_type = 1;
                  break;
              }
              case 2:
              {
                  minute_type = 0;
                  break;
              }
              default:
              {
                  minute_type = 0;
                  BaseUtils.info( "unknown minute type in " + netPattern );
                  break;
              }
            }
        }
        else
            minute_type = -1;

        try
        {
            second_pos = charId( ExcelFormat.SECOND_ID );
        }
        catch( ParseException pe )
        {
            // pattern char not available
        }

        int second_type;
        if( second_pos != -1 )
        {
            char loch_char = localPatternChars.charAt( ExcelFormat.SECOND_ID );

            switch( getCharCount( netPattern, loch_char, second_pos ) )
            {
              case 1:
              {
                  second_type = 1;
                  break;
              }
              case 2:
              {
                  second_type = 0;
                  break;
              }
              default:
              {
                  second_type = 0;
                  BaseUtils.info( "unknown second type in " + netPattern );
                  break;
              }
            }
        }
        else
            second_type = -1;

        // Null separators and -1 values are passed on; createDateTimeFormatId fills in defaults
        // for the -1 values.
        return createDateTimeFormatId( xlsRenderer, date_order, year_type, month_type, day_type, day_of_week_type,
            date_separator1, date_separator2, day_of_week_sep, day_of_week_pos, dateTimeOrder, time_base, hour_type,
            minute_type, second_type );
    } // getLocalDateLangId

    /**
     * create a date/time format; values of -1 are replaced by defaults.
     * @return the new format id
     */
    private static int createDateTimeFormatId( RendererXLS xlsRenderer, int dateOrder, int yearType, int monthType,
            int dayType, int dayOfWeekType, String dateSeparator1, String dateSeparator2, String dateSeparator3,
            int dayOfWeekPosition, int date_time_order, int timeBase, int hourType, int minuteType, int secondType )
    {
        // Replaces each -1 with a default, several of them chosen by use_usa_as_default. It then
        // registers a format with fixed extras: no weekday enclosure, empty prefix and suffix, two
        // blanks between date and time, ':' time separators, AM/PM after the time and no numeral
        // language.
        String[] _dateSeparator = new String[5];
        String[] _timeSeparator = new String[3];

        // Example: with use_usa_as_default true, missing values become month-day-year order, day
        // d, the 12-hour base and hour h; otherwise day-month-year, dd, the 24-hour base and hh.
        if( dateOrder == -1 )
            dateOrder = ExcelFormat.use_usa_as_default ? 2 : 1;

        if( yearType == -1 )
            yearType = 1;

        if( monthType == -1 )
            monthType = 3;

        if( dayType == -1 )
            dayType = ExcelFormat.use_usa_as_default ? 0 : 1;

        if( dayOfWeekType == -1 )
            dayOfWeekType = 1;

        if( dayOfWeekPosition == -1 )
            dayOfWeekPosition = 0;

        int dayOfWeekEnclosure = 0;

        // time Format
        if( timeBase == -1 )
            timeBase = ExcelFormat.use_usa_as_default ? 0 : 1;

        if( hourType == -1 )
            hourType = ExcelFormat.use_usa_as_default ? 1 : 0;

        if( minuteType == -1 )
            minuteType = 0;

        if( secondType == -1 )
            secondType = 0;

        // Only entry 0 is filled, with AM/PM for a 12-hour base and empty otherwise; entry 1 stays
        // null.
        String[] am_pm_strings = new String[2];
        if( timeBase == 0 )
            am_pm_strings[0] = "AM/PM";
        else
            am_pm_strings[0] = "";

        int am_pm_order = 1;

        _dateSeparator[0] = ""; //date prefix
        _dateSeparator[1] = dateSeparator1; //first date separator
        _dateSeparator[2] = dateSeparator2; //second date separator
        _dateSeparator[3] = ""; //date suffix
        _dateSeparator[4] = dateSeparator3; //day of week to date

        _timeSeparator[0] = "  "; //between date and time
        _timeSeparator[1] = ":";
        _timeSeparator[2] = ":";

        return createDateFormatId( xlsRenderer.getBiff(), dateOrder, yearType, monthType, dayType, dayOfWeekType,
            _dateSeparator, dayOfWeekPosition, dayOfWeekEnclosure, date_time_order, timeBase, hourType, minuteType,
            secondType, _timeSeparator, am_pm_strings, am_pm_order, -1 );
    }

    /**
     * reset the cached local date pattern and AM/PM detection
     */
    static void initFormat()
    {
        // Clears the AM/PM cache and netPattern, so the next isAMPM or getLocalDateLangId call
        // rereads the locale pattern; use_usa_as_default and localPatternChars keep their values
        // until then.
        ExcelFormat.is_am_pm = false;
        ExcelFormat.is_am_pm_set = false;

        ExcelFormat.netPattern = null;
    }

    /**
     * Writes a symbol together with its separator: the separator goes before the symbol when
     * before_number is true, after it otherwise, and quotes are added only when has_currency is
     * true. Example: before_number true, no separator, blank allowed and EUR quoted give a blank
     * followed by "EUR".
     */
    static void addCurrency( boolean before_number, String currency_separator, StringBuilder builder, String currency,
            boolean insertWhitespaceBeforeCurrency, boolean has_currency )
    {
        if( before_number )
        {
            writeCurrencySeparator( builder, currency_separator, insertWhitespaceBeforeCurrency );
        }

        if( has_currency )
        {
            builder.append( "\"" );
        }
        builder.append( currency );
        if( has_currency )
        {
            builder.append( "\"" );
        }

        if( !before_number )
        {
            writeCurrencySeparator( builder, currency_separator, insertWhitespaceBeforeCurrency );
        }
    }

    /**
     * write currency separator in the format string
     * @param builder           format string
     * @param currency_separator            separator
     * @param insertWhitespaceBeforeCurrency      write whitespace if not separator is defined
     */
    private static void writeCurrencySeparator( StringBuilder builder, String currency_separator,
            boolean insertWhitespaceBeforeCurrency )
    {
        // Each separator character is escaped with a backslash so it shows literally, e.g. " "
        // becomes a backslash and a blank. An empty separator writes nothing.
        if( currency_separator != null )
        {
            for( int i = 0; i < currency_separator.length(); i++ )
            {
                builder.append( '\\' );
                builder.append( currency_separator.charAt( i ) );
            }
        }
        else if( insertWhitespaceBeforeCurrency )
        {
            // The optional blank is used only when no separator is given at all.
            builder.append( ' ' );
        }
    }

    /**
     * get numeral language id
     * @param valueElement  the value element
     * @param renderer   the renderer
     * @return language id
     */
    static int getNumeralLanguageId( AbstractValueElement valueElement, RendererBase renderer )
    {
        // Precedence: the element's own id, then the renderer's, then 1 when the renderer's
        // resource locale language is "ar"; otherwise NOT_DEFINED remains.
        int numeralLanguageID = valueElement.getNumeralLanguage();
        if( numeralLanguageID == NOT_DEFINED )
            numeralLanguageID = renderer.getNumeralLanguage();
        if( numeralLanguageID == NOT_DEFINED && "ar".equals( renderer.ressourceLocale.getLanguage() ) )
        {
            numeralLanguageID = 1;
        }
        return numeralLanguageID;
    }

    /**
     * returns the default decimal separator
     * @return default separator
     */
    static String getDefaultSeparator()
    {
        return "."; //   default separator
    }

    /**
     * check and correct date/time separators
     * @param separatorStrings  date/time string
     * @param isDate            true:date; false:time
     */
    private static void checkDateTimeSeparators( String[] separatorStrings, boolean isDate )
    {
        // Each entry holding ')' or ';' is replaced as a whole by the default at its index, so
        // date arrays may hold at most five entries and time arrays three; ';' would otherwise
        // start a new format section.
        for( int i = 0; i < separatorStrings.length; i++ )
        {
            String separatorStr = separatorStrings[i];
            if( separatorStr != null )
            {
                for( int k = 0; k < separatorStr.length(); k++ )
                {
                    char separatorChar = separatorStr.charAt( k );
                    switch( separatorChar )
                    {
                      case ')':
                      case ';':
                      {
                          if( isDate )
                              separatorStrings[i] = DEFAULT_DATE_SEPARATORS[i];
                          else
                              separatorStrings[i] = DEFAULT_TIME_SEPARATORS[i];

                          if( BaseUtils.isDebug() )
                          {
                              BaseUtils.debug( "Date-time separators with character " + separatorChar
                                  + " can not be used; instead the character " + separatorStrings[i]
                                  + " is applied" );
                          }
                          break;
                      }

                      default:
                          break;
                    }
                }
            }
        }
    }

    private static void appendSeparator( StringBuilder builder, String separator )
    {
        // Only a separator that is exactly '/' is escaped; longer separators containing '/' are
        // appended unchanged.
        if( "/".equals( separator ) )
        {
            builder.append( '\\' );
        }
        builder.append( separator );
    }

}
