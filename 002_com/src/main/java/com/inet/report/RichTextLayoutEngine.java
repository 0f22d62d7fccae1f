/*
 * Computes the height of report text and field elements by pushing their text through a chain of
 * layout consumers, and later writes the collected layout out. layoutElement picks a path per
 * element: type 36 elements are treated as FieldElement, either through an HTML renderer when the
 * resolved mode is 3, or through a chunk processor or plain text; other elements are treated as
 * Text with paragraphs and parts. layoutParagraphs drives one shared LayoutContext, caches rows
 * per paragraph, and on a LayoutException stores where to continue in the element's ElementData so
 * a later call resumes. Mode, collected rows and last text attributes persist between calls, so
 * writeTextElement must follow layoutElement for the same element.
 */
package com.inet.report;

import com.inet.report.event.ClippingEvent;
import com.inet.report.event.ClippingListener;
import com.inet.report.formula.TypeContext;
import com.inet.report.layout.ChunkProcessor;
import com.inet.report.layout.ExpandableRow;
import com.inet.report.layout.LayoutConsumer;
import com.inet.report.layout.LayoutContainer;
import com.inet.report.layout.LayoutContext;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.ParagraphBreakLayouter;
import com.inet.report.layout.ParagraphFormat;
import com.inet.report.layout.PlainTextFieldLayouter;
import com.inet.report.layout.ReportFont;
import com.inet.report.layout.RichTextFieldLayouter;
import com.inet.report.layout.RotatedFontMetrics;
import com.inet.report.layout.TextAttributes;
import com.inet.report.layout.TextLineLayouter;
import com.inet.report.layout.richhtml.HtmlElementRenderer;
import com.inet.report.layout.richhtml.RichHtmlRenderer;

import java.util.ArrayList;

/**
 * The RichTextLayout class encapsulates all layouters to compute the size of elements.
 *
 */

public class RichTextLayoutEngine
{

    /**
     * Source of fonts, settings, the data source and field error handling; layoutElement tests it
     * for null only when fetching clipping listeners.
     */
    protected final ReportContext context;

    /**
     * Set from the engine at the start of layoutElement when a context and engine exist; while it
     * is null, fireClippingEvents builds and sends nothing.
     */
    private ArrayList<ClippingListener> clippingListeners;

    /**
     * Created on the first element laid out in mode 3 and reused for all later ones;
     * writeTextElement paints with it whenever layoutMode is 3.
     */
    private HtmlElementRenderer richHtmlLayouter;

    /**
     * Set by layoutElement to the resolved mode for type 36 elements and to 0 for all others;
     * writeTextElement and createFieldLayouter read it, so it always reflects the most recently
     * laid out element.
     */
    private int layoutMode;

    // The low level text layouter
    private final TextLineLayouter textLineLayouter;

    /**
     * Reset before each element is laid out and replayed into textWriter by writeTextElement, so
     * it only ever holds the rows of the last element.
     */
    private final LayoutCollector richTextLayouter;

    /**
     * Initialised with the element and context in writeTextElement before the collector transfers
     * its rows into it.
     */
    private final TextLayoutWriter textWriter;

    /**
     * Attributes most recently returned by createTextLayout; reused for the next part when font,
     * color, alignment and style bits match, so consecutive parts with the same look share one
     * TextAttributes object.
     */
    private TextAttributes lastTextLayout;

    /**
     * The line layouter and collector are kept both as separate fields and inside lctas; in
     * create() the array holds the same instances, so whatever the context feeds to the consumers
     * is also what getHeight and transferTo see.
     */
    public RichTextLayoutEngine( ReportContext reportContext, TextLineLayouter textLayout,
                                 LayoutCollector collector, TextLayoutWriter txtPcr, LayoutConsumer[] lctas )
    {
        this.context = reportContext;
        this.textLineLayouter = textLayout;
        this.richTextLayouter = collector;
        this.textWriter = txtPcr;
        this.layouters = lctas;
    }

    /**
     * Creates the default implementation.
     *
     * @param context the context
     * @return the instance
     */
    public static final RichTextLayoutEngine createDefault( ReportContext context )
    {
        // Each default engine gets its own new TextLayoutWriter.
        return create( context, new TextLayoutWriter() );
    }

    /**
     * Creates the instance.
     *
     * @param context the context
     * @param writer the writer
     * @return the instance
     */
    public static final RichTextLayoutEngine create( ReportContext context, TextLayoutWriter writer )
    {
        TextLineLayouter layouter = new TextLineLayouter( 1, true, 5 );
        LayoutCollector collector = new LayoutCollector();
        ParagraphBreakLayouter breakLayouter = new ParagraphBreakLayouter();
        // This array order is the order in which the consumers are handed to the LayoutContext in
        // layoutParagraphs; the paragraph break layouter is reachable only through the array.
        LayoutConsumer[] lctas = { layouter, breakLayouter, collector };

        return new RichTextLayoutEngine( context, layouter, collector, writer, lctas );
    }

