package com.inet.report;

import com.inet.report.renderer.base.LineElementKey;
import com.inet.report.renderer.base.RenderBand;
import com.inet.report.renderer.base.RenderMark;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A buffer storing LineElementKey objects for line elements. Its state can be saved to and restored from a render
 * mark.
 */
public class TransactionBuffer
{
    /** The ordered list of currently open Line Element Keys. */
    private final ArrayList<LineElementKey> entries;

    /** An iterator that walks through the transaction buffer and returns the entries in a specific order.*/
    private final FilteredIterator sectionIterator;

    /**
     * Constructs an empty transaction buffer.
     */
    public TransactionBuffer( )
    {
        entries = new ArrayList<LineElementKey>();     // Create the list of entries.
        // There is a single iterator instance, so starting a section or full iteration resets any
        // iteration still in progress.
        sectionIterator = new FilteredIterator();
    }

    /**
     * Returns the entry for the specified line element. If this buffer does not already contain an entry for it, an
     * entry is created and added.
     * 
     * @param value the value which is looked up.
     * @return the entry that is stored in the buffer for the provided line element.
     */
    public LineElementKey getOrAddEntry( AbstractLineElement value )
    {
        // A throwaway key is built only for the lookup. indexOf uses LineElementKey.equals, and
        // the search is linear in the number of entries.
        LineElementKey entry = new LineElementKey( value );
        int index = entries.indexOf( entry );
        if(index<0) {
            entries.add( entry );
            return entry;
        }
        return entries.get(index);
    }

    /**
     * Returns the number of elements in this buffer.
     * @return  the number of elements in this buffer.
     */
    public int size( )
    {
        return entries.size();
    }

    /**
     * Creates a checkpoint by copying the AbstractLineElement, line start and line end from the current buffer to
     * the provided render mark.
     * 
     * @param position the location where the current buffer should be copied to.
     */
    public void saveState( RenderMark position )
    {
        int entrySize = entries.size();
        position.elementCount = entrySize;
        // The arrays are only replaced when too small, with 10 spare slots, e.g. 25 entries into
        // arrays of 20 gives new arrays of 35. lineStarts and lineEnds must stay as long as
        // lineElements.
        if( entrySize > position.lineElements.length )
        {
            int newSize = entrySize + 10;
            position.lineElements = new AbstractLineElement[newSize];
            position.lineStarts = new int[newSize];
            position.lineEnds = new int[newSize];
        }
        LineElementKey entryBuffer;
        for( int i = 0;i < entrySize;i++ )
        {
            entryBuffer = entries.get( i );
            position.lineElements[i] = entryBuffer.getLineElement();
            position.lineStarts[i] = entryBuffer.getStartIndex();
            position.lineEnds[i] = entryBuffer.getEndIndex();
        }
    }

    /**
     * Restores a state back to the current buffer, including AbstractLineElement, line start and line end.
     * 
     * @param position the current render position.
     */
    public void restoreState( RenderMark position )
    {
        // Entries are rebuilt as new keys, so keys returned earlier by getOrAddEntry are no longer
        // the ones held in this buffer.
        entries.clear();
        final int oldSize = position.elementCount;
        LineElementKey entryBuffer;
        for( int i = 0;i < oldSize;i++ )
        {
            entryBuffer = new LineElementKey( position.lineElements[i] );
            entryBuffer.setStartIndex( position.lineStarts[i] );
            entryBuffer.setEndIndex( position.lineEnds[i] );
            entries.add( entryBuffer );
        }
    }

    /**
     * Get an iterator over all line elements whose end section is the given section.
     * 
     * @param section associated with the current RenderBand.
     * @return an iterator over all line elements whose end section is the given section.
     */
    public Iterator<LineElementKey> getSectionIterator( Section section )
    {
        sectionIterator.start( section );
        return sectionIterator;
    }

    /**
     * Returns an iterator over all elements of this transaction buffer.
     * @return an iterator over all elements of this buffer.
     */
    public Iterator<LineElementKey> getIterator( )
    {
        sectionIterator.start( null );
        return sectionIterator;
    }

    /**
     * Clean up the buffer and remove all entries which were not touched during the rendering.
     * 
     * @param section the band associated with the section for which the clean up should be performed.
     */
    public void pruneSection( RenderBand section )
    {
        Section sectionObj = section.getSection();
        boolean needsReset = section.needsReset();
        Iterator<LineElementKey> iterator = getSectionIterator( sectionObj );
        while( iterator.hasNext() )
        {
            LineElementKey entry = iterator.next();
            AbstractLineElement lineElement = entry.getLineElement();
            // An entry is dropped when its line is neither dirty nor laid out, unless the band
            // needs a reset and the line extends to the bottom of its section. Laid-out lines
            // stay, with their start index cleared to -1.
            if( !lineElement.lineDirty && !lineElement.lineLayoutDone && ( !needsReset || !lineElement.isExtendToBottomOfSectionWhenPrinting() ) )
            {
                iterator.remove();
            }
            else if( lineElement.lineLayoutDone )
            {
                entry.setStartIndex( -1 );

            }
        }
    }

    /**
     * The FilteredIterator returns all LineElementKey entries that are associated to the given section. If the section
     * is null, an iterator over all line elements is returned.
     */
    private class FilteredIterator implements Iterator<LineElementKey>
    {
        /** The index of the next entry to check. */
        private int index;
        /** the section for which we return the element */
        private Section section;
        /** The next LineElementKey which is associated with the given section. */
        private LineElementKey nextEntry;

        /**
         * Resets the state of the iterator.
         * @param currentSection The new section for which this iterator should return the stored LineElementKeys.
         */
        private void start( Section currentSection )
        {
            this.section = currentSection;
            index = 0;
            nextEntry = null;
        }

        /**
         * Returns whether this iterator has a next element that is associated with the given section.
         * @return whether this iterator has a next element that is associated with the given section. If the section is
         * null, it returns if there is a LineElementKey in this iterator.
         */
        @Override
        public boolean hasNext( )
        {
            if( nextEntry != null )
            {
                return true;
            }
            findNext();
            return nextEntry != null;
        }

        /**
         * Moves the current position to the next element which is associated with the current section.
         */
        private void findNext( )
        {
            while( index < entries.size() )
            {
                LineElementKey entry = entries.get( index++ );
                // Entries are matched by identity of their end section; a null section matches
                // every entry.
                if( section == null || section == entry.getLineElement().getEndSection() )
                {
                    // it matches the section: return it
                    nextEntry = entry;
                    return;
                }
            }
        }

        /**
         * Returns the next element in this iterator, see {@link #hasNext()}.
         */
        @Override
        public LineElementKey next( )
        {
            if( hasNext() )
            {
                LineElementKey tempEntry = nextEntry;
                nextEntry = null;
                return tempEntry;
            }
            throw new NoSuchElementException();
        }

        /**
         * Removes the last element that was returned by next().
         */
        @Override
        public void remove( )
        {
            // Relies on index being one past the entry returned by next. Calling hasNext between
            // next and remove moves index, and the wrong entry is removed.
            LineElementKey removedEntry = entries.remove( --index );
            removedEntry.getLineElement().setSectionLinked( false );
        }
    }
}
