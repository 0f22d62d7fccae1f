/*
 * Holds a text element as an array of paragraphs, plus glyph orientation, text rotation and their
 * formulas. Adding, inserting and removing paragraphs copies the array into a new one that is one
 * slot larger or smaller. Reference registration is kept in step by calling resetReferences and
 * setReferences on the text and on each paragraph. Horizontal alignment is not stored here; it is
 * pushed to the paragraphs and read back from them. saveXML2 writes the property blocks first,
 * then every paragraph in array order.
 */
package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Utility element with settings for horizontal alignment and subsequently a
 * sorted list of paragraphs.
 */
public class Text extends Element implements TextProperties, ReferenceHolder, HyperlinkProperties, BorderProperties {

    private static final long serialVersionUID = 3438603632305771133L;
    /**
     * Null until the first paragraph is inserted or removeAllParagraphs runs, so every reader
     * checks for null before using length; array order is the order in which paragraphs are saved
     * and listed.
     */
    Paragraph[] elements;

    /**
     * The defaults GLYPH_DEFAULT and 0 (ROTATE_0) are the values that
     * TextPropertiesUtils.printTextPropertiesXML2 leaves out of the XML.
     */
    private int                  glyphOrientation        = TextPropertiesConstants.GLYPH_DEFAULT;
    private int                  textRotation;
    private FormulaField          glyphOrientationFormula = null;
    private FormulaField          textRotationFormula     = null;

    /**
     * Type code 35 is the code that TotalPageException.write casts back to Text.
     */
    Text( RendererBase renderer, Section parentFactory ) {
        super( 35, renderer, parentFactory );
    }

    /**
     * Add a paragraph to the end.
     *
     * @return returns a Paragraph object to which you can add text and a
     *         Variable or Field element.
     */
    public Paragraph addParagraph() {
        // Passing the current count as the index makes insertParagraph append, because the second
        // arraycopy then copies zero elements.
        return insertParagraph( getParagraphCount() );
    }

    /**
     * Inserts a paragraph at a specific index.
     *
     * @param index indicates the location in the flow.
     * @return returns a Paragraph object to which you can add text and a
     *         Variable or Field element.
     */
    public Paragraph insertParagraph( int index ) {
        Paragraph paragraph = new Paragraph( this );
        paragraph.parentSection = parentSection;
        // Starts the new paragraph with an empty part array rather than null.
        paragraph.elements = new AbstractFontElement[0];
        // When there are no paragraphs yet, index is not used and the paragraph becomes the only
        // entry.
        if( elements == null || elements.length < 1 ) {
            elements = new Paragraph[1];
            elements[0] = paragraph;
        } else {
            // Example with 3 paragraphs and index 1: dummy has 4 slots, elements[0] goes to
            // dummy[0], elements[1..2] go to dummy[2..3], and the new paragraph fills dummy[1]; an
            // index above the count makes arraycopy throw.
            Paragraph[] dummy = new Paragraph[elements.length + 1];
            System.arraycopy( elements, 0, dummy, 0, index );
            System.arraycopy( elements, index, dummy, index + 1, dummy.length - index - 1 );
            dummy[index] = paragraph;
            elements = dummy;
        }
        return paragraph;
    }

    /**
     * Get a Paragraph
     *
     * @param index the index of the paragraph within the list of paragraphs
     * @return the Paragraph
     */
    public Paragraph getParagraph( int index ) {
        // No range check, so an index outside 0..count-1, or any index while elements is null,
        // fails in the array access.
        return elements[index];
    }

    public int getParagraphCount() {
        if( elements == null ) {
            return 0;
        }
        return elements.length;
    }

