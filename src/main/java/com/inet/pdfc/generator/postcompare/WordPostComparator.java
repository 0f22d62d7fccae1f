/*
 * Compares two matched words for differences in start position, font, font style, size, colour and
 * rotation, and builds a PostCompareResult of diff objects, or null when nothing differs. The
 * constructor reads the profile once and sets the flags that switch each check on. compareElements
 * passes both elements to compareWords, which runs the checks in a fixed order and, with
 * singleDiff, can stop early. In strict continuous mode it also checks the distance between start
 * points and may rewrite both words' text and character widths through equalizeCharWidths,
 * reporting them as a replaced group. splitByStyle is a separate entry point: it cuts two words of
 * equal compare length into pairs of sub-words along their style section boundaries, using offset
 * maps from compare-word offsets to label offsets.
 */
package com.inet.pdfc.generator.postcompare;

import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.TextStyleType;
import com.inet.pdfc.generator.comparator.StringDiffer;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.diff.ActualFontNameDiff;
import com.inet.pdfc.generator.model.diff.FontColorDiff;
import com.inet.pdfc.generator.model.diff.FontFamilyDiff;
import com.inet.pdfc.generator.model.diff.FontSizeDiff;
import com.inet.pdfc.generator.model.diff.FontStyleDiff;
import com.inet.pdfc.generator.model.diff.TextLocationDiff;
import com.inet.pdfc.generator.model.diff.TextRotationDiff;
import com.inet.pdfc.generator.model.text.TextStyle;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.FontInfo;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.CollectionUtils;
import com.inet.pdfc.util.Pair;

import java.awt.Paint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Compares the style properties of words
 */
public class WordPostComparator extends AbstractDiffComparator {

  /**
   * Relative tolerance for font sizes and, in strict mode, for word and character widths; with
   * 0.1, sizes 10 and 11 match because 1/11 ≈ 0.091 is not above it.
   */
  final private double textSizeTolerance;
  /**
   * Maximum distance between start points; the constructor sets -1 outside strict mode, and
   * compareWords only runs the location check for values of zero or more.
   */
  final private double textLocationTolerance;
  /**
   * False when the profile's style list is empty; compareWords then reports at most a location
   * diff, and splitByStyle always returns null.
   */
  final private boolean compareTextStyles;
  /**
   * This flag and the next four are set by a substring test on the lowercased style list, so a
   * type's name only has to appear somewhere in that text.
   */
  final private boolean compareColor;
  final private boolean compareSize;
  final private boolean compareFontStyles;
  final private boolean compareFont;
  private boolean compareRotation;
  /**
   * Turns on the width equalization step at the end of compareWords.
   */
  private boolean strictCompare;

  /**
   * Decides whether two fill or stroke paints count as equal for the colour check.
   */
  final private PaintComparator paintComparator;

  /**
   * Creates the word comparator
   *
   * @param profile Profile with compare settings
   */
  public WordPostComparator(final IProfile profile) {
    textSizeTolerance = profile.getDouble(PDFCProperty.TOLERANCE_TEXT_SIZE);

    final String fontComparisons = profile.getString(PDFCProperty.COMPARE_TEXT_STYLES).toLowerCase();
    compareTextStyles = !fontComparisons.isEmpty();
    compareColor = fontComparisons.contains(TextStyleType.COLOR.name().toLowerCase());
    compareSize = fontComparisons.contains(TextStyleType.SIZE.name().toLowerCase());
    compareFontStyles = fontComparisons.contains(TextStyleType.STYLES.name().toLowerCase());
    compareFont = fontComparisons.contains(TextStyleType.FONT.name().toLowerCase());
    compareRotation = fontComparisons.contains(TextStyleType.ROTATION.name().toLowerCase());

    paintComparator = new PaintComparator(profile);

    if ("STRICT".equalsIgnoreCase(profile.getString(PDFCProperty.CONTINUOUS_COMPARE))) {
      strictCompare = true;
      double compTolerance = profile.getDouble(PDFCProperty.TOLERANCE_TEXT_LOCATION);
      // A zero or tiny tolerance is raised to 0.001 because isWithinLocation uses a strict
      // less-than, so 0 would flag every pair; a negative setting is kept and so never runs the
      // check.
      if (compTolerance >= 0 && compTolerance < 0.001) {
        compTolerance = 0.001;
      }
      textLocationTolerance = compTolerance;
    } else {
      textLocationTolerance = -1;
    }
  }

