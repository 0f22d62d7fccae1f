package com.inet.report;

import com.inet.font.layout.AbstractFontLayout;
import com.inet.font.layout.TextStyle;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.event.ClippingEvent;
import com.inet.report.event.ClippingListener;
import com.inet.report.formula.FormulaValueHelper;
import com.inet.report.layout.BlockChunk;
import com.inet.report.layout.FontMetricsWrapper;
import com.inet.report.layout.HeightFitter;
import com.inet.report.layout.LayoutHandler;
import com.inet.report.layout.LayoutLine;
import com.inet.report.layout.LineFitter;
import com.inet.report.layout.LineLayouter;
import com.inet.report.layout.MarkupFieldLayouter;
import com.inet.report.layout.OverflowException;
import com.inet.report.layout.ParagraphFormat;
import com.inet.report.layout.PlainFitter;
import com.inet.report.layout.TextFieldLayouter;
import com.inet.report.layout.richhtml.RichHtmlElementLayout;
import com.inet.report.layout.richhtml.RichHtmlLayout;
import com.inet.report.renderer.ElementFontProps;
import com.inet.report.renderer.ElementUtils;

import java.util.ArrayList;

/**
 * A class that handles the layout of text and field elements.
 */
public class TextLayouter {

    /**
     * The report context, needed to query formulas, field values etc.
     */
    protected final AbstractReportEngine context;

    /**
     * The ClippingListeners.
     */
    private ArrayList clippingListeners;

    /**
     * The layouter for text with rich formatting.
     */
    private RichHtmlLayout richHtmlLayouter;

    /**
     * The text interpretation of the current field element.
     */
    private int fieldType;

    /**
     * The layout engine.
     */
    private final HeightFitter layouter;

    /**
     * The writer for text.
     */
    private final RichTextWriter layoutWriter;

    /**
     * The layout states for text.
     */
    private final TextLayoutState textLayouter;

    /**
     * The last TextLayout from the last "createTextLine" call.
     */
    private TextStyle lastTextLine;

    /**
     * The layouters.
     */
    final LineFitter[] layouters;

    /**
     * Layout the lines.
     */
    private final LineLayouter lineLayouter;

    LayoutHandler currentLayouter;

    /**
     * @param context the Context.
     * @param cl the HeightFitter.
     * @param sl the RichTextWriter.
     * @param st the TextLayoutState.
     * @param array the LineFitter[].
     */
    public TextLayouter(AbstractReportEngine context, HeightFitter cl, RichTextWriter sl, TextLayoutState st,
                        LineFitter[] array) {
        this.context = context;
        this.layouter = cl;
        this.layoutWriter = sl;
        this.textLayouter = st;
        this.layouters = array;

        // Created once per instance and restarted by start() on every layoutContent call. It
        // shares lineSettings with the state.
        lineLayouter = new LineLayouter(0, null, st.lineSettings);
    }

    /**
     * Get a new instance of TextLayouter.
     *
     * @param context The ReportEngine
     * @return a new TextLayouter.
     */
    public static final TextLayouter create(AbstractReportEngine context) {
        return createWithState(context, new TextLayoutState());
    }

    /**
     * Get a new instance of TextLayouter.
     *
     * @param context The ReportEngine
     * @param state a state to be inserted
     * @return a new TextLayouter.
     */
    public static final TextLayouter createWithState(AbstractReportEngine context, TextLayoutState state) {
        // The same HeightFitter is both the first fitter in the array and the one layoutElement
        // configures and reads the height from.
        HeightFitter cl = new HeightFitter(1, true, 5);
        RichTextWriter sl = new RichTextWriter();
        PlainFitter pf = new PlainFitter();
        LineFitter[] array = new LineFitter[]{cl, pf, sl};
        TextLayouter layouter = new TextLayouter(context, cl, sl, state, array);
        return layouter;
    }

