/*
 * Turns a report text element or field element into laid-out lines, and later paints them.
 * layoutElement chooses a height limit, clears the block rules and calls layoutText, which feeds
 * labels, field values or rich text into the shared LineWriter; the height then comes from the
 * LineGrowth rule. When a LayoutException stops the layout partway, the resume point is kept in
 * the element's renderCache and initialized flag, and the next layoutElement call carries on from
 * there. writeElement must follow layoutElement for the same element, because it reads the
 * fieldMode and block rules that call left behind. Text that did not fit is reported to the
 * context's clipping listeners.
 */
package com.inet.report;

import com.inet.report.event.ClippingEvent;
import com.inet.report.event.ClippingListener;
import com.inet.report.formula.FormulaErrors;
import com.inet.report.layout.FontDescriptor;
import com.inet.report.layout.FontWrapper;
import com.inet.report.layout.LayoutContainer;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.LayoutRule;
import com.inet.report.layout.LineGrowth;
import com.inet.report.layout.LineJustifier;
import com.inet.report.layout.LineWriter;
import com.inet.report.layout.RichTextLayout;
import com.inet.report.layout.RichTextParser;
import com.inet.report.layout.RtfHandler;
import com.inet.report.layout.TextRun;
import com.inet.report.layout.BreakMarker;
import com.inet.report.layout.richhtml.RichHtmlFieldLayout;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Lays out text and field elements into lines and informs registered clipping listeners
 * if text does not fit into an element.
 */
public class LayoutHelper implements java.io.Serializable
{
    /**
     * Supplies field values, formulas, fonts and the page position; the clipping listener list is
     * read from its event manager on each layoutElement call.
     */
    protected final ReportContext context;

    /** The text buffer. */
    private final LineWriter textBuffer = new LineWriter( 0, null );

    /** Listeners to fire if text is clipped */
    private ArrayList clippingListeners;

    /** Current text handler. */
    RtfHandler currentWriter = null;

    /**
     * Created on first use by a field in mode 3 and reused for all later such fields; writeElement
     * paints those fields through it.
     */
    private RichHtmlFieldLayout htmlLayouter;

    /**
     * Set by every layoutElement call, to 0 for non-field elements, and read by writeElement, so
     * writeElement acts on the mode of the element laid out last.
     */
    private int fieldMode; // text mode of the current field, 3 uses the rich HTML layouter

    /**
     * the resulting height
     */
    private final LineGrowth lineLayouter;

    /**
     * Block computations.
     */
    private final ElementList blockLayouter;

    /**
     * content writer
     */
    private final FormatOptions textWriter;

    /**
     * Last TextRun returned by buildLine; a new run is made only when the font, flags or style
     * value differ from it, so consecutive parts with equal formatting share one run object.
     */
    private TextRun lastLineBox;

    /**
     * Layouters self in corrct order
     */
    final LayoutRule[] layouters;

    /*package*/static final LayoutHelper create( ReportContext context )
    {
        // Uses a fresh FormatOptions as the writer that writeElement hands the element to.
        return createWithWriter( context, new FormatOptions());
    }

    /*package*/static final LayoutHelper createWithWriter( ReportContext context, FormatOptions writer )
    {
        // The same LineGrowth and ElementList objects go both into the rule array and into the
        // fields, so the heights and blocks that the rules collect are what layoutElement and
        // writeElement read.
        LineGrowth lineGrowth = new LineGrowth(1, true, 5);
        ElementList elementList = new ElementList();
        LineJustifier lineJustifier = new LineJustifier();
        // This array order is the order in which the rules are handed to LineWriter.begin.
        LayoutRule[] rules = new LayoutRule[] { lineGrowth, lineJustifier, elementList };
        return new LayoutHelper(context, lineGrowth, elementList, writer, rules);
    }

    /**
     * Create new layouter. The static factory methods can be used to initialize it.
     * 
     * @param context
     * @param lineLayouter
     * @param blockLayouter
     * @param textWriter
     * @param layouters
     *
     * @see #create(ReportContext)
     * @see #createWithWriter(ReportContext, FormatOptions)
     */
    public LayoutHelper( ReportContext context, LineGrowth lineLayouter, ElementList blockLayouter, FormatOptions textWriter,
            LayoutRule[] layouters )
    {
        super();
        this.context = context;
        this.lineLayouter = lineLayouter;
        this.blockLayouter = blockLayouter;
        this.textWriter = textWriter;
        this.layouters = layouters;
    }

