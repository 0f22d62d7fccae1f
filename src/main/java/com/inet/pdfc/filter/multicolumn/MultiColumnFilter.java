package com.inet.pdfc.filter.multicolumn;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.filter.SorterUtils;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.forms.GeomShape;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.RattleSort;
import com.inet.pdfc.util.Sample;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Common filter that works on multiple column structures.
 *
 */
@InternalApi
public class MultiColumnFilter extends SortFilterBase
{
    /**
     * Color to highlight columns.
     */
    public static final Color OUTLINE_COLOR = Color.GREEN.darker();

    private MultiColHighlightData highlightData = new MultiColHighlightData();

    /**
     * Constructor
     *
     * @param profile the profile
     */
    public MultiColumnFilter( IProfile profile )
    {
        this();
    }

    /**
     * Constructor
     */
    public MultiColumnFilter()
    {
        super( "MULTICOLUMN" );
    }

    public List<DrawableElement> sortOrFilterPage( int pageNr, List<DrawableElement> elements, boolean isFirstDoc,
                                                   List<CompareDiffGroup> diffs )
    {
        Rectangle2D textBounds = getTextBounds( elements );
        if ( textBounds == null )
        {
            highlightData.addHighlightDataForCurrentPage( isFirstDoc, new ArrayList<>(), pageNr );
            return elements;
        }

        Dimension pageSize = getPageSize( pageNr, isFirstDoc );

        List<DrawableElement> colDetElements;
        List<DrawableElement> lines;
        Set<DrawableElement> rejectedImages;
        List<ColumnGroup> columnGroups;
        {
            Rectangle2D boundsAll = LocationUtils.getJoinedBounds( elements, true );
            // When the content is wider than half the page, the content width is used as the page
            // width. All later relative thresholds then scale to the real text area.
            int pageWidth = boundsAll.getWidth() > pageSize.width / 2 ? (int)boundsAll.getWidth() : pageSize.width;
            int pageHeight = pageSize.height;

            colDetElements = new ArrayList<>( elements.size() / 4 );
            rejectedImages = new HashSet<>( elements.size() / 128 );
            lines = new ArrayList<>( elements.size() / 4 );
            boolean addXLine = false;
            {
                for( DrawableElement d : elements )
                {
                    // The flag is reset for every element, so after the loop it is true only when
                    // the last element of the list was added as a line.
                    addXLine = false;
                    double width = d.getBounds().getWidth();
                    if( isDetectionType( d ) )
                    {
                        if( d.getType() == ElementType.Image )
                        {
                            //check if the image is reasonable,
                            //otherwise don't add to detection, just use for columns
                            Rectangle2D bounds = d.getBounds();
                            // Images outside the vertical text range, taller than half the page,
                            // or narrower than 20 do not drive detection. They are kept as
                            // rejected elements that columns may claim later.
                            if( bounds.getMinY() < textBounds.getMinY() //above text
                                    || bounds.getMaxY() > textBounds.getMaxY() //or below text
                                    || bounds.getHeight() > pageHeight / 2 //or higher than half of page
                                    || bounds.getWidth() < 20 ) //or smaller 20 width (like a logo)
                            {
                                rejectedImages.add( d ); //use as reject
                                continue;
                            }
                        }
                        colDetElements.add( d );
                    }
                    else
                    { //consider visible non text elements that are wider than 20 but not as wide as the page
                        // Only visible non-text elements count as lines. They must be wider than
                        // 20, narrower than 95% of the page width, and have a fill or stroke that
                        // isFillable accepts.
                        if( width > 20 && width < pageWidth * .95 &&
                                ( isFillable( d.getFillPaint() ) || isFillable( d.getStrokePaint() ) ) )
                        {
                            addXLine = true;
                            lines.add( d );
                        }
                    }
                }
                // That last element is taken back out, so the final element of the page never
                // serves as a line.
                if( addXLine )
                    lines.remove( lines.size() - 1 );
                // expandToElements and hasSpanningElement search this list by position, so it must
                // stay sorted in YX order.
                Collections.sort( lines, ElementSorter.YX_COMPARATOR );
            }

            //find cuts for images and fillable shapes
            Cut[] hCuts = findHorizontalCuts( elements, pageWidth, textBounds );
            Cut[] vCuts = findVerticalCuts( elements, pageHeight, textBounds );

            columnGroups = new ArrayList<>();
            //test 2 column page
            List<ColumnArea> columns = ColumnArea.split( colDetElements, false, vCuts );
            if( columns.size() > 1 )
            {
                //we need to check if some elements lay in the center
                double gap = 5;
                double left = columns.get( 0 ).getStart();
                double right = columns.get( columns.size() - 1 ).getEnd();
                double center = left + (right - left) / 2;
                int col2ndIndex = -1;
                for( int i = 1; i < columns.size(); i++ )
                {
                    ColumnArea colA = columns.get( i - 1 );
                    ColumnArea colC = columns.get( i );
                    // Look for the first neighbour pair that splits near the horizontal centre.
                    // The left column must end before the centre plus 5, and the right column must
                    // start after the centre minus 5.
                    if( colA.getEnd() < center + gap && colC.getStart() > center - gap )
                    {
                        col2ndIndex = i;
                        break;
                    }
                }
                // A two-column layout is only tried when such a split exists and the content spans
                // more than half the page width.
                if( col2ndIndex > 0 && right - left > pageWidth / 2 )
                {//we have 2 column structure and we need to determine that we really have two columns
                    Rectangle2D rect = LocationUtils.getJoinedBounds( colDetElements );
                    List<Column> cols = buildColumns( pageWidth, columns, rect.getMinY(), rect.getMaxY() );

                    Column col1 = cols.get( 0 );
                    for( int i = 1; i < col2ndIndex; i++ )
                        col1.merge( cols.get( i ), true );

                    Column col2 = cols.get( col2ndIndex );
                    for( int i = col2ndIndex + 1; i < cols.size(); i++ )
                        col2.merge( cols.get( i ), true );

                    // Each half must be taller than four of its line heights. The flag then forces
                    // both columns valid, whatever their fill ratio.
                    if( col1.bounds.getHeight() > col1.lineHeight * 4 &&
                            col2.bounds.getHeight() > col2.lineHeight * 4 )
                    {//we have multi line content and it is enough
                        col1.validOverride = Boolean.TRUE;
                        col2.validOverride = Boolean.TRUE;
                    }

                    //we create a temporary ColumnGroup for later checks
                    columnGroups.add( new ColumnGroup( new ArrayList<>( Arrays.asList( col1, col2 ) ) ) );

                    //now check line behaviour and remove spanning and partially spanning lines
                    List<DrawableElement> splitLines = new ArrayList<>( lines );
                    ListIterator<DrawableElement> it = lines.listIterator();
                    pageSize = getPageSize( pageNr, isFirstDoc );
                    // Lines in the top and bottom tenth of the page are dropped. A horizontal line
                    // is also dropped when it does not reach across both column edges and is
                    // shorter than 75% of the content width.
                    double maxLen = (right - left) * 0.75;
                    double topY = pageSize.height * 0.1;
                    double botY = pageSize.height * 0.9;
                    while( it.hasNext() )
                    {
                        DrawableElement dl = it.next();
                        Rectangle2D b = dl.getBounds();
                        if( b.getMaxY() < topY || b.getMinY() > botY )
                        {
                            it.remove();
                            continue;
                        }
                        //check if the line which spans across all columns
                        //but only with a more or less larger length
                        if( dl.getType() == ElementType.LineHorizontal )
                        {
                            if( ( b.getMinX() > left || b.getMaxX() < right ) && b.getWidth() < maxLen )
                                it.remove();
                        }
                    }

                    expandAllGroups( lines, columnGroups );

                    // If expansion merged the two columns into one, the attempt is discarded.
                    // Detection then restarts by bands, with every line available again.
                    if( columnGroups.size() == 1 && columnGroups.get( 0 ).getColumns().size() == 1 )
                    {
                        columnGroups.clear();
                        lines = splitLines; //use all lines again for the single cols
                    }

                }
            }

            if( columnGroups.isEmpty() )
            {
                ColumnGroup prev = null;
                // Fallback path: the page is split into horizontal bands at the cuts, and each
                // band is then split vertically into columns.
                for( ColumnArea area : ColumnArea.split( colDetElements, true, hCuts ) )
                {
                    List<ColumnArea> cols =
                            ColumnArea.split( area.getElements(), false, vCuts );
                    List<Column> group =
                            buildColumns( pageWidth, cols, area.getStart(), area.getEnd() );
                    ColumnGroup cGroup = new ColumnGroup( group );
                    if( prev != null )
                    {
                        // A group directly below a separating cut is marked not mergeable, so
                        // canJoin refuses to join it with the group above.
                        cGroup.setMergeable( !Cut.separatedBy( prev.bounds.getMaxY(), cGroup.bounds.getMinY(), hCuts ) );
                    }
                    // A band that the previous group can absorb is not added as a group of its
                    // own. prev is not advanced in that case.
                    if( columnGroups.size() > 0 &&
                            columnGroups.get( columnGroups.size() - 1 ).absorb( cGroup, false, rejectedImages, hCuts ) )
                    {
                        continue;
                    }

                    columnGroups.add( cGroup );
                    prev = cGroup;
                }
            }
            //check for separate elements that the above recognition cannot determine
            //if we have more cuts than line, lines must be somewhat isolated in between!
            if( hCuts.length > 7 )
            {
                for( ColumnGroup group : columnGroups )
                {//a low group that is enclosed by cuts is merged to a single column
                    double spacing = group.maxLineHeight();
                    Cut cutA = Cut.findCut( group.bounds.getMinY(), hCuts, true );
                    Cut cutB = Cut.findCut( group.bounds.getMaxY(), hCuts, false );
                    if( cutA.position > group.bounds.getMinY() - spacing &&
                            cutB.position < group.bounds.getMaxY() + spacing &&
                            group.bounds.getHeight() < pageHeight / 3 )
                    {
                        //force the merge of all columns so they are one column
                        group.mergeAll();
                    }
                }
            }
            //determine lines that are allowed as col separators
            expandAllGroups( lines, columnGroups );

            //fill in
            boolean isMerge;
            // Repeat until no step merges anything. mergeByColumnCount runs only when both other
            // steps changed nothing, because it always reduces a column.
            do
            {
                isMerge = false;
                if( absorbNeighbours( rejectedImages, columnGroups, hCuts ) )
                {
                    // Every merge changes column bounds, so the lines are matched against the
                    // columns again.
                    expandAllGroups( lines, columnGroups );
                    isMerge = true;
                }

                if( mergeAdjacentGroups( rejectedImages, columnGroups, hCuts ) )
                {
                    expandAllGroups( lines, columnGroups );
                    isMerge = true;
                }

                if( !isMerge )
                    isMerge |= mergeByColumnCount( rejectedImages, columnGroups );
            }
            while( isMerge );
            expandAllGroups( lines, columnGroups );
            mergeGroups( rejectedImages, columnGroups, hCuts );
            // Gaps are split only after all merging is done, so merges still see the real gaps
            // between columns.
            columnGroups.forEach( ColumnGroup::adjustGaps );
        }

        List<Column> columns =
                columnGroups.stream().map( ColumnGroup::getColumns ).flatMap( List::stream ).collect( Collectors.toList() );

        // An empty list is stored for single-column pages, so no highlight is shown for them. The
        // page entry is still replaced.
        highlightData.addHighlightDataForCurrentPage( isFirstDoc, columns.size() > 1 ? columns : new ArrayList<>(), pageNr );
        if( columns.size() <= 1 )
            return elements;

        //sort elements into columns
        for( DrawableElement de : elements )
        {
            // Detection elements and accepted images already belong to a column. Only the
            // remaining elements, including rejected images that were not claimed, are placed by
            // overlap here.
            if( isDetectionType( de ) ||
                    ( de.getType() == ElementType.Image && !rejectedImages.contains( de ) ) )
            {
                continue;
            }
            Column closestColumn = findClosestColumn( columns, LocationUtils.getBounds( de ) );
            if( closestColumn == null )
            {
                PDFCCore.LOGGER_COMPARE.warn( "MultiColumn: No Column for " + de + " on page " + ( de.getPageIndex() + 1 ) );
                // If any element has no column, the page is returned in its original order instead
                // of in a partial column order.
                return elements;
            }
            closestColumn.elements.add( de );
        }

        // The result holds one entry per column, in column order. Each entry is the column's own
        // element when it has exactly one, otherwise a Paragraph structure element.
        elements = new ArrayList<>( columns.size() );
        for( Column col : columns )
        {
            Collections.sort( col.elements, ElementSorter.YX_COMPARATOR );
            if( col.elements.size() == 1 )
            {
                elements.addAll( col.elements );
            }
            else
            {
                elements.add(
                        new StructureElement( ElementType.Paragraph, col.bounds, col.elements, pageNr,
                                col.elements.get( 0 ).getElementID().getDescendant() ) );
            }
        }
        return elements;
    }

