package com.inet.report.remoteprinting.model;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 *
 * This class is a model to hold information from the group manager, if printer are restricted and can flag the printers that can be used by the user
 *
 */
@JsonData
public class PrinterFieldValueData {

    private List<String> enabledPrinter;

    /**
     * If false, enabledPrinter is not consulted by the search tokenizer, and the user is not
     * limited to those names.
     */
    private boolean restrictPrinter;

    /**
     * Empty constructor
     */
    public PrinterFieldValueData() {
    }

    /**
     * @param restrictPrinter is printer restricted
     * @param printer list of printer names that are allowed
     */
    public PrinterFieldValueData(boolean restrictPrinter, List<String> printer) {
        this.restrictPrinter = restrictPrinter;
        // The list is stored as given, not copied.
        this.enabledPrinter = printer;
    }

    /**
     * @return the enabledPrinter list
     */
    public List<String> getEnabledPrinter() {
        return enabledPrinter;
    }

    /**
     * @return restrictPrinter boolean
     */
    public boolean isRestrictPrinter() {
        return restrictPrinter;
    }

}
