package com.inet.report;

import com.inet.report.OfficeArtProperty.OfficeArtPropertyId;
import com.inet.report.OfficeArtRecord.OfficeArtRecordType;
import com.inet.report.util.MemoryStream;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Collects picture and group shapes and writes them as one OfficeArt drawing. Anchor offsets are
 * turned into fractions of a column using columnWidths; columns past the end of that array use a
 * default width.
 */
public class DrawingWriter implements Serializable {

    private int drawingId;

    private int firstShapeId = -1;

    private Vector<ShapeRecord> shapes;

    private int[] columnWidths;

    private int shapeCount;

    private int lastBlipId = -1;

    DrawingWriter( int drawingId, int[] columnWidths ) {
        this.drawingId = drawingId;
        this.columnWidths = columnWidths;
        shapes = new Vector<ShapeRecord>();
    }

    /**
     * shapeId is the position in the shapes list, in the order shapes were added, not the id
     * stored in the record. An index out of range throws.
     */
    void updateShapeAnchor( int shapeId, int col, int colOff, int row, int rowOff, int x1, int y1, int x2, int y2 ) {
        shapes.elementAt( shapeId ).setBounds( col, colOff, row, rowOff, x1, y1, x2, y2 );
    }

    /**
     * The drawing sits inside a native record of type 0xEC whose 2-byte length is patched later.
     * Each shape that writes client data is followed by its object record from opt, outside the
     * drawing containers, and the next shape opens a new 0xEC record. extLength counts those
     * outside bytes: 4 per extra header plus each object record. They are kept out of the
     * container lengths.
     */
    void writeDrawing( MemoryStream mem ) {
        int pos = 0;
        int size = 0;
        int extLength = 0;
        int index, j;

        int grpContainerLengthPos = 0;
        int shapeGroupContainerLengthPos = 0;
        int shapeContainerLengthPos = 0;
        int grd = 0;

        pos = mem.size();

        // write dummy header for native record; will write the length later
        mem.writeInversShort( 0xEC ); // WORD
        mem.writeInversShort( grd ); // WORD
        extLength = 0;

        // Every OfficeArt header here is 8 bytes with its length at offset 4. That is why lengths
        // are patched at position + 4 and exclude those 8 bytes.
        grpContainerLengthPos = mem.size();
        OfficeArtRecord art = new OfficeArtRecord( OfficeArtRecordType.DgContainer, 0 );
        art.write( mem );

        // write drawing record, the id is drawingId + 1
        art = new OfficeArtRecord( OfficeArtRecordType.Dg, drawingId + 1, 8 );
        art.write( mem );

        // Dg body: the number of shapes added, and the blipRef of the last picture, or -1 if there
        // is none.
        mem.writeInverseInt( shapeCount );
        mem.writeInverseInt( lastBlipId );

        // write shape group container
        shapeGroupContainerLengthPos = mem.size();
        art = new OfficeArtRecord( OfficeArtRecordType.SpGrContainer, 0 );
        art.write( mem );

        MemoryStream opt = new MemoryStream();

        boolean spidCLRadded = false;

        // now, write shape properties for each record
        index = 0;
        j = shapes.size();
        while( index < j ) {
            // The flag comes from the previous shape. The first shape reuses the header written
            // above.
            if( spidCLRadded ) {
                pos = mem.size();
                mem.writeInversShort( 0xEC ); // WORD
                mem.writeInversShort( grd ); // WORD
                extLength = extLength + 4;
            }

            shapeContainerLengthPos = mem.size();

            ShapeRecord shape = shapes.elementAt( index );
            art = new OfficeArtRecord( OfficeArtRecordType.SpContainer, 0 );
            art.write( mem );

            // 0x4B for pictures and 0 for groups. A group also gets an SpGr record with 16 zero
            // bytes.
            int shapeType = 0x4B;
            if( shape.isGroup ) {
                shapeType = 0;
                // write group shape record
                art = new OfficeArtRecord( OfficeArtRecordType.SpGr, 16 );
                art.write( mem );
                // write empty group bounds: left, top, right, bottom
                for( int i = 0; i < 16; i++ )
                    mem.write( 0 );
            }
            art = new OfficeArtRecord( OfficeArtRecordType.Sp, shapeType, 8 );
            art.write( mem );
            spidCLRadded = shape.writeShape( mem, opt );

            // now write size of shape container
            mem.replaceDWord( mem.size() - 8 - shapeContainerLengthPos, shapeContainerLengthPos + 4 );

            // The native length is the number of bytes after its 4-byte header. A group returns
            // false, so its bytes stay in the open native record and are counted when a later
            // shape closes it.
            if( spidCLRadded ) {
                // add header length for native record
                mem.replaceWord( mem.size() - 4 - pos, pos + 2 );
            }

            extLength = extLength + opt.size();
            opt.writeTo( mem );
            opt.reset();
            index++;
        }

        // write drawing container length
        size = mem.size() - grpContainerLengthPos - 8 - extLength;
        mem.replaceDWord( size, grpContainerLengthPos + 4 );
        // write shape group container length
        size = size - shapeGroupContainerLengthPos + grpContainerLengthPos;
        mem.replaceDWord( size, shapeGroupContainerLengthPos + 4 );
    }

