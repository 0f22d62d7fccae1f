package com.inet.report;

import com.inet.report.util.MemoryStream;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

/**
 * This class represents drawing records in the spreadsheet
 */
public class XLSSheetDrawing implements Serializable
{
    static final long serialVersionUID = 840171266600L;

    private int drawingId; // sequential number of the drawing (1,2,3..)
    private int lastClusterId = -1; // id of the last cluster
    private Vector<Picture> pictures; // vector of instances of Picture class
    private int[] columnWidths;
    private int shapesCount;
    private int lastShapeId = -1;

    /**
     * XLSSheetDrawing constructor.
     * @param drawingId int sequential number of the drawing (1,2,3..)
     * @param columnWidths the widths of the columns of the sheet
     */
    XLSSheetDrawing(int drawingId, int[] columnWidths)
    {
        this.drawingId = drawingId;
        this.columnWidths = columnWidths;
        pictures = new Vector<Picture>();
    }

    /**
     * setPosition function to set the object bounding box.
     *
     * @param pictureIndex index of the picture in a sheet
     * @param startColumnIndex index of start column
     * @param endColumnIndex index of end column
     * @param startRowIndex index of start row
     * @param endRowIndex index of end row
     * @param startYDistance position->offset dy
     * @param endYDistance  position->offset dy
     * @param startXDistance  position->offset dx
     * @param endXDistance  position->offset dx
     */
    void setPosition(int pictureIndex, int startColumnIndex, int endColumnIndex, int startRowIndex, int endRowIndex, int startYDistance, int endYDistance, int startXDistance, int endXDistance)
    {
        Picture picture = pictures.elementAt(pictureIndex); // current picture instance
        picture.setPosition(startColumnIndex, endColumnIndex, startRowIndex, endRowIndex, startYDistance, endYDistance, startXDistance, endXDistance);
    }

    /**
     * function to create a structure for pictures
     *
     * @param stream MemoryStream chunk of the worksheet
     */
    void writeDrawing(MemoryStream stream)
    {
        // Remember where the outer record header starts so its 16-bit length can be patched once
        // the size of the first shape is known.
        int size = stream.size(); // store a current size of the stream
        int length = 0; // length of the record data, filled in later
        // Record id 236 starts the drawing record that wraps the Escher data; later pictures get
        // their own record with the same id.
        stream.writeInversShort(BiffRecords.BIFF_MS_O_DRAWING);
        stream.writeInversShort(length); // doesn't know the length, so let's fill it later

        // Sums the bytes that sit between Sp containers but do not belong to the Dg container: OBJ
        // records from tmpStream and the extra 4-byte record headers.
        int containerSizeOfData = 0; // the length of Dg with respect to Sp records
        // Start of the DgContainer header; its length at dgPosSize + 4 is patched after the loop.
        int dgPosSize = stream.size(); // store a current size of the stream

        new XLSDrawingRecord(XLSDrawingRecord.Record.DgContainer, 0).write(stream); // write DgContainer

        // Write the dg (drawing) record
        new XLSDrawingRecord(XLSDrawingRecord.Record.Dg, drawingId+1, 8).write(stream); // Dg
        // number of shapes in the actual drawing
        stream.writeInverseInt(shapesCount);
        // last shape id
        stream.writeInverseInt(lastShapeId);

        // Start of the SpGrContainer header; its length is derived from dgDataSize at the end.
        int spgrPosSize = stream.size();
        // write SpGrContainer
        new XLSDrawingRecord(XLSDrawingRecord.Record.SpGrContainer, 0).write(stream);

        MemoryStream tmpStream = new MemoryStream(); // temporary memory stream
        boolean addPad = false;
        int picturesSize = pictures.size();
        for (int i = 0; i < picturesSize; i++)
        {
            // Every picture after one that wrote an OBJ record opens a new record 236, because the
            // OBJ record closed the previous one.
            if (addPad)
            {
                size = stream.size(); // store a current size of the stream
                stream.writeInversShort(BiffRecords.BIFF_MS_O_DRAWING);
                stream.writeInversShort(length); // doesn't know the length, so let's fill it later
                // These 4 header bytes lie inside the stream but outside the Dg container, so they
                // are excluded from its length.
                containerSizeOfData += 4;
            }
            int spPos = stream.size(); // store a current size of the stream

            Picture picture = pictures.elementAt(i); // current object instance
            new XLSDrawingRecord(XLSDrawingRecord.Record.SpContainer, 0).write(stream);

            // Shape type used for ordinary pictures; the patriarch writes 0 instead.
            int tmp = 0x004B;
            if ( picture.patriarch )
            {
                tmp = 0; //in our Escher drawing there just one shape.

                // write SpGr record
                new XLSDrawingRecord(XLSDrawingRecord.Record.SpGr, 0x0010).write(stream);
                // The SpGr record carries a 16-byte bounding rectangle, written here as all zeros.
                for( int p=0; p<16; p++ )
                {
                    stream.write(0);//write zeroes
                }
            }
            // write Sp data
            new XLSDrawingRecord(XLSDrawingRecord.Record.Sp, tmp, 8).write(stream);

            // Write the data records
            addPad = picture.writeData(stream, tmpStream);

            // let's write the length of the SpRecord
            stream.replaceDWord(stream.size() - 8 - spPos, spPos + 4);

            // Patch the 16-bit length of the current record 236, counting from after its 4-byte
            // header at size and only up to this point, before the OBJ data is appended.
            if (addPad)
            {
                // let's write the length of the record started above
                // 4 = size of the container header
                stream.replaceWord(stream.size() - 4 - size, size + 2);
            }

            containerSizeOfData += tmpStream.size();
            // The OBJ record has to follow the drawing data it belongs to, so it is appended only
            // after the record length above has been fixed.
            tmpStream.writeTo(stream); // write streams in temporary stream to the MemoryStream
            tmpStream.reset(); // clear the temporary stream
        }

        // Example: Dg header at 4, stream ending at 300, 50 bytes of OBJ records and extra headers
        // gives 300 - 4 - 8 - 50 = 238.
        int dgDataSize = stream.size() - dgPosSize - 8 - containerSizeOfData; // the length of Dg record
        stream.replaceDWord(dgDataSize, dgPosSize+4); // let's write the length of the DgRecord
        // let's write the length of the SpGrContainer record
        stream.replaceDWord(dgDataSize - spgrPosSize+dgPosSize, spgrPosSize + 4);
    }

