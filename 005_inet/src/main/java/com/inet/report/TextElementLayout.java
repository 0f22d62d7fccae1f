/*
 * Measures a field or text box element by feeding its resolved text into a LayoutBlock, whose
 * lines go through an ElementCollector and a FlatLineRenderer. measureHeight resolves the text
 * from fixed text or the data provider, returns 0 for empty or duplicate-suppressed values, and
 * otherwise lays the text out and returns the element's bottom. A single static LayoutMetrics
 * backs every FontContext built here.
 */
package com.inet.report;

import com.inet.font.layout.FontContext;
import com.inet.report.formula.FormulaBase;
import com.inet.report.layout.LayoutBlock;
import com.inet.report.layout.LayoutElementHandler;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.LayoutMetrics;
import com.inet.report.layout.LineFitter;
import com.inet.report.renderer.FontRenderer;
import com.inet.report.renderer.GeneralRenderer;

public class TextElementLayout extends LayoutEngineBase {

    static final TextElementLayout create(ReportRenderContext context) {
        ElementCollector lineSplit = new ElementCollector();
        // The new collector is both the only line fitter and the collector handed to the engine.
        LineFitter[] fitterList={lineSplit};
        return new TextElementLayout(context, lineSplit, fitterList);
    }

    public TextElementLayout( ReportContext2 context, ElementCollector collector, LineFitter[] fitterList ) {
        super(context, null , collector, new FlatLineRenderer(), fitterList);
    }

	/** A convenient context for layout computation */
	private static final LayoutMetrics lctxt = new LayoutMetrics();
    
	/**
	 * Lays out the text of the element and returns its bottom position, or 0 if there is no text to show.
	 */
	public final int measureHeight( Element element, ReportContext2 context, boolean isField ) throws ReportException {
        int maxHeight = Integer.MAX_VALUE;
        LayoutBlock tl = new LayoutBlock(maxHeight, lineFitter);
		tl.start();
        // isField requires a FieldElement, because it is cast without a check; otherwise the
        // element must be a Text.
        if( isField ) { // render the field
            Object theValue=null;
            String text=null;
            FieldElement fe=(FieldElement)element;
            Field field = null;
           	try {
                field = fe.getField();
                // Fixed text skips the data provider. Otherwise a null value leaves text null,
                // which makes the method return 0 below.
                if( !fe.hasFixedText ) {
                    theValue=context.getDataProvider().getValue(false, field);
                    if (theValue==null) {
                        text=null;
                    }
                    else {
                        text = fe.formatValue(context, theValue);
                    }
                }
                else {
                    text = fe.textValue;
                }
                // For type 12 fields the formatted text replaces the raw value, so duplicate
                // suppression compares texts.
                if( field!=null &&  field.type==12 ) {
                    theValue = text;
                }
            } catch( Throwable t ) {
                BaseUtils.printStackTrace( t );
                String s = String.valueOf( t.getMessage() );
                context.getEngine().setErrorMsg( s );
                text=s;
            }
            if (text==null || text.length()==0) {
                return 0;
            }
			// An equal value returns 0 before lastValue changes. The render state's comparator is
			// used when a render state exists. Otherwise lastValue moves to previousValue and the
			// new value is stored.
			if( GeneralRenderer.isSuppressIfDuplicated( fe ) ) {
				if( context.getRenderState() != null ) {
					if( 0 == context.getRenderState().getValueComparator().compare( fe.lastValue, theValue ) ) {
						return 0; // suppress current field
					}
				} else {
					if( 0 == FormulaBase.compare( fe.lastValue, theValue ) ) {
						return 0;
					}
				}
				fe.previousValue = fe.lastValue;
				fe.lastValue = theValue;
			}
            try {
                 int elementType=ElementTypes.getValueType(fe, context);
                // Value types 1 and 2 are drawn with the element's font, twip size, style, color
                // and alignment. Any other type is added as plain text.
                switch(elementType) {
                  case 1:
                  case 2:
                      LayoutElementHandler leh = createElementHandler(elementType);
                        leh.drawText(text, FontRenderer.getFontName(fe), FontRenderer.getFontSizeInTwips(fe), fe.getFontStyle(context), fe.getFontColor(context), GeneralRenderer.getHorAlign(fe));
                    leh.processElement(tl, context); // render the formatted string
                      break;
                    default:
                        tl.setFontContext(new FontContext(lctxt, 0, 0));
                        tl.addText(text);
                     break;
                }
            } catch( LayoutException e ) {
                if (BaseUtils.isDebug()) BaseUtils.debug(e.toString());
            }
        }
        else { // Text Box
            boolean isEmpty=true;
            Paragraph[] paragraphs=((Text)element).paragraphs;
            for(int paragraphIndex=0; paragraphIndex<paragraphs.length; paragraphIndex++) {
                Paragraph par=paragraphs[paragraphIndex];
                AbstractFontElement[] chunks=par.parts;
                for(int ci=0; ci<chunks.length; ci++) {
                    String text;
                    Element chunk=chunks[ci];
                    // Type 59 is literal text and type 60 a field part formatted from the data
                    // provider, with any ReportException message used as the text. Any other type
                    // adds an error string.
                    switch(chunk.type) {
                    case 59:
                        text = chunk.textValue;
                        break;
                    case 60:
                        try {
							text = ((FieldPart) chunk).formatValue(context, context.getDataProvider().getValue(false, chunk.getField()));
						} catch (ReportException e1) {
							text = e1.getMessage();
						}
                        break;
                    default:
                        text="Error - neither text nor field";
                    }
                    // Whitespace-only parts are skipped; if every part is skipped, the box counts
                    // as empty.
                    if (text!=null && text.trim().length()!=0) {
                        isEmpty=false;
                        tl.setFontContext(new FontContext(lctxt, 0, 0));
                        try {tl.addText(text); }
                         catch( LayoutException e ) {
                            if (BaseUtils.isDebug()) BaseUtils.debug(e.toString());
                        }
                    }
                }
            }
            if (isEmpty) {
                return 0; // empty line
            }
        }
        // finish runs only when text was added, because every early return above skips it.
        try {
            tl.finish();
        } catch( LayoutException e ) {
            if (BaseUtils.isDebug()) BaseUtils.debug(e.toString());
        }
        // The result is the element's own offset plus its height, not a height measured from the
        // laid-out lines.
        return element.yOffset + element.getHeight();
    }

}