    /**
     * Calculate layout for given text
     *
     * @param element text element
     * @param height available height before bottom of page
     * @param canGrow whether the element can grow
     * @param pageWillFinish passed to the line layouter
     *
     * @return the resulting height
     */
    final int layoutElement( Element element, int height, boolean canGrow, boolean pageWillFinish )
    {
        // Taken anew for every element; without a context or event manager, the list from an
        // earlier call, or null, stays in use.
        if( context != null && context.getEventManager() != null )
        {
            clippingListeners = context.getEventManager().getClippingListeners();
        }
        // prepare line wrapper for new element
        int freeY;
        // Type 36 is the only type treated as a FieldElement here and in fireClippingEvents; every
        // other element is cast to Text in layoutText.
        boolean isFieldElement = element.type == 36;
        if( isFieldElement )
        {
            FieldElement field = (FieldElement)element;
            fieldMode = field.getTextMode( context );
            // Mode 3 skips the line writer entirely: the formatted value goes to the rich HTML
            // layouter, which computes the height itself, and the element's initialized flag and
            // columnIndex are left untouched.
            if( fieldMode == 3 )
            {
                if( htmlLayouter == null )
                {
                    htmlLayouter = new RichHtmlFieldLayout();
                }
                String text = formatFieldValue( field );
                // A null value means the formula gave no value or a duplicate was suppressed, and
                // the element then takes no height.
                if( text == null )
                {
                    return 0;
                }
                return htmlLayouter.calculateHeight( field, text, height, pageWillFinish, context );
            }
        }
        else
        {
            // Reset so that writeElement does not paint a text element through the HTML layouter
            // left over from an earlier field.
            fieldMode = 0;
        }

        // The limit starts as the element's width; prepare receives whether the element is
        // resuming and its line count from the previous call, and when it returns true the
        // element's height replaces the width, e.g. width 2000 and height 300 give 300.
        freeY = element.width;
        int actualHeight = element.height;
        if( lineLayouter.prepare( element, height, element.initialized, pageWillFinish, element.columnIndex ) )
        {
            freeY = actualHeight;
        }

        if( !canGrow )
        {
            // For an element that cannot grow, the limit is lifted to Integer.MAX_VALUE whatever
            // prepare decided.
            freeY = Integer.MAX_VALUE;
        }

        // process text fragments
        blockLayouter.clearElements();
        // layoutText returns false only when it stopped with a stored resume point, so initialized
        // becomes true exactly when the element still has text for a later call.
        element.initialized = !layoutText( element, freeY, layouters, isFieldElement );
        // A pending element remembers how many lines were already laid out; a finished one goes
        // back to 0.
        element.columnIndex = element.initialized ? lineLayouter.getLineCount() : 0;
        // The height comes from the LineGrowth object prepared above, which layoutText fed through
        // textBuffer.
        return lineLayouter.getHeight();
    }

    final void writeElement( Element element )
    {
        // Mode 3 fields were measured by the HTML layouter, so it also paints them.
        if( fieldMode == 3 )
        {
            htmlLayouter.paint( element, context );
        }
        else
        {
            try
            {
                textWriter.writeElement( element, context );
                // blockLayouter was cleared at the start of the last layoutElement call, so apply
                // works only on what was collected since then.
                blockLayouter.apply( textWriter );
            }
            catch( LayoutException e )
            {
                // layout failures are ignored while writing
            }
            catch( OutOfMemoryError ex )
            {
                ReportLogger.logWarning( "OutOfMemoryError in RichTextLayouter.writeTextElement" );
                // Logged, then rethrown unchanged, so callers still receive the error.
                throw ex;
            }
        }
    }

