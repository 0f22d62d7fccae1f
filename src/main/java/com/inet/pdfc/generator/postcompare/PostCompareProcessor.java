/*
 * Walks the matched element pairs of two documents, region by region, and turns their attribute
 * differences into diff groups. A caller opens a region with setMatchedRegion, passes each matched
 * pair in order to compareElements, and closes the region with endRegion; compareElements throws
 * when no region is open. Each pair goes to a built-in comparator chosen by its element type and
 * to any filter acceptors registered for that type. Consecutive pairs with equal sorted change
 * lists are merged into one Modification, and Modifications of the same result type collect into
 * one group. That group is flushed into the caller's diffGroups list when the result type changes,
 * when an identical pair arrives, or when the region ends, and Sync groups are inserted wherever
 * either side moves to another page.
 */
package com.inet.pdfc.generator.postcompare;

import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.TextStyleType;
import com.inet.pdfc.generator.filter.FilterFactory;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.TypeFilterPostComparerFactory;
import com.inet.pdfc.generator.filter.spaces.WhitespaceDetectionFilter;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.MinifiedDrawableElement;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.generator.model.forms.GeomShape;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.model.TagElement;
import com.inet.pdfc.model.controls.ControlElement;
import com.inet.pdfc.util.EnumParser;
import com.inet.pdfc.util.Pair;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Compares matched element pairs and collects the resulting {@link Modification}s and diff groups.
 */
public class PostCompareProcessor implements Serializable {

  /**
   * Element types that get compared; pairs of any other type are only tracked for page syncing.
   * Filled from the profile's compare types and extended by init with every type a filter acceptor
   * handles.
   */
  private Set<ElementType> compareElementTypes;
  /**
   * Types already warned about as lacking a comparator, so the warning is logged only once per
   * type for each instance.
   */
  private Set<ElementType> missingComparatorTypes = new HashSet<>();

  /**
   * The comparators are transient, so after deserialization they stay null until init runs again.
   */
  private transient WordPostComparator wordComparator;
  private transient ShapeDiffComparator geomComparator;
  private transient ImageComparator imageComparator;
  private transient ControlElementComparator controlComparator;
  private transient AnnotationComparator annotationComparator;
  private transient TagComparator tagComparator;

  /**
   * Maps each element type to the filter acceptors that handle it, in registration order; rebuilt
   * on every init call.
   */
  private transient HashMap<ElementType, List<TypeFilterPostComparerFactory.TypeFilterAcceptor<?>>> acceptorsByType;

  /**
   * Output list of the current region, supplied by the caller; it is null outside a region, and
   * compareElements uses that as its guard.
   */
  private List<CompareDiffGroup> diffGroups;
  /**
   * Modifications of the group being built; flushGroup replaces it with a new list.
   */
  private List<Modification> modifications = new ArrayList<>();
  /**
   * Sorted change list of the Modification being built, or null if none is pending; each following
   * pair with an equal list joins that Modification.
   */
  private List<AttributeDifference<?>> currentChanges;
  /**
   * Pairs covered by the pending Modification; they are replaced by fresh lists on each flush, so
   * later pairs never land in a Modification that was already recorded.
   */
  private List<PagedElement> pendingFirstElements = new ArrayList<>();
  private List<PagedElement> pendingSecondElements = new ArrayList<>();
  /**
   * Result type of the open group, or null when no group is open.
   */
  private DiffGroup.GroupType currentGroupType;
  /**
   * The pair just before the first changed pair of the open group; it serves as the group's start
   * anchors.
   */
  private PagedElement groupStartFirst, groupStartSecond;
  /**
   * Page indexes of the previous pair, or -1 before any pair is known; a change on either side
   * triggers a Sync group.
   */
  private int lastPageIndexFirst = -1, lastPageIndexSecond = -1;
  /**
   * Previous pair, used as the start anchor for new groups and Sync groups; addSyncGroup may
   * replace it with synthetic anchors.
   */
  private PagedElement lastFirst, lastSecond;
  /**
   * Previous word pair for whitespace detection; endRegion clears it, so spacing is never compared
   * across regions.
   */
  private WordElement lastWordFirst, lastWordSecond;

  /**
   * True when the configured text styles contain the spacing style, matched case-insensitively.
   */
  private boolean spacingStyle;
  private double textAlignRatio = PDFCProperty.TEXT_ALIGN_RATIO.getDefaultValue().doubleValue();

