/*
 * Represents a field value placed inline within a paragraph rather than as a positioned element.
 * It keeps a back-reference to its Paragraph, finds its own position by scanning the paragraph's
 * elements array, and forwards horizontal alignment reads and writes to that paragraph. Loading
 * takes the field from a Reference tag and puts in an UnknownField placeholder when none was
 * found, and saveXML2 writes only font and field properties plus the field reference.
 */
package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Tag at runtime for a value of the field that goes directly into a paragraph
 */
public class FieldPart extends AbstractValueElement
{

    private static final long serialVersionUID = 6031485721122637030L;
    /** The parent paragraph */
    Paragraph parentParagraph;

    /**
     * Create a new field part.
     * @param p the parent Paragraph
     * @param r the renderer
     */
    FieldPart( Paragraph p, RendererBase r )
    {
        // The section is taken from the paragraph, so p must not be null.
        super( 60, r, p.parentSection );
        dyn = true;
        this.parentParagraph = p;
    }


    /**
     * Returns the paragraph this part belongs to.
     * @return the parent paragraph
     */
    public Paragraph getParentParagraph()
    {
        return parentParagraph;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String paramString()
    {
        // Uses indexOf, so a part that is no longer in its paragraph shows index -1.
        return super.paramString() + "\n@ index " + String.valueOf( indexOf() ) + " of " + parentParagraph.paramString();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int indexOf()
    {
        // Finds the position by identity in the paragraph's elements array; -1 covers a missing
        // paragraph, a missing array, or a part not found in it.
        if( parentParagraph == null )
        {
            return -1;
        }
        if( parentParagraph.elements == null )
        {
            return -1;
        }
        for( int i = 0; i < parentParagraph.elements.length; i++ )
        {
            if( parentParagraph.elements[ i ] == this )
            {
                return i;
            }
        }
        return -1;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    void saveXML2( PrintWriter pw, int ntabs )
    {
        String tabs = BaseUtils.getIndent( ntabs++ );
        // Unlike FieldElement, no size, position, common, border or hyperlink properties are
        // written.
        pw.print( tabs + "<" + "Element" + CoderXML.printParameter( "type", getTypeAsString() ) + ">\n" );

        printFontPropertiesXML2( pw, ntabs );
        printFieldPropertiesXML2( pw, ntabs );

        //save field in subtree if needed
        if( field != null )
        {
            StringBuilder sb = new StringBuilder();
            CoderXML.writeFieldReferenceXML2( sb, ntabs, field, "field" );
            pw.print( sb );
        }

        // end element
        pw.print( tabs + "<" + '/' + "Element" + ">\n" );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void resetReferences()
    {
        super.resetReferences();
        renderer.getFields().initiateRefreshEvent( getField(), 2 );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( XMLTag tag, String qName, Attributes atts, Map<String, Object> context ) throws FatalParserException
    {
        @SuppressWarnings("unused")
        String text = "";

        XMLTag tagValue = XMLTag.getValueOf( qName );
        switch( tagValue )
        {
            case Reference:
                // The field is replaced on every Reference tag; inside a property group the tag
                // also goes to the superclass, but only when it has a value attribute.
                setField( Fields.extractField( atts, renderer ) );
                if( tag != null )
                {
                    if( atts.getValue( "value" ) == null )
                        return null;
                    super.parseElement( tag, qName, atts, context );
                }
                return null;
            default:
                return super.parseElement( tag, qName, atts, context );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement( XMLTag tag, String qName, Map<String, Object> context ) throws FatalParserException
    {
        if( field == null )
        {
            // Guarantees a field after loading, using an UnknownField placeholder when no
            // reference was resolved.
            field = new Fields.UnknownField();
        }
        super.parseEndElement( tag, qName, context );
    }


    /**
     * @return always the paragraph value
     */
    @Override
    public int getHorAlign()
    {
        // Alignment is not stored on the part; reads and writes go to the parent paragraph, so
        // setting it here changes the paragraph itself.
        return parentParagraph.getHorAlign();
    }


    /**
     * @return always the paragraph value
     */
    @Override
    public FormulaField getHorAlignFormula()
    {
        return parentParagraph.getHorAlignFormula();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setHorAlign( int horAlign )
    {
        parentParagraph.setHorAlign( horAlign );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setHorAlignFormula( FormulaField formulaField )
    {
        parentParagraph.setHorAlignFormula( formulaField );
    }


    /**
     * @see com.inet.report.AbstractValueElement#getSubComponents()
     */
    @Override
    public List<? extends ReportComponent> getSubComponents()
    {
        // not supported
        return null;
    }

}
