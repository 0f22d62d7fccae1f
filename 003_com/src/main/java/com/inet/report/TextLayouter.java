/*
 * Lays out the text of a field element or a text element into a fresh layout context and reports
 * where the element ends. For a field element, layoutElement reads the value through the
 * renderer's data cursor and formats it. It then either passes it to an interpretation-specific
 * layout handler or adds it as plain text with a shared default style. For a text element it adds
 * each non-blank part of every paragraph. It returns 0 when nothing is laid out or the value
 * compares equal to the cached one, otherwise y plus height.
 */
package com.inet.report;

import com.inet.report.formula.FormulaCalendar;
import com.inet.report.layout.ChunkStyle;
import com.inet.report.layout.FontStyleKey;
import com.inet.report.layout.LayoutContext;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.LayoutHandler;
import com.inet.report.layout.LayoutNode;
import com.inet.report.renderer.ScalingAttributes;

/**
 * Layouter for the text of field and text elements.
 */
public class TextLayouter extends RichTextLayouter {

    private static final long serialVersionUID = -8903231214311784343L;

    /**
     * Create a new instance of this class.
     * 
     * @param did
     *            the dataInterface.
     * @return TextLayouter the new created layouter.
     */
    final static TextLayouter create( CsvFormatContext did ) {
        // A single new LayoutStyle serves both as the active style and as the only entry of the
        // style list.
        LayoutStyle style = new LayoutStyle();
        LayoutNode[] styles = { style };
        return new TextLayouter( did, style, styles );
    }

    /**
     * Constructor of TextLayouter.
     * 
     * @param did
     *            the dataInterface.
     * @param style
     *            the LayoutStyle.
     * @param layouters
     *            all LayoutStyles.
     */
    public TextLayouter( ReportRenderer did, LayoutStyle style, LayoutNode[] layouters ) {
        super( did, null, style, new LayoutVisitor(), layouters );
    }

    /**
     * Shared by all instances for the plain text paths below.
     */
    private static final ChunkStyle DEFAULT_STYLE = new ChunkStyle();

    public final int layoutElement( final Element base, final ReportRenderer report, final boolean isFieldElement )
            throws ReportException {
        final LayoutContext lc = new LayoutContext( Integer.MAX_VALUE, layouters );
        lc.begin();
        if( isFieldElement ) {
            String value = null;
            Object dbValue = null;
            FieldElement text = (FieldElement)base;
            try {
                Field field = text.field;
                // A hidden field element skips the data cursor and uses its stored text.
                if( !text.hidden ) {
                    dbValue = report.getDataCursor().getFieldValue( false, field );
                    if( dbValue == null ) {
                        value = null;
                    } else {
                        value = text.toText( report, dbValue );
                    }
                } else {
                    value = text.text;
                }
                // For fields of type 12 the formatted string, not the raw value, is what gets
                // compared and cached below.
                if( field != null && field.type == 12 ) {
                    dbValue = value;
                }
            } catch( Throwable e ) {
                BaseUtils.printStackTrace( e );
                value = String.valueOf( e.getMessage() );
                report.getEngine().setErrorMsg( value );
            }
            // A null or empty value returns 0 here, before the change check, so the cached value
            // stays as it was.
            if( value != null && value.length() != 0 ) {
                // When isChanged holds, a value equal to the cached one returns 0 without layout;
                // otherwise the cached value moves to previousValue and the new one is cached. The
                // comparison uses the formula context when an evaluation context exists, else
                // FormulaCalendar.compare.
                if( text.isChanged( report ) ) {
                    int diff;
                    if( report.getEvaluationContext() != null ) {
                        diff = report.getEvaluationContext().getFormulaContext().compare( text.cachedValue, dbValue );
                    } else {
                        diff = FormulaCalendar.compare( text.cachedValue, dbValue );
                    }
                    if( 0 == diff ) {
                        return 0;
                    }
                    text.previousValue = text.cachedValue;
                    text.cachedValue = dbValue;
                }
                try {
                    int type = text.resolveTextInterpretation( report );
                    switch( type ) {
                        // interpretations that need their own layout handler
                        case 1:
                        case 2:
                            // The handler gets the value with the element's resolved font name,
                            // size, style flags, color and scaling, and lays itself out into the
                            // same context.
                            LayoutHandler handler = RichTextLayouter.createFieldLayout( type );
                            handler.setFormat( value, text.resolveFontName( report ), text.resolveFontSizeTwips( report )
                                , text.getFontStyleFlags( report ), text.resolveFontColor( report ),
                                ScalingAttributes.fromElement( text ) );
                            handler.layoutElement( lc, report );
                            break;
                        default:
                            // Every other interpretation adds the value as one plain chunk in the
                            // shared default style.
                            lc.addStyle( new FontStyleKey( DEFAULT_STYLE, 0, 0 ) );
                            lc.addText( value );
                            break;
                    }
                } catch( LayoutException le ) {
                    // Layout errors are only logged in debug mode; the method still goes on to
                    // lc.end and the normal return.
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( le.toString() );
                    }
                }
            } else {
                return 0;
            }
        } else {
            // Stays true unless some part yields non-blank text, so an element made only of blank
            // parts returns 0.
            boolean isEmpty = true;
            Text eb = (Text)base;
            Paragraph[] paras = eb.paragraphs;
            for( int i = 0; i < paras.length; i++ ) {
                AbstractFontElement[] content = paras[i].parts;
                for( int j = 0; j < content.length; j++ ) {
                    Element ae = content[j];
                    String text = null;
                    switch( ae.type ) {
                        case 59: // static text part
                            text = ae.text;
                            break;
                        case 60: // field part
                            try {
                                Field field = ae.field;
                                Object inValue = report.getDataCursor().getFieldValue( false, field );
                                text = ((FieldPart)ae).formatValue( report, inValue );
                            } catch( ReportException e ) {
                                // A failing field part shows the exception message; a null or
                                // blank message is then skipped like empty text.
                                text = e.getMessage();
                            }
                            break;
                        default:
                            // Any other part type adds this fixed error text to the layout.
                            text = "Error - neither text nor field";
                    }
                    if( text == null || text.trim().length() == 0 ) {
                        continue;
                    }
                    isEmpty = false;
                    // Each non-blank part gets its own style entry right before its text.
                    lc.addStyle( new FontStyleKey( DEFAULT_STYLE, 0, 0 ) );
                    try {
                        lc.addText( text );
                    } catch( LayoutException le ) {
                        if( BaseUtils.isDebug() ) {
                            BaseUtils.debug( le.toString() );
                        }
                    }
                }
            }
            if( isEmpty ) {
                return 0;
            }
        }
        try {
            lc.end();
        } catch( LayoutException le ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( le.toString() );
            }
        }
        // The result is the element's bottom edge and doesn't depend on the laid-out text; e.g. y
        // 100 and height 40 give 140.
        return base.y + base.height;
    }

}
