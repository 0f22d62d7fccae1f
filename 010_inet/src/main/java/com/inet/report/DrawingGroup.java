package com.inet.report;

import com.inet.shared.utils.MemoryStream;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Helper class for Word export to fill in the drawing data itself and keep track of the shapes with the
 * corresponding images loaded previously.
 */
public class DrawingGroup implements Serializable {

    private int lastSpId = -1;

    private int groupId;

    private int[] columnWidths;

    private int shapeCount;

    private int lastShapeId = -1;

    private Vector<Shape2> shapes;

    /**
     * Create a drawing group with the given group ID and the column widths.
     *
     * @param groupId identifier for this group
     * @param columnWidths column widths of the columns in this group
     */
    DrawingGroup( int groupId, int[] columnWidths )
    {
        this.groupId = groupId;
        this.columnWidths = columnWidths;
        shapes = new Vector<Shape2>();
    }

    /**
     * Set the dimensions of the shape.
     *
     * @param shapeIndex index of the shape to modify
     * @param firstColumn first column of this shape
     * @param lastColumn last column of this shape
     * @param firstRow first row of this shape
     * @param lastRow last row of this shape
     * @param offsetTop top offset
     * @param offsetBottom bottom offset
     * @param offsetLeft left offset
     * @param offsetRight right offset
     */
    void updateShape( int shapeIndex, int firstColumn, int lastColumn, int firstRow, int lastRow, int offsetTop,
                      int offsetBottom, int offsetLeft, int offsetRight )
    {
        // The index is not range checked here, so it must refer to a shape already added through
        // addPicture or addGroup, in insertion order.
        shapes.elementAt( shapeIndex ).setAnchor( firstColumn, lastColumn, firstRow, lastRow, offsetTop, offsetBottom,
                                                  offsetLeft, offsetRight );
    }

    /**
     * Write the drawing data of all shapes into the given stream.
     *
     * @param writeStream the stream to write the image information to
     */
    void writeDrawing( MemoryStream writeStream )
    {
        // the start position of the current 0xec entry
        int start = writeStream.size();
        // the length of all subheader
        int subHeaderLength = 0;
        // now write the typ
        writeStream.writeInversShort( 0xec );
        // not known yet
        writeStream.writeInversShort( 0 );
        // the start position of the drawing container
        int entryStart = writeStream.size();
        // write the container
        new EscherHeader( EscherHeader.Type.DgContainer, 0 ).write( writeStream );
        // write the drawing group record
        new EscherHeader( EscherHeader.Type.Dg, groupId + 1, 8 ).write( writeStream );
        // write the number of shapes of this group
        writeStream.writeInverseInt( shapeCount );
        // write the last used shape id
        writeStream.writeInverseInt( lastSpId );
        // write the spgr container
        int spgrStart = writeStream.size();
        new EscherHeader( EscherHeader.Type.SpGrContainer, 0 ).write( writeStream );
        MemoryStream extendedData = new MemoryStream();
        // The first shape continues the 0xec entry opened above, so no extra entry header is
        // written for it.
        boolean firstShape = false;
        int size = shapes.size();
        for( int i = 0; i < size; i++ ) {
            int pos;
            // Only after a shape has written extended data is a new 0xec entry opened, so each
            // following shape gets its own header, whose 4 bytes are counted as subheader.
            if( firstShape ) {
                start = writeStream.size();
                writeStream.writeInversShort( 0xec );
                // not yet known, write the length later
                writeStream.writeInversShort( 0 );
                subHeaderLength += 4;
            }
            // start a new typ for the picture
            pos = writeStream.size();
            Shape2 shape = shapes.elementAt( i );
            // write the sp container
            new EscherHeader( EscherHeader.Type.SpContainer, 0 ).write( writeStream );
            {
                int flag = 0;
                // A group shape is written with a 16-byte zero-filled spgr record and the flag
                // value 0, while a picture shape uses 0x4b.
                if( shape.group ) {
                    // write the spgr
                    new EscherHeader( EscherHeader.Type.SpGr, 16 ).write( writeStream );
                    // write the group dummy data
                    for( int j = 0; j < 16; j++ ) {
                        writeStream.write( 0 );
                    }
                } else {
                    // write the shape typ
                    flag = 0x4b;
                }
                new EscherHeader( EscherHeader.Type.Sp, flag, 8 ).write( writeStream );
                // and write the shape itself
                firstShape = shape.writeShape( writeStream, extendedData );
            }
            // now change the length of the typ header
            writeStream.replaceDWord( writeStream.size() - 8 - pos, pos + 4 );
            // and set the length of the subheader
            if( firstShape ) {
                // The 16-bit length written here covers everything from just past this 0xec
                // entry's 4-byte header to the current end of the stream, so it includes any
                // extended data appended after the previous shape.
                writeStream.replaceWord( writeStream.size() - 4 - start, start + 2 );
            }
            // write the extended data to the shape stream
            subHeaderLength += extendedData.size();
            // The extended data follows the shape it belongs to and the buffer is emptied, so each
            // shape's data is emitted exactly once.
            extendedData.writeTo( writeStream );
            extendedData.reset();
        }
        // now set the correct length of the group shape
        int length = writeStream.size() - entryStart - 8 - subHeaderLength;
        // and change the length in the header
        writeStream.replaceDWord( length, entryStart + 4 );
        // The spgr container starts inside the drawing container, so its length is the container
        // length minus the bytes between the two header starts.
        writeStream.replaceDWord( length - spgrStart + entryStart, spgrStart + 4 );
    }