  /**
   * Split text into sections for every style
   *
   * @param ref the base for the splitting
   * @param other must of the same length for valid mapping
   * @return list of sections for ref and other
   */
  public List<Pair<WordElement>> splitByStyle(final WordElement ref, final WordElement other) {
    // Segments are cut on compare-word offsets, so both compare words must have the same length;
    // in every case that is not split, null is returned.
    if (compareTextStyles && (ref.hasStyleSections() || other.hasStyleSections())) {
      String compareWord = ref.getCompareWord();
      final String otherCompare = other.getCompareWord();
      if (compareWord.length() != otherCompare.length()) {
        return null;
      }
      Iterator<WordElement.StyledSection> refIter = ref.getStyleSections().iterator();
      Iterator<WordElement.StyledSection> otherIter = other.getStyleSections().iterator();
      WordElement.StyledSection ss1 = refIter.next();
      WordElement.StyledSection ss2 = otherIter.next();
      List<Pair<WordElement>> res = new ArrayList<>();
      int start = 0;
      boolean hasChanged = false;
      // Each map converts a compare-word offset into its word's label offset for subText; a null
      // map means the offsets are used unchanged.
      int[] offsetMap = computeOffsetMap(ref);
      int[] offsetMap2 = computeOffsetMap(other);

      // each pass continues at the end of the previous section
      for (int i = 0; i < compareWord.length(); i = start) {
        if (i >= ss1.getEndOffset()) {
          if (refIter.hasNext()) {
            ss1 = refIter.next();
          } else {
            PDFCCore.LOGGER_COMPARE.warn("Unable to check in-word style changes of word '" + ref.getLabel() + "' on page " + ref.getPageIndex()
                                         + " due to inconsistent replacements");
            return null;
          }
        }
        if (i >= ss2.getEndOffset()) {
          if (otherIter.hasNext()) {
            ss2 = otherIter.next();
          } else {
            PDFCCore.LOGGER_COMPARE.warn("Unable to check in-word style changes of word '" + other.getLabel() + "' on page " + other.getPageIndex()
                                         + " due to inconsistent replacements");
            return null;
          }
        }
        // Ending at the nearer section end keeps each segment inside one section of each word; ref
        // ends 3,6 and other ends 2,6 on a six-character word give segments [0,2), [2,3) and
        // [3,6).
        int end = Math.min(ss1.getEndOffset(), ss2.getEndOffset());
        // A map has one entry more than its compare word, so an end at or past its length cannot
        // be mapped, and the split is abandoned.
        if (offsetMap != null && offsetMap.length <= end) {
          PDFCCore.LOGGER_COMPARE.warn("Unable to check in-word style changes of word '" + ref.getLabel() + "' on page " + ref.getPageIndex()
                                       + " due to inconsistent replacements. Then end higher than the length!");
          return null;
        }
        if (offsetMap2 != null && offsetMap2.length <= end) {
          PDFCCore.LOGGER_COMPARE.warn("Unable to check in-word style changes of word '" + other.getLabel() + "' on page " + other.getPageIndex()
                                       + " due to inconsistent replacements. Then end higher than the length!");
          return null;
        }
        // One differing segment pair is enough for the split to be returned.
        hasChanged |= !stylesMatch(ss1.getStyle(), ss2.getStyle());
        WordElement r = subTextMapped(ref, start, end, offsetMap);
        WordElement o = subTextMapped(other, start, end, offsetMap2);
        // Each sub-word is given its section's style, so the pair carries the section styles and
        // not the whole word's.
        r.setStyle(ss1.getStyle());
        o.setStyle(ss2.getStyle());
        res.add(new Pair<>(r, o));
        start = end;
      }
      // When every segment pair matches, splitting adds nothing and the caller gets null.
      if (!hasChanged) {
        return null;
      }
      if (start < compareWord.length()) {
        int e = compareWord.length();
        WordElement r = ref.subText(start, e);
        WordElement o = other.subText(start, e);
        r.setStyle(ss1.getStyle());
        o.setStyle(ss2.getStyle());
        res.add(new Pair<>(r, o));
      }
      return res;
    }
    return null;
  }