    /**
     * Layout the given text element. Note that this will only do the layout, and will not place any chunks in the
     * output.
     *
     * @param textElement the element.
     * @param maxHeight the maximum height of the element.
     * @param retouchLayout whether the layout should be retouched.
     * @return the height of the element, 0 if it can not be layouted.
     * @throws ReportException
     */
    public final int layoutElement(Element textElement, int maxHeight, boolean retouchLayout) throws ReportException {
        boolean isRichText = ElementUtils.isRichText(textElement);
        if (context != null && context.getEngine() != null) {
            clippingListeners = context.getEngine().getClippingListeners();
        }

        // Type 36 is handled as a FieldElement. fieldType is kept in a member because writeText
        // reads it, so layoutElement must run first for the same element.
        boolean isField = (textElement.type == 36);
        if (isField) {
            FieldElement fieldElement = (FieldElement)textElement;
            fieldType = FieldInterpretationHelper.getTextInterpretationValue(fieldElement, context);

            if (fieldType == 3) { // rich HTML
                if (richHtmlLayouter == null) {
                    richHtmlLayouter = createRichHtmlLayouter();
                }
                String value = formatFieldValue(fieldElement);

                // Null means there is nothing to print, or the value is unchanged in a splittable
                // element. Clearing dirty keeps any stale resume state from being used.
                if (value == null) {
                    textElement.dirty = false; // no change
                    return 0;
                }

                return richHtmlLayouter.computeHeight(fieldElement, value, maxHeight, context);
            }
        } else {
            fieldType = 0;
        }

        int height = textElement.getHeight();
        int width = textElement.getWidth();
        int maxLines = width;
        int rotation = TextPropertiesHelper.getTextRotationValue((TextProperties)textElement);

        if (layouter.configure(textElement, maxHeight, rotation, retouchLayout, textElement.dirty, isRichText,
                               textElement.layoutLineCount)) {
            maxLines = height;
            if (width > maxHeight) {
                int i = width;
            }
        }

        if (!retouchLayout) {
            maxLines = Integer.MAX_VALUE;
        }

        layoutWriter.reset();
        boolean contentFit = layoutContent(textElement, maxLines, layouters, isField);

        // layoutLineCount feeds configure on the next call so a resumed layout keeps counting
        // lines. It is 0 once everything fit.
        textElement.dirty = !contentFit;
        textElement.layoutLineCount = contentFit ? 0 : layouter.getLineCount();

        return layouter.getHeight();
    }

    /**
     * Create a new rich text layouter instace.
     *
     * @return the layouter.
     */
    protected RichHtmlLayout createRichHtmlLayouter() {
        return new RichHtmlElementLayout();
    }

    /**
     * Write the text of the given text element to the current receiver.
     *
     * @param textElement the element.
     */
    public final void writeText(Element textElement) {
        // richHtmlLayouter is always set when fieldType is 3, because layoutElement creates it
        // before returning.
        if (fieldType == 3) {
            richHtmlLayouter.paint(textElement, context);
        } else {
            try {
                textLayouter.prepare(textElement, context);
                layoutWriter.write(textLayouter);
            } catch (OverflowException e) {
                // the remaining text is not written
            } catch (OutOfMemoryError e) {
                BaseUtils.error("OutOfMemoryError in RichTextLayouter.writeTextElement");
                throw e;
            }
        }
    }

