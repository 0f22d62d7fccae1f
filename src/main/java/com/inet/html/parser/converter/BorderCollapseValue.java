/*
 * Parses border-collapse into one of two int constants. Each parse builds a new instance, and the
 * shared parser only serves as the entry point.
 */
package com.inet.html.parser.converter;

/**
 * The border collapse attribute. per default it is {@link #SEPARATE}.
 * 
 */
public class BorderCollapseValue extends SingleAttributeValue {

    static final BorderCollapseValue PARSER = new BorderCollapseValue();

    /**
     * boarder is collapsed
     */
    public final static int COLLAPSE = 1;

    /**
     * boarder is seperated
     */
    public final static int SEPARATE = 0;

    /**
     * Defaults to 0, which is SEPARATE.
     */
    private int type;

    /**
     * Default public constructor
     */
    public BorderCollapseValue() {
        super();
    }

    /**
     * Get the border collapse type.
     * 
     * @return {@link #COLLAPSE} or {@link #SEPARATE}.
     */
    public int getCollapseType() {
        return type;
    }

    @Override
    protected AttributeValue parseCssValue( String value, boolean important ) {
        BorderCollapseValue attValue = new BorderCollapseValue();
        // The string is stored before lowercasing, so the original spelling is kept.
        attValue.setString( value );
        value = value.toLowerCase().trim();
        if( "inherit".equals( value ) ) {
            return INHERIT;
        }
        // Matching is exact after trimming and lowercasing; any other word gives null.
        if( value.equals( "collapse" ) ) {
            attValue.type = COLLAPSE;
            return attValue;
        } else if( value.equals( "separate" ) ) {
            attValue.type = SEPARATE;
            return attValue;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object other ) {
        // Equality checks the important flag and the type only, not the stored string.
        if( other == null || !( other instanceof BorderCollapseValue ) ) {
            return false;
        }
        BorderCollapseValue otherBorderCollapse = (BorderCollapseValue)other;

        if( isImportant() != otherBorderCollapse.isImportant() ) {
            return false;
        }
        return type == otherBorderCollapse.type;
    }
}
