// Stand-in for the host application's report server (not in the first commit): it takes the launcher's arguments
// -gui, -norevision, -version=V (a manual version: the launcher skips its jar checks) and -reports=DIR (default: the
// property reportsPath of ReportServerPropertiesImpl), and its main function only says that the server runs.
package obvatia.reportserver;

import obvatia.bl.Version;
import obvatia.util.ExceptionHandler;
import obvatia.util.ReportServerPropertiesImpl;

/**
 * The report server of the host application.
 */
public class MainReportServer {

    private static final MainReportServer INSTANCE = new MainReportServer();

    private static boolean startedWithGUI;
    private static boolean noRevision;
    private static String reportsPath;

    public static MainReportServer getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the launcher's arguments.
     */
    public static void readArgsAndInitLog( String[] args ) {
        for( String arg : args ) {
            if( arg.equals( "-gui" ) ) {
                startedWithGUI = true;
            } else if( arg.equals( "-norevision" ) ) {
                noRevision = true;
            } else if( arg.startsWith( "-version=" ) ) {
                Version.setVersionManualArgument( arg.substring( 9 ) );
            } else if( arg.startsWith( "-reports=" ) ) {
                reportsPath = arg.substring( 9 );
            }
        }
    }

    public static boolean isStartedWithGUI() {
        return startedWithGUI;
    }

    public static boolean isNoRevision() {
        return noRevision;
    }

    /**
     * The folder of the reports.
     */
    public String getReportsPath() {
        if( reportsPath == null ) {
            try {
                reportsPath = ReportServerPropertiesImpl.getInstance().getProperty( "reportsPath", "reports" );
            } catch( Exception ex ) {
                reportsPath = "reports";
            }
        }
        return reportsPath;
    }

    /**
     * Runs the report server.
     */
    public static void mainFunction( String[] args, Object splash ) {
        ExceptionHandler.addToLog( "Report server running, reports in " + INSTANCE.getReportsPath() );
    }
}
