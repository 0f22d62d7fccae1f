/*
 * Starts the bridge's main class in its own JVM on the test's class path, with a temporary user
 * home and a properties file that puts the data folder into the temporary directory. Writes one
 * JSON-RPC 2.0 request line to its standard input, then expects the whole standard output to be
 * the single matching answer and the exit code to be 0.
 */
package com.inet.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the console process bridge as its users do, in its own process, and calls a class that a plugin of the build
 * exposes through the bridge.
 */
public class ConsoleProcessBridgeTest
{
    @TempDir
    Path dir;

    @Test
    public void answersRequest() throws Exception
    {
        // Backslashes become slashes because a properties file reads a backslash as an escape, so
        // a Windows path would lose its separators.
        Path config = Files.writeString( dir.resolve( "config.properties" ), "AppDataPath=" + dir.resolve( "data" ).toString().replace( '\\', '/' ) + "\n" );
        String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder( java, "-Djava.awt.headless=true", "-Duser.home=" + dir, "-Dclearreports.configfile=" + config,
                                              "-cp", System.getProperty( "java.class.path" ), ConsoleProcessBridge.class.getName(), "pdfc",
                                              "processbridge,processbridge.pdfc" )
                        .directory( dir.toFile() ).redirectError( dir.resolve( "err.txt" ).toFile() ).start();
        // readAllBytes below returns only once the child closes its standard output, so the
        // request stream is closed here rather than left open.
        try( OutputStream in = process.getOutputStream() )
        {
            in.write( "{\"jsonrpc\":\"2.0\",\"method\":\"PDFC.getVersion\",\"params\":[false,false],\"id\":1}\n".getBytes( StandardCharsets.UTF_8 ) );
        }
        String answer = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ).trim();
        // waitFor with a timeout does not throw when time runs out; exitValue then throws if the
        // child still runs.
        process.waitFor( 2, TimeUnit.MINUTES );
        // The third argument is the failure message: whatever the child wrote to standard error.
        assertEquals( "{\"jsonrpc\":\"2.0\",\"result\":\"25.10.198 (2025-10-01)\",\"id\":1}", answer, Files.readString( dir.resolve( "err.txt" ) ) );
        assertEquals( 0, process.exitValue() );
    }
}
