package com.inet.report;

import java.io.PrintWriter;
import java.util.Map;

/**
 * <p>
 * The TextPart is the single element of a paragraph which is text. The TextParts can have different formatting options for them. Each one is similar to other and has a
 * specified order inside the Paragraph.
 * </p>
 * 
 * @see Paragraph
 */
public class TextPart extends AbstractFontElement
{

    /**
     * This is null for parts built with the no-argument constructor. getHorAlign and the related
     * alignment methods require it to be set.
     */
    Paragraph parentParagraph;

    TextPart()
    {
        // This leaves the context, engine and parent paragraph unset.
        super( 59, null );
    }

    /**
     * Construct TextPart object that is child of the provided Paragraph and will reference the given context.
     * 
     * @param parentParagraph
     *            of the object
     * @param context
     *            for the object.
     */
    TextPart( Paragraph parentParagraph, ReportContext context )
    {
        super( 59, context );
        // parentParagraph must be non-null, and the engine is taken from it.
        this.engine = parentParagraph.engine;
        this.parentParagraph = parentParagraph;
    }

    /**
     * Returns the paragraph the TextPart belongs to. This may be null.
     * 
     * @return the parentParagraph
     */
    public Paragraph getParentParagraph()
    {
        return parentParagraph;
    }

    /**
     * Get the text of the text part.
     * 
     * @return the text
     */
    public String getText()
    {
        return text;
    }

    public void setText( String text )
    {
        this.text = text;
        // A text change invalidates the paragraph's layout. A part without a parent only stores
        // the text.
        if( parentParagraph != null )
        {
            ParagraphLayout.resetParagraph( parentParagraph );
        }
    }

    @Override
    public String paramString()
    {
        // This requires a parent paragraph.
        return "Element type: " + getTypeAsString() + "\n@ index " + indexOf() + " of " + parentParagraph.paramString() + "\nText: \"" + text + "\"";
    }

    /**
     * Get the postion in the index list of containerobjectis
     * 
     * @return The Position or -1
     */
    @Override
    public int indexOf()
    {
        // Identity comparison is used, so an equal but distinct part is not found.
        if( parentParagraph == null )
        {
            return -1;
        }
        if( parentParagraph.parts == null )
        {
            return -1;
        }
        for( int i = 0; i < parentParagraph.parts.length; i++ )
        {
            if( parentParagraph.parts[i] == this )
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    void writeXml( PrintWriter os, int indent )
    {
        String indentString = BaseUtils.indent( indent );
        indent++;
        String ownTag = "Element";
        os.print( indentString + "<" + ownTag + XmlWriter.attribute( "type", getTypeAsString() ) + ">\n" );
        writeFontProperties( os, indent );

        if( text != null )
        {
            // Carriage returns are stripped from the stored text itself, not only from the output,
            // and the layout is not reset.
            text = text.replaceAll( "\r", "" );
            os.print( indentString + " " + " " + XmlWriter.escape( text ) + "\n" );
        }

        os.print( indentString + "<" + "/" + ownTag + ">\n" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText( String text, Map<String, Object> attributes )
    {
        // SAX may deliver character data in several chunks, so each chunk is appended. Every
        // append also resets the paragraph layout through setText.
        String oldText = getText();
        if( oldText == null )
        {
            oldText = "";
        }
        setText( oldText.concat( text ) );
    }

    @Override
    public int getHorAlign()
    {
        // Alignment belongs to the paragraph, so all four alignment methods require a parent.
        return parentParagraph.getHorAlign();
    }

    @Override
    public FormulaField getHorAlignFormula()
    {
        return parentParagraph.getHorAlignFormula();
    }

    @Override
    public void setHorAlign( int horAlign )
    {
        parentParagraph.setHorAlign( horAlign );
    }

    @Override
    public void setHorAlignFormula( FormulaField horAlignFormula )
    {
        parentParagraph.setHorAlignFormula( horAlignFormula );
    }
}
