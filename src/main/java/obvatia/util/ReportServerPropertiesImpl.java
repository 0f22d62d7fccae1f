package obvatia.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of the report server, read once from the properties file named by the system property
 * obvatia.reportserver.config (default reportserver.properties in the working folder).
 */
public class ReportServerPropertiesImpl extends Properties {

    private static ReportServerPropertiesImpl instance;

    private ReportServerPropertiesImpl() throws IOException {
        try( InputStream in = new FileInputStream( System.getProperty( "obvatia.reportserver.config", "reportserver.properties" ) ) ) {
            load( in );
        }
    }

    /**
     * The settings, loaded on the first call.
     * @throws IOException if the file can't be read
     */
    public static synchronized ReportServerPropertiesImpl getInstance() throws IOException {
        if( instance == null ) {
            instance = new ReportServerPropertiesImpl();
        }
        return instance;
    }
}
