/*
 * Refines the element pairs that an earlier matching step has already linked and turns their
 * differences into CompareDiffGroup entries. A caller opens a region with startRegion, feeds each
 * matched pair to compareMatched and closes the region with endRegion. compareMatched throws if no
 * region is open. Each pair is sent to a comparator chosen by element type, plus any plugin type
 * filters for that type. Consecutive pairs with equal attribute changes merge into one
 * Modification, and modifications collect in an open group until a perfect match, a change of
 * group type or the end of the region flushes them. Sync groups are inserted on page changes, and
 * optional spacing diffs are emitted between consecutive words.
 */
package com.inet.pdfc.generator.postcompare;

import com.inet.annotations.JsonData;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.TextStyleType;
import com.inet.pdfc.generator.filter.FilterFactory;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.TypeFilterPostComparerFactory;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.MinifiedDrawableElement;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.generator.model.forms.GeomShape;
import com.inet.pdfc.generator.model.text.TextStyle;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.AdditionalBoundsInfo;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.model.TagElement;
import com.inet.pdfc.model.controls.ControlElement;
import com.inet.pdfc.util.CollectionUtils;
import com.inet.pdfc.util.EnumParser;
import com.inet.pdfc.util.Pair;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * This wrapper around all known {@link IPostComparator} used to boil down diffs to the essentials.
 */
public class PostComparer implements Serializable {

  /**
   * Element types that get a detailed comparison. Pairs of any other type only move the sync state
   * forward. The constructor fills this from the compare types, and init adds every type that a
   * plugin type filter accepts.
   */
  private Set<ElementType> compareElementTypes;

  /**
   * Transient fields are not restored by Java deserialization, so init has to run again before
   * compareMatched can dispatch to these comparators.
   */
  private transient TextComparator textComparator;
  private transient ControlComparator controlComparator;
  private transient ShapeComparator shapeComparator;
  private transient ImageComparator imageComparator;
  /**
   * Types already warned about as having no comparator, so each one is logged only once per
   * instance.
   */
  private Set<ElementType> reportedMissingTypes = new HashSet<>();
  private transient AnnotationComparator annotationComparator;
  private transient TagComparator tagComparator;
  /**
   * Maps an element type to the plugin acceptors that compare it. A type appears here only if at
   * least one acceptor declared it.
   */
  private transient HashMap<ElementType, List<TypeFilterPostComparerFactory.TypeFilterAcceptor<?>>> typeFilters;
  /**
   * Output list handed over by startRegion. It is null outside a region, which compareMatched uses
   * to reject calls.
   */
  private List<CompareDiffGroup> diffGroups;

  /**
   * Modifications of the group that is currently open. flushGroup hands this list to a
   * CompareDiffGroup and then replaces it.
   */
  private List<Modification> pendingModifications = new ArrayList<>();
  /**
   * Sorted attribute changes shared by every element in matchedFirstElements and
   * matchedSecondElements. When a pair arrives with a different list, the collected run becomes
   * its own Modification.
   */
  private List<AttributeDifference<?>> attributeChanges;
  private List<PagedElement> matchedFirstElements = new ArrayList<>();
  private List<PagedElement> matchedSecondElements = new ArrayList<>();
  /**
   * A non-null value means a group is open. groupStartFirst and groupStartSecond hold the last
   * pair matched before that group began.
   */
  private DiffGroup.GroupType groupType;
  private PagedElement groupStartFirst;
  private PagedElement groupStartSecond;

  /**
   * Page indices of the last matched pair. A value of -1 means nothing has been matched yet, and
   * addSyncGroup then inserts no sync group.
   */
  private int firstPageIndex = -1;
  private int secondPageIndex = -1;

  private PagedElement lastFirst;
  private PagedElement lastSecond;
  /**
   * True only when the configured text styles contain SPACING (case-insensitive substring check).
   * Enables the word gap comparison in compareMatched.
   */
  private boolean compareSpacing;
  private double textAlignRatio = ((Number)PDFCProperty.TEXT_ALIGN_RATIO.getDefaultValue()).doubleValue();

