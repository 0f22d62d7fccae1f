package com.inet.pdfc.generator.model.text;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementList;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.ocr.LanguageManager;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;
import com.inet.pdfc.util.RattleSort;
import com.inet.pdfc.util.Sample;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.BreakIterator;
import java.text.CharacterIterator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * utility methods for the generators
 */
@InternalApi
public class TextModuleUtils {

    /**
     * Special unicode char to indicate that previous word should be merged with the next one<br>
     * Use 16bit char (no surrogate pair!) as unicode non characters are allowed
     */
    public static final char SUMMARIZE = '\uefff';

    public static final String PROPERTY_NO_BREAK_ITERATOR = "filter.nobreakiterator";

    /**
     * System property: if "true", two text lines are only joined for copy text if their y positions are equal.
     */
    public static final String USE_STRICT_Y_COMPARE_FOR_TEXT_SORT = "useStrictYCompareForTextSort";
    private static final boolean strictYCompare = "true".equalsIgnoreCase(
            System.getProperty(USE_STRICT_Y_COMPARE_FOR_TEXT_SORT));

    /**
     * maximum of space character width that can separate two text boxes that should be contained to the same word
     */
    public static final double MAXIMUM_CONCAT_RATIO = 0.8;

    /**
     * Maximum for negative word gaps. This value is a bit smaller than {@link #MAXIMUM_CONCAT_RATIO}.
     */
    public static final double MAXIMUM_NEGATIVE_CONCAT_RATIO = 0.765;

    /**
     * Minimum ratio of two font sizes for joining text boxes (ten percent font difference allowed)
     */
    public static final double FONT_JOIN_RATIO = .9;

    /**
     * allow the character U+FFFE as marker for a missing character, which does not represent a word break<br>
     * default is true<br>
     * system property "allowmissingchar"
     */
    private static final boolean allowMissingChar = Boolean.valueOf(System.getProperty("allowmissingchar", "true"));
    /**
     * allow the zero character as marker for a missing character, which does not represent a word break<br>
     * default is false<br>
     * system property "allowzerochar"
     */
    private static final boolean allowZeroChar = Boolean.valueOf(System.getProperty("allowzerochar", "false"));
    /** zero char only and not present missing char */
    private static final boolean zeroCharOnly;

    static {
        zeroCharOnly = allowZeroChar && !allowMissingChar;
    }

    /**
     * Comparator that orders by y and, for nearly equal y positions, by x.
     */
    public static final Comparator<DrawableElement> YX_COMPARATOR = (e1, e2) -> {
        double x0 = e1.getX();
        double y0 = e1.getY();
        double x1 = e2.getX();
        double y1 = e2.getY();
        if (Math.abs(y0 - y1) <= 5e-06) {
            return Double.compare(x0, x1);
        }
        return Double.compare(y0, y1);
    };

    /**
     * get all visible PDF Text elements from the elementList of this page
     *
     * @param page {@link Page} to process
     * @return List&lt;PDFText&gt; (never returns null)
     */
    public static ArrayList<TextElement> getPDFTextList(Page page) {
        ArrayList<TextElement> rv = new ArrayList<>();
        ElementList elementList = page.getElementList();
        if (elementList != null) {
            elementList.getListOfVisibleElements().stream()
                       .filter(de -> de instanceof TextElement)
                       .map(de -> (TextElement)de)
                       .forEach(rv::add);
        }
        return rv;
    }

    /**
     * split an TextElement into Words
     *
     * @param pdfText {@link TextElement} to split
     * @param context the String in the TextElement with corrections
     * @param contentOffset the pos offset of the text in the context
     * @param style the effective style for the element
     * @param useBreakIterator need cultural breaks by using the {@link BreakIterator}
     * @param language Language tag for using the correct cultural breaks
     * @return LinkedList&lt;PDFWord&gt; or null if the text is completely clipped
     */
    public static LinkedList<WordElement> splitTextElement(TextElement pdfText, String context, int contentOffset,
            TextStyle style, boolean useBreakIterator, String language) {
        double[] matrix = pdfText.getTransformMatrix();
        AffineTransform transform = new AffineTransform(matrix);
        boolean straightText = transform.getScaleX() == 1.0 && transform.getShearX() == 0.0
                && transform.getScaleY() == -1.0 && transform.getShearY() == 0.0;

        Shape clip = pdfText.getRenderClip();
        if (clip == null) {
            return splitWords(pdfText, style, context, contentOffset, transform, straightText, useBreakIterator,
                    language);
        }

        List<Integer> offsets = new ArrayList<>();
        List<TextElement> textList = clipText(pdfText, clip, offsets);
        if (textList.size() == 0) {
            return null;
        }
        if (textList.size() == 1) {
            contentOffset += offsets.get(0);
            return splitWords(textList.get(0), style, context, contentOffset, transform, straightText,
                    useBreakIterator, language);
        }
        LinkedList<WordElement> result = new LinkedList<>();
        for (int i = 0; i < textList.size(); i++) {
            int offset = offsets.get(i);
            result.addAll(splitWords(textList.get(i), style, context, contentOffset + offset, transform, straightText,
                    useBreakIterator, language));
        }
        return result;
    }

    /**
     * Splits the given PDFText in multiple textboxes, which are directly consecutive to each other
     *
     * @param text {@link TextElement} to split
     * @param clip Shape for clipping
     * @param offsetData list, which will get the offsets for the returned single texts
     * @return List&lt;PDFText&gt;
     */
    public static List<TextElement> clipText(TextElement text, Shape clip, List<Integer> offsetData) {
        List<TextElement> result = new ArrayList<>();
        if (clip == null) {
            addOffset(offsetData, 0);
            result.add(text);
            return result;
        }
        Rectangle2D bounds = LocationUtils.resize(LocationUtils.getNormedBounds(text),
                -text.getStyle().getWsWidthScaled() / 4.0);
        if (clip.contains(bounds)) {
            addOffset(offsetData, 0);
            result.add(text);
            return result;
        } else if (!clip.intersects(bounds)) {
            return result;
        }

        Area clip2 = new Area(clip);
        double widths[] = text.getCharacterWidths();
        double kernings[] = text.getKerningArray();
        AffineTransform transform = new AffineTransform(text.getTransformMatrix());
        boolean straightText = transform.getScaleX() == 1.0 && transform.getShearX() == 0.0
                && transform.getScaleY() == -1.0 && transform.getShearY() == 0.0;
        double position = 0.0;
        double height = text.getTextHeight();
        int start = -1;
        for (int i = 0; i < widths.length; i++) {
            if (kernings != null) {
                position += kernings[i];
            }
            double width = widths[i] - (kernings != null ? kernings[i] : 0.0);
            Shape charShape;
            if (straightText) {
                charShape = new Rectangle2D.Double(transform.getTranslateX() + position,
                        transform.getTranslateY() - height, width, height);
            } else {
                charShape = transform.createTransformedShape(new Rectangle2D.Double(position, 0.0, width, height));
            }
            position += width;
            if (isMostlyInside(charShape, clip, clip2)) {
                if (start < 0) {
                    start = i;
                }
            } else {
                if (start >= 0) {
                    TextElement subtext = text.subText(start, i);
                    result.add(subtext);
                    addOffset(offsetData, start);
                }
                start = -1;
            }
        }
        if (start == 0) {
            addOffset(offsetData, 0);
            result.add(text);
        } else if (start > 0) {
            addOffset(offsetData, start);
            TextElement subtext = text.subText(start, widths.length);
            result.add(subtext);
        }
        return result;
    }

    private static void addOffset(List<Integer> offsets, int offset) {
        if (offsets != null) {
            offsets.add(offset);
        }
    }

    private static boolean isMostlyInside(Shape charShape, Shape clip, Area clip2) {
        Rectangle2D bounds = charShape.getBounds2D();
        if (clip.contains(bounds)) {
            return true;
        } else if (!clip.intersects(bounds)) {
            return false;
        }
        double size = LocationUtils.getSize(bounds);
        Area part = new Area(charShape);
        part.intersect(clip2);
        double partsize = LocationUtils.getSize(part.getBounds2D());
        return (partsize * 2.0) > size;
    }

    /**
     * Splits the given PDFText in multiple words, which are directly consecutive to each other
     *
     * @param pdfText {@link TextElement} to split
     * @param style the effective style for the element
     * @param useBreakIterator need cultural breaks by using the {@link BreakIterator}
     * @param language Language tag for using the correct cultural breaks
     * @return List&lt;PDFText&gt;
     */
    public static LinkedList<WordElement> splitTextElement(TextElement pdfText, TextStyle style,
            boolean useBreakIterator, String language) {
        return splitTextElement(pdfText, pdfText.getText(), 0, style, useBreakIterator, language);
    }

