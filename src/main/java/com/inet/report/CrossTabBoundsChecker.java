package com.inet.report;

import com.inet.report.list.ElementList;
import com.inet.report.renderer.CrossTabUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class CrossTabBoundsChecker checks the bounds of each element of the crosstab.
 *
 */
class CrossTabBoundsChecker implements PropertyChangeListener, Serializable {

    /**
     * State of the CrossTabBoundsChecker
     */
    private static class State {

        private int[] borderOffsets;

        private int[] borderInsets;

        private int[] lengths;

        private int[] grid;

    }

    /**
     * This interface needs to be adapted for the direction. Currently two Implementations
     * {@link HorizontalView} and {@link VerticalView} exists to handle everything only twice instead of four.
     */
    private interface View {

        /**
         * @return <b>horizontal</b>: CrossTab.getRow <br>
         *         <b>vertical</b>: CrossTab.getColumn
         */
        CrossTabHeaderList getMainHeaders();

        /**
         * @return <b>horizontal</b>: CrossTab.getColumn <br>
         *         <b>vertical</b>: CrossTab.getRow
         */
        CrossTabHeaderList getSubHeaders();

        /**
         * @return <b>horizontal</b>: CrossTab.getX <br>
         *         <b>vertical</b>: CrossTab.getY
         */
        int getCTPosition();

        /**
         * @return <b>horizontal</b>: CrossTab.Options.getCellMarginsX <br>
         *         <b>vertical</b>: CrossTab.Options.getCellMarginsY
         */
        int getCellMargins();

        /**
         * @return if the left/top border of the {@link Element} is not a part of the report size, the border size is
         *         returned
         *         <b>horizontal</b>: left + right <br>
         *         <b>vertical</b>: top + bottom
         */
        int getBorderInsets( Element element );

        /**
         * @return if the left/top border of the {@link Element} is not a part of the report size, the border size is
         *         returned
         *         <b>horizontal</b>: left <br>
         *         <b>vertical</b>: top
         */
        int getBorderOffset( Element element );

        /**
         * @return <b>horizontal</b>: cellMarginsX,[width of all borders] <br>
         *         <b>vertical</b>: cellMarginsY,[height of all borders]
         */
        int getLength( @Nonnull CrossTabBodyCell cell, int index );

        /**
         * @return <b>horizontal</b>: 2xCellMarginsX,[width of all borders] <br>
         *         <b>vertical</b>: 2xCellMarginsY,[height of all borders]
         */
        int getLength( @Nonnull CrossTabHeader labelText );

        /**
         * @return <b>horizontal</b>: Width <br>
         *         <b>vertical</b>: Height
         */
        int getLength( Element element );

        /**
         * Same as setPosition but instead of setting it the position is moved by this delta relative to the position
         * they where before.
         *
         * @param element the element
         * @param delta the delta to move x/y
         */
        void movePositionDelta( ReportComponent element, int delta );

        /**
         * Set the moved x for the {@link Element}
         */
        void setPosition( ReportComponent element, int moveX );

        /**
         * Set the position of the {@link Element}
         */
        void setPosition( @Nonnull CrossTabHeader labelText, int x );

        /**
         * Set the position of the {@link Element}
         */
        void setPosition( @Nonnull CrossTabBodyCell element, int x );

        /**
         * Set the length for the {@link Element}
         */
        void setLength( @Nonnull ReportComponent element, int length );

        /**
         * Set the length for the {@link Element}
         * <b>horizontal</b>: setWidth <br>
         * <b>vertical</b>: setHeight
         */
        void setLength( @Nonnull CrossTabHeader element, int length );

        /**
         * Set the length for the {@link Element}
         * <b>horizontal</b>: setWidth <br>
         * <b>vertical</b>: setHeight
         */
        void setLength( @Nonnull CrossTabBodyCell element, int length );

        /**
         * Get the sub header label text for this cell.
         */
        @Nonnull
        CrossTabHeader getSubHeader( @Nonnull CrossTabBodyCell cell );

        /**
         * Gets the number of sums
         * One with horizontal summaries or the ones when they other way round.
         */
        int getSumCount();

        /**
         * Gets the index of the sum if positioned at the right side of the data and otherwise it only zero is allowed.
         */
        int getSumIndex( @Nonnull CrossTabBodyCell cell, @Nonnull Element element );

        /**
         * @return the with of the gird before the CT
         */
        int firstGridWidth();

        /**
         * @return the with of the gird between the header
         */
        int headerGridWidth();

        /**
         * @return the with of the gird between header and values
         */
        int limitGridWidth();

        /**
         * @return the with of the gird behind the value
         */
        int bodyGridWidth();

        /**
         * @return the with of the gird behind the CT
         */
        int lastGridWidth();

    }

    private class VerticalView implements View {

        @Override
        public CrossTabHeaderList getMainHeaders() {
            return crossTab.getColumns();
        }

