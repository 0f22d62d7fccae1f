package com.inet.pdfc.generator.postcompare;

import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.IDiffGroupBounds;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.MutableDiffGroup;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.generator.model.text.TextStyle;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.AdditionalBoundsInfo;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.FontInfo;
import com.inet.pdfc.model.HasAdditionalBounds;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Post-processes the diff groups of a comparison.
 * <p>
 * Adjacent groups that belong together are merged into one group, and added/removed groups are split
 * into smaller replaced groups where their lines match at similar positions.
 */
public class DiffGroupMerger implements Serializable {

  /**
   * Shared result for "no split"; a null group tells reconcileGroups to keep the group.
   */
  private static final SplitResult EMPTY_SPLIT = new SplitResult( null, null );

  private IElementComparator comparator;
  private PostCompareProcessor groupRecorder;

  /**
   * Create a new Instance of DiffGroupMerger. The init() method must be called
   * before it can be used.
   *
   * @param comparator the DrawableElement comparator.
   */
  public DiffGroupMerger( IElementComparator comparator ) {
    this.comparator = comparator;
  }

  public DiffGroupMerger() {
    // The default profile still needs init() before use, since the recorder is created there.
    comparator = ElementComparatorFactory.createComparator( new DefaultProfile() );
  }

  /**
   * Init the DiffGroupMerger
   *
   * @param config the Profile
   */
  public void init( @Nonnull IProfile config ) {
    comparator.init( config );
    groupRecorder = new PostCompareProcessor( config );
  }

  /**
   * Merges and splits the given groups in place.
   * <p>
   * Adjacent added/removed groups around a single element are merged into a modification, groups that can be
   * split are replaced by their split groups, and finally adjacent modified groups are merged.
   *
   * @param groups a List of {@link com.inet.pdfc.generator.model.CompareDiffGroup CompareDiffGroups}
   */
  public void reconcileGroups( @Nonnull List<CompareDiffGroup> groups ) {
    CompareDiffGroup prev = null;
    CompareDiffGroup prevPrev = null;
    // let's avoid changing the order of elements in groups and so create a map to remember if a group was split
    Map<CompareDiffGroup, List<CompareDiffGroup>> groupsToRemove = null;
    for( ListIterator<CompareDiffGroup> iterator = groups.listIterator(); iterator.hasNext(); ) {
      CompareDiffGroup group = iterator.next();
      if( prev == null ) {
        SplitResult splitGroup = splitGroup( group );
        // For the first group there is no predecessor to merge with, so it is only split; the
        // same-word fallback also needs resolveAdditionalBounds to have changed the group.
        if( splitGroup.group == null && resolveAdditionalBounds( group ) && isSameWordReplacement( group ) ) {
          splitGroup = new SplitResult( group, splitIntoGroups( group ) );
        }
        if( splitGroup.group != null ) {
          if( groupsToRemove == null ) {
            groupsToRemove = new HashMap<>();
          }
          groupsToRemove.put( splitGroup.group, splitGroup.splitGroups );
          // A split group never becomes prev, so the next group is compared to the group before
          // the split one.
          continue;
        }
        prevPrev = prev;
        prev = group;
        continue;
      }

      // check if we can merge two single element added/removed groups
      if( mergeSingleElementPair( prev, group ) ) {
        iterator.remove();
        continue;
      }
      // check if we have a modified group that can be matched to the next and previous group
      if( isSandwichedModification( prevPrev, prev, group ) ) {
        // remove the modified group and the current group, which were merged into the group before them
        iterator.previous();
        iterator.previous();
        iterator.remove();
        iterator.next();
        iterator.remove();
        // prev and prevPrev are not updated here, so prev still refers to the removed modified
        // group for the next comparison.
        continue;
      }

      // check if the group can be split
      SplitResult splitReplace = splitGroup( group );
      if( splitReplace.group == null ) {
        if( resolveAdditionalBounds( group ) && isSameWordReplacement( group ) ) {
          splitReplace = new SplitResult( group, splitIntoGroups( group ) );
        }
      }
      else {
        // A split group still has its words expanded so that the split groups use the updated
        // elements.
        resolveAdditionalBounds( group );
      }

      if( splitReplace.group != null ) {
        if( groupsToRemove == null ) {
          groupsToRemove = new HashMap<>();
        }
        groupsToRemove.put( splitReplace.group, splitReplace.splitGroups );
        continue;
      }
      prevPrev = prev;
      prev = group;
    }
    if( groupsToRemove == null ) {
      // merge adjacent modified groups
      mergeAdjacentGroups( groups );
      return;
    }
    // Replacements are applied after the loop so the list is not changed under the iterator and
    // the group order stays stable.
    List<CompareDiffGroup> fixedGroups = new ArrayList<>( groups.size() - groupsToRemove.size() );
    for( CompareDiffGroup group : groups ) {
      // Groups mapped to null vanish; groups mapped to a list are replaced in place by that list.
      if( groupsToRemove.containsKey( group ) ) {
        List<CompareDiffGroup> replaceWith = groupsToRemove.get( group );
        if( replaceWith != null ) {
          for( CompareDiffGroup newGroup : replaceWith ) {
            resolveAdditionalBounds( newGroup );
          }
          fixedGroups.addAll( replaceWith );
        }
      }
      else {
        fixedGroups.add( group );
      }
    }
    groups.clear();
    groups.addAll( fixedGroups );
    // Modified groups that became neighbours through splitting are merged only after all splits.
    mergeAdjacentGroups( groups );
  }

  /**
   * Called for all groups once the split of not adjacent groups is done to merge modified groups so that only a single modified group remains.
   *
   * @param groups the new split groups
   */
  private void mergeAdjacentGroups( @Nonnull List<CompareDiffGroup> groups ) {
    CompareDiffGroup prev = null; // previous group
    for( ListIterator<CompareDiffGroup> iterator = groups.listIterator(); iterator.hasNext(); ) {
      CompareDiffGroup group = iterator.next();
      if( prev == null ) {
        prev = group;
        continue;
      }
      if( mergeModifiedGroups( prev, group ) ) {
        // prev is dropped only when its last modification took group's only one; otherwise both
        // groups stay.
        if( group.getModifications().isEmpty() ) {
          // set the last AfterGroup Pointer to the current, so comparing child compare results of those 2 groups still work properly
          prev.setElementsAfterGroup( group.getAfterFirst(), group.getAfterSecond() );
          iterator.remove();
          continue;
        }

      }
      prev = group;
    }
  }

