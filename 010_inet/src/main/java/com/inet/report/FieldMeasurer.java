/*
 * Measures the content of a report element with an unbounded-width TextLayouter and returns the
 * element's bottom edge, or 0 when nothing would be printed. The static factory builds an instance
 * whose LineMeasurer is both the main line processor and the sole block processor. The instance
 * also gets an ElementLineLayout, which forwards only text chunks. measure handles field elements,
 * whose value is fetched, formatted or taken as fixed text and possibly suppressed as a duplicate.
 * It also handles text elements, whose paragraph parts are fed one by one into the layouter.
 * Layout exceptions are only logged in debug mode, so measuring still returns a result.
 */
package com.inet.report;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.formula.FormulaCalendarUtil;
import com.inet.report.layout.BasicLayoutFont;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.LayoutProcessor;
import com.inet.report.layout.LineProcessor;
import com.inet.report.layout.TextLayouter;
import com.inet.report.renderer.ElementTextStyles;
import com.inet.report.renderer.RenderingHelper;

/**
 * Measures the height that an element needs for its field or text content.
 */
public class FieldMeasurer extends ElementWriterHelper {

    static final FieldMeasurer create( CsvExport r )
    {
        // The same LineMeasurer instance is passed twice: as the line processor and as the only
        // entry of the block processor array.
        LineMeasurer clp = new LineMeasurer();
        LineProcessor[] bClp = new LineProcessor[]{ clp };
        return new FieldMeasurer( r, clp, bClp );
    }

    /**
     * Creates a new instance of FieldMeasurer
     *
     * @param r
     * @param clp
     * @param bClp
     */
    public FieldMeasurer( ReportContext r, LineMeasurer clp, LineProcessor[] bClp )
    {
        super( r, null, clp, new ElementLineLayout(), bClp );
    }

    /**
     * Empty layout font for initalization of style
     */
    private static final BasicLayoutFont emptyLayout = new BasicLayoutFont();

    /**
     * Measure the final height of the given element.
     *
     * @param e
     * @param r
     * @param isField
     * @return 0 if the element has no content, else the bottom position of the element.
     */
    public final int measure( Element e, ReportContext r, boolean isField ) throws ReportException
    {
        // Integer.MAX_VALUE is passed as the width, so the available width puts no limit on the
        // layout.
        TextLayouter l = new TextLayouter( Integer.MAX_VALUE, layoutOptions );
        l.startLayout();

        if( isField ) {
            // Field Element (FieldElement or TextPart)
            String text = null;
            Object unformattedValue = null;
            FieldElement fe = (FieldElement)e;
            try {
                // Any Throwable from fetching or formatting is caught below. Its message becomes
                // the text to measure and is reported to the engine as the error message.
                final Field f = fe.getField();
                // the value is formatted unless the element has a fixed text
                if( !fe.fixedText ) {
                    unformattedValue = r.getFieldValues().getValue( false, f );
                    if( unformattedValue == null ) {
                        text = null;
                    } else {
                        text = fe.format( r, unformattedValue );
                    }
                } else {
                    text = fe.text;
                }
                // hyperlink fields compare their text
                if( f != null && f.type == 12 ) {
                    unformattedValue = text;
                }
            } catch( Throwable ex ) {
                BaseUtils.printStackTrace( ex );
                // String.valueOf turns a null message into the four-character text "null", so a
                // failure is never treated as empty content.
                text = String.valueOf( ex.getMessage() );
                r.getEngine().setErrorMsg( text );
            }

            if( text == null || text.length() == 0 ) {
                // nothing to measure
                return 0;
            }

            // A value equal to the last printed one returns 0 and leaves lastValue unchanged.
            // Example: values A, A, B give 0 for the second A; B then moves A into previousValue.
            // The render data's comparator is used when present, otherwise FormulaCalendarUtil.
            if( RenderingHelper.hasDuplicateCheck( fe ) ) {
                int comparison;
                if( r.getRenderData() != null ) {
                    comparison = r.getRenderData().getValueComparator().compare( fe.lastValue, unformattedValue );
                } else {
                    comparison = FormulaCalendarUtil.compare( fe.lastValue, unformattedValue );
                }
                if( comparison == 0 ) {
                    return 0;
                }
                fe.previousValue = fe.lastValue;
                fe.lastValue = unformattedValue;
            }

            // now lay out the field text
            try {
                int textOrientation = TextDirectionHelper.getDirection( fe, r );
                // Directions 1 and 2 get a direction-specific LayoutProcessor with the element's
                // styles, format, indent and options. Every other direction adds the plain text
                // with an empty font.
                switch( textOrientation ) {
                    case 1:
                    case 2:
                        LayoutProcessor processor = ElementWriterHelper.createProcessor( textOrientation );

                        processor.setText( text, ElementTextStyles.getBaseStyle( fe ), ElementTextStyles.getExtraStyle( fe ),
                                      fe.getTextFormat( r ), fe.getTextIndent( r ), RenderingHelper.getTextOptions( fe ) );
                        processor.layout( l, r );
                        break;
                    default:
                        StyledFontKey fontKey = new StyledFontKey( emptyLayout, 0, 0 );
                        l.setFont( fontKey );
                        l.addText( text );
                        break;
                }
            } catch( LayoutException e1 ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( e1.toString() );
                }
            }
        } else {
            // simply output the text
            boolean isEmpty = true;
            Text te = (Text)e;
            Paragraph[] pgs = te.paragraphs;
            for( int i = 0; i < pgs.length; i++ ) {
                AbstractFontElement[] els = pgs[i].parts;
                for( int j = 0; j < els.length; j++ ) {
                    Element iEl = els[j];
                    String text;
                    switch( iEl.type ) {
                        case 59:
                            text = iEl.text;
                            break;
                        case 60:
                            try {
                                text = ( (FieldPart)iEl ).format( r, r.getFieldValues().getValue( false,
                                                                                          iEl.getField() ) );
                            } catch( ReportException re ) {
                                text = re.getMessage();
                            }
                            break;
                        default:
                            text = "Error - neither text nor field";
                            break;
                    }
                    // Null and whitespace-only parts are skipped. isEmpty stays true, and 0 is
                    // returned, when every part is skipped or there are no paragraphs.
                    if( text == null || text.trim().length() == 0 ) {
                        // we have determined text is empty, so continue
                        continue;
                    }
                    isEmpty = false;
                    StyledFontKey fontKey = new StyledFontKey( emptyLayout, 0, 0 );
                    l.setFont( fontKey );
                    try {
                        l.addText( text );
                    } catch( LayoutException e1 ) {

                        if( BaseUtils.isDebug() ) {
                            BaseUtils.debug( e1.toString() );
                        }
                    }
                }
            }
            if( isEmpty ) {
                return 0;
            }
        }

        try {
            l.finishLayout();
        } catch( LayoutException e1 ) {

            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e1.toString() );
            }
        }

        // The returned value comes from the element's own y and height, not from a height measured
        // by the layouter.
        return e.y + e.getHeight();
    }

}
