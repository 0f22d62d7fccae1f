/*
 * Collects the pictures of an xls export and writes them out as one drawing-group block of Escher
 * records. Callers create ShapeBlocks with newBlock and place pictures with addPicture. addPicture
 * stores each distinct Image once in images, counts repeat uses, and hands out shape ids from
 * clusters of up to 1024 ids tied to a block. write then sizes the picture store, builds the OPT
 * record from the sorted properties, assembles the container in buildDrawingGroup and copies it
 * out in records of at most 8224 bytes. write relies on the clusters and blocks vectors having
 * been created by earlier newCluster and newBlock calls.
 */
package com.inet.report;

import com.inet.report.encode.ImageEncoder;
import com.inet.report.util.PdfBuffer;

import java.awt.Image;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.Adler32;

public class XlsDrawingWriter implements Serializable {
    // colors of the split menu
    private int splitMenuColors[] = { 0x0800000d, 0x0800000c, 0x08000017, 0x100000f7 };

    /**
     * Kept in ascending property-id order by addProperty, because buildOptions writes them in
     * vector order.
     */
    private Vector properties;

    /**
     * Keyed by the Image instance, so the same picture is encoded only once and later uses only
     * raise its refCount.
     */
    private HashMap images;

    /**
     * A cluster's position in this vector equals its id, because newCluster assigns the current
     * size as the id.
     */
    private Vector clusters;

    private Vector blocks;

    /**
     * One past the shape id most recently handed out by addPicture; written as the first int of
     * the Dgg record.
     */
    private int lastShapeId;

    /**
     * Passed unchanged to every ShapeBlock made by newBlock.
     */
    private int[] drawingIds;

    /**
     * The code of each type is written twice as the type bytes of the image's BSE entry.
     */
    enum ImageType {
        /**
         * PNG image type
         */
        PNG(6, 1760),
        /**
         * JPG image type
         */
        JPG(5, 1130);

        private final int code;

        private final int size;

        /**
         * @param code
         * @param size
         */
        ImageType(int code, int size) {
            this.code = code;
            this.size = size;
        }

        /**
         * @return int
         */
        int getCode() {
            return code;
        }

        /**
         * @return default size of the image
         */
        int getSize() {
            return size;
        }
    }

    /**
     * properties starts out holding the three defaults, while clusters and blocks are created
     * lazily on first use.
     */
    XlsDrawingWriter(int[] drawingIds) {
        this.drawingIds = drawingIds;
        images = new HashMap();
        addDefaultProperties();
    }

    /**
     * @param img
     * @param type
     * @return int
     */
    private int getImageIndex(Image img, ImageType type) {
        // A new image is encoded once and gets the next index (0, 1, 2, ...), so indexes stay
        // contiguous; a repeat call only adds a reference and keeps the type from the first call.
        ImageData data = (ImageData)images.get(img);
        if (data == null) {
            byte[] arr = ImageEncoder.encode(img);
            int index = images.size();
            data = new ImageData(type, index, arr);
            images.put(img, data);
        } else {
            data.addReference();
        }
        return data.index;
    }

    /**
     * @param buff
     */
    void write(PdfBuffer buff) {
        // With no images nothing is written and only a warning is logged.
        int count = images.size();
        if (count == 0) {
            BaseUtils.warning("xls export: no images saved");
            return;
        }
        int[] bseLen = new int[count];
        int[] blipLen = new int[count];
        int bseLenTotal = 0;
        Collection dataCol = images.values();
        bseLenTotal = this.computeBlipSizes(count, bseLen, blipLen, dataCol);

        //compute - OPT length
        PdfBuffer optBuff = buildOptions();
        //compute - FDGGBlock.clusters length
        int clustersCount = clusters.size();
        // Four header ints plus two ints per cluster; with one cluster this is (1 + 2) * 2 * 4 =
        // 24 bytes.
        int fdggSize = (clustersCount + 2) * 2 * 4;
        int menuColorSize = splitMenuColors.length * 4;
        // Container body: Dgg header and body, BstoreContainer header and entries, the OPT buffer
        // (which already holds its own header), then the split-menu header and colors.
        int length = 8 + fdggSize + 8 + bseLenTotal + optBuff.size() + 8 + menuColorSize;
        PdfBuffer dggBuff = this.buildDrawingGroup(count, bseLen, blipLen, dataCol, bseLenTotal,
                                                   optBuff, clustersCount, fdggSize, menuColorSize,
                                                   length);

        //write result to pdf buffer
        int ln = dggBuff.size();
        // The first chunk goes out under record id 0x00eb and every later one under 0x003c; for
        // 20000 bytes the chunks are 8224, 8224 and 3552.
        int offs = 0;
        for (; ln > 0; ) {
            int size = Math.min(ln, 8224);
            if (offs == 0) {
                buff.writeShort(0x00eb); //record id
            } else {
                buff.writeShort(0x003c); //record id
            }
            buff.writeShort(size); //record size
            dggBuff.copyTo(buff, offs, size);
            ln -= size;
            offs += size;
        }
        dggBuff = null;
    }