    /**
     * Determines the height of an element in the layout.
     *
     * @param element   the element.
     * @param elemWidth the current element width in Twips.
     * @param eightFit  modifies the height of the element so that the longest line fits into
     *                  the elements vertical borders.
     * @return the height of the element.
     * @throws ReportException if an exception occur during layouting the given element.
     */
    public final int layoutElement( Element element, int elemWidth, boolean eightFit ) throws ReportException
    {
        // Computed once up front and passed to initLayout so the line layouter knows whether the
        // element may grow.
        final boolean showAll = com.inet.report.renderer.ElementVisibility.isCanGrow( element );
        // Listeners are reloaded for every element so fireClippingEvents uses the engine's current
        // list.
        if( context != null && context.getEngine() != null )
        {
            clippingListeners = context.getEngine().getClippingListeners();
        }
        // Only type 36 elements take the field path and are cast to FieldElement; everything else
        // is later cast to Text.
        boolean isSharedLayout = element.type == 36;
        if( isSharedLayout )
        {
            FieldElement field = (FieldElement)element;
            // layoutMode stays set after this call and selects the painter in writeTextElement and
            // the chunk processor in createFieldLayouter.
            layoutMode = ElementTypeResolver.resolve( field, context );
            if( layoutMode == 3 )
            {
                if( richHtmlLayouter == null )
                {
                    // lazy initialization
                    richHtmlLayouter = createRichHtmlLayouter();
                }
                // formatFieldValue also shifts the field's current and previous values; it yields
                // null when the format formula returns null or a duplicate is suppressed, and such
                // an element gets height 0.
                String value = formatFieldValue( field );
                if( value == null )
                {
                    return 0;
                }

                // In mode 3 the HTML renderer alone decides the height; the line layouter,
                // collector and pending state are not touched.
                return richHtmlLayouter.computeHeight( field, value, elemWidth, context );
            }
        }
        else
        {
            layoutMode = 0;
        }
        int elementHeight = element.getHeight();
        int minWidth = element.getWidth();
        int alignment = ElementFormatter.getAlignment( (TextProperties)element );
        // initLayout receives the pending flag and the lines already laid out, so a continued
        // layout resumes after the lines placed by the previous call.
        if( textLineLayouter.initLayout( element, elemWidth, alignment, eightFit, element.layoutPending, showAll, element.linesLaidOut ) )
        {
            minWidth = elementHeight;
        }
        if( !eightFit )
        {
            // no wrapping limit if we are not in eightfit mode
            minWidth = Integer.MAX_VALUE;
        }
        // Clears the previous element's rows so writeTextElement later writes only this element's
        // layout.
        richTextLayouter.reset();
        // Returns true when the element is finished, including when it was cut off, and false when
        // a part remains for a later call.
        final boolean hasMore = layoutParagraphs( element, minWidth, layouters, isSharedLayout );
        // The pending flag is the inverse of the result: after a split the next call resumes from
        // element.layoutState. When complete, linesLaidOut goes back to 0; after a split it
        // records the lines placed so far, e.g. 4 lines placed on this page are handed to
        // initLayout on the next call.
        element.layoutPending = !hasMore;
        element.linesLaidOut = (hasMore ? 0 : textLineLayouter.getLineCount());
        // The height is what the line layouter accumulated; the paths that call setHeight(0) make
        // it 0.
        return textLineLayouter.getHeight();
    }

    /**
     * Create a new {@link HtmlElementRenderer} instance.
     *
     * @return the instance for layout and rendering
     */
    protected HtmlElementRenderer createRichHtmlLayouter()
    {
        // Subclasses may override this to supply another renderer; it is called at most once per
        // engine because the result is cached in richHtmlLayouter.
        return new RichHtmlRenderer();
    }

    /**
     * Internal method to write a text element using the plain writer.
     *
     * @param element the element
     */
    public final void writeTextElement( final Element element )
    {
        // Relies on layoutMode from the last layoutElement call, so it must be called right after
        // laying out this same element; in mode 3 richHtmlLayouter already exists from that call.
        if( layoutMode == 3 )
        {
            richHtmlLayouter.paint( element, context );
        }
        else
        {
            try
            {
                // The writer is prepared for this element first, then the collector replays the
                // rows gathered during layout into it.
                textWriter.init( element, context );
                richTextLayouter.transferTo( textWriter );
            }
            catch( LayoutException e )
            {
                // layout problems are ignored while writing
            }
            catch( OutOfMemoryError e )
            {
                // Logged before rethrowing so the error still reaches the caller.
                BaseUtils.error( "OutOfMemoryError in RichTextLayouter.writeTextElement" );
                throw e;
            }
        }
    }

    /**
     * One context is reused for every element; layoutParagraphs re-initialises it with the wrap
     * width and consumers at each start, and its truncated flag is cleared after each cut so the
     * next element starts unflagged.
     */
    private final LayoutContext paragraphLayouter = new LayoutContext( 0, null );

    /**
     * Chunk processor of the field being laid out; saved in ElementData when a layout is split,
     * restored when it resumes, and passed to fireClippingEvents to ask whether it finished.
     */
    ChunkProcessor currentFieldLayouter = null;