    private List<Column> buildColumns( int pageWidth, List<ColumnArea> areas,
                                       double yStart, double yEnd )
    {
        List<Column> list = new ArrayList<>();
        for( ColumnArea area : areas )
        {
            Rectangle2D bounds = new Rectangle2D.Double( area.getStart(), yStart, area.getEnd() - area.getStart(), yEnd - yStart );
            // getBounds rounds the rectangle outward to whole units.
            bounds = bounds.getBounds();

            //fast bounds correction

            //max Y
            double maxY = area.getElements().stream()
                    .mapToDouble( e -> Math.max( e.getBounds().getMinY(), e.getBounds().getMaxY() ) )
                    .max().orElse( bounds.getMaxY() ) + area.getLineHeight() * 1.5;
            //min Y
            double minY = area.getElements().stream()
                    .mapToDouble( e -> LocationUtils.getNormedBounds( e ).getY() )
                    .min().orElse( bounds.getY() );

            if( maxY < bounds.getMaxY() )
            {
                bounds = new Rectangle2D.Double( bounds.getX(), bounds.getY(), bounds.getWidth(), maxY - bounds.getY() );
            }
            // The top moves down to the first element only when that element starts more than half
            // a line height below the area start.
            if( minY > bounds.getY() + area.getLineHeight() / 2 )
            {
                bounds = new Rectangle2D.Double( bounds.getX(), minY, bounds.getWidth(), bounds.getMaxY() - minY );
            }

            list.add( new Column( bounds, area.getElements(), area.getMaxLineHeight(), pageWidth, area.isSpanning() ) );
        }
        return list;
    }

    private boolean isFillable( Paint fillPaint )
    {
        // A Color with alpha below 5 counts as invisible, and so does plain white. Any other
        // non-null Paint, such as a gradient, counts as fillable.
        if( fillPaint instanceof Color )
        {
            Color c = (Color)fillPaint;
            if( c.getAlpha() < 5 )
                return false;
            if( Color.WHITE.equals( c ) )
                return false;
        }
        if( fillPaint == null )
            return false;
        return true;
    }

    /**
     * Lines are added as wide as column, but they can grow and depend on their position
     *
     * @param lines  list of lines which can expand the columns of the groups
     * @param groups the groups
     */
    private void expandAllGroups( List<DrawableElement> lines, List<ColumnGroup> groups )
    {
        for( ColumnGroup g : groups )
            g.expandAndMerge( lines );
    }