  @Nonnull
  private WhitespaceDetectionFilter whitespaceFilter;

  /**
   * Create a new PostCompareProcessor instance using the specified IProfile object.
   *
   * @param profile The IProfile object used to configure the post-comparator.
   */
  public PostCompareProcessor( @Nonnull IProfile profile ) {
    this( profile, EnumParser.getConfiguredValues( profile, PDFCProperty.COMPARE_TYPES, CompareType.class ) );
  }

  /**
   * Create a new PostCompareProcessor instance using the specified IProfile object and list of CompareType objects.
   *
   * @param profile The IProfile object used to configure the post-comparator.
   * @param compareTypes The list of CompareType objects specifying the types of comparisons to be performed.
   */
  public PostCompareProcessor( IProfile profile, List<CompareType> compareTypes ) {
    // Read before TEXT may be removed, so form controls are still compared when the text style
    // setting is empty and only word comparison is dropped.
    boolean compareText = compareTypes.contains( CompareType.TEXT );
    // An empty text style setting turns off word comparison by removing TEXT from the list that
    // was passed in.
    if( profile.getString( PDFCProperty.COMPARE_TEXT_STYLES ).isEmpty() ) {
      compareTypes.remove( CompareType.TEXT );
    } else {
      spacingStyle = profile.getString( PDFCProperty.COMPARE_TEXT_STYLES ).toLowerCase().contains( TextStyleType.SPACING.name().toLowerCase() );
    }
    if( !profile.getBool( PDFCProperty.COMPARE_LINE_STYLES ) ) {
      compareTypes.remove( CompareType.LINE );
    }
    textAlignRatio = profile.getDouble( PDFCProperty.TEXT_ALIGN_RATIO );
    compareElementTypes = CompareType.getElementTypesForCompareTypes( compareTypes );
    // form controls are compared whenever text is compared
    if( compareText ) {
      compareElementTypes.add( ElementType.ControlText );
      compareElementTypes.add( ElementType.ControlCheckBox );
      compareElementTypes.add( ElementType.ControlSignature );
    }
    if( profile.getBool( PDFCProperty.COMPARE_TAGS ) ) {
      compareElementTypes.add( ElementType.Tag );
    }
    init( profile );
  }

  /**
   * Performs generic setup for all comparators.
   *
   * @param config configuration information
   */
  public void init( IProfile config ) {
    wordComparator = new WordPostComparator( config );
    geomComparator = new ShapeDiffComparator( config );
    imageComparator = new ImageComparator( config );
    controlComparator = new ControlElementComparator();
    annotationComparator = new AnnotationComparator( config );
    tagComparator = new TagComparator( config );
    whitespaceFilter = new WhitespaceDetectionFilter();
    whitespaceFilter.setProfile( config );

    // The extensions are read again on every call, and each type an acceptor accepts is added to
    // compareElementTypes.
    acceptorsByType = new HashMap<>();
    List<ISortFilter> filters = FilterFactory.getFilters( config );
    Set<String> builtIns = filters.stream().map( ISortFilter::getExtensionName ).collect( Collectors.toSet() );
    for( TypeFilterPostComparerFactory factory : DynamicExtensionManager.getInstance().get( TypeFilterPostComparerFactory.class ) ) {
      // Factories whose name matches an active filter of this profile are always used. For any
      // other factory, a lookup for an ISortFilterFactory with the same name decides: if one is
      // found, the filter is installed but inactive and the factory is skipped; if the lookup
      // throws IllegalStateException, the factory is kept.
      if( !builtIns.contains( factory.getExtensionName() ) ) {
        // skip factories of installed filters that are not active in this profile
        try {
          ServerPluginManager.getInstance().getSingleInstanceByName( ISortFilterFactory.class, factory.getExtensionName(), false );
          continue;
        } catch( IllegalStateException ignored ) {
        }
      }
      for( TypeFilterPostComparerFactory.TypeFilterAcceptor<?> acceptor : factory.getAcceptorList() ) {
        for( ElementType type : acceptor.getAcceptedTypes() ) {
          List<TypeFilterPostComparerFactory.TypeFilterAcceptor<?>> acceptorList = acceptorsByType.get( type );
          // The first acceptor seen for a type also adds that type to compareElementTypes, so
          // filter-only types reach the default branch of compareElements instead of being passed
          // over as not compared.
          if( acceptorList == null ) {
            acceptorList = new ArrayList<>();
            compareElementTypes.add( type );
            acceptorsByType.put( type, acceptorList );
          }
          acceptorList.add( acceptor );
        }
      }
    }
  }

