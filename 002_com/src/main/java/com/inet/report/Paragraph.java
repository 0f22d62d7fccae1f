package com.inet.report;

import com.inet.report.layout.TextAttributes;
import com.inet.report.list.IntBooleanMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.Attributes;

public class Paragraph extends Element implements ParagraphProperties {

    AbstractFontElement[] parts;

    Text parentText;

    private ArrayList partList = null;

    private int leftIndent;

    private int firstLineIndent;

    private int rightIndent;

    /**
     * Integer.MIN_VALUE means no absolute line spacing is set, so lineSpacingRelative applies,
     * with 1.0 as its default.
     */
    private int lineSpacingAbsolute = Integer.MIN_VALUE;

    private double lineSpacingRelative = 1.0;

    private FormulaField firstLineIndentFormula;

    private FormulaField leftIndentFormula;

    private FormulaField lineSpacingAbsoluteFormula;

    private FormulaField lineSpacingRelativeFormula;

    private FormulaField rightIndentFormula;

    Paragraph ( final Text text ) {
        super( 58, text.engine );
        this.parentText = text;
    }

    /**
     * Returns the text this paragraph belongs to.
     *
     *
     * @return   text header object of this paragraph.
     */
    public Text getText () {
        return this.parentText;
    }

    private final static IntBooleanMap defaults = new IntBooleanMap();

    static {
        defaults.put( 1003, //
                      new Integer( 0 ) );
    }

    /**
     * Appends a new text part to this paragraph.
     * @param text text for the new text part.
     * @return the new added text part.
     */
    public TextPart addTextPart ( final String text ) {
        return insertTextPart( getPartCount(), text );
    }

    /**
     * Adds a new text part to the paragraph.
     *
     * @param pos index where to add the new TextPart
     * @param text text to be assigned to the new TextPart
     * @return the new TextPart
     */
    public TextPart insertTextPart ( final int pos, String text ) {
        final TextPart part = new TextPart( this, engine );
        // A null text is stored as an empty string, so text parts created here never hold null.
        if( text == null ) {
            text = "";
        }
        part.text = text;
        insertElement( pos, part );
        return part;
    }

    /**
     * Appends a new field part to this paragraph.
     * @param field field object for the new field part.
     * @return the new added field part.
     */
    public FieldPart addFieldPart ( final Field field ) {
        return insertFieldPart( getPartCount(), field );
    }

    /**
     * Adds a new field part to the paragraph.
     *
     * @param pos index where to add the new field part
     * @param field field for the new field part
     * @return the new field part
     */
    public FieldPart insertFieldPart ( final int pos, final Field field ) {
        final FieldPart part = new FieldPart( this, engine );
        part.setField( field );
        // Inserting a field marks both this paragraph and its parent text as containing fields.
        // removePart never clears these flags.
        containsFields = true;
        parentText.containsFields = true;
        insertElement( pos, part );
        Fields.update( engine, field, 2 );
        return part;
    }

    /**
     * Inserts the element to the paragraph.
     *
     * @param pos index where to add the element
     * @param part element to be added
     */
    private final void insertElement ( final int pos, final AbstractFontElement part ) {
        // The array grows by exactly one per insert, so getPartCount() always equals the number of
        // parts. pos runs from 0 to the current count; for example, [A,B,C] with pos 1 becomes
        // [A,X,B,C]. On an empty paragraph pos is ignored and the part lands at index 0.
        if( parts == null || parts.length < 1 ) {
            parts = new AbstractFontElement[1];
            parts[0] = part;
        } else {
            final AbstractFontElement[] newParts = new AbstractFontElement[parts.length + 1];
            System.arraycopy( parts, 0, newParts, 0, pos );
            System.arraycopy( parts, pos, newParts, pos + 1, parts.length - pos );
            newParts[pos] = part;
            parts = newParts;
        }
    }

    /**
     * Returns the content part object.
     *
     * @param   partindex index of the part to return beginning at 0.
     *
     * @return   content part object for the specified index.
     *
     * @exception IndexOutOfBoundsException       if partindex is less than zero or
     *         greater or equal to <code>getPartCount()</code>.
     */
    public Element getPart ( final int partindex ) {
        return parts[partindex];
    }

