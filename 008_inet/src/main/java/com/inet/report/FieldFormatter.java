package com.inet.report;

import com.inet.report.event.ClippingEvent;
import com.inet.report.event.ClippingListener;
import com.inet.report.formula.FormulaFunctions;
import com.inet.report.layout.FontKey;
import com.inet.report.layout.FontMetricsBase;
import com.inet.report.layout.FontProperties;
import com.inet.report.layout.HtmlLayouter;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.LayoutItem;
import com.inet.report.layout.LayoutListener;
import com.inet.report.layout.LayoutStep;
import com.inet.report.layout.LineBreakElement;
import com.inet.report.layout.LineLayout;
import com.inet.report.layout.LineLayout2;
import com.inet.report.layout.RtfParser;
import com.inet.report.layout.SpacedFont;
import com.inet.report.layout.TextLayoutWriter;
import com.inet.report.layout.richhtml.DefaultRichHtmlLayouter;
import com.inet.report.layout.richhtml.RichHtmlLayouter;
import com.inet.report.permissions.PathPermissionException;

import java.util.ArrayList;

/**
 * This class is a helper class for formatting fields.
 */
public class FieldFormatter {

    /**
     * The report engine
     */
    protected final ReportEngine report;

    /**
     * ArrayList of clippingListeners
     */
    private ArrayList<ClippingListener> clippingListeners;

    /**
     * Rich text layouter for RichText fields
     */
    private RichHtmlLayouter richTextLayouter;

    /**
     * The kind of the field element that is formatted, 3 is a rich text field.
     * Set to 0 for Text elements.
     */
    private int fieldKind;

    private final LineLayout2 lineBreaker;

    private final BufferedLayoutElements layoutBuffer;

    private final LayoutVisitor layoutContext;

    /**
     * the last line layout which was used. With this it is easier to handle the case that most layouts of the report element
     * are the same.
     */
    private FontKey lastLayout;

    final LayoutItem[] layouters;

    /**
     * @param report the engine or null if you don't plan to use it.
     * @param lineBreaker LineBreaker for line breaking
     * @param layoutBuffer LayoutBuffer for the layout buffering in lines.
     * @param layoutContext LayoutVisitor used for generation layout based on lines.
     * @param layouters all other layouter (include layoutBuffer and lineBreaker)
     */
    public FieldFormatter( ReportEngine report, LineLayout2 lineBreaker, BufferedLayoutElements layoutBuffer, LayoutVisitor layoutContext, LayoutItem[] layouters ) {
        this.report = report;
        this.lineBreaker = lineBreaker;
        this.layoutBuffer = layoutBuffer;
        this.layoutContext = layoutContext;
        this.layouters = layouters;
    }

    /**
     * Create a FieldFormatter with a default {@link LayoutVisitor}
     * @param report the report engine
     * @return the new FieldFormatter
     */
    static final FieldFormatter create( ReportEngine report ) {
        return createWithContext( report, new LayoutVisitor() );
    }

    /**
     * Create a FieldFormatter with a user LayoutContext. <br>
     * The {@link BufferedLayoutElements} is the default.
     * @param report the report engine, to get data or formulas.
     * @param layoutContext the visitor that receives the layout of the lines
     * @return the new FieldFormatter
     */
    static final FieldFormatter createWithContext( ReportEngine report, LayoutVisitor layoutContext ) {
        LineLayout2 lineBreaker = new LineLayout2( 1, true, 5 );
        BufferedLayoutElements layoutBuffer = new BufferedLayoutElements();
        LayoutStep layouter = new LayoutStep();
        LayoutItem[] layouters = new LayoutItem[] { lineBreaker, layouter, layoutBuffer };
        return new FieldFormatter( report, lineBreaker, layoutBuffer, layoutContext, layouters );
    }

