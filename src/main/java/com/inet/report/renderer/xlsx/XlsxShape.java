package com.inet.report.renderer.xlsx;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Helper class to write drawing objects (box, lines, drawings)<br>
 * This class is a helper for SheetXmlWriter class.
 */
class XlsxShape {

    /**
     * Kinds of shapes
     */
    public enum ShapeKind {
        defaultType,
        line,
        rect,
        frame,
        roundRect,
        ellipse,
        image,
        text
    }

    private String shapeType  = ShapeKind.rect.name();

    /** write the XML code to. */
    private SheetXmlWriter writer;

    // use an absolute anchor (paper position + size) instead of a two-cell anchor
    private boolean absoluteAnchor = true;

    /**
     * Optional bounds of the visible part (rectangle)
     */
    private int[] anchorBounds;

    // the column number of the outer left side  - counting from 0 */
    private int fromCol = 0;

    // the column number of the outer right side  - counting from 0 */
    private int toCol = 1;

    // deviation of column from the left position */
    private int fromColOff = 0;

    // deviation of column from the right position */
    private int toColOff = 0;

    // the row number of the outer upper side  */
    private int fromRow = 0;

    // the row number of the outer lower side  */
    private int toRow = 1;

    // deviation of row from the upper position */
    private int fromRowOff = 0;

    // deviation of row from the lower position */
    private int toRowOff = 0;

    // the excel-internal position of the left side (not translated to emu) */
    private int originX;

    // the excel-internal width (not translated to emu) */
    private int originWidth;

    // the excel-internal position of the upper side (not translated to emu) */
    private int originY;

    // the excel-internal height (not translated to emu) */
    private int originHeight;

    // x position of this object from the left of the sheet
    private int x;

    // y position of this object from the top of the sheet
    private int y;

    // width of this object
    private int width;

    // height of this object
    private int height;

    // x position of this object from the left of the sheet in EMU
    private String emuX;

    // y position of this object from the top of the sheet in EMU
    private String emuY;

    // width of this object in EMU
    private String emuWidth;

    // height of this object in EMU
    private String emuHeight;

    // style of the shape
    private Adornment        format;

    // line color of the shape
    private int lineColor = -1;

    // background color of the shape
    private int backColor = -1;

    // transparency of background
    private int alpha = 255;

    // has this shape a shadow
    private boolean hasShadow = false;

    // line border style
    private int[] lineStyle = new int[4];

    // hyperlink target
    private String hyperlink;

    // tooltip for hyperlink target
    private String tooltip;

    // relation id of the hyperlink
    private int relId = -1;

    // the shape graphic
    private ShapeKind shape = ShapeKind.frame;

    // is this object filled with text?
    private boolean isText = false;

    // is this object filled with a picture?
    private boolean isPicture = false;

    // is this object a part of a group?
    private boolean inGroup = false;

    // info of the picture
    private PictureInfo picture;

    // the text content of the shape
    private TextBoxWriter group;

    // shape id in the current sheet
    private int shapeId = -1;

    /**
     * Create a shape that writes to the given writer.
     */
    XlsxShape(SheetXmlWriter writer) {
        this.writer = writer;
    }

    /**
     * Create a shape with the given bounds, style and hyperlink.
     */
    XlsxShape(int x, int y, int width, int height, Adornment format, String hyperlink, String tooltip) {
        this.format = format;
        this.hyperlink = hyperlink;
        this.tooltip = tooltip;

        this.originX = x;
        this.originY = y;
        this.originWidth = width;
        this.originHeight = height;

        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        if (format != null) {
            lineColor = format.getBorderColor();
            backColor = format.getBackColor();
            alpha = ColorUtils.getAlpha(backColor);
            backColor = backColor & 0xffffff;
            hasShadow = format.isShadow() && lineColor != -1; // -1 means unsupported type of line
            lineStyle[0] = format.getLineStyle( false );
        }

        isText = false;
        isPicture = false;
        inGroup = false;
    }

