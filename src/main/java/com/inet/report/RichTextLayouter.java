/*
 * Lays out a text element, either a Text made of paragraphs and parts or a single FieldElement,
 * into lines of formatted chunks, and reports how much height they take within the space left on
 * the page. computeHeight sends HTML-interpreted fields to a RichHtmlLayouter. For everything else
 * it resets the height computer and the line collector, then createLinesForTextElement feeds the
 * text through a shared LineCreator into the chain of line processors. When a
 * LineLayoutPageFullException reaches that method, the position reached is stored in the element's
 * PageBreakInfo and writeNotFinish is set, so the next computeHeight call resumes there on the new
 * page. writeTextElement must follow computeHeight for the same element, because it replays the
 * lines just collected and relies on the text interpretation that call recorded. Registered
 * clipping listeners are told whenever text is left unplaced.
 */
package com.inet.report;

import com.inet.report.event.ClippingEvent;
import com.inet.report.event.ClippingListener;
import com.inet.report.formula.FormulaUtils;
import com.inet.report.layout.CCParser;
import com.inet.report.layout.EvaluatedParagraphProperties;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.HtmlParser;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.LineCreator;
import com.inet.report.layout.LineJustifier;
import com.inet.report.layout.LineLayoutPageFullException;
import com.inet.report.layout.LineOfFormattedChunks;
import com.inet.report.layout.LineProcessor;
import com.inet.report.layout.LineProcessorHeightComputer;
import com.inet.report.layout.RTFParser;
import com.inet.report.layout.RotatedGlyphFontLayout;
import com.inet.report.layout.richhtml.DefaultRichHtmlLayouter;
import com.inet.report.layout.richhtml.RichHtmlLayouter;
import com.inet.report.permissions.ReportAccessDeniedException;
import com.inet.report.renderer.FontPropertiesUtils;
import com.inet.report.renderer.GeneralPropertiesUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Lays out an multi-fonted, multi-line Rich Text element. 
 * 
 * We perform a bit of page split state management here.  When we are laying out RichText, we 
 * may do so only to find that we are about to break a page. When this happens we need to save our 
 * state so that we can continue laying out the RichText element when a new page is made. 
 * <p>
 * I.E. you may think of the layout process as a process that cuts a flow of story into page-sized chunks.
 * It needs to know where it stopped so that it will pick up and continue where it 
 * left off. This state is held in the {@link PageBreakInfo} of the element.
 * <p>
 * The work is split into two steps -
 * <ol>
 * <li>The <em>layout</em> step wherein we measure the height of the RichText block given the remaining height.
 * <li>The <em>render</em> step, wherein we apply this layout data.
 * </ol>
 */
public class RichTextLayouter {

    /**
     * Supplies the engine, data provider, formula evaluation and font layouts used during layout;
     * computeHeight checks it for null only before reading the clipping listeners.
     */
    protected final RendererBase    renderer;

    /** Listeners that are notified about the overflow of text. */
    private ArrayList               clippingListeners;

    /**
     * Created lazily by computeHeight on the first HTML field and reused afterwards;
     * writeTextElement delegates to it while textInterpretation is 3.
     */
    private RichHtmlLayouter        richHtmlLayouter;
    /** The type of text interpretation of last processed element. */
    private int                     textInterpretation;//whether to parse as rich-text or HTML etc.

    /**
     * The {@link LineProcessor} that computes the height of the laid out lines.
     */
    private final LineProcessorHeightComputer heightComputer;
    /**
     * Last processor in the chain, so it holds the lines of the most recent computeHeight call; it
     * is cleared at the start of each call and replayed by writeTextElement.
     */
    private final LineCollector     lineCollector;

    /**
     * Receives the collected lines at render time; it is reset for each element before the replay.
     */
    private final XYLayoutLineProcessor lineProcessorXY;

    /** Cached Font context from last FontElement rendered. */
    private FontContext lastFontContext;

    /**
     * Chain the line creator passes every finished line through; create builds it as height
     * computer, justifier, collector, in that order.
     */
    final LineProcessor[]           lineProcessors;

    /**
     * Creates a layouter with the given line processors.
     */
    public RichTextLayouter( RendererBase renderer, LineProcessorHeightComputer heightComputer, LineCollector lineCollector, XYLayoutLineProcessor lineProcessorXY, LineProcessor[] lineProcessors )
    {
        // Only stores the parts; computeHeight reads its result from heightComputer and
        // writeTextElement replays lineCollector, so both only see lines if they are also members
        // of lineProcessors.
        this.renderer = renderer;
        this.heightComputer = heightComputer;
        this.lineCollector = lineCollector;
        this.lineProcessorXY = lineProcessorXY;
        this.lineProcessors = lineProcessors;
    }

    public final static RichTextLayouter create( RendererBase renderer )
    {
        // Uses a fresh XYLayoutLineProcessor as the render-time target.
        return create( renderer, new XYLayoutLineProcessor() );
    }

    public final static RichTextLayouter create( RendererBase renderer, XYLayoutLineProcessor singleLineAlignmentProcessor )
    {
        // The height computer is placed first in the chain so each line is measured before it is
        // justified and then collected.
        LineProcessorHeightComputer lineProcessorHeight = new LineProcessorHeightComputer( 1, true, 5 );
        LineCollector lineCollector = new LineCollector();

        LineJustifier justifier = new LineJustifier();
        // The order matters: measurement, then justification, then collection, so the collector
        // stores lines that are already justified.
        LineProcessor[] lineProcessors = new LineProcessor[] { lineProcessorHeight, justifier, lineCollector };

        return new RichTextLayouter( renderer, lineProcessorHeight, lineCollector, singleLineAlignmentProcessor, lineProcessors );
    }

