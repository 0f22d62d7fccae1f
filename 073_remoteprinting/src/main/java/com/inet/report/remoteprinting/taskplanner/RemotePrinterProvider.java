/*
 * Exposes the print services held by a RemotePrinterManager to the task planner's print action as
 * a list of printer descriptions.
 */
package com.inet.report.remoteprinting.taskplanner;

import com.inet.report.remoteprinting.RemotePrinterManager;
import com.inet.taskplanner.server.api.action.print.PrinterDescription;
import com.inet.taskplanner.server.api.action.print.PrinterProviderDefaultImpl;

import java.util.ArrayList;
import java.util.List;

public class RemotePrinterProvider extends PrinterProviderDefaultImpl {

    private RemotePrinterManager manager;

    public RemotePrinterProvider( RemotePrinterManager manager )
    {
        this.manager = manager;
    }

    @Override
    public List<PrinterDescription> availablePrinters()
    {
        List<PrinterDescription> list = new ArrayList<>();
        // Builds a new list on each call, one description per current entry in the manager's
        // order, so changes in the manager show up on the next call.
        manager.getPrintServiceEntries().stream().forEach( printerEntry -> {
            list.add( new PrinterDescription( printerEntry.getPrintService() ) );
        } );

        return list;
    }

}