    /**
     * function to get a lastClusterId
     *
     * @return  lastClusterId
     */
    int getLastClusterId()
    {
        return lastClusterId;
    }

    /**
     * function to set a lastClusterId
     *
     * @param lastClusterId
     */
    void setLastClusterId(int lastClusterId)
    {
        this.lastClusterId = lastClusterId;
    }

    /**
     * function to get the drawingId
     *
     * @return drawingId
     */
    int getDrawingId()
    {
        return drawingId;
    }

    /**
     * Picture class contains information about picture object and provide methods to write the picture data.
     */
    private class Picture
    {
        private int pictId; // id of the picture object
        private int imageId; // index of the image related to the object
        //the following integers are used to set the bounding box of the object
        private int startColumnIndex; // index of start column
        private int startRowIndex; // index of start row
        private int endColumnIndex; // index of end column
        private int endRowIndex; // index of end row
        private int startXDistance; // offset from the left edge of the start column
        private int startYDistance; // offset from the top edge of the start row
        private int endXDistance; // offset from the left edge of the end column
        private int endYDistance; // offset from the top edge of the end row

        private int shapeId; // identifier of the shape
        private int anchorType = 2; // the anchor type
        private boolean patriarch; //true for patriarch shape
        Vector<XLSDrawingProperty> pictureProperties; //vector of instances of Drawing property class

        /**
         * Picture constructor.
         *
         * @param pictId
         * @param imageId
         * @param shapeId
         */
        private Picture(int pictId, int imageId, int shapeId)
        {
            this(pictId, imageId, shapeId, false);
        }

        private Picture(int pictId, int imageId, int shapeId, boolean patriach)
        {
            this.pictId = pictId;
            this.imageId = imageId;
            this.shapeId = shapeId;
            this.patriarch = patriach;
        }