    /**
     * Entry method into the RichText layout section.
     * 
     * @param theText the RichText object
     * @param theRemainingHeight the amount of height that we have to work with.
     * @param artificial
     * @return the computed height of the text.
     */
    public final int computeHeight( Element theText, final int theRemainingHeight, final boolean artificial ) throws ReportException
    {
        /*
         * Does the Text Element have canGrow?
         */
        boolean hasCanGrowSet = GeneralPropertiesUtils.evalCanGrow( theText );

        // The listener list is refreshed on every call; without a renderer or engine the list from
        // the previous call stays in place.
        if( renderer != null && renderer.getEngine() != null )
        {
            clippingListeners = renderer.getEngine().getClippingListeners();
        }

        // Type 36 decides between the single-field path and the paragraph path through the rest of
        // the layout.
        final boolean isField = theText.type == 36; // field element

        if( isField )
        {

            FieldElement textElement = (FieldElement)theText;
            
            // Stored in a field rather than a local because writeTextElement later decides from it
            // whether to render through the HTML layouter; createParser maps 1 to an RTF parser
            // and 2 or 3 to an HTML parser.
            textInterpretation = TextInterpretationPropertiesUtils.evalTextInterpretation( textElement, renderer );
            
            // If is HTML
            if( textInterpretation == 3 )
            {
            	if(richHtmlLayouter == null) {
            		richHtmlLayouter = createRichHtmlLayouter();
            	}
            	
                // If text is null (suppressed), return immediately.
                String theText_ = getFieldText(textElement);
                // getFieldText returns null when the manual format formula yields null or a
                // duplicate is suppressed; height 0 is returned and writeNotFinish and lineCount
                // are left untouched.
                if (theText_ == null) {
                    return 0;
                }
                
                // The HTML path bypasses the line chain entirely, so no line state or page-break
                // state is updated here.
                return richHtmlLayouter.computeHeight(textElement, theText_, theRemainingHeight, renderer);
            }
            
        } else {
        	// Text elements are never interpreted, so writeTextElement will replay collected lines
        	// for them.
        	textInterpretation = 0;
        }
        

        int height = theText.getHeight();
        // remainingHeight starts as the element width, becomes the element height when reset
        // returns true, and becomes Integer.MAX_VALUE whenever artificial is false.
        int remainingHeight = theText.getWidth();

        int glyphOrientation = TextPropertiesUtils.evalTextRotation( (TextProperties)theText );

        // reset receives the page's remaining height together with the resume state of the
        // previous page (writeNotFinish and the saved line count).
        if( heightComputer.reset( theText, theRemainingHeight, glyphOrientation, artificial, theText.writeNotFinish, hasCanGrowSet, theText.lineCount ) )
        {
            remainingHeight = height;
        }
        // Without the artificial flag the line creator gets no height limit of its own;
        // theRemainingHeight still reaches the height computer through reset.
        if( !artificial )
            remainingHeight = Integer.MAX_VALUE; // if not artificial then no height limit

        // Clearing here ensures writeTextElement renders only the lines of this pass.
        lineCollector.reset();

        // Returns false only when the page filled and the text must continue on the next page.
        boolean finished = createLinesForTextElement( theText, remainingHeight, lineProcessors, isField );

        /*
         * If we have not finished the RichText then remember our state.
         */

        theText.writeNotFinish = !finished;
        // On a page break the line count is kept, and reset receives it on the next call; a
        // finished element starts again from 0.
        theText.lineCount = finished ? 0 : heightComputer.getLineCount();

        // This is the measured height, or 0 where layout called setReturnThisHeightInstead( 0 ),
        // as for suppressed duplicates, empty fields or a keep-together restart.
        return heightComputer.getHeight();
        
      
    }  
    
    /**
     * Creates the RichHtmlLayouter, can be overwritten by subclasses.  
     */
    protected RichHtmlLayouter createRichHtmlLayouter() {
    	// The default RichHtmlLayouter for HTML fields; subclasses may return another
    	// implementation.
    	return new DefaultRichHtmlLayouter();
    }
    
    /**
     * Method writeTextElement.
     * 
     * @param theRichText RichText
     */
    public final void writeTextElement( Element theRichText )
    {
        // textInterpretation comes from the most recent computeHeight call, so this call must be
        // made for the same element directly after it.
        if(textInterpretation == 3) {
        	richHtmlLayouter.writeTextElement(theRichText, renderer);
        	return;
        }

        try {
            // The collector replays every stored line into the XY processor; a page-full raised
            // while rendering simply ends the output at that line.
            lineProcessorXY.reset( theRichText, renderer );
            lineCollector.processLines( lineProcessorXY );
        } catch( LineLayoutPageFullException ignored ) {
        } catch( OutOfMemoryError memoryError ) {
            // An OutOfMemoryError is logged and then rethrown unchanged.
            BaseUtils.error( "OutOfMemoryError in RichTextLayouter.writeTextElement" );
            throw memoryError;
        }
    }

