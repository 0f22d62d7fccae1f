/*
 * Reports comparison results through a logger: the presenter logger by default, or one that prints
 * each message to a given PrintWriter. At init it logs the two document names. When a comparison
 * is done it logs up to a limit of modifications from non-Sync groups, then the total, and records
 * the result in a batch summary that is shared with spawned presenters. Only the instance without
 * a parent prints that summary on finish. Errors are logged according to their source, and the
 * default branch records documents present on only one side as added or removed. Every log call
 * runs inside a guard that raises the logger level to INFO.
 */
package com.inet.pdfc.presenter;

import com.inet.annotations.PublicApi;
import com.inet.error.ErrorCodeObject;
import com.inet.logging.LogLevel;
import com.inet.logging.Logger;
import com.inet.logging.StaticLogger;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.util.BatchSummaryCreator;

import java.io.Closeable;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Console presenter that print the comparison result to the console
 */
@PublicApi
public class ConsolePresenter extends BasePresenter {

  /**
   * Used only when the model settings hold no Integer for MAX_ERRORS_PER_FILE. A negative value
   * logs every modification.
   */
  private int maxErrors = 100;

  private Logger logger = LOGGER;

  /**
   * Spawned presenters share this instance, so results from all of them end up in one summary.
   */
  private BatchSummaryCreator batchSummary = new BatchSummaryCreator(50);

  @Override
  public String getExtensionName() {
    return "Presenter_Console";
  }

  /**
   * Sets PrintWriter that will be used in this class for error and info messages.
   *
   * @param clw
   *          the writer to write to.
   */
  public void setLogWriter(PrintWriter clw) {
    // Passing null restores the default presenter logger.
    if (clw == null) {
      this.logger = LOGGER;
    } else {
      this.logger = new StaticLogger("ConsolePresenter") {
        @Override
        protected void log(LogLevel level, Object par2) {
          // Each line holds the level name, the current date, a tab and the message, and it is
          // flushed at once.
          clw.println(level.name() + " (" + new Date() + ")\t" + par2);
          clw.flush();
        }
      };
    }
    try (LogLevelGuard guard = new LogLevelGuard(logger)) {
      // The batch summary writes through the same logger, so its output goes to the same
      // destination.
      batchSummary.setLogger(this.logger);
    }
  }

  @Override
  public void onInit() throws Exception {
    InfoData comparisonParameters = getModel().getComparisonParameters();
    String name1 = null;
    PdfSource pdfSource = comparisonParameters.getFirstFile();
    // A non-blank path is preferred and the plain name is the fallback.
    if (pdfSource.getPath() != null && !pdfSource.getPath().isBlank()) {
      name1 = pdfSource.getPath();
    } else {
      name1 = pdfSource.getName();
    }

    String name2 = null;
    pdfSource = comparisonParameters.getSecondFile();
    if (pdfSource.getPath() != null && !pdfSource.getPath().isBlank()) {
      name2 = pdfSource.getPath();
    } else {
      name2 = pdfSource.getName();
    }

    try (LogLevelGuard guard = new LogLevelGuard(logger)) {
      logger.info(Msg.getMsg("Status.ComparingFiles", name1, name2));
    }
  }

  /**
   * Sets max errors count which which can be logged. For less than 0 - all errors will be logged.
   *
   * @param errorsCount
   *          number of errors
   */
  public void setMaxErrors(int errorsCount) {
    if (getModel() != null) {
      // The limit is also written to the model settings, which onComparisonDone reads before it
      // falls back to the field.
      getModel().getSettings().setSetting(errorsCount, Settings.MAX_ERRORS_PER_FILE.name());
    }
    this.maxErrors = errorsCount;
  }

  @Override
  public void onComparisonDone() throws Exception {
    ResultModel model = getModel();
    String pathFile1 = model.getComparisonParameters().getFirstFile().getName();
    Object errorsPerFile = getModel().getSettings().getSetting(Settings.MAX_ERRORS_PER_FILE.name());
    int maxErrorsPerFile = errorsPerFile instanceof Integer ? (Integer) errorsPerFile : maxErrors;

    int errors = 0;
    try (LogLevelGuard guard = new LogLevelGuard(logger)) {
      if (model.getDifferencesCount(false) > 0) {
        for (DiffGroup group : model.getDifferences(false)) {
          if (group.getType() == DiffGroup.GroupType.Sync) {
            continue;
          }
          if(group.getModifications().size() == 0) {
            continue;
          }
          for (Modification diff : group.getModifications()) {
            // Every modification is counted even when it is not logged. For example, a limit of
            // 100 with 130 modifications logs 100 of them, then 30 more, then a total of 130.
            if (maxErrorsPerFile < 0 || errors < maxErrorsPerFile) {
              logger.info(Msg.getMsg("Status.DifferencesFound", pathFile1, Integer.toString(findStartPage(diff)),
                                     diff.getMessage()));
            }
            errors++;
          }
        }
        // A zero or negative limit never prints the "more" line. When the count equals the limit,
        // it prints 0 more.
        if (maxErrorsPerFile > 0 && errors >= maxErrorsPerFile) {
          logger.info(Msg.getMsg("Status.MoreDifferences", Math.abs(errors - maxErrorsPerFile)));
        }

        logger.info(Msg.getMsg("Status.TotalDifferences", Math.abs(errors)));

      } else {
        logger.info(Msg.getMsg("Status.NoDifferencesFound", pathFile1));
      }
    }
    // The difference count is recorded for the summary whether or not anything was logged above.
    batchSummary.storeResultForSummary(model.getComparisonParameters().getFirstFile().getName(),
                                       model.getComparisonParameters().getSecondFile().getName(),
                                       model.getDifferencesCount(false));
  }