        @Override
        public CrossTabHeaderList getSubHeaders() {
            return crossTab.getRows();
        }

        @Override
        public int getCTPosition() {
            return crossTab.getY();
        }

        @Override
        public int getCellMargins() {
            return crossTab.getOptions().getCellMarginsY();
        }

        @Override
        public int getBorderInsets( Element element ) {
            return CrossTabUtils.getTopOffset( element ) + CrossTabUtils.getBottomOffset( element );
        }

        @Override
        public int getLength( @Nonnull CrossTabHeader labelText ) {
            Element element = labelText.getDisplayElement();
            // As in the horizontal variant, the vertical length of a header includes the border
            // insets of its element.
            return element.getHeight() + 2 * crossTab.getOptions().getCellMarginsY() + getBorderInsets( element );
        }

        @Override
        public int getBorderOffset( Element element ) {
            return CrossTabUtils.getTopOffset( element );
        }

        @Override
        public int getLength( @Nonnull CrossTabBodyCell cell, int index ) {
            int marginY = crossTab.getOptions().getCellMarginsY();
            FieldElement fieldElement = cell.getFieldElement( index );
            // Each field is at least MIN_SIZE long. The margin is added on the outer side only: on
            // the first slot and on the last slot, or on both when there is a single sum.
            int length = Math.max( getHeight( fieldElement ), MIN_SIZE );
            if ( index == 0 ) {
                length += marginY;
            }
            if ( getSumCount() == index + 1 ) {
                length += marginY;
            }
            return length;
        }

        @Override
        public int getLength( Element element ) {
            return getHeight( element );
        }

        @Override
        public void movePositionDelta( ReportComponent element, int delta ) {
            InternalAPI.moveY( element, delta );
        }

        @Override
        public void setPosition( ReportComponent element, int y ) {
            element.y = y;
        }

        @Override
        public void setPosition( @Nonnull CrossTabHeader labelText, int y ) {
            labelText.setY( y );
        }

        @Override
        public void setPosition( @Nonnull CrossTabBodyCell element, int y ) {
            element.setY( y );
        }

        @Override
        public void setLength( @Nonnull ReportComponent element, int height ) {
            element.height = Math.max( 0, height );
        }

        @Override
        public void setLength( @Nonnull CrossTabHeader element, int height ) {
            element.setHeight( height );
        }

        @Override
        public void setLength( @Nonnull CrossTabBodyCell element, int height ) {
            element.setHeight( height );
        }

        @Override
        public CrossTabHeader getSubHeader( @Nonnull CrossTabBodyCell cell ) {
            return cell.getRow();
        }

        @Override
        public int getSumCount() {
            if ( crossTab.getOptions().getSummaryHorizontal() ) {
                return 1;
            }
            // Summary fields are stacked vertically only when summaries are not horizontal; at
            // least one slot is kept even without summary fields.
            return Math.max( 1, crossTab.getBody().getSummaryFieldsCount() );
        }

        @Override
        public int getSumIndex( @Nonnull CrossTabBodyCell cell, @Nonnull Element element ) {
            if ( crossTab.getOptions().getSummaryHorizontal() ) {
                return 0;
            }
            int fieldCount = cell.getFieldElementCount();
            for ( int i = 0; i < fieldCount; i++ ) {
                if ( cell.getFieldElement( i ) == element ) {
                    return i;
                }
            }
            // The element must be one of the field elements of the cell.
            throw new IllegalStateException();
        }

        @Override
        public int firstGridWidth() {
            return crossTab.getGridLineWidth( 8 );
        }

        @Override
        public int headerGridWidth() {
            return crossTab.getGridLineWidth( 7 );
        }

        @Override
        public int limitGridWidth() {
            // Two grid lines can meet at this position; the thicker one decides the space.
            return Math.max( crossTab.getGridLineWidth( 9 ),
                             crossTab.getGridLineWidth( 2 ) );
        }

        @Override
        public int bodyGridWidth() {
            return Math.max( crossTab.getGridLineWidth( 13 ),
                             crossTab.getGridLineWidth( 1 ) );
        }

        @Override
        public int lastGridWidth() {
            return Math.max( crossTab.getGridLineWidth( 14 ),
                             crossTab.getGridLineWidth( 3 ) );
        }
    }

    private class HorizontalView implements View {

        @Override
        public CrossTabHeaderList getMainHeaders() {
            return crossTab.getRows();
        }

        @Override
        public CrossTabHeaderList getSubHeaders() {
            return crossTab.getColumns();
        }

        @Override
        public int getCTPosition() {
            return crossTab.getX();
        }

        @Override
        public int getCellMargins() {
            return crossTab.getOptions().getCellMarginsX();
        }

        @Override
        public int getBorderInsets( Element element ) {
            return CrossTabUtils.getLeftOffset( element ) + CrossTabUtils.getRightOffset( element );
        }

