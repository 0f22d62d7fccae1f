/*
 * Keeps an ordered list of line element entries, at most one per equal entry, and a single
 * reusable iterator that can walk all entries or only those whose element ends in a given section.
 * saveState copies the list into the parallel arrays of a LineElementState, and restoreState
 * rebuilds it from them. removeInvisible and removeExtendingToBottom use the section iterator to
 * drop entries. Because every iteration shares one iterator instance, starting a new iteration
 * resets any running one, so iterations must not be nested.
 */
package com.inet.report;

import com.inet.report.renderer.base.LineElementEntry;
import com.inet.report.renderer.base.LineElementState;
import com.inet.report.renderer.base.RenderCell;
import com.inet.report.renderer.doc.controller.LineController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class LineItemList
{
	private final ArrayList<LineElementEntry> items = new ArrayList<LineElementEntry>();

	private final SectionIterator sectionIterator = new SectionIterator();

	public LineElementEntry getOrCreate( AbstractLineElement element)
	{
		// The new entry serves only as a probe for indexOf, which relies on
		// LineElementEntry.equals. If no equal entry is found, the probe is appended and returned;
		// otherwise it is discarded and the stored entry is returned.
		LineElementEntry entry = new LineElementEntry( element);
		int index = items.indexOf( entry);
		if( index < 0)
		{
			items.add( entry);
			return entry;
		}
		return items.get( index);
	}

	public LineElementEntry getItem( int index)
	{
		return items.get( index);
	}

	public int size()
	{
		return items.size();
	}

	public void saveState(LineElementState state)
	{
		int size = items.size();
		state.count = size;
		// The arrays grow only when too small, with 10 spare slots: 12 items against arrays of
		// length 8 gives length 22. Slots past count may hold stale values. Only elements.length
		// is checked, so all four arrays are expected to share one length.
		if (size > state.elements.length) {
			int e = size + 10;
			state.elements = new AbstractLineElement[e];
			state.startY = new int[e];
			state.startX = new int[e];
			state.controllers = new LineController[e];
		}
		for (int i = 0; i < size; i++) {
			LineElementEntry entry = items.get( i);
			state.elements[i] = entry.getElement();
			state.startY[i] = entry.getStartY();
			state.startX[i] = entry.getStartX();
			state.controllers[i] = entry.getController();
		}
	}

	public void restoreState(LineElementState state)
	{
		// Only the element, startX, startY and controller are restored; any other state of an
		// entry starts from the constructor's values.
		items.clear();
		int size = state.count;
		for (int i = 0; i < size; i++) {
			LineElementEntry entry = new LineElementEntry(state.elements[i]);
			entry.setStartY(state.startY[i]);
			entry.setStartX(state.startX[i]);
			entry.setController(state.controllers[i]);
			items.add( entry);
		}
	}

	public Iterator<LineElementEntry> iterateSection( Section section)
	{
		// This returns the same iterator instance as getIterator, so calling either one resets an
		// iterator that is already in use.
		sectionIterator.reset(section);
		return sectionIterator;
	}

	public Iterator<LineElementEntry> getIterator()
	{
		sectionIterator.reset(null);
		return sectionIterator;
	}

	private class SectionIterator implements Iterator<LineElementEntry>
	{
		private int idx;
		private Section filterSection;
		private LineElementEntry pending;

		private SectionIterator()
		{
		}

		private void reset( Section section)
		{
			this.filterSection = section;
			this.idx = 0;
			this.pending = null;
		}

		@Override
		public boolean hasNext()
		{
			// The lookahead is cached in pending, so repeated hasNext calls do not skip entries.
			if( pending != null)
				return true;
			findNext();
			return pending != null;
		}

		private void findNext()
		{
			while( idx < items.size())
			{
				LineElementEntry entry = items.get( idx++);
				// A null filter matches every entry; otherwise the end section is compared by
				// identity.
				if( filterSection == null || filterSection == entry.getElement().getEndSection())
				{
					pending = entry;
					return;
				}
			}
		}

		@Override
		public LineElementEntry next()
		{
			if( hasNext())
			{
				LineElementEntry result = pending;
				pending = null;
				return result;
			}
			throw new NoSuchElementException();
		}

		@Override
		public void remove()
		{
			// findNext post-increments idx, so after next the index is one past the returned
			// entry. Decrementing removes that entry and leaves idx on its successor. The removed
			// element's legacy flag is also cleared.
			LineElementEntry old = items.remove( --idx);
			old.getElement().setLegacyFlag( false);
		}
	}

	public void removeInvisible( RenderCell cell)
	{
		Section section = cell.getSection();
		boolean linePrinting = cell.isLinePrinting();
		Iterator<LineElementEntry> it = iterateSection(section);
		while ( it.hasNext()) {
			LineElementEntry lineElement = it.next();
			AbstractLineElement element = lineElement.getElement();
			// Entries that are printed, continued, or set to extend to the bottom while line
			// printing are kept. A continued entry gets its startY reset to -1, and all other
			// entries are removed.
			if (lineElement.isPrinted() || lineElement.isContinued() || (linePrinting && element.isExtendToBottomOfSectionWhenPrinting())) {
				if( lineElement.isContinued())
				{
					lineElement.setStartY( -1);
				}
			} else {
				it.remove();
			}
		}
	}

	public void removeExtendingToBottom( RenderCell cell)
	{
		Iterator<LineElementEntry> it = iterateSection(cell.getSection());
		while ( it.hasNext()) {
			// Every entry in the cell's section whose element extends to the section bottom is
			// removed, whether or not it was printed.
			if (it.next().getElement().isExtendToBottomOfSectionWhenPrinting()) {
				it.remove();
			}
		}
	}

}
