package com.inet.report;

import com.inet.lib.core.OS;
import com.inet.lib.io.StreamConsumer;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.parser.ParserContext;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.XMLTag;
import com.inet.report.util.ReportParsingUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * In case a report has an unsupported format (Crystal Reports rpt) we use the
 * ReportReader which is able to convert the report into the XML format understood by the
 * ReportEngine. The ReportReaderStart process is started by the first request for such a file
 * and kept alive for further requests until the VM stops. If it is not available, the classic
 * reportreader executable is run for each report.
 */
public class UnsupportedFormatHandler {

  /**
   * The report being converted. Its reportUrl is kept across the engine reset below.
   */
  private ReportContext t;

  private com.inet.report.reader.ReportReader readerProcess = null;

  /**
   * Static, so once the helper process has crashed, every handler in this VM uses the classic
   * reader.
   */
  private static boolean classicFallback = false;

  public UnsupportedFormatHandler(ReportContext t, com.inet.report.reader.ReportReader readerProcess) {
    this.t = t;
    this.readerProcess = readerProcess;
  }

  /**
   * Starts the ReportReader process to read the supplied report.
   *
   * @param buffer the report data
   * @param initRecursive not used
   * @throws ReportException if the report cannot be converted
   */
  public void readReport(byte[] buffer, int initRecursive) throws ReportException {
    // ReportReader works currently only on Windows systems
    if (!OS.isWindows()) {
      throw new ReportException("Crystal Reports templates can only be opened on Windows systems.", 0);
    }

    File tmpFile = null;
    boolean isTmp = false;
    try {
      try {
        URL url = t.reportUrl;
        // An existing local file is converted in place. Otherwise the buffer is written to a temp
        // file, and only that file is deleted at the end.
        if (url.getProtocol().equals("file")) {
          tmpFile = IOFunctions.getFile(url);
          if (!tmpFile.exists()) {
            tmpFile = null;
          }
        }
        if (tmpFile == null) {
          tmpFile = createTempFile();
          isTmp = true;
          FileOutputStream fos = new FileOutputStream(tmpFile);
          fos.write(buffer);
          fos.close();
        }
      } catch (IOException e) {
        // checkTempFile always throws, so failing to locate or write the report ends the
        // conversion.
        BaseUtils.printStackTrace(e);
        checkTempFile(tmpFile);
      } catch (SecurityException e) {
        BaseUtils.printStackTrace(e);
        checkTempFile(tmpFile);
      }
      File classicReaderFile = null;

      // An empty property or a path that is not a file is ignored.
      String reportreader = System.getProperty("exe.reportreader");
      if (reportreader != null) {
        if (reportreader.length() > 0) {
          File lookup = new File(reportreader);
          if (lookup.isFile()) {
            if (BaseUtils.isDebug()) {
              BaseUtils.debug("[ReportReader] found using property: " + lookup.getAbsolutePath());
            }
            classicReaderFile = lookup;
          }
        }
      }

      File readerExe = null;

      // only if classic reader isnt specified and correct:
      if (classicReaderFile == null && !classicFallback) {
        try {
          readerExe = com.inet.report.util.FileLocator.findFile("ReportReaderStart.exe");
        } catch (ReportException e) {
          BaseUtils.error(e.getMessage());
        }
      }
      // Checked even after a fallback, and overrides the located helper.
      String reportreaderStart = System.getProperty("exe.reportreaderstart");
      if (reportreaderStart != null) {
        if (reportreaderStart.length() > 0) {
          File lookup = new File(reportreaderStart);
          if (lookup.isFile()) {
            if (BaseUtils.isDebug()) {
              BaseUtils.debug("[ReportReaderStart] found using property: " + lookup.getAbsolutePath());
            }
            readerExe = lookup;
          }
        }
      }
      // Without a helper executable, or when .NET version 2 is not reported as installed, the
      // classic reader converts the report.
      if (readerExe == null || !ReportParsingUtils.isDotNetVersionInstalled(2)) {
        runClassicReader(tmpFile, classicReaderFile, isTmp);
        return;
      }

      startReaderProcess(readerExe);

      byte[] data = null;
      try {
        data = readerProcess.convert(tmpFile);
      } catch (ReportException e) {
        // A failure while the process still runs is a conversion error and is translated. A
        // stopped process switches all later calls to the classic reader and retries this report
        // with it.
        if (!readerProcess.isRunning()) {
          BaseUtils.error("ReportReaderStart must have crashed! Using classic ReportReader from now on... caused by exception:");
          BaseUtils.printStackTrace(e);
          classicFallback = true;
          runClassicReader(tmpFile, classicReaderFile, isTmp);
          return;
        } else {
          throw translateError(e);
        }
      }

      BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(data));
      try {
        // The output is either a zip container, error-prefixed text, or plain XML.
        if (IOFunctions.isZipFile(bis)) {
          RFReader rfReader = new RFReader(bis);
          // Accepts any mimetype that is a prefix of this string.
          if (!"application/crystalclear.report".startsWith(rfReader.getMimetype())) {
            throw new ReportException("unknown mimetype: " + rfReader.getMimetype(), 0);
          }
          // reportUrl is saved and written back so it is the same after the reset.
          URL u = t.reportUrl;
          RDC.resetEngine(t.getEngine());
          t.reportUrl = u;
          if (rfReader != null) {
            rfReader.initSummaryInfo(t.getSummaryInfo());
            t.getEngine().setMetaProperties(rfReader.readMetaProperties());
          }
          ParserContext context = ParserContext.create();
          context.getParams().put("KEY_RF_READER", rfReader);
          context.parseReport(t.getEngine(), XMLTag.Report, rfReader.getContent());
        } else {
          // probably the ReportReader has a problem creating the report
          if (IOFunctions.startsWith(bis, IOFunctions.PREFIX_ERROR)) {
            // The remaining bytes become the warning text.
            byte[] b = new byte[bis.available()];
            bis.read(b);
            throw ReportExceptionFactory.createReportException(ErrorCode.Parser_Misc_Warning, new String(b));
          } else {
            new ReportXmlParser().parseInto(new BufferedReader(new InputStreamReader(bis, StringFunctions.UTF8)), t);
            bis.close();
          }
        }
      } catch (IOException e) {
        // only debug output of new report file, if there is indeed a problem
        if (BaseUtils.isDebug()) {
          // The output is decoded only for debug logging; decoding errors are ignored.
          try {
            BaseUtils.debug("===================\n" + new String(data, "UTF8") + "\n===================");
          } catch (Exception ex) {
            // intended blank
          }
        }
        throw ReportExceptionFactory.createReportExceptionWithCause(e);
      }
    } finally {
      // Only a temp file created here is deleted, never a report read in place.
      if (isTmp) {
        if (tmpFile != null && tmpFile.exists()) {
          tmpFile.delete();
        }
      }
    }
  }

  /**
   * Create a temporary file for processing a rpt file.
   *
   * @return A temporary file.
   * @throws IOException Exception occurs when the file cannot be created.
   */
  protected File createTempFile() throws IOException {
    return File.createTempFile("designer", ".rpt");
  }

  /**
   * translate the given error message into the actual error text.
   *
   * @param re the exception to translate
   * @return the translated exception
   */
  ReportException translateError(ReportException re) {
    // Extracts the text between `Error message="` and the next quote, or the message end. `x Error
    // message="boom" y` gives boom. Without the marker, or with a null message, the original
    // exception is returned.
    ReportException r = re;
    String msg = re.getMessage();
    int pos = msg != null ? msg.indexOf("Error message=\"") : -1;
    if (pos != -1) {
      int endpos = msg.indexOf("\"", pos + "Error message=\"".length());
      if (endpos == -1) {
        endpos = msg.length();
      }
      String s = msg.substring(pos + "Error message=\"".length(), endpos);
      if (s.contains("couldn't load Crystal Reports Print Engine")) {
        s += " - in order to read Crystal Reports templates, Crystal Reports must be installed on your system.";
      }
      r = (ReportException)new ReportException(s, re.getErrorCode()).initCause(re);
    }
    return r;
  }

  /**
   * Reports that the temporary file could not be created.
   *
   * @param tmpFile The temporary file.
   * @throws ReportException always
   */
  private void checkTempFile(File tmpFile) throws ReportException {
    // The path only goes into the message and stays null when there is no file.
    String tmp = null;
    try {
      if (tmpFile != null) {
        tmp = tmpFile.getCanonicalPath();
      }
    } catch (IOException e) {
      // ignore, the path is only used for the message
    } catch (SecurityException e) {
      // ignore the actual security exception
    }
    throw new ReportException("[ReportReader] Error creating temporary file " + tmp + '.', 0);
  }

  /**
   * Start the ReportReader process from the location where the reportreaderstart.exe can be found.
   *
   * @param location The location of the executable.
   * @throws ReportException if the process cannot be started.
   */
  void startReaderProcess(File location) throws ReportException {
    // The process is created and registered once per handler. A shutdown hook that stops it at VM
    // exit is added on every successful start.
    if (readerProcess == null) {
      readerProcess = ResourceRegistry.createReader(location);
      ResourceRegistry.register(readerProcess);
    }
    try {
      if (!readerProcess.isRunning()) {
        try {
          readerProcess.start();
          Runtime.getRuntime().addShutdownHook(new Thread() {

            @Override
            public void run() {
              if (readerProcess != null) {
                readerProcess.stop();
              }
            }
          });
        } catch (IllegalStateException e) {
          // intended blank
        }
      }
    } catch (IllegalStateException e) {
      BaseUtils.error(e.getMessage());
    } catch (IOException e) {
      throw ReportExceptionFactory.createReportExceptionWithCause(e);
    }
  }

  /**
   * Run the classic reportreader executable to convert the report.
   *
   * @param reportFile  Original Report file
   * @param classicReaderFile the reportreader executable, or null to look it up
   * @param isTmp flag if the report file is temporary
   * @throws ReportException The reader cannot be initialized.
   */
  private void runClassicReader(File reportFile, File classicReaderFile, boolean isTmp) throws ReportException {
    // Without an explicit executable, it is looked up by name.
    if (classicReaderFile == null) {
      classicReaderFile = com.inet.report.util.FileLocator.findFile("reportreader.exe");
    }
    if (classicReaderFile == null || !classicReaderFile.isFile()) {
      throw new ReportException(classicReaderFile + " is not a valid file", 0);
    }
    Process dt = null;
    try {
      if (BaseUtils.isDebug()) {
        BaseUtils.debug(classicReaderFile + " -c " + reportFile.toString());
      }
      dt = Runtime.getRuntime().exec(new String[]{
        classicReaderFile.getAbsolutePath(), "-c", reportFile.toString()
      });
      // stderr is drained on its own thread, so the process cannot block on a full pipe while
      // stdout is parsed.
      StreamConsumer streamConsumer = new StreamConsumer(dt.getErrorStream(), 0, "OldReportReaderStreamConsumer");
      streamConsumer.start();
      BufferedInputStream bis = new BufferedInputStream(dt.getInputStream());
      BufferedReader reader = new BufferedReader(new InputStreamReader(bis, "UTF8"));
      try {
        ReportXmlParser parser = new ReportXmlParser();
        parser.parseInto(reader, t);
        reader.close();
        // Any stderr output fails the conversion, even with exit code 0.
        String errorMsg = streamConsumer.getStreamContents();
        if (errorMsg.length() > 0) {
          throw new ReportException("[ReportReader] Error executing reportreader: " + errorMsg, 0);
        }
        // Waiting only after stdout is consumed; any exit code other than 0 fails.
        switch (dt.waitFor()) {
          case 0:

            break;
          default:
            BaseUtils.error("exitcode=" + dt.exitValue());
            throw new ReportException("[ReportReader] Error executing reportreader: " +
                    "ExitCode=" + dt.exitValue(), 0);
        }
      } catch (RuntimeException e) {
        throw e;
      }
    } catch (Exception e) {
      // Every exception from the block, including the ReportExceptions raised above, is wrapped
      // here with the original as cause.
      throw (ReportException)new ReportException("[ReportReader] Error executing reportreader: " + e.getMessage(), 0).initCause(e);
    } finally {
      // The process is destroyed on every path.
      if (dt != null) {
        dt.destroy();
      }
      if (isTmp) {
        if (reportFile != null && reportFile.exists()) {
          reportFile.delete();
        }
      }
    }
  }
}
