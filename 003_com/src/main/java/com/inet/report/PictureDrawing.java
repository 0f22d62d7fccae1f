package com.inet.report;

import com.inet.report.EscherProperty.EscherPropertyId;
import com.inet.report.EscherRecordHeader.EscherRecordType;
import com.inet.report.util.BinaryWriter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

/**
 * DrawingGroupContainer for pictures.
 */
public class PictureDrawing implements Serializable {

    static final long serialVersionUID = 840171266600L;

    private int drawingId;

    private Vector<PictureShape> pictures;
    private int                  shapeCount;
    private int                  firstShapeId = -1;
    private int[]                columnWidths;

    private int                  lastPictureIndex = -1;

    /**
     * Creates a new instance.
     *
     * @param drawingId the drawing id
     * @param columnWidths the column width
     */
    PictureDrawing( int drawingId, int[] columnWidths )
    {
        this.drawingId = drawingId;
        this.columnWidths = columnWidths;
        pictures = new Vector<PictureShape>();
    }

    /**
     * Updates a shape anchor.
     * 
     * @param i the shape index
     * @param left the left column
     * @param right the right column
     * @param top the top row
     * @param bottom the bottom row
     * @param topOffset the top offset
     * @param bottomOffset the bottom offset
     * @param leftOffset the left offset
     * @param rightOffset the right offset
     */
    void updateShapeAnchor( int i, int left, int right, int top, int bottom, int topOffset, int bottomOffset,
            int leftOffset, int rightOffset )
    {
        PictureShape pictureShape = pictures.elementAt( i );
        pictureShape.setAnchor( left, right, top, bottom, topOffset, bottomOffset, leftOffset, rightOffset );
    }

    /**
     * Writes the PictureDrawing.
     * 
     * @param bybuf the data buffer to write into
     */
    void write( BinaryWriter bybuf )
    {

        int containerStart, dgStart, spgrStart, pos;
        int ptotalLength = 0;

        // record header, the length is patched later
        containerStart = bybuf.size();
        bybuf.writeShort( 236 );
        bybuf.writeShort( 0 );

        dgStart = bybuf.size();
        new EscherRecordHeader( EscherRecordType.DgContainer, 0 ).writeTo( bybuf );

        new EscherRecordHeader( EscherRecordType.Dg, drawingId + 1, 8 ).writeTo( bybuf );
        bybuf.writeInt( shapeCount );
        bybuf.writeInt( lastPictureIndex );

        spgrStart = bybuf.size();
        new EscherRecordHeader( EscherRecordType.SpGrContainer, 0 ).writeTo( bybuf );

        boolean requiresId = false;
        int pictureTotal = pictures.size();
        BinaryWriter bWriter = new BinaryWriter();
        for( int i = 0; i < pictureTotal; i++ )
        {
            if( requiresId )
            {
                containerStart = bybuf.size();
                bybuf.writeShort( 236 );
                bybuf.writeShort( 0 );
                ptotalLength += 4;
            }
            pos = bybuf.size();
            PictureShape image = pictures.elementAt( i );
            new EscherRecordHeader( EscherRecordType.SpContainer, 0 ).writeTo( bybuf );

            int opt = 75;
            if( image.placeholder )
            {
                // Shape Group
                new EscherRecordHeader( EscherRecordType.SpGr, 16 ).writeTo( bybuf );
                for( int k = 0; k < 16; k++ )
                {
                    bybuf.write( 0 );
                }
                opt = 0;
            }

            new EscherRecordHeader( EscherRecordType.Sp, opt, 8 ).writeTo( bybuf );
            requiresId = image.writeShape( bybuf, bWriter );
            bybuf.setInt( bybuf.size() - 8 - pos, pos + 4 );
            if( requiresId )
            {
                bybuf.setShort( bybuf.size() - 4 - containerStart, containerStart + 2 );
            }
            ptotalLength = ptotalLength + bWriter.size();
            bWriter.appendTo( bybuf );
            bWriter.reset();
        }

        // patch the container lengths, excluding the inserted record headers and client data

        pos = bybuf.size() - dgStart - 8 - ptotalLength;

        bybuf.setInt( pos, dgStart + 4 ); // DgContainer
        pos -= spgrStart - dgStart;
        bybuf.setInt( pos, spgrStart + 4 ); // SpGrContainer
    }