    private static String normalizeQuotes(String text) {
        if (text == null) {
            return null;
        }
        return text.replace('\u2019', '\'').replace('\u02bc', '\''); // normalize apostrophes to the ASCII apostrophe
    }

    private static double[] subArray(double[] input, int newLen, int pos) {
        if (input == null) {
            return null;
        }
        double[] rv = new double[newLen];
        System.arraycopy(input, pos, rv, 0, rv.length);
        return rv;
    }

    /**
     * splits the text at kerning values that are wider than a space
     *
     * @param pdfText {@link TextElement} to check if must be split
     * @return List of TextElements<br>
     *         null -> and this means no kerning
     */
    public static List<TextElement> splitByKerning(TextElement pdfText) {
        if (pdfText.getText().contains(" ")) {
            return null;
        }
        double xpos = 0.0;
        int sz = pdfText.getText().length();
        double[] kerning = pdfText.getKerningArray();
        double[] charWidths = pdfText.getCharacterWidths();
        // filter out very short text array
        if (kerning == null || charWidths.length < 2) {
            return null;
        }

        List<TextElement> theParts = null;

        double workWidth = 0.0;
        int startPos = 0;
        double actualSpaceWidth = pdfText.getStyle().getActualSpaceWidth();
        workWidth = Double.isNaN(actualSpaceWidth) ? pdfText.getStyle().getWsWidth() : actualSpaceWidth;
        for (int i = 1; i < sz; i++) {
            if (kerning[i] > workWidth) {
                if (theParts == null) {
                    theParts = new ArrayList<>(2); // construct on demand
                }
                TextElement elementParted = pdfText.subText(startPos, i);
                if (!elementParted.getText().trim().isEmpty()) {
                    theParts.add(elementParted);
                }
                startPos = i;
            }
        }
        // attach the remaining part
        if (theParts != null) {
            TextElement elementParted = pdfText.subText(startPos, sz);
            if (!elementParted.getText().trim().isEmpty()) {
                theParts.add(elementParted);
            }
        }
        return theParts;
    }

    private static boolean isCjkLanguage(String languageName) {
        if (languageName == null) {
            return false;
        }
        languageName = languageName.toLowerCase();
        return languageName.contains("chinese") || languageName.equalsIgnoreCase("japanese");
    }

    /**
     * Check if the language of the {@link LanguageManager} is a Chinese or Japanese language
     *
     * @param first passed on to {@link LanguageManager#getLanguage}
     * @return boolean TRUE if the country name of the language names a Chinese or Japanese language<br>
     *         FALSE otherwise
     */
    public static boolean isSymbolicLanguage(boolean first) {
        return isCjkLanguage(LanguageManager.getInstance().getLanguage(first).getCountry());
    }

    private static BreakIterator createBreakIterator(String languageTag, boolean zeroChar) {
        BreakIterator rv;
        if (isCjkLanguage(languageTag)) {
            rv = new IcuBreakIterator();
        } else {
            rv = BreakIterator.getWordInstance();
        }
        if (zeroCharOnly && zeroChar) {
            rv = NullCharBreakIterator.wrap(rv);
        }
        if (allowMissingChar) {
            rv = new NullCharBreakIterator(rv) {
                @Override
                public void setText(@Nonnull String newText) {
                    final String copy = newText.replace((char)0xFFFE, nullReplacement);
                    delegate.setText(copy);
                }
            };
        }
        return rv;
    }

    /**
     * Splits the given PDFText in multiple words, which are directly consecutive to each other
     *
     * @param element {@link TextElement} which should be split
     * @param textStyle the effective style for the element
     * @param text the String in the TextElement with corrections
     * @param pos the pos offset of the text in the theText
     * @param transform {@link AffineTransform} for the position
     * @param simpleText true for normal text, false for rotated, skewed or mirrored text
     * @param useCulturalbreaks need cultural breaks by using the {@link BreakIterator}
     * @param languageTag Language tag for using the correct cultural breaks
     * @return List&lt;PDFWord&gt;
     */
    private static @Nonnull
    LinkedList<WordElement> splitWords(TextElement element, TextStyle textStyle, String text, int pos,
            AffineTransform transform, boolean simpleText, boolean useCulturalbreaks, String languageTag) {
        LinkedList<WordElement> result = new LinkedList<>();

        double width = 0.0;
        double kerningValue = 0.0;
        double startX = 0.0;
        int length = element.getText().length();
        double @Nonnull[] charWidth = element.getCharacterWidths();
        double[] kerning = element.getKerningArray();
        StringBuilder word = new StringBuilder();
        BreakIterator breakIterator = useCulturalbreaks ? createBreakIterator(languageTag, text.indexOf('\u0000') != -1)
                : new NoBreakIterator();
        double[] matrix = new double[6];
        transform.getMatrix(matrix);
        boolean orthonormal = Math.abs(matrix[0]) == Math.abs(matrix[3]) && matrix[1] == 0 && matrix[2] != 0;
        if (orthonormal) {
            // drop the shear if both scales have the same magnitude
            matrix[2] = 0;
            transform = new AffineTransform(matrix);
        }
        char previous = ' ';
        char previous1 = ' ';
        double wsWidth = textStyle.getWsWidth();
        boolean noSpaceWidth = Double.isNaN(textStyle.getActualSpaceWidth());
        LinkedList<Integer> breaks = null;
        boolean lastNbSpace = false;
        // first pass: find the positions where the text box must be broken in any case
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i + pos);
            if (kerning != null) {
                kerningValue = kerning[i];
            }
            boolean nbSpace = isNonBreakingSpace(c);
            final boolean breakBox = nbSpace
                    || !lastNbSpace && ((kerningValue * 1.1 > (wsWidth / 2) && Character.getType(previous) == Character.OTHER_PUNCTUATION
                                    && Character.getType(c) >= Character.UPPERCASE_LETTER
                                    && Character.getType(c) <= Character.OTHER_LETTER)
                            || Character.getType(c) != Character.NON_SPACING_MARK && noSpaceWidth && (kerningValue > wsWidth * MAXIMUM_CONCAT_RATIO));
            lastNbSpace = nbSpace;
            // break after an ellipsis
            boolean extra = previous1 == '.' && previous == '.' && c != '.';
            previous1 = previous;
            previous = c;

            if (nbSpace && charWidth[i] <= 0 && !extra) {
                continue;
            }