    /**
     * calculate/setup text to print
     * @param textLayouters 
     * 
     */
    private final boolean layoutText( Element element, int freeY, LayoutRule[] textLayouters, boolean isFieldElement )
    {
        // Returns true when the element is done (fully laid out, clipped or suppressed as a
        // duplicate); returns false when a resume point was stored in renderCache, or when a
        // keep-together element was rolled back to its start.
        textBuffer.begin(freeY, textLayouters);
        // startLine 1 marks a resumed call: the first part then continues with the saved leftover
        // text instead of being evaluated again.
        int startLine = 0;
        String textPart = null;
        int startElement = 0;
        int startPar = 0;
        // On resume, renderCache.startOffset holds the paragraph index and endOffset holds the
        // part index within that paragraph, as stored by the LayoutException handler below.
        if( element.initialized && element.renderCache != null )
        {
            PositionState layoutState = element.renderCache;
            try
            {
                currentWriter = layoutState.layoutArea;
                if( layoutState.layoutNode != null )
                {
                    layoutState.layoutNode.trimEdges(); // is trimmed to eliminate empty leading characters.
                    // The node saved from the previous call's exception is re-added first. If it
                    // alone overflows, the element is clipped and ends here: the offsets are
                    // zeroed, the flag is cleared, clipping is reported and true is returned, as
                    // at every later overflow check.
                    textBuffer.addNode( layoutState.layoutNode );
                    if( textBuffer.overflow )
                    {
                        resetElement( element );
                        textBuffer.overflow = false;
                        fireClippingEvents( element, textBuffer.getNodes(), currentWriter );
                        return true;
                    }
                    startLine = 1;
                    textPart = layoutState.text;
                }
            }
            catch( LayoutException e )
            {
                return true; // no more space
            }
            startPar = layoutState.startOffset;
            startElement = layoutState.endOffset;
        }

        /* process field parts */
        String text = textPart;
        Paragraph[] paragraphs = null;
        AbstractFontElement[] parts = null;
        try
        {
            boolean fieldErrFlag = false;
            if( !isFieldElement )
            {
                paragraphs = ((Text)element).paragraphs;
                int indentValue = -1;
                // A horizontal alignment formula overrides the alignment of every paragraph; -1
                // means each paragraph keeps its own horAlign.
                boolean useOverriddenIndentValue = ( element.getHorAlignFormula() != null );
                if( useOverriddenIndentValue )
                {
                    indentValue = element.evalHorAlign( context );
                }

                // isRepeated stays true only while every evaluated label or field part equals its
                // previous value; lastSize is the font size of the last laid out line, used to
                // judge a trailing empty label.
                boolean isRepeated = true;
                // Counts consecutive empty paragraphs, which are turned into break markers before
                // the next paragraph with content.
                int linebreaks = 0;
                int previousIndentLevel = -1;
                int lastSize = -1;
                // keeps its value across parts, a skipped field part reuses the previous text
                String toConvert = textPart;
                // startPar may begin past 0 on resume; it stays on the paragraph being processed,
                // so the exception handler can store it.
                for( ; startPar < paragraphs.length; startPar++ )
                {
                    boolean finished = true;

                    Paragraph par = paragraphs[startPar];
                    textBuffer.addParagraph( par );
                    // np is the node count before this paragraph's lines, which marks where its
                    // own lines start for caching.
                    int np = textBuffer.getNodes().size();

                    // Cached containers are re-added without evaluating the parts again, so their
                    // labels and field values are not refreshed and do not affect isRepeated.
                    if( par.getNodes() != null && par.getNodes().size() > 0 )
                    {
                        // reuse the lines laid out before
                        ArrayList lines = par.getNodes();
                        for( Iterator iter = lines.iterator(); iter.hasNext(); )
                        {
                            LayoutContainer lc = (LayoutContainer)iter.next();
                            TextRun lb = lc.getFormat();
                            if( lb != null )
                            {
                                lastSize = lb.getFont().getSize();
                            }
                            textBuffer.addNode( lc );
                        }
                        // A full buffer ends the paragraph loop; the code after the loop then
                        // finishes the element through the clipping report.
                        if( textBuffer.isFull() )
                        {
                            break;
                        }
                    }
                    else
                    {
                        parts = par.elements;
                        // a trailing empty label is dropped unless its height differs from the previous font size,
                        // in that case it is replaced by a space
                        if( parts.length > 0 && parts[parts.length - 1].label != null && parts[parts.length - 1].label.equals( "" ) )
                        {
                            // Example: with the previous line at size 10, a trailing empty label
                            // of height 10 or 0 is dropped from a local copy of the array, while
                            // one of height 12 gets a space written into the part itself, so later
                            // layouts see a space.
                            if( parts[parts.length - 1].height == 0 || parts[parts.length - 1].height == lastSize )
                            {
                                AbstractFontElement[] p = new AbstractFontElement[parts.length - 1];
                                System.arraycopy( parts, 0, p, 0, parts.length - 1 );
                                parts = p;
                            }
                            else
                            {
                                parts[parts.length - 1].label = " ";
                                lastSize = parts[parts.length - 1].lineEnd;
                            }
                        }
                        int indentLevel = par.horAlign;
                        if( indentValue > -1 )
                        {
                            indentLevel = indentValue;
                        }
                        // A paragraph with no parts, or with one part that is empty or only a line
                        // break, counts as an empty line; the parts loop and endLine still run for
                        // it.
                        if( parts.length == 0
                            || (parts.length == 1
                                && parts[0].label != null && (parts[0].label.length() == 0 || parts[0].label.equals( "\r" ) || parts[0].label.equals( "\n" ) || parts[0].label.equals( "\r\n" ))) )
                        {
                            // empty line
                            linebreaks++;
                        }
                        else
                        {
                            // After empty paragraphs, the first paragraph with content sets its
                            // alignment and requests a break marker; when nothing is laid out yet,
                            // that marker is a single break kept with the next content.
                            if( linebreaks >= 1 )
                            {
                                textBuffer.setAlignment( indentLevel );
                                BreakMarker lb = textBuffer.getBreakMarker();
                                if( textBuffer.getNodes().size() == 0 )
                                {
                                    lb.setSingleBreak( true ); // we need at least one line layouted
                                    lb.setKeepWithNext( true ); // add the next content to this line if it fits
                                }
                                if( textBuffer.overflow )
                                {
                                    resetElement( element );
                                    textBuffer.overflow = false;
                                    fireClippingEvents( element, textBuffer.getNodes(), currentWriter );
                                    return true;
                                }
                            }
                            else
                            {
                                // previousIndentLevel starts at -1, so the first paragraph always
                                // counts as a change; the guard below skips it, and also skips the
                                // paragraph resumed from a saved node.
                                if( indentLevel != previousIndentLevel )
                                {
                                    // new indentation level => force following line to new line
                                    if( startPar != 0 && startLine == 0 ) // not the first line of fragment or not  after restore?
                                    {
                                        textBuffer.setAlignment( indentLevel );
                                        BreakMarker lb = textBuffer.getBreakMarker();
                                        if( textBuffer.overflow )
                                        {
                                            resetElement( element );
                                            textBuffer.overflow = false;
                                            fireClippingEvents( element, textBuffer.getNodes(), currentWriter );
                                            return true;
                                        }
                                        lb.setPendingBreak( true );
                                        lb.setSingleBreak( true );
                                    }
                                }
                            }

                            // Together with the marker requested above, this gives one
                            // getBreakMarker call per empty paragraph: linebreaks 3 runs this loop
                            // for 3 and 2.
                            while( linebreaks > 1 )
                            { // content missing: layout the amount of single lines specified in linebreaks
                                BreakMarker lb = textBuffer.getBreakMarker();
                                if( textBuffer.overflow )
                                {
                                    resetElement( element );
                                    textBuffer.overflow = false;
                                    fireClippingEvents( element, textBuffer.getNodes(), currentWriter );
                                    return true;
                                }
                                lb.setSingleBreak( true );
                                linebreaks--;
                            }
                            linebreaks = 0;
                        }
                        previousIndentLevel = indentLevel;

                        // frames and richtext from properties
                        for( ; startElement < parts.length; startElement++ )
                        {
                            AbstractFontElement part = parts[startElement];
                            // Format-only parts, like field parts, keep the paragraph out of the
                            // line cache, so it is laid out afresh each time.
                            if( part.isFormatOnly() )
                            {
                                finished = false; // do not store segment because empty?
                            }

                            // Only the first part of a resumed call takes this branch: it
                            // continues with the saved leftover text minus any leading characters
                            // at or below the space character, e.g. "  rest" becomes "rest".
                            if( startLine != 0 && textPart != null )
                            {
                                // cut leading space from last rest
                                int off = 0;
                                while( off < textPart.length() && textPart.charAt( off ) <= ' ' )
                                {
                                    off++;
                                }
                                toConvert = textPart.substring( off );
                                startLine = 0;
                            }
                            else
                            {
                                startLine = 0;
                                /* field parts are handled in other methods */
                                switch( part.type )
                                {

                                    // Type 59 parts supply their label as the text.
                                    case 59:
                                        {
                                            toConvert = part.label;
                                            if( toConvert == null )
                                            {
                                                // A null label logs a warning and skips the part
                                                // entirely, adding neither a run nor text.
                                                Log.logWarn( "text part #" + startElement + " was null!" );
                                                continue;
                                            }
                                            // delete \r in text
                                            int ireturn = 0;
                                            // Each carriage return is removed, and one at the very
                                            // end truncates the text there and stops the loop.
                                            // Example: "a\r\nb\r" becomes "a\nb".
                                            while( (ireturn = toConvert.indexOf( "\r" )) != -1 )
                                            {
                                                // a trailing '\r' ends the text
                                                if( ireturn == toConvert.length() - 1 )
                                                {
                                                    toConvert = toConvert.substring( 0, ireturn );
                                                    break;
                                                }
                                                toConvert = toConvert.substring( 0, ireturn ) + toConvert.substring( ireturn + 1, toConvert.length() );
                                            }

                                            // Any change against the stored previewValue clears
                                            // isRepeated; the old previewValue moves to
                                            // defaultValue and the new text becomes previewValue,
                                            // so the next layout compares against this one.
                                            if( 0 != FormulaErrors.compareValues( part.previewValue, toConvert ) )
                                            {
                                                isRepeated = false;
                                            }
                                            part.defaultValue = part.previewValue;
                                            part.previewValue = toConvert;
                                            break;
                                        }
                                    case 60:
                                        finished = false; // do not blindly store segment because empty

                                        // Type 60 parts are cast to FieldPart and read their value
                                        // from the context; a part without a dataField raises an
                                        // InternalError.
                                        if( part.dataField == null )
                                        {
                                            throw new InternalError( "text.field==null" );
                                        }
                                        try
                                        {
                                            Object value = context.getFieldValue( false, part.dataField );
                                            if( 0 != FormulaErrors.compareValues( part.previewValue, value ) )
                                            {
                                                isRepeated = false;
                                            }
                                            part.defaultValue = part.previewValue;
                                            part.previewValue = value;

                                            // Once fieldErrFlag is set, values are still read and
                                            // stored but no longer formatted.
                                            if( !fieldErrFlag )
                                            {
                                                toConvert = ((FieldPart)part).formatValue( context, value );
                                            }
                                        }
                                        catch( CancelException e )
                                        {
                                            // A cancelled evaluation is offered to the context: a
                                            // null substitute zeroes the pending height and
                                            // rethrows, and any other substitute is shown as text.
                                            e.element = element; // associate exception with element
                                            Object subst = context.resolveElement( element, e );
                                            if( subst == null )
                                            {
                                                lineLayouter.setPendingHeight( 0 );
                                                throw e;
                                            }
                                            else
                                            {
                                                toConvert = subst.toString(); // just alternate text
                                            }
                                        }
                                        catch( ReportException e )
                                        {
                                            // A report error shows its message in place of the
                                            // value.
                                            toConvert = e.getMessage();
                                        }
                                        break;
                                    default:
                                        // Any other part type is shown as the text Error.
                                        toConvert = "Error";
                                        break;
                                }
                            }

                            // The run comes from the part's style, with the paragraph's evaluated
                            // indent as the freeSpaceX argument and the element's glyph
                            // orientation; a run is added even when the text is empty or a bare
                            // line break.
                            TextRun lb = buildLine( part, paragraphs[startPar].evalIndent( context ), context, toConvert, CellUtil.getGlyphOrientation( (TextProperties)element ) );
                            textBuffer.addRun( lb );
                            textBuffer.setAlignment( indentLevel );

                            // After a value could not be placed, later parts add only their runs
                            // and alignment, never text.
                            if( fieldErrFlag )
                            {
                                continue;
                            }

                            try
                            {
                                // Empty text and bare line breaks are not added as text; endLine
                                // after the loop still closes the line.
                                if( !( toConvert.length() == 0 || toConvert.equals( "\r" ) || toConvert.equals( "\n" ) || toConvert.equals( "\r\n" ) ) )
                                {
                                    textBuffer.addText( toConvert );
                                }
                                if( textBuffer.overflow )
                                {
                                    resetElement( element ); // no more space
                                    textBuffer.overflow = false;
                                    fireClippingEvents( element, textBuffer.getNodes(), currentWriter );
                                    return true;
                                }
                            }
                            catch( LayoutException e )
                            {
                                // With suppress-if-duplicated on and growth off, the failure is
                                // absorbed here; in every other case it reaches the outer handler.
                                if( element.evalSuppressIfDuplicated( context ) && !element.evalCanGrow( context ) )
                                {
                                    // the value cannot be placed, skip the text of the following parts
                                    fieldErrFlag = true;
                                    continue;
                                }
                                throw e;
                            }
                        }

                        // Flush line wrapper
                        textBuffer.endLine();
                        // Only paragraphs with no format-only or field part are cached. subList is
                        // a view of the writer's list, so it is copied before being stored on the
                        // paragraph.
                        if( finished )
                        {
                            // Save as list of containers
                            par.setNodes(new ArrayList(textBuffer.getNodes().subList(np, textBuffer.getNodes().size())));
                        }

                        if( textBuffer.overflow )
                        {
                            resetElement( element ); // no more space
                            textBuffer.overflow = false;
                            fireClippingEvents( element, textBuffer.getNodes(), currentWriter );
                            return true;
                        }
                        // Only the first paragraph of a resumed call starts at a saved part index;
                        // every later one starts at 0.
                        startElement = 0;
                        ArrayList c = textBuffer.getNodes();
                        // lastSize follows the last laid out line, for the trailing-label rule of
                        // the next paragraph.
                        if( c.size() > 0 )
                        {
                            TextRun lb = ( (LayoutContainer)c.get( c.size() - 1 ) ).getFormat();
                            if( lb != null )
                            {
                                lastSize = lb.getFont().getSize();
                            }
                        }
                    }
                }
                // A text element whose label and field parts are all unchanged, with
                // suppress-if-duplicated set, takes no height and is done; startLine is 0 once any
                // part was processed.
                if( isRepeated && startLine == 0 && element.evalSuppressIfDuplicated( context ) )
                {
                    lineLayouter.setPendingHeight( 0 );
                    return true;
                }
            }
            else
            {
                FieldElement field = (FieldElement)element;
                textBuffer.addElement( field );
                int alH = field.evalHorAlign( context );
                // A fresh call formats the value; a resumed call keeps the saved leftover text in
                // text.
                if( startLine == 0 )
                {
                    // calculate formatted value first
                    text = formatFieldValue( field );
                    if( text == null )
                    {
                        // Null means no value or a suppressed duplicate; the height goes to 0, and
                        // the empty-text checks below end the element.
                        lineLayouter.setPendingHeight( 0 );
                    }

                    // define alignment and eventually overrride with number specific alignment
                    if( alH == 0 && field.previewValue instanceof Number && field.dataField.valueType != 12 )
                    {
                        alH = 3;
                    }
                    else
                    {
                        if( alH == 0 )
                        {
                            alH = 1;
                        }
                    }
                }

                // prepare containing structure
                currentWriter = field.getLayoutInfo();
                // The handler is stored on the field and reused across calls, but a new one is
                // made on every call while a text interpretation formula is set.
                if( currentWriter == null || field.getTextInterpretationFormula() != null )
                {
                    // createLayouter returns null for modes other than 1, 2 and 3, which selects
                    // the plain text branch below.
                    currentWriter = createLayouter( fieldMode );
                    field.setLayoutInfo( currentWriter );
                }
                // process normal text and HTML
                if( currentWriter != null )
                {
                    // A resumed call hands on only the leftover text; a fresh call adds the run,
                    // the alignment and the field's font settings before the handler processes the
                    // buffer.
                    if( startLine != 0 )
                    {
                        if( text != null && text.length() > 0 )
                        {
                            // the rich text was left but  is here for the following line
                            currentWriter.processWithText( textBuffer, context, text );
                        }
                    }
                    else
                    {
                        if( text == null || text.length() == 0 )
                        {
                            if( startLine == 0 )
                            {
                                lineLayouter.setPendingHeight( 0 );
                            }
                            return true; // is okay
                        }
                        TextRun lb = buildLine( field, alH, context, text, CellUtil.getGlyphOrientation( field ) );
                        textBuffer.addRun( lb );
                        textBuffer.setAlignment( alH );
                        currentWriter.emitField(text, field.getFontName(context), field.getFontSize(context), field.getFontStyle(context), field.getFontFlags(context), alH);
                    }
                    currentWriter.process( textBuffer, context );
                }
                else
                {
                    if( text == null || text.length() == 0 )
                    {
                        if( startLine == 0 )
                        {
                            lineLayouter.setPendingHeight( 0 );
                        }
                        return true; // is okay
                    }
                    TextRun lb = buildLine( field, alH, context, text, CellUtil.getGlyphOrientation( field ) );
                    textBuffer.addRun( lb );
                    textBuffer.setAlignment( alH );
                    textBuffer.setNumericFlag( field.dataField != null && field.dataField.type == 6 );

                    textBuffer.setCurrentFormat( context.setCurrentElement( field ) );

                    textBuffer.setFieldFlag( true );
                    // just plain text
                    textBuffer.addText( text );
                }
                // On overflow, the rich handler is also flushed and finished, because no resume
                // point is kept for this element.
                if( textBuffer.overflow )
                {
                    resetElement( element ); // no more space
                    textBuffer.overflow = false;
                    fireClippingEvents( element, textBuffer.getNodes(), currentWriter );
                    if( currentWriter != null )
                    {
                        currentWriter.flush();
                        currentWriter.finish();
                    }
                    return true;
                }
                textBuffer.endLine();
            }

            // Normal completion also runs the clipping report; it fires only if text is left in
            // the buffer or the rich handler is incomplete.
            resetElement( element );
            textBuffer.overflow = false;
            fireClippingEvents( element, textBuffer.getNodes(), currentWriter );
            return true;
        }
        catch( LayoutException aste )
        {
            // Elements inside a cross-tab never resume; they are clipped at the point of failure.
            if( element.inCrossTab )
            {
                resetElement( element ); // no more space
                fireClippingEvents( element, textBuffer.getNodes(), currentWriter );
                return true;
            }
            // Every other failure stores a resume point in renderCache, created here if absent,
            // starting with the current rich text handler.
            PositionState layoutState;
            if( element.renderCache == null )
            {
                layoutState = new PositionState();
                element.renderCache = layoutState;
            }
            else
            {
                layoutState = element.renderCache;
            }
            layoutState.layoutArea = currentWriter;
            // Keep-together rollback applies when the element must stay whole, can grow, has not
            // started yet, is outside sections of type 0, and the page position is already past
            // the bottom. All progress is then undone and the offsets are zeroed, so the next call
            // lays the element out from the beginning.
            if( element.evalKeepTogether( context ) && element.evalCanGrow( context ) && // keep together is defined
                !element.initialized &&
                context.currentSection.getType() != 0 &&
                context.currentY > context.pageBottom )
            {
                // reset position to start (undo buffer state and initialization)
                layoutState.layoutNode = null;
                layoutState.startOffset = 0;
                layoutState.endOffset = 0;
                layoutState.text = "";
                lineLayouter.setPendingHeight( 0 );
                element.previewValue = element.defaultValue; // reset any calculation done.
                lineLayouter.resetLineCount();
                if( currentWriter != null )
                {
                    currentWriter.finish();
                    currentWriter.flush();
                }
                return false; // will be moved and done
            }
            // The exception carries the unfinished node; the next call re-adds it before the
            // writer's remaining text.
            layoutState.layoutNode = aste.getContext();
            layoutState.layoutNode.setFirstLineDone( true ); // set done.
            String lastText = textBuffer.getText();
            if( !isFieldElement )
            {
                // If the failure came after the last part of a paragraph, the resume point moves
                // to the start of the next paragraph with no leftover text. Example: with 3 parts
                // and startElement 3, it becomes part 0 of paragraph startPar + 1.
                if( parts != null && startElement >= parts.length )
                {
                    startElement = 0;
                    startPar++;
                    lastText = null;
                }
                layoutState.endOffset = startElement;
                layoutState.startOffset = startPar;
            }
            layoutState.text = lastText;
        }
        // false tells layoutElement to keep the element pending.
        return false;
    }