    /**
     * Returns the first shape id for this {@link PictureDrawing} container.
     * 
     * @return The first shape id for this drawing.
     */
    int getFirstShapeId()
    {
        return firstShapeId;
    }

    /**
     * Sets the first shape id.
     * 
     * @param firstShape the first shape id
     */
    void setFirstShapeId( int firstShape )
    {
        this.firstShapeId = firstShape;
    }

    /**
     * Gets the drawingId for this PictureDrawing container.
     * 
     * @return the drawingId
     */
    int getDrawingId()
    {
        return drawingId;
    }

	private class PictureShape {

		private int leftColumn, topRow, rightColumn, bottomRow, leftOffset, topOffset, rightOffset, bottomOffset;
		private int shapeId;
		private int anchorRow;
		private int pictureIndex;
		private int anchorFlags = 2;
		Vector<EscherProperty> properties;
		private boolean placeholder;

		private PictureShape(int shapeId, int index, int anchorRow) {
			this(shapeId, index, anchorRow, false);
		}

		private PictureShape(int shapeId, int index, int anchorRow, boolean placeholder) {
			this.shapeId = shapeId;
			pictureIndex = index;
			this.anchorRow = anchorRow;
			this.placeholder	= placeholder;
		}

		/**
		 * Updates positions of shape anchor.
		 *
		 * @param left the left column
		 * @param right the right column
		 * @param top the top row
		 * @param bottom the bottom row
		 * @param topOffset the top offset
		 * @param bottomOffset the bottom offset
		 * @param leftOffset the left offset
		 * @param rightOffset the right offset
		 */
		private void setAnchor(int left, int right, int top, int bottom, int topOffset, int bottomOffset, int leftOffset, int rightOffset) {

			if (topOffset < 0) {
				if (top > 0) {
					top--;
					this.topOffset = topOffset + 256;
					if (this.topOffset < 0) {
						this.topOffset = 0;
					}
				}
			} else {
				this.topOffset = topOffset;
			}
			if (bottomOffset < 0) {
				if (bottom > top) {
					bottom--;
					this.bottomOffset = bottomOffset + 256;
					if (this.bottomOffset < 0) {
						this.bottomOffset = 0;
					}
				}
		} else {
				this.bottomOffset = bottomOffset;
			}

			// leftOffset und rightOffset müssen in 1024 stel angegeben werden
			int w = getColumnWidth(left);
			if (leftOffset<0 && left > 0 ) {
				left--;
				w = getColumnWidth(left);
				leftOffset = leftOffset + w;
			}
			if (leftOffset > 0) {
				this.leftOffset = (1024 * leftOffset + w / 2) / w;
			}

			w = getColumnWidth(right);
			if (rightOffset<0 && right > left) {
				right--;
				w = getColumnWidth(right);
				rightOffset = rightOffset + w;
			}

			if (rightOffset > 0) {
				this.rightOffset = (1024 * rightOffset + w / 2) / w;
			}
			leftColumn = left;
			topRow = top;
			rightColumn = right;
			bottomRow = bottom;
		}

		/**
		 * Add an EscherProperty to this shape. The properties are kept sorted by id.
		 * 
		 * @param property the property to add
		 */
		private void addProperty(EscherProperty property) {
			if (properties == null) {
				properties = new Vector<EscherProperty>();
			}
			boolean set = false;
			int id = property.getId();
			for (int i = 0; i < properties.size(); i++) {
				int pid = properties.elementAt(i).getId();
				if (id < pid) {
					properties.insertElementAt(property, i);
					set = true;
					break;
				}
			}
			if (!set) {
				properties.addElement(property);
			}
		}