  private boolean mergeModifiedGroups( @Nonnull CompareDiffGroup prev, @Nonnull CompareDiffGroup group ) {
    if( prev.getType() != DiffGroup.GroupType.Modified || group.getType() != DiffGroup.GroupType.Modified || prev.getModifications().isEmpty()
        || group.getModifications().isEmpty() ) {
      return false;
    }
    if( !matchesAdjacentSwap( prev, group ) ) {
      // the groups do not follow each other directly
      return false;
    }
    // join the last modification of prev with the first modification of group if they have the same attribute differences
    Modification prevMod = lastOrNull( prev.getModifications() );
    Modification currentMod = group.getModifications().get( 0 );
    // Only modifications with equal attribute differences are joined, so a shifted copy of one
    // change merges while different changes stay apart.
    if( prevMod.getAttributeDifferences().equals( currentMod.getAttributeDifferences() ) ) {
      // add the elements to the last modification of prev, because we have the "same" modification shifted
      prevMod.getAffectedElements( true ).addAll( currentMod.getAffectedElements( true ) );
      prevMod.getAffectedElements( false ).addAll( currentMod.getAffectedElements( false ) );
      // remove the first modification from the current list
      group.getModifications().remove( 0 );
      prev.resetCache();
      group.resetCache();
      return true;
    }
    return false;
  }

  private boolean matchesAdjacentSwap( @Nonnull CompareDiffGroup prev, @Nonnull CompareDiffGroup group ) {
    List<PagedElement> prevRemoved = prev.getRemovedElements();
    List<PagedElement> prevAdded = prev.getAddedElements();
    List<PagedElement> currentRemoved = group.getRemovedElements();
    List<PagedElement> currentAdded = group.getAddedElements();

    if( prevRemoved.isEmpty() || prevAdded.isEmpty() || currentRemoved.isEmpty() || currentAdded.isEmpty() ) {
      // removed or added element lists may not be empty
      return false;
    }

    // check if after current and before next group is the same
    return prev.getAfterFirst() == currentRemoved.get( 0 ) && prev.getAfterSecond() == currentAdded.get( 0 ) &&
        group.getBeforeFirst() == lastOrNull( prevRemoved ) && group.getBeforeSecond() == lastOrNull( prevAdded );
  }

  /**
   * Check if both groups are of type {@link DiffGroup.GroupType#AddedOrRemoved}, adjacent and containing 1 Element each.
   * If they are then the previous group becomes a replace {@link Modification} that also covers the second group.
   * @param previousGroup previous group
   * @param group the group to check
   * @return true if the groups were merged and the 2nd group should be removed
   */
  private boolean mergeSingleElementPair( CompareDiffGroup previousGroup, CompareDiffGroup group ) {
    if( group.getType() != DiffGroup.GroupType.AddedOrRemoved || previousGroup.getType() != DiffGroup.GroupType.AddedOrRemoved ||
        !areAdjacent( previousGroup, group) ) {
      return false;
    }
    DrawableElement beforeRemove;
    DrawableElement beforeAdd;
    // Both start bounds of the current group must be drawable elements because they are compared
    // below and become modification parts.
    if( group.getBoundingElements().getBeforeFirst() instanceof DrawableElement first &&
      group.getBoundingElements().getBeforeSecond() instanceof DrawableElement second ) {
      beforeRemove = first;
      beforeAdd = second;
    } else {
      return false;
    }

    List<PagedElement> prevRemoved = previousGroup.getRemovedElements();
    List<PagedElement> currentRemoved = group.getRemovedElements();
    List<PagedElement> prevAdded = previousGroup.getAddedElements();
    List<PagedElement> currentAdded = group.getAddedElements();

    // Case one: prev added one element and the current group removed one; the added element equals
    // the element before the current group while the removed one differs in style.
    if( prevRemoved.isEmpty() && prevAdded.size() == 1 && currentRemoved.size() == 1 && currentAdded.isEmpty() &&
      prevAdded.get( 0) instanceof DrawableElement addedBefore && currentRemoved.get( 0 ) instanceof DrawableElement removed ) {
      if( comparator.isEqual( beforeAdd, addedBefore ) && !comparator.isEqual( beforeRemove, removed ) ) {
        // we have an element that is added before a comparable element with a style difference
        replaceWithModification( previousGroup, group, removed, beforeAdd, beforeRemove, addedBefore );
        return true;
      }
    } else if( prevRemoved.size() == 1 && prevAdded.isEmpty() && currentRemoved.isEmpty() && currentAdded.size() == 1 &&
      currentAdded.get( 0 ) instanceof DrawableElement addModified && prevRemoved.get( 0 ) instanceof DrawableElement removedModBefore &&
      comparator.isEqual( beforeRemove, removedModBefore ) && !comparator.isEqual( beforeAdd, addModified ) ) {
      // an element was removed before a comparable element with a style difference
      replaceWithModification( previousGroup, group, beforeRemove, addModified, removedModBefore, beforeAdd );
      return true;
    }
    return false;
  }

  /**
   * Check if the group before the previous one and the current group are added/removed groups around a modified group
   * that contains exactly 1 added element. Then check whether we have the case of {@link #mergeSingleElementPair(CompareDiffGroup, CompareDiffGroup)}
   *
   * @param prevPrev   the group before the previous one
   * @param prev       the group to check
   * @param group      the current group
   * @return true if prevPrev and group were merged as modification
   */
  private boolean isSandwichedModification( CompareDiffGroup prevPrev, CompareDiffGroup prev, CompareDiffGroup group ) {
    if( prev == null || prevPrev == null || group.getType() != DiffGroup.GroupType.AddedOrRemoved ||
      prev.getType() != DiffGroup.GroupType.Modified || prevPrev.getType() != DiffGroup.GroupType.AddedOrRemoved || !areAdjacent( prevPrev, group ) ) {
      return false;
    }
    List<PagedElement> leftout = prev.getAddedElements();
    // Only a modified group with exactly one added element may sit between the two merged groups.
    if( leftout.size() != 1 ) {
      return false;
    }
    return mergeSingleElementPair( prevPrev, group );
  }

  private boolean areAdjacent( DiffGroup prevPrev, DiffGroup group ) {
    IDiffGroupBounds boundsGroup = group.getBoundingElements();
    IDiffGroupBounds boundsPrevPrev = prevPrev.getBoundingElements();

    // Adjacent means the second group starts exactly where the first ended on both sides, checked
    // by reference.
    return boundsGroup.getBeforeFirst() == boundsPrevPrev.getAfterFirst() && boundsGroup.getBeforeSecond() == boundsPrevPrev.getAfterSecond() &&
        boundsGroup.getBeforeFirst() instanceof DrawableElement && boundsGroup.getBeforeSecond() instanceof DrawableElement;
  }

  private void replaceWithModification( CompareDiffGroup existing, CompareDiffGroup after, PagedElement removedBefore, PagedElement modifiedBefore,
                                        PagedElement beforeRemove, PagedElement beforeAdd ) {
    // The existing group loses all its modifications and holds only the new replacement.
    existing.getModifications().clear();
    existing.getModifications().add( new Modification( DiffGroup.GroupType.Replaced, removedBefore, modifiedBefore, null ) );
    existing.resetCache();
    // set the last AfterGroup Pointer to the current, so comparing child compare results of those 2 groups still work properly
    existing.setElementsAfterGroup( after.getAfterFirst(), after.getAfterSecond() );
    // The start bounds are moved to the elements that follow, so the group now covers the shifted
    // element pair.
    existing.setElementsInFrontOfGroup( beforeRemove, beforeAdd );
    // The split result is ignored; the call is made for its side effect of possibly retyping the
    // group as replaced.
    splitGroup( existing );
  }

