package com.inet.report;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.layout.ChunkProcessor;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A Report Element which dynamically displays the value of a Database or
 * FormulaField.
 *
 */
public class FieldElement extends AbstractValueElement implements BorderProperties,
                                                          HyperlinkProperties,
                                                          ParagraphProperties,
                                                          ReferenceHolder,
                                                          TextInterpretationProperties,
                                                          TextProperties {

  /**
   * Degrees of glyph rotation. The setter checks the value with
   * TextPropertiesXml.checkGlyphOrientation before storing it.
   */
  private int glyphOrientation = 0;
  private int textRotation;
  private FormulaField glyphOrientationFormula = null;
  private FormulaField textRotationFormula = null;

  private FormulaField leftIndentFormula = null;
  private FormulaField rightIndentFormula = null;
  private FormulaField firstLineIndentFormula = null;

  private FormulaField lineSpacingAbsoluteFormula = null;
  private FormulaField lineSpacingRelativeFormula = null;
  private FormulaField baseUrlFormula = null;
  private String baseUrl = null;

  private int leftIndent;
  private int firstLineIndent;
  private int rightIndent;

  /**
   * Integer.MIN_VALUE means no absolute spacing is set and lineSpacingRelative applies. The two
   * spacing setters keep exactly one of the two modes active.
   */
  private int lineSpacingAbsolute = Integer.MIN_VALUE;
  private double lineSpacingRelative = 1d;

  /**
   * Transient, so layout state is not carried through serialization.
   */
  private transient ChunkProcessor layout = null;

  /**
   *
   * @param engine the report context of this element
   * @param section the parent section that this element is a member of
   */
  @SuppressWarnings("unchecked")
  FieldElement(ReportContext<?> engine, Section section) {
    super(36, engine, section);
  }

  /**
   * Gets the indent of the first line of the paragraph.
   */
  @Override
  public int getFirstLineIndent() {
    return firstLineIndent;
  }

  /**
   * Sets the indent of the first line of the paragraph.
   */
  @Override
  public void setFirstLineIndent(int first) {
    firstLineIndent = first;
  }

  /**
   * Gets the left indent of the paragraph.
   */
  @Override
  public int getLeftIndent() {
    return leftIndent;
  }

  /**
   * Sets the left indent of the paragraph.
   */
  @Override
  public void setLeftIndent(int value) {
    // Zero is a valid indent; only negative values are rejected.
    if ( value < 0 ) {
      throw FieldErrors.invalidValue("leftIndent", value, null);
    }
    this.leftIndent = value;
  }

  /**
   * Gets the right indent of the paragraph.
   */
  @Override
  public int getRightIndent() {
    return rightIndent;
  }

  /**
   * Sets the right indent of the paragraph.
   */
  @Override
  public void setRightIndent(int value) {
    if ( value < 0 ) {
      throw FieldErrors.invalidValue("rightIndent", value, null);
    }
    this.rightIndent = value;
  }

  /**
   * Sets the LineSpacingAbsolute for formatting a FieldElement paragraph.
   *
   * @param lineSpacingAbsolute a value &gt;= 0, or Integer.MIN_VALUE to use the relative line spacing
   * @see #getLineSpacingAbsolute()
   * @see #setLineSpacingRelative( double )
   */
  @Override
  public void setLineSpacingAbsolute(int lineSpacingAbsolute) {
    // Integer.MIN_VALUE is the only negative value accepted, because it marks relative mode. For
    // example, -1 throws and 0 is allowed.
    if ( lineSpacingAbsolute < 0 && lineSpacingAbsolute != Integer.MIN_VALUE ) {
      throw FieldErrors.invalidValue("lineSpacingAbsolute", lineSpacingAbsolute, null);
    }
    this.lineSpacingAbsolute = lineSpacingAbsolute;
    // Switches modes. Leaving absolute mode restores relative spacing to 1. Entering it stores
    // -Double.MAX_VALUE as relative, so setLineSpacingAbsolute(240) makes getLineSpacingRelative()
    // return -Double.MAX_VALUE.
    if ( lineSpacingAbsolute == Integer.MIN_VALUE ) {
      lineSpacingRelative = 1d;
    } else {
      lineSpacingRelative = -Double.MAX_VALUE;
    }
  }

  /**
   * If the {@link #lineSpacingAbsolute}-value is not {@link Integer#MIN_VALUE}
   * then {@link #lineSpacingRelative} will be ignored.
   *
   * @return the absolute line spacing, or Integer.MIN_VALUE if the relative line spacing is used
   */
  @Override
  public int getLineSpacingAbsolute() {
    return lineSpacingAbsolute;
  }

  /**
   * Sets the relative line spacing. Setting it resets the
   * {@link #lineSpacingAbsolute}-value to {@link Integer#MIN_VALUE}.
   *
   * @param lineSpacingRelative a non-negative factor; -Double.MAX_VALUE resets it to 1
   */
  @Override
  public void setLineSpacingRelative(double lineSpacingRelative) {
    // -Double.MAX_VALUE is the only negative accepted. Doubles that large are spaced far more than
    // 1E-3 apart, so in practice only that exact value passes. -Infinity still throws.
    if ( lineSpacingRelative < 0 && Math.abs(lineSpacingRelative - -Double.MAX_VALUE) > 1E-3 ) {
      throw FieldErrors.illegalArgument((Object) Double.toString(lineSpacingRelative), "lineSpacingRelative", (ErrorCode) null);
    }

    // Feeding back the marker from getLineSpacingRelative() while absolute mode is on gives a
    // factor of 1, not a negative one.
    if ( Math.abs(lineSpacingRelative - -Double.MAX_VALUE) < 1E-3 ) {
      this.lineSpacingRelative = 1d;
    } else {
      this.lineSpacingRelative = lineSpacingRelative;
    }

    // Always leaves absolute mode, so whichever spacing setter runs last decides the mode.
    lineSpacingAbsolute = Integer.MIN_VALUE;
  }

  /**
   * Gets the relative line spacing as a multiple of single line height, you can also change the line height using
   * {@link #setLineSpacingAbsolute(int) } which will override the relative line spacing if you set it to a value
   * other than {@link Integer#MIN_VALUE}.
   *
   * @return the double
   */
  @Override
  public double getLineSpacingRelative() {
    return lineSpacingRelative;
  }

  /**
   * Gets how the text of this field is interpreted.
   *
   * @return the text interpretation
   */
  @Override
  public int getTextInterpretation() {
    return textInterpretation;
  }

  /**
   * Sets how the text of this field is interpreted.
   *
   * @param value the new text interpretation
   */
  @Override
  public void setTextInterpretation(int value) {
    textInterpretation = value;
  }

  /**
   * @return the formula used to set the text interpretation
   */
  @Override
  public FormulaField getTextInterpretationFormula() {
    return textInterpretationFormula;
  }

  /**
   *
   * @param field the formula used to set the text interpretation
   */
  @Override
  public void setTextInterpretationFormula(FormulaField field) {
    // The previous formula is refreshed before it is replaced. Id 1061 is the same id that
    // applyAttribute and applyFormula use for text interpretation.
    FormulaField.refreshFormula(textInterpretationFormula);
    textInterpretationFormula = setupPropertyFormula( field, 1061, "text interpretation" );
  }

  /**
   * @return the base URL for rendering relative links and images in the field
   */
  @Override
  public String getBaseUrl() {
    return baseUrl;
  }

  /**
   * @return the formula used to compute the base URL for rendering relative links and images in the field
   */
  @Override
  public FormulaField getBaseUrlFormula() {
    return baseUrlFormula;
  }

  /**
   * Set the base url for resolving relative image links
   *
   * @param baseUrl the base URL
   */
  @Override
  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  /**
   * Sets the formula to compute a base url for resolving relative image links
   *
   * @param baseUrlFormula the formula to compute the base URL
   */
  @Override
  public void setBaseUrlFormula(FormulaField baseUrlFormula) {
    FormulaField.refreshFormula(this.baseUrlFormula);
    this.baseUrlFormula = setupPropertyFormula( baseUrlFormula, 121214, "base url");
  }

  @Override
  public String paramString() {
    StringBuffer buffer = new StringBuffer(super.paramString());
    buffer.append("\n");
    buffer.append("\t");
    // A missing field is reported as the text "null" instead of throwing.
    if ( valueField != null ) {
      buffer.append(Msg.getMsg("withField", valueField.paramString()));
    } else {
      buffer.append(Msg.getMsg("withField", String.valueOf(valueField)));
    }
    return buffer.toString();
  }

  ChunkProcessor getLayout() {
    return layout;
  }

  void setLayout(ChunkProcessor layout) {
    this.layout = layout;
  }

  @Override
  public List<FormulaField> getPropertyFormulas() {
    // Extends the list built by the superclass; only the text interpretation formula is added
    // here.
    List<FormulaField> formulaFields = super.getPropertyFormulas();
    if (textInterpretationFormula != null)
      formulaFields.add(textInterpretationFormula);
    return formulaFields;
  }

  @Override
  public void resetReferences() {
    super.resetReferences();
    // A missing field is only logged, so resetting references continues for the remaining
    // elements.
    if ( getField() != null ) {
      (reportContext).getFields().addReference(getField(), 2);
    } else {
      BaseUtils.warning( "Warning! " + this + " at " + getX() + ", " + getY() + " has a null field!");
    }
  }

  @Override
  void changeAllAliases(String fs, String ns, Datasource ds) throws ReportException {
    // Only SQL fields without an old alias are rebound, by the same name under the new alias. For
    // example, field "name" with ns "Customers" is looked up as "Customers.name". The method
    // throws FieldReferenced if that field does not exist.
    if ( ( valueField instanceof SQLField ) && fs.length() == 0 ) {
      String fullName = ns + '.' + valueField.getName();
      DatabaseField field2 = reportContext.getEngine().getFields().getDatabaseField(fullName);
      if ( field2 == null ) {
        Object[] params = { valueField.getName(), ns };
        throw ReportExceptionFactory.createReportException( ErrorCode.FieldReferenced, params);
      } else {
        setField(field2);
      }
    }
    // Runs after the rebinding, so the superclass sees the new field.
    super.changeAllAliases(fs, ns, ds);
  }

  /**
   * How the glyphs in the text should be oriented relative to the page.
   *
   * @return the degrees of rotation
   */
  @Override
  public int getGlyphOrientation() {
    return glyphOrientation;
  }

  /**
   * How the glyphs in the text should be oriented relative to the page.
   *
   * @param glyphOrientation the degrees of rotation
   */
  @Override
  public void setGlyphOrientation( int glyphOrientation ) {
    // Validation comes first, so a rejected value leaves the previous orientation in place.
    TextPropertiesXml.checkGlyphOrientation(glyphOrientation);
    this.glyphOrientation = glyphOrientation;
  }

  /**
   * Formula to calculate the {@link #setGlyphOrientation(int)}.
   *
   * @param glyphOrientationFormula the formula
   */
  @Override
  public void setGlyphOrientationFormula( FormulaField glyphOrientationFormula ) {
    FormulaField.refreshFormula(this.glyphOrientationFormula);
    this.glyphOrientationFormula = setupPropertyFormula( glyphOrientationFormula, 1110, "glyph orientation" );
  }

  /**
   * Formula to calculate the {@link #setGlyphOrientation(int)}.
   *
   * @return glyph orientation
   */
  @Override
  public FormulaField getGlyphOrientationFormula() {
    return glyphOrientationFormula;
  }

    /**
     * How the text should be rotated relative to the page.<br>
     * <b> The actual style rotation of the FieldElement.   </b>
     *
     * @param rotation degrees of rotation
     */
    @Override
    public void setTextRotation( int rotation ) {
        // Validation comes first, so a rejected value leaves the previous rotation in place.
        TextPropertiesXml.checkTextRotation(rotation);
        this.textRotation = rotation;
    }

    /**
     * How the text should be rotated relative to the page.<br>
     * <b> The actual style rotation of the FieldElement.   </b>
     *
     * @return the degrees of rotation
     */
    @Override
    public int getTextRotation() {
        return textRotation;
    }

    /**
     * Calculate by Formula {@link #setTextRotation(int)}.<br>
     * @return formula the formula for the text rotation
     */
    @Override
    public FormulaField getTextRotationFormula() {
        return textRotationFormula;
    }

    /**
     * Calculate by Formula {@link #setTextRotation(int)}<br>
     * <b> The actual style rotation of the FieldElement.   </b>
     * @param textRotationFormula formula for the text rotation
     */
    @Override
    public void setTextRotationFormula(FormulaField textRotationFormula) {
        FormulaField.refreshFormula(this.textRotationFormula);
        this.textRotationFormula = setupPropertyFormula( textRotationFormula, 1009, "text rotation" );
    }

  @Override
  public void setCanGrow( boolean canGrow ) {
    super.setCanGrow(canGrow);
    // Requires a field to be set. Types 6 and 7 are the kinds named in setCanGrowCount's message,
    // and for them growing is capped at one line.
    int fType = getField().valueType;
    if ( fType == 6 || fType == 7 ) {
      setCanGrowCount(1);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setCanGrowCount( int canGrowCount ) {
    int fType = getField().valueType;
    // For those types only 0 and 1 are accepted; every other type is left to the superclass.
    if ( ( fType == 6 || fType == 7 )
         && ( canGrowCount > 1 || canGrowCount < 0 ) ) {
      throw new IllegalArgumentException("Number or Currency Fields can only have a 'can grow' limit of 0 or 1");
    }
    super.setCanGrowCount(canGrowCount);
  }

  @Override
  void applyAttribute(int attId, String value) {
    // Attribute ids match the property ids in applyFormula. Numeric values that do not parse throw
    // NumberFormatException to the caller.
    switch ( attId ) {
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
      default:
        break;
    }
    // Called for every id, including those handled above, so the superclass also applies its own
    // attributes.
    super.applyAttribute( attId, value );
  }

  @Override
  void applyNamedAttribute( String name, String value ) {
    Element.NamedAttribute att;
    // Unknown names map to DefaultAttribute and are ignored instead of failing the load.
    try {
      att = Element.NamedAttribute.valueOf(name);
    } catch ( IllegalArgumentException ex ) {
      att = Element.NamedAttribute.DefaultAttribute;
    }
    switch ( att ) {
      case TextInterpretation:
        setTextInterpretation( Integer.parseInt( value ) );
        break;
      case BaseUrl:
        setBaseUrl( value );
        break;
      default:
        break;
    }
  }

  @Override
  void appendXml( StringBuilder buffy, int indent ) {
    StringPropertiesXml.appendStringProperties((FieldElement)this, buffy, indent);
    ValueElementXml.appendExtraProperties((FieldElement)this, buffy, indent);
  }

  @SuppressWarnings({"fallthrough"})
  @Override
  void applyFormula(FormulaField formula) {
    // Dispatches on the property id that setupPropertyFormula stored with the formula.
    switch ( formula.propertyId ) {
      case 1009:
        setTextRotationFormula( formula );
        break;
      case 1061:
        setTextInterpretationFormula( formula );
        break;
      case 1063:
        setLeftIndentFormula( formula );
        break;
      case 1062:
        setFirstLineIndentFormula( formula );
        break;
      case 1064:
        setRightIndentFormula( formula );
        break;
      case 121212:
        setLineSpacingRelativeFormula(formula);
        break;
      case 121213:
        setLineSpacingAbsoluteFormula( formula );
        break;
      case 1110:
        setGlyphOrientationFormula( formula );
        break;
      case 121214:
        setBaseUrlFormula(formula);
      default:
        super.applyFormula( formula );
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
  public void setFirstLineIndentFormula(FormulaField firstLineIndentFormula) {
    FormulaField.refreshFormula(this.firstLineIndentFormula);
    this.firstLineIndentFormula = setupPropertyFormula( firstLineIndentFormula, 1062, "indent first line" );
  }

  @Override
  public void setLeftIndentFormula(FormulaField leftIndentFormula) {
    FormulaField.refreshFormula(this.leftIndentFormula);
    this.leftIndentFormula = setupPropertyFormula( leftIndentFormula, 1063, "left indent" );
  }

  @Override
  public void setLineSpacingAbsoluteFormula(FormulaField lineSpacingAbsoluteFormula) {
    FormulaField.refreshFormula(this.lineSpacingAbsoluteFormula);
    this.lineSpacingAbsoluteFormula = setupPropertyFormula( lineSpacingAbsoluteFormula, 121213, "line spacing absolute" );
  }

  @Override
  public void setLineSpacingRelativeFormula(FormulaField lineSpacingRelativeFormula) {
    FormulaField.refreshFormula(this.lineSpacingRelativeFormula);
    this.lineSpacingRelativeFormula = setupPropertyFormula( lineSpacingRelativeFormula, 121212, "line spacing relative" );
  }

  @Override
  public void setRightIndentFormula(FormulaField rightIndentFormula) {
    FormulaField.refreshFormula(this.rightIndentFormula);
    this.rightIndentFormula = setupPropertyFormula( rightIndentFormula, 1064, "right indent" );
    this.rightIndentFormula = rightIndentFormula;
  }

  @Override
  public NodeParser parseElement( XMLTag type, String name, Attributes attributes, Map<String, Object> hints ) throws FatalParserException {
    // A null type skips the property groups and is handled by tag name below.
    if (type != null) {
      switch( type ) {
        case TextProperties:
          // Nested property formulas go to the superclass. Every other name is a single text
          // attribute with no child parser, hence null.
          if (name.equals(XMLTag.PropertyFormula.name()))
            return super.parseElement(type, name, attributes, hints);
          else
            TextPropertiesXml.readTextAttribute((FieldElement)this, name, attributes);
          return null;
        case StringProperties:
          if (name.equals(XMLTag.PropertyFormula.name()))
            return super.parseElement(type, name, attributes, hints);
          else {
            // Entries without a "value" attribute are skipped.
            String value = attributes.getValue( "value" );
            if ( value == null ) {
              return null;
            }
            StringPropertiesXml.readStringAttribute((FieldElement)this, name, value);
          }
          return null;
        case CommonProperties:
        case BorderProperties:
        case HyperlinkProperties:
        case FontProperties:
        case NumberProperties:
        case DateProperties:
        case TimeProperties:
        case DateTimeProperties:
        case BooleanProperties:
          return super.parseElement( type, name, attributes, hints );
        default:
          break;
      }
    }
    XMLTag t =  XMLTag.getValueOf(name);
    switch ( t ) {
      case Field:
        String fieldType = attributes.getValue( "type" );
        if ( fieldType != null ) {
          String vType = attributes.getValue( "valueType" );
          int valueType = -1;
          // -1 is kept when no valueType attribute is present. Non-numeric text throws
          // NumberFormatException.
          if ( vType != null ) {
            valueType = Integer.valueOf( vType );
          }
          // Only an element showing a group name takes the inline field. Its group becomes the
          // parser for the nested content.
          if ( fieldType.equals( "GroupNameField" ) && showsGroupName == true ) {
            valueField.writtenInline = true;
            valueField.setValueType( valueType );
            if ( this.container instanceof CrossTabColumn ) {
              // 1 marks a cross-tab column container and 2 a cross-tab row; other containers leave
              // the position unchanged.
              valueField.crossTabPosition = 1;
            } else if ( this.container instanceof CrossTabRow ) {
              valueField.crossTabPosition = 2;
            }
            return valueField.getGroup();
          }
        }
        break;
      case Reference:
        // This element is removed as holder from the old field before it registers with the new
        // one, so the old field does not keep a stale holder.
        if ( showsGroupName == false ) {
          Field field = Fields.readReference( attributes, reportContext );
          if ( valueField != null ) {
            valueField.removeReferenceHolder( this );
          }
          valueField = field;
          if ( valueField != null ) {
            valueField.addReferenceHolder( this );
          }
        }
        break;
      case PropertyFormula:
        try {
          String text = "";
          FormulaField field = new FormulaField(reportContext);
          // The formula gets text "0" while setupPropertyFormula registers it and is blanked
          // afterwards. It is returned so the parser fills in the real text.
          field.setFormulaType(3);
          field.setTextSilently("0");
          setupPropertyFormula( field, 3, text );
          field.setTextSilently("");
          return field;
        } catch ( Exception e ) {
          // the formula could not be created, nothing is returned
        }
        break;
      default:
        break;
    }
    return null;
  }

  @Override
  public void parseText( String s, Map<String, Object> hints ) {
    // text content is ignored
  }
  
  @Override
  public void parseEndElement( XMLTag type, String name, Map<String, Object> hints ) throws FatalParserException {
    // After parsing, valueField is never null; an element without a field reference gets an
    // EmptyField.
    if ( valueField == null ) {
      valueField = new Fields.EmptyField();
    }
    super.parseEndElement( type, name, hints );
  }

  @Override
  void printXml( PrintWriter buffy, int depth ) {
    String ind = BaseUtils.indent(depth);
    depth++;
    buffy.print( ind + "<" + "Element" + XmlWriter.attribute("type", getTypeAsString()) + extraXmlAttributes() + ">\n" );
    // Group name fields are written inline instead of as a reference.
    if ( valueField != null && showsGroupName ) {
      valueField.writtenInline = true;
    }
    writeBorderXml(buffy, depth, styleSource);
    writeBackgroundXml(buffy, depth, styleSource);
    writeCommonXml(buffy, depth);
    writeFontXml(buffy, depth );
    writeHyperlinkXml(buffy, depth);
    TextPropertiesXml.printProperties((FieldElement)this, buffy, depth );
    // Exactly one form of the field is written, either a reference or the inline definition,
    // depending on writtenInline.
    if ( valueField != null && !valueField.writtenInline ) {
      StringBuilder sbFieldBuffer = new StringBuilder();
      XmlWriter.appendFieldReference( sbFieldBuffer, depth, valueField, "field");
      buffy.print(sbFieldBuffer);
    }
    if ( valueField != null && valueField.writtenInline ) {
      valueField.writeXml( buffy, depth );
    }
    buffy.print( ind + "<" + "/" + "Element" + ">\n" );
  }

}
