package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.NumberFormatter;
import com.inet.report.renderer.od.ValueFormatter;

import javax.xml.stream.XMLStreamException;

/**
 * 
 *         ODF calc currency cell.
 */
class CurrencyCell extends CellSpan {

  private final double amount;

  private final NumberFormatter docValue;

  /**
   * Creates a new currency cell.
   * 
   * @param writer
   *          the main writer
   * @param align
   *          alignment
   * @param numberValue
   *          the numeric value to use
   * @param cellStyle
   *          name of the style
   * @param docValue
   *          the docValue
   */
  CurrencyCell(OdsXmlWriter writer, CellAlignment align, Number numberValue, String cellStyle,
          NumberFormatter docValue) {
    super(writer, align, cellStyle);
    // The amount is kept as a double, so large or precise values keep their digits.
    this.amount = numberValue.doubleValue();
    this.docValue = docValue;
  }

  @Override
  /** {@inheritDoc} */
  void writeStart() throws XMLStreamException, ReportException {
    super.writeStart();
  }

  @Override
  /** {@inheritDoc} */
  void writeClose() throws XMLStreamException, ReportException {
    OdsXmlWriter w = getWriter();
    // Both attributes must be written before super.writeClose, while the cell's start tag is still
    // open.
    w.writeAttribute("office:value-type", "currency");
    String value = ValueFormatter.formatDouble(amount);
    w.writeAttribute("office:value", value);
    super.writeClose();
  }

}