    /**
     * Returns the count of the contained parts of this paragraph.
     *
     *
     * @return   count of the containing parts.
     */
    public int getPartCount () {
        return parts == null ? 0 : parts.length;
    }

    /**
     * Removes the content part at the specified position from this paragraph.
     * Shifts any subsequent parts to the left (subtracts one from their
     * indices).
     *
     *
     * @param partindex index of the part to remove.
     *
     * @exception IndexOutOfBoundsException if partindex is less than zero or
     *         greater or equal to <code>getPartCount()</code>.
     */
    public void removePart ( final int partindex ) {
        if( parts == null || partindex < 0 || partindex >= parts.length ) {
            throw new IndexOutOfBoundsException( String.valueOf( partindex ) );
        }
        // The references of a removed field part are reset before it leaves the array.
        // Fields.update runs only after the array no longer holds the part.
        final AbstractFontElement ele = parts[partindex];
        if( ele instanceof FieldPart ) {
            ( (FieldPart)ele ).resetReferences();
        }
        final AbstractFontElement[] newParts = new AbstractFontElement[parts.length - 1];
        System.arraycopy( parts, 0, newParts, 0, partindex );
        System.arraycopy( parts, partindex + 1, newParts, partindex, newParts.length - partindex );
        parts = newParts;
        if( ele instanceof FieldPart ) {
            Fields.update( engine, ( (FieldPart)ele ).getField(), 2 );
        }
    }

