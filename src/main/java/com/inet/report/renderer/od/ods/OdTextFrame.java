/*
 * Writes a text frame shape: the superclass handles the frame's anchor, bounds, transform and
 * z-order, and writeEndXml places a draw:text-box holding one paragraph with one styled span of
 * the text before the superclass finishes.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Text frame shape element
 */
class OdTextFrame extends OdAbstractFrame {

    private final String text;

    private final String textStyleName;

    OdTextFrame(final OdsDocument odsDocument, final OdsGraphicStyle graphicStyle, final String anchor,
            final String textStyleName, final String text, final Rectangle2D bounds, final AffineTransform transform,
            final int zOrder) {
        super(odsDocument, graphicStyle, anchor, bounds, transform, null, zOrder);
        this.textStyleName = textStyleName;
        this.text = text;
    }

    @Override
    void writeStartXml() throws ReportException {
        super.writeStartXml();
    }

    @Override
    void writeEndXml() throws ReportException {
        // The span, paragraph and text box are closed in reverse order here, so they are complete
        // before the superclass end step runs.
        final OdsDocument doc = getDocument();
        doc.writeStartElement("draw:text-box");
        doc.writeStartElement("text:p");
        doc.writeStartElement("text:span");
        doc.writeAttribute("text:style-name", textStyleName);
        doc.writeCharacters(text);
        doc.writeEndElement();
        doc.writeEndElement();
        doc.writeEndElement();
        super.writeEndXml();
    }
}
