package com.inet.html.parser.converter;

/**
 * The background-repeat value. Example:<br>
 * {@code background-repeat : no-repeat;}<br>
 * Only one value supported.
 */
public class BackgroundRepeat extends SingleAttributeValue {

    /**
     * Value constant for both repeat
     */
    public static final int REPEAT_BOTH = 0;

    /**
     * Value constant for x repeat
     */
    public static final int REPEAT_X = 1;

    /**
     * Value constant for y repeat
     */
    public static final int REPEAT_Y = 2;

    /**
     * Value constant for no repeat
     */
    public static final int REPEAT_NONE = 3;

    /**
     * repeat type
     */
    private int type = REPEAT_BOTH;

    static final BackgroundRepeat PARSER = new BackgroundRepeat();

    /**
     * Default public constructor.
     */
    public BackgroundRepeat() {
        super();
    }

    /**
     * @return the type
     */
    public int getRepeatType() {
        return type;
    }

    @Override
    protected AttributeValue parseCssValue( String value, boolean important ) {
        // The original text is kept on the result before lowercasing, so toString shows the value
        // as written.
        BackgroundRepeat attValue = new BackgroundRepeat();
        attValue.setString( value );
        value = value.toLowerCase().trim();
        if( "inherit".equals( value ) ) {
            return INHERIT;
        }

        if( value.equals( "repeat" ) ) {
            attValue.type = REPEAT_BOTH;
        } else if( value.startsWith( "repeat-x" ) ) {
            attValue.type = REPEAT_X;
        } else if( value.startsWith( "repeat-y" ) ) {
            attValue.type = REPEAT_Y;
        } else if( value.startsWith( "no-repeat" ) ) {
            attValue.type = REPEAT_NONE;
        } else {
            // Returning null for unknown words lets the background shorthand offer every part here
            // without side effects.
            return null;
        }
        return attValue;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object other ) {
        if( other == null || !( other instanceof BackgroundRepeat ) ) {
            return false;
        }
        BackgroundRepeat otherrep = (BackgroundRepeat)other;
        // Values that differ only in the important flag are not equal.
        if( isImportant() != otherrep.isImportant() ) {
            return false;
        }
        return type == otherrep.type;
    }

}
