package com.inet.report;

import com.inet.report.layout.FontContext;
import com.inet.report.list.IntPropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.renderer.FontPropertiesUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Paragraph is used to store a attributes and content of an paragraph element. The paragraph
 * owns multiple parts (content), every part has the own attributes. Every paragraph
 * knows about it "text" object and about all it content parts.
 */
public class Paragraph extends Element implements ParagraphProperties {

    private static final long serialVersionUID = -294020151505130077L;

    // elements which are forming this paragraph
    AbstractFontElement[] elements;
    // owner Text
    Text parent;
    // Lines to show. During formating the lines will be added, all lines will
    // be added before the text is show at screen/printer.
    private ArrayList lines = null;

    /**
     * Creates a new paragraph with default values.
     * 
     * @param parent parent text element
     */
    Paragraph( Text parent ) {
        super( 58, parent.renderer );
        this.parent = parent;
    }

    /**
     * Returns parent text element for this paragraph.
     * 
     * @return parent Text element
     */
    public Text getText() {
        return parent;
    }

    // attributes
    private int leftIndent;

    private int firstLineIndent;

    private int rightIndent;

    private int lineSpacingAbsolute = LINE_SPACING_RELATIVE;

    private double lineSpacingRelative = 1.0;

    private FormulaField firstLineIndentFormula;

    private FormulaField leftIndentFormula;

    private FormulaField lineSpacingAbsoluteFormula;

    private FormulaField lineSpacingRelativeFormula;

    private FormulaField rightIndentFormula;

    private static final IntPropertyMap defaultParagraphAttributes = new IntPropertyMap();

    static {
        defaultParagraphAttributes.put( 1003, new Integer( 0 ) );
    }

    /**
     * Adds a new content (text part) at the end of this element list.
     * 
     * @param text initial text
     * @return TextPart new added text part element
     */
    public TextPart addTextPart( String text ) {
        return insertTextPart( getPartCount(), text );
    }

    /**
     * Inserts a new text part into this paragraph object at the given index.
     * 
     * @param index - index used to determine position for new added element
     * @param text initial text
     * @return AbstractFontElement new created and added text
     */
    public TextPart insertTextPart( int index, String text ) {
        // The new part is linked to this paragraph and to its renderer before it goes in; a null
        // text is stored as the empty string, so a part's text is never null when it is made here.
        TextPart tp = new TextPart( this, renderer );
        if( text == null ) {
            text = "";
        }
        tp.text = text;

        insert( index, tp );
        return tp;
    }

    /**
     * Adds the field to the end of the paragraph.
     * 
     * @param field a new field for this part
     * @return FieldPart field part element object
     */
    public FieldPart addFieldPart( Field field ) {
        return insertFieldPart( getPartCount(), field );
    }

    /**
     * Inserts the field as the index position of the paragraph.
     * 
     * @param index - position used to place field object
     * @param field a new field for this part
     * @return FieldPart field part element object
     */
    public FieldPart insertFieldPart( int index, Field field ) {
        FieldPart fp = new FieldPart( this, renderer );
        fp.setField( field );
        // A field part makes its content dynamic. The owning Text is flagged as well, because the
        // paragraph only holds part of that text's content.
        dyn = true;
        parent.dyn = true;

        insert( index, fp );

        // Listeners learn that the field is now used here. The refresh runs after the insert, so
        // they see the part already in place.
        Fields.initiateRefreshEvent( renderer, field, 2 );

        return fp;
    }

    /**
     * The array is always replaced and never grown in place, so a reference taken earlier by
     * getSubComponents still shows the old parts. A valid index runs from 0 to the part count;
     * with 3 parts, index 3 appends. When the array is null or empty the index is ignored and the
     * part becomes the only element.
     */
    private final void insert( int index, AbstractFontElement tp ) {
        if( elements == null || elements.length < 1 ) {
            elements = new AbstractFontElement[]{ tp };
            return;
        }

        AbstractFontElement[] fn = new AbstractFontElement[elements.length + 1];

        // Two copies leave one free slot at index. With parts [A,B,C] and index 1 the result is
        // [A,tp,B,C].
        System.arraycopy( elements, 0, fn, 0, index );
        System.arraycopy( elements, index, fn, index + 1, elements.length - index );
        fn[index] = tp;
        elements = fn;
    }

