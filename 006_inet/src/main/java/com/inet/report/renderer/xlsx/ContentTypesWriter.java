package com.inet.report.renderer.xlsx;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;

import java.util.ArrayList;

/**
 * Writes the drawing, image, relationship, style and workbook parts of the document.
 */
class ContentTypesWriter
{

  private XlsxWriter xmlWriter;

  /**
   * Constructing the object writes every part. A ReportException is logged and rethrown, so an
   * incomplete workbook is not returned.
   * @throws ReportException if writing fails
   */
  ContentTypesWriter( XlsxWriter xmlWriter ) throws ReportException {
    this.xmlWriter = xmlWriter;
    try {
      writeAll();
    } catch( ReportException e ) {
      BaseUtils.error( e );
      throw e;
    }
  }

  /**
   * Writes all parts.
   */
  private void writeAll() throws ReportException {
    int nPages = xmlWriter.getPageNumber();
    ArrayList<XlsxShape> aDraw = null;
    ArrayList<XlsxImage> aImage = null;
    DrawingRelsWriter aDRWriter;
    DrawingWriter aDWriter;

    // each page contains drawings, so we have to write them per page
    for( int nPage = 1; nPage <= nPages; nPage++ ) {
      // only for real pages
      if( !xmlWriter.isPageRowFlag( nPage ) ) {
        // Pages are numbered from 1. A page without the row flag gets no drawing parts.
        continue;
      }
      // get drawing list for the page
      aDraw = xmlWriter.getRowCells( nPage );
      // Every page receives the same image list.
      aImage = xmlWriter.getImages();

      // do we have at least one element on the page?
      if( aDraw == null && aImage == null ) {
        // A page is skipped only when both lists are null; empty lists still produce both parts.
        continue; // no, do the next page!
      }

      // write drawing relationship part
      aDRWriter = new DrawingRelsWriter( xmlWriter, nPage );
      // setData assigns the hyperlink relationship ids, so it must run before the rels part and
      // the drawing part are written.
      aDRWriter.setData( aDraw, aImage );
      aDRWriter.write();

      // write drawing part
      aDWriter = new DrawingWriter( xmlWriter, nPage );
      aDWriter.setDrawings( aDraw );
      aDWriter.write();
    }

    // collect all images (they must not be duplicated)
    new ImageCollector( xmlWriter ).collectImages();

    // now we can write the sheets
    new SheetPartsWriter( xmlWriter );

    // now write the workbook rels part
    new WorkbookRelsWriter( xmlWriter ).write();

    // write the style part
    xmlWriter.getStyles().write();

    // ok let's create the workbook
    new WorkbookWriter2( xmlWriter ).write();
  }
}
