/*
 * Collects the picture and group shapes of one drawing and serializes them as nested
 * length-prefixed records into a MemoryStream. Shapes are added with addPicture or addGroupShape
 * and anchored by their position in the list through setShapeAnchor. writeTo then walks the list
 * in insertion order. Each record is first written with a zero length, and that length is patched
 * once its content is known, so the stream positions must stay fixed between the two steps. Anchor
 * offsets are scaled with the column widths passed to the constructor.
 */
package com.inet.report;

import com.inet.report.DrawingProperty.PropertyId;
import com.inet.report.EscherRecord.RecordType;
import com.inet.shared.utils.MemoryStream;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Holds drawing info for a sheet.
 */
public class DrawingGroup implements Serializable {

    /**
     * shapeCount counts pictures and groups alike, but lastShapeId only follows pictures, so it
     * stays -1 when only groups were added. shapeIndex is only used through its accessors; the
     * loop variable of the same name in writeTo shadows it.
     */
    private int drawingId, shapeIndex = -1, shapeCount, lastShapeId = -1;

    private Vector<DrawingShape> shapes;

    /**
     * Column widths that getShapeWidth uses as the divisor when scaling anchor offsets to 1024
     * units.
     */
    private int[] shapeWidths;

    /**
     * One shape: either a picture with sorted properties and an anchor, or a group, for which
     * writeShape writes only the id and flags.
     */
    private class DrawingShape {

        private int shapeType, pictureIndex, leftCol, leftOffset, topRow, topOffset, rightCol, rightOffset, shapeId,
                leftEmu, rightEmu, anchorVersion = 2;

        private boolean isGroup;

        Vector<DrawingProperty> properties;

        private DrawingShape(int shapeType, int pictureIndex, int shapeId) {
            this(shapeType, pictureIndex, shapeId, false);
        }

        private DrawingShape(int shapeType, int pictureIndex, int shapeId, boolean isGroup) {
            this.shapeType = shapeType;
            this.pictureIndex = pictureIndex;
            this.shapeId = shapeId;
            this.isGroup = isGroup;
        }

        /**
         * Emu offsets are stored as 1/1024 of the column width. leftCol, leftOffset, topRow and
         * topOffset are stored after their adjustment.
         */
        private void setAnchor(int leftCol, int topRow, int leftOffset, int topOffset, int rightCol, int rightOffset,
                int leftEmuOffset, int rightEmuOffset) {
            // A negative right column is applied only when leftOffset is positive: leftOffset
            // drops by one and 256 is added, clamped at 0, so -1 becomes 255. Otherwise the stored
            // rightCol is kept.
            if (rightCol < 0) {
                if (leftOffset > 0) {
                    leftOffset--;
                    this.rightCol = rightCol + 256;
                    if (this.rightCol < 0) {
                        this.rightCol = 0;
                    }
                }
            } else {
                this.rightCol = rightCol;
            }
            // A negative right offset follows the same scheme but is gated on topOffset >
            // leftOffset, taking one from topOffset.
            if (rightOffset < 0) {// shift?
                if (topOffset > leftOffset) {
                    //shift
                    topOffset--;
                    this.rightOffset = rightOffset + 256;
                    if (this.rightOffset < 0) {
                        this.rightOffset = 0;
                    }
                }
            } else {
                this.rightOffset = rightOffset;
            }
            int colWidth = getShapeWidth(leftCol);
            // A negative left offset borrows from the previous column. For example, leftCol 3 with
            // offset -100 and a width of 948 for column 2 becomes leftCol 2 with offset 848. In
            // column 0 nothing shifts, and leftEmu keeps its value.
            if (leftEmuOffset < 0) {
                // shift?
                if (leftCol > 0) {
                    leftCol--;
                    colWidth = getShapeWidth(leftCol);
                    // shift col width
                    leftEmuOffset += colWidth;
                }
            }
            if (leftEmuOffset > 0) {
                // adjust emu to 1024 base
                leftEmu = (leftEmuOffset * 1024 + colWidth / 2) / colWidth;
            }
            colWidth = getShapeWidth(topRow);
            // Works like the left offset, but the widths are looked up by topRow, and the shift is
            // taken only when topRow exceeds the possibly shifted leftCol.
            if (rightEmuOffset < 0) {
                // shift?
                if (topRow > leftCol) {
                    topRow--;
                    colWidth = getShapeWidth(topRow);
                    // shift col width
                    rightEmuOffset += colWidth;
                }
            }
            if (rightEmuOffset > 0) {
                // adjust emu to 1024 base
                rightEmu = (rightEmuOffset * 1024 + colWidth / 2) / colWidth;
            }
            // The left and top values are stored only here, after the shifts above may have
            // changed them.
            this.leftCol = leftCol;
            this.leftOffset = leftOffset;
            this.topRow = topRow;
            this.topOffset = topOffset;
        }