    /**
     * One LineCreator is shared by all calls and reset at the start of each layout, so layouts on
     * one instance must not overlap.
     */
    private final LineCreator lineCreator = new LineCreator( 0, null );
    /**
     * The parser of the current field; it is saved into PageBreakInfo on a page break and
     * consulted by the clipping check.
     */
    CCParser parser = null;
    /**
     * @return true if the text was laid out completely, false if the page is full and the layout must continue on the next page
     */
    private final boolean createLinesForTextElement( final Element theStoryTelling, final int theHeightRemaining, final LineProcessor[] theLineProcessors, final boolean theField ) throws ReportException
    {
        final LineCreator lineCreator = this.lineCreator; // to minimize virtual machine dereference operation
        // True only while continuing a line that broke the previous page; it makes the first part
        // use the carried-over text and keeps the alignment break from being inserted.
        boolean resumeTrimming = false;
        // Sets the height limit and the chain that every finished line goes through.
        lineCreator.reset( theHeightRemaining, theLineProcessors );

        // Layout starts at paragraph 0, part 0 unless resumed from the stored page-break position.
        int startParagraph = 0, startPart = 0;
        String resumeString = null;
        // Resuming requires both the unfinished flag and a stored position; otherwise the element
        // is laid out from the start.
        if( theStoryTelling.writeNotFinish && theStoryTelling.pageBreakInfo != null )
        {
            final PageBreakInfo pageBreakInfo = theStoryTelling.pageBreakInfo;
            try
            {
                // Restores the RTF or HTML parser so that its pending input continues where it
                // stopped.
                this.parser = pageBreakInfo.parser;
                if( pageBreakInfo.lineThatJustBrokeAPage != null )
                {
                    // The line that overflowed the last page is completed and laid out first on
                    // the new page; for Text elements an empty line is dropped, while fields
                    // always reprocess it.
                    pageBreakInfo.lineThatJustBrokeAPage.complete();
                    if( theField || !pageBreakInfo.lineThatJustBrokeAPage.isEmpty() )
                    {
                        lineCreator.processLine( pageBreakInfo.lineThatJustBrokeAPage );
                    }
                    // If the carried line alone used up the budget, the element is finished right
                    // here.
                    if( lineCreator.lineLayoutAllOKJustStop )
                    {
                        finishOffElement( theStoryTelling );
                        lineCreator.lineLayoutAllOKJustStop = false;
                        checkAndSendClipEvent( theStoryTelling, lineCreator.getLines(), this.parser );
                        return true;
                    }
                    // The text that did not fit into the broken line is handled by the first part
                    // below instead of its fresh value.
                    resumeTrimming = true;
                    resumeString = pageBreakInfo.remainingTextFromBrokenPageLine;
                }
            }
            catch( LineLayoutPageFullException ignored ) //NOPMD - This is an expected exception.
            { 
                // A page-full raised while replaying the carried line returns true without
                // touching PageBreakInfo, so computeHeight clears writeNotFinish.
                return true;
            } 
            // The indices are restored even when no broken line was stored, as after a page break
            // at a paragraph end.
            startParagraph = pageBreakInfo.startParagraphIndex;
            startPart = pageBreakInfo.startTextInParagraphIndex;
        }
        // Declared outside the try so the page-full handler can compare startPart with the current
        // paragraph's part count.
        AbstractFontElement[] subParts = null;
        try
        {
        // Text path: paragraphs of parts, each part either literal text or a field.
        if( !theField )
        {
            final Text theText = (Text)theStoryTelling;
            final Paragraph[] elements = theText.elements;
            // With a horizontal alignment formula, its evaluated value replaces every paragraph's
            // own alignment whenever that value is not negative.
            boolean ingoreBulletFormula = theStoryTelling.getHorAlignFormula()!=null;
            int ahPM = -1;
            if (ingoreBulletFormula)
                ahPM = GeneralPropertiesUtils.evalHorAlign( theStoryTelling );
            else
                ahPM=-1;
            // suppressThis is set once a page-full is swallowed for suppress-if-duplicated;
            // suppressThisNoMatterWhat stays true only while every evaluated part equals its
            // lastValue.
            boolean suppressThis = false;
            boolean suppressThisNoMatterWhat = true;
            // Counts consecutive empty paragraphs; they are emitted as line breaks only once a
            // non-empty paragraph follows. Example: two empty paragraphs give one break in the
            // first branch and one more in the loop, 2 in all.
            int delayedParagraphs = 0;
            // Holds the alignment of the previous laid-out paragraph; a new paragraph with a
            // different alignment starts with an alignment-changing break.
            int paragraphCountLast = -1;
            // Font size of the last laid-out line; it decides whether a trailing empty part keeps
            // its own height.
            int fontSizeLast = -1;
            Paragraph paragraph;
            int align, lineCount;
            // Starts as the text carried from the previous page, so the first part can continue
            // it.
            String partText = resumeString;
            Object fieldData = null;
            for( ; startParagraph < elements.length; startParagraph++ )
            {
                // A paragraph's lines are cached only if none of its parts is a field or uses a
                // font formula.
                boolean isCacheable = true;
                paragraph = elements[startParagraph];

                // set the paragraph properties, these are valid for the whole paragraph.
                lineCreator.setParagraphProperties( EvaluatedParagraphProperties.createInstance( paragraph ) );

                // Remembers where this paragraph's lines start, so they can be cut out for the
                // cache afterwards.
                lineCount = lineCreator.getLines().size();
                // Cached lines are replayed instead of measuring the paragraph again, and each
                // line's font updates fontSizeLast.
                if( paragraph.getCacheLines() != null && paragraph.getCacheLines().size() > 0 )
                {
                    FontContext ctx;
                    for( Iterator<LineOfFormattedChunks> cache = paragraph.getCacheLines().iterator(); cache.hasNext(); )
                    {
                        LineOfFormattedChunks nextLineCacheElement = cache.next();
                        ctx = nextLineCacheElement.getFontContext();
                        if( ctx != null )
                            fontSizeLast = ctx.getFontLayout().getSizeTwips();
                        lineCreator.processLine( nextLineCacheElement );
                    }
                    // When the creator reports one more word, the paragraph loop stops and control
                    // moves on to the duplicate check and to normal completion.
                    if( lineCreator.isOneMoreWord() )
                    {
                        break;
                    }

                    // Empty paragraphs counted before a cached paragraph are dropped, because
                    // cached lines carry their own breaks.
                    delayedParagraphs = 0;
                }
                else
                {

                    subParts = paragraph.elements;
                    // A trailing empty part is kept as a single space when its height is nonzero
                    // and differs from the last font size, so the line takes that height;
                    // otherwise it is left out.
                    if( subParts.length > 0 && subParts[subParts.length - 1].text != null && subParts[subParts.length - 1].text.equals( "" ) )
                    {
                        // Example: last size 200 and part height 240 turns the part into " "; a
                        // height of 200 or 0 drops the part instead.
                        if( subParts[subParts.length - 1].getHeight() != 0 && subParts[subParts.length - 1].getHeight() != fontSizeLast )
                        {
                            subParts[subParts.length - 1].text = " ";
                            fontSizeLast = subParts[subParts.length - 1].fontSize;
                        }
                        else
                        {
                            // Dropping builds a shorter copy, so paragraph.elements itself is not
                            // changed, unlike the space case, which changes the part's text.
                            final AbstractFontElement[] elementsrr = subParts;
                            subParts = new AbstractFontElement[elementsrr.length - 1];
                            System.arraycopy( elementsrr, 0, subParts, 0, elementsrr.length - 1 );
                        }
                    }

                    // The paragraph's own alignment, replaced below by the evaluated alignment
                    // formula when that is set.
                    align = paragraph.align;

                    if( ahPM >-1 )
                        align = ahPM;

                    // A paragraph with no parts, or with one part that is empty or only a line
                    // break, is counted and not laid out.
                    if( subParts.length == 0 || subParts.length == 1 && subParts[0].text != null &&( subParts[0].text.length() == 0 || subParts[0].text.equals( "\r" ) || subParts[0].text.equals( "\n" ) || subParts[0].text.equals( "\r\n" ) ) )
                    {
                        delayedParagraphs++;
                    }
                    else
                    {
                        // The first delayed empty paragraph becomes a break at the start of this
                        // paragraph.
                        if( delayedParagraphs >= 1 ) //Contiuation of empty lines.
                        {
                            lineCreator.setAlignmentForNextLine( align );
                            LineBreakChunk nextChunk = lineCreator.addParagraphChunk();//Add line break at beginning. 
                            // At the top of a page the break is moved after the first line, so the
                            // page does not begin with an empty chunk.
                            if( lineCreator.getLines().size() == 0 )
                            {
                                //If line break would be at beginning of page move it after first line to not create empty chunk at top of page.
                                nextChunk.setFirstLine( true );
                            }
                            // lineLayoutAllOKJustStop means the height budget is used up without a
                            // page break; the element is finished, the flag is cleared and a
                            // possible clipping is reported.
                            if( lineCreator.lineLayoutAllOKJustStop )
                            {
                                finishOffElement( theStoryTelling );
                                lineCreator.lineLayoutAllOKJustStop = false;
                                checkAndSendClipEvent( theStoryTelling, lineCreator.getLines(), this.parser );
                                return true;
                            }
                        }
                        else if( align != paragraphCountLast && startParagraph != 0 && !resumeTrimming ) //A new paragraph.
                        {
                            // Only an alignment change between paragraphs, and never for the first
                            // paragraph or a resumed one, inserts an alignment-changing break.
                            lineCreator.setAlignmentForNextLine( align );
                            LineBreakChunk nextChunk = lineCreator.addParagraphChunk();//Add line break at beginning. 
                            if( lineCreator.lineLayoutAllOKJustStop )
                            {
                                finishOffElement( theStoryTelling );
                                lineCreator.lineLayoutAllOKJustStop = false;
                                checkAndSendClipEvent( theStoryTelling, lineCreator.getLines(), this.parser );
                                return true;
                            }
                            nextChunk.setAlignmentChanger( true );
                            nextChunk.setLineBreak( true );
                        }

                        // Each further empty paragraph adds one more plain line break.
                        while( delayedParagraphs > 1 ) //Further empty lines.
                        {
                            delayedParagraphs--;
                            LineBreakChunk nextChunk = lineCreator.addParagraphChunk();//Add line break at beginning. 
                            if( lineCreator.lineLayoutAllOKJustStop )
                            {
                                finishOffElement( theStoryTelling );
                                lineCreator.lineLayoutAllOKJustStop = false;
                                checkAndSendClipEvent( theStoryTelling, lineCreator.getLines(), this.parser );
                                return true;
                            }
                            nextChunk.setLineBreak( true );
                        }
                        delayedParagraphs = 0;
                    }


                    // Recorded whether or not the paragraph was empty, for the alignment
                    // comparison of the next paragraph.
                    paragraphCountLast = align;

                    for( ; startPart < subParts.length; startPart++ )
                    {
                        final AbstractFontElement text = subParts[startPart];

                        // Parts with font formulas may look different on each record, so their
                        // lines are not cached.
                        if( text.usesAnyFontFormula() )
                        {
                            isCacheable = false;
                        }

                        // A fresh value is used unless the part is being continued with
                        // carried-over text.
                        if( !resumeTrimming || resumeString == null )
                        {
                            resumeTrimming = false;

                            // get the same text if the caller knows what to do
                            switch( text.type )
                            {
                                // Field part: the value is fetched, compared with lastValue for
                                // duplicate suppression and formatted unless suppression is
                                // already active.
                                case 60: // field part
                                    isCacheable = false;
                                    if( text.getField() == null )
                                    {
                                        throw new IllegalStateException( "text.field==null" );
                                    }
                                    try
                                    {
                                        // When fetching or formatting throws a TotalPageException
                                        // or ReportException, partText is set by the handlers
                                        // below.
                                        fieldData = renderer.getDataProvider().getFieldValueByField( false, text.getField() );
                                        try
                                        {
                                            // Any value differing from the previous record rules
                                            // out suppressing the whole element as a duplicate.
                                            if( 0 != renderer.getFormula().getFormulaUtils().compareImpl( text.lastValue, fieldData ) )
                                                suppressThisNoMatterWhat = false;
                                        }
                                        catch( NullPointerException ignored )
                                        {
                                            // A NullPointerException from the renderer's
                                            // comparison falls back to the static FormulaUtils
                                            // comparison.
                                            if( 0 != FormulaUtils.compareStatic( text.lastValue, fieldData ) )
                                                suppressThisNoMatterWhat = false;
                                        }
                                        // The previous value is kept in secondLastValue before the
                                        // current one is stored.
                                        text.secondLastValue = text.lastValue;
                                        text.lastValue = fieldData;
                                        // While suppressed, partText keeps its earlier value and
                                        // nothing new is formatted.
                                        if( suppressThis == false )
                                            partText = ((FieldPart)text).formatElement( renderer, fieldData );
                                    }
                                    catch( TotalPageException ex )
                                    {
                                        // Tags the exception with the element before the renderer
                                        // handles it.
                                        ex.setElement( theStoryTelling );
                                        
                                        // When the renderer offers no substitute value, the height
                                        // is set to 0 and the exception propagates out of the
                                        // layout.
                                        Object alternativeValue = renderer.handleTotalPageException( theStoryTelling, ex );
                                        if (alternativeValue == null) {
                                            heightComputer.setReturnThisHeightInstead( 0 );
                                            throw ex;
                                        }
        
                                        partText = alternativeValue.toString();
                                    }
                                    catch( ReportException e )
                                    {
                                    	// Other report errors are shown as their message text in
                                    	// place of the value.
                                    	partText = e.getMessage();
                                    }
                                    break;

                                case 59: // text part
                                    // Text part: the literal text is used after its carriage
                                    // returns are removed.
                                    partText = text.text;

                                    // A null text is logged, and the loop moves on to the next
                                    // part.
                                    if( partText == null )
                                    {
                                        BaseUtils.warning( "text part #" + startPart + " was null!" );
                                        continue;
                                    }

                                    int ind = -1;
                                    // Every '\r' is removed; a trailing one ends the scan.
                                    // Example: "a\r\nb\r" becomes "a\nb\r" and then "a\nb".
                                    while( -1 != ( ind = partText.indexOf( "\r" ) ) )
                                    {
                                        if( ind == partText.length() - 1 )
                                        {
                                            partText = partText.substring( 0, ind );
                                            break;
                                        }
                                        partText = partText.substring( 0, ind ) + partText.substring( ind + 1, partText.length() );
                                    }
                                    try
                                    {
                                        // Same duplicate tracking as for field parts, on the
                                        // cleaned text.
                                        if( 0 != renderer.getFormula().getFormulaUtils().compareImpl( text.lastValue, partText ) )
                                            suppressThisNoMatterWhat = false;
                                    }
                                    catch( NullPointerException ignored )
                                    {
                                        if( 0 != FormulaUtils.compareStatic( text.lastValue, partText ) )
                                            suppressThisNoMatterWhat = false;
                                    }
                                    text.secondLastValue = text.lastValue;
                                    text.lastValue = partText;
                                    
                                    break;

                                default:
                                    // Any other part type is laid out as the literal "Error".
                                    partText = "Error";
                                    break;
                            }
                        }
                        else
                        {
                            // Carried text is used once; later parts use fresh values again.
                            resumeTrimming = false;
                            // skip leading whitespace of the text continued from the previous page
                            int start = 0;
                            // Drops leading spaces and control characters, so "  next" continues
                            // as "next".
                            while( start < resumeString.length() && resumeString.charAt( start ) <= ' ' )
                            {
                                start++;
                            }
                            partText = resumeString.substring( start );
                        }

                        // The glyph orientation is evaluated per part; the font context uses the
                        // paragraph's evaluated alignment rather than the align variable.
                        final int glyphOrientation = TextPropertiesUtils.evalGlyphOrientation( (TextProperties)theStoryTelling );
                        // Reuses the part's cached font context when the renderer accepts it for
                        // this text.
                        lineCreator.setFontContext( getFontContext( text, GeneralPropertiesUtils.evalHorAlign( elements[startParagraph] ), this.renderer, partText, glyphOrientation ) );
                        lineCreator.setAlignmentForNextLine( align );
                        // Once suppression is active, the remaining parts are fetched but not laid
                        // out.
                        if( !suppressThis )
                        {

                            try
                            {
                                // Empty text, or a non-field part that is only a line break,
                                // produces no text run.
                                if( partText.length() <= 0||( text.type != 60 &&( partText.equals( "\r" ) || partText.equals( "\n" ) || partText.equals( "\r\n" ) ) ) )
                                    ;
                                else
                                    lineCreator.processTextRun( partText );

                                if( lineCreator.lineLayoutAllOKJustStop )
                                {
                                    finishOffElement( theStoryTelling );
                                    lineCreator.lineLayoutAllOKJustStop = false;
                                    checkAndSendClipEvent( theStoryTelling, lineCreator.getLines(), this.parser );
                                    return true;
                                }
                            }
                            catch( LineLayoutPageFullException ex )
                            {
                                // Page-full is swallowed only with suppress-if-duplicated and
                                // without can-grow; otherwise it goes to the outer handler, which
                                // saves the position.
                                if( !GeneralPropertiesUtils.evalSuppressIfDuplicated( theStoryTelling ) || GeneralPropertiesUtils.evalCanGrow( theStoryTelling ) )
                                {
                                    throw ex;
                                }
                                // Later parts are skipped, so the text is clipped at the page end
                                // instead of continuing.
                                suppressThis = true;
                            }
                        }
                    }

                    // Closes the paragraph's last line; this can itself raise page-full after
                    // every part is done.
                    lineCreator.finishOffLine();
                    if( isCacheable )
                    {
                        // Stores a copy of only this paragraph's lines, from lineCount to the
                        // current end.
                        paragraph.setCacheLines( new ArrayList<>( lineCreator.getLines().subList( lineCount, lineCreator.getLines().size() ) ) );
                    }
                    if( lineCreator.lineLayoutAllOKJustStop )
                    {
                        finishOffElement( theStoryTelling );
                        lineCreator.lineLayoutAllOKJustStop = false;
                        checkAndSendClipEvent( theStoryTelling, lineCreator.getLines(), this.parser );
                        return true;
                    }
                    // The next paragraph starts with its first part.
                    startPart = 0;
                    
                    // fontSizeLast follows the last line produced, for the trailing-empty-part
                    // check of the next paragraph.
                    ArrayList alltheLines = lineCreator.getLines();
                    if( alltheLines.size() > 0 )
                    {
                        FontContext ctx = ((LineOfFormattedChunks)alltheLines.get( alltheLines.size() - 1 )).getFontContext();
                        if( ctx != null )
                            fontSizeLast = ctx.getFontLayout().getSizeTwips();
                    }

                }
            }
               // If every evaluated part repeated its previous value and no resume is still
               // pending, suppress-if-duplicated makes the element height 0; paragraphs replayed
               // from the cache do not affect this.
               if( suppressThisNoMatterWhat && !resumeTrimming )
                {
                    if( GeneralPropertiesUtils.evalSuppressIfDuplicated( theStoryTelling ) )
                    {
                        heightComputer.setReturnThisHeightInstead( 0 );
                        return true;
                    }
                }
            } 
        else
        {
            // Field path: the whole value is laid out either through an RTF or HTML parser or as
            // one plain text run.
            final FieldElement fieldElement = (FieldElement)theStoryTelling;
            lineCreator.setParagraphProperties( EvaluatedParagraphProperties.createInstance( fieldElement ) );

            // when resuming, this is the text left over from the previous page
            String textString = resumeString;

            int align = GeneralPropertiesUtils.evalHorAlign( fieldElement );
            // A fresh value and default alignment are computed only when not continuing a broken
            // line.
            if( !resumeTrimming )
            {
                textString = getFieldText( fieldElement );

                // A suppressed or null value sets the height to 0; the empty-text checks below
                // then return.
                if( textString == null )
                    heightComputer.setReturnThisHeightInstead( 0 );

                // When the alignment is 0, value types 6 and 7 (other than field type 12) get
                // alignment 3 and everything else gets alignment 1.
                Field field = fieldElement.getField();
                final int valueType = field.getValueType();
                // default alignment: numeric values right, everything else left
                if( align == 0 && ( valueType == 6 || valueType == 7 ) && field.type != 12 )
                {
                    align = 3;
                }
                else if( align == 0 )
                {
                    align = 1;
                }
            }

           // The parser is reused from the element so its state survives page breaks.
           this.parser = fieldElement.getCCParser();
            // A new parser is created when none exists yet, or, outside a resume, when the
            // interpretation comes from a formula and may change; plain text yields null.
            if( parser == null || ( fieldElement.getTextInterpretationFormula() != null && !resumeTrimming ) )
            {
                this.parser = createParser( this.textInterpretation );
                fieldElement.setCCParser( parser );
            }

            if( parser != null )
            {
                // Fresh layout: empty text returns at once with height 0.
                if( !resumeTrimming )
                {
                    // The inner resumeTrimming test is always true here, since this block runs
                    // only outside a resume.
                    if( textString == null || textString.length() == 0 )
                    {
                        if( !resumeTrimming )
                            heightComputer.setReturnThisHeightInstead( 0 );
                        return true;
                    }

                    final int glyphOrientation = TextPropertiesUtils.evalGlyphOrientation( fieldElement );
                    lineCreator.setFontContext( getFontContext( fieldElement, align, this.renderer, textString, glyphOrientation ) );
                    lineCreator.setAlignmentForNextLine( align );

                    // The parser starts with the text and the field's evaluated font, size, style,
                    // color and alignment.
                    parser.init( textString, FontPropertiesUtils.evalFontName( fieldElement ), FontPropertiesUtils.evalFontSizeTwips( fieldElement ), fieldElement.getFontStyle( renderer ), fieldElement.getFontColor( renderer ), align );
                }
                else
                {
                    //short circut to just continue on with the current action.
                    if( textString != null && textString.length() > 0 )
                    {
                        // When resuming, the text carried from the broken line is laid out first,
                        // then process continues the parser's pending input.
                        parser.processHangingText( lineCreator, this.renderer, textString );
                    }
                }
                // Runs in both the fresh and the resumed case.
                parser.process( lineCreator, this.renderer );
            }
            else
            {
                // Plain text path, used when no interpretation applies.
                if( textString == null || textString.length() == 0 )
                {
                    if( !resumeTrimming )
                        heightComputer.setReturnThisHeightInstead( 0 );
                    return true;
                }

                final int glyphOrientation = TextPropertiesUtils.evalGlyphOrientation( fieldElement );
                lineCreator.setFontContext( getFontContext( fieldElement, align, this.renderer, textString, glyphOrientation ) );
                lineCreator.setAlignmentForNextLine( align );
                // Number layout and field clipping are set only for plain text, where the whole
                // value is one run in a single font context.
                lineCreator.setIsNumber( isNumberLayout( fieldElement ) );
                lineCreator.setAllowFieldClipping( this.renderer.getAllowFieldClipping( fieldElement ) );

                // A plain field has one font throughout, so the creator keeps a single font
                // context.
                lineCreator.setOnlyOneFontContext( true );
                lineCreator.processTextRun( textString );
            }

            // The height budget was used up: the element is finished here.
            if( lineCreator.lineLayoutAllOKJustStop )
            {
                finishOffElement( theStoryTelling );
                lineCreator.lineLayoutAllOKJustStop = false;
                checkAndSendClipEvent( theStoryTelling, lineCreator.getLines(), this.parser );
                if( parser != null )
                {
                    // Clears list and bullet state so the next layout of this parser starts fresh.
                    parser.resetBulletValueStack();
                    parser.resetListStack();
                }
                return true;
            }
            // Closes the last line; this may still raise page-full.
            lineCreator.finishOffLine();
        }
        // Normal completion: the saved indices and line count are reset, and clipping is reported
        // when text is left over.
        finishOffElement( theStoryTelling );
        lineCreator.lineLayoutAllOKJustStop = false;
        checkAndSendClipEvent( theStoryTelling, lineCreator.getLines(), this.parser );
        return true;

        }
        catch( LineLayoutPageFullException ex )
        {

            // Inside a cross table a page break is not continued; the rest of the text is clipped
            // and reported, and the element counts as finished.
            if( theStoryTelling.inCrossTable )
            {
                finishOffElement( theStoryTelling );
                checkAndSendClipEvent( theStoryTelling, lineCreator.getLines(), this.parser );
                return true;
            }

            final PageBreakInfo pageBreakInfo;
            // The position record is created on the first page break and reused afterwards.
            if( theStoryTelling.pageBreakInfo == null )
            {
                theStoryTelling.pageBreakInfo = pageBreakInfo = new PageBreakInfo();
            }
            else
            {
                pageBreakInfo = theStoryTelling.pageBreakInfo;
            }
            
            // Saved so a parsed field continues with the same parser on the next page.
            pageBreakInfo.parser = this.parser;
            
            /*
             * keepTogether and canGrow and not writeNotFinish and not the root section and 
             * yOffset > currentPageHeaderHeight (not on top of the page): the text is thrown away
             * and printed again on the next page.
             */
            if( theStoryTelling.getKeepTogether( renderer ) && GeneralPropertiesUtils.evalCanGrow( theStoryTelling ) && !theStoryTelling.writeNotFinish && renderer.currentSection.getType() != 0 && renderer.getYOffset() > renderer.currentPageHeaderHeight )
            {
                // Keep-together with can-grow, away from the top of a non-root section: the
                // partial layout is discarded, position, line count and parser stacks are reset
                // and height 0 is returned, and because false is returned the element is laid out
                // again from paragraph 0 on the next page.
                pageBreakInfo.lineThatJustBrokeAPage = null;
                pageBreakInfo.startParagraphIndex = 0;
                pageBreakInfo.startTextInParagraphIndex = 0;
                pageBreakInfo.remainingTextFromBrokenPageLine = "";
                heightComputer.setReturnThisHeightInstead( 0 );
                // Restores the element's value as it was before this attempt.
                theStoryTelling.lastValue = theStoryTelling.secondLastValue;
                heightComputer.resetLineCount();
                if( parser != null )
                {
                    parser.resetListStack();
                    parser.resetBulletValueStack();
                }
                return false;  
            }

            // The overflowing line is flagged and replayed first when layout resumes.
            pageBreakInfo.lineThatJustBrokeAPage = ex.getLineCausingPageBreak();
            pageBreakInfo.lineThatJustBrokeAPage.setPageBreaker( true );

            // Whatever text the creator had not yet placed continues on the next page.
            String stringPart = lineCreator.getRemainingText();
            if( !theField )
            {

                // A break after the last part resumes with the next paragraph and no carried text.
                // Example: 3 parts and startPart 3 resume at paragraph + 1, part 0.
                if( subParts != null && startPart >= subParts.length )
                {
                    /* 
                     * Page full at the end of our paragraph.
                    */
                    startPart = 0;
                    startParagraph++;
                    stringPart = null;
                }
                else if( stringPart.length() == 0 )
                {
                    // An empty remainder is stored as null, so the resumed part reads its fresh
                    // value instead.
                    stringPart = null;
                }
                // Field elements keep no paragraph or part indices; only the carried text and the
                // parser matter for them.
                pageBreakInfo.startTextInParagraphIndex = startPart;
                pageBreakInfo.startParagraphIndex = startParagraph;
            }

            // For fields an empty string may be stored; resuming then skips processHangingText.
            pageBreakInfo.remainingTextFromBrokenPageLine = stringPart;

            // computeHeight turns false into writeNotFinish and keeps the line count.
            return false; // return false means PAGE FULL, next page, please
        }
    }

