package com.inet.report.schedule;

import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.list.StringList;
import com.inet.viewer.PrinterJobProgress;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;

import java.awt.print.PrinterJob;
import java.util.Properties;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrintQuality;

/**
 * An implementation of an action that renders and prints all report
 * instances of an executed task.
 */
public class PrintAction extends ScheduleAction {

  /**
   * Defaults: one copy, the default print service, color, the printer's own orientation and normal
   * quality.
   */
  private int copies = 1;
  private String printerName = null;
  private boolean useColor = true;
  private int orientation = ORIENTATION_USE_DEFAULT;
  private int quality = QUALITY_NORMAL;
  
  /**
   * Do not specify the orientation to the print job and use the default orientation from the printer.
   */
  public final static int ORIENTATION_USE_DEFAULT = 0;
  
  /**
   * Portrait printing
   */
  public final static int ORIENTATION_PORTRAIT = 1;
  
  /**
   * Landscape printing
   */
  public final static int ORIENTATION_LANDSCAPE = 2; 
  
  /**
   * Request normal print quality from the printer.
   */
  public final static int QUALITY_NORMAL = 0;
  
  /**
   * Request draft print quality from the printer.
   */
  public final static int QUALITY_DRAFT = 1;
  
  /**
   * Request high print quality from the printer.
   */
  public final static int QUALITY_HIGH = 2; 
  
  /**
   *
   * @see com.inet.report.schedule.ScheduleAction#getErrorMessages()
   */
  public String[] getErrorMessages() {
    // The setters accept any value, so invalid quality, orientation or copy counts are only
    // reported here. An empty array means all settings are valid.
    StringList messages = new StringList();
    
    switch ( getQuality()){
      case QUALITY_DRAFT:
      case QUALITY_HIGH:
      case QUALITY_NORMAL:{
        // is ok
        break;
      }
      default:{
        messages.add( ScheduleUtils.translateFormat( "printaction.err.invalid_quality", new Object[]{ new Integer( getQuality()) } ));
      }
    }
    
    switch ( getOrientation()){
      case ORIENTATION_LANDSCAPE:
      case ORIENTATION_PORTRAIT:
      case ORIENTATION_USE_DEFAULT :{
        // is ok
        break;
      }
      default:{
        messages.add( ScheduleUtils.translateFormat( "printaction.err.invalid_orientation", new Object[]{ new Integer( getOrientation()) } ));
      }
    }
    
    // Zero or negative copies would make printWithService print nothing, because its copy loop
    // never runs.
    if ( copies <= 0 ){
      messages.add( ScheduleUtils.translateFormat( "printaction.err.invalid_copies", new Object[]{ new Integer( getCopies()) } ));
    }
    
    return messages.toArray();
  }
  
  /**
   * Render the task and print the result to one or more printers.
   * @param task  The task whose rendered reports should be printed.
   */
  public void action(final ExecutedTask task) {
    if ( ScheduleUtils.isDebugEnabled()) {
      ScheduleUtils.logDebug( ScheduleUtils.translate("debug.printaction.render_patch_non_java")); //$NON-NLS-1$
    }
    
    // Each instance is rendered and printed on its own. A failure is recorded on the task and the
    // loop continues with the next instance.
    for (int i = 0; i < task.getReportCount(); i++) {
      ExecutedReport report = task.getReport(i);
      for (int j = 0; j < report.getInstanceCount(); j++) {
        ExecutedInstance instance = report.getInstance(j);
        
        
        try {
          ScheduleUtils.renderInstance( instance, 3, "" ); //$NON-NLS-1$
        } catch ( ReportException ex) {
          // Marking the instance as in process makes the check below skip printing it.
          instance.setInProcess(true);
          if ( ScheduleUtils.isWarnEnabled()) {
            ScheduleUtils.logWarn(ScheduleUtils.translate("scheduleutils.could_not_render_report") + instance.getProperties()); //$NON-NLS-1$
            ScheduleUtils.logWarn( ex );
          }
          // Render errors are recorded without a source name; print errors below are recorded with
          // "PrintAction".
          task.getTask().addExecutionError( null, ex.getMessage());
        }
                
        if ( !instance.isInProcess()) {
          //no error occurred in the rendering, now print this instance
          try {
            printInstance(instance);
          } catch (ScheduleException se) {
            if ( ScheduleUtils.isErrorEnabled()) {
              ScheduleUtils.logError(ScheduleUtils.translate("printaction.err.print_instance"));
              ScheduleUtils.logError(se.getMessage());
            }
            task.getTask().addExecutionError("PrintAction", se.getMessage());
          } catch (Exception e ) {
            if ( ScheduleUtils.isErrorEnabled()) {
              ScheduleUtils.logError(ScheduleUtils.translate("printaction.err.print_instance"));
              ScheduleUtils.logError(e);
            }
            task.getTask().addExecutionError("PrintAction", e.getMessage());
          }
        }
      }
    }
  }

