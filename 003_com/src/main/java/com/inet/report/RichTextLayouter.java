/*
 * Lays out report text into lines for two kinds of element: multi-paragraph Text elements and
 * single FieldElement values. It also writes the result to the backend. layoutElement is the entry
 * point. Mode 3 field elements go to an HTML renderer; everything else prepares the shared
 * LineLayouter and runs layoutContent, which feeds each text part through one LayoutContext into
 * the layouter chain. When content overflows, layoutContent stores a LayoutState (pending item,
 * paragraph and part index, remaining text) on the element, and layoutElement raises
 * layoutIncomplete so the next call resumes there. writeElement depends on the layoutMode and HTML
 * renderer left by the last layoutElement call.
 */
package com.inet.report;

import com.inet.report.event.ClippingEvent;
import com.inet.report.event.ClippingListener;
import com.inet.report.formula.FormulaCalendar;
import com.inet.report.layout.FontStyleKey;
import com.inet.report.layout.FontVariant;
import com.inet.report.layout.ItemLayouter;
import com.inet.report.layout.LayoutContext;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.LayoutFont;
import com.inet.report.layout.LayoutHandler;
import com.inet.report.layout.LayoutItem;
import com.inet.report.layout.LayoutLine;
import com.inet.report.layout.Layouter;
import com.inet.report.layout.LineLayouter;
import com.inet.report.layout.MarkupFieldLayout;
import com.inet.report.layout.ParagraphIndent;
import com.inet.report.layout.PlainFieldLayout;
import com.inet.report.layout.richhtml.HtmlFieldRenderer;
import com.inet.report.layout.richhtml.HtmlRenderer;
import com.inet.report.permissions.PermissionException;
import com.inet.report.renderer.ScalingAttributes;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * An instance keeps per-call state (mode, listeners, line context, last style key), so it handles
 * one element at a time and each writeElement belongs to the preceding layoutElement.
 */
public class RichTextLayouter {
    
    /**
     * Supplies the engine, fonts, field evaluation and formula environment; layoutElement checks
     * it for null only before reading the clipping listeners.
     */
    protected final ReportRenderer report;
    
    /**
     * the list of listeners to be informed about clipping of elements
     */
    private ArrayList clippingListeners;
    
    /**
     * Created on the first mode-3 field element and then reused for every later one; writeElement
     * uses it while layoutMode is 3.
     */
    private HtmlRenderer htmlLayouter;

    /**
     * Text interpretation from the last layoutElement call: 0 for non-field elements, 3 selects
     * the HTML path, and layoutContent hands the value to createFieldLayout.
     */
    private int layoutMode;

    /**
     * Reset at the start of each non-HTML layout, and it renders into elementWriter in
     * writeElement.
     */
    private final LayoutStyle textLayouter;

    /**
     * Collects the element in writeElement before textLayouter renders into it.
     */
    private final LayoutVisitorBase elementWriter;

    /**
     * Holds the produced lines and the resulting height that layoutElement returns; layoutContent
     * sets that height to 0 for suppressed or empty content.
     */
    private final LineLayouter lineLayouter;

    
    
    /**
     * Chain handed to lineState.init; create builds it in the order line, item, style.
     */
    final Layouter[] layouters;

    /**
     * Most recent style key from createBox; reused as long as the next part matches its font,
     * colour, alignment and style.
     */
    private FontStyleKey lastBox;
    
    /**
     * 
     * @param report report-instance
     * @param lineLayouter the layouter of the lines
     * @param textLayouter stylelayouter
     * @param elementWriter the visitor used to write the element
     * @param layouters all layouters in use
     */
    public RichTextLayouter(ReportRenderer report, 
            LineLayouter lineLayouter, LayoutStyle textLayouter,
            LayoutVisitorBase elementWriter, 
            Layouter[] layouters) {
        // create passes the same line and style layouter objects here and inside layouters, so
        // calls through these fields and through the chain act on shared state.
        this.report = report;
        this.lineLayouter = lineLayouter;
        this.textLayouter = textLayouter;
        this.elementWriter = elementWriter;
        this.layouters = layouters;
    }

    static final RichTextLayouter create(ReportRenderer report) {
        // Uses a fresh LayoutVisitorBase as the element writer.
        return create(report, new LayoutVisitorBase());
    }
    
    static final RichTextLayouter create(ReportRenderer report, LayoutVisitorBase visitor1) {
        LineLayouter lineLayouter = new LineLayouter(1, true, 5);
        LayoutStyle styleLayouter = new LayoutStyle();
        ItemLayouter itemLayouter = new ItemLayouter();
        
        // lineLayouter and styleLayouter appear both in this array and as separate arguments,
        // which keeps the fields and the chain pointing at the same objects.
        Layouter[] layouters = new Layouter[] { lineLayouter, itemLayouter, styleLayouter};
        return new RichTextLayouter(report, lineLayouter, styleLayouter, visitor1, layouters);
    }