    /**
     * Layout the given paragraphs. Part of layouting is a prerendering step that identifies whether content is to be
     * rendered at all etc.
     *
     * @param textElement the text element
     * @param maxLines the maximum number of lines to layout, use Integer.MAX_VALUE for unrestricted.
     * @param layouters the layouter objects, e.g. height, region, line.
     * @param isfield whether we have a field as element.
     * @return true if the content fit into the given constraints.
     * @throws ReportException: almost all report exceptions.
     */
    private final boolean layoutContent(final Element textElement, final int maxLines, final LineFitter[] layouters,
                                        boolean isfield) throws ReportException {
        boolean needsTrim = false;
        Object layoutHandler = null;
        String pendingText = null;
        int elementPos = 0;
        int paraPos = 0;

        lineLayouter.start(maxLines, layouters);
        // Resume path: a dirty element with a layout state stopped at an overflow on an earlier
        // call. Its left field holds the paragraph index, top holds the part index, label holds
        // the unconsumed text of that part, and layoutInfo holds the line that was cut off.
        if (textElement.dirty && textElement.layoutState != null) {

            // this element is resuming on overflow
            ElementLocation res = textElement.layoutState;
            try {
                currentLayouter = res.sizeLayout;

                if (res.layoutInfo != null) {
                    res.layoutInfo.trimTrailingSpace();
                    // empty lines are only skipped for text elements
                    if (isfield || !res.layoutInfo.isEmpty()) {
                        lineLayouter.addLine(res.layoutInfo);
                    }
                    // The overflowed flag is a soft overflow that does not throw. Every check like
                    // this one resets the positions, clears the flag, reports the lines to the
                    // clipping listeners and returns true.
                    if (lineLayouter.overflowed) {
                        // input exhausted with this line
                        resetLayoutState(textElement);
                        lineLayouter.overflowed = false;
                        writeLines(textElement, lineLayouter.getLines(), currentLayouter);
                        return true;
                    }
                    // needsTrim marks a continuation. For text, the first part strips the leading
                    // whitespace of the carried text instead of re-reading the part. For fields,
                    // the carried text is added as pending text rather than formatted again.
                    needsTrim = true;
                    pendingText = res.label;
                }
            } catch (OverflowException e) {
                // An overflow while replaying the carried line counts as fitting. It returns true
                // without resetting positions or notifying listeners.
                return true;
            }

            paraPos = res.left;
            elementPos = res.top;
        }

        AbstractFontElement[] parts = null;

        try {

            if (!isfield) {
                Text ti = (Text)textElement;
                Paragraph[] paras = ti.paragraphs;

                // A horizontal alignment formula overrides the alignment of every paragraph; -1
                // means there is no formula.
                boolean newHorAlign = textElement.getHorAlignFormula() != null;
                int horizontalAlignment = -1;

                if (newHorAlign) {
                    horizontalAlignment = ElementUtils.getAlignment(textElement);
                }

                boolean textOverflowed = false;
                boolean textsConstant = true;
                int paragraphSeparator = 0;
                int prevAlign = -1;
                int prevLineHeight = -1;

                // go through paragraphs
                for (; paraPos < paras.length; paraPos++) {
                    boolean cache = true;
                    Paragraph p = paras[paraPos];
                    lineLayouter.setFormat(ParagraphFormat.create(p));

                    int first = lineLayouter.getLines().size();
                    // A paragraph whose lines were cached on an earlier pass is reused as is.
                    // prevLineHeight is taken from the cached fonts so the trailing-empty-part
                    // rule still compares against the right height.
                    if (p.getPendingList() != null && p.getPendingList().size() > 0) { // recall from cache
                        for (LayoutLine ll : (ArrayList<LayoutLine>)p.getPendingList()) {
                            TextStyle tl = ll.getFont();
                            if (tl != null) {
                                prevLineHeight = tl.getLayout().getSize();
                            }
                            lineLayouter.addLine(ll);
                        }
                        if (lineLayouter.isFull()) {
                            break;
                        }
                        paragraphSeparator = 0;
                    } else {
                        parts = p.parts;
                        if (parts.length > 0 && parts[parts.length - 1].text != null && parts[parts.length - 1].text
                                .equals("")) {
                            // A trailing empty part whose non-zero height differs from the
                            // previous line height becomes a single space, so the last line takes
                            // that font's height. This change is made on the shared part, so later
                            // passes see " " and skip this branch. Otherwise the part is dropped
                            // only from the local copy of the array.
                            if (parts[parts.length - 1].getHeight() != 0
                                    && parts[parts.length - 1].getHeight() != prevLineHeight) {
                                parts[parts.length - 1].text = " ";
                                prevLineHeight = parts[parts.length - 1].fontSizeTwips;
                            } else {
                                AbstractFontElement[] newParts = new AbstractFontElement[parts.length - 1];
                                System.arraycopy(parts, 0, newParts, 0, parts.length - 1);
                                parts = newParts;
                            }
                        }

                        final int pAlign = p.alignment;
                        int currentHorAlignment = pAlign;
                        if (horizontalAlignment > -1) {
                            currentHorAlignment = horizontalAlignment;
                        }

                        // empty paragraphs are counted and written as separators before the next non-empty one
                        boolean isEmpty = parts.length == 0 ||
                                (parts.length == 1 && parts[0].text != null && (parts[0].text.length() == 0 ||
                                        parts[0].text.equals("\r") ||
                                        parts[0].text
                                                .equals("\n") || parts[0].text.equals("\r\n")));
                        if (isEmpty) {
                            paragraphSeparator++;
                        } else {
                            // Empty paragraphs become block chunks ahead of the next non-empty
                            // one. For example, 3 empty paragraphs give one chunk here plus two
                            // line-break chunks from the loop below (counter 3, then 2, stopping
                            // at 1).
                            if (paragraphSeparator >= 1) {
                                lineLayouter.setLineAlignment(currentHorAlignment);
                                BlockChunk blockChunk = lineLayouter.newBlockChunk();
                                if (lineLayouter.getLines().size() == 0) {
                                    blockChunk.setFirst(true);
                                }

                                if (lineLayouter.overflowed) {
                                    // input exhausted with this line
                                    resetLayoutState(textElement);
                                    lineLayouter.overflowed = false;
                                    writeLines(textElement, lineLayouter.getLines(), currentLayouter);
                                    return true;
                                }
                            } else if (currentHorAlignment != prevAlign && paraPos != 0 && !needsTrim) { // ok, first part has another alignment, so write the last chunk and without additional space
                                lineLayouter.setLineAlignment(currentHorAlignment);
                                BlockChunk blockChunk = lineLayouter.newBlockChunk();
                                if (lineLayouter.overflowed) {
                                    // input exhausted with this line
                                    resetLayoutState(textElement);
                                    lineLayouter.overflowed = false;
                                    writeLines(textElement, lineLayouter.getLines(), currentLayouter);
                                    return true;
                                }
                                blockChunk.setNoSpacing(true);
                                blockChunk.setLineBreak(true);
                            }
                            for (; paragraphSeparator > 1; paragraphSeparator--) {
                                BlockChunk blockChunk = lineLayouter.newBlockChunk();
                                if (lineLayouter.overflowed) {
                                    // input exhausted with this line
                                    resetLayoutState(textElement);
                                    lineLayouter.overflowed = false;
                                    writeLines(textElement, lineLayouter.getLines(), currentLayouter);
                                    return true;
                                }
                                blockChunk.setLineBreak(true);
                            }
                            paragraphSeparator = 0;
                        }
                        prevAlign = currentHorAlignment;

                        for (; elementPos < parts.length; elementPos++) {
                            AbstractFontElement text2 = parts[elementPos];

                            // check, whether the text is constant
                            if (text2.hasAnyFormula() || text2.type == 60) {
                                cache = false;
                            }

                            // strip the leading space
                            if (needsTrim && pendingText != null) {
                                int start = 0;
                                while (start < pendingText.length() && pendingText.charAt(start) <= ' ') {
                                    start++;
                                }
                                pendingText = pendingText.substring(start);
                                needsTrim = false;
                                cache = false;
                            } else {
                                // do not check this twice
                                needsTrim = false;

                                switch (text2.type) {
                                case 59:
                                    pendingText = text2.text;
                                    if (pendingText == null) {
                                        BaseUtils.warning("text part #" + elementPos + " was null!");
                                        continue;
                                    }

                                    int newline;
                                    // Carriage returns are removed and a trailing one ends the
                                    // scan. For example "a\rb\r" becomes "ab", and "a\r\nb"
                                    // becomes "a\nb".
                                    while ((newline = pendingText.indexOf("\r")) != -1) {
                                        if (newline == pendingText.length() - 1) {
                                            pendingText = pendingText.substring(0, newline);
                                            break;
                                        } else {
                                            pendingText = pendingText.substring(0, newline) + pendingText
                                                    .substring(newline + 1, pendingText.length());
                                        }
                                    }
                                    try {
                                        // textsConstant stays true only while every part's text
                                        // equals its previous value. A NullPointerException on the
                                        // comparator path falls back to
                                        // FormulaValueHelper.compareValues.
                                        if (0 != context.getFormulas().getComparator().compare(text2.value,
                                                pendingText)) {
                                            textsConstant = false;
                                        }
                                    } catch (NullPointerException npe) {
                                        if (0 != FormulaValueHelper.compareValues(text2.value, (Object)pendingText)) {
                                            textsConstant = false;
                                        }
                                    }
                                    text2.previousValue = text2.value;
                                    text2.value = pendingText;
                                    break;

                                case 60:
                                    if (null == text2.getField()) {
                                        throw new IllegalStateException("text.field==null");
                                    }
                                    try {
                                        Object val = context.getDataAccess().getFieldValue(false, text2.getField());

                                        try {
                                            if (0 != context.getFormulas().getComparator().compare(text2.value,
                                                    val)) {
                                                textsConstant = false;
                                            }
                                        } catch (NullPointerException npe) {
                                            if (0 != FormulaValueHelper.compareValues(text2.value, val)) {
                                                textsConstant = false;
                                            }
                                        }
                                        text2.previousValue = text2.value;
                                        text2.value = val;

                                        if (!textOverflowed) {
                                            pendingText = ((FieldPart)text2).formatValue(context, val);
                                        }
                                    } catch (TotalPageCountException t) {
                                        t.setElement(textElement);
                                        Object result = context.handlePageCountError(textElement, t);
                                        if (result != null) {
                                            pendingText = result.toString();
                                        } else {
                                            layouter.setHeightOverride(0);
                                            throw t;
                                        }
                                    } catch (ReportException e) {
                                        // Any other report error is laid out as its message text.
                                        pendingText = e.getMessage();
                                    }
                                    break;

                                default:
                                    pendingText = "Error";
                                }
                            }

                            // create the TextLayout for this text
                            TextStyle textLayout =
                                    createTextLine(text2,
                                            ElementUtils.getAlignment(paras[paraPos]),
                                            context, pendingText,
                                            TextPropertiesHelper.getGlyphOrientationValue((TextProperties)textElement));
                            lineLayouter.setTextStyle(textLayout);
                            lineLayouter.setLineAlignment(currentHorAlignment);

                            if (!textOverflowed) {
                                try {
                                    // Empty text and a bare line break add nothing for literal
                                    // parts. Field parts add any non-empty text.
                                    if (pendingText.length() > 0 && (text2.type == 60 ||
                                            (!pendingText.equals("\r") && !pendingText
                                                    .equals("\n") && !pendingText.equals("\r\n")))) {
                                        lineLayouter.addText(pendingText);
                                    }
                                    if (lineLayouter.overflowed) {
                                        // input exhausted with this line
                                        resetLayoutState(textElement);
                                        lineLayouter.overflowed = false;
                                        writeLines(textElement, lineLayouter.getLines(), currentLayouter);
                                        return true;
                                    }
                                } catch (OverflowException ov) {
                                    // A splittable element that is not rich text swallows the
                                    // overflow. Later parts still update their values but add no
                                    // text, so the rest of the paragraph is dropped. Other
                                    // elements go to the outer handler, which records resume
                                    // state.
                                    if (ElementUtils.canSplit(textElement) && !ElementUtils
                                            .isRichText(textElement)) {
                                        textOverflowed = true;
                                    } else {
                                        throw ov;
                                    }
                                }
                            }
                        }

                        lineLayouter.endLine();

                        // keep layouted text, valid as the paragraph is constant
                        if (cache) {
                            // Only the lines added for this paragraph, from index first onward,
                            // are cached.
                            p.setPendingList(new ArrayList<LayoutLine>(lineLayouter.getLines()
                                    .subList(first, lineLayouter.getLines().size())));
                        }

                        if (lineLayouter.overflowed) {
                            // input exhausted with this line
                            resetLayoutState(textElement);
                            lineLayouter.overflowed = false;
                            writeLines(textElement, lineLayouter.getLines(), currentLayouter);
                            return true;
                        }

                        // input entirely consumed, proceed to next paragraph
                        elementPos = 0;

                        ArrayList layoutLines = lineLayouter.getLines();
                        if (layoutLines.size() > 0) {
                            Object lastLine = layoutLines.get(layoutLines.size() - 1);
                            TextStyle tl = ((LayoutLine)lastLine).getFont();
                            if (tl != null) {
                                prevLineHeight = tl.getLayout().getSize();
                            }
                        }
                    }
                }

                // the values did not change, so the element is left empty
                if (textsConstant && !needsTrim && ElementUtils.canSplit(textElement)) {
                    layouter.setHeightOverride(0);
                    return true;
                }

            } else { // field

                // format the field value
                FieldElement fe = (FieldElement)textElement;

                lineLayouter.setFormat(ParagraphFormat.create(fe));
                int currentHorAlignment = ElementUtils.getAlignment(fe);
                // On a resumed field pass, the carried text is used and the value is not formatted
                // again.
                if (!needsTrim) { // ok, first call?
                    pendingText = formatFieldValue(fe);
                    // With a null value, the height is 0 and the empty-text check below returns.
                    if (pendingText == null) {
                        layouter.setHeightOverride(0);
                    }
                    Field field = fe.getField();

                    // set the default alignment from the value type
                    int valueType = field.getValueType();
                    // An alignment of 0 means unset. Value types 6 and 7 default to 3 unless the
                    // field type is 12; everything else defaults to 1.
                    if (currentHorAlignment == 0 && (valueType == 6 || valueType == 7) && field.type != 12) {
                        currentHorAlignment = 3;
                    } else if (currentHorAlignment == 0) {
                        currentHorAlignment = 1;
                    }
                }

                // has this field already been layouted?
                currentLayouter = fe.getFieldLayouter();
                // The handler is kept on the element across calls. It is recreated on a fresh pass
                // when a text interpretation formula exists, because fieldType is recomputed on
                // every call.
                if (currentLayouter == null || (fe.getTextInterpretationFormula() != null && !needsTrim)) {
                    currentLayouter = createLayouterForType(fieldType);
                    fe.setFieldLayouter(currentLayouter); // remember the layouter in the element
                }
                if (currentLayouter != null) {
                    if (!needsTrim) {
                        if (pendingText == null || pendingText.length() == 0) {
                            if (!needsTrim) {
                                layouter.setHeightOverride(0);
                            }
                            return true;
                        }

                        // create the TextLayout for this field
                        TextStyle layout =
                                createTextLine(fe, currentHorAlignment, context, pendingText,
                                        TextPropertiesHelper.getGlyphOrientationValue(fe));
                        lineLayouter.setTextStyle(layout);
                        lineLayouter.setLineAlignment(currentHorAlignment);
                        currentLayouter.emitText(pendingText, ElementFontProps.getFontName(fe),
                                ElementFontProps.getFontSize(fe), fe
                                        .getDecorationFlags(context), fe.getFontColorValue(context),
                                currentHorAlignment);
                    } else {
                        if (pendingText != null && pendingText.length() > 0) {
                            currentLayouter.addPendingText(lineLayouter, context, pendingText);
                        }
                    }
                    currentLayouter.layoutLines(lineLayouter, context);
                } else {
                    // create a new text line for the wrappable text
                    if (pendingText == null || pendingText.length() == 0) {
                        if (!needsTrim) {
                            layouter.setHeightOverride(0);
                        }
                        return true;
                    }

                    TextStyle layout =
                            createTextLine(fe, currentHorAlignment, context, pendingText,
                                    TextPropertiesHelper.getGlyphOrientationValue(fe));

                    lineLayouter.setTextStyle(layout);
                    lineLayouter.setLineAlignment(currentHorAlignment);
                    lineLayouter.setFieldWrap(isStringValueField(fe));
                    lineLayouter.setAllowFieldClipping(context.isFieldClippingAllowed(fe));
                    lineLayouter.setFieldPending(true);
                    lineLayouter.addText(pendingText);
                }

                if (lineLayouter.overflowed) {
                    // input exhausted with this line
                    resetLayoutState(textElement);
                    lineLayouter.overflowed = false;
                    // writeLines runs before end(), so the clipping check sees whether the handler
                    // finished.
                    writeLines(textElement, lineLayouter.getLines(), currentLayouter);
                    if (currentLayouter != null) {
                        currentLayouter.end();
                        currentLayouter.begin();
                    }
                    return true;
                }

                lineLayouter.endLine();
            }

            // All input was consumed, so positions reset and the listeners are told about the
            // lines.
            resetLayoutState(textElement);
            lineLayouter.overflowed = false;

            writeLines(textElement, lineLayouter.getLines(), currentLayouter);
            return true;

        } catch (OverflowException ov) {
            // With ignoreOverflow, the cut text is accepted and no resume state is kept.
            if (textElement.ignoreOverflow) {
                resetLayoutState(textElement);
                writeLines(textElement, lineLayouter.getLines(), currentLayouter);
                return true;
            }

            ElementLocation res;
            // The layout state is created on the first overflow and reused afterwards.
            if (textElement.layoutState == null) {
                textElement.layoutState = res = new ElementLocation();
            } else {
                res = textElement.layoutState;
            }
            //remember the size layouter, so that we resume where we left off
            res.sizeLayout = currentLayouter;

            // Abandon instead of resuming: an expandable rich text element on its first attempt,
            // in a section of non-zero type, once the page count passes pageLimit. The resume
            // state is cleared, the height forced to 0, the old value restored and false returned.
            if (textElement.isExpandable(context) && ElementUtils.isRichText(textElement) && !textElement.dirty
                    && context.currentSection.getType() != 0 && context.getPageCount() > context.pageLimit) {
                res.layoutInfo = null;
                res.left = 0;
                res.top = 0;
                res.label = "";
                layouter.setHeightOverride(0);
                textElement.value = textElement.previousValue; // restore the previous value
                layouter.resetLineCount();
                if (currentLayouter != null) {
                    currentLayouter.begin();
                    currentLayouter.end();
                }
                return false;
            }

            // The cut line is replayed by addLine at the start of the next call. It is marked
            // expanded first.
            res.layoutInfo = ov.getLine();
            res.layoutInfo.setExpanded(true);

            pendingText = lineLayouter.getPendingText();

            // If every part of the current paragraph was consumed, the next call starts at the
            // first part of the following paragraph with no carried text. An empty carried text
            // also becomes null, so nothing is trimmed on resume. Field elements leave left and
            // top unchanged.
            if (!isfield) {
                if (parts != null && elementPos >= parts.length) {
                    // set the paragraph to reprocess its *next* paragraph
                    elementPos = 0;
                    paraPos++;
                    pendingText = null;
                } else if (!isfield && pendingText.length() == 0) {
                    pendingText = null;
                }

                res.top = elementPos;
                res.left = paraPos;
            }

            // A null label makes the next call read the part afresh. The check at the
            // leading-space strip needs both needsTrim and a non-null pendingText before it reuses
            // the carried text.
            res.label = pendingText;
            return false;
        }
    }

