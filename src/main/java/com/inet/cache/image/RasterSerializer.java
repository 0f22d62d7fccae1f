/*
 * Serializes a java.awt Raster into an ObjectOutputStream and rebuilds it as a WritableRaster.
 * canWrite and write apply the same checks: the raster has no parent, and the exact runtime
 * classes of its DataBuffer and SampleModel appear in the two enums. write emits four sections in
 * a fixed order: bounds, sample-model translation, the data buffer, and the sample model. The
 * buffer is written as type tag, offsets and bank arrays; the sample model as type tag, width,
 * height, data type and type-specific layout. read consumes them in the same order and hands the
 * rebuilt buffer and sample model to Raster.createWritableRaster.
 */
package com.inet.cache.image;

import java.awt.Point;
import java.awt.image.BandedSampleModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Helper class to serialize Raster instances.
 */
public class RasterSerializer {

    /**
     * Each constant's ordinal is the sample-model tag in the stream, so constant order is part of
     * the format. PixelInterleavedSampleModel and BandedSampleModel extend ComponentSampleModel,
     * but classes are matched by identity, so each gets its own entry and layout.
     */
    private enum SampleModelType {
        ComponentSample(ComponentSampleModel.class), //
        BandedSample(BandedSampleModel.class), //
        PixelInterleaved(PixelInterleavedSampleModel.class), //
        MultiPixel(MultiPixelPackedSampleModel.class), //
        SinglePixel(SinglePixelPackedSampleModel.class);

        private Class<?> modelClass;

        private SampleModelType(Class<?> modelClass) {
            this.modelClass = modelClass;
        }
    }

    /**
     * Ordinals are written as the data-buffer tag, so reordering these constants changes how
     * stored rasters are decoded.
     */
    private enum DataBufferType {
        type_byte(DataBufferByte.class), //
        type_int(DataBufferInt.class), //
        type_float(DataBufferFloat.class), //
        type_double(DataBufferDouble.class), //
        type_short(DataBufferShort.class), //
        type_ushport(DataBufferUShort.class);

        private Class<?> bufferClass;

        private DataBufferType(Class<?> bufferClass) {
            this.bufferClass = bufferClass;
        }
    }

    /**
     * Checks if the specified Raster can be serialized
     * 
     * @param r
     * @return true if the Raster with DataBuffer and SampleModel can be
     *         serialized
     */
    public static boolean canWrite(Raster r) {
        // A child raster has a parent; only rasters without one are accepted, the same rule write
        // enforces with an exception.
        if (r.getParent() != null) {
            return false;
        }
        DataBuffer dataBuffer = r.getDataBuffer();
        DataBufferType dataBufferType = null;
        for (DataBufferType type : DataBufferType.values()) {
            // Exact class match, so a subclass of a listed DataBuffer or any other buffer class
            // makes the raster unsupported.
            if (type.bufferClass == dataBuffer.getClass()) {
                dataBufferType = type;
                break;
            }
        }
        if (dataBufferType == null) {
            return false; // illegal data buffer
        }
        SampleModel sampleModel = r.getSampleModel();
        SampleModelType sampleModelType = null;
        for (SampleModelType type : SampleModelType.values()) {
            // The same identity test for the sample model; only the five listed classes pass.
            if (sampleModel.getClass() == type.modelClass) {
                sampleModelType = type;
                break;
            }
        }
        if (sampleModelType == null) {
            return false; // illegal sample model
        }
        return true;
    }

