package obvatia.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvatia.bl.applicationaccess.ComportConfiguration;
import obvatia.bl.applicationaccess.SerialDevice;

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
        System.setProperty( "serialio.port." + portName(), line.toString() );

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

    @Test
    public void openWorksAgainAfterFailedOpen( @TempDir Path dir ) throws Exception {
        Path line = dir.resolve( "scale" );
        System.setProperty( "serialio.port." + portName(), line.toString() ); // no file yet: the port cannot be opened
        WeighingScale scale = scale( null, 0 );
        assertThrows( ComPortInUseException.class, scale::openPortWeighing );

        Files.writeString( line, "ST  12.345kg042\r\n" );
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
            assertTrue( ev != null, "no weight received after the second open" );
            assertEquals( 12.34, ev.getWeight(), 0.0001 );
        } finally {
            scale.close();
        }
    }

    @Test
    public void initCharsOfZeroAddNoBytes( @TempDir Path dir ) throws Exception {
        Path line = Files.writeString( dir.resolve( "scale" ), "" );
        System.setProperty( "serialio.port." + portName(), line.toString() );
        WeighingScale scale = scale( "W", 2 ); // initchar2 and initchar3 are 0
        scale.openPortWeighing();
        try {
            assertEquals( "\u0002W", scale.initString );
        } finally {
            scale.close();
        }
    }

    private static String portName() {
        return System.getProperty( "os.name" ).toLowerCase().equals( "linux" ) ? "/dev/ttyS0" : "COM1";
    }

    private static WeighingScale scale( String initString, int initChar1 ) {
        SerialDevice sd = new SerialDevice();
        sd.setDevicetype( "WEI" );
        sd.setBaudrate( 9600 );
        sd.setDatabits( 8 );
        sd.setStopbits( 1 );
        sd.setParity( "N" );
        sd.setInitstring( initString );
        sd.setInitchar1( initChar1 );
        sd.setVerifystring( "ST" );
        sd.setVerifyposition( 1 );
        sd.setWeightposition( 3 );
        sd.setWeightstringsize( 8 );
        sd.setWeightdecimals( 2 );
        sd.setEndchar1( 13 );
        sd.setEndchar2( 10 );
        sd.setWeightSequencePosition( 13 );
        sd.setWeightSequenceLength( 3 );
        ComportConfiguration cc = new ComportConfiguration();
        cc.setComport( 1 );
        cc.setSerialDevice( sd );
        WeighingScale scale = new WeighingScale();
        scale.setComportConfiguration( cc );
        scale.setSerialDevice( sd );
        return scale;
    }
}