    /**
     * Layout a text or field element.
     * 
     * @param element the element to layout
     * @param maxHeight max height of the line
     * @param fieldValue if false the layout height is not limited
     * @return the height of the line
     * @throws PathPermissionException
     */
    final int layoutElement( Element element, int maxHeight, boolean fieldValue ) throws PathPermissionException {
        // The keep-together flag is read before any layout runs; it is passed to the line breaker
        // as the "field was not executed" hint.
        boolean fieldWasNotExecuted = element.isKeepTogether( report );
        // Listeners are refreshed on every call so clipping events go to the listeners registered
        // at this moment; with no engine or no listener set the previous list is kept.
        if( this.report != null && report.getListeners() != null ) {
            clippingListeners = report.getListeners().getClippingListeners();
        }
        // Element type 36 is a field element; everything else is treated as a Text with
        // paragraphs.
        boolean isField = element.elementType == 36;
        if( isField ) {
            fieldKind = ((FieldElement) element).getFieldKind( report );
        } else {
            fieldKind = 0;
        }
        // If rich text field
        if( fieldKind == 3 ) {

            // reuse the layouter if possible
            if( richTextLayouter == null ) {
                richTextLayouter = createRichTextLayouter();
            }
            String text = formatFieldText( (FieldElement) element );

            // If text is null an error occurred.
            if( text == null ) {
                // A null text means the value is suppressed as a duplicate or the formatter
                // returned null, so the element takes no height.
                return 0;
            }
            return richTextLayouter.layout( (FieldElement) element, text, maxHeight, AlignmentHelper.getAlignForField( report, (FieldElement) element ), report );
        }

        // Note the crossed assignments: the element's growHeight becomes the layout height used
        // when prepare returns true, and the element height is the default.
        int posFlags = element.growHeight;
        int width = element.height;
        int layoutHeight = width;
        int availableWidth = TextMetrics.getAvailableWidth( report, (TextProperties) element );
        // When prepare returns true, the growHeight value replaces the element height as the
        // height limit for this pass.
        if( lineBreaker.prepare( element, maxHeight, availableWidth, fieldValue, element.textOverflow, fieldWasNotExecuted, element.overflowLines ) ) {
            layoutHeight = posFlags;
        }
        // Without a field value the layout may grow without limit, so only the text content
        // decides the height.
        if( !fieldValue ) {
            layoutHeight = Integer.MAX_VALUE;
        }
        // The buffer is shared across calls and must be emptied first, otherwise lines of the
        // previous element would be flushed with this one.
        layoutBuffer.clear();
        boolean done = layoutText( element, layoutHeight, layouters, isField );
        
        // textOverflow and overflowLines together tell the next call to resume from the saved
        // layout state instead of starting over.
        element.textOverflow = !done;

        // if the text didn't fit, save the real number of lines in the element
        element.overflowLines = done ? 0 : lineBreaker.getLineCount();

        // The height comes from the line breaker, which keeps accumulating while layoutText runs,
        // even for a resumed layout.
        return lineBreaker.getHeight();
    }

    /**
     * @return the {@link RichHtmlLayouter} for RichText fields.
     */
    protected RichHtmlLayouter createRichTextLayouter() {
        return new DefaultRichHtmlLayouter();
    }

    /**
     * Writes the current element and enforces the {@link LayoutVisitor} to
     * catch all LayoutElements of the Text.
     * 
     * @param element to write
     */
    final void writeText( Element element ) {
        // Must match the branch taken in layoutElement; fieldKind is the value left by the most
        // recent layoutElement call.
        if( fieldKind == 3 ) {
            richTextLayouter.write( element, report );
            return;
        }

        // LayoutExceptions are ignored here
        try {
            layoutContext.writeText( element, report );
            // The buffered lines are flushed only after the visitor has seen the element, so the
            // visitor receives the element before its lines.
            layoutBuffer.flushTo( layoutContext );
        } catch( LayoutException le ) { // ignore
        } catch( OutOfMemoryError err ) {
            BaseUtils.error( "OutOfMemoryError in RichTextLayouter.writeTextElement" );
            throw err;
        }
    }

    /**
     * Reused for every element; start() resets it with the new height limit and layouters at the
     * beginning of each layoutText call.
     */
    private final TextLayoutWriter lineState = new TextLayoutWriter( 0, null );

