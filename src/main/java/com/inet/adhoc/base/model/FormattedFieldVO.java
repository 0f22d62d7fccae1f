package com.inet.adhoc.base.model;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * VO to describe a special format of a field.
 */
public class FormattedFieldVO extends VO {

    /**
     * The number/datetime format unknown
     */
    public static final int UNFORMATTED = -1;

    /**
     * The number format 'Integer'
     */
    public static final int NUMBER_FORMAT_INTEGER = 0;

    /**
     * The number format 'Fractional'
     */
    public static final int NUMBER_FORMAT_FRACTIONAL = 1;

    /**
     * The number format 'Currency Integer'
     */
    public static final int NUMBER_FORMAT_CURRENCY_INTEGER = 2;

    /**
     * The number format 'Currency Fractional'
     */
    public static final int NUMBER_FORMAT_CURRENCY_FRACTIONAL = 3;

    /**
     * The number format 'Percent Integer'
     */
    public static final int NUMBER_FORMAT_PERCENT_INTEGER = 4;

    /**
     * The number format 'Percent Fractional'
     */
    public static final int NUMBER_FORMAT_PERCENT_FRACTIONAL = 5;

    /**
     * The date time format 'DateTime Long'
     */
    public static final int DATETIME_FORMAT_LONG = 10;

    /**
     * The date time format 'DateTime Medium'
     */
    public static final int DATETIME_FORMAT_MEDIUM = 11;

    /**
     * The date time format 'DateTime Short'
     */
    public static final int DATETIME_FORMAT_SHORT = 12;

    /**
     * The date time format 'Date Long'
     */
    public static final int DATE_FORMAT_LONG = 13;

    /**
     * The date time format 'Date Medium'
     */
    public static final int DATE_FORMAT_MEDIUM = 14;

    /**
     * The date time format 'Date Short'
     */
    public static final int DATE_FORMAT_SHORT = 15;

    /**
     * Order of this array is the order the choices are listed in, not the numeric order of the
     * ids; UNFORMATTED comes first so it is always a valid choice.
     */
    public static final int[] NUMBER_FORMATS = { UNFORMATTED, NUMBER_FORMAT_CURRENCY_FRACTIONAL, NUMBER_FORMAT_CURRENCY_INTEGER,
        NUMBER_FORMAT_FRACTIONAL, NUMBER_FORMAT_INTEGER, NUMBER_FORMAT_PERCENT_FRACTIONAL,
        NUMBER_FORMAT_PERCENT_INTEGER };

    /**
     * Date-only formats come before the date-time ones here, although their ids (13 to 15) are
     * higher than the date-time ids (10 to 12).
     */
    public static final int[] DATETIME_FORMATS = { UNFORMATTED, DATE_FORMAT_LONG, DATE_FORMAT_MEDIUM, DATE_FORMAT_SHORT,
        DATETIME_FORMAT_LONG, DATETIME_FORMAT_MEDIUM, DATETIME_FORMAT_SHORT };

    /**
     * the field to format
     */
    private FieldVO field;

    /**
     * target format for the field
     */
    private int format;

    /**
     * @param fieldVO the field object
     * @param formatId the format id
     */
    public FormattedFieldVO( FieldVO fieldVO, int formatId ) {
        this.field = fieldVO;
        // setFormat reads field.getValueType(), so field must be assigned before this call and
        // must not be null.
        setFormat( formatId );
    }

    /**
     * Used before readXMLElement; field and format stay unset until that runs, and format defaults
     * to 0 rather than UNFORMATTED.
     */
    FormattedFieldVO() {

    }

    /**
     * @return the field
     */
    public FieldVO getField() {
        return field;
    }

    /**
     * @return the format
     */
    public int getFormat() {
        return format;
    }

    /**
     * @param format the format to set
     */
    public void setFormat( int format ) {
        // First rejects ids outside both ranges, e.g. 7 or 16, before checking them against the
        // field's value type.
        if( format != UNFORMATTED && !isNumberFormat( format ) && !isDateTimeFormat( format ) ) {
            throw new IllegalArgumentException( "Parameter 'format' is out of range." );
        }
        // A format that is valid in general can still be refused here, e.g. DATE_FORMAT_SHORT (15)
        // on a number field type 0.
        int[] formats = getAllowedFormats( field.getValueType() );
        for( int i : formats ) {
            if( i == format ) {
                this.format = format;
                return;
            }
        }
        // this.format keeps its earlier value when this is thrown.
        throw new IllegalArgumentException( "Format " + format + " not allowed for type " + field.getValueType() );
    }

    /**
     * Answer if the given format id is a number format.
     *
     * @param format
     * @return true, if a number format.
     */
    public static boolean isNumberFormat( int format ) {
        // Relies on the number ids being contiguous from 0 to 5; a new number format id outside
        // that range would need this bound changed.
        if( format < NUMBER_FORMAT_INTEGER || format > NUMBER_FORMAT_PERCENT_FRACTIONAL ) {
            return false;
        }
        return true;
    }

    /**
     * Answer if the given format id is a date time format.
     *
     * @param format
     * @return true, if a date time format.
     */
    public static boolean isDateTimeFormat( int format ) {
        // Date ids 13 to 15 lie after the date-time ids 10 to 12, so this range covers 10 through
        // 15 and both groups pass.
        if( format < DATETIME_FORMAT_LONG || format > DATE_FORMAT_SHORT ) {
            return false;
        }
        return true;
    }

