/*
 * Turns one report box, line, image or text box into a DrawingML anchor element of an XLSX drawing
 * part. The constructor records the source rectangle and the border and background from an
 * Adornment; setters then choose the shape kind, cell area, picture, text writer and ids before
 * write is called with the sheet number. write first moves the position to the top-left corner of
 * the table cell it starts in and converts coordinates to EMU strings. It then emits either an
 * absolute anchor or a two-cell anchor computed from table rows and columns, followed by the
 * picture, text box or plain shape and its fill, line and shadow through XlsxShapeStyleWriter. The
 * static and instance overlap checks let callers find shapes that cover earlier shapes or filled
 * cells, and the cell check lowers the fill alpha.
 */
package com.inet.report.renderer.xlsx;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;

import java.awt.Rectangle;
import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * A drawing shape (box, line, image or text box) of an XLSX sheet.
 */
class XlsxShape {

    /**
     * Shape kinds accepted by setShapeType; text and image are stored as frame with a flag set,
     * and frame and defaultType are written with the rect preset geometry.
     */
    public enum ShapeType {
        defaultType, line, rect, frame, roundRect, ellipse, image, text
    }

    /**
     * When true, write emits an absolute anchor positioned in EMU; when false, a two-cell anchor
     * whose cells and offsets come from computeCellAnchor.
     */
    private boolean absolute = true;

    /**
     * Two-cell anchor start and end: column and row indices plus offsets in EMU, filled only by
     * computeCellAnchor; the end defaults to column 1 and row 1.
     */
    private int fromCol, fromColOff;
    private int toCol = 1, toColOff;
    private int fromRow, fromRowOff;
    private int toRow = 1, toRowOff;

    /**
     * Rectangle given at construction, kept for bounds, the overlap tests, isSameShape and anchor
     * computation, while posX and posY may later be moved to a cell corner by loadCellPosition.
     */
    private int originX, originWidth, originY, originHeight;

    private int posX, posY;
    private int width, height;
    /**
     * EMU strings computed in write and reused by the spPr transform and by writeGroupShape, so
     * they only hold values during and after write.
     */
    private String xEmu, yEmu, cxEmu, cyEmu;

    /**
     * Colors without alpha, where -1 means no color; backAlpha holds the 0 to 255 alpha split off
     * the background color and is lowered to 90 by overlapsCells.
     */
    private int lineColor = -1;
    private int backColor = -1;
    private int backAlpha = 255;
    private boolean shadow = false;
    /**
     * Only index 0 is assigned, from the top border style; write and
     * XlsxShapeStyleWriter.writeLine read 0 as no line, 2 as double, 3 as dashed and 4 as dotted.
     */
    private int[] lineStyles = new int[4];

    private String hyperlink;
    private String tooltip;
    /**
     * Relationship number of the hyperlink; the r:id attribute only references it when it is above
     * zero.
     */
    private int relId = -1;

    /**
     * Preset geometry name written to a:prstGeom and used in the shape name; setShapeType keeps it
     * in step with shapeType.
     */
    private String presetName = ShapeType.rect.name();

    private ShapeType shapeType = ShapeType.frame;
    private boolean hasText = false;
    private boolean hasImage = false;
    private boolean autoGrow = false;
    private XlsxImage picture;
    /**
     * Produces the text body and decides whether the text box is wrapped in a group shape; it must
     * be set before write when hasText is true, since write calls it without a null check.
     */
    private ShapeTextWriter group;

    private int shapeId = -1;

    private Adornment format;

    /**
     * Private copy of the cell area as x, y, width and height, set by setCellRect and grown by
     * growHeight.
     */
    private int[] cellRect;

    private XlsxWriter writer;

    /**
     * Creates a shape that only knows its writer; all geometry keeps its defaults.
     */
    XlsxShape( XlsxWriter writer ) {
        this.writer = writer;
    }