  public PostComparer(@Nonnull IProfile config) {
    this(config, EnumParser.getConfiguredValues(config, PDFCProperty.COMPARE_TYPES, CompareType.class));
  }

  /**
   * The diffTypes list is changed in place. textonly is read before TEXT can be removed, so the
   * control types below are still compared even when no text styles are configured.
   */
  public PostComparer(IProfile config, List<CompareType> diffTypes) {
    boolean textonly = diffTypes.contains(CompareType.TEXT);
    // With no text styles, TEXT is dropped, so words only take part in syncing. compareSpacing
    // then stays false.
    if (config.getString(PDFCProperty.COMPARE_TEXT_STYLES).isEmpty()) {
      diffTypes.remove(CompareType.TEXT);
    } else {
      compareSpacing = config.getString(PDFCProperty.COMPARE_TEXT_STYLES).toLowerCase().contains(TextStyleType.SPACING.name().toLowerCase());
    }
    if (!config.getBool(PDFCProperty.COMPARE_LINE_STYLES)) {
      diffTypes.remove(CompareType.LINE);
    }
    textAlignRatio = config.getDouble(PDFCProperty.TEXT_ALIGN_RATIO);
    compareElementTypes = CompareType.getElementTypesForCompareTypes(diffTypes);
    if (textonly) {
      // Compare whether fields are equal, too
      compareElementTypes.add(ElementType.ControlText);
      compareElementTypes.add(ElementType.ControlCheckBox);
      compareElementTypes.add(ElementType.ControlSignature);
    }
    if (config.getBool(PDFCProperty.COMPARE_TAGS)) {
      compareElementTypes.add(ElementType.Tag);
    }
    // init runs last so that the element types accepted by plugin filters are added to the set
    // built above.
    init(config);
  }

  /**
   * Recreates all comparators and rebuilds the type filter map from the plugin extensions. Calling
   * it again only re-adds types to compareElementTypes, which as a set ignores duplicates.
   */
  public void init(IProfile config) {
    textComparator = new TextComparator(config);
    shapeComparator = new ShapeComparator(config);
    imageComparator = new ImageComparator(config);
    controlComparator = new ControlComparator();
    annotationComparator = new AnnotationComparator(config);
    tagComparator = new TagComparator(config);
    typeFilters = new HashMap<>();//will be filled in the loop below

    // Extension names of the sort filters that the profile selects.
    Set<String> containingFilterName = FilterFactory.getFilters(config).stream()//
            .map(i -> i.getExtensionName())//
            .collect(Collectors.toSet());

    List<TypeFilterPostComparerFactory> typePostComparators = DynamicExtensionManager.getInstance().get(TypeFilterPostComparerFactory.class);
    for (TypeFilterPostComparerFactory typeFilterFactory : typePostComparators) {
      // For a factory not selected in the profile: if a sort filter factory with that name exists,
      // the filter is merely inactive and its post comparator is skipped. If the lookup throws
      // IllegalStateException, no such sort filter exists and the post comparator is used anyway.
      if (!containingFilterName.contains(typeFilterFactory.getExtensionName())) {
        try {
          ServerPluginManager.getInstance().getSingleInstanceByName(ISortFilterFactory.class, typeFilterFactory.getExtensionName(), false);
          continue;//filter inactive -> skip filter post comparator too
        } catch (IllegalStateException e) {//thrown if factory with given name does not exist
        }
      }
      List<TypeFilterPostComparerFactory.TypeFilterAcceptor<?>> list = typeFilterFactory.getAcceptorList();
      for (TypeFilterPostComparerFactory.TypeFilterAcceptor<?> typeFilter : list) {
        Set<ElementType> types = typeFilter.getAcceptedTypes();
        for (ElementType elementType : types) {
          // The first acceptor found for a type also adds that type to compareElementTypes.
          // Without this, those elements would never reach the default branch of the switch in
          // compareMatched.
          List<TypeFilterPostComparerFactory.TypeFilterAcceptor<?>> acceptedFilters = typeFilters.get(elementType);
          if (acceptedFilters == null) {
            acceptedFilters = new ArrayList<>();
            compareElementTypes.add(elementType);
            typeFilters.put(elementType, acceptedFilters);
          }
          acceptedFilters.add(typeFilter);
        }
      }
    }
  }