    private Cut[] findHorizontalCuts( List<DrawableElement> elements, double pageWidth, Rectangle2D textBounds )
    {
        // With fewer than 10 elements, no cuts are searched and an empty array is returned.
        // Callers always receive an array, never null.
        if( elements.size() < 10 )
            return new Cut[0];

        if( textBounds == null )
            return new Cut[0];

        // Two thirds of the text width, plus a tiny margin so an exact two-thirds width does not
        // pass. A text width of 300 gives 200.001.
        double minWidth = textBounds.getWidth() * 2 / 3 + 0.001;

        //we want to find lines that separate whole areas
        Set<Cut> hCuts = new HashSet<>();
        for( DrawableElement d : elements )
        {
            switch( d.getType() )
            {
                case Shape:
                {
                    d.getBounds();
                    Rectangle2D r = d.getBounds();
                    if( r.getWidth() > minWidth )
                    {
                        double minX = Math.max( r.getMinX(), textBounds.getMinX() );
                        double maxX = Math.min( r.getMaxX(), textBounds.getMaxX() );
                        if( maxX - minX > minWidth )
                        {//a low shape is one cut, a higher shape cuts at its top and bottom
                            // A shape lower than 12 gives one cut at its centre. A taller shape
                            // gives cuts at its top and its bottom.
                            if( r.getHeight() < 12 )
                            {
                                Cut c = new Cut( r.getCenterY() ).addBounds( d );
                                hCuts.add( c );
                            }
                            else
                            {
                                Cut c = new Cut( r.getMinY() ).addBounds( d );
                                hCuts.add( c );
                                c = new Cut( r.getMaxY() ).addBounds( d );
                                hCuts.add( c );
                            }
                        }
                    }
                    break;
                }
                case Image:
                case LineHorizontal:
                {
                    //Regard horizontal lines, they look as strong separators
                    Rectangle2D r = d.getBounds();
                    if( r.getWidth() > minWidth )
                    {
                        double minX = Math.max( r.getMinX(), textBounds.getMinX() );
                        double maxX = Math.min( r.getMaxX(), textBounds.getMaxX() );
                        if( maxX - minX > minWidth )
                        {//spans very much of the text area
                            Cut c = new Cut( r.getCenterY() ).addBounds( d );
                            hCuts.add( c );
                        }
                    }
                    break;
                }
            }
        }
        // The set already removed cuts with equal positions. Sorting is required by findCut and
        // separatedBy, which search these arrays with binarySearch.
        Cut[] sortedCuts = hCuts.toArray( new Cut[hCuts.size()] );
        Arrays.sort( sortedCuts );

        //check the last image or line
        if( sortedCuts.length > 0 )
        {
            Cut c = sortedCuts[sortedCuts.length - 1];
            DrawableElement last = elements.get( elements.size() - 1 );
            // Compare the last cut with the last element of the page list. If nothing ends below
            // the first element that produced the cut, the cut would only close off an empty area,
            // so it is dropped.
            if( LocationUtils.getNormedBounds( last ).getMaxY() <= c.getBoundsList().get( 0 ).getMaxY() )
            {
                //then we ignore that as cut because that would provide an empty area
                hCuts.remove( c );
                sortedCuts = hCuts.toArray( new Cut[hCuts.size()] );
                Arrays.sort( sortedCuts );
            }
        }
        return sortedCuts;
    }

    private Cut[] findVerticalCuts( List<DrawableElement> elements, double pageHeight, Rectangle2D textBounds )
    {
        if( elements.size() < 10 )
            return new Cut[0];

        if( textBounds == null )
            return new Cut[0];

        // A tenth of the text height, so short dividers also count. For example, a text area 700
        // high accepts dividers longer than 70.
        double minHeight = textBounds.getHeight() / 10; //we also want to find smaller dividers

        List<Cut> vCuts = new ArrayList<>();
        for( DrawableElement d : elements )
        {
            switch( d.getType() )
            {
                case LineVertical:
                {
                    if( d.getStrokePaint() == null && d.getType() != ElementType.Image )
                        continue;
                    Rectangle2D r = d.getBounds();
                    if( r.getHeight() > minHeight )
                    {
                        double minY = Math.max( r.getMinY(), textBounds.getMinY() );
                        double maxY = Math.min( r.getMaxY(), textBounds.getMaxY() );
                        if( maxY - minY > minHeight )
                        {
                            Cut c = new Cut( r.getCenterX() ).addBounds( d );
                            vCuts.add( c );
                        }
                    }
                    break;
                }
                // Shape has no break and falls through into the Image width check and then into
                // the shared block. A shape must pass every one of these checks before it becomes
                // a cut.
                case Shape:
                {
                    Rectangle2D r = d.getBounds();
                    if( r.getWidth() < r.getHeight() * 10 )
                        continue;
                }
                // Image also falls through into the unnamed shared block that follows.
                case Image:
                {
                    if( d.getBounds().getWidth() > 10 )
                        continue;
                }
                {
                    if( d.getStrokePaint() == null && d.getType() != ElementType.Image )
                        continue;
                    Rectangle2D r = d.getBounds();
                    if( r.getHeight() > minHeight )
                    {
                        double minY = Math.max( r.getMinY(), textBounds.getMinY() );
                        double maxY = Math.min( r.getMaxY(), textBounds.getMaxY() );
                        if( maxY - minY > minHeight )
                        {
                            Cut c = new Cut( r.getCenterX() ).addBounds( d );
                            vCuts.add( c );
                        }
                    }
                    break;
                }
            }
        }

        // Nearby vertical cut positions are grouped by RattleSort. Each sample becomes one cut
        // that carries the bounds of every element in the sample.
        List<Sample<Cut>> samples = new RattleSort<Cut>( cut -> cut.position ).sort( vCuts, 2 );
        List<Cut> sortedCuts = new ArrayList<>();
        for( Sample<Cut> sample : samples )
        {
            Cut c = new Cut( sample.doubleValue() );
            sample.getOccurrences()
                    .stream()
                    .flatMap( cc -> cc.boundsList.stream() )
                    .forEach( r -> c.boundsList.add( r ) );
            sortedCuts.add( c );
        }

        return sortedCuts.toArray( new Cut[sortedCuts.size()] );
    }

    /**
     * We expect word elements in context of a text
     *
     * @param elements the elements to cover
     * @return the boundary of the encountered text elements
     */
    protected Rectangle2D getTextBounds( List<DrawableElement> elements )
    {
        // Returns null when the list has no TextWord, and the caller then skips column detection
        // for the page. Only TextWord elements contribute; other text types do not.
        Rectangle2D area = null;
        for( DrawableElement e : elements )
        {
            if( e.getType() == ElementType.TextWord )
            {
                if( area == null )
                {
                    area = LocationUtils.getNormedBounds( e );
                }
                else
                {
                    Rectangle2D.union( area, LocationUtils.getNormedBounds( e ), area );
                }
            }
        }
        return area;
    }

    /**
     * Final cleanup: merges image only columns into a neighbour and merges groups into their predecessor where possible.
     */
    private static void mergeGroups( Set<DrawableElement> rejected, List<ColumnGroup> columnGroups,
                                     Cut[] vCuts )
    {
        // Image-only columns join their left neighbour, or the right one when they are first. The
        // index steps back so the shifted column is checked as well.
        for( int i = 0; i < columnGroups.size(); i++ )
        {
            ColumnGroup group = columnGroups.get( i );
            //merge all images
            if( group.columnCount() > 1 )
            {
                for( int j = 0; j < group.columns.size(); j++ )
                {
                    Column col = group.columns.get( j );
                    if( col.isImageOnly() && group.columnCount() > 1 )
                    {//we want to merge imageOnly columns to an adjacent one
                        Column target = ( j > 0 ? group.columns.get( j - 1 ) : group.columns.get( j + 1 ) );
                        target.merge( col, true );
                        group.columns.remove( j );
                        j--;
                    }
                }
            }
            if( i > 0 )
            {
                ColumnGroup preView = columnGroups.get( i - 1 );
                //merge an invalid group into the previous group if possible
                if( !group.isValidGroup() && preView.absorb( group, true, rejected, vCuts ) )
                {
                    columnGroups.remove( i );
                    i--;
                }
                else
                {
                    if( group.columnCount() == 1 && preView.columnCount() == 1 )
                    {
                        preView.getColumns().get( 0 ).merge( group.getColumns().get( 0 ), true );
                        columnGroups.remove( i );
                        i--;
                    }
                }
            }
        }
    }