  /**
   * The printer name must equal a service name exactly. The instance is printed on every service
   * with that name, and if none matches, nothing is printed and no error is recorded. Only the
   * default-printer path throws when no service is found.
   */
  private void printInstance(ExecutedInstance instance) throws Exception {
    PrintService service = null;
    if ( printerName != null) {
      // find the print service 
      PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
      for (int i = 0; i < services.length; i++) {
        if ( services[i].getName().equals(printerName)) {
          // print service found print the instance
          service = services[i];
          printWithService(instance, service);
        }
      }
      if (service == null) {
        throw new ScheduleException(ScheduleUtils.translate("printaction.no_print_service_found"), "SE0060");
      }
    } else {
      // use default printing
      service = PrintServiceLookup.lookupDefaultPrintService();
      if (service != null) {
        printWithService(instance, service);
      } else {
        throw new ScheduleException(ScheduleUtils.translate("printaction.no_print_service_found"), "SE0060");
      } 
    }
    
  }

  /**
   * Each copy is a separate PrinterJob with a fresh attribute set, and the next copy starts only
   * after the previous job has finished.
   */
  private void printWithService(ExecutedInstance instance, PrintService service ) throws Exception {
    if ( ScheduleUtils.isDebugEnabled()){
      ScheduleUtils.logDebug( ScheduleUtils.translate( "printaction.using_print_service", service.getName() ) );
    }
    // One wrapper serves all copies and reads pages from the cache each time they are requested.
    PrintReportData data = new PrintReportData( instance );
    
    for ( int i = 0; i < this.copies; i++ ) {
      PrinterJob pj = PrinterJob.getPrinterJob();
      pj.setPrintService( service );
      
      HashPrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
      if ( ScheduleUtils.isDebugEnabled() ) {
        ScheduleUtils.logDebug( ScheduleUtils.translate( "debug.printaction.start_print_copy", String.valueOf( i+1 ) ) ); //$NON-NLS-1$
      }
      
      // An orientation or quality outside the constants adds no attribute, so the printer default
      // applies.
      switch ( getOrientation()){
        case ORIENTATION_USE_DEFAULT: {
          // no additional settings work
          break;
        }
        case ORIENTATION_PORTRAIT: {
          attributes.add( OrientationRequested.PORTRAIT );
          break;
        }
        case ORIENTATION_LANDSCAPE: {
          attributes.add( OrientationRequested.LANDSCAPE );
          break;
        }
      }

      if ( isUseColor()) {
        attributes.add( Chromaticity.COLOR );
      } else {
        attributes.add( Chromaticity.MONOCHROME );
      }

      switch ( getQuality()){
        case QUALITY_NORMAL: {
          attributes.add( PrintQuality.NORMAL );
          break;
        }
        case QUALITY_DRAFT: {
          attributes.add( PrintQuality.DRAFT );
          break;
        }
        case QUALITY_HIGH: {
          attributes.add( PrintQuality.HIGH );
          break;
        }
      }

      // start the print job and wait until it is finished
      PrinterJobProgress progress = new PrinterJobProgress( null, pj, attributes, data );
      progress.startProgress();
      // Polls once a second with no time limit, so this thread is held for as long as the job
      // runs.
      while( !progress.isFinished() ) {
        try {
          Thread.sleep(1000);
          
          if ( ScheduleUtils.isParanoidEnabled()){
            ScheduleUtils.logParanoid( ScheduleUtils.translate( "paranoid.printaction_wait_busy" ) ); //$NON-NLS-1$
          }
          
        } catch (InterruptedException e) {
          if ( ScheduleUtils.isDebugEnabled()){
            ScheduleUtils.logDebug( ScheduleUtils.translate( "debug.printaction.cancel_print", String.valueOf( i + 1 ) ) ); //$NON-NLS-1$
          }
          // On interrupt the remaining copies are skipped and the method returns normally, so no
          // execution error is recorded.
          return;
        }
      }
      if ( ScheduleUtils.isDebugEnabled()) {
        ScheduleUtils.logDebug( ScheduleUtils.translate( "debug.printaction.finished_print_copy" ) ); //$NON-NLS-1$
      }
    }
  }

  /**
   * Returns the number of copies each instance will be printed.
   * @return the number of copies to print.
   */
  public int getCopies() {
    return copies;
  }
  /**
   * Sets the number of copies each instance will be printed.
   * @param copies the number of copies to print.
   */
  public void setCopies(int copies) {
    this.copies = copies;
  }
  
  /**
   * Gets the orientation that will be requested from the printer.
   * @return {@link #ORIENTATION_LANDSCAPE}, {@link #ORIENTATION_PORTRAIT} or {@link #ORIENTATION_USE_DEFAULT}
   */
  public int getOrientation() {
    return orientation;
  }
  
  /**
   * Sets the orientation that will be requested from the printer.
   * @param orientation use {@link #ORIENTATION_LANDSCAPE}, {@link #ORIENTATION_PORTRAIT} or {@link #ORIENTATION_USE_DEFAULT}.
   */
  public void setOrientation(int orientation) {
    this.orientation = orientation;
  }
  