  /**
   * Resets the matcher for a new page region (=between two matches)
   * 
   * @param first the last matched element before the region in the first pdf
   * @param last the last matched element before the region in the second pdf
   * @param diffGroups list where to store the group/diff created by the post comparer
   */
  public void startRegion(PagedElement first, PagedElement last, List<CompareDiffGroup> diffGroups) {
    // The given elements become the anchor for sync groups and for the start of the first group. A
    // null element gives page index -1.
    this.lastFirst = first;
    this.lastSecond = last;
    this.firstPageIndex = first != null ? first.getPageIndex() : -1;
    this.secondPageIndex = last != null ? last.getPageIndex() : -1;
    this.diffGroups = diffGroups;
  }

  /**
   * Ends the current region: flushes pending changes and the pending group and resets the region state.
   */
  public void endRegion(PagedElement first, PagedElement last) {
    // flushChanges has to run before flushGroup, otherwise the last run of changes would be left
    // out of the closing group. Clearing the last words stops spacing from being compared across
    // regions. lastFirst and lastSecond are kept, though.
    if (attributeChanges != null) {
      flushChanges();
    }
    if (groupType != null) {
      flushGroup(first, last);
    }

    this.diffGroups = null;
    lastWordFirst = null;
    lastWordSecond = null;
  }

  /**
   * hasSpace decides whether two gaps differ, so a linebreak and a space never produce a diff.
   * breaksLine only selects the message key.
   */
  private enum SpaceKind {
    none(false, false), space(true, false), linebreak(true, true);

    private boolean hasSpace;
    private boolean breaksLine;

    SpaceKind(boolean hasSpace, boolean breaksLine) {
      this.hasSpace = hasSpace;
      this.breaksLine = breaksLine;
    }
  }

  private WordElement lastWordFirst;
  private WordElement lastWordSecond;

  /**
   * Classifies the gap between two consecutive words. Different line → linebreak. Otherwise the
   * gap is a space if it exceeds 4/5 of the larger whitespace width; a non-positive width falls
   * back to the word height. Example: widths 5 and 3 give a threshold of 4.0, so a gap of 4.5 is a
   * space and a gap of 3.9 is none.
   */
  private SpaceKind spacingBetween(WordElement word1, WordElement word2) {
    Point2D end = word1.getEndPoint();
    Point2D start = word2.getStartPoint();
    // An exact Y difference is only a quick filter. isSameLine still treats small baseline shifts,
    // such as superscripts, as the same line.
    if (end.getY() != start.getY() && !isSameLine(word1, word2)) {
      return SpaceKind.linebreak;
    }
    TextStyle style1 = word1.getStyle();
    double w1 = style1.getWsWidthScaled();
    if (w1 <= 0) {
      w1 = Math.abs(word1.getBounds().getHeight());
    }
    TextStyle style2 = word2.getStyle();
    double w2 = style2.getWsWidthScaled();
    if (w2 <= 0) {
      w2 = Math.abs(word2.getBounds().getHeight());
    }
    // When only one of the two fonts defines whitespace, its width is used for both words so that
    // the threshold does not depend on a guessed width.
    if (w1 != w2 && style1.getFont().hasWhiteSpace() != style2.getFont().hasWhiteSpace()) {
      if (style1.getFont().hasWhiteSpace()) {
        w2 = w1;
      } else {
        w1 = w2;
      }
    }

    double isSpaceror = Math.max(w1, w2) * (4d / 5d);

    return horizontalGap(word1, word2) > isSpaceror ? SpaceKind.space : SpaceKind.none;
  }

