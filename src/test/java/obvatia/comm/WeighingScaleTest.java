package obvatia.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A weighing scale configured in the application server's tables sends frames over its serial port (the stand-in port
 * reads them from a file): only frames that pass the verify string become weights, with their sequence number.
 */
public class WeighingScaleTest {

    @Test
    public void framesBecomeWeights( @TempDir Path dir ) throws Exception {
        Path tables = dir.resolve( "appserver.properties" );
        String dev = "WORKSTATION.1.COMPORT.1.";
        Files.writeString( tables, "WORKSTATION.1.CODE=WS01\n" + dev + "DEVICETYPE=WEI\n" + dev + "BAUDRATE=9600\n" + dev + "DATABITS=8\n"
                        + dev + "STOPBITS=1\n" + dev + "PARITY=N\n" + dev + "VERIFYSTRING=ST\n" + dev + "VERIFYPOSITION=1\n"
                        + dev + "WEIGHTPOSITION=3\n" + dev + "WEIGHTSTRINGSIZE=8\n" + dev + "WEIGHTDECIMALS=2\n" + dev + "ENDCHAR1=13\n"
                        + dev + "ENDCHAR2=10\n" + dev + "WEIGHTSEQUENCEPOSITION=13\n" + dev + "WEIGHTSEQUENCELENGTH=3\n" );
        System.setProperty( "obvatia.appserver.config", tables.toString() );
        Path line = dir.resolve( "scale" );
        Files.writeString( line, "ST  12.345kg042\r\n" );
        String portName = System.getProperty( "os.name" ).toLowerCase().equals( "linux" ) ? "/dev/ttyS0" : "COM1";
        System.setProperty( "serialio.port." + portName, line.toString() );

        WeighingScale scale = new PortManager().searchWeighingScale( "WS01" );
        BlockingQueue<WeighingScaleEvent> weights = new ArrayBlockingQueue<>( 4 );
        scale.addWeighingScaleListener( new WeighingScaleAdapter() {
            @Override
            public void receiveWeight( WeighingScaleEvent e ) {
                weights.add( e );
            }
        } );
        scale.openPortWeighing();
        try {
            WeighingScaleEvent ev = weights.poll( 10, TimeUnit.SECONDS );
            assertTrue( ev != null, "no weight received" );
            assertEquals( 12.34, ev.getWeight(), 0.0001 ); // cut to two decimals, not rounded
            assertEquals( "042", ev.getSequenceNumber() );
        } finally {
            scale.close();
        }
    }
}
