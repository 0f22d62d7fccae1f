/*
 * Writes a field element's text-interpretation and base-URL settings to report XML and works out
 * their effective values at render time. A formula, when present, overrides the stored value
 * through FormulaFormatter. appendTextInterpretation writes each setting only when it is
 * non-default or non-null. getTextInterpretationValue lowers mode 3 to 2 when the engine cannot
 * draw graphics.
 */
package com.inet.report;

import com.inet.report.list.IntValueMap;

public class TextInterpretationWriter extends FormulaFormatter {
  /**
   * Default values keyed by property id; the static block registers only id 1061, the text
   * interpretation, with default 0.
   */
  private static final IntValueMap defaultValues;

  public static void appendTextInterpretation(TextInterpretationProperties properties, StringBuilder builder, int indent) {
    int textInterpretation = properties.getTextInterpretation();
    // The stored value is skipped when defaultValues matches it, so an element left at its default
    // writes no TextInterpretation property.
    if (!defaultValues.matchesInt(1061, textInterpretation)) {
      XmlWriteUtil.appendProperty(builder, indent, Element.XmlTag.TextInterpretation.name(), XmlWriteUtil.toXmlValue(textInterpretation));
    }

    FormulaField formula = properties.getTextInterpretationFormula();
    if (formula != null) {
      formula.appendToXml(builder, indent, "text interpretation");
    }

    String baseUrl = properties.getBaseUrl();
    if (baseUrl != null) {
      XmlWriteUtil.appendProperty(builder, indent, Element.XmlTag.BaseUrl.name(), baseUrl);
    }

    if ((formula = properties.getBaseUrlFormula()) != null) {
      formula.appendToXml(builder, indent, "base url");
    }

  }

  public static String getBaseUrlValue(FieldElement element) {
    return FormulaFormatter.evaluateStringProperty(element.getBaseUrlFormula(), element.getBaseUrl(), element.getField());
  }

  public static int getTextInterpretationValue(FieldElement element, AbstractReportEngine engine) {
    int value = FormulaFormatter.evaluateIntProperty(element.getTextInterpretationFormula(), element.getTextInterpretation(), element.getField());
    // Mode 3 falls back to mode 2 when the engine reports no graphics support, so a formula that
    // yields 3 on such an engine returns 2.
    if (value == 3 && !engine.supportsGraphics()) {
      value = 2;
    }

    return value;
  }

  static {
    (defaultValues = new IntValueMap()).put(1061, 0);
  }
}