    /**
     * Moves the contained parts to another paragraph.
     * The new paragraph can be the same paragraph of course.
     * Performs an arraycopy to copy all array element references.
     *
     * @param sourceOffset offset of the parts to move
     * @param targetParagraph target paragraph
     * @param targetOffset offset of the target content
     * @param length number of the parts to be moved
     * @exception IndexOutOfBoundsException if sourceOffset is less than zero or
     *         greater than <code>getPartCount()</code> or
     *         if targetOffset is less than zero or
     *         greater than <code>targetParagraph.getPartCount()</code>.
     * @exception IllegalArgumentException if the engine of the target paragraph is not the same as the engine of this paragraph
     */
    public void moveParts ( final int sourceOffset, final Paragraph targetParagraph, final int targetOffset,
                            final int length ) throws IndexOutOfBoundsException, IllegalArgumentException {
        // A length of zero returns before the engine and offset checks, so no exception is raised
        // in that case.
        if( length == 0 || sourceOffset == parts.length ) {
            // nothing to do
            return;
        }
        if( engine != targetParagraph.engine ) {
            throw new IllegalArgumentException( "Paragraphs come from different Engines." );
        }
        if( parts == null || sourceOffset < 0 || sourceOffset > parts.length ) {
            throw new IndexOutOfBoundsException( String.valueOf( sourceOffset ) );
        }
        if( sourceOffset + length > parts.length || length < 0 ) {
            throw new IndexOutOfBoundsException( "length: " + length );
        }
        // check special case if it is the same paragraph
        if( targetParagraph == this ) {
            // Within one paragraph, targetOffset is an index into the array as it was before the
            // move. A target inside the moved block, or at either end of it, leaves the order
            // unchanged. For example, sourceOffset 2, length 3 and targetOffset 4 does nothing.
            if( targetOffset >= sourceOffset && sourceOffset + length >= targetOffset ) {
                // nothing to do
                return;
            }
            final AbstractFontElement[] changedPart = new AbstractFontElement[length];
            System.arraycopy( parts, sourceOffset, changedPart, 0, length );
            if( targetOffset > sourceOffset ) {
                // Moving forward, the parts between the block and the target shift left, and the
                // block ends just before the part that was at targetOffset. For example,
                // [a,b,c,d,e,f,g] with source 1, length 2 and target 5 gives [a,d,e,b,c,f,g].
                System.arraycopy( parts, sourceOffset + length, parts, sourceOffset, targetOffset - sourceOffset - length );
                System.arraycopy( changedPart, 0, parts, targetOffset - length, length );
            } else {
                // Moving back, the parts from targetOffset up to the block shift right by length.
                // For example, [a,b,c,d,e] with source 3, length 2 and target 1 gives [a,d,e,b,c].
                System.arraycopy( parts, targetOffset, parts, targetOffset + length, sourceOffset - targetOffset );
                System.arraycopy( changedPart, 0, parts, targetOffset, length );
            }
            return;
        }
        // Between two paragraphs, both arrays are rebuilt. targetOffset must lie in 0..target part
        // count, or arraycopy throws IndexOutOfBoundsException. Nothing is assigned until all
        // copies have succeeded, so a bad targetOffset leaves both paragraphs unchanged.
        final int numContentParts = targetParagraph.parts != null ? targetParagraph.parts.length : 0;
        // create new parts
        final AbstractFontElement[] newSourceParts = new AbstractFontElement[parts.length - length];
        final AbstractFontElement[] newTargetParts = new AbstractFontElement[numContentParts + length];
        // fill new parts
        System.arraycopy( parts, 0, newSourceParts, 0, sourceOffset );
        System.arraycopy( parts, sourceOffset + length, newSourceParts, sourceOffset, newSourceParts.length
                                                                                      - sourceOffset );
        System.arraycopy( parts, sourceOffset, newTargetParts, targetOffset, length );
        if( numContentParts > 0 ) {
            System.arraycopy( targetParagraph.parts, 0, newTargetParts, 0, targetOffset );
            System.arraycopy( targetParagraph.parts, targetOffset, newTargetParts, targetOffset + length,
                              numContentParts - targetOffset );
        }
        // Both memberships are taken before the arrays are replaced. References are set when the
        // target paragraph sits in its text and this one does not, and they are reset in the
        // reverse case.
        final boolean oldInText = targetParagraph.indexOf() >= 0;
        final boolean newInText = indexOf() >= 0;
        parts = newSourceParts;
        targetParagraph.parts = newTargetParts;
        // Every moved part gets the target as paragraph and owner; the parts the target already
        // held belong to it. Any part that is not a TextPart is cast to FieldPart.
        for( int i = targetOffset; i < targetOffset + length; i++ ) {
            final AbstractFontElement ele = targetParagraph.parts[i];
            if( ele instanceof TextPart ) {
                final TextPart tp = (TextPart)ele;
                tp.paragraph = targetParagraph;
                tp.owner = targetParagraph.owner;
            } else {
                final FieldPart fp = (FieldPart)ele;
                fp.paragraph = targetParagraph;
                fp.owner = targetParagraph.owner;
                if( newInText == false && oldInText == true ) {
                    fp.setReferences();
                }
                if( newInText == true && oldInText == false ) {
                    fp.resetReferences();
                }
            }
        }

    }

    /**
     * Returns a parameter string identifying this paragraph for debugging purposes.
     *
     * @return a string containing the parameters defining this paragraph.
     */
    @Override
    public String paramString () {
        return super.paramString() + "\n@ index " + String.valueOf( indexOf() ) + " of "
               + parentText.paramString();
    }