    /**
     * Decides whether a plain field is laid out as a number by looking at its value type.
     */
    private static boolean isNumberLayout( FieldElement theText )
    {
        Field field = theText.getField();
        // A group field with a customized group name uses the field behind that name (a database
        // field for 1, a formula for 2); any other setting checks the group field itself.
        if( field instanceof GroupField )
        {
            GroupField gf = (GroupField)field;
            switch( gf.getGroup().getCustomizeGroupNameField() )
            {
                case 1: // group name from database field
                    field = gf.getGroup().getGroupNameDbField();
                    break;

                case 2: // group name from formula
                    field = gf.getGroup().getGroupNameFormula();
                    break;
            }
        }
        // Value types 6 and 7 are laid out as a number here.
        return field != null && ( field.getValueType() == 6 || field.getValueType() == 7 );
    }

    /**
     * Get the Field's Text value.
     */
    String getFieldText( FieldElement fieldElement ) throws ReportException
    {
        // Fetches the field's text, applies the manual format formula and formats non-string
        // results; it returns null for a null result or a suppressed duplicate, and these return
        // before lastValue is updated.
        String fieldText = null;
        Object data = null;
        try
        {
            data = renderer.getDataProvider().getFieldText( fieldElement.getField() );
            // The manual format formula may replace the value, including with null.
            Object modifiedData = PropertiesUtils.evalObjectPropertyWithNullPossible( fieldElement.getManualFormatFormula(), data, fieldElement.getField() );
            if( modifiedData instanceof String )
            {
                fieldText = (String)modifiedData;
            }
            else if( modifiedData == null )
            {
                return null;
            }
            else
            {
                fieldText = fieldElement.formatElement( renderer, modifiedData );
            }
            // A formatter returning null shows "No Data".
            if( fieldText == null )
            {
                fieldText = "No Data";
            }
        }
        catch( TotalPageException ex )
        {
            // Same handling as for field parts: the renderer's substitute is used, or the height
            // is set to 0 and the exception rethrown.
            ex.setElement( fieldElement );
            
            Object totalPageNumber = renderer.handleTotalPageException( fieldElement, ex );
            if (totalPageNumber == null) {
                heightComputer.setReturnThisHeightInstead( 0 );
                // The height is set to 0 before rethrowing, so callers measuring this field report
                // no height.
                throw ex;
            }
            
            fieldText = totalPageNumber.toString();
        }
        catch( ReportAccessDeniedException e )
        {
            // Access denial is rethrown rather than shown as text, unlike the other report errors
            // below.
            throw e;
        }
        catch( ReportException e )
        {
            fieldText = e.getMessage();
        }
        // Duplicates are detected on the raw data, not the formatted text.
        if( GeneralPropertiesUtils.evalSuppressIfDuplicated( fieldElement ) )
        {
            try
            {
                // An equal value returns null, which callers treat as suppressed with height 0.
                if( 0 == renderer.getFormula().getFormulaUtils().compareImpl( fieldElement.lastValue, data ) )
                {
                    return null;
                }
            }
            catch( NullPointerException ignored )
            {
                if( 0 == FormulaUtils.compareStatic( fieldElement.lastValue, data ) )
                {
                    return null;
                }
            }
        }

        // The value is shifted only for text that will be shown.
        fieldElement.secondLastValue = fieldElement.lastValue;
        fieldElement.lastValue = data;
        return fieldText;
    }
    