    LayoutListener currentLayouter = null;
    /**
     * Layouts a report element in a given requested size.
     * 
     * @param element to layout. If the layout remains incomplete, the state
     *            of the element will be changed to reflect the
     *            current position of the layout so that the layout can be
     *            continued later on.
     * @param layoutFlags the height available for the layout
     * @param layouters the layouters to use
     * @param fieldContentOnly true if the element is a field element
     * @return true if all text was layouted
     * @throws PathPermissionException
     */
    private final boolean layoutText( Element element, int layoutFlags, LayoutItem[] layouters, boolean fieldContentOnly ) throws PathPermissionException {
        // Paragraph and part indexes where layout begins; both stay 0 unless a saved overflow
        // state is restored.
        int startPara = 0;
        int startElem = 0;
        lineState.start( layoutFlags, layouters );
        String textToFormat = null;

        // this is a resumed layout, load all saved parameters.
        boolean somethingWritten = false;

        // Resuming only happens when the previous pass overflowed and left a saved state.
        if( element.textOverflow ) {
            if (element.layoutState != null) {
                // continue at the saved position
                ReportItemState reportItemState = element.layoutState;
                try {
                    currentLayouter = reportItemState.layout;

                    //restore text
                    if( reportItemState.layoutItem != null ) {
                        // The saved partial line is re-laid at the top of the new area; trailing
                        // whitespace is dropped so it cannot push the line past the width.
                        reportItemState.layoutItem.trimEnd();
                        lineState.layoutLine( reportItemState.layoutItem );
                        // If even the carried-over line does not fit, the element is given up as
                        // clipped and reported as complete, so the layout cannot loop forever.
                        if( lineState.overflow ) {
                            //still not enough space
                            resetElementState( element );
                            lineState.overflow = false;
                            notifyClipping( element, lineState.getImages(), currentLayouter );
                            return true;
                        }
                        somethingWritten = true;
                        textToFormat = reportItemState.text;
                    }
                } catch( LayoutException ex ) {
                    // A layout failure while restoring ends the element as done rather than saving
                    // another state.
                    return true;
                }
                // flags and count hold the paragraph index and part index; they are only
                // meaningful for Text elements.
                startPara = reportItemState.flags;
                startElem = reportItemState.count;
            }
        }
        Object value = null;
        AbstractFontElement[] elements = null;
        try {
            if( fieldContentOnly ) {
                // --- last field and text data ---
                FieldElement fieldElem = (FieldElement) element;
                lineState.setFrame( FontProperties.of( report, fieldElem ) );
                int elemKind = fieldElem.getHorAlign( report );

                // --- get the formatted text ---
                if( !somethingWritten ) {
                    textToFormat = formatFieldText( fieldElem );
                    if( textToFormat == null ) {
                        lineBreaker.setPendingHeight( 0 );
                    }
                    // no alignment set, choose one from the value
                    if( elemKind == 0 && fieldElem.value instanceof Number && fieldElem.field.valueType != 12 ) {
                        elemKind = 3;
                    } else if( elemKind == 0 ) {
                        elemKind = 1;
                    }
                }

                // create value Layouter
                currentLayouter = fieldElem.getLayouter();
                // A new layouter is made when none is cached, or when a text interpretation
                // formula is present and this is a fresh start, because the formula can change the
                // field kind between records.
                if( currentLayouter == null
                    || (fieldElem.getTextInterpretationFormula() != null && !somethingWritten) ) {
                    currentLayouter = createLayouter( fieldKind );
                    fieldElem.setLayouter( currentLayouter );
                }
                // --- format the text if necessary ---
                // no layouter
                if( currentLayouter == null ) {
                    // Empty text takes no height and counts as fully laid out.
                    if( textToFormat == null || textToFormat.length() == 0 ) {
                        if( !somethingWritten ) {
                            lineBreaker.setPendingHeight( 0 );
                        }
                        return true;
                    }
                    lineState.setFont( getOrCreateLine( fieldElem, elemKind, report, textToFormat, TextMetrics.getTextMode( report, fieldElem ) ) );
                    lineState.setMode( elemKind );
                    lineState.setHidden( hasDateValueType( fieldElem ) );
                    lineState.setPendingBreak( this.report.getPendingBreak( fieldElem ) );
                    // Keeping the input lets getText return the unwritten rest when an overflow
                    // happens, which is saved for the next pass.
                    lineState.setKeepInput( true );
                    lineState.writeText( textToFormat );
                } else {
                    if( !somethingWritten ) {
                        // make sure we got a valid object of some kind to format
                        if( textToFormat == null || textToFormat.length() == 0 ) {
                            if( !somethingWritten ) {
                                lineBreaker.setPendingHeight( 0 );
                            }
                            return true;
                        }
                        // set the writing mode to the current element and font
                        lineState.setFont( getOrCreateLine( fieldElem, elemKind, report, textToFormat, TextMetrics.getTextMode( report, fieldElem ) ) );
                        lineState.setMode( elemKind );
                        // Text is only emitted into the layouter on a fresh start; on a resume the
                        // layouter still holds its unfinished content.
                        currentLayouter.emitText( textToFormat, fieldElem.getFontName( report ),
                            fieldElem.getFontStyle( report ),
                            fieldElem.getFontSize( report ),
                            fieldElem.getFontFlags( report ),
                            elemKind );
                    } else if( textToFormat != null && textToFormat.length() > 0 ) {
                        // On a resume the leftover text is handed to the layouter again under its
                        // name before layout continues.
                        currentLayouter.layoutNamed( lineState, report, textToFormat );
                    }
                    // ask the layouter to layout the data
                    currentLayouter.layout( lineState, report );
                }

                // Overflow here with no LayoutException means the rest is clipped, so the layouter
                // is closed and the element counts as done.
                if( lineState.overflow ) {
                    // remember everything again
                    resetElementState( element );
                    lineState.overflow = false;
                    notifyClipping( element, lineState.getImages(), currentLayouter );
                    if( currentLayouter != null ) {
                        currentLayouter.finish();
                        currentLayouter.flush();
                    }
                    return true;
                }

                // --- clean up ---
                lineState.flush();
            }// end field layout
            else {
                // --- layout all paragraphs ---
                Paragraph[] paragraphs = ( (Text) element ).paragraphs;
                // A horizontal alignment formula overrides the stored alignment of every
                // paragraph; -1 means no override.
                boolean isHidden = element.getHorAlignFormula() != null;
                int alignment = -1; // invalid
                if( isHidden ) {
                    alignment = element.getHorAlign( report );
                }
                boolean wasError = false;
                boolean allEmpty = true;
                int countEmptyLines = 0;
                int alignOfLastPara = -1;
                int lastFontsize = -1;
                // The loop variable starts at the saved paragraph on a resumed layout.
                for( ; startPara < paragraphs.length; startPara++ ) {
                    boolean saveRefList = true;
                    Paragraph para = paragraphs[ startPara ];
                    // prepare clipping width
                    lineState.setFrame( FontProperties.of( report, para ) );
                    int lineListSize = lineState.getImages().size();
                    // reuse the lines of a previous layout
                    if( para.getReferenceList() != null && para.getReferenceList().size() > 0 ) {
                        ArrayList<LineLayout> cached = para.getReferenceList();
                        for( LineLayout line : cached ) {
                            FontKey lineLayout = line.getSource();
                            if( lineLayout != null ) {
                                lastFontsize = lineLayout.getFont().getSize();
                            }
                            lineState.layoutLine( line );
                        }
                        // An overflow while replaying cached lines stops the paragraph loop and
                        // falls through to the normal end-of-layout reset.
                        if( lineState.hasOverflow() ) {
                            break;
                        }
                        continue;
                    }
                    elements = para.elements;
                    // a trailing empty text part is replaced with a space or removed
                    if( ( elements.length > 0 ) && ( elements[ elements.length - 1 ].text != null ) && ( elements[ elements.length - 1 ].text.equals( "" ) ) ) {
                        if( elements[ elements.length - 1 ].growHeight != 0 && elements[ elements.length - 1 ].growHeight != lastFontsize ) {
                            elements[ elements.length - 1 ].text = " ";
                            lastFontsize = elements[ elements.length - 1 ].fontHeight;
                        } else {
                            // A shortened copy is made so the paragraph's own array is not
                            // changed.
                            AbstractFontElement[] tmp = new AbstractFontElement[ elements.length - 1 ];
                            System.arraycopy( elements, 0, tmp, 0, tmp.length );
                            elements = tmp;
                        }
                    }

                    int alignment2 = para.alignment;
                    // overwrite with the alignment from expression
                    if( alignment > -1 ) {
                        alignment2 = alignment;
                    }

                    // an EMPTY Paragraph is only counted here.
                    if( elements.length == 0 || (elements.length == 1 && elements[ 0 ].text != null && ( elements[ 0 ].text.length() == 0 || elements[ 0 ].text.equals( "\r" ) || elements[ 0 ].text.equals( "\n" ) || elements[ 0 ].text.equals( "\r\n" ) )) ) {
                        countEmptyLines++;
                    } else {
                        // The first pending empty line is emitted with the new paragraph's
                        // alignment; the loop below adds the rest.
                        if( countEmptyLines >= 1 ) {
                            lineState.setMode( alignment2 ); // new alignment is set for this empty line
                            LineBreakElement line = lineState.addBreak();
                            // A break with no line before it is marked single and centered so it
                            // takes the height of one line.
                            if( lineState.getImages().size() == 0 ) {
                                line.setSingleBreak( true );
                                line.setCentered( true );
                            }
                            if( lineState.overflow ) {
                                // remember everything again
                                resetElementState( element );
                                lineState.overflow = false;
                                notifyClipping( element, lineState.getImages(), currentLayouter );
                                return true;
                            }
                        } else if( ( alignment2 != alignOfLastPara ) && ( startPara != 0 ) && ( !somethingWritten ) ) {
                            //Adjustment has changed, now write an empty line
                            lineState.setMode( alignment2 );
                            LineBreakElement line = lineState.addBreak();
                            if( lineState.overflow ) {
                                // remember everything again
                                resetElementState( element );
                                lineState.overflow = false;
                                notifyClipping( element, lineState.getImages(), currentLayouter );
                                return true;
                            }
                            line.setFixed( true );
                            line.setSingleBreak( true );
                        }
                        // If there were more empty lines before re-add all of them
                        while( countEmptyLines > 1 ) {
                            LineBreakElement breakElement = lineState.addBreak();
                            if( lineState.overflow ) {
                                // remember everything again
                                resetElementState( element );
                                lineState.overflow = false;
                                notifyClipping( element, lineState.getImages(), currentLayouter );
                                return true;
                            }
                            breakElement.setSingleBreak( true );
                            countEmptyLines--;
                        }
                        countEmptyLines = 0;
                    }
                    // remember
                    alignOfLastPara = alignment2;
                    // --- layout a paragraph ---
                    for( ; startElem < elements.length; startElem++ ) {
                        // --- get paragraph part ---
                        AbstractFontElement aFontElement = elements[ startElem ];
                        // Dynamic parts and fields can change per record, so line caching is
                        // turned off for this paragraph.
                        if( aFontElement.isDynamic() ) {
                            saveRefList = false;
                        }

                        // The first part after a resume continues the saved text instead of
                        // reading the part again; leading whitespace and control characters up to
                        // ' ' are cut so the new line does not begin with a space.
                        if( somethingWritten && textToFormat != null ) {
                            // trim leading whitespace of the continued text
                            int trimLength = 0;
                            while( trimLength < textToFormat.length() && textToFormat.charAt( trimLength ) <= ' ' ) {
                                trimLength++;
                            }
                            textToFormat = textToFormat.substring( trimLength );
                            somethingWritten = false;
                        } else {
                            somethingWritten = false;
                            switch( aFontElement.elementType ) {
                                // Part type 59 is literal text and 60 is a field; any other type
                                // is rendered as "Error".
                                case 59:
                                    // --- normal text ---
                                    textToFormat = aFontElement.text;
                                    if( textToFormat == null ) {
                                        BaseUtils.warning("text part #"+startElem+" was null!");
                                        continue;
                                    }

                                    // remove carriage returns
                                    int ln;
                                    // Every carriage return is removed, and one at the very end
                                    // stops the loop right there, e.g. "a\r\nb\r" becomes "a\nb".
                                    while( ( ln = textToFormat.indexOf( "\r" ) ) != -1 ) {
                                        if( ln == ( textToFormat.length() - 1 ) ) {
                                            textToFormat = textToFormat.substring( 0, ln );
                                            break;
                                        }
                                        textToFormat = textToFormat.substring( 0, ln )
                                            + textToFormat.substring( ln + 1, textToFormat.length() );
                                    }

                                    try {
                                        // --- has the value changed ---
                                        if( 0 != report.formulaEngine.getValueComparator().compare( aFontElement.value, textToFormat ) ) {
                                            allEmpty = false;
                                        }
                                    } catch( NullPointerException e ) {
                                        if( 0 != FormulaFunctions.compareValues( aFontElement.value, textToFormat ) ) {
                                            allEmpty = false;
                                        }
                                    }

                                    // The old value is kept so a discarded keep-together layout
                                    // can restore it.
                                    aFontElement.previousValue = aFontElement.value;
                                    aFontElement.value = textToFormat;
                                    break;

                                case 60:
                                    // --- field ---
                                    saveRefList = false;
                                    if( aFontElement.field == null ) {
                                        // A field part without a field is a broken model and is
                                        // reported as an internal error.
                                        throw new InternalError( "text.field==null" );
                                    }
                                    // --- convert the value into a string ---
                                    try {
                                        value = report.getFieldValue( false, aFontElement.field );

                                        try {
                                            // --- has the value changed ---
                                            if( 0 != report.formulaEngine.getValueComparator().compare( aFontElement.value, value ) ) {
                                                allEmpty = false;
                                            }
                                        } catch( NullPointerException e ) {
                                            if( 0 != FormulaFunctions.compareValues( aFontElement.value, value ) ) {
                                                allEmpty = false;
                                            }
                                        }

                                        aFontElement.previousValue = aFontElement.value;
                                        aFontElement.value = value;
                                        // After a layout error the value is still tracked, but the
                                        // text is not formatted again, since nothing more is
                                        // written.
                                        if( !wasError ) {
                                            textToFormat = ((FieldPart) aFontElement).formatValue( report, value );
                                        }
                                    } catch( EvaluationException ex ) {
                                        ex.element = element;// set for online handling
                                        value = report.handleEvaluationError( element, ex );
                                        // A null from the error handler means the error must stop
                                        // the report; the height is zeroed first so no partial
                                        // space is reserved.
                                        if( value == null ) {
                                            lineBreaker.setPendingHeight( 0 );
                                            throw ex;
                                        }
                                        textToFormat = value.toString();
                                    } catch( ReportException e1 ) {
                                        textToFormat = e1.getMessage();
                                    }
                                    break;

                                default:
                                    // --- error handling ---
                                    textToFormat = "Error";
                                    break;
                            }
                        }
                        // create line information like Font, size of a paragraph
                        FontKey line = getOrCreateLine( aFontElement, paragraphs[ startPara ].getHorAlign( report ), report, textToFormat, TextMetrics.getTextMode( report, (TextProperties)element ) );

                        // set the writing mode to the current element and font
                        lineState.setFont( line );
                        lineState.setMode( alignment2 );

                        // write text
                        if( !wasError ) {
                            try {
                                if( textToFormat.length() > 0 ) {
                                    // Pure line break parts write nothing; the paragraph loop
                                    // already turns them into breaks.
                                    if( !textToFormat.equals( "\r" ) && !textToFormat.equals( "\n" ) && !textToFormat.equals( "\r\n" ) ) {
                                        lineState.writeText( textToFormat );
                                    }
                                }
                                if( lineState.overflow ) {
                                    //still not enough space
                                    resetElementState( element );
                                    lineState.overflow = false;
                                    notifyClipping( element, lineState.getImages(), currentLayouter );
                                    return true;
                                }
                            } catch( LayoutException le ) {
                                // A layout error is only ignored for suppress-if-duplicated
                                // elements that are not kept together; in every other case it ends
                                // the layout.
                                if( !element.isSuppressIfDuplicated( report ) || element.isKeepTogether( report ) ) {
                                    throw le;
                                }
                                wasError = true;
                            }
                        }
                    }
                    // end of a paragraph
                    // clean up
                    lineState.flush();
                    // The cache holds only the lines this paragraph added, taken from the size
                    // recorded before the paragraph began.
                    if( saveRefList ) {
                        para.setReferenceList( new ArrayList<LineLayout>( lineState.getImages().subList( lineListSize, lineState.getImages().size() ) ) );
                    }
                    if( lineState.overflow ) {
                        //still not enough space
                        resetElementState( element );
                        lineState.overflow = false;
                        notifyClipping( element, lineState.getImages(), currentLayouter );
                        return true;
                    }
                    // Only the first paragraph resumes at the saved part index; every later one
                    // starts at its first part.
                    startElem = 0;
                    // get the last font size of the LineList
                    ArrayList<LineLayout> resultList = lineState.getImages();
                    if( resultList.size() > 0 ) {
                        FontKey line = ( resultList.get( resultList.size() - 1 ) ).getSource();
                        if( line != null ) {
                            lastFontsize = line.getFont().getSize();
                        }
                    }
                }

                // no value has changed: suppress the element
                if( allEmpty && !somethingWritten && element.isSuppressIfDuplicated( report ) ) {
                    lineBreaker.setPendingHeight( 0 );
                    return true;
                }
            }

            // A complete layout clears the resume indexes so the next record starts from the first
            // paragraph.
            resetElementState( element );
            lineState.overflow = false;
            notifyClipping( element, lineState.getImages(), currentLayouter );
        } catch( LayoutException ex ) {
            // Elements that clip their overflow drop the rest and report it as clipped instead of
            // continuing on the next page.
            if( element.clipOverflow ) {
                resetElementState( element );
                notifyClipping( element, lineState.getImages(), currentLayouter );
                return true;
            }
            ReportItemState reportItemState;
            if( element.layoutState == null ) {
                reportItemState = element.layoutState = new ReportItemState();
            } else {
                reportItemState = element.layoutState;
            }
            reportItemState.layout = currentLayouter;
            // A can-grow, keep-together element that first overflows on a later page of non-type-0
            // output is thrown away, so it can move whole to the next page; the value is rolled
            // back so the duplicate check sees the same state again.
            if( element.isCanGrow( report ) && element.isKeepTogether( report ) && !element.textOverflow
                && this.report.output.getType() != 0 && this.report.pageIndex > this.report.startPageIndex ) {
                // discard the partial layout, the element starts again from the beginning
                reportItemState.layoutItem = null;
                reportItemState.flags = 0;
                reportItemState.count = 0;
                reportItemState.text = "";

                lineBreaker.setPendingHeight( 0 );

                element.value = element.previousValue;

                // clean up
                lineBreaker.reset();

                if( currentLayouter != null ) {
                    currentLayouter.flush();
                    currentLayouter.finish();
                }

                return false;

            }
            // The unfinished line from the exception is saved and marked complete, so a resume
            // lays it out as a whole line.
            reportItemState.layoutItem = ex.getLayout();
            reportItemState.layoutItem.setComplete( true );
            String tmp = lineState.getText();
            if( !fieldContentOnly ) {
                // If the break came after the last part of a paragraph, resuming starts at the
                // next paragraph with no leftover text.
                if( elements != null && startElem >= elements.length ) {
                    tmp = null;
                    startElem = 0;
                    startPara++;
                }
                reportItemState.count = startElem;
                reportItemState.flags = startPara;
            }
            reportItemState.text = tmp;
            return false;
        }

        // the element was completely layouted
        return true;
    }

