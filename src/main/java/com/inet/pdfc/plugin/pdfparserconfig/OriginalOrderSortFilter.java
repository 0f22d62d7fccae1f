/*
 * Returns each page's element list untouched, in its given order, while recording highlights for
 * some of its structural elements. For every element whose type is Block, Paragraph, Table or
 * LayoutGroup, an orange filled rectangle over its bounds is collected and put under the page
 * number into one of the two sides of a shared BasicHighlightDataImpl, picked by isFirst. The
 * highlights build up on the instance across calls and are read through getHighlightProvider.
 */
package com.inet.pdfc.plugin.pdfparserconfig;

import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.HighlightData.Highlight;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Sort filter that does not sort the elements. Structural elements are collected as highlights.
 */
public class OriginalOrderSortFilter extends SortFilterBase
{

    /**
     * Holds the highlights of both compared documents, keyed by page number, for the life of this
     * filter.
     */
    private BasicHighlightDataImpl highlightData;

    /**
     * Init with internal name.
     */
    public OriginalOrderSortFilter()
    {
        super( PDFParserConfigPlugin.EXTENSION_NAME );
        highlightData = new BasicHighlightDataImpl( getExtensionName() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DrawableElement> sortOrFilterPage( int nr, List<DrawableElement> elements, boolean isFirst, List<CompareDiffGroup> compareDiffs )
    {
        List<Highlight> elementsToHighlight = new ArrayList<>();
        for( DrawableElement e : elements )
        {
            // Only structural types reach the switch, and among them only the four listed cases
            // make a highlight.
            if( e.getType().isStructuralType() )
            {
                switch( e.getType() )
                {
                    case Block:
                    case Paragraph:
                    case Table:
                    case LayoutGroup:
                        Rectangle bounds = LocationUtils.getBounds( e );
                        // The highlight label is the enum name, for example "Paragraph", and it
                        // covers the element's bounding rectangle.
                        elementsToHighlight.add( new Highlight( bounds.x, bounds.y, bounds.width, bounds.height, e.getType().name(), Highlight.Appearance.FILLED_RECTANGLE, Color.ORANGE ) );
                        break;
                    default:
                        break;
                }
            }
        }
        // Pages with no matching elements get no entry at all rather than an empty list.
        if( !elementsToHighlight.isEmpty() )
        {
            ((isFirst ? highlightData.getFirst() : highlightData.getSecond())).put( nr, elementsToHighlight );
        }
        // The same list instance comes back, so element order is exactly as the parser produced
        // it.
        return elements;
    }

    /**
     * Get the highlight information
     * @return the highlights of the structural elements
     */
    public HighlightData getHighlightProvider()
    {
        return highlightData;
    }

}