  private boolean containsOnlyTextWords( DiffGroup group ) {
    for( PagedElement added : group.getAddedElements() ) {
      if( added.getType() != ElementType.TextWord ) {
        return false;
      }
    }
    for( PagedElement removed : group.getRemovedElements() ) {
      if( removed.getType() != ElementType.TextWord ) {
        return false;
      }
    }
    return true;
  }

  private boolean isDashElement( PagedElement element ) {
    if( !( element instanceof WordElement ) ) {
      return false;
    }
    WordElement elem = (WordElement) element;
    String word = elem.getCompareWord();
    if( word.length() != 1 ) {
      return false;
    }
    char dash = word.charAt( 0 );
    return isDashChar( dash );
  }

  /**
   * Check whether is a dash character
   *
   * @param dash a unicode character
   * @return true if the character is a U2010-U2015, U002d, UFE58, U1806, U02d7, U2212, 00AD, 05BE, 2043, EFFF
   */
  public static boolean isDashChar( char dash ) {
    switch( dash ) {
      case '\u2010':
      case '\u2011':
      case '\u2012':
      case '\u2013':
      case '\u2014':
      case '\u2015': // 2010-2015
      case '\u002d': // regular
      case '\uFE58': // Small EM DASH
      case '\u02d7': // Modifier Letter Minus Sign
      case '\u1806': // Mongolian soft hyphen
      case '\u2212': // Minus Sign
      case '\u00AD': // soft hyphen
      case '\u05BE': // Hebrew
      case '\u2043': // Hyphen Bullet
      case '\uEFFF': // private use area
        return true;
      default:
        return false;
    }
  }

  /**
   * Check that the group is of only replaced
   *
   * @param group the DiffGroup
   * @return true if only replaced text words are in the group or both lists contain only 1 word that both have the same value
   */
  private boolean isSameWordReplacement( CompareDiffGroup group ) {
    if( group.getType() != DiffGroup.GroupType.Replaced ) {
      return false;
    }
    if( group.getModifications().size() > 0 ) {
      Modification modification = group.getModifications().get( 0 );
      if( modification.getAttributeDifferences() != null && modification.getAttributeDifferences().size() > 0 ) {
        // do not overwrite if there is a difference in attributes
        return false;
      }
    }
    final List<PagedElement> removed = group.getRemovedElements();
    final List<PagedElement> added = group.getAddedElements();
    // only accept small groups of text words
    if( removed.size() == 0 || removed.size() > 2 || added.size() < 0 || added.size() > 2 || !containsOnlyTextWords( group ) ) {
      return false;
    }
    String firstRemoved = getSingleCompareWord( removed );
    String firstAdded = getSingleCompareWord( added );
    if( firstRemoved == null || firstAdded == null ) {
      return false;
    }
    return firstRemoved.equals( firstAdded );
  }

  private String getSingleCompareWord( @Nonnull List<PagedElement> removed ) {
    // only allow lists with size 1 or 2 were only the last is an empty word
    if( removed.size() > 2 || removed.size() < 1 ) {
      return null;
    }
    // A second element is accepted only with an empty label, so "word" plus an empty word counts
    // as a single word.
    if( removed.size() == 2 && removed.get( 1 ).getLabel().length() != 0 ) {
      return null;
    }
    PagedElement firstRemovedElement = removed.get( 0 );
    // The cast holds because containsOnlyTextWords was checked by the caller.
    return ( (WordElement) firstRemovedElement ).getCompareWord();
  }

