/*
 * Post-processes the change groups produced by a comparison, joining nearby change groups into one
 * added-or-removed group when their changed content outweighs the unchanged content between them,
 * scaled by the configured merge factor. setResultFilterProfile must run first; until then the
 * factor is 0 and filterResult only drops groups without a type. filterResult walks the list with
 * one open run at a time: findNextChange looks ahead to the next added/removed or replaced group,
 * and sameKind and ElementWeights decide whether to merge. Results arrive in batches, so a
 * trailing open run is kept in pendingGroups and put in front of the next call's list until a call
 * passes done as true. No path of filterResult ever puts a typeless group into its result.
 */
package com.inet.pdfc.generator.resultfilter;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.model.PagedElement;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Merges change groups of the same kind that lie close together into larger groups.
 */
public class DiffGroupMergeFilter implements IResultFilter
{

    /**
     * Multiplier for the unchanged element count in a gap; a gap is bridged only when the changed
     * weight exceeds that count times this value, and 0 turns merging off entirely.
     */
    private int mergeFactor = 0;

    /**
     * Tail of the previous batch that may still merge with groups of the next batch; it is put in
     * front of the next call's input and then cleared, and it is null while nothing is held back.
     */
    private List<CompareDiffGroup> pendingGroups = null;

    /**
     * True when the profile's CONTINUOUS_COMPARE is STRICT: merges then also need matching first
     * pages, changes of another kind are never bridged, and line and curve elements carry no
     * weight.
     */
    private boolean strictCompare;

    @Override
    public String getExtensionName()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IResultFilter setResultFilterProfile( IProfile config )
    {
        mergeFactor = config.getInt( PDFCProperty.DIFF_MERGE_FACTOR );
        strictCompare = "STRICT".equalsIgnoreCase( config.getString( PDFCProperty.CONTINUOUS_COMPARE ) );
        return this;
    }

    @Override
    public HighlightData getHighlightProvider()
    {
        return null;
    }

