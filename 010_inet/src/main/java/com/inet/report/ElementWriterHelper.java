/*
 * Lays out and draws the text of report elements, either a single field element or a
 * multi-paragraph text element, and returns the height that text needs. layout() picks a text
 * interpretation mode and sends rich text (mode 3) straight to a RichTextRenderer. Otherwise
 * layout() runs layoutElement(), which feeds text into one reused TextFlowLayout driven by a chain
 * of line fitters: the height fitter, a justification rule and the item collector.
 * writeTextElement() then draws the blocks the collector gathered, so it depends on layout()
 * having run for the same element just before. When the text does not fit, the remainder and the
 * paragraph and part positions are saved in the element's LayoutState and the element is marked
 * dirty, so the next layout() call resumes from there.
 */
package com.inet.report;

import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.StyledFontKey;
import com.inet.report.event.ClippingEvent;
import com.inet.report.event.ClippingListener;
import com.inet.report.formula.FormulaCalendarUtil;
import com.inet.report.layout.HeightFitter;
import com.inet.report.layout.JustifiedLayoutRule;
import com.inet.report.layout.LayoutBlock;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.LayoutProcessor;
import com.inet.report.layout.LineFitter;
import com.inet.report.layout.ParagraphBreak;
import com.inet.report.layout.ParagraphIndent;
import com.inet.report.layout.RichTextLayout;
import com.inet.report.layout.RotatedFontMetrics;
import com.inet.report.layout.RtfParser;
import com.inet.report.layout.TextFlowLayout;
import com.inet.report.layout.richhtml.RichHtmlBuilder;
import com.inet.report.layout.richhtml.RichTextRenderer;
import com.inet.report.permissions.ReportAccessDeniedException;
import com.inet.report.renderer.RenderingHelper;
import com.inet.report.renderer.Util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Formats and lays out the texts of report elements.
 */
public class ElementWriterHelper {

    /**
     * The report context.
     */
    protected final ReportContext context;

    /**
     * Null until a layout() call finds an engine on the context; while it is null,
     * fireClippingEvent returns at once.
     */
    private ArrayList clippingListeners;

    /**
     * Created on the first mode-3 element and then reused for every later one; writeTextElement
     * paints with the same instance.
     */
    private RichTextRenderer richTextRenderer;

    /**
     * Mode of the element last passed to layout(); writeTextElement reads it, so layout() and
     * writeTextElement() must be called in pairs for the same element. Elements that are not field
     * elements always get 0.
     */
    private int layoutMode;

    /**
     * Its height is the result of layout(), and its line count is stored in sortIndex between
     * passes; suppressing paths set its pending height to 0.
     */
    private final HeightFitter heightFitter;

    /**
     * Reset at the start of each layout() and flushed into textLineLayout by writeTextElement, so
     * it holds only the current element's blocks.
     */
    private final LayoutItemCollector itemCollector;

    private final TextLineLayout textLineLayout;

    /**
     * Last key built or accepted by createFontKey; a new key is built only when the next part's
     * metrics, color, alignment or style no longer match it.
     */
    private StyledFontKey currentFontKey;

    /**
     * Passed to the flow on every layoutElement call; create() orders them as height fitter,
     * justification rule, item collector.
     */
    final LineFitter[] fitters;

    /**
     * Creates a new instance.
     *
     * @param reportContext report context
     * @param heightFitter height fitter
     * @param itemCollector item collector
     * @param textLayout text line layout
     * @param fitters fitters
     */
    public ElementWriterHelper( ReportContext reportContext, HeightFitter heightFitter, LayoutItemCollector itemCollector, TextLineLayout textLayout, LineFitter[] fitters ) {
        this.context = reportContext;
        this.heightFitter = heightFitter;
        this.itemCollector = itemCollector;
        this.textLineLayout = textLayout;
        // create() passes the same height fitter and item collector both as fields and inside this
        // array, so the fields and the fitter chain are the same objects.
        this.fitters = fitters;
    }

    /**
     * Create a default instance.
     *
     * @param rc report context
     * @return new instance
     */
    public static final ElementWriterHelper createDefault( ReportContext rc ) {
        return create( rc, new TextLineLayout() );
    }

    /**
     * Create a default instance.
     *
     * @param rc    report context
     * @param rtl   line layout
     * @return new instance
     */
    public static final ElementWriterHelper create( ReportContext rc, TextLineLayout rtl ) {
        com.inet.report.layout.HeightFitter heightFitter = new HeightFitter( 1, true, 5 );
        LayoutItemCollector itemCollector = new LayoutItemCollector();
        final JustifiedLayoutRule justifiedRule = new JustifiedLayoutRule();
        // The array order is the order handed to the flow, and the same heightFitter and
        // itemCollector instances also go to the constructor so layout() can read their results.
        LineFitter[] fitters = new LineFitter[] { heightFitter, justifiedRule, itemCollector };
        return new ElementWriterHelper( rc, heightFitter, itemCollector, rtl, fitters );
    }

