/*
 * Removes duplicate styles by equals and hashCode. register returns the stored instance when an
 * equal style exists; otherwise it numbers the new style through applyIndex with the next counter
 * value and stores it. getSortedStyles returns all stored styles ordered by name.
 */
package com.inet.report.renderer.od.ods;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class StyleRegistry
{
    private final Map<OdsElement, OdsElement> styles = new HashMap<OdsElement, OdsElement>();

    private int counter;

    StyleRegistry( int counter )
    {
        this.counter = counter;
    }

    OdsElement register( OdsElement style )
    {
        OdsElement resultStyle = styles.get( style );
        if( resultStyle == null )
        {
            // The counter is incremented first, so a registry created with 0 gives its first style
            // the index 1.
            style.applyIndex( ++counter );
            styles.put( style, style );
            resultStyle = style;
        }
        return resultStyle;
    }

    List<OdsElement> getSortedStyles()
    {
        return sortByName( styles.values() );
    }

    static List<OdsElement> sortByName( Collection<OdsElement> styles )
    {
        List<OdsElement> list = new ArrayList<OdsElement>( styles );
        Collections.sort( list, new Comparator<OdsElement>()
        {
            @Override
            public int compare( OdsElement o1, OdsElement o2 )
            {
                return compareNames( o1, o2 );
            }

            public int compareNames( OdsElement o1, OdsElement o2 )
            {
                // Uses plain String order, so "P10" sorts before "P2".
                return o1.getName().compareTo( o2.getName() );
            }
        } );
        return list;
    }
}