    @Override
    public List<CompareDiffGroup> filterResult( List<CompareDiffGroup> aList, boolean done )
    {
        List<CompareDiffGroup> result = new ArrayList<>( aList.size() / 2 );
        // With merging off, every typed group passes through in order and typeless groups are
        // dropped.
        if( mergeFactor == 0 )
        {
            for( CompareDiffGroup c : aList )
            {
                if( c.getType() != null )
                {
                    result.add( c );
                }
            }
            return result;
        }
        // The held-back tail comes before the new batch, so all indices below walk the combined
        // list.
        if( pendingGroups != null )
        {
            pendingGroups.addAll( aList );
            aList = pendingGroups;
            pendingGroups = null;
        }
        CompareDiffGroup currentGroup = null;
        // Weight of the run merged so far, tested together with the next change against the gap
        // before it.
        ElementWeights totalWeight = new ElementWeights();
        int i = 0;
        for( ; i < aList.size(); i++ )
        {
            // True when currentGroup was carried over from an earlier pass; it is then already the
            // last entry of result and aList[i] has been merged into it, so the flush loops skip
            // index i and a replacement must first remove that entry.
            boolean addFirst = true;
            if( currentGroup == null )
            {
                currentGroup = aList.get( i );
                totalWeight = new ElementWeights( currentGroup );
                addFirst = false;
            }
            // Only added/removed and replaced groups can open or extend a run; anything else is
            // emitted if typed, and the scan moves on.
            if( !isChangeGroup( currentGroup ) )
            {
                if( currentGroup.getType() != null )
                {
                    result.add( currentGroup );
                }
                currentGroup = null;
                continue;
            }
            ChangeRef nextChange = findNextChange( aList, i + 1 );
            if( nextChange == null )
            {
                // No later change in this batch: with done, everything left is flushed; otherwise
                // the open group, taken back out of result if already added, and all groups after
                // it wait for the next call, which may bring a change to merge with.
                if( done )
                {
                    if( addFirst )
                    {
                        i++;
                    }
                    for( int j = i; j < aList.size(); j++ )
                    {
                        CompareDiffGroup insert = aList.get( j );
                        if( insert.getType() != null )
                        {
                            result.add( insert );
                        }
                    }
                }
                else // add differences to pendingGroups list so they can be used next time the method is called
                {
                    pendingGroups = new ArrayList<>();
                    if( addFirst )
                    {
                        pendingGroups.add( result.remove( result.size() - 1 ) );
                        i++;
                    }
                    for( int j = i; j < aList.size(); j++ )
                    {
                        pendingGroups.add( aList.get( j ) );
                    }
                }
                return result;
            }
            CompareDiffGroup nextGroup = nextChange.group;
            // Directly adjacent changes are joined in place when sameKind allows: the next group's
            // modifications and trailing bounding elements move into currentGroup, and the loop
            // then steps onto the absorbed group with addFirst true.
            if( nextChange.index == i + 1 )
            {
                if( sameKind( currentGroup, nextGroup ) )
                {
                    currentGroup.getModifications().addAll( nextGroup.getModifications() );
                    currentGroup.setElementsAfterGroup( nextGroup.getAfterFirst(), nextGroup.getAfterSecond() );
                    currentGroup.resetCache();
                    if( !addFirst )
                    {
                        result.add( currentGroup );
                    }
                }
                else
                {
                    if( currentGroup.getType() != null )
                    {
                        if( !addFirst )
                        {
                            result.add( currentGroup );
                        }
                    }
                    currentGroup = null;
                }
            }
            else if( strictCompare && !sameKind( currentGroup, nextGroup ) )
            {
                // Strict mode never bridges a gap between changes of a different kind or first
                // page; the typed groups up to the next change are emitted unchanged and the scan
                // resumes at that change.
                if( addFirst )
                {
                    i++;
                }
                for( int j = i; j < nextChange.index; j++ )
                {
                    CompareDiffGroup insert = aList.get( j );
                    if( insert.getType() != null )
                    {
                        result.add( insert );
                    }
                }
                currentGroup = null;
                i = nextChange.index - 1;
            }
            else
            {
                ElementWeights nextWeight = new ElementWeights( nextGroup );

                // The combined weight of the open run and the next change is what gets tested
                // against the gap.
                int removedElements = totalWeight.removed + nextWeight.removed;
                int addedElements = totalWeight.added + nextWeight.added;

                StringBuilder addedText = new StringBuilder();
                int groupCount = 0;
                // Only typeless groups in the gap count, each by the larger of its added and
                // removed element counts; currentGroup at index i has a type and is skipped.
                for( int j = i; j < nextChange.index; j++ )
                {
                    CompareDiffGroup insert = aList.get( j );
                    if( insert.getType() != null )
                    {
                        continue;
                    }
                    groupCount += Math.max( insert.getAddedElements().size(), insert.getRemovedElements().size() );
                    if( addedText.length() > 0 )
                    {
                        addedText.append( ' ' );
                    }
                    addedText.append( insert.getAddedElements().stream().map( PagedElement::getLabel ).collect(
                        Collectors.joining( " " ) ) );
                }
                // With mergeFactor 3 and a gap of two typeless groups holding 1 and 2 elements,
                // groupCount is 3 and the limit is 9, so a run of 10 removed words merges while
                // one of 5 removed and 5 added words does not.
                if( removedElements > groupCount * mergeFactor || addedElements > groupCount * mergeFactor )
                {
                    // The merged group takes the elements of currentGroup, of the typeless gap
                    // groups and of nextGroup, in that order, and is bounded by the elements
                    // before currentGroup and those after nextGroup.
                    List<PagedElement> removedList = new ArrayList<>();
                    List<PagedElement> addedList = new ArrayList<>();

                    PagedElement afterFirst = currentGroup.getBeforeFirst();
                    PagedElement afterSecond = currentGroup.getBeforeSecond();

                    removedList.addAll( currentGroup.getRemovedElements() );
                    addedList.addAll( currentGroup.getAddedElements() );
                    for( int j = i; j < nextChange.index; j++ )
                    {
                        CompareDiffGroup insert = aList.get( j );
                        if( insert.getType() != null )
                        {
                            continue;
                        }
                        removedList.addAll( insert.getRemovedElements() );
                        addedList.addAll( insert.getAddedElements() );
                    }
                    removedList.addAll( nextGroup.getRemovedElements() );
                    addedList.addAll( nextGroup.getAddedElements() );

                    PagedElement beforeFirst = nextGroup.getAfterFirst();
                    PagedElement beforeSecond = nextGroup.getAfterSecond();
                    CompareDiffGroup newGroup = new CompareDiffGroup( removedList, addedList, afterFirst, afterSecond,
                        beforeFirst, beforeSecond, DiffGroup.GroupType.AddedOrRemoved );
                    newGroup.resetCache();
                    if( addFirst )
                    {
                        // remove the current group because we want to add a new group that contains all changes
                        result.remove( result.size() - 1 );
                    }
                    result.add( newGroup );
                    // When the end of currentGroup and the start of nextGroup sit at the same Y on
                    // both sides, the weights keep adding up over the run; otherwise only
                    // nextGroup's weight carries forward into the next gap test.
                    if( boundsAligned( currentGroup, nextGroup ) )
                    {
                        totalWeight.added += nextWeight.added;
                        totalWeight.removed += nextWeight.removed;
                    }
                    else
                    {
                        totalWeight = nextWeight;
                    }
                    currentGroup = newGroup;
                }
                else
                {
                    // Gap too large: currentGroup, unless already emitted, and the typed groups up
                    // to the next change are emitted, and the run ends.
                    if( addFirst )
                    {
                        i++;
                    }
                    for( int j = i; j < nextChange.index; j++ )
                    {
                        CompareDiffGroup insert = aList.get( j );
                        if( insert.getType() != null )
                        {
                            result.add( insert );
                        }
                    }
                    currentGroup = null;
                }
                // The loop's increment lands on the next change, which either opens a new run or,
                // after a merge, is the absorbed group seen with addFirst true.
                i = nextChange.index - 1;
            }
        }
        // A run still open at the end is taken back from the last result entry and held in
        // pendingGroups when more batches follow.
        if( !done && currentGroup != null )
        {
            pendingGroups = new ArrayList<>();
            pendingGroups.add( result.remove( result.size() - 1 ) );
        }
        return result;
    }