    /**
     * If the given field has date type return <code>true</code> else <code>false</code>.
     * 
     * @param field the field
     * @return true if date
     */
    private static boolean hasDateValueType( FieldElement field ) {
        Field field2 = field.getField();
        if( field2 instanceof GroupField ) {
            GroupField groupField = (GroupField)field2;
            // Group name fields can take their values from a database field (1) or a formula (2),
            // so the type check uses that source.
            switch( groupField.getGroup().getCustomizeGroupNameField() ) {
                case (byte)1:
                    field2 = groupField.getGroup().getGroupNameDbField();
                    break;
                case (byte)2:
                    field2 = groupField.getGroup().getGroupNameFormula();
                    break;
            }
        }
        try {
            // Value type 6 is the date type in this check; a missing field counts as not a date.
            return field2 != null && field2.getValueType() == 6;
        } catch( ReportException e ) {
            BaseUtils.printWarning( e );
            return false;
        }
    }

    /**
     * Formats the field text.
     * 
     * @param fieldElement the FieldElement to get the content
     * @return the text or null on problems.
     * @throws PathPermissionException
     */
    String formatFieldText( FieldElement fieldElement ) throws PathPermissionException {
        Object valueOriginal = null;
        String text;
        try {
            // --- convert the value into a string ---
            valueOriginal = report.getFieldValue( false, fieldElement.field );

            Object valueFormatted = Element.evaluateFormatFormula( report, fieldElement.getManualFormatFormula(), valueOriginal, fieldElement.field );
            if( valueFormatted instanceof String ) {
                text = (String)valueFormatted;
            } else if( valueFormatted == null ) {
                // A null from the format formula suppresses the field the same way a duplicate
                // does.
                return null;
            } else {
                text = fieldElement.formatValue( report, valueFormatted );
            }

            if( text == null ) {
                text = "No Data";
            }
        } catch( EvaluationException ex ) {
            ex.element = fieldElement;// set for online handling
            Object errorValue = this.report.handleEvaluationError( fieldElement, ex );
            if( errorValue == null ) {
                lineBreaker.setPendingHeight( 0 );
                throw ex;
            }
            text = errorValue.toString();
        } catch( PathPermissionException pathEx ) {
            throw pathEx;
        } catch( ReportException e ) {
            // Other report errors become the visible field text instead of stopping the report.
            text = e.getMessage();
        }

        // --- suppress if the value has not changed ---

        if( fieldElement.isSuppressIfDuplicated( report ) ) {
            try {
                if( 0 == report.formulaEngine.getValueComparator().compare( fieldElement.value, valueOriginal ) ) {
                    return null;
                }
            } catch( NullPointerException ex ) {
                if( 0 == FormulaFunctions.compareValues( fieldElement.value, valueOriginal ) ) {
                    return null;
                }
            }
        }

        fieldElement.previousValue = fieldElement.value;
        fieldElement.value = valueOriginal;

        return text;
    }

