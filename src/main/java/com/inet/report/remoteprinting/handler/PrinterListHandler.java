package com.inet.report.remoteprinting.handler;

import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.remoteprinting.PrintJobManager;
import com.inet.report.remoteprinting.RemotePrintingPermissions;
import com.inet.report.remoteprinting.model.PrinterListResponseData;
import com.inet.report.remoteprinting.model.PrinterServiceInfo;
import com.inet.report.remoteprinting.model.RemotePrinterDescription;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to return a list of available printer. If the current user does not have access to a printer, it isn't returned.
 */
public class PrinterListHandler extends ServiceMethod<Void, PrinterListResponseData> {

  private PrintJobManager manager;

  /**
   * Constructor
   * @param manager the manager providing the accessible printers
   */
  public PrinterListHandler( PrintJobManager manager )
  {
    this.manager = manager;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName() {
    return "remoteprinting_printerlist";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * Execution method
   *
   * @param request the request includes the session with the PrintJob list
   * @param response unused
   * @param unused unused
   * @return response object with the available printer list.
   * @throws IOException if an exception occurs during writing the result to the client
   */
  public PrinterListResponseData getPrinterList( HttpServletRequest request, HttpServletResponse response, Void unused )
      throws IOException
  {
    // Callers without the remote printing permission are rejected before the printers are listed.
    if (!SystemPermissionChecker.checkAccess(RemotePrintingPermissions.PERMISSION)) {
      throw new AccessDeniedException(RemotePrintingPermissions.PERMISSION);
    }

    // Already filtered by the user's group restrictions. The list may be empty while the first
    // printer lookup is still running.
    List<PrinterServiceInfo> printers = manager.getAccessiblePrinters();
    List<RemotePrinterDescription> printerInfos = new ArrayList<>();
    // Only the descriptions are sent; the print services stay on the server.
    printers.stream().forEach(p -> printerInfos.add(p.getDescription()));
    return new PrinterListResponseData(printerInfos);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PrinterListResponseData invoke( HttpServletRequest request, HttpServletResponse response, Void o ) throws IOException {

    return getPrinterList(request, response, o);
  }

}
