/*
 * Logs comparison results to a log4j logger: addResult writes the printable differences of each
 * report up to a per-file limit and keeps the report, and finish prints a table of every kept
 * report with its difference count. Results must all be added before finish, as the summary only
 * covers reports collected so far. Page notices are ignored and exceptions are logged as errors
 * with the resource name.
 */
package com.inet.pdfc.results;

import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.i18n.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Default logging class. This class simply logs the result.
 *
 */
@Deprecated
public class ConsoleResultHandler implements IResultHandler {

    private static final Logger logger = Logger.getLogger( "ConsoleResultHandler" );

    private final IConfiguration configuration;

    /**
     * Collected by addResult and read only by finish to build the summary table.
     */
    private final List<IReportResult> reportResults = new ArrayList<>();

    /**
     * initialize
     *
     * @param configuration PDFC configuration
     */
    public ConsoleResultHandler(IConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void addResult(IReportResult reportResult) {
        reportResults.add(reportResult);

        List<IPageResult> pageResults = reportResult.getPageResults();

        // A per-call budget: it is decremented locally, so every report starts with the full limit
        // again.
        int maxErrorsPerFile = configuration.getInt(PDFCProperty.MAX_ERRORS_PER_FILE);

        boolean hasError = false;
        int cutDifferences = 0;
        if (pageResults.size() > 0) {
            for (IPageResult pageResult : pageResults) {

                for (IDifference rating : pageResult.getDifferences()) {
                    // Differences whose target is not printed, such as secondNoPrint, are neither
                    // logged nor counted, and alone they still lead to the no-differences message.
                    if (!rating.getDocumentTarget().isPrint()) {
                        continue;
                    }

                    hasError = true;
                    // With a limit of 3 and 5 printable differences, 3 are logged and
                    // cutDifferences ends at 2; a limit of 0 or below logs none and counts all 5.
                    if (maxErrorsPerFile > 0) {
                        logger.error(Messages.getMsg("Status.DifferencesFound", reportResult.getName(),
                                pageResult.getPageNumber(), rating.getDescription()));
                        maxErrorsPerFile--;
                    } else {
                        cutDifferences++;
                    }
                }

            }
        }

        // Also reached when the report has no pages at all.
        if (!hasError) {
            logger.info(Messages.getMsg("Status.NoDifferencesFound", reportResult.getName()));
        }

        if (cutDifferences > 0) {
            logger.error(Messages.getMsg("Status.MoreDifferences", cutDifferences));
        }
    }

    @Override
    public void finish() {
        //print summary
        String h1 = Messages.getMsg("Status.ResultSummaryH1");
        String h2 = Messages.getMsg("Status.ResultSummaryH2");
        // The first column is at least one char wider than its heading, and widens to the longest
        // report name.
        int maxFileNameLength = h1.length() + 1;
        for (IReportResult fileReport : reportResults) {
            if (fileReport.getName().length() > maxFileNameLength) {
                maxFileNameLength = fileReport.getName().length();
            }
        }


        // Matches the header width: name column plus the two chars of the separator plus the
        // second heading.
        char[] dashes = new char[maxFileNameLength + 2 + h2.length()];
        Arrays.fill(dashes, '-');
        logger.info(new String(dashes));
        logger.info(Messages.getMsg("Status.ResultSummary"));
        logger.info(new String(dashes));
        // Pads the first heading to the column width; at least one space because the width starts
        // above the heading's length.
        char[] spacesH1 = new char[maxFileNameLength - h1.length()];
        Arrays.fill(spacesH1, ' ');
        logger.info(h1 + new String(spacesH1) + "| " + h2);
        logger.info(new String(dashes));
        for (IReportResult fileReport : reportResults) {
            String fileName = fileReport.getName();
            int spacesNeeded = maxFileNameLength - fileName.length();
            if (spacesNeeded < 0) {
                spacesNeeded = 0;
                fileName = fileName.substring(0, maxFileNameLength - 3) + "...";
            }
            char[] spaces = new char[spacesNeeded];
            Arrays.fill(spaces, ' ');

            int nDifferences = 0;
            // The summary total comes from getDifferencesCount of each page, not from the
            // printable filter used by addResult, so it can differ from the number of logged
            // lines.
            for (IPageResult pageResult : fileReport.getPageResults()) {
                nDifferences += pageResult.getDifferencesCount();
            }
            logger.info(fileName + new String(spaces) + "| " + nDifferences);
        }
    }


    @Override
    public void notifyPageResultDone(IPageResult pageResult) {
        // We don't need that
    }

    @Override
    public void notifyException(String pdfResourceName, Throwable ex) {
        // The exception is passed to the logger, so its stack trace goes out with the message.
        logger.error("Error while reading and comparing " + pdfResourceName + "...", ex);
    }
}