    /**
     * Creates the layouter for the given field kind.
     * 
     * @param kind the field kind
     * @return the layouter or null if the kind needs none
     */
    static LayoutListener createLayouter( int kind ) {
        switch( kind ) {
            // Kind 1 is parsed as RTF, kinds 2 and 3 as HTML; every other kind is laid out as
            // plain text.
            case 1:
                return new RtfParser();
            case 2:
            case 3:
                return new HtmlLayouter();
            default:
                return null;
        }
    }

    /**
     * Notify the {@link ClippingListener}
     * 
     * @param element the element
     * @param lastLineCount List of {@link LineLayout}s
     * @param layouter the LayoutListener responsible for this element or null
     */
    private void notifyClipping( Element element, ArrayList<LineLayout> lastLineCount, LayoutListener layouter ) {
        // The clipped element's full text is built only when someone is listening, because it
        // formats every field again.
        if( clippingListeners != null ) {
            StringBuilder text = new StringBuilder();
            if( element.elementType != 36 ) {
                Paragraph[] paragraphs = ( (Text) element ).paragraphs;
                String textPartValue;
                for( int iParagraphs = 0; iParagraphs < paragraphs.length; iParagraphs++ ) {
                    AbstractFontElement[] abstracs = paragraphs[ iParagraphs ].elements;
                    for( int iAbstracFe = 0; iAbstracFe < abstracs.length; iAbstracFe++ ) {
                        AbstractFontElement textPart = abstracs[ iAbstracFe ];
                        try {
                            if( abstracs[ iAbstracFe ].elementType == 59 ) {
                                textPartValue = textPart.text;
                                text.append( textPartValue );
                            } else if( abstracs[ iAbstracFe ].elementType == 60 ) {
                                FieldPart fieldPart = (FieldPart)abstracs[ iAbstracFe ];
                                text.append( fieldPart.formatValue( report, this.report.getFieldValue( false, fieldPart.field ) ) );
                            }
                        } catch( ReportException e ) {
                            text.append( " ERROR " );
                        }
                    }
                }
            } else {
                FieldElement fieldElem = (FieldElement) element;
                try {
                    text.append( fieldElem.formatValue( report, this.report.getFieldValue( false, fieldElem.field ) ) );
                } catch( ReportException e ) {
                    text.append( " ERROR " );
                }
            }
            String writtenLines = "";
            for( int skipLines = 0; skipLines < lastLineCount.size(); skipLines++ ) {
                LineLayout textLine = lastLineCount.get( skipLines );
                writtenLines = writtenLines + textLine.getPlainText();
            }
            // only clipped elements are reported
            if( !lineState.getText().equals( "" ) ) {
                // We have data to write
            } else {
                if( layouter == null || layouter.isDone() ) {
                    // the current element is delivered completely
                    return;
                }
            }
            ClippingEvent event = new ClippingEvent( element, text.toString(), writtenLines );
            for( ClippingListener listener : clippingListeners ) {
                listener.clippingOnElement( event );
            }
        }
    }

