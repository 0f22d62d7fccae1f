package com.inet.report;

import java.io.Serializable;

/**
 * The {@code Validity} class represents the result of a element validation.
 * 
 *
 */
public class Validity implements Serializable
{
    /**
     * This enum declares all different state a element validation can result in.
     * 
     *
     */
    public static enum States
    {
        /**
         * The element is not erroneous.
         */
        VALID,
        /**
         * The element is not erroneous. But it might cause problems in some situations. For example: A BarChart with a data table with the row type "COUNT" and
         * with a axes on category type, it will work in none grouped reports. In a grouped report it might work in most area and on same area throws exceptions
         * how since the designer not know this. The element should be drawn.
         */
        WARNING,
        /**
         * The element is erroneous. The element should be drawn. The error markers should be placed on them.
         */
        ERROR,
        /**
         * The element is {@code Validity.ERROR} because of this is depending on an element which was marked as {@code Validity.ERROR}. Depending errors should not
         * be marked directly. The elements with depending errors should only be marked on errors in its own attributes. The element should not be drawn.
         */
        DEPENDING_ERROR,
        /**
         * This enum is only a default value. It is set if the validity of this element comes from an other source (ServerReport object).
         */
        UNKNOWN;
    }

    /**
     * This is never null because the constructor rejects null, and it cannot change after
     * construction.
     */
    private final States state;

    /**
     * This is optional and stored as given, without a copy.
     */
    private final Object data;

    /**
     * Creates a new validity object.
     * 
     * @param state
     *            of the validity result
     * @param data
     *            additionally data which can be null
     */
    public Validity( States state, Object data )
    {
        if( state == null )
        {
            throw new IllegalArgumentException( "Argument state is null." );
        }
        this.state = state;
        this.data = data;
    }

    /**
     * Gets the validity state of an element.
     * 
     * @return the state of the element validity.
     */
    public States getState()
    {
        return state;
    }

    /**
     * Gets additionally data for this validity state.
     * 
     * @return Data for the validity or null if no additionally data exist.
     */
    public Object getErrorData()
    {
        return data;
    }

    /**
     * Convenience method to check if the validity of this object has a specific state.
     * 
     * @param state
     *            a list to check.
     * @return true if the validity has one of the states from the passed list.
     */
    public boolean hasState( Validity.States... state )
    {
        // Calling it with no arguments or with a null array yields false. Null entries in the
        // array never match.
        if( state == null || state.length == 0 )
        {
            return false;
        }
        for( Validity.States st : state )
        {
            if( st == this.state )
            {
                return true;
            }
        }
        return false;
    }

}