        /**
         * Inserts before the first property with a larger id, which keeps the list sorted. An
         * equal id goes after the existing ones: ids 4, 260 plus a new 260 give 4, 260, 260.
         */
        private void addProperty(DrawingProperty property) {
            if (properties == null) {
                properties = new Vector<>();
            }
            boolean isDone = false;
            int newID = property.getId();
            for (int i = 0; i < properties.size(); i++) {
                DrawingProperty p = properties.elementAt(i);
                int id = p.getId();
                if (newID < id) {
                    properties.insertElementAt(property, i);
                    isDone = true;
                    break;
                }
            }
            if (!isDone) {
                properties.addElement(property);
            }
        }

        /*
         * Writes the shape into drawingStream and its object record data into shapeData.
         * Returns false for a group shape, which has no properties, anchor or object data.
         */
        private boolean writeShape(MemoryStream drawingStream, MemoryStream shapeData) {
            // These two ints are the 8 body bytes that writeTo declared in the Sp record header it
            // has just written.
            drawingStream.writeInverseInt(shapeId); //int64 SpId#
            int flags = isGroup ? 0x5 : 0xa00;
            drawingStream.writeInverseInt(flags); //end int64 SpId#

            int optCount = properties != null ? properties.size() : 0;
            if (isGroup) {
                return false;
            }
            // The OPT length starts at 0 and is patched after the properties are written, to
            // everything after its 8-byte header, stored at headerPos + 4.
            int headerPos = drawingStream.size();
            new EscherRecord(RecordType.OPT, optCount, 0).writeTo(drawingStream);
            // Complex property data collects in its own stream, created on the first complex
            // property, and is appended after all the fixed entries.
            MemoryStream complexPropStream = null;
            for (int pointer = 0; pointer < properties.size(); pointer++) {
                DrawingProperty property = properties.elementAt(pointer);
                if (property.isComplex() && complexPropStream == null) {
                    complexPropStream = new MemoryStream();
                }
                property.write(drawingStream, complexPropStream);
            }
            // write complex properties after simple ones
            if (complexPropStream != null) {
                complexPropStream.writeTo(drawingStream);
            }
            int count = drawingStream.size() - headerPos - 8;
            drawingStream.replaceDWord(count, headerPos + 4);

            // The body is nine shorts, matching the declared 18 bytes. It is the write order here,
            // not the field names, that fixes the layout.
            new EscherRecord(RecordType.ClientAnchor, 18).writeTo(drawingStream);

            drawingStream.writeInversShort(anchorVersion); //ver
            drawingStream.writeInversShort(leftCol); //col1
            drawingStream.writeInversShort(leftEmu); // from 0-1024daw_units (1024 = max width)
            drawingStream.writeInversShort(leftOffset); //r1
            drawingStream.writeInversShort(rightCol); //col2
            drawingStream.writeInversShort(topRow); //r2
            drawingStream.writeInversShort(rightEmu); // from 0-1024daw_units (1024 = max width)
            drawingStream.writeInversShort(topOffset);
            drawingStream.writeInversShort(rightOffset);

            new EscherRecord(RecordType.ClientData, 0).writeTo(drawingStream); //End Rec

            // shapeData lands after the shape's patched lengths, so these bytes stay outside them.
            // The value 38 equals the number of bytes written after it.
            shapeData.writeInversShort(93);
            shapeData.writeInversShort(38);
            //save field fbt:
            shapeData.writeInversShort(21);
            shapeData.writeInversShort(18);
            //write shape:
            shapeData.writeInversShort(8);
            shapeData.writeInversShort(shapeType);

            shapeData.writeInversShort(0x6011);
            for (int k = 0; k < 12; k++) {
                shapeData.write(0);
            }
            shapeData.writeInversShort(7);
            shapeData.writeInversShort(2);
            shapeData.writeInversShort(65535);
            shapeData.writeInversShort(8);
            shapeData.writeInversShort(2);
            shapeData.writeInversShort(1);
            shapeData.writeInversShort(0);
            shapeData.writeInversShort(0);

            // True tells writeTo that an anchor was written, so the next shape opens a new outer
            // record.
            return true;
        }
    }

    DrawingGroup(int drawingId, int[] shapeWidths) {
        this.drawingId = drawingId;
        this.shapeWidths = shapeWidths;
        shapes = new Vector<>();
    }

    void setShapeAnchor(int shapeId, int col1, int colEmu1, int right1, int row1, int col2, int rowEmu2, int bottom,
            int bottomEmu) {
        // shapeId is a position in the shapes list, in order of addPicture and addGroupShape
        // calls, not a stored shape id. The arguments reach setAnchor position by position.
        DrawingShape shape = shapes.elementAt(shapeId);
        shape.setAnchor(col1, colEmu1, right1, row1, col2, rowEmu2, bottom, bottomEmu);
    }