        /**
         * setPosition function to set the object bounding box.
         *
         * @param startColumnIndex index of start column
         * @param endColumnIndex index of end column
         * @param startRowIndex index of start row
         * @param endRowIndex index of end row
         * @param startYDistance position->offset dy
         * @param endYDistance  position->offset dy
         * @param startXDistance position->offset dx
         * @param endXDistance position->offset dx
         */
        private void setPosition(int startColumnIndex, int endColumnIndex, int startRowIndex, int endRowIndex, int startYDistance, int endYDistance, int startXDistance, int endXDistance)
        {
            // A negative offset moves the anchor up into the previous row, with 256 treated as one
            // row's height. Example: row 5, dy -40 becomes row 4, dy 216. In row 0 the field is
            // left unchanged.
            if(startYDistance < 0)
            {
                if(startRowIndex > 0)
                {
                    startRowIndex--;
                    this.startYDistance = startYDistance + 256;
                    if(this.startYDistance < 0)
                    {
                        this.startYDistance = 0;
                    }
                }
            }
            else
            {
                this.startYDistance = startYDistance;
            }

            // Same as for the start row, but the end row is never moved above the start row.
            if(endYDistance < 0)
            {
                if(endRowIndex > startRowIndex)
                {
                    endRowIndex--;
                    this.endYDistance = endYDistance + 256;
                    if(this.endYDistance < 0)
                    {
                        this.endYDistance = 0;
                    }
                }
            }
            else
            {
                this.endYDistance = endYDistance;
            }

            int columnWidth;
            
            columnWidth = XLSSheetDrawing.this.getColumnWidth(startColumnIndex);
            // A negative x offset moves the anchor back one column and is taken relative to that
            // column's width.
            if(startXDistance < 0 && startColumnIndex > 0)
            {
                startColumnIndex--;
                columnWidth = XLSSheetDrawing.this.getColumnWidth(startColumnIndex);
                startXDistance += columnWidth;
            }
            if(startXDistance > 0)
            {
                // Turns a pixel offset into a 1/1024 fraction of the column width, rounded.
                // Example: 30 in a 120-wide column gives (30720 + 60) / 120 = 256. A zero or
                // negative result keeps the previous value.
                this.startXDistance = (1024*startXDistance + columnWidth/2)/columnWidth;
            }
            columnWidth = XLSSheetDrawing.this.getColumnWidth(endColumnIndex);
            if(endXDistance < 0 && endColumnIndex > startColumnIndex)
            {
                endColumnIndex--;
                columnWidth = XLSSheetDrawing.this.getColumnWidth(endColumnIndex);
                endXDistance += columnWidth;
            }
            if(endXDistance > 0)
            {
                this.endXDistance = (1024*endXDistance + columnWidth/2)/columnWidth;
            }

            this.startColumnIndex = startColumnIndex;
            this.startRowIndex = startRowIndex;
            this.endColumnIndex = endColumnIndex;
            this.endRowIndex = endRowIndex;
        }

        /**
         * Adds a property, keeping the properties sorted by their id.
         *
         * @param dP the property to add
         */
        private void addProperty(XLSDrawingProperty dP)
        {
            if (pictureProperties == null)
            {
                pictureProperties = new Vector<XLSDrawingProperty>(); // new Vector of Autoshape property of the Picture instance
            }
            boolean added = false;
            int id = dP.getNetID();
            // Inserts before the first property with a larger id. A property with an equal id goes
            // after the existing ones, so the order of insertion is kept among duplicates.
            for (int i=0; i<pictureProperties.size(); i++)
            {
                if (id < pictureProperties.elementAt(i).getNetID())
                {
                    pictureProperties.insertElementAt(dP, i);
                    added = true;
                    break;
                }
            }
            if (!added)
            {
                pictureProperties.addElement(dP);
            }
        }

