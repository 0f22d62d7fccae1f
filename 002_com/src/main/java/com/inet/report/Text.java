package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * The textelements contains text which can be positionated and formatted. The textelements supports embedded multiple paragraphs and each paragraph can have
 * different formattings.
 * 
 */
public class Text extends Element implements BorderProperties, HyperlinkProperties, ReferenceHolder, TextProperties
{

    private int glyphOrientation = 0;

    private int textRotation;

    private FormulaField glyphOrientationFormula = null;

    private FormulaField textRotationFormula = null;

    /**
     * Null and an empty array both mean no paragraphs, and getParagraphCount returns 0 for either.
     */
    Paragraph[] paragraphs;

    Text( ReportContext context, Section section )
    {
        super( 35, context, section );
    }

    /**
     * Add another Paragraph at the End.
     * 
     * @return Another Paragraph object
     */
    public Paragraph addParagraph()
    {
        return insertParagraph( getParagraphCount() );
    }

    /**
     * Insert a Paragraph. The pos can be between 0 and paragraphs.length
     * 
     * @param pos
     *            the insert Pos index
     * @return The Paragraph
     */
    public Paragraph insertParagraph( int pos )
    {
        Paragraph paragraph = new Paragraph( this );
        // A new paragraph shares this element's engine and starts with an empty, non-null parts
        // array.
        paragraph.engine = engine;

        paragraph.parts = new AbstractFontElement[0];

        // When there are no paragraphs, pos is ignored and the paragraph becomes index 0.
        // Otherwise pos must be between 0 and length, or arraycopy throws. For example, with 2
        // paragraphs and pos 1, the old [0] stays, the old [1] moves to index 2, and the new one
        // is at index 1.
        if( paragraphs == null || paragraphs.length < 1 )
        {
            paragraphs = new Paragraph[1];
            paragraphs[0] = paragraph;
        }
        else
        {
            Paragraph[] newParagraphs = new Paragraph[paragraphs.length + 1];

            System.arraycopy( paragraphs, 0, newParagraphs, 0, pos );

            System.arraycopy( paragraphs, pos, newParagraphs, pos + 1, newParagraphs.length - pos - 1 );

            newParagraphs[pos] = paragraph;
            this.paragraphs = newParagraphs;
        }

        return paragraph;
    }

    /**
     * Get a Paragraph of the Text
     * 
     * @param idx
     *            the Index
     * @return the Paragraph
     */
    public Paragraph getParagraph( int idx )
    {
        return paragraphs[idx];
    }

    /**
     * get the Paragraphs
     * 
     * @return the Paragraph Count
     */
    public int getParagraphCount()
    {
        return paragraphs == null ? 0 : paragraphs.length;
    }

    /**
     * Removes an Paragraph at the Position posIndex of this Text from the Field.
     * 
     * @param posIndex
     *            the Position of the Paragraph inside the Container
     */
    public void removeParagraph( int posIndex )
    {
        // Any posIndex throws when the list is empty. An out-of-range posIndex throws on the array
        // access before anything is changed. For example, with 3 paragraphs and posIndex 1,
        // indices 0 and 2 are kept.
        if( paragraphs == null || paragraphs.length <= 0 )
        {
            throw new IndexOutOfBoundsException( "remove Paragraph with Index " + posIndex + " from " + getParagraphCount() + "is impossible" );
        }

        // reset the references of the Paragraph
        paragraphs[posIndex].resetReferences();
        // prepare the new Container
        Paragraph[] newPara = new Paragraph[paragraphs.length - 1];
        // copy the LowerPart
        System.arraycopy( paragraphs, 0, newPara, 0, posIndex );
        // copy the Upper Part
        System.arraycopy( paragraphs, posIndex + 1, newPara, posIndex, newPara.length - posIndex );
        // replace the Container
        paragraphs = newPara;
    }

    /**
     * Removes every Paragroaph Objects
     */
    public void removeAllParagraphs()
    {
        // Removes the Paragraft Objects
        resetReferences();
        // prepare the new Container
        paragraphs = new Paragraph[0];
        // set the references again
        setReferences();
    }