  /**
   * Words whose rotations differ by more than 0.05 are on different lines. Otherwise the tolerance
   * is textAlignRatio times the smaller text height. Example: a ratio of 0.5 with heights 10 and
   * 12 allows a vertical offset below 5.
   */
  private boolean isSameLine(WordElement word1, WordElement word2) {
    if (Math.abs(word1.getRotation() - word2.getRotation()) > 0.05) {
      return false;
    } else {
      double textHeight = Math.min(word1.getStyle().getTextHeight(), word2.getStyle().getTextHeight());
      double yOffset = textAlignRatio * textHeight;

      //compute distance of vertical line, but also consider rotation
      Point2D e1 = word1.getStartPointX();
      Point2D e2 = word2.getStartPointX();

      if (word1.getRotation() == 0.0) {
        return Math.abs(e1.getY() - e2.getY()) < yOffset;
      }
      // The rotation is used as a slope. The expression is the distance of the second start point
      // from the line through the first start point in that direction, not just the Y difference.
      double angle = Math.atan(word1.getRotation());
      return Math.abs(Math.sin(angle) * (e2.getX() - e1.getX()) + Math.cos(angle) * (e1.getY() - e2.getY())) < yOffset;
    }
  }

  /**
   * For unrotated words, returns the gap from the end of word1 to the start of word2. If word2
   * lies wholly to the left, the words are swapped. Overlapping words give 0. For rotated words,
   * start points closer than word1's total character width count as overlapping and give 0.
   */
  private double horizontalGap(WordElement word1, WordElement word2) {
    if (word1.getRotation() == 0.0) {
      double end = word1.getEndPoint().getX();
      double start = word2.getStartPoint().getX();
      if (start >= end) {
        return start - end;
      } else if (word2.getEndPoint().getX() < word1.getStartPoint().getX()) {
        return horizontalGap(word2, word1);
      }
    } else {
      if (word1.getStartPointX().distance(word2.getStartPointX()) < Arrays.stream(word1.getCharWidths()).sum()) {
        return 0;
      }
      return word1.getEndPoint().distance(word2.getStartPointX());
    }
    return 0;
  }

  /**
   * Builds a synthetic word that marks a space so it can be highlighted. Across a line break it
   * uses a 5-unit box after word1 and a second 5-unit box before word2, attached as additional
   * bounds. On one line a single box spans the gap. Its ID derives from word1's ID.
   */
  private WordElement createSpacer(WordElement word1, WordElement word2) {
    Point2D end = word1.getEndPoint();
    Point2D start = word2.getStartPoint();
    double height = word1.getStyle().getTextHeight();
    if (end.getY() != start.getY()) {
      Rectangle2D.Double box1 = new Rectangle2D.Double(end.getX(), end.getY(), 5, -height);
      Rectangle2D.Double box2 = new Rectangle2D.Double(start.getX() - 5, start.getY(), 5, -height);
      // spacer across a line break: one box after the first word, an additional box before the second word
      WordElement x = new WordElement("  ", box1, new double[] { box2.getWidth(), 5 }, word1.getPageIndex(), word1.getStyle(), word1.getElementID().getDescendant());
      x.setAdditionalBounds(new AdditionalBoundsInfo(box2, 1));
      return x;
    } else {
      Rectangle2D.Double box = new Rectangle2D.Double(end.getX(), end.getY(), start.getX() - end.getX(), -height);
      return new WordElement(" ", box, new double[] { box.getWidth() }, word1.getPageIndex(), word1.getStyle(), word1.getElementID().getDescendant());
    }
  }

