package com.inet.report.remoteprinting.model;

import com.inet.annotations.JsonData;
import com.inet.report.remoteprinting.PrintJobManager;

import java.util.List;

/**
 *
 * Response data with the list of printers
 *
 */
@JsonData
public class PrinterListResponseData {

    private List<RemotePrinterDescription> printers;

    private boolean isCheckingForPrinters;

    /**
     * @param printers is the list of printers installed on the system
     */
    public PrinterListResponseData(List<RemotePrinterDescription> printers) {
        this.printers = printers;
        // Taken at construction, so the client can tell that the list may still be incomplete.
        isCheckingForPrinters = PrintJobManager.loading.get();
    }
}