    /**
     * Tries to reuse previously created {@link FontKey}-instances for speed-improvement.
     * 
     * @param element AbstractFontElement for create or the FontKey can be saved in the TextProperties
     * @param align the horizontal alignment
     * @param report the current report
     * @param content String the content used to generate the FontKey
     * @param clearEncodingHorizontal the text mode, 1 to 3 use a {@link SpacedFont}
     * @return FontKey valid for the current position and the resolved parameters.
     */
    private final FontKey getOrCreateLine( AbstractFontElement element, int align, ReportEngine report, String content, int clearEncodingHorizontal ) {

        //first check for recyclability
        FontKey result = element.getFontKey();
        // A font key cached on the element is reused when the engine accepts it for this content,
        // which skips the font lookup.
        if( result != null && report.isFontKeyUsable( content, result ) ) {
            lastLayout = result;
            return result;
        }

        int size = element.getFontSize( report );
        FontMetricsBase font = report.getFont( element.getFontName( report ), size, element.getFontStyle( report ), content );

        // Text modes 1 to 3 wrap the font in a SpacedFont; other modes use the plain metrics.
        if( clearEncodingHorizontal == 2 || clearEncodingHorizontal == 1 || clearEncodingHorizontal == 3 ) {
            font = new SpacedFont( font, clearEncodingHorizontal );
        }

        //re-use the last FontKey if it is 'similar'
        int posFlags = element.getFontFlags( report );

        // Consecutive parts with the same font, flags, alignment and size share one FontKey
        // instance.
        if( lastLayout == null || !lastLayout.matches( font, posFlags, align, size ) ) {
            lastLayout = new FontKey( font, posFlags, size );
        }
        // save it in the element
        element.setFontKey( lastLayout );
        return lastLayout;
    }

