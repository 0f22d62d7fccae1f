/*
 * Removes false add/remove pairs from a comparison result by finding elements that one group
 * reports on one side and another group reports, at the same projected place, on the other side.
 * collectPhantomBounds projects every non-structural element of each group onto the other document
 * using the group's before and after anchor pairs. filterResult then runs two matching passes over
 * those projections: the first remembers candidates, and the second unhooks them from both groups
 * and records them as pairs. Groups left empty are re-compared pair by pair through the
 * post-compare processor, or dropped. Remaining add/remove groups may be split into a run plus a
 * one-word replacement. setResultFilterProfile must run before filterResult, because the
 * comparators are only created there.
 */
package com.inet.pdfc.generator.resultfilter;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.generator.filter.SorterUtils;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.IDiffGroupBounds;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.postcompare.PostCompareProcessor;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.CollectionUtils;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A Filter that fixes compare errors, when added and removed elements are at the same location
 */
@InternalApi
public class LocationMixUpFilter implements IResultFilter {

    /**
     * The name of this filter for debugging purpose
     */
    public static final String FILTER_NAME = "SOLVEFALSEREPLACE";

    /**
     * Used only as the binary search comparator for the lower end of a candidate range, comparing
     * a phantom's bottom/right against the searched element's top/left.
     */
    private static final PositionComparator maxOrderComparator = new PositionComparator( true );

    /**
     * Used only for the upper end of a candidate range, comparing a phantom's top/left against the
     * searched element's bottom/right.
     */
    private static final PositionComparator minOrderComparator = new PositionComparator( false );

    /**
     * Created in setResultFilterProfile and used both for the phantom matching test and for
     * checking each recorded pair in applyPairs.
     */
    private IElementComparator elementComparator;

    /**
     * Receives matched element pairs in applyPairs; the regions it reports replace the
     * modifications of the group being checked.
     */
    private PostCompareProcessor postCompareMatcher;

