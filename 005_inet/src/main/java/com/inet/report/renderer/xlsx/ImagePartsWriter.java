package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

import java.util.ArrayList;

/**
 * Writer for the 'xl/media/imageN.png' parts.
 */
class ImagePartsWriter {

    /** XlsxWriter to be used. */
    private XmlWriter writer;

    /**
     * Constructor.
     * 
     * @param xlsxWriter the Xlsx writer to be used
     */
    ImagePartsWriter( XmlWriter xlsxWriter ) {
        this.writer = xlsxWriter;
    }

    /**
     * Writes each image once.
     * @throws ReportException if writing fails
     */
    public void writeImages() throws ReportException {
        // A null image list writes nothing.
        ArrayList<ImageEntry> images = writer.getImages();
        if( images == null ) {
            return;
        }

        ArrayList<Integer> repeatFilter = new ArrayList<Integer>();
        for( ImageEntry image : images ) {
            Integer id = new Integer( image.getImageId() );
            // Entries that share an image id are written once, using the first entry's image.
            if( repeatFilter.contains( id ) ) {
                continue;
            } else {
                image.writeImage( image.getImage() );
                repeatFilter.add( id );
            }
        }
    }

}
