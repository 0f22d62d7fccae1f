package com.inet.help.api.utils;

import com.inet.annotations.InternalApi;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Element;

/**
 * Walks the elements of a document in document order, starting after a given element: first its descendants, then the
 * elements that follow it, up to the end of the document. The next element is found from the current one on each call,
 * so the document may be changed behind the current element while walking.
 */
@InternalApi
public class NodeIterator implements Iterator<Element>
{
    private Element current;

    private Element next;

    /**
     * Creates an iterator that starts after the element.
     *
     * @param start the element after which the walk starts
     */
    public NodeIterator( @Nonnull Element start )
    {
        moveTo( start );
    }

    /**
     * Sets the position: the next call of {@link #next()} returns the element that follows this one in document order.
     *
     * @param element the new current element
     */
    public void moveTo( @Nonnull Element element )
    {
        current = element;
        next = null;
    }

    @Override
    public boolean hasNext()
    {
        if( next == null && current != null )
        {
            next = following( current );
        }
        return next != null;
    }

    @Override
    public Element next()
    {
        if( !hasNext() )
        {
            throw new NoSuchElementException();
        }
        current = next;
        next = null;
        return current;
    }

    /**
     * Finds the element after an element in document order.
     *
     * @param element the element
     * @return the following element, null at the end of the document
     */
    private static Element following( Element element )
    {
        Element child = element.firstElementChild();
        if( child != null )
        {
            return child;
        }
        for( Element node = element; node != null; node = node.parent() )
        {
            Element sibling = node.nextElementSibling();
            if( sibling != null )
            {
                return sibling;
            }
        }
        return null;
    }
}