    /**
     * The background alpha is read before the color is masked to its 24 RGB bits, so the alpha
     * survives while backColor keeps only RGB. A shadow is only kept when a border color exists,
     * and without a format both colors stay -1 so no fill and no line are written.
     */
    XlsxShape( int x, int y, int width, int height, Adornment box, String hyperlink, String tooltip ) {
        this.format = box;
        this.hyperlink = hyperlink;
        this.tooltip = tooltip;
        originX = x;
        originY = y;
        originWidth = width;
        originHeight = height;
        posX = x;
        posY = y;
        this.width = this.originWidth;
        this.height = this.originHeight;
        if( format != null ) {
            lineColor = format.getBorderColor();
            backColor = format.getBackColor();
            backAlpha = ColorUtils.getAlpha( backColor );
            backColor = backColor & 0xFFFFFF;
            shadow = format.hasShadow() && lineColor != -1;
            lineStyles[0] = format.getTopStyle();
        }
        hasText = false;
        hasImage = false;
        autoGrow = false;
    }

    /**
     * Must be called after the shape type, ids, picture and text writer are set; it also stores
     * the writer that the private write helpers use. Elements are written in this order: anchor,
     * picture and/or (group and) text box or plain shape, spPr with transform, geometry, fill,
     * line and shadow, then the text body, clientData and the closing of the anchor.
     */
    protected void write( XlsxWriter writer, int sheetNo ) throws ReportException {
        this.writer = writer;
        loadCellPosition( sheetNo );

        // A double border on a plain shape insets it by pixelSize: a rect with line width 10 gets
        // pixelSize 20, so posX 100 and width 200 become x 120*635 = 76200 and cx 180*635 = 114300
        // EMU, while a line uses only half the width. lineStyles[0] is only nonzero when a format
        // was given, so format is not null here.
        int pixelSize = 0;
        // double border style
        if( lineStyles[0] == 2 && !hasImage && !hasText ) {
            int width = format.getLineWidth();
            if( shapeType == ShapeType.line ) {
                pixelSize = width / 2;
            } else {
                pixelSize = width * 2;
            }
        }

        xEmu = String.valueOf( (long)( ( posX + pixelSize ) * 635 ) );
        yEmu = String.valueOf( (long)( ( posY + pixelSize ) * 635 ) );
        cxEmu = String.valueOf( (long)( ( width - pixelSize ) * 635 ) );
        // A zero width or height is written as 0 instead of the negative value the inset would
        // give.
        if( width == 0 ) {
            cxEmu = "0";
        }
        cyEmu = String.valueOf( (long)( ( height - pixelSize ) * 635 ) );
        if( height == 0 ) {
            cyEmu = "0";
        }

        // the offsets are in EMU (English Metric Units; 1 point = 12700 EMU)
        // The drawingML specification for Shapes references coordinate systems in EMU, never pixels.
        if( absolute ) {
            // simple approach with absolute position

            writer.startElement( "xdr:absoluteAnchor" );
            // An absolute anchor needs only the EMU position and size computed above.
            writer.startEmptyElement( "xdr:pos" );
            writer.writeAttribute( "x", xEmu );
            writer.writeAttribute( "y", yEmu );
            writer.startEmptyElement( "xdr:ext" );
            writer.writeAttribute( "cx", cxEmu );
            writer.writeAttribute( "cy", cyEmu );
        } else {
            // compute cells for anchor
            computeCellAnchor( sheetNo );

            // draw shapes into a cell
            writer.startElement( "xdr:twoCellAnchor" );
            // start position of the shape
            writer.startElement( "xdr:from" );
            // cell number from left
            writer.startElement( "xdr:col" );
            // Column and row values are zero-based indices from computeCellAnchor; the offsets are
            // EMU distances inside those cells.
            writer.writeText( fromCol );
            writer.endElement();
            // offset in column
            writer.startElement( "xdr:colOff" );
            writer.writeText( fromColOff );
            writer.endElement();
            // cell number from above
            writer.startElement( "xdr:row" );
            writer.writeText( fromRow );
            writer.endElement();
            // offset in row
            writer.startElement( "xdr:rowOff" );
            writer.writeText( fromRowOff );
            writer.endElement();
            writer.endElement();

            // end position of the shape
            writer.startElement( "xdr:to" );
            // cell number from left
            writer.startElement( "xdr:col" );
            writer.writeText( toCol );
            writer.endElement();
            // offset in column
            writer.startElement( "xdr:colOff" );
            writer.writeText( toColOff );
            writer.endElement();
            // cell number from above
            writer.startElement( "xdr:row" );
            writer.writeText( toRow );
            writer.endElement();
            // offset in row
            writer.startElement( "xdr:rowOff" );
            writer.writeText( toRowOff );
            writer.endElement();
            writer.endElement();
        }

            // Only written when setPicture supplied an image.
            if( hasImage && picture != null ) {
                writer.startElement( "xdr:pic" );
                writePicture();
            }

            // When the text writer reports an active text box, the text shape is nested in a group
            // shape whose transform equals the shape's own.
            if( hasText ) {
                if( group.isTextBoxActive() ) {
                    writer.startElement( "xdr:grpSp" );
                    writeGroupShape();
                }

                writer.startElement( "xdr:sp" );
                writeTextBoxNonVisual();
            }

            // Boxes, lines and ellipses that carry neither image nor text become a simple sp
            // element.
            if( !hasImage && !hasText ) {
                writer.startElement( "xdr:sp" );
                writeSpNonVisual();
            }

            writer.startElement( "xdr:spPr" );

            // The transform repeats the EMU position and size computed above.
            writer.startElement( "a:xfrm" );
            writer.startEmptyElement( "a:off" );
            writer.writeAttribute( "x", xEmu );
            writer.writeAttribute( "y", yEmu );

            writer.startEmptyElement( "a:ext" );
            writer.writeAttribute( "cx", cxEmu );
            writer.writeAttribute( "cy", cyEmu );
            writer.endElement();

            writer.startElement( "a:prstGeom" );
            writer.writeAttribute( "prst", presetName );
            writer.startEmptyElement( "a:avLst" );
            writer.endElement();

            // The fill uses backAlpha, which overlapsCells may have lowered; the line uses only
            // the top border style.
            XlsxShapeStyleWriter.writeFill( backColor, backAlpha, writer );
            XlsxShapeStyleWriter.writeLine( lineStyles[0], lineColor, format, writer );
            if( shadow ) {
                XlsxShapeStyleWriter.writeShadow( lineColor, writer );
            }

            writer.endElement();

            //
            // Text box
            //
            if( hasText ) {
                // The text writer receives the right and bottom edge of the shape in the same
                // units as posX and posY.
                group.writeBody( posX + width, posY + height );
            }

            writer.endElement();

            writer.startEmptyElement( "xdr:clientData" );
        writer.endElement();
    }