  /**
   * Maps offsets in the compare word to shifts towards the offsets in the label
   */
  private int[] computeOffsetMap(final WordElement ref) {
    String compareWord = ref.getCompareWord();
    String label = ref.getLabel();
    // Reference comparison: when the compare word is the label object itself, the offsets already
    // agree and no map is built.
    if (compareWord == label) {
      return null;
    }
    // The extra entry lets an end offset equal to the compare word's length be mapped.
    int[] offsetMap = new int[compareWord.length() + 1];
    StringDiffer diff = new StringDiffer();
    // The label is the A side and the compare word the B side; each block adds lengthA minus
    // lengthB to the running shift.
    List<StringDiffer.DiffBlock> diffResult = diff.computeDiff(label, compareWord);
    if (diffResult == null) {
      return null;
    }
    int lastAIndex = 0;
    int lastBIndex = 0;
    int shift = 0;
    // Example, label "a-b" and compare word "ab" with a block at B offset 1 of lengthA 1 and
    // lengthB 0: the shift becomes 1, and the tail loop maps offsets 1 and 2 to label offsets 2
    // and 3.
    for (StringDiffer.DiffBlock block : diffResult) {
      if (block.getStartB() >= 0) {
        lastBIndex = block.getStartB();
      }
      // Offsets from the previous block's end up to this block's start get the shift built up so
      // far; while the shift is zero, the default zeros already fit.
      if (shift != 0) {
        for (int i = lastAIndex; i <= lastBIndex; i++) {
          offsetMap[i] = shift;
        }
      }
      lastAIndex = lastBIndex + block.getLengthB();
      shift += block.getLengthA() - block.getLengthB();
      if (shift != 0) {
        // Offsets inside the block take the new shift, clamped so the offset plus the shift stays
        // between 0 and the compare word's length.
        for (int i = lastBIndex + 1; i < lastAIndex; i++) {
          offsetMap[i] = Math.min(compareWord.length() - i, Math.max(-i, shift));
        }
      }
    }
    // Trailing offsets take the final shift, clamped so the mapped offset stays between 0 and the
    // label's length.
    if (lastAIndex <= compareWord.length()) {
      for (int i = lastAIndex; i <= compareWord.length(); i++) {
        offsetMap[i] = Math.min(label.length() - i, Math.max(-i, shift));
      }
    }
    return offsetMap;
  }

  /**
   * Maps both ends into the label and widens an empty or reversed range to one character, so a
   * mapped segment never asks subText for an empty range.
   */
  private WordElement subTextMapped(final WordElement word, int start, int end, final int[] offsetMap) {
    if (offsetMap != null) {
      start += offsetMap[start];
      end += offsetMap[end];
      if (end <= start) {
        end = start + 1;
      }
    }
    return word.subText(start, end);
  }

  /**
   * Yes/no check for split segments: fonts differ only when both the family and the actual font
   * name differ, and style bits and sizes follow the same rules as in compareWords.
   */
  private boolean stylesMatch(final TextStyle textStyle, final TextStyle otherStyle) {
    final FontInfo font1 = textStyle.getFont();
    final FontInfo font2 = otherStyle.getFont();

    if (compareFont) {
      if (!font1.getFamilyName().equals(font2.getFamilyName()) && !font1.getActualFontName().equals(font2.getActualFontName())) {
        return false;
      }
    }
    if (compareFontStyles) {
      // Style bits from the font and from the text style are merged, so a style carried by either
      // one counts.
      if ((font1.getStyle() | textStyle.getStyle()) != (font2.getStyle() | otherStyle.getStyle())) {
        return false;
      }
    }
    final float size = Math.abs(textStyle.getFontSize());
    final float otherSize = Math.abs(otherStyle.getFontSize());
    // Sizes 10 and 12 differ by 2/12 ≈ 0.167; two zero sizes give 0/0 = NaN, which fails the >
    // test and so count as a match.
    if (compareSize && Math.abs(size - otherSize) / Math.max(size, otherSize) > textSizeTolerance) {
      return false;
    }
    return true;
  }