    /**
     * Layouts a text element. When <code>doLayout</code> is true this method lays out the
     * specified text element. It splits the text into words and groups the words
     * in lines. When <code>doLayout</code> is false this method only determines the size
     * that is required for laying out the element.
     * 
     * @param element an abstract text element to lay out.
     * @param availableWidth contains the availabel space in horizontal direction.
     * @param doLayout when true the element is layouted.
     * @return The height of the layouted text.
     */
    public final int layoutElement(Element element, int availableWidth, boolean doLayout)
            throws ReportException {
        // Read before layout because prepare needs it to decide how the element may grow.
        boolean keepWidth = ScalingAttributes.isKeepWidth(element);

        // The listener list is refreshed on every call; without a report or engine the list from
        // an earlier call stays in place.
        if (report != null && report.getEngine() != null) {
            this.clippingListeners =  report.getEngine().getClippingListeners();
        }

        // Type 36 is cast to FieldElement here and in layoutContent; every other element is
        // treated as Text there.
        boolean isFieldElement = element.type == 36;
        if (isFieldElement) {
            FieldElement field = (FieldElement)element;
            // Mode 3 skips line layout entirely: the height comes from the HTML renderer, and
            // layoutIncomplete and skipLines are left untouched.
            layoutMode = field.resolveTextInterpretation(report);
            if (layoutMode==3) {
                if (htmlLayouter==null) {
                    htmlLayouter = createHtmlLayouter();
                }
                // formatFieldValue returns null when the manual format yields null or a duplicate
                // is suppressed, which gives a height of 0.
                String htmlText = formatFieldValue(field);
                if (htmlText!=null) {
                    return htmlLayouter.computeHeight(field, htmlText, availableWidth, FieldAttributes.of(field), report);
                } else {
                    return 0; /* text was null*/
                }
            }
        } else {
            layoutMode=0;
        }
        
        int elementHeight = element.height;
        int elementWidth = element.width;
        int layoutWidth = elementWidth;
        
        // The element must implement TextProperties for this cast to succeed.
        int iAlignmentMode = ElementHelper.getAlignmentMode((TextProperties) element);
        if (lineLayouter.prepare(element, availableWidth, iAlignmentMode, doLayout, element.layoutIncomplete, keepWidth, element.skipLines)) {
            layoutWidth = elementHeight;
            if (elementWidth > availableWidth) {
                int overflowWidth = elementWidth;
            }
        }
        
        // While only measuring, lineState.init receives no practical width limit.
        if (!doLayout) {
            layoutWidth = Integer.MAX_VALUE;
        }
        
        // Clears style state left over from the previous element before the chain runs again.
        textLayouter.reset();
        
        boolean completedOrFilled = layoutContent(element, layoutWidth, layouters, isFieldElement);
        
        // A false result means content continues on the next page; skipLines records the lines
        // already produced, e.g. 4 lines laid out before the overflow gives skipLines 4 for the
        // next prepare call, while a finished element gets 0.
        element.layoutIncomplete = !completedOrFilled; // do not complete layout
        element.skipLines = completedOrFilled ? 0 : lineLayouter.getLineCount(); // skip these lines for next layouting
        
        // Height accumulated by the line layouter, or 0 where layoutContent suppressed the
        // element.
        return lineLayouter.getHeight();
    }

    /**
     * @return renderer for rich text in html-format 
     */
    protected HtmlRenderer createHtmlLayouter() {		
        // Called once, on the first mode-3 field element; subclasses may override it to supply
        // another renderer.
        return new HtmlFieldRenderer();
    }

    /**
     * Writes text element to the backend
     * 
     * @param elem text element
     */
    public final void writeElement(Element elem) {
        // Relies on layoutElement having run for this element first, since that call creates
        // htmlLayouter in this mode.
        if (layoutMode == 3) {
            htmlLayouter.write(elem, report);
            return;
        }
        try {
            // A LayoutException during collect or render leaves the element unwritten; an
            // OutOfMemoryError is logged and then rethrown.
            elementWriter.collect(elem, report);
            textLayouter.render(elementWriter);
        } catch (LayoutException ex) {
            // do nothing
        } catch (OutOfMemoryError memErr) {
            BaseUtils.error("OutOfMemoryError in RichTextLayouter.writeTextElement");
            throw memErr;
        }
    }

    /**
     * Shared line context, re-initialised with the width and layouter chain at the start of every
     * layoutContent call.
     */
    private final LayoutContext lineState = new LayoutContext(0, null);
    