    /**
     * @param count
     * @param bseLen
     * @param blipLen
     * @param dataCol
     * @param bseLenTotal
     * @param optBuff
     * @param clustersCount
     * @param fdggSize
     * @param menuColorSize
     * @param length
     * @return PdfBuffer
     */
    private PdfBuffer buildDrawingGroup(int count, int[] bseLen, int[] blipLen, Collection dataCol, int bseLenTotal, PdfBuffer optBuff,
                                        int clustersCount, int fdggSize, int menuColorSize, int length) {
        // Capacity is the 8-byte DggContainer header plus the body length computed in write.
        PdfBuffer dggBuff = new PdfBuffer(8 + length);
        ImageData data;
        int bseLength = 0;
        int length1 = 0;
        int length2 = 0;
        int length3 = 0;
        int length4 = 0;
        int length5 = 0;
        int length6 = 0;
        //1. DggContainer
        length1 += new EscherRecord(EscherRecord.Record.DggContainer, length).writeTo(dggBuff);
        //1.1. Dgg
        length2 += new EscherRecord(EscherRecord.Record.Dgg, fdggSize).writeTo(dggBuff);
        dggBuff.writeInt(lastShapeId); //maxShapeId
        dggBuff.writeInt(clustersCount + 1); //	id of the first free cluster
        length4 = 0; //saved shapes
        // The saved-shapes count is the sum of the shape counts of all blocks.
        for (int i = 0; i < blocks.size(); i++) {
            ShapeBlock blck = (ShapeBlock)blocks.elementAt(i);
            length4 += blck.getShapeCount();
        }
        dggBuff.writeInt(length4); //saved shapes
        dggBuff.writeInt(blocks.size()); //FBSE
        for (int i = 0; i < clusters.size(); i++) {
            Cluster cluster = (Cluster)clusters.elementAt(i);
            dggBuff.writeInt(cluster.blockIndex + 1); //1-based index
            dggBuff.writeInt(cluster.getUsage());
        }
        //1.2
        length3 += new EscherRecord(EscherRecord.Record.BstoreContainer, count, bseLenTotal).writeTo(dggBuff);
        // HashMap order is not index order, so each index is looked up by a linear scan and
        // entries come out in the order getImageIndex assigned; since indexes are contiguous, a
        // match is found for every i.
        for (int i = 0; i < count; i++) {
            data = null;
            for (Iterator it = dataCol.iterator(); it.hasNext();) {
                ImageData temp = (ImageData)it.next();
                if (temp.index == i) {
                    data = temp;
                    break;
                }
            }
            length5 += new EscherRecord(EscherRecord.Record.BSEntry, data.type.getCode(), bseLen[i]).writeTo(dggBuff);
            //1. btWin32
            dggBuff.write(data.type.code);
            //2. btMacOS
            dggBuff.write(data.type.code);
            //3. checksum
            dggBuff.write(data.checksum);
            //4. tag (internal size)
            dggBuff.writeShort(0x00ff);
            //5. size
            dggBuff.writeInt(blipLen[i] + 8);
            //6. cref
            dggBuff.writeInt(data.refCount);
            //7. offset
            dggBuff.writeInt(0);
            //8. usage
            dggBuff.write(0);
            //9. shname len
            dggBuff.write(0);
            //10. filler
            dggBuff.write(0);
            dggBuff.write(0);
            //BLIP
            length6 += new EscherRecord(EscherRecord.Record.BLIP_PNG, blipLen[i]).writeTo(dggBuff);
            //1. checksum
            dggBuff.write(data.checksum);
            //2. trail
            dggBuff.write(0xff);
            //3. data
            dggBuff.write(data.data);
            // Drops the encoded bytes once they are copied; computeBlipSizes reads data.length, so
            // write must not run a second time on the same writer.
            data.data = null;
        }
        // The OPT record goes right after the picture store.
        optBuff.writeTo(dggBuff);
        data = null;
        length += new EscherRecord(EscherRecord.Record.SPLITMENUCOLORS, splitMenuColors.length, menuColorSize).writeTo(dggBuff);
        for (int i = 0; i < splitMenuColors.length; i++) {
            dggBuff.writeInt(splitMenuColors[i]);
        }
        return dggBuff;
    }