    /**
     * private class method to calculate the layout and wordwrapping of a text field.
     *
     * @param element       element the text element to check
     * @param maxWidthTwips the width to wordwrap at
     * @return true if the element was laid out completely, false if the layout continues later
     */
    private final boolean layoutParagraphs( Element element, int maxWidthTwips, LayoutConsumer[] layouters,
                                            boolean isSharedLayout ) throws ReportException
    {
        // secondtry marks a resumed layout: the pending part was re-added and text holds the
        // remaining words, so the value is not fetched or formatted again.
        boolean secondtry = false;
        int startParagraph = 0;
        int startPart = 0;
        String text = null;
        // Re-initialising discards the rows of any previous element; everything added below goes
        // to the consumers given here.
        paragraphLayouter.init( maxWidthTwips, layouters );
        // Resumes only when a previous call stored state and marked the element pending; otherwise
        // layout starts at paragraph 0, part 0.
        if( element.layoutPending && element.layoutState != null )
        {
            ElementData layoutPending = element.layoutState;
            // continue a pending layout
            try
            {
                currentFieldLayouter = layoutPending.fieldLayouter;
                if( layoutPending.pendingPart != null )
                {
                    // The carried part is completed and re-added before any new text so it comes
                    // first; an empty pending part is dropped on the text path but kept on the
                    // field path.
                    layoutPending.pendingPart.complete();
                    if( isSharedLayout || !layoutPending.pendingPart.isEmpty() )
                    {
                        paragraphLayouter.addPart( layoutPending.pendingPart );
                    }
                    // Re-adding the carried part can already use up the space; every such
                    // truncated check resets the element, clears the flag for the next element,
                    // reports clipping and returns true, so the element counts as finished but
                    // cut.
                    if( paragraphLayouter.truncated )
                    {
                        resetElementLayout( element );
                        paragraphLayouter.truncated = false;
                        fireClippingEvents( element, paragraphLayouter.getRows(), currentFieldLayouter );
                        return true;
                    }
                    secondtry = true;
                    text = layoutPending.remainingText;
                }
            }
            catch( LayoutException ex )
            {
                // A failure while re-adding the pending part ends the layout as finished instead
                // of splitting again.
                return true;
            }
            // The saved indices are used even when no pending part was stored, so the loops below
            // continue at the saved paragraph and part.
            startParagraph = layoutPending.paragraphIndex;
            startPart = layoutPending.partIndex;
        }
        Paragraph[] paras = null;
        AbstractFontElement[] parts = null;
        try
        {
            if( !isSharedLayout )
            {
                // Font size of the last laid out row or cached part, used to decide whether an
                // empty trailing part keeps its own line.
                int lastFontSize = -1;

                paras = ((Text)element).paragraphs;
                int formulaHorAlign = -1;
                int lastHorAlign = -1;
                // supressAllText turns true after an overflow on a suppress-if-duplicated element
                // that cannot grow; later parts still set attributes but add no text. hasNoText
                // stays true only while every part's value equals its previous one.
                boolean supressAllText = false;
                boolean hasNoText = true;
                // A horizontal-alignment formula overrides the alignment of every paragraph of the
                // element.
                if( element.getHorAlignFormula() != null )
                {
                    formulaHorAlign = com.inet.report.renderer.ElementVisibility.getHorAlign( element );
                }
                // Counts consecutive empty paragraphs; they are not laid out on their own but
                // emitted as rows before the next non-empty paragraph, which also lends them its
                // alignment.
                int skipemptyPara = 0;
                // compute layout for each paragraph
                for( ; startParagraph < paras.length; startParagraph++ )
                {
                    boolean storeLayoutResult = true;
                    // the properties of the current paragraph
                    Paragraph para = paras[startParagraph];
                    paragraphLayouter.setParagraphFormat( ParagraphFormat.fromProperties( para ) );
                    // Row count before this paragraph, so the rows it adds can be cut out
                    // afterwards and cached as its part list.
                    final int startCount = paragraphLayouter.getRows().size();
                    // reuse the previously computed layout parts
                    if( para.getPartList() != null && para.getPartList().size() > 0 )
                    {
                        // Cached rows are added again without re-measuring; their font size
                        // carries into lastFontSize for the empty-part check of the next
                        // paragraph.
                        for( int p = 0; p < para.getPartList().size(); p++ )
                        {
                            LayoutContainer part = (LayoutContainer)para.getPartList().get( p );
                            TextAttributes fontInfo = part.getTextAttributes();
                            if( fontInfo != null )
                            {
                                lastFontSize = fontInfo.getFont().getSize();
                            }
                            paragraphLayouter.addPart( part );
                        }
                        // When the replayed rows fill the space the paragraph loop stops and the
                        // element is finished by the code after the loop.
                        if( paragraphLayouter.isFull() )
                        {
                            break;
                        }

                        // end of paragraph
                        skipemptyPara = 0;
                    }
                    else
                    {
                        parts = para.parts;
                        // A trailing empty part whose height is non-zero and differs from
                        // lastFontSize becomes a space so it still takes a line in its own size;
                        // e.g. with lastFontSize 10, height 12 keeps it, while height 10 or 0
                        // drops it from a local copy, leaving para.parts unchanged.
                        if( parts.length > 0 && parts[parts.length - 1].text != null && parts[parts.length - 1].text.equals( "" ) )
                        {
                            if( parts[parts.length - 1].getHeight() != 0 && parts[parts.length - 1].getHeight() != lastFontSize )
                            {
                                parts[parts.length - 1].text = " ";
                                lastFontSize = parts[parts.length - 1].fontSizeTwips;
                            }
                            else
                            {
                                // drop the empty last part
                                AbstractFontElement[] newParts = new AbstractFontElement[parts.length - 1];
                                System.arraycopy( parts, 0, newParts, 0, parts.length - 1 );
                                parts = newParts;
                            }
                        }
                        int horAlign = para.alignment;
                        if( formulaHorAlign > -1 )
                        {
                            horAlign = formulaHorAlign;
                        }

                        // empty paragraphs take the horAlign of the next paragraph
                        if( !(parts.length == 0 || parts.length == 1 && parts[0].text != null &&
                            (parts[0].text.length() == 0 || parts[0].text.equals( "\r" ) ||
                            parts[0].text.equals( "\n" ) || parts[0].text.equals( "\r\n" ))) )
                        {
                            // A paragraph counts as empty when it has no parts, or one part whose
                            // text is empty or only a line break. At the next non-empty paragraph
                            // one new row with its alignment starts, then one empty row per
                            // further empty paragraph: after two empty paragraphs that is one new
                            // row plus one empty row.
                            if( skipemptyPara >= 1 )
                            {
                                paragraphLayouter.setAlignment( horAlign );
                                ExpandableRow row = paragraphLayouter.newRow();
                                // The very first row of the element is flagged as first line.
                                if( paragraphLayouter.getRows().size() == 0 )
                                {
                                    row.setFirstLine( true );
                                }
                                if( paragraphLayouter.truncated )
                                {
                                    resetElementLayout( element );
                                    paragraphLayouter.truncated = false;
                                    fireClippingEvents( element, paragraphLayouter.getRows(), currentFieldLayouter );
                                    return true;
                                }
                            }
                            else if( horAlign != lastHorAlign && startParagraph != 0 && !secondtry )
                            {
                                // Without preceding empty paragraphs, a change of alignment from
                                // the previous paragraph opens a new row marked as a paragraph
                                // break; this is skipped for the first paragraph and right after a
                                // resume.
                                paragraphLayouter.setAlignment( horAlign );
                                ExpandableRow row = paragraphLayouter.newRow();
                                if( paragraphLayouter.truncated )
                                {
                                    resetElementLayout( element );
                                    paragraphLayouter.truncated = false;
                                    fireClippingEvents( element, paragraphLayouter.getRows(), currentFieldLayouter );
                                    return true;
                                }
                                row.setParagraphBreak( true );
                                row.setEmptyLine( true );
                            }
                            while( skipemptyPara > 1 )
                            {
                                ExpandableRow row = paragraphLayouter.newRow();
                                if( paragraphLayouter.truncated )
                                {
                                    resetElementLayout( element );
                                    paragraphLayouter.truncated = false;
                                    fireClippingEvents( element, paragraphLayouter.getRows(), currentFieldLayouter );
                                    return true;
                                }
                                row.setEmptyLine( true );
                                skipemptyPara--;
                            }
                            skipemptyPara = 0;
                        }
                        else
                        {
                            skipemptyPara++;
                        }
                        // Remembered for empty paragraphs too, so the next paragraph compares
                        // against the last paragraph seen.
                        lastHorAlign = horAlign;

                        int token;
                        for( ; startPart < parts.length; startPart++ )
                        {
                            AbstractFontElement part = parts[startPart];
                            // A volatile part stops this paragraph's rows from being cached, so
                            // the paragraph is laid out afresh next time.
                            if( part.isVolatile() )
                            {
                                storeLayoutResult = false;
                            }
                            // Only the first part after a resume uses the saved words instead of
                            // its own value; every leading character up to the space character is
                            // dropped, e.g. "  next words" becomes "next words".
                            if( secondtry && text != null )
                            {
                                // cut spaces from the beginning of this chunk because they were moved to the next line
                                int offset = 0;
                                while( offset < text.length() && text.charAt( offset ) <= ' ' )
                                {
                                    offset++;
                                }
                                text = text.substring( offset );
                                secondtry = false;
                            }
                            else
                            {
                                secondtry = false;
                                switch( part.type )
                                {
                                    case 59:
                                        // Type 59 parts use their literal text with carriage
                                        // returns removed; a carriage return at the very end cuts
                                        // the text there, e.g. "a\rb\r" becomes "ab\r" and then
                                        // "ab".
                                        text = part.text;
                                        if( text == null )
                                        {
                                            BaseUtils.warning( "text part #" + startPart + " was null!" );
                                            // The continue skips attribute setup and adding text
                                            // for this part and moves on to the next one.
                                            continue;
                                        }

                                        int idx = -1;
                                        while( (idx = text.indexOf( "\r" )) != -1 )
                                        {
                                            if( idx == text.length() - 1 )
                                            {
                                                text = text.substring( 0, idx );
                                                break;
                                            }
                                            text = text.substring( 0, idx ) + text.substring( idx + 1, text.length() );
                                        }

                                        token = 0;
                                        try
                                        {
                                            // The settings' value comparator decides whether the
                                            // value changed; if that chain throws
                                            // NullPointerException, TypeContext.compare is used
                                            // instead. Any difference clears hasNoText.
                                            token = context.getSettings().getValueComparator().compare( part.currentValue, text );
                                        }
                                        catch( NullPointerException e )
                                        {
                                            token = TypeContext.compare( part.currentValue, text );
                                        }

                                        if( token != 0 )
                                        {
                                            hasNoText = false;
                                        }
                                        part.previousValue = part.currentValue;
                                        part.currentValue = text;
                                        break;
                                    case 60:
                                        // Type 60 parts read their field from the data source and
                                        // are cast to FieldPart; their rows are not cached, so
                                        // they are rebuilt on every layout.
                                        storeLayoutResult = false;
                                        if( part.getField() == null )
                                        {
                                            throw new IllegalStateException( "text.field==null" );
                                        }
                                        try
                                        {
                                            Object fieldValue = context.getDataSource().getFieldValue( false, part.getField() );
                                            token = 0;
                                            try
                                            {
                                                token = context.getSettings().getValueComparator().compare( part.currentValue, fieldValue );
                                            }
                                            catch( NullPointerException e )
                                            {
                                                token = TypeContext.compare( part.currentValue, fieldValue );
                                            }
                                            if( token != 0 )
                                            {
                                                hasNoText = false;
                                            }
                                            part.previousValue = part.currentValue;
                                            part.currentValue = fieldValue;
                                            if( !supressAllText )
                                            {
                                                // Once all text is suppressed the value is still
                                                // recorded but not formatted, and the part is
                                                // skipped before any text is added.
                                                text = ((FieldPart)part).format( context, fieldValue );
                                            }
                                        }
                                        catch( FieldValueException e )
                                        {
                                            e.setElement( element );
                                            // The context decides how a field error is shown; a
                                            // null replacement sets the height to 0 and rethrows,
                                            // otherwise its string is laid out. Other report
                                            // errors show their message as the text.
                                            Object brokenValue = context.handleFieldError( element, e );
                                            if( brokenValue == null )
                                            {
                                                textLineLayouter.setHeight( 0 );
                                                throw e;
                                            }
                                            text = brokenValue.toString();
                                        }
                                        catch( ReportException e )
                                        {
                                            text = e.getMessage();
                                        }
                                        break;
                                    default:
                                        // Any other part type is laid out as the fixed text
                                        // "Error".
                                        text = "Error";
                                }
                            }

                            // set the text attributes of the part
                            paragraphLayouter.setTextAttributes( createTextLayout(
                                part,
                                com.inet.report.renderer.ElementVisibility.getHorAlign( paras[startParagraph] ),
                                context,
                                text,
                                ElementFormatter.getRotation( (TextProperties)element ) ) );
                            // Attributes and alignment are set before the suppress check, so even
                            // a skipped part updates lastTextLayout and its stored font info.
                            paragraphLayouter.setAlignment( horAlign );

                            if( supressAllText )
                            {
                                continue;
                            }

                            try
                            {
                                // Empty text adds nothing, and a literal part whose text is only a
                                // line break adds nothing either; field parts add such text as is.
                                if( text.length() > 0 && !(part.type != 60 &&
                                    (text.equals( "\r" ) || text.equals( "\n" ) || text.equals( "\r\n" ))) )
                                {
                                    paragraphLayouter.addText( text );
                                }
                                if( paragraphLayouter.truncated )
                                {
                                    resetElementLayout( element );
                                    paragraphLayouter.truncated = false;
                                    fireClippingEvents( element, paragraphLayouter.getRows(), currentFieldLayouter );
                                    return true;
                                }
                            }
                            catch( LayoutException exe )
                            {
                                // An overflow on a suppress-if-duplicated element that cannot grow
                                // is swallowed: the remaining parts add no text and the element
                                // ends with what fit. Any other overflow goes to the outer
                                // handler, which splits the layout.
                                if( com.inet.report.renderer.ElementVisibility.isSuppressIfDuplicated( element ) && !com.inet.report.renderer.ElementVisibility.isCanGrow( element ) )
                                {
                                    supressAllText = true;
                                }
                                else
                                {
                                    throw exe;
                                }
                            }
                        }
                        // The paragraph is closed before its rows are copied, so the cache holds
                        // its complete rows.
                        paragraphLayouter.finish();
                        if( storeLayoutResult )
                        {
                            // A copy of the rows from startCount on, so later changes to the
                            // context's row list leave the cached list as it was.
                            ArrayList<LayoutContainer> list = new ArrayList<LayoutContainer>( paragraphLayouter.getRows().subList( startCount,
                                paragraphLayouter.getRows().size() ) );
                            para.setPartList( list );
                        }
                        if( paragraphLayouter.truncated )
                        {
                            resetElementLayout( element );
                            paragraphLayouter.truncated = false;
                            fireClippingEvents( element, paragraphLayouter.getRows(), currentFieldLayouter );
                            return true;
                        }
                        // Every later paragraph starts at its first part; only a resumed paragraph
                        // starts mid-way.
                        startPart = 0;
                        ArrayList<LayoutContainer> list = paragraphLayouter.getRows();
                        if( list.size() > 0 )
                        {
                            // The last row's font size feeds the empty-part check of the next
                            // paragraph.
                            TextAttributes fontInfo = list.get( list.size() - 1 ).getTextAttributes();
                            if( fontInfo != null )
                            {
                                lastFontSize = fontInfo.getFont().getSize();
                            }
                        }
                    }
                }
                // Only a fresh layout in which no part value changed can collapse: a
                // suppress-if-duplicated element then gets height 0.
                if( hasNoText && !secondtry )
                {
                    if( com.inet.report.renderer.ElementVisibility.isSuppressIfDuplicated( element ) )
                    {
                        textLineLayouter.setHeight( 0 );
                        return true;
                    }
                }
            }
            else
            {
                // On the field path the value is fetched and formatted only at a fresh start;
                // after a resume text already holds the saved words.
                FieldElement field = (FieldElement)element;
                paragraphLayouter.setParagraphFormat( ParagraphFormat.fromProperties( field ) );

                int horAlign = com.inet.report.renderer.ElementVisibility.getHorAlign( field );
                if( !secondtry )
                {
                    // only compute the value if we are starting a new paragraph;
                    // neither during a secondtry
                    text = formatFieldValue( field );
                    if( text == null )
                    {
                        textLineLayouter.setHeight( 0 );
                    }
                    Field dbField = field.getField();
                    int ft = dbField.getValueType();
                    // A default alignment is chosen only when none is set, based on the field's
                    // value type and field type; an explicit alignment is kept.
                    if( horAlign == 0 && (ft == 6 || ft == 7) && dbField.type != 12 )
                    {
                        horAlign = 3;
                    }
                    else if( horAlign == 0 )
                    {
                        horAlign = 1;
                    }
                }
                currentFieldLayouter = field.getLayout();
                // A stored chunk processor is reused; a new one is made when none exists, or at a
                // fresh start when a text-interpretation formula is set. createFieldLayouter
                // returns null for modes other than 1, 2 and 3, which selects the plain addText
                // path below.
                if( currentFieldLayouter == null || (field.getTextInterpretationFormula() != null && !secondtry) )
                {
                    currentFieldLayouter = createFieldLayouter( layoutMode );
                    field.setLayout( currentFieldLayouter );
                }

                if( currentFieldLayouter != null )
                {
                    if( !secondtry )
                    {
                        // Missing or empty text ends the field with height 0 and true, so nothing
                        // is laid out.
                        if( text == null || text.length() == 0 )
                        {
                            if( !secondtry )
                            {
                                textLineLayouter.setHeight( 0 );
                            }
                            return true;
                        }

                        paragraphLayouter.setTextAttributes( createTextLayout( field, horAlign, context, text,
                            ElementFormatter.getRotation( field ) ) );
                        paragraphLayouter.setAlignment( horAlign );
                        // At a fresh start the whole text goes to the processor with the field's
                        // font, size, style and color; on a resume only the saved words are added
                        // as chunk text. Either way layoutChunk then pushes the content into the
                        // context.
                        currentFieldLayouter.writeText( text, com.inet.report.renderer.FontStyles.getFontName( field ),
                            com.inet.report.renderer.FontStyles.getEffectiveFontSize( field ),
                            field.getStyleBits( context ),
                            field.resolveFontColor( context ),
                            horAlign );
                    }
                    else
                    {
                        if( text != null && text.length() > 0 )
                        {
                            currentFieldLayouter.layoutChunkText( paragraphLayouter, context, text );
                        }
                    }
                    currentFieldLayouter.layoutChunk( paragraphLayouter, context );
                }
                else
                {
                    if( text == null || text.length() == 0 )
                    {
                        if( !secondtry )
                        {
                            textLineLayouter.setHeight( 0 );
                        }
                        return true;
                    }

                    paragraphLayouter.setTextAttributes( createTextLayout( field, horAlign, context, text,
                        ElementFormatter.getRotation( field ) ) );

                    paragraphLayouter.setAlignment( horAlign );
                    // Without a chunk processor the text is added in field mode, with string-value
                    // and clipping flags taken from the field.
                    paragraphLayouter.setStringValue( hasStringValue( field ) );
                    paragraphLayouter.setAllowFieldClipping( context.isFieldClippingAllowed( field ) );
                    paragraphLayouter.setFieldMode( true );
                    paragraphLayouter.addText( text );
                }
                // After a cut the processor is ended and begun again so its next use starts from
                // the beginning.
                if( paragraphLayouter.truncated )
                {
                    resetElementLayout( element );
                    paragraphLayouter.truncated = false;
                    fireClippingEvents( element, paragraphLayouter.getRows(), currentFieldLayouter );
                    if( currentFieldLayouter != null )
                    {
                        currentFieldLayouter.onEnd();
                        currentFieldLayouter.onBegin();
                    }

                    return true;
                }
                paragraphLayouter.finish();
            }

            // Normal end of both paths: the element's position is reset for the next record and
            // clipping is reported; fireClippingEvents sends events only when text or chunks
            // remain unconsumed.
            resetElementLayout( element );
            paragraphLayouter.truncated = false;
            fireClippingEvents( element, paragraphLayouter.getRows(), currentFieldLayouter );
            return true;

        }

        catch( LayoutException exe )
        {
            // The context ran out of space. An element that clips overflow is finished with what
            // fit; otherwise the layout is split and its state stored for the next call.
            if( element.clipOverflow )
            {
                resetElementLayout( element );
                fireClippingEvents( element, paragraphLayouter.getRows(), currentFieldLayouter );
                return true;
            }
            ElementData paragraphroot;
            if( element.layoutState == null )
            {
                // ElementData is created at the first split and reused after that.
                paragraphroot = element.layoutState = new ElementData();
            }
            else
            {
                paragraphroot = element.layoutState;
            }
            paragraphroot.fieldLayouter = currentFieldLayouter;
            // A movable element that can grow, laid out for the first time on a later page of its
            // section with a render output type other than 0, is not split: its state restarts,
            // its height becomes 0, and false leaves it pending.
            if( element.isMovable( context ) && com.inet.report.renderer.ElementVisibility.isCanGrow( element ) && !element.layoutPending
                && context.renderOutput.getType() != 0 && context.getCurrentPage() > context.sectionStartPage )
            {
                // carry the element to the next page
                paragraphroot.pendingPart = null;
                // restart at the first paragraph
                paragraphroot.paragraphIndex = 0;
                paragraphroot.partIndex = 0;
                paragraphroot.remainingText = "";
                textLineLayouter.setHeight( 0 );
                element.currentValue = element.previousValue; // restore previous field value
                textLineLayouter.clearLayout();
                if( currentFieldLayouter != null )
                {
                    currentFieldLayouter.onEnd();
                    currentFieldLayouter.onBegin();
                }

                return false;
            }
            // Otherwise the part that did not fit is stored and marked as continued, and the words
            // not yet placed are kept, so the next call re-adds the part first and then goes on
            // with those words.
            paragraphroot.pendingPart = exe.getPendingPart();
            paragraphroot.pendingPart.setContinued( true );
            String words = paragraphLayouter.getRemainingText();

            // For text elements the indices are saved: if the paragraph had used all its parts,
            // the next call starts at the following paragraph with no leftover words, and empty
            // leftover text is stored as null. Fields keep only the words.
            if( !isSharedLayout )
            {
                // remember where to continue in a text element
                if( parts != null && startPart >= parts.length )
                {
                    startPart = 0;
                    startParagraph++;
                    words = null;
                }
                else if( !isSharedLayout && words.length() == 0 )
                {
                    words = null;
                }
                paragraphroot.partIndex = startPart;
                paragraphroot.paragraphIndex = startParagraph;
            }
            paragraphroot.remainingText = words;
            return false;
        }
    }

