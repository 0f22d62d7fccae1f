/*
 * Keeps an ordered list of parameter descriptions and counts input, output and hidden entries as
 * they are added. addParameter sorts each entry by colType: 1 and 2 count as input (or as hidden
 * when flagged), 2 and 4 count as output, 4 is always hidden, and 5 only sets the multi-select
 * flag without storing an element. load and clone copy the counters and each element, so the copy
 * holds its own element objects.
 */
package com.inet.report;

import com.inet.annotations.InternalApi;

import java.io.Serializable;
import java.util.ArrayList;

@InternalApi
public final class ParameterList implements Serializable, Cloneable {

    public static class ParameterElement implements Serializable, Cloneable {

        private final int colType;

        private final int dataType;

        private final int scale;

        private final String columnName;

        private final boolean hidden;

        private final boolean hasOutput;

        private final boolean hasInput;

        private ParameterElement( final String columnName, final int colType, final int dataType, final int scale,
                                  final boolean hidden) {
            this.columnName = columnName;
            this.colType = colType;
            this.dataType = dataType;
            this.scale = scale;
            this.hidden = hidden;
            // A colType 2 entry is both input and output; any colType other than 1, 2 or 4, such
            // as 3, leaves both flags false.
            hasOutput = colType == 4 || colType == 2;
            hasInput = colType == 1 || colType == 2;
        }

        /**
         * Returns the colType
         *
         * @return the colType.
         */
        public int getColType() {
            return colType;
        }

        /**
         * Returns the dataType
         *
         * @return the dataType.
         */
        public int getDataType() {
            return dataType;
        }

        /**
         * Returns the scale
         *
         * @return the scale.
         */
        public int getScale() {
            return scale;
        }

        /**
         * Returns the columnName
         *
         * @return the columnName.
         */
        public String getColumnName() {
            return columnName;
        }

        /**
         * Creates a copy of this element.
         *
         * @return new copy of this element.
         */
        public ParameterElement copy() {
            return new ParameterElement( columnName, colType, dataType, scale, hidden );
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            // Delegates to copy, so it never actually throws the declared exception.
            return copy();
        }
    }

    /**
     * Only addParameter and load change these counters; clear resets inputCount alone.
     */
    private int inputCount; // the input count
    private int outputCount; // the output parameter count
    private int hiddenCount; // hidden count

    private boolean multiSelect = false;

    private final ArrayList<ParameterElement> elements = new ArrayList<ParameterElement>();

    /**
     * Replaces the content of this list with a copy of the given list.
     *
     * @param pl
     *            the source list
     */
    public void load( final ParameterList pl ) {
        // A null source leaves this list unchanged.
        if( pl == null ) return;
        hiddenCount = pl.hiddenCount;
        inputCount = pl.inputCount;
        outputCount = pl.outputCount;
        multiSelect = pl.multiSelect;
        elements.clear();

        // Each element is copied through copy(), so both lists share no element objects.
        for( int i = 0; i < pl.paramCount(); i++ ) {
            ParameterElement element = pl.elementAt( i ).copy();
            elements.add( element );
        }
    }

    public int getInputCount() {
        return inputCount;
    }

    void addParameter( final String columnName, final int colType, final int dataType, final int scale,
                       final boolean hidden) {
        ParameterElement element = new ParameterElement( columnName, colType, dataType, scale, hidden );
        // Example: a hidden colType 2 entry raises outputCount and hiddenCount but not inputCount.
        // Hidden entries are still stored, so they count in paramCount and are reachable through
        // elementAt.
        switch( element.colType ) {
            case 1:
                if( element.hidden ) {
                    hiddenCount++;
                } else {
                    inputCount++;
                }
                elements.add( element );
                break;
            case 2:
                outputCount++;
                if( element.hidden ) {
                    hiddenCount++;
                } else {
                    inputCount++;
                }
                elements.add( element );
                break;
            case 4:
                hiddenCount++;
                outputCount++;
                elements.add( element );
                break;
            // A colType 5 entry is never stored and does not change paramCount; if it is not
            // hidden, the call has no effect at all.
            case 5: // multi select
                if( element.hidden ) {
                    multiSelect = true;
                }
                break;
            // Entries with any other colType are dropped without being counted.
            default:
                // nothing
        }
    }

    boolean isMultiSelect() {
        return multiSelect;
    }

    public int paramCount() {
        return elements.size();
    }

    void clear() {
        // outputCount, hiddenCount and multiSelect keep their values here.
        inputCount = 0;
        elements.clear();
    }

    /**
     * Returns the element at the given index.
     * @param i the index
     * @return the element
     */
    public ParameterElement elementAt( final int i ) {
        // Throws IndexOutOfBoundsException for an index outside 0 to paramCount() - 1.
        return elements.get( i );
    }

    /**
     * debug output.
     *
     * @return debug output.
     */
    public String paramString() {
        final StringBuilder builder = new StringBuilder();
        for( int i = 0; i < paramCount(); i++ ) {
            // ParameterElement does not override toString, so each line is Object's default
            // class-and-hash text.
            builder.append( elementAt( i ) );
            builder.append( '\n' );
        }
        return builder.toString();
    }

    @Override
    public ParameterList clone() {
        // Builds the copy through load instead of super.clone, so the clone gets its own elements
        // list rather than sharing the final ArrayList.
        ParameterList clone = new ParameterList();
        clone.load( this );
        return clone;
    }
}
