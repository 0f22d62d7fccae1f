package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.opendocument.OdfFormat;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A group of drawable elements, written as draw:g.
 */
class DrawFrame extends OdsElement {

    /**
     * Children are written in insertion order. The rectangle added by createShape is always the
     * first.
     */
    private Collection<PositionedElement> children;

    private int zIndex;

    private int height;

    private int width;

    private final int top;

    private final int left;

    private final int originX;

    private final int originY;

    private final String url;

    private String description;

    private int offsetX;

    private int offsetY;

    /**
     * Creates a new instance with the parameters provided.
     * 
     * @param writer the XML writer for handling the generation of the XML document.
     * @param originX the x coordinates of the area for generating the frame, in twips.
     * @param originY the y coordinates of the area for generating the frame, in twips.
     * @param width the frame's width, in twips.
     * @param height the frame's height, in twips.
     * @param left the x coordinates of the frame, in twips.
     * @param top the y coordinates of the frame, in twips.
     * @param url the external address of the document to be opened when the user clicked on this hyperlink.
     * @param zIndex the depth of the frame within the stacking line. The back frames have lower indexes and the front frames
     *            have higher indexes.
     */
    DrawFrame(XmlWriter writer, int originX, int originY, int width, int height, int left, int top, String url, int zIndex) {
        super(writer);
        this.children = new ArrayList<PositionedElement>();
        this.zIndex = 0;

        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
        this.url = url;
        this.zIndex = zIndex;
        // Runs last because it reads width and height and adds the first child.
        createShape();
    }

    private void createShape() {
        XmlWriter writer = getWriter();

        // convert twips to fifteenths
        float x = OdfFormat.twipsToFifteenths(0);
        float y = OdfFormat.twipsToFifteenths(0);
        float w = OdfFormat.twipsToFifteenths(width);
        float h = OdfFormat.twipsToFifteenths(height);
        // The rectangle sits at 0,0 inside the group and spans the frame's width and height.
        // Origin, left and top play no part in it.
        Rectangle2D shapeRect = new Rectangle2D.Float(x, y, w, h);
        GraphicStyle frameStyle = writer.createDrawStyle(1.0F, 0);
        // Stroke opacity 0 hides the rectangle's outline.
        frameStyle.setStrokeOpacity(0.f);
        // The instance returned by internDrawStyle replaces the local one, and the shape uses that
        // returned instance.
        frameStyle = writer.internDrawStyle(frameStyle);
        RectShape shape = new RectShape(writer, frameStyle, shapeRect, shapeRect.getBounds(), null);
        addChild(shape);
    }

    @Override
    void writeStartTag() throws ReportException {
        // nothing to do
    }

    @Override
    void writeEndTag() throws ReportException {
        XmlWriter writer = getWriter();

        // draw:a
        if (url != null) {
            // With a url, draw:a wraps the group and is closed after it, so elements are closed in
            // the reverse order of opening.
            writer.writeStartElement("draw:a");
            writer.writeAttribute("xlink:type", "simple");
            writer.writeAttribute("xlink:href", url);
        }

        // draw:g
        writer.writeStartElement("draw:g");
        writer.writeAttribute("draw:z-index", OdfFormat.intString(zIndex));
        for (StyledElement child : children) {
            child.write();
        }
        writer.writeEndElement();

        if (url != null) {
            // end of draw:a
            writer.writeEndElement();
        }
    }

    /**
     * Set the description of this field.
     * 
     * @param description the description
     */
    void setDescription(String description) {
        this.description = description;
    }

    void addChild(PositionedElement child) {
        children.add(child);
    }

    void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    int getLeft() {
        return left;
    }

    int getTop() {
        return top;
    }

}
