package com.inet.report.remoteprinting.model;

import java.util.List;

import javax.annotation.Nullable;
import javax.print.PrintService;
import javax.print.attribute.standard.MediaTray;

/**
 *
 * Model class for a printer service
 * Information about the printer from the system printer and printerjobs.
 *
 */
public class PrinterServiceInfo {

    private PrintService service;

    private RemotePrinterDescription description;

    /**
     * Null when the trays are unknown. Callers must check before use.
     */
    private List<MediaTray> trays;

    /**
     * @param service printer service information
     * @param description remote printer information
     * @param trays the printer trays
     *
     */
    public PrinterServiceInfo(PrintService service, RemotePrinterDescription description,
            @Nullable List<MediaTray> trays) {
        // Values are stored as given, without null checks or copies.
        this.service = service;
        this.description = description;
        this.trays = trays;
    }

    /**
     *
     * @return service
     */
    public PrintService getService() {
        return service;
    }

    /**
     *
     * @return description
     */
    public RemotePrinterDescription getDescription() {
        return description;
    }

    /**
     *
     * @return trays
     */
    public @Nullable List<MediaTray> getTrays() {
        return trays;
    }
}