    /**
     * write the r to the stream
     * 
     * @param r
     * @param stream
     * @throws NotSerializableException
     * @throws IOException
     */
    public static void write(Raster r, ObjectOutputStream stream) throws IOException, NotSerializableException {
        // Every check runs before anything is written, so an unsupported raster throws
        // NotSerializableException without leaving a partial record in the stream.
        if (r.getParent() != null) {
            throw new NotSerializableException("Raster with parent is not supported");
        }
        DataBuffer dataBuffer = r.getDataBuffer();
        DataBufferType dataBufferType = null;
        for (DataBufferType type : DataBufferType.values()) {
            if (type.bufferClass == dataBuffer.getClass()) {
                dataBufferType = type;
                break;
            }
        }
        if (dataBufferType == null) {
            throw new NotSerializableException("DataBuffer of type '" + dataBuffer.getClass() + "' is not supported");
        }
        SampleModel sampleModel = r.getSampleModel();
        SampleModelType sampleModelType = null;
        for (SampleModelType type : SampleModelType.values()) {
            if (sampleModel.getClass() == type.modelClass) {
                sampleModelType = type;
                break;
            }
        }
        if (sampleModelType == null) {
            throw new NotSerializableException("SampleModel of type '" + sampleModel.getClass() + "' is not supported");
        }
        // ---------------------------------------------
        stream.writeInt(r.getMinX());
        stream.writeInt(r.getMinY());
        stream.writeInt(r.getWidth());
        stream.writeInt(r.getHeight());

        // The sample-model translation becomes the location Point passed to createWritableRaster
        // on read.
        stream.writeInt(r.getSampleModelTranslateX());
        stream.writeInt(r.getSampleModelTranslateY());
        // ---------------------------------------------
        stream.writeInt(dataBufferType.ordinal());
        // One offset per bank, written before the bank arrays and read back in that order for the
        // DataBuffer constructor.
        stream.writeObject(dataBuffer.getOffsets());
        switch (dataBufferType) {
            case type_byte:
                // Each case writes the whole two-dimensional bank array, one inner array per bank,
                // as a single object.
                stream.writeObject(((DataBufferByte)dataBuffer).getBankData());
                break;
            case type_int:
                stream.writeObject(((DataBufferInt)dataBuffer).getBankData());
                break;
            case type_double:
                stream.writeObject(((DataBufferDouble)dataBuffer).getBankData());
                break;
            case type_float:
                stream.writeObject(((DataBufferFloat)dataBuffer).getBankData());
                break;
            case type_short:
                stream.writeObject(((DataBufferShort)dataBuffer).getBankData());
                break;
            case type_ushport:
                stream.writeObject(((DataBufferUShort)dataBuffer).getBankData());
                break;

        }
        // ---------------------------------------------
        stream.writeInt(sampleModelType.ordinal());
        stream.writeInt(sampleModel.getWidth());
        stream.writeInt(sampleModel.getHeight());
        stream.writeInt(sampleModel.getDataType());
        switch (sampleModelType) {
            case SinglePixel:
                SinglePixelPackedSampleModel singlePixelPackedSampleModel = (SinglePixelPackedSampleModel)sampleModel;
                // One bit mask per band, then the scanline stride; the sample model is rebuilt
                // from these alone.
                stream.writeObject(singlePixelPackedSampleModel.getBitMasks());
                stream.writeInt(singlePixelPackedSampleModel.getScanlineStride());
                break;
            case MultiPixel:
                MultiPixelPackedSampleModel multiPixelPackedSampleModel = (MultiPixelPackedSampleModel)sampleModel;
                // Bits per pixel, scanline stride and the bit offset of the first pixel, in the
                // argument order of the MultiPixelPackedSampleModel constructor used in read.
                stream.writeInt(multiPixelPackedSampleModel.getPixelBitStride());
                stream.writeInt(multiPixelPackedSampleModel.getScanlineStride());
                stream.writeInt(multiPixelPackedSampleModel.getDataBitOffset());
                break;
            case BandedSample:
                BandedSampleModel bandedSampleModel = (BandedSampleModel)sampleModel;
                stream.writeInt(bandedSampleModel.getScanlineStride());
                // Banded models store a bank index and an offset per band after the shared
                // scanline stride.
                stream.writeObject(bandedSampleModel.getBankIndices());
                stream.writeObject(bandedSampleModel.getBandOffsets());
                break;
            case ComponentSample:
                ComponentSampleModel componentSampleModel = (ComponentSampleModel)sampleModel;
                stream.writeInt(componentSampleModel.getPixelStride());
                stream.writeInt(componentSampleModel.getScanlineStride());
                stream.writeObject(componentSampleModel.getBankIndices());
                stream.writeObject(componentSampleModel.getBandOffsets());
                break;
            case PixelInterleaved:
                PixelInterleavedSampleModel pixelInterleavedSampleModel = (PixelInterleavedSampleModel)sampleModel;
                stream.writeInt(pixelInterleavedSampleModel.getPixelStride());
                stream.writeInt(pixelInterleavedSampleModel.getScanlineStride());
                // Unlike ComponentSample, no bank indices are written; read uses the
                // PixelInterleavedSampleModel constructor that takes only band offsets.
                stream.writeObject(pixelInterleavedSampleModel.getBandOffsets());
                break;
        }
    }