    private static boolean mergeByColumnCount( Set<DrawableElement> rejected, List<ColumnGroup> columnGroups )
    {
        boolean merged = false;
        int mostColumns = 0;
        for( int i = 0; i < columnGroups.size(); i++ )
        {
            ColumnGroup group = columnGroups.get( i );
            // Only groups with more than three columns, or invalid groups, are considered. Valid
            // groups of up to three columns are never reduced here.
            if( group.columnCount() > 3 || !group.isValidGroup() )
                mostColumns = Math.max( mostColumns, group.columnCount() );
        }
        // Stop when no considered group has more than one column, since there is nothing left to
        // merge.
        if( mostColumns <= 1 )
            return false;
        for( int i = 0; i < columnGroups.size(); i++ )
        {
            ColumnGroup group = columnGroups.get( i );
            //exclude valid groups without too much cols
            if( group.columnCount() > 3 || !group.isValidGroup() )
            {
                // Each group with the highest column count loses exactly one column per call,
                // through mergeClosest.
                if( group.columnCount() == mostColumns )
                {
                    group.mergeClosest();
                    merged = true;
                }
            }
        }
        if( merged )
            claimAllElements( rejected, columnGroups );
        return merged;
    }

    /**
     * @param rejected     set of elements that are pre banned to being columns
     * @param columnGroups the groups of columns to process
     * @param vCuts        cuts that hint to separated areas
     * @return whether any groups have been merged
     */
    private static boolean mergeAdjacentGroups( Set<DrawableElement> rejected, List<ColumnGroup> columnGroups,
                                                Cut[] vCuts )
    {
        //check for groups that should be merged, as they are separated by an image etc
        boolean merged = false;
        boolean isMerge;
        do
        {
            isMerge = false;
            claimAllElements( rejected, columnGroups );
            for( int i = 0; i < columnGroups.size() - 1; i++ )
            {
                // Each group is tested against both its previous and its next neighbour. A
                // combination counts when it has several columns and is either valid or aligned
                // with one of its parts.
                ColumnGroup g1 = ( i > 0 ? columnGroups.get( i - 1 ) : null );
                ColumnGroup g2 = columnGroups.get( i );
                ColumnGroup g3 = columnGroups.get( i + 1 );

                ColumnGroup gc1 = combineGroups( g1, g2, vCuts );
                ColumnGroup gc2 = combineGroups( g2, g3, vCuts );

                boolean merge1 = gc1 != null && gc1.columnCount() > 1 &&
                        ( gc1.isValidGroup() || isAligned( g1, g2, gc1 ) );
                boolean merge2 = gc2 != null && gc2.columnCount() > 1 &&
                        ( gc2.isValidGroup() || isAligned( g2, g3, gc2 ) );
                if( merge1 || merge2 )
                {
                    if( merge1 && merge2 )
                    {
                        // When both combinations fit, the one with more columns wins, and a tie
                        // goes to the previous group. The combined group replaces that neighbour.
                        if( gc2.columnCount() > gc1.columnCount() )
                        {//prefer merging forth
                            gc2.claimElements( rejected );
                            columnGroups.set( i + 1, gc2 );
                        }
                        else
                        {
                            gc1.claimElements( rejected );
                            columnGroups.set( i - 1, gc1 );
                        }
                    }
                    else
                    if( merge2 )
                    {//prefer merging forth
                        gc2.claimElements( rejected );
                        columnGroups.set( i + 1, gc2 );
                    }
                    else
                    {
                        gc1.claimElements( rejected );
                        columnGroups.set( i - 1, gc1 );
                    }
                    //only remove current group
                    columnGroups.remove( i );
                    i--;

                    merged = isMerge = true;
                }
            }
        }
        while( isMerge );
        if( isMerge )
            claimAllElements( rejected, columnGroups );
        return merged;
    }