    /**
     * Set once by the profile and never cleared; when true, filterResult hands back its input
     * untouched.
     */
    private boolean filterDisabled = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName() {
        return FILTER_NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IResultFilter setResultFilterProfile( IProfile profile ) {
        // The check is a plain substring test on the filter setting, so any value containing
        // "NO_SOLVEFALSEREPLACE" disables the filter and leaves both comparators null.
        if( profile.getString( PDFCProperty.FILTERS ).contains( "NO_" + FILTER_NAME ) ) {
            filterDisabled = true;
        } else {
            elementComparator = ElementComparatorFactory.createComparator( profile );
            postCompareMatcher = new PostCompareProcessor( profile );
        }
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HighlightData getHighlightProvider() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CompareDiffGroup> filterResult( List<CompareDiffGroup> compareResult, boolean softCheck ) {
        // A null input is passed straight through, whereas an empty input yields a new empty list.
        if( filterDisabled || compareResult == null ) {
            return compareResult;
        }
        if( compareResult.isEmpty() ) {
            return new ArrayList<>();
        }

        // Each element can give up to two phantoms, one projected through the group's before
        // anchors and one through its after anchors.
        List<PhantomBounds> addedElements = collectPhantomBounds( compareResult, true );
        List<PhantomBounds> removedElements = collectPhantomBounds( compareResult, false );
        // Both lists must stay in this page/Y/X order, because findBoundIndex binary-searches
        // them.
        Collections.sort( addedElements, ElementSorter.YX_COMPARATOR_PAGED );
        Collections.sort( removedElements, ElementSorter.YX_COMPARATOR_PAGED );

        // Filled in the first pass with elements that matched a phantom from another group, keyed
        // by element, with the group and modification that own it; the second pass consumes and
        // removes these entries.
        Map<PagedElement, ModificationRef> adedElementMap = new HashMap<>();
        // For each group that received a match in the second pass, two parallel lists: index i of
        // the true list holds the element behind the phantom and index i of the false list holds
        // the group's own element.
        Map<CompareDiffGroup, Pair<List<PagedElement>>> matchedGroups = new HashMap<>();

        // The first pass only records candidates in the map; the second pass does the actual
        // unhooking, so it must run after the first.
        for( boolean isAdded : new boolean[]{ true, false } ) {
            List<PhantomBounds> elements = isAdded ? addedElements : removedElements;
            for( CompareDiffGroup group : compareResult ) {
                // These group types are never searched, although ValidationError groups still
                // contribute phantoms in collectPhantomBounds.
                switch( group.getType() ) {
                    case Modified:
                    case MetadataChanged:
                    case ValidationError:
                    case Sync:
                        continue;
                    default:
                        break;
                }
                boolean changed = false;
                Iterator<Modification> modIt = group.getModifications().iterator();
                while( modIt.hasNext() ) {
                    Modification mod = modIt.next();
                    Iterator<PagedElement> it = mod.getAffectedElements( isAdded ).iterator();
                    while( it.hasNext() ) {
                        PagedElement el = it.next();
                        // Structural elements get no phantoms, so they could never match and are
                        // skipped.
                        if( el.getType().isStructuralType() ) {
                            continue;
                        }
                        // Worked example: for an element spanning y 100–110 and phantoms at y
                        // 60–70, 95–105, 108–118 and 130–140 on the same page, the lower index is
                        // 1 and the upper search gives 3. Adding one gives 4, capped at the list
                        // size, so indices 1 to 3 are scanned and matches() rejects the ones that
                        // do not overlap enough.
                        int index = findBoundIndex( elements, el, true );
                        // The upper search returns an insertion point, so one is added to make the
                        // loop bound exclusive, and the list size caps it.
                        int indexMax = Math.min( findBoundIndex( elements, el, false ) + 1, elements.size() );

                        for( int i = index; i < indexMax; i++ ) {
                            PhantomBounds addedEl = elements.get( i );
                            // A group's own projections are skipped, so an element is never paired
                            // with its own phantom; the cast holds because phantoms only exist for
                            // DrawableElements.
                            if( addedEl.source != group && addedEl.matches( (DrawableElement)el ) ) {
                                // In the first pass only the first matching phantom is remembered
                                // per element, and the loop stops there.
                                if( isAdded ) {
                                    adedElementMap.put( el, new ModificationRef( group, mod ) );
                                    break;
                                }
                                // The lookup key is the element behind the phantom, which only
                                // finds an entry if that element was recorded as a first-pass
                                // candidate.
                                ModificationRef mod2 = adedElementMap.get( addedEl.element );
                                // Groups that directly border each other through a shared text
                                // anchor are left alone, so neighbouring changes are not merged
                                // into each other.
                                if( mod2 != null && !isInverseOf( group, mod2.group ) ) {
                                    // The element is taken out of the other group's modification.
                                    // If it is not there, the diffs disagree; the error is logged
                                    // and this element stays where it is.
                                    if( !mod2.modification.getAffectedElements( true ).remove( addedEl.element ) ) {
                                        PDFCCore.LOGGER_COMPARE.error(
                                            "Inconsistent diffs on page #" + addedEl.element.getPageIndex() + ": "
                                                + addedEl.element + " - " + el );
                                        break;
                                    }
                                    // Dropping the entry keeps a later element from claiming the
                                    // same counterpart a second time.
                                    adedElementMap.remove( addedEl.element );

                                    // A modification with nothing left on either side would be an
                                    // empty change, so it is removed from its group.
                                    if( mod2.modification.getAffectedElements( true ).isEmpty()
                                        && mod2.modification.getAffectedElements( false ).isEmpty() ) {
                                        mod2.group.getModifications().remove( mod2.modification );
                                    }
                                    // The other group's element lists were changed behind its
                                    // back, so its cached views must be rebuilt.
                                    mod2.group.resetCache();

                                    // Removes the element from this modification through the
                                    // iterator, which keeps the surrounding iteration valid.
                                    it.remove();

                                    // The pair is filed under the current group, which is later
                                    // re-compared if it ends up empty.
                                    recordPair( addedEl.element, el, group, matchedGroups );
                                    changed = true;
                                }
                                break;
                            }
                        }
                    }
                    // Checked after every modification in both passes, so modifications emptied by
                    // either pass disappear.
                    if( mod.getAffectedElements( true ).isEmpty() && mod.getAffectedElements( false ).isEmpty() ) {
                        modIt.remove();
                    }
                }
                if( changed ) {
                    group.resetCache();
                }
            }
        }
        // Cleans up groups emptied by the matching: fully empty ones survive only if their
        // recorded pairs still show real differences, and one-sided Replaced groups become
        // AddedOrRemoved.
        Iterator<CompareDiffGroup> gIt = compareResult.iterator();
        while( gIt.hasNext() ) {
            CompareDiffGroup group = gIt.next();
            if( group.getType() == GroupType.Sync ) {
                continue;
            }

            if( group.getAddedElements().size() == 0 ) {
                if( group.getRemovedElements().size() == 0 ) {
                    // all elements were matched elsewhere, so compare the matched pairs and keep only real differences
                    Pair<List<PagedElement>> removedIncets = matchedGroups.get( group );
                    // The two lists are filled together in recordPair, so their sizes match
                    // whenever the entry exists; applyPairs returns true only when the
                    // post-compare found differences.
                    if( removedIncets != null && removedIncets.get( true ).size() == removedIncets.get( false ).size()
                        && applyPairs( group, removedIncets.get( true ), removedIncets.get( false ) ) ) {
                        continue;
                    }
                    // The removal goes through the iterator, so the loop over the same list stays
                    // valid.
                    gIt.remove();
                }
                // After a removal the group is already gone from the list, so retyping it here no
                // longer affects the result.
                if( group.getType() == GroupType.Replaced ) {
                    group.setType( GroupType.AddedOrRemoved );
                }
            } else if( group.getRemovedElements().size() == 0 ) {
                if( group.getType() == GroupType.Replaced ) {
                    group.setType( GroupType.AddedOrRemoved );
                }
            }
        }

        // The result is rebuilt rather than edited in place, because the split helpers emit two
        // new groups in place of one.
        List<CompareDiffGroup> retval = new ArrayList<>( compareResult.size() );
        for( CompareDiffGroup group : compareResult ) {
            if( group.getType() == GroupType.Sync ) {
                // keep this group, they provide the match for the modifications
                retval.add( group );
                continue;
            }

            // Each split helper adds its own replacement groups to retval and returns true, in
            // which case the original group is not added.
            if( splitSingleModification( group, retval ) ) {
                continue;
            }
            if( splitMixedGroup( group, retval ) ) {
                continue;
            }

            // Groups that are empty at this point are skipped rather than added.
            if( group.getAddedElements().size() == 0 ) {
                if( group.getRemovedElements().size() == 0 ) {
                    continue;
                }
                if( group.getType() == GroupType.Replaced ) {
                    group.setType( GroupType.AddedOrRemoved );
                }
            } else if( group.getRemovedElements().size() == 0 ) {
                if( group.getType() == GroupType.Replaced ) {
                    group.setType( GroupType.AddedOrRemoved );
                }
            }
            retval.add( group );
        }

        return retval;
    }

    /**
     * Lazily creates the parallel lists for a group, so recordPair can be called any number of
     * times per group while the two lists stay the same length.
     */
    private void recordPair( PagedElement before, PagedElement inset, CompareDiffGroup group,
            Map<CompareDiffGroup, Pair<List<PagedElement>>> matchedGroups ) {
        Pair<List<PagedElement>> pair = matchedGroups.get( group );
        if( pair == null ) {
            pair = new Pair<>( new ArrayList<PagedElement>(), new ArrayList<PagedElement>() );
            matchedGroups.put( group, pair );
        }
        pair.get( true ).add( before );
        pair.get( false ).add( inset );
    }

    /**
     * Returns true only when every pair holds two DrawableElements that the element comparator
     * calls equal and the post-compare processor still reports at least one difference. Any early
     * false leaves the group unchanged, and the caller then drops it.
     */
    private boolean applyPairs( CompareDiffGroup group, List<PagedElement> first, List<PagedElement> second ) {
        if( first.size() != second.size() ) {
            return false;
        }

        List<CompareDiffGroup> diffGroups = new ArrayList<>();

        // The processor writes its findings into diffGroups, so the list must be handed over
        // before any pair is compared.
        postCompareMatcher.setMatchedRegion( group.getBeforeFirst(), group.getBeforeSecond(), diffGroups );
        for( int i = 0; i < first.size(); i++ ) {
            PagedElement el1 = first.get( i );
            PagedElement el2 = second.get( i );
            // A single unusable pair rejects the whole group, because partial matches would leave
            // its content only half explained.
            if( !( el1 instanceof DrawableElement ) || !( el2 instanceof DrawableElement ) ) {
                return false;
            }
            if( !elementComparator.isEqual( (DrawableElement)el1, (DrawableElement)el2 ) ) {
                return false;
            }
            // Pairs are fed in recording order, which follows the order in which the second pass
            // met the group's elements.
            postCompareMatcher.compareElements( (DrawableElement)el1, (DrawableElement)el2 );
        }
        postCompareMatcher.endRegion( group.getAfterFirst(), group.getAfterSecond() );
        // With no reported difference, the matched pairs are treated as identical and the group is
        // not kept.
        if( diffGroups.size() > 0 ) {
            List<Modification> modifications = group.getModifications();
            modifications.clear();
            for( CompareDiffGroup newGroup : diffGroups ) {
                modifications.addAll( newGroup.getModifications() );
            }
            group.resetCache();
            // The group takes the type of the first reported region, which may differ from its
            // original type.
            group.setType( diffGroups.get( 0 ).getType() );
            return true;
        }

        return false;
    }

    /**
     * True when one group's after anchors are the very same objects (identity, not equality) as
     * the other group's before anchors and both shared anchors are text or text words, meaning the
     * two groups are direct neighbours.
     */
    private boolean isInverseOf( DiffGroup g1, DiffGroup g2 ) {
        IDiffGroupBounds bounds1 = g1.getBoundingElements();
        IDiffGroupBounds bounds2 = g2.getBoundingElements();

        return bounds1.getAfterFirst() == bounds2.getBeforeFirst() && bounds1.getAfterSecond() == bounds2.getBeforeSecond()
            && isTextElement( bounds1.getAfterFirst() ) && isTextElement( bounds1.getAfterSecond() )
            || bounds2.getAfterFirst() == bounds1.getBeforeFirst() && bounds2.getAfterSecond() == bounds1.getBeforeSecond()
                && isTextElement( bounds2.getAfterFirst() ) && isTextElement( bounds2.getAfterSecond() );
    }

    private boolean isTextElement( PagedElement el ) {
        return el != null && ( el.getType() == ElementType.Text || el.getType() == ElementType.TextWord );
    }

    /**
     * Java's binarySearch calls the comparator with the list element first and the searched
     * element second, so the comparators compare phantom against element. A miss is turned into
     * its insertion point, so the result always lies between 0 and the list size.
     */
    private int findBoundIndex( List<PhantomBounds> elements, PagedElement el, boolean isLow ) {
        int index = Collections.binarySearch( elements, el, isLow ? maxOrderComparator : minOrderComparator );
        if( index < 0 ) {
            index = -index - 1;
        }
        return index;
    }

    /**
     * The chosen side decides whether added or removed elements are projected; the result is not
     * sorted.
     */
    private List<PhantomBounds> collectPhantomBounds( List<CompareDiffGroup> compareResult, boolean isAdded ) {
        List<PhantomBounds> retval = new ArrayList<>();
        for( CompareDiffGroup group : compareResult ) {
            // ValidationError groups are not skipped here, so their elements can still serve as
            // match targets for other groups.
            switch( group.getType() ) {
                case Sync:
                case Modified:
                case MetadataChanged:
                    continue;
                default:
                    break;
            }

            // Two projections are attempted per element, and either one can be absent when its
            // anchors are missing or lie on another page.
            int count = ( isAdded ? group.getAddedElements() : group.getRemovedElements() ).size();
            for( int i = 0; i < count; i++ ) {
                PhantomBounds bounds = createPhantomBounds( group, i, isAdded, true );
                if( bounds != null ) {
                    retval.add( bounds );
                }
                bounds = createPhantomBounds( group, i, isAdded, false );
                if( bounds != null ) {
                    retval.add( bounds );
                }

            }
        }
        return retval;
    }

    /**
     * Creates phantom bounds for the element for before or after elements.
     * 
     * @param group the matching group to use for mapping.
     * @param index the index of the element in the group elements.
     * @param isAdded true, element is an inset and for before positions find the location of the removed element
     * @param isBefore true, calculate before location
     * @return the elements, null when checking is not needed.
     */
    private PhantomBounds createPhantomBounds( DiffGroup group, int index, boolean isAdded, boolean isBefore ) {
        // The element is read by index from the chosen side of the group, so index must be within
        // that list.
        PagedElement el = ( isAdded ? group.getAddedElements() : group.getRemovedElements() ).get( index );
        if( !( el instanceof DrawableElement ) ) {
            return null;
        }
        if( el.getType().isStructuralType() ) {
            return null;
        }
        DrawableElement d = (DrawableElement)el;

        PagedElement bounds1 = null;
        PagedElement bounds2 = null;
        // bounds1 is the anchor on the element's own side and bounds2 is its counterpart in the
        // other document; the before or after pair is chosen by isBefore.
        if( isBefore ) {
            bounds1 = isAdded ? group.getBoundingElements().getBeforeSecond() : group.getBoundingElements()
                .getBeforeFirst();
            bounds2 = isAdded ? group.getBoundingElements().getBeforeFirst() : group.getBoundingElements()
                .getBeforeSecond();
        } else {
            bounds1 = isAdded ? group.getBoundingElements().getAfterSecond() : group.getBoundingElements()
                .getAfterFirst();
            bounds2 = isAdded ? group.getBoundingElements().getAfterFirst() : group.getBoundingElements()
                .getAfterSecond();
        }
        // The projection is only attempted when the own-side anchor is on the element's page; a
        // missing anchor on either side gives no phantom.
        if( bounds1 == null || bounds2 == null || bounds1.getPageIndex() != d.getPageIndex() ) {
            return null;
        }

        // Since bounds1 is on the element's page here, this always reduces to the counterpart
        // anchor's page.
        int page = d.getPageIndex() - bounds1.getPageIndex() + bounds2.getPageIndex();
        Rectangle bounds = LocationUtils.getBounds( d );
        // Lines are widened across their thickness so that a thin line can still pass the overlap
        // test in check().
        switch( d.getType() ) {
            case LineHorizontal:
                // Both branches use the rectangle's width: a 200-wide horizontal line grows by
                // min(3, 101) = 3 above and below, so its height becomes 6.
                bounds.grow( 0, Math.min( 3, bounds.width / 2 + 1 ) );
                break;
            case LineVertical:
                // A vertical line of width 0 grows by min(3, 1) = 1 on each side, so its width
                // becomes 2.
                bounds.grow( Math.min( 3, bounds.width / 2 + 1 ), 0 );
                break;
            default:
                break;
        }

        Rectangle boundsRef1 = LocationUtils.getBounds( bounds1 );
        Rectangle boundsRef2 = LocationUtils.getBounds( bounds2 );
        // move to the corresponding location
        bounds.x += boundsRef2.x - boundsRef1.x;
        // The element keeps its offset from the anchor: an element at (50, 300) with anchors at
        // (40, 280) and (40, 310) lands at (50, 330).
        bounds.y += boundsRef2.y - boundsRef1.y;
        // A projection that falls left of or above the page origin yields no phantom.
        if( bounds.y < 0 || bounds.x < 0 ) {
            return null;
        }
        return new PhantomBounds( group, d, bounds, page );
    }

    /**
     * Split two matched changes, remove and add, where the added or removed change contains words that are replaced.
     * 
     * @param group1 the group to check.
     * @param retval the result to fill
     */
    private boolean splitMixedGroup( CompareDiffGroup group1, List<CompareDiffGroup> retval ) {
        // Applies only to an AddedOrRemoved group made of exactly one add and one remove
        // modification, in either order.
        if( group1.getType() != GroupType.AddedOrRemoved || group1.getModifications().size() != 2 ) {
            return false;
        }

        Modification mod1 = group1.getModifications().get( 0 );
        Modification mod2 = group1.getModifications().get( 1 );
        if( ( mod1.getModificationType() != Modification.ModificationType.add || mod2.getModificationType() != Modification.ModificationType.remove )
            && ( mod1.getModificationType() != Modification.ModificationType.remove || mod2.getModificationType() != Modification.ModificationType.add ) ) {
            return false;
        }

        List<PagedElement> addedElements = group1.getAddedElements();
        List<PagedElement> removedElements = group1.getRemovedElements();
        // One side must hold exactly one word and the other side a different number of words.
        if( addedElements.size() == 1 || removedElements.size() == 1 ) {
            if( removedElements.size() == addedElements.size() ) {
                return false;
            }

            // After the swap, addedElements always names the longer run and removedElements the
            // single word, whichever side they came from.
            boolean isAdded = addedElements.size() > 1;
            if( !isAdded ) {
                // swap them, to remove the duplications
                List<PagedElement> temp = removedElements;
                removedElements = addedElements;
                addedElements = temp;
            }
            // The longer run needs at least three words so that, after its last word is cut off,
            // at least two words remain.
            if( addedElements.size() < 3 ) {
                return false;
            }

            // The first and last words of the longer run and the single word must all be numeric,
            // as tested by isNumericWord.
            if( !isNumericWord( addedElements.get( 0 ) )
                || !isNumericWord( addedElements.get( addedElements.size() - 1 ) )
                || !isNumericWord( removedElements.get( 0 ) ) ) {
                return false;
            }

            // This and the next check look at the first word of the original added side and then
            // of the original removed side. Either one sharing a line with the group's first
            // before anchor blocks the split unless that anchor's label is ".".
            PagedElement refEl = isAdded ? addedElements.get( 0 ) : removedElements.get( 0 );
            if( isSameTop( group1.getBeforeFirst(), refEl ) ) {
                if( group1.getBeforeFirst() == null || !".".equals( group1.getBeforeFirst().getLabel() ) ) {
                    // when this is a dots set test the element are not same and atleast three
                    return false;
                }
            }
            refEl = isAdded ? removedElements.get( 0 ) : addedElements.get( 0 );
            if( isSameTop( group1.getBeforeFirst(), refEl ) ) {
                if( group1.getBeforeFirst() == null || !".".equals( group1.getBeforeFirst().getLabel() ) ) {
                    // when this is a dots set test the element are not same and atleast three
                    return false;
                }
            }

            // The run must start with two words on one line and end on a different line, so that
            // its last word is a wrapped word.
            if( !isSameTop( addedElements.get( 0 ), addedElements.get( 1 ) )
                || isSameTop( addedElements.get( 0 ), addedElements.get( addedElements.size() - 1 ) ) ) {
                return false;
            }

            // Worked example: with run [12, abc, 3.5, 7], where 7 wraps to the next line, and the
            // single word 9, the first new group holds [12, abc, 3.5] on the run's side and the
            // second replaces 9 with 7.
            PagedElement addedLast = addedElements.get( addedElements.size() - 1 );
            // The last word of the longer run is cut off. The final word becomes a one-word
            // replacement against the single word, and the rest stays added or removed.
            ArrayList<PagedElement> addedList1 = new ArrayList<>( addedElements.subList( 0, addedElements.size() - 1 ) );

            // The trimmed run goes on the side the longer run came from, and the other side of the
            // first group stays empty.
            ArrayList<PagedElement> addedList2 = isAdded ? new ArrayList<>() : addedList1;
            ArrayList<PagedElement> addedList3 = isAdded ? addedList1 : new ArrayList<>();

            PagedElement beforeEl1 = group1.getBeforeFirst();
            PagedElement beforeEl2 = group1.getBeforeSecond();
            // The first group ends on the pair that forms the second group, so the two new groups
            // chain in order.
            PagedElement afterEl1 = isAdded ? removedElements.get( 0 ) : addedLast;
            PagedElement afterEl2 = isAdded ? addedLast : removedElements.get( 0 );
            CompareDiffGroup gNew = new CompareDiffGroup(
                addedList2,
                addedList3,
                beforeEl1,
                beforeEl2,
                afterEl1,
                afterEl2,
                GroupType.AddedOrRemoved );

            // The second group pairs the single word with the cut-off last word, keeping each on
            // its original side.
            List<PagedElement> addedList4 = isAdded ? new ArrayList<>( removedElements ) : listOf( addedLast );
            List<PagedElement> addedList5 = isAdded ? listOf( addedLast ) : new ArrayList<>( removedElements );
            // It starts after the last word of the trimmed run on the run's side, and after the
            // original before anchor on the other side.
            beforeEl1 = isAdded ? group1.getBeforeFirst() : addedList1.get( addedList1.size() - 1 );
            beforeEl2 = isAdded ? addedList1.get( addedList1.size() - 1 ) : group1.getBeforeSecond();
            afterEl1 = group1.getAfterFirst();
            afterEl2 = group1.getAfterSecond();

            CompareDiffGroup gNew2 = new CompareDiffGroup(
                addedList4,
                addedList5,
                beforeEl1,
                beforeEl2,
                afterEl1,
                afterEl2,
                GroupType.Replaced );
            retval.add( gNew );
            retval.add( gNew2 );

            return true;
        }
        return false;
    }

    /**
     * The top edges are compared with exact double equality, so words on one line whose boxes
     * start at different heights count as different lines.
     */
    private boolean isSameTop( PagedElement el1, PagedElement el2 ) {
        return el1 != null && el2 != null && el1.getPageIndex() == el2.getPageIndex()
            && el1.getBounds().getY() == el2.getBounds().getY();
    }

    /**
     * Applies to an AddedOrRemoved group with one modification holding at least four elements on
     * the side it reads. The first element must share a line with the before anchor and the last
     * with the after anchor, on two different lines. The before anchor and the last element must
     * both be numeric.
     */
    private boolean splitSingleModification( CompareDiffGroup group1, List<CompareDiffGroup> retval ) {
        if( group1.getType() != GroupType.AddedOrRemoved || group1.getModifications().size() != 1 ) {
            return false;
        }

        Modification mod1 = group1.getModifications().get( 0 );
        boolean isAdded = mod1.getModificationType() == Modification.ModificationType.add;
        // Both anchors are read from the same document as the element list, so the line
        // comparisons below stay within that document.
        List<PagedElement> elements = mod1.getAffectedElements( !isAdded );
        // one side should be longer than the other, the rest is one side more in one of the other group
        PagedElement bounds1 = isAdded ? group1.getBeforeSecond() : group1.getBeforeFirst();
        PagedElement bounds2 = isAdded ? group1.getAfterSecond() : group1.getAfterFirst();
        // Both anchors must exist, and four elements is the minimum run length this split handles.
        if( elements.size() < 4 || bounds1 == null || bounds2 == null ) {
            return false;
        }
        PagedElement firstEl = elements.get( 0 );
        PagedElement lastEl = elements.get( elements.size() - 1 );
        // The run must begin on the before anchor's line and end on the after anchor's line.
        if( !isSameTop( firstEl, bounds1 ) || !isSameTop( lastEl, bounds2 ) ) {
            return false;
        }
        // A run that starts and ends on the same line does not span a line break and is left
        // alone.
        if( isSameTop( firstEl, lastEl ) ) {
            return false;
        }
        // Example: before anchor "3" and run [a, b, c, 4] become the run [3, a, b, c], and 4
        // becomes a one-word replacement.
        if( !isNumericWord( bounds1 ) || !isNumericWord( lastEl ) ) {
            return false;
        }

        //element1
        ///element2
        //element3
        //  ->
        // element1\element3 => simply remove elements
        //  element2, bounds2\element1 => simply remove elements

        elements.add( 0, bounds1 );
        // Together with the insertion just above, this shifts the run one step back in place: the
        // before anchor joins it and the last element leaves it. The list returned by the
        // modification is edited directly.
        elements.remove( elements.size() - 1 );

        // now create the new elements
        List<PagedElement> addedList1 = isAdded ? new ArrayList<>() : elements;
        List<PagedElement> addedList2 = isAdded ? elements : new ArrayList<>();
        // Synthetic elements placed just above the original before anchors serve as the new
        // group's starting anchors.
        PagedElement beforeEl1 = createDummyElement( group1.getBeforeFirst() );
        PagedElement beforeEl2 = createDummyElement( group1.getBeforeSecond() );
        // The first new group ends on the pair that forms the second group, so the two groups
        // chain in order.
        PagedElement afterEl1 = isAdded ? group1.getBeforeFirst() : lastEl;
        PagedElement afterEl2 = isAdded ? lastEl : group1.getBeforeSecond();
        CompareDiffGroup gNew1 = new CompareDiffGroup(
            addedList1,
            addedList2,
            beforeEl1,
            beforeEl2,
            afterEl1,
            afterEl2,
            GroupType.AddedOrRemoved );

        // The replacement pairs the other document's before anchor with the element cut from the
        // end of the run.
        addedList1 = isAdded ? listOf( group1.getBeforeFirst() ) : listOf( lastEl );
        addedList2 = isAdded ? listOf( lastEl ) : listOf( group1.getBeforeSecond() );
        // On the run's side the second group starts after the shifted run's last element; on the
        // other side it keeps the synthetic anchor.
        beforeEl1 = isAdded ? beforeEl1 : elements.get( elements.size() - 1 );
        beforeEl2 = isAdded ? elements.get( elements.size() - 1 ) : beforeEl2;
        afterEl1 = group1.getAfterFirst();
        afterEl2 = group1.getAfterSecond();
        CompareDiffGroup gNew2 = new CompareDiffGroup(
            addedList1,
            addedList2,
            beforeEl1,
            beforeEl2,
            afterEl1,
            afterEl2,
            GroupType.Replaced );

        retval.add( gNew1 );
        retval.add( gNew2 );
        return true;
    }

    @SuppressWarnings("unchecked")
    private List<PagedElement> listOf( PagedElement... els ) {
        // The unchecked warning comes from building a generic list out of the varargs array.
        return CollectionUtils.toList( els );
    }

    /**
     * The synthetic element is placed half the element's height above its top edge: an element
     * with minY 100 and height 12 gives y 94, at the same x and page.
     */
    private PagedElement createDummyElement( PagedElement element ) {
        Rectangle2D bounds = element.getBounds();
        ElementID id;
        if( element instanceof DrawableElement ) {
            id = ( (DrawableElement)element ).getElementID().getDescendant();
        } else {
            // Elements that are not drawable get a fresh id built from their page and integer
            // position.
            id = new ElementID( false, element.getPageIndex(), (int)bounds.getX(), (int)bounds.getY() );
        }
        return new SorterUtils.DummyDrawabale(
            bounds.getX(),
            Math.min( bounds.getMinY(), bounds.getMaxY() ) - Math.abs( bounds.getHeight() ) / 2d,
            element.getPageIndex(),
            id );
    }

    /**
     * Check for the element to be numeric.
     * 
     * @param element the word to check
     * @return true, if the element is numeric
     */
    private boolean isNumericWord( PagedElement element ) {
        // Only TextWord elements can count as numeric; all other types are rejected.
        if( element.getType() != ElementType.TextWord ) {
            return false;
        }
        String label = element.getLabel();
        // An empty label is rejected before the loop, since the loop would otherwise accept it.
        if( label.length() == 0 ) {
            return false;
        }
        // Stays true while only dots have been seen, so "..." is rejected while "3.14" and "12"
        // are accepted; any other character, as in "1a", rejects at once.
        boolean onlyPoints = true;
        for( int l = 0; l < label.length(); l++ ) {
            switch( label.charAt( l ) ) {
                case '.':
                    break;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    onlyPoints = false;
                    break;
                default:
                    // one char is not numeric
                    return false;
            }
        }
        // check only for the number to not match points lines
        return !onlyPoints;
    }

    /**
     * A entry for a phantom region of highlighting a region, where elements are not marked as added or removed
     * normally. Should be enough to support matching the elements for the added and removed.
     */
    @JsonData
    private class PhantomBounds extends DrawableElement {

        /**
         * The element's rectangle moved into the other document's coordinates; getBounds, getX and
         * getY report it in place of the element's own position.
         */
        private Rectangle bounds;

        /**
         * Page of the projected location in the other document.
         */
        private int pageNr;

        /**
         * The real element behind the phantom; its type, label and compare hash are reported as
         * the phantom's own.
         */
        private DrawableElement element;

        /**
         * The group the phantom came from, used so elements are never matched against their own
         * group's projections.
         */
        private DiffGroup source;

        public PhantomBounds( DiffGroup source, DrawableElement element, Rectangle bounds, int page ) {
            // The descendant id gives the phantom an id of its own, derived from the element's id.
            super( page, element.getElementID().getDescendant() );
            this.source = source;
            this.element = element;
            this.bounds = bounds;
            this.pageNr = page;
        }

        /**
         * Type and position are checked first; only then does the element comparator compare the
         * candidate against the real element behind the phantom.
         */
        public boolean matches( DrawableElement ref ) {
            if( ref.getType() != element.getType() ) {
                return false;
            }
            if( check( ref, bounds, pageNr ) ) {
                return elementComparator.isEqual( ref, element );
            }
            return false;
        }

        /**
         * Overlap is measured against the candidate element's own size, not the phantom's size.
         */
        private boolean check( DrawableElement checkEl, Rectangle compareBounds, int page ) {
            if( compareBounds == null || checkEl.getPageIndex() != page ) {
                // not the same page
                return false;
            }

            // check for partly overlapping
            Rectangle boundsRef2 = LocationUtils.getBounds( checkEl );
            // Example: a 30×12 candidate overlapping in a 24×6 area passes the width test because
            // 24 ≥ 20. Its height 6 is not above 8, so only a TextWord passes, because 6 > 4.
            if( compareBounds.intersects( boundsRef2 ) ) {
                Rectangle2D sBounds = compareBounds.createIntersection( boundsRef2 );
                // At least two thirds of the candidate's width must be covered.
                if( sBounds.getWidth() < 2 * boundsRef2.getWidth() / 3 ) {
                    // not equal, width is to small
                    return false;
                }
                // More than two thirds of the candidate's height covered is enough for any type.
                if( sBounds.getHeight() > 2 * boundsRef2.getHeight() / 3 ) {
                    // can be equal ok leading width is ok, all other positions can be adjusted
                    return true;
                } else if( checkEl.getType() == ElementType.TextWord
                    && sBounds.getHeight() > boundsRef2.getHeight() / 3 ) {
                    // words are more in the middle also ok
                    return true;
                }
            }

            // no intersection
            return false;
        }

        /**
         * Get the bounds of the element
         * 
         * @return the bounds
         */
        @Override
        public Rectangle2D getBounds() {
            // Returns the projected rectangle itself, so callers that change it also move the
            // phantom.
            return bounds;
        }

        @Override
        public int getPageIndex() {
            return pageNr;
        }

        @Override
        public ElementType getType() {
            return element.getType();
        }

        @Override
        public String getLabel() {
            return element.getLabel();
        }

        /**
         * The position is fixed at construction; both setters ignore their argument.
         */
        @Override
        public void setX( double x ) {
            // read only
        }

        @Override
        public void setY( double y ) {
            // read only
        }

        @Override
        public double getX() {
            return bounds.getX();
        }

        @Override
        public double getY() {
            return bounds.getY();
        }

        @Override
        public int getCompareHash() {
            return element.getCompareHash();
        }

    }

    /**
     * Orders elements by page first, then by Y and then by X; useMax decides which edges of the
     * two boxes are compared.
     */
    private static class PositionComparator implements Comparator {

        /**
         * When true, the first element's bottom/right is compared with the second's top/left; when
         * false, the first's top/left is compared with the second's bottom/right.
         */
        private boolean useMax;

        public PositionComparator( boolean useMax ) {
            super();
            this.useMax = useMax;
        }

        /**
         * Compares the ordering of the elements from top/left to bottom/right.
         * 
         * @param el1 the base element
         * @param el2 the element to compare
         * @return 0 if the elements are same, a negative value if el1 is before el2, a positive value if el1 is after el2
         */
        public int comparePosition( PagedElement el1, PagedElement el2 ) {
            // Elements on earlier pages always sort first, whatever their coordinates.
            if( el1.getPageIndex() != el2.getPageIndex() ) {
                return el1.getPageIndex() - el2.getPageIndex();
            }

            Rectangle2D bounds1 = LocationUtils.getBounds( el1 );
            Rectangle2D bounds2 = LocationUtils.getBounds( el2 );
            // The edges are chosen crosswise, so two boxes compare as equal only when an edge of
            // one touches the opposite edge of the other.
            double x1 = useMax ? bounds1.getMaxX() : bounds1.getMinX();
            double y1 = useMax ? bounds1.getMaxY() : bounds1.getMinY();
            double x2 = useMax ? bounds2.getMinX() : bounds2.getMaxX();
            double y2 = useMax ? bounds2.getMinY() : bounds2.getMaxY();
            // Y decides first, and X is compared only when the Y edges are equal.
            int cmp = Double.compare( y1, y2 );
            if( cmp == 0 ) {
                cmp = Double.compare( x1, x2 );
                if( cmp == 0 ) {
                    return 0;
                }
            }
            return cmp;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare( Object o1, Object o2 ) {
            return comparePosition( (PagedElement)o1, (PagedElement)o2 );
        }
    }

    /**
     * Links an element recorded in the first pass to the group and modification that hold it, so
     * the second pass can remove it from both and rebuild that group's cache.
     */
    private static class ModificationRef {
        private CompareDiffGroup group;

        private Modification modification;

        /**
         * @param group the group for this modification
         * @param modification the modification for this compare group
         */
        public ModificationRef( CompareDiffGroup group, Modification modification ) {
            super();
            this.group = group;
            this.modification = modification;
        }

    }
}