    int getFirstShapeId() {
        return firstShapeId;
    }

    void setFirstShapeId( int firstShapeId ) {
        this.firstShapeId = firstShapeId;
    }

    int getDrawingId() {
        return drawingId;
    }

    private class ShapeRecord implements Serializable {

        private int shapeId;

        private int pictureIndex;

        private int startCol;

        private int startRow;

        private int endCol;

        private int endRow;

        private int startColFraction;

        private int startColOffset;

        private int endColFraction;

        private int endColOffset;

        private int blipRef;

        private int anchorBehavior = 2;

        private boolean isGroup;

        Vector<OfficeArtProperty> properties;

        private ShapeRecord( int shapeId, int pictureIndex, int blipRef ) {
            this( shapeId, pictureIndex, blipRef, false );
        }

        private ShapeRecord( int shapeId, int pictureIndex, int blipRef, boolean isGroup ) {
            this.shapeId = shapeId;
            this.pictureIndex = pictureIndex;
            this.blipRef = blipRef;
            this.isGroup = isGroup;
        }

        /**
         * startCol and startRow take the values after any adjustment. A negative x1 or y1 is
         * wrapped by 256 and clamped at 0. If its row condition fails, the earlier value
         * (initially 0) stays. x2 and y2 become 1/1024 fractions of a column width, and a negative
         * one borrows the width of the column to its left.
         */
        private void setBounds( int col, int colOff, int row, int rowOff, int x1, int y1, int x2, int y2 ) {
            if( x1 < 0 ) {
                if( row > 0 ) {
                    row--;
                    startColOffset = x1 + 256;
                    // prevent underflows
                    if( startColOffset < 0 ) {
                        startColOffset = 0;
                    }
                }
            } else {
                startColOffset = x1;
            }
            if( y1 < 0 ) {
                if( rowOff > row ) {
                    rowOff--;
                    endColOffset = y1 + 256;
                    // prevent underflows
                    if( endColOffset < 0 ) {
                        endColOffset = 0;
                    }
                }
            } else {
                endColOffset = y1;
            }

            int width = getColumnWidth( col );
            if( x2 < 0 ) {
                if( col > 0 ) {
                    col--;
                    width = getColumnWidth( col );
                    x2 += width;
                }
            }
            if( x2 > 0 ) {
                // Rounds to nearest, e.g. x2 = 474 with width 948: (485376 + 474) / 948 = 512. A
                // value that stays 0 or below leaves the fraction unchanged.
                startColFraction = ( 1024 * x2 + width / 2 ) / width;
            }

            width = getColumnWidth( colOff );
            if( y2 < 0 ) {
                if( colOff > col ) {
                    colOff--;
                    width = getColumnWidth( colOff );
                    y2 += width;
                }
            }
            if( y2 > 0 ) {
                endColFraction = ( 1024 * y2 + width / 2 ) / width;
            }

            this.startCol = col;
            this.startRow = row;
            this.endCol = colOff;
            this.endRow = rowOff;
        }

        /**
         * Keeps properties in ascending id order. An equal id goes after the existing ones, so
         * duplicates are kept in insertion order. The list is created on first use.
         */
        private void addProperty( OfficeArtProperty property ) {
            if( properties == null ) {
                properties = new Vector<OfficeArtProperty>();
            }

            boolean added = false;
            int pid = property.getPropertyId();
            for( int i = 0; i < properties.size(); i++ ) {
                if( pid < properties.elementAt( i ).getPropertyId() ) {
                    properties.insertElementAt( property, i );
                    added = true;
                    break;
                }
            }
            if( !added ) {
                properties.addElement( property );
            }
        }