    /**
     * @return the lastShapeId
     */
    int getLastShapeId()
    {
        return lastShapeId;
    }

    /**
     * @param lastShapeId the lastShapeId to set
     */
    void setLastShapeId( int lastShapeId )
    {
        this.lastShapeId = lastShapeId;
    }

    /**
     * @return the groupId
     */
    int getGroupId()
    {
        return groupId;
    }

    /**
     * @return the number of shapes already created in this group
     */
    int getShapeCount()
    {
        return shapes.size();
    }

    /**
     * Add the picture with the given picture index to the list of pictures of this group.
     *
     * @param shapeId the shape ID to use
     * @param pictureIndex the index in the Word picture list
     * @param dgSpId the current maximum spid of the drawings or -1
     * @param records additional custom records
     */
    void addPicture( int shapeId, int pictureIndex, int dgSpId, ArrayList<ShapeProperty> records )
    {
        // create the shape with the given id
        Shape2 shape = new Shape2( shapeId, pictureIndex, dgSpId );
        shapes.add( shape );
        // The last spid passed in is written later as the last used shape id of the drawing
        // record.
        lastSpId = dgSpId;
        shapeCount++;
        int blipId;
        int size;
        byte[] bytes;
        Object noData = null;
        // Blip ids are one-based while picture indexes are zero-based, so picture index 0 refers
        // to blip 1.
        blipId = shape.pictureIndex + 1;
        shape.addRecord( new ShapeProperty( ShapeProperty.Id.PIB, blipId, noData ) );
        // write the picture name for the picture
        String name = "picture" + (blipId) + "_" + groupId;
        bytes = EscherStrings.toBytes( name );
        shape.addRecord( new ShapeProperty( ShapeProperty.Id.PIBNAME, bytes.length, bytes ) );
        // Extra records are sorted into the option list by id, so they may come in any order.
        if( records != null ) {
            // now write all additional records
            size = records.size();
            for( int i = 0; i < size; i++ ) {
                shape.addRecord( records.get( i ) );
            }
        }
    }

    /**
     * Add a group hierarchy based on a group shape to the shape list.
     *
     * @param flags the shape flags
     */
    void addGroup( int flags )
    {
        // create the shape with the given id
        Shape2 groupShape = new Shape2( 0, -1, flags, true );
        shapes.add( groupShape );
        shapeCount++;
    }