  /**
   * Set new pending element matches.
   *
   * @param firstMatch The first matching pair.
   * @param secondMatch The last matching pair.
   * @param diffGroups The list of {@link CompareDiffGroup}s describing the differences covered by this region.
   */
  public void setMatchedRegion( PagedElement firstMatch, PagedElement secondMatch, List<CompareDiffGroup> diffGroups ) {
    // Seeds the previous pair with the region's first match, so the first group and any Sync group
    // start there; a null match leaves the page index at -1, which suppresses Sync groups until a
    // pair has been compared.
    lastFirst = firstMatch;
    lastSecond = secondMatch;
    lastPageIndexFirst = (firstMatch != null) ? firstMatch.getPageIndex() : -1;
    lastPageIndexSecond = (secondMatch != null) ? secondMatch.getPageIndex() : -1;
    this.diffGroups = diffGroups;
  }

  /**
   * Compare the modification currently being compiled with the specified matching elements.
   *
   * @param firstNext The first matching pair.
   * @param secondNext The second matching pair.
   */
  public void endRegion( PagedElement firstNext, PagedElement secondNext ) {
    // The pending Modification is flushed before the group because flushGroup only packs what is
    // already in modifications; the open group then ends at the given next pair.
    if( currentChanges != null ) {
      flushModification();
    }
    if( currentGroupType != null ) {
      flushGroup( firstNext, secondNext );
    }
    // A null diffGroups closes the region, so any later compareElements call throws until
    // setMatchedRegion runs again.
    diffGroups = null;
    lastWordFirst = null;
    lastWordSecond = null;
  }