    /**
     * Creates the parser for the given text interpretation: RTF or HTML, or null if the text is not interpreted.
     */
    static CCParser createParser( int textInterpretation )
    {
        // Interpretation 1 gives RTF; 2 and 3 both use the HTML parser; any other value means
        // plain text.
        switch( textInterpretation )
        {
            case 1:
                return new RTFParser();
            case 2:
            case 3:
                return new HtmlParser();
            default:
                return null;
        }
    }

    /**
     * Check if text overflow from theStoryTelling occurred and send a clipping event in this case.
     * 
     * @param theStoryTelling the story
     * @param theLines The outputed lines
     * @param theParser the parser or null
     */
    private void checkAndSendClipEvent( Element theStoryTelling, ArrayList theLines, CCParser theParser )
    {
        // Without listeners nothing is computed; otherwise the full text is rebuilt by fetching
        // and formatting every part again and compared with the text actually placed.
        if( clippingListeners != null )
        {
           
            // The full text is assembled before the not-clipped test, so it is built even when no
            // event is sent.
            StringBuilder fullText = new StringBuilder();
                if( theStoryTelling.type != 36 )
                {
                    Paragraph[] pars = ((Text)theStoryTelling).elements;
                    for( int i = 0; i < pars.length; i++ )
                    {
                        AbstractFontElement[] es = pars[i].elements;
                        for( int j = 0; j < es.length; j++ )
                            try
                            {
                                if( es[j].type == 59 )
                                    fullText.append( es[j].text );
                                else if( es[j].type == 60 )
                                    fullText.append( ((FieldPart)es[j]).formatElement( this.renderer, this.renderer.getDataProvider().getFieldValueByField( false, es[j].getField() ) ) );
                            }
                            catch( ReportException ex )
                            {
                                fullText.append( " ERROR " );
                            }
                    }
                }
                else
                {
                    try
                    {
                        FieldElement fe = (FieldElement)theStoryTelling;
                        fullText.append( fe.formatElement( this.renderer, this.renderer.getDataProvider().getFieldValueByField( false, fe.getField() ) ) );
                    }
                    catch( ReportException ex )
                    {
                        fullText.append( " ERROR " );
                    }
                }
        
                // Concatenates the text of every laid-out line for the event.
                String outputedText = "";
                for( int i = 0; i < theLines.size(); i++ )
                    outputedText += ((LineOfFormattedChunks)theLines.get( i )).getText();
                // Not clipped when the shared line creator has no remaining text and the parser is
                // absent or finished.
                if( lineCreator.getRemainingText().equals( "" ) && (theParser == null || theParser.isFinished()) )
                    return;//not clipped
                // Every listener receives the same event.
                ClippingEvent event = new ClippingEvent( theStoryTelling, fullText.toString(), outputedText );
                for( Iterator iter = clippingListeners.iterator(); iter.hasNext(); )
                    ((ClippingListener)iter.next()).clippingOnElement( event );
        }
    }

