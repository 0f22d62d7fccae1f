package com.inet.report.remoteprinting.model;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;
import com.inet.report.remoteprinting.PrintJobManager;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.util.List;

/**
 *
 * This fieldvalue serves as model that holds information about the printers that are available
 *
 */
@JsonData
public class PrinterFieldValue extends FieldValue {

    private List<RemotePrinterDescription> availablePrinter;

    private boolean isCheckingForPrinters;

    /**
     * @param printerFieldValue the data of the restricted printer
     * @param availablePrinter the list of printer that are available
     *
     */
    public PrinterFieldValue(PrinterFieldValueData printerFieldValue, List<RemotePrinterDescription> availablePrinter) {
        // The restriction data is stored in the base FieldValue as a JSON string, while the
        // printer list is kept as an object.
        super(new Json().toJson(printerFieldValue));
        this.availablePrinter = availablePrinter;
        // A snapshot of whether printers are still being loaded, taken once at construction and
        // not updated later.
        isCheckingForPrinters = PrintJobManager.loading.get();
    }
}