    /**
     * Check if the given field is a text field. For group fields the group name field or formula is checked.
     *
     * @return Returns if the field is a text field.
     */
    private static boolean hasStringValue( FieldElement field )
    {
        // For a group field, a customisation setting of 1 or 2 moves the check to the group's name
        // database field or name formula; any other setting checks the group field itself. A null
        // field gives false.
        Field f = field.getField();
        if( f instanceof GroupField )
        {
            GroupField gf = (GroupField)f;
            switch( gf.getGroup().getCustomizeGroupNameField() )
            {
                case 1:
                    f = gf.getGroup().getGroupNameDbField();
                    break;
                case 2:
                    f = gf.getGroup().getGroupNameFormula();
                    break;
            }
        }
        return f != null && f.getValueType() == 6;
    }

    /**
     * Converts a FieldValue or Exception into a Text value for use in the report.
     * For valid Values also the dbFieldLastContent will be saved.
     *
     * @return the formated value or null.
     */
    String formatFieldValue( FieldElement field ) throws ReportException
    {
        // Reads the raw value, applies the manual format formula and formats non-string results; a
        // null from the formula returns null at once, before the value history moves.
        String fieldValueText = null;
        Object rawFieldData = null;
        try
        {
            rawFieldData = context.getDataSource().getValue( field.getField() );
            Object formattedData = FormatFormulaEvaluator.evaluate( field.getManualFormatFormula(), rawFieldData, field.getField() );
            if( formattedData instanceof String )
            {
                fieldValueText = (String)formattedData;
            }
            else
            {
                if( formattedData == null )
                {
                    return null;
                }
                fieldValueText = field.format( context, formattedData );
            }
            if( fieldValueText == null )
            {
                // A formatter returning null shows the text "No Data".
                fieldValueText = "No Data";
            }
        }
        catch( FieldValueException e )
        {
            e.setElement( field );
            Object brokenField = context.handleFieldError( field, e );
            if( brokenField == null )
            {
                textLineLayouter.setHeight( 0 );
                throw e;
            }
            fieldValueText = brokenField.toString();
        }
        catch( com.inet.report.permissions.AccessDeniedException ade )
        {
            // Access-denied errors are rethrown here before the general ReportException handler
            // below can turn them into text.
            throw ade;
        }
        catch( ReportException e )
        {
            // Other report errors show their message; if reading the value itself failed,
            // rawFieldData is still null and becomes the new current value.
            fieldValueText = e.getMessage();
        }

        // an unchanged value is not shown again
        if( com.inet.report.renderer.ElementVisibility.isSuppressIfDuplicated( field ) )
        {
            // The raw value, not the formatted text, is compared with the last one: 5 after 5
            // returns null even if its format changed, and currentValue then stays as it was.
            int token = 0;

            try
            {
                token = context.getSettings().getValueComparator().compare( field.currentValue, rawFieldData );
            }
            catch( NullPointerException ex )
            {
                token = TypeContext.compare( field.currentValue, rawFieldData );
            }

            if( token == 0 )
            {
                return null;
            }
        }
        // The history only moves when a value is returned, so a suppressed duplicate leaves
        // previousValue unchanged.
        field.previousValue = field.currentValue;
        field.currentValue = rawFieldData;
        return fieldValueText;
    }

