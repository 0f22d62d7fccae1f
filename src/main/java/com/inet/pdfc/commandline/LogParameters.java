/*
 * Groups the three logging options as constants of one enum that share a single execute, which
 * switches on the constant. Each constant stores its key, a zero shortcut, a value flag, a
 * missing-argument message key and a help text. A valid value is applied either globally through
 * PDFCCorePlugin or to the comparison settings. The matching property is then dropped from the
 * profile, which must be a DefaultProfile.
 */
package com.inet.pdfc.commandline;

import com.inet.pdfc.PDFC;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.CommandLineParameter;
import com.inet.pdfc.presenter.ConsolePresenter;
import com.inet.pdfc.util.FileNameUtil;
import com.inet.pdfc.util.LogLevelTranslate;

import java.io.File;
import java.io.IOException;

/**
 * This class contains all commandline parameters, which are related to logging methods.
 *
 */
public class LogParameters {

    /**
     * LOG_LEVEL accepts only these names, compared ignoring case, so "DEBUG" and "debug" are both
     * taken.
     */
    private static final String[] logLevels = new String[]{"all", "debug", "info", "warn", "error", "off"};

    /**
     * These are the commandline parameters, which can be used to change the logging method on commandline level.
     */
    public enum LogParameter implements CommandLineParameter {

        /**
         * The logging level is one out of <code>all, debug, info, warn, error or off</code>.
         */
        LOG_LEVEL("loglevel", (char)0, true, "ConsoleTool.MissingLogLevel", "ConsoleTool.Help.LOG.Level"),

        /**
         * The path of the log file. The file is created if it does not exist.
         */
        LOG_FILE("logfile", (char)0, true, "ConsoleTool.MissingLogFile", "ConsoleTool.Help.LOG.File"),

        /**
         * An integer number for the max number of errors for each file.
         */
        LOG_MAXERROR("logmaxerror", (char)0, true, "ConsoleTool.MissingLogMaxError", "ConsoleTool.Help.LOG.MaxError");

        private String keyName;

        private char shortcutChar;

        private boolean hasValueFlag;

        private String missingArgMessage;

        private String helpText;

        /**
         * {@inheritDoc}
         */
        @Override
        public String getKey() {
            return keyName;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public char getShortcut() {
            return shortcutChar;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasValue() {
            return hasValueFlag;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getMissingArgMsg() {
            return missingArgMessage;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void execute(PDFC.ComparisonParameters cp, String value) {

            switch (this) {

                case LOG_LEVEL:
                    for (String level : logLevels) {
                        if (level.equalsIgnoreCase(value)) {
                            // The caller's own spelling is passed to LogLevelTranslate unchanged,
                            // and the return skips the error message below.
                            PDFCCorePlugin.setLogLevel(LogLevelTranslate.getLogLevel(value));
                            ((DefaultProfile)cp.getProfile()).getProperties().remove(PDFCProperty.LOG_LEVEL.name());
                            return;
                        }
                    }
                    // Reached only when no name matched, for example "verbose"; the log level and
                    // the profile are left as they were.
                    System.err.println(Msg.getMsg("ConsoleTool.Error.InvalidLogLevel", getKey(), value));
                    break;

                case LOG_FILE:
                    File targetFile = FileNameUtil.getUserFile(value);
                    if (!targetFile.exists()) {
                        try {
                            // If creation fails, a message is printed to standard output, yet
                            // logging is still configured with this file.
                            targetFile.createNewFile();
                        } catch (IOException ex) {
                            System.out.println(Msg.getMsg("ConsoleTool.Error.CreateLogFile", value));
                        }
                    }
                    PDFCCorePlugin.configureLogging(targetFile);
                    ((DefaultProfile)cp.getProfile()).getProperties().remove(PDFCProperty.LOG_FILE.name());
                    break;

                case LOG_MAXERROR:
                    // Accepts digits with an optional leading minus, such as "25" or "-1", and
                    // rejects "+5" and "". A digit string beyond int range, such as "3000000000",
                    // passes the pattern and makes parseInt throw NumberFormatException.
                    if (!(value.matches("[0-9]+") || value.matches("-[0-9]+"))) {
                        System.err.println(Msg.getMsg("ConsoleTool.Error.InvalidLogMaxError", getKey(), value));
                    } else {
                        int maxError = Integer.parseInt(value);
                        // The limit is stored in the settings first, so it applies even when no
                        // console presenter exists.
                        cp.getSettings().setSetting(maxError, Settings.MAX_ERRORS_PER_FILE.name());
                        // The console presenter is only updated when one is registered.
                        if (cp.getPresenter(ConsolePresenter.class) != null) {
                            cp.getPresenter(ConsolePresenter.class).setMaxErrors(maxError);
                        }
                        ((DefaultProfile)cp.getProfile()).getProperties().remove("MAX_ERRORS_PER_FILE");
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getHelpMessage() {
            return "  " + helpText;
        }

        /**
         * This constructor leaves missingArgMessage and helpText null; here it is reached only
         * through the five-argument constructor, which fills both.
         */
        private LogParameter(String key, char shortcut, boolean requiresArgument) {
            keyName = key;
            shortcutChar = shortcut;
            hasValueFlag = requiresArgument;
        }

        private LogParameter(String key, char shortcut, boolean requiresArgument, String missingArgumentText, String helpKey) {
            this(key, shortcut, requiresArgument);
            missingArgMessage = missingArgumentText;
            helpText = Msg.getMsg(helpKey);
        }
    }

}
