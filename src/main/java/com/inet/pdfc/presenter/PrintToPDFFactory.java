package com.inet.pdfc.presenter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.print.PrintToX;

/**
 * Internal factory to create a new PDF creator. Third parties only may use this indirectly when implementing new
 * report output formats.
 */
@InternalApi
public interface PrintToPDFFactory {

    /**
     * Create a raw PDF creator.
     * 
     * @param leftMargin the size of the left margin in points
     * @param topMargin the size of the top margin in points
     * @param rightMargin the size of the right margin in points
     * @param bottomMargin the size of the bottom margin in points
     * @param pageWidth the width of a report page in points
     * @param pageHeight the height of a report page in points
     * @param printPainter the painter which generates the report
     * @param target the target where the PDF should be saved
     * @param sourceName The name of the source of the newly generated PDF, might be <code>null</code>
     * @param version create a PDFA/1b copy of the report
     * @return a new raw PDF creator
     */
    public PrintToX createPrinter(int leftMargin, int topMargin, int rightMargin, int bottomMargin, int pageWidth,
            int pageHeight, PrintPainter printPainter, OutputStreamProvider target, String sourceName,
            boolean version);
}
