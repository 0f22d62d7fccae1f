package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

import java.util.ArrayList;

/**
 * Writes the images which were rendered and objects which had images.
 */
class ImageWriter {


    private SheetXmlWriter context;


    /**
     * init the Writer with the SheetXmlWriter to access the data
     * @param context refer
     */
    ImageWriter( SheetXmlWriter context ) {
        this.context = context;
    }

    /**
     * Writes each distinct image once, if there are image relationships.
     * @throws ReportException in case of error raised
     */
    public void write() throws ReportException {
        boolean noImages = true;
        int relationCount = context.nextRelationId();
        for (int i = 1; i <= relationCount; i++) {
            if (context.isImageRelation(i)) {
                noImages = false;
                break;
            }
        }
        // Without any image relationship no media is written, even if pictures exist.
        if (noImages) {
            return;
        }

        ArrayList<PictureInfo> pictureInfos = context.getPictures();
        if (pictureInfos == null) {
            return;
        }

        ArrayList<Integer> written = new ArrayList<Integer>();
        for (PictureInfo info : pictureInfos) {
            // Images are identified by image id: ids 1, 2, 1 write two images.
            Integer imageIndex = new Integer(info.getImageId());
            if( written.contains(imageIndex) ) {
                // each image is written only once
                continue;
            }
            // write the image
            info.writeImage(info.getImage());
            written.add(imageIndex);
        }
    }

}
