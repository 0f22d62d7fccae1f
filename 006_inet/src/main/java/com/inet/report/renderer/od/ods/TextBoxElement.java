/*
 * Writes a drawing frame holding a text box with one paragraph and one span, styled by the given
 * text style name. writeEnd writes the text box before calling super.writeEnd, so the box ends up
 * nested inside the frame that the base class opened in writeStart and closes at the end.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

class TextBoxElement extends FrameElement {

    private final String styleName;

    private final String text;

    TextBoxElement( XmlWriter w, GraphicStyle style, String name, String styleName, String value, Rectangle2D bounds, AffineTransform at, int objectId ) {
        super( w, style, name, bounds, at, null, objectId );
        this.styleName = styleName;
        this.text = value;
    }

    @Override
    void writeStart() throws ReportException {
        super.writeStart();
    }

    @Override
    void writeEnd() throws ReportException {
        XmlWriter w = getWriter();
        w.writeStartElement( "draw:text-box" );
        w.writeStartElement( "text:p" );
        w.writeStartElement( "text:span" );
        // The span carries the text style name; the frame's graphic style goes to the base class.
        w.writeAttribute( "text:style-name", styleName );
        w.writeCharacters( text );
        w.writeEndElement();
        w.writeEndElement();
        w.writeEndElement();
        // Must come last so the frame closes after its text box.
        super.writeEnd();
    }
}