    /**
     * Formats the field's value through its manual format formula and records it as the new
     * previewValue; returns null when the formula yields null or when suppress-if-duplicated finds
     * the same value as last time.
     */
    final String formatFieldValue( FieldElement field )
    {
        String text;
        Object value = null;
        try
        {
            value = context.getFieldValue( false, field.dataField );
            Object v = Element.evalFormulaObject( context, field.getManualFormatFormula(), value, field.dataField );
            // A String from the formula is used as is, any other non-null result is formatted by
            // the field, and a null formatted text becomes No Data.
            if( v instanceof String )
            {
                text = (String)v;
            }
            else
            {
                if( v == null )
                {
                    return null;
                }
                text = field.formatValue( context, v );
            }
            if( text == null )
            {
                text = "No Data";
            }
        }
        catch( CancelException e )
        {
            // Same cancel handling as for field parts in layoutText: without a substitute, the
            // height is zeroed and the exception propagates.
            e.element = field; // associate exception with element
            Object subst = context.resolveElement( field, e );
            if( subst == null )
            {
                lineLayouter.setPendingHeight( 0 );
                throw e;
            }
            else
            {
                text = subst.toString(); // just alternate text
            }
        }
        catch( ReportException e )
        {
            text = e.getMessage();
        }

        // Checked before previewValue is replaced, so a second call with the same value returns
        // null while suppression is on.
        if( field.evalSuppressIfDuplicated( context ) && 0 == FormulaErrors.compareValues( field.previewValue, value ) )
        {
            return null;
        }

        field.defaultValue = field.previewValue;
        field.previewValue = value;

        return text;
    }

