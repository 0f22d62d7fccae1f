package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.ValueFormatter;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A group of drawing shapes inside a cell, optionally wrapped in a hyper-link.
 */
class CellNote extends WritableNode {

  private String href;

  private int x;

  private int y;

  private int zIndex = 0;

  private int width;

  private int height;

  private final int row;

  private final int column;

  private final int offsetX;

  private final int offsetY;

  private final String url;

  private Collection<BoundedElement> children = new ArrayList<>();

  /**
   * Creates a new cell note.
   * 
   * @param writer
   *          main writer
   * @param col
   *          column
   * @param row
   *          row
   * @param width
   *          width
   * @param height
   *          height
   * @param offsetX
   *          horizontal offset
   * @param offsetY
   *          vertical offset
   * @param url
   *          hyper-link, may be null
   * @param zOrder
   *          z-order
   */
  CellNote(OdsXmlWriter writer, int col, int row, int width, int height, int offsetX, int offsetY,
          String url, int zOrder) {
    super(writer);
    this.column = col;
    this.row = row;
    this.width = width;
    this.height = height;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.url = url;
    this.zIndex = zOrder;

    // Every note starts with a transparent frame as its first child, so the group always contains
    // at least one shape covering width by height.
    addFrame();
  }

  private void addFrame() {
    // add a transparent frame
    OdsXmlWriter writer = getWriter();
    // Sizes are in twips and converted. The frame sits at the origin, relative to the group.
    Rectangle2D r =
            new Rectangle2D.Float(ValueFormatter.twipsToUnits(0), ValueFormatter.twipsToUnits(0),
                    ValueFormatter.twipsToUnits(width), ValueFormatter.twipsToUnits(height));
    RenderContext context = writer.createContext(1, 0);
    // Stroke opacity 0 keeps the frame's outline invisible.
    context.setStrokeOpacity(0);
    RenderContext context2 = writer.copyContext(context);
    RectShape shape = new RectShape(writer, context2, r, r.getBounds(), null);
    addChild(shape);
  }

  @Override
  /** {@inheritDoc} */
  void writeStart() throws ReportException {
    // nothing for OOo
  }

  @Override
  /** {@inheritDoc} */
  void writeClose() throws ReportException {
    OdsXmlWriter w = getWriter();

    // Without a url the group is written bare. With one, it is nested in draw:a, and the two end
    // elements close the group first, then the link.
    if (url != null) {
      w.writeStartElement("draw:a");
      w.writeAttribute("xlink:type", "simple");
      w.writeAttribute("xlink:href", url);
    }
    w.writeStartElement("draw:g");
    w.writeAttribute("draw:z-index", ValueFormatter.getValue(zIndex));
    // Children are written in insertion order, the frame first.
    for (StyledElement child : this.children) {
      child.write();
    }
    w.writeEndElement();
    if (url != null) {
      w.writeEndElement();
    }
  }

  void setHref(String href) {
    this.href = href;
  }

  void addChild(BoundedElement shape) {
    this.children.add(shape);
  }

  void setX(int x) {
    this.x = x;
  }

  void setY(int y) {
    this.y = y;
  }

  int getOffsetX() {
    return offsetX;
  }

  int getOffsetY() {
    return offsetY;
  }

}