        @Override
        public int getLength( @Nonnull CrossTabHeader labelText ) {
            Element element = labelText.getDisplayElement();
            return element.getWidth() + 2 * crossTab.getOptions().getCellMarginsX() + getBorderInsets( element );
        }

        @Override
        public int getBorderOffset( Element element ) {
            return CrossTabUtils.getLeftOffset( element );
        }

        @Override
        public int getLength( @Nonnull CrossTabBodyCell cell, int index ) {
            int marginX = crossTab.getOptions().getCellMarginsX();
            FieldElement fieldElement = cell.getFieldElement( index );
            int length = Math.max( getWidth( fieldElement ), MIN_SIZE );
            if ( index == 0 ) {
                length += marginX;
            }
            if ( getSumCount() == index + 1 ) {
                length += marginX;
            }
            return length;
        }

        @Override
        public int getLength( Element element ) {
            return getWidth( element );
        }

        @Override
        public void movePositionDelta( ReportComponent element, int delta ) {
            InternalAPI.moveX( element, delta );
        }

        @Override
        public void setPosition( ReportComponent element, int x ) {
            element.x = x;
        }

        @Override
        public void setPosition( @Nonnull CrossTabHeader labelText, int x ) {
            labelText.setX( x );
        }

        @Override
        public void setPosition( @Nonnull CrossTabBodyCell element, int x ) {
            element.setX( x );
        }

        @Override
        public void setLength( @Nonnull ReportComponent element, int width ) {
            element.width = Math.max( 0, width );
        }

        @Override
        public void setLength( @Nonnull CrossTabHeader element, int width ) {
            element.setWidth( width );
        }

        @Override
        public void setLength( @Nonnull CrossTabBodyCell element, int width ) {
            element.setWidth( width );
        }

        @Override
        public CrossTabHeader getSubHeader( @Nonnull CrossTabBodyCell cell ) {
            return cell.getColumn();
        }

        @Override
        public int getSumCount() {
            if ( crossTab.getOptions().getSummaryHorizontal() ) {
                return Math.max( 1, crossTab.getBody().getSummaryFieldsCount() );
            }
            return 1;
        }

        @Override
        public int getSumIndex( @Nonnull CrossTabBodyCell cell, @Nonnull Element element ) {
            if ( crossTab.getOptions().getSummaryHorizontal() ) {
                int fieldCount = cell.getFieldElementCount();
                for ( int i = 0; i < fieldCount; i++ ) {
                    if ( cell.getFieldElement( i ) == element ) {
                        return i;
                    }
                }
                throw new IllegalStateException();
            }
            return 0;
        }

        @Override
        public int firstGridWidth() {
            return crossTab.getGridLineWidth( 4 );
        }

        @Override
        public int headerGridWidth() {
            return crossTab.getGridLineWidth( 0 );
        }

        @Override
        public int limitGridWidth() {
            return Math.max( crossTab.getGridLineWidth( 5 ),
                             crossTab.getGridLineWidth( 10 ) );
        }

        @Override
        public int bodyGridWidth() {
            return Math.max( crossTab.getGridLineWidth( 12 ),
                             crossTab.getGridLineWidth( 6 ) );
        }

        @Override
        public int lastGridWidth() {
            return Math.max( crossTab.getGridLineWidth( 15 ),
                             crossTab.getGridLineWidth( 11 ) );
        }
    }

    private final CrossTab crossTab;

    private boolean enabled;

    /**
     * Lower bound, in report units, for the inner length of a value or header slot.
     */
    private static final int MIN_SIZE = 60;

    /**
     * Creates a new instance.
     *
     * @param crossTab CrossTab
     */
    CrossTabBoundsChecker( @Nonnull CrossTab crossTab ) {
        this.crossTab = crossTab;
    }