  /**
   * Rewrites both words in place so their character widths line up: before each character whose
   * scaled widths differ beyond tolerance, a space holding the excess width is put into the wider
   * word. Returns true only when something was rewritten.
   */
  private boolean equalizeCharWidths(final WordElement ii1, final WordElement ii2) {
    // Scales the first word's widths to the second word's font size, so only width differences
    // that the size does not explain remain.
    double sizeFactor = ii2.getStyle().getFontSize() / ii1.getStyle().getFontSize();
    // When the whole word widths already agree after scaling, no per-character work is done.
    if (isWithinTolerance(ii1.getBounds().getWidth() * sizeFactor, ii2.getBounds().getWidth(), textSizeTolerance)) {
      return false;
    }
    // Only identical labels are aligned, since characters are paired by index.
    if (!ii1.getLabel().equals(ii2.getLabel())) {
      return false;
    }
    double[] c1 = ii1.getCharWidths();
    double[] c2 = ii2.getCharWidths();
    StringBuilder str1 = null;
    StringBuilder str2 = null;
    double[] newCharWidth1 = null;
    double[] newCharWidth2 = null;
    int n1 = 0;
    int n2 = 0;
    for (int i = 0; i < c1.length; i++) {
      double ii1c = c1[i] * sizeFactor;
      double ii2c = c2[i];
      if (!isWithinTolerance(ii1c, ii2c, textSizeTolerance)) {
        // The copies are made lazily at the first mismatch, taking the unchanged prefix of labels
        // and widths up to that point.
        if (str1 == null) {
          str1 = new StringBuilder(c1.length + 5);
          str1.append(ii1.getLabel(), 0, i);
          // Twice the length leaves room for one inserted space per original character.
          newCharWidth1 = new double[c1.length * 2];
          System.arraycopy(c1, 0, newCharWidth1, 0, i);
          n1 = i;
          str2 = new StringBuilder(c1.length + 5);
          str2.append(ii2.getLabel(), 0, i);
          newCharWidth2 = new double[c2.length * 2];
          System.arraycopy(c2, 0, newCharWidth2, 0, i);
          n2 = i;
        }
        // With factor 1, widths 6 and 5 and tolerance 0.1 (1/6 > 0.1), the first word gets a space
        // of width 1 and then its character at width 5, matching the second word.
        if (ii1c > ii2c) {
          str1.append(' ');
          double toAdd = (ii1c - ii2c) / sizeFactor;
          // The excess width moves into the space, so the character itself keeps the smaller,
          // shared width.
          ii1c = ii2c;
          newCharWidth1[n1++] = toAdd;
        } else {
          double toAdd = ii2c - ii1c;
          ii2c = ii1c;
          newCharWidth2[n2++] = toAdd;
          str2.append(' ');
        }
      }
      // After the first mismatch, every character is copied along with its width, which may have
      // been reduced; the first word's width is scaled back to its own font size.
      if (str1 != null) {
        str1.append(ii1.getLabel().charAt(i));
        str2.append(ii2.getLabel().charAt(i));
        newCharWidth1[n1++] = ii1c / sizeFactor;
        newCharWidth2[n2++] = ii2c;
      }
    }
    if (str1 != null) {
      ii1.setWord(str1.toString(), false);
      ii1.setCharWidths(Arrays.copyOf(newCharWidth1, n1));
      ii2.setWord(str2.toString(), false);
      ii2.setCharWidths(Arrays.copyOf(newCharWidth2, n2));
      return true;
    }
    return false;
  }