    /**
     * @param field the Field.
     * @return true if the Field is String type and contains wrapable string value, otherwise false.
     */
    private static boolean isStringValueField(FieldElement field) {
        // Group fields are resolved to their customized group-name field (the database field for
        // 1, the formula for 2) before the check. Only value type 6 is wrapped.
        Field fld = field.getField();
        if (fld instanceof GroupField) {
            GroupField groupField = (GroupField)fld;
            Group group = groupField.getGroup();
            switch (group.getCustomizeGroupNameField()) {
            case 1:
                fld = group.getGroupNameDbField();
                break;
            case 2:
                fld = group.getGroupNameFormula();
                break;
            default:
                break;
            }
        }
        return fld != null && fld.getValueType() == 6;
    }

    /**
     * Get the string value for field element.
     *
     * @param f the FieldElement.
     * @return the string value of element, or null if there is nothing to print.
     * @throws ReportException:
     */
    String formatFieldValue(FieldElement f) throws ReportException {

        String value = null;
        Object objectValue = null;
        try {
            // raw data is fine
            objectValue = context.getDataAccess().getRowValue(f.getField());

            // A String result is used as is. A null result returns before the row comparison and
            // leaves f.value unchanged. Anything else is formatted by the element.
            Object formatted = FormulaFormatter.applyManualFormat(f.getManualFormatFormula(), objectValue,
                    f.getField());
            if (formatted instanceof String) {
                value = (String)formatted;
            } else {
                if (formatted == null) {
                    return null;
                }
                value = f.formatValue(context, formatted);
            }
            // A null formatted value prints as "No Data".
            if (value == null) {
                value = "No Data";
            }
        } catch (TotalPageCountException t) {
            t.setElement(f);
            Object result = context.handlePageCountError(f, t);
            if (result != null) {
                value = result.toString();
            } else {
                layouter.setHeightOverride(0);
                throw t;
            }
        } catch (AccessDeniedException ae) {
            throw ae;
        } catch (ReportException e) {
            value = e.getMessage();
        }
        // compare with previous row value
        if (ElementUtils.canSplit(f)) {
            try {
                if (0 == context.getFormulas().getComparator().compare(f.value, objectValue)) {
                    return null;
                }
            } catch (NullPointerException npe) {
                if (0 == FormulaValueHelper.compareValues(f.value, objectValue)) {
                    return null;
                }
            }
        }
        // previousValue lets the abandon path restore the value.
        f.previousValue = f.value;
        f.value = objectValue;
        return value;
    }