    /**
     * Resets the overflow indicators to identify the next layout position of the
     * element.
     * 
     * @param element to reset indicators for
     */
    private final void resetElementState( Element element ) {
        // Only the resume indexes are cleared; the saved line and text stay until overwritten.
        if( element.layoutState == null ) {
            element.layoutState = new ReportItemState();
        }
        element.overflowLines = 0;
        element.layoutState.flags = 0;
        element.layoutState.count = 0;
    }

    /**
     * Getter for the ReportItemState, if possible.
     *
     * @param element the element to get the state
     * @return The state or null if not set.
     */
    public final static ReportItemState getElementState( Element element ) {
        return element.layoutState;
    }

    /**
     * Setter for the ReportItemState
     *
     * @param element the element to set the state
     * @param reportItemState The State or null to clean up
     */
    public final static void setElementState( Element element, ReportItemState reportItemState ) {
        element.layoutState = reportItemState;
    }

    /**
     * Getter for text overflow
     *
     * @param element the element to get the overflow
     * @return the overflow
     */
    public final static boolean isTextFlagSet(Element element) {
        return element.textOverflow;
    }

    /**
     * Setter for text overflow
     *
     * @param element to overflow
     * @param overflow the new overflow state
     */
    public final static void setTextFlag(Element element, boolean overflow) {
        element.textOverflow = overflow;
    }
}