    void writeTo(MemoryStream stream) {

        // The outer header is a type short and a length short. The length is patched at
        // pSpContStart + 2 only when a shape reports an anchor.
        int pSpContStart = stream.size();
        stream.writeInversShort(0x0EC);
        stream.writeInversShort(0); //Len
        // sizeDiff sums the bytes after startPos that the container lengths must exclude: every
        // further 4-byte outer header and every shape's shapeData.
        int sizeDiff = 0;
        int startPos = stream.size();

        new EscherRecord(RecordType.DgContainer, 0).writeTo(stream);

        // The 8 body bytes are the shape count and the last shape id written next.
        new EscherRecord(RecordType.Dg, drawingId + 1, 8).writeTo(stream); //dg

        stream.writeInverseInt(shapeCount); //Shapes
        stream.writeInverseInt(lastShapeId); //lastShapeID
        int pSpGrCont = stream.size();
        new EscherRecord(RecordType.SpGrContainer, 0).writeTo(stream);

        MemoryStream shapeDataStream = new MemoryStream();

        boolean hasAnchor = false;
        int size = shapes.size();
        // The reset in the loop update clears shapeDataStream after its bytes have been copied
        // into stream.
        for (int shapeIndex = 0; shapeIndex < size; shapeIndex++, shapeDataStream.reset()) {
            // A new outer header starts only after a shape that wrote an anchor, so a group shape
            // shares its outer record with the shape that follows it.
            if (hasAnchor) {
                //Header:

                pSpContStart = stream.size();

                stream.writeInversShort(0x0EC);
                stream.writeInversShort(0); //Len
                sizeDiff += 4;
            }
            int pspStart = stream.size();
            DrawingShape shape = shapes.elementAt(shapeIndex);

            new EscherRecord(RecordType.SpContainer, 0).writeTo(stream);
            if (shape.isGroup) {
                int len = 0x10;
                new EscherRecord(RecordType.SpGr, len).writeTo(stream);
                for (int k = 0; k < len; k++) {
                    stream.write(0);
                }
            }
            int options = shape.isGroup ? 0 : 0x4b;
            new EscherRecord(RecordType.Sp, options, 8).writeTo(stream);

            hasAnchor = shape.writeShape(stream, shapeDataStream);
            // Sets the SpContainer length to everything written for this shape after its 8-byte
            // header.
            stream.replaceDWord(stream.size() - 8 - pspStart, pspStart + 4);

            // container sz:

            if (hasAnchor) {
                stream.replaceWord(stream.size() - 4 - pSpContStart, pSpContStart + 2);
            }
            sizeDiff += shapeDataStream.size();
            shapeDataStream.writeTo(stream);
        }

        int pEnd = stream.size();
        // The SpGrContainer length is this value minus the bytes between startPos and pSpGrCont,
        // which equals pEnd - pSpGrCont - 8 - sizeDiff.
        int shrinkComplete2 = pEnd - startPos - 8 - sizeDiff;
        stream.replaceDWord(shrinkComplete2, startPos + 4);
        int shrinkComplete3 = shrinkComplete2 - pSpGrCont + startPos;
        stream.replaceDWord(shrinkComplete3, pSpGrCont + 4);
    }

    int getShapeIndex() {
        return shapeIndex;
    }

    void setShapeIndex(int shapeIndex) {
        this.shapeIndex = shapeIndex;
    }

    int getDrawingId() {
        return drawingId;
    }

    int getShapeCount() {
        return shapes.size();
    }

    /**
     * Adds a picture shape with its picture id and name properties followed by the given properties.
     */
    void addPicture(int shapeType, int pictureIndex, int shapeId, ArrayList<DrawingProperty> properties) {
        DrawingShape drawingShape = new DrawingShape(shapeType, pictureIndex, shapeId);
        shapes.add(drawingShape);
        lastShapeId = shapeId;
        shapeCount++;
        // Picture ids are one-based: pictureIndex 0 with drawingId 2 gives PIB 1 and the name
        // "picture1_2".
        int picId = drawingShape.pictureIndex + 1;
        // PIB
        drawingShape.addProperty(new DrawingProperty(PropertyId.PIB, picId, (Object) null));
        byte[] picName = EscherDrawing.toNullTerminatedUtf16("picture" + picId + "_" + drawingId);
        drawingShape.addProperty(new DrawingProperty(PropertyId.PIBNAME, picName.length, picName));
        // The given properties go through addProperty, so they are sorted by id together with PIB
        // and PIBNAME.
        if (properties != null) {
            for (int i = 0; i < properties.size(); i++) {
                drawingShape.addProperty(properties.get(i));
            }
        }
    }

    void addGroupShape(int shapeId) {
        // A group gets type 0, picture index -1 and no properties, and does not update
        // lastShapeId.
        DrawingShape drawingShape = new DrawingShape(0, -1, shapeId, true);
        shapes.add(drawingShape);
        shapeCount++;
    }

    private int getShapeWidth(int col) {
        int colWidth = 948;
        // Only the upper bound is checked; any column past the array gets 948.
        if (col < shapeWidths.length) {
            colWidth = shapeWidths[col];
        }
        return colWidth;
    }
}