    /**
     * Modes 2 and 3 share the rich text processor, mode 1 gets the plain one, and any other mode
     * gets null, which makes layoutParagraphs add the field text directly.
     */
    static ChunkProcessor createFieldLayouter( int type )
    {
        switch( type )
        {
            //regulärer Text
            case 1:
                return new PlainTextFieldLayouter();

            case 2:
            case 3:
                return new RichTextFieldLayouter();
        }
        return null;

    }

    /**
     * notifies the {@link ClippingListener} of clipping values
     *
     * @param el      the element
     * @param rows    the laid out rows
     * @param article the field layouter or null
     */
    private void fireClippingEvents( Element el, ArrayList<LayoutContainer> rows, ChunkProcessor article )
    {
        // Nothing is done without listeners. The element's full text is rebuilt and put in the
        // event next to the text of the laid out rows; events go out only when the context has
        // text left over or the processor has not finished.
        if( clippingListeners != null )
        {
            final StringBuilder elementText = new StringBuilder();
            String renderedText;
            // Non-36 types are cast to Text, as in layoutElement; type 59 parts add their literal
            // text, type 60 parts their formatted field value, and failures add " ERROR ".
            if( el.type != 36 )
            {
                //Text Element
                Paragraph[] paras = ((Text)el).paragraphs;
                for( int i = 0; i < paras.length; i++ )
                {
                    AbstractFontElement[] parts = paras[i].parts;
                    for( int pi = 0; pi < parts.length; pi++ )
                    {
                        try
                        {
                            if( parts[pi].type == 59 )
                            {
                                elementText.append( parts[pi].text );
                            }
                            else if( parts[pi].type == 60 )
                            {
                                elementText.append( ((FieldPart)parts[pi]).format( context, context.getDataSource().getFieldValue( false,
                                    parts[pi].getField() ) ) );
                            }
                        }
                        catch( ReportException e )
                        {
                            elementText.append( " ERROR " );
                        }
                    }
                }
                renderedText = elementText.toString();
            }
            else
            {
                //Field
                try
                {
                    FieldElement field = (FieldElement)el;
                    renderedText = field.format( context, context.getDataSource().getFieldValue( false,
                        field.getField() ) );
                }
                catch( ReportException e )
                {
                    renderedText = " ERROR ";
                }

            }
            // Joins the text of every row the context holds, which can include rows of earlier
            // paragraphs of the same element.
            String bufferdText = "";
            for( int i = 0; i < rows.size(); i++ )
            {
                bufferdText += rows.get( i ).getText();
            }

            if( !paragraphLayouter.getRemainingText().equals( "" ) || (article != null && !article.isFinished()) )
            {
                ClippingEvent event = new ClippingEvent( el, renderedText, bufferdText );
                for( ClippingListener listener : clippingListeners )
                {
                    listener.clippingOnElement( event );
                }
            }
        }
    }

