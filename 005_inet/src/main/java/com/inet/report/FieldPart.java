package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * This is an element used internally by the engine. It is of type field, this means it has a field. It is only meant to group
 * information inside one element together, to allow different font, formatting, etc. It is always contained inside a Paragraph.
 */
@PublicApi
public class FieldPart extends AbstractValueElement
{
    /** parent paragraph of this FieldPart */
    Paragraph parentParagraph;

    /**
     * Constructor, initializes the superclass as a field part.
     * 
     * @param parent the paragraph that holds this element
     * @param engine the report engine
     */
    FieldPart( Paragraph parent, ReportContext2 engine )
    {
        // Type 60 marks a field part; its section is the owner section of the paragraph, so the
        // parent must not be null.
        super( 60, engine, parent.ownerSection );
        isPart = true;
        parentParagraph = parent;
    }

    /**
     * Gets the parent paragraph for this element.
     * 
     * @return the parent paragraph
     */
    public Paragraph getParentParagraph()
    {
        return parentParagraph;
    }

    /**
     * Returns a String of all parameters and their values for the FieldPart.
     * 
     * @return The parameter string for this field part.
     */
    @Override
    public String paramString()
    {
        return super.paramString() + "\n@ index " + indexOf() + " of " + parentParagraph.paramString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int indexOf()
    {
        // Returns -1 when there is no parent, the parent has no parts, or this part is not among
        // them; the match is by identity.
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

    /**
     * {@inheritDoc}
     */
    @Override
    void writeXml( PrintWriter ps, int childIndent )
    {
        String parentIndent = BaseUtils.getIndent( childIndent );
        childIndent++;
        ps.print( parentIndent + "<" + "Element" + XmlHelper.attribute( "type", getTypeAsString() ) + ">\n" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        writeBaseProperties( ps, childIndent );
        writeProperties( ps, childIndent );
        // A part writes only its field reference, never an inline field.
        if( valueField != null )
        {
            StringBuilder sbXML = new StringBuilder();
            XmlHelper.appendReference( sbXML, childIndent, valueField, "field" );
            ps.print( sbXML );
        }
        ps.print( parentIndent + "<" + '/' + "Element" + ">\n" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetReferences()
    {
        super.resetReferences();
        // Unlike FieldElement there is no null check, so the field is registered even when it is
        // missing.
        context.getFields().registerField( getField(), 2 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( ReportElementType group, String name, Attributes attributes,
                                    Map<String, Object> parserMap ) throws FatalParserException
    {

        String value = "";

        ReportElementType childElementType = ReportElementType.fromName( name );
        switch( childElementType )
        {
            case Reference:
                setField( Fields.readReference( attributes, context ) );
                // The reference is always set as the field; the group is only forwarded to the
                // superclass when a group is given and the attribute "value" is present.
                if( group == null )
                {
                    return null;
                }
                value = attributes.getValue( "value" );
                if( value == null )
                {
                    return null;
                }
                switch( group )
                {
                    default:
                        super.parseElement( group, name, attributes, parserMap );
                        break;
                }
                return null;
            default:
                return super.parseElement( group, name, attributes, parserMap );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement( ReportElementType group, String name, Map<String, Object> parserMap ) throws FatalParserException
    {
        // Like FieldElement, an element without a field gets a placeholder after parsing.
        if( valueField == null )
        {
            valueField = new Fields.PlaceholderField();
        }
        super.parseEndElement( group, name, parserMap );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHorAlign()
    {
        // Horizontal alignment belongs to the parent paragraph: reading or setting it here reads
        // or changes it for every part in that paragraph.
        return parentParagraph.getHorAlign();
    }

    /**
     * {@inheritDoc}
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
    public void setHorAlign( int value )
    {
        parentParagraph.setHorAlign( value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHorAlignFormula( FormulaField newFormula )
    {
        parentParagraph.setHorAlignFormula( newFormula );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends ReportComponent> getSubComponents()
    {
        return null;
    }
}