    /**
     * Create the handler for imbedded HTML or RTF depending on the field settings
     * @param type  field mode
     * @return the new layouter or null
     */
    static RtfHandler createLayouter( int type )
    {
        // Modes 2 and 3 share RichTextLayout; mode 0 and any other value give null, which
        // layoutText treats as plain text.
        switch( type )
        {

            case 1:
                return new RichTextParser();

            case 2:
            case 3:
                return new RichTextLayout();

        }
        return null;
    }

    /**
    * Fires events for text clipping if listeners are there.
    * @param element
    * @param nodes the laid out line containers
    * @param richText the text handler or null
    */
    private void fireClippingEvents( Element element, ArrayList nodes, RtfHandler richText )
    {
        if( clippingListeners == null )
        {
            // No listeners so no events
            return;
        }
        // query is the element's full source text, rebuilt from labels and freshly fetched field
        // values rather than from the laid out lines.
        String query = "";

        if( element.type != 36 )
        {
            // ---- Get text query from the text element
            Paragraph[] paragraphs = ( (Text)element ).paragraphs;
            for( int i = 0; i < paragraphs.length; i++ )
            {
                AbstractFontElement[] afe = paragraphs[i].elements;
                for( int j = 0; j < afe.length; j++ )
                {
                    // Only handling these two types. Other types are later discarded
                    try
                    {
                        if( afe[j].type == 59 )
                        {
                            query += afe[j].label;
                        }
                        else if( afe[j].type == 60 )
                        {
                            FieldPart fp = (FieldPart)afe[j];
                            query += fp.formatValue( context, context.getFieldValue( false, afe[j].dataField ) );
                        }
                    }
                    catch( ReportException e )
                    {
                        // A part that fails to format contributes ERROR instead of its value.
                        query += " ERROR ";
                    }
                }
            }
        }
        else
        {
            // ---- Or just the formatted field value -> use the simple version...
            try
            {
                FieldElement fe = (FieldElement)element;
                query = fe.formatValue( context, context.getFieldValue( false, fe.dataField ) );
            }
            catch( ReportException e )
            {
                query = " ERROR ";
            }

        }

        // plainText is what was actually laid out, concatenated over all nodes in the buffer.
        String plainText = "";
        for( int i = 0; i < nodes.size(); i++ )
        {
            plainText += ( (LayoutContainer)nodes.get( i ) ).getPlainText();
        }

        // ---- Fire only if text remains or the rich text is not complete.
        if( !textBuffer.getText().equals( "" ) || ( richText != null && !richText.isComplete() ) )
        {
            // This method runs on every completion path, so the check above is what separates a
            // clipped element from a complete one; one event object is shared by all listeners,
            // which are called in list order.
            ClippingEvent ce = new ClippingEvent( element, query, plainText );
            // Fire the event for each listener.
            for( Iterator iterator = clippingListeners.iterator(); iterator.hasNext(); )
            {
                ClippingListener clippingListener = (ClippingListener)iterator.next();
                clippingListener.clippingOnElement( ce );
            }
        }
    }

