package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Text Boxes hold Paragraphs of Parts.
 */
@PublicApi
public class Text extends Element implements BorderProperties, HyperlinkProperties, ReferenceHolder, TextProperties {

    /** All Paragraphs of this text. */
    Paragraph[] paragraphs;

    /** Rotation of glyphs. default=0. */
    private int glyphOrientation = 0;

    /** Rotation of text. default=0. */
    private int textRotation = 0;

    /** Extension of glyphOrientation-field: formula-field for rotation of glyphs. */
    private FormulaField glyphOrientationFormula = null;

    /** Extension of textRotation-field: formula-field for rotation of text. */
    private FormulaField textRotationFormula = null;

    /**
     * Returns an empty Text Element without content.
     * @param renderer the report for the paragraph
     * @param containerSection the {@link Section} for which the paragraph is created
     */
    Text( AbstractReportEngine renderer, Section containerSection ) {
        super( 35, renderer, containerSection );
    }

    /**
     * Inserts a new Paragraph add the end of this Text.
     *
     * @return the paragraph
     */
    public Paragraph addParagraph() {
        // Appending means inserting at the current count, which is a valid position for
        // insertParagraph.
        return insertParagraph( getParagraphCount() );
    }

    /**
     * Inserts a new Paragraph at the specified position.
     *
     * @param pos the position to insert the Paragraph at
     * @return the paragraph
     */
    public Paragraph insertParagraph( int pos ) {
        Paragraph par = new Paragraph( this );
        // A new paragraph shares this text's xk, just as TextPart takes xk from its paragraph.
        par.xk = xk;
        // Parts start as an empty array rather than null.
        par.parts = new AbstractFontElement[0];

        // With no paragraphs, pos is ignored and the paragraph always lands at index 0. Otherwise
        // pos must be in 0..length; any other value makes arraycopy throw
        // IndexOutOfBoundsException. For example, with length 3 and pos 1, element 0 stays,
        // elements 1..2 move to 2..3, and the new paragraph goes in at 1.
        if( paragraphs == null || paragraphs.length < 1 ) {
            paragraphs = new Paragraph[1];
            paragraphs[0] = par;
        } else {
            Paragraph[] newPara = new Paragraph[paragraphs.length + 1];
            System.arraycopy( paragraphs, 0, newPara, 0, pos );
            System.arraycopy( paragraphs, pos, newPara, pos + 1, newPara.length - pos - 1 );
            newPara[pos] = par;
            paragraphs = newPara;
        }

        return par;
    }

    /**
     * Gets a Paragraph at the specified position.
     *
     * @param idx position from Paragraph
     * @return the <code>idx</code>-th Paragraph
     */
    public Paragraph getParagraph( int idx ) {
        // Throws NullPointerException while paragraphs is null, and IndexOutOfBoundsException for
        // an idx outside 0..count-1.
        return paragraphs[idx];
    }

    /**
     * Returns the number of Paragraphs in this Text.
     *
     * @return number of paragraphs
     */
    public int getParagraphCount() {
        return paragraphs == null ? 0 : paragraphs.length;
    }

    /**
     * Remove a Paragraph element.
     *
     * @param idx the paragraph index
     */
    public void removeParagraph( int idx ) {

        // idx must be in 0..length-1. For example, with length 3 and idx 1, element 0 is copied
        // and element 2 moves to index 1.
        if( paragraphs != null && paragraphs.length > 0 ) {
            // The removed paragraph releases its references before it is dropped.
            paragraphs[idx].resetReferences();
            Paragraph[] newPara = new Paragraph[paragraphs.length - 1];
            System.arraycopy( paragraphs, 0, newPara, 0, idx );
            System.arraycopy( paragraphs, idx + 1, newPara, idx, newPara.length - idx );
            paragraphs = newPara;
        } else {
            // Reached for any idx once no paragraphs remain.
            throw new IndexOutOfBoundsException( "remove Paragraph with Index " + idx + " from " + paragraphs.length
                + "is impossible" );
        }
    }