    /**
     * Dispatches a formula to the matching rotation property or to the super class.
     */
    @Override
    void applyFormula( FormulaField formula )
    {
        // These ids must match the ids passed to bindFormula in the two rotation setters.
        switch( formula.propertyId )
        {
            case 1009:
                setTextRotationFormula( formula );
                break;
            case 1110:
                setGlyphOrientationFormula( formula );
                break;
            default:
                super.applyFormula( formula );
                break;
        }
    }

    /**
     * Search if there are any Formualinstances linked to this Element. If there are some set the link of the Formula.
     */
    @Override
    public void setReferences()
    {
        // The element's own formula references are set first, then those of each paragraph.
        super.setReferences();
        if( paragraphs != null )
        {
            if( paragraphs.length > 0 )
            {
                for( int i = 0; i < paragraphs.length; i++ )
                {
                    paragraphs[i].setReferences();
                }
            }
        }
    }

    /**
     * Reset the references of the aligned Formulafields and of every inherited Paragraph
     */
    @Override
    public void resetReferences()
    {
        // This resets the element's own references and then those of each paragraph, mirroring
        // setReferences.
        super.resetReferences();
        if( paragraphs != null )
        {
            if( paragraphs.length > 0 )
            {
                for( int i = 0; i < paragraphs.length; i++ )
                {
                    paragraphs[i].resetReferences();
                }
            }
        }
    }

    /**
     * @return The Degree Value of the Glyph orientation from the above {@link #setGlyphOrientation} Methode.
     */
    @Override
    public int getGlyphOrientation()
    {
        return glyphOrientation;
    }

    /**
     * Set the angle value of the glyph orientation. You can set it also with formula fields setGlyphOrientationFormula().
     * 
     * @param angleValue
     *            the angle value
     */
    @Override
    public void setGlyphOrientation( int angleValue )
    {
        // Validation runs before the assignment, so a rejected angle leaves the previous value in
        // place.
        ElementFormatter.checkGlyphOrientation( angleValue );
        glyphOrientation = angleValue;
    }

    /**
     * Set the Formula which will controll the Rotation value
     * 
     * @param formula
     *            the Formulafield which will controll the rotation value
     * @see #setGlyphOrientation(int)
     */
    @Override
    public void setGlyphOrientationFormula( FormulaField formula )
    {
        // The formula being replaced is passed to refreshFormula before the new one is bound under
        // id 1110.
        FormulaField.refreshFormula( glyphOrientationFormula );
        glyphOrientationFormula = bindFormula( formula, 1110, "glyph orientation" );
    }

    /**
     * Gets the rotation forumla field of the object
     * 
     * @return The FormulaObject which has the Definition for the rotation
     * @see #setGlyphOrientationFormula(FormulaField)
     */
    @Override
    public FormulaField getGlyphOrientationFormula()
    {
        return glyphOrientationFormula;
    }

    /**
     * Set the rotation of the text.
     * 
     * @param degree
     *            the degrees of the rotation
     */
    @Override
    public void setTextRotation( int degree )
    {
        // Validation runs before the assignment, so a rejected degree leaves the previous rotation
        // in place.
        ElementFormatter.checkTextRotation( degree );
        textRotation = degree;
    }

    /**
     * @return The Degree Value of the text rotation from the above {@link #setTextRotation} Method.
     */
    @Override
    public int getTextRotation()
    {
        return textRotation;
    }

    /**
     * Gets the rotation forumla field of the object
     * 
     * @return The FormulaObject which has the Definition for the rotation
     * @see #setTextRotationFormula(FormulaField)
     */
    @Override
    public FormulaField getTextRotationFormula()
    {
        return textRotationFormula;
    }

    /**
     * Set the Formula which will controll the Rotation value
     * 
     * @param formula
     *            the Formulafield which will controll the rotation value
     * @see #setTextRotation(int)
     */
    @Override
    public void setTextRotationFormula( FormulaField formula )
    {
        // The formula being replaced is passed to refreshFormula before the new one is bound under
        // id 1009.
        FormulaField.refreshFormula( textRotationFormula );
        textRotationFormula = bindFormula( formula, 1009, "text rotation" );
    }