  private boolean isWithinTolerance(final double ii1c, final double ii2c, final double tolerance) {
    // Two zero widths count as equal here, before the division would give 0/0.
    if (ii1c == 0 && ii2c == 0) {
      return true;
    }
    // The difference is taken relative to the larger value: 10 and 9.5 give 0.5/10 = 0.05.
    return Math.abs(ii1c - ii2c) / Math.max(ii1c, ii2c) <= tolerance;
  }

  /**
   * Compare two words for style differences.
   *
   * @param element1 sequence element of base document
   * @param element2 sequence element of compared document
   * @param singleDiff enables mode to return after first diff found
   * @return set of differences
   */
  public PostCompareResult compareWords(final com.inet.pdfc.generator.model.text.WordElement element1,
                                        final com.inet.pdfc.generator.model.text.WordElement element2,
                                        final boolean singleDiff) {
    TextStyle style1 = element1.getStyle();
    TextStyle style2 = element2.getStyle();
    FontInfo font1 = style1.getFont();
    FontInfo font2 = style2.getFont();

    List diffResult = null;
    DiffGroup.GroupType diffType = DiffGroup.GroupType.Modified;

    // A location difference makes the whole result Replaced; the other diffs keep the type
    // Modified.
    if (textLocationTolerance >= 0 && !isWithinLocation(element1, element2)) {
      diffResult = new ArrayList<>();
      diffType = DiffGroup.GroupType.Replaced;
      diffResult.add(new TextLocationDiff(element1.getBounds(), element2.getBounds()));
      if (singleDiff) {
        return new PostCompareResult(diffResult, diffType);
      }
    }

    if (!compareTextStyles) {
      return diffResult != null ? new PostCompareResult(diffResult, diffType) : null;
    }
    // These stay null unless set to TRUE below, and the strict step repeats the font and style
    // tests when they are null.
    Boolean fontMatches = null;
    Boolean fontStyleMatches = null;
    if (compareFont) {
      // The family is tested first; an ActualFontNameDiff is only reported when the families count
      // as equal.
      if (isFamilyDifferent(font1, font2)) {
        diffResult = addDiff(diffResult, new FontFamilyDiff(font1.getFamilyName(), font2.getFamilyName()));
        if (singleDiff) {
          return new PostCompareResult(diffResult, diffType);
        }
      } else if (isActualFontDifferent(font1, font2)) {
        diffResult = addDiff(diffResult, new ActualFontNameDiff(font1.getActualFontName(), font2.getActualFontName()));
        if (singleDiff) {
          return new PostCompareResult(diffResult, diffType);
        }
      } else {
        fontMatches = Boolean.TRUE;
      }
    }
    if (compareFontStyles) {
      // Font and text style bits are merged, so bold coming from the font or from the text style
      // compares the same.
      final int fontStyle = font1.getStyle() | style1.getStyle();
      final int fontStyle2 = font2.getStyle() | style2.getStyle();
      if (fontStyle != fontStyle2) {
        diffResult = addDiff(diffResult, new FontStyleDiff(fontStyle, fontStyle2));
        if (singleDiff) {
          return new PostCompareResult(diffResult, diffType);
        }
      } else {
        fontStyleMatches = Boolean.TRUE;
      }
    }
    final float size = Math.abs(style1.getFontSize());
    final float otherSize = Math.abs(style2.getFontSize());
    if (compareSize && Math.abs(size - otherSize) / Math.max(size, otherSize) > textSizeTolerance) {
      diffResult = addDiff(diffResult, new FontSizeDiff(style1.getFontSize(), style2.getFontSize()));
      if (singleDiff) {
        return new PostCompareResult(diffResult, diffType);
      }
    }
    if (compareColor) {
      Paint from = null;
      Paint to = null;
      // When neither word has a fill, the strokes are compared; when neither has a stroke, the
      // fills are compared; when both kinds are present, a change is reported only if fill and
      // stroke both differ, and it is shown as the fill change.
      if (element1.getFillPaint() == null && element2.getFillPaint() == null
          && !paintComparator.isEqual(element1.getStrokePaint(), element2.getStrokePaint())
          ) {
        from = element1.getStrokePaint();
        to = element2.getStrokePaint();
      } else if (element1.getStrokePaint() == null && element2.getStrokePaint() == null
                 && !paintComparator.isEqual(element1.getFillPaint(), element2.getFillPaint())
                 ) {
        from = element1.getFillPaint();
        to = element2.getFillPaint();
      } else if (!paintComparator.isEqual(element1.getFillPaint(), element2.getFillPaint())
                 && !paintComparator.isEqual(element1.getStrokePaint(), element2.getStrokePaint())
                 ) {
        // just assume the fill color
        from = element1.getFillPaint();
        to = element2.getFillPaint();
      }
      // The colour and rotation diffs are added without the singleDiff early return.
      if (from != null) {
        diffResult = addDiff(diffResult, new FontColorDiff(from, to));
      }
    }
    // Rotations are in radians; differences above 0.05 (about 2.9 degrees) are reported as whole
    // degrees.
    if (compareRotation && Math.abs(element1.getRotation() - element2.getRotation()) > 0.05) {
      diffResult = addDiff(diffResult, new TextRotationDiff((int)Math.round(element1.getRotation() / Math.PI * 180), (int)Math.round(element2.getRotation() / Math.PI * 180)));
    }
    List<CompareDiffGroup> diffGroupResult = null;
    if (strictCompare) {
      // Width equalization runs only when fonts and style bits match, and the && order means
      // equalizeCharWidths, which changes both words, is not called otherwise.
      if ((fontMatches == Boolean.TRUE || !isFamilyDifferent(font1, font2) && !isActualFontDifferent(font1, font2))
          && (fontStyleMatches == Boolean.TRUE || (font1.getStyle() | style1.getStyle()) == (font2.getStyle() | style2.getStyle()))
          && equalizeCharWidths(element1, element2)
          ) {
        diffGroupResult = new ArrayList<>();
        // Records the two rewritten words as a Replaced modification with an empty third list.
        Modification mod = new Modification(DiffGroup.GroupType.Replaced, CollectionUtils.toList(new PagedElement[]{element1}), CollectionUtils.toList(new PagedElement[]{element2}), new ArrayList<>());
        CompareDiffGroup g = new CompareDiffGroup(mod, DiffGroup.GroupType.Replaced);
        diffGroupResult.add(g);
        // An empty diff list still produces a result, so the replaced group is returned even when
        // no style diff was found.
        if (diffResult == null) {
          diffResult = new ArrayList<>();
        }
      }
    }
    return diffResult != null ? new PostCompareResult(diffResult, diffType, diffGroupResult) : null;
  }

  private boolean isActualFontDifferent(final FontInfo font1, final FontInfo font2) {
    // Reference comparison: when each font's actual name is the same object as its font name, the
    // fonts are taken as not different; otherwise the actual names are compared with null-tolerant
    // equality.
    if (font1.getActualFontName() == font1.getFontName() && font2.getActualFontName() == font2.getFontName()) {
      return false;
    }
    return !Objects.equals(font1.getActualFontName(), font2.getActualFontName());
  }

  private boolean isFamilyDifferent(final FontInfo font1, final FontInfo font2) {
    // Fonts count as different only when both the family name and the font name differ.
    return !font1.getFamilyName().equals(font2.getFamilyName()) && !font1.getFontName().equals(font2.getFontName());

  }

  private boolean isWithinLocation(final WordElement element1, final WordElement element2) {
    // Strict less-than: a distance equal to the tolerance counts as moved.
    return element1.getStartPoint().distance(element2.getStartPoint()) < textLocationTolerance;
  }

  @Override
  public PostCompareResult compareElements(final PagedElement element1, final PagedElement element2, final boolean singleDiff) {
    // Both elements must be WordElement instances; anything else throws ClassCastException.
    return compareWords((WordElement)element1, (WordElement)element2, singleDiff);
  }

}
