package com.inet.report;

import java.io.PrintWriter;
import java.util.Map;

/**
 * An element representing a part of a text, in English known as "span".
*/
public class TextPart extends AbstractFontElement {
	private static final long serialVersionUID = -8569770230808684456L;
	
	Paragraph parentParagraph;
	
	TextPart(){
		// This constructor sets no parent paragraph and no engine; indexOf then returns -1, and
		// paramString fails because it reads the parent.
		super(59,null);
	}
	
	/* package private */ TextPart(Paragraph p, ReportRenderer eng){
		super(59,eng);
		// The engine is taken from the paragraph, not from eng.
		engine = p.engine;
		this.parentParagraph = p;
	}
	
	/**
	 * Gets the paragraph that contains this TextPart.
	 * @return The parent paragraph.
	 */
	public Paragraph getParentParagraph(){
		return parentParagraph;
	}	
	/**
	 * Gets the text of this part of a paragraph. Usually defined in the
	 * english language "span"
	 * @return the text of this part.
	 */
	public String getText(){
		return text;
	}
	/**
	 * Sets the text of this part.
	 * @param text the new text.
	 */
	public void setText(String text){
		this.text = text;
		// Any change of text updates the parent paragraph, and a part without a parent is only
		// stored.
		if (parentParagraph != null )
			ParagraphUpdater.update( parentParagraph );
	}
	
	/**
	 * Returns a string representing the state of this
     * <code>TextPart</code>. This method is intended to be used only
     * for debugging purposes, and the content and format of the returned
     * string may vary between implementations. The returned string may be
     * empty but may not be <code>null</code>.
	 * @return a string representation of this TextPart.
	 */
	@Override
	public String paramString(){
		return "Element type: "+getTypeAsString()+"\n" +
				"@ index "+indexOf()+" of "+parentParagraph.paramString()+
				"\nText: \""+text+"\"";
	}
	
	/**
	 * finds the index of this TextPart inside its parent Parent.
	 * @return the index.
	 */
	@Override
	public int indexOf(){
		if (parentParagraph == null) return( -1);
		if (parentParagraph.parts == null) return(-1);
		for (int i = 0; i < parentParagraph.parts.length; i++){
			// Parts are matched by identity, not by equals.
			if (parentParagraph.parts[i] == this) return(i);
		}
		return(-1);
	}
	
	/** {@inheritDoc} */
    @Override
    void writeXml(PrintWriter out, int tabs) {
		String spaces = BaseUtils.getSpaces( tabs );
		out.print( spaces+"<"+"Element"+XmlWriter.attribute( "type", getTypeAsString())+">\n");
        writeFontProperties(out, tabs+1);
        if( text != null ){
            // Carriage returns are stripped from the stored text itself, not only from the output,
            // so writing changes the part.
            text = text.replaceAll( "\r", "" );
            out.print(spaces + " " + " " + XmlWriter.toCDataText( text ) + "\n");
        }
		out.print( spaces+"<"+"/"+"Element"+">\n");
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText( String t, Map<String, Object> variables ){
        // Text may arrive in several chunks, so each chunk is appended; a null text counts as
        // empty.
        String oldestext = getText();
        if( oldestext == null ){
            oldestext = "";
        }        
        setText( oldestext.concat( t ) );
    }

}