    /**
     * Write a single box-object with border lines
     */
    protected void writeAnchor(SheetXmlWriter writer, int sheetIndex) throws ReportException {
        this.writer = writer;
        updateCellPosition(sheetIndex);
        int offset = 0;
        // Only double lines without picture or text content are adjusted; format is read unguarded
        // here, so a shape whose lineStyle[0] is 2 must have been built with a non-null format.
        if (lineStyle[0] == 2 && !isPicture && !isText) { // adapt position and size of lines by line width in case of double lines
            int lineWidth = format.getLineWidth();
            if (shape == ShapeKind.line) {
                // A line moves by half its line width, every other shape by twice it; with line
                // width 4 that gives an offset of 2 for a line and 8 for a box.
                offset = lineWidth / 2;
            }
            else {
                offset = lineWidth * 2;
            }
        }
        // One unit is 635 EMU, so a coordinate of 100 becomes 63500 EMU; the offset shifts the
        // origin inward and shrinks the extent by the same amount.
        emuX = String.valueOf((long)((x + offset) * 635));
        emuY = String.valueOf((long)((y + offset) * 635));
        emuWidth = String.valueOf((long)((width - offset) * 635));
        // A zero extent is forced to "0" rather than the negative value that width minus offset
        // would give, so flat lines keep a zero extent.
        if (width == 0) {
            emuWidth = "0";
        }
        emuHeight = String.valueOf((long)((height - offset) * 635));
        if (height == 0) {
            emuHeight = "0";
        }

        if (absoluteAnchor) {
            writer.writeStartElement("xdr:absoluteAnchor");

            // absolute Position
            writer.writeEmptyElement("xdr:pos");
            writer.writeAttribute("x", emuX);
            writer.writeAttribute("y", emuY);

            // absolute Size
            writer.writeEmptyElement("xdr:ext");
            writer.writeAttribute("cx", emuWidth);
            writer.writeAttribute("cy", emuHeight);
        }
        else { // insert in first and last cell in which shape is located

            // computeAnchor reads x and width after updateCellPosition has moved them to the start
            // cell, so this order must stay.
            computeAnchor(sheetIndex);

            writer.writeStartElement("xdr:twoCellAnchor");

            // the outer left upper side of the shape
            writer.writeStartElement("xdr:from");

            writer.writeStartElement("xdr:col");
            writer.writeInt(fromCol);
            writer.writeEndElement();
            writer.writeStartElement("xdr:colOff");
            writer.writeInt(fromColOff);
            writer.writeEndElement();
            writer.writeStartElement("xdr:row");
            writer.writeInt(fromRow);
            writer.writeEndElement();
            writer.writeStartElement("xdr:rowOff");
            writer.writeInt(fromRowOff);
            writer.writeEndElement();

            writer.writeEndElement(); // from

            // the outer lower right side of the shape
            writer.writeStartElement("xdr:to");

            writer.writeStartElement("xdr:col");
            writer.writeInt(toCol);
            writer.writeEndElement();
            writer.writeStartElement("xdr:colOff");
            writer.writeInt(toColOff);
            writer.writeEndElement();
            writer.writeStartElement("xdr:row");
            writer.writeInt(toRow);
            writer.writeEndElement();
            writer.writeStartElement("xdr:rowOff");
            writer.writeInt(toRowOff);
            writer.writeEndElement();

            writer.writeEndElement(); // to
        }

            if (isPicture) { // insert a picture
                if (picture != null) {
                    writer.writeStartElement("xdr:pic");
                    writePicture();
                }
            }
            if (isText) { // insert a text box
                // When grouping is used, xdr:grpSp stays open here and is closed by the final end
                // element of this method together with the anchor, so the element count must stay
                // balanced.
                if (group.isGroupingUsed()) {
                    writer.writeStartElement("xdr:grpSp");
                    writeGroupProps();
                }
                writer.writeStartElement("xdr:sp");
                writeTextBoxProps();
            }

            // common properties of a shape
            if (!isPicture && !isText) {
                writer.writeStartElement("xdr:sp");
                writeShapeNonVisual();
            }

            // The shape properties are written inside whichever of xdr:pic or xdr:sp was opened
            // above; if isPicture is set but picture is null, no parent element is open and the
            // end elements below close the wrong ones.
            writer.writeStartElement("xdr:spPr");
            writer.writeStartElement("a:xfrm");
            writer.writeEmptyElement("a:off");
            writer.writeAttribute("x", emuX);
            writer.writeAttribute("y", emuY);
            writer.writeEmptyElement("a:ext");
            writer.writeAttribute("cx", emuWidth);
            writer.writeAttribute("cy", emuHeight);
            writer.writeEndElement(); // a:xrfmr

            /*
             * <a:prstGeom prst="rect"> <a:avLst /> </a:prstGeom> other shapes: a:prstGeom prst="ellipse", a:prstGeom
             * prst="roundRect", a:prstGeom prst="triangle", a:prstGeom prst="flowChartInputOutput"
             */

            writer.writeStartElement("a:prstGeom");
            writer.writeAttribute("prst", shapeType);
            writer.writeEmptyElement("a:avLst");
            writer.writeEndElement(); // a:prstGeom

            // fill
            XlsxDrawingStyles.writeFill(backColor, alpha, writer);

            // line
            XlsxDrawingStyles.writeLine(lineStyle[0], lineColor, format, writer);

            if (hasShadow) {
                XlsxDrawingStyles.writeShadow(lineColor, writer);
            }

            writer.writeEndElement(); // spPr

            if (isText) { // build text box content
                // The text content is written after spPr and before sp is closed, matching the
                // required element order.
                group.writeTextBody(x + width, y + height);
            }
            writer.writeEndElement(); // sp

            // client data element
            writer.writeEmptyElement("xdr:clientData");

        // Closes either the absolute or the two-cell anchor element opened above.
        writer.writeEndElement(); // *Anchor
    }

