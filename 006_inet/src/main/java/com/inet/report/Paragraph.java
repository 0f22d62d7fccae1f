package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.font.layout.TextStyle;
import com.inet.report.list.FieldValueMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.renderer.ElementFontProps;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * The container for elements inside an {@link Element}.
 *
 */
@PublicApi
public class Paragraph extends Element implements ParagraphProperties
{
  /**
   * Assigned and read only through setPendingList and getPendingList; it stays null until set.
   */
  private ArrayList pendingList = null;

  /**
   * The layout information of the paragraph.
   */
  private int leftIndent;

  private int firstLineIndent;

  private int rightIndent;

  /**
   * Integer.MIN_VALUE means no absolute line spacing is set, so the relative factor is in use. The
   * two spacing setters keep exactly one of the pair active.
   */
  private int lineSpacingAbsolute = Integer.MIN_VALUE;

  /**
   * The default factor 1 goes with the unset absolute value above.
   */
  private double lineSpacingRelative = 1;

  private FormulaField firstLineIndentFormula;

  private FormulaField leftIndentFormula;

  private FormulaField lineSpacingAbsoluteFormula;

  private FormulaField lineSpacingRelativeFormula;

  private FormulaField rightIndentFormula;

  /**
   * The array of child elements.
   */
  AbstractFontElement[] parts;

  /**
   * The text that has this paragraph.
   */
  Text parentText;

  /**
   * A paragraph is created for its Text and shares that text's report engine, so parts created
   * here use the same engine.
   */
  Paragraph( Text parent )
  {
    super( 58, parent.reportEngine );
    parentText = parent;
  }

  /**
   * Returns the parent Text.
   *
   * @return Text
   */
  public Text getText()
  {
    return parentText;
  }

  private final static FieldValueMap defaultValues;

  static
  {
    defaultValues = new FieldValueMap();
    defaultValues.put( 1003, new Integer( 0 ) );
  }

  /**
   * Appends a {@link TextPart} to the paragraph.
   *
   * @param newText the new text of the text part
   * @return the new {@link TextPart}
   */
  public TextPart addTextPart( String newText )
  {
    // Appending is inserting at the current part count, which is 0 while no parts exist.
    return insertTextPart( getPartCount(), newText );
  }

  /**
   * Inserts a text part at the given position.
   *
   * @param pos the position of the new text part
   * @param newtext the text for the new text part
   * @return the newly created {@link TextPart} object
   */
  public TextPart insertTextPart( int pos, String newtext )
  {
    TextPart part = new TextPart( this, reportEngine );
    // Null text is stored as an empty string, so a part created here never holds null content.
    if( newtext == null )
    {
      newtext = "";
    }
    part.textContent = newtext;
    insertElement( pos, part );
    //
    return part;
  }

  /**
   * Appends a field part to the paragraph.
   *
   * @param newField the field for the new field part
   * @return the newly created {@link FieldPart}
   */
  public FieldPart addFieldPart( Field newField )
  {
    return insertFieldPart( getPartCount(), newField );
  }

  /**
   * Inserts a field part to the paragraph.
   *
   * @param pos the new position of the field part
   * @param newfield the field for the new field part
   * @return the newly created {@link FieldPart}
   */
  public FieldPart insertFieldPart( int pos, Field newfield )
  {
    // The field is bound before the part enters the array. Both this paragraph and its parent text
    // are flagged as containing fields.
    FieldPart part = new FieldPart( this, reportEngine );
    part.setField( newfield );
    //
    containsFields = true;
    parentText.containsFields = true;
    //
    insertElement( pos, part );
    //
    Fields.updateUsage( reportEngine, newfield, 2 );
    return part;
  }

  /**
   * Inserts a {@link AbstractFontElement} at the given position.
   *
   * @param index the position where the new part is added.
   * @param element the element
   */
  final private void insertElement( int index, AbstractFontElement element )
  {
    // With existing parts, index must lie in 0..length or System.arraycopy throws. With no parts,
    // the index is ignored and the element becomes the only part. Example: [A, B] with index 1
    // gives [A, X, B].
    if( parts != null && parts.length >= 1 )
    {
      AbstractFontElement[] new_parts = new AbstractFontElement[parts.length + 1];
      System.arraycopy( parts, 0, new_parts, 0, index ); // fill before
      System.arraycopy( parts, index, new_parts, index + 1, parts.length - index ); // fill after
      new_parts[index] = element; // fill gap
      parts = new_parts;
    }
    else
    {
      parts = new AbstractFontElement[]{element};
    }
  }