    /**
     * Handler of the current field element, restored from LayoutState when resuming;
     * fireClippingEvent asks it whether it finished.
     */
    LayoutHandler elementLayout = null;
    
    /**
     * @return true if layout is done, false if continued on next page
     */
	private final boolean layoutContent(Element element, int elementWidth,
            Layouter[] layouters2, boolean fieldElement)
            throws ReportException {
        
        // Resumes from element.layoutState when the last call left the element incomplete, then
        // lays out either the Text paragraphs part by part or the single field value. Returns true
        // when everything fit, was clipped or was suppressed; returns false only when a
        // LayoutException hits an element that may not clip, after the resume point has been
        // saved.
        lineState.init(elementWidth, layouters2);
        
        // >> reset states for paging
        int paragraphIdx = 0;
        // Both indices start at 0 unless restored from the saved state below.
        int partIndex = 0;
        
        // Holds text carried over from the previous page; skipStartSpaces marks that the first
        // part must use it instead of evaluating.
        String skipText = null;
        boolean skipStartSpaces = false;
        
        // The resume path runs only when the element is flagged incomplete and has saved state.
        if (element.layoutIncomplete && element.layoutState != null) {
            LayoutState state = element.layoutState;
            try {
                elementLayout = state.layout;
                if (state.pendingItem!=null ) {
                    // The item that overflowed last time is completed and placed first; if it is
                    // clipped now, the element ends here.
                    state.pendingItem.complete();
                    
                    lineState.addItem(state.pendingItem);
                    
                    if (lineState.clipped) {
                        resetElementState(element);
                        lineState.clipped = false;
                        // Notify clipping listeners
                        fireClippingEvent(element, lineState.getItems(), elementLayout);
                        return true; // element fits to page
                    }
                    
                    skipStartSpaces = true;
                    skipText = state.remainingText;
                }
            } catch (LayoutException lex) {
                // A LayoutException while re-adding the pending item ends the element as done.
                return true;
            }
            // Indices are restored even when there was no pending item.
            paragraphIdx = state.paragraphIndex;
            partIndex = state.partIndex;
        }
        
        // << reset states for paging

        AbstractFontElement[] parts = null;
        try {
            if (!fieldElement) {
                Text textElement = (Text)element;
                Paragraph[] paragraphs = textElement.paragraphs;
                // A horizontal-alignment formula overrides every paragraph's own alignment,
                // through iHAlignFormula > -1.
                boolean hasHAlignFormula = textElement.getHorAlignFormula() != null;
                int iHAlignFormula = -1;
                if (hasHAlignFormula) {
                    iHAlignFormula = ScalingAttributes.getHorAlignment(textElement);
                }

                // Set once a LayoutException is tolerated for a suppress-if-duplicated element;
                // later parts then only update their values and skip addText.
                boolean forceLayoutException = false;
                // Font size from the last item of the previous paragraph or from a padded empty
                // part; compared below with the height of a trailing empty part.
                int FontSize = -1;
                // Stays true while every evaluated part equals its previous value; with
                // suppress-if-duplicated it blanks the whole element.
                boolean bEqual = true;
                // Counts consecutive empty paragraphs not yet emitted as lines.
                int iEmptyParaCount = 0;
                int iAlignment = -1;
                String text = skipText;

                // Starts at the restored paragraph index, so a resumed element skips paragraphs
                // already finished.
                for (; paragraphIdx < paragraphs.length; ++paragraphIdx) {
                    Paragraph paragraph = paragraphs[paragraphIdx];
                    lineState.setIndent(ParagraphIndent.fromParagraphProperties(paragraph));

                    // Index where this paragraph's items begin, used to cache them after the
                    // paragraph is finished.
                    int startItem = lineState.getItems().size();
                    // Paragraphs with a cached item list skip evaluation and re-add their items in
                    // the else branch.
                    if (paragraph.getItemList() == null || paragraph.getItemList().size() <= 0) {
                        parts = paragraph.parts;
                        // A trailing empty part becomes a space if its height is non-zero and
                        // differs from FontSize, so the line keeps that height; the space is
                        // written into the part object itself. Otherwise the part is dropped from
                        // a local copy, e.g. parts [a, ""] with height 0 become [a].
                        if (parts.length > 0 && parts[parts.length - 1].text != null
                                && parts[parts.length - 1].text.equals("")) {
                            if (parts[parts.length - 1].height != 0 && parts[parts.length - 1].height != FontSize) {
                                // 'correct' height of empty line
                                parts[parts.length - 1].text = " ";
                                FontSize = parts[parts.length - 1].fontSizeTwips;
                            } else {
                                // ignore empty parts
                                AbstractFontElement reduced[] = new AbstractFontElement[parts.length - 1];
                                System.arraycopy(parts, 0, reduced, 0, parts.length - 1);
                                parts = reduced;
                            }
                        }

                        // Kept so a change of alignment between paragraphs can be detected below.
                        int oldAlignment = iAlignment; // save previous value before we change it
                        iAlignment = paragraph.horAlignment;
                        if (iHAlignFormula > -1) {
                            iAlignment = iHAlignFormula;
                        }

                        // A paragraph counts as empty when it has no parts, or one part whose text
                        // is empty or only a line break; it emits no line yet, only raises the
                        // counter.
                        if (parts.length == 0 || parts.length == 1 && parts[0].text != null
                                && (parts[0].text.length() == 0 || parts[0].text.equals("\r")
                                        || parts[0].text.equals("\n") || parts[0].text.equals("\r\n"))) {
                            // check if we do have an empty paragraph
                            ++iEmptyParaCount;
                        } else {
                            // At the first non-empty paragraph after empty ones, the current line
                            // is closed and marked blank and leading when it holds no items yet.
                            if (iEmptyParaCount >= 1) {
                                // close previous line and write empty paragraphs
                                lineState.setAlignment(iAlignment); // ensure alignment is set
                                LayoutLine lheaderFooter = lineState.newLine();
                                if (lineState.getItems().size() == 0) {
                                    lheaderFooter.setBlank(true);
                                    lheaderFooter.setLeading(true);
                                }
                                if (lineState.clipped) {
                                    resetElementState(element);
                                    lineState.clipped = false;
                                    // Notify clipping listeners
                                    fireClippingEvent(element, lineState.getItems(), elementLayout);
                                    return true; // element fits to page
                                }
                            } else if (iAlignment != oldAlignment && paragraphIdx != 0 && !skipStartSpaces) {
                                // add space for new alignment (finish previous paragraph)
                                lineState.setAlignment(iAlignment); // ensure alignment is set
                                LayoutLine lheaderFooter = lineState.newLine();
                                if (lineState.clipped) {
                                    resetElementState(element);
                                    lineState.clipped = false;
                                    // Notify clipping listeners
                                    fireClippingEvent(element, lineState.getItems(), elementLayout);
                                    return true; // element fits to page
                                }
                                lheaderFooter.setAlignmentBreak(true);
                                lheaderFooter.setBlank(true);
                            }
                            // now write empty lines itself
                            for (; iEmptyParaCount > 1; --iEmptyParaCount) {
                                LayoutLine lheaderFooter = lineState.newLine();
                                if (lineState.clipped) {
                                    resetElementState(element);
                                    lineState.clipped = false;
                                    // Notify clipping listeners
                                    fireClippingEvent(element, lineState.getItems(), elementLayout);
                                    return true; // element fits to page
                                }
                                lheaderFooter.setBlank(true);
                            }
                            iEmptyParaCount = 0;
                        }

                        // The paragraph's items are cached only if no part has formulas and no
                        // part is a field.
                        boolean simpleReplacement = true;
                        for (; partIndex < parts.length; ++partIndex) {
                            AbstractFontElement part = parts[partIndex];
                            if (part.hasFormulas()) {
                                simpleReplacement = false;
                            }
                            // After a page break the first part reuses the carried text with
                            // leading characters up to ' ' stripped, e.g. "  rest" becomes "rest".
                            if (skipStartSpaces && skipText!=null) {
                                text = skipText; // use delayed text from last page
                                skipStartSpaces = false;
                                int idx = 0;
                                while (idx < text.length() && text.charAt(idx) <= ' ') {
                                    ++idx;
                                }
                                text = text.substring(idx);
                            } else {
                                skipStartSpaces = false;
                                
                                // Any part type other than 59 and 60 is laid out as the text
                                // "Error".
                                switch(part.type) {
	                                default:
	                                    text = "Error"; 
	                                    break;
	                                // A null text part is skipped with a warning, and continue
	                                // also skips addText for it.
	                                case 59:
	                                    text = part.text;
	                                    if (text==null) {
	                                        BaseUtils.warning("text part #"+partIndex+" was null!");
	                                        continue;
	                                    }
	
	                                    int metaTag;
	                                    // e.g. "a\r\nb\r" becomes "a\nb\r" and then "a\nb",
	                                    // because the last carriage return ends the loop.
	                                    while ((metaTag = text.indexOf("\r"))!=-1) { 
	                                        /* remove carriage returns, a trailing one ends the text */
	                                        if (metaTag==text.length()-1) {
	                                            text=text.substring(0, metaTag);
	                                            break;
	                                        }
	                                        text = text.substring(0, metaTag)+text.substring(metaTag+1, text.length());
	                                    }
	                                    
	                                    try {
	                                        // If the comparison throws NullPointerException,
	                                        // FormulaCalendar.compare decides instead.
	                                        if (0 != report.getFormulaEnvironment().getComparator().compare(part.currentValue, text))
	                                            bEqual = false;
	                                    } catch (NullPointerException npe) {
	                                        if (0 != FormulaCalendar.compare(part.currentValue, text))
	                                            bEqual = false;
	                                    }
	
	                                    // Shifting the values lets the next pass detect an
	                                    // unchanged value.
	                                    part.previousValue = part.currentValue;
	                                    part.currentValue = text;
	                                    break;
	                                // Field parts disable item caching, and their valueField must
	                                // be set.
	                                case 60: {
	                                    simpleReplacement = false;
	                                    if (part.valueField == null)
	                                        throw new IllegalStateException("text.field==null");
	                                    try {
	                                        Object value = report.getFieldEvaluator().evaluate(false, part.valueField);
	                                        try {
	                                            if (0 != report.getFormulaEnvironment().getComparator().compare(part.currentValue, value))
	                                                bEqual = false;
	                                        } catch (NullPointerException npe) {
	                                            if (0 != FormulaCalendar.compare(part.currentValue, value))
	                                                bEqual = false;
	                                        }
	                                        part.previousValue = part.currentValue;
	                                        part.currentValue = value;
	                                        // After a tolerated layout exception only the values
	                                        // are tracked, so bEqual stays correct while nothing
	                                        // more is formatted.
	                                        if (forceLayoutException) {
	                                            // ignore exception and skip content
	                                            break;
	                                        }
	                                        text = ((FieldPart) part).format(report, value);
	                                    } catch (FieldEvaluationException fvx) {
	                                        fvx.element = element;
	                                        Object r = report.evaluateElement(element, fvx);
	                                        if (r==null) {
	                                            lineLayouter.setHeight(0);
	                                            throw fvx;
	                                        }
	                                        text = r.toString();
	                                    } catch (ReportException e) {
	                                        text = e.getMessage();
	                                    }
	                                }   break;
                                }
                                
                            }

                            // Style key for this part, using the paragraph alignment from
                            // ScalingAttributes and the element's footer mode.
                            FontStyleKey item = createBox(part, ScalingAttributes.getParagraphAlignment(paragraphs[paragraphIdx]), report, text, ElementHelper.getFooterMode((TextProperties) element));
                            lineState.setFontKey(item);
                            lineState.setAlignment(iAlignment); // ensure alignment is set
                            if (!forceLayoutException) {
                                try {
                                    // Empty text adds nothing; a text part made only of a line
                                    // break is skipped, while field parts are added whatever their
                                    // text.
                                    if (text.length() > 0) {
                                        if ((part.type == 60 || (!text.equals("\r") && !text.equals("\n") && !text.equals("\r\n")))) {
                                            lineState.addText(text);
                                        }
                                    }
                                    if (lineState.clipped) {
                                        resetElementState(element);
                                        lineState.clipped = false;
                                        // Notify clipping listeners
                                        fireClippingEvent(element, lineState.getItems(), elementLayout);
                                        return true; // element fits to page
                                    }
                                } catch (LayoutException lex) {
                                    if (!element.isSuppressIfDuplicated(report) || ScalingAttributes.isKeepWidth(element)) {
                                        throw lex;
                                    }
                                    // ignore exception
                                    forceLayoutException = true;
                                }
                            }
                        }
                        // Closes the paragraph's last line once all its parts are added.
                        lineState.finishLine();
                        if (simpleReplacement) {
                            // The sub-list is copied into a new ArrayList, so later changes to the
                            // line items do not alter the cache.
                            paragraph.setItemList(new ArrayList(lineState.getItems().subList(startItem, lineState.getItems().size())));
                        }

                        if (lineState.clipped) {
                            resetElementState(element);
                            lineState.clipped = false;
                            // Notify clipping listeners
                            fireClippingEvent(element, lineState.getItems(), elementLayout);
                            return true; // element fits to page
                        }
                        // The next paragraph starts at its first part, including after a resumed
                        // one.
                        partIndex = 0;
                        ArrayList l = lineState.getItems();
                        if (l.size() > 0) {
                            // FontSize is taken from the font of the last laid-out item, for the
                            // empty-part check of the next paragraph.
                            FontStyleKey fs = ((LayoutItem) l.get(l.size() - 1)).getFontKey();
                            if (fs != null) {
                                FontSize = fs.getFont().getSize();
                            }
                        }
                    } else {
                        // Cached path: stored items are re-added directly, and FontSize follows
                        // their fonts.
                        for (LayoutItem item : (ArrayList<LayoutItem>) paragraph.getItemList()) {
                            FontStyleKey fs = item.getFontKey();
                            if (fs != null) {
                                FontSize = fs.getFont().getSize();
                            }
                            lineState.addItem(item);
                        }
                        // Once the line context is full, the remaining paragraphs are skipped and
                        // the element is finished below.
                        if (lineState.isFull()) {
                            break;
                        }
                        iEmptyParaCount = 0;
                    }
                }

                // Every value unchanged, not resuming, and the element suppresses duplicates: it
                // takes no height.
                if (bEqual && !skipStartSpaces && element.isSuppressIfDuplicated(report)) {
                    // unchanged recurring value, nothing to print
                    lineLayouter.setHeight(0);
                    return true;
                }
            } else {
                FieldElement field = (FieldElement) element;
                lineState.setIndent(ParagraphIndent.fromParagraphProperties(field));
                int horAlignment = ScalingAttributes.getHorAlignment(field);
                // Only on a fresh start; when resuming, skipText already holds the carried text.
                if (!skipStartSpaces) {
                    skipText = formatFieldValue(field);
                    // A null value gives height 0, and the empty-text checks below then return
                    // true.
                    if (skipText==null) {
                        lineLayouter.setHeight(0);
                    }
                    // Alignment 0 is resolved from the value: a Number whose value field has a
                    // type other than 12 gets 3, anything else gets 1.
                    if (horAlignment == 0) {
                        if (field.currentValue instanceof Number && field.valueField.type != 12) {
                            horAlignment = 3;
                        } else {
                            horAlignment = 1;
                        }
                    }
                }
                // The handler stored on the field is reused, but a new one is made when none
                // exists or when a text-interpretation formula is set outside a resume.
                elementLayout = field.getLayout();
                if (elementLayout == null || (field.getTextInterpretationFormula() != null && !skipStartSpaces)) {
                    // Returns null for modes other than 1 to 3; the else branch below then adds
                    // the text directly.
                    elementLayout = createFieldLayout(layoutMode);
                    field.setLayout(elementLayout);
                }
                if (elementLayout != null) {
                    if (!skipStartSpaces) {
                        if (skipText != null && skipText.length() != 0) {
                            FontStyleKey item = createBox(field, horAlignment, report, skipText, ElementHelper.getFooterMode(field));
                            lineState.setFontKey(item);
                            lineState.setAlignment(horAlignment); // ensure alignment is set
                            // The handler receives the text together with the field's resolved
                            // font name, size, style, colour and alignment.
                            elementLayout.setText(skipText, field.resolveFontName(report), field.resolveFontSizeTwips(report), field.getFontStyleFlags(report), field.resolveFontColor(report), horAlignment);
                        } else {
                            if (!skipStartSpaces) {
                                lineLayouter.setHeight(0);
                            }
                            return true;
                        }
                    } else {
                        if (skipText != null && skipText.length() > 0) {
                            // When resuming, the handler continues with the carried text instead
                            // of starting over.
                            elementLayout.continueText(lineState, report, skipText);
                        }
                    }
                    elementLayout.layout(lineState, report);
                } else {
                    if (skipText != null && skipText.length() != 0) {
                        FontStyleKey item = createBox(field, horAlignment, report, skipText, ElementHelper.getFooterMode(field));
                        lineState.setFontKey(item);
                        lineState.setAlignment(horAlignment);
                        // The direct path marks date fields, whether clipping is allowed, and
                        // field mode before adding the text.
                        lineState.setDateField(isDateField(field));
                        lineState.setAllowFieldClipping(report.isFieldClippingAllowed(field));
                        lineState.setFieldMode(true);
                        lineState.addText(skipText);
                    } else {
                        if (!skipStartSpaces) {
                            lineLayouter.setHeight(0);
                        }
                        return true;
                    }
                }
                // On clipping, the handler is ended and begun again before returning.
                if (!lineState.clipped) {
                    lineState.finishLine();
                } else {
                    resetElementState(element);
                    lineState.clipped = false;
                    // Notify clipping listeners
                    fireClippingEvent(element, lineState.getItems(), elementLayout);

                    if (elementLayout != null) {
                        elementLayout.onEnd();
                        elementLayout.onBegin();
                    }

                    return true; // element fits to page
                }
            }

            // Normal completion resets the resume indices; fireClippingEvent fires only if text
            // remains or the handler is unfinished.
            resetElementState(element);
            lineState.clipped = false;

            // Notify clipping listeners
            fireClippingEvent(element, lineState.getItems(), elementLayout);

            return true; // element fits to page
        } catch (LayoutException lex) {
            // Elements that may clip are treated as finished and the rest is cut.
            if (element.allowClipping) {
                resetElementState(element);
                // Notify clipping listeners
                fireClippingEvent(element, lineState.getItems(), elementLayout);
                return true; // element fits to page
            } else {
                // Otherwise the resume point is saved on the element, creating the state on first
                // use.
                LayoutState content;
                if (element.layoutState == null) {
                    content = new LayoutState();
                    element.layoutState = content;
                } else {
                    content = element.layoutState;
                }
                content.layout = elementLayout;
                // A keep-together, keep-width element on its first try, in a section whose type is
                // not 0 and below the section top, discards all its lines. It restarts from
                // scratch, and the old value is restored so the duplicate check sees it again.
                if (element.isKeepTogether(report) && ScalingAttributes.isKeepWidth(element) && !element.layoutIncomplete && report.currentSection.getType()!=0 && report.currentY>report.sectionTop) {
                    content.pendingItem = null; // not started yet
                    content.paragraphIndex=0;
                    content.partIndex=0; 
                    content.remainingText=""; 
                    lineLayouter.setHeight(0);
                    // restore source value
                    element.currentValue = element.previousValue;
                    lineLayouter.discardLines();
                    if (elementLayout != null) {
                        elementLayout.onEnd();
                        elementLayout.onBegin();
                    }
                    return false; // no clipping  
                }

                // The overflowing item opens the next page and is marked as continued.
                content.pendingItem = lex.getPendingItem();
                content.pendingItem.setContinued(true);
                String remainingText = lineState.getRemainingText(); // get remaining text
                if (!fieldElement) {
                    // When the overflow came after the last part, the next call starts at the
                    // following paragraph, e.g. parts of length 3 and partIndex 3 give paragraph +
                    // 1, part 0.
                    if (parts!=null && partIndex >= parts.length) {
                        // last part done, continue with next paragraph
                        partIndex=0; 
                        ++paragraphIdx; 
                        remainingText=null; 
                    }
                    content.partIndex = partIndex;
                    content.paragraphIndex = paragraphIdx;
                }
                // Field elements store only the remaining text, since they have no paragraph
                // indices.
                content.remainingText= remainingText;
                return false;
            }
        }
    }
	