    /**
     * @param count
     * @param bseLen
     * @param blipLen
     * @param dataCol
     * @return int
     */
    private int computeBlipSizes(int count, int[] bseLen, int[] blipLen, Collection dataCol) {
        // Fills blipLen and bseLen per image index and returns the byte total of all BSE records
        // including their 8-byte headers.
        ImageData data;
        int bseLenTotal = 0;
        for (int i = 0; i < count; i++) {
            data = null;
            for (Iterator it = dataCol.iterator(); it.hasNext();) {
                ImageData temp = (ImageData)it.next();
                if (temp.index == i) {
                    data = temp;
                    break;
                }
            }
            if (data == null) {
                continue;
            }
            // 16 checksum bytes plus one trailing byte precede the data; a 1000-byte image gives
            // 1017.
            blipLen[i] = 17 + data.data.length;
            // 36 bytes of BSE fields plus the 8-byte BLIP header; 1017 gives 1061, and the total
            // grows by 1069.
            bseLen[i] = 44 + blipLen[i];
            bseLenTotal += 8 + bseLen[i];
        }
        return bseLenTotal;
    }

    /**
     * One stored picture: its encoded bytes, the index from getImageIndex, a checksum and a use
     * count that starts at 1.
     */
    private static class ImageData {
        private ImageType type;

        private int index;

        /**
         * The constructor sets only the first eight bytes from the Adler32 value; the rest stay
         * zero.
         */
        private byte[] checksum = new byte[16];

        private byte[] data;

        private int refCount = 1;

        /**
         * @param type
         * @param index
         * @param data
         */
        private ImageData(ImageType type, int index, byte[] data) {
            this.type = type;
            this.index = index;
            this.data = data;
            // compute checksum
            Adler32 adler = new Adler32();
            adler.update(data);
            long l = adler.getValue();
            for (int i = 0; i < 8; i++) {
                long l1 = 8 * i;
                l >>= (int)l1;
                long l2 = 0xFFL;
                checksum[i] = (byte)(int)(l & l2);
            }
        }

        private void addReference() {
            refCount++;
        }
    }

    /**
     * @param pic
     * @param type
     * @param blck
     * @param propList - property list or null
     * @return int
     */
    int addPicture(Image pic, ImageType type, ShapeBlock blck, ArrayList propList) {
        // Example: the first picture of an empty block creates cluster 0, whose first id 1024
        // becomes the block's first shape id; the picture gets 1025 and index 1, lastShapeId
        // becomes 1026 and the cluster usage ends at 2.
        int blipIndex = getImageIndex(pic, type);
        int tempShapeId = blck.getShapeCount();
        int clusterIndex = blck.getClusterIndex();
        int shapeId = -1;
        if (clusterIndex != -1) { /*if group was already setted in shape block*/
            Cluster cluster = (Cluster)clusters.elementAt(clusterIndex);
            shapeId = cluster.getShapeId();
        }
        // Either the block has no cluster yet or its cluster has used all 1024 ids, so a new
        // cluster is opened for the block.
        if (shapeId == -1) {
            Cluster cluster = newCluster(blck.getBlockIndex());
            clusterIndex = cluster.id;
            blck.setClusterIndex(clusterIndex);
            shapeId = cluster.getShapeId();
            // For an empty block the first id of the cluster is reserved as the block's first
            // shape id, and the picture takes the next one.
            if (tempShapeId == 0) {
                blck.setFirstShapeId(shapeId);
                tempShapeId++;
                shapeId++;
                cluster.incrementUsage();
            }
        }
        lastShapeId = shapeId + 1;
        blck.addShape(tempShapeId, blipIndex, shapeId, propList);
        Cluster cluster = (Cluster)clusters.elementAt(clusterIndex);
        cluster.incrementUsage();
        return tempShapeId;
    }