    /**
     * Performs a layouting of a Element and returns the computed height.
     *
     * @param item the element
     * @param freeDocHeight the remaining free height in the section
     * @param isFlexible if width is automatically adjusted
     * @return the computed element height
     * @throws ReportException if any error occurs
     */
    public final int layout( Element item, int freeDocHeight, boolean isFlexible ) throws ReportException {
        // Read before layout so the fitter is told whether the element may extend beyond its set
        // size.
        boolean flexHeight = RenderingHelper.canGrow( item );
        if( context != null && context.getEngine() != null ) {
            // Refreshed on every call; with no context or engine, the list from an earlier call
            // stays in place.
            clippingListeners = context.getEngine().getClippingListeners();
        }

        // Type 36 is handled as a FieldElement (it is cast to one); every other element is cast to
        // Text and laid out paragraph by paragraph.
        boolean isFieldElement = item.type == 36;
        if( isFieldElement ) {
            FieldElement field = (FieldElement)item;
            // createLayoutProcessor maps this later: 1 gives an RtfParser, 2 a RichTextLayout,
            // others null for plain text; 3 never reaches it because it returns below.
            layoutMode = ReportElementIo.resolveTextInterpretation( field, context );
            if( layoutMode == 3 ) {
                if( richTextRenderer == null ) {
                    richTextRenderer = createRichTextRenderer();
                }
                // formatFieldText also records the value for duplicate checks, so it runs once per
                // pass; null means the format formula gave null or the value duplicates the
                // previous one.
                String text = formatFieldText( field );
                if( text == null ) {
                    return 0; // suppressed
                }
                // Rich text skips the fitters and the item collector entirely; writeTextElement
                // later paints with the same renderer because layoutMode stays 3.
                return richTextRenderer.computeHeight( field, text, freeDocHeight, context );
            }
        } else {
            layoutMode = 0;
        }

        int width = item.getHeight();
        int height = item.getWidth();
        int maxWidth = height;
        // virtual rotation
        int rotation = TextOrientationResolver.resolveTextRotation( (TextProperties)item );
        // maxWidth starts as item.getWidth() and becomes item.getHeight() when the fitter accepts
        // the element; the dirty flag and sortIndex passed in are the ones set at the end of the
        // previous call.
        if( heightFitter.fitElement( item, freeDocHeight, rotation, isFlexible, item.dirty, flexHeight, item.sortIndex ) ) {
            maxWidth = width;
            if( height > freeDocHeight ) {
                int overflowWidth = height;
            }
        }
        // A non-flexible element gets Integer.MAX_VALUE as its limit, so the element size does not
        // bound the flow.
        if( !isFlexible ) {
            maxWidth = Integer.MAX_VALUE;
        }
        itemCollector.reset();
        boolean fit = layoutElement( item, maxWidth, fitters, isFieldElement );
        // false from layoutElement means the element continues on the next page: it becomes dirty
        // and sortIndex keeps the line count, and both are read back on the next call. A full fit
        // clears them.
        item.dirty = !fit;
        item.sortIndex = fit ? 0 : heightFitter.getLineCount();
        // Paths that suppress the element set the fitter's pending height to 0 before this value
        // is read.
        return heightFitter.getHeight();
    }

    /**
     * Create a instance of {@link RichTextRenderer}.
     *
     * @return {@link RichTextRenderer}
     */
    protected RichTextRenderer createRichTextRenderer() {
        // Subclasses may return another renderer; this is called once per helper, on the first
        // mode-3 element.
        return new RichHtmlBuilder();
    }

    /**
     * Draws the Element into the layout layer.
     *
     * @param item Element to draw.
     */
    public final void writeTextElement( Element item ) {
        // Relies on layoutMode from the last layout() call; on a fresh helper that has not laid
        // anything out, the plain-text path is taken.
        if( layoutMode == 3 ) {
            richTextRenderer.paint( item, context );
            return;
        }
        try {
            // The target is initialised for this element before the collector hands over the
            // blocks it gathered during layout().
            textLineLayout.init( item, context );
            itemCollector.flushTo( textLineLayout );
        } catch( LayoutException ex ) {
            // layout exceptions are ignored here
        } catch( OutOfMemoryError ex ) {
            // The error is logged and then rethrown, so memory exhaustion still reaches the
            // caller.
            BaseUtils.error( "OutOfMemoryError in RichTextLayouter.writeTextElement" );
            throw ex;
        }
    }

    /**
     * One flow object is shared by every element and reset at the start of each layoutElement
     * call; the overflowed flag is cleared by hand after each overflow.
     */
    private final TextFlowLayout flow = new TextFlowLayout( 0, null );

    /**
     * Processor of the element being laid out; it is stored in LayoutState so that a restarted
     * element continues with the same processor.
     */
    LayoutProcessor processor = null;