    /**
     * Gets the part element with the given index.
     * 
     * @param index a zero based index (counter)
     * @return AbstractFontElement part of the element
     */
    public Element getPart( int index ) {
        return elements[index];
    }

    /**
     * Returns current count of paragraph content elements.
     * 
     * @return int count of parts
     */
    public int getPartCount() {
        if( elements == null ) {
            return 0;
        }
        return elements.length;
    }

    /**
     * Removes the part of the element.
     * 
     * @param index position index of the selected element object
     */
    public void removePart( int index ) {
        // A null array, a negative index or one past the end all raise IndexOutOfBoundsException
        // with the index as its message.
        if( elements == null || index < 0 || index >= elements.length ) {
            throw new IndexOutOfBoundsException( String.valueOf( index ) );
        }
        Element removedElement = elements[index];
        // A field part drops its references before it leaves the array, while it can still reach
        // its paragraph and section.
        if( removedElement instanceof FieldPart ) {
            ((FieldPart)removedElement).resetReferences();
        }

        AbstractFontElement[] fn = new AbstractFontElement[elements.length - 1];

        System.arraycopy( elements, 0, fn, 0, index );
        // With [A,B,C,D] and index 1 the second copy moves C and D down by one, giving [A,C,D].
        System.arraycopy( elements, index + 1, fn, index, fn.length - index );

        elements = fn;

        // The refresh comes last, so listeners no longer see the field among the parts.
        if( removedElement instanceof FieldPart ) {
            Fields.initiateRefreshEvent( renderer, ((FieldPart)removedElement).getField(), 2 );
        }
    }