    private static boolean isDateField(FieldElement element2) {
        // For a group field, the group-name source chosen by getCustomizeGroupNameField (1
        // database field, 2 formula) replaces it; the result is true only for a non-null field
        // whose value type is 6.
        Field field = element2.getField();
        if (field instanceof GroupField) {
            // use the field that provides the group name
            switch(((GroupField) field).getGroup().getCustomizeGroupNameField()) {
	            case 1:
	                field = ((GroupField) field).getGroup().getGroupNameDbField();
	                break;
	            case 2:
	                field = ((GroupField) field).getGroup().getGroupNameFormula();
	                break;
            }
        }
        return field!=null && field.getValueType() == 6;
    }

    /**
     * @return null if required or formatted value otherwise
     * @exception ReportException
     */
    String formatFieldValue(FieldElement fieldElement)
            throws ReportException {
        // Evaluates the field, applies the manual format formula and returns the text. It returns
        // null when that formula yields null, or when a suppress-if-duplicated value equals the
        // current one. Previous and current values are updated only when text is returned.
        Object fieldValue = null;
        String skipText;
        try {
            fieldValue = report.getFieldEvaluator().evaluate(false, fieldElement.valueField);
            Object r = FormulaEvaluator.evaluateObjectStrict(fieldElement.getManualFormatFormula(), fieldValue, fieldElement.valueField);
            if (r instanceof String) {
                skipText = (String) r;
            } else {
                if (r==null) {
                    return null;
                }
                skipText = fieldElement.formatValue(report, r);
            }
            // A format that produces null still yields visible text.
            if (skipText == null) { 
                skipText = "No Data";
            }
        } catch (FieldEvaluationException fvx) {
            fvx.element = fieldElement;
            Object r = report.evaluateElement(fieldElement, fvx);
            if (r==null) {
                lineLayouter.setHeight(0);
                throw fvx;
            }
            skipText = r.toString();
        } catch (PermissionException pex) {
            throw pex;
        } catch (ReportException fail) {
            skipText = fail.getMessage();
        }
        
        // The comparison uses the value stored by the last call; fieldValue is still null if
        // evaluation failed.
        boolean isrecurrent = fieldElement.isSuppressIfDuplicated(report);
        if (isrecurrent) {
            try {
                if ( 0 == report.getFormulaEnvironment().getComparator().compare( fieldElement.currentValue, fieldValue ) ) {
                    return null; // unchanged value
                }
            } catch (NullPointerException npe) {
                if ( 0 == FormulaCalendar.compare( fieldElement.currentValue, fieldValue ) ) {
                    return null;
                }
            }
        }
        
        // Shifting the values keeps them available for the next duplicate check.
        fieldElement.previousValue = fieldElement.currentValue; // for Previous(field)
        fieldElement.currentValue = fieldValue;
        return skipText;
    }
    
