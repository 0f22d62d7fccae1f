package obvatia.reportserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvatia.util.ExceptionHandler;

public class ReportServerMainTest {

    @Test
    public void launcherReachesServerAndFindsReports( @TempDir Path dir ) throws Exception {
        Path props = dir.resolve( "reportserver.properties" );
        Files.writeString( props, "reportsPath=" + dir.toString().replace( '\\', '/' ) + "\n" );
        System.setProperty( "obvatia.reportserver.config", props.toString() );
        Files.createDirectories( dir.resolve( "CUSTOMER" ) );
        Files.createDirectories( dir.resolve( "STANDARD" ) );
        Files.writeString( dir.resolve( "CUSTOMER/a.xml" ), "<Report/>" );
        Files.writeString( dir.resolve( "STANDARD/b.rpt" ), "" );

        List<String> log = new ArrayList<>();
        ExceptionHandler.getErrorLog().addHandler( new Handler() {
            public void publish( LogRecord r ) { log.add( r.getMessage() ); }
            public void flush() { }
            public void close() { }
        } );
        // a manual version skips the jar checks; the properties load, then the server's main function runs
        Main.main( new String[] { "-version=1.0.0" } );
        assertTrue( log.stream().anyMatch( m -> m.startsWith( "Report server running" ) ), log.toString() );

        // customer folder before standard, xml before rpt
        assertEquals( "file:" + dir + File.separator + "CUSTOMER" + File.separator + "a.xml", Utils.getReportPath( "C:\\x\\a.rpt" ) );
        assertEquals( "file:" + dir + File.separator + "STANDARD" + File.separator + "b.rpt", Utils.getReportPath( "/r/b.rpt" ) );
        assertNull( Utils.getReportPath( "c.rpt" ) );
        assertTrue( Utils.isTaylorMadeReport( "a.rpt" ) );
        assertFalse( Utils.isTaylorMadeReport( "b.rpt" ) );
        assertEquals( "RT-1", Utils.getPrefixFileNameExported( "C:\\x\\RT-1.rpt" ) );
        assertTrue( Utils.isVersionLabel( "v. 12-34-5678" ) );
        assertFalse( Utils.isVersionLabel( "v.12/34/56" ) );
    }
}