    /**
     * @param col the column to get
     * @return the width of the column
     */
    private int getColumnWidth( int col )
    {
        // Columns past the known widths fall back to a width of 948.
        if( col < columnWidths.length ) {
            return columnWidths[col];
        }
        return 948;
    }

    private class Shape2 {

        private int shapeId;

        private int pictureIndex;

        private int startCol;

        private int startRow;

        private int offsetX1;

        private int offsetY1;

        private int endCol;

        private int endRow;

        private int offsetX2;

        private int offsetY2;

        private int anchorType = 0x02;

        private boolean group;

        /**
         * the shape flags to apply
         */
        private int shapeFlags;

        /*
         * The record list of this shape
         */
        Vector<ShapeProperty> records;

        /**
         * @param shapeId
         * @param pictureIndex
         */
        private Shape2( int shapeId, int pictureIndex, int shapeFlags )
        {
            this( shapeId, pictureIndex, shapeFlags, false );
        }

        /**
         * @param shapeId
         * @param pictureIndex
         */
        private Shape2( int shapeId, int pictureIndex, int shapeFlags, boolean group )
        {
            this.shapeId = shapeId;
            this.pictureIndex = pictureIndex;
            this.shapeFlags = shapeFlags;
            this.group = group;
        }

        /**
         * Writes the shape anchor with all needed informations.
         *
         * @param firstColumn first affected column
         * @param lastColumn last affected column
         * @param firstRow first affected row
         * @param lastRow last affected row
         * @param offsetTop top offset
         * @param offsetBottom bottom offset
         * @param offsetLeft left offset
         * @param offsetRight right offset
         */
        private void setAnchor( int firstColumn, int lastColumn, int firstRow, int lastRow, int offsetTop,
                                int offsetBottom, int offsetLeft, int offsetRight )
        {
            // a negative offset moves to the previous row with the offset increased by 256
            if( offsetTop < 0 ) {
                // On row 0 there is no previous row, so a negative offset leaves offsetY1 at its
                // former value.
                if( firstRow > 0 ) {
                    firstRow--;
                    this.offsetY1 = offsetTop + 256;
                    if( this.offsetY1 < 0 ) {
                        this.offsetY1 = 0;
                    }
                }
            } else {
                this.offsetY1 = offsetTop;
            }
            if( offsetBottom < 0 ) {
                // The bottom row only steps back while it stays below firstRow, so the anchor
                // never ends above its start.
                if( lastRow > firstRow ) {
                    lastRow--;
                    this.offsetY2 = offsetBottom + 256;
                    if( this.offsetY2 < 0 ) {
                        this.offsetY2 = 0;
                    }
                }
            } else {
                this.offsetY2 = offsetBottom;
            }
            // convert the offset to 1/1024 of the column width
            int width = getColumnWidth( firstColumn );
            if( offsetLeft < 0 ) {
                // handle negative values: reduce the column and add its width to the offset
                if( firstColumn > 0 ) {
                    firstColumn--;
                    width = getColumnWidth( firstColumn );
                    offsetLeft = offsetLeft + width;
                }
            }
            // A zero or still negative offset leaves offsetX1 unchanged.
            if( offsetLeft > 0 ) {
                // Rounded to 1/1024 of the column width; an offset of 474 in a 948-wide column
                // gives (485376 + 474) / 948 = 512.
                offsetX1 = ( 1024 * offsetLeft + width / 2 ) / width;
            }
            width = getColumnWidth( lastColumn );
            if( offsetRight < 0 ) {
                // handle negative values: reduce the column and add its width to the offset
                if( lastColumn > firstColumn ) {
                    lastColumn--;
                    width = getColumnWidth( lastColumn );
                    offsetRight = offsetRight + width;
                }
            }
            if( offsetRight > 0 ) {
                offsetX2 = ( 1024 * offsetRight + width / 2 ) / width;
            }
            // startCol and startRow are set after a negative offset has moved the start to the
            // previous column or row.
            this.startCol = firstColumn;
            this.startRow = firstRow;
            this.endCol = lastColumn;
            this.endRow = lastRow;
        }