  /**
   * Try to split an added/removed group into several smaller groups based on its lines. Lines are matched from the start
   * and from the end of the group while they are at a similar relative position, the matched lines become replaced
   * groups and the remaining lines stay in one added/removed group.
   *
   * @param group the group that probably needs splitting
   * @return the split result, or {@link #EMPTY_SPLIT} if no split is needed
   */
  private SplitResult splitGroup( CompareDiffGroup group ) {
    if( group.getType() != DiffGroup.GroupType.AddedOrRemoved ) {
      return EMPTY_SPLIT; // nothing to split, only split into added/removed groups
    }
    int removedCount = group.getRemovedElements().size();
    if( removedCount == 0 ) {
      return EMPTY_SPLIT;  // nothing to split
    }
    int addedCount = group.getAddedElements().size();
    if( addedCount == 0 ) {
      return EMPTY_SPLIT;  // nothing to split
    }
    if( !hasSameElementTypeCounts( group ) ) {
      return EMPTY_SPLIT;  // several different elements are added and removed
    }
    // we accept only text words to join or split, otherwise nothing can be defined exact
    if( removedCount == 1 || addedCount == 1 ) {
      if( removedCount <= 3 && addedCount <= 3 && containsOnlyTextWords( group ) ) {
        // check for a hyphenated word     wo- -men  ->  women
        WordElement added = (WordElement) group.getAddedElements().get( 0 );
        // Three removed elements are expected as part, dash, part; isHyphenatedSplit reads indexes
        // 0 to 2, so the exact count of 3 guards those reads.
        if( removedCount == 3 && addedCount == 1 && isHyphenatedSplit( added, group.getRemovedElements() ) ) {
          // A null replacement list means the group is dropped entirely in reconcileGroups,
          // because the hyphenation difference is treated as no change.
          return new SplitResult( group, null );
        }
        // check for a dehyphenated word      women  ->  wo- -men
        WordElement removed = (WordElement) group.getRemovedElements().get( 0 );
        if( removedCount == 1 && addedCount == 3 && isHyphenatedSplit( removed, group.getAddedElements() ) ) {
          return new SplitResult( group, null );
        }

        // Dash normalization only matters when at least one word carries additional bounds, since
        // those insert break dashes into the compared text.
        if( removedCount == 1 && addedCount == 1 && ( removed.getAdditionalBounds() != null || added.getAdditionalBounds() != null ) ) {
          // dashes may also be placed in the additional bounds
          String word1 = getDashNormalizedWord( removed );
          String word2 = getDashNormalizedWord( added );
          if( word1.equals( word2 ) ) {
            // Both words get the normalized text so that the later element comparison in
            // splitIntoGroups sees them as equal.
            removed.setWord( word1, true );
            added.setWord( word2, true );
            return new SplitResult( group, splitIntoGroups( group ) );
          }
        }
      }
    }
    List<CompareDiffGroup> groups = new ArrayList<>();
    List<List<PagedElement>> removed = splitByPageAndLine( group.getRemovedElements() );
    List<List<PagedElement>> added = splitByPageAndLine( group.getAddedElements() );
    // Both sides fit on one line each, so there is nothing to walk line by line.
    if( removed == null && added == null ) {
      markAsReplaced( group );
      return EMPTY_SPLIT;  // nothing to split
    }
    Iterator<List<PagedElement>> rem = new ElementRunIterator( removed, group, true );
    Iterator<List<PagedElement>> add = new ElementRunIterator( added, group, false );
    /**
     * we walk through the lines to find similar contents that can be replaced
     */
    while( rem.hasNext() && add.hasNext() ) {
      List<PagedElement> rems = rem.next();
      List<PagedElement> adds = add.next();
      // we must be moving in the drawing about the same distance, so we just check if words are somewhere near above each other
      Point p1 = relativePosition( ( (ElementRunIterator) rem ).getPrevBoundary(), rems.get( 0 ) );
      Point p2 = relativePosition( ( (ElementRunIterator) add ).getPrevBoundary(), adds.get( 0 ) );
      if( isClose( p1, p2 ) ) {
        ( (ElementRunIterator) rem ).markRunStart();
        ( (ElementRunIterator) add ).markRunStart();
        CompareDiffGroup split = new CompareDiffGroup( rems, adds, ( (ElementRunIterator) rem ).getPrevBoundary(),
            ( (ElementRunIterator) add ).getPrevBoundary(), ( (ElementRunIterator) rem ).getNextBoundary(),
            ( (ElementRunIterator) add ).getNextBoundary(), DiffGroup.GroupType.Replaced );
        markAsReplaced( split );
        groups.add( split );
      }
      else {
        break;
      }
    }

    /**
     * we walk through the lines from the end to find similar contents that can be replaced
     */
    int lastSplit = groups.size();
    // The leftover group starts after the last forward match, or at the original group's start
    // when nothing matched forward.
    CompareDiffGroup prevNext = lastOrNull( groups );
    PagedElement before1 = prevNext != null ? lastOrNull( prevNext.getRemovedElements() ) : group.getBeforeFirst();
    PagedElement before2 = prevNext != null ? lastOrNull( prevNext.getAddedElements() ) : group.getBeforeSecond();
    ( (ElementRunIterator) rem ).reverseDirection();
    ( (ElementRunIterator) add ).reverseDirection();
    while( rem.hasNext() && add.hasNext() ) {
      List<PagedElement> rems = rem.next();
      List<PagedElement> adds = add.next();
      // we must be moving in the drawing about the same distance, so we just check if words are somewhere near above each other
      Point p1 = relativePosition( ( (ElementRunIterator) rem ).getNextBoundary(), lastOrNull( rems ) );
      Point p2 = relativePosition( ( (ElementRunIterator) add ).getNextBoundary(), lastOrNull( adds ) );
      if( isClose( p1, p2 ) ) {
        ( (ElementRunIterator) rem ).markRunStart();
        ( (ElementRunIterator) add ).markRunStart();
        CompareDiffGroup split = new CompareDiffGroup( rems, adds, ( (ElementRunIterator) rem ).getPrevBoundary(),
            ( (ElementRunIterator) add ).getPrevBoundary(), ( (ElementRunIterator) rem ).getNextBoundary(),
            ( (ElementRunIterator) add ).getNextBoundary(), DiffGroup.GroupType.Replaced );
        markAsReplaced( split );
        groups.add( split );
      }
      else {
        break;
      }
    }
    Collections.reverse( groups.subList( lastSplit, groups.size() ) );
    if( groups.size() == 0 ) {
      markAsReplaced( group );
      return EMPTY_SPLIT; // nothing to split
    }

    // When the backward pass matched nothing, the leftover ends where the original group ended;
    // otherwise it ends at the first removed element of the first backward match.
    PagedElement after1x = lastSplit == groups.size() ? group.getAfterFirst() : groups.get( lastSplit ).getRemovedElements().get( 0 );
    PagedElement after2x = lastSplit == groups.size() ? group.getAfterSecond() : groups.get( lastSplit ).getAddedElements().get( 0 );
    List<PagedElement> otherRemovedElements = new ArrayList<>();
    List<PagedElement> otherAddedElements = new ArrayList<>();
    ( (ElementRunIterator) rem ).reverseDirection();
    ( (ElementRunIterator) add ).reverseDirection();
    // put all not matching lines back into the new CompareDiffGroup
    List<PagedElement> e;
    // The third pass starts at the window edge again and returns null once the window is used up;
    // a run matched in both passes cannot reappear here.
    while( ( e = rem.next() ) != null ) {
      otherRemovedElements.addAll( e );
    }
    while( ( e = add.next() ) != null ) {
      otherAddedElements.addAll( e );
    }
    if( otherRemovedElements.size() != 0 || otherAddedElements.size() != 0 ) {
      CompareDiffGroup after = new CompareDiffGroup( otherRemovedElements, otherAddedElements, before1, before2, after1x, after2x,
          DiffGroup.GroupType.AddedOrRemoved );
      // Insertion at lastSplit places the leftover between the forward and backward matches.
      groups.add( lastSplit, after );
    }

    // One group means the whole group matched as a single run, which is the same as no split; the
    // original group is kept and only retyped.
    if( groups.size() == 1 ) {
      markAsReplaced( group );
      return EMPTY_SPLIT; // nothing to split
    }
    return new SplitResult( group, groups );
  }

  private List<CompareDiffGroup> splitIntoGroups( CompareDiffGroup split ) {
    // Without init() no recorder exists, and null means the group is dropped in reconcileGroups.
    if( groupRecorder == null ) {
      return null;
    }
    List<CompareDiffGroup> groups = new ArrayList<>();
    List<PagedElement> removedElements = split.getRemovedElements();
    List<PagedElement> addedElements = split.getAddedElements();
    // Pairs are compared one by one by index, which needs equal counts; otherwise the group is
    // kept unchanged.
    if( removedElements.size() != addedElements.size() || split.getType() == DiffGroup.GroupType.Modified ) {
      groups.add( split );
    }
    else {
      // The recorder adds the groups it finds to this list between setMatchedRegion and endRegion.
      groupRecorder.setMatchedRegion( split.getBeforeFirst(), split.getBeforeSecond(), groups );
      for( int i = 0; i < removedElements.size(); i++ ) {
        PagedElement rem = removedElements.get( i );
        PagedElement add = addedElements.get( i );
        groupRecorder.compareElements( rem, add );
      }
      groupRecorder.endRegion( split.getAfterFirst(), split.getAfterSecond() );
    }

    return groups;
  }

  private static <T> @Nullable T lastOrNull( @Nullable List<T> list ) {
    return list != null && list.size() > 0 ? list.get( list.size() - 1 ) : null;
  }

  private boolean isClose( Point p1, Point p2 ) {
    double dist = p1.distance( p2 );
    // Distance is in whole units after int truncation, so matches need an offset difference under
    // 2, e.g. (3,1) and (4,2) differ by about 1.41 and match.
    return dist < 2;
  }