    /**
     * The paragraph index in the parent text element.
     *
     * @return the paragraph index or -1 if unknown.
     */
    @Override
    public int indexOf () {
        // The paragraph is found by identity in the parent's array. The result is -1 when the
        // paragraph has no parent text or the text holds no paragraphs, and moveParts relies on
        // that.
        if( parentText == null ) {
            return -1;
        }
        if( parentText.paragraphs == null ) {
            return -1;
        }
        final Paragraph[] paragraphs = parentText.paragraphs;
        for( int i = 0; i < paragraphs.length; i++ ) {
            if( paragraphs[i] == this ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * writes the content to a stream.
     *
     * @param out the Writes to for the writing
     * @param level the level of indention
     */
    @Override
    void writeXml ( final PrintWriter out, int level ) {
        String pad1 = BaseUtils.indent( level );
        level++;
        // count holds the number of parts, or 0 when there are none. Only TextPart and FieldPart
        // parts are written.
        final String s = "<Element" + Xml.attribute( "type", getTypeAsString() )
                         + Xml.attribute( "count", parts == null ? Xml.intText( 0 ) : Xml
                                 .intText( parts.length ) ) + ">\n";
        out.print( pad1 + s );
        writeProperties( out, level, Element.PROPERTY_DEFAULTS );
        writeFormulas( out, level );
        if( text != null ) {
            out.print( pad1 + Xml.escape( text ) + "\n" );
        }
        if( parts != null ) {
            for( int i = 0; i < parts.length; i++ ) {
                if( parts[i] instanceof TextPart ) {
                    ( (TextPart)parts[i] ).writeXml( out, level );
                } else if( parts[i] instanceof FieldPart ) {
                    ( (FieldPart)parts[i] ).writeXml( out, level );
                }
            }
        }
        out.print( pad1 + "</Element>\n" );
    }

    /**
     * append the Paragraph to an String, with information for debugging the model.
     * no api call, only internal usage
     *
     * @param buffer     the String where we append
     * @param level the level in model
     */
    @Override
    void appendDebugString ( final StringBuilder buffer, final int level ) {
        ParagraphHelper.appendDebugString( this, buffer, level );
    }

    /**
     * sets the references of this element and of all its parts
     */
    @Override
    public void setReferences () {
        // Setting or resetting references here does the same for each part, so the parts follow
        // the paragraph.
        super.setReferences();
        if( parts != null && parts.length > 0 ) {
            for( int i = 0; i < parts.length; i++ ) {
                parts[i].setReferences();
            }
        }
    }

    /**
     * make sure that no Path in our Formula fields has an link to this element
     */
    @Override
    public void resetReferences () {
        super.resetReferences();
        if( parts != null && parts.length > 0 ) {
            for( int i = 0; i < parts.length; i++ ) {
                parts[i].resetReferences();
            }
        }
    }

    void setPartList ( final ArrayList partList ) {
        this.partList = partList;
    }

    final ArrayList getPartList () {
        return partList;
    }

    // ParagraphProperty interface implementation

    @Override
    public int getFirstLineIndent () {
        return firstLineIndent;
    }

    @Override
    public void setFirstLineIndent ( final int firstLineIndent ) {
        ParagraphHelper.validateFirstLineIndent( firstLineIndent );
        this.firstLineIndent = firstLineIndent;
    }

    @Override
    public int getLeftIndent () {
        return leftIndent;
    }

    @Override
    public void setLeftIndent ( final int leftIndent ) {
        ParagraphHelper.validateLeftIndent( leftIndent );
        this.leftIndent = leftIndent;
    }

    @Override
    public int getRightIndent () {
        return rightIndent;
    }

    @Override
    public void setRightIndent ( final int rightIndent ) {
        ParagraphHelper.validateRightIndent( rightIndent );
        this.rightIndent = rightIndent;
    }

    @Override
    public void setLineSpacingAbsolute ( final int lineSpacingAbsolute ) {
        ParagraphHelper.validateLineSpacingAbsolute( lineSpacingAbsolute );
        this.lineSpacingAbsolute = lineSpacingAbsolute;
        // Absolute and relative spacing exclude each other. An absolute value marks the relative
        // one as -Double.MAX_VALUE, and Integer.MIN_VALUE restores a relative spacing of 1.0.
        if( lineSpacingAbsolute == Integer.MIN_VALUE ) {
            lineSpacingRelative = 1.0;
        } else {
            lineSpacingRelative = -Double.MAX_VALUE;
        }
    }

    @Override
    public int getLineSpacingAbsolute () {
        return lineSpacingAbsolute;
    }

    @Override
    public void setLineSpacingRelative ( final double lineSpacingRelative ) {
        ParagraphHelper.validateLineSpacingRelative( lineSpacingRelative );
        // A value within 0.001 of the -Double.MAX_VALUE marker is read as 1.0. Any relative
        // setting clears the absolute one.
        if( Math.abs( lineSpacingRelative - -Double.MAX_VALUE ) < 0.001 ) {
            this.lineSpacingRelative = 1.0;
        } else {
            this.lineSpacingRelative = lineSpacingRelative;
        }
        this.lineSpacingAbsolute = Integer.MIN_VALUE;
    }

    @Override
    public double getLineSpacingRelative () {
        return lineSpacingRelative;
    }

    /**
     * Normalizes a paragraph.
     * This method will do the following:<ol>
     * <li> This method will remove empty textparts if the paragraph has more than one part.
     * <li> If two sequent textparts have same font, they will be merged to one part.
     * <li> If resolvePrompts is set, prompt field parts will be converted to static text parts
     * </ol>
     *
     * @param resolvePrompts resolves prompts if set true.
     */
    public void normalize ( final boolean resolvePrompts ) {
        if( resolvePrompts ) {
            convertPromptFields();
        }
        int i = 0;
        // i only advances when nothing was removed, so after a removal or merge the same index is
        // checked again. This lets a run of three mergeable text parts collapse into one.
        while( i < getPartCount() ) {
            if( getPart( i ).getType() == 59 ) {
                final String text = ( (TextPart)getPart( i ) ).getText();
                // Parts of type 59 are treated as TextPart. An empty one is removed only while the
                // paragraph has more than one part, so at least one part always remains.
                if( getPartCount() > 1 && ( text == null || text.equals( "" ) ) ) {
                    removePart( i );
                } else if( i < getPartCount() - 1 && getPart( i + 1 ).getType() == 59 ) {
                    final TextPart part1 = (TextPart)getPart( i );
                    final TextPart part2 = (TextPart)getPart( i + 1 );
                    // Two parts merge only when FontStyles reports the same font and the second
                    // part has non-null text. The merged text keeps the formatting of the first
                    // part.
                    if( com.inet.report.renderer.FontStyles.isSameFont( part1, part2 ) && part2.getText() != null ) {
                        part1.setText( part1.getText() + part2.getText() );
                        removePart( i + 1 );
                    } else {
                        i++;
                    }
                } else {
                    i++;
                }
            } else {
                i++;
            }
        }
    }

    private void convertPromptFields () {
        // Parts of type 60 are treated as FieldPart. A prompt field part is replaced at the same
        // index by a text part holding its formatted current value, which keeps the loop index
        // valid. Font info is copied whole when present; otherwise each font setting and formula
        // is copied one by one.
        for( int i = 0; i < getPartCount(); i++ ) {
            if( getPart( i ).getType() == 60 ) {
                final FieldPart part = (FieldPart)getPart( i );
                final Field field = part.getField();
                if( field instanceof PromptField ) {
                    final String text = part.formatValue( engine, ( (PromptField)field ).getValue() );
                    removePart( i );
                    final TextPart tp = insertTextPart( i, text );
                    final TextAttributes info = part.getFontInfo();
                    if( info != null ) {
                        tp.applyFontInfo( info );
                    } else {
                        // apply field formatting to TextPart
                        tp.setBold( part.isBold() );
                        tp.setFontColor( part.getFontColor() );
                        tp.setFontColorFormula( part.getFontColorFormula() );
                        tp.setFontName( part.getFontName() );
                        tp.setFontNameFormula( part.getFontNameFormula() );
                        tp.setFontSizeFormula( part.getFontSizeFormula() );
                        tp.setFontSizeTwips( part.getFontSizeTwips() );
                        tp.setFontStyle( part.getFontStyle() );
                        tp.setFontStyleFormula( part.getFontStyleFormula() );
                        tp.setItalic( part.isItalic() );
                        tp.setStrikeout( part.isStrikeout() );
                        tp.setStrikeoutFormula( part.getStrikeoutFormula() );
                        tp.setUnderline( part.isUnderline() );
                        tp.setUnderlineFormula( part.getUnderlineFormula() );
                    }
                }
            }
        }
    }

    @Override
    void applyProperty ( final int propertyType, final String propertyValue ) {
        // Paragraph-specific values are applied here, but every property type, handled or not, is
        // also passed to the superclass. Malformed numbers throw NumberFormatException during
        // parsing.
        switch( propertyType ) {
            case 1062: // first line indent
                setFirstLineIndent( Integer.parseInt( propertyValue ) );
                break;
            case 1063: // left indent
                setLeftIndent( Integer.parseInt( propertyValue ) );
                break;
            case 1064: // right indent
                setRightIndent( Integer.parseInt( propertyValue ) );
                break;
            case 121212: // relative line spacing
                setLineSpacingRelative( Double.parseDouble( propertyValue ) );
                break;
            case 121213: // absolute line spacing
                setLineSpacingAbsolute( Integer.parseInt( propertyValue ) );
                break;
        }
        super.applyProperty( propertyType, propertyValue );
    }

    @Override
    void applyFormulaField ( final FormulaField ff ) {
        // Only the paragraph formulas are stored here; every other property token goes to the
        // superclass.
        switch( ff.propertyToken ) {
            case 1062:
                setFirstLineIndentFormula( ff );
                break;
            case 1063:
                setLeftIndentFormula( ff );
                break;
            case 1064:
                setRightIndentFormula( ff );
                break;
            case 121212:
                setLineSpacingRelativeFormula( ff );
                break;
            case 121213:
                setLineSpacingAbsoluteFormula( ff );
                break;
            default:
                super.applyFormulaField( ff );
                break;
        }
    }

    @Override
    public FormulaField getFirstLineIndentFormula () {
        return firstLineIndentFormula;
    }

    @Override
    public FormulaField getLeftIndentFormula () {
        return leftIndentFormula;
    }

    @Override
    public FormulaField getLineSpacingAbsoluteFormula () {
        return lineSpacingAbsoluteFormula;
    }

    @Override
    public FormulaField getLineSpacingRelativeFormula () {
        return lineSpacingRelativeFormula;
    }

    @Override
    public FormulaField getRightIndentFormula () {
        return rightIndentFormula;
    }

    @Override
    public void setFirstLineIndentFormula ( final FormulaField firstLineIndentFormula ) {
        this.firstLineIndentFormula = firstLineIndentFormula;
    }

    @Override
    public void setLeftIndentFormula ( final FormulaField leftIndentFormula ) {
        this.leftIndentFormula = leftIndentFormula;
    }

    @Override
    public void setLineSpacingAbsoluteFormula ( final FormulaField lineSpacingAbsoluteFormula ) {
        this.lineSpacingAbsoluteFormula = lineSpacingAbsoluteFormula;
    }

    @Override
    public void setLineSpacingRelativeFormula ( final FormulaField lineSpacingRelativeFormula ) {
        this.lineSpacingRelativeFormula = lineSpacingRelativeFormula;
    }

    @Override
    public void setRightIndentFormula ( final FormulaField rightIndentFormula ) {
        this.rightIndentFormula = rightIndentFormula;
    }

    @Override
    public NodeParser parseElement ( final XMLTag tag, final String localName, final Attributes attributes,
                                     final Map<String, Object> context ) throws FatalParserException {
        if( tag != null ) {
            switch( tag ) {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    return super.parseElement( tag, localName, attributes, context );
                case StringProperties:
                    // String properties are applied directly and need no child parser.
                    ParagraphHelper.applyStringProperty( this, localName, attributes.getValue( "value" ) );
                    return null;
                default:
                    break;
            }
        }

        // Nested part elements are appended in document order. A text part starts with empty text
        // and a field part with its defaults. Unknown types return null and get no child parser.
        if( localName.equals( "Element" ) ) {
            final String type = attributes.getValue( "type" );
            if( type != null ) {
                if( type.equals( "TextPart" ) ) {
                    final TextPart tp = new TextPart( this, engine );
                    tp.setText( "" );
                    insertElement( getPartCount(), tp );
                    return tp;
                }
                if( type.equals( "FieldPart" ) ) {
                    final FieldPart pp = new FieldPart( this, engine );
                    pp.setDefaults(); // initialize
                    insertElement( getPartCount(), pp );
                    return pp;
                }
            }
        }
        return null;
    }

    @Override
    public void parseText ( final String value, final Map<String, Object> context ) {
    }

}
