/*
 * Estimates each text line's typical whitespace width and uses it to find whitespace differences
 * between two compared documents. sortOrFilterPage walks the structural elements of a page through
 * buildBlocks, which splits their words into lines and collects the gaps between neighbouring
 * words. BlockGroup and LineSpacing then cluster these gaps with RattleSort and write the
 * resulting width onto each word via setLineWhiteSpace. compareWords later reads these stored
 * widths and classifies word gaps to report an added or removed space or linebreak, or a changed
 * number of spaces, as a CompareDiffGroup holding a spacer word. setProfile has to run first,
 * because both comparison flags start false; with both false the page pass does nothing and
 * compareWords returns null.
 */
package com.inet.pdfc.generator.filter.spaces;

import com.inet.annotations.JsonData;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.TextStyleType;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.generator.model.text.TextStyle;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.AdditionalBoundsInfo;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.CollectionUtils;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;
import com.inet.pdfc.util.RattleSort;
import com.inet.pdfc.util.Sample;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class WhitespaceDetectionFilter extends SortFilterBase {

  /**
   * Paragraph block rectangles per page index, kept separately for the first and second document;
   * it is filled only when compareSpaceCount is set.
   */
  private BasicHighlightDataImpl highlightData = new BasicHighlightDataImpl("WHITESPACES");

  /**
   * Set from the profile when COMPARE_TEXT_STYLES names SPACING; it enables the space or no-space
   * check at the start of compareWords.
   */
  private boolean compareSpacing;

  /**
   * Set when COMPARE_TEXT_STYLES names SPACE_COUNT; it enables the per-line whitespace estimation
   * in sortOrFilterPage and the space-count branch of compareWords.
   */
  private boolean compareSpaceCount;

  /**
   * Creates a new instance
   */
  public WhitespaceDetectionFilter() {
    super("WHITESPACES");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull List<@Nonnull DrawableElement> sortOrFilterPage(int index, @Nonnull List<@Nonnull DrawableElement> page,
                                                                  boolean source,
                                                                  @Nullable List<CompareDiffGroup> groups) {
    // Without space-count comparison the page is returned as given and no line whitespace is
    // estimated.
    if (!compareSpaceCount) {
      return page;
    }
    // The grouped paragraphs are used only for highlights and spacing estimation; the method
    // always returns the original page list untouched.
    List<DrawableElement> paragraphs = new ParagraphFilter().groupParagraphs(page, false);
    // The source flag selects the first document's highlight map, otherwise the second's.
    HashMap<Integer, List<HighlightData.Highlight>> highlights = source ? highlightData.getFirst() : highlightData.getSecond();
    for(DrawableElement para : paragraphs) {
      if (!para.getType().isStructuralType()) {
        continue;
      }
      List<HighlightData.Highlight> paraHighlights =
              highlights.computeIfAbsent(index, integer -> new ArrayList<>());
      paraHighlights.add(new HighlightData.Highlight(para.getNormBounds().getBounds(), "Block",
              HighlightData.Highlight.Appearance.RECTANGLE, Color.RED));
      // The returned BlockGroup is discarded; what matters is the side effect of computeSpacing
      // writing lineWhiteSpace onto the words.
      buildBlocks((StructureElement)para, null);
    }
    // A second pass over the page's own structural elements estimates spacing again, so words
    // reached by both passes can have their value overwritten here.
    for(DrawableElement para : page) {
      if (!para.getType().isStructuralType()) {
        continue;
      }
      buildBlocks((StructureElement)para, null);
    }
    return page;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ISortFilter setProfile(IProfile profile) {
    // Only a non-empty setting changes the flags; an empty one keeps the previous values. The
    // match is a case-insensitive substring test, so a value listing both SPACING and SPACE_COUNT
    // sets both flags.
    if (!profile.getString(PDFCProperty.COMPARE_TEXT_STYLES).isEmpty()) {
      compareSpacing = profile.getString(PDFCProperty.COMPARE_TEXT_STYLES).toLowerCase().contains(TextStyleType.SPACING.name().toLowerCase());
      compareSpaceCount = profile.getString(PDFCProperty.COMPARE_TEXT_STYLES).toLowerCase().contains(TextStyleType.SPACE_COUNT.name().toLowerCase());
    }
    return this;
  }

  /**
   * Recursively splits the words under a structural element into LineSpacing entries. A new line
   * starts when a word is not on the previous word's line, or when the word itself continues onto
   * a following line. Lines of TextLine children are merged into this group. Other structural
   * children are processed only for their own spacing side effects.
   */
  private @Nonnull BlockGroup buildBlocks(@Nonnull StructureElement line, @Nullable Rectangle2D blockBounds) {
    BlockGroup group = new BlockGroup(blockBounds);
    LineSpacing currentLine = group.addLine();
    for(DrawableElement element : line.getChildren()) {
      if (element.getType().isStructuralType()) {
        // The child gets this element's bounds as its block bounds, so its line alignment is
        // measured against the parent.
        BlockGroup childBlocks = buildBlocks((StructureElement)element, line.getBounds());
        if (element.getType() == ElementType.TextLine) {
          group.lines.addAll(childBlocks.lines);
        }
      } else if (element.getType() == ElementType.TextWord) {
        WordElement word = (WordElement)element;
        if (currentLine.words.isEmpty()) {
          currentLine.words.add(word);
        } else {
          WordElement lastWord = currentLine.words.getLast();
          boolean sameLine = isSameLine(lastWord, word);
          // True when the word's last continuation box reaches below its main bounds, meaning the
          // word wraps. The next word then goes into a fresh LineSpacing even though isSameLine
          // may hold.
          boolean lineBreak = word.getAdditionalBounds() != null && LocationUtils.getMaxY(word.getAdditionalBounds().get(word.getAdditionalBounds().size() - 1).getBounds()) > LocationUtils.getMaxY(word.getBounds());
          if (sameLine) {
            double gapSize = gapWidth(lastWord, word);
            // Gaps smaller than half the narrower whitespace width are not recorded. For example,
            // with widths 4 and 3 the threshold is 1.5, so a gap of 1.2 is skipped.
            if (gapSize >= Math.min(word.getStyle().getWsWidthScaled(), lastWord.getStyle().getWsWidthScaled()) / 2.0) {
              currentLine.gaps.add(new GapPair(lastWord, word, gapSize));
            }
          }
          if (!sameLine || lineBreak) {
            currentLine = group.addLine();
          }
          currentLine.words.add(word);
        }
      }
    }
    // If we did not find a subdivision the elements has the same bounds and we can use its own bounds
    if (blockBounds == null || group.lines.size() > 1) {
      group.bounds = line.getBounds();
      group.computeSpacing();
    }
    return group;
  }

  /**
   * Lines of one block, together with the bounds that LineSpacing uses for its alignment check.
   */
  private static class BlockGroup {
    @Nonnull
    private List<LineSpacing> lines = new ArrayList<>();
    @Nullable
    private Rectangle2D bounds;
    public BlockGroup(@Nullable Rectangle2D blockBounds) {
      this.bounds = blockBounds;
    }
    public @Nonnull LineSpacing addLine() {
      LineSpacing lineSpacing = new LineSpacing();
      lines.add(lineSpacing);
      return lineSpacing;
    }

    public void computeSpacing() {
      if (lines.isEmpty()) {
        return;
      }
      // Only the last entry is checked for being empty. It is empty when no word followed the last
      // addLine call; earlier empty lines stay and are skipped later because they have no gaps.
      if (lines.get(lines.size() - 1).words.isEmpty()) {
        lines.remove(lines.size() - 1);
      }
      // One sorter is shared by all lines and groups gaps by their distance.
      RattleSort<GapPair> sorter = new RattleSort<>(GapPair::doubleValue);
      lines.forEach(l -> l.estimateSpacing(sorter, this));
      // Spacing is written only if at least one line has more than two words and no mixed spacing.
      // Otherwise the words keep whatever lineWhiteSpace they already had.
      boolean noBlockSpacing = lines.stream().filter(l -> l.mixedSpacing || l.words.size() <= 2).count() == lines.size();
      if (!noBlockSpacing) {
        lines.forEach(l -> l.applySpacing());
      }
    }
  }

  /**
   * Words of one visual line in reading order, and the recorded gaps between neighbouring words on
   * that line.
   */
  private static class LineSpacing {
    @Nonnull
    private LinkedList<WordElement> words = new LinkedList<>();
    @Nonnull
    private List<GapPair> gaps = new ArrayList<>();
    /**
     * Whether the line starts and ends at the bounds of its block
     */
    private boolean alignedWithBlock;
    /**
     * Flag for a mixture of tabs and spaces found
     */
    private boolean mixedSpacing;
    /**
     * NaN means no estimate; it stays NaN when the line has fewer than two gaps, and applySpacing
     * then writes nothing.
     */
    private float lineWhiteSpace = Float.NaN;

    /**
     * The first sample returned by the sorter gives the spacing. A second sample with more than
     * twice as many gaps wins instead: with counts 2 and 5, the second sample's value is used.
     */
    private void estimateSpacing(@Nonnull RattleSort<GapPair> sorter, @Nullable BlockGroup block) {
      if (gaps.size() <= 1) {
        return;
      }
      Collections.sort(gaps);
      List<Sample<GapPair>> ordered = sorter.sort(gaps, 0.1);
      float spacing = (float)ordered.get(0).doubleValue();
      if (ordered.size() > 1 && ordered.get(1).getCount() > ordered.get(0).getCount() * 2) {
        spacing = (float)ordered.get(1).doubleValue();
      }
      lineWhiteSpace = spacing;
      // The line counts as aligned when both its first word's start and its last word's effective
      // end lie within 1.1 of the block edges.
      if (block != null && block.bounds != null) {
        double minDiff = Math.abs(block.bounds.getMinX() - words.getFirst().getStartPoint().getX());
        double maxDiff = Math.abs(block.bounds.getMaxX() - WhitespaceDetectionFilter.getEffectiveEndX(words.getLast()));
        if (minDiff < 1.1 && maxDiff < 1.1) {
          alignedWithBlock = true;
        }
      }
      // Mixed spacing is checked only when the first sample has at least as many gaps as the
      // second. If its value is below three times the average whitespace width of its gaps, any
      // gap wider than four times its own average width marks the line as mixed. Otherwise the
      // line is mixed when the sample holds fewer than half the gaps, using integer division: 5
      // gaps give a limit of 2.
      if (ordered.size() > 1 && ordered.get(0).getCount() >= ordered.get(1).getCount()) {
        Sample<GapPair> smallGroup = ordered.get(0);
        double avg = smallGroup.getOccurrences().stream().mapToDouble(o -> o.averageWidth()).average().getAsDouble();
        double max = smallGroup.doubleValue();
        if (max < avg * 3) {
          for(GapPair gap : gaps) {
            if (gap.distance > gap.averageWidth() * 4) {
              mixedSpacing = true;
              break;
            }
          }
        } else if (smallGroup.getCount() < gaps.size() / 2) {
          mixedSpacing = true;
        }
      }
    }

    public void applySpacing() {
      if (Float.isNaN(lineWhiteSpace)) {
        return;
      }
      words.forEach(w -> w.setLineWhiteSpace(lineWhiteSpace));
    }
  }

  /**
   * Two consecutive words on one line plus their measured gap. Ordering is by distance, with ties
   * broken by the element ID of get(true), so sorting gives a fixed order.
   */
  private static class GapPair extends Pair<WordElement> implements Comparable<GapPair> {
    private double distance;
    public GapPair(WordElement a, WordElement b, double distance) {
      super(a, b);
      this.distance = distance;
    }

    public int compareGap(@Nonnull GapPair o) {
      int cmp = Double.compare(distance, o.distance);
      if (cmp != 0) {
        return cmp;
      }
      return get(true).getElementID().compareTo(o.get(true).getElementID());
    }

    public double doubleValue() {
      return distance;
    }

    /**
     * The mean of both words' scaled whitespace widths; for example, widths 4 and 6 give 5.
     */
    public double averageWidth() {
      return (get(true).getStyle().getWsWidthScaled() + get(false).getStyle().getWsWidthScaled()) / 2.0;
    }

    @Override
    public @Nonnull String toString() {
      return Double.toString(distance);
    }

    @Override
    public int compareTo(@Nonnull GapPair o) {
      return compareGap(o);
    }
  }

  /**
   * Compares b's y with a's y, or with the bottom of a's last continuation box when a wraps,
   * within 0.01. Only a's continuation is considered, so swapping the arguments can change the
   * result.
   */
  private boolean isSameLine(WordElement a, WordElement b) {
    double aY;
    List<AdditionalBoundsInfo> bounds = a.getAdditionalBounds();
    if (bounds != null) {
      aY = LocationUtils.getMaxY(bounds.get(bounds.size() - 1).getBounds());
    } else {
      aY = a.getY();
    }
    return Math.abs(aY - b.getY()) < 0.01;
  }

  /**
   * word1/word2 and word2a/word2b are neighbouring word pairs from the first and second document.
   * A space-presence check runs first, then a space-count check, and the result is null when
   * neither finds a difference.
   */
  public CompareDiffGroup compareWords(@Nonnull WordElement word1, @Nonnull WordElement word2, @Nonnull WordElement word2a, @Nonnull WordElement word2b) {
    // The presence check runs only when neither left word wraps onto another line.
    if (compareSpacing && word1.getAdditionalBounds() == null && word2a.getAdditionalBounds() == null) {
      SpaceKind spacing1 = classifyGap(word1, word2);
      SpaceKind spacing2 = classifyGap(word2a, word2b);
      // When one side has a space and the other does not, and neither is a linebreak, the gaps are
      // treated as equal if their height-normalized sizes differ by less than a factor of 1.25.
      // For example, 0.30 and 0.36 give 1.2, so no difference is reported.
      if (spacing1.hasSpace != spacing2.hasSpace && (spacing1 != SpaceKind.linebreak) && (spacing2 != SpaceKind.linebreak)) {
        double deviation = ratioDeviation(word1, word2, word2a, word2b);
        if (deviation < 1.25) {
          spacing1 = spacing2;
        }
      }
      if (spacing1.hasSpace != spacing2.hasSpace) {
        boolean firstListHasSapce = spacing1.hasSpace;
        List<DrawableElement> addedElements = new ArrayList<>();
        List<DrawableElement> removedElements = new ArrayList<>();
        classifyGap(word1, word2);
        classifyGap(word2a, word2b);

        // A space in the first document puts a spacer built from the first pair into
        // addedElements, and the diff message then says removed. A space only in the second
        // document puts the spacer into removedElements and the message says added.
        if (firstListHasSapce) {
          addedElements.add(createSpacer(word1, word2, 0));
        } else {
          removedElements.add(createSpacer(word2a, word2b, 0));
        }

        List<SpacingDiff> diffs = new ArrayList<>();
        // The side that has the space decides whether the message key says space or linebreak.
        SpacingDiff diff = SpacingDiff.createSpacingDiff(!firstListHasSapce, spacing1.hasSpace ? spacing1 : spacing2);
        diffs.add(diff);
        Modification modification = new Modification(DiffGroup.GroupType.Modified, addedElements, removedElements, diffs);
        return new CompareDiffGroup(CollectionUtils.toList(modification), word1, word2a, word2, word2b, DiffGroup.GroupType.Modified);
      }
    }
    if (!compareSpaceCount) {
      return null;
    }
    // The count check applies only to pairs that both sit on one line.
    if (!isSameLine(word1, word2) || !isSameLine(word2a, word2b)) {
      return null;
    }

    // All four words need an estimate from sortOrFilterPage; NaN means no line spacing was
    // estimated for that word.
    if (Float.isNaN(word1.getLineWhiteSpace()) || Float.isNaN(word2.getLineWhiteSpace()) || Float.isNaN(word2a.getLineWhiteSpace()) || Float.isNaN(word2b.getLineWhiteSpace()))
    {
      return null;
    }

    // Gap width divided by the pair's mean line whitespace gives a space count. For example, a gap
    // of 12 with whitespace 4 gives 3.
    float lineSpacing1 = (word1.getLineWhiteSpace() + word2.getLineWhiteSpace()) / 2;
    double tabs1 = gapWidth(word1, word2) / lineSpacing1;
    float lineSpacing2 = (word2a.getLineWhiteSpace() + word2b.getLineWhiteSpace()) / 2;
    double tabs2 = gapWidth(word2a, word2b) / lineSpacing2;
    // Returns null if the rounded counts match, for example 2.6 and 3.2 both round to 3. It also
    // returns null if neither count exceeds 1.1; the first side also passes at exactly 1.1.
    if (Math.round(tabs1) == Math.round(tabs2) || !(tabs1 >= 1.1 || tabs2 > 1.1)) {
      return null;
    }

    // The height-normalized gaps must differ by at least 5 percent.
    double deviation = ratioDeviation(word1, word2, word2a, word2b);
    if (deviation < 1.05) {
      return null;
    }

    double tabWidth1 = gapWidth(word1, word2);
    double tabWidth2 = gapWidth(word2a, word2b);
    double heightRatio = heightRatio(word1, word2, word2a, word2b);
    // The allowance is half the mean of the two line whitespaces; with 4 and 4 it is 2. Width
    // differences below it are ignored, both raw and after scaling the second gap by the text
    // height ratio.
    float spaceWidthAllowance = (lineSpacing1 + lineSpacing2) / 4;
    if (Math.abs(tabWidth1 - tabWidth2) < spaceWidthAllowance) {
      return null;
    }
    double scaledTabWidth2 = tabWidth2 * heightRatio;
    if (Math.abs(tabWidth1 - scaledTabWidth2) < spaceWidthAllowance) {
      return null;
    }

    // Both kinds are plain spaces, so this branch always produces a space message key.
    SpaceKind spacing1 = SpaceKind.space;
    SpaceKind spacing2 = SpaceKind.space;
    boolean firstListHasSapce = tabs1 > tabs2;
    List<DrawableElement> addedElements = new ArrayList<>();
    List<DrawableElement> removedElements = new ArrayList<>();

    if (firstListHasSapce) {
      // The spacer skips one line-whitespace width at its start, so it covers only the extra
      // space.
      addedElements.add(createSpacer(word1, word2, lineSpacing1));
    } else {
      removedElements.add(createSpacer(word2a, word2b, lineSpacing2));
    }

    List<SpacingDiff> diffs = new ArrayList<>();
    SpacingDiff diff = SpacingDiff.createSpacingDiff(!firstListHasSapce, spacing1.hasSpace ? spacing1 : spacing2);
    diffs.add(diff);
    Modification modification = new Modification(DiffGroup.GroupType.Modified, addedElements, removedElements, diffs);
    return new CompareDiffGroup(CollectionUtils.toList(modification), word1, word2a, word2, word2b, DiffGroup.GroupType.Modified);
  }

  /**
   * Sum of the first pair's text heights over the second pair's; heights 10 and 10 against 8 and 8
   * give 1.25.
   */
  private double heightRatio(@Nonnull WordElement word1, @Nonnull WordElement word1a, @Nonnull WordElement word2, @Nonnull WordElement word2a) {
    return (word1.getStyle().getTextHeight() + word1a.getStyle().getTextHeight()) / (word2.getStyle().getTextHeight() + word2a.getStyle().getTextHeight());
  }

  private double ratioDeviation(WordElement word1, WordElement word2, WordElement word2a, WordElement word2b) {
    double factor1 = normalizedGap(word1, word2);
    double factor2 = normalizedGap(word2a, word2b);
    // Larger over smaller, so the result is at least 1 for positive gaps, whichever document has
    // the wider gap.
    return Math.max(factor1, factor2) / Math.min(factor1, factor2);
  }

  private double normalizedGap(WordElement a, WordElement b) {
    // The gap is divided by the mean text height of both words, which makes gaps comparable across
    // font sizes.
    return gapWidth(a, b) / ((a.getStyle().getTextHeight() + b.getStyle().getTextHeight()) / 2.0);
  }

  @JsonData
  public static class SpacingDiff extends AttributeDifference<String> {

    public static SpacingDiff createSpacingDiff(boolean added, SpaceKind spaces) {
      return new SpacingDiff("PostDiff." + (spaces.isLinebreak ? "linebreak" : "space") + "." + (added ? "added" : "removed"));
    }

    private SpacingDiff(String msg) {
      super(TYPE.SPACING, null, null, msg);
    }
  }

  public enum SpaceKind {
    none(false, false),
    space(true, false),
    linebreak(true, true);

    private boolean hasSpace;
    private boolean isLinebreak;

    /**
     * Creates a new instance
     * @param hasSpace has space element. Is {@code true} except for {@link #none}
     * @param isLinebreak is linebreak, irrelevant when {@link #hasSpace} is {@code false}
     */
    SpaceKind(boolean hasSpace, boolean isLinebreak) {
      this.hasSpace = hasSpace;
      this.isLinebreak = isLinebreak;
    }
  }

  /**
   * Determines if the gap between the specified words represents a space, linebreak or nothing.
   * @param first left/previous word
   * @param second right/following word
   * @return the kind of gap between the words
   */
  private SpaceKind classifyGap(WordElement first, WordElement second) {
    Point2D firstPt = first.getEndPoint();
    Point2D secondPt = second.getStartPoint();
    // An exact y match counts as the same line at once; otherwise isSameLine's tolerance and wrap
    // handling decide whether this is a linebreak.
    if (firstPt.getY() != secondPt.getY() && !isSameLine(first, second)) {
      return SpaceKind.linebreak;
    }

    TextStyle firstStyle = first.getStyle();
    double wordBeforeSpace = firstStyle.getWsWidthScaled();
    // A non-positive whitespace width falls back to the word's bounds height.
    if (wordBeforeSpace <= 0) {
      wordBeforeSpace = Math.abs(first.getBounds().getHeight());
    }
    TextStyle secondStyle = second.getStyle();
    double wordAfterSpace = secondStyle.getWsWidthScaled();
    if (wordAfterSpace <= 0) {
      wordAfterSpace = Math.abs(second.getBounds().getHeight());
    }
    // When the widths differ and exactly one font has a whitespace glyph, that font's width is
    // used for both words.
    if (wordBeforeSpace != wordAfterSpace && firstStyle.getFont().hasWhiteSpace() != secondStyle.getFont().hasWhiteSpace()) {
      if (firstStyle.getFont().hasWhiteSpace()) {
        wordAfterSpace = wordBeforeSpace;
      } else {
        wordBeforeSpace = wordAfterSpace;
      }
    }
    // A gap counts as a space if it is wider than 80% of the larger whitespace width
    double spaceLowerbound = Math.max(wordBeforeSpace, wordAfterSpace);
    // With whitespace widths 4 and 5, the bound is 4, so a gap of 4.2 counts as a space.
    spaceLowerbound *= 0.8;
    double gapWidth = gapWidth(first, second);
    if (gapWidth > spaceLowerbound) {
      return SpaceKind.space;
    } else {
      return SpaceKind.none;
    }
  }

  /**
   * For unrotated text, the gap is the x distance from the first word's effective end to the
   * second word's start. Overlapping words give 0, unless the second lies wholly left of the
   * first, in which case the pair is measured reversed. A wrapping first word always gets the
   * plain subtraction, which can be negative. For rotated text, the result is 0 when the start
   * points are closer than the first word's summed character widths, and the end-to-start distance
   * otherwise.
   */
  private double gapWidth(WordElement first, WordElement second) {
    if (first.getRotation() == 0) {
      double firstPtRealEnd = getEffectiveEndX(first);
      double secondPtX = second.getStartPoint().getX();
      if (!(secondPtX >= firstPtRealEnd) && first.getAdditionalBounds() == null) {
        if (second.getEndPoint().getX() < first.getStartPoint().getX()) {
          return gapWidth(second, first);
        }
        return 0.0d;
      } else {
        return secondPtX - firstPtRealEnd;
      }
    } else {
      if (first.getStartPoint().distance(second.getStartPoint()) < Arrays.stream(first.getCharWidths()).sum()) {
        return 0.0d;
      } else {
        return first.getEndPoint().distance(second.getStartPoint());
      }
    }
  }

  /**
   * For a wrapping word this is the right edge of its last continuation box, otherwise the x of
   * its end point.
   */
  private static double getEffectiveEndX(WordElement first) {
    double firstPtRealEnd;
    List<AdditionalBoundsInfo> firstBounds = first.getAdditionalBounds();
    if (firstBounds != null) {
      AdditionalBoundsInfo info = firstBounds.get(firstBounds.size() - 1);
      firstPtRealEnd = info.getBounds().getMaxX();
    } else {
      firstPtRealEnd = first.getEndPoint().getX();
    }
    return firstPtRealEnd;
  }

  /**
   * Builds a placeholder word covering the gap for display in the diff. When the vertical offset
   * exceeds a quarter of the font height, it is a linebreak spacer of two 5-unit boxes: one after
   * the first word and one just before the second, linked as continuation bounds. Otherwise it is
   * a single box that starts ignoreWidth after the first word's end.
   */
  private WordElement createSpacer(WordElement first, WordElement second, double ignoreWidth) {
    Point2D endPoint = first.getEndPoint();
    List<AdditionalBoundsInfo> bounds = first.getAdditionalBounds();
    if (bounds != null) {
      AdditionalBoundsInfo addtionalLoc = bounds.get(bounds.size() - 1);
      Rectangle2D normalizedBounds = LocationUtils.getNormedBounds(addtionalLoc.getBounds());
      // For a wrapping first word, the spacer starts at the lower-right corner of its last
      // continuation box.
      endPoint.setLocation(normalizedBounds.getMaxX(), normalizedBounds.getMaxY());
    }
    Point2D secondArrayFirst = second.getStartPoint();
    double fontheight = first.getStyle().getTextHeight();
    if (Math.abs(endPoint.getY() - secondArrayFirst.getY()) > fontheight / 4.0) {
      // linebreak
      Rectangle2D.Double main = new Rectangle2D.Double(endPoint.getX(), endPoint.getY(), 5.0d, -fontheight);
      Rectangle2D.Double additional = new Rectangle2D.Double(secondArrayFirst.getX() - 5, secondArrayFirst.getY(), 5, -fontheight);
      WordElement diffWord = new WordElement("  ", main, new double[]{ additional.getWidth(), 5.0 }, first.getPageIndex(), first.getStyle(), first.getElementID().getDescendant());
      diffWord.setAdditionalBounds(new AdditionalBoundsInfo(additional, 1));
      return diffWord;
    } else {
      // For example, an end x of 100, ignoreWidth 4 and a next start of 112 give a box at x 104
      // with width 8.
      Rectangle2D.Double loc = new Rectangle2D.Double(endPoint.getX() + ignoreWidth, endPoint.getY(), secondArrayFirst.getX() - endPoint.getX()- ignoreWidth, -fontheight);
      return new WordElement(" ", loc, new double[]{ loc.getWidth() }, first.getPageIndex(), first.getStyle(), first.getElementID().getDescendant());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public HighlightData getHighlightProvider() {
    return highlightData;
  }
}