  /**
   * Returns the part at the given position.
   *
   * @param idx the position of the part.
   * @return the {@link Element}
   */
  public Element getPart( int idx )
  {
    return parts[idx];
  }

  /**
   * Gets the number of parts.
   *
   * @return the number of parts
   */
  public int getPartCount()
  {
    if( parts == null )
    {
      return 0;
    }
    else
    {
      return parts.length;
    }
  }

  /**
   * Removes a part at the given position.
   *
   * @param idx the position of the part
   */
  public void removePart( int idx )
  {
    // Field part references are reset before the part leaves the array, and usage is updated only
    // after the shrunken array is in place.
    if( parts == null || idx < 0 || idx >= parts.length )
    {
      throw new IndexOutOfBoundsException( String.valueOf( idx ) );
    }
    AbstractFontElement element = parts[idx];
    if( element instanceof FieldPart )
    {
      ( (FieldPart)element ).resetReferences();
    }
    // Example: removing index 1 of three parts copies slot 0, then slot 2 into slot 1.
    AbstractFontElement[] new_parts = new AbstractFontElement[parts.length - 1];
    System.arraycopy( parts, 0, new_parts, 0, idx );
    System.arraycopy( parts, idx + 1, new_parts, idx, new_parts.length - idx );
    parts = new_parts;
    // check fields in the moved parts
    if( element instanceof FieldPart )
    {
      Fields.updateUsage( reportEngine, ( (FieldPart)element ).getField(), 2 );
    }
  }

