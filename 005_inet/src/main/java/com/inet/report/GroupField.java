package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.chart.format.ReportFormatContext;
import com.inet.report.formula.FormulaBase;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;
import com.inet.report.util.AttributeUtils;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A GroupField is a virtual field with the GroupName of a Group.
 */
@PublicApi
public class GroupField extends Field implements Validatable, ReferencingObject {

  @SuppressWarnings("javadoc")
  private enum GroupAttribute {
    DefaultAttribute,
    GroupNumber,
    Reference,
    PropertyFormula,
    Indentation;
  }

  private int groupNumber;

  private ReferenceHelper referenceTracker = new ReferenceHelper(this);

  /**
   * For internal use only.
   */
  @SuppressWarnings("javadoc")
  GroupField(ReportContext2 renderer, Group group) {
    super();
    if (renderer == null) {
      throw new IllegalStateException("no renderer");
    }
    this.type = 12;
    this.reportContext = renderer;
    setGroup(group);
    group.owningField = this;
  }

  GroupField(ReportContext2 renderer) {
    super();
    if (renderer == null) {
      throw new IllegalStateException("no renderer");
    }
    this.type = 12;
    this.reportContext = renderer;
  }

  /**
   * It is not possible to set a name for a group field.
   * 
   * @throws ReportException to indicate that this functionality is not supported
   */
  @Override
  public void setName(String name) throws ReportException {
    throw ReportExceptionFactory.createReportException(ReportErrorCode.CantSetGroupFieldName);
  }

  /**
   * 
   * {@inheritDoc}
   */
  @Override
  public Group getGroup() {
    return super.getGroup();
  }

  /**
   * Get the type of this Group.
   * 
   * @return type of this Group
   * @see Group
   */
  public int getGroupType() {
    return groupType;
  }

  /**
   * Gets the DatabaseField object that is used for the group.
   * 
   * @return the DatabaseField of the Group object
   */
  @Override
  public Field getField() {
    if (getGroup() != null) {
      return getGroup().getField();
    }
    return null;
  }

