package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.ArrayList;

/**
 * A named group of comparisons.
 */
@JsonData
public class ComparisonGroup
{

    private String display;

    /**
     * The list is stored as given, not copied, so outside changes show up here.
     */
    private ArrayList<GUID> comparisons;

    /**
     * Create a new instance
     * 
     * @param name the name of the group
     * @param comparisons the comparisons
     */
    public ComparisonGroup( String name, ArrayList<GUID> comparisons )
    {
        this.display = name;
        this.comparisons = comparisons;
    }

    /**
     * The available comparisons of this view.
     * 
     * @return the comparisons.
     */
    public ArrayList<GUID> getComparisons()
    {
        return comparisons;
    }

    /**
     * Thy human readable name of this group.
     * 
     * @return the name of this group
     */
    public String getName()
    {
        return display;
    }

    /**
     * Create a new partial Array.
     * 
     * @param lastItem all element until this index (excluded)
     * @return a new instance with the max defined number of items
     */
    public ComparisonGroup copy( int lastItem )
    {
        // Copies the first lastItem entries. With 5 entries, copy(3) keeps indices 0 to 2 and
        // copy(10) keeps all 5. A negative lastItem makes subList throw.
        return new ComparisonGroup( display, new ArrayList<>( lastItem >= comparisons.size() ? comparisons : comparisons.subList( 0, lastItem ) ) );
    }
}