    /**
     * Creates or reuses the text attributes of a text part.
     */
    private final TextAttributes createTextLayout( AbstractFontElement text, int align, ReportContext context,
                                                   String str, int dirTyp ) throws ReportException
    {
        // First try to check for an existing/reusable information
        TextAttributes tli = text.getFontInfo();
        // Attributes stored on the part are reused when the context accepts them for this string;
        // otherwise a font is looked up from name, style bits, effective size and the text.
        if( tli != null && context.canReuse( str, tli ) )
        {
            lastTextLayout = tli;
            return tli;
        }

        // Either a new TextLayoutInfo or a reuse of the old one with an
        // updated configuration
        int ts = text.getStyleBits( context );
        ReportFont font = context.getFont( com.inet.report.renderer.FontStyles.getFontName( text ), ts,
            com.inet.report.renderer.FontStyles.getEffectiveFontSize( text ), str );
        // Rotation values 1, 2 and 3 wrap the font in rotated metrics; any other value keeps it
        // unrotated.
        if( dirTyp == 2 || dirTyp == 1 || dirTyp == 3 )
        {
            font = new RotatedFontMetrics( font, dirTyp );
        }

        int color = text.resolveFontColor( context );
        // A new TextAttributes is made only when the last one differs in font, color, alignment or
        // style bits; either result is stored on the part for later reuse.
        if( lastTextLayout == null || !lastTextLayout.matches( font, color, align, ts ) )
        {
            lastTextLayout = new TextAttributes( font, color, ts );
        }

        // store the attributes at the part
        text.applyFontInfo( lastTextLayout );

        return lastTextLayout;
    }