  /**
   * Sets the DatabaseField object that is used for the group.
   * 
   * @param newField the DatabaseField to set as the field of the Group object
   */
  @Override
  public void setField(Field newField) {
    Group group = getGroup();
    if (group != null) {
      group.setField(newField);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  Field[] newArray(int size) {
    return new GroupField[size];
  }

  /**
   * For internal use only.
   */
  @SuppressWarnings("javadoc")
  @Override
  protected void writeProperties(PrintWriter writer, int indent) {
    StringBuilder builder = new StringBuilder();
    AttributeWriter.appendAttribute(builder, indent, "GroupNumberType", AttributeWriter.formatNumber(groupType));
    if (getGroup() != null) {
      AttributeWriter.appendAttribute(builder,
                                      indent,
                                      "GroupNumber",
                                      AttributeWriter.formatNumber(getGroup().indexOf() - 1));
      // Without a sort or print formula the group body is written inline here; otherwise only a
      // reference by the field's id is written, and the Reference branch of parseAttribute
      // rebuilds the group from it.
      if (getGroup().sortFormula == null && getGroup().printFormula == null) {
        getGroup().writeBody(writer, indent, true);
      } else {
        AttributeWriter.appendAttribute(builder, indent, getGroup().getField(), "id");
      }
    }
    if (builder.length() > 0) {
      writer.print(builder);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  void applyAttribute(int code, String value, FallbackEngineLoader fileReader) {
    switch (code) {
    case 202:
      // Integer.parseInt throws NumberFormatException on a non-numeric value, and nothing here
      // catches it.
      setGroupNumber(Integer.parseInt(value));
      // register this field as a group field
      fileReader.reportInfo.groupFieldList.add(this);
      return;
    default:
      super.applyAttribute(code, value, fileReader);
    }
  }

  /**
   * Gets the value type of the GroupField value.
   * 
   * @return the value type of the GroupField value
   * @see FormulaField
   */
  @Override
  public int getValueType() {
    Group group = getGroup();
    Field source;
    // The value type follows the source that is shown as the group name: 1 uses the name database
    // field, 2 the name formula, anything else the group field. The group and the chosen source
    // must not be null.
    switch (group.getCustomizeGroupNameField()) {
    case 1: {
      source = group.getGroupNameDbField();
      break;
    }
    case 2: {
      source = group.getGroupNameFormula();
      break;
    }
    default: {
      source = group.getField();
    }
    }
    return source.getValueType();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    int customize = getGroup().getCustomizeGroupNameField();
    switch (customize) {
    // In mode 0 a name database field takes priority over the group field when one is set.
    case 0:
      if (getGroup().getGroupNameDbField() != null) {
        return getGroup().getGroupNameDbField().getName();
      }
      return getGroup().getField().getName();
    case 1:
      Field groupNameField = getGroup().getGroupNameField();
      if (groupNameField != null) {
        if (groupNameField.getField() != null) {
          return groupNameField.getField().getName();
        } else {
          return groupNameField.getName();
        }
      } else {
        // This caches the fallback name in the inherited name field as a side effect of the
        // getter.
        return name = getField().getName();
      }
    case 2:
      FormulaField formulaField = getGroup().getGroupNameFormula();
      if (formulaField != null) {
        return formulaField.getFormula();
      } else {
        return name = getField().getName();
      }
    }
    // Reached only for a customize mode other than 0, 1 or 2.
    return "unknown group name";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void addReferencedObject(ReferenceHolder refHolder) {
    referenceTracker.addReferencedObject(refHolder);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final ReferenceHolder[] getReferencedObjects() {
    return referenceTracker.getReferencedObjects();
  }

  /**
   * Gets the number of objects that reference this field.
   * 
   * @return the number of referencing objects
   */
  public final int getRealReferencedObjectCount() {
    return referenceTracker.getRealReferencedObjectCount();
  }

  /**
   * Gets the number of objects that reference this field.
   * 
   * @return the number of referencing objects
   */
  public final int getReferencedObjectCount() {
    // This returns the same count as getRealReferencedObjectCount.
    return referenceTracker.getRealReferencedObjectCount();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void removeReferencedObject(ReferenceHolder refHolder) {
    referenceTracker.removeReferencedObject(refHolder);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void resetReferences() {
    referenceTracker.resetReferences();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void setReferences() {
    if (getGroup() != null) {
      // The group, not this field, records the reference, so references are only restored while a
      // group is set.
      getGroup().addReferenceHolder(this);
    }
  }

  /**
   * Write XML body information of the group.
   * 
   * @param writer the writer to print on
   * @param indent the indentation before each line
   */
  @SuppressWarnings("javadoc")
  protected void writeGroupBody(PrintWriter writer, int indent) {
    StringBuilder builder = new StringBuilder();
    if (getGroup() != null) {
      // When suppressNumber is set, the group number is left out both here and in the group body.
      if (!suppressNumber) {
        AttributeWriter.appendAttribute(builder,
                                        indent,
                                        "group_number",
                                        AttributeWriter.formatNumber(getGroup().indexOf() - 1));
      }

      if (getGroup().sortFormula == null && getGroup().printFormula == null) {
        getGroup().writeBody(writer, indent, !suppressNumber);
      }
    }
    if (builder.length() > 0) {
      writer.print(builder);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public NodeParser parseElement(ReportElementType aType,
                                 String elementName,
                                 Attributes atts,
                                 Map<String, Object> fallbackObjects) throws FatalParserException {
    NodeParser subnode = null;
    ReportElementType curType = ReportElementType.fromName(elementName);
    switch (curType) {
    case PropertyFormula:
      String propertyType = atts.getValue("propertyType");
      try {
        if (propertyType != null && propertyType.equals("SortDirectionFormula")) {
          FormulaField sortDirectionFormula = new FormulaField(reportContext);
          sortDirectionFormula.setFormulaType(3);
          // The placeholder text is set before the formula is registered with the group and is
          // cleared afterwards, so the parsed formula text is what remains.
          sortDirectionFormula.setFormulaText("0 // default value");
          propertyType = atts.getValue("propertyType");
          if (propertyType != null) {
            sortDirectionFormula.symbolCode = ReportSymbols.getSymbolCode(propertyType);
            getGroup().setFormulaField(sortDirectionFormula.symbolCode, sortDirectionFormula, null, false);
          }
          sortDirectionFormula.setFormulaText("");
          subnode = sortDirectionFormula;
        }
      } catch (IllegalStateException e) {
        BaseUtils.printStackTrace(e);
      }
      break;
    case AreaPair:
      // Only the area pair with section id 30 is handed to the group to parse; other area pairs
      // are ignored here.
      if (AttributeUtils.getSectionId(atts) == 30) {
        subnode = getGroup();
      }
      break;
    default:
      parseAttribute(elementName, atts);
      break;
    }
    return subnode;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  void parseAttribute(String aType, final Attributes atts) {
    String value = atts.getValue("value");
    // An element without a value attribute is ignored, including a Reference element.
    if (value == null) {
      return;
    }
    GroupAttribute aAttribute = GroupAttribute.DefaultAttribute;
    try {
      // An unknown element name throws IllegalArgumentException, which is ignored; the name then
      // falls through to the default attribute handling.
      aAttribute = GroupAttribute.valueOf(aType);
    } catch (IllegalArgumentException e) {
    }
    switch (aAttribute) {
    case GroupNumber:
      setGroupNumber(Integer.parseInt(value));
      // groupNumberIndex keeps the number that was read, so it is still known before a group is
      // resolved.
      groupNumberIndex = getGroupNumber();
      break;
    case Reference:
      try {
        if ("id".equals(atts.getValue("name"))) {
          Field field = Fields.createField(atts, reportContext);
          Group group = reportContext.getEngine().getGroupForField(field);
          // The group is resolved from the referenced field, and this field becomes its owning
          // field before the remaining attributes are applied.
          group.owningField = this;
          if ((field.getGroup() == null)) {
            field.setGroup(group);
          }
          parseAttributes(atts);
          value = atts.getValue("printSection");
          if (value != null) {
            // Integer.valueOf throws NumberFormatException on a non-numeric printSection, and the
            // ReportException catch does not catch it.
            group.setSectionWillBePrinted(Integer.valueOf(value));
          }
          setGroup(group);
        }
      } catch (ReportException e) {
        BaseUtils.printStackTrace(e);
      }
      break;
    case Indentation:
      // The group must already be set; parse order has to put the reference before the
      // indentation.
      getGroup().setIndentation(Integer.parseInt(value));
      break;
    default:
      try {
        super.parseAttribute(aType, atts);
      } catch (Exception e) {
      }
      break;
    }
  }

  /**
   * The group order number (0-based) that this GroupField belongs to.
   * 
   * @param number the group number
   */
  void setGroupNumber(int number) {
    groupNumber = number;
  }

  /**
   * The group order number (0-based) that this GroupField belongs to.
   * 
   * @return the group number
   */
  int getGroupNumber() {
    return groupNumber;
  }

  /**
   * Check if all necessary parameters of this ReportComponent are set.
   * 
   * @return the result of the check
   */
  @Override
  public Validity validate() {
    Group group = getGroup();
    if (group == null) {
      return new Validity(Validity.ValidityState.ERROR, null);
    }

    Validity val;
    if (getField() == null) {
      val = new Validity(Validity.ValidityState.ERROR, null);
    } else {
      val = EngineSupport.checkField(getField());
    }

    if (!val.getState().equals(Validity.ValidityState.VALID)) {
      return val;
    }

    // Hierarchical grouping also needs a valid parent field; otherwise its check result is
    // returned.
    if (group.getHierarchicalGrouping() == true) {
      val = EngineSupport.checkField(group.getParentField());
      if (!val.getState().equals(Validity.ValidityState.VALID)) {
        return val;
      }
    }
    return val;
  }
  
  /**
   * @return the current value of this group
   * @throws ReportException if the value cannot be evaluated
   */
  @Override
  Object getValue() throws ReportException {
    RecordCursor rc = reportContext.getRecordCursor();
    Group group = getGroup();
    
    // Sort direction 3 maps the record to the first named group whose formula is true. If none
    // matches and the other type is 0, the other name is returned; otherwise evaluation continues
    // below.
    if (group.getSortDirection() == 3) {
      SpecifiedOrder spec = group.getSpecifiedOrder();
      for (int i = 0; i < spec.getCount(); i++) {
        if (spec.getFormulaField(i) != null) {
          // check whether the current group value matches this named group
          Object val = reportContext.getFormulaValue(spec.getFormulaField(i), group.getField());
          if (val != null && val instanceof Boolean && (Boolean)val) {
            return spec.getName(i);
          }
        }
      }
      if (spec.getOtherType() == 0) {
        return spec.getOtherName();
      }
    }
    
    if (group.getSortDirection() == 4) {
      if(rc.isSortBySummaryAvailable()) {
        BySummaryOrder order = group.getBySummaryOrder();
        if (order.getValues() == null) {
          //initialize the summary value for the group
          order.initSummaryValues(rc.getGroupIndex(this) - 1);
        }
        // The current record index is one-based, so record 1 reads slot 0; a String in that slot
        // marks an "other" record.
        if (order.getValues()[rc.getCurrentRecordIndex() - 1] instanceof String) {
          return order.getOtherName();
        }
      }
    }
    // With custom formulas, the value is the custom formula result, or null when none is set, and
    // no formatting is applied.
    if (group.formulaCount > 0) {
      FormulaField ff = group.customFormula;
      if (ff == null) {
        return null;
      }
      Field field = group.getField();
      return reportContext.getFormulaValue(ff, field);
    }
    Object value = rc.getFieldValue(true, group.getField());

    FormulaBase formulaBase = reportContext.getFormulaEngine().getBase();
    // Plain values are formatted with the report's locale and numeral settings, so the returned
    // value is the displayed group name.
    return group.formatValue(value, new ReportFormatContext(reportContext.getLocale(), reportContext.numeralFormat,
                                                            reportContext.getNumeralLanguage()), formulaBase, true);
  }

}
