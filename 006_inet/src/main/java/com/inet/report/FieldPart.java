/*
 * Represents one value-bearing part of a Paragraph, which can hold several of these in its parts
 * array. Horizontal alignment is not stored per part but read from and written to the owning
 * paragraph. XML parsing resolves a Reference tag into the referenced field, and writing emits
 * font and value properties followed by that field reference.
 */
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
 * A text part for the paragraph. The paragraph can be composed of several FieldPart parts.
 */
@PublicApi
public class FieldPart extends AbstractValueElement {
  Paragraph paragraph;

  FieldPart(Paragraph p, AbstractReportEngine renderer) {
    // The parent section is taken from the paragraph, so the paragraph must not be null here.
    super(60, renderer, p.parentSection);
    locked = true;
    paragraph = p;
  }

  public Paragraph getParentParagraph() {
    return paragraph;
  }

  @Override
  public String paramString() {
    return super.paramString() + "\n@ index " + indexOf() + " of " + paragraph.paramString(); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public int indexOf() {
    // Returns -1 when there is no paragraph, no parts array, or this part is not in it; matching
    // is by identity, so an equal but distinct part is not found.
    if (paragraph == null) {
      return -1;
    }
    if (paragraph.parts == null) {
      return -1;
    }
    for (int i = 0; i < paragraph.parts.length; i++) {
      if (paragraph.parts[i] == this) {
        return i;
      }
    }
    return -1;
  }

  @Override
  void writeXml(PrintWriter writer, int ind) {
    String indent = BaseUtils.getIndent(ind);
    int ind2 = ind + 1;
    writer.print(indent + "<" + "Element" + XmlWriter.formatAttribute("type", getTypeAsString())
        + ">\n");
    writeFontProperties(writer, ind2);
    writeValueProperties(writer, ind2);
    // The field reference is only written when a field is set.
    if (referencedField != null) {
      StringBuilder sb = new StringBuilder();
      XmlWriter.appendReference(sb, ind2, referencedField, "field");
      writer.print(sb);
    }
    writer.print(indent + "<" + "/" + "Element" + ">\n");
  }

  @Override
  public void resetReferences() {
    super.resetReferences();
    reportEngine.getFields().addReference(getField(), 2);
  }

  @Override
  public NodeParser parseElement(XMLTag parentName, String name, Attributes atts, Map<String, Object> parentParserMap)
      throws FatalParserException {
    String eName = ""; //$NON-NLS-1$
    XMLTag tag = XMLTag.getValueOf(name);
    switch (tag) {
      case Reference:
        // The field is set from the reference before the value attribute is checked, so it is kept
        // even when that attribute is missing.
        setField(Fields.resolveReference(atts, reportEngine));
        if (parentName != null) {
          if (atts.getValue("value") == null) { //$NON-NLS-1$
            return null; // No value, treat as not set.
          }
          switch (parentName) {
            default:
              super.parseElement(parentName, name, atts, parentParserMap);
              break;
          }
        }
        return null;
      default:
        return super.parseElement(parentName, name, atts, parentParserMap);
    }
  }

  @Override
  public void parseEndElement(XMLTag parentName, String name, Map<String, Object> parentParserMap)
      throws FatalParserException {
    // Leaves every parsed part with a non-null referenced field before the superclass finishes the
    // element.
    if (referencedField == null) {
      referencedField = new Fields.PlainField(); // default if missing
    }
    super.parseEndElement(parentName, name, parentParserMap);
  }

  @Override
  public int getHorAlign() {
    // All parts of a paragraph share its alignment, so setting it through one part changes it for
    // the whole paragraph.
    return paragraph.getHorAlign();
  }

  @Override
  public FormulaField getHorAlignFormula() {
    return paragraph.getHorAlignFormula();
  }

  @Override
  public void setHorAlign(int value) {
    paragraph.setHorAlign(value);
  }

  @Override
  public void setHorAlignFormula(FormulaField newFormula) {
    paragraph.setHorAlignFormula(newFormula);

  }

  @Override
  public List<? extends ReportComponent> getSubComponents() {
    return null;
  }

}