    /**
     * Writes layout data to the given element indicating that it should be rendered from scratch.
     *
     * @param element the element.
     */
    private final void resetElementLayout( Element element )
    {
        // Only the position and line count are reset; pendingPart and remainingText stay, but the
        // true result clears layoutPending, so the next layoutElement call does not resume from
        // them.
        if( element.layoutState == null )
        {
            element.layoutState = new ElementData();
        }
        element.linesLaidOut = 0;
        // start again at the first paragraph and part
        element.layoutState.paragraphIndex = 0;
        element.layoutState.partIndex = 0;
    }

    /**
     * Returns the layout state data stored in the specified element.
     *
     * @param element the element to retrieve state data from.
     * @return the element's layout state data
     */
    public static final ElementData getLayoutState( Element element )
    {
        // These static accessors let other code read and replace the state that layoutParagraphs
        // saves and resumes from.
        return element.layoutState;
    }

    /**
     * Sets the state of the layout of the specified element.
     * @param element the element to set state data on
     * @param state the element state data
     */
    public static final void setLayoutState( Element element, ElementData state )
    {
        element.layoutState = state;
    }

    /**
     * Returns <code>true</code> if a layout request is still pending on the given target, <code>false</code>
     * otherwise.
     *
     * @param element the element witch should be tested.
     * @return is a layout request is pending on the target.
     */
    public static final boolean isLayoutPending( Element element )
    {
        // layoutElement sets this true after a split; setting it false makes the next layout start
        // from the first paragraph.
        return element.layoutPending;
    }

    /**
     * Used to set a layout request for later processing.
     *
     * @param element    the element witch should be set.
     * @param precedence the new pending state.
     */
    public static final void setLayoutPending( Element element, boolean precedence )
    {
        element.layoutPending = precedence;
    }

    /**
     * Consumer chain passed to paragraphLayouter.init at the start of every layoutParagraphs call.
     */
    final LayoutConsumer[] layouters;
}