    /**
    * Create a new line box
    * @param style element style
    * @param freeSpaceX alignment (left,center ...)
    * @param ll printing helper
    * @param text text to print
    * @param glyphOrientation orientation of the glyphs
    * @return the resulting linexbox
    */
    private final TextRun buildLine( AbstractFontElement style, int freeSpaceX, ReportContext ll, String text, final int glyphOrientation )
    {
        // The run cached on the style is reused if the context accepts it for this text, and it
        // then becomes lastLineBox.
        TextRun lb = style.getCachedRun();
        if( lb != null && ll.accepts( text, lb ) )
        {
            lastLineBox = lb;
        }
        else
        {
            // size holds the value from getFontStyle; together with the font name and font size,
            // it gives the font descriptor for this text.
            int size = style.getFontStyle( ll );
            FontDescriptor font = ll.layoutText( style.getFontName( ll ), size, style.getFontSize( ll ), text );
            // Glyph orientations 1, 2 and 3 wrap the font in a FontWrapper; any other value uses
            // it directly.
            if( glyphOrientation == 2 ||
                glyphOrientation == 1 ||
                glyphOrientation == 3 )
            {
                font = new FontWrapper( font, glyphOrientation );
            }
            int flags = style.getFontFlags( ll );
            // A new TextRun is made only when lastLineBox does not match the font, flags and size;
            // the result is cached on the style for the next call.
            if( lastLineBox == null || !lastLineBox.matches( font, flags, size ) )
            {
                lastLineBox = new TextRun( font, flags, size );
            }
            lb = lastLineBox;
            style.setCachedRun( lb );
        }
        return lb;
    }