    /**
     * read the model from the stream
     * 
     * @param stream
     * @return the model
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static WritableRaster read(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // ---------------------------------------------
        stream.readInt();
        stream.readInt();
        stream.readInt();
        stream.readInt();
        int sampleModelx = stream.readInt();
        int sampleModely = stream.readInt();
        // ---------------------------------------------
        DataBufferType dataBufferType = DataBufferType.values()[stream.readInt()];
        DataBuffer dataBuffer = null;
        int[] offsets = (int[])stream.readObject();
        switch (dataBufferType) {
            case type_byte:
                byte[][] dataBufferByte = (byte[][])stream.readObject();
                // The buffer size is the length of bank 0 alone; for three banks of 307200 bytes
                // each the size is 307200. An empty outer array throws
                // ArrayIndexOutOfBoundsException here.
                dataBuffer = new DataBufferByte(dataBufferByte, dataBufferByte[0].length, offsets);
                break;
            case type_int:
                int[][] dataBufferint = (int[][])stream.readObject();
                dataBuffer = new DataBufferInt(dataBufferint, dataBufferint[0].length, offsets);
                break;
            case type_double:
                double[][] dataBufferdouble = (double[][])stream.readObject();
                dataBuffer = new DataBufferDouble(dataBufferdouble, dataBufferdouble[0].length, offsets);
                break;
            case type_float:
                float[][] dataBufferfloat = (float[][])stream.readObject();
                dataBuffer = new DataBufferFloat(dataBufferfloat, dataBufferfloat[0].length, offsets);
                break;
            case type_short:
                short[][] dataBufferShort = (short[][])stream.readObject();
                dataBuffer = new DataBufferShort(dataBufferShort, dataBufferShort[0].length, offsets);
                break;
            case type_ushport:
                // dataBufferShort, declared under type_short, stays in scope across the switch and
                // is reused here for the unsigned buffer.
                dataBufferShort = (short[][])stream.readObject();
                dataBuffer = new DataBufferUShort(dataBufferShort, dataBufferShort[0].length, offsets);
                break;

        }
        // ---------------------------------------------
        SampleModelType sampleModelType = SampleModelType.values()[stream.readInt()];
        int smWidth = stream.readInt();
        int smHeight = stream.readInt();
        int smDataType = stream.readInt();
        SampleModel sampleModel = null;
        switch (sampleModelType) {
            case SinglePixel:
                int singlePixelBitMasks[] = (int[])stream.readObject();
                int singleScanlineStride = stream.readInt();
                // Rebuilt from the stored masks; the number of bands follows from the length of
                // the masks array.
                sampleModel = new SinglePixelPackedSampleModel(smDataType, smWidth, smHeight, singleScanlineStride, singlePixelBitMasks);
                break;
            case MultiPixel:
                int multiPixelPackedPixelBitStride = stream.readInt();
                int multiPixelPackedScanlineStride = stream.readInt();
                int multiPixelPackedDataBitOffset = stream.readInt();
                sampleModel = new MultiPixelPackedSampleModel(smDataType, smWidth, smHeight, multiPixelPackedPixelBitStride, multiPixelPackedScanlineStride, multiPixelPackedDataBitOffset);
                break;
            // The braces give this case its own scope so bankIndices can be declared again under
            // ComponentSample.
            case BandedSample: {
                int bandedSampleScanlineStride = stream.readInt();
                int[] bankIndices = (int[])stream.readObject();
                int[] bandedSampleBandOffset = (int[])stream.readObject();
                sampleModel = new BandedSampleModel(smDataType, smWidth, smHeight, bandedSampleScanlineStride, bankIndices, bandedSampleBandOffset);
            }
                break;
            case ComponentSample: {
                int componentSamplePixelStride = stream.readInt();
                int componentScanlineStride = stream.readInt();
                int[] bankIndices = (int[])stream.readObject();
                int[] bandOffsets = (int[])stream.readObject();
                sampleModel = new ComponentSampleModel(smDataType, smWidth, smHeight, componentSamplePixelStride, componentScanlineStride, bankIndices, bandOffsets);
            }
                break;
            case PixelInterleaved: {
                int pixelInterleavedPixelStride = stream.readInt();
                int pixelInterleavedScanlineStride = stream.readInt();
                int[] pixelInterleavedBandOffsets = (int[])stream.readObject();
                sampleModel = new PixelInterleavedSampleModel(smDataType, smWidth, smHeight, pixelInterleavedPixelStride, pixelInterleavedScanlineStride, pixelInterleavedBandOffsets);
            }
                break;
        }
        // The data buffer and sample model must agree on data type and size as they did when
        // written; the translation pair becomes the raster's upper-left location.
        return Raster.createWritableRaster(sampleModel, dataBuffer, new Point(sampleModelx, sampleModely));
    }
}