    /**
     * Enable or disable this class
     */
    void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }

    /**
     * @return true if this class should do something
     */
    boolean isEnabled() {
        return enabled;
    }

    /**
     * Calculate the lengths of all cells
     *
     * @param view to use (horizontal/vertical)
     * @return the borders, the lengths
     */
    @Nonnull
    private State calcLengths( @Nonnull View view ) {
        CrossTabHeaderList rowIndex = view.getMainHeaders();
        CrossTabHeaderList columns = view.getSubHeaders();
        CrossTabBody body = crossTab.getBody();
        boolean isIndentLabel = rowIndex.getIndentLabel();

        // At least one leading slot is always reserved, even with zero or one main header, so
        // index 0 exists for the main header label. With n headers greater than 1 there are n - 1
        // slots, because header 0 holds the label and not a field.
        int sizeX = Math.max( 1, rowIndex.size() - 1 );
        int sumCount = view.getSumCount();
        // The array layout is: first sizeX main header slots, then columns.size() * sumCount value
        // slots. borderOffsets, borderInsets and lengths share this index; grid has one more entry
        // because it holds the line before every slot plus the line after the last.
        int[] borderOffsets = new int[sizeX + columns.size() * sumCount];
        int[] borderInsets = new int[borderOffsets.length];
        int[] lengths = new int[borderOffsets.length];
        int[] grid = new int[lengths.length + 1];

        int cellMargin = 2 * view.getCellMargins();

        grid[0] = view.firstGridWidth();

        // check all main header labels
        if ( isIndentLabel ) {
            int indentLabelSize = rowIndex.getIndentLabelSize();
            for ( int x = 0; x < rowIndex.size(); x++ ) {
                CrossTabHeader labelText = rowIndex.get( x );
                Element element = labelText.getDisplayElement();
                borderOffsets[0] = Math.max( borderOffsets[0], view.getBorderOffset( element ) );
                borderInsets[0] = Math.max( borderInsets[0], view.getBorderInsets( element ) );
                // Each deeper header is indented by one more indentLabelSize. Example: size 20 and
                // header 2 with length 80 needs 80 + 40 = 120.
                lengths[0] = Math.max( lengths[0], view.getLength( labelText ) + x * indentLabelSize );
            }
            // one position before the values
            grid[1] = view.limitGridWidth();
        } else if ( rowIndex.size() == 1 ) {
            CrossTabHeader labelText = rowIndex.get( 0 );
            Element element = labelText.getDisplayElement();
            borderOffsets[0] = Math.max( borderOffsets[0], view.getBorderOffset( element ) );
            borderInsets[0] = Math.max( borderInsets[0], view.getBorderInsets( element ) );
            lengths[0] = view.getLength( labelText );
            // one position before the values
            grid[1] = view.limitGridWidth();
        } else {
            for ( int x = 0; x < sizeX; x++ ) {
                FieldElement fieldElement = rowIndex.get( x + 1 ).getFieldElement();
                borderOffsets[x] = Math.max( borderOffsets[x], view.getBorderOffset( fieldElement ) );
                borderInsets[x] = Math.max( borderInsets[x], view.getBorderInsets( fieldElement ) );
                lengths[x] = view.getLength( fieldElement ) + cellMargin;
                grid[x + 1] = view.headerGridWidth();
            }
            // one position before the values
            grid[sizeX] = view.limitGridWidth();
        }

        // check all values
        for ( int subIndex = 0; subIndex < columns.size(); subIndex++ ) {
            // this is a column label or a row label
            CrossTabHeader subHeaderCell = columns.get( subIndex );

            for ( int sumIndex = 0; sumIndex < sumCount; sumIndex++ ) {
                int offsetLeft = 0;
                int insetWidth = 0;
                // With a single sum, the sub header's own length is a lower bound for the slot.
                // With several sums the header spans several slots, so it does not bound any one
                // of them.
                int length = sumCount == 1 ? view.getLength( subHeaderCell ) : 0;

                // check all values
                if ( body.getSummaryFieldsCount() > 0 ) {
                    for ( int y = 0; y < body.getCellCount(); y++ ) {
                        CrossTabBodyCell element = body.getCell( y );
                        // this is a cell for the current column
                        if ( view.getSubHeader( element ) == subHeaderCell ) {
                            FieldElement fieldElement = element.getFieldElement( sumIndex );
                            offsetLeft = Math.max( offsetLeft, view.getBorderOffset( fieldElement ) );
                            insetWidth = Math.max( insetWidth, view.getBorderInsets( fieldElement ) );
                            length = Math.max( length, view.getLength( element, sumIndex ) );
                            // with vertical summaries also look at the other values of the row
                            if ( sumCount == 1 ) {
                                int fCount = element.getFieldElementCount();
                                for ( int f = 1; f < fCount; f++ ) {
                                    length = Math.max( length, view.getLength( element, f ) );
                                }
                            }
                        }
                    }
                }
                Text text = null;
                // The text of the last sub header is ignored when border lengths are taken; only
                // its field element counts.
                if ( subIndex != columns.size() - 1 ) {
                    text = subHeaderCell.getText();
                }
                FieldElement fieldElement = subHeaderCell.getFieldElement();
                int borderLength = 0;
                // The left or top border of the header counts only for the first sum slot, and the
                // right or bottom border only for the last, because the header spans all sumCount
                // slots.
                if ( sumIndex == 0 ) {
                    if ( text != null ) {
                        borderLength = view.getBorderOffset( text );
                    }
                    if ( fieldElement != null ) {
                        borderLength = Math.max( borderLength, view.getBorderOffset( fieldElement ) );
                    }
                    // check if the left (top) border is larger than accepted
                    if ( borderLength > offsetLeft ) {
                        offsetLeft = borderLength;
                    }
                }
                if ( sumIndex == sumCount - 1 ) {
                    if ( text != null ) {
                        // Insets minus offset is the right or bottom border alone. Example: left
                        // 2, right 3 gives insets 5, offset 2, and 3 here.
                        borderLength = Math.max( borderLength, view.getBorderInsets( text ) - view.getBorderOffset( text ) );
                    }
                    if ( fieldElement != null ) {
                        borderLength = Math.max( borderLength,
                                                 view.getBorderInsets( fieldElement ) - view.getBorderOffset( fieldElement ) );
                    }
                }
                // check if the right (bottom) border is larger than accepted
                if ( borderLength + offsetLeft > insetWidth ) {
                    insetWidth = borderLength + offsetLeft;
                }
                // Sub headers are stored from the end of the array backwards: sub header 0 takes
                // the last sumCount slots. Example: 3 lengths for main headers, 2 sub headers,
                // sumCount 2 gives 7 slots; subIndex 0, sumIndex 1 maps to 7 - 2 + 1 = 6, subIndex
                // 1, sumIndex 0 maps to 3.
                int indexFlat = lengths.length - ( subIndex + 1 ) * sumCount + sumIndex;
                borderOffsets[indexFlat] = offsetLeft;
                borderInsets[indexFlat] = insetWidth;
                lengths[indexFlat] = length;
                // A body grid line is written only between sub headers. It lands after the last
                // slot of the previous sub header, that is at the first slot of the next block in
                // grid terms. The first sub header is excluded because grid[lengths.length] is set
                // after the loop.
                if ( sumIndex == 0 && subIndex > 0 ) {
                    grid[indexFlat + sumCount] = view.bodyGridWidth();
                }
            }
        }
        grid[lengths.length] = view.lastGridWidth();

        State state = new State();
        state.borderOffsets = borderOffsets;
        state.borderInsets = borderInsets;
        state.lengths = lengths;
        state.grid = grid;
        return state;
    }

    /**
     * This method checks if the lengths of the state are large enough for an externally changed {@link Element} length.
     *
     * @param view to use (horizontal/vertical)
     * @param state the borders, the lengths
     * @param element the {@link Element} that was changed or null if none
     */
    private void patchLength( @Nonnull View view, @Nonnull State state, @Nullable Element element ) {
        int[] lengths = state.lengths;
        int[] insetWidth = state.borderInsets;
        // check if the CT is part of itself
        if ( element == crossTab || element == null ) {
            return;
        }
        CrossTabHeaderList rowIndex = view.getMainHeaders();
        CrossTabHeaderList columns = view.getSubHeaders();
        CrossTabBody body = crossTab.getBody();

        // The requested inner length never falls below MIN_SIZE. Both cell margins are then added.
        // Example: width 30 with 4 of borders and margin 5 gives max(26, 60) + 10 = 70.
        int dx = Math.max( view.getLength( element ) - view.getBorderInsets( element ), MIN_SIZE );
        dx += 2 * view.getCellMargins();

        int indexX = rowIndex.indexOfElement( element );
        if ( indexX >= 0 ) {
            if ( rowIndex.getIndentLabel() ) {
                int indentLabelSize = rowIndex.getIndentLabelSize();
                // The slot must fit both the changed header at its indent and the deepest indent
                // plus margins and MIN_SIZE, and it never shrinks below the computed value.
                lengths[0] = Math.max( lengths[0],
                                       Math.max( dx + indexX * indentLabelSize + insetWidth[0],
                                                 ( rowIndex.size() - 1 ) * indentLabelSize + 2 * view.getCellMargins()
                                                        + MIN_SIZE ) );
            } else {
                int sizeX = Math.max( 1, rowIndex.size() - 1 );
                // Type 36 elements are not field elements of the main header; they are patched
                // into slot indexX - 1, which requires indexX >= 1 here.
                if ( element.getType() == 36 ) {
                    // first the value later the text
                    lengths[indexX - 1] = dx + insetWidth[indexX - 1];
                } else {
                    patchMultiValues( view, state, indexX, sizeX, dx, false );
                }
            }
            return;
        }
        int indexY = columns.indexOfElement( element );
        if ( indexY >= 0 ) {
            // because of the grid size 1 row has the size 2
            int sizeY = Math.max( 1, columns.size() - 1 );
            int sumCount = view.getSumCount();
            int baseIndex = lengths.length - ( indexY + 1 ) * sumCount;
            if ( element.getType() == 36 ) {
                // first the value later the text
                if ( columns.getIndentLabel() ) {
                    patchMultiValues( view, state, baseIndex, baseIndex + sumCount, dx, true );
                } else {
                    patchMultiValues( view,
                                      state,
                                      lengths.length - ( sizeY + 1 ) * sumCount,
                                      baseIndex + sumCount,
                                      dx,
                                      true );
                }
            } else {
                if ( sumCount == 1 ) {
                    lengths[baseIndex] = dx + insetWidth[baseIndex];
                } else {
                    patchMultiValues( view, state, baseIndex, baseIndex + sumCount, dx, true );
                }
            }
            return;
        }
        indexY = body.getIndexOf( element );
        if ( indexY >= 0 ) {
            CrossTabBodyCell cell = body.getCell( indexY );
            int sumCount = view.getSumCount();
            int sumIndex = view.getSumIndex( cell, element );
            // with multiple sums use the length of the summary field
            if ( sumCount > 1 ) {
                dx = view.getLength( cell, sumIndex );
            }
            int subIndex = columns.indexOfHeader( view.getSubHeader( cell ) );
            int indexFlat = lengths.length - ( subIndex + 1 ) * sumCount + sumIndex;
            lengths[indexFlat] = dx + insetWidth[indexFlat];
            return;
        }
        // The element must belong to a main header, a sub header or the body; anything else is
        // rejected.
        throw new IllegalStateException();
    }

    /**
     * This method scales the lengths of the state so that the interval is large enough for an externally changed
     * {@link Element} length.
     *
     * @param view the view
     * @param state the borders, the lengths
     * @param startIndex the index interval in the lengths
     * @param endIndex exclusive
     * @param targetLength the needed length for the interval
     * @param hasTextElement true if the values have text in the label
     */
    private void patchMultiValues( @Nonnull View view,
                                   @Nonnull State state,
                                   int startIndex,
                                   int endIndex,
                                   int targetLength,
                                   boolean hasTextElement ) {
        int[] lengths = state.lengths;
        int[] borderOffset = state.borderOffsets;
        int[] borderInsets = state.borderInsets;
        // calculate the needed size
        int marginX = view.getCellMargins();
        int sumCount = view.getSumCount();
        // Only with a text label and three or more sums are the outer margins held out of the
        // scaling, so the first and last slot of each block keep exactly one margin afterwards.
        boolean noRemove = hasTextElement && sumCount >= 3;
        if ( noRemove ) {
            targetLength -= 2 * marginX;
            // remove the outer margins before scaling
            for ( int i = startIndex; i < endIndex; i = i + sumCount ) {
                lengths[i] -= marginX;
                lengths[i + sumCount - 1] -= marginX;
            }
        }
        int currentLength = 0;
        for ( int i = startIndex; i < endIndex; i++ ) {
            currentLength += lengths[i];
        }

        int offsetLeft = borderOffset[startIndex];
        // The right border is the inset minus the offset of the last slot; together with the left
        // offset it widens the target so the borders stay outside the requested length.
        int offsetRight = borderInsets[endIndex - 1] - borderOffset[endIndex - 1];

        // The interval is never scaled below MIN_SIZE per slot (plus both margins unless they were
        // removed). The divisor currentLength must not be 0. Example: target 200, borders 0, 2
        // slots of 50 each gives scale 2.0 and slots of 100.
        double scaleX = (double)Math.max( targetLength + offsetLeft + offsetRight, ( endIndex - startIndex ) * MIN_SIZE
                                                                                   + ( noRemove ? 0 : 2 * marginX ) )
                        / (double)currentLength;

        for ( int i = startIndex; i < endIndex; i++ ) {
            // Truncation to int can leave the sum a few units under the target.
            lengths[i] = (int)( lengths[i] * scaleX );
        }
        // reset the removed default value
        if ( noRemove ) {
            for ( int i = startIndex; i < endIndex; i = i + sumCount ) {
                lengths[i] += marginX;
                lengths[i + sumCount - 1] += marginX;
            }
        }
    }

    /**
     * This method sets the positions of each element in the CT.
     * delta allows to move this element to the position calculated by the lengths.
     *
     * @param view the view
     * @param state the borders, the lengths
     * @param delta can be set it is moved by this delta.
     */
    private void setPositions( @Nonnull View view, @Nonnull State state, int delta ) {
        int[] borderOffsets = state.borderOffsets;
        int[] borderInsets = state.borderInsets;
        int[] lengths = state.lengths;
        int[] grid = state.grid;

        CrossTabHeaderList columnHeaders = view.getMainHeaders();
        CrossTabHeaderList rowHeaders = view.getSubHeaders();
        CrossTabBody body = crossTab.getBody();
        CrossTabDescriptionSection descriptionSection = crossTab.getDescriptionSection();

        boolean isIndentDragZone = columnHeaders.getIndentLabel();
        boolean isIndentCell = rowHeaders.getIndentLabel();
        // Indented main headers occupy a single slot; otherwise each header except the first gets
        // one.
        int mainCount = isIndentDragZone ? 1 : Math.max( 1, columnHeaders.size() - 1 );
        int sumCount = view.getSumCount();

        int marginX = view.getCellMargins();
        int cellX = view.getCTPosition() + grid[0];
        int width = 0;

        for ( int i = 0; i < mainCount; i++ ) {
            width += lengths[i] + grid[i + 1];
        }
        // The grid line after the last main header slot is not part of the header width; it is
        // added back below when the value area starts.
        width -= grid[mainCount];

        view.setPosition( descriptionSection, cellX );
        view.setLength( descriptionSection, width );
        if ( delta != 0 ) {
            ElementList columnHeaderElementList = descriptionSection.getElementList();
            for ( int i = 0; i < columnHeaderElementList.size(); i++ ) {
                ReportComponent columnHeaderElement = (ReportComponent)columnHeaderElementList.getObjectAt( i );
                view.movePositionDelta( columnHeaderElement, delta );
            }
        }

        CrossTabHeader mainHeader = columnHeaders.get( 0 );
        Text labelText = mainHeader.getText();
        view.setPosition( mainHeader, cellX );
        view.setPosition( labelText, cellX + marginX + borderOffsets[0] );
        view.setLength( mainHeader, width );
        if ( !isIndentDragZone ) {
            // indentLabel has no length because multiple values use the same
            view.setLength( labelText, width - 2 * marginX - borderInsets[0] );
        }
        // start position of the values
        int initialX = cellX + width + grid[mainCount];

        int lastIndent = borderOffsets[mainCount];
        // the other main headers
        for ( int headerIndex = 1; headerIndex < columnHeaders.size(); headerIndex++ ) {
            mainHeader = columnHeaders.get( headerIndex );
            FieldElement fieldElement = mainHeader.getFieldElement();

            int fieldWidth;
            int fieldIndent;
            int fieldInsets;
            if ( isIndentDragZone ) {
                int labelWidth = columnHeaders.getIndentLabelSize();
                cellX += labelWidth;
                fieldIndent = borderOffsets[0];
                fieldInsets = borderInsets[0];
                // Each deeper indented header loses one indent step from the shared slot length.
                fieldWidth = lengths[0] - ( labelWidth * headerIndex );
            } else {
                fieldIndent = borderOffsets[headerIndex - 1];
                fieldInsets = borderInsets[headerIndex - 1];
                fieldWidth = lengths[headerIndex - 1];
                // Field inner length is the slot minus both margins and the border insets.
                view.setLength( fieldElement, fieldWidth - 2 * marginX - fieldInsets );
            }

            view.setPosition( mainHeader, cellX );
            view.setPosition( fieldElement, cellX + marginX + fieldIndent );
            view.setLength( mainHeader, fieldWidth );
            if ( !isIndentDragZone ) {
                // After each non-indented header the remaining label width shrinks, so the text
                // spans only the headers to the right.
                width -= fieldWidth + grid[headerIndex];
                cellX += fieldWidth + grid[headerIndex];
            }
            labelText = mainHeader.getText();
            view.setPosition( labelText, cellX + marginX + fieldIndent );
            // Clamped at 0 because the remaining width can go negative for the last header.
            view.setLength( labelText, Math.max( 0, width - 2 * marginX - fieldInsets ) );
        }

        cellX = initialX;
        int width_min = 0;

        // now all sub headers
        for ( int y = rowHeaders.size() - 1; y >= 0; y-- ) {
            CrossTabHeader columnHeader = rowHeaders.get( y );
            width = 0;
            // for the column get the total width and offsets
            for ( int i = 0; i < sumCount; i++ ) {
                // Sum of the sumCount slots that belong to sub header y.
                width += lengths[lengths.length - y * sumCount - i - 1];
            }
            int lengthIndex = lengths.length - ( y + 1 ) * sumCount;
            int offsetLeft = borderOffsets[lengthIndex];
            int widthMin = borderInsets[lengthIndex];
            int rightOffsetIndex = lengths.length - y * sumCount - 1;
            int offsetRight = borderInsets[rightOffsetIndex] - borderOffsets[rightOffsetIndex];

            Text text = columnHeader.getText();
            view.setPosition( columnHeader, cellX );
            view.setPosition( text, cellX + marginX + offsetLeft );
            view.setLength( columnHeader, width );
            view.setLength( text, width - 2 * marginX - offsetRight - offsetLeft );
            FieldElement fieldElement = columnHeader.getFieldElement();

            // Without indentation a field element spans from the start of the values up to this
            // header, so the width of the previous headers is accumulated in width_min.
            int maxWidth = isIndentCell ? width : width_min + width;
            if ( fieldElement != null ) {
                view.setPosition( fieldElement, initialX + marginX + lastIndent );
                view.setLength( fieldElement, maxWidth - 2 * marginX - offsetRight - lastIndent );
            }
            if ( isIndentCell ) {
                initialX += width + grid[lengths.length - y * sumCount];
            }
            for ( int i = 0; i < body.getCellCount(); i++ ) {
                CrossTabBodyCell cell = body.getCell( i );
                // this is a cell for the current column
                if ( view.getSubHeader( cell ) == columnHeader ) {
                    int w = 0;
                    view.setPosition( cell, cellX );

                    int maxLength = 0;
                    // one cell
                    for ( int y2 = 0; y2 < cell.getFieldElementCount(); y2++ ) {
                        FieldElement element = cell.getFieldElement( y2 );
                        int fieldLength;
                        if ( sumCount == 1 ) {
                            // With one sum every field fills the whole slot minus both margins.
                            fieldLength = width - 2 * marginX;
                        } else {
                            int sumIndex = lengths.length - ( y + 1 ) * sumCount + y2;
                            offsetLeft = borderOffsets[sumIndex];
                            widthMin = borderInsets[sumIndex];
                            fieldLength = lengths[sumIndex];
                            maxLength += fieldLength;
                            // As in getLength for cells, the first and last sum slots contain the
                            // outer margin, which is removed here for the field itself.
                            if ( y2 == 0 ) {
                                fieldLength -= marginX;
                            }
                            if ( y2 + 1 == sumCount ) {
                                fieldLength -= marginX;
                            }
                        }
                        view.setPosition( element, offsetLeft + cellX + w + marginX );
                        view.setLength( element, fieldLength - widthMin );
                        if ( sumCount > 1 ) {
                            w += fieldLength;
                        }
                    }
                    // with horizontal summary the length is bigger than the header
                    if ( sumCount == 1 ) {
                        view.setLength( cell, width );
                    } else {
                        view.setLength( cell, maxLength );
                    }
                }
            }
            cellX += width + grid[lengths.length - y * sumCount];
            width_min = maxWidth + grid[lengths.length - y * sumCount];
        }
        // The crosstab length is the end of the last value slot, including its trailing grid line,
        // measured from its own position.
        view.setLength( crossTab, cellX - view.getCTPosition() );
    }

    /**
     * The checks and layout of the elements
     */
    void horizontalBoundsChanged() {
        horizontalBoundsChanged( null, 0 );
    }

    /**
     * The checks and layout of the elements
     *
     * @param element the element that was changed or null if none
     * @param delta the delta by that each element of the description section should be moved
     */
    private void horizontalBoundsChanged( @Nullable Element element, int delta ) {
        if ( !enabled ) {
            return;
        }
        View view = new HorizontalView();
        // Order matters: lengths are calculated from the contents, then patched for the changed
        // element, and only then are positions written.
        State state = calcLengths( view );
        patchLength( view, state, element );
        setPositions( view, state, delta );
    }

    /**
     * The checks and layout of the elements
     */
    void verticalBoundsChanged() {
        verticalBoundsChanged( null, 0 );
    }

    /**
     * The checks and layout of the elements
     *
     * @param element the element that was changed or null if none
     * @param delta the delta by that each element of the description section should be moved
     */
    private void verticalBoundsChanged( @Nullable Element element, int delta ) {
        if ( !enabled ) {
            return;
        }
        View view = new VerticalView();
        State state = calcLengths( view );
        patchLength( view, state, element );
        setPositions( view, state, delta );
    }

    /**
     * Listen for property change events of the CT for bounds
     * for x_position changed the CT is moved which changed all values of the CT
     *
     * @param evt the PropertyChangeEvent object
     */
    @Override
    public void propertyChange( @Nonnull PropertyChangeEvent evt ) {
        if ( !enabled ) {
            return;
        }
        Element element = (Element)evt.getSource();
        String name = evt.getPropertyName();

        // The property names are compared with ==, so this branch matches only when the event
        // carries the same String instance as the literal (for example an interned constant); an
        // equal but separately built name falls through and nothing is laid out.
        if ( name == "x_position" ) {
            int delta = 0;
            // If this is the CT that moved the other elements are not allowed to move
            if ( element.getClass() == CrossTab.class ) {
                // The old value is cast to Integer; the event for the crosstab must carry the
                // previous x as an Integer. Example: old x 100, new x 130 gives delta 30.
                delta = element.getX() - ( (Integer)evt.getOldValue() ).intValue();
            }
            horizontalBoundsChanged( element, delta );
        } else if ( name == "y_position" ) {
            int delta = 0;
            // If this is the CT that moved the other elements are not allowed to move
            if ( element.getClass() == CrossTab.class ) {
                delta = element.getY() - ( (Integer)evt.getOldValue() ).intValue();
            }
            verticalBoundsChanged( element, delta );
        } else if ( name == "width" ) {
            horizontalBoundsChanged( element, 0 );
        } else if ( name == "height" ) {
            verticalBoundsChanged( element, 0 );
        } else if ( name == "left border" || name == "right border" ) {
            horizontalBoundsChanged( element, 0 );
        } else if ( name == "top border" || name == "bottom border" ) {
            verticalBoundsChanged( element, 0 );
        }
    }

    /**
     * Gets the full width including the borders
     *
     * @return the with
     */
    static int getWidth( Element element ) {
        return element.getWidth() + CrossTabUtils.getLeftOffset( element ) + CrossTabUtils.getRightOffset( element );
    }

    /**
     * Gets the full height including the borders
     *
     * @return the height
     */
    static int getHeight( Element element ) {
        return element.getHeight() + CrossTabUtils.getTopOffset( element ) + CrossTabUtils.getBottomOffset( element );
    }

}