    /**
     * Returns true when the element is finished (fully laid out, suppressed or clipped) and false
     * when a LayoutException means the rest continues on the next page. A dirty element with a
     * render cache resumes: the cached layout is replayed first, the stored remainder replaces the
     * first part's text, and xOffset and yOffset give the paragraph and part index to start from.
     * Field elements go through a layout processor or plain addText. Text elements walk their
     * paragraphs and parts, inserting breaks for empty paragraphs and alignment changes.
     */
    private final boolean layoutElement( Element item, int width, final LineFitter[] fitters, boolean isFieldElement ) throws ReportException {

        // Set when a cached layout is replayed; it stops the field text and alignment from being
        // recomputed and makes the first part take the stored remainder.
        boolean restarted = false;
        String text = null;
        flow.reset( width, fitters );
        // reset values, if restart the element
        int stopPart = 0;
        int startPart = 0;
        // Resumes only when the previous pass ended in overflow (dirty) and left a cache behind.
        if( item.dirty && item.renderCache != null ) {
            LayoutState renderState = item.renderCache;
            try {
                processor = renderState.layoutData;
                if( renderState.layoutCache != null ) {
                    // The cached layout is completed and replayed through the fitters before any
                    // new text, so the lines already placed count against this page's height.
                    renderState.layoutCache.complete();
                    // Field elements replay even an empty cache; text elements replay only a cache
                    // that holds something.
                    if( isFieldElement || !renderState.layoutCache.isEmpty() ) {
                        flow.applyRules( renderState.layoutCache );
                    }
                    // If the replay alone overflows, the element is clipped and finished rather
                    // than resumed once more.
                    if( flow.overflowed ) {
                        resetLayoutState( item );
                        flow.overflowed = false;
                        fireClippingEvent( item, flow.getItems(), processor );
                        return true;
                    }
                    restarted = true;
                    text = renderState.key;
                }
            } catch( LayoutException ex ) {
                // A layout failure during the replay ends the element as done, and the rest is
                // dropped.
                return true;
            }
            // xOffset holds the paragraph index and yOffset the part index, as the LayoutException
            // handler below writes them.
            stopPart = renderState.xOffset;
            startPart = renderState.yOffset;
        }

        String textPartString = null;
        AbstractFontElement[] textParts = null;

        try {
            if( isFieldElement ) {
                FieldElement field = (FieldElement)item;
                flow.setStyle( ParagraphIndent.create( field ) );
                // single text field
                int alignment = RenderingHelper.getHorAlign( field );
                // Text and default alignment are computed only on a fresh start; a restart keeps
                // the stored remainder in text.
                if( !restarted ) {
                    text = formatFieldText( field );
                    if( text == null ) {
                        // A suppressed field takes no height; the null text then ends the method
                        // in one of the empty-text checks below.
                        heightFitter.setPendingHeight( 0 );
                    }

                    Field fieldPart = field.getField();
                    int valueType = fieldPart.getValueType();
                    // style of alignment is not specified
                    if( (alignment == 0)
                        && (valueType == 6 || valueType == 7) && fieldPart.type != 12 ) {
                        alignment = 3;
                    }
                    else if( alignment == 0 ) {
                        alignment = 1;
                    }
                }

                processor = field.getLayout();
                // A new processor is made when the field has none, or on a fresh start when the
                // interpretation comes from a formula, so it follows the layoutMode resolved for
                // this record.
                if( processor == null || (field.getTextInterpretationFormula() != null && !restarted) ) {
                    // Returns null for mode 0 and unknown modes, which sends the field down the
                    // simple-text branch below.
                    processor = createLayoutProcessor( layoutMode );
                    field.setLayout( processor );
                }
                if( processor != null ) {
                    if( !restarted ) {
                        if( text == null || text.length() == 0 ) {
                            // suppress is done
                            if( !restarted ) {
                                heightFitter.setPendingHeight( 0 );
                            }
                            return true;
                        }

                        flow.setFont( createFontKey( field, alignment, context, text, TextOrientationResolver.resolveGlyphOrientation( field ) ) );
                        flow.setDefaultAlignment( alignment );

                        // On a fresh start the whole text goes to the processor with device font
                        // name, size in twips, style, color and alignment; a restart passes only
                        // the remainder to layoutWithText.
                        processor.drawElement( text, Util.getDeviceFontName( field ), Util.getDeviceFontSizeTwip( field ), field.getFontStyle( context ),
                            field.getFontColor( context ), alignment );
                    } else if( text != null && text.length() > 0 ) {
                        processor.layoutWithText( flow, context, text );
                    }

                    // Runs in both the fresh and the restarted case.
                    processor.layout( flow, context );
                }
                // simple text
                else {
                    if( text == null || text.length() == 0 ) {
                        if( !restarted ) {
                            heightFitter.setPendingHeight( 0 );
                        }
                        return true;
                    }
                    flow.setFont( createFontKey( field, alignment, context, text, TextOrientationResolver.resolveGlyphOrientation( field ) ) );
                    flow.setDefaultAlignment( alignment );
                    // Overflow masking is enabled only for string-valued fields, as decided by
                    // isStringValued.
                    flow.setMaskOverflow( isStringValued( field ) );
                    flow.setAllowFieldClipping( context.isClippingAllowed( field ) );
                    flow.setPreformatted( true );
                    flow.addText( text );
                }
                // On overflow the element is closed and listeners get the clipped text; the
                // processor is ended and started again so it is ready for the next record.
                if( flow.overflowed ) {
                    resetLayoutState( item );
                    flow.overflowed = false;
                    fireClippingEvent( item, flow.getItems(), processor );
                    if( processor != null ) {
                        processor.onEnd();
                        processor.onStart();
                    }
                    return true;
                }
                // Pushes the last pending line into the fitters so it is measured as well.
                flow.flushLine();
            } else {
                // multi parts element

                // Cache TextItems for the new and the restarted parts of the paragraphs
                Text extText = (Text)item;
                Paragraph[] paragraphs = extText.paragraphs;
                // An alignment formula overrides every paragraph's own alignment; -1 means there
                // is no override.
                boolean alignByFormula = (item.getHorAlignFormula() != null);
                int alignFormula = -1;
                if( alignByFormula ) {
                    alignFormula = RenderingHelper.getHorAlign( item );
                }
                Object lastValue = null;
                boolean suppressLater = false; // if a duplicate field follows a modified field, suppress later
                // Stays true only while every part equals its value from the previous run; it
                // drives suppress-if-duplicated for the whole element.
                boolean allDuplicates = true;
                // lastSpace counts consecutive empty paragraphs, while lastAlign and lastFontSize
                // carry the previous paragraph's alignment and font size forward.
                int lastSpace = 0;
                int lastAlign = -1;
                int lastFontSize = -1;

                // Starts at the stored paragraph index when resuming, otherwise at 0.
                for( ; stopPart < paragraphs.length; stopPart++ ) {
                    boolean resetCache = true; // false if a part is not static
                    Paragraph par = paragraphs[stopPart];

                    ParagraphIndent indent = ParagraphIndent.create( par );
                    flow.setStyle( indent );
                    // reset array for chunks for that paragraph
                    int startBlockArray = flow.getItems().size();
                    // Chunks cached by an earlier run are replayed instead of evaluating the parts
                    // again; only paragraphs without transient parts store chunks.
                    if( par.getChunks() != null && par.getChunks().size() > 0 ) {
                        for( LayoutBlock block : (ArrayList<LayoutBlock>)par.getChunks() ) {
                            StyledFontKey font = block.getFont();
                            if( font != null ) {
                                lastFontSize = font.getFont().getSize();
                            }
                            flow.applyRules( block );
                        }
                        // A forced break leaves the paragraph loop, and the element is then
                        // finished below.
                        if( flow.isForcedBreak() ) {
                            break;
                        }

                        // Cached paragraphs clear the empty-paragraph counter without adding the
                        // breaks it had counted.
                        lastSpace = 0;
                    } else {
                        textParts = par.parts;
                        // A trailing empty part becomes a single space when its height is nonzero
                        // and differs from lastFontSize, so the part still produces text;
                        // otherwise it is dropped. For example, lastFontSize 10 and part height 12
                        // give " ".
                        if( textParts.length > 0 && textParts[textParts.length - 1].text != null && textParts[textParts.length - 1].text.equals( "" ) ) {
                            if( textParts[textParts.length - 1].getHeight() != 0 && textParts[textParts.length - 1].getHeight() != lastFontSize ) {
                                textParts[textParts.length - 1].text = " ";
                                lastFontSize = textParts[textParts.length - 1].fontSize;
                            } else {
                                AbstractFontElement[] newTextParts = new AbstractFontElement[textParts.length - 1];
                                System.arraycopy( textParts, 0, newTextParts, 0, textParts.length - 1 );
                                textParts = newTextParts;
                            }
                        }
                        int align = par.horAlign;
                        if( alignFormula > -1 ) {
                            align = alignFormula;
                        }
                        // create space if needed
                        if( textParts.length == 0 || (textParts.length == 1 && textParts[0].text != null
                            && (textParts[0].text.length() == 0 || textParts[0].text.equals( "\r" ) || textParts[0].text.equals( "\n" ) || textParts[0].text
                                .equals( "\r\n" ))) ) {
                            lastSpace++;
                        } else {
                            // The first non-empty paragraph after empty ones starts a new block;
                            // when nothing has been laid out yet, that break is kept together with
                            // what follows.
                            if( lastSpace >= 1 ) {
                                flow.setDefaultAlignment( align );
                                ParagraphBreak paragraphBreak = flow.addBlock(); // new paragraph
                                if( flow.getItems().size() == 0 ) {
                                    // nothing has been laid out yet
                                    paragraphBreak.setKeepTogether( true );
                                }
                                if( flow.overflowed ) {
                                    resetLayoutState( item );
                                    flow.overflowed = false;
                                    fireClippingEvent( item, flow.getItems(), processor );
                                    return true;
                                }
                            } else if( lastAlign != align && stopPart != 0 && !restarted ) {
                                flow.setDefaultAlignment( align );
                                ParagraphBreak para = null;
                                para = flow.addBlock();
                                if( flow.overflowed ) {
                                    resetLayoutState( item );
                                    flow.overflowed = false;
                                    fireClippingEvent( item, flow.getItems(), processor );
                                    return true;
                                }
                                para.setHidden( true );
                                para.setSingleBreak( true );
                            }
                            // Each empty paragraph beyond the first adds one more single break.
                            // For example, lastSpace 3 gives the paragraph break above plus two
                            // single breaks here.
                            for( ; lastSpace > 1; lastSpace-- ) {
                                // empty lines
                                ParagraphBreak para = flow.addBlock();
                                if( flow.overflowed ) {
                                    resetLayoutState( item );
                                    flow.overflowed = false;
                                    fireClippingEvent( item, flow.getItems(), processor );
                                    return true;
                                }
                                para.setSingleBreak( true );
                            }
                            lastSpace = 0;
                        }
                        lastAlign = align;

                        //paragraph parts (TextParts)
                        for( ; startPart < textParts.length; startPart++ ) {
                            AbstractFontElement textPart = textParts[startPart];
                            // Transient parts keep this paragraph out of the chunk cache.
                            if( textPart.isTransient() ) {
                                // if the item is not static - don't cache
                                resetCache = false;
                            }

                            // The first part after a restart uses the stored remainder with
                            // leading characters up to ' ' stripped; restarted is then cleared so
                            // later parts are evaluated normally.
                            if( restarted && text != null ) {
                                int start = 0;
                                for( ; start < text.length() && text.charAt( start ) <= ' '; start++ ) {
                                    // remove whitespaces
                                }
                                textPartString = text.substring( start );
                                restarted = false;
                            } else {
                                // execute only when not restarted

                                restarted = false;
                                // Type 59 uses the part's static text, type 60 formats a field
                                // value from the current row, and any other type shows "Error".
                                switch( textPart.type ) {
                                    case 59: {
                                        textPartString = textPart.text;
                                        if( textPartString == null ) {
                                            BaseUtils.warning( "text part #" + startPart + " was null!" );
                                            // continue skips the font and addText steps for this
                                            // part.
                                            continue;
                                        }
                                        int idx;
                                        // Every carriage return is removed, and a trailing one
                                        // ends the loop once cut off. For example, "a\rb\r"
                                        // becomes "ab".
                                        while( (idx = textPartString.indexOf( '\r', 0 )) != -1 ) {
                                            if( idx == textPartString.length() - 1 ) {
                                                textPartString = textPartString.substring( 0, idx );
                                                break;
                                            }
                                            textPartString = textPartString.substring( 0, idx ) + textPartString.substring( idx + 1, textPartString.length() );
                                        }

                                        // first check for duplicates, then replace the transient attachedObject
                                        try {
                                            // Uses the comparator from the formula context; if
                                            // that lookup throws NullPointerException,
                                            // FormulaCalendarUtil.compareValues is used instead.
                                            boolean newDuplicate = (context.getFormulaContext().getComparator().compareValuesWithContext( textPart.attachedObject,
                                                textPartString ) == 0);
                                            if( !newDuplicate ) {
                                                allDuplicates = false;
                                            }
                                        } catch( NullPointerException ex ) {
                                            boolean newDuplicate = (FormulaCalendarUtil.compareValues( textPart.attachedObject, textPartString ) == 0);
                                            if( !newDuplicate ) {
                                                allDuplicates = false;
                                            }
                                        }
                                        // The old value moves to attachedData and the new one
                                        // becomes attachedObject, which the next run compares
                                        // against.
                                        textPart.attachedData = textPart.attachedObject;
                                        textPart.attachedObject = textPartString;
                                    }
                                        break;

                                    case 60: {
                                        // Field parts always keep their paragraph out of the chunk
                                        // cache.
                                        resetCache = false;
                                        // this part is referencing a field object
                                        if( textPart.getField() == null ) {
                                            throw new IllegalStateException( "text.field==null" );
                                        }

                                        try {
                                            Object fieldValue = context.getReportData().getFieldValue( false, textPart.getField() );

                                            // first check for duplicates, then replace the transient attachedObject
                                            try {
                                                boolean newDuplicate = (context.getFormulaContext().getComparator().compareValuesWithContext( textPart.attachedObject,
                                                    fieldValue ) == 0);
                                                if( !newDuplicate ) {
                                                    allDuplicates = false;
                                                }
                                            } catch( NullPointerException ex ) {
                                                boolean newDuplicate = (FormulaCalendarUtil.compareValues( textPart.attachedObject, fieldValue ) == 0);
                                                if( !newDuplicate ) {
                                                    allDuplicates = false;
                                                }
                                            }
                                            textPart.attachedData = textPart.attachedObject;
                                            textPart.attachedObject = fieldValue;

                                            // Once suppressLater is set, field values are still
                                            // recorded for duplicate checks but are no longer
                                            // formatted.
                                            if( !suppressLater ) {
                                                // String not calculated during suppress phase
                                                textPartString = ((FieldPart)textPart).formatValue( context, fieldValue );
                                            }
                                        } catch( TotalPageCountException ex ) {
                                            // A total page count error goes to the context's error
                                            // handler; a null answer gives the element zero height
                                            // and the exception propagates.
                                            ex.setElement( item );
                                            Object errorValue = context.handleError( item, ex );
                                            if( errorValue == null ) {
                                                heightFitter.setPendingHeight( 0 );
                                                throw ex;
                                            }
                                            textPartString = errorValue.toString();
                                        } catch( ReportException ex ) {
                                            textPartString = ex.getMessage(); // show the error in report
                                        }
                                    }
                                        break;
                                    default:
                                        textPartString = "Error";
                                }
                            }
                            // set text fontKey
                            flow.setFont( createFontKey( textPart, RenderingHelper.getHorAlign( paragraphs[stopPart] ), context, textPartString,
                                TextOrientationResolver.resolveGlyphOrientation( (TextProperties)item ) ) );

                            flow.setDefaultAlignment( align );
                            // After suppressLater is set, the remaining parts add no text at all.
                            if( !suppressLater ) {
                                try {
                                    // check if text part is not empty or new line
                                    if( textPartString.length() > 0 && (textPart.type == 60 || (!textPartString.equals( '\r' + "" )
                                        && !textPartString.equals( '\n' + "" ) && !textPartString.equals( "\r\n" ))) ) {
                                        flow.addText( textPartString );
                                    }
                                    if( flow.overflowed ) {
                                        resetLayoutState( item );
                                        flow.overflowed = false;
                                        fireClippingEvent( item, flow.getItems(), processor );
                                        return true;
                                    }
                                } catch( LayoutException ex ) {
                                    // this row is to large for in page
                                    if( RenderingHelper.isSuppressIfDuplicated( item ) && !RenderingHelper.canGrow( item ) ) {
                                        suppressLater = true; // suppress all later changed fields
                                    } else {
                                        throw ex;
                                    }
                                }
                            }
                        } // for(j<textPartCount)
                        flow.flushLine();
                        // Only paragraphs without transient parts cache their blocks; the copy is
                        // needed because subList is a view on the flow's live list.
                        if( resetCache ) {
                            // save the list of TextBlocks for this paragraph so that we can re-use this chunks for next run
                            par.setChunks( new ArrayList( flow.getItems().subList( startBlockArray, flow.getItems().size() ) ) );
                        }
                        if( flow.overflowed ) {
                            resetLayoutState( item );
                            flow.overflowed = false;
                            fireClippingEvent( item, flow.getItems(), processor );
                            return true;
                        }
                        startPart = 0;
                        // The font size of the last block carries over to the trailing-empty-part
                        // check of the next paragraph.
                        final ArrayList<LayoutBlock> list = flow.getItems();
                        if( list.size() > 0 ) {
                            StyledFontKey key = list.get( list.size() - 1 ).getFont();
                            if( key != null ) {
                                lastFontSize = key.getFont().getSize();
                            }
                        }
                    }
                } // for paragraph
                  // suppress if all parts are duplicates of the last row, unless just resumed layout
                if( allDuplicates && !restarted && RenderingHelper.isSuppressIfDuplicated( item ) ) {
                    heightFitter.setPendingHeight( 0 );
                    return true;
                }
            }
            // Normal completion: the offsets are cleared, and fireClippingEvent notifies listeners
            // only if text remains or the processor is unfinished.
            resetLayoutState( item );
            flow.overflowed = false;
            fireClippingEvent( item, flow.getItems(), processor );
            return true;
        } catch( com.inet.report.layout.LayoutException e ) {
            LayoutState state;
            // Cross-tab elements never continue on a later page; they are clipped at once.
            if( item.inCrossTab ) {
                resetLayoutState( item );
                fireClippingEvent( item, flow.getItems(), processor );
                return true;
            }
            if( item.renderCache == null ) {
                item.renderCache = (state = new LayoutState());
            } else {
                state = item.renderCache;
            }
            // The processor is kept so a resumed pass continues with it.
            state.layoutData = processor;
            // The remainder is kept for the next page when the element is not renderable, cannot
            // grow, is already dirty, the current section's type is 0, or the current page Y is at
            // most stopPageNumber. Otherwise the element is dropped from this page and restarted
            // from scratch.
            if( !item.isRenderable( context ) || !RenderingHelper.canGrow( item ) || item.dirty || context.currentSection.getType() == 0 || context.getCurrentPageY() <= context.stopPageNumber ) {
                state.layoutCache = e.getLayout();
                state.layoutCache.setOverflow( true );
                // backup the rest of the text for the next page
                text = flow.getRemainder();
                if( !isFieldElement ) {
                    // If every part of the paragraph was used, the resume point moves to the first
                    // part of the next paragraph with no remainder; an empty remainder also
                    // becomes null.
                    if( textParts != null && startPart >= textParts.length ) {
                        startPart = 0;
                        stopPart++;
                        text = null; // go to next paragraph
                    } else if( !isFieldElement && text.length() == 0 ) {
                        text = null;
                    }
                    // Read back at the top of this method: yOffset is the part index and xOffset
                    // the paragraph index.
                    state.yOffset = startPart;
                    state.xOffset = stopPart;
                }
                state.key = text;
                return false;
            }
            // Drops all resume data so the element starts fresh, with zero height on this page.
            state.layoutCache = null;
            state.xOffset = 0;
            state.yOffset = 0;
            state.key = "";
            heightFitter.setPendingHeight( 0 ); // resize to zero-height

            // Restores the element's previous value, so the next duplicate check compares against
            // the value that was last printed.
            item.attachedObject = item.attachedData;
            heightFitter.resetLineCount();
            if( processor != null ) {
                processor.onStart();
                processor.onEnd();
            }
        }
        // Reached only after the drop path above; layout() then marks the element dirty, but with
        // no layout cache it starts over from the first paragraph.
        return false;
    }