    /**
     * Answer what formats are allowed for the given field type
     *
     * @param fieldType
     * @return formats as int[]
     */
    public static int[] getAllowedFormats( int fieldType ) {
        if( isNumberFieldType( fieldType ) ) {
            return NUMBER_FORMATS;
        }
        if( isDateTimeFieldType( fieldType ) ) {
            return DATETIME_FORMATS;
        }
        // Any other field type only accepts UNFORMATTED; a fresh array is returned each time,
        // while the two shared arrays above are public and mutable.
        return new int[] { UNFORMATTED };
    }

    /**
     * Answer if the fieldType needs a date time format.
     *
     * @param fieldType
     * @return true, if the field type needs a date time format
     */
    public static boolean isDateTimeFieldType( int fieldType ) {
        switch( fieldType ) {
            case 2:
            case 3:
            case 4:
                return true;
            default:
                return false;
        }
    }

    /**
     * Answer if the fieldType needs a number format.
     *
     * @param fieldType
     * @return true, if the field type needs a number format
     */
    public static boolean isNumberFieldType( int fieldType ) {
        switch( fieldType ) {
            case 0:
            case 5:
                return true;
            default:
                return false;
        }
    }

    /**
     * Answer the i18n key for the given format identifier. It looks like <code>"Columns.nfCurInteger"</code>
     *
     * @param format
     * @param fieldType the data type of the field, needed for DateTime Short/Medium/Long label
     * @return the key
     */
    public static String getI18nKey( int format, int fieldType ) {
        // Only field type 4 gets the "dt" keys; other date-time types (2 and 3) get the "t" keys
        // for the DATETIME_* formats.
        boolean datetime = fieldType == 4;
        switch( format ) {
            case FormattedFieldVO.NUMBER_FORMAT_INTEGER:
                return "Columns.nfInteger";
            case FormattedFieldVO.NUMBER_FORMAT_FRACTIONAL:
                return "Columns.nfFractional";
            case FormattedFieldVO.NUMBER_FORMAT_CURRENCY_INTEGER:
                return "Columns.nfCurInteger";
            case FormattedFieldVO.NUMBER_FORMAT_CURRENCY_FRACTIONAL:
                return "Columns.nfCurFractional";
            case FormattedFieldVO.NUMBER_FORMAT_PERCENT_INTEGER:
                return "Columns.nfPerInteger";
            case FormattedFieldVO.NUMBER_FORMAT_PERCENT_FRACTIONAL:
                return "Columns.nfPerFractional";
            case FormattedFieldVO.DATETIME_FORMAT_LONG:
                if( datetime ) {
                    return "Columns.dtLong";
                } else {
                    return "Columns.tLong";
                }
            case FormattedFieldVO.DATETIME_FORMAT_MEDIUM:
                if( datetime ) {
                    return "Columns.dtMedium";
                } else {
                    return "Columns.tMedium";
                }
            case FormattedFieldVO.DATETIME_FORMAT_SHORT:
                if( datetime ) {
                    return "Columns.dtShort";
                } else {
                    return "Columns.tShort";
                }
            case FormattedFieldVO.DATE_FORMAT_LONG:
                return "Columns.dLong";
            case FormattedFieldVO.DATE_FORMAT_MEDIUM:
                return "Columns.dMedium";
            case FormattedFieldVO.DATE_FORMAT_SHORT:
                return "Columns.dShort";
            // UNFORMATTED and any unknown id both map to the unformatted key.
            default:
                return "Columns.unformatted";
        }
    }

    /**
     * Answer the i18n value for the format.
     *
     * @param format
     * @param fieldType the data type of the field, needed for DateTime Short/Medium/Long label
     * @return the value
     */
    public static String toString( int format, int fieldType ) {
        return Msg.getMsg( getI18nKey( format, fieldType ) );
    }

    /**
     * Answer if the given fieldType can have different number formats.
     *
     * @param fieldType
     * @return true if multiple formats
     */
    public static boolean allowMulitpleFormat( int fieldType ) {
        int[] formats = getAllowedFormats( fieldType );
        // True for number and date-time field types (7 choices each); false for all others, which
        // only have UNFORMATTED.
        if( formats.length > 1 ) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormattedFieldVO copy() {
        // The field is copied as well, so the copy shares no FieldVO with this object; format is
        // validated again against the copied field's type.
        return new FormattedFieldVO( field.copy(), format );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o ) {
        if( !( o instanceof FormattedFieldVO ) ) {
            return false;
        }

        // Throws NullPointerException if this instance's field is still null, e.g. after the
        // package constructor without readXMLElement.
        if( field.equals( ( (FormattedFieldVO)o ).field ) && format == ( (FormattedFieldVO)o ).format ) {
            return true;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element getXMLElement( Document document, Locale locale ) {
        Element element = document.createElement( AdHocXmlTag.FormattedField.name() );
        element.setAttribute( AdHocXmlAttribute.format.name(), String.valueOf( format ) );
        Element fieldElem = field.getXMLElement( document, locale );
        element.appendChild( fieldElem );
        return element;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readXMLElement( Element element ) {
        String formatStr = element.getAttribute( AdHocXmlAttribute.format.name() );
        field = new FieldVO();
        // The field must be the first child node; whitespace text before it would make this cast
        // fail.
        field.readXMLElement( (Element)element.getFirstChild() );
        // The field is read before setFormat, because validation needs its value type; a missing
        // attribute yields "" and a NumberFormatException.
        setFormat( Integer.parseInt( formatStr ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<VO> getReferencedVOs() {
        List<VO> result = new ArrayList<VO>();
        result.add( field );
        return result;
    }

}