  /**
   * Compare the specified elements against each other.
   *
   * @param first The first element.
   * @param second The second element.
   */
  public void compareElements( PagedElement first, PagedElement second ) {
    if( diffGroups == null ) {
      throw new IllegalStateException( "Cannot compared matched elements! Comparator is not in a matched region!" );
    }
    // A pair of mismatched types is logged and dropped without updating the previous-pair state.
    if( first.getType() != second.getType() ) {
      PDFCCore.LOGGER_COMPARE.error( "compareElements called for inconsistent elements: " + first + " <-> " + second );
      return;
    }

    // Types that are not compared still count for page syncing and as the previous pair, but they
    // never open or close a group.
    if( !compareElementTypes.contains(first.getType()) ) {
      addSyncGroup( first, second );
      lastFirst = first;
      lastSecond = second;
      lastPageIndexFirst = first.getPageIndex();
      lastPageIndexSecond = second.getPageIndex();
      if( first instanceof WordElement ) {
        lastWordFirst = (WordElement)first;
        lastWordSecond = (WordElement) second;
      }
      return;
    }

    if( first.getType() == ElementType.TextWord ) {
      // words with differing styles are split and compared part by part
      List<Pair<WordElement>> splitElements =
        wordComparator.splitByStyle( (WordElement)first, (WordElement)second );
      // Each style part makes a full pass through this method, including sync and previous-pair
      // updates; the unsplit pair itself is not processed any further.
      if( splitElements != null ) {
        for( Pair<WordElement> pair : splitElements ) {
          compareElements( pair.get( true ), pair.get( false ) );
        }
        return;
      }
    }

    if( spacingStyle ) {
      // Needs both a previous word pair and a current word, so the first word of each region is
      // never checked for spacing.
      if( lastWordFirst != null && lastWordSecond != null && first instanceof WordElement ) {
        CompareDiffGroup whiteSpaceGroup = whitespaceFilter.compareWords( lastWordFirst, (WordElement)first, lastWordSecond, (WordElement)second );
        if( whiteSpaceGroup != null ) {
          diffGroups.add( whiteSpaceGroup );
        }
      }
    }


    // In the default branch, a type with acceptors breaks out so that only runAcceptors produces
    // results; a type without acceptors is skipped after a one-time warning, with no sync group
    // and no previous-pair update.
    List<IPostComparator.PostCompareResult> compareResults = new ArrayList<>();
    switch( first.getType() ) {
      case Image:
        compareResults.add( imageComparator.compareElements( (ImageElement)first, (ImageElement)second, false ) );
        break;
      case ControlText:
      case ControlSignature:
      case ControlCheckBox:
        compareResults.add( controlComparator.compareControls( (ControlElement)first, (ControlElement)second, false ) );
        break;
      case Annotation:
        compareResults.add( annotationComparator.compareAnnotations( (AnnotationElement)first, (AnnotationElement)second, false ) );
        break;
      case Line:
      case LineHorizontal:
      case LineVertical:
      case Curve:
        compareResults.add( geomComparator.compareShapes( (GeomShape)first, (GeomShape)second, false ) );
        break;
      case TextWord:
        compareResults.add( wordComparator.compareWords( (WordElement)first, (WordElement)second, false ) );
        break;
      case Tag:
        compareResults.add( tagComparator.compareTags( (TagElement)first, (TagElement)second, false ) );
        break;
      default:
        // See if the filter can still handle it.
        List<TypeFilterPostComparerFactory.TypeFilterAcceptor<?>> typeFilterAcceptors = acceptorsByType.get( first.getType() );
        if( typeFilterAcceptors != null ) {
          break;
        }
        if( !missingComparatorTypes.contains( first.getType() ) ) {
          PDFCCore.LOGGER_COMPARE.warn( "Missing PostComparator for " + first.getType() );
          missingComparatorTypes.add( first.getType() );
        }
        return;
    }
    // Acceptors also run for types with a built-in comparator and add their results to that
    // comparator's result; null entries are removed next.
    compareResults.addAll( runAcceptors( acceptorsByType.get( first.getType() ), first, second ) );
    compareResults.removeAll( Collections.singleton( null ) );
    // A list with results but no changes leaves the open group and pending Modification untouched;
    // only a pair with no result at all closes them in the else branch.
    if( compareResults.size() > 0 ) {
      for( IPostComparator.PostCompareResult result : compareResults ) {
        if( result.hasInstantDiffs() ) {
          List<CompareDiffGroup> instantDiffs = result.getInstantDiffs();
          if( instantDiffs != null ) {
            diffGroups.addAll( instantDiffs );
          }
        }
        List<AttributeDifference<?>> changes = result.getChanges();
        if( changes != null && !changes.isEmpty() ) {
          Collections.sort( changes );
          // A result of another type closes both the pending Modification and the open group, and
          // that group ends at the current pair.
          if( currentGroupType != null && currentGroupType != result.getType() ) {
            flushModification();
            flushGroup( first, second );
          }
          // Equal sorted change lists extend the pending Modification. For example, word pairs
          // with the changes [font], [font], [color] give one Modification over the first two
          // pairs and start a new one at the third.
          if( currentChanges != null && !currentChanges.equals( changes ) ) {
            flushModification();
          }
          currentChanges = changes;
          if( currentChanges != null && currentChanges.isEmpty() ) {
            currentChanges = null;
          }
          // A new group is anchored at the previous pair rather than the current one, so its range
          // begins just after the last unchanged element.
          if( currentGroupType == null ) {
            groupStartFirst = lastFirst;
            groupStartSecond = lastSecond;
            currentGroupType = result.getType();
          }
          pendingFirstElements.add( first );
          pendingSecondElements.add( second );
        }
      }
    } else {
      // No result means the pair is identical, so the pending Modification is recorded and the
      // open group ends at this pair.
      flushModification();
      flushGroup( first, second );
    }

    // Runs after the comparison, so a group closed above lies before any Sync group for this page
    // change.
    addSyncGroup( first, second );
    lastFirst = first;
    lastSecond = second;
    lastPageIndexFirst = first.getPageIndex();
    lastPageIndexSecond = second.getPageIndex();
    if( first instanceof WordElement ) {
      lastWordFirst = (WordElement)first;
      lastWordSecond = (WordElement)second;
    }
  }

  /**
   * Run acceptors.
   *
   * @return comparison results
   * @throws IllegalArgumentException if an acceptor does not accept the type of the elements
   */
  private @Nonnull List<IPostComparator.PostCompareResult> runAcceptors(
    List<TypeFilterPostComparerFactory.TypeFilterAcceptor<?>> typeFilterAcceptors, PagedElement first, PagedElement second ) throws IllegalArgumentException {
    // A null acceptor list gives an empty result; each acceptor must list the element's type,
    // otherwise an IllegalArgumentException ends the comparison.
    List<IPostComparator.PostCompareResult> result = new ArrayList<>();
    if( typeFilterAcceptors != null ) {
      for( TypeFilterPostComparerFactory.TypeFilterAcceptor accp : typeFilterAcceptors ) {
        if( !accp.getAcceptedTypes().contains( first.getType() ) ) {
          throw new IllegalArgumentException( "The type of the filter '" +
            accp.getClass().getName() + "' does not match the type of the element." );
        }
        IPostComparator.PostCompareResult pcr = accp.compareElements( first, second, false );
        if( pcr != null ) {
          result.add( pcr );
        }
      }
    }
    return result;
  }