    static LayoutHandler createFieldLayout(int type) {			
		// 1 gives plain layout, 2 and 3 give markup layout, and any other value, including 0 for
		// text elements, gives null.
		switch (type) {
		case 1:
            return new PlainFieldLayout();
		case 2:
		case 3:
            return new MarkupFieldLayout();
        default:
            return null;
        }
    }
    
    /**
     * Notifies the clipping listeners if the element could not be printed completely.
     */
    private void fireClippingEvent(Element element, ArrayList line, LayoutHandler pocket2) {
        // Builds the element's full text (compField) and the laid-out text from line (compLine),
        // and notifies listeners only when something was left over.
        if (clippingListeners != null) {
            String compLine = "";
            String compField = "";

            if (element.type != 36) {
                /* it's a text element */
                StringBuilder buffer = new StringBuilder();
                Paragraph[] paragraphs = ((Text) element).paragraphs;
                for (int i = 0; i < paragraphs.length; i++) {
                    AbstractFontElement[] parts = paragraphs[i].parts;

                    for (int j = 0; j < parts.length; j++) {
                        try {
                            // Each part that fails to format adds " ERROR " instead of stopping
                            // the whole text.
                            if (parts[j].type == 59) {
                                buffer.append(parts[j].text);
                            } else
                                if (parts[j].type == 60) {
                                    buffer.append(((FieldPart)parts[j]).format(report, report.getFieldEvaluator().evaluate(false, parts[j].valueField)));
                                }
                        } catch (ReportException e) {
                            buffer.append(" ERROR ");
                        }
                    }
                }
                compField = buffer.toString();
            } else {
                try {
                    FieldElement fe = (FieldElement)element;
                    compField = fe.formatValue(report, report.getFieldEvaluator().evaluate(false, fe.valueField));
                } catch (ReportException e) {
                    compField = " ERROR ";
                }
            }
            // Concatenates the text of every item already placed.
            for (int i = 0; i < line.size(); i++) {
                LayoutItem box = (LayoutItem) line.get(i);
                compLine += box.getText();
            }

            // Fires when text remains in the line context or the field handler has not finished.
            if (!lineState.getRemainingText().equals("")
                    || pocket2 != null && !pocket2.isFinished()) {
                // there is more to print over the page
                ClippingEvent event = new ClippingEvent(element, compField, compLine);
                Iterator it=clippingListeners.iterator();
                while(it.hasNext()) {
                    ((ClippingListener) it.next()).clippingOnElement(event);
                }
            }

        }
    }
    