  @Override
  public void onFinish() {
    if (getParent() != null) {
      // only the parent prints the summary
      return;
    }
    try (LogLevelGuard guard = new LogLevelGuard(logger)) {
      batchSummary.printResultAndClear();
    }
  }

  @Override
  public void onError(ExceptionData error, boolean prtRes, ERROR_SOURCE source) {
    InfoData comparisonParameters = getModel().getComparisonParameters();
    String pathFile1 = comparisonParameters.getFirstFile() != null ? comparisonParameters.getFirstFile().getName()
                                                                   : null;
    String pathFile2 = comparisonParameters.getSecondFile() != null ? comparisonParameters.getSecondFile().getName()
                                                                    : null;
    try (LogLevelGuard guard = new LogLevelGuard(logger)) {
      switch (source) {
        case FIRST_PDF:
          logger.error(new ErrorCodeObject(PdfcErrorCode.cannotReadDocument.getErrorCodeNumber(), // NOSONAR
                                           Msg.getMsg("Error.ReadingFile", pathFile1)));
          reportError(error);
          break;
        case SECOND_PDF:
          logger.error(new ErrorCodeObject(PdfcErrorCode.cannotReadDocument.getErrorCodeNumber(), // NOSONAR
                                           Msg.getMsg("Error.ReadingFile", pathFile2)));
          reportError(error);
          break;
        case COMPARE:
          logger.error(new ErrorCodeObject(PdfcErrorCode.errorWhileComparing.getErrorCodeNumber(), // NOSONAR
                                           Msg.getMsg("Error.ComparingFiles", pathFile1, pathFile2)));
          reportError(error);
          break;
        // Any other source, such as PREPARE, with only one known document is treated as a document
        // added or removed between the two sides.
        default:
          if (pathFile1 == null || pathFile2 == null) {
            if (pathFile1 == null && pathFile2 != null) {
              batchSummary.storeAdded(pathFile2);
            }
            if (pathFile1 != null && pathFile2 == null) {
              batchSummary.storeRemoved(pathFile1);
            }
            String message = error.getMessage();
            if (message != null) {
              logger.error(new ErrorCodeObject(error.getErrorCode(), message));
            }
          } else {
            reportError(error);
          }
          break;
      }
    }
  }

  private void reportError(ExceptionData error) {
    // Password errors log only their code and message. Other errors log the whole error data.
    if (isPasswordError(error)) {
      String message = error.getMessage();
      if (message != null) {
        logger.error(new ErrorCodeObject(error.getErrorCode(), message));
      }
    } else {
      logger.error(error);
    }
  }

  private boolean isPasswordError(ExceptionData error) {
    if (error == null) {
      return false;
    }
    String destClass = error.getErrorClass();
    // An error counts as a password error when its class name contains the simple name of
    // PasswordException, or its message contains "password" in any case.
    if (destClass != null && destClass.contains(DocumentFactory.PasswordException.class.getSimpleName())) {
      return true;
    }
    String message = error.getMessage();
    return message != null && message.toLowerCase().contains("password");
  }

  @Override
  protected boolean canInformUserOnErrors() {
    // True makes the model listener report that this presenter handles errors itself.
    return true;
  }

  @Override
  public ConsolePresenter spawn(boolean spawnWithParent) {
    ConsolePresenter spawn = new ConsolePresenter();
    spawn.setParent(this);
    spawn.batchSummary = batchSummary;
    if (logger != LOGGER) {
      spawn.logger = logger;
    }

    return spawn;
  }

  /**
   * Raises the log level of the given logger to at least INFO while open and restores it on close.
   */
  private static class LogLevelGuard implements Closeable {

    /**
     * The value -1 means the level was not changed, so close leaves it alone.
     */
    private int savedLogLevel = -1;

    private Logger l;

    public LogLevelGuard(Logger l) {
      this.l = l;
      // The level is only ever raised to the INFO ordinal, never lowered.
      if (l.getLogLevel() < LogLevel.INFO.ordinal()) {
        this.savedLogLevel = l.getLogLevel();
        l.setLogLevel(LogLevel.INFO.ordinal());
      }
    }

    @Override
    public void close() {
      if (this.savedLogLevel >= 0) {
        l.setLogLevel(this.savedLogLevel);
      }
    }
  }
}