  /**
   * Adds a sync group when the compared pair lies on another page than the previous pair.
   *
   * @param first The first element of the pair.
   * @param second The second element of the pair.
   */
  private void addSyncGroup( PagedElement first, PagedElement second ) {
    // A Sync group is added only when a previous pair is known and its page differs from the
    // current pair on at least one side; the group spans from the previous pair to the current
    // one.
    if( lastPageIndexFirst > -1 && (lastPageIndexFirst != first.getPageIndex() || lastPageIndexSecond != second.getPageIndex())
      && lastFirst != null && lastSecond != null ) {
      // if the previous diff is an add/remove or replace group ending at this pair, move the sync anchor behind its elements
      if( diffGroups.size() > 0 && lastFirst.getPageIndex() < first.getPageIndex() && lastSecond.getPageIndex() != second.getPageIndex() ) {
        CompareDiffGroup prevDiffGroup = diffGroups.get( diffGroups.size() - 1 );
        if( prevDiffGroup.getType() == DiffGroup.GroupType.AddedOrRemoved || prevDiffGroup.getType() == DiffGroup.GroupType.Replaced ) {
          if( prevDiffGroup.getAfterFirst() == first && prevDiffGroup.getAfterSecond() == second ) {
            List<PagedElement> removedElements = prevDiffGroup.getRemovedElements();
            List<PagedElement> addedElements = prevDiffGroup.getAddedElements();
            PagedElement addedBefore = prevDiffGroup.getBeforeFirst();
            PagedElement removedBefore = prevDiffGroup.getBeforeSecond();
            // Candidates are taken from the group's before elements and its removed or added
            // lists, and the lower of the two becomes the anchor template.
            PagedElement nearestFirst = pickNearestOnPage( addedBefore, removedElements );
            PagedElement nearestSecond = pickNearestOnPage( removedBefore, addedElements );
            PagedElement nearest = pickBottommost( nearestFirst, nearestSecond );
            if( nearest != null ) {
              Rectangle2D bounds = nearest.getBounds();
              // The anchor sits 1 unit right of the chosen element, with the same Y and size; for
              // example, x=100 and width=20 give x=121.
              float xPos = (float)(bounds.getX() + bounds.getWidth() + 1);
              Rectangle2D.Float newBounds = new Rectangle2D.Float( xPos, (float)bounds.getY(), (float)bounds.getWidth(), (float)bounds.getHeight() );
              // The synthetic anchors take the page of the group's before elements when present,
              // otherwise the previous page index, and the descendant ID of the current element
              // when it is drawable.
              lastFirst = new MinifiedDrawableElement( newBounds, nearest.getType(), addedBefore != null ? addedBefore.getPageIndex() : lastPageIndexFirst, first instanceof DrawableElement ? ((DrawableElement)first).getElementID().getDescendant() : ElementID.DUMMY );
              lastSecond = new MinifiedDrawableElement( newBounds, nearest.getType(), removedBefore != null ? removedBefore.getPageIndex() : lastPageIndexSecond, second instanceof DrawableElement ? ((DrawableElement)second).getElementID().getDescendant() : ElementID.DUMMY );
              // adapt all the groups to not span a sync group
              for( int i = diffGroups.size() - 1; i >= 0; i-- ) {
                CompareDiffGroup group = diffGroups.get( i );
                PagedElement afterFirst = group.getAfterFirst();
                PagedElement afterSecond = group.getAfterSecond();
                // Walks backwards and re-points each group that ends at the current pair to the
                // new anchors; it stops at the first group that ends elsewhere on both sides.
                boolean done = true;
                if( afterFirst == first ) {
                  afterFirst = lastFirst;
                  done = false;
                }
                if( afterSecond == second ) {
                  afterSecond = lastSecond;
                  done = false;
                }
                if( done ) {
                  break;
                }
                group.setElementsAfterGroup( afterFirst, afterSecond );
              }
            }
          }
        }
      }
      // Uses lastFirst and lastSecond, which at this point may be the synthetic anchors built
      // above.
      CompareDiffGroup syncGroup = new CompareDiffGroup( new ArrayList<>(), new ArrayList<>(), lastFirst, lastSecond, first, second, DiffGroup.GroupType.Sync );
      diffGroups.add( syncGroup );
    }
  }