  /**
   * Reports that two elements at the same position have been linked up.
   * Compares the given elements and adds the outcome to be processed.
   */
  public void compareMatched(PagedElement first, PagedElement second) {
    if (diffGroups == null) {
      throw new IllegalStateException("Cannot compared matched elements! Comparator is not in a matched region!");
    }
    // Pairs of different types are logged and dropped without touching any state, so neither a
    // sync group nor the last pair changes.
    if (first.getType() != second.getType()) {
      PDFCCore.LOGGER_COMPARE.error("compareElements called for inconsistent elements: " + first + " <-> " + second);
      return;
    }

    // A type that is not compared still moves the page and last-element state forward, so later
    // sync groups and group starts stay correct.
    if (!compareElementTypes.contains(first.getType())) {
      addSyncGroup(first, second);
      lastFirst = first;
      lastSecond = second;
      firstPageIndex = first.getPageIndex();
      secondPageIndex = second.getPageIndex();
      if (first instanceof WordElement) {
        lastWordFirst = (WordElement)first;
        lastWordSecond = (WordElement)second;
      }
      return;
    }
    List<Pair<PagedElement, PagedElement>> splitPairs;
    // When the text comparator splits a word pair into sub-pairs, each sub-pair goes through this
    // method recursively. The recursive calls handle all state updates, so the original pair is
    // not processed any further.
    if (first.getType() == ElementType.TextWord //
            && (splitPairs = textComparator.splitIntoPairs((WordElement)first, (WordElement)second)) != null) {
      for (Pair<PagedElement, PagedElement> pair : splitPairs) {
        compareMatched(pair.get(true), pair.get(false));
      }
      return;

    } else if (compareSpacing && lastWordFirst != null && lastWordFirst.getAdditionalBounds() == null //
            && lastWordSecond != null && lastWordSecond.getAdditionalBounds() == null//
            && first instanceof WordElement && ((WordElement)first).getAdditionalBounds() == null //
            && ((WordElement)second).getAdditionalBounds() == null) {
      SpaceKind spaceFirst = spacingBetween(lastWordFirst, (WordElement)first);
      SpaceKind spaceSecond = spacingBetween(lastWordSecond, (WordElement)second);
      // A gap is reported only when exactly one document has whitespace there. It is added at once
      // as its own Modified group, ahead of any differences of the current word.
      if (spaceFirst.hasSpace != spaceSecond.hasSpace) {
        List<PagedElement> added = new ArrayList<>();
        List<PagedElement> removed = new ArrayList<>();
        List<AttributeDifference<?>> diffs = new ArrayList<>();
        if (spaceFirst.hasSpace) {
          added.add(createSpacer(lastWordFirst, (WordElement)first));
          diffs.add(SpacingDiff.createSpacingDiff(false, spaceFirst));
        } else {
          removed.add(createSpacer(lastWordSecond, (WordElement)second));
          diffs.add(SpacingDiff.createSpacingDiff(true, spaceSecond));
        }
        Modification modi = new Modification(DiffGroup.GroupType.Modified, added, removed, diffs);
        CompareDiffGroup group = new CompareDiffGroup(CollectionUtils.toList(modi), lastWordFirst, lastWordSecond, (WordElement)first, (WordElement)second, DiffGroup.GroupType.Modified);
        diffGroups.add(group);
      }
    }
    List<IPostComparator.PostCompareResult> diffs = new ArrayList<>();
    // A type without a built-in comparator and without type filters logs a single warning and
    // returns early. Such pairs then create no sync group and do not update the last elements.
    switch (first.getType()) {
      case TextWord:
        diffs.add(textComparator.compareWords((WordElement)first, (WordElement)second, false));
        break;
      case Line:
      case LineHorizontal:
      case LineVertical:
      case Curve:
        diffs.add(shapeComparator.compareShapes((GeomShape)first, (GeomShape)second, false));
        break;
      case Image:
        diffs.add(imageComparator.compareElements((ImageElement)first, (ImageElement)second, false));
        break;
      case ControlCheckBox:
      case ControlSignature:
      case ControlText:
        diffs.add(controlComparator.compareControls((ControlElement)first, (ControlElement)second, false));
        break;
      case Annotation:
        diffs.add(annotationComparator.compareAnnotations((AnnotationElement)first, (AnnotationElement)second, false));
        break;
      case Tag:
        diffs.add(tagComparator.compareTags((TagElement)first, (TagElement)second, false));
        break;
      default:
        if (typeFilters.containsKey(first.getType())) {
          break;//no default log entry
        }
        if (!reportedMissingTypes.contains(first.getType())) {
          PDFCCore.LOGGER_COMPARE.warn("Missing PostComparator for " + first.getType());
          reportedMissingTypes.add(first.getType());
        }
        return;
    }
    // Plugin results are appended after the built-in result. Null results, for example from a
    // comparator reporting no difference, are removed so that only real results count.
    diffs.addAll(runTypeFilters(typeFilters.get(first.getType()), first, second));
    diffs.removeAll(Collections.singleton(null));
    // A result that has only instant diffs or empty changes leaves the open group as it is. Only
    // an empty result list counts as a perfect match that closes the group.
    if (diffs.size() > 0) {
      for (IPostComparator.PostCompareResult pR : diffs) {
        if (pR.hasInstantDiffs()) {
          List<CompareDiffGroup> newDiffGroups = pR.getInstantDiffs();
          if (newDiffGroups != null) {
            diffGroups.addAll(newDiffGroups);
          }
        }
        List<AttributeDifference<?>> diffsFromPr = pR.getChanges();
        if (diffsFromPr != null && !diffsFromPr.isEmpty()) {
          // Sorting makes the equals check below independent of the order in which the comparators
          // listed their changes.
          Collections.sort(diffsFromPr);
          // A result of a different group type closes the current group at this pair and opens a
          // new one with the new type.
          if (groupType != null && groupType != pR.getType()) {
            flushChanges();
            // we reset the group type for pending flush, to start a new group for the changes to come
            flushGroup(first, second);
          }
          // we have differences -> unperfect match
          // Then check if the attribute changes have changed from within the same group
          if (attributeChanges != null && !attributeChanges.equals(diffsFromPr)) {
            // so changes are different -> we start a new modification to group to until now
            flushChanges();
          }

          attributeChanges = diffsFromPr;

          // we may have a second post comparator with no attribute changes -> we skip that
          if (attributeChanges != null && attributeChanges.isEmpty()) {
            attributeChanges = null;
          }
          // The group starts after the last pair processed before the first differing pair, which
          // becomes the before side of the group.
          if (groupType == null) {
            groupStartFirst = lastFirst;
            groupStartSecond = lastSecond;
            // we need to remember the group type of the initial group start for group flush at the end
            groupType = pR.getType();
          }
          matchedFirstElements.add(first);
          matchedSecondElements.add(second);
        }
      }
    } else {
      // we have a perfect match -> flush possibly pending changes (to past) and the group with no
      // changes -> we will group the group flush later with the group start
      flushChanges();
      flushGroup(first, second);
    }

    // Runs after the diff handling, so a sync group follows any group that was just flushed at
    // this pair.
    addSyncGroup(first, second);

    lastFirst = first;
    lastSecond = second;
    firstPageIndex = first.getPageIndex();
    secondPageIndex = second.getPageIndex();
    if (first instanceof WordElement) {
      lastWordFirst = (WordElement)first;
      lastWordSecond = (WordElement)second;
    }
  }