    /**
     * For group fields, the customised group-name source replaces the field: 1 uses the name
     * database field, 2 the name formula, and other settings keep the group field. Returns true
     * only when the chosen field has value type 6.
     */
    private static boolean isStringValued( FieldElement field ) {
        Field fieldPart = field.getField();
        if( fieldPart instanceof GroupField ) {
            GroupField f = (GroupField)fieldPart;
            switch( f.getGroup().getCustomizeGroupNameField() ) {
                case 1:
                    fieldPart = f.getGroup().getGroupNameDbField();
                    break;
                case 2:
                    fieldPart = f.getGroup().getGroupNameFormula();
                    break;
                default:
            }
        }
        return (fieldPart != null && fieldPart.getValueType() == 6);
    }

    /**
     * Reads the field's current value and applies the manual format formula; a String result is
     * used as is, and other values are formatted by the field. A null formatted text becomes "No
     * Data". Returns null, meaning suppressed, when the formula yields null or
     * suppress-if-duplicated finds the same value as before.
     */
    String formatFieldText( FieldElement field ) throws ReportException {
        Object fieldValue = null;
        String text;
        try {
            //check field
            fieldValue = context.getReportData().getCurrentValue( field.getField() );
            Object manualFormatedValue = FormulaEvaluator.evaluateWithDefault( field.getManualFormatFormula(), fieldValue, field.getField() );

            //first format the field
            if( manualFormatedValue instanceof String ) {
                text = (String)manualFormatedValue;
            } else if( manualFormatedValue == null ) {
                // Returns before the value is recorded, so attachedObject keeps the earlier value.
                return null;
            } else {
                text = field.formatValue( context, manualFormatedValue );
            }
            if( text == null ) {
                text = "No Data";
            }
        } catch( TotalPageCountException ex ) {
            ex.setElement( field );
            Object errorValue = context.handleError( field, ex );
            if( errorValue == null ) {
                heightFitter.setPendingHeight( 0 );
                throw ex;
            }
            text = errorValue.toString();
        } catch( ReportAccessDeniedException ex ) {
            // Access errors are rethrown here; the generic ReportException handler below would
            // otherwise show them as text.
            throw ex;
        } catch( ReportException ex ) {
            text = ex.getMessage(); // show the error in report
        }

        //check for suppress if duplicated AFTER formatting (indifferent which format was set)
        if( RenderingHelper.isSuppressIfDuplicated( field ) ) {
            // Compares raw values, not formatted text; if an error left fieldValue null, the
            // comparison is against null.
            boolean duplicate = true;
            try {
                duplicate = (context.getFormulaContext().getComparator().compareValuesWithContext( field.attachedObject, fieldValue ) == 0);
            } catch( NullPointerException ex ) {
                duplicate = (FormulaCalendarUtil.compareValues( field.attachedObject, fieldValue ) == 0);
            }
            if( duplicate ) {
                return null;
            }
        }
        //mark the value of the field for later "suppress if duplicated" checks
        field.attachedData = field.attachedObject;
        field.attachedObject = fieldValue;
        return text;
    }