    /**
     * Set the horizontal alignment.
     * 
     * @param align
     *            May be one of HorAlign.LEFT, HorAlign.CENTER or HorAlign.RIGHT
     */
    @Override
    public void setHorAlign( int align )
    {
        // Text stores no alignment of its own. With no paragraphs this call has no effect, and
        // getHorAlign then returns 0.
        if( paragraphs != null )
        {
            for( int i = 0; i < paragraphs.length; i++ )
            {
                paragraphs[i].setHorAlign( align );
            }
        }
    }

    /**
     * Get the horizontal alignment. If all paragraphs have the same alignment it is given otherwise default alignment.
     * 
     * @return the alignment or default if no alignment or the paragaphs have different one
     */
    @Override
    public int getHorAlign()
    {
        // This returns 0 when there are no paragraphs or when any paragraph differs from the
        // first.
        if( paragraphs != null && paragraphs.length != 0 )
        {
            int align = paragraphs[0].getHorAlign();
            for( int i = 1; i < paragraphs.length; i++ )
            {
                if( paragraphs[i].getHorAlign() != align )
                {
                    return 0;
                }
            }
            return align;
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( XMLTag parentTag, String elementName, Attributes attrs, Map<String, Object> attributes ) throws FatalParserException
    {
        // Common, border and hyperlink children are handled by the superclass. TextProperties
        // children are read here, except PropertyFormula.
        if( parentTag != null )
        {
            switch( parentTag )
            {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    return super.parseElement( parentTag, elementName, attrs, attributes );
                default:
                    break;
            }
            switch( parentTag )
            {
                case TextProperties:
                    {
                        if( elementName.equals( XMLTag.PropertyFormula.name() ) )
                        {
                            return super.parseElement( parentTag, elementName, attrs, attributes );
                        }
                        ElementFormatter.parseTextProperty( this, elementName, attrs );
                        return null;
                    }
                default:
                    break;
            }
        }
        // Outside the known property groups, only Element children are passed on, and everything
        // else is ignored.
        XMLTag xmlTag = XMLTag.getValueOf( elementName );
        if( xmlTag == XMLTag.Element )
        {
            return super.parseElement( parentTag, elementName, attrs, attributes );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText( String text, Map<String, Object> attributes )
    {
    }

    /**
     * Writes this element with its properties and paragraphs as XML.
     */
    @Override
    void writeXml( PrintWriter os, int indent )
    {
        String indentString = BaseUtils.indent( indent );
        indent++;
        String ownTag = "Element";
        // The count attribute is the number of paragraphs, written as 0 when the array is null.
        os.print( indentString + "<" + ownTag + XmlWriter.attribute( "type", "Text" ) + XmlWriter.attribute( "count", paragraphs == null ? XmlWriter.format( 0 ) : XmlWriter.format( paragraphs.length ) ) + getAttributesString() + ">\n" );
        writeCommonProperties( os, indent, Element.DEFAULT_MODE );
        writeBorderProperties( os, indent, Element.DEFAULT_MODE );
        writeHyperlinkProperties( os, indent );
        ElementFormatter.writeTextProperties( this, os, indent );
        // Paragraphs are written after all property blocks, in index order.
        if( paragraphs != null )
        {
            for( int i = 0; i < paragraphs.length; i++ )
            {
                paragraphs[i].writeXml( os, indent );
            }
        }
        os.print( indentString + "<" + "/" + ownTag + ">\n" );
    }

    /**
     * Normalizes all paragraphs of this text.
     * 
     * @param minimalBounds
     *            the minimal Bounds of this Element
     */
    void normalize( boolean minimalBounds )
    {
        // The count is read once, so the paragraph array must not change during normalization.
        int count = getParagraphCount();
        for( int i = 0; i < count; i++ )
        {
            getParagraph( i ).normalize( minimalBounds );
        }
    }

}