  private Point relativePosition( PagedElement group, PagedElement element ) {
    Rectangle r1 = LocationUtils.getBounds( group );
    Rectangle r2 = LocationUtils.getBounds( element );
    // Without a boundary element the absolute position is used; this compares only when the other
    // side also lacks a boundary.
    if( r1 == null ) {
      return new Point( r2.x, r2.y + r2.height );
    }
    if( r2 == null ) {
      return new Point( r1.x, r1.y + r1.height );
    }
    // The y offset uses bottom edges so words of different heights on one baseline give 0.
    return new Point( r2.x - r1.x, ( r2.y + r2.height ) - ( r1.y + r1.height ) );
  }

  private @Nullable List<List<PagedElement>> splitByPageAndLine( @Nonnull List<PagedElement> elements ) {
    if( elements.size() <= 1 ) {
      return null;
    }
    PagedElement prev = null;
    List<PagedElement> currentLine = new ArrayList<>();
    List<List<PagedElement>> lines = null;
    for( PagedElement element : elements ) {
      if( prev == null ) {
        prev = element;
        currentLine.add( element );
        continue;
      }
      // A page change always starts a new run, whatever the positions are.
      if( prev.getPageIndex() != element.getPageIndex() ) {
        if( lines == null ) {
          lines = new ArrayList<>();
        }
        lines.add( currentLine );
        currentLine = new ArrayList<>();
      }
      else {
        Rectangle lastBounds = LocationUtils.getBounds( prev );
        Rectangle currentBounds = LocationUtils.getBounds( element );
        // A new line starts only when the bottom edge moves down by more than twice the previous
        // element's height, e.g. height 10 needs a drop over 20; ordinary line spacing keeps
        // elements in one run.
        if( ( currentBounds.y + currentBounds.height ) - ( lastBounds.y + lastBounds.height ) > lastBounds.height * 2 ) {
          // two lines below
          if( lines == null ) {
            lines = new ArrayList<>();
          }
          lines.add( currentLine );
          currentLine = new ArrayList<>();
        }
      }
      currentLine.add( element );
      prev = element;
    }
    // Everything in one run returns null, the same as a list with at most one element, so callers
    // treat "single line" uniformly.
    if( lines == null ) {
      return null;
    }
    lines.add( currentLine );
    return lines;
  }

  private @Nonnull String getDashNormalizedWord( WordElement element ) {
    char[] chars;
    if( element.getAdditionalBounds() == null ) {
      chars = element.getCompareWord().toCharArray();
    }
    else {
      List<AdditionalBoundsInfo> additionalBounds = element.getAdditionalBounds();
      String compareWord = element.getCompareWord();
      final StringBuilder sb = new StringBuilder( compareWord.length() + additionalBounds.size() );
      int lastPos = 0;
      for( AdditionalBoundsInfo info : additionalBounds ) {
        // Each additional bound marks a break offset where a dash is inserted, e.g. "women" with a
        // break at 2 becomes "wo-men".
        sb.append( compareWord.substring( lastPos, info.getBreakOffset() ) ).append( '-' );
        lastPos = info.getBreakOffset();
      }
      if( lastPos < compareWord.length() ) {
        sb.append( compareWord.substring( lastPos ) );
      }
      chars = sb.toString().toCharArray();
    }

    // Every dash variant becomes '-', so a soft hyphen and a regular hyphen compare as equal.
    for( int i = 0; i < chars.length; i++ ) {
      if( isDashChar( chars[i] ) ) {
        chars[i] = '-';
      }
    }
    return new String( chars );
  }

  /**
   * Check if that looks like Hyphen matching. We check that the parts are not on the same line and that the word is
   * exactly the parts joined, with or without the dash
   *
   * @param word        the missing part
   * @param removeParts the elements that were removed or added before
   * @return true if that is most likely separated with Hyphen
   */
  private boolean isHyphenatedSplit( WordElement word, @Nonnull List<PagedElement> removeParts ) {
    PagedElement elementBeforeSecond = removeParts.get( 0 );
    PagedElement elementAfterSecond = removeParts.get( 2 );

    // The instanceof test accepts any DrawableElement but the cast below requires a WordElement,
    // so other drawable types would throw here.
    if( !( elementBeforeSecond instanceof DrawableElement ) || !( elementAfterSecond instanceof WordElement ) ) {
      // wrong format to analyse the modification
      PDFCCore.LOGGER_COMPARE.warn( "Wrong format to analyse the modification " + elementBeforeSecond.getClass() + " -" + elementAfterSecond.getClass() );
      return false;
    }

    WordElement wordBeforeSecond = (WordElement) elementBeforeSecond;
    WordElement wordAfterSecond = (WordElement) elementAfterSecond;

    // With no additional bounds on the joined word, the two parts must lie on different lines; y
    // values within 0.005 count as one line.
    if( word.getAdditionalBounds() == null && Math.abs( wordBeforeSecond.getY() - wordAfterSecond.getY() ) < 0.005 ) {
      // both parts are on the same line
      return false;
    }
    if( !isDashElement( removeParts.get( 1 ) ) ) {
      return false;
    }

    String beforeSecond = wordBeforeSecond.getCompareWord();
    String afterSecond = wordAfterSecond.getCompareWord();
    String wordText = word.getCompareWord();

    // Example: "wo", "-", "men" against "women" matches without the dash, and against "wo-men"
    // matches with it.
    if( wordText.equals( beforeSecond + afterSecond ) ) {
      // exact matching, like wo-men -> women
      return true;
    }
    // match including the dash itself
    String dash = ( (WordElement) removeParts.get( 1 ) ).getCompareWord();
    return wordText.equals( beforeSecond + dash + afterSecond );
  }

  /**
   * Checks if additional bounds exists in {@link Modification#getAffectedElements(boolean)} and adds the information to the text words.
   *
   * @param diffGroup the group to be checked
   * @return true if the affected elements were changed
   */
  public static boolean resolveAdditionalBounds( MutableDiffGroup diffGroup ) {
    switch( diffGroup.getType() ) {
      case Replaced:
      case AddedOrRemoved:
      case Modified:
        boolean wasChanged = false;
        for( Modification modification : diffGroup.getModifications() ) {
          // The non-short-circuit | makes both sides of every modification expand even after one
          // already changed.
          wasChanged = wasChanged | expandAdditionalBounds( modification.getAffectedElements( true ) ) |
              expandAdditionalBounds( modification.getAffectedElements( false ) );
        }
        if( wasChanged ) {
          diffGroup.resetCache();
        }
        return wasChanged;
      default:
        return false;
    }
  }

