/*
 * Narrows the printer list offered by the task planner's default provider to the printers the
 * remote printing filter admits. Each call to availablePrinters takes the current filter from
 * PrintJobManager and tests every printer's service name against it.
 */
package com.inet.report.remoteprinting.taskplanner;

import com.inet.report.remoteprinting.PrintJobManager;
import com.inet.taskplanner.server.api.action.print.PrinterDescription;
import com.inet.taskplanner.server.api.action.print.PrinterProviderDefaultImpl;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * This class creates a list of available printers.
 *
 */
public class RemotePrinterProvider extends PrinterProviderDefaultImpl {

    public RemotePrinterProvider(PrintJobManager printJobManager) {
    }

    /**
     * All Printers that should be filtered will bbe removed
     */
    @Override
    public List<PrinterDescription> availablePrinters() {
        Predicate<String> filter = PrintJobManager.getPrinterFilter();
        // A printer is kept only when the predicate returns true for its print service name.
        return super.availablePrinters().stream().filter(s -> filter.test(s.getService().getName())).collect(
                                                                                                                                                       Collectors.toList());
    }

}