    /**
     * Mode 1 gives an RtfParser, 2 and 3 a RichTextLayout, and any other mode null, which
     * layoutElement treats as plain text.
     */
    static LayoutProcessor createLayoutProcessor( int layoutMode ) {
        switch( layoutMode ) {
            case 1:
                return new RtfParser();
            case 2:
            case 3:
                return new RichTextLayout();
            default:
                return null; // unknown mode
        }
    }

    /**
     * Rebuilds the full text the element would show and the text actually placed, and notifies
     * listeners only when the flow has a remainder or the processor has not finished.
     */
    private void fireClippingEvent( Element element, ArrayList itemsArray, LayoutProcessor layout ) {
        if( clippingListeners == null ) {
            return;
        }
        StringBuilder text = new StringBuilder();
        String allText;
        // For text elements, static parts and formatted field parts are joined, and a part that
        // fails to format adds " ERROR ".
        if( element.type != 36 ) {
            Text extText = (Text)element;
            Paragraph[] extTextParts = extText.paragraphs;
            for( int i = 0; i < extTextParts.length; i++ ) {
                AbstractFontElement[] textParts = extTextParts[i].parts;
                for( int j = 0; j < textParts.length; j++ ) {
                    try {
                        if( textParts[j].type == 59 ) {
                            text.append( textParts[j].text );
                        } else if( textParts[j].type == 60 ) {
                            text.append( ((FieldPart)textParts[j]).formatValue( context, context.getReportData().getFieldValue( false, textParts[j].getField() ) ) );
                        }
                    } catch( ReportException ex ) {
                        text.append( " ERROR " );
                    }
                }
            }
            allText = text.toString();
        } else {
            try {
                FieldElement field = (FieldElement)element;
                allText = field.formatValue( context, context.getReportData().getFieldValue( false, field.getField() ) );
            } catch( ReportException ex ) {
                allText = " ERROR ";
            }
        }

        // Joins the text of every block placed so far.
        String printedString = "";
        for( int i = 0; i < itemsArray.size(); i++ ) {
            printedString += ((LayoutBlock)itemsArray.get( i )).getText();
        }

        if( !flow.getRemainder().equals( "" ) || (layout != null && !layout.isFinished()) ) {
            ClippingEvent evt = new ClippingEvent( element, allText, printedString );
            for( Iterator it = clippingListeners.iterator(); it.hasNext(); ) {
                ClippingListener listener = (ClippingListener)it.next();
                listener.clippingOnElement( evt );
            }
        }
    }