  /**
   * Expand the additional bounds of the elements and join adjacent joinable words.
   *
   * @param elements the elements to expand
   * @return true when the content was changed
   */
  private static boolean expandAdditionalBounds( @Nonnull List<PagedElement> elements ) {
    List<PagedElement> list = elements;
    if( elements.stream().filter( element -> {
      if( element instanceof HasAdditionalBounds ) {
        return ( (HasAdditionalBounds) element ).hasAdditionalBounds();
      }
      return false;
    } ).findAny().isPresent() ) {
      // create a new list with the replacement elements instead of modifying the elements
      list = new ArrayList<>( elements.size() + 10 );
      for( PagedElement element : elements ) {
        list.add( element );
        if( element instanceof HasAdditionalBounds ) {
          HasAdditionalBounds expand = (HasAdditionalBounds) element;
          if( expand.hasAdditionalBounds() ) {
            expand.createReplacementElements( list );
          }
        }
      }
    }

    // the original list is only replaced at the end
    if( elements.size() <= 1 ) {
      // only when the list of elements was extended by the elements of additional bounds then the returned comparison result must be true.
      // in all other cases we must return here that the list was not changed.
      if( list != elements ) {
        elements.clear();
        elements.addAll( list );
        return true;
      }
      return false;
    }

    int offset = 0;  // the loop offset
    int elementCopyStart = 0; // the pos at which elements last time was copied
    List<PagedElement> newElements = null; // new object that can replaced elements

    // Each pass finds a run of joinable words; runs of one word are not copied and stay in place
    // through the final copy of the untouched tail.
    do {
      int start = findNextWordIndex( offset, list );
      if( start == list.size() ) {
        if( start > elementCopyStart && newElements != null ) {  // there are parts at the end that need a copy over
          newElements.addAll( list.subList( elementCopyStart, start ) );
        }
        break;
      }
      /**
       * 1. walk over all words and join those words when they are compatible for joining.
       */
      offset = findWordRunEnd( start, list );
      // Elements between elementCopyStart and start are copied first so the order of non-word
      // elements is kept.
      if( offset != start + 1 ) { // more than one word to join
        if( newElements == null ) {
          newElements = new ArrayList<>();
        }
        if( start > elementCopyStart ) {
          newElements.addAll( list.subList( elementCopyStart, start ) );
        }
        newElements.add( mergeWords( start, offset, list ) );
        elementCopyStart = offset;
      }
    }
    while( offset < list.size() );

    // newElements is built only when at least one join happened; otherwise the caller's list only
    // takes the expanded list, if there is one.
    if( elementCopyStart < list.size() && newElements != null ) {
      newElements.addAll( list.subList( elementCopyStart, list.size() ) ); // copy over all
    }
    if( newElements == null && list != elements ) {
      newElements = list;
    }
    if( newElements != null ) {
      elements.clear();
      elements.addAll( newElements );
      return true;
    }
    return false;
  }

  /**
   * Merge the parts back into one WordElement
   *
   * @param start    the start, e.g. index 3
   * @param end      the end, e.g. index 4, must be at least (start+1)
   * @param elements the list of elements to merge, only the indices between 'start' and 'end' are merged
   * @return a new word element that contains the information from the subelements
   */
  private static @Nonnull WordElement mergeWords( int start, int end, @Nonnull List<PagedElement> elements ) {
    WordElement last = (WordElement) elements.get( start );
    if( end - start == 1 ) {
      // merge nothing
      return last;
    }
    // The bounds cover all merged parts, while the id comes from the first part.
    Rectangle2D r = LocationUtils.getJoinedBounds( elements.subList( start, end ) );

    StringBuilder labelBuilder = new StringBuilder( last.getLabel() );
    StringBuilder compareBuilder = new StringBuilder( last.getCompareWord() );
    ElementID elementId = last.getElementID();
    int length = last.getCharWidths().length;
    // we remember the char widths so that we can merge them
    List<double[]> charWidthsList = new ArrayList<>();
    charWidthsList.add( last.getCharWidths() );
    for( int i = start + 1; i < end; i++ ) {
      WordElement current = (WordElement) elements.get( i );
      double spaceWidth1 = getSpaceWidth( last );
      double spaceWidth2 = getSpaceWidth( current );
      double minSpaceWidth = Math.min( spaceWidth1, spaceWidth2 );
      double distance = last.getEndPoint().distance( current.getStartPoint() );
      // A gap of at least 80% of the smaller space width counts as a space, e.g. space width 5
      // needs a gap of 4 or more.
      if( distance >= minSpaceWidth * 0.8 ) {  // a bit smaller threshold than a full space
        labelBuilder.append( ' ' );
        compareBuilder.append( ' ' );
        // The inserted space gets the real gap as its width so char widths still add up to the
        // merged width.
        double[] spaceWidths = { distance };
        charWidthsList.add( spaceWidths );
        length++;
      }
      charWidthsList.add( current.getCharWidths() );
      length += current.getCharWidths().length;
      labelBuilder.append( current.getLabel() );
      compareBuilder.append( current.getCompareWord() );
      last = current;
    }
    // length counts all char widths plus one per inserted space, so the copy below fills the array
    // exactly.
    double[] charWidths = new double[length];
    int pos = 0;
    for( double[] widths : charWidthsList ) {
      System.arraycopy( widths, 0, charWidths, pos, widths.length );
      pos += widths.length;
    }

    WordElement merged = new WordElement( labelBuilder.toString(),
        new Rectangle2D.Double( r.getX(), r.getY(), r.getWidth(), r.getHeight() ), charWidths, last.getPageIndex(),
        last.getStyle(), elementId.getDescendant() );
    merged.setWord( compareBuilder.toString(), true );
    return merged;
  }

  private static double getSpaceWidth( @Nonnull WordElement word ) {
    TextStyle style = word.getStyle();
    double spaceWidth = style.getWsWidthScaled();
    double wsWidth = style.getActualSpaceWidth();
    if( !Double.isNaN( wsWidth ) ) {
      // The real space width from the font, scaled by text height, may lower the styled space
      // width but never raise it.
      spaceWidth = Math.min( Math.min( style.getWsWidth(), wsWidth ) * style.getTextHeight(), spaceWidth );
    }
    return spaceWidth;
  }

  /**
   * Find a {@link ElementType#TextWord} element with start offset
   *
   * @param start    first non included element position
   * @param elements elements to scan over
   * @return the next index that is a TextWord, or the size of the list when nothing found
   */
  private static int findNextWordIndex( int start, List<PagedElement> elements ) {
    if( start >= elements.size() ) {
      return elements.size();
    }
    for( int i = start; i < elements.size(); i++ ) {
      PagedElement next = elements.get( i );
      if( next.getType() == ElementType.TextWord ) {
        return i;
      }
    }
    return elements.size();
  }