    private static boolean isAligned( ColumnGroup g1, ColumnGroup g2, ColumnGroup gcc )
    {
        // Each column of the combined group must lie within 1 unit, on both sides, of the column
        // at the same index in g1 or in g2. The counts must also match. Both groups need at least
        // two columns.
        if( gcc != null && g1.columnCount() >= 2 && g2.columnCount() >= 2 )
        {//note that this modus can easily be faked, just with two columns in a particular area of the page.
            final int colT = gcc.columnCount();
            {//check the similarity to g1
                if( gcc.columnCount() == g1.columnCount() )
                {
                    boolean similar = true;
                    for( int i = 0; i < colT; i++ )
                    {
                        Rectangle2D a = g1.getColumns().get( i ).bounds;
                        Rectangle2D c = gcc.getColumns().get( i ).bounds;
                        if( c.getMinX() < a.getMinX() - 1 || c.getMaxX() > a.getMaxX() + 1 )
                        {
                            similar = false;
                            break;
                        }
                    }
                    if( similar )
                        return true;
                }
            }
            {//check the similarity to g2
                if( gcc.columnCount() == g2.columnCount() )
                {
                    boolean similar = true;
                    for( int i = 0; i < colT; i++ )
                    {
                        Rectangle2D b = g2.getColumns().get( i ).bounds;
                        Rectangle2D c = gcc.getColumns().get( i ).bounds;
                        if( c.getMinX() < b.getMinX() - 1 || c.getMaxX() > b.getMaxX() + 1 )
                        {
                            similar = false;
                            break;
                        }
                    }
                    if( similar )
                        return true;
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Finds out if a two neighbor groups can be merged to one. This can mean, one group
     * is an extended one or one is completely inside an other on, or finally there can
     * be a line or gap and two similar column structures
     *
     * @param rejected     the rejected image elements that cannot be used for columns
     * @param columnGroups the groups that have been calculated so far
     * @param vCuts        cuts, that hint to nice separated areas
     * @return weather we have found an absorption
     */
    private static boolean absorbNeighbours( Set<DrawableElement> rejected, List<ColumnGroup> columnGroups,
                                             Cut[] vCuts )
    {
        //reduce to one if possible
        boolean changed = false;
        boolean isChanged;
        do
        {
            isChanged = false;
            claimAllElements( rejected, columnGroups );
            for( int i = 0; i < columnGroups.size() - 1; i++ )
            {
                ColumnGroup g1 = columnGroups.get( i );
                ColumnGroup g2 = columnGroups.get( i + 1 );

                boolean g1Valid = g1.isValidGroup();

                // The next group absorbs the current one when the current group has more than
                // three columns, when both have the same column count, or, with force, when the
                // current group is invalid.
                if( g1.columnCount() > 3 || //a group of much columns we try to get a single merge as the very first thing that happens
                        g1.columnCount() == g2.columnCount() || !g1Valid )
                {
                    if( g2.absorb( g1, !g1Valid, rejected, vCuts ) )
                    {
                        // Removing the absorbed group shifts the list. Stepping back makes the
                        // loop compare the absorbing group with its new successor.
                        columnGroups.remove( i ); //remove i and continue with i-1 ( --)
                        i--;
                        isChanged = true;
                    }
                }
            }
            if( isChanged )
            {
                changed = true;
            }
        }
        while( isChanged );
        if( isChanged )
            claimAllElements( rejected, columnGroups );
        return changed;
    }

    private static ColumnGroup combineGroups( ColumnGroup g1, ColumnGroup g2, Cut[] vCuts )
    {
        if( g1 != null && g2 != null && g1.canJoin( g2 ) )
        {
            // A valid group is never combined with a group across a cut, because an image, line or
            // filled box separates them.
            if( ( g1.isValidGroup() || g2.isValidGroup() ) &&
                    Cut.separatedBy( g1.bounds.getMaxY(), g2.bounds.getMinY(), vCuts ) )
            {
                //it makes no sense to merge a valid and invalid group separated by an image, line or filled box
                return null;
            }

            //collect all cols and re-align their position ( if they fit together
            //we cue all columns left to right and merge two neighbors if they
            //overlap so far
            List<Column> cols = new ArrayList<>( g1.getColumns() );
            cols.addAll( g2.getColumns() );
            // Columns are merged into copies while ordered by x. Each one joins the running column
            // when it starts at or before that column's right edge, and the original groups stay
            // unchanged.
            Collections.sort( cols, ( c1, c2 ) -> Double.compare( c1.bounds.getX(), c2.bounds.getX() ) );
            List<Column> cols2 = new ArrayList<>();
            Column cNext = null;
            for( Column c : cols )
            {
                if( cNext == null || c.bounds.getX() > cNext.bounds.getMaxX() )
                {
                    cNext = c.copy();
                    cols2.add( cNext );
                }
                else
                {
                    cNext.merge( c, false );
                }
            }
            ColumnGroup mG = new ColumnGroup( cols2 );
            // The combined group stays mergeable only if both parts were.
            mG.setMergeable( g1.mergeable & g2.mergeable );
            return mG;
        }
        return null;
    }

    //claim rejected elements that lay in any group as column part
    private static void claimAllElements( Set<DrawableElement> rejected, List<ColumnGroup> columns )
    {
        for( ColumnGroup cG : columns )
        {
            cG.claimElements( rejected );
        }
    }

    private static void claimElements( Set<DrawableElement> rejected, Column column )
    {
        Iterator<DrawableElement> it = rejected.iterator();
        while( it.hasNext() )
        {
            DrawableElement e = it.next();
            Rectangle b = LocationUtils.getBounds( e );
            // This version claims an element when the column merely intersects it. The group
            // version below requires full containment.
            if( column.bounds.intersects( b ) )
            {
                it.remove();
                column.addElement( e );
            }
        }
    }

    public static boolean isDetectionType( DrawableElement d )
    {
        switch( d.getType() )
        {
            case Image:
                return true;
            case Text:
            case TextWord:
                //only horizontal text
                if( d.getRotation() != 0 && d.getRotation() != Math.PI )
                    return false;
                return true;
            case Paragraph:
            case TextLine:
                // Lines and paragraphs taller than wide are taken as rotated side text.
                if( Math.abs( d.getBounds().getWidth() ) < Math.abs( d.getBounds().getHeight() ) )
                    return false; //this text is a rotate maybe a side text
                return true;
        }
        return false;
    }

    /**
     * Get the end of the given element depending on rotation and direction.
     *
     * @param bounds the bounds of the element
     * @param vertical weather we are looking for the vertical end
     * @return the estimated end position
     */
    public static double getEnd( Rectangle2D bounds, boolean vertical )
    {
        if( vertical )
            return LocationUtils.getMaxY( bounds ) + Math.abs( bounds.getHeight() ) / 1.1; //best guess to add
        return LocationUtils.getMaxX( bounds ) + Math.abs( bounds.getHeight() ) / 2; //best guess to add
    }

    private static Column findClosestColumn( List<Column> columnList, Rectangle bounds )
    {
        double maxSize = -1;
        Column res = null;
        for( Column column : columnList )
        {
            Rectangle2D intersection = new Rectangle2D.Double();
            Rectangle2D.intersect( column.bounds, bounds, intersection );
            // The column with the largest overlap area wins. An overlap of positive width but zero
            // height still beats the start value of -1.
            if( intersection.getWidth() > 0 )
            {
                double intSize = intersection.getWidth() * intersection.getHeight();
                if( intSize > maxSize )
                {
                    maxSize = intSize;
                    res = column;
                }
            }
        }
        if( res == null )
        {//no intersection found - then select the nearest to the considered bounds
            double bestDist = 1000000;
            for( Column candidateCol : columnList )
            {
                int diffX = bounds.x + bounds.width < candidateCol.bounds.getX() ? -1 :
                        bounds.x > candidateCol.bounds.getMaxX() ? 1 :
                                0;
                int diffY = bounds.y + bounds.height < candidateCol.bounds.getY() ? -1 :
                        bounds.y > candidateCol.bounds.getMaxY() ? 1 :
                                0;

                double distance;
                switch( diffY )
                {
                    case -1:
                        switch( diffX )
                        {
                            case -1:
                                distance = Point.distance( bounds.getMaxX(), bounds.getMaxY(),
                                        candidateCol.bounds.getMinX(), candidateCol.bounds.getMinY() );
                                break;
                            case 0:
                                distance = candidateCol.bounds.getMinY() - bounds.getMaxY();
                                break;
                            default:
                                distance = Point.distance( bounds.getMinX(), bounds.getMaxY(),
                                        candidateCol.bounds.getMaxX(), candidateCol.bounds.getMinY() );
                                break;
                        }
                        break;
                    case 0:
                        switch( diffX )
                        {
                            case -1:
                                distance = candidateCol.bounds.getMinX() - bounds.getMaxX();
                                break;
                            case 1:
                                distance = bounds.getMinX() - candidateCol.bounds.getMaxX();
                                break;
                            default:
                                distance = 0;
                                break;
                        }
                        break;
                    default:
                        switch( diffX )
                        {
                            case -1:
                                distance = Point.distance( bounds.getMaxX(), bounds.getMinY(),
                                        candidateCol.bounds.getMinX(), candidateCol.bounds.getMaxY() );
                                break;
                            case 0:
                                distance = bounds.getMinY() - candidateCol.bounds.getMaxY();
                                break;
                            default:
                                distance = Point.distance( bounds.getMinX(), bounds.getMinY(),
                                        candidateCol.bounds.getMaxX(), candidateCol.bounds.getMaxY() );
                                break;
                        }
                        break;
                }
                if( distance < bestDist )
                {
                    bestDist = distance;
                    res = candidateCol;
                }
            }
        }
        return res;
    }

    @Override
    public MultiColHighlightData getHighlightProvider()
    {
        return highlightData;
    }

    @JsonData
    private static class MultiColHighlightData extends BasicHighlightDataImpl
    {
        public MultiColHighlightData()
        {
            super( "MULTICOLUMN" );
        }

        public void addHighlightDataForCurrentPage( boolean isFirstDoc, List<Column> columns, int pageNr )
        {
            List<HighlightData.Highlight> highlights = new ArrayList<>();
            int colIndex = 1;
            for( Column c : columns )
            {
                Rectangle rect = c.bounds.getBounds();
                // Highlights are labelled "Column 1", "Column 2" and so on, in list order. The
                // list stored for a page replaces any earlier one.
                highlights.add( new HighlightData.Highlight( rect.x, rect.y, rect.width, rect.height, "Column " + ( colIndex++ ),
                        HighlightData.Highlight.Appearance.RECTANGLE, OUTLINE_COLOR ) );
            }

            ( isFirstDoc ? getFirst() : getSecond() ).put( pageNr, highlights );
        }

    }

    private static class ColumnGroup
    {
        private List<Column> columns;
        private Rectangle2D bounds;
        private boolean mergeable = true;

        /**
         * @param columns the calculated columns of the group
         */
        public ColumnGroup( List<Column> columns )
        {
            this.columns = columns;
            recomputeBounds();
        }

        /**
         * Group bounds come from the joined element bounds, not from the column rectangles. Each
         * column's elementBounds is refreshed at the same time.
         */
        private void recomputeBounds()
        {
            bounds = null;
            for( Column col : columns )
            {
                if( bounds == null )
                {
                    bounds = LocationUtils.getJoinedBounds( col.elements );
                }
                else
                {
                    Rectangle2D.union( bounds, LocationUtils.getJoinedBounds( col.elements ), bounds );
                }
                col.elementBounds = Column.computeBounds( col.elements );
            }
        }

        double maxLineHeight()
        {
            // getAsDouble throws when the group has no columns, so every group must keep at least
            // one column.
            return columns.stream().mapToDouble( col -> col.lineHeight ).max().getAsDouble();
        }

        public List<Column> getColumns()
        {
            return columns;
        }

        void setMergeable( boolean mergeable )
        {
            this.mergeable = mergeable;
        }

        /**
         * @return weather we have found what we expect to be a structure
         */
        public boolean isValidGroup()
        {
            //a valid group has at most three columns and all of them are valid
            return !( columns.size() > 3 || columns.stream().filter( c -> !c.isValid() ).findAny().isPresent() );
        }

        public int columnCount()
        {
            return columns.size();
        }

        public void mergeAll()
        {
            // Every column is merged into the first one, with overrides, so the result is marked
            // invalid when text columns were merged.
            Column col = columns.get( 0 );
            for( int i = 1; i < columns.size(); i++ )
                col.merge( columns.get( i ), true );
            columns.clear();
            columns.add( col );
        }

        /**
         * Adjust gap area between the columns of this group.
         */
        public void adjustGaps()
        {
            // Each gap is split evenly between its two columns. For example, with c1 ending at 100
            // and c2 starting at 120, each column grows by 10 and both meet at 110.
            for( int i = 1; i < columns.size(); i++ )
            {
                Column c1 = columns.get( i - 1 );
                Column c2 = columns.get( i );
                double gStart = c1.bounds.getMaxX();
                double gEnd = c2.bounds.getMinX();
                if( gEnd > gStart )
                {
                    double over = ( gEnd - gStart ) / 2;
                    c1.bounds = new Rectangle2D.Double(
                            c1.bounds.getX(), c1.bounds.getY(), c1.bounds.getWidth() + over, c1.bounds.getHeight() );
                    c2.bounds = new Rectangle2D.Double(
                            c2.bounds.getX() - over, c2.bounds.getY(), c2.bounds.getWidth() + over, c2.bounds.getHeight() );
                }
            }
        }

        /**
         * @param lines to check against
         * @return if the layout of this group has changed
         */
        public boolean expandAndMerge( List<DrawableElement> lines )
        {
            boolean modified = false;

            //also catch the case that a line with a filled area significantly cuts the layout
            for( int i = 1; i < columns.size(); i++ )
            {
                Column c1 = columns.get( i - 1 );
                Column c2 = columns.get( i );
                // Neighbours joined by a spanning line or filled box become one column.
                // remove(i--) makes the merged column get checked against its next neighbour.
                if( hasSpanningElement( c1, c2, lines ) )
                {
                    c1.merge( c2, true );
                    columns.remove( i-- );
                    modified = true;
                }
            }

            //now expand lines to their columns
            for( Column col : columns )
            {
                // First, stroked horizontal lines are matched against the column bounds. Then
                // filled lines are matched against the element bounds. Both passes may only widen
                // the column.
                modified = modified | expandToElements( col, lines, true );
                modified = modified | expandToElements( col, lines, false );
            }
            return modified;
        }

        private boolean expandToElements( Column col, List<DrawableElement> lines, boolean withBorders )
        {
            Rectangle2D bounds = withBorders ? col.bounds : col.elementBounds;

            int index1 = SorterUtils.findIndex( bounds.getMinX(), bounds.getMinY(), lines, false );
            int index2 = SorterUtils.findIndex( bounds.getMaxX(), bounds.getMaxY(), lines, true );

            double minX = bounds.getMinX();
            double maxX = bounds.getMaxX();

            double minY = bounds.getMinY();
            double maxY = bounds.getMaxY();

            for( int i = index1; i < index2; i++ )
            {
                DrawableElement dw = lines.get( i );
                if( dw.getType() != ElementType.LineHorizontal )
                    continue;
                LineShape lN = (LineShape)dw;
                if( withBorders && lN.getStrokePaint() == null )
                    continue;
                if( !withBorders && lN.getFillPaint() == null )
                    continue;
                Rectangle2D nB = LocationUtils.getNormedBounds( dw );
                if( nB.getMaxX() < bounds.getMinX() || nB.getMinX() > bounds.getMaxX() )
                    continue;
                if( nB.getMaxY() < minY || nB.getMinY() > maxY )
                    continue;
                minX = Math.min( nB.getMinX(), minX );
                maxX = Math.max( nB.getMaxX(), maxX );
            }
            if( minX < bounds.getMinX() || maxX > bounds.getMaxX() )
            {
                // A widened column is rounded outward to whole units. Its height and top are kept.
                col.bounds = new Rectangle2D.Double( minX, col.bounds.getMinY(), maxX - minX, col.bounds.getHeight() ).getBounds();
                return true;
            }
            return false;
        }

        private boolean hasSpanningElement( Column c1, Column c2, List<DrawableElement> lines )
        {
            double colMaxX = c1.bounds.getMaxX();
            double colMinX = c2.bounds.getMinX();

            // The search starts a fraction of a line height below the column top, so a line
            // touching the top edge does not count as spanning.
            double ht = Math.min( c1.lineHeight / 3, c2.lineHeight / 2 );
            double top = c1.bounds.getMinY() + ht;
            double bot = Math.max( c1.bounds.getMaxY(), c2.bounds.getMaxY() );

            //spanning element must contain text bounds, text also like edge of text area
            double cMaty1 = c1.elementBounds.getMaxX();
            double cMiny2 = c2.elementBounds.getMinX();

            double cMiny = c1.elementBounds.getMinY();
            double cMaty = Math.max( c1.elementBounds.getMaxY(), c2.elementBounds.getMaxY() );

            int firstIndex = SorterUtils.findIndex( colMaxX, top, lines, false );
            // The end index is clamped to the last list position, because the loop below includes
            // it.
            int endIndex = Math.min( SorterUtils.findIndex( colMinX, bot, lines, true ), lines.size() - 1 );

            for( int i = firstIndex; i <= endIndex; i++ )
            {
                DrawableElement de = lines.get( i );
                Rectangle2D b = de.getBounds();
                // A filled shape must lie vertically within the text of both columns and reach
                // across the gap between the two texts.
                if( de instanceof GeomShape && ( (GeomShape)de ).getFillPaint() != null )
                {
                    //the filled box must lay vertically within the text of both columns
                    if( b.getMaxY() > cMaty || b.getMinY() < cMiny )
                        continue;
                    //and must reach over the gap between the texts of both columns
                    if( b.getMinX() >= cMaty1 || b.getMaxX() <= cMiny2 )
                        continue;
                    return true;
                }
                else
                {
                    double maXY = b.getMaxY();
                    // Any other element must lie within the column band vertically and cross the
                    // gap between the column rectangles.
                    if( b.getMaxY() > bot || b.getMinY() < top )
                        continue;
                    if( b.getMinX() >= colMaxX || b.getMaxX() <= colMinX )
                        continue;
                    if( de.getType() == ElementType.LineHorizontal && maXY > cMaty )
                    {
                        // A horizontal line below the text spans only when it starts left of the
                        // first column's text.
                        if( b.getMinX() > c1.elementBounds.getMinX() - 0.01 )
                            continue;
                        return true;
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * Merges the two neighbor columns with the smallest gap.
         */
        public void mergeClosest()
        {
            // The first pair is the default merge. This holds whenever at least two columns exist.
            int smallestGap = Integer.MAX_VALUE;
            int mergeIndex = 0;
            int spanningSmallestGap = Integer.MAX_VALUE;
            int spanningMergeIndex = -1;
            for( int i = 1; i < columns.size(); i++ )
            {
                Column c2 = columns.get( i );
                Column c1 = columns.get( i - 1 );
                // The gap is measured as the combined width from c1's left to c2's right, with the
                // coordinates truncated to int. The narrowest pair merges first.
                int gap = (int)c2.bounds.getMaxX() - (int)c1.bounds.getMinX();
                // Pairs whose right column is spanning take precedence over any non-spanning pair.
                if( c2.spanning )
                {//spanning columns are merged first
                    if( gap < spanningSmallestGap )
                    {
                        spanningSmallestGap = gap;
                        spanningMergeIndex = i - 1;
                    }
                }
                else
                {
                    if( gap < smallestGap )
                    {
                        smallestGap = gap;
                        mergeIndex = i - 1;
                    }
                }
            }
            if( spanningMergeIndex >= 0 )
            {
                columns.get( spanningMergeIndex ).merge( columns.get( spanningMergeIndex + 1 ), true );
                columns.remove( spanningMergeIndex + 1 );
                return;
            }
            columns.get( mergeIndex ).merge( columns.get( mergeIndex + 1 ), true );
            columns.remove( mergeIndex + 1 );
        }

        /**
         * Moves all rejected elements that lay inside one of the columns into that column.
         *
         * @param rejected the elements that are not initially included in any
         *                 column structure
         */
        public void claimElements( Set<DrawableElement> rejected )
        {
            Iterator<DrawableElement> it = rejected.iterator();
            while( it.hasNext() )
            {
                DrawableElement e = it.next();
                Rectangle b = LocationUtils.getBounds( e );
                for( Column col : columns )
                {
                    // An element goes to the first column that fully contains it. Elements not
                    // contained in any column stay in the rejected set.
                    if( col.bounds.contains( b ) )
                    {
                        it.remove();
                        col.addElement( e );
                        break;
                    }
                }
            }
        }

        public boolean canJoin( ColumnGroup g2 )
        {
            final boolean g1Top = this.bounds.getY() < g2.bounds.getY();
            ColumnGroup top = g1Top ? this : g2;
            ColumnGroup bot = g1Top ? g2 : this;

            // Only the lower group's flag is checked. It means a cut separates that group from
            // whatever lies above it.
            if( !bot.mergeable )
                return false;

            //the gap between the groups must be smaller than 3 times the sum of their max line heights
            double vertPadding = bot.bounds.getMinY() - top.bounds.getMaxY();
            // Groups that overlap vertically can always join. Otherwise the gap must be smaller
            // than three times the sum of their largest line heights. For example, line heights of
            // 12 and 10 allow a gap below 66.
            if( vertPadding < 0 )
                return true;
            double rSpacing = top.columns.stream().mapToDouble( col -> col.lineHeight ).max().getAsDouble() +
                    bot.columns.stream().mapToDouble( col -> col.lineHeight ).max().getAsDouble();
            return vertPadding < rSpacing * 3;
        }

        /**
         * @param g2     the other group witch will give up its columns to this
         * @param force  absorb despite already that there is a column underneath
         * @param rejSet container with elements to remove from and ignore for
         * @param vCuts  cuts that hint to separated areas
         * @return weather elements have been merged into this group.
         */
        public boolean absorb( ColumnGroup g2, boolean force, Set<DrawableElement> rejSet, Cut[] vCuts )
        {
            //always keep the bigger group
            if( !force && columns.size() < g2.columnCount() )
                return false;

            if( !canJoin( g2 ) )
                return false;

            if( ( isValidGroup() || g2.isValidGroup() ) &&
                    Cut.separatedBy( this.bounds.getMaxY(), g2.bounds.getMinY(), vCuts ) )
            {
                //it makes no sense to merge a valid and invalid group separated by an image, line or filled box
                return false;
            }

            //the cover checks that each column of g2 overlaps exactly one column of this group
            Map<Column, List<Column>> map = new LinkedHashMap<>();
            columns.forEach( c -> map.put( c, new ArrayList<>() ) );
            boolean allCols = true;
            colCover:
            for( Column c2 : g2.columns )
            {
                double minX = c2.bounds.getMinX();
                double maxX = c2.bounds.getMaxX();
                int coverCount = 0;
                for( Column c1 : columns )
                {
                    double minX1 = c1.bounds.getMinX();
                    if( minX > c1.bounds.getMaxX() ||
                            maxX < minX1 )
                        continue;
                    List<Column> linked = map.get( c1 );
                    if( linked.size() > 0 )//region already absorbed
                    {
                        allCols = false;
                        break colCover;
                    }
                    linked.add( c2 );
                    coverCount++;
                }
                if( coverCount == 1 )
                    continue;
                allCols = false;
                break;
            }
            double prevMinY = bounds.getMinY();
            if( allCols )
            {
                allCols = absorbMapped( map, rejSet );
                if( allCols )
                {
                    // When g2 lies above this group, the merged group takes g2's mergeable flag,
                    // because the top now belongs to g2.
                    if( g2.bounds.getMinY() < prevMinY )
                    {
                        this.mergeable = g2.mergeable;
                    }
                    return true;
                }
            }

            if( !allCols )
            {
                // In containment mode, a single column never absorbs a multi-column group.
                if( this.columns.size() == 1 && g2.columns.size() > 1 )
                    return false;

                //each column of g2 must lay inside a column of this group
                map.clear();
                columns.forEach( c -> map.put( c, new ArrayList<>() ) );
                colCover:
                for( Column c2 : g2.columns )
                {
                    // Each column of g2 must lie within a column of this group, with a margin of 1
                    // unit on each side. A single column of g2 that does not fit rejects the whole
                    // absorption.
                    final double xEps = 1;
                    double minX = c2.bounds.getMinX() + xEps;
                    double maxX = c2.bounds.getMaxX() - xEps;
                    for( Column c1 : columns )
                    {
                        if( minX > c1.bounds.getMinX() &&
                                maxX < c1.bounds.getMaxX() )
                        {//c2 lies in c1
                            map.get( c1 ).add( c2 );
                            continue colCover;
                        }
                    }
                    return false;
                }
            }
            allCols = absorbMapped( map, rejSet );
            if( allCols && g2.bounds.getMinY() < prevMinY )
            {
                this.mergeable = g2.mergeable;
            }

            return allCols;
        }

        /**
         * @param map           the key is the column in this,
         *                      group and the list is the handed over columns from the other column
         * @param rejectedItems to claim from the registering process
         * @return weather the absorption of the other columns by our members has happen
         */
        private boolean absorbMapped( Map<Column, List<Column>> map, Set<DrawableElement> rejectedItems )
        {
            Map<Column, Column> collected = new HashMap<>();
            Set<DrawableElement> rejected = new HashSet<>( rejectedItems );
            for( Map.Entry<Column, List<Column>> entry : map.entrySet() )
            {
                // The work is done on copies, so a cancelled merge leaves this group's columns
                // untouched.
                Column c1 = entry.getKey().copy();
                boolean validFlag = c1.isValid();
                boolean allValid = true;
                for( Column c2 : entry.getValue() )
                {
                    allValid &= c2.isValid();
                    c1.merge( c2, true );
                }
                MultiColumnFilter.claimElements( rejected, c1 );
                // The merge is cancelled when a column that was valid, or that took only valid
                // parts, turns invalid through it.
                if( validFlag || allValid ) //cancel merge
                {
                    if( !c1.isValid() )
                    {
                        return false;
                    }
                }
                collected.put( entry.getKey(), c1 );
            }
            //collected seems ok and we can merge it
            //with all the earlier claimed elements
            for( Map.Entry<Column, Column> entry : collected.entrySet() )
            {
                Column real = entry.getKey();
                Column copy = entry.getValue();
                // Only bounds, elements and metrics are copied back. The real column keeps its own
                // validOverride and spanning flag.
                real.copyFrom( copy );
            }
            rejectedItems.clear();
            rejectedItems.addAll( rejected );
            // Columns gained elements, so the group bounds must be recomputed.
            recomputeBounds();
            return true;
        }
    }

    private static class Column
    {
        private Rectangle2D bounds;
        private Rectangle2D elementBounds;
        private List<DrawableElement> elements;
        private double lineHeight; //the max line height contributing to this group
        private double filledArea = 0;
        private int pageWidth = 0;
        private Boolean validOverride;
        private boolean spanning;

        public Column( Rectangle2D bounds, List<DrawableElement> elements, double maxLineHeight, int pageWidth, boolean spanning )
        {
            this.bounds = bounds;
            this.elements = elements;
            this.spanning = spanning;
            this.elementBounds = computeBounds( elements );
            this.lineHeight = maxLineHeight;
            this.pageWidth = pageWidth;
            this.filledArea += sumArea( elements );
        }

        private static Rectangle2D computeBounds( List<DrawableElement> elements )
        {
            // A column without elements gets an empty rectangle at the origin.
            if( elements.size() == 0 )
                return new Rectangle2D.Double();

            double top = Integer.MAX_VALUE;
            double left = Integer.MAX_VALUE;
            double right = Integer.MIN_VALUE;
            double bot = Integer.MIN_VALUE;
            for( DrawableElement e : elements )
            {
                double x = e.getX();
                double y = e.getY();
                top = x < top ? x : top;
                left = y < left ? y : left;
                right = x > right ? x : right;
                bot = y > bot ? y : bot;
            }
            return new Rectangle2D.Double( top, left, right - top, bot - left );
        }

        private Column()
        {
        }

        public boolean isImageOnly()
        {
            return !elements.stream().filter( e -> e.getType() != ElementType.Image ).findAny().isPresent();
        }

        public void addElement( DrawableElement e )
        {
            Rectangle2D ebnd = LocationUtils.getNormedBounds( e );
            filledArea += ebnd.getWidth() * ebnd.getHeight();
            elements.add( e );
        }

        private double sumArea( List<DrawableElement> elements )
        {
            double area = 0;
            for( DrawableElement e : elements )
            {
                Rectangle2D b = LocationUtils.getBounds( e.getBounds() );
                area += Math.abs( b.getWidth() * b.getHeight() );
            }
            return area;
        }

        public void merge( Column col, boolean mergeOverrides )
        {
            //merging a non spanning column with text makes this column invalid
            if( mergeOverrides && !col.spanning && !col.isImageOnly() )
                this.validOverride = Boolean.FALSE;
            if( validOverride != null || col.validOverride != null )
            {// we make the most rigorous choice
                // FALSE on either side always wins. TRUE is kept only when this column already had
                // it.
                if( validOverride == Boolean.FALSE || col.validOverride == Boolean.FALSE )
                    validOverride = Boolean.FALSE;
                if( validOverride == Boolean.TRUE && col.validOverride == Boolean.TRUE )
                    validOverride = Boolean.TRUE;
            }
            // The union is written into this column's own rectangle, so that rectangle must not be
            // shared with another column. copy() gives each copy fresh rectangles.
            Rectangle2D.union( bounds, col.bounds, bounds );
            Rectangle2D.union( elementBounds, col.elementBounds, elementBounds );
            elements.addAll( col.elements );
            //gain the highest line height and total filled area, with which we
            // decide about validation
            this.lineHeight = Math.max( lineHeight, col.lineHeight );
            this.filledArea += col.filledArea;
        }

        /**
         * @return weather we have enough content to determine as real column
         */
        public boolean isValid()
        {
            // An override decides validity outright and skips all the measured checks.
            if( validOverride != null )
            {
                return validOverride;
            }
            if( bounds.getHeight() < lineHeight * 4 )
                return false;
            if( bounds.getWidth() < pageWidth * .25 )
                return false;
            // The elements must cover more than about 21% of the column. For example, a 100 by 200
            // column needs a filled area above 4210.5.
            return filledArea * 4.75 > bounds.getWidth() * bounds.getHeight();
        }

        @Override
        public String toString()
        {
            // The class name is cut off the Rectangle2D text so that only the coordinates remain.
            return "col " + bounds.toString().substring( bounds.getClass().getName().length() ) +
                    ", #" + elements.size() + ", " +
                    ( isValid() ? "valid" : Boolean.FALSE == validOverride ? "VERY INVALID" : "INVALID" );
        }

        /**
         * Copies list references and bounds references from other column to this.
         * @param other to copy data from.
         */
        public void copyFrom( Column other )
        {
            this.bounds = other.bounds;
            this.elementBounds = other.elementBounds;
            this.elements = other.elements;
            this.lineHeight = other.lineHeight;
            this.filledArea = other.filledArea;
            pageWidth = other.pageWidth;
        }

        /**
         * Creates a copy of this column with copied bounds and a new element list.
         *
         * @return a new Column copy with the copies content.
         */
        public Column copy()
        {
            Column col = new Column();
            // getBounds yields new, integer-rounded rectangles, so later merges into the copy do
            // not alter the original.
            col.bounds = bounds.getBounds();
            col.elementBounds = this.elementBounds.getBounds();
            // A new list, so elements added to the copy stay out of the original column.
            col.elements = new ArrayList<>( this.elements );
            col.lineHeight = lineHeight;
            col.filledArea = filledArea;
            col.pageWidth = pageWidth;
            col.validOverride = validOverride;
            col.spanning = spanning;
            return col;
        }
    }

    public static class Cut implements Comparable
    {
        private double position;
        private List<Rectangle2D> boundsList = new ArrayList<>();

        public Cut( double position )
        {
            this.position = position;
        }

        public Cut addBounds( DrawableElement e )
        {
            Rectangle2D r = LocationUtils.getNormedBounds( e );
            boundsList.add( r );
            return this;
        }

        @Override
        public boolean equals( Object obj )
        {
            // Equality and hashing use only the position. Two cuts at the same coordinate are
            // therefore one entry in a HashSet, and the bounds of the second one are lost.
            return obj instanceof Cut && ( (Cut)obj ).position == this.position;
        }

        @Override
        public int hashCode()
        {
            return Double.hashCode( position );
        }

        public int compareWith( Cut c )
        {
            return Double.compare( this.position, c.getPosition() );
        }

        public double getPosition()
        {
            return position;
        }

        public List<Rectangle2D> getBoundsList()
        {
            return boundsList;
        }

        /**
         * @param position a y value between the cuts of interest
         * @param cuts will be searched
         * @param forward true to take the cut before the position, false to take the cut after it
         * @return the next found cut for a certain position, position maybe a Cut
         * itself
         */
        public static Cut findCut( double position, Cut[] cuts, boolean forward )
        {
            // The cuts must be sorted ascending by position, because the search compares through
            // compareTo. Only the position counts, so a new Cut works as the search key.
            int index = Arrays.binarySearch( cuts, new Cut( position ) );
            if( index >= 0 ) //found position exactly
                return cuts[index];
            // Convert the negative result of binarySearch into an insertion point, then step back
            // one place when searching forward. For example, with cuts at 10, 20 and 30 and a
            // position of 25, binarySearch returns -3 and the insertion point is 2. Forward then
            // yields the cut at 20, backward the cut at 30.
            index = -( index + 1 ) + ( forward ? -1 : 0 );
            // Past either end of the array a sentinel cut is returned instead of null, so callers
            // can always read its position.
            if( index < 0 )
                return new Cut( 0 );
            if( index >= cuts.length )
                return new Cut( 1073741823 );
            return cuts[index];
        }

        /**
         * @param y1    above
         * @param y2    below
         * @param cuts to check
         * @return weather a cut lays in between the two given parameter positions
         */
        public static boolean separatedBy( double y1, double y2, Cut[] cuts )
        {
            int index = Arrays.binarySearch( cuts, new Cut( y1 ) );
            // The two positions fall between the same pair of cuts only when both searches return
            // the same value. A different result means at least one cut lies between or on them.
            return index != Arrays.binarySearch( cuts, new Cut( y2 ) ) ||
                    index > 0;
        }

        @Override
        public int compareTo( Object obj )
        {
            return compareWith( (Cut)obj );
        }
    }
}
