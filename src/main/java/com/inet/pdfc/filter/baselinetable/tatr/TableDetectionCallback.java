package com.inet.pdfc.filter.baselinetable.tatr;

import java.util.List;

/**
 * Callback interface load result of background task.
 */
public interface TableDetectionCallback {

    /**
     * This method is called when detection is finished.
     * 
     * @param pageIndex
     *            page index
     * @param cached
     *            if cache
     * @param tableData
     *            table data result
     */
    public void onDetectionFinished( int pageIndex, boolean cached, List<TableTransformerProcess.TableData> tableData );
}