    private final StyledFontKey createFontKey( AbstractFontElement item, int alignment, ReportContext context, String text, final int glyphOrientation ) throws
        ReportException {
        // Reuses the item's stored key when it can display this text; otherwise builds layout
        // metrics from device font name, style, size in twips and the text.
        StyledFontKey fk = item.getFontKey();
        if( fk != null ) {
            if( context.canDisplay( text, fk ) ) {
                // Only if <code>text</code> can represented by this Font
                currentFontKey = fk;
                return fk;
            }
        }
        int style = item.getFontStyle( context );
        LayoutFont fontMetrics = context.getLayoutFont( Util.getDeviceFontName( item ), style, Util.getDeviceFontSizeTwip( item ), text );

        // set rotated font
        if((glyphOrientation == 2)
            || (glyphOrientation == 1)
            || (glyphOrientation == 3)) {
            // Glyph orientations 1, 2 and 3 wrap the metrics in RotatedFontMetrics; any other
            // value leaves them unchanged.
            fontMetrics = new RotatedFontMetrics(fontMetrics, glyphOrientation);
        }

        int color = item.getFontColor( context );
        // nothing changed so we re-use it
        if( currentFontKey == null || !currentFontKey.matches( fontMetrics, color, alignment, style ) ) {
            currentFontKey = new StyledFontKey( fontMetrics, color, style );
        }
        // Stored on the item so the next call can try it first.
        item.setFontKey( currentFontKey );
        return currentFontKey;
    }

    /**
     * Clears the resume offsets and sortIndex but keeps the layout cache and key; creates the
     * state first if it is missing.
     */
    private final void resetLayoutState( Element e ) {
        if( e.renderCache == null ) {
            e.renderCache = new LayoutState();
        }
        e.sortIndex = 0;
        e.renderCache.xOffset = 0;
        e.renderCache.yOffset = 0;
    }

    /**
     * @param e the element
     * @return the LayoutState of the element
     */
    public static final LayoutState getLayoutState( final Element e ) {
        return e.renderCache;
    }

    /**
     * @param e the element
     * @param state the layout state
     */
    public static final void setLayoutState( final Element e, final LayoutState state ) {
        // Setting null stops any resume, because layoutElement resumes only when renderCache is
        // present.
        e.renderCache = state;
    }

    /**
     * @param e the element
     * @return true, if element has to be layout again
     */
    public static final boolean isDirty( final Element e ) {
        return e.dirty;
    }

    /**
     * @param e the element
     * @param dirty true, if element has to be layout again
     */
    public static final void setDirty( final Element e, final boolean dirty ) {
        // Together with a stored layout state, true makes the next layoutElement call resume from
        // that state.
        e.dirty = dirty;
    }
}
