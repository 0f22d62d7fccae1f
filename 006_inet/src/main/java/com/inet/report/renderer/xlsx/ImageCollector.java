package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

import java.util.ArrayList;

/**
 * Writes the data of each distinct image index once, however many times the index appears in the
 * list.
 */
class ImageCollector {

  private XlsxWriter xmlWriter;

  ImageCollector( XlsxWriter xmlWriter ) {
    this.xmlWriter = xmlWriter;
  }

  public void collectImages() throws ReportException {
    // write each image once
    ArrayList<XlsxImage> aOlePictures = xmlWriter.getImages();
    if( aOlePictures == null ) {
      // no pictures at all is a valid data structure
      return;
    }

    // avoid multiple appearance of the images
    ArrayList<Integer> aImageRegister = new ArrayList<Integer>();
    Integer aImgIdx;

    for( XlsxImage aImage : aOlePictures ) {
      // Boxed so contains compares indexes with equals. The lookup is linear in the number of
      // images already written.
      aImgIdx = new Integer( aImage.getImageIndex() );
      if( aImageRegister.contains( aImgIdx ) ) {
        continue;
      }

      // write the image
      aImage.writeImage( aImage.getImage() );
      // remember that we save the image at least once
      aImageRegister.add( aImgIdx );
    }
  }
}
