package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Elements of this type represent value of a field or formula. 
 * These elements can only be parts of {@link Paragraph}s. 
 *
 */
public class FieldPart extends AbstractValueElement {

    /**
     * Owning paragraph. Several methods dereference it without a null check.
     */
    Paragraph paragraph;
    
    FieldPart( Paragraph paragraph, ReportContext<?> engine ) {
        // The section is taken from the paragraph, so the paragraph must not be null. Marks the
        // element as a paragraph part.
        super(60, engine, paragraph.section);
        paragraphPart = true;
        this.paragraph = paragraph;
    }
    
    /**
     * @return the paragraph this part belongs to
     */
    public Paragraph getParentParagraph() {
        return paragraph;
    }
    
    @Override
    public String paramString() {
        // The index is -1 when this part is not among the paragraph's parts.
        return super.paramString()+"\n@ index "+indexOf()+" of "+paragraph.paramString();
    }
    
    /**
     * @return The index of this part in the parts of its parent paragraph, 
     * -1 if this part is not found there (e.g. because the parent paragraph is null).
     */
    @Override
    public int indexOf() {
        if ( paragraph == null ) return -1;
        if ( paragraph.parts == null ) return -1;
        int c;
        for ( c = 0; c < paragraph.parts.length; c++ ) {
            // Identity comparison, so an equal but distinct part is not found.
            if ( paragraph.parts[c] == this ) return c;
        }
        return -1;
    }
     
  /**
   * Writes the XML definitions for this Element
   * to the specified PrintWriter starting at the specified
   * indentation level.
   *
   * @param buffy the PrintWriter to store the XML in
   * @param depth the indentation level to start the XML at
   */
  @Override
  void printXml( PrintWriter buffy, int depth ) {
    String ind = BaseUtils.indent(depth);
    depth++;
    buffy.print( ind + "<" + "Element" + XmlWriter.attribute("type", getTypeAsString()) + ">\n" );
    writeCommonXml(buffy, depth);
    writeFontXml(buffy, depth );
    // Does not support borders/background
    if ( valueField != null ) {
      StringBuilder sbFieldBuffer = new StringBuilder();
      XmlWriter.appendFieldReference( sbFieldBuffer, depth, valueField, "field");
      buffy.print(sbFieldBuffer);
    }
    buffy.print( ind + "<" + "/" + "Element" + ">\n" );
  }

  @Override
  public void resetReferences() {
    super.resetReferences();
    (reportContext).getFields().addReference(getField(), 2);
  }
  
  @Override
  public NodeParser parseElement( XMLTag type, String name, Attributes attributes, Map<String, Object> hints ) throws FatalParserException {
    String text = "";
    XMLTag t =  XMLTag.getValueOf(name);
    switch ( t ) {
      case Reference:
        // The reference always replaces the field. Only when a type is given and a "value"
        // attribute exists is the tag also passed to the superclass.
        setField( Fields.readReference(attributes, reportContext) );
        if (type != null) {

          String value = attributes.getValue( "value" );
          if ( value == null ) {
            return null;
          }
          super.parseElement( type, name, attributes, hints );
        }
        break;
      default:
        return super.parseElement( type, name, attributes, hints );
    }
    return null;
  }

  @Override
  public void parseEndElement( XMLTag type, String name, Map<String, Object> hints ) throws FatalParserException {
    // As in FieldElement, valueField is never null after parsing.
    if ( valueField == null ) {
      valueField = new Fields.EmptyField();
    }
    super.parseEndElement( type, name, hints );
  }

  @Override
  public int getHorAlign() {
    // Alignment belongs to the paragraph, so setting it on one part changes every part of that
    // paragraph.
    return paragraph.getHorAlign();
  }

  @Override
  public FormulaField getHorAlignFormula() {
    return paragraph.getHorAlignFormula();
  }
  
  @Override
  public void setHorAlign(int alignment) {
    paragraph.setHorAlign(alignment);
  }

  @Override
  public void setHorAlignFormula(FormulaField horAlignFormula) {
    paragraph.setHorAlignFormula(horAlignFormula);
  }

}