    /**
     * Set the object name (shape kind)
     *
     * @param shape
     */
    public void setShape(ShapeKind shape) {
        // Text and image kinds only set a flag and draw as a frame, and a frame is written with
        // the "rect" preset because it has no preset of its own.
        switch (shape) {
            case line:
                // Clearing the shadow here undoes the value set by the constructor, so setShape
                // must be called after construction for this to take effect.
                hasShadow = false; // lines never have shadow
                this.shape = shape;
                break;
            case rect:
            case roundRect:
            case ellipse:
                this.shape = shape;
                break;
            case text:
                isText = true;
                this.shape = ShapeKind.frame;
                break;
            case image:
                isPicture = true;
                this.shape = ShapeKind.frame;
                break;
            default:
                this.shape = ShapeKind.frame;
                break;
        }
        shapeType = this.shape.name();
        if (this.shape == ShapeKind.frame) {
            shapeType = ShapeKind.rect.name();
        }
    }

    /**
     * Return the Excel-internal position and length
     */
    public java.awt.Rectangle getRectangle() {
        return new java.awt.Rectangle(originX, originY, originWidth, originHeight);
    }

    /**
     * check if this shape intersects with any shapes on this sheet
     */
    boolean overlapsOtherShapes(SheetXmlWriter writer) {
        // The shape to test is taken as the last entry in the sheet's shape list, so this must run
        // right after that shape is added; fewer than two shapes means there is nothing to
        // compare.
        if (writer == null) {
            return false;
        }
        boolean retval = false;
        ArrayList objects = writer.getShapes(writer.getSheetNumber());
        if (objects != null && objects.size() > 1) {
            java.awt.Rectangle thisRectangle = ((XlsxShape)objects.get(objects.size() - 1)).getRectangle();
            for (int i = objects.size() - 2; i >= 0; i--) {
                XlsxShape otherObject = (XlsxShape)objects.get(i);
                // Only boxes, round boxes and ellipses count as obstacles; lines, frames, text and
                // pictures are ignored.
                if (otherObject.shape == ShapeKind.rect || otherObject.shape == ShapeKind.ellipse
                        || otherObject.shape == ShapeKind.roundRect) {
                    java.awt.Rectangle objRectange = otherObject.getRectangle();
                    if (thisRectangle.intersects(objRectange)) {
                        return true;
                    }
                }
            }
        }
        return retval;
    }

