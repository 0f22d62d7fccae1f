package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.NumberFormatter2;

import javax.xml.stream.XMLStreamException;

import java.math.BigDecimal;

/**
 * The table:table-cell with cell data of the currency type.
 */
class CurrencyNode extends OdsRow {

    private final double numberValue;

    private final NumberFormatter2 currencyInfo;

    /**
     * Creates a new instance with the parameters provided.
     * 
     * @param writer the XML writer for handling the generation of the XML document.
     * @param style the style data of the column to which this <code>OdsRow</code> node belongs. If the cell is a covered
     *            cell, then the style parameter is irrelevant.
     * @param numberValue the value to be saved within the office:value attribute.
     * @param text the text content.
     * @param currencyInfo currency format information.
     */
    CurrencyNode(XmlWriter writer, TableCellStyle style, Number numberValue, String text, NumberFormatter2 currencyInfo) {
        super(writer, style, text);
        // Kept as a double, so the written office:value has double precision. numberValue must be
        // non-null.
        this.numberValue = numberValue.doubleValue();
        this.currencyInfo = currencyInfo;
    }

    @Override
    void writeStartTag() throws XMLStreamException, ReportException {
        super.writeStartTag();
    }

    @Override
    void writeEndTag() throws XMLStreamException, ReportException {
        XmlWriter writer = getWriter();
        writer.writeAttribute("office:value-type", "currency");
        // Both attributes come before super.writeEndTag so that they precede what it emits.
        writer.writeAttribute("office:value", BigDecimal.valueOf(numberValue).toPlainString());
        super.writeEndTag();
    }

}