            if (breakBox || extra) {
                if (breaks == null) {
                    breaks = new LinkedList<>();
                }
                breaks.add(i);
            }
        }
        int nextBreak = -1;
        int saveOffset = pos;
        char oldChar = ' ';
        String normalizedText = normalizeQuotes(text);
        if (breaks != null) {
            nextBreak = breaks.poll();
            breakIterator.setText(normalizedText.substring(0, nextBreak + pos));
        } else {
            breakIterator.setText(normalizedText);
        }
        int posInWord = breakIterator.following(pos) - pos;
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i + saveOffset);
            if (kerning != null) {
                kerningValue = kerning[i];
            }
            boolean boundary = i == posInWord;
            boolean extra = i == nextBreak;
            if (boundary) {
                posInWord = breakIterator.next() - pos;
                if (oldChar == c && !Character.isLetterOrDigit(c)) {
                    boundary = false;
                }
            }
            if (extra) {
                pos = -nextBreak;
                nextBreak = (breaks != null && !breaks.isEmpty()) ? breaks.poll() : text.length() - saveOffset;
                breakIterator.setText(normalizedText.substring(saveOffset - pos, nextBreak + saveOffset));
                posInWord = breakIterator.next() - pos;
            }
            if (boundary || extra) {
                if (word.length() != 0) {
                    startX += flushWord(element, textStyle, transform, simpleText, width, startX, word, i, result);
                }
                if (!isNonBreakingSpace(c)) {
                    width = charWidth[i] - kerningValue;
                    startX += kerningValue;
                    word.append(c);
                } else {
                    width = 0.0;
                    startX += charWidth[i];
                }
            } else {
                if (i < charWidth.length) {
                    width += charWidth[i];
                }
                if (word.length() == 0) {
                    startX += kerningValue;
                    width -= kerningValue;
                }
                word.append(c);
            }
            oldChar = c;
        }
        if (word.length() > 0) {
            flushWord(element, textStyle, transform, simpleText, width, startX, word, length, result);
        }
        return result;
    }

    private static double flushWord(TextElement element, TextStyle textStyle, AffineTransform transform,
            boolean simpleText, double width, double startX, StringBuilder word, int length,
            LinkedList<WordElement> result) {

        Point2D.Double from;
        double textHeight = element.getTextHeight();
        double baseLine = element.getBaselineShift();
        Rectangle2D.Double bounds;
        if (simpleText) {
            bounds = new Rectangle2D.Double(transform.getTranslateX() + startX, transform.getTranslateY(), width,
                    -textHeight);
            from = new Point2D.Double(bounds.getX(), bounds.getY() + baseLine);
        } else {
            if (width < 0) {
                width = 0;
            }
            bounds = LocationUtils.createTransformedBounds(transform,
                    new Rectangle2D.Double(startX, 0, width, textHeight));
            if (transform.getScaleX() != 0.0) {
                baseLine /= transform.getScaleY();
            }
            from = new Point2D.Double(startX, baseLine);
            transform.transform(from, from);
        }
        String text = word.toString();
        if (getTrimLength(text) > 0) {
            WordElement n = createWordElement(element, length, element.getCharacterWidths(), element.getKerningArray(),
                    transform, simpleText, text, bounds, from, textStyle);
            result.add(n);
        }
        word.setLength(0);
        return width;
    }

    private static @Nonnull
    WordElement createWordElement(TextElement element, int length, double @Nonnull[] charWidth, double[] kerning,
            AffineTransform transform, boolean simpleText, String text, Rectangle2D.Double bounds, Point2D from,
            TextStyle textStyle) {
        int len = text.length();
        double[] charWidth2 = subArray(charWidth, len, length - len);
        double firstWidth = kerning == null ? 0.0 : kerning[length - len];
        if (firstWidth != 0) {
            charWidth2[0] -= firstWidth;
        }
        if (!simpleText) {
            // scale the char widths
            final double[] transformed = new double[charWidth2.length * 2];
            for (int i = 0; i < charWidth2.length; i++) {
                transformed[i * 2] = charWidth2[i];
            }
            double width = transform.getScaleX() + transform.getShearX();
            double height = transform.getScaleY() + transform.getShearY();

            AffineTransform scaler = AffineTransform.getScaleInstance(width, height);
            scaler.transform(transformed, 0, transformed, 0, charWidth2.length);
            for (int i = 0; i < charWidth2.length; i++) {
                charWidth2[i] = transformed[i * 2];
            }
        }
        WordElement n = new WordElement(text, bounds, charWidth2, element.getPageIndex(), textStyle,
                element.getElementID().getDescendant(length));
        n.setStartPointX(from);
        return n;
    }

    /**
     * gives the style of the text element
     *
     * @param pdfText {@link TextElement} to check the style
     * @return TextStyle
     */
    public static TextStyle getStyle(TextElement pdfText) {
        return new TextStyle(pdfText, MAXIMUM_CONCAT_RATIO);
    }

    /** helper field for passing on the style between different calls to {@link #convertText} */
    @InternalApi
    public static class StyleState {
        private TextStyle style;
    }

    /**
     * creates the words from one or more consecutive text elements of the same line<br>
     * removes soft hyphens
     *
     * @param pos position in inputList
     * @param inputList to get the next elements
     * @param output receives the created words
     * @param state helper field to process same style text box
     * @param language Language tag for using the correct cultural breaks
     * @param useBreakIterator need cultural breaks by using the {@link BreakIterator}
     * @return int count of consumed elements of the inputList
     */
    public static int convertText( //
            int pos, //
            final List<? extends DrawableElement> inputList, //
            List<DrawableElement> output, //
            StyleState state, //
            String language, //
            boolean useBreakIterator) {
        int index = pos;
        // count of additionally consumed elements
        int result = 0;

        StyledElement previous = new StyledElement((TextElement)inputList.get(index++));
        // skip empty text elements
        while (isEmptyText(previous.element) && index < inputList.size()) {
            result++;
            DrawableElement next = inputList.get(index++);
            if (!(next instanceof TextElement)) {
                return result;
            }
            previous = new StyledElement((TextElement)next);
        }

        List<StyledElement> words = null;
        boolean trashLastWS = false;
        mainloop:
        while (index < inputList.size()) {
            DrawableElement de = inputList.get(index);
            if (!(de instanceof TextElement)) {
                if (words == null) {
                    LinkedList<WordElement> splt = splitTextElement(previous.element, previous.style,
                            useBreakIterator, language);
                    if (splt != null) {
                        output.addAll(splt);
                    }
                    if (state != null) {
                        state.style = previous.style;
                    }
                    return result + 1;
                }
                break;
            }

            StyledElement current = new StyledElement((TextElement)de);
            if (isSameLine(previous, current)) {
                if (isWordGap(previous, current, false)) {
                    // remove trailing space
                    if (trashLastWS && words != null && canMergeWords(words.get(words.size() - 2), current, true)) {
                        words.remove(words.size() - 1);
                        result++;
                    }
                    if (words == null) {
                        words = new ArrayList<>();
                        words.add(previous);
                    }
                    trashLastWS = isBlankElement(current);
                    words.add(current);
                    previous = current;
                } else if (trashLastWS && words != null && canMergeWords(words.get(words.size() - 2), current, false)) {
                    // remove trailing space
                    words.remove(words.size() - 1);
                    result++;
                    trashLastWS = isBlankElement(current);
                    words.add(current);
                    previous = current;
                } else {
                    int firstLength = getTrimLength(current.element.getText());
                    if (firstLength == 0 || "\u00ad".equals(current.element.getText())
                            || "\uefff".equals(current.element.getText())) {
                        // ignore this element
                        result++;
                    } else if (getTrimLength(previous.element.getText()) == 0
                            && getTopRightPoint(previous.element).distance(getTopRightPoint(current.element)) < previous.style.getWsWidthScaled() / 4) {
                        // the previous element is blank and at the same position: replace it
                        if (words == null) {
                            words = new ArrayList<>();
                        } else if (words.size() >= 2 && !"\u00ad".equals(previous.element.getText()) && !canMergeWords(words.get(words.size() - 2), current, false)) {
                            break;
                        }
                        if (words.size() > 0) {
                            words.set(words.size() - 1, current);
                        } else {
                            words.add(current);
                        }
                        trashLastWS = false;
                        previous = current;

                        result++;

                    } else {
                        int previousLength = getTrimLength(previous.element.getText());
                        Point2D pPrev = getEdgePoint(previous.element, false);
                        Point2D pCurrent = getTopRightPoint(current.element);
                        double diff = Math.abs(pPrev.getY() - pCurrent.getY());
                        if (pCurrent.getX() < pPrev.getX() && diff < 1
                                && (previousLength != previous.element.getText().length() || firstLength != current.element.getText().length())) {
                            // try removing whitespace at the touching ends
                            int p1_len = previous.element.getText().length();
                            int p2_len = current.element.getText().length();
                            TextElement p1 = previous.element;
                            TextElement p2 = current.element;
                            previous.element = trimWhitespace(previous.element, false);
                            current.element = trimWhitespace(current.element, true);
                            pPrev = getEdgePoint(previous.element, false);
                            pCurrent = getTopRightPoint(current.element);
                            boolean trimmed = p1_len != previous.element.getText().length()
                                    || p2_len != current.element.getText().length();
                            if (trimmed && canMergeWords(previous, current, trimmed)) {
                                if (trashLastWS && words != null && canMergeWords(words.get(words.size() - 2),
                                        current, trimmed)) {
                                    words.remove(words.size() - 1);
                                    result++;
                                }
                                if (words == null) {
                                    words = new ArrayList<>();
                                    words.add(previous);
                                }
                                trashLastWS = isBlankElement(current);
                                words.add(current);
                                previous = current;
                                index += 1;
                                continue mainloop;
                            }
                            previous.element = p1;
                            current.element = p2;
                        }
                        if (pCurrent.getX() < pPrev.getX() && diff < 1) {
                            // the boxes overlap: check for duplicate characters at the end and the start
                            double min = pPrev.getX() - pCurrent.getX();
                            double[] widths = previous.element.getCharacterWidths();
                            int offset1 = widths.length - 1;
                            Point2D pCurrentEnd = getEdgePoint(current.element, false);
                            if (pCurrentEnd.getX() < pPrev.getX()) {
                                double delta = pPrev.getX() - pCurrentEnd.getX();
                                min -= delta;
                                offset1 = widths.length - 1;
                                for (; offset1 >= 0; offset1--) {
                                    double charWidth = widths[offset1];
                                    if (delta > charWidth * 0.54) {
                                        delta -= charWidth;
                                    } else if (Math.abs(delta) < charWidth * (1 - 0.54)) {
                                        break;
                                    } else {
                                        // boxes are just too far away
                                        break mainloop;
                                    }
                                }
                            }
                            double p1Scale = previous.element.getScale();
                            double p1leftDelta = min;
                            int p1count = 0;
                            for (int i = offset1; i >= 0; i--) {
                                double charWidth = widths[i] * p1Scale;
                                if (p1leftDelta > charWidth * 0.54) {
                                    p1leftDelta -= charWidth;
                                    p1count++;
                                } else {
                                    break;
                                }
                            }
                            double p2leftDelta = min;
                            double p2Scale = current.element.getScale();
                            int p2count = 0;
                            widths = current.element.getCharacterWidths();
                            for (int i = 0; i < widths.length; i++) {
                                double charWidth = widths[i] * p2Scale;
                                if (p2leftDelta > charWidth * 0.54) {
                                    p2leftDelta -= charWidth;
                                    p2count++;
                                } else {
                                    break;
                                }
                            }
                            // if the last characters of the previous box and the first characters of the current box are the same, remove the duplicate
                            if (p1count > 0 && p1count == p2count && previous.style.isSimilar(current.style)) {
                                int o = previous.element.getText().length() - offset1 - 1;
                                String prevTail = previous.element.getText().substring(previous.element.getText().length() - p1count - o, previous.element.getText().length() - o);
                                String nextHead = current.element.getText().substring(0, p1count);
                                boolean equals = prevTail.equals(nextHead);
                                // just fix the first character if a combining mark was found
                                if (!equals && prevTail.length() == 1 && nextHead.length() == 1 && o == previous.element.getText().length() - 1) {
                                    char c = nextHead.charAt(0);
                                    if (CombiningMarks.isSpacingDiacritic(c)) {
                                        String temp = Normalizer.normalize(prevTail + CombiningMarks.toCombiningMark(c), Normalizer.Form.NFC);
                                        if (temp.length() == 1) {
                                            previous.element.setText(temp + previous.element.getText().substring(1));
                                            equals = true;
                                        }
                                    }
                                }
                                if (equals) {
                                    if (p1count == previous.element.getText().length()) {
                                        result++;
                                        if (words != null && words.size() > 0) {
                                            words.remove(words.size() - 1);
                                        }
                                        if (words == null) {
                                            words = new ArrayList<>();
                                        }
                                        words.add(current);
                                        previous = current;
                                    } else if (p1count == current.element.getText().length()) {
                                        result++;
                                    } else {
                                        if (words == null) {
                                            words = new ArrayList<>();
                                            words.add(previous);
                                        }
                                        TextElement n = current.element;
                                        String rest = n.getText().substring(p1count, n.getText().length());
                                        double[] cw = Arrays.copyOfRange(n.getCharacterWidths(), p1count,
                                                n.getCharacterWidths().length);
                                        double[] kerning = n.getKerningArray() == null ? null
                                                : Arrays.copyOfRange(n.getKerningArray(), p1count, n.getKerningArray().length);
                                        AffineTransform transform = new AffineTransform(n.getTransformMatrix());
                                        transform.translate(min - p2leftDelta, 0);
                                        cw[0] -= p2leftDelta;
                                        n = createSubElement(n, rest, cw, kerning, transform);
                                        StyledElement s = new StyledElement(n);
                                        trashLastWS = isBlankElement(s);
                                        words.add(s);
                                        previous = s;
                                    }
                                    index += 1;
                                    continue mainloop;
                                }
                            }
                        }
                        if (words == null) {
                            LinkedList<WordElement> splt = splitTextElement(previous.element, previous.style,
                                    useBreakIterator, language);
                            if (splt != null) {
                                output.addAll(splt);
                            }
                            if (state != null) {
                                state.style = previous.style;
                            }
                            return result + 1;
                        }
                        break; // here we are done
                    }
                }
            } else {
                if (words == null) {
                    LinkedList<WordElement> splt = splitTextElement(previous.element, previous.style, useBreakIterator,
                            language);
                    if (splt != null) {
                        output.addAll(splt);
                    }
                    if (state != null) {
                        state.style = previous.style;
                    }
                    return result + 1;
                }
                break;
            }
            index += 1;
        }

        if (words == null) {
            LinkedList<WordElement> splt = splitTextElement(previous.element, previous.style, useBreakIterator,
                    language);
            if (splt != null) {
                output.addAll(splt);
            }
            if (state != null) {
                state.style = previous.style;
            }
            return result + 1;
        }
        // clean up: if no more elements an hyphenation is at the end, remove that, too
        if (trashLastWS && words.size() > 1) {
            StyledElement element = words.get(words.size() - 2);
            if (element.element.getText().endsWith("-")) {
                words.remove(words.size() - 1);
                result++;
            }
        }

        StringBuilder bigString = new StringBuilder();
        for (StyledElement word : words) {
            bigString.append(word.element.getText());
        }
        TextElement summarizedWord = null;
        if (bigString.length() > 0 && bigString.charAt(bigString.length() - 1) == SUMMARIZE && index < inputList.size()) {
            DrawableElement next = inputList.get(index);
            if (next instanceof TextElement) {
                summarizedWord = previous.element;
                bigString.replace(bigString.length() - 1, bigString.length(), "");
                bigString.append(((TextElement)next).getText());
                words.remove(words.size() - 1);
            }
        }
        String theText = bigString.toString();
        // creates the breaks
        BreakIterator instance = useBreakIterator ? BreakIterator.getWordInstance() : new NoBreakIterator();
        instance.setText(normalizeQuotes(theText));
        WordElement formerWord = null;
        TextStyle currentStyle = state != null ? state.style : null;
        int position = 0;
        loop:
        for (StyledElement word : words) {
            if (currentStyle == null || !currentStyle.equalsWithColors(word.style)) {
                currentStyle = word.style;
            }
            LinkedList<WordElement> wordResult = splitTextElement(word.element, theText, position, currentStyle,
                    useBreakIterator, language);
            if (wordResult != null && !wordResult.isEmpty()) {
                boolean used = false;
                if (formerWord != null) {
                    WordElement element = wordResult.getFirst();
                    char prevChar = position >= 2 ? theText.charAt(position - 2) : ' ';
                    char prevChar1 = theText.charAt(position - 1);
                    char nextChar = theText.charAt(position);
                    // ignore possibly duplicate characters
                    boolean duplicate = prevChar1 == nextChar && !Character.isLetterOrDigit(nextChar);
                    // do not concat broken words
                    boolean dot = prevChar == '.' && prevChar1 == '.' && nextChar != '.';
                    if (duplicate) {
                        // duplicate must be directly attached
                        boolean whitespace = Character.isWhitespace(nextChar);
                        duplicate &= !whitespace;
                        dot = whitespace;
                    }
                    boolean separated = !Character.isWhitespace(prevChar1) && !Character.isWhitespace(nextChar);
                    boolean noBoundary = !(useBreakIterator && nextChar != 0xFFFE && prevChar1 != 0xFFFE
                            && instance.isBoundary(position));
                    if ((separated && noBoundary || duplicate) && !dot) {
                        wordResult.removeFirst();
                        formerWord.append(element);
                        used = true;
                    }
                }
                position += word.element.getText().length();
                if (!wordResult.isEmpty()) {
                    formerWord = wordResult.getLast();
                }
                // add the element
                output.addAll(wordResult);
                continue loop;
            }
            position += word.element.getText().length();
            formerWord = null;
        }

        if (summarizedWord != null) {
            WordElement newPDFWord = new WordElement(summarizedWord.getText(),
                    (Rectangle2D.Double)summarizedWord.getBounds(), summarizedWord.getCharacterWidths(),
                    summarizedWord.getPageIndex(), currentStyle, summarizedWord.getElementID().getDescendant());
            output.add(newPDFWord);
            result++;
        }
        if (state != null) {
            state.style = currentStyle;
        }
        return result + words.size();
    }

    private static TextElement createSubElement(TextElement n, String p1, double[] cw, double[] kerning,
            AffineTransform transform) {
        double scale = Math.sqrt(transform.getScaleX() * transform.getScaleX() + transform.getShearY() * transform.getShearY());
        TextElement subElement = new TextElement(n.getFontInfo(), n.getFontSize() / (float)scale, transform, p1,
                n.getFillPaint(), n.getStrokePaint(), cw, kerning, false, n.getElementID());
        subElement.setPageIndex(n.getPageIndex());
        return subElement;
    }

    private static boolean isBlankElement(StyledElement s) {
        return "\u00ad".equals(s.element.getText()) || "\uefff".equals(s.element.getText())
                || getTrimLength(s.element.getText()) == 0;
    }

    private static void normalizeWhitespace(StyledElement current) {
        TextElement element = current.element;
        double wsWidth = current.style.getWsWidth();
        if (wsWidth == 0) {
            // corrections based on kerning not possible
            return;
        }
        double[] kerning = element.getKerningArray();
        double[] charWidths = element.getCharacterWidths();
        String text = element.getLabel();
        if (kerning == null) {
            int removeCharCount = 0;
            for (int i = 0; i < charWidths.length; i++) {
                if (isWhitespace(text.charAt(i)) && charWidths[i] <= 0) {
                    removeCharCount++;
                }
            }
            if (removeCharCount > 0) {
                double[] newCharWidth = new double[charWidths.length - removeCharCount];
                StringBuilder newText = new StringBuilder(text.length() - removeCharCount);
                int pos = 0;
                for (int i = 0; i < charWidths.length; i++) {
                        if (!isWhitespace(text.charAt(i)) || !(charWidths[i] <= 0)) {
                            newCharWidth[pos] = charWidths[i];
                            newText.append(text.charAt(i));
                            pos += 1;
                        }
                }
                element.setCharWidths(newCharWidth);
                element.setText(newText.toString());
            }
            return;
        }
        if (kerning.length != charWidths.length) {
            return;
        }
        // look for faked spaces
        int spaces = 0;
        int space2 = 0;
        for (int i = 0; i < charWidths.length; i++) {
            boolean blankChar = isWhitespace(text.charAt(i));
            double nextKerning = i < kerning.length - 1 ? kerning[i + 1] : 0.0;
            if (blankChar && nextKerning < 0 && charWidths[i] + nextKerning < wsWidth * 0.15) {
                space2++;
                continue;
            }
            // look for double characters
            if (i < kerning.length - 1 && nextKerning < 0 && text.charAt(i) == text.charAt(i + 1)) {
                if (-nextKerning > charWidths[i] * 0.9 && -nextKerning < charWidths[i] * 1.1) {
                    space2++;
                    continue;
                }
            }
            if (kerning[i] * 1.1 > wsWidth && !blankChar && charWidths[i] - kerning[i] > wsWidth * 0.8) {
                // faked space due to kerning. if at the beginning, to not add an space but subtract char width
                spaces++;
                if (i == 0) {
                    space2++;
                }
            } else if (blankChar && charWidths[i] <= 0) {
                // unprinted whitespace
                if (nextKerning >= wsWidth / 2 && i < charWidths.length - 1) {
                    // instead of removing it, distribute it to this and the following char
                    charWidths[i] += nextKerning;
                    charWidths[i + 1] -= nextKerning;
                    kerning[i + 1] = 0;
                } else {
                    space2++;
                }
            }
        }
        if (spaces == 0 && space2 == 0) {
            // most case, nothing todo
            return;
        }
        int length = spaces - space2;
        double[] newKerning = new double[kerning.length + length];
        double[] newCharWidth = new double[charWidths.length + length];
        if (newKerning.length == 0 && newCharWidth.length == 0) {
            // all characters removed
            return;
        }
        StringBuilder newText = new StringBuilder(text.length() + length);
        // now rebuild the position data
        int pos = 0;
        boolean textOffsetFixed = false;
        for (int i = 0; i < charWidths.length; i++) {
            char textc = text.charAt(i);
            boolean blank = isWhitespace(textc);
            double cw = charWidths[i];
            double mykerning = kerning[i];
            double nextKern = i < kerning.length - 1 ? kerning[i + 1] : 0.0;
            if (blank && nextKern < 0 && cw + nextKern < wsWidth * 0.15) {
                // remove the space and move its width to the neighbour
                if (pos < newCharWidth.length) {
                    newKerning[pos] += cw + nextKern;
                    newCharWidth[pos] += cw;
                    if (i + 1 < kerning.length) {
                        kerning[i + 1] = 0;
                    }
                } else if (pos > 0) {
                    newKerning[pos - 1] += cw + nextKern;
                    newCharWidth[pos - 1] += cw + nextKern;
                    if (i < kerning.length + 1) {
                        kerning[i + 1] = 0;
                    }
                }
                continue;
            } else if (i < kerning.length - 1 && nextKern < 0 && textc == text.charAt(i + 1)
                    && -nextKern > cw * 0.9 && -nextKern < cw * 1.1) {
                // duplicate character drawn over itself
                newKerning[pos] = mykerning;
                newCharWidth[pos] += cw;
                if (i < kerning.length + 1) {
                    kerning[i + 1] = 0; // fix ignored kerning for next iteration
                }
                continue;
            } else if (mykerning * 1.1 > wsWidth && !blank && charWidths[i] - kerning[i] > wsWidth * 0.8) {
                // faked space due to kerning
                if (i == 0) {
                    // take the kerning as letter spacing and reduce the width of this char,
                    // so that splitWords will not see this kerning anymore
                    textOffsetFixed = true;
                    offsetTextStart(element, mykerning);
                    newCharWidth[pos++] = cw - mykerning;
                    newText.append(textc);
                    continue;
                }
                newCharWidth[pos++] += mykerning; // the inserted space gets the kerning as width
                newCharWidth[pos++] += cw - mykerning;
                newText.append(' ');
                newText.append(textc);
                continue;
            } else if (cw <= 0) {
                // unprinted whitespace
                if (blank && nextKern <= wsWidth / 2) {
                    if (pos < newCharWidth.length) {
                        newKerning[pos] += cw;
                        newCharWidth[pos] += cw;
                    } else if (pos > 0) {
                        // add it to the former character
                        newKerning[pos - 1] += cw;
                        newCharWidth[pos - 1] += cw;
                    }
                    continue;
                }
            }
            newKerning[pos] += mykerning;
            newCharWidth[pos] += cw;
            newText.append(textc);
            pos += 1;
        }
        if (newKerning.length > 0 && newKerning[0] != 0) {
            double sub = newKerning[0];
            newCharWidth[0] -= sub;
            newKerning[0] = 0;
            offsetTextStart(element, sub);
            textOffsetFixed = true;
        }
        element.setCharWidths(newCharWidth);
        element.setKerning(newKerning);
        element.setText(newText.toString());
        if (textOffsetFixed) {
            // recalculate the bounds
            element.calculateBounds(new AffineTransform(element.getTransformMatrix()), element.getTextWidth(), element
                    .getTextHeight());
        }
    }

    /**
     * Move the start of the text by the given offset in the coordinates of this element
     *
     * @param text the text element to move
     * @param offset offset X
     */
    protected static void offsetTextStart(TextElement text, double offset) {
        Point2D.Double point = new Point2D.Double(offset, 0.0);
        double[] matrix6 = new double[6];
        double[] transformMatrix = text.getTransformMatrix();
        System.arraycopy(transformMatrix, 0, matrix6, 0, 4);
        AffineTransform postTransform = new AffineTransform(matrix6);
        point = (Point2D.Double)postTransform.transform(point, point);
        transformMatrix[4] += point.getX();
        transformMatrix[5] += point.getY();
        text.setTransformMatrix(transformMatrix);
    }

    /**
     * @param c char to check
     * @return boolean TRUE if the given character is a control or space character, a byte order mark or a zero
     *         width or direction mark
     */
    public static boolean isWhitespace(char c) {
        return c <= 32 || isSpaceChar(c) || c == '\uFEFF' || c >= '\u200B' && c <= '\u200F';
    }

    private static boolean isSpaceChar(final char ch) {
        if (ch > 127) {
            return Character.isWhitespace(ch);
        }
        return ch == 32 || ch >= 9 && ch <= 13 || ch >= 28 && ch <= 31;
    }

    /**
     * @param ch the character to check (Unicode)
     * @return boolean TRUE if the given character is a non breaking space or a whitespace<br>
     *         non breaking spaces so far:<br>
     *         U+00A0 (160) -> NO-BREAK SPACE<br>
     *         U+2007 (8199) -> FIGURE SPACE<br>
     *         U+200B (8203) -> ZERO WIDTH SPACE<br>
     *         U+202F (8239) -> NARROW NO-BREAK SPACE<br>
     */
    private static boolean isNonBreakingSpace(final char ch) {
        return ch == '\u00A0' || ch == '\u2007' || ch == '\u202f' || ch == '\u200B' || isSpaceChar(ch);
    }

    /**
     * check if this Drawable Element is text with length ==0 or contains empty spaces, only
     *
     * @param de the Drawable element
     * @return boolean TRUE if the element is not a {@link TextElement}, is empty or contains spaces and soft hyphens
     *         only
     */
    private static boolean isEmptyText(DrawableElement de) {
        if (!(de instanceof TextElement)) {
            return true;
        }
        TextElement text = (TextElement)de;
        String text2 = text.getText();
        if (text2 == null || text2.isEmpty()) {
            return true;
        }
        for (int i = 0; i < text2.length(); i++) {
            char c = text2.charAt(i);
            if (!Character.isWhitespace(c) && c != '\u00AD') {
                return false;
            }
        }
        return true;
    }

    private static boolean canMergeWords(StyledElement element1, StyledElement element2, boolean isOldAnno) {
        return isSameLine(element1, element2) && isWordGap(element1, element2, isOldAnno);
    }

    private static boolean isSameLine(StyledElement first, StyledElement next) {
        // check if not the same label orientation
        if (first.element.getRotation() != next.element.getRotation()) {
            return false;
        }

        float fontSizeFirst = first.style.getFontSize();
        float fontSizeSecond = next.style.getFontSize();
        double minSameLine = .9;
        double maxLineDistance = .75;
        // be more tolerant for sub and super script elements
        if (first.style.isSubscript() || first.style.isSuperscript() || next.style.isSubscript()
                || next.style.isSuperscript()) {
            minSameLine = 0.5;
            maxLineDistance = 0.5;
        }
        double ratioFontSize = Math.min(fontSizeFirst / fontSizeSecond, fontSizeSecond / fontSizeFirst);
        if (ratioFontSize < minSameLine) {
            return false;
        }

        Point2D pPrev = getEdgePoint(first.element, false);
        Point2D pCurrent = getTopRightPoint(next.element);
        double diffY = Math.abs(pPrev.getY() - pCurrent.getY());

       if (diffY < 1.0) { // same line
            return true;
        }

       double top = Math.max(pPrev.getY() - first.element.getTextHeight(), pCurrent.getY() - next.element.getTextHeight());
       double base1 = Math.min(pPrev.getY(), pCurrent.getY());
       // the vertical overlap of the two elements is too small
       if ((base1 - top) / Math.max(first.element.getTextHeight(), next.element.getTextHeight())
               < maxLineDistance) {
           return false;
       }

        return true;
    }

    /**
     * check if the element 'next' should be added as the next part of the word
     *
     * @param first the first word
     * @param next the second word
     * @param oldWordGapNeedForNegativeGap if true, a smaller word gap is accepted
     * @return boolean TRUE if the elements given should be joined to a single one, FALSE otherwise
     */
    private static boolean isWordGap(StyledElement first, StyledElement next, boolean oldWordGapNeedForNegativeGap) {
        Point2D pPrev = getEdgePoint(first.element, false);
        Point2D pCurrent = getTopRightPoint(next.element);

        double horizontalLimit = oldWordGapNeedForNegativeGap ? 0.54 : 1;

        double maxWordGap = Math.min(first.style.getWsWidthScaled(), next.style.getWsWidthScaled()) * horizontalLimit;
        double diffX = pCurrent.getX() - pPrev.getX();

        if (diffX < 0
                && (Double.isNaN(first.style.getActualSpaceWidth()) // ignore for known space widths
                && Double.isNaN(next.style.getActualSpaceWidth()))) {
            maxWordGap = Math.max(Math.max(first.style.getTextHeight(), next.style.getTextHeight()) / 2 * horizontalLimit,
                    maxWordGap);
        }
        if (diffX < 0 && -diffX < maxWordGap * MAXIMUM_NEGATIVE_CONCAT_RATIO) {
            String prevText = first.element.getText();
            if (prevText.length() > 0 //
                    && isWhitespace(prevText.charAt(prevText.length() - 1)) // ends with whitespace
                    && getTrimLength(prevText) > 0) { // does not contain whitespace only
                return false;
            }
            String nextText = next.element.getText();
            if (nextText.length() > 0
                    && isWhitespace(nextText.charAt(0)) // starts with whitespace
                    && getTrimLength(nextText) > 0) { // does not contain whitespace only
                return false;
            }
            return true;
        }
        double kerningAverage1 = first.style.getAverageKerning();
        double kerningAverage2 = next.style.getAverageKerning();
        if (!(Double.isNaN(kerningAverage1) || Double.isNaN(kerningAverage2))) {
            // Characters belonging to a word have smaller gaps than characters of different words
            double averageWhiteSpaceWidth = maxWordGap / MAXIMUM_CONCAT_RATIO;
            // apply the word average kerning
            double scale1 = first.element.getScale();
            double scale2 = next.element.getScale();
            double wordKerning;
            if (kerningAverage1 * scale1 < 1 && kerningAverage2 * scale2 < 1) {
                double minKerning1 = minKerning(first.element) * scale1;
                double minKerning2 = minKerning(next.element) * scale2;
                if ((minKerning1 < 0 && minKerning2 < 0)
                        || first.style.equalsWithColors(next.style) && (minKerning1 < 0 || minKerning2 < 0)) {
                    wordKerning = Math.max(averageWhiteSpaceWidth / 3.0,
                            (averageWhiteSpaceWidth + 2 * Math.min(minKerning1, minKerning2))
                            / 2);
                } else {
                    wordKerning = (averageWhiteSpaceWidth + Math.max(minKerning1, minKerning2)) / 2;
                }
            } else {
                wordKerning = (averageWhiteSpaceWidth + Math.max(kerningAverage1 * scale1, kerningAverage2 * scale2)) / 2;
            }
            // check if word whitespace width exists
            double spaceWidth1 = first.style.getActualSpaceWidth() * scale1;
            double spaceWidth2 = next.style.getActualSpaceWidth() * scale2;
            if (!(Double.isNaN(spaceWidth1) && Double.isNaN(spaceWidth2))) {
                // calculate actual (scaled) space width

                double actualSpaceWidth = Math.min(Double.isNaN(spaceWidth1) ? Double.MAX_VALUE : spaceWidth1,
                        Double.isNaN(spaceWidth2) ? Double.MAX_VALUE : spaceWidth2);

                if (actualSpaceWidth / 2 > wordKerning) {
                    wordKerning = actualSpaceWidth / 2;
                }
                if (actualSpaceWidth <= wordKerning) {
                    // space width is lower than the measured word gap
                    if (first.style.equalsWithColors(next.style)) {
                        // best guess
                        wordKerning = Math.max(actualSpaceWidth * 0.8, wordKerning / 3.0);
                    }
                }
            }
            // bring the value to the scope of the original word gap
            maxWordGap = wordKerning * MAXIMUM_CONCAT_RATIO * horizontalLimit;
        }
        if (diffX < 0) {
            double[] charWidths1 = first.element.getCharacterWidths();
            double[] charWidths2 = next.element.getCharacterWidths();
            if (charWidths1.length > 0 && charWidths2.length > 0) {
                // accept an overlap of up to half of the touching characters, corrected by negative kerning
                double scale1 = first.element.getScale();
                double scale2 = next.element.getScale();
                double widthCompare = Math.min(charWidths1[charWidths1.length - 1] * scale1, charWidths2[0] * scale2) / 2;
                double kerning1 = first.style.getAverageKerning() * scale1;
                double kerning2 = next.style.getAverageKerning() * scale2;
                if (kerning1 < 0 && kerning2 < 0) {
                    widthCompare -= (kerning1 + kerning2) / 2;
                } else if (Double.isNaN(kerning1) && kerning2 < 0) {
                    widthCompare -= kerning2;
                } else if (Double.isNaN(kerning2) && kerning1 < 0) {
                    widthCompare -= kerning1;
                }
                if (-diffX < widthCompare) {
                    diffX = 0;
                }
            }
        }
        if (Math.abs(diffX) > maxWordGap) {
            Point2D pPrev2 = getEdgePoint(first.element, true);
            double diffY = Math.abs(pPrev.getY() - pCurrent.getY());
            if (diffY >= 1) {
                return false;
            }
            return pCurrent.getX() > pPrev2.getX() && pCurrent.getX() < pPrev.getX();
        }
        return true;
    }

    private static double minKerning(TextElement element) {
        double[] kerning = element.getKerningArray();
        if (kerning == null || kerning.length == 0) {
            return 0.0;
        } else if (kerning.length == 1) {
            return kerning[0];
        }
        double rv = Double.MAX_VALUE;
        String text = element.getText();
        for (int i = 1; i < kerning.length; i++) { // ignore first kerning, as this is start data
            int t = Character.getType(text.charAt(i));
            if (t == Character.COMBINING_SPACING_MARK || t == Character.NON_SPACING_MARK) {
                continue;
            }
            double k = kerning[i];
            if (k < rv) {
                rv = k;
            }
        }
        return rv;
    }

    /**
     * find the physical space width from the widths of the space characters<br>
     * style -> actual SpaceWidth This value determines if a value is a whitespace or not
     *
     * @param textElements List of all PDFTexts to process the space width
     */
    public static void calculateActualSpaceWidth(List<TextElement> textElements) {
        if(textElements.size()==0) {
            return;
        }
        double minSpaceWidth = Double.NaN;

        double sum = 0.0;
        int spaceCount = 0;
        int charCount = 0;
        double width;
        for (TextElement pdfText : textElements) {
            final String text = pdfText.getText();
            charCount += text.length();
            if (pdfText.getText().indexOf(' ') < 0) {
                continue;
            }
            for (int i = 1; i < text.length() - 1; i++) { // ignore the first and last character
                width = pdfText.getCharacterWidths()[i];
                if (text.charAt(i) == ' ') {
                    if (pdfText.getKerningArray() != null) {
                        double kerning1 = pdfText.getKerningArray()[i];
                        if (kerning1 > width - kerning1) {
                            width -= kerning1;
                        }
                    }
                    minSpaceWidth = Double.isNaN(minSpaceWidth) ? width : Math.min(minSpaceWidth, width);
                    spaceCount++;
                } else {
                    if (pdfText.getKerningArray() != null) {
                        width -= pdfText.getKerningArray()[i];
                    }
                    sum += width;
                }
            }
        }
        final double actualSpaceWidth;
        if (spaceCount != 0 && !Double.isNaN(minSpaceWidth)) {
            // the space width is limited to four times the average character width
            actualSpaceWidth = Math.min(minSpaceWidth, sum / (charCount - spaceCount) * 4.0);
        } else {
            // no space in text
            actualSpaceWidth = calculateActualSpaceWidthFromCharDistances(textElements);
            if (!Double.isNaN(actualSpaceWidth)) {
                textElements.forEach(element -> {
                    element.getStyle().setWsWidth(actualSpaceWidth);
                    element.getStyle().setWsWidthScaled(actualSpaceWidth * element.getScale());
                });
            }
        }
        textElements.forEach(element -> element.getStyle().setActualSpaceWidth(actualSpaceWidth));
    }

    /**
     * estimates the space width from the distances between the characters and between the text boxes of a line
     *
     * @param textElements List of all PDFTexts to process the space width
     * @return double the estimated space width or Double.NaN if it can not be estimated
     */
    public static double calculateActualSpaceWidthFromCharDistances(List<TextElement> textElements) {
        if (textElements.size() <= 1) {
            return Double.NaN;
        }
        List<Double> kernings1 = new ArrayList<>();
        // widths of space characters that are drawn
        List<Double> hiddenWS = new ArrayList<>();
        double nextStart = Double.MIN_VALUE;
        double y = Double.MIN_VALUE;
        double avgWidth = 0;
        int cpc = 0;

        for (TextElement pdfText : textElements) {
            if (pdfText.getRotation() != 0) {
                continue;
            }
            double[] kerning = pdfText.getKerningArray();
            double[] cWidth = pdfText.getCharacterWidths();
            double factor = pdfText.getScale();
            double currentY = pdfText.getY();
            double startPoint = pdfText.getX() + (kerning != null ? kerning[0] * factor : 0.0);
            if (Math.abs(currentY - y) > 5e-06) {
                // new text line
                y = currentY;
            } else if (nextStart != Double.MIN_VALUE) {
                // gap to the previous text box on the same line
                double diff = (startPoint - nextStart) / factor;
                if (diff < avgWidth / cpc * 3) {
                    if (diff < 0.001) {
                        kernings1.add(0.001);
                    } else {
                        kernings1.add(diff);
                    }
                }
            }
            double newStart = startPoint + pdfText.getTextWidth() * factor;
            nextStart = newStart;
            // write all char distances to list
            final String text = pdfText.getText();
            if (kerning != null) {
                for (int i = 0; i < cWidth.length; i++) {
                    int t = Character.getType(text.charAt(i));
                    if (t == Character.COMBINING_SPACING_MARK || t == Character.NON_SPACING_MARK) {
                        // ignore not printed characters
                        continue;
                    }
                    double diff = kerning[i];
                    if (i > 0) {
                        // add kerning
                        kernings1.add(Math.abs(diff * factor) > 0.2 ? diff : 0.001);
                    }
                    if (t == Character.SPACE_SEPARATOR) {
                        double hidden = cWidth[i] - diff;
                        if (hidden > 0.001) {
                            hiddenWS.add(hidden);
                        }
                    }
                    avgWidth += cWidth[i] - diff;
                }
            } else {
                for (int i = 0; i < cWidth.length; i++) {
                    int t = Character.getType(text.charAt(i));
                    if (t == Character.COMBINING_SPACING_MARK || t == Character.NON_SPACING_MARK) {
                        // ignore not printed characters
                        continue;
                    }
                    if (i > 0) {
                        kernings1.add(0.001);
                    }
                    if (t == Character.SPACE_SEPARATOR) {
                        double hidden = cWidth[i];
                        if (hidden > 0.001) {
                            hiddenWS.add(hidden);
                        }
                    }
                    avgWidth += cWidth[i];
                }
            }
            cpc += cWidth.length;
        }
        // if a drawn space exists, no estimation is needed
        if (!hiddenWS.isEmpty()) {
            return Double.NaN;
        }

        double averageCharWidth = avgWidth / cpc;
        // remove items, which are bigger than the average char width
        kernings1 = kernings1.stream().filter(d -> d < averageCharWidth).collect(Collectors.toCollection(ArrayList::new));
        RattleSort<Double> sorted = new RattleSort<>(d -> d);
        Pair<Sample<Double>> p = sorted.cluster2(kernings1, true);
        if (p == null) {
            return Double.NaN;
        }
        Sample<Double> top = p.get(true);
        Sample<Double> bottom = p.get(false);
        double topMax = top.getOccurrences().get(top.getOccurrences().size() - 1);
        double bottomMin = bottom.getOccurrences().get(0);
        double estimated;
        if (bottomMin > averageCharWidth / 5 && (bottomMin - topMax) > (bottom.doubleValue() - top.doubleValue()) / 3) {
            estimated = bottomMin * 2.0 / 3;
        } else {
            estimated = Double.NaN;
        }
        return estimated;
    }

    /**
     * calculates the average kerning value of the given textElements (can be a page, can be the entire document)<br>
     * this value is not member of the PDF-Specification<br>
     * If the kerning values fall into two clearly separated clusters, the space width of the styles is reduced to the
     * lower bound of the upper cluster.
     *
     * @param textElements List of all PDFTexts to process the kerning
     */
    public static void calculateAverageKerning(List<TextElement> textElements) {
        if (textElements.size() <= 1) {
            return;
        }
        double avgKerning = 0;
        int kerningCount = 0;
        boolean onlyZeroValues = true;
        // create the kerning value array (evaluates min, and max as well)
        List<Double> kerningValues = new ArrayList<>();
        double min = Double.MAX_VALUE;
        double max = Double.MIN_VALUE;
        double[] kerning;
        double averageSpaceWidth = 0;
        boolean hasAnySpaces = false;
        for (TextElement pdfText : textElements) {
            kerning = pdfText.getKerningArray();
            double cspace = pdfText.getStyle().getWsWidth();
            averageSpaceWidth += cspace;
            if (kerning == null) {
                if (pdfText.getLabel().length() > 1) {
                    kerningCount += pdfText.getLabel().length();
                }
                continue;
            } else if (kerning.length < 2) {
                continue;
            }
            boolean noSpaceInText = pdfText.getText().indexOf(' ') < 0;
            hasAnySpaces |= !noSpaceInText;

            // kerning[0] is the start offset of the box
            for (int i = 1; i < kerning.length; i++) {
                double k = kerning[i];
                int t = Character.getType(pdfText.getText().charAt(i));
                // ignore non spacing marks and the kerning after a whitespace
                if ( (t == Character.COMBINING_SPACING_MARK || t == Character.NON_SPACING_MARK)
                        || !noSpaceInText && Character.isWhitespace(pdfText.getText().charAt(i - 1))) {
                    continue;
                }
                min = Math.min(min, k);
                max = Math.max(max, k);
                kerningValues.add(k);
                if (!(k > cspace)) {
                    kerningCount++;
                    avgKerning += k;
                    onlyZeroValues &= k == 0;
                }
            }
        }
        if (onlyZeroValues && kerningValues.size() == kerningCount) {
            return;
        }
        RattleSort<Double> sorted = new RattleSort<>(d -> d);
        Pair<Sample<Double>> p = sorted.cluster2(kerningValues, true);
        if (p == null) {
            // simple calculation
            if (kerningCount > 0 && !onlyZeroValues) {
                avgKerning /= kerningCount;
                double _avgKerning = avgKerning;
                textElements.forEach(element -> element.getStyle().setAverageKerning(_avgKerning));
            }
        } else {
            Sample<Double> top = p.get(true);
            Sample<Double> bottom = p.get(false);
            double topMax = top.getMax();
            double bottomMin = bottom.getMin();
            if (bottomMin > averageSpaceWidth / textElements.size() / 4
                    && (bottomMin - topMax) > (bottom.doubleValue() - top.doubleValue()) / 4) {
                double bottomMin_fin = bottomMin;
                boolean noWhiteSpaces = !hasAnySpaces;
                textElements.forEach(element -> {
                    TextStyle style = element.getStyle();

                    if (bottomMin_fin < style.getWsWidth()) {

                        double factor = style.getWsWidthScaled() / style.getWsWidth();
                        style.setWsWidth(bottomMin_fin);
                        style.setWsWidthScaled(bottomMin_fin * factor);

                    } else if (noWhiteSpaces && topMax < style.getWsWidth() / 2) {
                        style.setWsWidth(style.getWsWidth() / 2);
                        style.setWsWidthScaled(style.getWsWidthScaled() / 2);
                    }
                });

            }
            if (kerningCount > 0 && !onlyZeroValues) {
                avgKerning /= kerningCount;
                double _avgKerning = avgKerning;
                textElements.forEach(element -> element.getStyle().setAverageKerning(_avgKerning));
            }
        }
    }

    /**
     * Checks if two points are close enough to form a single word.
     *
     * @param whiteSpaceWidth the width of a whitespace
     * @param p0 The end position of the first part
     * @param p1 The start position of the second part
     * @return boolean True if accepted to form a single word, false otherwise
     */
    public static boolean canJoinOnOneWord(double whiteSpaceWidth, Point2D p0, Point2D p1) {
        double diffY = Math.abs(p0.getY() - p1.getY());
        if (diffY >= 1.0) {
            return false;
        }
        double diffX = p1.getX() - p0.getX();
        double maxImposedByNeighbor = whiteSpaceWidth * 0.98;
        if (diffX >= 0) {
            // check for space
            return diffX <= maxImposedByNeighbor;
        }
        // now check the negative gap
        return diffX >= -maxImposedByNeighbor;
    }

    /**
     * Checks if the two rectangles can join to one line (used for copy text to clipboard)
     *
     * @param p0 The first rectangle
     * @param p1 The second rectangle
     * @return boolean True if both rectangles belong to the same text line<br>
     *         False otherwise
     */
    public static boolean canJoinToOneLineForCopyText(Rectangle2D p0, Rectangle2D p1) {
        return canJoinToOneLineForCopyText(p0.getY(), Math.abs(p0.getHeight()), p1.getY(), Math.abs(p1.getHeight()));
    }

    /**
     * Checks if the two positions of characters can join to one line (used for copy text to clipboard)
     *
     * @param y0 position 0
     * @param h0 height 0
     * @param y1 position 1
     * @param h1 height 1
     * @return boolean TRUE if the two elements could belong to the same single line
     */
    public static boolean canJoinToOneLineForCopyText(double y0, double h0, double y1, double h1) {
        if (strictYCompare) {
            return y0 == y1;
        }
        // allowed range for the difference of the positions
        double lower;
        double upper;
        if (h0 < h1) {
            lower = -h0 / 2;
            upper = lower + h1;
        } else {
            upper = h1 / 2;
            lower = upper - h0;
        }
        double t = y0 - y1;
        return !(t < lower) && !(t > upper);
    }

    /**
     * Yields the start point of the text: the left x and the maximum y of its bounds
     *
     * @param text PDFText
     * @return Point2D
     */
    private static Point2D getTopRightPoint(TextElement text) {
        Rectangle2D bounds = text.getBounds();
        return new Point2D.Double(bounds.getX(), LocationUtils.getMaxY(bounds));
    }

    /**
     * Yields the end point of the text, taking rotation and shear into account
     *
     * @param element PDFText
     * @param left if true, the point is moved back by three quarters of the width of the last character
     * @return Point2D
     */
    private static Point2D getEdgePoint(final TextElement element, boolean left) {
        double shift = 0.0;
        if (left) {
            double[] characterWidths = element.getCharacterWidths();
            if (characterWidths.length > 0) {
                shift = -characterWidths[characterWidths.length - 1] * .75;
            }
        }
        if (element.getTextSlope() == 0 && element.getRotation() == 0) {
            Rectangle2D bounds = element.getBounds();
            return new Point2D.Double(bounds.getMaxX() + shift, LocationUtils.getMaxY(bounds));
        }
        AffineTransform at = new AffineTransform(element.getTransformMatrix());
        Point2D.Double point = new Point2D.Double(element.getTextWidth() + shift, 0.0);
        point = (Point2D.Double)at.transform(point, point);
        return point;
    }

    private static TextElement trimWhitespace(TextElement t2, boolean trimStart) {
        // copy data
        TextElement data = t2.subText(0, t2.getText().length());

        String text = data.getText();
        int trim = 0;
        if (trimStart) {
            for (int i = 0; i < text.length() && isWhitespace(text.charAt(i)); i++) {
                trim++;
            }
        } else {
            for (int i = text.length() - 1; i >= 0 && isWhitespace(text.charAt(i)); i--) {
                trim++;
            }
        }
        if (trim == 0) {
            return t2;
        }
        double[] cw = data.getCharacterWidths();
        double[] newCW = new double[cw.length - trim];
        System.arraycopy(cw, trimStart ? trim : 0, newCW, 0, newCW.length);
        data.setCharWidths(newCW);
        double[] kerning = data.getKerningArray();
        if (kerning != null) {
            double[] newKerning = new double[kerning.length - trim];
            System.arraycopy(kerning, trimStart ? trim : 0, newKerning, 0, newKerning.length);
            data.setKerning(newKerning);
        }
        data.setText(text.substring(trimStart ? trim : 0, text.length() - (trimStart ? 0 : trim)));

        AffineTransform transform = new AffineTransform(data.getTransformMatrix());
        if (trimStart) {
            double totalWidth = 0;
            for (int i = 0; i < trim; i++) {
                totalWidth += cw[i];
            }
            double[] newMatrix = new double[6];
            transform.translate(totalWidth, 0);
            transform.getMatrix(newMatrix);
            data.setTransformMatrix(newMatrix);
        }
        data.calculateBounds(transform, data.getTextWidth(), data.getTextHeight());
        return data;
    }

    /**
     * get the Length of a String without leading and trailing whitespaces
     *
     * @param value String to check
     * @return int length without whitespaces (such could even be zero)
     */
    public static int getTrimLength(final String value) {
        if (value == null) {
            return 0;
        }
        int len = value.length();
        int st = 0;
        while (st < len && isWhitespace(value.charAt(st))) {
            st++;
        }
        while (st < len && isWhitespace(value.charAt(len - 1))) {
            len--;
        }
        return len - st;
    }

    /** a text element together with its style */
    private static class StyledElement {
        private TextElement element;
        private TextStyle style;

        public StyledElement(TextElement element) {
            style = TextModuleUtils.getStyle(element);
            this.element = element;
            TextModuleUtils.normalizeWhitespace(this);
        }

        @Override
        public String toString() {
            return element.toString();
        }
    }

    /** simple implementation of a {@link BreakIterator} that breaks only at whitespace */
    private static class NoBreakIterator extends BreakIterator {
        private int endIndex;
        private int beginIndex;
        private String text;
        private int position;

        @Override
        public int first() {
            return beginIndex;
        }

        @Override
        public int last() {
            return endIndex;
        }

        @Override
        public int next(int n) {
            position++;
            while (n > 0 && position < text.length()) {
                if (isSpaceChar(text.charAt(position))) {
                    n--;
                }
                position++;
            }
            return position < text.length() ? position : -1;
        }

        @Override
        public int next() {
            position++;
            while (position < text.length() && !isSpaceChar(text.charAt(position))) {
                position++;
            }
            return position < text.length() ? position : -1;
        }

        @Override
        public int previous() {
            return -1;
        }

        @Override
        public int following(int offset) {
            offset++;
            while (offset < text.length() && !isSpaceChar(text.charAt(offset))) {
                offset++;
            }
            return (offset < text.length()) ? offset : -1;
        }

        @Override
        public int current() {
            return position;
        }

        @Override
        public CharacterIterator getText() {
            throw new IllegalStateException("getText() is not implemented for the NoBreakIterator");
        }

        @Override
        public void setText(CharacterIterator newText) {
            StringBuilder textBuffer = new StringBuilder(newText.getEndIndex() - newText.getBeginIndex());
            char c;
            while ((c = newText.next()) != CharacterIterator.DONE) {
                textBuffer.append(c);
            }
            text = textBuffer.toString();
            beginIndex = newText.getBeginIndex();
            endIndex = newText.getEndIndex();
            position = 0;
        }

        @Override
        public void setText(String newText) {
            position = 0;
            text = newText;
            endIndex = newText.length();
        }

        @Override
        public boolean isBoundary(int offset) {
            return isSpaceChar(text.charAt(offset));
        }
    }
}
