package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.error.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.layout.LayoutHandler;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A field element. A field is any information from the database (or meta-data). Every field has a
 * reference field that points to the right field in the fields collection.
 */
@PublicApi
public class FieldElement extends AbstractValueElement
    implements BorderProperties, HyperlinkProperties,
    ParagraphProperties, ReferenceHolder, TextInterpretationProperties, TextProperties {
  /**
   * Glyph orientation
   */
  private int glyphOrientation = 0;

  /**
   * Text rotation
   */
  private int textRotation;

  //Formulas for some properties
  private FormulaField glyphOrientationFormula = null;

  private FormulaField textRotationFormula = null;

  private FormulaField leftIndentFormula = null;

  private FormulaField rightIndentFormula = null;

  private FormulaField firstLineIndentFormula = null;

  private FormulaField lineSpacingAbsoluteFormula = null;

  private FormulaField lineSpacingRelativeFormula = null;

  //base url
  private FormulaField baseUrlFormula = null;
  private String baseUrl = null;

  //Paragraph properties
  private int leftIndent;
  private int firstLineIndent;
  private int rightIndent;
  /**
   * Integer.MIN_VALUE marks absolute spacing as unset. Absolute and relative spacing exclude each
   * other: setting one always resets the other to its marker.
   */
  private int lineSpacingAbsolute = Integer.MIN_VALUE;
  private double lineSpacingRelative = 1.0;

  /**
   * Layout handler
   */
  private transient LayoutHandler layout = null;

  /**
   * True while this element is copied
   */
  private transient boolean copying;

  /**
   * Formula field read from the XML, used by the following reference tag
   */
  private transient FormulaField pendingFormula;

  /**
   * Constructor
   *
   * @param renderer the renderer of the report
   * @param parentSection the section that contains this element
   */
  FieldElement(AbstractReportEngine<?> renderer, Section parentSection) {
    super(36, renderer, parentSection);
  }

  /**
   * The copying flag tells writeXml to write a FormulaField reference in full. The finally block
   * resets it even if copying fails. Because the method is synchronized, one copy cannot clear the
   * flag while another copy of this element is still running.
   */
  @Override
  public synchronized Object copy() throws ReportException {
    try {
      copying = true;
      return super.copy();
    } finally {
      copying = false;
    }
  }

  /**
   * @return the firstLineIndent
   */
  @Override
  public int getFirstLineIndent() {
    return firstLineIndent;
  }

  /**
   * @param newValue the firstLineIndent to set
   */
  @Override
  public void setFirstLineIndent(int newValue) {
    firstLineIndent = newValue;
  }

  /**
   * @return the leftIndent
   */
  @Override
  public int getLeftIndent() {
    return leftIndent;
  }

  /**
   * @param newLeftIndent the leftIndent to set
   */
  @Override
  public void setLeftIndent(int newLeftIndent) {
    if (newLeftIndent < 0) {
      throw ParamErrors.invalidArgument("leftIndent", newLeftIndent, null);
    }
    this.leftIndent = newLeftIndent;
  }

  /**
   * @return the rightIndent
   */
  @Override
  public int getRightIndent() {
    return rightIndent;
  }

  /**
   * @param newRightIndent the rightIndent to set
   */
  @Override
  public void setRightIndent(int newRightIndent) {
    if (newRightIndent < 0) {
      throw ParamErrors.invalidArgument("rightIndent", newRightIndent, null);
    }
    this.rightIndent = newRightIndent;
  }

  /**
   * @param lineSpacingAbsolute the lineSpacingAbsolute to set
   */
  @Override
  public void setLineSpacingAbsolute(int lineSpacingAbsolute) {
    // The only negative value accepted is the Integer.MIN_VALUE marker, which switches back to
    // relative spacing with the default factor 1.0.
    if (lineSpacingAbsolute < 0 && lineSpacingAbsolute != Integer.MIN_VALUE) {
      throw ParamErrors.invalidArgument("lineSpacingAbsolute", lineSpacingAbsolute, null);
    }
    this.lineSpacingAbsolute = lineSpacingAbsolute;
    if (lineSpacingAbsolute == Integer.MIN_VALUE) {
      //Enable relative spacing again
      lineSpacingRelative = 1.0;
    } else {
      //Disable relative spacing
      lineSpacingRelative = -Double.MAX_VALUE;
    }
  }

  /**
   * @return the lineSpacingAbsolute
   */
  @Override
  public int getLineSpacingAbsolute() {
    return lineSpacingAbsolute;
  }

  /**
   * @param lineSpacingRelative the lineSpacingRelative to set
   */
  @Override
  public void setLineSpacingRelative(double lineSpacingRelative) {
    // A negative factor is accepted only within 0.001 of -Double.MAX_VALUE, the disabled marker.
    // For example, -1.5 is rejected, but -Double.MAX_VALUE is accepted.
    if (lineSpacingRelative < 0.0 && Math.abs(lineSpacingRelative + Double.MAX_VALUE) > 0.001) {
      throw ParamErrors.invalidArgumentValue((Object) Double.toString(lineSpacingRelative), "lineSpacingRelative", (ErrorCode)null);
    }
    //The disabled marker value resets the relative spacing to its default
    if (Math.abs(lineSpacingRelative + Double.MAX_VALUE) < 0.001) {
      this.lineSpacingRelative = 1.0;
    } else {
      this.lineSpacingRelative = lineSpacingRelative;
    }
    // Setting any relative value, even the marker, always clears absolute spacing.
    lineSpacingAbsolute = Integer.MIN_VALUE;
  }

  /**
   * @return the lineSpacingRelative
   */
  @Override
  public double getLineSpacingRelative() {
    return lineSpacingRelative;
  }

  /**
   * @return the text interpretation of this element
   */
  // --- Implementation of TextInterpretationProperties
  @Override
  public int getTextInterpretation() {
    return textInterpretation;
  }

  /**
   * Sets the text interpretation of this element
   *
   * @param interpretation the text interpretation
   */
  @Override
  public void setTextInterpretation(int interpretation) {
    textInterpretation = interpretation;
  }

  /**
   * Gets the text interpretation formula of this element
   *
   * @return the text interpretation formula of this element
   */
  @Override
  public FormulaField getTextInterpretationFormula() {
    return PropertyConstants.setPropertyDefault(textInterpretationFormula, getTextInterpretation());
  }

  /**
   * Sets the text interpretation formula of this element.
   *
   * @param newFormula the text interpretation formula of this element.
   */
  @Override
  public void setTextInterpretationFormula(FormulaField newFormula) {
    // The previous formula is detached before the new one is initialized under property ID 1061.
    FormulaField.detach(textInterpretationFormula);
    textInterpretationFormula = initPropertyFormula(newFormula, 1061, "text interpretation");
  }

  /**
   * Gets the base url
   *
   * @return the base url
   */
  @Override
  public String getBaseUrl() {
    return baseUrl;
  }

  /**
   * Gets the base url formula.
   *
   * @return the base url formula
   */
  @Override
  public FormulaField getBaseUrlFormula() {
    return PropertyConstants.setPropertyDefault(baseUrlFormula, getBaseUrl());
  }

  /**
   * Sets the new base url
   *
   * @param base new base url
   */
  @Override
  public void setBaseUrl(String base) {
    baseUrl = base;
  }

  /**
   * Sets the new base url formula.
   *
   * @param newFormula new formula
   */
  @Override
  public void setBaseUrlFormula(FormulaField newFormula) {
    FormulaField.detach(baseUrlFormula);
    baseUrlFormula = initPropertyFormula(newFormula, 121214, "base url");
  }

  @Override
  public String paramString() {
    StringBuilder builder = new StringBuilder(super.paramString());
    builder.append("\n\t");
    // With no field, "" + null yields the text "null".
    if (referencedField != null) {
      builder.append(Msg.getMsg("withField", referencedField.paramString()));
    } else {
      builder.append(Msg.getMsg("withField", "" + referencedField));
    }
    return builder.toString();
  }

  /**
   * @return the layout
   */
  LayoutHandler getLayout() {
    return layout;
  }

  /**
   * @param layout the layout to set
   */
  void setLayout(LayoutHandler layout) {
    this.layout = layout;
  }

  @Override
  public List<FormulaField> getPropertyFormulas() {
    // The list from super is extended in place with this element's paragraph, text and base url
    // formulas.
    List<FormulaField> formulas = super.getPropertyFormulas();
    formulas.add(this.getBaseUrlFormula());
    formulas.add(this.getFirstLineIndentFormula());
    formulas.add(this.getGlyphOrientationFormula());
    formulas.add(this.getLeftIndentFormula());
    formulas.add(this.getLineSpacingAbsoluteFormula());
    formulas.add(this.getLineSpacingRelativeFormula());
    formulas.add(this.getRightIndentFormula());
    formulas.add(this.getTextInterpretationFormula());
    formulas.add(this.getTextRotationFormula());
    return formulas;
  }

  @Override
  public void resetReferences() {
    super.resetReferences();
    // A missing field only logs a warning. Otherwise the field is registered with reference kind
    // 2.
    if (this.getField() != null) {
      reportEngine.getFields().addReference(this.getField(), 2);
    } else {
      BaseUtils.warning("Warning! " + this + " at " + this.getX() + ", " + this.getY() + " has a null field!");
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  void changeAllAliases(String oldAlias, String newAlias, Datasource dc)
      throws ReportException {
    // Only SQL fields are rebound, and only when the old alias is empty. Example: with oldAlias
    // "", newAlias "Orders" and field name "Id", the lookup is "Orders.Id". If that database field
    // does not exist, FieldReferenced is thrown before super runs.
    if (referencedField instanceof SQLField) {
      if (oldAlias.length() == 0) {
        String s = newAlias + '.' + referencedField.getName();
        DatabaseField dbField = reportEngine.getEngine().getFields().getDatabaseField(s);
        if (dbField != null) {
          setField(dbField);
        } else {
          Object[] para = { referencedField.getName(), newAlias };
          throw ReportExceptionFactory.createReportException(ReportErrorCode.FieldReferenced, para);
        }
      }
    }
    super.changeAllAliases(oldAlias, newAlias, dc);
  }

  /**
   * Gets the glyph orientation
   *
   * @return the glyph orientation of this element
   */
  @Override
  public int getGlyphOrientation() {
    return glyphOrientation;
  }

  /**
   * Sets the glyph orientation
   *
   * @param orientation the glyph orientation of this element
   */
  @Override
  public void setGlyphOrientation(int orientation) {
    TextPropertiesHelper.checkGlyphOrientation(orientation);
    glyphOrientation = orientation;
  }

  /**
   * Sets a formula for the glyph orientation
   *
   * @param formula the formula for the glyph orientation of this element
   */
  @Override
  public void setGlyphOrientationFormula(FormulaField formula) {
    FormulaField.detach(glyphOrientationFormula);
    glyphOrientationFormula = initPropertyFormula(formula,
        1110, "glyph orientation");
  }

  /**
   * Gets a formula for the glyph orientation
   *
   * @return the formula for the glyph orientation of this element
   */
  @Override
  public FormulaField getGlyphOrientationFormula() {
    return PropertyConstants.setPropertyDefault(glyphOrientationFormula, getGlyphOrientation());
  }

  /**
   * Sets the text rotation
   *
   * @param rotation the text rotation
   */
  @Override
  public void setTextRotation(int rotation) {
    TextPropertiesHelper.checkTextRotation(rotation);
    textRotation = rotation;
  }

  /**
   * Gets the text rotation
   *
   * @return the text rotation
   */
  @Override
  public int getTextRotation() {
    return textRotation;
  }

  /**
   * Gets the text rotation formula
   *
   * @return the text rotation formula
   */
  @Override
  public FormulaField getTextRotationFormula() {
    return PropertyConstants.setPropertyDefault(textRotationFormula, getTextRotation());
  }

  /**
   * Sets the text rotation formula
   *
   * @param formula the text rotation formula
   */
  @Override
  public void setTextRotationFormula(FormulaField formula) {
    FormulaField.detach(textRotationFormula);
    textRotationFormula = initPropertyFormula(formula, 1009, "text rotation");
  }

  /**
   * Sets whether the field can grow. Number and currency fields get a 'can grow' limit of 1.
   *
   * @param canGrow true if the field should be expanded to fit its text.
   */
  @Override
  public void setCanGrow(boolean canGrow) {
    super.setCanGrow(canGrow);
    // getField() must be non-null here. Number and currency fields (value types 6 and 7) have
    // their limit forced to 1, which setCanGrowCount accepts.
    int valueType = getField().valueType;
    if (valueType == 6 || valueType == 7) {
      setCanGrowCount(1);
    }
  }

  /**
   * Sets the 'can grow' limit. Number and currency fields only accept 0 or 1.
   *
   * @param limit the growth limit
   */
  @Override
  public void setCanGrowCount(int limit) {
    int valueType = getField().valueType;
    // For number and currency fields only 0 and 1 are valid. For example, 2 or -1 throws
    // IllegalArgumentException.
    if ((valueType == 6 || valueType == 7) && (limit > 1 || limit < 0)) {
      throw new IllegalArgumentException("Number or Currency Fields can only have a 'can grow' limit of 0 or 1");
    }
    super.setCanGrowCount(limit);
  }

  @Override
  void setPropertyFromString(int propertyID, String value) {
    // The IDs here must match the IDs given to initPropertyFormula in the matching formula
    // setters. Every ID also reaches super, handled or not. A non-numeric value throws
    // NumberFormatException, and a negative indent is rejected by the setter.
    switch (propertyID) {
      case 1061:
        setTextInterpretation(Integer.parseInt(value));
        break;
      case 1062:
        setFirstLineIndent(Integer.parseInt(value));
        break;
      case 1063:
        setLeftIndent(Integer.parseInt(value));
        break;
      case 1064:
        setRightIndent(Integer.parseInt(value));
        break;
      case 121212:
        setLineSpacingRelative(Double.parseDouble(value));
        break;
      case 121213:
        setLineSpacingAbsolute(Integer.parseInt(value));
        break;
      case 121214:
        setBaseUrl(value);
        break;
    }
    super.setPropertyFromString(propertyID, value);
  }

  @Override
  void setPropertyFromAttribute(String attrName, String attrValue) {
    // An unknown attribute name becomes DefaultAttribute and is ignored. Unlike
    // setPropertyFromString, nothing is passed to super.
    Element.AttributeName attr = Element.AttributeName.DefaultAttribute;
    try {
      attr = Element.AttributeName.valueOf(attrName);
    } catch (IllegalArgumentException iae) {
      //Ignore attribute
    }
    switch (attr) {
      case TextInterpretation:
        setTextInterpretation(Integer.parseInt(attrValue));
        break;
      case BaseUrl:
        setBaseUrl(attrValue);
        break;
    }
  }

  @Override
  void appendProperties(StringBuilder sb, int ind) {
    ParagraphIndents.appendAttributes(this, sb, ind);
    TextInterpretationWriter.appendTextInterpretation(this, sb, ind);
  }

  @Override
  void setPropertyFormula(FormulaField pf) {
    // An ID not listed here is handed to super. Each case must use the same ID as
    // setPropertyFromString.
    switch (pf.propertyId) {
      case 1061:
        setTextInterpretationFormula(pf);
        break;
      case 1062:
        setFirstLineIndentFormula(pf);
        break;
      case 1063:
        setLeftIndentFormula(pf);
        break;
      case 1064:
        setRightIndentFormula(pf);
        break;
      case 121212:
        setLineSpacingRelativeFormula(pf);
        break;
      case 121213:
        setLineSpacingAbsoluteFormula(pf);
        break;
      case 121214:
        setBaseUrlFormula(pf);
        break;
      case 1110:
        setGlyphOrientationFormula(pf);
        break;
      case 1009:
        setTextRotationFormula(pf);
        break;
      default:
        super.setPropertyFormula(pf);
        break;
    }
  }

  /**
   * @return the firstLineIndentFormula
   */
  @Override
  public FormulaField getFirstLineIndentFormula() {
    return PropertyConstants.setPropertyDefault(firstLineIndentFormula, getFirstLineIndent());
  }

  /**
   * @return the leftIndentFormula
   */
  @Override
  public FormulaField getLeftIndentFormula() {
    return PropertyConstants.setPropertyDefault(leftIndentFormula, getLeftIndent());
  }

  /**
   * @return the lineSpacingAbsoluteFormula
   */
  @Override
  public FormulaField getLineSpacingAbsoluteFormula() {
    return PropertyConstants.setPropertyDefault(lineSpacingAbsoluteFormula, getLineSpacingAbsolute());
  }

  /**
   * @return the lineSpacingRelativeFormula
   */
  @Override
  public FormulaField getLineSpacingRelativeFormula() {
    return PropertyConstants.setPropertyDefault(lineSpacingRelativeFormula, getLineSpacingRelative());
  }

  /**
   * @return the rightIndentFormula
   */
  @Override
  public FormulaField getRightIndentFormula() {
    return PropertyConstants.setPropertyDefault(rightIndentFormula, getRightIndent());
  }

  /**
   * @param formula the firstLineIndentFormula to set
   */
  @Override
  public void setFirstLineIndentFormula(FormulaField formula) {
    FormulaField.detach(firstLineIndentFormula);
    firstLineIndentFormula = initPropertyFormula(
        formula, 1062, "indent first line");
  }

  /**
   * @param formula the leftIndentFormula to set
   */
  @Override
  public void setLeftIndentFormula(FormulaField formula) {
    FormulaField.detach(leftIndentFormula);
    this.leftIndentFormula = initPropertyFormula(formula, 1063, "left indent");
  }

  /**
   * @param formula the lineSpacingAbsoluteFormula to set
   */
  @Override
  public void setLineSpacingAbsoluteFormula(FormulaField formula) {
    FormulaField.detach(lineSpacingAbsoluteFormula);
    this.lineSpacingAbsoluteFormula = initPropertyFormula(
        formula, 121213, "line spacing absolute");
  }

  /**
   * @param formula the lineSpacingRelativeFormula to set
   */
  @Override
  public void setLineSpacingRelativeFormula(FormulaField formula) {
    FormulaField.detach(lineSpacingRelativeFormula);
    this.lineSpacingRelativeFormula = initPropertyFormula(
        formula, 121212, "line spacing relative");
  }

  /**
   * @param aFormula the rightIndentFormula to set
   */
  @Override
  public void setRightIndentFormula(FormulaField aFormula) {
    FormulaField.detach(rightIndentFormula);
    rightIndentFormula = initPropertyFormula(aFormula, 1064, "right indent");
    this.rightIndentFormula = aFormula;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public NodeParser parseElement(XMLTag parentName, String name, Attributes atts, Map<String, Object> parentParserMap)
      throws FatalParserException {
    String element2Use = name;
    if (parentName != null) {
      // Shared property groups are parsed by super. For text and string properties, only a
      // PropertyFormula child gets a parser. Any other child is applied directly, and null is
      // returned.
      switch (parentName) {
        case CommonProperties:
        case BorderProperties:
        case HyperlinkProperties:
        case FontProperties:
        case NumberProperties:
        case DateProperties:
        case TimeProperties:
        case DateTimeProperties:
        case BooleanProperties:
          return super.parseElement(parentName, element2Use, atts, parentParserMap);
        case TextProperties:
          if (element2Use.equals(XMLTag.PropertyFormula.name())) {
            return super.parseElement(parentName, element2Use, atts, parentParserMap);
          } else {
            TextPropertiesHelper.parseAttribute(this, element2Use, atts);
            return null;
          }
        case StringProperties:
          if (element2Use.equals(XMLTag.PropertyFormula.name())) {
            return super.parseElement(parentName, element2Use, atts, parentParserMap);
          } else {
            String aText = atts.getValue("value");
            // A child without a "value" attribute leaves the indent unchanged.
            if (aText == null) {
              return null; // No value, treat as not set.
            }
            ParagraphIndents.setAttribute(this, element2Use, aText);
            return null;
          }
        default:
          break;
      }

    }
    XMLTag eName = XMLTag.getValueOf(element2Use);
    switch (eName) {
      case Field:
        String fieldType = atts.getValue("type");
        if (fieldType != null) {
          String vt = atts.getValue("valueType");
          // -1 stands for a missing valueType. A non-numeric valueType throws
          // NumberFormatException.
          int valueType = -1;
          if (vt != null) {
            valueType = Integer.valueOf(vt);
          }
          switch (fieldType) {
            case "GroupNameField":
              // A group name field is configured only when this element owns its field; otherwise
              // nothing is parsed. The header type is 1 under a column header and 2 under a
              // cross-tab row header.
              if (ownsField) {
                referencedField.embedded = true;
                referencedField.setValueType(valueType);
                if (container instanceof ColumnHeaderElement) {
                  referencedField.crossTabHeaderType = 1;
                } else if (container instanceof CrossTabRowHeader) {
                  referencedField.crossTabHeaderType = 2;
                }
                return referencedField.getGroup();
              }
              break;
            case "FormulaField":
              //pending formula, used by the following Reference tag
              pendingFormula = new FormulaField(reportEngine);
              // The returned formula is filled by the nested parser before the Reference tag
              // arrives.
              return pendingFormula;
          }
        }
        break;
      case Reference:
        // A Reference tag is ignored when the element owns its field, because the field is then
        // inline.
        if (!ownsField) {
          Field ref = Fields.resolveReference(atts, reportEngine);
          if (pendingFormula != null) {
            // The pending formula replaces the resolved field only when the reference resolved to
            // a PlainField. It is then added to the engine's formula array and registered with
            // reference kind 0.
            if (ref instanceof Fields.PlainField) {
              reportEngine.formulaFields = (FormulaField[])Fields.appendToArray(reportEngine.formulaFields, pendingFormula);
              reportEngine.getFields().addReference(pendingFormula, 0);
              ref = pendingFormula;
            }
            // The pending formula is dropped either way, so it never carries over to a later
            // reference.
            pendingFormula = null;
          }
          //the field reference may be null
          if (referencedField != null) {
            // This element is unregistered from the old field before switching, so the old field
            // does not keep it as a holder.
            referencedField.removeReferenceHolder(this);
          }
          referencedField = ref;
          if (referencedField != null) {
            referencedField.addReferenceHolder(this);
          }
        }
        break;
      case PropertyFormula:
        try {
          FormulaField f = new FormulaField(reportEngine);
          // The source is "0" only while initPropertyFormula runs with ID 3, and it is empty on
          // return. Any exception yields null, so no parser handles this tag.
          f.setFormulaType(3);
          f.setFormulaSource("0");
          initPropertyFormula(f, 3, "");
          f.setFormulaSource("");
          return f;
        } catch (Exception e) {
          return null;
        }
      default:
        break;
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void parseEndElement(XMLTag parentName, String name, Map<String, Object> parentParserMap)
      throws FatalParserException {
    if (referencedField == null) {
      // After parsing, referencedField is never null.
      referencedField = new Fields.PlainField(); // Default if missing
    }
    super.parseEndElement(parentName, name, parentParserMap);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void parseText(String text, Map<String, Object> parserState) {
    // an element does not have text so ignore it
  }

  @Override
  void writeXml(PrintWriter writer, int ind) {
    String indent = BaseUtils.getIndent(ind);
    int ind2 = ind + 1;
    writer.print(indent + "<" + "Element" + XmlWriter.formatAttribute("type", getTypeAsString())
        + additionalXmlAttributes() + ">\n");
    // ownsField forces the inline form. Whether the field is embedded decides below whether it is
    // written inline or as a reference tag.
    if (referencedField != null && ownsField) {
      referencedField.embedded = true;
    }
    // While copying, the formula element is written before the reference tag. parseElement keeps a
    // "FormulaField" element as pendingFormula only for the Reference tag that follows, so this
    // order must be kept.
    if (copying && referencedField instanceof FormulaField) {
      referencedField.writeXmlElement(writer, ind2);
    }
    writeCommonProperties(writer, ind2, xmlOptions);
    writeBorderProperties(writer, ind2, xmlOptions);
    writeFontProperties(writer, ind2);
    writeValueProperties(writer, ind2);
    writeHyperlinkProperties(writer, ind2);
    /*Texts Properties*/
    TextPropertiesHelper.writeTextProperties(this, writer, ind2);
    // For a non-null field exactly one of the two forms is written: a reference tag here, or the
    // inline element below.
    if (referencedField != null && !referencedField.embedded) {
      StringBuilder sb = new StringBuilder();
      XmlWriter.appendReference(sb, ind2, referencedField, "field");
      writer.print(sb);
    }
    if (referencedField != null && referencedField.embedded) {
      // an embedded field is written inline
      referencedField.writeXmlElement(writer, ind2);
    }
    writer.print(indent + "<" + "/" + "Element" + ">\n");
  }

  @Override
  public List<? extends ReportComponent> getSubComponents() {
    // This returns null, not an empty list.
    return null; // a field has no subcomponents
  }

}
