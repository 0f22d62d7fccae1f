/*
 * Writes a java.awt ColorModel to an ObjectOutputStream and rebuilds it from an ObjectInputStream
 * when images are serialized. canWrite and write apply the same test. A model that implements
 * Serializable or Externalizable is written whole with writeObject. Otherwise its runtime class
 * must be exactly ComponentColorModel, IndexColorModel or DirectColorModel. The record starts with
 * the ColorModelType ordinal as an int, then common properties, then type-specific fields, and
 * read consumes them in exactly that order.
 */
package com.inet.cache.image;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.io.Externalizable;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Class for writing and reading known ColorModels for the serialization
 * of images
 */
public class ColorModelSerializer {

    /**
     * Each constant's ordinal is the type tag written to the stream, so reordering or inserting
     * constants changes how existing data is read back.
     */
    private enum ColorModelType {
        component(ComponentColorModel.class), //
        index(IndexColorModel.class), //
        direct(DirectColorModel.class), //
        serializable(Serializable.class);

        /**
         * Compared by identity with the model's runtime class; for the serializable entry the
         * earlier instanceof checks decide instead, since getClass on an object never returns an
         * interface.
         */
        private Class<?> modelClass;

        private ColorModelType(Class<?> modelClass) {
            this.modelClass = modelClass;
        }
    }

    /**
     * Checks if the specified model can be serialized
     * 
     * @param model
     * @return true if the specified model is known
     */
    public static boolean canWrite(ColorModel model) {
        if (model == null) {
            return false;
        }
        // This check runs before the class loop, so a subclass of a known model that is also
        // Serializable still passes.
        if (model instanceof Serializable || model instanceof Externalizable) {
            return true;
        }
        for (ColorModelType modelType : ColorModelType.values()) {
            // Identity comparison, so subclasses of the three known models are rejected unless
            // they are Serializable.
            if (model.getClass() == modelType.modelClass) {
                return true;
            }
        }
        return false;
    }

    /**
     * write model to the stream
     * 
     * @param model
     * @param stream
     * @throws NotSerializableException
     * @throws IOException
     */
    public static void write(ColorModel model, ObjectOutputStream stream) throws IOException, NotSerializableException {
        if (model == null) {
            throw new NotSerializableException("A null-ColorModel cannot be serialized");
        }
        if (model instanceof Serializable || model instanceof Externalizable) {
            stream.writeInt(ColorModelType.serializable.ordinal());
            stream.writeObject(model);
            return;
        }
        ColorModelType type = null;
        for (ColorModelType modelType : ColorModelType.values()) {
            if (model.getClass() == modelType.modelClass) {
                type = modelType;
                break;
            }
        }
        if (type == null) {
            throw new NotSerializableException("ColorModel '" + model.getClass() + "' cannot be serialized");
        }
        // The common fields follow the tag in a fixed order that read mirrors field by field;
        // changing one side requires changing the other.
        stream.writeInt(type.ordinal());
        stream.writeInt(model.getPixelSize());
        stream.writeObject(model.getComponentSize());
        stream.writeBoolean(model.hasAlpha());
        stream.writeBoolean(model.isAlphaPremultiplied());
        stream.writeInt(model.getTransparency());
        stream.writeInt(model.getTransferType());
        stream.writeObject(model.getColorSpace());
        switch (type) {
            case direct:
                DirectColorModel directModel = (DirectColorModel)model;
                stream.writeInt(directModel.getRedMask());
                stream.writeInt(directModel.getGreenMask());
                stream.writeInt(directModel.getBlueMask());
                stream.writeInt(directModel.getAlphaMask());
                break;
            case index:
                IndexColorModel indexModel = (IndexColorModel)model;
                // The palette is copied into an array of getMapSize packed ARGB entries, for
                // example 256 ints for an 8-bit palette, and written after its count.
                int colors = indexModel.getMapSize();
                int rgbs[] = new int[colors];
                indexModel.getRGBs(rgbs);
                stream.writeInt(colors);
                stream.writeObject(rgbs);
                // getTransparentPixel is -1 when the palette has no transparent entry, and that
                // value reaches the constructor unchanged on read.
                stream.writeInt(indexModel.getTransparentPixel());
                break;
            default:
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
    public static ColorModel read(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // The leading int indexes ColorModelType.values(); a value outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        ColorModelType model = ColorModelType.values()[stream.readInt()];
        if (model == ColorModelType.serializable) {
            return (ColorModel)stream.readObject();
        }
        int pixelSize = stream.readInt();
        // The component sizes are consumed so that the reads after them line up with what write
        // produced.
        int[] componentSize = (int[])stream.readObject();
        boolean hasAlpha = stream.readBoolean();
        boolean isAlphaPremultiplied = stream.readBoolean();
        int transparency = stream.readInt();
        int transferType = stream.readInt();
        ColorSpace colorSpace = (ColorSpace)stream.readObject();

        switch (model) {
            case component:
                // This ComponentColorModel constructor derives the bits per component from
                // transferType.
                return new ComponentColorModel(colorSpace, hasAlpha, isAlphaPremultiplied, transparency, transferType);
            case direct:
                int redMask = stream.readInt();
                int greemMask = stream.readInt();
                int blueMask = stream.readInt();
                int alphaMark = stream.readInt();
                return new DirectColorModel(colorSpace, pixelSize, redMask, greemMask, blueMask, alphaMark, isAlphaPremultiplied, transferType);
            case index:
                int colors = stream.readInt();
                int[] rgbs = (int[])stream.readObject();
                int transparentPixels = stream.readInt();
                // Rebuilds the palette from rgbs starting at offset 0, with hasAlpha deciding
                // whether each entry's alpha byte is used and transparentPixels marking the
                // transparent index or -1.
                return new IndexColorModel(pixelSize, colors, rgbs, 0, hasAlpha, transparentPixels, transferType);
            default:
                break;
        }
        return null;
    }
}