    /**
     * Each default sits in its own try, so a failure is logged and the remaining defaults are
     * still added.
     */
    private void addDefaultProperties() {
        DrawingProperty property = null;
        try {
            property = new DrawingProperty(DrawingProperty.DrawingPropsEnum.FIT_TEXT_TO_SHAPE, 0x80008, null);
            addProperty(property);
        } catch (Throwable ex) {
            BaseUtils.debug(ex);
        }
        property = null;
        try {
            property = new DrawingProperty(DrawingProperty.DrawingPropsEnum.FILL_COLOR, 0x8000041, null);
            addProperty(property);
        } catch (Throwable ex) {
            BaseUtils.debug(ex);
        }
        property = null;
        try {
            property = new DrawingProperty(DrawingProperty.DrawingPropsEnum.LINE_COLOR, 0x8000040, null);
            addProperty(property);
        } catch (Throwable ex) {
            BaseUtils.debug(ex);
        }
    }

    /**
     * @param prop
     */
    private void addProperty(DrawingProperty prop) {
        // Inserts before the first entry with a larger id; an equal id goes after the existing
        // ones, so duplicates are kept.
        if (properties == null) {
            properties = new Vector();
        }
        boolean b = false;
        int id = prop.getPropId();
        for (int i = 0; i < properties.size(); i++) {
            if (id < ((DrawingProperty)properties.elementAt(i)).getPropId()) {
                properties.insertElementAt(prop, i);
                b = true;
                break;
            }
        }
        if (!b) { //add a last
            properties.addElement(prop);
        }
    }

    /**
     * @return PdfBuffer
     */
    private PdfBuffer buildOptions() {
        // Sizes of all properties are summed first because the OPT header carrying them precedes
        // the property data.
        PdfBuffer bf = new PdfBuffer();
        int size = properties.size();
        boolean isComplexEnabled = false;
        int sz = 0;
        for (Iterator it = properties.iterator(); it.hasNext();) {
            DrawingProperty p = (DrawingProperty)it.next();
            sz += p.getSize();
            if (p.isComplex()) {
                isComplexEnabled = true;
            }
        }
        new EscherRecord(EscherRecord.Record.OPT, size, sz).writeTo(bf);
        PdfBuffer complexData = null;
        // Complex data is gathered in a second buffer and appended only after every fixed property
        // part.
        if (isComplexEnabled) {
            complexData = new PdfBuffer();
        }
        for (int i = 0; i < size; i++) {
            DrawingProperty prop = (DrawingProperty)properties.elementAt(i);
            prop.writeTo(bf, complexData);
        }
        if (complexData != null) {
            complexData.writeTo(bf);
        }
        return bf;
    }

    /**
     * Creates a new cluster
     *
     * @return Cluster
     */
    private Cluster newCluster(int blck) {
        // The id equals the position in clusters, so clusters.elementAt(id) finds the cluster
        // again.
        if (clusters == null) {
            clusters = new Vector();
        }
        Cluster cluster = new Cluster(clusters.size(), blck);
        clusters.add(cluster);
        return cluster;
    }

    private static class Cluster {
        private int id;

        private int usage;

        private int blockIndex;

        /**
         * @param id
         * @param blck
         */
        Cluster(int id, int blck) {
            this.id = id;
            this.blockIndex = blck;
        }

        /**
         * @return int
         */
        private int getShapeId() {
            // Each cluster covers 1024 ids starting at 1024 * (id + 1); cluster 2 with usage 5
            // gives 3077, and a cluster with usage 1024 returns -1.
            int shapeId = -1;
            if (usage < 1024) {
                shapeId = 1024 * (id + 1) + usage;
            }
            return shapeId;
        }

        /**
         * @return int the usage
         */
        private int getUsage() {
            return usage;
        }

        /**
         * Increments the number of shapes witch belong to the cluster
         */
        private void incrementUsage() {
            usage++;
        }
    }

    /**
     * @return ShapeBlock
     */
    ShapeBlock newBlock() {
        // The block id is the block's 0-based position in blocks.
        if (blocks == null) {
            blocks = new Vector();
        }
        //create new block
        //blockId = 0-based index
        int blockId = blocks.size();
        ShapeBlock block = new ShapeBlock(blockId, drawingIds);
        blocks.add(block);
        return block;
    }

    /**
     * convert str into UTF16 format
     *
     * @param str
     * @return byte[]
     */
    static byte[] toUtf16Bytes(String str) {
        // Writes each char as one short and ends with a zero short, so "AB" gives 6 bytes; a
        // failure while closing the buffer is ignored.
        PdfBuffer bf = new PdfBuffer();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            bf.writeShort((short)c);
        }
        bf.writeShort(0);
        byte arr[] = bf.toByteArray();
        try {
            bf.close();
        } catch (Throwable ex) {
        }
        return arr;
    }
}