  @Nonnull
  private List<IPostComparator.PostCompareResult> runTypeFilters(List<TypeFilterPostComparerFactory.TypeFilterAcceptor<?>> typeFilters, PagedElement first, PagedElement second) throws IllegalArgumentException {
    List<IPostComparator.PostCompareResult> buf = new ArrayList<>();
    if (typeFilters != null) {
      for (TypeFilterPostComparerFactory.TypeFilterAcceptor<?> singleTypeFilter : typeFilters) {
        if (!singleTypeFilter.getAcceptedTypes().contains(first.getType())) {
          throw new IllegalArgumentException(//
                  "The type of the filter '" + singleTypeFilter.getClass().getName() + "' does not match the type of the element.");
        }
        IPostComparator.PostCompareResult r = singleTypeFilter.compareElements(first, second, false);
        if (r != null) {
          buf.add(r);
        }
      }
    }
    return buf;
  }

  /**
   * If the page of the given elements differs from the page of the last matched elements, inserts a sync group
   * between the last matched elements and the given elements.
   */
  private void addSyncGroup(PagedElement first, PagedElement second) {
    if (firstPageIndex > -1 && (firstPageIndex != first.getPageIndex() || secondPageIndex != second.getPageIndex())//
            && lastFirst != null && lastSecond != null) {
      if (diffGroups.size() > 0 && lastFirst.getPageIndex() < first.getPageIndex() && lastSecond.getPageIndex() != second.getPageIndex()) {
        CompareDiffGroup end = diffGroups.get((diffGroups.size() - 1));
        if ((end.getType() == DiffGroup.GroupType.AddedOrRemoved || end.getType() == DiffGroup.GroupType.Replaced) //
                && end.getAfterFirst() == first && end.getAfterSecond() == second) {
          // select the boundary point in order to create a region for the 'after first/second' of addedOrRemoved group
          List<PagedElement> removed = end.getRemovedElements();
          List<PagedElement> added = end.getAddedElements();
          PagedElement beforeFirst = end.getBeforeFirst();
          PagedElement beforeSecond = end.getBeforeSecond();
          //determine last element before/on first and second page
          PagedElement lastf = pickBoundaryElement(beforeFirst, removed);
          PagedElement lasts = pickBoundaryElement(beforeSecond, added);
          //use the lower element of the last elements on both pages - may be null
          PagedElement boundary = pickLowerElement(lastf, lasts);

          if (boundary != null) {
            Rectangle2D bounds = boundary.getBounds();
            // Example: boundary bounds x=100, y=50, w=20, h=10 give x=121, y=50, w=20, h=10, on
            // the page of the group's before element.
            Rectangle2D offbounds = new Rectangle2D.Float(//
                    (float)(bounds.getX() + bounds.getWidth() + 1), (float)bounds.getY(), (float)bounds.getWidth(), (float)bounds.getHeight());
            lastFirst = new MinifiedDrawableElement(offbounds, boundary.getType(),//
                    beforeFirst != null ? beforeFirst.getPageIndex() : firstPageIndex,//
                    first instanceof DrawableElement ? ((DrawableElement)first).getElementID().getDescendant() : ElementID.DUMMY);
            lastSecond = new MinifiedDrawableElement(offbounds, boundary.getType(),//
                    beforeSecond != null ? beforeSecond.getPageIndex() : secondPageIndex,//
                    second instanceof DrawableElement ? ((DrawableElement)second).getElementID().getDescendant() : ElementID.DUMMY);

            // let the preceding groups that end at the given elements end at the boundary elements instead
            for (int i = diffGroups.size() - 1; i >= 0; i--) {
              CompareDiffGroup group = diffGroups.get(i);
              PagedElement f = group.getAfterFirst();
              PagedElement s = group.getAfterSecond();
              boolean stop = true;
              if (f == first) {
                f = lastFirst;
                stop = false;
              }
              if (s == second) {
                s = lastSecond;
                stop = false;
              }
              if (stop) {
                break;
              }
              group.setElementsAfterGroup(f, s);
            }
          }
        }
      }

      diffGroups.add(new CompareDiffGroup(new ArrayList<>(), new ArrayList<>(), lastFirst, lastSecond, first, second, DiffGroup.GroupType.Sync));
    }
  }