    /* ***********************************************************************************************************************
     * general purpose methods/function definitions
     * ***********************************************************************************************************************
     */

    /**
     * reset the layout position of the element.
     */
    private static void resetElement( Element element )
    {
        // Creates the state if needed and zeroes the column index and both offsets; layoutNode,
        // text and layoutArea keep their values.
        if( element.renderCache == null )
        {
            element.renderCache = new PositionState();
        }
        element.columnIndex = 0;
        element.renderCache.startOffset = 0;
        element.renderCache.endOffset = 0;
    }

    /**
     * get Layout snapshot
     */
    public static final PositionState getLayoutState( Element element )
    {
        // Returns the element's renderCache itself, so changing it changes the element's resume
        // point.
        return element.renderCache;
    }

    /**
     * set Layout snapshot
     */
    public static final void setLayoutState( Element element, PositionState state )
    {
        // Replacing the state changes where the next layoutElement call resumes, provided the
        // element is pending.
        element.renderCache = state;
    }

    /**
     * is the layout of the element pending?
     */
    public static final boolean isPendingLayout( Element element )
    {
        // initialized is true while the element has a stored resume point, as set by
        // layoutElement.
        return element.initialized;
    }

    /**
     * set whether the layout of the element is pending
     */
    public static final void setPendingLayout( Element element, boolean initialized )
    {
        // Setting it false makes the next layoutElement ignore renderCache and start at the first
        // paragraph.
        element.initialized = initialized;
    }
}
