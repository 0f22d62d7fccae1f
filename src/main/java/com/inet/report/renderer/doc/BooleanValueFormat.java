package com.inet.report.renderer.doc;

/**
 * Immutable display setting of a boolean value handed to a ValueLayout together with the already
 * formatted string: the boolean output type of the field (e.g. True/False, Yes/No, 1/0). Two
 * instances of the same output type compare equal, so writers can share one style for them.
 */
public class BooleanValueFormat {

    private final int outputType;

    /**
     * Creates a boolean format.
     *
     * @param outputType the boolean output type of the field
     */
    public BooleanValueFormat( int outputType ) {
        this.outputType = outputType;
    }

    @Override
    public int hashCode() {
        return 31 + outputType;
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( obj == null || getClass() != obj.getClass() ) {
            return false;
        }
        return outputType == ((BooleanValueFormat)obj).outputType;
    }

    @Override
    public String toString() {
        return "BooleanValueFormat[outputType:" + outputType + "]";
    }
}
