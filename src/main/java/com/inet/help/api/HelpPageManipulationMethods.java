package com.inet.help.api;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Element;

/**
 * Helpers to work with the sections of a help page. A section starts with a header element (h1 to h6) and runs in
 * document order up to the next header of the same or a higher level (a smaller number).
 */
@InternalApi
public class HelpPageManipulationMethods
{
    private HelpPageManipulationMethods()
    {
    }

    /**
     * Whether the element is a header h1 to h6.
     *
     * @param element the element
     * @return true for a header
     */
    public static boolean isHeaderNode( @Nonnull Element element )
    {
        return getHeaderNumber( element ) > 0;
    }

    /**
     * The level of a header element.
     *
     * @param element the element
     * @return 1 to 6 for h1 to h6, 0 if the element is no header
     */
    public static int getHeaderNumber( @Nonnull Element element )
    {
        String tag = element.normalName();
        if( tag.length() == 2 && tag.charAt( 0 ) == 'h' && tag.charAt( 1 ) >= '1' && tag.charAt( 1 ) <= '6' )
        {
            return tag.charAt( 1 ) - '0';
        }
        return 0;
    }

    /**
     * Whether a node ends the section of a header: it is a header of the same or a higher level. If the reference is no
     * header (for example the whole document) no node ends it.
     *
     * @param reference the header that starts the section
     * @param node the node to check
     * @return true if the node is a header of the same or a higher level than the reference
     */
    public static boolean isSameOrHigherHeaderNumber( @Nonnull Element reference, @Nonnull Element node )
    {
        int nodeNumber = getHeaderNumber( node );
        return nodeNumber > 0 && nodeNumber <= getHeaderNumber( reference );
    }

    /**
     * The outermost elements that make up the section of a header: the header and the elements after it up to the
     * element that is or holds the next header of the same or a higher level. Where the parent of the header ends before,
     * the section goes on with the elements after the parent.
     *
     * @param header the header that starts the section
     * @return the elements in document order, the header first
     */
    @Nonnull
    public static List<Element> getMostOuterSectionNodes( @Nonnull Element header )
    {
        List<Element> result = new ArrayList<>();
        result.add( header );
        Element current = header;
        while( current != null && current.parent() != null )
        {
            for( Element sibling = current.nextElementSibling(); sibling != null; sibling = sibling.nextElementSibling() )
            {
                if( endsSection( header, sibling ) )
                {
                    return result;
                }
                result.add( sibling );
            }
            current = current.parent();
            if( "body".equals( current.normalName() ) )
            {
                break;
            }
        }
        return result;
    }

    /**
     * The last of the outermost elements of the section of a header.
     *
     * @param header the header that starts the section
     * @return the last element, the header itself if the section has no content
     * @see #getMostOuterSectionNodes(Element)
     */
    @Nonnull
    public static Element findLastMostOuterElementOfSection( @Nonnull Element header )
    {
        List<Element> nodes = getMostOuterSectionNodes( header );
        return nodes.get( nodes.size() - 1 );
    }

    /**
     * Whether an element is or holds a header that ends the section of a header.
     *
     * @param header the header that starts the section
     * @param element the element
     * @return true if it ends the section
     */
    private static boolean endsSection( Element header, Element element )
    {
        for( Element descendant : element.getAllElements() )
        {
            if( isSameOrHigherHeaderNumber( header, descendant ) )
            {
                return true;
            }
        }
        return false;
    }
}
