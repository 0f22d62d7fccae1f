package com.inet.report;

import com.inet.report.renderer.base.LayoutArea;
import com.inet.report.renderer.base.LineInfo;
import com.inet.report.renderer.base.LineSnapshot;
import com.inet.report.renderer.doc.controller.LineController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This registry remembers all checked line elements with their line infos.
 */
public class LineElementRegistry {

    /**
     * Remember all checked lines so far
     */
    private final ArrayList<LineInfo> lines = new ArrayList<>();

    /**
     * There is one shared iterator. Every linesIterator or allLinesIterator call resets it, so two
     * iterations must never be nested or interleaved.
     */
    private final SectionLineIterator sectionIterator = new SectionLineIterator();

    /**
     * Get the line object for the given line element. Create a new line info, if necessary.
     *
     * @param le the line element
     * @return the line instance
     */
    public LineInfo getOrAdd( AbstractLineElement le ) {
        // Lookup relies on LineInfo equality. The new record is kept only when no equal one is
        // registered; otherwise the existing instance is returned.
        LineInfo record = new LineInfo( le );
        int index = lines.indexOf( record );
        if( index < 0 ) {
            lines.add( record );
            return record;
        } else {
            return lines.get( index );
        }
    }

    /**
     * Get an element line by its index.
     *
     * @param index the element index
     * @return the element line
     */
    public LineInfo get(int index) {
        return lines.get( index );
    }

    /**
     * Get the number line elements.
     *
     * @return the number line elements
     */
    public int size() {
        return lines.size();
    }

    /**
     * Save all collected current Line infos in the area object.
     *
     * @param area the saved areas
     */
    public void saveTo( LineSnapshot area ) {
        int size = lines.size();
        area.count = size;

        // Arrays are replaced only when too small, with 10 spare slots, e.g. 25 lines and 20 slots
        // give 35. Slots past count may hold stale values.
        if( size > area.elements.length ) {
            int newSize = size + 10;
            area.elements = new AbstractLineElement[newSize];
            area.startPositions = new int[newSize];
            area.endPositions = new int[newSize];
            area.controllers = new LineController[newSize];
        }
        for( int i = 0; i < size; i++ ) {
            LineInfo line = lines.get( i );
            area.elements[i] = line.getLineElement();
            area.startPositions[i] = line.getStartPosition();
            area.endPositions[i] = line.getEndPosition();
            area.controllers[i] = line.getController();
        }
    }

    /**
     * Replace the collected line infos with the saved ones.
     *
     * @param area The Area with the last checked line infos.
     */
    public void restoreFrom( LineSnapshot area ) {
        // Fresh records are created holding only the element, positions and controller, so
        // LineInfo references obtained earlier are no longer in the registry.
        lines.clear();
        int size = area.count;
        for( int i = 0; i < size; i++ ) {
            LineInfo record = new LineInfo( area.elements[i] );
            record.setStartPosition( area.startPositions[i] );
            record.setEndPosition( area.endPositions[i] );
            record.setController( area.controllers[i] );
            lines.add( record );
        }
    }

    /**
     * Return an iterator over the records with the given end section.
     *
     * @param endSection section to check
     * @return iterator over records to check.
     */
    public Iterator<LineInfo> linesIterator( Section endSection ) {
        sectionIterator.reset( endSection );
        return sectionIterator;
    }

    /**
     * Return an iterator over all collected records.
     *
     * @return an iterator over all collected records.
     */
    public Iterator<LineInfo> allLinesIterator() {
        sectionIterator.reset( null );
        return sectionIterator;
    }

    /**
     * Remove the records of the area's section that are neither printed, collected nor, in the last round,
     * "to bottom" extended.
     *
     * @param area the area with the last records
     */
    public void removeUnprinted( LayoutArea area ) {
        Section section = area.getSection();
        boolean lastRound = area.isLastRound();
        Iterator<LineInfo> it = linesIterator( section );
        while( it.hasNext() ) {
            LineInfo line = it.next();
            AbstractLineElement le = line.getLineElement();
            // Printed and collected lines stay. Lines extended to the section bottom stay only in
            // the last round.
            if( line.isPrinted() || line.isCollected() || (lastRound && le.isExtendToBottomOfSectionWhenPrinting()) ) {
                if( line.isCollected() ) {
                    // as this line was only collected but not printed, we remember this for next page
                    line.setStartPosition( -1 );
                }
                continue;
            }
            // Removing also marks the line element as unregistered.
            it.remove();
        }
    }

    /**
     * Remove the records that are "to bottom" collapsible.
     *
     * @param area the area with the last records
     */
    public void removeExtended( LayoutArea area ) {
        Iterator<LineInfo> it = linesIterator( area.getSection() );
        while( it.hasNext() ) {
            LineInfo line = it.next();
            AbstractLineElement le = line.getLineElement();
            if( le.isExtendToBottomOfSectionWhenPrinting() ) {
                it.remove();
            }
        }
    }

    /**
     * Iterator over all line infos. Since we have only few records, the linear complexity
     * of this implementation is OK.
     */
    private class SectionLineIterator implements Iterator {

        private Section section;
        private LineInfo nextLine;
        private int index;

        /**
         * Set the section and reset the iterator.
         *
         * @param section the end section to filter for, or null for all records
         */
        private void reset( Section section ) {
            this.section = section;
            index = 0;
            nextLine = null;
        }

        @Override
        public boolean hasNext() {
            // A cached match is returned first, so repeated hasNext calls skip nothing.
            if( nextLine != null ) {
                return true;
            }
            advance();
            return nextLine != null;
        }

        private void advance() {
            while( index < lines.size() ) {
                LineInfo line = lines.get( index++ );
                // Sections are compared by identity. A null section matches every record.
                if( section == null || section == line.getLineElement().getEndSection() ) {
                    nextLine = line;
                    break;
                }
            }
        }

        /**
         * Returns the next matching line info.
         *
         * @return the next line info
         */
        public LineInfo nextLine() {
            if( hasNext() ) {
                LineInfo line = nextLine;
                nextLine = null;
                return line;
            } else {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void remove() {
            // index points one past the line just returned, so this is valid only right after next
            // and before any further hasNext, which advances index.
            LineInfo removed = lines.remove( --index );
            removed.getLineElement().setRegistered( false );
        }

        @Override
        public Object next() {
            return nextLine();
        }
    }
}
