package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * All elements in the category model like e.g. CategoryDefifion, PropertyGroup and ConfigPrioperty support a sortid that overwrites the sort order defined by the caption in the defining language.
 * @see {@link SortID#compareTo(SortID)}
 */
@JsonData
abstract class SortID extends LocalizedKey implements Comparable<SortID>
{

    /**
     * Transient, so the sort order is not serialized and only counts on the side that built the
     * object.
     */
    private
    transient int sortid;

    /**
     * @param sortid    see ConfigProperty
     * @param key   see ConfigProperty
     * @param label     see ConfigProperty
     */
    SortID( int sortid, @Nonnull String key, @Nullable String label )
    {
        super( key, label );
        this.sortid = sortid;
    }

    /**
     * Compare this instance with other one by sorting the properties. The result on the compareTo method is set of
     * queries why the sortGroup is a int values.
     * <ul>
     * <li>returns a negative integer</li>
     * <li>if this instance sortid is lower than the sortid of the SortID object.</li>
     * <li>zero if they are equal.</li>
     * <li>a positive integer as this object is greater than the specified sortid</li>
     * </ul>
     *
     * @param o the other SortID (CategoryDefinition,PropertGroup or ConfiProperty) to sort with
     * @return the order of the properties -1, 0 or 1
     * @see #sortid
     */
    @Override
    public int compareTo( SortID o )
    {
        // Integer.compare avoids the overflow of a subtraction such as sortid - o.sortid with
        // large or negative values; the result is only guaranteed negative, zero or positive.
        return Integer.compare( sortid, o.sortid );
    }
}
