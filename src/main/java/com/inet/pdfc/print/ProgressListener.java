package com.inet.pdfc.print;

import com.inet.annotations.InternalApi;

/**
 * Receives page progress from PrintToX.fireNextPage and one onFinish call when the export
 * completes.
 */
@InternalApi
public interface ProgressListener
{

    /**
     * Will be called when the next page will be print.
     * 
     * @param pageNumber the index of the page within the printed range
     * @param pageCount the count of pages in the printed range
     * @param firstPageIndex the index of the page in the document
     * @param lastPageIndex the total page count of the document
     */
    void onNextPage( int pageNumber, int pageCount, int firstPageIndex, int lastPageIndex );

    /**
     * Will be called after the export is finished.
     */
    void onFinish();

}