    /**
     * @param fieldInterpretation the text interpretation of the field
     * @return the layout handler for the interpretation, or null if none is needed
     */
    static LayoutHandler createLayouterForType(int fieldInterpretation) {
        // Null selects the plain text path in layoutContent.
        switch (fieldInterpretation) {
        case 1:
            return new TextFieldLayouter();
        case 2:
        case 3:
            return new MarkupFieldLayouter();
        default:
            return null;
        }
    }

    /**
     * Notifies the clipping listeners if the text of the element did not fit completely.
     *
     * @param textElement the element
     * @param layoutLines the lines that were layouted
     * @param currentLayouter2 the layout handler of the element, may be null
     */
    private void writeLines(final Element textElement, final ArrayList layoutLines,
                            LayoutHandler currentLayouter2) {

        // Only clipping listeners are notified. Without listeners this does nothing, and the list
        // keeps its value from an earlier call when no engine was available.
        if (clippingListeners != null) {
            StringBuilder txtElementText = new StringBuilder();
            String element;

            if (textElement.type != 36) {
                AbstractFontElement[] parts;
                // The full text is rebuilt from literal parts and formatted field values; failures
                // appear as " ERROR ".
                for (Paragraph p : ((Text)textElement).paragraphs) {
                    int o = 0;
                    parts = p.parts;
                    while (o < parts.length) {
                        try {
                            if (parts[o].type == 59) {
                                txtElementText.append(parts[o].text);
                            } else if (parts[o].type == 60) {
                                txtElementText.append(((FieldPart)parts[o])
                                        .formatValue(context, context.getDataAccess().getFieldValue(false, parts[o]
                                                .getField())));
                            }
                        } catch (ReportException e) {
                            txtElementText.append(" ERROR ");
                        }
                        o++;
                    }
                }

                element = txtElementText.toString();
            } else {
                try {
                    FieldElement field = (FieldElement)textElement;
                    element = field
                            .formatValue(context, context.getDataAccess().getFieldValue(false, field.getField()));
                } catch (ReportException e) {
                    element = " ERROR ";
                }
            }
            txtElementText = new StringBuilder("");

            for (int i = 0; i < layoutLines.size(); i++) {
                LayoutLine line = (LayoutLine)layoutLines.get(i);
                txtElementText.append(line.getText());
            }

            // The event fires only when text is still pending or the handler has not finished. It
            // carries the full text and the text that was laid out.
            if (!lineLayouter.getPendingText().equals("") ||
                    (currentLayouter2 != null && !currentLayouter2.isFinished())) {
                ClippingEvent event = new ClippingEvent(textElement, element, txtElementText.toString());
                ClippingListener listener;
                for (int i = 0; i < clippingListeners.size(); i++) {
                    listener = (ClippingListener)clippingListeners.get(i);
                    listener.clippingOnElement(event);
                }
            }
        }

    }

