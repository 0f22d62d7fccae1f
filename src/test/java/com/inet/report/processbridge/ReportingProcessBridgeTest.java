package com.inet.report.processbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.process.ConsoleProcessBridge;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the console process bridge with the reporting plugins, as its users do in its own process, and calls the report
 * engine through it.
 */
public class ReportingProcessBridgeTest
{
    @TempDir
    Path dir;

    /**
     * An engine is made and asked through the bridge (by the full class name: the PDF comparison exposes an ApiHelper
     * too); an unknown output format is refused by the engine.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void engineCalledThroughBridge() throws Exception
    {
        Path config = Files.writeString( dir.resolve( "config.properties" ), "AppDataPath=" + dir.resolve( "data" ).toString().replace( '\\', '/' ) + "\n" );
        String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder( java, "-Djava.awt.headless=true", "-Duser.home=" + dir, "-Dclearreports.configfile=" + config,
                                              "-cp", System.getProperty( "java.class.path" ), ConsoleProcessBridge.class.getName(), "reporting",
                                              "processbridge,processbridge.reporting" )
                        .directory( dir.toFile() ).redirectError( dir.resolve( "err.txt" ).toFile() ).start();
        try( OutputStream in = process.getOutputStream() )
        {
            in.write( ( "{\"jsonrpc\":\"2.0\",\"method\":\"com.inet.report.processbridge.api.ApiHelper.createEngine\",\"params\":[\"pdf\"],\"id\":1}\n"
                + "{\"jsonrpc\":\"2.0\",\"method\":\"Engine.isFinish\",\"params\":[{\"ref\":1}],\"id\":2}\n"
                + "{\"jsonrpc\":\"2.0\",\"method\":\"com.inet.report.processbridge.api.ApiHelper.createEngine\",\"params\":[\"nosuchformat\"],\"id\":3}\n" ).getBytes( StandardCharsets.UTF_8 ) );
        }
        String[] answers = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ).trim().split( "\n" );
        process.waitFor( 2, TimeUnit.MINUTES );
        String err = Files.readString( dir.resolve( "err.txt" ) );
        assertEquals( 3, answers.length, err );
        assertEquals( "{\"jsonrpc\":\"2.0\",\"result\":{\"ref\":1},\"id\":1}", answers[0], err );
        assertEquals( "{\"jsonrpc\":\"2.0\",\"result\":false,\"id\":2}", answers[1], err );
        assertTrue( answers[2].contains( "\"code\":-32603" ) && answers[2].contains( "nosuchformat" ), answers[2] );
        assertEquals( 0, process.exitValue() );
    }
}
