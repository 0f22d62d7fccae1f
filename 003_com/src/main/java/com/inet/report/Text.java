package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

/**
* A "text" element is an element which may include text which has different
* formatting options in different parts of the text. It is possible to apply
* both a <i>major</i> and a <i>minor</i> alignment for a text element.<br>
* <b>Major</b> alignment means paragraph alignment, which is currently the
* same as horizontal aligment.<br>
* <i>Minor</i> alignment means the veritcal alignment.<br>
*/
public class Text extends Element implements HyperlinkProperties, ReferenceHolder, TextProperties{
	private static final long serialVersionUID = 3438603632305771133L;
 
	Paragraph[] paragraphs;
	private int glyphOrientation = 0;
	private int textRotation;
	private FormulaField glyphOrientationFormula = null;
	private FormulaField textRotationFormula = null;
	
	/**
	 * Initializes the <code>Text</code>.
	 * @param eng the renderer this <code>Text</code> belongs to.
	 * @param section the section that contains this <code>Text</code>.
	 */
	Text(ReportRenderer eng, Section section){
		super(35, eng, section);
	}
	
	/**
	 * Shortcut for adding a new Paragraph to this Text at the last position.
	 * @return The new paragraph.
	 */
	public Paragraph addParagraph(){
		return( insertParagraph(getParagraphCount()) );
	}
	
	/**
	 * Inserts a new Paragraph into this Text.
	 * @param idx The index where to insert (set) the new Paragraph.
	 * @return The new Paragraph.
	 */
	public Paragraph insertParagraph(int idx){
		// Each new paragraph starts with an empty parts array and shares the engine of this Text.
		Paragraph newpara = new Paragraph(this);
		newpara.engine = this.engine;
		newpara.parts = new AbstractFontElement[0];
		// When there are no paragraphs yet, idx is not used and the new paragraph always goes to
		// index 0.
		if (paragraphs == null || paragraphs.length < 1){
			paragraphs = new Paragraph[1];
			paragraphs[0] = newpara;
		} else {
			Paragraph[] newarray = new Paragraph[paragraphs.length+1];
			
			// Valid idx range is 0 to getParagraphCount(); e.g. with 3 paragraphs and idx 1, old
			// entries 0 and 1..2 move to 0 and 2..3, and the new one lands at 1.
			System.arraycopy(paragraphs,0,newarray,0,idx);
			System.arraycopy(paragraphs,idx,newarray,idx+1,newarray.length-idx-1);
			newarray[idx] = newpara;
			this.paragraphs = newarray;
		}
		return newpara;
	}
	
	/**
	 * Shortcut for getting a aparagraph from this Text.
	 * @param idx the index of the paragraph to get.
	 * @return the requested <code>Paragraph</code>.
	 */
	public Paragraph getParagraph(int idx){
		return paragraphs[idx];
	}
	/**
	 * Gets the number of Paragraphs of this Text.
	 * If there was never a paragraph added, it returns zero.
	 * @return the number of paragraphs.
	 */
	public int getParagraphCount(){
		if (paragraphs == null) return 0;
		return paragraphs.length;
	}
	
	/**
	 * Removes a paragraph from this Text.
	 * @param idx The index of the paragraph to delete.
	 */
	public void removeParagraph( int idx ){
		// An empty Text always throws, whatever idx is; an idx outside the range throws from the
		// array access.
		if (paragraphs == null || paragraphs.length <= 0)
			throw new IndexOutOfBoundsException("remove Paragraph with Index "+idx+" from "+(paragraphs == null ? 0 : paragraphs.length)+"is impossible");
			
		Paragraph tmpPara = paragraphs[idx];
        // References are reset before the paragraph is dropped from the array.
        tmpPara.resetReferences();
		
		Paragraph[] newarray = new Paragraph[paragraphs.length-1];
		System.arraycopy(paragraphs,0,newarray,0,idx);
		System.arraycopy(paragraphs,idx+1,newarray,idx,newarray.length-idx);
		paragraphs = newarray;
	}
	
	/**
	 * Removes all Paragraphs from this Text.
	 */
	public void removeAllParagraphs(){
        // References are reset while the old paragraphs are still present, so each one gets reset,
        // and then set again for the now empty Text.
        this.resetReferences();
		paragraphs = new Paragraph[0];
        this.setReferences();
	}
	
	
	/** {@inheritDoc} */
	@Override
	void applyFormula( FormulaField formula ){
		switch( formula.propertyToken ){
		// Only the glyph orientation and text rotation tokens are handled here; every other
		// property token goes to Element.
		case 1110:
			setGlyphOrientationFormula( formula );
			break;
		case 1009:
			setTextRotationFormula( formula );
			break;
		default:
			super.applyFormula( formula );
		}
	}