    /**
     * Moves a number of parts of this paragraph to another Paragraph. The attributes of those
     * parts are adjusted to reflect that change.
     * 
     * @param from index to start with
     * @param to paragraph object to move the parts at
     * @param index position inside of new paragraph to put the parts a
     * @param count number of parts to move, nothing is moved if 0
     * @throws IndexOutOfBoundsException if from or count is out of range
     * @throws IllegalArgumentException if the paragraphs come from different engines
     */
    public void moveParts( int from, Paragraph to, int index, int count ) throws IndexOutOfBoundsException,
                    IllegalArgumentException {
        // Moving from the end position moves nothing, so it returns before any check. This early
        // test reads elements.length, so a null array fails here before the bounds check below.
        if( count == 0 || from == elements.length ) {
            return;
        }

        // Parts cannot leave their renderer. This check comes before any array is changed, so a
        // refused move leaves both paragraphs as they were.
        if( renderer != to.renderer ) {
            throw new IllegalArgumentException( "Paragraphs come from different Engines." );
        }

        if( elements == null || from < 0 || from > elements.length ) {
            throw new IndexOutOfBoundsException( String.valueOf( from ) );
        }

        if( ((from + count) > elements.length) || count < 0 ) {
            throw new IndexOutOfBoundsException( "length: " + count );
        }

        AbstractFontElement[] efrom;
        int tol;
        // A move inside the same paragraph rotates the range in place. The array length stays the
        // same and the parts keep their parent links. An index inside the moved range, or just
        // after it, means the parts are already there, so nothing happens.
        if( to == this ) {
            tol = 0;
            if( index >= from && (from + count) >= index ) {
                return;
            }
            efrom = new AbstractFontElement[count];
            System.arraycopy( elements, from, efrom, 0, count );

            // With [A,B,C,D,E], from 1, count 2 and index 4, C and D are left unchanged, E slides
            // to 1, and B,C land at 2, giving [A,E,B,C,D]. The index is a slot of the original
            // array, and the range ends at index - count.
            if( index > from ) {
                // shift element to insert towards the insertion point i.e. to
                // smaller indices
                System.arraycopy( elements, from + count, elements, from, index - from - count );

                // put saved elements to insert at the gap created by shifting
                // to smaller indices
                System.arraycopy( efrom, 0, elements, index - count, count );
            }
            else {
                // shift element to insert towards the insertion point i.e. to
                // greater indices
                System.arraycopy( elements, index, elements, index + count, from - index );

                // put saved elements to insert at the gap created by shifting
                // to greater indices
                System.arraycopy( efrom, 0, elements, index, count );
            }
            return;
        }
        // Both arrays are built in full before either is stored, so a copy that fails on a bad
        // index leaves both paragraphs unchanged.
        tol = to.elements != null ? to.elements.length : 0;

        AbstractFontElement[] efromn = new AbstractFontElement[elements.length - count];
        AbstractFontElement[] eton = new AbstractFontElement[tol + count];

        System.arraycopy( elements, 0, efromn, 0, from );
        System.arraycopy( elements, from + count, efromn, from, efromn.length - from );

        // The moved parts go into the target at index, and the old target parts fill in around
        // them. An index past the target's length raises an exception from arraycopy.
        System.arraycopy( elements, from, eton, index, count );

        if( tol > 0 ) {
            System.arraycopy( to.elements, 0, eton, 0, index );
            System.arraycopy( to.elements, index, eton, index + count, tol - index );
        }

        // Membership in the owning Text is read before the arrays are swapped. Field references
        // are then switched only when a part crosses between an attached and an unattached
        // paragraph.
        boolean toIns = (to.indexOf() >= 0);
        boolean fromIns = (indexOf() >= 0);

        elements = efromn;
        to.elements = eton;

        // Only the moved parts are visited; the target's own parts already belong to it. Any part
        // that is not a TextPart is cast to FieldPart.
        for( int i = index; i < index + count; i++ ) {
            AbstractFontElement ele = eton[i];
            if( ele instanceof TextPart ) {
                TextPart tp = (TextPart)ele;
                tp.parentParagraph = to;
                tp.parentSection = to.parentSection;
            }
            else {
                FieldPart fieldPart = (FieldPart)ele;
                fieldPart.parentParagraph = to;
                fieldPart.parentSection = to.parentSection;
                if( !fromIns && toIns ) {
                    fieldPart.setReferences();
                }
                if( fromIns && !toIns ) {
                    fieldPart.resetReferences();
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public String paramString() {
        return super.paramString() + "\n@ index " + String.valueOf( indexOf() ) + " of " + parent.paramString();
    }

    /**
     * Gets the position of this paragraph in the text.
     * 
     * @return the position as zero index
     */
    @Override
    public int indexOf() {
        // The result is -1 whenever the paragraph is not in its text. moveParts uses this to
        // decide whether field references should be kept.
        if( parent == null ) { // text object wasn't initialized
            return -1;
        }
        if( parent.elements == null ) { // text doesn't contain anything
            return -1;
        }

        for( int i = 0; i < parent.elements.length; i++ ) {
            // Identity is compared, not equals, so an equal paragraph elsewhere in the text never
            // matches.
            if( parent.elements[i] == this ) { // compare only addresses to be
                // sure
                return i; // found
            }
        }
        return -1;
    }

    // -- print/xml

    @Override
    void saveXML2( PrintWriter pw, int tabCount ) {
        String tab = BaseUtils.getIndent( tabCount );
        tabCount++;
        // The count attribute holds the number of parts, or 0 when there are none. Each part is
        // then written as a nested Element.
        pw.print( tab + "<" + "Element" + CoderXML.printParameter( "type", getTypeAsString() )
                        + CoderXML.printParameter( "count", elements == null ? CoderXML.printInteger( 0 )
                                        : CoderXML.printInteger( elements.length ) ) + ">\n" );

        printCommonPropertiesXML2( pw, tabCount, defaultAttributes );
        printStringPropertiesXML2( pw, tabCount );
        if( text != null ) { // is there text here?
            pw.print( tab + CoderXML.printTextData( text ) + "\n" );
        }

        if( elements != null ) {
            for( int i = 0; i < elements.length; i++ ) {
                if( elements[i] instanceof TextPart ) {
                    ((TextPart)elements[i]).saveXML2( pw, tabCount );
                }
                else if( elements[i] instanceof FieldPart ) {
                    ((FieldPart)elements[i]).saveXML2( pw, tabCount );
                }
            }
        }
        pw.print( tab + "<" + "/" + "Element" + ">\n" );
    }

    @Override
    void printStringPropertiesImplXML2( StringBuilder sb, int tabCount ) {
        ParagraphPropertiesUtils.printParagraphPropertiesXML2( this, sb, tabCount );
    }

    @Override
    public void setReferences() {
        super.setReferences();
        if( elements != null && elements.length > 0 ) {
            for( int partIx = 0; partIx < elements.length; partIx++ ) {
                elements[partIx].setReferences();
            }
        }
    }

    @Override
    public void resetReferences() {
        super.resetReferences();
        if( elements != null && elements.length > 0 ) {
            for( int partIx = 0; partIx < elements.length; partIx++ ) {
                elements[partIx].resetReferences();
            }
        }
    }

    /*
     * ********************************************************* Pagination stuff
     * *********************************************************
     */

    /**
     * Sets the cache lines for formating needs. This is a internal method used by the
     * rendering.
     * 
     * @param cacheLines paragraph lines list to cache
     */
    void setCacheLines( ArrayList cacheLines ) {
        this.lines = cacheLines;
    }

    /**
     * Return the cache lines for this element (paragraph). This is a internal method
     * used by the rendering.
     * 
     * @return ArrayList chache list for this paragraph element
     */
    final ArrayList getCacheLines() {
        return lines;
    }

    /**
     * Gets the firstLineIndent.
     * 
     * @return the firstLineIndent
     */
    @Override
    public int getFirstLineIndent() {
        return firstLineIndent;
    }

    /**
     * Sets the firstLineIndent.
     * 
     * @param firstLineIndent the firstLineIndent to set
     */
    @Override
    public void setFirstLineIndent( int firstLineIndent ) {
        ParagraphPropertiesUtils.checkFirstLineIndent( firstLineIndent );
        this.firstLineIndent = firstLineIndent;
    }

    /**
     * Gets the leftIndent.
     * 
     * @return the leftIndent
     */
    @Override
    public int getLeftIndent() {
        return leftIndent;
    }

    /**
     * Sets the leftIndent.
     * 
     * @param leftIndent the leftIndent to set
     */
    @Override
    public void setLeftIndent( int leftIndent ) {
        ParagraphPropertiesUtils.checkLeftIndent( leftIndent );
        this.leftIndent = leftIndent;
    }

    /**
     * Gets the rightIndent.
     * 
     * @return the rightIndent
     */
    @Override
    public int getRightIndent() {
        return rightIndent;
    }

    /**
     * Sets the rightIndent.
     * 
     * @param rightIndent the rightIndent to set
     */
    @Override
    public void setRightIndent( int rightIndent ) {
        ParagraphPropertiesUtils.checkRightIndent( rightIndent );
        this.rightIndent = rightIndent;
    }

    /**
     * Sets lineSpacingAbsolute, invalidates lineSpacingRelative.
     * 
     * @param lineSpacingAbsolute pixel based line spacing or LINE_SPACING_RELATIVE
     * @see #LINE_SPACING_RELATIVE
     */
    @Override
    public void setLineSpacingAbsolute( int lineSpacingAbsolute ) {
        // Both modes live in two fields. An absolute value marks the relative field with the
        // LINE_SPACING_ABSOLUTE sentinel, and the sentinel value itself switches back to relative
        // at 1.0.
        ParagraphPropertiesUtils.checkLineSpacingAbsoluteIndent( lineSpacingAbsolute );
        this.lineSpacingAbsolute = lineSpacingAbsolute;
        if( lineSpacingAbsolute == LINE_SPACING_RELATIVE ) {
            lineSpacingRelative = 1;
        }
        else {
            lineSpacingRelative = LINE_SPACING_ABSOLUTE;
        }
    }

    /**
     * Gets the lineSpacingAbsolute.
     * 
     * @return the lineSpacingAbsolute
     */
    @Override
    public int getLineSpacingAbsolute() {
        return lineSpacingAbsolute;
    }

    /**
     * Sets lineSpacingRelative, invalidates lineSpacingAbsolute.
     * 
     * @param lineSpacingRelative multiplier to be used with the LINE_SPACING_RELATIVE
     *            constant
     * @see #LINE_SPACING_ABSOLUTE
     */
    @Override
    public void setLineSpacingRelative( double lineSpacingRelative ) {
        ParagraphPropertiesUtils.checkLineSpacingRelativeIndent( lineSpacingRelative );
        // Passing the absolute sentinel as the relative value resets it to 1.0. The absolute field
        // is always set to the relative marker, so a relative value can never stand beside an
        // absolute one.
        if( Math.abs( lineSpacingRelative - LINE_SPACING_ABSOLUTE ) < 0.001 ) {
            this.lineSpacingRelative = 1;
        }
        else {
            this.lineSpacingRelative = lineSpacingRelative;
        }
        lineSpacingAbsolute = LINE_SPACING_RELATIVE;
    }

    /**
     * Gets the lineSpacingRelative.
     * 
     * @return the lineSpacingRelative
     */
    @Override
    public double getLineSpacingRelative() {
        return lineSpacingRelative;
    }

    /**
     * Normalizes this Paragraph. This will replace all {@link PromptField}s with
     * {@link TextPart}s containing the value of that prompt. Adjacent {@link TextPart}s
     * with equal font properties are merged and empty {@link TextPart}s are removed.
     * <P>
     * Normalized Reports cannot be reverted back to their original state.
     * 
     * @param includePromptfields when true then all PromptFields are also checked
     */
    public void normalize( boolean includePromptfields ) {
        if( includePromptfields ) {
            replacePromptFieldsWithValues();
        }
        int position = 0;
        // The count is read again on every pass, because parts are removed while the loop runs.
        // Position does not advance after a removal or a merge, so a merged part is compared again
        // with its new neighbour; a run of three equal-font parts becomes one.
        while( position < getPartCount() ) {
            Element part = getPart( position );
            int partType = part.getType();
            if( partType == 59 ) {
                String partText = ((TextPart)part).getText();
                // The sole remaining part is kept even when it is empty, so a paragraph never ends
                // up with zero parts through this method.
                if( getPartCount() > 1 && (partText == null || partText.equals( "" )) ) {
                    removePart( position );
                    continue;
                }
                if( position < getPartCount() - 1 && getPart( position + 1 ).getType() == 59 ) {
                    TextPart part1 = (TextPart)part;
                    TextPart part2 = (TextPart)getPart( position + 1 );
                    if( FontPropertiesUtils.equals( part1, part2 ) ) {
                        if( part2.getText() != null ) {
                            part1.setText( part1.getText() + part2.getText() );
                            removePart( position + 1 );
                            continue;
                        }
                    }
                }
            }
            position++;
        }
    }

    private void replacePromptFieldsWithValues() {
        // Each prompt field part is swapped for a text part at the same position, so the part
        // count stays the same and the loop index stays valid.
        for( int position = 0; position < getPartCount(); position++ ) {
            Element part = getPart( position );
            int partType = part.getType();
            if( partType == 60 ) {
                FieldPart fp = ((FieldPart)part);
                Field field = fp.getField();
                if( field instanceof PromptField ) {
                    String value = fp.formatElement( renderer, ((PromptField)field).getValue() );
                    removePart( position );
                    TextPart tp = insertTextPart( position, value );
                    // A font context is copied as a whole. Without one, each font property and its
                    // formula is copied one by one, so the text looks the same as the field did.
                    FontContext fc = fp.getFontContext();
                    if( fc != null ) {
                        tp.setFontContext( fc );
                    }
                    else {
                        tp.setBold( fp.isBold() );
                        tp.setFontColor( fp.getFontColor() );
                        tp.setFontColorFormula( fp.getFontColorFormula() );
                        tp.setFontName( fp.getFontName() );
                        tp.setFontNameFormula( fp.getFontNameFormula() );
                        tp.setFontSizeFormula( fp.getFontSizeFormula() );
                        tp.setFontSizeTwips( fp.getFontSizeTwips() );
                        tp.setFontStyle( fp.getFontStyle() );
                        tp.setFontStyleFormula( fp.getFontStyleFormula() );
                        tp.setItalic( fp.isItalic() );
                        tp.setStrikeout( fp.isStrikeout() );
                        tp.setStrikeoutFormula( fp.getStrikeoutFormula() );
                        tp.setUnderline( fp.isUnderline() );
                        tp.setUnderlineFormula( fp.getUnderlineFormula() );
                    }
                }
            }
        }
    }

    @Override
    void readStringProps( int ident, String val ) {
        switch( ident ) {
            // These setters run their validity checks, so a negative left or right indent from
            // stored data raises an exception here. The XML2 reader instead skips such values.
            case 1062: // first line indent
                setFirstLineIndent( Integer.parseInt( val ) );
                break;
            case 1063: // left indent
                setLeftIndent( Integer.parseInt( val ) );
                break;
            case 1064: // right indent
                setRightIndent( Integer.parseInt( val ) );
                break;
            case 121212: // line spacing relative
                setLineSpacingRelative( Double.parseDouble( val ) );
                break;
            case 121213: // line spacing absolute
                setLineSpacingAbsolute( Integer.parseInt( val ) );
                break;
            default:
                break;
        }
        // The base class also sees every ident, including the ones handled here.
        super.readStringProps( ident, val );
    }

    @Override
    void setPropertyFormulaNew( FormulaField ff ) {
        switch( ff.propertyType ) {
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
                super.setPropertyFormulaNew( ff );
                break;
        }
    }

    @Override
    public FormulaField getFirstLineIndentFormula() {
        return firstLineIndentFormula;
    }

    @Override
    public FormulaField getLeftIndentFormula() {
        return leftIndentFormula;
    }

    @Override
    public FormulaField getLineSpacingAbsoluteFormula() {
        return lineSpacingAbsoluteFormula;
    }

    @Override
    public FormulaField getLineSpacingRelativeFormula() {
        return lineSpacingRelativeFormula;
    }

    @Override
    public FormulaField getRightIndentFormula() {
        return rightIndentFormula;
    }

    @Override
    public void setFirstLineIndentFormula( FormulaField firstLineIndentFormula ) {
        this.firstLineIndentFormula = firstLineIndentFormula;
    }

    @Override
    public void setLeftIndentFormula( FormulaField leftIndentFormula ) {
        this.leftIndentFormula = leftIndentFormula;
    }

    @Override
    public void setLineSpacingAbsoluteFormula( FormulaField lineSpacingAbsoluteFormula ) {
        this.lineSpacingAbsoluteFormula = lineSpacingAbsoluteFormula;
    }

    @Override
    public void setLineSpacingRelativeFormula( FormulaField lineSpacingRelativeFormula ) {
        this.lineSpacingRelativeFormula = lineSpacingRelativeFormula;
    }

    @Override
    public void setRightIndentFormula( FormulaField rightIndentFormula ) {
        this.rightIndentFormula = rightIndentFormula;
    }

    @Override
    public void parseText( String text, Map<String, Object> parserParameters ) {
        // Do nothing. Just fulfill the contract.
    }

    @Override
    public NodeParser parseElement( XMLTag mainTag, String tagName, Attributes attr,
                                    Map<String, Object> parserParameters ) throws FatalParserException {
        // Common, border and hyperlink blocks go to the base parser. String properties are read
        // directly and have no child parser, so null is returned.
        if( mainTag != null ) {
            switch( mainTag ) {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    return super.parseElement( mainTag, tagName, attr, parserParameters );
                case StringProperties:
                    ParagraphPropertiesUtils.readStringPropsXML2( this, tagName, attr.getValue( "value" ) );
                    return null;
                default:
                    break;
            }
        }
        if( tagName.equals( "Element" ) ) {
            String type = attr.getValue( "type" );
            if( type != null ) {
                if( type.equals( "TextPart" ) ) {
                    TextPart text = new TextPart( this, renderer );
                    text.setText( "" );
                    // Each parsed part is appended, so parts come back in the order they were
                    // saved.
                    insert( getPartCount(), text );
                    return text;
                }
                else if( type.equals( "FieldPart" ) ) {
                    FieldPart field = new FieldPart( this, renderer );
                    field.initProperties();
                    insert( getPartCount(), field );
                    return field;
                }
            }
        }
        return null;
    }

    @Override
    public List<? extends ReportComponent> getSubComponents() {
        // The list is backed by the current array. A null array gives an empty list, and a
        // later insert or remove replaces the array instead of changing this list.
        if( elements == null ) {
            return new ArrayList<AbstractFontElement>();
        }
        return Arrays.asList( elements );
    }
}