    /**
     * Prepare a text line from the given state, usually to be painted next. Painting will not occur at this point.
     * The result is cached in the text element and reused for the next call if it still matches.
     *
     * @param text the TextComponent.
     * @param hAlign the horizontal alignment
     * @param context the report context
     * @param pendingText the text
     * @param rotation the glyph orientation
     * @return the TextLayout
     * @throws ReportException
     */
    private final TextStyle createTextLine(AbstractFontElement text, int hAlign, AbstractReportEngine context,
                                           String pendingText, int rotation) throws ReportException {

        TextStyle textLayout = text.getLayout();
        // A cached style is reused while it still matches the text.
        if (textLayout != null && context.matches(pendingText, textLayout)) {
            // cached layout
            lastTextLine = textLayout;
        } else {
            int text2 = text.getDecorationFlags(context);
            AbstractFontLayout layout = context
                    .getFontLayout(ElementFontProps.getFontName(text), text2,
                            ElementFontProps.getFontSize(text), pendingText);
            //set metrics wrapper if necessary
            switch (rotation) {
            // Only orientations 1 to 3 wrap the metrics; other values use the layout unchanged.
            case 2:
            case 1:
            case 3:
                layout = new FontMetricsWrapper(layout, rotation);
            }
            int currentColor = text.getFontColorValue(context);

            // reuse previous layout with same color
            if (lastTextLine == null || !lastTextLine
                    .matches(layout, currentColor, hAlign, text2)) {
                lastTextLine = new TextStyle(layout, currentColor, text2);
            }

            text.cacheLayout(lastTextLine);
            textLayout = lastTextLine;
        }

        return textLayout;
    }