    /**
     * check if this shape is inside the cell range of the table
     */
    boolean isOverlappingCells(SheetGrid lines) {
        // backColor is -1 only when no format was given, because the constructor masks it to 24
        // bits otherwise.
        if (backColor == -1) {
            return false; // no background filling available -> no overlapping check
        }
        if (lines == null) {
            return false;
        }

        switch (shape) {
            case rect:
            case roundRect:
            case ellipse:
                int startLine = lines.getRowIndex(originY);
                int endLine = lines.getRowIndex(originY + originHeight);
                // Row indices are clamped to the last row, and the end row is never allowed above
                // the start row.
                if (endLine >= lines.getRows().size()) {
                    endLine = lines.getRows().size() - 1;
                }
                if (endLine < startLine) {
                    endLine = startLine;
                }
                int startColumn = lines.getColumnIndex(x);
                int endColumn = lines.getColumnIndex(x + width);

                // check the covered cell range against the table
                java.awt.Rectangle thisRectangle = new java.awt.Rectangle(startColumn, startLine + 1, endColumn - startColumn + 1, endLine - startLine + 1);
                if (lines.intersects(thisRectangle)) {
                    // Both overlap paths lower the fill alpha to 90 of 255, so the fill written
                    // later lets the cell content show through.
                    alpha = 90; // make partially transparent
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("XlsxShape design error: box-cell overlapping -> transparent color");
                    }
                    return true;
                }
                // check each covered cell for a value
                for (int row = startLine; row <= endLine; row++) {
                    for (int column = startColumn; column <= endColumn; column++) {
                        Cell cell = lines.getCell(row, column);
                        if (cell == null) {
                            continue;
                        }
                        CellStyle cellFormat = cell.getCellFormat();
                        if (cellFormat != null && cellFormat.getValueType() != -1) {
                            alpha = 90; // make partially transparent
                            if (BaseUtils.isDebug()) {
                                BaseUtils.debug("XlsxShape design error: box-cell overlapping -> transparent color");
                            }
                            return true;
                        }
                    }
                }
            // The box cases fall through to here when no overlap is found, ending at the shared
            // false return.
            default:
                break;
        }
        return false;
    }

    /**
     * Return the document style (that includes line style, color etc.)
     */
    public Adornment getFormat() {
        return format;
    }

    /**
     * Use absolute or relative positioning in Excel
     */
    public void setAbsoluteAnchor(boolean enable) {
        this.absoluteAnchor = enable;
    }

    /**
     * Set the status, if this shape is located in a group
     */
    public void setInGroup(boolean isInGroup) {
        this.inGroup = isInGroup;
    }

    /**
     * Check if the given box adjoins this shape directly below with the same left position, width and style,
     * i.e. the pair of objects can be merged
     *
     */
    public boolean isSameBox(int originX, int originY, int originWidth, Adornment otherFormat) {
        // "Directly below" means the other box starts exactly at this box's top plus its current
        // height; left position and width must match exactly.
        if (this.originX == originX &&
            this.originY + this.height == originY &&
            this.originWidth == originWidth) {

            // check background color and pattern
            if (format != null && otherFormat != null) {
                return format.getBackColor() == otherFormat.getBackColor();
            }
            // Two boxes without any format count as the same box; one with and one without never
            // do.
            return format == null && otherFormat == null;
        }

        return false;
    }

    /**
     * shape number in the current sheet (for instance to be used as refrence in group shapes)
     */
    public void setShapeId(int shapeId) {
        this.shapeId = shapeId;
    }

    /**
     * relation number of hyperlink (for instance to be used as refrence for the hyperlink)
     */
    public void setRelId(int relId) {
        this.relId = relId;
    }

    /**
     * relation number of hyperlink (for instance to be used as refrence for the hyperlink)
     */
    public int getRelId() {
        return relId;
    }

    /**
     * Check if there is a hyperlink in this object
     */
    boolean hasHyperlink() {
        // A hyperlink made only of whitespace counts as absent.
        return hyperlink != null && hyperlink.trim().length() != 0;
    }

    /**
     * Return the target of the hyperlink
     */
    public String getHyperlink() {
        return hyperlink;
    }

    /**
     * Write hyperlink target of this shape
     */
    private void writeHyperlink() throws ReportException {
        // set hyperlink if set
        if (hasHyperlink() || (tooltip != null && tooltip.trim().length() != 0)) {
            writer.writeEmptyElement("a:hlinkClick");
            writer.writeAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            if (tooltip != null && tooltip.trim().length() != 0) {
                writer.writeAttribute("tooltip", tooltip.trim());
            }
            else if (hasHyperlink()) {
                writer.writeAttribute("tooltip", hyperlink.trim());
            }

            // A relation reference is written only for a real hyperlink with a positive relation
            // id; otherwise r:id is left empty.
            if (hasHyperlink() && relId > 0) {
                writer.writeAttribute("r:id", "rId" + relId);
            }
            else {
                writer.writeAttribute("r:id", "");
            }
        }
    }

    /**
     * Set the picture that is filled in this box
     *
     */
    public void setPicture(PictureInfo picture) {
        this.picture = picture;
    }

    /**
     * Set the group that enclose this shape
     */
    public void setGroup(TextBoxWriter shapePictureGroup) {
        this.group = shapePictureGroup;
    }

    /**
     * Write a picture with file relation
     */
    void writePicture() throws ReportException {
        // common defaults for images
        writer.writeStartElement("xdr:nvPicPr");

        writer.writeStartElement("xdr:cNvPr");
        writer.writeAttribute("descr", "Image");
        writer.writeAttribute("name", "picture " + picture.getIndex());
        // The element id is the picture index plus one, so index 0 becomes id 1.
        writer.writeAttribute("id", String.valueOf(picture.getIndex() + 1));

        // set hyperlink if set
        writeHyperlink();
        // The link is cleared after being written once, so a second call writes no hyperlink for
        // this picture.
        hyperlink = null;
        tooltip = null;

        writer.writeEndElement(); // cNvPr

        writer.writeStartElement("xdr:cNvPicPr");
        writer.writeEmptyElement("a:picLocks");
        writer.writeAttribute("noChangeAspect", "1");
        writer.writeEndElement(); // cNvPicPr

        writer.writeEndElement(); // nvPicPr

        // -----------------------------------------------------------------
        writer.writeStartElement("xdr:blipFill");

        writer.writeEmptyElement("a:blip");
        writer.writeAttribute("cstate", "print");
        writer.writeAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
        writer.writeAttribute("r:embed", "rId" + picture.getRelationId());

        // crop the image if set
        if (!picture.getOriginalBounds().equals(picture.getCropBounds()) && group != null && group.isGroupingUsed()) {
            java.awt.Rectangle originSize = picture.getOriginalBounds();
            java.awt.Rectangle crop = picture.getCropBounds();

            if (crop.x < originSize.x || crop.width > originSize.width || crop.height > originSize.height) {

                writer.writeEmptyElement("a:srcRect");
                if (crop.x < originSize.x) {
                    int left = (crop.x - originSize.x) * 100 * 1000 / originSize.width;
                    writer.writeAttribute("l", String.valueOf(left));
                }
                if (crop.width > originSize.width) {
                    int right = (originSize.width - crop.width - (crop.x - originSize.x)) * 100 * 1000 / originSize.width;
                    writer.writeAttribute("r", String.valueOf(right));
                }
                if (crop.height > originSize.height) {
                    int bottom = (originSize.height - crop.height - (crop.y - originSize.y)) * 100 * 1000 / originSize.height;
                    writer.writeAttribute("b", String.valueOf(bottom));
                }
            }
        }

        writer.writeStartElement("a:stretch");
        writer.writeEmptyElement("a:fillRect");

        java.awt.Rectangle originSize = picture.getOriginalBounds();
        java.awt.Rectangle crop = picture.getCropBounds();

        // crop the image if set
        if (!originSize.equals(crop) && group == null) {

            // Example: original x 0, width 200 and crop x 20, width 150 give left 10000 and right
            // 15000, i.e. 10% and 15%.
            int left = (crop.x - originSize.x) * 100 * 1000 / originSize.width; // convert to 1/1000 percent
            int right = (originSize.width - crop.width - (crop.x - originSize.x)) * 100 * 1000 / originSize.width;
            int top = (crop.y - originSize.y) * 100 * 1000 / originSize.height;
            int bottom = (originSize.height - crop.height - (crop.y - originSize.y)) * 100 * 1000 / originSize.height;

            if (left > 0) {
                writer.writeAttribute("l", String.valueOf(left));
            }
            if (right > 0) {
                writer.writeAttribute("r", String.valueOf(right));
            }
            if (top > 0) {
                writer.writeAttribute("t", String.valueOf(top));
            }
            if (bottom > 0) {
                writer.writeAttribute("b", String.valueOf(bottom));
            }
        }

        writer.writeEndElement(); // a:stretch

        writer.writeEndElement(); // xdr:blipFill
        // -----------------------------------------------------------------
    }

    /**
     * Write nonvisual properties of the shape
     */
    private void writeShapeNonVisual() throws ReportException {
        writer.writeAttribute("textlink", "");
        writer.writeAttribute("macro", "");
        writer.writeStartElement("xdr:nvSpPr");

        writer.writeStartElement("xdr:cNvPr");
        writer.writeAttribute("name", shapeType + " " + shapeId);
        writer.writeAttribute("id", String.valueOf(shapeId));
        // set hyperlink if set
        writeHyperlink();

        writer.writeEndElement(); // cNvPr

        writer.writeEmptyElement("xdr:cNvSpPr");
        writer.writeEndElement(); // nvSpPr
    }

    /**
     * Write a group element
     */
    private void writeGroupProps() throws ReportException {

        writer.writeStartElement("xdr:nvGrpSpPr");
        writer.writeEmptyElement("xdr:cNvPr");
        // Group ids come from the sheet layout counter, so they are separate from shape ids.
        SheetLayout sheet = (SheetLayout)writer.getContext().getLayout();
        int id = sheet.nextShapeIndex();
        writer.writeAttribute("name", "group " + id);
        writer.writeAttribute("id", String.valueOf(id));
        writer.writeEmptyElement("xdr:cNvGrpSpPr");
        writer.writeEndElement(); // nvGrpSpPr

        writer.writeStartElement("xdr:grpSpPr");
        writer.writeStartElement("a:xfrm");
        writer.writeEmptyElement("a:off");
        writer.writeAttribute("x", emuX);
        writer.writeAttribute("y", emuY);

        writer.writeEmptyElement("a:ext");
        writer.writeAttribute("cx", emuWidth);
        writer.writeAttribute("cy", emuHeight);

        // Child offset and extent equal the group's own, so child shapes are placed in sheet
        // coordinates without scaling.
        writer.writeEmptyElement("a:chOff");
        writer.writeAttribute("x", emuX);
        writer.writeAttribute("y", emuY);

        writer.writeEmptyElement("a:chExt");
        writer.writeAttribute("cx", emuWidth);
        writer.writeAttribute("cy", emuHeight);
        writer.writeEndElement(); // xfrm
        writer.writeEndElement(); // grpSpPr
    }

    /**
     * Write the non-visual part of the text box
     */
    private void writeTextBoxProps() throws ReportException {
        writer.writeAttribute("textlink", "");
        writer.writeAttribute("macro", "");

        writer.writeStartElement("xdr:nvSpPr");
        writer.writeStartElement("xdr:cNvPr");
        writer.writeAttribute("name", "text box " + shapeId);
        writer.writeAttribute("id", String.valueOf(shapeId));
        // set hyperlink if set
        writeHyperlink();
        writer.writeEndElement(); // cNvPr

        writer.writeEmptyElement("xdr:cNvSpPr");
        writer.writeAttribute("txBox", "1");
        writer.writeEndElement(); // nvSpPr
    }

    /**
     * Move the position of this shape to the cell at its start position (or at the start of the anchor bounds).
     */
    private void updateCellPosition(int sheetIndex) {
        // sheetIndex is one-based here, while the line operations are looked up zero-based.
        SheetGrid lines = writer.getSheetGrid(sheetIndex - 1);

        if (lines == null) { // no tables -> no data
            return;
        }
        int row = -1;
        int column = -1;
        // With a two-cell anchor and anchor bounds, the visible top left corner picks the cell;
        // otherwise the logical origin does.
        if (!absoluteAnchor && anchorBounds != null) {
            // identify start row/column of cell
            row = lines.getRowIndex(anchorBounds[1]);
            column = lines.getColumnIndex(anchorBounds[0]);
        }
        else {
            row = lines.getRowIndex(originY);
            column = lines.getColumnIndex(originX);
        }

        // assign the first matching content cell to the shape
        Cell cell = lines.getCell(row, column);
        if (cell == null) {
            return;
        }
        // The shape snaps to the top left of the cell it starts in; if no cell is found there, x
        // and y keep their constructor values.
        x = cell.getColumn();
        y = cell.getRowStart();
    }

    /**
     * Request rectangle that define the bounds of the visual part
     */
    public void setAnchorBounds(int[] bounds) {
        if (bounds == null) {
            return;
        }
        // The bounds are copied so later height changes do not touch the caller's array; the array
        // must hold at least four values.
        this.anchorBounds = new int[4];
        anchorBounds[0] = bounds[0];
        anchorBounds[1] = bounds[1];
        anchorBounds[2] = bounds[2];
        anchorBounds[3] = bounds[3];
    }

    /**
     * Extend the height of this grouped shape and its anchor bounds by the given amount
     */
    void extendHeight(int heightMM) {
        // Only grouped shapes with anchor bounds grow; the visible bounds, the logical height and
        // the drawn height grow together.
        if (!inGroup || anchorBounds == null) {
            return;
        }
        anchorBounds[3] += heightMM;
        originHeight += heightMM;
        height = originHeight;
    }

    /**
     * Compute on which cells the shape is located (or outside of the table)
     */
    private void computeAnchor(int sheetIndex) {
        if (absoluteAnchor) {
            return;
        }

        SheetGrid lines = writer.getSheetGrid(sheetIndex - 1);

        if (lines == null) {
            return;
        }

        int top = lines.getRowIndex(originY);
        int bottom = lines.getRowIndex(originY + originHeight);

        // Rows past the table are clamped to the last row, so shapes below the table anchor to it.
        if (top >= lines.getRows().size()) {
            top = lines.getRows().size() - 1;
        }
        if (bottom >= lines.getRows().size()) {
            bottom = lines.getRows().size() - 1;
        }
        if (bottom < top) {
            bottom = top;
        }

        int left = lines.getColumnIndex(x);
        int right = lines.getColumnIndex(x + width);

        // assign the anchors that are visibly (instead of the logical anchors)
        if (anchorBounds != null) {
            int destLeft = anchorBounds[0];
            int destTop = anchorBounds[1];
            int destRight = anchorBounds[0] + anchorBounds[2];
            int destBottom = anchorBounds[1] + anchorBounds[3];

            // find out the cells that contain the visible top image
            top = lines.getRowIndex(destTop);
            bottom = lines.getRowIndex(destBottom);
            if (top >= lines.getRows().size()) {
                top = lines.getRows().size() - 1;
            }
            if (bottom >= lines.getRows().size()) {
                bottom = lines.getRows().size() - 1;
            }
            left = lines.getColumnIndex(destLeft);
            right = lines.getColumnIndex(destRight);

            // compute the distance of crop rectangle to cell bound
            if (isPicture) {
                // For pictures the anchor offsets are the EMU distances from the visible edges to
                // the start cell and end cell origins; both cells are assumed to exist.
                Cell startCell = lines.getCell(top, left);
                Cell endCell = lines.getCell(bottom, right);

                int deltaLeft = Math.abs(startCell.getColumn() - destLeft) * 635;
                int deltaTop = Math.abs(startCell.getRowStart() - destTop) * 635;
                int deltaRight = Math.abs(endCell.getColumn() - destRight) * 635;
                int deltaBottomw = Math.abs(endCell.getRowStart() - destBottom) * 635;

                // apply offsets to anchor
                fromColOff = deltaLeft;
                toColOff = deltaRight;
                fromRowOff = deltaTop;
                toRowOff = deltaBottomw;
            }
        }

        // as default an object is anchored to the cells that it starts (only in case of lines and rect, the rect is
        // extended)
        fromCol = left;
        toCol = right;

        fromRow = top;
        toRow = bottom;
        if (shape == ShapeKind.rect || shape == ShapeKind.line || shape == ShapeKind.roundRect
                || shape == ShapeKind.frame || shape == ShapeKind.ellipse) {
            Cell startCell = lines.getCell(top, left);
            Cell endCell = lines.getCell(bottom, right);

            int cellRightOffset = 0;
            int cellBottomOffset = 0;

            // default offset of lower right position of the object to the cell boundaries
            // if the object starts and ends in the same column
            if ((shape != ShapeKind.line || shape == ShapeKind.line && height == 0) && left == right && startCell != null && endCell != null) {
                cellRightOffset = (endCell.getEndColumn() - startCell.getColumn()) * 635;
            }
            // compute width for a horizontal line that is longer than the cells
            if (shape == ShapeKind.line && height == 0 && left != right && endCell != null && originX + originWidth > endCell.getColumn()) {
                cellRightOffset = (originX + originWidth - endCell.getColumn()) * 635;
            }

            // find a shape that is located within one row
            if (top == bottom) {
                if (startCell != null && endCell != null) {
                    cellBottomOffset = (endCell.getRowEnd() - startCell.getRowStart()) * 635;
                }
            }

            // if a line or rect outside of table (or smaller than one row) shall be completed (bottom-line of table
            if (shape == ShapeKind.line || shape == ShapeKind.rect || shape == ShapeKind.roundRect
                    || shape == ShapeKind.ellipse) {
                // horizontal line: no offset
                // Anpassen der Höhe für waagerecht verlaufende Linie
                if (height == 0 || (width == 0 && bottom < lines.getRows().size() - 1)) {
                    cellBottomOffset = 0;
                }
                // vertical line: we enlarge the cell to the cells bottom bound if not last cell (final line) and
                // thus, we complete the table to view final frame
                // ->adjust offset only for vertical lines and large frames outside of dtable range
                // (not inside of the table)
                if (width == 0 && top != bottom) {
                    if (endCell != null) {
                        if (originY + originHeight > endCell.getRowStart()) {
                            cellBottomOffset = (originY + originHeight - endCell.getRowStart()) * 635;
                        }

                    }
                }
            }

            // fix offsets for images or large objects (covering more than one cell)
            if (endCell != null && anchorBounds != null) {
                cellRightOffset = Math.abs(endCell.getColumn() - (anchorBounds[0] + anchorBounds[2])) * 635;
                cellBottomOffset = Math.abs(endCell.getRowStart() - (anchorBounds[1] + anchorBounds[3])) * 635;
            }

            // apply offsets to anchor
            toColOff = cellRightOffset;
            toRowOff = cellBottomOffset;

        }
    }
}