    private final FontStyleKey createBox(AbstractFontElement field, int alignment, ReportRenderer bpr, String text, int footerMode)
            throws ReportException {
        // Reuses the key cached on the part when the report accepts it for this text. Otherwise it
        // builds the font, wrapping it in a FontVariant for footer modes 1 to 3, and reuses
        // lastBox if it matches or creates a new key. The key is stored back on the part.
        FontStyleKey examined = field.getLayoutContext();
        if ( examined != null && bpr.shouldAcceptLayout(text, examined) ) {
            lastBox = examined;
            return examined; //return the cached box
        }

        int style = field.getFontStyleFlags(bpr);
        LayoutFont font =  bpr.getFont(field.resolveFontName(bpr), style, field.resolveFontSizeTwips(bpr), text);
        font = (footerMode==2 || footerMode==1 || footerMode==3) ? new FontVariant(font, footerMode) : font;
        
        int color = field.resolveFontColor(bpr);
        if (lastBox==null || !lastBox.matches(font, color, alignment, style)) {
            lastBox = new FontStyleKey(font, color, style);
        }
        field.setLayoutContext(lastBox);
        
        return lastBox;
    }
    
    private final void resetElementState(Element element) {
        // Creates the state on first use, then clears skip lines and indices; the pending item and
        // remaining text are left as they are.
        if (element.layoutState == null) {
            element.layoutState = new LayoutState();
        }
        element.skipLines = 0;
        element.layoutState.paragraphIndex = 0;
        element.layoutState.partIndex = 0;
	}

	/**
	 * These static accessors read and replace the resume state and the incomplete flag on an
	 * element.
	 */
	public static final LayoutState getElementState(Element element){
		return element.layoutState;
	}
	
	public static final void setElementState(Element element, LayoutState value){
		element.layoutState =value;		
	}
	
	public static final boolean getElementFlag(Element element){
		return element.layoutIncomplete;
	}
	
	public static final void setElementFlag(Element element, boolean value){
		element.layoutIncomplete = value;		
	}
}
