/*
 * Lays out the text of a field element or a text element and reports whether anything is left to
 * render. create builds an instance whose only chunk consumer is the same LayoutCollector passed
 * as the collector, with a BlockLayoutHandler drawing each finished line. layoutElement opens a
 * LayoutContext, appends either the formatted field value or the non-blank text of every paragraph
 * part, then ends the layout. It returns the element's bottom, or 0 when there is nothing to
 * render. Layout exceptions are only written to the debug output and never stop the method.
 */
package com.inet.report;

import com.inet.report.formula.TypeContext;
import com.inet.report.layout.ChunkProcessor;
import com.inet.report.layout.LayoutConsumer;
import com.inet.report.layout.LayoutContext;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.LayoutStyle;
import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.ElementVisibility;
import com.inet.report.renderer.FontStyles;

/**
 * This class is used to lay out the text of field and text elements.
 */
public class FieldTextLayout extends RichTextLayoutEngine {

  /**
   * The collector serves both as the collector argument and as the sole consumer, so every chunk
   * produced ends up in it.
   */
  static final FieldTextLayout create(ReportModel reportModel) {
    LayoutCollector collector = new LayoutCollector();
    LayoutConsumer[] chunkConsumer = new LayoutConsumer[]{
      collector
    };
    return new FieldTextLayout(reportModel, collector, chunkConsumer);
  }

  /**
   * Create a new FieldTextLayout.
   * 
   * @param engine the model to create the layout for.
   * @param collector the not null layout consumer
   * @param chunkConsumer the consumers of the layout chunks
   */
  public FieldTextLayout( ReportContext engine, LayoutCollector collector, LayoutConsumer[] chunkConsumer ) {
    super( engine, null, collector, new BlockLayoutHandler(), chunkConsumer );
  }

  /**
   * Shared by all instances; every plain-text append uses it instead of the element's own font
   * settings.
   */
  private static final LayoutStyle defaultStyle = new LayoutStyle();

  /**
   * Layout an element.
   * 
   * @param element the element to be layouted
   * @param engine the engine to use
   * @param parseWords <code>true</code> for a field element, <code>false</code> for a text element
   * @return 0 if there is nothing to render, else the bottom of the element
   * @throws ReportException
   */
  public int layoutElement( Element element, ReportContext engine, boolean parseWords ) throws ReportException {
    LayoutContext layoutContext = new LayoutContext( Integer.MAX_VALUE, layouters );
    // beginLayout must come before any append; the matching endLayout runs near the end once the
    // text has been added.
    layoutContext.beginLayout();
    if( parseWords ) { // field element
      FieldElement pe = (FieldElement)element;
      Object value = null;
      String data = null;
      try {
        Field tf = pe.getField();
        if( !pe.useText ) {
          value = engine.getFieldValues().getValue( false, tf );
          // A null field value leaves data null, which makes the method return 0 below.
          if( value == null ) {
            data = null;
          } else {
            data = pe.formatValue( engine, value );
          }
        } else {
          data = pe.text;
        }
        // For fields of this type, the duplicate check compares the formatted string rather than
        // the raw value.
        if( tf != null && tf.type == 12 ) {
          value = data; // compare by the formatted text
        }
      } catch( Throwable th ) {
        BaseUtils.printStackTrace( th );
        data = String.valueOf( th.getMessage() );
        engine.getEngine().setErrorMsg( data );
      }
      if( data == null || data.length() == 0 ) {
        return 0;
      }
      // An equal value suppresses the element; otherwise the current value moves to previousValue
      // and the new value becomes current.
      if( ElementVisibility.isSuppressDuplicates( pe ) ) {
        if( engine.getFormulaContext() != null ) {
          if( 0 == engine.getFormulaContext().getComparator().compare( pe.currentValue, value ) ) {
            return 0;
          }
        } else {
          if( 0 == TypeContext.compareValues( pe.currentValue, value ) ) {
            return 0;
          }
        }
        pe.previousValue = pe.currentValue;
        pe.currentValue = value;
      }
      try {
        int textInterpretation = ElementTypeResolver.getTextInterpretation( pe, engine );
        // Interpretations 1 and 2 go through a field layouter with the element's font, size,
        // style, color and alignment; any other value appends plain text with the default style.
        switch( textInterpretation ) {
          case 1:
          case 2:
            ChunkProcessor layouter = createFieldLayouter( textInterpretation );
            layouter.writeText( data, FontStyles.getFontName( pe ), FontStyles.getEffectiveFontSize( pe ), pe.getStyleBits( engine ), pe.resolveFontColor( engine ), ElementVisibility.getHorizontalAlignment( pe ) );
            layouter.layoutChunk( layoutContext, engine );
            break;
          default:
            layoutContext.setTextAttributes( new TextAttributes( defaultStyle, 0, 0 ) );
            layoutContext.appendText( data );
            break;
        }
      } catch( LayoutException e ) {
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug( e.toString() );
        }
      }
    } else {
      // Stays true unless some part yields non-whitespace text, so a paragraph holding only "  "
      // returns 0.
      boolean isEmpty = true;
      Paragraph[] paragraphs = ( (Text)element ).paragraphs;
      for( int i = 0; i < paragraphs.length; i++ ) {
        AbstractFontElement[] parts = paragraphs[i].parts;
        for( int j = 0; j < parts.length; j++ ) {
          String data;
          Element part = parts[j];
          switch( part.type ) {
            case 59: // text part
              data = part.text;
              break;
            case 60: // field part
              try {
                Field f = part.getField();
                data = ( (FieldPart)part ).formatText( engine, engine.getFieldValues().getValue( false, f ) );
              } catch( ReportException exc ) {
                // A formatting failure renders the exception message in place of the field text.
                data = exc.getMessage();
              }
              break;
            default:
              // Unknown part types still produce this non-blank text, so they mark the element as
              // non-empty.
              data = "Error - neither text nor field"; //$NON-NLS-1$
          }
          if( data != null && data.trim().length() != 0 ) {
            isEmpty = false;
            layoutContext.setTextAttributes( new TextAttributes( defaultStyle, 0, 0 ) );
            try {
              layoutContext.appendText( data );
            } catch( LayoutException e ) {
              if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e.toString() );
              }
            }
          }
        }
      }
      if( isEmpty ) {
        return 0;
      }
    }
    try {
      layoutContext.endLayout();
    } catch( LayoutException e ) {
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug( e.toString() );
      }
    }
    // The bottom comes only from position and height, not from the laid out text; for example,
    // yPosition 100 and height 20 give 120.
    return element.yPosition + element.getHeight();
  }
}
