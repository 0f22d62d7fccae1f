package com.inet.report.adhoc.server.migration.xml;

import org.w3c.dom.Element;

/**
 * A formatted field of a column list.
 */
public class FormatInfo extends XmlElementReader
{
    /**
     * Allowed format values for numeric value types.
     */
    public static final int[] NUMERIC_FORMATS = { -1, 3, 2, 1, 0, 5, 4 };

    /**
     * Allowed format values for date and time value types.
     */
    public static final int[] DATE_FORMATS = { -1, 13, 14, 15, 10, 11, 12 };

    private FieldInfo field;

    private int format;

    FormatInfo()
    {
    }

    /**
     * @return Returns the field.
     */
    public FieldInfo getField()
    {
        return field;
    }

    /**
     * Set the format.
     *
     * @param aFormat
     */
    public void setFormat( int aFormat )
    {
        // Quick range check: -1, 0 to 5, or 10 to 15 pass, others fail before the type check.
        if( aFormat != -1 && !isBasicFormat( aFormat ) && !isDateFormat( aFormat ) )
        {
            throw new IllegalArgumentException( "Parameter 'format' is out of range." );
        }

        boolean isValid = false;
        // The field must be set first; parse does so before calling this.
        int[] allowedFormats = getAllowedFormats( field.getValueType() );
        for( int i : allowedFormats )
        {
            if( i == aFormat )
            {
                isValid = true;
                break;
            }
        }
        if( isValid )
        {
            this.format = aFormat;
        }
        else
        {
            throw new IllegalArgumentException( "Format " + aFormat + " not allowed for type " + field.getValueType() );
        }
    }

    /**
     * Returns {@code true} if format is suitable for most field types.
     *
     * @param aFormat format value
     * @return boolean basic format
     */
    public static boolean isBasicFormat( int aFormat )
    {
        return aFormat >= 0 && aFormat <= 5;
    }

    /**
     * Return {@code true} if format is suitable for date and time types.
     *
     * @param aFormat format value
     * @return boolean date format
     */
    public static boolean isDateFormat( int aFormat )
    {
        return aFormat >= 10 && aFormat <= 15;
    }

    /**
     * Returns allowed formats for the field type.
     *
     * @param aFieldType type
     * @return array formats
     */
    public static int[] getAllowedFormats( int aFieldType )
    {
        if( isNumericType( aFieldType ) )
        {
            return NUMERIC_FORMATS;
        }
        if( isDateType( aFieldType ) )
        {
            return DATE_FORMATS;
        }
        // Types other than numeric or date only allow -1.
        return new int[]
            {
                -1 };
    }

    /**
     * Return {@code true} if value type is a date or time type.
     *
     * @param aType type
     * @return boolean
     */
    public static boolean isDateType( int aType )
    {
        switch( aType )
        {
            case 9:
            case 10:
            case 15:
                return true;
            default:
                return false;
        }
    }

    /**
     * Return {@code true} if value type is numeric.
     *
     * @param aType type
     * @return boolean
     */
    public static boolean isNumericType( int aType )
    {
        switch( aType )
        {
            case 6:
            case 7:
                return true;
            default:
                return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void parse( Element importNode )
    {
        // A missing format attribute gives an empty string, which makes parseInt throw.
        String attValue = importNode.getAttribute( AttributeName.format.name() );
        field = new FieldInfo();
        // The first child element is the field element; whitespace before it is skipped.
        field.parse( XmlListNode.firstChildElement( importNode ) );
        // The field is parsed before the format because setFormat checks against the field's value
        // type.
        setFormat( Integer.parseInt( attValue ) );
    }
}