        /**
         * Finishes the Sp body (blipRef, flags). For pictures it also writes OPT, ClientAnchor and
         * an empty ClientData into header, and a 38-byte object record into opt. Returns true when
         * client data was written, which tells the caller to close the native record.
         */
        private boolean writeShape( MemoryStream header, MemoryStream opt ) {
            boolean spidCL = false;
            int optLength = 0;

            header.writeInverseInt( blipRef );

            if( isGroup ) {
                header.writeInverseInt( 5 ); // Shape Flags
            } else {
                header.writeInverseInt( 2560 ); // Shape Flags
            }

            int propCount = properties != null ? properties.size() : 0;

            // no properties for group objects
            if( isGroup ) {
                return false;
            }

            optLength = header.size();

            OfficeArtRecord art = new OfficeArtRecord( OfficeArtRecordType.OPT, propCount, 0 );
            art.write( header );

            MemoryStream arrays = null;
            // Not null here, because addPicture always adds PIB and PIBNAME before a non-group
            // shape is written.
            for( int i = 0; i < properties.size(); i++ ) {
                OfficeArtProperty property = properties.elementAt( i );
                if( property.isComplex() && arrays == null ) {
                    arrays = new MemoryStream();
                }
                property.write( header, arrays );
            }

            // Complex property data follows all fixed entries and is included in the OPT length.
            if( arrays != null ) {
                arrays.writeTo( header );
            }

            // write the length of the OPT container
            header.replaceDWord( header.size() - optLength - 8, optLength + 4 );

            // write anchor record
            art = new OfficeArtRecord( OfficeArtRecordType.ClientAnchor, 0x12 );
            // 0x12 = 18 bytes, the nine 2-byte fields below.
            art.write( header );

            header.writeInversShort( anchorBehavior ); // placement flags
            header.writeInversShort( startCol ); // top-left corner column index
            header.writeInversShort( startColFraction ); // horizontal offset of top-left corner in 1/1024 of a column
            header.writeInversShort( startRow ); // top-left corner row index
            header.writeInversShort( startColOffset ); // vertical offset of top-left corner in 1/256 of a row
            header.writeInversShort( endCol ); // bottom-right corner column index
            header.writeInversShort( endColFraction ); // horizontal offset of bottom-right corner in 1/1024 of a column
            header.writeInversShort( endRow ); // bottom-right corner row index
            header.writeInversShort( endColOffset ); // vertical offset of bottom-right corner in 1/256 of a row

            spidCL = true;

            // write client data header
            art = new OfficeArtRecord( OfficeArtRecordType.ClientData, 0x0 );
            art.write( header );

            // write the object record into the extra stream
            opt.writeInversShort( 0x5D ); // record type
            // 0x26 = 38: a 22-byte common-data subrecord, two 6-byte subrecords and a 4-byte end.
            opt.writeInversShort( 0x26 ); // record length

            opt.writeInversShort( 0x0015 ); // common object data
            opt.writeInversShort( 0x0012 ); // data length
            opt.writeInversShort( 0x008 ); // object type
            opt.writeInversShort( shapeId ); // object id
            opt.writeInversShort( 0x6001 ); // option flags

            for( int i = 0; i < 12; i++ )
                opt.write( 0 );

            opt.writeInversShort( 0x07 ); // clipboard format
            opt.writeInversShort( 0x02 ); // data length
            opt.writeInversShort( 0xFFFF );

            opt.writeInversShort( 0x08 ); // picture option flags
            opt.writeInversShort( 0x02 ); // data length
            opt.writeInversShort( 0x01 );
            opt.writeInversShort( 0x00 ); // end of the object record
            opt.writeInversShort( 0x00 );

            return spidCL;

        }

    }

    /**
     * Counts groups as well, so it matches shapeCount.
     */
    int getShapeCount() {
        return shapes.size();
    }

    void addPicture( int shapeId, int pictureIndex, int blipRef, ArrayList<OfficeArtProperty> properties ) {
        ShapeRecord shape = new ShapeRecord( shapeId, pictureIndex, blipRef );
        shapes.add( shape );

        lastBlipId = blipRef;
        shapeCount++;
        byte[] imageName = null;
        OfficeArtProperty oap;

        // One-based index. Its name is "picture<n>_<drawingId>", e.g. pictureIndex 0 in drawing 3
        // gives "picture1_3".
        int pictureIndex2 = shape.pictureIndex + 1;

        oap = new OfficeArtProperty( OfficeArtPropertyId.PIB, pictureIndex2, imageName ); // Blip
                                                                                          // to
                                                                                          // display
        shape.addProperty( oap );

        byte[] bookmark = ResourceLoader.toBytes( "picture" + pictureIndex2 + "_" + drawingId );

        // write PibName
        oap = new OfficeArtProperty( OfficeArtProperty.OfficeArtPropertyId.PIBNAME, bookmark.length, bookmark );
        shape.addProperty( oap );

        // Caller properties are merged into id order with PIB and PIBNAME.
        if( properties != null ) {
            for( int i = 0; i < properties.size(); i++ ) {
                oap = properties.get( i );
                shape.addProperty( oap );
            }
        }
    }

    void addGroupShape( int blipRef ) {
        // Groups get id 0 and picture index -1, and do not change lastBlipId.
        ShapeRecord shape = new ShapeRecord( 0, -1, blipRef, true );
        shapes.add( shape );
        shapeCount++;
    }

    private int getColumnWidth( int col ) {
        return col < columnWidths.length ? columnWidths[col] : 948;
    }
}