    /**
     * Removes a paragraph from the text.
     *
     * @param index the index of the paragraphs.
     */
    public void removeParagraph( int index ) {
        if( elements != null && elements.length > 0 ) {
            // Releases the paragraph's references before it is dropped from the array, so it no
            // longer stays registered.
            elements[index].resetReferences();
            Paragraph[] dummy = new Paragraph[elements.length - 1];
            System.arraycopy( elements, 0, dummy, 0, index );
            // Example with 3 paragraphs and index 1: dummy has 2 slots, elements[0] is kept and
            // elements[2] moves to dummy[1].
            System.arraycopy( elements, index + 1, dummy, index, dummy.length - index );
            elements = dummy;
            return;
        }

        // Reached only when there is nothing to remove; the count in the message is 0 for a null
        // array.
        throw new IndexOutOfBoundsException( "remove Paragraph with Index " + index + " from " + (elements == null ? 0 : elements.length) + "is impossible" );
    }

    /**
     * remove all Paragraphs from this text
     */
    public void removeAllParagraphs() {
        // Clears references of the text and all its paragraphs first, then re-registers with the
        // empty array, so only the text's own references are set again.
        resetReferences();
        elements = new Paragraph[0];
        setReferences();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void setPropertyFormulaNew( FormulaField field ) {
        // Property type 1009 and 1110 are the same codes that setTextRotationFormula and
        // setGlyphOrientationFormula pass to setPropertyFormulaType; every other type is handled
        // by Element.
        switch( field.propertyType ) {
            case 1009:
                setTextRotationFormula( field );
                break;
            case 1110:
                setGlyphOrientationFormula( field );
                break;
            default:
                super.setPropertyFormulaNew( field );
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferences() {
        super.setReferences();
        if( elements != null && elements.length > 0 ) {
            for( int i = 0; i < elements.length; i++ ) {
                elements[i].setReferences();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetReferences() {
        super.resetReferences();
        if( elements != null && elements.length > 0 ) {
            for( int i = 0; i < elements.length; i++ ) {
                elements[i].resetReferences();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getGlyphOrientation() {
        return glyphOrientation;
    }

    /**
     * {@inheritDoc}
     */
    public void setGlyphOrientation( int glyphOrientation ) {
        TextPropertiesUtils.checkGlyphOrientation( glyphOrientation );
        this.glyphOrientation = glyphOrientation;
    }

    /**
     * {@inheritDoc}
     */
    public void setGlyphOrientationFormula( FormulaField field ) {
        // The old formula's references are released before the new one is typed and stored, so
        // replacing a formula or setting null leaves nothing registered for the old one.
        FormulaField.resetOldFormulaReferences( glyphOrientationFormula );
        glyphOrientationFormula = setPropertyFormulaType( field, 1110, "glyph orientation" );
    }

    /**
     * {@inheritDoc}
     */
    public FormulaField getGlyphOrientationFormula() {
        return glyphOrientationFormula;
    }

    /*
     * @see com.inet.report.TextProperties#setTextRotation(int)
     */
    public void setTextRotation( int rotation ) {
        // Rejects anything but 0, 90, 180 or 270 with an IllegalArgumentException before the field
        // changes.
        TextPropertiesUtils.checkTextRotation( rotation );
        textRotation = rotation;
    }

    /*
     * @see com.inet.report.TextProperties#getTextRotation()
     */
    public int getTextRotation() {
        return textRotation;
    }

    /*
     * @see com.inet.report.TextProperties#getTextRotationFormula()
     */
    public FormulaField getTextRotationFormula() {
        return textRotationFormula;
    }

    /*
     * @see com.inet.report.TextProperties#setTextRotationFormula(com.inet.report.FormulaField)
     */
    public void setTextRotationFormula( FormulaField textRotationFormula ) {
        FormulaField.resetOldFormulaReferences( this.textRotationFormula );
        this.textRotationFormula = setPropertyFormulaType( textRotationFormula, 1009, "text rotation" );
    }

    /**
     * Set the horizontal alignment for all paragraphs in this text.
     *
     * @param alignment the alignment according {@link AlignmentProperties}
     * @see com.inet.report.AlignmentProperties#setHorAlign(int)
     */
    public void setHorAlign( int alignment ) {
        // Sets the same alignment on each paragraph; with no paragraphs the call has no effect and
        // nothing is stored.
        if( elements != null ) {
            for( int i = 0; i < elements.length; i++ ) {
                elements[i].setHorAlign( alignment );
            }
        }
    }

    /**
     * Get the horizontal alignment from all paragraphs in this text.
     *
     * @return the alignment according {@link AlignmentProperties}
     * @see com.inet.report.AlignmentProperties#getHorAlign
     */
    public int getHorAlign() {
        // Returns 0 both for no paragraphs and for paragraphs that disagree: alignments 2, 2, 2
        // give 2, while 2, 1 give 0.
        if( elements == null || elements.length == 0 ) {
            return 0;
        }
        int halign = elements[0].getHorAlign();
        for( int i = 1; i < elements.length; i++ ) {
            if( elements[i].getHorAlign() != halign ) {
                return 0;
            }
        }
        return halign;
    }

    @Override
    public NodeParser parseElement( XMLTag parent, String tag, Attributes map, Map<String, Object> help ) throws FatalParserException {
        // Property blocks shared with other elements go to Element; inside TextProperties only
        // PropertyFormula needs its own parser.
        if( parent != null ) {
            switch( parent ) {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    return super.parseElement( parent, tag, map, help );
                case TextProperties:
                    if( tag.equals( XMLTag.PropertyFormula.name() ) ) {
                        return super.parseElement( parent, tag, map, help );
                    } else {
                        // Any other tag is read as a single value attribute by
                        // TextPropertiesUtils; returning null means no child parser follows.
                        TextPropertiesUtils.readTextProperties( this, tag, map );
                    }
                    return null;
                default:
                    // nothing to do
                    break;
            }
        }
        // Outside the property blocks, only Element tags are handed on to the base class; every
        // other tag is ignored.
        if( XMLTag.getValueOf( tag ) == XMLTag.Element ) {
            return super.parseElement( parent, tag, map, help );
        }
        return null;
    }

    @Override
    public void parseText( String s, Map<String, Object> help ) {
    }

    @Override
    void saveXML2( PrintWriter xml, int spaces ) {
        String blanks = BaseUtils.getIndent( spaces );
        spaces++;
        // The count attribute holds the number of paragraphs, written as 0 while the array is
        // null.
        xml.print( blanks + "<" + "Element" + CoderXML.printParameter( "type", "Text" ) + CoderXML.printParameter( "count", elements == null ? CoderXML.printInteger( 0 ) : CoderXML.printInteger( elements.length ) )
                + printSizeAndPosition() + ">\n" );

        // spaces was already incremented, so the property blocks and paragraphs are indented one
        // level deeper than this element's own tag.
        printCommonPropertiesXML2( xml, spaces, Element.defaultAttributes );
        printBorderPropertiesXML2( xml, spaces, Element.defaultAttributes );
        printHyperlinkPropertiesXML2( xml, spaces );
        TextPropertiesUtils.printTextPropertiesXML2( this, xml, spaces );

        if( elements != null ) {
            for( int i = 0; i < elements.length; i++ ) {
                elements[i].saveXML2( xml, spaces );
            }
        }
        xml.print( blanks + "<" + "/" + "Element" + ">\n" );
    }

    /**
     * Normalize all paragraphs of this text.
     * 
     * @param removeAllUnneededReferences passed to the normalization of each paragraph
     */
    void normalize( boolean removeAllUnneededReferences ) {
        // The count is read once before the loop, so the loop assumes normalization does not add
        // or remove paragraphs.
        int size = getParagraphCount();
        for( int i = 0; i < size; i++ ) {
            getParagraph( i ).normalize( removeAllUnneededReferences );
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.Element#getSubComponents()
     */
    @Override
    public List<Paragraph> getSubComponents() {
        // Arrays.asList returns a fixed-size list backed by the array, so the list cannot grow or
        // shrink; a null array gives an empty list.
        return Arrays.asList( elements == null ? new Paragraph[0] : elements );
    }

}