  /**
   * Find the position after a not joinable element or end of list
   *
   * @param offset   first non included element position
   * @param elements elements to scan over
   * @return the next index that is not joinable, or the size of the array
   */
  private static int findWordRunEnd( int offset, List<PagedElement> elements ) {
    int nextWordIndex = findNextWordIndex( offset, elements );
    if( nextWordIndex >= elements.size() ) {
      return elements.size();
    }
    WordElement lastWord = null;
    for( int i = nextWordIndex; i < elements.size(); i++ ) {
      PagedElement next = elements.get( i );
      if( next.getType() == ElementType.TextWord ) {
        WordElement e2 = (WordElement) next;
        // A run ends at a page change or when the next word is too far away or in a different
        // style.
        if( lastWord != null && ( lastWord.getPageIndex() != e2.getPageIndex() || !areJoinable( lastWord, e2, 6 ) ) ) {
          return i;
        }
        lastWord = e2;
        continue;
      }
      return i;
    }
    return elements.size();
  }

  /**
   * Check that the elements can be joined next to each other.
   *
   * @param e1                    first element
   * @param e2                    second element
   * @param avgCharSpaceThreshold the allowed threshold for the length of the space compared to the width of the surrounding letters
   * @return true if the elements can be joined
   */
  protected static boolean areJoinable( @Nonnull WordElement e1, @Nonnull WordElement e2, float avgCharSpaceThreshold ) {
    if( e1.getRotation() != e2.getRotation() ) {
      return false;
    }
    double[] widths1 = e1.getCharWidths();
    double[] widths2 = e2.getCharWidths();
    if( widths1 == null || widths2 == null ) {
      return false;
    }
    int style1 = e1.getStyle().getStyle();
    List<WordElement.StyledSection> highlightSections = e1.getStyleSections();
    if( highlightSections != null && !highlightSections.isEmpty() ) {
      // use the style of the last style section of the word
      style1 = highlightSections.get( highlightSections.size() - 1 ).getStyle().getStyle();
    }
    // Only the style bits in 0xf0 have to match; the low bits may differ.
    if( ( style1 & 0xf0 ) != ( e2.getStyle().getStyle() & 0xf0 ) ) {
      // the style bits masked by 0xf0 must match
      return false;
    }

    Point2D start1 = e1.getEndPoint();
    // The end point is moved to the start point's y, so the gap is measured along the baseline.
    start1.setLocation( start1.getX(), e1.getStartPoint().getY() );
    Point2D start2 = e2.getStartPoint();

    double spaceWidth1 = e1.getStyle().getWsWidthScaled();
    double spaceWidth2 = e2.getStyle().getWsWidthScaled();
    double spaceWidth = ( spaceWidth1 + spaceWidth2 ) / 2;

    // check that both words are on one line using their text heights
    double hSpace;
    if( e1.getRotation() == 0 ) {
      if( !TextModuleUtils.canJoinToOneLineForCopyText( start1.getY(), e1.getStyle().getTextHeight(), start2.getY(),
          e2.getStyle().getTextHeight() ) ) {
        return false;
      }
      hSpace = start2.getX() - start1.getX();
    }
    else {
      // For rotated text the line is given by the first word's start and end; the perpendicular
      // distance of the second word's start tells if both share a line.
      Point2D start = e1.getStartPoint();
      Line2D line = new Line2D.Double( start, start1 ); // the bottom line
      double verticalDist = line.ptLineDist( start2 );
      if( !TextModuleUtils.canJoinToOneLineForCopyText( 0, e1.getStyle().getTextHeight(), verticalDist, e2.getStyle().getTextHeight() ) ) {
        return false;
      }
      hSpace = start1.distance( start2 );
    }
    // Example: space widths 4 and 6 average 5, so with threshold 6 a gap over 30 prevents the
    // join.
    if( Math.abs( hSpace ) > avgCharSpaceThreshold * spaceWidth ) {
      return false;
    }
    return true;
  }

  /**
   * Sets the type of the group to Replaced if the removed and added words have a uniform style and the same rotation,
   * or if they have matching styles word by word.
   *
   * @param split the group to check
   * @return the same CompareDiffGroup
   */
  private CompareDiffGroup markAsReplaced( CompareDiffGroup split ) {
    if( split.getRemovedElements().size() != 0 && split.getAddedElements().size() != 0 ) {
      if( hasUniformStyle( split.getRemovedElements() ) && hasUniformStyle( split.getAddedElements() ) ) {
        double atRemoval = getFirstRotation( split.getRemovedElements() );
        double rotationAfter = getFirstRotation( split.getAddedElements() );
        // Differing rotations are still accepted as replaced when every word pair has the same
        // font size, font name and rotation.
        if( atRemoval != rotationAfter ) {
          if( hasMatchingStyles( split.getAddedElements(), split.getRemovedElements() ) ) {
            split.setType( DiffGroup.GroupType.Replaced ); // the styles of the words are the same
          }
        }
        else {
          split.setType( DiffGroup.GroupType.Replaced ); // we have the same rotation
        }
      }
      else {
        // the styles are not uniform
        if( hasMatchingStyles( split.getAddedElements(), split.getRemovedElements() ) ) {
          split.setType( DiffGroup.GroupType.Replaced ); // the styles of the words are the same
        }
      }
    }
    return split;
  }

  private double getFirstRotation( @Nonnull List<PagedElement> list ) {
    for( PagedElement element : list ) {
      if( element instanceof WordElement ) {
        return ( (WordElement) element ).getRotation();
      }
    }
    // A list without words gives rotation 0.
    return 0;
  }

  private boolean hasUniformStyle( @Nonnull List<PagedElement> addedElements ) {
    float fontsize = Float.NaN;
    double rotation = Double.NaN;
    FontInfo font = null;
    for( PagedElement element : addedElements ) {
      if( element instanceof WordElement ) {
        WordElement word = (WordElement) element;
        // The first word fixes font size, font and rotation; later words must match font and size
        // exactly and rotation within 0.01.
        if( ( !Float.isNaN( fontsize ) && font != null ) ) {
          if( fontsize == word.getStyle().getFontSize() && font.equals( word.getStyle().getFont() ) ) {
            if( Math.abs( rotation - word.getRotation() ) > 0.01 ) {
              return false;
            }
            continue;
          }
          return false;
        }
        else {
          fontsize = word.getStyle().getFontSize();
          font = word.getStyle().getFont();
          rotation = word.getRotation();
        }
      }
    }
    // we have the same fontsize for all added elements
    return true;
  }

  private boolean hasMatchingStyles( @Nonnull List<PagedElement> addedElements, @Nonnull List<PagedElement> removedElements ) {
    if( addedElements.size() != removedElements.size() ) {
      return false;
    }
    for( int i = 0; i < addedElements.size(); i++ ) {
      PagedElement added = addedElements.get( i );
      PagedElement removed = removedElements.get( i );
      if( added.getType() != ElementType.TextWord || removed.getType() != ElementType.TextWord ) {
        return false;
      }
      WordElement addedWord = (WordElement) added;
      WordElement removedWord = (WordElement) removed;
      if( addedWord.getStyle().getFontSize() != removedWord.getStyle().getFontSize() ) {
        return false;
      }
      if( !addedWord.getStyle().getFont().getFontName().equals( removedWord.getStyle().getFont().getFontName() ) ) {
        return false;
      }
      if( addedWord.getRotation() != removedWord.getRotation() ) {
        return false;
      }
    }
    return true;
  }