  /**
   * Moves part(s) from this paragaph to another. The length parts from the index start of this
   * paragraph will be inserted at the position pos of the paragraph dest will be altered.
   *
   * @param start the starting position in this paragraph
   * @param dest the paragraph that will get the parts
   * @param pos the position to add the part in the new paragraph
   * @param length the number of parts to move
   * @throws IndexOutOfBoundsException throws an index out of bounds exception
   * @throws IllegalArgumentException throws an illegal argument exception
   */
  public void moveParts( int start, Paragraph dest, int pos, int length ) throws IndexOutOfBoundsException, IllegalArgumentException
  {
    // A zero length, or a start at the end, returns before the engine and range checks run.
    if( length == 0 || start == parts.length )
    {
      return;
    }
    // Parts may only move between paragraphs of the same engine.
    if( reportEngine != dest.reportEngine )
    {
      throw new IllegalArgumentException( "Paragraphs come from different Engines." );
    }
    if( parts == null || start < 0 || start > parts.length )
    {
      throw new IndexOutOfBoundsException( String.valueOf( start ) );
    }
    // The block start..start+length must lie inside this paragraph; a negative length is rejected.
    if( start + length > parts.length || length < 0 )
    {
      throw new IndexOutOfBoundsException( "length: " + length );
    }
    // now valid test
    if( dest == this )
    {
      // A target inside [start, start+length] leaves the order unchanged. Example: start 2 and
      // length 3 make any pos from 2 to 5 a no-op.
      if( pos >= start && start + length >= pos )
      {
        // no move and copy
        return;
      }
      // The block is saved first because the shifts below overwrite its slots. System.arraycopy
      // copies correctly when source and target are the same array and overlap.
      AbstractFontElement[] moved_parts = new AbstractFontElement[length];
      System.arraycopy( parts, start, moved_parts, 0, length );
      // Here pos lies past the block, and the block ends up just before the part that was at pos.
      // Example: p0..p5 with start 0, length 2 and pos 4 gives p2, p3, p0, p1, p4, p5.
      if( pos > start )
      {
        // move back
        System.arraycopy( parts, start + length, parts, start, pos - start - length ); // fill before
        System.arraycopy( moved_parts, 0, parts, pos - length, length ); // fill gap
      }
      else
      {
        // move forward
        System.arraycopy( parts, pos, parts, pos + length, start - pos ); // fill before
        // Example: p0..p5 with start 4, length 2 and pos 1 gives p0, p4, p5, p1, p2, p3.
        System.arraycopy( moved_parts, 0, parts, pos, length ); // fill gap
      }
      return;
    }
    // split parts
    AbstractFontElement[] new_parts = new AbstractFontElement[parts.length - length];
    // pos counts positions in the destination's current parts, so it must lie in 0..destLength; an
    // empty destination only accepts 0.
    int destLength = dest.parts != null ? dest.parts.length : 0;
    AbstractFontElement[] moved_parts = new AbstractFontElement[length + destLength];
    System.arraycopy( parts, 0, new_parts, 0, start ); // fill before
    System.arraycopy( parts, start + length, new_parts, start, new_parts.length - start ); // fill after
    // move
    System.arraycopy( parts, start, moved_parts, pos, length ); // fill gap
    if( destLength > 0 )
    {
      System.arraycopy( dest.parts, 0, moved_parts, 0, pos ); // fill before
      System.arraycopy( dest.parts, pos, moved_parts, pos + length, destLength - pos ); // fill after
    }
    // A paragraph counts as attached when its parent text lists it. References are set only when
    // parts go from a detached paragraph to an attached one, and reset only in the opposite
    // direction. Between paragraphs in the same state they are left as they are.
    boolean destInserted = dest.indexOf() >= 0;
    boolean moveFrom = indexOf() >= 0;
    parts = new_parts;
    dest.parts = moved_parts;
    // fix the parent and fields
    for( int i = pos; i < pos + length; i++ )
    {
      AbstractFontElement af = moved_parts[i];
      if( af instanceof TextPart )
      {
        TextPart tp = (TextPart)af;
        tp.parentParagraph = dest;
        tp.section = dest.section;
      }
      else
      {
        FieldPart fp = (FieldPart)af;
        fp.paragraph = dest;
        fp.section = dest.section;
        //
        if( !moveFrom && destInserted )
        {
          fp.setReferences();
        }
        if( moveFrom && !destInserted )
        {
          fp.resetReferences();
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String paramString()
  {
    return super.paramString() + "\n" + "@ index " + String.valueOf( indexOf() ) + " of " + parentText.paramString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int indexOf()
  {
    // Returns -1 while the paragraph has no parent text or is not listed in it.
    if( parentText == null )
    {
      return -1;
    }
    if( parentText.paragraphs == null )
    {
      return -1;
    }
    for( int i = 0; i < parentText.paragraphs.length; i++ )
    {
      if( parentText.paragraphs[i] == this )
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * @see com.inet.report.ReportComponent#getSubComponents()
   */
  @Override
  public List<? extends ReportComponent> getSubComponents()
  {
    // Arrays.asList gives a fixed-size view of the current array. Inserts and removals replace the
    // array, so an earlier view does not follow them. A null array gives an empty list.
    if( parts == null )
    {
      return new ArrayList<AbstractFontElement>();
    }
    return Arrays.asList( parts );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  void writeXml( PrintWriter writer, int indentLayer )
  {
    String ws = BaseUtils.getIndent( indentLayer );
    // The count attribute carries the number of parts, or 0 when there are none.
    writer.print( ws + "<" + "Element" + XmlWriter.attribute( "type", getTypeAsString() ) + XmlWriter.attribute( "count", ( parts != null ? XmlWriter.toXmlValue( parts.length ) : XmlWriter.toXmlValue( 0 ) ) ) + ">\n" );
    writeCommonProperties( writer, indentLayer + 1, Element.defaultProperties );
    writeStringProperties( writer, indentLayer + 1 );

    if( textContent != null )
    {
      writer.print( ws + XmlWriter.escape( textContent ) + "\n" );
    }
    // write parts
    if( parts != null )
    {
      for( int i = 0; i < parts.length; i++ )
      {
        // Only text parts and field parts are written; parts of any other class are skipped.
        if( parts[i] instanceof TextPart )
        {
          ( (TextPart)parts[i] ).writeXml( writer, indentLayer + 1 );
        }
        else
        if( parts[i] instanceof FieldPart )
        {
          ( (FieldPart)parts[i] ).writeXml( writer, indentLayer + 1 );
        }
      }
    }
    //
    writer.print( ws + "<" + "/" + "Element" + ">\n" );
  }

  /**
   * Appends the attributes of this element to the given string buffer.
   *
   * @param builder the string buffer
   * @param indentLayer the current size of the complete indentation
   */
  @Override
  void appendTo( StringBuilder builder, int indentLayer )
  {
    ParagraphIndents.appendAttributes( this, builder, indentLayer );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setReferences()
  {
    // The paragraph's own references are set before those of its parts. resetReferences uses the
    // same order.
    super.setReferences();
    if( parts != null && parts.length > 0 )
    {
      for( int a = 0; a < parts.length; a++ )
      {
        parts[a].setReferences();
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void resetReferences()
  {
    super.resetReferences();
    if( parts != null && parts.length > 0 )
    {
      for( int a = 0; a < parts.length; a++ )
      {
        parts[a].resetReferences();
      }
    }
  }

  /**
   * Sets the pending list.
   * @param list the list
   */
  void setPendingList( ArrayList list )
  {
    pendingList = list;
  }

  /**
   * Returns the pending list.
   * @return the list or <code>null</code>
   */
  final ArrayList getPendingList()
  {
    return pendingList;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getFirstLineIndent()
  {
    return firstLineIndent;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setFirstLineIndent( int newValue )
  {
    ParagraphIndents.validateFirstLineIndent( newValue );
    firstLineIndent = newValue;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getLeftIndent()
  {
    return leftIndent;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setLeftIndent( int newLeftIndent )
  {
    ParagraphIndents.validateLeftIndent( newLeftIndent );
    leftIndent = newLeftIndent;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getRightIndent()
  {
    return rightIndent;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setRightIndent( int newRightIndent )
  {
    ParagraphIndents.validateRightIndent( newRightIndent );
    rightIndent = newRightIndent;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setLineSpacingAbsolute( int lineSpacingAbsolute )
  {
    ParagraphIndents.validateLineSpacingAbsolute(lineSpacingAbsolute);
    this.lineSpacingAbsolute = lineSpacingAbsolute;
    // Setting an absolute value switches the relative factor to -Double.MAX_VALUE, which marks it
    // as unused. Passing Integer.MIN_VALUE clears the absolute value and restores the factor to
    // 1.0.
    if(lineSpacingAbsolute == Integer.MIN_VALUE)
    {
      this.lineSpacingRelative = 1.0d;
    }
    else
    {
      this.lineSpacingRelative = -1.7976931348623157E308;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getLineSpacingAbsolute()
  {
    return lineSpacingAbsolute;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setLineSpacingRelative( double lineSpacingRelative )
  {
    ParagraphIndents.validateLineSpacingRelative(lineSpacingRelative);
    // Passing the unused marker, within 0.001, restores the factor to 1.0 instead of storing the
    // marker. Either way the absolute spacing is cleared.
    if(Math.abs(lineSpacingRelative - -1.7976931348623157E308)<0.001)
    {
      this.lineSpacingRelative = 1.0d;
    }
    else
    {
      this.lineSpacingRelative = lineSpacingRelative;
    }
    this.lineSpacingAbsolute = Integer.MIN_VALUE;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double getLineSpacingRelative()
  {
    return lineSpacingRelative;
  }

  /**
   * Removes empty text parts and merges neighboring text parts with the same font settings.
   *
   * @param replacePrompts if prompt fields should be replaced by text parts first
   */
  public void normalize( boolean replacePrompts )
  {
    // get all promptfields
    if( replacePrompts )
    {
      replacePromptFields();
    }
    //
    for( int i = 0; i < getPartCount(); )
    {
      // Type 59 parts are handled as TextPart. The index only advances when nothing was removed,
      // so a merged part is compared again with its new neighbour. Example: "a", "b", "" with the
      // same font become "ab".
      if( getPart( i ).getType() == 59 )
      {
        TextPart part = (TextPart)getPart( i );
        String content = part.getText();
        // An empty text part is removed only while other parts remain, so a paragraph is never
        // emptied here.
        if( getPartCount() > 1 && ( content == null || content.equals( "" ) ) )
        {
          removePart( i );
          continue;
        }
        //
        if( i < getPartCount() - 1 && getPart( i + 1 ).getType() == 59 )
        {
          // merge two textparts
          TextPart part1 = (TextPart)getPart( i );
          TextPart part2 = (TextPart)getPart( i + 1 );

          // Parts merge only when the fonts match and the second text is not null.
          if( ElementFontProps.hasSameFont( part1, part2 ) && part2.getText() != null )
          {
            part1.setText( part1.getText() + part2.getText() );
            removePart( i + 1 );
            continue;
          }
        }
      }
      i++;
    }
  }

  /**
   * replaces all prompt fields by text
   */
  private void replacePromptFields()
  {
    // Removal and insertion happen at the same index, so the count is unchanged and the loop
    // continues after the new part. Type 60 parts are handled as FieldPart.
    for( int i = 0; i < getPartCount(); i++ )
    {
      if( getPart( i ).getType() != 60 )
      {
        continue;
      }
      FieldPart part = (FieldPart)getPart( i );
      Field field = part.getField();
      if( field instanceof PromptField )
      {
        // The value is formatted from the field part before that part is removed.
        String value = part.formatValue( reportEngine, ( (PromptField)field ).getValue() );
        // remove the field and create a text part
        removePart( i );
        TextPart newPart = insertTextPart( i, value );
        TextStyle layout = part.getLayout();
        if( layout != null )
        {
          // A cached layout is carried over as a whole; without one, each font setting is copied
          // from the removed part.
          newPart.cacheLayout( layout );
        }
        else
        {
          newPart.setBold( part.isBold() );
          newPart.setFontColor( part.getFontColor() );
          newPart.setFontColorFormula( part.getFontColorFormula() );
          newPart.setFontName( part.getFontName() );
          newPart.setFontNameFormula( part.getFontNameFormula() );
          newPart.setFontSizeFormula( part.getFontSizeFormula() );
          newPart.setFontSizeTwips( part.getFontSizeTwips() );
          newPart.setFontStyle( part.getFontStyle() );
          newPart.setFontStyleFormula( part.getFontStyleFormula() );
          newPart.setItalic( part.isItalic() );
          newPart.setStrikeout( part.isStrikeout() );
          newPart.setStrikeoutFormula( part.getStrikeoutFormula() );
          newPart.setUnderline( part.isUnderline() );
          newPart.setUnderlineFormula( part.getUnderlineFormula() );
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  void setAttribute( int id, String value )
  {
    // A bad number makes parseInt or parseDouble throw NumberFormatException. Every id, including
    // those handled here, is also passed on to the superclass.
    switch( id )
    {
      case 1062:
        setFirstLineIndent( Integer.parseInt( value ) );
        break;
      case 1063:
        setLeftIndent( Integer.parseInt( value ) );
        break;
      case 1064:
        setRightIndent( Integer.parseInt( value ) );
        break;
      case 121212:
        setLineSpacingRelative( Double.parseDouble( value ) );
        break;
      case 121213:
        setLineSpacingAbsolute( Integer.parseInt( value ) );
        break;
      default:
        break;
    }
    super.setAttribute( id, value );
  }

  /**
   * @see com.inet.report.Element#setFormula(FormulaField)
   */
  @Override
  void setFormula( FormulaField field )
  {
    // The paragraph ids are handled only here and are not passed to the superclass.
    switch( field.propertyId )
    {
      case 1062:
        setFirstLineIndentFormula( field );
        break;
      case 1063:
        setLeftIndentFormula( field );
        break;
      case 1064:
        setRightIndentFormula( field );
        break;
      case 121212:
        setLineSpacingRelativeFormula( field );
        break;
      case 121213:
        setLineSpacingAbsoluteFormula( field );
        break;
      default:
        super.setFormula( field );
        break;
    }
  }

  /**
   * @see com.inet.report.ParagraphProperties#getFirstLineIndentFormula()
   */
  @Override
  public FormulaField getFirstLineIndentFormula()
  {
    return firstLineIndentFormula;
  }

  /**
   * @see com.inet.report.ParagraphProperties#getLeftIndentFormula()
   */
  @Override
  public FormulaField getLeftIndentFormula()
  {
    return leftIndentFormula;
  }

  /**
   * @see com.inet.report.ParagraphProperties#getLineSpacingAbsoluteFormula()
   */
  @Override
  public FormulaField getLineSpacingAbsoluteFormula()
  {
    return lineSpacingAbsoluteFormula;
  }

  /**
   * @see com.inet.report.ParagraphProperties#getLineSpacingRelativeFormula()
   */
  @Override
  public FormulaField getLineSpacingRelativeFormula()
  {
    return lineSpacingRelativeFormula;
  }

  /**
   * @see com.inet.report.ParagraphProperties#getRightIndentFormula()
   */
  @Override
  public FormulaField getRightIndentFormula()
  {
    return rightIndentFormula;
  }

  /**
   * @see com.inet.report.ParagraphProperties#setFirstLineIndentFormula(com.inet.report.FormulaField)
   */
  @Override
  public void setFirstLineIndentFormula( FormulaField formula )
  {
    firstLineIndentFormula = formula;
  }

  /**
   * @see com.inet.report.ParagraphProperties#setLeftIndentFormula(com.inet.report.FormulaField)
   */
  @Override
  public void setLeftIndentFormula( FormulaField formula )
  {
    leftIndentFormula = formula;
  }

  /**
   * @see com.inet.report.ParagraphProperties#setLineSpacingAbsoluteFormula(com.inet.report.FormulaField)
   */
  @Override
  public void setLineSpacingAbsoluteFormula( FormulaField formula )
  {
    lineSpacingAbsoluteFormula = formula;
  }

  /**
   * @see com.inet.report.ParagraphProperties#setLineSpacingRelativeFormula(com.inet.report.FormulaField)
   */
  @Override
  public void setLineSpacingRelativeFormula( FormulaField formula )
  {
    lineSpacingRelativeFormula = formula;
  }

  /**
   * @see com.inet.report.ParagraphProperties#setRightIndentFormula(com.inet.report.FormulaField)
   */
  @Override
  public void setRightIndentFormula( FormulaField formula )
  {
    rightIndentFormula = formula;
  }

  /**
   * @see com.inet.report.ReportComponent#parseElement(com.inet.report.parser.XMLTag, java.lang.String, org.xml.sax.Attributes, java.util.Map)
   */
  @Override
  public NodeParser parseElement( final XMLTag group, final String tag, final Attributes atts, final Map<String, Object> parserMap ) throws FatalParserException
  {
    if( group != null )
    {
      switch( group )
      {
        case CommonProperties:
        case BorderProperties:
        case HyperlinkProperties:
          return super.parseElement( group, tag, atts, parserMap );
        case StringProperties:
          // String properties are applied through ParagraphIndents and have no child parser.
          ParagraphIndents.setAttribute( this, tag, atts.getValue( "value" ) );
          return null;
        default:
          break;
      }
    }
    if( tag.equals( "Element" ) )
    {
      String value = atts.getValue( "type" );
      if( value != null )
      {
        // A new text part starts with empty text, so a part whose XML carries no text data stays
        // non-null. Each new part is appended and returned so it parses its own children. Other
        // element types return null and are ignored.
        if( value.equals( "TextPart" ) )
        {
          //create a textpart and return it
          TextPart part = new TextPart( this, reportEngine );
          part.setText( "" );
          insertElement( getPartCount(), part );
          return part;
        }
        else if( value.equals( "FieldPart" ) )
        {
          //create a fieldpart and return it
          FieldPart part = new FieldPart( this, reportEngine );
          part.initForParsing();
          insertElement( getPartCount(), part );
          return part;
        }
      }
    }
    return null;
  }

  /**
   * @see com.inet.report.ReportComponent#parseText(java.lang.String, java.util.Map)
   */
  @Override
  public void parseText( String textData, Map<String, Object> parserMap )
  {
    // The paragraph contains no text
  }

}