  /**
   * Picks the nearest element on the same page.
   *
   * @return the nearest elementOnPage, or prevElement, if none is found.
   */
  private PagedElement pickNearestOnPage( PagedElement prevElement, List<PagedElement> elementList ) {
    if( elementList == null || elementList.size() == 0 )
      return prevElement;
    if( prevElement == null )
      return elementList.get( 0 );
    // Scans from the end of the list, takes the last element on prevElement's page and returns the
    // lower of the two; for example, prev Y=50 and a match at Y=80 gives the match.
    int page = prevElement.getPageIndex();
    for( int i = elementList.size() - 1; i >= 0; i-- ) {
      PagedElement curFirst = elementList.get( i );
      if( curFirst.getPageIndex() == page ) {
        return pickBottommost( prevElement, curFirst );
      }
    }
    return prevElement;
  }

  /**
   * @return the element with the larger Y coordinate. If the second element is null, the first is returned. If the
   *         first element is null, null is returned.
   */
  private PagedElement pickBottommost( PagedElement prevElement, PagedElement nearestSecond ) {
    if( nearestSecond == null ) {
      return prevElement;
    } else if( prevElement == null ) {
      return prevElement;
    } else {
      // On equal Y, prevElement is kept.
      return (prevElement.getBounds().getY() < nearestSecond.getBounds().getY()) ? nearestSecond : prevElement;
    }
  }

  /**
   * Save the current list of {@link Modification}s as a {@link CompareDiffGroup} with the specified last element
   * pair.
   *
   * @param first The last element in the first PagedElement list covered by this group.
   * @param second The last element in the second PagedElement list covered by this group.
   */
  private void flushGroup( PagedElement first, PagedElement second ) {
    if( currentGroupType != null ) {
      // Modifications with image part-content differences are compared again and emitted as
      // separate diff groups through createDiffGroups, then removed from the group; each one
      // expects its first affected element on both sides to be an image.
      List<Modification> imgModsToRedo = new ArrayList<>();
      for( Modification modification : modifications ) {
        boolean containsImageChanges = false;
        for( AttributeDifference<?> diff : modification.getAttributeDifferences() ) {
          if( diff.getInstanceType() == AttributeDifference.TYPE.IMG_PARTCONTENT ) {
            containsImageChanges = true;
            break;
          }
        }
        if( containsImageChanges ) {
          ImageElement firstImage = (ImageElement)modification.getAffectedElements( true ).get( 0 );
          ImageElement secondImage = (ImageElement)modification.getAffectedElements( false ).get( 0 );

          IPostComparator.PostCompareResult result = (imageComparator.compareElements( firstImage, secondImage, false ));
          result.createDiffGroups( diffGroups, firstImage, secondImage );
          imgModsToRedo.add(modification);
        }
      }
      modifications.removeAll(imgModsToRedo);

      // A group with no modifications left is not added, but its state is still reset below.
      if(!modifications.isEmpty()) {
        CompareDiffGroup group = new CompareDiffGroup( modifications, groupStartFirst, groupStartSecond, first, second, currentGroupType );
        diffGroups.add( group );
      }

      // A fresh list is used instead of clearing the old one, which the added group received.
      modifications = new ArrayList<>();
      currentGroupType = null;
    }
  }

  /**
   * Save the current list of changes as a new {@link Modification} with the range stored in
   * {@link #pendingFirstElements} and {@link #pendingSecondElements}.
   */
  private void flushModification() {
    if( currentChanges != null && !currentChanges.isEmpty() ) {
      // Inside an AddedOrRemoved group, attribute changes are recorded as Replaced; any other
      // group type is recorded as it stands.
      if( currentGroupType == DiffGroup.GroupType.AddedOrRemoved && !currentChanges.isEmpty() ) {
        modifications.add( new Modification( DiffGroup.GroupType.Replaced, pendingFirstElements, pendingSecondElements, currentChanges ) );
      } else {
        modifications.add( new Modification( currentGroupType, pendingFirstElements, pendingSecondElements, currentChanges ) );
      }
      pendingFirstElements = new ArrayList<>();
      pendingSecondElements = new ArrayList<>();
      currentChanges = null;
    }
  }


}
