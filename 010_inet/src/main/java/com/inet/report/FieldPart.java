package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A field element that appears inside of a Paragraph element.
 */
@PublicApi
public class FieldPart extends AbstractValueElement
{
    /**
     * The paragraph that holds this part. The constructor also takes its section from it.
     */
    Paragraph paragraph;

    /**
     * Class Constructor
     *
     * @param newParagraph the Paragraph that holds this FieldPart
     * @param renderer the renderer of the report
     */
    FieldPart( Paragraph newParagraph, RendererBase renderer )
    {
        // 60 is this part's type code. newParagraph must not be null, because its section is read
        // here.
        super( 60, renderer, newParagraph.section );
        inParagraph = true;
        paragraph = newParagraph;
    }


    @Override
    public List<? extends ReportComponent> getSubComponents()
    {
        return null;
    }

    /**
     * Get the Paragraph that this FieldPart is inside of
     *
     * @return the Paragraph that this FieldPart is inside of
     */
    public Paragraph getParentParagraph()
    {
        return paragraph;
    }

    /**
     * Get the index for this FieldPart. If this object is not in a Paragraph,
     * -1 will be returned. Otherwise, the index of this FieldPart inside the
     * Paragraph is returned.
     *
     * @return the index of this FieldPart inside the Paragraph which holds
     * it
     *
     */
    @Override
    public int indexOf()
    {
        if( paragraph == null )
        {
            return -1;
        }
        if( paragraph.elements == null )
        {
            return -1;
        }
        // Compares by identity, so an equal but different part is not matched.
        for( int i = 0; i < paragraph.elements.length; i++ )
        {
            if( paragraph.elements[i] == this )
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String paramString()
    {
        // Throws NullPointerException if paragraph is null, even though indexOf allows that case.
        return super.paramString() + "\n@ index " + String.valueOf( indexOf() ) + " of " + paragraph.paramString();
    }

    @Override
    void writeXml( PrintWriter writer, int indent )
    {
        String ind = BaseUtils.getIndentString( indent );

        indent++;

        writer.print( ind + "<" + "Element" + XmlUtils.attribute( "type", getTypeAsString() ) + ">\n" );
        writeFontProperties( writer, indent );
        writeNumberFormat( writer, indent );
        if( field != null )
        {
            StringBuilder sb = new StringBuilder();
            XmlUtils.writeFieldReference( sb, indent, field, "field" );
            writer.print( sb );
        }

        writer.print( ind + "<" + "/" + "Element" + ">\n" );
    }

    @Override
    public void resetReferences()
    {
        super.resetReferences();
        // Unlike FieldElement, there is no null check: a null field reaches updateReferences.
        renderer.getFields().updateReferences( getField(), 2 );
    }

    @Override
    public NodeParser parseElement( XMLTag parentTag, String name, Attributes atts, Map<String, Object> data )
            throws FatalParserException
    {
        String value = "";

        XMLTag tag = XMLTag.getValueOf( name );
        switch( tag )
        {
            case Reference:
            {
                Field field = Fields.readField( atts, renderer );
                setField( field );
                // The value attribute is passed on to the base parser only when there is a parent
                // tag and the attribute is present.
                if( parentTag != null )
                {
                    value = atts.getValue( "value" );
                    if( value == null )
                    {
                        break;
                    }
                    switch( parentTag )
                    {
                        default:
                            super.parseElement( parentTag, name, atts, data );
                            break;
                    }
                }

                break;
            }
            default:
                return super.parseElement( parentTag, name, atts, data );
        }
        return null;
    }

    @Override
    public void parseEndElement( XMLTag parentTag, String name, Map<String, Object> data )
            throws FatalParserException
    {
        if( field == null )
        {
            field = new Fields.UnknownField();
        }
        super.parseEndElement( parentTag, name, data );
    }

    /**
     * Horizontal alignment belongs to the paragraph. Reads and writes go to it, so all parts of
     * one paragraph share one alignment.
     */
    @Override
    public int getHorAlign()
    {
        return paragraph.getHorAlign();
    }

    @Override
    public FormulaField getHorAlignFormula()
    {
        return paragraph.getHorAlignFormula();
    }

    @Override
    public void setHorAlign( int pHorAlign )
    {
        paragraph.setHorAlign( pHorAlign );
    }

    @Override
    public void setHorAlignFormula( FormulaField pHorAlignFormula )
    {
        paragraph.setHorAlignFormula( pHorAlignFormula );
    }
}