  /**
   * Returns the fallback if the list is empty. Returns the list's first element if there is no
   * fallback. Otherwise the last listed element on the fallback's page is compared with the
   * fallback and the lower one wins; with none on that page the fallback is returned.
   */
  private PagedElement pickBoundaryElement(PagedElement fallback, List<PagedElement> elements) {
    if (elements == null || elements.size() == 0) {
      return fallback;
    }
    if (fallback == null) {
      return elements.get(0);
    }
    int page = fallback.getPageIndex();
    for (int i = elements.size() - 1; i >= 0; i--) {
      PagedElement lastElement = elements.get(i);
      if (lastElement.getPageIndex() == page) {
        return pickLowerElement(fallback, lastElement);
      }
    }
    return fallback;
  }

  private PagedElement pickLowerElement(PagedElement elem1, PagedElement elem2) {
    // The element with the larger bounds Y wins, and ties go to elem1. A null argument yields the
    // other one.
    return elem2 == null ? elem1 : elem1 == null ? elem2 : (elem1.getBounds().getY() < elem2.getBounds().getY() ? elem2 : elem1);
  }

  /**
   * Adds the pending modifications as a group from the group start to the given elements to diffGroups and resets
   * the group state. Modifications with partial image content differences create their own diff groups instead.
   *
   * @param first Current first
   * @param second Current second
   */
  private void flushGroup(PagedElement first, PagedElement second) {
    // Modifications with partial image content differences are compared again by the image
    // comparator, which adds its own diff groups. They are then removed, so the remaining ones
    // form one group from the group start to the given pair. Only the first affected element on
    // each side is used.
    if (groupType != null) {
      final List<Modification> imageModis = new ArrayList<>();

      for (Modification modi : pendingModifications) {
        boolean isImage = false;
        for (AttributeDifference<?> changes : modi.getAttributeDifferences()) {
          if (changes.getInstanceType() == AttributeDifference.TYPE.IMG_PARTCONTENT) {
            isImage = true;
            break;
          }
        }
        if (isImage) {
          ImageElement modifiedFirst = (ImageElement)modi.getAffectedElements(true).get(0);
          ImageElement modifiedSecond = (ImageElement)modi.getAffectedElements(false).get(0);
          imageComparator.compareElements(modifiedFirst, modifiedSecond, false).createDiffGroups(diffGroups, modifiedFirst, modifiedSecond);
          imageModis.add(modi);
        }
      }
      if (!imageModis.isEmpty()) {
        pendingModifications.removeAll(imageModis);
      }
      if (!pendingModifications.isEmpty()) {
        CompareDiffGroup nextGroup = new CompareDiffGroup(pendingModifications, groupStartFirst, groupStartSecond, first, second, groupType);
        diffGroups.add(nextGroup);
      }
      // A new list is needed because the old one now belongs to the group just added. The group
      // type is cleared even if no group was added.
      pendingModifications = new ArrayList<>();
      groupType = null;
    }
  }