    /** {@inheritDoc} */
    @Override
    public void setReferences(){
        super.setReferences();
        if( paragraphs != null && paragraphs.length > 0 )
            for( int i = 0; i < paragraphs.length; i++ )
                paragraphs[i].setReferences();
    }

    /** {@inheritDoc} */
    @Override
    public void resetReferences(){
        super.resetReferences();
        if( paragraphs != null && paragraphs.length > 0 )
            for( int i = 0; i < paragraphs.length; i++ )
                paragraphs[i].resetReferences();
    }    

    /** {@inheritDoc} */
    public int getGlyphOrientation(){
        return( glyphOrientation );
    }

    /** {@inheritDoc} */
    public void setGlyphOrientation( int angle ){
        // check for supported value
        ElementHelper.checkGlyphOrientation( angle );
        this.glyphOrientation = angle;
    }

    /** {@inheritDoc} */
    public void setGlyphOrientationFormula( FormulaField formula ){
        this.glyphOrientationFormula = formula;
    }

    /** {@inheritDoc} */
    public FormulaField getGlyphOrientationFormula(){
        return( glyphOrientationFormula );
    }

    /** {@inheritDoc} */
    public void setTextRotation( int angle ){
        // check for supported value
        ElementHelper.checkTextRotation( angle );
        this.textRotation = angle;
    }

    /** {@inheritDoc} */
    public int getTextRotation(){
        return( textRotation );
    }

    /** {@inheritDoc} */
    public FormulaField getTextRotationFormula(){
        return( textRotationFormula );
    }

    /**
	 * {@inheritDoc}
	 */
    public void setTextRotationFormula( FormulaField formula ){
        this.textRotationFormula = formula;
    }

    /**
	 * {@inheritDoc}
	 */
    @Override
    public void setHorAlign( int align ){
        // Alignment lives only in the paragraphs, so on a Text without paragraphs this call has no
        // effect.
        if( paragraphs != null ){
            for( int i = 0; i < paragraphs.length; i++ ){
                paragraphs[i].setHorAlign( align );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHorAlign(){
        // Zero is returned both when there are no paragraphs and when they disagree, so it cannot
        // tell those cases apart from a real alignment of 0.
        if( paragraphs == null || paragraphs.length == 0 ){
            return( 0 );
        }else{
            int align = paragraphs[0].getHorAlign();
            for( int i = 1; i < paragraphs.length; i++ ){
                if( paragraphs[i].getHorAlign() != align ){
                    return( 0 );
                }
            }
            return( align );
        }
    }    
    
    @Override
    public NodeParser parseElement( ReportElementType type,String name, Attributes attributes, Map<String, Object> variables ) throws FatalParserException {
        
        if( type != null ){
            // Common, border and hyperlink property groups are parsed by Element unchanged.
            switch( type ){
            case CommonProperties:            
            case BorderProperties:            
            case HyperlinkProperties:        
                return( super.parseElement( type,  name, attributes, variables ) );
                
            case TextProperties:
                // check if it's a formula property
                if( name.equals( ReportElementType.PropertyFormula.name() ) ){
                    return( super.parseElement( type, name, attributes, variables ) );
                }else{
                    ElementHelper.parseTextProperty( this, name, attributes );
                    return( null );
                }
            default:
                break;
            }
        }
        //Otherwise only a sub-element named "Element" is parsed by the Element
        if( ReportElementType.fromName( name ) == ReportElementType.Element ){
            return( super.parseElement( type, name, attributes, variables ) );
        }
        return( null );
    }    
    /** {@inheritDoc} */
    @Override
    public void parseText( String text, Map<String, Object> variables ){
    }
    
	/** {@inheritDoc} */
	@Override
	void writeXml(PrintWriter out, int tabs) {

		String spaces = BaseUtils.getSpaces( tabs );
		out.print( spaces+"<"+"Element" +
		XmlWriter.attribute( "type", "Text" ) +
		XmlWriter.attribute( "count", paragraphs==null?XmlWriter.intToString(0):XmlWriter.intToString(paragraphs.length) )+
		xmlAttributes()+">\n");
		writeCommonProperties(out,tabs+1, DEFAULT_PROPERTIES);
		writeBorderProperties(out,tabs+1, DEFAULT_PROPERTIES);
		
		writeHyperlinkProperties(out,tabs+1);
		ElementHelper.writeTextProperties(this, out, tabs + 1);
		
		// Paragraphs are written after all property blocks, in index order.
		for (int i=0; paragraphs!=null && i < paragraphs.length;i++){
			paragraphs[i].writeXml( out, tabs+1 );
		}
		out.print( spaces+"<"+"/"+"Element"+">\n");
		
	}
    	
	void normalize(boolean metafile) {
        int len = getParagraphCount();     
        for (int i = 0; i < len; i++) {        	
        	getParagraph(i).normalize(metafile);
        }       
	}

}