    /**
     * True only when all four bounding elements exist and, for both documents, the element after
     * the first group has exactly the same Y as the element before the second.
     */
    private boolean boundsAligned( DiffGroup first, DiffGroup second )
    {
        PagedElement f1 = first.getBoundingElements().getAfterFirst();
        PagedElement f2 = first.getBoundingElements().getAfterSecond();
        PagedElement s1 = second.getBoundingElements().getBeforeFirst();
        PagedElement s2 = second.getBoundingElements().getBeforeSecond();
        if( f1 != null && s1 != null && f1.getBounds().getY() == s1.getBounds().getY() && f2 != null && s2 != null
            && f2.getBounds().getY() == s2.getBounds().getY() )
        {
            return true;
        }
        return false;
    }

    /**
     * Types must match; in strict mode both groups must also start on the same page, taken as the
     * larger of the first pages of the removed and added elements, so removed elements on page 2
     * with none added count as page 2.
     */
    private boolean sameKind( CompareDiffGroup group1, CompareDiffGroup group2 )
    {
        if( group1.getType() != group2.getType() )
        {
            return false;
        }
        if( !strictCompare )
        {
            return true;
        }
        else
        {

            int firstPage1 = Math.max( firstPageIndex( group1.getRemovedElements() ), firstPageIndex( group1.getAddedElements() ) );
            int firstPage2 = Math.max( firstPageIndex( group2.getRemovedElements() ), firstPageIndex( group2.getAddedElements() ) );
            return firstPage1 == firstPage2;
        }
    }

    /**
     * Returns -1 for a null or empty list, so in sameKind it never beats a real page index in the
     * max.
     */
    private int firstPageIndex( List<PagedElement> elements )
    {
        if( elements == null || elements.isEmpty() )
        {
            return -1;
        }
        return elements.get( 0 ).getPageIndex();
    }

    private static boolean isChangeGroup( CompareDiffGroup c )
    {
        if( c.getType() == null )
        {
            return false;
        }
        switch( c.getType() )
        {
            case AddedOrRemoved:
            case Replaced:
                return true;
            default:
                return false;
        }
    }

    /**
     * Linear scan from startIndex; null when no change group remains, which filterResult treats as
     * the end of the batch.
     */
    private static ChangeRef findNextChange( List<CompareDiffGroup> list, int startIndex )
    {
        for( int i = startIndex; i < list.size(); i++ )
        {
            CompareDiffGroup group = list.get( i );
            if( isChangeGroup( group ) )
            {
                return new ChangeRef( group, i );
            }
        }
        return null;
    }

    /**
     * Pairs a found change group with its index in the scanned list.
     */
    private static class ChangeRef
    {
        private CompareDiffGroup group;

        private int index;

        public ChangeRef( CompareDiffGroup group, int index )
        {
            this.group = group;
            this.index = index;
        }
    }

    /**
     * Integer weights of a group's removed and added elements; it is an inner class because the
     * weighting reads strictCompare.
     */
    private class ElementWeights
    {
        private int removed;

        private int added;

        public ElementWeights()
        {
        }

        /**
         * Count the weighted elements in a group
         *
         * @param group the group to count
         */
        public ElementWeights( DiffGroup group )
        {
            removed = countWeight( group, true );
            added = countWeight( group, false );
        }

        /**
         * Text, words and images count 1 each, lines and curves a tenth each only outside strict
         * mode, and other element types nothing; the sum is truncated, so nine lines alone weigh 0
         * and 3 words plus 12 lines weigh 4.
         */
        private int countWeight( DiffGroup group, boolean bRemove )
        {
            List<PagedElement> elements = bRemove ? group.getRemovedElements() : group.getAddedElements();

            if( elements.isEmpty() )
            {
                return 0;
            }
            else
            {
                double weight = 0;
                for( int j = 0; j < elements.size(); j++ )
                {
                    switch( elements.get( j ).getType() )
                    {
                        case Text:
                        case TextWord:
                        case Image:
                            weight++;
                            break;
                        case Line:
                        case LineHorizontal:
                        case LineVertical:
                        case Curve:
                            if( !strictCompare )
                            {
                                weight += 0.1;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return (int)weight;
            }
        }
    }
}