  /**
   * Check that the removed and added elements contain the same number of elements of each type, ignoring text
   *
   * @param group a valid Group
   * @return true if there is for each type in the added and removed list the same number of elements
   */
  private boolean hasSameElementTypeCounts( DiffGroup group ) {
    for( ElementType type : ElementType.values() ) {
      // Text and text words are skipped because words are free to be joined or split, while other
      // element types must match one to one.
      if( type == ElementType.Text ) {
        continue;
      }
      if( type == ElementType.TextWord ) {
        continue;
      }
      int removedCount = 0;
      for( PagedElement element : group.getRemovedElements() ) {
        if( element.getType() == type ) {
          removedCount++;
        }
      }
      int addedCount = 0;
      for( PagedElement element : group.getAddedElements() ) {
        if( element.getType() == type ) {
          addedCount++;
        }
      }
      if( removedCount != addedCount ) {
        // found same types that do not match
        return false;
      }
    }
    return true;
  }

  /**
   * A group and the groups that should replace it
   */
  private static class SplitResult {

    private final CompareDiffGroup group;
    private final List<CompareDiffGroup> splitGroups;

    /**
     * Create a new split result
     *
     * @param group       the group which is replaced by the splitGroups
     * @param splitGroups new groups with same bounds
     */
    public SplitResult( CompareDiffGroup group, List<CompareDiffGroup> splitGroups ) {
      this.group = group;
      this.splitGroups = splitGroups;
    }

    @Override
    public String toString() {
      StringBuilder b = new StringBuilder();
      // This reads the first element of each side and the split list, so it needs a result with a
      // non-null group, non-empty sides and non-null splitGroups.
      b.append( "### Splitted Group on page " + group.getRemovedElements().get( 0 ).getPageIndex() + "/" +
          group.getAddedElements().get( 0 ).getPageIndex() + " ###\n" );
      b.append( "From: \n" );
      b.append( group.getRemovedElements().stream().map( PagedElement::getLabel ).collect( Collectors.joining( " " ) ) +
          " -> " + group.getAddedElements().stream().map( PagedElement::getLabel ).collect( Collectors.joining( " " ) ) + "\n" );
      b.append( "To:\n" );
      for( CompareDiffGroup g : splitGroups ) {
        b.append( g.getRemovedElements().stream().map( PagedElement::getLabel ).collect( Collectors.joining( " " ) ) +
            " -> " + g.getAddedElements().stream().map( PagedElement::getLabel ).collect( Collectors.joining( " " ) ) + "\n" );
      }
      return b.toString();
    }

  }

  /**
   * Iterates over the runs of a group in either direction, skipping runs that were already matched.
   */
  private static class ElementRunIterator implements Iterator {
    private int cursor = 0;

    private int endIndex;

    private int startIndex = 0;

    private boolean atStart = true;

    private int step = 1;
    private List<List<PagedElement>> runs;
    private CompareDiffGroup diffGroup;
    private boolean first;

    /**
     * Create a new iterator over the runs of the group
     *
     * @param runs       list of runs, e.g. all elements that are on one line
     * @param diffGroup  the group to use for the bounds
     * @param first      defines us first or second when looking for the bounds of the group
     */
    public ElementRunIterator( List<List<PagedElement>> runs, CompareDiffGroup diffGroup, boolean first ) {
      this.diffGroup = diffGroup;
      this.first = first;
      // Without line splitting the whole side becomes one run, so a side with a single line can
      // still be matched against a multi-line side.
      if( runs == null ) {
        runs = new ArrayList<>();
        List<PagedElement> input = first ? diffGroup.getRemovedElements() : diffGroup.getAddedElements();
        if( input != null ) {
          runs.add( new ArrayList<>( input ) );  // never change the list of elements, so create a copy
        }
      }
      this.runs = runs;
      // endIndex is inclusive; an empty run list gives -1 so hasNext is false immediately.
      endIndex = runs.size() - 1;
    }

    /**
     * @return the last element of the run before the last returned run, or the group's element before the group
     */
    public PagedElement getPrevBoundary() {
      // After next() the cursor has moved one step past the returned run, so cursor - step is that
      // run's index; at index 0 in forward order no run lies before it and the group's own
      // boundary is used.
      if( cursor - step <= 0 ) {
        return first ? diffGroup.getBeforeFirst() : diffGroup.getBeforeSecond();
      }
      // Example: forward, after returning run 2 the cursor is 3 and step 1, so the last element of
      // run 1 is the previous boundary.
      return lastOrNull( runs.get( cursor-step-1 ) );
    }

    /**
     * @return the first element of the run after the last returned run, or the group's element after the group
     */
    public PagedElement getNextBoundary() {
      // cursor - step is the index of the last returned run; when it is the last run, the boundary
      // after the whole group is returned instead of the first element of a following run.
      if( cursor - step >= runs.size() - 1 ) {
        return first ? diffGroup.getAfterFirst() : diffGroup.getAfterSecond();
      }
      // Example: runs of size 3, forward, after returning run 1 the cursor is 2, so run 2 supplies
      // the next boundary.
      return runs.get( cursor-step+1 ).get( 0 );
    }

    @Override
    public boolean hasNext() {
      // Right after construction or reverseDirection there is at least one unmatched run as long
      // as the window between startIndex and endIndex is not empty.
      if( atStart && startIndex <= endIndex ) {
        return true;
      }
      // The window between startIndex and endIndex shrinks from both sides as runs are matched, so
      // the backward pass never returns a run that the forward pass already took.
      return step < 0 ? cursor >= startIndex : cursor <= endIndex;
    }

    public List<PagedElement> nextRun() {
      if( hasNext() ) {
        List<PagedElement> run = runs.get( cursor );
        if( atStart )  {
          atStart = false;
        }
        cursor += step;
        return run;
      }
      return null;
    }

    /**
     * We will not iterate over this again
     */
    public void markRunStart() {
      // Forward matches move the lower bound past the matched run, backward matches move the upper
      // bound below it; together they leave only the unmatched middle runs.
      if( step > 0 ) {
        startIndex = cursor;
      }
      else {
        endIndex = cursor;
      }
    }

    /**
     * Go in the opposite direction
     */
    public void reverseDirection() {
      // Flipping the step and restarting at the current window edge lets splitGroup walk from the
      // end after the forward pass, and flip again to collect the remaining middle runs.
      step = -step;
      if( step > 0 )  {
        cursor = startIndex;
      } else  {
        cursor = endIndex;
      }
      atStart = true;
    }

    @Override
    public Object next() {
      return nextRun();
    }
  }
}
