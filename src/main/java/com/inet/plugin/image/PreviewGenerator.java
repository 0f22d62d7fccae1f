package com.inet.plugin.image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Creates preview images of files.
 */
public interface PreviewGenerator
{
    /**
     * An encoded preview image.
     */
    class ImagePreview
    {
        private final int width;

        private final int height;

        private final String format;

        private final ByteArrayOutputStream data;

        /**
         * Create a preview.
         * @param width the width in pixels
         * @param height the height in pixels
         * @param format the image format, e.g. "png"
         * @param data the encoded image
         */
        public ImagePreview( int width, int height, @Nonnull String format, @Nonnull ByteArrayOutputStream data )
        {
            this.width = width;
            this.height = height;
            this.format = format;
            this.data = data;
        }

        /**
         * @return the width in pixels
         */
        public int getWidth()
        {
            return width;
        }

        /**
         * @return the height in pixels
         */
        public int getHeight()
        {
            return height;
        }

        /**
         * @return the image format, e.g. "png"
         */
        @Nonnull
        public String getFormat()
        {
            return format;
        }

        /**
         * @return the encoded image
         */
        public byte[] getData()
        {
            return data.toByteArray();
        }

        /**
         * Write the encoded image.
         * @param out the target
         * @throws IOException if writing fails
         */
        public void writeTo( @Nonnull OutputStream out ) throws IOException
        {
            data.writeTo( out );
        }
    }
}