    /**
     * Removes all paragraphs.
     */
    public void removeAllParagraphs() {
        // The old paragraphs release their references first. setReferences then re-registers only
        // the text's own references, because the array is empty.
        resetReferences();
        this.paragraphs = new Paragraph[0];
        setReferences();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void applyFormula( FormulaField formula ) {
        // Text-specific items
        switch( formula.formulaType ) {
            // These type codes match the ones the setters pass to assignFormula; every other type
            // goes to Element.
            case 1009:
                setTextRotationFormula( formula );
                break;
            case 1110:
                setGlyphOrientationFormula( formula );
                break;
            // super-context items
            default:
                super.applyFormula( formula );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferences() {
        // The element's own references are set before those of its paragraphs; resetReferences
        // keeps the same order.
        super.setReferences();
        if( paragraphs != null && paragraphs.length > 0 ) {
            for( int i = 0; i < paragraphs.length; i++ ) {

                paragraphs[i].setReferences();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetReferences() {
        super.resetReferences();
        if( paragraphs != null && paragraphs.length > 0 ) {
            for( int i = 0; i < paragraphs.length; i++ ) {
                paragraphs[i].resetReferences();
            }
        }
    }

    /**
     * Gets the glyph orientation.
     *
     * @return the glyph orientation
     */
    @Override
    public int getGlyphOrientation() {
        return glyphOrientation;
    }

    /**
     * Sets the glyph orientation in the context of the text.
     *
     * @param glyphOrientation the new orientation
     */
    @Override
    public void setGlyphOrientation( int glyphOrientation ) {
        TextPropertiesHelper.checkGlyphOrientation( glyphOrientation );
        this.glyphOrientation = glyphOrientation;
    }

    /**
     * Sets the glyph orientation formula in the context of the text.
     *
     * @param glyphOrientationFormula The glyphOrientationFormula to set
     */
    @Override
    public void setGlyphOrientationFormula( FormulaField glyphOrientationFormula ) {
        // The previous formula is released before the new one is assigned.
        FormulaField.release( this.glyphOrientationFormula );
        this.glyphOrientationFormula = assignFormula( glyphOrientationFormula, 1110,
                                                     "glyph orientation" );
    }

    /**
     * Gets the glyphOrientationFormula.
     *
     * @return the glyphOrientationFormula
     */
    @Override
    public FormulaField getGlyphOrientationFormula() {
        return glyphOrientationFormula;
    }

    /**
     * Sets the rotation of this text.
     *
     * @param textRotation the rotation
     */
    @Override
    public void setTextRotation( int textRotation ) {
        TextPropertiesHelper.checkTextRotation( textRotation );
        this.textRotation = textRotation;
    }

    /**
     * Gets the text rotation.
     *
     * @return the rotation
     */
    @Override
    public int getTextRotation() {
        return textRotation;
    }

    /**
     * Gets the textRotationFormula.
     *
     * @return the textRotationFormula
     */
    @Override
    public FormulaField getTextRotationFormula() {
        return textRotationFormula;
    }

    /**
     * Sets a new FormulaField for TextRotation.
     *
     * @param formula the new FormulaField for TextRotation
     */
    @Override
    public void setTextRotationFormula( FormulaField formula ) {
        FormulaField.release( textRotationFormula );
        this.textRotationFormula = assignFormula( formula, 1009, "text rotation" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHorAlign( int horAlign ) {
        // Alignment is stored per paragraph, so a text without paragraphs ignores this call.
        if( paragraphs != null ) {
            for( int i = 0; i < paragraphs.length; i++ ) {
                paragraphs[i].setHorAlign( horAlign );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHorAlign() {
        // 0 is returned both when there are no paragraphs and when paragraphs disagree, so callers
        // cannot tell these cases apart.
        if( paragraphs == null || paragraphs.length == 0 ) {
            return 0;
        }
        final int horAlign = paragraphs[0].getHorAlign();
        for( int i = 1; i < paragraphs.length; i++ ) {

            if( paragraphs[i].getHorAlign() != horAlign ) {
                return 0;
            }
        }
        return horAlign;
    }

    @Override
    public NodeParser parseElement( XMLTag container, String tagName, Attributes attributes, Map<String, Object> resolveMap )
        throws FatalParserException {
        if( container != null ) {
            switch( container ) {
                case TextProperties:
                    // A PropertyFormula inside TextProperties goes to Element. Any other tag is
                    // read as a text property, and no nested parser is returned.
                    if( tagName.equals( XMLTag.PropertyFormula.name() ) ) {
                        return super.parseElement( container, tagName, attributes, resolveMap );
                    }
                    TextPropertiesHelper.parseAttribute( this, tagName, attributes );
                    return null;
                case BorderProperties:
                case HyperlinkProperties:
                case CommonProperties:
                    return super.parseElement( container, tagName, attributes, resolveMap );
                default:
                    break;
            }
        }
        // Outside the handled containers, only Element tags are delegated; all other tags are
        // ignored.
        XMLTag tag = XMLTag.getValueOf( tagName );
        if( tag == XMLTag.Element ) {
            return super.parseElement( container, tagName, attributes, resolveMap );
        }
        return null;
    }

    @Override
    public void parseText( String xml, Map<String, Object> resolveMap ) {
        // no text content
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeXml( PrintWriter pw, int level ) {
        String indent0 = BaseUtils.getIndent( level );
        // state indent
        int cpIndent = level + 1;

        // count is written as 0 when paragraphs is null.
        pw.print( indent0 + "<" + "Element" + XmlUtils.attribute( "type", "Text" ) + // Element Typ Text
            XmlUtils.attribute( "count", paragraphs == null ? XmlUtils.toStr( 0 ) : XmlUtils.toStr( paragraphs.length ) )
            + getTagAttributes() + ">\n" );
        // Property blocks are written before the paragraphs, in a fixed order: border, hyperlink,
        // common, text.
        writeBorderProperties( pw, cpIndent, Element.defaultFlags );
        writeHyperlinkProperties( pw, cpIndent, Element.defaultFlags );
        writeCommonProperties( pw, cpIndent );
        TextPropertiesHelper.writeTextProperties( this, pw, cpIndent );

        if( paragraphs != null ) {
            for( int i = 0; i < paragraphs.length; i++ ) {
                paragraphs[i].writeXml( pw, cpIndent );
            }
        }
        pw.print( indent0 + "<" + "/" + "Element" + ">\n" );
    }

    /**
     * Only internal use. Normalizes all paragraphs of this text.
     */
    void normalize( boolean restore ) {
        int paraCount = getParagraphCount();
        for( int p = 0; p < paraCount; p++ ) {
            Paragraph para = getParagraph( p );
            para.normalize( restore );
        }
    }

    @Override
    public List<Paragraph> getSubComponents() {
        // Returns a fixed-size view backed by the array, so adding or removing is unsupported; use
        // insertParagraph and removeParagraph instead.
        return Arrays.asList( paragraphs == null ? new Paragraph[0] : paragraphs );
    }
}