  /**
   * Adds the collected attribute changes of the matched elements as a modification to the pending group.
   */
  private void flushChanges() {
    if (attributeChanges == null || attributeChanges.isEmpty()) {
      return;
    }
    // An AddedOrRemoved group that also has attribute changes on matched elements records them as
    // Replaced. Every other group type is used as it is.
    if (groupType == DiffGroup.GroupType.AddedOrRemoved
            && (!attributeChanges.isEmpty())) {
      pendingModifications.add(new Modification(DiffGroup.GroupType.Replaced, matchedFirstElements, matchedSecondElements, attributeChanges));
    } else {
      pendingModifications.add(new Modification(groupType, matchedFirstElements, matchedSecondElements, attributeChanges));
    }
    // Fresh lists, because the Modification keeps references to the old ones.
    matchedFirstElements = new ArrayList<>();
    matchedSecondElements = new ArrayList<>();
    attributeChanges = null;
  }

  /**
   * A spacing Diff Message.
   */
  @JsonData
  private static class SpacingDiff extends AttributeDifference<String> {

    /**
     * Builds the message key from two parts. Example: a linebreak with firstMissing true gives
     * "PostDiff.linebreak.added", and a space with false gives "PostDiff.space.removed".
     */
    private static SpacingDiff createSpacingDiff(boolean firstMissing, SpaceKind spaceKind) {
      return new SpacingDiff("PostDiff." + (spaceKind.breaksLine ? "linebreak" : "space") + "." + (firstMissing ? "added" : "removed"));
    }

    /**
     * Creates a new instance.
     *
     * @param messageKey the message key
     */
    private SpacingDiff(String messageKey) {
      // No attribute values are stored. The message key alone describes the spacing change.
      super(TYPE.SPACING, null, null, messageKey);
    }
  }
}