        /**
         * Function writes the object data
         *
         * @param stream MemoryStream chunk of the worksheet
         * @param dataStream stream for the object record written after the drawing data
         * @return true if object data was written, false for the patriarch
         */
        private boolean writeData(MemoryStream stream, MemoryStream dataStream)
        {
            stream.writeInverseInt(shapeId); //shape id
            stream.writeInverseInt(patriarch? 0x0005: 0x0A00); // shape flags

            // Counted before the patriarch check, but only ordinary pictures use it; they always
            // have properties from addPicture.
            int optCount = pictureProperties != null? pictureProperties.size(): 0; //properties count
            // the patriarch does not require further information
            if(patriarch)
            {
                return false;
            }

            // The OPT header is written with length 0 and patched below, after the fixed parts and
            // any complex data.
            int optpos = stream.size(); // store a current position in the stream
            // write OPT records
            new XLSDrawingRecord(XLSDrawingRecord.Record.OPT, optCount, 0).write(stream);
            MemoryStream complextTemp = null; // temporary memory stream
            for(int i=0; i<pictureProperties.size(); i++)
            {
                XLSDrawingProperty property = pictureProperties.elementAt(i); // current property instance
                // The complex-data buffer is created only once a complex property turns up; all
                // complex data follows every fixed FOPT entry.
                if(property.isComplex() && complextTemp == null)
                {
                   complextTemp = new MemoryStream(); // temporary memory stream
                }
                //write the FOPT structure
                property.writeProperty(stream, complextTemp);
            }
            if(complextTemp != null)
            {
                complextTemp.writeTo(stream); // write streams in temporary stream to the MemoryStream
            }
            // let's write the length of the OPT record
            stream.replaceDWord(stream.size() - optpos - 8, optpos + 4);

            // write SpContainer data
            // write the anchor header record
            new XLSDrawingRecord(XLSDrawingRecord.Record.ClientAnchor, 0x0012).write(stream);
            //write the anchor structure
            stream.writeInversShort(anchorType); // anchor type
            stream.writeInversShort(startColumnIndex); // index of column
            stream.writeInversShort(startXDistance); // offset_x
            stream.writeInversShort(startRowIndex); // index of row
            stream.writeInversShort(startYDistance); // offset_y
            stream.writeInversShort(endColumnIndex); // index of column
            stream.writeInversShort(endXDistance); // offset_x
            stream.writeInversShort(endRowIndex); // index of row
            stream.writeInversShort(endYDistance); // offset_y

            // write the client data header record
            new XLSDrawingRecord(XLSDrawingRecord.Record.ClientData, 0).write(stream);
            // the following data contain the OBJ record of the picture object
            dataStream.writeInversShort(BiffRecords.BIFF_OBJ); // OBJ record id
            // 38 is the byte count of the sub-records that follow: 4 + 18, 4 + 2, 4 + 2 and 4 for
            // the end sub-record.
            dataStream.writeInversShort(38); // size of the record
            dataStream.writeInversShort(21); // common object data sub record
            dataStream.writeInversShort(18); // size of the sub record
            dataStream.writeInversShort(8); // object type picture
            dataStream.writeInversShort(pictId); // id of the picture
            dataStream.writeInversShort(24593); // option flags
            for(int i = 0; i < 12; i++)
            {
                dataStream.write(0); // reserved
            }
            dataStream.writeInversShort(7); // clipboard format sub record
            dataStream.writeInversShort(0x0002); // size of the sub record
            dataStream.writeInversShort(65535); // clipboard format
            dataStream.writeInversShort(8); // picture option flags sub record
            dataStream.writeInversShort(2); // size of the sub record
            dataStream.writeInversShort(1); // picture option flags
            dataStream.writeInversShort(0); // end sub record
            dataStream.writeInversShort(0); // size of the end sub record
            return true;
        }

    }

    /**
     * Function to get the number of objects in spreadsheet
     *
     * @return Integer number of objects in spreadsheet
     */
    int getObjectCount()
    {
        return pictures.size();
    }

    void addPicture(int pId, int imageId, int shapeId, ArrayList<XLSDrawingProperty> properties)
    {
        Picture current = new Picture(pId, imageId, shapeId); // create new instance of Picture class
        pictures.add(current); // add the object to the vector
        // Written as the last shape id in the Dg record. addPatriarch does not change it, but both
        // methods count toward shapesCount.
        lastShapeId = shapeId;
        shapesCount++;

        byte[] data;
        // The blip index is 1-based, while imageId is stored 0-based.
        int piid = current.imageId+1;
        current.addProperty(new XLSDrawingProperty(XLSDrawingProperty.DrawingPropsEnum.PIB, piid, (Object)null));
        // The name is unique per image and drawing, for example "picture3_2" for imageId 2 in
        // drawing 2.
        data = XLSImageStorage.getUnicodeEncoding("picture" + piid + "_" + drawingId);
        current.addProperty(new XLSDrawingProperty(XLSDrawingProperty.DrawingPropsEnum.PIBNAME, data.length, data));
        if (properties != null)
        {
            for (int i=0; i<properties.size(); i++)
            {
                current.addProperty(properties.get(i));
            }
        }
    }


    void addPatriarch(int shapeId)
    {
        // The patriarch gets an imageId of -1 and no properties; writeData returns before it would
        // read any of them.
        Picture patriarch = new Picture(0, -1, shapeId, true);
        pictures.add(patriarch);
        shapesCount++;
    }

    private int getColumnWidth(int columnIndex)
    {
        // Columns beyond the array fall back to the fixed default width 948.
        return (columnIndex<columnWidths.length) ? columnWidths[columnIndex] : 948;
    }
}