    /**
     * Returns a FontContext for the current element.
     * 
     * It returns the lastFontContext if the new FontContext for the current
     * element would equal the last FontContext.
     * 
     * @param textpart AbstractFontElement
     * @param horAlign
     * @param renderer
     * @param text the string to use for FontContext creation
     * @param glyphOrientation the glyph orientation
     * 
     * @return FontContext
     * @throws ReportException
     */
    private final FontContext getFontContext( AbstractFontElement textpart, int horAlign, RendererBase renderer, String text, int glyphOrientation ) throws ReportException
    {
        // Uses the part's cached context when the renderer still accepts it for this text;
        // otherwise it builds a layout and reuses lastFontContext when that matches.
        FontContext ctx = textpart.getFontContext();
        if( ctx != null && renderer.isFontContextValid( text, ctx ) )
        {
            lastFontContext = ctx;
            return ctx;
        }
        // The font layout is resolved from the evaluated name, style and size in twips together
        // with the text itself.
        int fontStyle = textpart.getFontStyle( renderer );
        FontLayout fontLayout = renderer.getFontLayout( FontPropertiesUtils.evalFontName( textpart ), fontStyle, FontPropertiesUtils.evalFontSizeTwips( textpart ), text );

        // rotated glyphs
        if( glyphOrientation == 2 || glyphOrientation == 1 || glyphOrientation == 3 )
        {
            // Glyph orientations 1, 2 and 3 wrap the layout in a RotatedGlyphFontLayout.
            fontLayout = new RotatedGlyphFontLayout( fontLayout, glyphOrientation );
        }

        int fontColor = textpart.getFontColor( renderer );
        // Equal layout, color, alignment and style reuse the previous context, so consecutive
        // parts with the same font share one object.
        if( lastFontContext == null || !lastFontContext.equals( fontLayout, fontColor, horAlign, fontStyle ) )
        {
            lastFontContext = new FontContext( fontLayout, fontColor, fontStyle );
        }

        // Cached on the part, so the next layout can skip the font lookup.
        textpart.setFontContext( lastFontContext );

        return lastFontContext;
    }