    private final void resetLayoutState(final Element textElement2) {
        textElement2.layoutLineCount = 0;

        // Only the count and positions are reset. The cut line, label and handler stay in the
        // state.
        ElementLocation res = textElement2.layoutState;
        if (res == null) {
            return;
        }

        // reset the paragraph pos and text pos
        res.left = 0;
        res.top = 0;
    }

    /**
     * Get the ElementLocation
     *
     * @param textElement the Element
     * @return ElementLocation of the given element.
     */
    public static final ElementLocation getElementState(Element textElement) {
        return textElement.layoutState;
    }

    /**
     * Set the ElementLocation of the given Element.
     *
     * @param textElement the Element
     * @param loc the ElementLocation place to the element.
     */
    public static final void setElementState(Element textElement, ElementLocation loc) {
        textElement.layoutState = loc;
    }

    /**
     * @param textElement
     * @return whether this element is dirty, that is whether it contains pending layout information from the last
     *         layout attempt
     */
    public static final boolean isDirty(Element textElement) {
        return textElement.dirty;
    }

    /**
     * Mark this element as dirty, if asked to do so.
     *
     * @param textElementElement the Element
     * @param b if textElement is dirty
     */
    public static final void setDirty(Element textElementElement, boolean b) {
        textElementElement.dirty = b;
    }
}
