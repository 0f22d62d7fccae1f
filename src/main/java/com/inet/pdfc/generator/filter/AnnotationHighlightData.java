package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;

import java.util.List;

/**
 * Data containing all annotation highlights.
 */
@JsonData
@InternalApi
public class AnnotationHighlightData extends BasicHighlightDataImpl
{

    /**
     * Fixed so that serialized instances stay compatible with this class.
     */
    private static final long serialVersionUID = -8569088682167073895L;


    public AnnotationHighlightData()
    {
        super( "ANNOTATION" );
    }


    /**
     * Stores the highlights of a page for the first or second document.
     * @param page the page
     * @param firstDocument true for the first document, false for the second
     * @param list the highlights of the page
     */
    public void put( int page, boolean firstDocument, List<HighlightData.Highlight> list )
    {
        // The map of the chosen side is used directly, and an existing list for the same page is
        // replaced.
        var result = firstDocument ? getFirst() : getSecond();
        result.put( Integer.valueOf( page ), list );
    }
}