    /**
     * Creates the pageBreakInfo if missing; sets line count to 0, startParagraphIndex to 0 and
     * startTextInParagraphIndex to 0.
     * 
     * @param element Text or FieldElement
     */
    private final void finishOffElement( final Element element )
    {
        // Creates the position record if needed and rewinds its indices to the start.
        if( element.pageBreakInfo == null )
        {
            element.pageBreakInfo = new PageBreakInfo();
        }
        // lineThatJustBrokeAPage and the carried text are left as they are; since writeNotFinish
        // becomes false, the resume path does not read them.
        element.lineCount = 0;
        element.pageBreakInfo.startParagraphIndex = 0;
        element.pageBreakInfo.startTextInParagraphIndex = 0;
    }

    /**
     * Get the PageBreakInfo.
     * 
     * @return the pageBreakInfo
     */
    public final static PageBreakInfo getPageBreakInfo( Element element )
    {
        // Returns the element's stored page-break position, which may be null before the first
        // break.
        return element.pageBreakInfo;
    }

    /**
     * Set the PageBreakInfo.
     * 
     * @param pageBreakInfo the pageBreakInfo to set
     */
    public final static void setPageBreakInfo( final Element element, final PageBreakInfo pageBreakInfo )
    {
        element.pageBreakInfo = pageBreakInfo;
    }

    /**
     * Is the Element still rendering.
     * 
     * @return the writeNotFinished
     */
    public final static boolean isStillRendering( Element element )
    {
        // computeHeight sets this flag to true when the page filled before the text ended.
        return element.writeNotFinish;
    }

    /**
     * Sets whether the element is still rendering.
     * 
     * @param writeNotFinish the writeNotFinish to set
     */
    public final static void setStillRendering( Element element, final boolean writeNotFinish )
    {
        element.writeNotFinish = writeNotFinish;
    }

}
