package com.inet.drive.api.feature;

import com.inet.plugin.image.PreviewGenerator;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * A preview image of a file, created by the file type handler of the file.
 */
public interface Thumbnail
{
    /**
     * The sizes of preview images.
     */
    enum Size
    {
        /** For lists of files. */
        small( 48 ),
        /** For tiles of files. */
        medium( 128 ),
        /** For the details of a file. */
        large( 256 );

        private final int size;

        private Size( int size )
        {
            this.size = size;
        }

        /**
         * @return the width and the height of the image in pixels
         */
        public int getSize()
        {
            return size;
        }
    }

    /**
     * Create the preview image.
     * @param size the requested size
     * @param exactSize true if the image must have exactly the requested size
     * @return the image or null if no handler can create one
     * @throws IOException if the content can not be read
     */
    @Nullable
    PreviewGenerator.ImagePreview getThumbnail( Size size, boolean exactSize ) throws IOException;
}