		/**
		 * Write this picture shape.
		 * 
		 * @param bybuf the data buffer to write into
		 * @param bWriter the buffer for the client data record
		 * @return boolean true if the buffer must grow
		 */
		private boolean writeShape(BinaryWriter bybuf, BinaryWriter bWriter) {
			int n, n2;

			bybuf.writeInt(anchorRow); // Row Identifier

			int opt = placeholder?5:(0xA00); // flags
			bybuf.writeInt(opt); // flags

			n = (properties != null ? properties.size() : 0);

			if (placeholder) {
				return false;
			}

			n2 = bybuf.size();
			new EscherRecordHeader(EscherRecordType.OPT, n, 0).writeTo(bybuf);

			BinaryWriter long2 = null;

			for (int i = 0; i < properties.size(); i++) {
				EscherProperty eoc = properties.elementAt(i);
				if (eoc.isComplex() && long2 == null) {
					long2 = new BinaryWriter();
				}
				eoc.writeTo(bybuf, long2);
			}

			if (long2 != null) {
				long2.appendTo(bybuf);
			}
			bybuf.setInt(bybuf.size() - n2 - 8, n2 + 4);

			new EscherRecordHeader(EscherRecordType.ClientAnchor, 18).writeTo(bybuf);
			bybuf.writeShort(anchorFlags); // offFlagsAndCol1
			bybuf.writeShort(leftColumn);
			bybuf.writeShort(leftOffset);
			bybuf.writeShort(topRow);
			bybuf.writeShort(topOffset);
			bybuf.writeShort(rightColumn);
			bybuf.writeShort(rightOffset);
			bybuf.writeShort(bottomRow);
			bybuf.writeShort(bottomOffset);

			new EscherRecordHeader(EscherRecordType.ClientData, 0).writeTo(bybuf);
			// fixed client data record, written into the secondary buffer
			bWriter.writeShort(0x5d); // record sid
			bWriter.writeShort(38); // record length

			bWriter.writeShort(21);
			bWriter.writeShort(18);

			bWriter.writeShort(8);
			bWriter.writeShort(shapeId); // shape ID
			bWriter.writeShort(0x6011);

			for (int i = 0; i < 12; i++) {
				bWriter.write(0);
			}
			bWriter.writeShort(7);
			bWriter.writeShort(2);
			bWriter.writeShort(65535);

			bWriter.writeShort(8);
			bWriter.writeShort(2);
			bWriter.writeShort(1);
			bWriter.writeShort(0);
			bWriter.writeShort(0);
			return true;
		}
	}

    /**
     * Gets the number of picture of this PictureDrawing container.
     * 
     * @return the number of picture
     */
    int getPictureCount()
    {
        return pictures.size();
    }

    /**
     * Add an image to this drawing.
     *
     * @param shapeId the shape id
     * @param pictureIndex the picture index in the picture stream (the Blip)
     * @param rowIndex the row index
     * @param properties the shape properties
     */
    void addPicture( int shapeId, int pictureIndex, int rowIndex, ArrayList<EscherProperty> properties )
    {
        PictureShape image = new PictureShape(shapeId, pictureIndex, rowIndex);
        pictures.add( image );

        lastPictureIndex = rowIndex;
        shapeCount++;

        // add PIB properties
        image.addProperty( new EscherProperty( EscherPropertyId.PIB, image.pictureIndex + 1, (Object) null ) );
        byte[] pibName = XlsImageWriter.encodeString( "picture" + (image.pictureIndex + 1) + "_" + drawingId );
        image.addProperty( new EscherProperty( EscherPropertyId.PIBNAME, pibName.length, pibName ) );
        if( properties != null )
        {
            for( int i = 0; i < properties.size(); i++ )
            {
                image.addProperty( properties.get( i ) );
            }
        }
    }

    /**
     * Adds an empty placeholder shape to this drawing.
     *
     * @param rowIndex the row index
     */
    void addEmptyPicture(int rowIndex)  {
        PictureShape image = new PictureShape(0, -1, rowIndex, true);
        pictures.add(image);
        shapeCount++;
    }

    private int getColumnWidth(int i) {
        if (i < columnWidths.length) {
            return columnWidths[i];
        }
        return 948; // default column width

    }
}