    /**
     * text and image only set their flag and keep the frame type, so a later call does not clear
     * those flags; line removes any shadow. presetName follows shapeType except that frame is
     * written as rect, so ellipse gives "ellipse" and image gives "rect".
     */
    public void setShapeType( ShapeType type ) {
        switch( type ) {
            case rect:
            case ellipse:
            case roundRect:
                shapeType = type;
                break;
            case text:
                hasText = true;
                shapeType = ShapeType.frame;
                break;
            case line:
                shadow = false;
                shapeType = type;
                break;
            case image:
                hasImage = true;
                shapeType = ShapeType.frame;
                break;
            default:
                shapeType = ShapeType.frame;
                break;
        }
        presetName = shapeType.name();
        if( shapeType == ShapeType.frame ) {
            presetName = ShapeType.rect.name();
        }
    }

    /**
     * Uses the constructor rectangle, whose height growHeight may have extended, not the position
     * moved by loadCellPosition.
     */
    public Rectangle bounds() {
        return new Rectangle( originX, originY, originWidth, originHeight );
    }

    /**
     * Checks if the shape at the end of {@code shapes} overlaps a solid shape (rect, ellipse,
     * roundRect) that occurs earlier. Does not check for overlapping with text, images, or cells.
     *
     * @param shapes the list of shapes to check, must not be null
     * @return true if the shape overlaps an earlier shape
     */
    static boolean overlapsEarlier( @Nonnull ArrayList<XlsxShape> shapes ) {
        // Compares the last shape with each earlier one, from the nearest back to the first, and
        // stops at the first hit. Shapes still typed frame (the default, also used for text and
        // images) and fully transparent ones never count as covering.
        int count = shapes.size();
        if( count < 2 ) {
            return false;
        }

        Rectangle shapeBox = shapes.get( count - 1 ).bounds();
        for( int i = count - 2; i >= 0; i-- ) {
            XlsxShape earlier = shapes.get( i );
            if( earlier.backAlpha == 0 ) {
                // a transparent shape does not hide anything
                continue;
            }
            if( earlier.shapeType == ShapeType.rect || earlier.shapeType == ShapeType.ellipse || earlier.shapeType == ShapeType.roundRect ) {
                Rectangle bounds2 = earlier.bounds();
                if( shapeBox.intersects( bounds2 ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if a solid shape overlaps cells of the table. If so, the shape is made partly
     * transparent.
     *
     * @param table the table
     * @return {@code true} if the shape was made transparent
     */
    boolean overlapsCells( XlsxTable table ) {
        // Only opaque rect, ellipse and roundRect shapes are tested; a hit sets backAlpha to 90 of
        // 255, which writeSolidColor writes as an alpha of 35000.
        if( backAlpha == 0 ) {
            return false; // a transparent shape does not hide anything
        }
        if( table == null ) {
            return false;
        }
        switch( shapeType ) {
            case rect:
            case ellipse:
            case roundRect:
                // the rows covered by the original box
                int blockFromY = table.findBlockIndex( originY );
                int blockToY = table.findBlockIndex( originY + originHeight );
                if( blockToY > table.getRows().size() ) {
                    blockToY = table.getRows().size();
                }
                if( blockToY < blockFromY ) {
                    blockToY = blockFromY;
                }

                int colFromX = table.findColumnIndex( posX );
                int colToX = table.findColumnIndex( posX + width );

                // Merged cells are tested with a rectangle of cell indices whose width and height
                // count both ends, so columns 2 to 4 give width 3.
                if( table.overlapsMergeCell( new Rectangle( colFromX, blockFromY + 1, ( colToX - colFromX ) + 1, ( blockToY - blockFromY ) + 1 ) ) ) {
                    backAlpha = 90;
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "XlsxShape design error: box-cell overlapping -> transparent color" );
                    }
                    return true;
                }

                // search for overlaps
                for( int row = blockFromY; row < blockToY; row++ ) {
                    for( int col = colFromX; col < colToX; col++ ) {
                        Cell fromCell = table.getCell( row, col );
                        if( fromCell != null ) {
                            CellStyle fromStyle = fromCell.getCellStyle();
                            if( fromStyle != null ) {
                                if( fromStyle.getValueType() == -1 ) {
                                    continue;
                                }

                                // no solid shapes over the cell
                                backAlpha = 90;
                                if( BaseUtils.isDebug() ) {
                                    BaseUtils.debug( "XlsxShape design error: box-cell overlapping -> transparent color" );
                                }
                                return true;
                            }
                        }
                    }
                }
                break;
            default:
                return false;
        }
        return false;
    }

    public Adornment getFormat() {
        return format;
    }

    public void setAbsolute( boolean absolute ) {
        this.absolute = absolute;
    }

    public void setAutoGrow( boolean autoGrow ) {
        this.autoGrow = autoGrow;
    }

    /**
     * True when the given box continues this one straight below: same x and width, and y equal to
     * this shape's bottom, so originY 100 with height 20 matches y 120. The formats must agree on
     * back color and style, or both be null.
     */
    public boolean isSameShape( int x, int y, int width, Adornment format1 ) {
        if( originX == x && originY + height == y && originWidth == width ) {
            if( format != null && format1 != null ) {
                return format.getBackColor() == format1.getBackColor() && format.getStyle( false ) == format1.getStyle( false );
            }
            return format == null && format1 == null;
        }
        return false;
    }

    public void setShapeId( int shapeId ) {
        this.shapeId = shapeId;
    }

    public void setRelId( int relId ) {
        this.relId = relId;
    }

    public int getRelId() {
        return relId;
    }

    boolean hasHyperlink() {
        // A link that is blank or only whitespace counts as none.
        return hyperlink != null && hyperlink.trim().length() != 0;
    }

    public String getHyperlink() {
        return hyperlink;
    }

    private void writeHyperlink() throws ReportException {
        // Nothing is written unless a non-blank hyperlink or tooltip exists. The tooltip prefers
        // the trimmed tooltip and falls back to the trimmed link; the relationship id is only
        // referenced when a link exists and relId is above zero, otherwise r:id is written empty.
        if( hasHyperlink() || tooltip != null && tooltip.trim().length() != 0 ) {
            writer.startEmptyElement( "a:hlinkClick" );
            writer.writeAttribute( "xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships" );
            if( tooltip != null && tooltip.trim().length() != 0 ) {
                writer.writeAttribute( "tooltip", tooltip.trim() );
            } else if( hasHyperlink() ) {
                writer.writeAttribute( "tooltip", hyperlink.trim() );
            }
            if( hasHyperlink() && relId > 0 ) {
                writer.writeAttribute( "r:id", "rId" + relId );
            } else {
                writer.writeAttribute( "r:id", "" );
            }
        }
    }

    public void setPicture( XlsxImage picture ) {
        this.picture = picture;
    }

    public void setGroup( ShapeTextWriter theText ) {
        this.group = theText;
    }

    /**
     * Writes the pic non-visual properties and blip fill; the name and id come from the picture's
     * row index, so row 3 gives "picture 3" and id 4.
     */
    void writePicture() throws ReportException {
        writer.startElement( "xdr:nvPicPr" );
        writer.startElement( "xdr:cNvPr" );
        writer.writeAttribute( "descr", "Image" );
        writer.writeAttribute( "name", "picture " + picture.getRowIndex() );
        writer.writeAttribute( "id", String.valueOf( picture.getRowIndex() + 1 ) );
        writeHyperlink();
        // Clearing link and tooltip after they are written keeps a text box written later in the
        // same write call from emitting the link a second time.
        hyperlink = null;
        tooltip = null;
        writer.endElement();
        writer.startElement( "xdr:cNvPicPr" );
        writer.startEmptyElement( "a:picLocks" );
        writer.writeAttribute( "noChangeAspect", "1" );
        writer.endElement();
        writer.endElement();

        writer.startElement( "xdr:blipFill" );
        writer.startEmptyElement( "a:blip" );
        writer.writeAttribute( "cstate", "print" );
        writer.writeAttribute( "xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships" );
        writer.writeAttribute( "r:embed", "rId" + picture.getImageIndex() );
        // Inside an active text box, a crop area reaching beyond the image bounds is written as
        // source-rectangle offsets, which are negative here: bounds x 10 with width 100 and crop x
        // 0 give l = (0-10)*100000/100 = -10000.
        if( !picture.getBounds().equals( picture.getCropBounds() ) && group != null && group.isTextBoxActive() ) {
            // cut image
            Rectangle bounds = picture.getBounds();
            Rectangle cropBounds = picture.getCropBounds();
            if( cropBounds.x < bounds.x || cropBounds.width > bounds.width || cropBounds.height > bounds.height ) {
                /*
                 * left offset. The units are percentage, divided by a thousand. For example, -20000
                 * is -20%, and 100000 is 100%
                 */
                writer.startEmptyElement( "a:srcRect" );
                int leftPercent;
                if( cropBounds.x < bounds.x ) {
                    leftPercent = ( ( cropBounds.x - bounds.x ) * 100 * 1000 ) / bounds.width;
                    writer.writeAttribute( "l", String.valueOf( leftPercent ) );
                }

                // right offset. The units are percentage, divided by a thousand.
                // For example, -20000 is -20%, and 100000 is 100%
                if( cropBounds.width > bounds.width ) {
                    // With equal x, bounds width 100 and crop width 120 give r =
                    // (100-120-0)*100000/100 = -20000.
                    int rightPercent = ( ( bounds.width - cropBounds.width - ( cropBounds.x - bounds.x ) ) * 100 * 1000 ) / bounds.width;
                    writer.writeAttribute( "r", String.valueOf( rightPercent ) );
                }

                // bottom offset. The units are percentage, divided by a thousand.
                // For example, -20000 is -20%, and 100000 is 100%
                if( cropBounds.height > bounds.height ) {
                    int bottomPercent = ( ( bounds.height - cropBounds.height - ( cropBounds.y - bounds.y ) ) * 100 * 1000 ) / bounds.height;
                    writer.writeAttribute( "b", String.valueOf( bottomPercent ) );
                }
            }
        }
        writer.startElement( "a:stretch" );
        writer.startEmptyElement( "a:fillRect" );
        // fill image
        // left offset. The units are percentage, divided by a thousand. For example, -20000 is
        // -20%, and 100000 is 100%
        Rectangle bounds = picture.getBounds();
        Rectangle cropBounds = picture.getCropBounds();
        // Without a text writer, a crop inside the image is written on fillRect and only positive
        // offsets are emitted: bounds 0,0,100,50 with crop 10,0,80,50 give l = 10000 and r =
        // (100-80-10)*100000/100 = 10000, while t and b are 0 and left out.
        if( !bounds.equals( cropBounds ) && group == null ) {
            int leftPercent = ( ( cropBounds.x - bounds.x ) * 100 * 1000 ) / bounds.width;
            int rightPercent = ( ( bounds.width - cropBounds.width - ( cropBounds.x - bounds.x ) ) * 100 * 1000 ) / bounds.width;
            int topPercent = ( ( cropBounds.y - bounds.y ) * 100 * 1000 ) / bounds.height;
            int bottomPercent = ( ( bounds.height - cropBounds.height - ( cropBounds.y - bounds.y ) ) * 100 * 1000 ) / bounds.height;
            if( leftPercent > 0 ) {
                writer.writeAttribute( "l", String.valueOf( leftPercent ) );
            }
            if( rightPercent > 0 ) {
                writer.writeAttribute( "r", String.valueOf( rightPercent ) );
            }
            if( topPercent > 0 ) {
                writer.writeAttribute( "t", String.valueOf( topPercent ) );
            }
            if( bottomPercent > 0 ) {
                writer.writeAttribute( "b", String.valueOf( bottomPercent ) );
            }
        }
        writer.endElement();
        writer.endElement();
    }

    /**
     * The name joins the preset and the shape id, as in "ellipse 7", and the id stays -1 unless
     * setShapeId was called.
     */
    private void writeSpNonVisual() throws ReportException {
        writer.writeAttribute( "textlink", "" );
        writer.writeAttribute( "macro", "" );
        writer.startElement( "xdr:nvSpPr" );
        writer.startElement( "xdr:cNvPr" );
        writer.writeAttribute( "name", presetName + " " + shapeId );
        writer.writeAttribute( "id", String.valueOf( shapeId ) );
        writeHyperlink();
        writer.endElement();
        writer.startEmptyElement( "xdr:cNvSpPr" );
        writer.endElement();
    }

    /**
     * The group id comes from the layout of the writer's current container, which must be a
     * GroupLayout or the cast fails. The child offset and extent equal the group's own, so child
     * coordinates map one to one.
     */
    private void writeGroupShape() throws ReportException {
        writer.startElement( "xdr:nvGrpSpPr" );
        writer.startEmptyElement( "xdr:cNvPr" );
        int groupID = ( (GroupLayout)writer.getContainer().getLayout() ).getGroupId();
        writer.writeAttribute( "name", "group " + groupID );
        writer.writeAttribute( "id", String.valueOf( groupID ) );
        writer.startEmptyElement( "xdr:cNvGrpSpPr" );
        writer.endElement();

        writer.startElement( "xdr:grpSpPr" );
        writer.startElement( "a:xfrm" );
        writer.startEmptyElement( "a:off" );

        writer.writeAttribute( "x", xEmu );
        writer.writeAttribute( "y", yEmu );

        writer.startEmptyElement( "a:ext" );
        writer.writeAttribute( "cx", cxEmu );
        writer.writeAttribute( "cy", cyEmu );

        writer.startEmptyElement( "a:chOff" );
        writer.writeAttribute( "x", xEmu );
        writer.writeAttribute( "y", yEmu );
        writer.startEmptyElement( "a:chExt" );
        writer.writeAttribute( "cx", cxEmu );
        writer.writeAttribute( "cy", cyEmu );

        writer.endElement();
        writer.endElement();
    }

    /**
     * Differs from writeSpNonVisual only in the "text box" name and the txBox flag that marks the
     * shape as a text box.
     */
    private void writeTextBoxNonVisual() throws ReportException {
        writer.writeAttribute( "textlink", "" );
        writer.writeAttribute( "macro", "" );
        writer.startElement( "xdr:nvSpPr" );
        writer.startElement( "xdr:cNvPr" );
        writer.writeAttribute( "name", "text box " + shapeId );
        writer.writeAttribute( "id", String.valueOf( shapeId ) );
        writeHyperlink();
        writer.endElement();
        writer.startEmptyElement( "xdr:cNvSpPr" );
        writer.writeAttribute( "txBox", "1" );
        writer.endElement();
    }

    /**
     * Moves the position of the shape to the top left corner of the cell it starts in.
     *
     * @param sheetNo the index to the sheet (1-based)
     */
    private void loadCellPosition( int sheetNo ) {
        // sheetNo is 1-based, so sheet 1 reads table 0; without a table, or without a cell at the
        // found indices, posX and posY keep the constructor values.
        XlsxTable table = writer.getTable( sheetNo - 1 );
        if( table == null ) {
            return;
        }

        int row = 0;
        int col = 0;
        // A relative shape with a cell area moves to the cell holding the start of that area;
        // every other shape moves to the cell holding the box origin.
        if( !absolute && cellRect != null ) {
            row = table.findBlockIndex( cellRect[1] );
            col = table.findColumnIndex( cellRect[0] );
        } else {
            row = table.findBlockIndex( originY );
            col = table.findColumnIndex( originX );
        }

        Cell cell = table.getCell( row, col );
        if( cell == null ) {
            return;
        }

        posX = cell.getX();
        posY = cell.getY();
    }

    /**
     * Sets the cell area where the shape must be drawn.
     *
     * @param cellRect the area with the starting point first and the width and height after that.
     *            If {@code null}, nothing is changed.
     */
    public void setCellRect( int[] cellRect ) {
        if( cellRect == null ) {
            return;
        }
        // Copies the first four entries so later changes to the caller's array do not move the
        // shape; an array shorter than four throws here.
        this.cellRect = new int[4];
        this.cellRect[0] = cellRect[0];
        this.cellRect[1] = cellRect[1];
        this.cellRect[2] = cellRect[2];
        this.cellRect[3] = cellRect[3];
    }

    /**
     * Only auto-growing shapes with a cell area grow; the increase extends the cell area, the
     * origin height and the drawn height together so bounds and anchors agree.
     */
    void growHeight( int heightIncrease ) {
        if( !autoGrow || cellRect == null ) {
            return;
        }
        cellRect[3] += heightIncrease;
        originHeight += heightIncrease;
        height = originHeight;
    }

    /**
     * Initializes {@link #fromCol}, {@link #fromColOff}, {@link #toCol}, {@link #toColOff} and
     * {@link #fromRow}, {@link #fromRowOff}, {@link #toRow}, {@link #toRowOff} so that the shape is
     * placed into the cells it overlaps with.
     * <p>
     * If {@code cellRect} is defined, this is the space where the shape is drawn.
     *
     * @param sheetNo the index to the sheet (1-based)
     */
    private void computeCellAnchor( int sheetNo ) {
        if( absolute ) {
            return;
        }

        XlsxTable table = writer.getTable( sheetNo - 1 );
        if( table == null ) {
            return;
        }

        // the rows covered by the original box
        int blockFromY = table.findBlockIndex( originY );
        int blockToY = table.findBlockIndex( originY + originHeight );
        if( blockFromY >= table.getRows().size() ) {
            blockFromY = table.getRows().size() - 1;
        }
        if( blockToY >= table.getRows().size() ) {
            blockToY = table.getRows().size() - 1;
        }
        if( blockToY < blockFromY ) {
            blockToY = blockFromY;
        }

        // Columns come from the moved position; a cell area replaces rows and columns with those
        // holding its start and end corners, without the end-before-start check.
        int colFrom = table.findColumnIndex( posX );
        int colTo = table.findColumnIndex( posX + width );

        if( cellRect != null ) {
            int fromXInsetPt = cellRect[0];
            int fromYInsetPt = cellRect[1];
            int toXInsetPt = cellRect[0] + cellRect[2];
            int toYInsetPt = cellRect[1] + cellRect[3];
            blockFromY = table.findBlockIndex( fromYInsetPt );
            blockToY = table.findBlockIndex( toYInsetPt );
            if( blockFromY >= table.getRows().size() ) {
                blockFromY = table.getRows().size() - 1;
            }
            if( blockToY >= table.getRows().size() ) {
                blockToY = table.getRows().size() - 1;
            }
            colFrom = table.findColumnIndex( fromXInsetPt );
            colTo = table.findColumnIndex( toXInsetPt );

            // For images with a cell area, the start and end offsets are the EMU distances from
            // each found cell's top-left corner to the matching corner of the area.
            if( hasImage ) {
                // offset for images with defined cellRect
                Cell cellFrom = table.getCell( blockFromY, colFrom );
                Cell cellTo = table.getCell( blockToY, colTo );

                fromColOff = Math.abs( cellFrom.getX() - fromXInsetPt ) * 635;
                fromRowOff = Math.abs( cellFrom.getY() - fromYInsetPt ) * 635;
                toColOff = Math.abs( cellTo.getX() - toXInsetPt ) * 635;
                toRowOff = Math.abs( cellTo.getY() - toYInsetPt ) * 635;
            }
        }

        fromCol = colFrom;
        toCol = colTo;

        fromRow = blockFromY;
        toRow = blockToY;

        // end position
        if( shapeType == ShapeType.rect || shapeType == ShapeType.line || shapeType == ShapeType.roundRect || shapeType == ShapeType.frame
            || shapeType == ShapeType.ellipse ) {
            Cell cellFrom = table.getCell( blockFromY, colFrom );
            Cell cellTo = table.getCell( blockToY, colTo );

            int toColOffTemp = 0;
            int toRowOffTemp = 0;

            // A non-line, or a horizontal line, that starts and ends in one column gets an end
            // offset from that column's left edge to its right edge.
            if( ( shapeType != ShapeType.line || shapeType == ShapeType.line && height == 0 ) && colFrom == colTo ) {
                toColOffTemp = ( cellTo.getRight() - cellFrom.getX() ) * 635;
            }

            // A horizontal line crossing columns ends inside its last column: originX 100, width
            // 150 and a last cell at x 200 give (250-200)*635 = 31750 EMU.
            if( shapeType == ShapeType.line && height == 0 && colFrom != colTo && originX + originWidth > cellTo.getX() ) {
                toColOffTemp = ( originX + originWidth - cellTo.getX() ) * 635;
            }

            // A shape within one row gets an end offset equal to the height from the start cell's
            // top to the end cell's bottom.
            if( blockFromY == blockToY && cellFrom != null && cellTo != null ) {
                toRowOffTemp = ( cellTo.getBottom() - cellFrom.getY() ) * 635;
            }

            if( shapeType == ShapeType.line || shapeType == ShapeType.rect || shapeType == ShapeType.roundRect || shapeType == ShapeType.ellipse ) {
                /*
                 * New offsets for lines (horizontal and vertical) and square frame.
                 */
                if( height == 0 || ( width == 0 && toRow < ( table.getRows().size() - 1 ) ) ) {
                    toRowOffTemp = 0;
                }
                if( width == 0 && blockFromY != blockToY && cellTo != null && originY + originHeight > cellTo.getY() ) {
                    toRowOffTemp = ( originY + originHeight - cellTo.getY() ) * 635;
                }
            }
            // A cell area overrides both end offsets with the distance from the end cell's
            // top-left corner to the area's bottom-right corner.
            if( cellTo != null && cellRect != null ) {
                toColOffTemp = Math.abs( cellTo.getX() - ( cellRect[0] + cellRect[2] ) ) * 635;
                toRowOffTemp = Math.abs( cellTo.getY() - ( cellRect[1] + cellRect[3] ) ) * 635;
            }

            toColOff = toColOffTemp;
            toRowOff = toRowOffTemp;
        }
    }
}