  /**
   * Returns the printer name for this action. If no printer name is set, the Print Service
   * returned by PrintServiceLookup.lookupDefaultPrintService will be used.
   * @return the name of the printer to select for this action.
   */
  public String getPrinterName() {
    return printerName;
  }
  
  /**
   * Sets the printer name for this action.
   * @param printer the printer to select for this action.
   */
  public void setPrinterName(final String printer) {
    // The translated "default printer" label shown in the configuration is stored as null, which
    // selects the default print service.
    if ( printer != null && printer.equals(ScheduleUtils.translate("printactionbeaninfo.printername.default_printer"))){
      this.printerName = null;
    } else {
      this.printerName = printer; 
    }
  }
  
  /**
   * Returns the requested quality that the printer will be asked to use.
   * @return {@link #QUALITY_DRAFT}, {@link #QUALITY_HIGH} or {@link #QUALITY_NORMAL}
   */
  public int getQuality() {
    return quality;
  }
  
  /**
   * Sets the requested quality that the printer will be asked to use.
   * @param quality {@link #QUALITY_DRAFT}, {@link #QUALITY_HIGH} or {@link #QUALITY_NORMAL}
   */
  public void setQuality(int quality) {
    this.quality = quality;
  }
  
  /**
   * Returns true, if instances will be printed in color.
   * @return true, if this action will print in color.
   */
  public boolean isUseColor() {
    return useColor;
  }
  
  /**
   * Controlls whether instances will be printed in color or monochrome.
   * @param useColor true, if instances should be printed in color.
   */
  public void setUseColor(boolean useColor) {
    this.useColor = useColor;
  }
    /**
     *
     *
     * @return A string representation of this object
     */
    public String toString(){
        boolean hadContent = super.toString().length() > 0;
        StringBuffer buff = new StringBuffer();
        buff.append("[PrintAction ");
        buff.append("printerName=");
        buff.append(printerName);
        buff.append(", copies=");
        buff.append(copies);
        buff.append(", orientation=");
        buff.append(orientation);
        buff.append(", quality=");
        buff.append(quality);
        buff.append(", useColor=");
        buff.append(useColor);
        // The base description is appended only when it is not empty.
        buff.append(hadContent ? "\n" + super.toString() : ""); // add the super object string on a new line if it has content
        return buff.toString();
    }

  /**
   * Wrapper class of an executed report instance.
   */
  private final static class PrintReportData implements RenderData {
    
    /**
     * Printing only needs the page count and the page data, both fetched from the cache by the
     * instance's cache key. The other methods return null or do nothing.
     */
    private ExecutedInstance executedInstance;
    
    PrintReportData(ExecutedInstance executedInstance) {
      this.executedInstance = executedInstance;
    }

    /**
     * {@inheritDoc}
     */
    public final byte[] getNextExportChunk() throws ViewerException {
      return null;
    }

    /**
     * {@inheritDoc}
     */
    public final int getExportChunkCount(Properties props) throws ViewerException {
      return 0;
    }

    /**
     * {@inheritDoc}
     */
    public final byte[] getGroupTree() throws ViewerException {
      return null;
    }

    /**
     * {@inheritDoc}
     */
    public final byte[] getPageData(int n) throws ViewerException {
      try {
        // Any failure is wrapped in a ViewerException named after the method.
        return Cache.getCache().getPageAndWait(executedInstance.getCacheKey(), n );
      } catch ( Exception e ) {
        throw new ViewerException( "getPageData", e ); //$NON-NLS-1$
      }
    }

    /**
     * {@inheritDoc}
     */
    public final byte[] refreshPageData(final int pageIndex) throws ViewerException {
        return null;
    }

    public final void setReportTitle(final String reportTitle) {
    }

    public final String getReportTitle() {
        return null;
    }

    public final void setReportLocation(final String reportLocation) {
    }

    public final String getReportLocation() {
        return null;
    }

    public final void setReportProperty(final String key, final String value) {
    }

    public final String getReportProperty(final String key) {
        return null;
    }

    public final Properties getProperties() {
        return null;
    }

    public final boolean isPromptOnRefresh() {
        return false;
    }

    public final void setPromptOnRefresh(final boolean promptOnRefresh) {
    }

    /**
     * {@inheritDoc}
     */
    public final int getPageCount() throws ViewerException {
      try {
        return Cache.getCache().getPageCountAndWait( executedInstance.getCacheKey() );
      } catch ( Exception e ) {
        throw new ViewerException( "getPageCount", e ); //$NON-NLS-1$
      }
    }

    public final void stop() {
    }

    public final byte[] search(final String searchString, final int startPage, final int numPages) {
        return null;
    }

    public final RenderData getCopy() {
        return null;
    }

    public final byte[] getFontData(int id) {
      return null;
    }
    
    /**
     * {@inheritDoc}
     */
    public final void resetServerCacheTimeout() {
      // Always throws, since this wrapper has no server cache timeout to reset.
      throw new ViewerException( "resetting is unsupported for PrintReportData. You should not see this error." ); //$NON-NLS-1$
  }
  }
}
