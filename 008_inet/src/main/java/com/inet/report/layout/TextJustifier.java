/*
 * For right-to-left lines other than the last, widens elements so the line fills the layout's
 * maximum width. addItem sums the element widths and counts the text chunks that begin with a
 * space. It then widens the element in front of each such chunk by an equal share of the leftover
 * width, carrying fractions so truncated remainders are added back.
 */
package com.inet.report.layout;

import java.util.ArrayList;

/**
 * Layout item that distributes the remaining width of a line to the elements before the words that start with a space.
 */
public class TextJustifier extends LayoutItem {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean addItem( LineLayout layout ) throws LayoutException {
		if( layout.isRtl() && !layout.isLastLine() ) {
			@SuppressWarnings( "unchecked" )
			ArrayList<LayoutElement> layoutElements = layout.getElements();
			int elementsSize = 0;
			int retrySize = 0;
			int emptyElements = 0;
			int layoutElementsSize = layoutElements.size();
			// A trailing chunk holding only white space is left out of the width sum and the share
			// loop.
			if( layoutElementsSize > 0 ) {
				LayoutElement lastElement = layoutElements.get( layoutElements.size() - 1 );
				if( lastElement instanceof TextChunk ) {
					TextChunk tChunk = (TextChunk)lastElement;
					if( tChunk.getText().trim().length() == 0 ) {
						layoutElementsSize--;
					}
				}
			}
			for( int i = 0; i < layoutElementsSize; i++ ) {
				LayoutElement layoutElement = layoutElements.get( i );
				if( i < layoutElementsSize - 1 ) {
					elementsSize += layoutElement.getSize();
				} else {
					retrySize = layoutElement.getSize();
				}
				if( layoutElement instanceof TextChunk ) {
					boolean startsWithSpace = startsWithSpace( ((TextChunk)layoutElement).getText() );
					if( startsWithSpace ) {
						emptyElements++;
					}
				}
			}
			float rest = layout.getMaxWidth() - elementsSize - retrySize;
			float delta = 0;
			for( int i = 1; i < layoutElementsSize; i++ ) {
				LayoutElement currentElement = layoutElements.get( i );
				LayoutElement previousElement = layoutElements.get( i - 1 );
				if( currentElement instanceof TextChunk ) {
					if( startsWithSpace( ((TextChunk)currentElement).getText() ) ) {
						// We want to see if we will need to add more because of the round error.
						delta += ((int)rest % emptyElements) / (float)emptyElements;
						// Example: rest 10 over 4 gaps gives a share of 2.5, truncated to 2, while
						// delta gains 0.5 per gap; every second gap reaches 1 and adds 1, so gaps
						// grow by 2, 3, 2, 3.
						previousElement.setSize( (int)(previousElement.getSize() + (rest / emptyElements)) + (delta >= 1 ? (int)delta : 0) );
						// Keep only the fractional part of delta for the next gap.
						if( delta >= 0 ) {
							delta = delta - (int)delta;
						}
					}
				}
			}

		}
		// Returns true whether or not any width was changed.
		return true;
	}

	private boolean startsWithSpace( String string ) {
		return string != null && string.length() > 0 && string.charAt( 0 ) == ' ';
	}
}