        /**
         * Add another shape record to this shape.
         *
         * @param record the record to add.
         */
        private void addRecord( ShapeProperty record )
        {
            // shape options must be ordered by their id
            if( records == null ) {
                records = new Vector<ShapeProperty>();
            }
            // insert the record at the position given by its id
            int id = record.getId();
            boolean inserted = false;
            int s = records.size();
            for( int i = 0; i < s; i++ ) {
                // Insertion goes before the first record with a greater id, so records with equal
                // ids keep the order in which they were added.
                if( id < records.elementAt( i ).getId() ) {
                    records.insertElementAt( record, i );
                    inserted = true;
                    break;
                }
            }
            if( !inserted ) {
                records.addElement( record );
            }
        }

        /**
         * Write all data for the shape itself.
         *
         * @param writeStream the stream to write to
         * @param extendedData the stream to write the extended data to
         * @return <code>true</code> if extended data has been written to extendedData
         */
        private boolean writeShape( MemoryStream writeStream, MemoryStream extendedData )
        {
            // write the shape flags
            writeStream.writeInverseInt( shapeFlags );
            // write the shape type flags
            int spId = group ? 0x05 : 2560;
            writeStream.writeInverseInt( spId );
            // write the shape options
            int records = this.records == null ? 0 : this.records.size();
            // group shapes have no options
            if( group ) {
                return false;
            }
            // remember the stream position to write later the correct header
            int pos = writeStream.size();
            new EscherHeader( EscherHeader.Type.OPT, records, 0 ).write( writeStream );
            // and write all records
            MemoryStream complex = null;
            // Complex option data goes to a second stream and is appended after all fixed parts,
            // so every fixed part is written first.
            for( int i = 0, size = this.records.size(); i < size; i++ ) {
                ShapeProperty record = this.records.elementAt( i );
                boolean isComplexOption = record.isComplex();
                if( isComplexOption && complex == null ) {
                    // create the second stream
                    complex = new MemoryStream();
                }
                record.write( writeStream, complex );
            }
            // The OPT length covers both the fixed records and the complex data appended after
            // them.
            if( complex != null ) {
                // move all complex options to the real shape options now
                complex.writeTo( writeStream );
            }
            // change the length of the options
            int length = writeStream.size() - pos - 8;
            writeStream.replaceDWord( length, pos + 4 );
            // The 18-byte anchor holds nine 16-bit values: anchor type, then column, offset and
            // row, offset for the start and end corners.
            new EscherHeader( EscherHeader.Type.ClientAnchor, 18 ).write( writeStream );
            writeStream.writeInversShort( anchorType );
            writeStream.writeInversShort( startCol );
            writeStream.writeInversShort( offsetX1 );
            writeStream.writeInversShort( startRow );
            writeStream.writeInversShort( offsetY1 );
            writeStream.writeInversShort( endCol );
            writeStream.writeInversShort( offsetX2 );
            writeStream.writeInversShort( endRow );
            writeStream.writeInversShort( offsetY2 );
            new EscherHeader( EscherHeader.Type.ClientData, 0 ).write( writeStream );
            // The extended data is written only for picture shapes and carries the shape id.
            extendedData.writeInversShort( 0x5d );
            extendedData.writeInversShort( 0x26 );
            extendedData.writeInversShort( 0x15 );
            extendedData.writeInversShort( 0x12 );
            extendedData.writeInversShort( 8 );
            extendedData.writeInversShort( shapeId );
            extendedData.writeInversShort( 0x6011 );
            for( int j = 0; j < 12; j++ ) {
                extendedData.write( 0 );
            }
            extendedData.writeInversShort( 0x07 );
            extendedData.writeInversShort( 2 );
            extendedData.writeInversShort( 0xffff );
            extendedData.writeInversShort( 8 );
            extendedData.writeInversShort( 2 );
            extendedData.writeInversShort( 1 );
            extendedData.writeInversShort( 0 );
            extendedData.writeInversShort( 0 );
            return true;
        }
    }
}
